package com.obdelio.spellcheck.util;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A random access file with the big-endian writes of the compiled
 * dictionary format.
 */
public class DataWriter extends RandomAccessFile {
	public DataWriter(String file) throws IOException {
		super(file, "rw");
	}

	/** Writes the 'nbytes' lowest bytes of 'value', most significant first. */
	public void fixedInt(int value, int nbytes) throws IOException {
		while (--nbytes >= 0) {
			// write() keeps only the lowest 8 bits. fixedInt(0x1234, 2) writes 0x12, then 0x34.
			write(value >> (8 * nbytes));
		}
	}

	/** Writes a 2-byte length, then the bytes; null is written as length 0. */
	public void byteArray(byte[] b) throws IOException {
		if (b == null) {
			fixedInt(0, 2);
		} else {
			// The length must fit in 2 bytes, 0 to 65535.
			fixedInt(b.length, 2);
			write(b);
		}
	}
}
