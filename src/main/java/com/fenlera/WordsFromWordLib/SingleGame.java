/*
 * A one-player game whose constructor adds a single LocalPlayer; word lists are read and changed
 * through that player.
 */
package com.fenlera.WordsFromWordLib;

import com.fenlera.dictionaries.Word;

import java.util.List;
import java.util.Locale;
import java.util.Set;

public class SingleGame extends Game {

	public static SingleGame buildNewGame(String strSrcWord, Locale locale) throws Exception
	{
		SingleGame game = new SingleGame();
		game.setSourceWord(strSrcWord, locale);
		return game;
	}
	
	public SingleGame() throws Exception
	{
		addPlayer(new LocalPlayer());
	}
	
	@Override
	public Game.GameType getType() {
		return Game.GameType.SINGLE;
	}
	
	public void stop() {
		setSourceWord(null, null);
	}
	
	public List<Word> getPlayerWords() {
		return getPlayer().getWords();
	}
	
	public void setPlayerWords( List<Word> words ) {
		getPlayer().setWords(words);
	}
	
	public void addPlayerWord(Word word) {
	}
	
	/**
	 * Returns null for a word already in the game. Otherwise it looks up the dictionary state only
	 * while that state is still UNKNOWN, appends the word to the player's live list and returns
	 * it.
	 */
	public Word addUserWord(Word word) throws Exception {
		if (!isNewWord(word.getWord())) {
			word = null;
		} else {
			if (word.getInDictState() == Word.InDictState.UNKNOWN) {
				word.setInDict(getWordInDictState(word.getWord()));
			}
			getPlayer().getWords().add(word);
		}
		return word;
	}
	
	private Player getPlayer() {
		Set<Player> players = getPlayers();
		return players.iterator().next();
	}
}
