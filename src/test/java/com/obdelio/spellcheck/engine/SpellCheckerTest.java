/*
 * Tests the spell-check engine against a small English dictionary that setUp rebuilds in a
 * temporary folder before every test, so learned words and changed options never carry over
 * between tests. The tests cover languages and folders, error codes from a stream of text, the
 * switches that accept or reject words, compounds, how suggestions are ranked, learned words,
 * personal and editable text dictionaries, capital types and saving options. Dictionary building,
 * file writing and suggestion helpers come statically from DictBuilderTest. Most tests share one
 * checker, sc, and read its results through the errors helper.
 */
package com.obdelio.spellcheck.engine;

import static com.obdelio.spellcheck.engine.DictBuilderTest.*;
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The engine: checking, suggestions, learning and dictionaries. */
public class SpellCheckerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File dir;
    private SpellChecker sc;

    @Before
    public void setUp() throws Exception {
        dir = tmp.getRoot();
        // The hints file sets the compound minimum of 4 that makes cathouse fail, and the ph to f
        // mistake rule that turns phorm into form.
        build(dir, "en", "this\nis\na\nsmall\ntest\nthe\ncat\nwent\nto\nParis\ntoday\nNASA\n"
            + "McDonald\nhouse\nwell\nknown\nbat\nmat\nform\nfrom\n", "-hints",
            write(dir, "en.hints", "%compoundmin 4\n%mistake ph f\n"));
        sc = checker(dir, "en");
    }

    private List<String> errors(String text) throws Exception {
        return errors(sc, text);
    }

    /**
     * Calls checkNext until it returns 0 and records each error as code@position:word, so one
     * assertion compares everything found in a text; a text without errors yields an empty list.
     */
    private static List<String> errors(SpellChecker checker, String text) throws Exception {
        List<String> list = new ArrayList<>();
        checker.setInput(text);
        for (int rc; (rc = checker.checkNext()) != 0; ) {
            list.add(rc + "@" + checker.getPosition() + ":" + checker.getWord());
        }
        return list;
    }

    @Test
    public void languagesOfTheFoldersAndTheirInfo() throws Exception {
        File other = tmp.newFolder("other");
        build(other, "fr", "maison\n");
        write(dir, "en.properties", "local=English\ncopyright=(c) the authors\n");

        // The second folder adds fr, and listLanguages reports en and fr in that order.
        sc.addDictionaryPaths(other.getPath());
        DictionaryManagerItem[] list = sc.listLanguages();
        assertEquals("en fr", list[0].name + " " + list[1].name);
        assertEquals("English", sc.getSelectedLanguageInfo().local);
        assertEquals("(c) the authors", checker(dir, "en").getCopyright());

        sc.selectDictionary("fr");
        assertEquals("fr", sc.getSelectedLanguage());
        assertEquals(0, sc.checkWord("maison"));
        // setDictionaryPath replaces the folder list instead of adding to it, so fr drops out and
        // one language remains.
        sc.setDictionaryPath(dir.getPath());
        assertEquals(1, sc.listLanguages().length);

        sc.setSelectedLanguage("en");
        // With the language dictionaries cleared, even a dictionary word such as house is unknown.
        sc.clearLanguageDictionaries();
        assertEquals(SpellChecker.ERR_UNKNOWN_WORD, sc.checkWord("house"));
    }

    @Test
    public void everyErrorCodeWithItsPosition() throws Exception {
        sc.setCheckPunctuation(true);
        sc.learnAutoReplacement("teh", "the", SpellChecker.TEMPORARY_DICT);
        // Codes as traced here: 2 for Ths and smal, 3 for the after a full stop and for paris, 4
        // for the second the, 5 for the space before the comma, 1 for teh, which has an
        // auto-replacement.
        assertEquals(Arrays.asList("2@0:Ths", "2@9:smal", "3@20:the", "4@24:the",
            "3@40:paris", "5@45: ,", "1@53:teh"),
            errors("Ths is a smal test. the the cat went to paris ,today teh"));
        // The ., pair is a punctuation error at 3, and nasa is a capital error at 6; the three
        // dots and NASA pass.
        assertEquals(Arrays.asList("5@3:.,", "3@6:nasa"), errors("cat., nasa... NASA!"));
    }

    @Test
    public void optionsDecideWhatIsAccepted() throws Exception {
        // By default mixed case (mcDonald), dotted and slashed text, repeats and paris are
        // flagged, while x86y passes because digits are ignored.
        assertEquals(Arrays.asList("2@0:mcDonald", "2@14:a.b/c", "4@24:cat", "3@28:paris",
            "2@34:read.me"), errors("mcDonald x86y a.b/c cat cat paris read.me"));
        sc.setIgnoreMixedCase(true);
        sc.setIgnoreDigits(false);
        sc.setIgnoreURL(true);
        sc.setIgnoreDuplicates(true);
        sc.setIgnoreCase(true);
        sc.addFileExtension(".me");
        // After the switches only x86y is left: digits now count, while mixed case, URLs, repeats
        // and case are ignored, and .me makes read.me a file name.
        assertEquals(Arrays.asList("2@9:x86y"), errors("mcDonald x86y a.b/c cat cat paris read.me"));
        sc.setIgnoreDigits(true);
        sc.setAllowFileExtensions(false);
        // Without file extensions read.me is flagged again, and x86y passes once digits are
        // ignored again.
        assertEquals(Arrays.asList("2@34:read.me"), errors("mcDonald x86y a.b/c cat cat paris read.me"));
    }

    @Test
    public void compoundsNeedKnownPartsOfTheMinimumLength() throws Exception {
        assertEquals(0, sc.checkWord("wellknown"));
        // Both well and known reach the minimum of 4, and a compound may have three parts.
        assertEquals(0, sc.checkWord("housewellknown"));
        // The hyphen lets cat-house pass even though cat is shorter than 4, while cathouse fails.
        assertEquals(0, sc.checkWord("cat-house"));
        assertEquals(SpellChecker.ERR_UNKNOWN_WORD, sc.checkWord("cathouse"));
        assertEquals(SpellChecker.ERR_UNKNOWN_WORD, sc.checkWord("wellknowx"));
        sc.learnBannedWord("known", SpellChecker.TEMPORARY_DICT);
        // Banning one part is enough to reject the compound.
        assertEquals(SpellChecker.ERR_UNKNOWN_WORD, sc.checkWord("wellknown"));
        sc.setAllowCompound(false);
        assertEquals(SpellChecker.ERR_UNKNOWN_WORD, sc.checkWord("cat-house"));
    }

    @Test
    public void suggestionsTakeForceLimitAndCapitals() throws Exception {
        // Ths begins the text, so its suggestion is capitalised as This; likewise the after a full
        // stop suggests The first.
        assertTrue(suggestionsOfFirstError("Ths").contains("This"));
        assertEquals("The", suggestionsOfFirstError("A cat. the").get(0));
        assertEquals(Arrays.asList("Paris"), suggestions(sc, "paris").subList(0, 1));
        assertEquals("NASA", suggestions(sc, "Nasa").get(0));
        // The suggestion takes the capitals of the input: Nasa gives NASA, and HOUSEE gives HOUSE.
        assertEquals("HOUSE", suggestions(sc, "HOUSEE").get(0));

        sc.setSuggestionLimit(1);
        assertEquals(1, suggestions(sc, "xat").size());
        sc.setSuggestionForce(0);
        // With force 0 no suggestion is made, whatever the limit.
        assertEquals(0, suggestions(sc, "xat").size());
    }

    /**
     * Returns the suggestions for the first error only, so the text must contain at least one
     * error.
     */
    private List<String> suggestionsOfFirstError(String text) throws Exception {
        sc.setInput(text);
        sc.checkNext();
        return list(sc.getSuggestions());
    }

    @Test
    public void costsOrderTheSuggestions() throws Exception {
        // A case change (7) before a mistake rule (10) before an edit (20).
        assertEquals(Arrays.asList("McDonald"), suggestions(sc, "mcdonald"));
        assertEquals(Arrays.asList("form", "from"), suggestions(sc, "phorm"));
        assertEquals(Arrays.asList("from"), suggestions(sc, "frmo"));
        // Two edits cost 40: beyond force 3, within force 5.
        assertFalse(suggestions(sc, "hoxxe").contains("house"));
        sc.setSuggestionForce(5);
        assertTrue(suggestions(sc, "hoxxe").contains("house"));
    }

    @Test
    public void learnedWordsActOnTheNextCheck() throws Exception {
        sc.learnWord("Blorf", SpellChecker.TEMPORARY_DICT);
        sc.learnBannedWord("cat", SpellChecker.TEMPORARY_DICT);
        sc.learnSuggestion("zorp", "bat", SpellChecker.TEMPORARY_DICT);
        sc.learnSuggestion("zorp", "zap", SpellChecker.TEMPORARY_DICT);
        sc.learnAutoReplacement("hte", "the", SpellChecker.TEMPORARY_DICT);

        // Blorf was learned capitalised, so blorf is a capital error (3) while Blorf passes;
        // banned cat is 2 and hte is an auto-replacement (1).
        assertEquals(Arrays.asList("3@0:blorf", "2@6:cat", "1@10:hte"), errors("blorf cat hte Blorf"));
        assertEquals("the", sc.getReplacement("hte"));
        // Learned suggestions come first, in the order they were learned.
        assertEquals(Arrays.asList("bat", "zap"), suggestions(sc, "zorp").subList(0, 2));
        assertTrue(suggestions(sc, "Blorv").contains("Blorf"));
        try {
            // No personal dictionary path is set, so there is no personal dictionary to learn
            // into.
            sc.learnWord("x", SpellChecker.PERSONAL_DICT);
            fail();
        } catch (SpellException e) {
            assertEquals("no such dictionary: <personal>", e.getMessage());
        }
    }

    @Test
    public void personalDictionaryIsSavedAndReadBack() throws Exception {
        SpellChecker first = new SpellChecker(dir.getPath());
        // %L% becomes the selected language, so the file is en.tdi.
        first.setPersonalDictionaryPath(dir + "/%L%.tdi");
        first.setSelectedLanguage("en");
        first.learnWord("blorf", SpellChecker.PERSONAL_DICT);
        first.learnBannedWord("cat", SpellChecker.PERSONAL_DICT);
        first.savePersonalDictionaries();
        // A learned word is saved alone, and a banned word as word, type 3 and an empty value,
        // separated by tabs.
        assertEquals(Arrays.asList("blorf", "cat\t3\t"),
            Files.readAllLines(new File(dir, "en.tdi").toPath(), StandardCharsets.UTF_8));

        SpellChecker second = new SpellChecker(dir.getPath());
        second.setPersonalDictionaryPath(dir + "/%L%.tdi");
        second.setSelectedLanguage("en");
        // The second checker reads en.tdi back, so blorf passes and cat stays banned.
        assertEquals(Arrays.asList("2@6:cat"), errors(second, "blorf cat"));
    }

    @Test
    public void editableDictionariesAreAddedChangedAndSaved() throws Exception {
        // The # line is a comment, blorf is a plain word (type 0), and teh has type 1 and the
        // value the.
        String file = write(dir, "extra.tdi", "# my words\nblorf\nteh\t1\tthe\n");
        assertTrue(sc.manageEditableDictionary(file, SpellChecker.ADD));
        assertEquals(Arrays.asList("<temporary>", file), Arrays.asList(sc.listEditableDictionaries()));
        assertEquals(Arrays.asList("1@6:teh"), errors("blorf teh"));

        assertTrue(sc.manageEditableDictionary(file, SpellChecker.SELECT));
        EditableWord[] words = sc.getEditableWords();
        // The comment is not among the words: blorf comes first.
        assertEquals("blorf 0 teh 1 the", words[0].word + " " + words[0].type + " "
            + words[1].word + " " + words[1].type + " " + words[1].value);
        // Setting type -1 and passing the word to changeWord removes blorf, and a new word is
        // added the same way.
        words[0].type = -1;
        sc.changeWord(words[0]);
        sc.changeWord(new EditableWord("zorp", 2, "bat"));
        assertTrue(sc.manageEditableDictionary(file, SpellChecker.SAVE));
        // The saved file keeps neither the comment nor blorf.
        assertEquals(Arrays.asList("teh\t1\tthe", "zorp\t2\tbat"),
            Files.readAllLines(new File(file).toPath(), StandardCharsets.UTF_8));

        // Saving the temporary dictionary returns false, and removing the file's dictionary makes
        // both words unknown again.
        assertFalse(sc.manageEditableDictionary(SpellChecker.TEMPORARY_DICT, SpellChecker.SAVE));
        assertTrue(sc.manageEditableDictionary(file, SpellChecker.REMOVE));
        assertEquals(Arrays.asList("2@0:blorf", "2@6:teh"), errors("blorf teh"));
        // Type 7 is rejected, so ADD returns false.
        assertFalse(sc.manageEditableDictionary(write(dir, "bad.tdi", "a\t7\n"), SpellChecker.ADD));
    }

    @Test
    public void textDictionaryFormat() throws Exception {
        EditableTLex lex = new EditableTLex("t", null);
        lex.load(new BufferedReader(new StringReader("# c\n\nParis\nteh\t1\tthe\nzorp\t2\ta\tb\n")), false);
        // The second load is called with true and gives teh type 3 and adds new.
        lex.load(new BufferedReader(new StringReader("teh\t3\t\nnew\n")), true);
        assertEquals(Integer.valueOf(3), Integer.valueOf(lex.simpleSearch("PARIS", 0, 5)));
        // After that load, teh is reported as -1.
        assertEquals(-1, lex.simpleSearch("teh", 0, 3));

        StringWriter out = new StringWriter();
        lex.save(out, "UTF8");
        // save writes entries sorted without regard to case, and drops comments and blank lines;
        // teh keeps its first value.
        assertEquals("new\nParis\nteh\t1\tthe\nzorp\t2\ta\tb\n", out.toString());
        try {
            lex.load(new BufferedReader(new StringReader("ok\nbad\tx\n")), false);
            fail();
        } catch (SpellException e) {
            // The line number counts from 1, so the bad second line gives 2.
            assertEquals(2, e.getLine());
        }
    }

    @Test
    public void capitalTypes() {
        String[] words = { "abc", "Abc", "ABC", "A", "aBc", "ABc", "'Tis", "MP3", "x-Ray", "" };
        // 0 is lower case, 1 an initial capital, 2 all capitals, 3 mixed; a single capital gives
        // 1, a leading apostrophe and digits are skipped, and an empty word gives 0.
        byte[] types = { 0, 1, 2, 1, 3, 3, 1, 2, 3, 0 };
        for (int i = 0; i < words.length; ++i) {
            assertEquals(words[i], types[i], TLex.capType(words[i], 0, words[i].length()));
        }
    }

    @Test
    public void optionsAreSavedLoadedAndCopied() throws Exception {
        sc.setIgnoreCase(true);
        sc.setSuggestionForce(5);
        sc.setCheckPunctuation(true);
        Properties p = new Properties();
        sc.saveOptions(p);

        SpellChecker loaded = new SpellChecker(dir.getPath());
        loaded.loadOptions(p);
        SpellChecker copy = new SpellChecker(sc);
        // Both options loaded from Properties and the copy constructor keep the language and
        // switches, so PARIS passes with case ignored.
        for (SpellChecker other : new SpellChecker[] { loaded, copy }) {
            assertEquals("en", other.getSelectedLanguage());
            assertTrue(other.getIgnoreCase() && other.getCheckPunctuation());
            assertEquals(5, other.getSuggestionForce());
            assertEquals(0, other.checkWord("PARIS"));
        }
    }
}
