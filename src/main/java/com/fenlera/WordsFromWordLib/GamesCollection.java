/*
 * Declares an empty class in this package with no fields or methods.
 */
package com.fenlera.WordsFromWordLib;

public class GamesCollection {
}
