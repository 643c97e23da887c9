package com.obdelio.spellcheck.engine;

/**
 * Tells which characters may start, continue and end a word.
 */
public interface CharChecker {
	boolean isWordStart(char c);

	/**
	 * A word character may sit inside a word even where it may not start or end one.
	 */
	boolean isWordChar(char c);

	boolean isWordEnd(char c);
}
