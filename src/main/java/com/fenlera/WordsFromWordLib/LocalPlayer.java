package com.fenlera.WordsFromWordLib;

/**
 * Class that represents a local player.
 */
public class LocalPlayer extends Player {
}
