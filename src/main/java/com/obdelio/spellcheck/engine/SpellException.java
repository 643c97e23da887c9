package com.obdelio.spellcheck.engine;

/**
 * An error of the spell checker or of a dictionary; a dictionary error may
 * give the number of the line where it was found.
 */
public class SpellException extends Exception {
	public SpellException(String message) {
		super(message);
	}

	/**
	 * 'line' counts from 1, as EditableTLex.load() numbers lines, so 0 stays "no line".
	 */
	public SpellException(String message, int line) {
		super(message);
		line_ = line;
	}

	/** @return the line number of the error, or 0. */
	public int getLine() {
		return line_;
	}

	private int line_ = 0;
}
