/*
 * Builds a spell-check dictionary: words from plain word lists or from already compiled
 * dictionaries are encoded through the character table and stored in an in-memory trie of Node
 * objects, then written out as a binary file. main fixes the order of work: the constructor sets
 * default word characters and case mistakes, parseRules applies a hints file, word files add or
 * subtract words, frequent and prefix lists set flag bits on trie nodes, and generate serializes
 * everything last. Before writing, shareSuffixes finds identical subtrees so that each is stored
 * once and referenced by a small code. All state, including the scratch buffers encodedWord_ and
 * suffixBuffer_, lives in instance fields, so one builder serves a single thread.
 */
package com.obdelio.spellcheck.engine;

import com.obdelio.spellcheck.util.CLOptions;
import com.obdelio.spellcheck.util.DataWriter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * A builder of CompiledTLex objects.
 * All methods are <em>not</em> synchronized,
 * hence must be called by a single thread.
 */
public class CompiledTLexBuilder extends TLex {
	public CompiledTLexBuilder() {
		// The base TLex starts with an empty name; the character table is then filled by the calls
		// below.
		super("");

		try {
			// Default word characters.
			defineWordChars(
				"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz", 0);
			// Flags are ORed into each character's properties; from parseRules, bit 1 marks
			// non-initial and bit 2 non-final characters, so digits may not start a word.
			defineWordChars("0123456789", 1);
			defineWordChars("-.'", 3); // neither initial nor final
			defineWordChars(":", 3); // neither initial nor final
			defineWordChars("@\\", 2);  // not final
			defineWordChars("_/", 0);

			// Define default mistakes.
			int cost = 7;
			// Each of the 26 letters gets a cost-7 close-character link to its other case, in both
			// directions.
			for (char lc = 'a'; lc <= 'z'; ++lc) {
				char uc = Character.toUpperCase(lc);

				addCloseCharacter(encode(lc), encode(uc), (byte) cost);
				addCloseCharacter(encode(uc), encode(lc), (byte) cost);
			}
		} catch (SpellException e) {
			e.printStackTrace();
		}

		// The root node carries byte 0 and no word; every path from it spells one encoded word.
		dicTree = new Node((byte) 0);
	}

	/**
	 * @return false if the word is illegal (e.g. it contains illegal
	 *		characters).
	 */
	boolean addWord(String word) {
		return addWord(word, capType(word, 0, word.length()));
	}

	/**
	 * @return false if the word is illegal (e.g. it contains illegal
	 *		characters).
	 */
	boolean addWord(StringBuffer word) {
		int n = word.length();
		// The limit matches the 100-byte encodedWord_ scratch buffer that the next overload fills.
		if (n >= 100) {
			throw new RuntimeException("too long word: " + word);
		}

		return addWord(word, capType(word, 0, n));
	}

	/**
	 * @return false if the word is illegal (e.g. it contains illegal
	 *		characters).
	 */
	boolean addWord(CharSequence word, byte type) {
		// Any type other than 3 folds the word to lowercase before encoding, so only type 3 keeps
		// its case in the trie.
		boolean allLC = (type != 3);

		int n = word.length();
		byte c;

		for (int i = 0; i < n; ++i) {
			char ch = word.charAt(i);
			if (allLC) {
				ch = Character.toLowerCase(ch);
			}

			// encode returns -1 for a character outside the table, which rejects the whole word
			// before the trie is touched.
			if ((c = encode(ch)) == -1) {
				return false;
			}
			encodedWord_[i] = c;
		}

		return addWord(encodedWord_, n, type);
	}

	// Assume that all characters in 'word' are actual word characters.
	private boolean addWord(byte[] word, int wlen, byte type) {
		Node node = dicTree;

		for (int i = 0; i < wlen; ++i) {
			node = node.getChild(word[i], true);
		}

		// A duplicate word keeps the smaller word type; for example a word stored as type 2 and
		// then added as type 0 ends as type 0, while a later type 2 leaves it unchanged.
		if ((node.type_ == 0) || (getWordType(node.type_) > type)) {
			node.type_ = wordFlags(type);
		}
		return true;
	}

	/**
	 * Uses the same case folding as addWord so that it finds the same path; it fails without
	 * changes if any character is illegal or any node is missing.
	 */
	boolean subtractWord(CharSequence word) {
		int n = word.length();
		int type = capType(word, 0, n);
		boolean allLC = (type != 3);

		byte c;
		Node node = dicTree;

		for (int i = 0; i < n; ++i) {
			char ch = word.charAt(i);
			if (allLC) {
				ch = Character.toLowerCase(ch);
			}

			if ((c = encode(ch)) == -1) {
				return false;
			}
			if ((node = node.getChild(c, false)) == null) {
				return false;
			}
		}

		// Only the word flags are cleared and the nodes stay; generateTree later drops a node that
		// has neither flags nor children.
		node.type_ = 0;
		return true;
	}

	/**
	 * Sets bit 8 on the node at the end of an existing path and never creates nodes, so frequent
	 * words must be added before this call.
	 */
	boolean frequentWord(String word) {
		int wlen = word.length();
		int type = capType(word, 0, wlen);
		boolean allLC = (type != 3);

		byte c;
		Node node = dicTree;

		for (int i = 0; i < wlen; ++i) {
			char ch = word.charAt(i);
			if (allLC) {
				ch = Character.toLowerCase(ch);
			}

			if ((c = encode(ch)) == -1) {
				return false;
			}
			if ((node = node.getChild(c, false)) == null) {
				return false;
			}
		}

		node.type_ |= 8;
		return true;
	}

	/**
	 * Unlike the other lookups this always lowercases and creates missing nodes, then ORs 0x11
	 * into the last node's flags.
	 */
	boolean prefixWord(String word) {
		int wlen = word.length();

		byte c;
		Node node = dicTree;

		for (int i = 0; i < wlen; ++i) {
			char ch = word.charAt(i);
			ch = Character.toLowerCase(ch);

			if ((c = encode(ch)) == -1) {
				return false;
			}
			node = node.getChild(c, true);
		}

		node.type_ |= 0x11;
		return true;
	}

	void parseRules(LineNumberReader reader) throws IOException, SpellException {
		// Holds the tokens of one line; a token starting with '#' ends the line, so comments may
		// follow directives.
		String[] words = new String[1000];
		StringTokenizer st;
		String line;

		do {
			line_ = reader.readLine();
			lineNum_ = reader.getLineNumber();
			if (line_ == null) {
				return;
			}

			st = new StringTokenizer(line_);

			int count = 0;
			while (st.hasMoreTokens()) {
				words[count] = st.nextToken();

				if (words[count].charAt(0) == '#') {
					break;
				}
				++count;
			}
			if (count == 0) {
				continue;
			}

			if (words[0].equals("%chars")) {
				if (count != 2) {
					parseError("expecting one string");
				}

				defineWordChars(words[1], 0);

			} else if (words[0].equals("%recode")) {
				if (count != 3) {
					parseError(
						"expecting a character and an hexadecimal code");
				}

				// The hexadecimal code is parsed with Integer.parseInt, so a malformed code throws
				// NumberFormatException instead of a SpellException.
				char origin = words[1].charAt(0);
				int code = Integer.parseInt(words[2], 16);

				defineRecoding(origin, code);

			} else if (words[0].equals("%noninitial")) {
				if (count != 2) {
					parseError("expecting one string");
				}

				defineWordChars(words[1], 1);

			} else if (words[0].equals("%nonfinal")) {
				if (count != 2) {
					parseError("expecting one string");
				}

				defineWordChars(words[1], 2);

			} else if (words[0].equals("%compoundmin")) {
				if (count != 2) {
					parseError("expecting one integer");
				}

                		compoundMin_ = Integer.parseInt(words[1]);

			} else if (words[0].equals("%kbline")) {
				if (count != 2) {
					parseError("expecting one string");
				}

				line = words[1];

                		int n = line.length();
				// Walks adjacent character pairs from the end; for "qwe" it links w with e, then q
				// with w, each both ways at cost 13.
				while (--n > 0) {
					byte c1 = encode(line.charAt(n - 1));
                			byte c2 = encode(line.charAt(n));

					if ((c1 == -1) || (c2 == -1)) {
						parseError("illegal characters");
					}

                			addCloseCharacter(c1, c2, (byte) 13);
					addCloseCharacter(c2, c1, (byte) 13);
                		}

			} else if (words[0].equals("%pattern")) {
				// Only the token count is checked; the pattern itself is not stored.
				if (count != 2) {
					parseError("expecting string");
				}

			} else if (words[0].startsWith("%mistake")) {
				// Each trailing '-' adds 3 and each '+' subtracts 3 from cost 10, so "%mistake--"
				// gives 16 and "%mistake+" gives 7.
				int cost = parseModifiedCost(words[0], 10, 3);

				// Every ordered pair of the listed sequences becomes a rule, so k sequences yield
				// k*(k-1) rules once identical pairs are skipped.
				for (int i = 1; i < count; ++i) {
                			for (int j = 1; j < count; ++j) {
						storeMistake(words[i], words[j], cost);
					}
				}

			} else {
				parseError("illegal line");
			}
		} while (true);
	}

	/**
	 * shareSuffixes must run before save, because generateTree and kidCoding rely on the suffix
	 * map and codes it fills.
	 */
	void generate(String file) throws IOException {
		shareSuffixes();

		dataOut_ = new DataWriter(file);
		// Truncates any existing file so no stale bytes remain past the new data.
		dataOut_.setLength(0);

		// Reserve room for the header.
		dataOut_.write(new byte[256]);

		// save returns the position of its trailer; the header is written afterwards because only
		// then is that position known.
		int offset = save();

		dataOut_.seek(0);
		dataOut_.write(CompiledTLex.MAGIC);
		dataOut_.write(1);

		dataOut_.write(3);

		dataOut_.fixedInt(offset, 4);
		dataOut_.fixedInt(compoundMin_, 4);

                dataOut_.close();
	}

	void dumpWords(Writer writer) {
		dumpWords(dicTree, writer);
	}

	/** Memory representation of a word tree. */
	protected static class Node {
		/**
		 * Children form a singly linked list through next_, starting at kids_ and kept in
		 * ascending order of their byte value.
		 */
		Node(byte ch) {
			ch_ = ch;
		}

		/**
		 * If 'add' is false, don't add a new node if child
		 * is not found.
		 */
		Node getChild(byte ch, boolean add) {
			// Scans the sorted list and stops at the first larger byte, which is also the
			// insertion point for a new child.
			Node child = kids_;
			Node previous = null;

			while (child != null) {
				if (child.ch_ == ch) {
					return child;
				} else if (child.ch_ > ch) {
					break;
				}

				previous = child;
				child = child.next_;
			}

			if (!add) {
				return null;
			}

			// tcount is static, so it counts nodes created by every builder in the process.
			++tcount;
			Node n = new Node(ch);
			if (previous == null) {
				kids_ = n;
			} else {
				previous.next_ = n;
			}
			n.next_ = child;
			return n;
		}

		Node next_;
		Node kids_;
		byte ch_;

		/** Word flags of this node; 0 means no word ends here. */
		byte type_ = 0;
		/**
		 * Filled by generateTree with the file position of this node's record; kidCoding subtracts
		 * it from the parent's position.
		 */
		int offset_ = 0;

		/**
		 * Set by detectSharing to the key of the Suffix whose subtree has the same content as this
		 * node's subtree.
		 */
		String shareKey;

		static int tcount = 0;
	}

	void defineWordChars(String s, int flags) throws SpellException {
		for (int i = 0; i < s.length(); ++i) {
			TLexRules.CProps prop = defineWordChar(s.charAt(i));
			prop.flags |= flags;
		}
	}

	/**
	 * Reads the word from its end and stops at the first character that is neither '-' nor '+';
	 * index 0 is never examined.
	 */
	private int parseModifiedCost(String word, int baseCost, int delta) {
		int cost = baseCost;

		int wlen = word.length();

		while (--wlen > 0) {
			if (word.charAt(wlen) == '-') {
				cost += delta;

			} else if (word.charAt(wlen) == '+') {
				cost -= delta;

			} else {
				break;
			}
		}

		return cost;
	}

	private void storeMistake(String mistake, String correction, int cost)
		throws SpellException
	{
		if (mistake.equals(correction)) {
			return;
		}

		byte[] mc = encode(mistake, true);
		if (mc == null) {
			parseError(" illegal sequence <" + mistake + ">");
		}

		byte[] cc = encode(correction, true);
		if (cc == null) {
			parseError(" illegal sequence <" + correction + ">");
		}

		// A one-character-to-one-character mistake is stored as a close-character link instead of
		// a rule.
		if ((mc.length == 1) && (cc.length == 1)) {
			addCloseCharacter(mc[0], cc[0], (byte) cost);
			return;
		}

		TLexRules.CProps prop = getChar(mc[0]);

		TLexRules.MRule runner = prop.mistRules;
		TLexRules.MRule previous = null;

		// Rules for a first character are ordered by decreasing length of their first item; the
		// loop stops at the matching rule or at the first shorter one, which is where a new rule
		// is inserted.
		while (runner != null) {
			int itemSize = runner.itemSize(0);

			if ((itemSize < mc.length) ||
				    ((itemSize == mc.length) &&
					runner.itemEquals(0, mc)))
			{
				break;
			}

			previous = runner;
			runner = runner.next;
		}

		if ((runner == null) || !runner.itemEquals(0, mc)) {
			TLexRules.MRule newRule = new TLexRules.MRule(mc, runner);

			if (previous == null) {
				prop.mistRules = newRule;
			} else {
				previous.next = newRule;
			}

			runner = newRule;
		}

		// The correction and its cost join the found or new rule, so repeated mistakes with the
		// same sequence share one rule.
		runner.addItem(cc, cost);
	}

	private void parseError(String reason) throws SpellException {
		throw new SpellException(" [" + lineNum_ + "] " + reason +
			" in: " + line_, lineNum_);
	}

	private int save() throws IOException {
		int mistakeOffset = (int) dataOut_.getFilePointer();

		// Writes one record for each of the 256 encoded character slots; an empty slot is a 2-byte
		// zero, others hold xvalue, code, flags, close characters and the counted list of mistake
		// rules.
		for (int i = 0; i < 256; ++i) {
			TLexRules.CProps prop = charTable_[i];

			if (prop == null) {
				dataOut_.fixedInt(0, 2);

			} else {
				dataOut_.fixedInt(prop.xvalue, 2);

				dataOut_.write(prop.code);
				dataOut_.write(prop.flags);

				dataOut_.byteArray(prop.closeFriends);

				int count = 0;
				TLexRules.MRule runner = prop.mistRules;
				while (runner != null) {
					++count;
					runner = runner.next;
				}

				dataOut_.fixedInt(count, 2);
				runner = prop.mistRules;
				while (runner != null) {
					dataOut_.byteArray(runner.data);
					runner = runner.next;
				}
			}
		}

		// The main trie is written with sharing on, so shared subtrees are skipped here and
		// referenced by suffix code instead.
		generateTree(dicTree);

		// With sharing off, each kept suffix subtree is written in full once and its root offset
		// recorded for the suffix table.
		suffixEnabled_ = false;

		for (int i = 0; i < suffixes_.length; ++i) {
			Suffix suffix = suffixes_[i];

			generateTree(suffix.instance);

			suffix.offset = suffix.instance.offset_;
		}

		int suffixTableOffset = (int) dataOut_.getFilePointer();
		dataOut_.fixedInt(suffixes_.length, 4);
		for (int i = 0; i < suffixes_.length; ++i) {
			dataOut_.fixedInt(suffixes_[i].offset, 4);
		}

		// Offset of the trailer holding the tree and table offsets.
		int offset = (int) dataOut_.getFilePointer();

		// The trailer holds three 4-byte offsets: trie root, character table and suffix table.
		dataOut_.fixedInt(dicTree.offset_, 4);
		dataOut_.fixedInt(mistakeOffset, 4);
		dataOut_.fixedInt(suffixTableOffset, 4);

		return offset;
	}

	/**
	 * Writes children before their parent, so every child record precedes its parent and the
	 * distance from kidCoding is positive.
	 */
	private void generateTree(Node parent) throws IOException {
		int nkids = 0;
		int maxCSize = 1;
		int usedBytes = 0;

		if (parent.kids_ == null) {
			return;
		}

		if (suffixEnabled_ && (parent.shareKey != null) &&
			(suffixMap_.get(parent.shareKey) != null))
		{
			return;
		}

		// Only children that have children or word flags are emitted; a node emptied by
		// subtractWord and left without children disappears here.
		Node child = parent.kids_;
		while (child != null) {
			if ((child.kids_ != null) ||
				(child.type_ > 0))
			{
				generateTree(child);
				++nkids;
			}

			child = child.next_;
		}

		// A record is: child count, one byte per emitted child, a byte of parent flags shifted
		// left by 2 plus (width - 1), then each child's code in that width.
		parent.offset_ = (int) dataOut_.getFilePointer();

		dataOut_.write(nkids);

		for (child = parent.kids_;
			child != null;
			child = child.next_)
		{
			if ((child.kids_ != null) || (child.type_ > 0)) {
				dataOut_.write(child.ch_);

				int cs = kidCoding(child, parent);

				int csize;
				if (cs < 256) {
					csize = 1;
				} else if (cs < 65536) {
					csize = 2;
				} else if (cs < 16777216) {
					csize = 3;
				} else {
					csize = 4;
				}

				// All codes of one record share the widest size needed; for codes 200 and 70000
				// the width is 3 bytes, so 2 padding bytes are counted in wasted_.
				maxCSize = Math.max(csize, maxCSize);

				usedBytes += csize;
			}
		}

		dataOut_.write((parent.type_<<2) + (maxCSize - 1));

		for (child = parent.kids_;
			child != null;
			child = child.next_)
		{
			if ((child.kids_ != null) || (child.type_ > 0)) {
				int cs = kidCoding(child, parent);
				dataOut_.fixedInt(cs, maxCSize);
			}
		}

		wasted_ += maxCSize*nkids - usedBytes;
	}

	/**
	 * The low bits tag the code: ending in binary 11 is a suffix code, 01 a childless word node
	 * with its flags, and a trailing 0 a backward distance.
	 */
	private int kidCoding(Node kid, Node parent) {
		Suffix suffix = null;

		if (suffixEnabled_ && (kid.shareKey != null) &&
			((suffix = (Suffix) suffixMap_.get(kid.shareKey))
				!= null))
		{
			// For example suffix code 5 encodes as 23.
			return (suffix.code<<2) + 3;
		}

		if (kid.kids_ == null) { // kid.type_ > 0
			// For example a childless node with flags 2 encodes as 9.
			return (kid.type_<<2) + 1;
		}

		// For example a parent at 5000 and a child at 4200 give 800, encoded as 1600.
		int distance = parent.offset_ - kid.offset_;
		return (distance<<1);
	}

	void dumpWords(Node node, Writer writer) {
        	try {
			// Letters are written exactly as decoded from the trie.
			boolean flattenCase = true;

			Iterator iter = new Iterator(node);
			byte[] word = new byte[200];
			int n;

			while ((n = iter.getNextWord(word)) >= 0) {
				int type = getWordType(iter.getFlags());

				for (int i = 0; i < n; ++i) {
					char letter = decode(word[i]);

					if (flattenCase) {
						writer.write(letter);

					} else {
						if ((type == 2) ||
							((type == 1) &&
								(i == 0)))
						{
							letter = Character.toUpperCase(letter);
						}
						writer.write(letter);
					}
				}
				writer.write('\n');
			}
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
	}

	/**
	 * Walks a subtree depth-first in trie order; stack_ holds the current path, with the start
	 * node at index 0, so a path is limited to 100 nodes.
	 */
	static class Iterator {
		Iterator(Node root) {
			stack_[0] = root;
			sp_ = 0;
		}

		/**
		 * Returns the word length and copies the bytes below the start node, so a word on the
		 * start node itself yields length 0; returns -1 when the walk is done.
		 */
		int getNextWord(byte[] word) {
			Node child;

			// Skip nodes that do not end a word.
			while (((child = next()) != null) &&
				!actualWord(child.type_)) {}

			if (child == null) {
				return -1;
			}

			for (int i = 1; i < sp_; ++i) {
				word[i - 1] = stack_[i].ch_;
			}

			wtype_ = child.type_;
			return sp_ - 1;
		}

		int getFlags() {
			return wtype_;
		}

		/**
		 * Steps to the first child, else to the next sibling, else climbs until an ancestor has a
		 * sibling; the climb stops above the start node, so its own siblings are never visited.
		 */
		Node next() {
			if (sp_ == 0) {
				sp_ = 1;
				return stack_[0];

			} else {
				Node parent = stack_[sp_ - 1];

				if (parent.kids_ != null) {
					return stack_[sp_++] = parent.kids_;

				} else if (parent.next_ != null) {
					return stack_[sp_ - 1] = parent.next_;

				} else {
					while (--sp_ > 1) {
						Node parent2 = stack_[sp_ - 1];
						if (parent2.next_ != null) {
							return stack_[sp_ - 1] =
								parent2.next_;
						}
					}
				}
			}

			return null;
		}

		Node[] stack_ = new Node[100];
		int sp_;
		int wtype_;
	}

	/**
	 * frequency starts at 1 for the first subtree found; offset is set by save and code is the
	 * rank given by shareSuffixes.
	 */
	static class Suffix {
		String key;
		Node instance;
		int frequency = 1;
		int offset;
		int code;
	}

	private void shareSuffixes() throws IOException {
		detectSharing(dicTree, 0);

		Suffix[] array = new Suffix[suffixMap_.size()];
		int count = 0;

		java.util.Iterator iter = suffixMap_.values().iterator();
		while (iter.hasNext()) {
			array[count++] = (Suffix) iter.next();
		}

		// Orders by bytes saved, key length times extra occurrences; a 20-character key seen 4
		// times weighs 60 and comes first.
		Arrays.sort(array, new Comparator() {
			public int compare(Object o1, Object o2) {
				Suffix s1 = (Suffix) o1;
				Suffix s2 = (Suffix) o2;

				int w1 = s1.key.length()*(s1.frequency - 1);
				int w2 = s2.key.length()*(s2.frequency - 1);
				return w2 - w1;
			}
		});

		// At most MAX_SUFFIX entries are kept and each code is its rank; dropped keys leave the
		// map, so their nodes are written as ordinary subtrees.
		suffixes_ = new Suffix[(count < MAX_SUFFIX) ? count : MAX_SUFFIX];
		for (int i = 0; (i < count) && (i < MAX_SUFFIX); ++i) {
			Suffix suffix = array[i];
			suffixes_[i] = suffix;
			suffix.code = i;
		}
		for (int i = MAX_SUFFIX; i < count; ++i) {
			Suffix suffix = array[i];
			suffixMap_.remove(suffix.key);
		}
	}

	/**
	 * Returns the number of words in the subtree, counted after its children, so inner subtrees
	 * are registered before their ancestors.
	 */
	private int detectSharing(Node parent, int level) {
		int count = 0;

		if (parent.kids_ != null) {
			byte[] word = new byte[200];
			Node child = parent.kids_;

			while (child != null) {
				int childWords = detectSharing(child, level + 1);
				count += childWords;

				// Only subtrees holding 3 to 49 words and lying below a child of the root are
				// candidates.
				if ((childWords > 2) && (childWords < 50) && (level > 0)) {
					int n;
					Iterator iter = new Iterator(child);

					suffixBuffer_.setLength(0);
					while ((n = iter.getNextWord(word)) >= 0) {
						for (int i = 0; i < n; ++i) {
							suffixBuffer_.append(decode(word[i]));
						}
						// The key lists every word with its flags so that only subtrees with equal
						// words and equal flags share one Suffix.
						suffixBuffer_.append((char)
							('0' + iter.getFlags()));
						suffixBuffer_.append('/');
					}

					String key = suffixBuffer_.toString();
					Suffix suffix =
						(Suffix) suffixMap_.get(key);

					if (suffix != null) {
						++suffix.frequency;
						child.shareKey = suffix.key;

					} else {
						suffixMap_.put(key,
							suffix = new Suffix());

						suffix.instance = child;
						suffix.key = key;
						child.shareKey = key;
					}
				}

				child = child.next_;
			}
		}

		if (actualWord(parent.type_)) {
			++count;
		}

		return count;
	}

	static LineNumberReader openFile(String file, String encoding)
		throws IOException
	{
		InputStream in = new FileInputStream(file);

		// For UTF-8 a leading byte-order mark EF BB BF is consumed; any other start, or fewer than
		// 3 bytes read, reopens the file so nothing is lost.
		if ((encoding != null) && (encoding.equalsIgnoreCase("utf8") ||
			encoding.equalsIgnoreCase("utf-8")))
		{
			byte[] unicodePreambule = new byte[3];
			boolean mustReopen = false;

			if (in.read(unicodePreambule) != 3) {
				mustReopen = true;

			} else {
				int pre0 = unicodePreambule[0] & 0x00FF;
				int pre1 = unicodePreambule[1] & 0x00FF;
				int pre2 = unicodePreambule[2] & 0x00FF;

				if ((pre0 != 0xEF) || (pre1 != 0xBB) ||
					(pre2 != 0xBF))
				{
					mustReopen = true;
				}
			}

			if (mustReopen) {
				in.close();
				in = new FileInputStream(file);
			}
		}

		InputStreamReader reader;

		// A null encoding uses the platform default charset.
		if (encoding == null) {
			reader = new InputStreamReader(in);
		} else {
			reader = new InputStreamReader(in, encoding);
		}

		return new LineNumberReader(reader);
	}

	boolean processCompiledFile(String url, final boolean subtractMode) throws SpellException {
		CompiledTLex compiledTLex;

		try {
			if (dman_ == null) {
				dman_ = new DictionaryManager(".");
			}

			// A name with no colon, or one at index 0 or 1 such as a drive letter, is treated as a
			// local path.
			if (url.indexOf(':') < 2) {
				url = "file:" + url;
			}

			compiledTLex =
				(CompiledTLex) dman_.load(new URL(url), null);

		} catch (Exception notCompiled) {
			// Any load failure returns false, and the caller then reads the file as a plain word
			// list.
			return false;
		}

		try {
			final StringBuffer buffer = new StringBuffer();
			// Each stored word is replayed with its type, so case information survives, while
			// subtraction recomputes case from the text.
			compiledTLex.visit(new Visitor() {
				public void getWord(char[] word, int wlen,
					int type, int cost)
				{
					buffer.setLength(0);
					for (int i = 0; i < wlen; ++i) {
						buffer.append(word[i]);
					}

					if (subtractMode) {
						if (!subtractWord(buffer)) {
							System.err.println(
								"Cannot subtract word '" + buffer + "'");
						}

					} else if (!addWord(buffer, (byte) type)) {
						System.err.println(
							"Cannot add word '" + buffer + "'");
					}
				}
			});
		} catch (Exception e) {
			System.err.println("*** Error while reading " +
				"compiled dictionary: " + e.getMessage());
			e.printStackTrace();
		}

		// Errors while visiting are only reported, and true is still returned so the file is not
		// parsed again as text.
		return true;
	}

	void processTextFile(String file, String encoding, boolean subtractMode)
		throws IOException
	{
		BufferedReader reader = openFile(file, encoding);
		StringBuffer buffer = new StringBuffer();
		int c = reader.read();

		// read returns -1 at end of input; a NUL character also ends the loop because the test is
		// c > 0.
		while (c > 0) {
			if (Character.isWhitespace((char) c)) {
				c = reader.read();

			} else if (c == '#') {
				while ((c > 0) && (c != '\n')) {
					c = reader.read();
				}
			} else {
				buffer.setLength(0);
				while ((c > 0) &&
					!Character.isWhitespace((char) c))
				{
					buffer.append((char) c);
					c = reader.read();
				}

				if (subtractMode) {
					if (!subtractWord(buffer)) {
						System.err.println(
							"Cannot subtract word '" + buffer + "'");
					}

				} else if (!addWord(buffer)) {
					System.err.println(
						"Cannot add word '" + buffer + "'");
				}
			}
		}

		reader.close();
	}

	public static void main(String[] args) {
		try {
			String encoding = null;
			String outputFile = null;
			String dumpFile = null;

			String hintFile = null;
			String frequentFile = null;
			String prefixFile = null;

			LineNumberReader hintReader = null;
			LineNumberReader frequentReader = null;
			LineNumberReader prefixReader = null;

			boolean verbose = false;

			int filec = 0;
			CLOptions options = new CLOptions(args, USAGE);
			while (options.more()) {
				if (options.withArg("-o")) {
					outputFile = options.getArg();

				} else if (options.withArg("-cs")) {
					// -cs must precede -hints, -freq and -prefixes, because those files are opened
					// at once with the encoding known so far.
					encoding = options.getArg();

				} else if (options.withArg("-hints")) {
					hintFile = options.getArg();
					hintReader = openFile(hintFile, encoding);

				} else if (options.withArg("-freq")) {
					frequentFile = options.getArg();
					frequentReader =
						openFile(frequentFile, encoding);

				} else if (options.withArg("-prefixes")) {
					prefixFile = options.getArg();
					prefixReader = openFile(prefixFile, encoding);

				} else if (options.withoutArg("-verbose")) {
					verbose = true;

				} else if (options.withArg("-dump")) {
					dumpFile = options.getArg();

				} else {
					// Positional arguments are compacted to the front of args; a -sub among them
					// switches all later files to subtraction.
					args[filec++] = options.next();
				}
			}

			if (filec == 0) {
				options.usage();
			}

			CompiledTLexBuilder builder = new CompiledTLexBuilder();

			if (hintReader != null) {
				if (verbose) {
					System.out.println("Parsing hints '" +
						hintFile + "'...");
				}
				// Hints run before any word is added because they define the character table that
				// encodes words.
				builder.parseRules(hintReader);
			}

			boolean subtractMode = false;
			for (int i = 0; i < filec; ++i) {
				if (args[i].equals("-sub")) {
					subtractMode = true;
					continue;
				}

				String file = args[i];

				if (verbose) {
					if (subtractMode) {
						System.out.println(
							"Substracting words '" +
							file + "'...");
					} else {
						System.out.println(
							"Adding words '" + file + "'...");
					}
				}

				if (!builder.processCompiledFile(file, subtractMode)) {
					builder.processTextFile(file, encoding, subtractMode);
				}
			}

			// Frequent words are marked after all word files, since frequentWord only marks paths
			// that already exist.
			if (frequentReader != null) {
				if (verbose) {
					System.out.println(
						"Processing frequent words '" +
						frequentFile + "'...");
				}

				String word;
				while ((word = frequentReader.readLine()) != null) {
					if (!builder.frequentWord(word.trim())) {
						System.err.println("Unknown frequent word '" +
							word + "'");
					}
				}
			}

			if (prefixReader != null) {
				if (verbose) {
					System.out.println(
						"Processing standard prefixes '" +
						prefixFile + "'...");
				}

				String word;
				while ((word = prefixReader.readLine()) != null) {
					builder.prefixWord(word.trim());
				}
			}

			if (dumpFile != null) {
				if (verbose) {
					System.out.println("Dumping word list '" +
						dumpFile + "'...");
				}

				Writer writer = new BufferedWriter((encoding != null) ?
					new OutputStreamWriter(new FileOutputStream(dumpFile),
						encoding) : new FileWriter(dumpFile));

				builder.dumpWords(writer);
				writer.flush();
				writer.close();
			}

			if (outputFile != null) {
				if (verbose) {
					System.out.println("Creating compiled dictionary '" +
						outputFile + "'...");
				}

				builder.generate(outputFile);
			}

		} catch (Exception e) {
			System.err.println("*** Error: " + e.getMessage());
			e.printStackTrace();
			// Any failure in any step ends the process with exit status 2.
			System.exit(2);
		}
	}

	private Node dicTree;
	private DataWriter dataOut_;

	private DictionaryManager dman_;

	private String line_;
	private int lineNum_;
	/**
	 * Scratch buffer reused by addWord for each encoded word.
	 */
	private byte[] encodedWord_ = new byte[100];

	private Suffix[] suffixes_;
	/**
	 * Maps subtree keys built by detectSharing to their Suffix; after shareSuffixes it holds only
	 * the kept entries.
	 */
	private HashMap suffixMap_ = new HashMap();
	private StringBuffer suffixBuffer_ = new StringBuffer(100);
	/**
	 * Set to false during save once the main trie has been written.
	 */
	private boolean suffixEnabled_ = true;
	/**
	 * Counts padding bytes added by fixed-width child codes.
	 */
	private int wasted_;

	private static final int MAX_SUFFIX = 128;
	private static final String USAGE =
"dictbuilder ?options? word_list ... word_list ?-sub word_list ... word_list?\n" +
"Build options:\n" +
"  -cs <character_encoding>\n" +
"  -hints <hints_file>\n" +
"  -freq <frequent_word_file>\n" +
"  -prefixes <prefix_file>\n" +
"  -o <output_cdi_file>\n" +
"Miscellaneous options:\n" +
"  -verbose\n" +
"  -dump <output_word_list>\n";
}
