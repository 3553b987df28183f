/*
 * Callbacks fired as the holder begins loading a letter dictionary or a user list.
 */
package com.fenlera.dictionaries;

public interface IDictionaryEventsHandler {
	void onBeginLoadingMain(char chLetter);
	void onBeginLoadingUserExcl();
	void onBeginLoadingUserIncl();
}
