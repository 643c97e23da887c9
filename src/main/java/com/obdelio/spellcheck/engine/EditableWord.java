package com.obdelio.spellcheck.engine;

/**
 * A word of an editable dictionary: its type is 0 for a learned word,
 * 1 for an auto-replacement, 2 for suggestions, 3 for a banned word.
 */
public class EditableWord {
	public String word;
	/**
	 * Held as an int here. EditableTLex stores it as a byte, 0 to 3.
	 */
	public int type;
	public String value;

	public EditableWord(String word, int type, String value) {
		this.word = word;
		this.type = type;
		this.value = value;
	}
}
