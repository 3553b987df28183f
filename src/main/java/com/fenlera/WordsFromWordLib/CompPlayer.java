/*
 * Declares a Player subclass that adds a move method returning a String.
 */
package com.fenlera.WordsFromWordLib;

public class CompPlayer extends Player {
	public String move() {
		return null;	// TODO
	}
}
