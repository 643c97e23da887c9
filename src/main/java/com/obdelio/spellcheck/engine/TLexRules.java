package com.obdelio.spellcheck.engine;

/**
 * The rules attached to the characters of a dictionary.
 */
public class TLexRules {
	/** Properties of one word character. */
	public static class CProps {
		CProps(char xvalue, byte code) {
			this.xvalue = xvalue;
			this.code = code;
		}

		/** The character itself. */
		public char xvalue;
		/** Its code in the dictionary tree. */
		public byte code;
		/** 1: not initial, 2: not final. */
		public byte flags;
		/** Pairs of bytes: the code of a close character, then its cost. */
		public byte[] closeFriends;
		/** The mistakes starting with this character, longest first. */
		public MRule mistRules;
	}

	/**
	 * A mistake rule: a sequence of codes that is often typed in place of
	 * its corrections. Each item of 'data' is a length byte, the codes and a
	 * cost byte; item 0 is the mistake, the others its corrections.
	 */
	public static class MRule {
		/**
		 * The mistake itself is item 0, stored with cost 0; addItem() appends each correction
		 * after it.
		 */
		MRule(byte[] mistake, MRule next) {
			data = new byte[0];
			addItem(mistake, 0);
			this.next = next;
		}

		/**
		 * The number of codes in item i, without its length and cost bytes.
		 */
		int itemSize(int i) {
			return data[itemOffset(i)];
		}

		boolean itemEquals(int i, byte[] b) {
			int offset = itemOffset(i);
			if (data[offset] != b.length) {
				return false;
			}
			for (int k = 0; k < b.length; ++k) {
				if (data[offset + 1 + k] != b[k]) {
					return false;
				}
			}
			return true;
		}

		/**
		 * The array is copied for every item. The length and the cost are one byte each, so both
		 * must fit in a byte.
		 */
		void addItem(byte[] correction, int cost) {
			byte[] newData = new byte[data.length + correction.length + 2];
			System.arraycopy(data, 0, newData, 0, data.length);
			newData[data.length] = (byte) correction.length;
			System.arraycopy(correction, 0, newData, data.length + 1,
				correction.length);
			newData[newData.length - 1] = (byte) cost;
			data = newData;
		}

		/**
		 * Walks from item 0; each item takes its length + 2 bytes. With items of 2 and 3 codes,
		 * item 2 starts at 4 + 5 = 9.
		 */
		private int itemOffset(int i) {
			int offset = 0;
			while (--i >= 0) {
				offset += data[offset] + 2;
			}
			return offset;
		}

		public MRule next;
		public byte[] data;
	}
}
