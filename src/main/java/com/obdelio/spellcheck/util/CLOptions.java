package com.obdelio.spellcheck.util;

/**
 * A reader of command line options. Each call tests the current argument;
 * a matching option is consumed with its argument, if any.
 */
public class CLOptions {
	public CLOptions(String[] args, String usage) {
		args_ = args;
		usage_ = usage;
	}

	public boolean more() {
		return index_ < args_.length;
	}

	/**
	 * @return true if the current argument is the option 'name'; its
	 *		argument is then read with getArg().
	 */
	public boolean withArg(String name) {
		// The caller must test more() first; past the last argument this throws
		// ArrayIndexOutOfBoundsException.
		if (!args_[index_].equals(name)) {
			return false;
		}
		// An option given as the last argument ends the program here, so the read below never runs
		// past the array.
		if (index_ + 1 >= args_.length) {
			usage();
		}

		arg_ = args_[index_ + 1];
		index_ += 2;
		return true;
	}

	public boolean withoutArg(String name) {
		if (!args_[index_].equals(name)) {
			return false;
		}

		++index_;
		return true;
	}

	public String getArg() {
		return arg_;
	}

	/** Returns the current argument and steps past it. */
	public String next() {
		// more() must be true, as in withArg().
		return args_[index_++];
	}

	/** Prints the usage to System.err and exits with 1. */
	public void usage() {
		System.err.print(usage_);
		// Ends the JVM, so callers never get a return.
		System.exit(1);
	}

	private String[] args_;
	private String usage_;
	private String arg_;
	private int index_ = 0;
}
