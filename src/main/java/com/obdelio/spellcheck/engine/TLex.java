package com.obdelio.spellcheck.engine;

import java.util.HashMap;
import java.util.Vector;

/**
 * A dictionary: its word characters with their rules, and the search
 * methods that the subclasses override.
 *
 * Flags of a word: bit 0 a word ends here, bits 1-2 its capital type,
 * 8 frequent, 0x10 prefix.
 */
public class TLex implements CharChecker {
	public TLex(String location) {
		location_ = location;
	}

	public String getLocation() {
		return location_;
	}

	public void setLocation(String location) {
		location_ = location;
	}

	public String getCopyright() {
		return copyright_;
	}

	// CharChecker

	public boolean isWordStart(char c) {
		TLexRules.CProps prop = props(c);
		// Character flag bit 0 forbids starting a word, bit 1 ending one.
		return (prop != null) && ((prop.flags & 1) == 0);
	}

	public boolean isWordChar(char c) {
		return props(c) != null;
	}

	public boolean isWordEnd(char c) {
		TLexRules.CProps prop = props(c);
		return (prop != null) && ((prop.flags & 2) == 0);
	}

	// Characters

	/**
	 * @return the properties of 'c', which takes the next free slot if it
	 *		is not a word character yet.
	 */
	TLexRules.CProps defineWordChar(char c) throws SpellException {
		TLexRules.CProps prop = props(c);
		if (prop == null) {
			// The slot given becomes the character's code.
			prop = new TLexRules.CProps(c, (byte) nextSlot());
			setChar(prop.code & 0xFF, prop);
		}
		return prop;
	}

	/** 'c' is read as the word character 'unicode'. */
	void defineRecoding(char c, int unicode) throws SpellException {
		TLexRules.CProps target = props((char) unicode);
		if (target == null) {
			throw new SpellException("not a word character: " + Integer.toHexString(unicode));
		}

		// A recoded character takes its own slot but the target's code. decode() of that code
		// gives the target, whose table entry sits at that index.
		TLexRules.CProps prop = new TLexRules.CProps(c, target.code);
		prop.flags = target.flags;
		setChar(nextSlot(), prop);
	}

	private int nextSlot() throws SpellException {
		// Code 0xFF is never given: encode() returns it (-1) for "no word character".
		if (slots_ >= 255) {
			throw new SpellException("too many word characters");
		}
		return slots_++;
	}

	void setChar(int slot, TLexRules.CProps prop) {
		charTable_[slot] = prop;
		// charTable_ is indexed by slot and chars_ by character.
		chars_.put(Character.valueOf(prop.xvalue), prop);
		// slots_ follows the highest slot set, so nextSlot() continues after a loaded table.
		slots_ = Math.max(slots_, slot + 1);
	}

	private TLexRules.CProps props(char c) {
		return (TLexRules.CProps) chars_.get(Character.valueOf(c));
	}

	TLexRules.CProps getChar(byte code) {
		return charTable_[code & 0xFF];
	}

	/** Typing 'from' in place of 'to' costs 'cost'. */
	void addCloseCharacter(byte from, byte to, byte cost) {
		TLexRules.CProps prop = getChar(from);
		byte[] friends = prop.closeFriends;
		int n = (friends == null) ? 0 : friends.length;

		// closeFriends holds pairs (code, cost). Each call adds one pair.
		byte[] newFriends = new byte[n + 2];
		if (n > 0) {
			System.arraycopy(friends, 0, newFriends, 0, n);
		}
		newFriends[n] = to;
		newFriends[n + 1] = cost;
		prop.closeFriends = newFriends;
	}

	/** @return the code of 'c', or -1 when it is not a word character. */
	byte encode(char c) {
		TLexRules.CProps prop = props(c);
		return (prop == null) ? -1 : prop.code;
	}

	char decode(byte code) {
		return charTable_[code & 0xFF].xvalue;
	}

	/** @return the codes of 's', or null when a character is illegal. */
	byte[] encode(String s, boolean lower) {
		byte[] codes = new byte[s.length()];
		for (int i = 0; i < codes.length; ++i) {
			char c = s.charAt(i);
			if ((codes[i] = encode(lower ? Character.toLowerCase(c) : c)) == -1) {
				return null;
			}
		}
		return codes;
	}

	/** Cost of typing 'typed' in place of the dictionary's 'code'. */
	int substitutionCost(byte typed, byte code) {
		if (typed == code) {
			return 0;
		}

		int cost = EDIT_COST;
		TLexRules.CProps prop = getChar(typed);
		byte[] friends = (prop == null) ? null : prop.closeFriends;
		for (int i = 0; (friends != null) && (i < friends.length); i += 2) {
			if (friends[i] == code) {
				// The lowest listed cost wins, read as 0 to 255 and capped at EDIT_COST: 5 gives
				// 5, 30 stays 20.
				cost = Math.min(cost, friends[i + 1] & 0xFF);
			}
		}
		return cost;
	}

	// Word flags

	static byte wordFlags(byte type) {
		// Example: capital type 1 gives 0b011 = 3.
		return (byte) ((type << 1) | 1);
	}

	public static int getWordType(int flags) {
		return (flags >> 1) & 3;
	}

	static boolean actualWord(int flags) {
		return (flags & 1) != 0;
	}

	/**
	 * @return 0 no capital, 1 only the first letter, 2 all letters (two or
	 *		more), 3 anything else; non-letters do not count.
	 */
	public static byte capType(CharSequence csq, int from, int len) {
		int letters = 0;
		int capitals = 0;
		boolean firstCapital = false;

		for (int i = from; i < from + len; ++i) {
			char c = csq.charAt(i);
			if (Character.isLetter(c)) {
				if (Character.isUpperCase(c)) {
					if (letters == 0) {
						firstCapital = true;
					}
					++capitals;
				}
				++letters;
			}
		}

		// Examples: "hello" 0, "Hello" and "A" 1, "ABC" 2, "hELLO" and "HeLLo" 3, "" 0.
		if (capitals == 0) {
			return 0;
		} else if ((capitals == letters) && (letters > 1)) {
			return 2;
		} else if ((capitals == 1) && firstCapital) {
			return 1;
		}
		return 3;
	}

	// Searches

	/** @return the flags of the word, or -1 when it is unknown. */
	int simpleSearch(CharSequence csq, int from, int len) {
		return -1;
	}

	/** Adds to 'suggestions' the words close to the given one. */
	void approximateSearch(CharSequence csq, int from, int len,
		SuggestionBox suggestions, int force) throws SpellException
	{
	}

	/**
	 * Adds a word in its dictionary form: capitalized for type 1, upper
	 * case for type 2. Frequent words come before others of equal cost.
	 */
	static void offer(SuggestionBox suggestions, String word, int flags, int cost) {
		int type = getWordType(flags);
		if (type == 1) {
			word = Character.toUpperCase(word.charAt(0)) + word.substring(1);
		} else if (type == 2) {
			word = word.toUpperCase();
		}
		// Costs are doubled and non-frequent words add 1. So frequency only breaks ties: cost 20
		// gives 40 or 41, and cost 21 gives 42 or 43.
		suggestions.add(word, 2 * cost + (((flags & 8) != 0) ? 0 : 1));
	}

	/**
	 * Cost of turning a typed word into the words of a tree, computed one
	 * row a tree level: row j holds the costs of turning each prefix of the
	 * typed word into the first j characters of the path.
	 */
	static class Approximation {
		Approximation(TLex lex, CharSequence csq, int from, int len, int force) {
			lex_ = lex;
			// Example: force 2 gives 20, one ordinary edit.
			max = force * 10;
			length_ = len;

			// The typed word is compared in the form the dictionary stores it.
			boolean lower = (capType(csq, from, len) != 3);
			typed_ = new byte[len];
			for (int i = 0; i < len; ++i) {
				char c = csq.charAt(from + i);
				typed_[i] = lex.encode(lower ? Character.toLowerCase(c) : c);
			}

			rows_[0] = new int[len + 1];
			for (int i = 0; i <= len; ++i) {
				// Row 0 holds the cost of dropping i typed characters, e.g. 3 gives 60.
				rows_[0][i] = i * EDIT_COST;
			}

			// The mistakes found in the typed word, each with its corrections.
			for (int s = 0; s < len; ++s) {
				TLexRules.CProps prop = lex.getChar(typed_[s]);
				TLexRules.MRule rule = (prop == null) ? null : prop.mistRules;

				for (; rule != null; rule = rule.next) {
					byte[] data = rule.data;
					// data[0] is the mistake's length m and data[1..m] its codes. From data[m + 2]
					// come corrections, each a length L, L codes and a cost byte, so the next
					// starts L + 2 further.
					int m = data[0];
					boolean found = (s + m <= len);
					for (int k = 0; found && (k < m); ++k) {
						found = (data[1 + k] == typed_[s + k]);
					}

					for (int q = m + 2; found && (q < data.length); q += data[q] + 2) {
						byte[] correction = new byte[data[q]];
						System.arraycopy(data, q + 1, correction, 0, correction.length);
						matches_.addElement(new int[] {
							s, s + m, data[q + 1 + correction.length] & 0xFF });
						corrections_.addElement(correction);
						// back_ is the longest correction, the number of rows step() must look
						// back.
						back_ = Math.max(back_, correction.length);
					}
				}
			}
		}

		/**
		 * Appends 'code' at 'depth' of the path.
		 * @return false when no word below it can be close enough.
		 */
		boolean step(int depth, byte code) {
			// path_ holds 100 codes, so deeper words are never reached.
			if (depth >= path_.length) {
				return false;
			}
			path_[depth] = code;

			int[] previous = rows_[depth];
			int[] row = rows_[depth + 1];
			if (row == null) {
				row = rows_[depth + 1] = new int[length_ + 1];
			}

			// Column 0: every path character so far is extra.
			row[0] = previous[0] + EDIT_COST;
			int min = row[0];

			for (int i = 1; i <= length_; ++i) {
				byte typed = typed_[i - 1];
				// Substitution. Then a path character with no typed one, and a typed character
				// with no path one.
				int cost = previous[i - 1] + lex_.substitutionCost(typed, code);
				cost = Math.min(cost, previous[i] + EDIT_COST);
				cost = Math.min(cost, row[i - 1] + EDIT_COST);

				// Two neighbours swapped.
				if ((i > 1) && (depth > 0) && (typed == path_[depth - 1]) &&
					(typed_[i - 2] == code))
				{
					cost = Math.min(cost, rows_[depth - 1][i - 2] + EDIT_COST);
				}

				for (int k = 0; k < matches_.size(); ++k) {
					int[] match = (int[]) matches_.elementAt(k);
					byte[] correction = (byte[]) corrections_.elementAt(k);
					int start = depth + 1 - correction.length;

					// The typed mistake from match[0] to match[1] becomes the correction ending at
					// this path position, at the rule's cost.
					if ((match[1] == i) && (start >= 0) && endsWith(correction, start)) {
						cost = Math.min(cost, rows_[start][match[0]] + match[2]);
					}
				}

				row[i] = cost;
				min = Math.min(min, cost);
			}

			// A mistake rule may reach back past this row.
			rowMin_[depth + 1] = min;
			// A correction can start up to back_ rows back and lower a later cost, so the walk
			// continues while any of those rows has a cost within max.
			for (int k = depth + 1; (k >= 0) && (k > depth + 1 - back_); --k) {
				if (rowMin_[k] <= max) {
					return true;
				}
			}
			return false;
		}

		/** @return the cost of turning the whole typed word into the path up to 'depth'. */
		int cost(int depth) {
			// Valid only for the path just stepped through: rows_ are reused by siblings.
			return rows_[depth][length_];
		}

		private boolean endsWith(byte[] correction, int start) {
			for (int k = 0; k < correction.length; ++k) {
				if (path_[start + k] != correction[k]) {
					return false;
				}
			}
			return true;
		}

		/** The highest cost admitted. */
		int max;

		private TLex lex_;
		private byte[] typed_;
		private int length_;
		private byte[] path_ = new byte[100];
		private int[][] rows_ = new int[101][];
		private int[] rowMin_ = new int[101];
		private Vector matches_ = new Vector();
		private Vector corrections_ = new Vector();
		private int back_ = 1;
	}

	/** Cost of any other substitution, insertion, deletion or swap. */
	static final int EDIT_COST = 20;

	protected TLexRules.CProps[] charTable_ = new TLexRules.CProps[256];
	protected HashMap chars_ = new HashMap();
	protected int compoundMin_ = 0;
	String copyright_;

	private String location_;
	private int slots_ = 0;
}
