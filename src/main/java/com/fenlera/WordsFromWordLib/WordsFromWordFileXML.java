/*
 * Serialises saved games into an XML document held in memory, then copies it to a file. Calls must
 * come in this order: writeHeader, any number of writeSingleGame, writeFooter, then saveToFile.
 * writeHeader creates the StringWriter that the shared XmlSerializer fills, opens the wfw root
 * tagged with the current dictionary locale, and opens games; writeFooter closes both. Each game
 * becomes a game element with its source word and the player's words, in the layout that
 * WordsFromWordXMLFileReader parses back.
 */
package com.fenlera.WordsFromWordLib;

import android.util.Xml;

import com.fenlera.dictionaries.DictWord;
import com.fenlera.dictionaries.Word;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public class WordsFromWordFileXML {
	private static final String DATETIMEFORMAT = "yyyy-MM-dd HH:mm:ss";
	private final XmlSerializer mSerializer = Xml.newSerializer();
	/**
	 * Uses the same pattern as WordsFromWordXMLFileReader, which parses start_time back with it.
	 */
	private final SimpleDateFormat mDateFormat = new SimpleDateFormat(DATETIMEFORMAT);
	private StringWriter mWriter;
	
	public void writeHeader() throws Exception {
    	mWriter = new StringWriter();
        mSerializer.setOutput(mWriter);
        mSerializer.startDocument("UTF-8", true);
        mSerializer.startTag("", "wfw");
        mSerializer.attribute("", "version", "1.0");
        // The reader keeps games only when this locale string equals its own locale and version is
        // 1.0, so both must stay in step with it.
        mSerializer.attribute("", "locale", Application.getInstance().getDictionaries().getLocale().toString());
        mSerializer.startTag("", "games");
	}
    
    public void writeFooter() throws Exception {
        mSerializer.endTag("", "games");
        mSerializer.endTag("", "wfw");
        mSerializer.endDocument();
	}
    
    public void writeSingleGame(final SingleGame game) throws Exception {
        mSerializer.startTag("", "game");
        mSerializer.attribute("", "type", "single");
        mSerializer.attribute("", "start_time", mDateFormat.format(game.getStartTime()));
        mSerializer.attribute("", "playing_time", Long.toString(game.getPlayingTime()));
        mSerializer.attribute("", "is_finished", game.isFinished() ? "1" : "0");
        mSerializer.attribute("", "version", "1.0");
        
        // The part-of-speech attribute is omitted for POS_NOUN and POS_ALL
        final int iPartsOfSpeech = game.getPartsOfSpeech();
        switch( iPartsOfSpeech) {
        case DictWord.POS_NOUN:
        case DictWord.POS_ALL:
        	break;
        default:
        	mSerializer.attribute("", "pos", Integer.toString(iPartsOfSpeech));
            break;
        }
        
        mSerializer.startTag("", "source_word");
        mSerializer.text(game.getSourceWord());
        mSerializer.endTag("", "source_word");
        
        final List<Word> words = game.getPlayerWords(); 
        mSerializer.startTag("", "words");
        for( Word word : words) {
        	// Words for which isLeftWord is true are not written, so they are absent after the
        	// file is reloaded.
        	if( !word.isLeftWord()) {
		        mSerializer.startTag("", "word");
		        mSerializer.attribute("", "add_time", Long.toString(word.getAddTime()));
		        mSerializer.text(word.getWord());
		        mSerializer.endTag("", "word");
        	}
        }
        mSerializer.endTag("", "words");

        mSerializer.endTag("", "game");
	}


	/**
	 * Writes whatever the serializer has produced so far, so writeFooter must run first for a
	 * complete document. mWriter is null until writeHeader has run.
	 */
	public void saveToFile(final String strFullFilename) throws Exception {
		final FileOutputStream fsOut = new FileOutputStream(strFullFilename);
		final PrintStream stmPrint = new PrintStream(fsOut);
		stmPrint.print( mWriter.toString());
		stmPrint.close();
	}
}
