package com.obdelio.spellcheck.engine;

import java.util.Vector;

/**
 * A dictionary made of member dictionaries, searched in turn; member 0 is
 * the main one.
 */
public class CompositeTLex extends TLex {
	public CompositeTLex(String location) {
		super(location);
	}

	/** @return member 'i', or null past the end. */
	public TLex getMember(int i) {
		return (i < members.size()) ? (TLex) members.elementAt(i) : null;
	}

	public void addMember(TLex lex) {
		members.addElement(lex);
	}

	/** A word banned by an editable member is unknown. */
	int simpleSearch(CharSequence csq, int from, int len) {
		// Bans are checked in every editable member first, so a banned word is refused even when
		// member 0 knows it.
		for (int i = 0; i < members.size(); ++i) {
			if (members.elementAt(i) instanceof EditableTLex) {
				EditableTLex.Entry entry =
					((EditableTLex) members.elementAt(i)).find(csq, from, len);
				if ((entry != null) && (entry.type == 3)) {
					return -1;
				}
			}
		}

		// The first member that knows the word gives its flags.
		for (int i = 0; i < members.size(); ++i) {
			int flags = getMember(i).simpleSearch(csq, from, len);
			if (flags >= 0) {
				return flags;
			}
		}
		return -1;
	}

	/**
	 * @return true if the word is made of two or more known parts, each at
	 *		least member 0's compoundMin_ long (parts joined by a hyphen need
	 *		no minimum), or of a prefix and a known word.
	 */
	boolean compoundSearch(CharSequence csq, int from, int len,
		boolean allowCompound, boolean allowPrefixes)
	{
		// With no member, or a minimum of 0, only hyphenated compounds and prefixes are accepted.
		int min = (members.size() > 0) ? getMember(0).compoundMin_ : 0;

		// k stops at len - 2, so the right part always has at least one character. Example: min 3
		// splits "sunlight" at k = 3 to 5.
		for (int k = 1; k < len - 1; ++k) {
			int rest = len - k;

			// The part after a hyphen may itself be a compound, but not a prefixed word.
			if (allowCompound && (csq.charAt(from + k) == '-') &&
				(simpleSearch(csq, from, k) >= 0) &&
				((simpleSearch(csq, from + k + 1, rest - 1) >= 0) ||
					compoundSearch(csq, from + k + 1, rest - 1, true, false)))
			{
				return true;
			}

			if (allowCompound && (min > 0) && (k >= min) && (rest >= min) &&
				(simpleSearch(csq, from, k) >= 0) &&
				((simpleSearch(csq, from + k, rest) >= 0) ||
					compoundSearch(csq, from + k, rest, true, false)))
			{
				return true;
			}

			if (allowPrefixes) {
				int flags = simpleSearch(csq, from, k);
				// Bit 0x10 marks a prefix. What follows it must be a word on its own.
				if ((flags >= 0) && ((flags & 0x10) != 0) &&
					(simpleSearch(csq, from + k, rest) >= 0))
				{
					return true;
				}
			}
		}
		return false;
	}

	void approximateSearch(CharSequence csq, int from, int len,
		SuggestionBox suggestions, int force) throws SpellException
	{
		for (int i = 0; i < members.size(); ++i) {
			getMember(i).approximateSearch(csq, from, len, suggestions, force);
		}
	}

	protected Vector members = new Vector();
}
