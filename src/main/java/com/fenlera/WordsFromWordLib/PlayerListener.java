/*
 * Callbacks for player word events; returning false from playerOnAddWord rejects the word in
 * Player.addWord.
 */
package com.fenlera.WordsFromWordLib;

import com.fenlera.dictionaries.Word;

public interface PlayerListener
{
	public boolean playerOnAddWord(PlayerEvent evt, String strWord);
	public void playerOnAddedWord(PlayerEvent evt, String strWord);
	public void playerOnRemovedWord(PlayerEvent evt, Word word);
}
