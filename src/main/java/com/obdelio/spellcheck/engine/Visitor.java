package com.obdelio.spellcheck.engine;

/**
 * Receives the words of a dictionary, see CompiledTLex.visit().
 */
public interface Visitor {
	/**
	 * Only the first wlen characters of word make up the word.
	 */
	void getWord(char[] word, int wlen, int type, int cost);
}
