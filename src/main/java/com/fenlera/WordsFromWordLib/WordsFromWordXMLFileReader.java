/*
 * Loads saved single games from an XML file in the layout written by WordsFromWordFileXML.
 * loadFromFile runs a SAX parse with the inner XMLFileHandler, which keeps two depth counters:
 * mLevelXML counts open elements, and mLevelStruct marks how far down the recognised wfw, games,
 * game, words path the parse has reached. A start tag is looked at only when both counters agree.
 * A game is kept only if the root's locale equals the reader's locale and both root and game carry
 * version 1.0. getSingleGames returns null before a parse finishes or after one throws.
 */
package com.fenlera.WordsFromWordLib;

import com.fenlera.dictionaries.Word;

import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class WordsFromWordXMLFileReader {
	private final Locale mLocale;
	private final boolean mPartOfSpeechSupported;
	private List<SingleGame> mSingleGames = null;
	
	public WordsFromWordXMLFileReader(final Locale locale, final boolean bPartsOfSpeechSupported) {
		mLocale = locale;
		mPartOfSpeechSupported = bPartsOfSpeechSupported;
	}
	
	public void loadFromFile(final String strFullFilename) throws Exception {
		
		mSingleGames = null;
		final XMLFileHandler handler = new XMLFileHandler(mLocale);
		final SAXParserFactory spf = SAXParserFactory.newInstance();
	    final SAXParser sp = spf.newSAXParser();
	    final XMLReader xr = sp.getXMLReader();
	    // External entities are never needed for the saved games file
	    try {
	    	xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    	xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    }
	    catch( SAXException ex) {
	    	// The parser does not support switching these features
	    }
	    xr.setContentHandler(handler);
	    InputStream is = new FileInputStream(strFullFilename);
	    // The finally block closes the file even when parsing throws; the exception then
	    // propagates and mSingleGames stays null.
	    try {
	    	xr.parse(new InputSource(is));
	    }
	    finally {
	    	is.close();
	    }
	    
	    mSingleGames = handler.getSingleGames();
	}
	
	public List<SingleGame> getSingleGames() {
		return mSingleGames;
	}
	
	
	private class XMLFileHandler extends DefaultHandler {
		private static final int LEVEL_ROOT = 0; 
		private static final int LEVEL_WFW = 1;
		private static final int LEVEL_GAMES = 2;
		private static final int LEVEL_GAME = 3;
		private static final int LEVEL_WORDS = 4;
		
		private static final String DATETIMEFORMAT = "yyyy-MM-dd HH:mm:ss";
		private final StringBuilder mCurrentString = new StringBuilder();
		private final SimpleDateFormat mDateFormat = new SimpleDateFormat(DATETIMEFORMAT);
		private final Locale mLocale;
		private List<SingleGame> mSingleGames = new ArrayList<SingleGame>();
		private SingleGame mSingleGame = null;
		private List<Word> mWords = null;
		private Word mWord = null;
		private int mLevelStruct = LEVEL_ROOT;
		private int mLevelXML = 0;
		private boolean bCollectCharacters = false;
		
		public XMLFileHandler( final Locale locale) {
			mLocale = locale;
		}
		
		public void startElement(String uri, String localName, String qName,
		      Attributes attributes) throws SAXException {
			// mLevelXML rises for every start tag, handled or not, and falls for every end tag.
			// Example: for a game whose version is not 1.0, mLevelStruct stays at LEVEL_GAMES (2)
			// while its children sit at depth 3, so they are all ignored.
			if( mLevelStruct != mLevelXML++) return;
			
			if( localName.equals("wfw")) {
				final String strLocale = attributes.getValue("locale");
				if( strLocale != null && strLocale.equals(mLocale.toString())) {
					final String strVersion = attributes.getValue("version");
					if( strVersion != null && strVersion.equals("1.0")) {
						mLevelStruct = LEVEL_WFW;
					}
					else {
						mLevelStruct = LEVEL_ROOT;
					}
				}
				else {
					mLevelStruct = LEVEL_ROOT;
				}
			}
			else if( mLevelStruct == LEVEL_WFW && localName.equals("games")) {
				mLevelStruct = LEVEL_GAMES;
			}
			else if( mLevelStruct == LEVEL_GAMES && localName.equals("game")) {
				try {
					final String strVersion = attributes.getValue("version");
					if( strVersion != null && strVersion.equals("1.0")) {
						final String strIsFinished = attributes.getValue("is_finished");
						final String strPlayingTime = attributes.getValue("playing_time");
						final String strStartTime = attributes.getValue("start_time");
						final String strType = attributes.getValue("type");
						// Without type or playing_time the level stays at LEVEL_GAMES and the
						// game's contents are skipped. A type other than single still moves to
						// LEVEL_GAME with mSingleGame null, so children are walked but nothing is
						// stored.
						if(strType != null && strPlayingTime != null) {
							if( strType.equals("single")) {
								mSingleGame = new SingleGame();
								// is_finished accepts 1 or true; any other value, or none, leaves
								// setFinished uncalled.
								if( strIsFinished != null && (strIsFinished.equals("1") || strIsFinished.equals("true"))) {
									mSingleGame.setFinished(true);
								}
								mSingleGame.setPlayingTime(Long.parseLong(strPlayingTime));
								// A missing start_time makes parse throw, which the catch below
								// handles like a malformed date.
								mSingleGame.setStartTime( mDateFormat.parse(strStartTime));
								
								// pos is read only when the reader was built with part-of-speech
								// support; otherwise setPartsOfSpeech is never called.
								if( mPartOfSpeechSupported) {
									final String strPartsOfSpeech = attributes.getValue("pos");
									if( strPartsOfSpeech != null) {
										mSingleGame.setPartsOfSpeech(Integer.parseInt(strPartsOfSpeech));
									}
								}
							}
							mLevelStruct = LEVEL_GAME;
						}
					}
				}
				catch( Exception ex) {
					// A bad number or date is reported. The half-built game is dropped and
					// mLevelStruct is not advanced, so this game is not stored, and parsing goes on
					// with the next game.
					mSingleGame = null;
					ex.printStackTrace();
					Application.safeExceptionTracker("WordsFromWordXMLFileReader::XMLFileHandler::startElement", ex);
				}
			}
			else if( mLevelStruct == LEVEL_GAME && localName.equals("source_word")) {
				mCurrentString.setLength(0);
				bCollectCharacters = true;
			}
			else if( mLevelStruct == LEVEL_GAME && localName.equals("words")) {
				// Each words element starts a fresh list, which the matching end tag hands to the
				// game.
				mWords = new ArrayList<Word>();
				mLevelStruct = LEVEL_WORDS;
			}
			else if( mLevelStruct == LEVEL_WORDS && localName.equals("word")) {
				final String strAddTime = attributes.getValue("add_time");
				// A word without add_time gets no Word object and collects no text, so the closing
				// tag drops it.
				if( strAddTime != null) {
					// The text starts empty and is filled in at the closing tag from the collected
					// characters.
					mWord = new Word("", Word.InDictState.UNKNOWN, Long.parseLong(strAddTime));
					mCurrentString.setLength(0);
					bCollectCharacters = true;
				}
			}
		}
		
		public void endElement(String uri, String localName,
			      String qName) throws SAXException {
			--mLevelXML;
			// Clearing the flag on every end tag stops text that follows source_word or word from
			// being appended.
			bCollectCharacters = false;
			if( mLevelStruct == LEVEL_WFW && localName.equals("wfw")) {
				mLevelStruct = LEVEL_ROOT;
			}
			else if( mLevelStruct == LEVEL_GAMES && localName.equals("games")) {
				mLevelStruct = LEVEL_WFW;
			}
			else if( mLevelStruct == LEVEL_GAME && localName.equals("game")) {
				if( mSingleGame != null) {
					mSingleGames.add(mSingleGame);
					mSingleGame = null;
				}
				mLevelStruct = LEVEL_GAMES;
			}
			else if( localName.equals("source_word")) {
				if( mSingleGame != null) {
					// setSourceWord resets the start time, which was read from the game element
					final Date startTime = mSingleGame.getStartTime();
					mSingleGame.setSourceWord(mCurrentString.toString(), mLocale);
					mSingleGame.setStartTime(startTime);
				}
				// The end tags of source_word and word are matched by name alone, without checking
				// mLevelStruct.
				mLevelStruct = LEVEL_GAME;
			}
			else if( mLevelStruct == LEVEL_WORDS && localName.equals("words")) {
				if( mSingleGame != null) {
					mSingleGame.setPlayerWords(mWords);
					mWords = null;
				}
				mLevelStruct = LEVEL_GAME;
			}
			else if( localName.equals("word")) {
				if( mWord != null) {
					mWord.setWord(mCurrentString.toString());
					if( mWords != null) {
						mWords.add(mWord);
					}
					mWord = null;
				}
				mLevelStruct = LEVEL_WORDS;
			}
		}
		
		/**
		 * SAX may deliver one text node in several chunks, so text is appended until the end tag
		 * reads it.
		 */
		public void characters(char ch[], int start, int length) throws SAXException {
			if( bCollectCharacters) {
				mCurrentString.append(ch, start, length);
			}
		}
		
		public List<SingleGame> getSingleGames() {
			return mSingleGames;
		}
	}
}
