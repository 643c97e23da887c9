/*
 * Spell-checks text by walking a character sequence word by word and testing each word against the
 * dictionaries loaded for the selected language. A language must be chosen first with
 * setSelectedLanguage or selectDictionary. The caller then passes text to setInput and calls
 * checkNext repeatedly; each non-zero result leaves getPosition and getWord on the flagged span,
 * getSuggestions works on that span, and the next checkNext resumes just after it. Options live in
 * fields and round-trip through Properties. The inner Lang class holds one language's
 * dictionaries, including editable ones (temporary, personal and user-added), and handles learning
 * words, replacements and saving the personal dictionary; Lang objects are pooled and reused when
 * a language is selected again.
 */
package com.obdelio.spellcheck.engine;

import com.obdelio.spellcheck.util.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class SpellChecker {
    // =======================================================================

    public static final int ERR_NONE = 0;

    /**
     * Returned when auto-replacement is on and some editable dictionary holds a type-1 entry for
     * the word; getReplacement returns the replacement text.
     */
    public static final int ERR_REPLACE = 1;

    /**
     * Returned when the word is found by neither the simple nor the compound dictionary search.
     */
    public static final int ERR_UNKNOWN_WORD = 2;

    /**
     * Returned when the word is found but its capitalization type ranks below the stored one, or
     * when a type-0 word follows sentence-final punctuation.
     */
    public static final int ERR_WRONG_CAP = 3;

    /**
     * Returned for the second of two equal adjacent words; only whitespace may separate them,
     * because other separators clear the remembered word.
     */
    public static final int ERR_DUPLICATE = 4;

    /**
     * Returned when punctuationOK rejects a gap; the flagged span is then the two offending
     * characters.
     */
    public static final int ERR_PUNCTUATION = 5;

    /**
     * Location of the in-memory editable dictionary that Lang.loadDictionary adds once per
     * language; the SAVE action refuses to write it.
     */
    public static final String TEMPORARY_DICT = "<temporary>";

    /**
     * Location of the personal editable dictionary; it is created only if personalPath_ is set,
     * and it is read from and written to the path built by instantiatePDPath.
     */
    public static final String PERSONAL_DICT = "<personal>";

    /**
     * Placeholder in personalPath_ that is replaced by the language name; without it, the name is
     * appended after a dot.
     */
    private static final String LANG_MARK = "%L%";
    private static final String NO_LANGUAGE = "no language selected";

    /**
     * Registered into fileExtensions_ by init, so that a word such as "setup.exe" passes when file
     * extensions are allowed.
     */
    private static final String[] CommonExtensions = {
        "asp", "au", "avi",
        "bat", "bin", "bmp",
        "c", "cab", "cc", "class", "com", "cpp", "css",
        "dat", "deb", "dll", "doc", "dtd", "dvi",
        "eps", "exe",
        "frm",
        "gif", "gz",
        "h", "hlp", "hh", "hpp", "htm", "html",
        "ini",
        "jar", "java", "jpe", "jpeg", "jpg", "js", "jsp",
        "latex",
        "mid", "mif", "mov", "mp2", "mp3", "mpe", "mpeg", "mpg",
        "pdf", "php", "png", "ppm", "ppt", "ps",
        "qt",
        "ra", "rf", "rgb", "rtf",
        "sgm", "sgml", "sh", "sys",
        "tar", "tcl", "tex", "tgz", "tif", "tiff", "txt",
        "wav",
        "xls", "xml", "xhtml",
        "vb", "vba",
        "z", "zip",
    };

    // =======================================================================

    private boolean ignoreCase_ = false;
    private boolean ignoreMixedCase_ = false;
    /**
     * On by default, so any word that contains a digit is accepted without a lookup.
     */
    private boolean ignoreDigits_ = true;
    private boolean ignoreURL_ = false;
    private boolean ignoreDuplicates_ = false;

    /**
     * When off, punctuationOK still tracks sentence starts but never reports an error.
     */
    private boolean checkPunctuation_ = false;
    /**
     * This flag and allowPrefixes_ are passed to compoundSearch, which runs only for words that
     * the simple search misses.
     */
    private boolean allowCompound_ = true;
    private boolean allowPrefixes_ = true;
    private boolean allowFileExt_ = true;

    /**
     * Checked before any dictionary search, so a word with a replacement entry is reported even if
     * the dictionary knows it.
     */
    private boolean autoReplace_ = true;

    /**
     * Passed as the limit to approximateSearch; the setter keeps it within 0..FORCE_MAX, and a
     * value of 0 or less skips the suggestions stored in editable dictionaries.
     */
    private int suggestionForce_ = 3;
    /**
     * Maximum number of suggestions kept by selectBestSuggestions.
     */
    private int suggestionLimit_ = 15;

    protected CharSequence inputSeq_;
    protected int inputSeqLen_;
    /**
     * Start of the current word or flagged span; wLength_ is its length, and checkNext adds
     * wLength_ first so that scanning resumes after the span.
     */
    protected int wCursor_;
    protected int wLength_ = -1;

    /**
     * Set by punctuationOK when the last non-space character before the current word is
     * sentence-final; it makes a type-0 word ERR_WRONG_CAP and asks for capitalized suggestions.
     */
    private boolean boSentence_ = false;
    
    private int prevWordLength_;
    /**
     * Holds the previous word, truncated to this buffer's 100 characters, for duplicate detection;
     * prevWordLength_ 0 means there is nothing to compare.
     */
    private char[] prevWord_ = new char[100];

    /**
     * Null after the no-argument constructor; methods that use it fail until setDictionaryManager
     * supplies one.
     */
    protected DictionaryManager dictManager_;

    /**
     * Refreshed from the manager on every findLanguage call.
     */
    protected DictionaryManagerItem[] languages_ = null;
    /**
     * Every Lang ever created; reselecting a language reuses its loaded members, and
     * savePersonalDictionaries walks the whole pool.
     */
    protected Vector langPool_ = new Vector();
    /**
     * Null until a language is selected; most public operations throw SpellException with
     * NO_LANGUAGE while it is null.
     */
    protected Lang curLang_;
    protected String personalPath_ = null;

    /**
     * Word list of accepted file extensions, filled by init and addFileExtension.
     */
    protected EditableTLex fileExtensions_ =
        new EditableTLex("ext", null);

    // =======================================================================

    public SpellChecker(String dictionaryPath)
        throws IOException
    {
        dictManager_ = new DictionaryManager(dictionaryPath);
        init();
    }

    public SpellChecker(DictionaryManager dictManager) {
        dictManager_ = dictManager;
        init();
    }

    /**
     * Shares the other checker's dictionary manager and copies its options through a Properties
     * round-trip; because saveOptions writes the Language key, the copy selects the same language
     * into its own Lang pool.
     */
    public SpellChecker(SpellChecker other) {
        dictManager_ = other.getDictionaryManager();

        init();

        Properties p = new Properties();
        other.saveOptions(p);
        loadOptions(p);
    }

    public SpellChecker() {
        dictManager_ = null;

        init();
    }

    /**
     * Resets all scan state, so a duplicate is never reported across two inputs and the first
     * checkNext starts at offset 0 with no pending sentence start.
     */
    public void setInput(CharSequence word) {
        inputSeq_ = word;
        inputSeqLen_ = word.length();
        wCursor_ = 0;
        wLength_ = 0;
        prevWordLength_ = 0;
        boSentence_ = false;
    }

    public CharSequence getInput() {
        return inputSeq_;
    }

    /**
     * Skips characters that cannot start a word and, for each word, checks the gap before it for
     * punctuation, then checks for a duplicate, then calls checkWord. It returns the first error
     * with wCursor_ and wLength_ on the offending span, or ERR_NONE after the trailing gap passes.
     */
    public int checkNext()
        throws SpellException
    {
        wCursor_ += wLength_;
        // start0 marks where the gap before the next word begins; punctuationOK checks the text
        // from start0 up to the word.
        int start0 = wCursor_;
        final CharChecker cc = getCharChecker();

        while (wCursor_ < inputSeqLen_) {
            final char c = inputSeq_.charAt(wCursor_);
            if (!cc.isWordStart(c)) {
                // Any non-whitespace separator clears the remembered word; if the char checker
                // does not treat a comma as a word start, "the, the" is not reported while "the
                // the" is.
                if (!Character.isWhitespace(c)) {
                    prevWordLength_ = 0;
                }
            } else {
                // On failure punctuationOK has already moved wCursor_ and wLength_ to the
                // two-character span, so the error is reported before this word.
                if (!punctuationOK(start0, wCursor_)) {
                    return ERR_PUNCTUATION;
                }

                // Extends over word characters, then trims trailing characters that the checker
                // does not accept as a word end; if everything is trimmed, wLength_ is 0 and the
                // character is skipped.
                int j = wCursor_ + 1;
                while (j < inputSeqLen_ &&
                       cc.isWordChar(inputSeq_.charAt(j))) {
                    ++j;
                }
                while (j > wCursor_ && !cc.isWordEnd(inputSeq_.charAt(j-1))) {
                    --j;
                }

                wLength_ = j - wCursor_;

                if (wLength_ > 0) {
                    if (!ignoreDuplicates_) {
                        // k reaches -1 only when the lengths match and every character matches.
                        // For example, a previous word "the" and a current word "the" give k = 2,
                        // 1, 0, -1, which is a duplicate; a length mismatch leaves k at wLength_.
                        int k = wLength_;
                        if (prevWordLength_ == wLength_) {
                            while (--k >= 0) {
                                if (inputSeq_.charAt(wCursor_ + k) !=
                                    prevWord_[k]) {
                                    break;
                                }
                            }
                        }
                        // The current word is remembered before a duplicate is returned, so the
                        // following word is compared with this one.
                        int m = Math.min(wLength_, prevWord_.length);
                        for (int l = 0; l < m; ++l) {
                            prevWord_[l] = inputSeq_.charAt(wCursor_ + l);
                        }
                        prevWordLength_ = m;

                        if (k < 0) {
                            return ERR_DUPLICATE;
                        }
                    }

                    // A failing check returns with the span left on this word, so getWord and
                    // getSuggestions() refer to it.
                    int err = checkWord(inputSeq_, wCursor_, wLength_);
                    if (err != ERR_NONE) {
                        return err;
                    }

                    boSentence_ = false;
                    // The next gap starts at the word's end; wCursor_ is set one short because the
                    // increment below moves it to j.
                    start0 = j;
                    wCursor_ = j - 1;
                }
            }

            ++wCursor_;
        }

        // The text after the last word is checked as well; on success wCursor_ stays at the end of
        // the input.
        if (!punctuationOK(start0, wCursor_)) {
            return ERR_PUNCTUATION;
        }

        // The whole input has been consumed without an error.
        return ERR_NONE;
    }

    public int getPosition() {
        return wCursor_;
    }

    /**
     * Copies the current span; after ERR_PUNCTUATION this is the two punctuation characters rather
     * than a word.
     */
    public String getWord() {
        final char[] chars = new char[wLength_];
        for (int i = 0; i < wLength_; ++i) {
            chars[i] = inputSeq_.charAt(wCursor_ + i);
        }
        return new String(chars);
    }
    
    /**
     * Makes the word the whole input, so getWord and getSuggestions() refer to it; setInput clears
     * boSentence_, so no sentence-start check applies.
     */
    public int checkWord(String word)
        throws SpellException
    {
        setInput(word);
        wLength_ = word.length();
        return checkWord(word, 0, wLength_);
    }
    
    /**
     * Runs cheap acceptance tests first (length, capitalization type, digits, URL shape, file
     * extension), then the replacement lookup, then the simple search with a fallback to compound
     * search, and finally the capitalization comparison.
     */
    public int checkWord(CharSequence csq, int from, int len)
        throws SpellException
    {
        if (curLang_ == null) {
            throw new SpellException(NO_LANGUAGE);
        }

        // Empty and one-character words are accepted without a lookup.
        if (len <= 1) {
            return ERR_NONE;
        }

        // Computed once and reused for the capitalization comparison below; words whose type is 3
        // are accepted at once when ignoreMixedCase_ is set.
        final byte wordType = TLex.capType(csq, from, len);
        if (wordType == 3 && ignoreMixedCase_) {
            return ERR_NONE;
        }
        
        if (ignoreDigits_) {
            // Scans from the end; i >= from afterwards means a digit was found, so "mp3" is
            // accepted.
            int i = from + len;
            while (--i >= from) {
                if (Character.isDigit(csq.charAt(i))) {
                    break;
                }
            }
            if (i >= from) {
                return ERR_NONE;
            }
        }
        
        if (ignoreURL_ && looksLikeURL(csq, from, len)) {
            return ERR_NONE;
        }

        if (allowFileExt_) {
            // Finds the last dot. For "setup.exe" the dot is at 5, i becomes 6, and "exe" of
            // length 3 is looked up and found. With no dot, i ends at -1, ++i gives 0, and the
            // lookup is skipped; lookup errors only fall through to the normal checks.
            int i = len;
            while (--i >= 0) {
                if (csq.charAt(from + i) == '.') {
                    break;
                }
            }

            try {
                if (++i > 0 &&
                    fileExtensions_.lookup(csq, from + i, len - i) != null) {
                    return ERR_NONE;
                }
            } catch (SpellException ex) {
            }
        }

        if (autoReplace_ &&
            curLang_.getReplacement(csq, from, len) != null) {
            return ERR_REPLACE;
        }

        // A negative index means the word is not listed; compound matches then pass without any
        // capitalization check.
        final int idxMatch = curLang_.simpleSearch(csq, from, len);
        if (idxMatch < 0) {
            if (!curLang_.compoundSearch(csq, from, len,
                                         allowCompound_, allowPrefixes_)) {
                return ERR_UNKNOWN_WORD;
            }
        } else if (!ignoreCase_) {
            // This works because word types are ordered.
            if (wordType < TLex.getWordType(idxMatch) ||
                boSentence_ && wordType == 0) {
                return ERR_WRONG_CAP;
            }
        }

        return ERR_NONE;
    }

    /**
     * Works on the span left by the last checkNext or checkWord.
     */
    public Suggestions getSuggestions()
        throws SpellException
    {
        return getSuggestions(inputSeq_, wCursor_, wLength_);
    }

    /**
     * Whether suggestions are capitalized still depends on boSentence_ from the last scan, not on
     * str.
     */
    public Suggestions getSuggestions(String str)
        throws SpellException
    {
        return getSuggestions(str, 0, str.length());
    }
    
    public Suggestions getSuggestions(CharSequence csq, int from, int len)
        throws SpellException
    {
        if (curLang_ == null) {
            throw new SpellException(NO_LANGUAGE);
        }
        
        final SuggestionBox suggestions = new SuggestionBox();
        
        suggestions.setWord(csq, from, len);
        if (boSentence_) {
            suggestions.mustCapitalize();
        }

        // This is the two-character shape that punctuationOK flags. Each character is offered
        // alone at score 1, except a leading space; " ," suggests only ",", while ".," suggests
        // "." and ",".
        if (len == 2 && isPunct(csq.charAt(from + 1))) {
            if (csq.charAt(from) != ' ') {
                suggestions.add(new String(new char[] {csq.charAt(from)} ),
                                1);
            }

            suggestions.add(new String(new char[] {csq.charAt(from + 1)} ),
                            1);
        } else {
            curLang_.approximateSearch(csq, from, len,
                                       suggestions, suggestionForce_);
        }

        // Trims the box to suggestionLimit_ before returning it.
        suggestions.selectBestSuggestions(suggestionLimit_);
        
        return suggestions;
    }

    // =======================================================================

    public void learnWord(String word, String dictName)
        throws SpellException
    {
        if (curLang_ == null) {
            throw new SpellException(NO_LANGUAGE);
        }

        // dictName is the location of an editable member, such as TEMPORARY_DICT or PERSONAL_DICT;
        // an unknown name throws.
        curLang_.learnWord(word, dictName);
    }

    public void learnSuggestion(String word, String suggestion,
                                String dictName)
        throws SpellException
    {
        if (curLang_ == null) {
            throw new SpellException(NO_LANGUAGE);
        }

        // The suggestion is stored as the value of a type-2 entry, and approximateSearch splits
        // that value on tabs, so one entry can carry several suggestions.
        curLang_.learnSuggestion(word, suggestion, dictName);
    }

    public void learnBannedWord(String word, String dictName)
        throws SpellException
    {
        if (curLang_ == null) {
            throw new SpellException(NO_LANGUAGE);
        }

        curLang_.learnBannedWord(word, dictName);
    }

    public void learnAutoReplacement(String word, String replacement,
                                     String dictName)
        throws SpellException
    {
        if (curLang_ == null) {
            throw new SpellException(NO_LANGUAGE);
        }

        curLang_.autoReplacement(word, replacement, dictName);
    }

    public String getReplacement(String word)
        throws SpellException
    {
        if (curLang_ == null) {
            throw new SpellException(NO_LANGUAGE);
        }

        // Returns the first type-1 value found in editable dictionary order, or null.
        return curLang_.getReplacement(word, 0, word.length());
    }

    // =======================================================================

    public void setDictionaryPath(String accessPath)
        throws IOException
    {
        dictManager_.setAccessPath(accessPath);
    }

    public void addDictionaryPaths(String accessPaths)
        throws IOException
    {
        dictManager_.addAccessPaths(accessPaths);
    }

    public DictionaryManager getDictionaryManager() {
        return dictManager_;
    }

    public void setDictionaryManager(DictionaryManager dictManager) {
        dictManager_ = dictManager;
    }
    
    public DictionaryManagerItem[] listLanguages()
        throws IOException
    {
        return dictManager_.listLanguages();
    }

    /**
     * Closes the current language so its compiled members are released, then fetches or creates
     * the pooled Lang for the language that the manager derives from langName.
     */
    public void setSelectedLanguage(String langName)
        throws IOException, SpellException
    {
        if (curLang_ != null) {
            curLang_.close();
        }
        curLang_ = findLanguage(DictionaryManager.getLanguage(langName), true);
        // No members means the Lang is new or was cleared with clear(true), so it loads; otherwise
        // its compiled members are only reopened.
        if (curLang_.members.size() == 0) {
            curLang_.loadDictionary(langName);
        } else {
            curLang_.open();
        }
    }

    public String getSelectedLanguage() {
        return curLang_ == null ? null : curLang_.name;
    }

    public DictionaryManagerItem getSelectedLanguageInfo()
        throws IOException
    {
        return curLang_ == null ? null :
            dictManager_.getLanguageInfo(curLang_.name);
    }

    /**
     * Taken from the language's first member; null when no language or member exists.
     */
    public String getCopyright() {
        TLex d = (curLang_ == null ? null : curLang_.getMember(0));
        return d == null ? null : d.getCopyright();
    }

    public void clearLanguageDictionaries()
        throws IOException, SpellException
    {
        if (curLang_ != null) {
            // clear(true) saves the personal dictionary first, then drops every member, so the
            // next selection reloads from scratch.
            curLang_.clear(true);
        }
        log("clear dictionaries");
    }

    public void selectDictionary(String location)
        throws IOException, SpellException
    {
        if (curLang_ != null) {
            // Compares the location with the language name, not with a loaded location; any other
            // value closes the current language.
            if (location.equals(curLang_.name)) {
                return; // Argh, do nothing.
            } else {
                curLang_.close();
            }
        }
        curLang_ = findLanguage(DictionaryManager.getLanguage(location),
                                true);

        // clear(false) keeps only the editable members, and the location is then loaded beside
        // them as the new main dictionary.
        curLang_.clear(false);
        curLang_.loadDictionary(location);
    }
    
    public void setPersonalDictionaryPath(String personalPath) {
        // Only languages loaded afterwards get a personal dictionary, because loadDictionary
        // checks this path.
        personalPath_ = personalPath;
        log("set personal path: " + personalPath);
    }

    public void savePersonalDictionaries()
        throws IOException
    {
        // Writes the personal dictionary of every pooled language, not just the current one.
        if (personalPath_ != null) {
            int i = langPool_.size();
            while (--i >= 0) {
                ((Lang) langPool_.elementAt(i)).savePDict(true);
            }
        }
    }
    
    public String[] listEditableDictionaries()
        throws SpellException
    {
        if (curLang_ == null || curLang_.members.size() == 0) {
            throw new SpellException(NO_LANGUAGE);
        }
            
        // Returns the locations of the editable members as strings; these are the names accepted
        // by manageEditableDictionary and the learn methods.
        final String[] list = new String[curLang_.eDicts_.size()];
        for (int i = 0; i < curLang_.eDicts_.size(); ++i) {
            EditableTLex d = (EditableTLex) curLang_.eDicts_.get(i);
            list[i] = d.getLocation().toString();
        }
        
        return list;
    }

    public boolean manageEditableDictionary(String fileName, int action)
        throws SpellException
    {
        if (curLang_ == null || curLang_.members.size() == 0) {
            throw new SpellException(NO_LANGUAGE);
        }
        
        return curLang_.manageEditableDictionary(fileName, action);
    }

    public EditableWord[] getEditableWords()
        throws SpellException
    {
        // Requires an earlier SELECT or ADD through manageEditableDictionary; otherwise Lang
        // throws SpellException.
        if (curLang_ == null || curLang_.members.size() == 0) {
            throw new SpellException(NO_LANGUAGE);
        }
        
        return curLang_.getEditableWords();
    }
    
    public void changeWord(EditableWord ew)
        throws SpellException
    {
        if (curLang_ == null || curLang_.members.size() == 0) {
            throw new SpellException(NO_LANGUAGE);
        }
        
        curLang_.changeWord(ew);
    }

    public CharChecker getCharChecker()
        throws SpellException
    {
        // The first member of the current language decides which characters start, continue and
        // end words for checkNext.
        if (curLang_ != null && curLang_.members.size() != 0) {
            return curLang_.getMember(0);
        } else {
            throw new SpellException(NO_LANGUAGE);
        }
    }

    // =======================================================================

    public boolean getIgnoreCase() {
        return ignoreCase_;
    }
    
    public void setIgnoreCase(boolean ignoreCase) {
        ignoreCase_ = ignoreCase;
    }

    public boolean getIgnoreMixedCase() {
        return ignoreMixedCase_;
    }
    
    public void setIgnoreMixedCase(boolean ignoreMixedCase) {
        ignoreMixedCase_ = ignoreMixedCase;
    }

    public boolean getIgnoreDigits() {
        return ignoreDigits_;
    }

    public void setIgnoreDigits(boolean ignoreDigits) {
        ignoreDigits_ = ignoreDigits;
    }

    public boolean getIgnoreURL() {
        return ignoreURL_;
    }

    public void setIgnoreURL(boolean ignoreURL) {
        ignoreURL_ = ignoreURL;
    }
    
    public boolean getIgnoreDuplicates() {
        return ignoreDuplicates_;
    }

    public void setIgnoreDuplicates(boolean ignoreDuplicates) {
        ignoreDuplicates_ = ignoreDuplicates;
    }

    public boolean getCheckPunctuation() {
        return checkPunctuation_;
    }

    public void setCheckPunctuation(boolean checkPunctuation) {
        checkPunctuation_ = checkPunctuation;
    }
    
    public boolean getAutoReplace() {
        return autoReplace_;
    }

    public void setAutoReplace(boolean autoReplace)
    {
        autoReplace_ = autoReplace;
    }
    
    public int getSuggestionForce() {
        return suggestionForce_;
    }
    
    public void setSuggestionForce(int force) {
        // Allowed range is 0 to FORCE_MAX inclusive; suggestionLimit_ below has no such check.
        if (force < 0 || force > FORCE_MAX) {
            throw new IllegalArgumentException();
        }
        suggestionForce_ = force;
    }

    public int getSuggestionLimit() {
        return suggestionLimit_;
    }
    
    public void setSuggestionLimit(int limit) {
        suggestionLimit_ = limit;
    }
    
    public boolean getAllowCompound() {
        return allowCompound_;
    }
    
    public void setAllowCompound(boolean ok) {
        allowCompound_ = ok;
    }

    public boolean getAllowPrefixes() {
        return allowPrefixes_;
    }
    
    public void setAllowPrefixes(boolean ok) {
        allowPrefixes_ = ok;
    }

    public boolean getAllowFileExtensions() {
        return allowFileExt_;
    }
    
    public void setAllowFileExtensions(boolean ok) {
        allowFileExt_ = ok;
    }

    public void addFileExtension(String extension) {
        // Strips one leading dot, so ".txt" and "txt" register the same entry; addWord failures
        // are ignored.
        if (extension.charAt(0) == '.') {
            extension = extension.substring(1);
        }
        
        try {
            fileExtensions_.addWord(extension, (byte) 1, null);
        } catch (SpellException ex) {
        }
    }
    
    // =======================================================================

    public void loadOptions(Properties options) {
        // Unknown names are ignored. Each option is handled on its own: a failed number parse or
        // language load is swallowed and leaves that option unchanged. A boolean is true only for
        // the exact text "true".
        Enumeration en = options.propertyNames();
        while (en.hasMoreElements()) {
            final String name = (String) en.nextElement();
            final String value = options.getProperty(name);

            try {
                if (name.equals("com.obdelio.spellcheck.IgnoreCase")) {
                    ignoreCase_ = value.equals("true");
                } else if (name.equals("com.obdelio.spellcheck.IgnoreMixedCase")) {
                    ignoreMixedCase_ = value.equals("true");
                } else if (name.equals("com.obdelio.spellcheck.IgnoreDigits")) {
                    ignoreDigits_ = value.equals("true");
                } else if (name.equals("com.obdelio.spellcheck.IgnoreURL")) {
                    ignoreURL_ = value.equals("true");
                } else if (name.equals("com.obdelio.spellcheck.IgnoreDuplicates")) {
                    ignoreDuplicates_ = value.equals("true");
                } else if (name.equals("com.obdelio.spellcheck.CheckPunctuation")) {
                    checkPunctuation_ = value.equals("true");
                } else if (name.equals("com.obdelio.spellcheck.AllowCompound")) {
                    allowCompound_ = value.equals("true");
                } else if (name.equals("com.obdelio.spellcheck.AllowPrefixes")) {
                    allowPrefixes_ = value.equals("true");
                } else if (name.equals("com.obdelio.spellcheck.AllowFileExtensions")) {
                    allowFileExt_ = value.equals("true");
                } else if (name.equals("com.obdelio.spellcheck.AutoReplace")) {
                    autoReplace_ = value.equals("true");
                } else if (name.equals("com.obdelio.spellcheck.SuggestionForce")) {
                    suggestionForce_ = Integer.parseInt(value);
                } else if (name.equals("com.obdelio.spellcheck.SuggestionLimit")) {
                    suggestionLimit_ = Integer.parseInt(value);
                } else if (name.equals("com.obdelio.spellcheck.Language")) {
                    setSelectedLanguage(value);
                }
            } catch (Exception ex) {
            }
        }
    }

    public void saveOptions(Properties options) {
        options.setProperty("com.obdelio.spellcheck.IgnoreCase", ignoreCase_ ? "true" : "false");
        options.setProperty("com.obdelio.spellcheck.IgnoreMixedCase", ignoreMixedCase_ ? "true" : "false");
        options.setProperty("com.obdelio.spellcheck.IgnoreDigits", ignoreDigits_ ? "true" : "false");
        options.setProperty("com.obdelio.spellcheck.IgnoreURL", ignoreURL_ ? "true" : "false");
        options.setProperty("com.obdelio.spellcheck.IgnoreDuplicates", ignoreDuplicates_ ? "true" : "false");

        options.setProperty("com.obdelio.spellcheck.CheckPunctuation", checkPunctuation_ ? "true" : "false");
        options.setProperty("com.obdelio.spellcheck.AllowCompound", allowCompound_ ? "true" : "false");
        options.setProperty("com.obdelio.spellcheck.AllowPrefixes", allowPrefixes_ ? "true" : "false");
        options.setProperty("com.obdelio.spellcheck.AllowFileExtensions", allowFileExt_ ? "true" : "false");
        
        options.setProperty("com.obdelio.spellcheck.AutoReplace", autoReplace_ ? "true" : "false");
        options.setProperty("com.obdelio.spellcheck.SuggestionForce", "" + suggestionForce_);
        options.setProperty("com.obdelio.spellcheck.SuggestionLimit", "" + suggestionLimit_);
        // With no language selected, an empty string is written.
        options.setProperty("com.obdelio.spellcheck.Language", curLang_ == null ? "" : curLang_.name);
    }

    // ------------------------------------------------------------------------

    private void init() {
        // Called by every constructor, so each checker has its own extension list.
        for (int i = CommonExtensions.length; --i >= 0; ) {
            addFileExtension(CommonExtensions[i]);
        }
    }

    Lang findLanguage(String langName, boolean forceCreation)
        throws IOException
    {
        // The language list is refreshed on every call; a name that the manager does not list is
        // pooled under "unknown".
        languages_ = dictManager_.listLanguages();
        int i = languages_.length;
        while (--i >= 0) {
            if (languages_[i].name.equals(langName)) {
                break;
            }
        }
        if (i < 0) {
            langName = "unknown";
        }

        Lang l = null;
        int j = langPool_.size();
        while (--j >= 0) {
            l = (Lang) langPool_.get(j);
            if (l.name.equals(langName)) {
                break;
            }
        }
        // With forceCreation, a missing language is created and pooled; it takes the manager's
        // encoding when one is given and keeps UTF8 otherwise.
        if (j < 0 && forceCreation) {
            langPool_.addElement(l = new Lang(langName));
            if (i >= 0 && languages_[i].encoding != null) {
                l.encoding = languages_[i].encoding;
            }
        }
        
        return l;
    }
        
    /**
     * Composite dictionary for one language; eDicts_ is the editable subset in insertion order,
     * and lookups such as getReplacement use the first match in that order.
     */
    class Lang extends CompositeTLex {
        String name;
        /**
         * Charset used for reading and writing editable dictionary files.
         */
        String encoding = "UTF8";
        Vector eDicts_ = new Vector(); // members that can be edited

        Lang(String name) {
            super(name);
            this.name = name;
        }
    
        // CompositeTLex
        
        void approximateSearch(CharSequence sequence, int offset, int length,
                               SuggestionBox suggestions, int limit)
            throws SpellException
        {
            // Adds the type-2 entries of the editable dictionaries after the composite search, at
            // score 0; a stored value "receive\treceived" adds two suggestions.
            super.approximateSearch(sequence, offset, length, suggestions, limit);
            
            if (limit <= 0) {
                return;
            }
            
            // Add the tab-separated suggestions stored in editable
            // dictionaries for this word.
            for (int i = 0; i < eDicts_.size(); ++i) {
                final EditableTLex d = (EditableTLex) eDicts_.get(i);
                final EditableTLex.Entry entry = d.lookup(sequence, offset, length);

                if (entry != null && entry.type == 2) {
                    StringTokenizer st = new StringTokenizer(entry.value, "\t");
                    while (st.hasMoreTokens()) {
                        final String suggestion = st.nextToken();
                        suggestions.add(suggestion, 0);
                    }
                }
            }
        }
        
        void learnWord(String word, String dictName)
            throws SpellException
        {
            EditableTLex lex = getEditableDict(dictName);
            if (lex == null) {
                throw new SpellException("no such dictionary: " + dictName);
            }
            // The type byte marks the entry kind: this method stores 0, autoReplacement 1,
            // learnSuggestion 2 and learnBannedWord 3.
            lex.addWord(word, (byte) 0, null);
        }

        void learnSuggestion(String word, String suggestion,
                             String dictName)
            throws SpellException
        {
            EditableTLex lex = getEditableDict(dictName);
            if (lex == null) {
                throw new SpellException("no such dictionary: " + dictName);
            }
            lex.addWord(word, (byte) 2, suggestion);
        }

        void learnBannedWord(String word, String dictName)
            throws SpellException
        {
            EditableTLex lex = getEditableDict(dictName);
            if (lex == null) {
                throw new SpellException("no such dictionary: " + dictName);
            }
            lex.addWord(word, (byte) 3, null);
        }

        void autoReplacement(String word, String replacement,
                             String dictName)
            throws SpellException
        {
            EditableTLex lex = getEditableDict(dictName);
            if (lex == null) {
                throw new SpellException("no such dictionary: " + dictName);
            }
            lex.addWord(word, (byte) 1, replacement);
        }

        String getReplacement(CharSequence word, int offset, int length) {
            // The first type-1 entry wins; a lookup error ends the search with null instead of
            // trying later dictionaries.
            for (int i = 0; i < eDicts_.size(); ++i) {
                try {
                    final EditableTLex d = (EditableTLex) eDicts_.get(i);
                    final EditableTLex.Entry entry = d.lookup(word, offset, length);
                        
                    if (entry != null && entry.type == 1) {
                        return entry.value;
                    }
                } catch (SpellException ex) {
                    return null;
                }
            }
            return null;
        }

        TLex loadDictionary(String location)
            throws IOException, SpellException
        {
            // The current first member is handed to the manager together with the location; an
            // editable result is also tracked in eDicts_.
            TLex lex = dictManager_.load(location, getMember(0));
            if (lex instanceof EditableTLex) {
                eDicts_.add(lex);
            }
            addMember(lex);

            // The temporary and personal dictionaries are each created once per Lang, so reloading
            // after clear(false) does not duplicate them; the personal one is seeded from its
            // file.
            if (getEditableDict(TEMPORARY_DICT) == null) {
                EditableTLex temporary = new EditableTLex(TEMPORARY_DICT, lex);
                addMember(temporary);
                eDicts_.add(temporary);
            }
    
            if (personalPath_ != null &&
                getEditableDict(PERSONAL_DICT) == null) {
                EditableTLex personal = new EditableTLex(PERSONAL_DICT, lex);
                eDicts_.add(personal);
                addMember(personal);
                readEditableDict(personal, instantiatePDPath(), true);
            }

            return lex;
        }
        
        void close() {
            // Releases every compiled member from the manager and detaches its reader; errors are
            // printed, not thrown. The members stay listed so that open() can reload them.
            for (int i = 0; i < members.size(); ++i) {
                final TLex lex = (TLex) members.get(i);
                if (lex instanceof CompiledTLex) {
                    dictManager_.releaseCompiledDictionary(lex.getLocation());
                    try {
                        ((CompiledTLex) lex).setReader(null);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        
        void open()
            throws SpellException, IOException
        {
            for (int i = 0; i < members.size(); ++i) {
                final TLex lex = (TLex) members.get(i);
                if (lex instanceof CompiledTLex) {
                    dictManager_.reloadCompiledDictionary((CompiledTLex) lex);
                }
            }
        }
        
        void clear(boolean all)
            throws IOException
        {
            // The personal dictionary is saved before any member is dropped, so learned words are
            // written out first.
            savePDict(true);

            if (all) {
                close();
                eDicts_.setSize(0);
                members.clear();
            } else { // explicit dictionary swapping
                // Used for dictionary swapping: the editable members become the only members, and
                // the caller then loads the new main dictionary.
                close();
                members.clear();
                for (int i = 0; i < eDicts_.size(); ++i) {
                    members.add(eDicts_.get(i));
                }
            }
        }

        // Finds an editable member by its location.
        EditableTLex getEditableDict(String name) {
            for (int i = 0; i < eDicts_.size(); ++i) {
                EditableTLex lex = (EditableTLex) eDicts_.get(i);
                if (name.equals(lex.getLocation())) {
                    return lex;
                }
            }
            return null;
        }

        /**
         * Index into eDicts_ of the dictionary used by getEditableWords and changeWord; -1 means
         * none is selected.
         */
        int currentEdit_ = -1;

        boolean manageEditableDictionary(String fileName, int action) {
            if (fileName == null) {
                return false;
            }
            
            // i ends as the index of the matching location, or -1 when there is none.
            int i = eDicts_.size();
            while (--i >= 0) {
                if (fileName.equals(((EditableTLex) eDicts_.get(i)).getLocation())) {
                    break;
                }
            }
            
            switch(action) {
            case REMOVE:
                if (i < 0) {
                    return false;
                }
                // Removes the dictionary from both lists and clears the selection, because later
                // indices shift.
                members.remove(eDicts_.remove(i));
                currentEdit_ = -1;
                break;
            case SELECT:
                if (i < 0) {
                    return false;
                }
                currentEdit_ = i;
                break;
            case ADD:
                try {
                    // The file name is loaded as a file: URL, and a non-editable result is
                    // rejected. The location is then set to fileName so later calls find it by
                    // that name, and the new dictionary becomes the selection; any exception
                    // returns false.
                    final TLex lex = dictManager_.load(new URL("file:" + fileName),
                                                       getMember(0));
                    if (!(lex instanceof EditableTLex)) {
                        return false;
                    }
                    lex.setLocation(fileName);
                    currentEdit_ = eDicts_.size();
                    eDicts_.add(lex);
                    addMember(lex);
                } catch (Exception ex) {
                    return false;
                }
                break;
            case SAVE:
                if (i < 0 || fileName.equals(TEMPORARY_DICT)) { // no point saving this one
                    return false;
                }
                try {
                    // The personal dictionary is written to its instantiated path without first
                    // reading the file.
                    if (fileName.equals(PERSONAL_DICT)) {
                        savePDict(false);
                    } else {
                        final EditableTLex lex = (EditableTLex) eDicts_.get(i);
                        saveEditableDict(lex, lex.getLocation().toString());
                    }
                } catch (IOException ex) {
                    return false;
                }
                break;
            default:
                // Only SELECT, ADD, REMOVE and SAVE are accepted.
                throw new IllegalArgumentException("action");
            }
            
            return true;
        }

        EditableWord[] getEditableWords()
            throws SpellException
        {
            if (currentEdit_ < 0) {
                throw new SpellException("no dictionary selected");
            }
            
            final EditableTLex lex = (EditableTLex) eDicts_.get(currentEdit_);
            return lex.getEditableWords();
        }

        void changeWord(EditableWord ew)
            throws SpellException
        {
            if (currentEdit_ < 0) {
                throw new SpellException("no dictionary selected");
            }
            
            final EditableTLex lex = (EditableTLex) eDicts_.get(currentEdit_);
            // A type of -1 deletes the word; any other type adds or updates the entry with its
            // value.
            if (ew.type == -1) {
                lex.removeWord(ew.word);
            } else {
                lex.addWord(ew.word, (byte) ew.type, ew.value, true);
            }
        }
        
        void savePDict(boolean keepMemory)
            throws IOException
        {
            // Returns quietly when the language has no personal dictionary.
            final EditableTLex lex = getEditableDict(PERSONAL_DICT);
            if (lex == null) {
                return;
            }

            final String name = instantiatePDPath();
            // With keepMemory, the file is first read into the dictionary (with keepExisting false
            // in the load call) before the dictionary is written back.
            if (keepMemory) {
                readEditableDict(lex, name, false);
            }
            saveEditableDict(lex, name);
        }
        
        void saveEditableDict(EditableTLex lex, String fileName)
            throws IOException
        {
            // Overwrites the file in the language's encoding; the writer is closed even if save
            // throws.
            BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(fileName),
                                       encoding));
            try {
                lex.save(writer, encoding);
            } finally {
                writer.close();
            }
        }
        
        void readEditableDict(EditableTLex lex, String fileName,
                              boolean keepExisting)
        {
            // A missing or unreadable file and any parse error are ignored, so a language still
            // loads without its personal file.
            try {
                BufferedReader reader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(fileName),
                                          encoding));
                try {
                    lex.load(reader, keepExisting);
                } catch (SpellException ex) {
                } finally {
                    reader.close();
                }
            } catch (IOException ex) {
            }
        }
        
        String instantiatePDPath()
        {
            // Only the first placeholder is replaced: "dicts/p-%L%.txt" with name "en" gives
            // "dicts/p-en.txt", while "dicts/pdict" gives "dicts/pdict.en".
            final int idx = personalPath_.indexOf(LANG_MARK);
            if (idx < 0) {
                return personalPath_ + "." + name;
            } else {
                final StringBuffer s = new StringBuffer();
                s.append(personalPath_.substring(0, idx));
                s.append(name);
                s.append(personalPath_.substring(idx + LANG_MARK.length()));
                return s.toString();
            }
        }
    }
    
    // =======================================================================

    public static final int SELECT = 0;
    /**
     * Action codes for manageEditableDictionary; REMOVE is -1.
     */
    public static final int ADD = 1;
    public static final int REMOVE = -1;
    public static final int SAVE = 2;

    /**
     * FORCE_DEFAULT equals the initial suggestionForce_, and FORCE_MAX is the upper bound enforced
     * by setSuggestionForce.
     */
    public static final int FORCE_DEFAULT = 3;
    public static final int FORCE_MAX = 5;
    public static final int FORCE_FASTER = 2;

    // =======================================================================

    private static String urlChars1 = ".?:~";
    /**
     * Counted apart from urlChars1: one of these characters marks a URL, but urlChars1 needs two.
     */
    private static String urlChars2 = "/\\@_#";

    boolean looksLikeURL(CharSequence sequence, int offset, int length) {
        int chars1 = 0, chars2 = 0;
        for (int i = 0; i < length; ++i) {
            final char c = sequence.charAt(offset + i);
            if (urlChars1.indexOf(c) >= 0) {
                ++chars1;
            } else if (urlChars2.indexOf(c) >= 0) {
                ++chars2;
            }
        }
        
        // Several separators, or any path or mail character, suggest a URL.
        return chars1 > 1 || chars2 > 0;
    }
    
    // =======================================================================

    private static String puncts = ".,:;!?";
    private static String sentenceFinal = ".!?";
    
    private final boolean isPunct(char c) {
        return puncts.indexOf(c) >= 0;
    }

    /**
     * Scans the gap from starting to ending. It leaves boSentence_ true when the last
     * non-whitespace character is sentence-final, so ". " before a word sets it. With
     * checkPunctuation_ on, it rejects punctuation after a plain space (" ,") and two punctuation
     * marks in a row (",,"), except a three-dot ellipsis. On rejection it moves wCursor_ and
     * wLength_ onto the two characters.
     */
    boolean punctuationOK(int starting, int ending) {
        boSentence_ = false;

        // p is the previous character, whitespace included; only a literal space, not a tab,
        // triggers the space-before-punctuation case.
        char p = 0;
        
        for (int i = starting; i < ending; ++i) {
            final char c = inputSeq_.charAt(i);
            final boolean spc = Character.isWhitespace(c);

            // NOT to be confused w/ puncts variable.
            if (sentenceFinal.indexOf(c) >= 0) {
                boSentence_ = true;
            } else if (!spc) {
                boSentence_ = false;
            }

            if (checkPunctuation_) {
                if (!spc) {
                    if (isPunct(c)) {
                        if (p == ' ') {
                            // Punctuation w/ whitespace in front.
                            wCursor_ = i-1;
                            wLength_ = 2;

                            return false;
                        } else if (isPunct(p)) {
                            if (p == '.' && c == '.' &&
                                i + 1 < ending &&
                                inputSeq_.charAt(i + 1) == '.') {
                                // Skips the third dot, so "..." passes while ".." and "...." are
                                // flagged; punctuation right after an ellipsis is still flagged,
                                // because p is a dot.
                                ++i;
                            } else {
                                // Consecutive punctuations, except ...
                                wCursor_ = i-1;
                                wLength_ = 2;

                                return false;
                            }
                        }
                    }
                }
            }

            p = c;
        }

        return true;
    }

    // ------------------------------------------------------------------------

    protected Logger logger;
    
    public void setLogger(Logger l) {
        logger = l;
        // Forwarded only to the manager present now; a manager set later through
        // setDictionaryManager does not receive it.
        if (dictManager_ != null) {
            dictManager_.setLogger(l);
        }
    }

    private void log(String msg) {
        if (logger != null) {
            logger.log(msg);
        }
    }
}
