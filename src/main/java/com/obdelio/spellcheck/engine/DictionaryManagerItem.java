package com.obdelio.spellcheck.engine;

/**
 * A language listed by DictionaryManager: its name, its display name and
 * the encoding of its text dictionaries (null for the default).
 */
public class DictionaryManagerItem {
	public String name;
	/**
	 * The 'local' property, else the Locale display name of 'name'.
	 */
	public String local;
	public String encoding;

	public DictionaryManagerItem(String name, String local, String encoding) {
		this.name = name;
		this.local = local;
		this.encoding = encoding;
	}
}
