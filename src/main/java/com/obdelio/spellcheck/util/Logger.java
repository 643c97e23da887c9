package com.obdelio.spellcheck.util;

/**
 * Receives the messages of the spell checker and its dictionary manager.
 */
public interface Logger {
	/**
	 * One message per call; no level is passed.
	 */
	void log(String msg);
}
