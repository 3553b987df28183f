package com.fenlera.WordsFromWord.EN;

/** Automatically generated file. Do not modify! */
public final class BuildConfig {
    public final static boolean DEBUG = false;
}
