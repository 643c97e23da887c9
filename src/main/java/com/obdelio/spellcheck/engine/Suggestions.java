package com.obdelio.spellcheck.engine;

/**
 * The suggestions for a word, best first.
 */
public interface Suggestions {
	int getCount();

	/**
	 * 'i' runs from 0 to getCount() - 1, and 0 is the best.
	 */
	String getSuggestion(int i);
}
