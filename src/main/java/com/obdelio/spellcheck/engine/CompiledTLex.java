package com.obdelio.spellcheck.engine;

import java.nio.ByteBuffer;

/**
 * A dictionary in the compiled format that CompiledTLexBuilder.generate()
 * writes: a 256-byte header, the character table, the word tree, the table
 * of shared suffixes and a trailer with their offsets.
 *
 * A node is its child count n, the n child codes, a byte
 * (flags << 2) | (width - 1), and n child references of 'width' bytes.
 */
public class CompiledTLex extends TLex {
	public static final byte[] MAGIC = { 'T', 'L', 'e', 'x' };

	public CompiledTLex(String location) {
		super(location);
	}

	/**
	 * Reads the header and the character table of 'data'; null lets the
	 * data go, the character table stays.
	 */
	public void setReader(ByteBuffer data) throws SpellException {
		data_ = data;
		if (data == null) {
			return;
		}

		for (int i = 0; i < MAGIC.length; ++i) {
			if (data.get(i) != MAGIC[i]) {
				// A buffer without the magic is not kept.
				data_ = null;
				throw new SpellException("not a compiled dictionary: " + getLocation());
			}
		}

		// The header gives the trailer's offset at byte 6 and the compound minimum at byte 10. The
		// trailer gives the root, the character table and the suffix table offsets.
		int trailer = data.getInt(6);
		compoundMin_ = data.getInt(10);
		root_ = data.getInt(trailer);
		int p = data.getInt(trailer + 4);
		int suffixTable = data.getInt(trailer + 8);

		// The suffix table is a count followed by that many 4-byte node offsets.
		suffixes_ = new int[data.getInt(suffixTable)];
		for (int i = 0; i < suffixes_.length; ++i) {
			suffixes_[i] = data.getInt(suffixTable + 4 * (i + 1));
		}

		// Slot index is the character code. An empty slot is just its 2-byte zero character.
		for (int slot = 0; slot < 256; ++slot) {
			char xvalue = data.getChar(p);
			p += 2;
			if (xvalue == 0) {
				continue;
			}

			TLexRules.CProps prop = new TLexRules.CProps(xvalue, data.get(p));
			prop.flags = data.get(p + 1);
			p += 2;

			// byteArray() reads a 2-byte length and then that many bytes, so p moves 2 + length.
			byte[] friends = byteArray(p);
			p += 2 + friends.length;
			// No close characters are held as null, as addCloseCharacter() and substitutionCost()
			// expect.
			prop.closeFriends = (friends.length == 0) ? null : friends;

			int count = data.getShort(p) & 0xFFFF;
			p += 2;
			TLexRules.MRule last = null;
			// Mistake rules keep their file order in the chain.
			while (--count >= 0) {
				TLexRules.MRule rule = new TLexRules.MRule(new byte[0], null);
				rule.data = byteArray(p);
				p += 2 + rule.data.length;

				if (last == null) {
					prop.mistRules = rule;
				} else {
					last.next = rule;
				}
				last = rule;
			}

			setChar(slot, prop);
		}
	}

	/** Gives every word: its characters, its capital type, cost 0. */
	public void visit(Visitor visitor) {
		// Words longer than 100 characters are not visited.
		visit(root_, 0, new char[100], visitor);
	}

	int simpleSearch(CharSequence csq, int from, int len) {
		int flags = search(csq, from, len, true);
		// The lower-cased form is tried first and the form as written only when that fails.
		return (flags >= 0) ? flags : search(csq, from, len, false);
	}

	void approximateSearch(CharSequence csq, int from, int len,
		SuggestionBox suggestions, int force)
	{
		if (force > 0) {
			approximate(root_, 0, new char[100],
				new Approximation(this, csq, from, len, force), suggestions);
		}
	}

	private int search(CharSequence csq, int from, int len, boolean lower) {
		int node = root_;

		for (int i = 0; i < len; ++i) {
			char c = csq.charAt(from + i);
			byte code = encode(lower ? Character.toLowerCase(c) : c);
			// A negative node is a leaf (its flags complemented), so any further character leaves
			// the tree.
			if ((code == -1) || (node < 0)) {
				return -1;
			}

			int n = data_.get(node) & 0xFF;
			int k = 0;
			while ((k < n) && (data_.get(node + 1 + k) != code)) {
				++k;
			}
			if (k == n) {
				return -1;
			}
			node = child(node, k);
		}

		int flags = flags(node);
		// A node a word only passes through has bit 0 clear.
		return actualWord(flags) ? flags : -1;
	}

	private void visit(int node, int depth, char[] word, Visitor visitor) {
		int n = data_.get(node) & 0xFF;
		for (int k = 0; (k < n) && (depth < word.length); ++k) {
			word[depth] = decode(data_.get(node + 1 + k));
			int kid = child(node, k);
			int flags = flags(kid);

			if (actualWord(flags)) {
				visitor.getWord(word, depth + 1, getWordType(flags), 0);
			}
			if (kid >= 0) {
				visit(kid, depth + 1, word, visitor);
			}
		}
	}

	private void approximate(int node, int depth, char[] word,
		Approximation approximation, SuggestionBox suggestions)
	{
		int n = data_.get(node) & 0xFF;
		for (int k = 0; k < n; ++k) {
			byte code = data_.get(node + 1 + k);
			if (!approximation.step(depth, code)) {
				continue;
			}

			word[depth] = decode(code);
			int kid = child(node, k);
			int flags = flags(kid);
			int cost = approximation.cost(depth + 1);

			if (actualWord(flags) && (cost <= approximation.max)) {
				offer(suggestions, new String(word, 0, depth + 1), flags, cost);
			}
			if (kid >= 0) {
				approximate(kid, depth + 1, word, approximation, suggestions);
			}
		}
	}

	/**
	 * @return the offset of the k-th child of 'node', or for a leaf the
	 *		complement of its flags.
	 */
	private int child(int node, int k) {
		int n = data_.get(node) & 0xFF;
		int width = (data_.get(node + 1 + n) & 3) + 1;
		int p = node + 2 + n + k * width;

		// References are big-endian. Bit 0 clear gives a backward distance, r >>> 1. Low bits 01
		// give a leaf with flags r >>> 2. Low bits 11 give an index into the suffix table.
		// Example, width 1: 0x0A is node - 5, and 0x0D is a leaf with flags 3, returned as ~3 =
		// -4.
		int r = 0;
		for (int i = 0; i < width; ++i) {
			r = (r << 8) | (data_.get(p + i) & 0xFF);
		}

		if ((r & 1) == 0) {
			return node - (r >>> 1);
		} else if ((r & 3) == 1) {
			return ~(r >>> 2);
		}
		return suffixes_[r >>> 2];
	}

	private int flags(int node) {
		// A node's flags are the upper 6 bits of its width byte.
		return (node < 0) ? ~node :
			(data_.get(node + 1 + (data_.get(node) & 0xFF)) & 0xFF) >> 2;
	}

	private byte[] byteArray(int p) {
		byte[] b = new byte[data_.getShort(p) & 0xFFFF];
		for (int i = 0; i < b.length; ++i) {
			b[i] = data_.get(p + 2 + i);
		}
		return b;
	}

	private ByteBuffer data_;
	private int root_;
	private int[] suffixes_;
}
