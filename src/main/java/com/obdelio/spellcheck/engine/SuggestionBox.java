package com.obdelio.spellcheck.engine;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Vector;

/**
 * Collects the suggestions for one word, each with its cost, and keeps the
 * best ones. A suggestion takes the capitals of the word.
 */
public class SuggestionBox implements Suggestions {
	public void setWord(CharSequence csq, int from, int len) {
		word_ = csq.subSequence(from, from + len).toString();
		// The capital type of the typed word decides how every suggestion is written in add().
		type_ = TLex.capType(csq, from, len);
		capitalize_ = false;
		words_.clear();
		costs_.clear();
	}

	/** The suggestions start with a capital, as at the start of a sentence. */
	public void mustCapitalize() {
		capitalize_ = true;
	}

	/** Adds 's' or lowers its cost; the word itself is never added. */
	public void add(String s, int cost) {
		// Example: for "TEH" the suggestion "the" becomes "THE".
		if (type_ == 2) {
			s = s.toUpperCase();
		} else if (((type_ == 1) || capitalize_) && (s.length() > 0)) {
			s = Character.toUpperCase(s.charAt(0)) + s.substring(1);
		}
		// The comparison follows recasing: for "Teh" the suggestion "teh" becomes "Teh" and is
		// dropped.
		if (s.equals(word_)) {
			return;
		}

		Integer old = (Integer) costs_.get(s);
		if (old == null) {
			words_.addElement(s);
		} else if (old.intValue() <= cost) {
			return;
		}
		costs_.put(s, Integer.valueOf(cost));
	}

	/** Keeps the 'limit' cheapest suggestions, in order of cost. */
	public void selectBestSuggestions(int limit) {
		// Collections.sort is stable, so equal costs keep the order they were added in.
		Collections.sort(words_, new Comparator() {
			public int compare(Object o1, Object o2) {
				return ((Integer) costs_.get(o1)).compareTo((Integer) costs_.get(o2));
			}
		});
		if (words_.size() > limit) {
			words_.setSize(limit);
		}
	}

	public int getCount() {
		return words_.size();
	}

	public String getSuggestion(int i) {
		return (String) words_.elementAt(i);
	}

	private String word_;
	private byte type_;
	private boolean capitalize_ = false;
	private Vector words_ = new Vector();
	private HashMap costs_ = new HashMap();
}
