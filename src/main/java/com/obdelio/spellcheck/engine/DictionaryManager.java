package com.obdelio.spellcheck.engine;

import com.obdelio.spellcheck.util.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Finds and loads the dictionaries of a list of folders. A folder holds
 * NAME.cdi compiled dictionaries, each with an optional NAME.properties
 * giving its 'local' name, its 'encoding' and its 'copyright'.
 *
 * The data of a compiled dictionary is shared by its users, and let go when
 * none is left.
 */
public class DictionaryManager {
	/** @param accessPath folders separated by File.pathSeparator. */
	public DictionaryManager(String accessPath) {
		setAccessPath(accessPath);
	}

	public void setAccessPath(String accessPath) {
		// The path is replaced here, while addAccessPaths() appends. StringTokenizer skips empty
		// entries.
		folders_.clear();
		addAccessPaths(accessPath);
	}

	public void addAccessPaths(String accessPaths) {
		StringTokenizer st = new StringTokenizer(accessPaths, File.pathSeparator);
		while (st.hasMoreTokens()) {
			folders_.addElement(new File(st.nextToken()));
		}
	}

	public void setLogger(Logger logger) {
		logger_ = logger;
	}

	/** @return one item for each NAME.cdi of the folders, first folder first. */
	public DictionaryManagerItem[] listLanguages() throws IOException {
		Vector items = new Vector();
		Vector names = new Vector();

		for (int i = 0; i < folders_.size(); ++i) {
			File folder = (File) folders_.elementAt(i);
			String[] files = folder.list();
			// list() gives null for a missing or unreadable folder, which is skipped.
			if (files == null) {
				continue;
			}
			Arrays.sort(files);

			for (int j = 0; j < files.length; ++j) {
				String name = getLanguage(files[j]);
				// A name already seen in an earlier folder is hidden. Sorting makes each folder's
				// order fixed.
				if (!files[j].endsWith(".cdi") || names.contains(name)) {
					continue;
				}
				names.addElement(name);

				Properties p = properties(folder, name);
				// Without a 'local' property the Locale display name is used, e.g. "en" gives
				// "English" in an English default locale.
				items.addElement(new DictionaryManagerItem(name,
					p.getProperty("local", new Locale(name).getDisplayName()),
					p.getProperty("encoding")));
			}
		}

		DictionaryManagerItem[] list = new DictionaryManagerItem[items.size()];
		items.copyInto(list);
		return list;
	}

	/** @return the item of the language 'name', or null. */
	public DictionaryManagerItem getLanguageInfo(String name) throws IOException {
		DictionaryManagerItem[] list = listLanguages();
		for (int i = 0; i < list.length; ++i) {
			if (list[i].name.equals(name)) {
				return list[i];
			}
		}
		return null;
	}

	/** @return the file name of 'location' without folder and extension. */
	public static String getLanguage(String location) {
		int slash = Math.max(location.lastIndexOf('/'),
			location.lastIndexOf(File.separatorChar));
		String name = location.substring(slash + 1);
		int dot = name.lastIndexOf('.');
		return (dot > 0) ? name.substring(0, dot) : name;
	}

	/**
	 * @param location the name of a listed language, else a file path.
	 * @param main the main dictionary, for a text dictionary.
	 */
	public TLex load(String location, TLex main) throws IOException, SpellException {
		for (int i = 0; i < folders_.size(); ++i) {
			File folder = (File) folders_.elementAt(i);
			// Folders are searched for NAME.cdi first. Only when none has it is 'location' opened
			// as a path, with no extension added.
			File file = new File(folder, location + ".cdi");
			if (file.isFile()) {
				TLex lex = load(file.toURI().toURL(), main, location);
				lex.copyright_ = properties(folder, location).getProperty("copyright");
				return lex;
			}
		}
		return load(new File(location).toURI().toURL(), main, location);
	}

	/**
	 * @return a CompiledTLex when the data starts with CompiledTLex.MAGIC,
	 *		else an EditableTLex read as UTF-8 text.
	 */
	public TLex load(URL url, TLex main) throws IOException, SpellException {
		return load(url, main, url.toString());
	}

	private TLex load(URL url, TLex main, String location)
		throws IOException, SpellException
	{
		if (logger_ != null) {
			logger_.log("load " + location);
		}

		// Sharing is keyed by 'location'. The URL overload uses url.toString(), so the two forms
		// of one file are counted apart.
		Shared shared = (Shared) compiled_.get(location);
		if ((shared == null) || (shared.data == null)) {
			byte[] bytes = read(url);
			// Text dictionaries are never entered in compiled_. Each load reads a new
			// EditableTLex.
			if (!isCompiled(bytes)) {
				EditableTLex lex = new EditableTLex(location, main);
				lex.load(new BufferedReader(new InputStreamReader(
					new ByteArrayInputStream(bytes), "UTF-8")), false);
				return lex;
			}

			if (shared == null) {
				compiled_.put(location, shared = new Shared());
				// The URL of the first load is kept for reloads.
				shared.url = url;
			}
			shared.data = ByteBuffer.wrap(bytes);
		}

		CompiledTLex lex = new CompiledTLex(location);
		lex.setReader(shared.data);
		// Each CompiledTLex returned counts one use. Callers release once per object.
		++shared.uses;
		return lex;
	}

	/** Drops one use of a compiled dictionary; the data goes at none. */
	public void releaseCompiledDictionary(String location) {
		Shared shared = (Shared) compiled_.get(location);
		// Unknown locations and extra releases are ignored, so uses never goes below 0.
		if ((shared != null) && (shared.uses > 0) && (--shared.uses == 0)) {
			// CompiledTLex objects still hold their own reference. The next load or reload reads
			// the file again.
			shared.data = null;
		}
	}

	/** Hands the data back to 'lex', reading it again if it was let go. */
	public void reloadCompiledDictionary(CompiledTLex lex)
		throws IOException, SpellException
	{
		Shared shared = (Shared) compiled_.get(lex.getLocation());
		// A dictionary not loaded through this manager is left as it is.
		if (shared == null) {
			return;
		}
		if (shared.data == null) {
			shared.data = ByteBuffer.wrap(read(shared.url));
		}
		lex.setReader(shared.data);
		++shared.uses;
	}

	private static boolean isCompiled(byte[] bytes) {
		if (bytes.length < CompiledTLex.MAGIC.length) {
			return false;
		}
		for (int i = 0; i < CompiledTLex.MAGIC.length; ++i) {
			if (bytes[i] != CompiledTLex.MAGIC[i]) {
				return false;
			}
		}
		return true;
	}

	private static byte[] read(URL url) throws IOException {
		InputStream in = url.openStream();
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}

	private static Properties properties(File folder, String name) throws IOException {
		Properties p = new Properties();
		File file = new File(folder, name + ".properties");
		// Without the properties file the result is empty, and the defaults apply.
		if (file.isFile()) {
			InputStream in = new FileInputStream(file);
			try {
				p.load(in);
			} finally {
				in.close();
			}
		}
		return p;
	}

	/** The data of a compiled dictionary and the count of its users. */
	private static class Shared {
		URL url;
		ByteBuffer data;
		int uses = 0;
	}

	private Vector folders_ = new Vector();
	private HashMap compiled_ = new HashMap();
	private Logger logger_;
}
