package com.obdelio.spellcheck.engine;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A dictionary kept in memory and saved as text, one entry a line:
 * word TAB type TAB value. A line that is only a word is a learned word;
 * '#' starts a comment line.
 *
 * Types: 0 learned word, 1 auto-replacement, 2 suggestions (tab-separated),
 * 3 banned word. Words of capital types 0-2 are keyed lower-cased and keep
 * the form they were given.
 */
public class EditableTLex extends TLex {
	/** An entry of the dictionary. */
	public static class Entry {
		Entry(String word, byte type, String value) {
			this.word = word;
			this.type = type;
			this.value = value;
		}

		String word;
		public byte type;
		public String value;
	}

	/** @param base the dictionary whose characters are used; may be null. */
	public EditableTLex(String name, TLex base) {
		super(name);

		base_ = base;
		if (base != null) {
			// These are the base's own array and map objects, so characters set through either
			// dictionary are seen by both.
			charTable_ = base.charTable_;
			chars_ = base.chars_;
			compoundMin_ = base.compoundMin_;
		}
	}

	/** Looks the word up as written, then lower-cased; null when absent. */
	public Entry lookup(CharSequence csq, int from, int len) throws SpellException {
		return find(csq, from, len);
	}

	Entry find(CharSequence csq, int from, int len) {
		String word = csq.subSequence(from, from + len).toString();
		Entry entry = (Entry) words_.get(word);
		// The exact form finds keys kept as written (mixed capitals). Otherwise the lower-cased
		// key is used.
		return (entry != null) ? entry : (Entry) words_.get(word.toLowerCase());
	}

	public void addWord(String word, byte type, String value) throws SpellException {
		addWord(word, type, value, false);
	}

	/**
	 * Unless 'replace' is set, a suggestion (type 2) is appended to those
	 * already stored for the word.
	 */
	public void addWord(String word, byte type, String value, boolean replace)
		throws SpellException
	{
		// "Hello" and "HELLO" are keyed "hello". "HeLLo" keeps its form.
		String key = key(word);
		Entry old = (Entry) words_.get(key);
		if (!replace && (type == 2) && (old != null) && (old.type == 2)) {
			// Example: suggestions "the", then "ten" for "teh" are stored as "the\tten".
			value = old.value + "\t" + value;
		}
		// The entry keeps the word as given, so a later add under the same key also replaces its
		// form.
		words_.put(key, new Entry(word, type, value));
	}

	public void removeWord(String word) throws SpellException {
		words_.remove(key(word));
	}

	/** @return the words sorted. */
	public EditableWord[] getEditableWords() {
		EditableWord[] list = new EditableWord[words_.size()];
		String[] keys = (String[]) words_.keySet().toArray(new String[list.length]);
		// Sorted by key, so words are ordered in lower-cased form.
		Arrays.sort(keys);

		for (int i = 0; i < keys.length; ++i) {
			Entry entry = (Entry) words_.get(keys[i]);
			list[i] = new EditableWord(entry.word, entry.type, entry.value);
		}
		return list;
	}

	public void save(Writer writer, String encoding) throws IOException {
		EditableWord[] list = getEditableWords();
		for (int i = 0; i < list.length; ++i) {
			writer.write(list[i].word);
			// A learned word is written bare. A null value is written as an empty field and reads
			// back as "".
			if (list[i].type != 0) {
				writer.write("\t" + list[i].type + "\t" +
					((list[i].value == null) ? "" : list[i].value));
			}
			writer.write('\n');
		}
	}

	/**
	 * @param keepExisting a word already in memory keeps its entry;
	 *		otherwise the file's entry replaces it.
	 */
	public void load(BufferedReader reader, boolean keepExisting)
		throws IOException, SpellException
	{
		String line;
		int lineNum = 0;

		while ((line = reader.readLine()) != null) {
			++lineNum;
			if ((line.trim().length() == 0) || line.startsWith("#")) {
				continue;
			}

			// A limit of 3 keeps the tabs between suggestions inside the value.
			String[] fields = line.split("\t", 3);
			byte type = 0;
			if (fields.length > 1) {
				try {
					type = Byte.parseByte(fields[1].trim());
				} catch (NumberFormatException e) {
					type = -1;
				}
				// A type outside 0 to 3, or one that is not a number, stops the load with the line
				// number.
				if ((type < 0) || (type > 3)) {
					throw new SpellException("[" + lineNum + "] illegal word type in: " +
						line, lineNum);
				}
			}

			String word = fields[0].trim();
			if (!keepExisting || (words_.get(key(word)) == null)) {
				// replace is true, so a file's suggestions replace those in memory rather than
				// being appended.
				addWord(word, type, (fields.length > 2) ? fields[2] : null, true);
			}
		}
	}

	int simpleSearch(CharSequence csq, int from, int len) {
		Entry entry = find(csq, from, len);
		// Only learned words are known. Their flags come from the capital type of the stored form.
		return ((entry != null) && (entry.type == 0)) ?
			wordFlags(capType(entry.word, 0, entry.word.length())) : -1;
	}

	/** Offers the learned words at the costs of the main dictionary. */
	void approximateSearch(CharSequence csq, int from, int len,
		SuggestionBox suggestions, int force)
	{
		// Without a base there are no word characters to encode keys with.
		if ((base_ == null) || (force <= 0)) {
			return;
		}

		Approximation approximation = new Approximation(this, csq, from, len, force);
		Iterator iter = words_.keySet().iterator();
		while (iter.hasNext()) {
			String key = (String) iter.next();
			Entry entry = (Entry) words_.get(key);
			if (entry.type != 0) {
				continue;
			}

			int depth = 0;
			// Each key is walked as one tree path. The walk stops once step() finds nothing
			// further can be close enough.
			while ((depth < key.length()) &&
				approximation.step(depth, encode(key.charAt(depth))))
			{
				++depth;
			}

			// Only keys walked to their end are offered.
			if ((depth == key.length()) && (approximation.cost(depth) <= approximation.max)) {
				offer(suggestions, entry.word, wordFlags(capType(entry.word, 0,
					entry.word.length())), approximation.cost(depth));
			}
		}
	}

	private static String key(String word) {
		return (capType(word, 0, word.length()) != 3) ? word.toLowerCase() : word;
	}

	private TLex base_;
	private HashMap words_ = new HashMap();
}
