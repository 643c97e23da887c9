/*
 * Runs the dictionary builder, CompiledTLexBuilder, either in-process through main or in a
 * separate JVM, on word lists and hint, frequency, prefix and subtraction files written into a
 * temporary folder. The test then loads the compiled .cdi through a SpellChecker on that folder
 * and asserts on checkWord codes, suggestion order and -dump output. The child-process runs are
 * the ones that check exit codes and printed text.
 */
package com.obdelio.spellcheck.engine;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The dictbuilder command, and the compiled dictionary it writes. */
public class DictBuilderTest {
    /**
     * Each test gets a fresh folder; the checker's dictionary path and the child process's working
     * directory both point at it, so relative names like "w.txt" resolve there.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Writes a file of 'dir' in UTF-8. */
    static String write(File dir, String name, String text) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    /** Builds dir/NAME.cdi from the words, one a line, then the given arguments. */
    static void build(File dir, String name, String words, String... options) throws Exception {
        // The output is NAME.cdi because checker(dir, NAME) later selects language NAME from the
        // same folder; the extra options are appended after the word file, so further inputs such
        // as a.cdi follow it.
        List<String> args = new ArrayList<>(Arrays.asList("-cs", "UTF-8", "-o",
            new File(dir, name + ".cdi").getPath(), write(dir, name + ".txt", words)));
        args.addAll(Arrays.asList(options));
        CompiledTLexBuilder.main(args.toArray(new String[0]));
    }

    static SpellChecker checker(File dir, String lang) throws Exception {
        SpellChecker sc = new SpellChecker(dir.getPath());
        sc.setSelectedLanguage(lang);
        return sc;
    }

    static List<String> suggestions(SpellChecker sc, String word) throws Exception {
        return list(sc.getSuggestions(word));
    }

    static List<String> list(Suggestions s) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < s.getCount(); ++i) {
            list.add(s.getSuggestion(i));
        }
        return list;
    }

    /** Runs dictbuilder in its own process: exit code, then what it printed. */
    private String[] run(String... args) throws Exception {
        // Uses the running JVM's java binary and class path, so the child sees the same builder
        // classes.
        List<String> cmd = new ArrayList<>(Arrays.asList(
            new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
            System.getProperty("java.class.path"), CompiledTLexBuilder.class.getName()));
        cmd.addAll(Arrays.asList(args));
        // Merging stderr into stdout puts the usage text and verbose messages into one string;
        // reading all output before waitFor keeps the child from blocking on a full pipe.
        Process p = new ProcessBuilder(cmd).directory(tmp.getRoot()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new String[] { "" + p.waitFor(), out };
    }

    private List<String> lines(File file) throws Exception {
        return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
    }

    @Test
    public void buildsFromWordListInItsEncoding() throws Exception {
        File dir = tmp.getRoot();
        Charset latin1 = StandardCharsets.ISO_8859_1;
        // The files are written in ISO-8859-1 to match "-cs ISO-8859-1"; é is then a single byte
        // that must be decoded with that charset to match "café".
        Files.write(new File(dir, "h.txt").toPath(), "%chars é\n".getBytes(latin1));
        Files.write(new File(dir, "w.txt").toPath(), "café\nhouse\n".getBytes(latin1));
        CompiledTLexBuilder.main(new String[] { "-cs", "ISO-8859-1", "-hints", dir + "/h.txt",
            "-o", dir + "/fr.cdi", dir + "/w.txt" });

        SpellChecker sc = checker(dir, "fr");
        assertEquals(0, sc.checkWord("café"));
        assertEquals(0, sc.checkWord("house"));
        assertEquals(SpellChecker.ERR_UNKNOWN_WORD, sc.checkWord("hous"));
    }

    @Test
    public void hintsDefineCharactersCompoundsAndMistakes() throws Exception {
        File dir = tmp.getRoot();
        // The assertions below rely on these hints: é as a word character that may not start a
        // word, the typographic apostrophe accepted for the plain one, compounds such as housecat,
        // a keyboard line and the mistake ph→f.
        String hints = write(dir, "en.hints", "# comment\n%chars é\n%noninitial é\n"
            + "%recode \u2019 27\n%compoundmin 3\n%kbline qwertyuiop\n%mistake ph f\n");
        build(dir, "en", "don't\ncat\nhouse\nfish\ndat\ndot\nnoé\n", "-hints", hints);

        SpellChecker sc = checker(dir, "en");
        assertEquals(0, sc.checkWord("don\u2019t"));
        assertEquals(0, sc.checkWord("housecat"));
        assertEquals(0, sc.checkWord("noé"));
        assertFalse(sc.getCharChecker().isWordStart('é'));
        assertEquals("fish", suggestions(sc, "phish").get(0));
        // 'p' is next to 'o' on the keyboard line, not to 'a'.
        assertEquals(Arrays.asList("dot", "dat"), suggestions(sc, "dpt"));
    }

    @Test
    public void badHintsLineStopsWithItsLineNumber() throws Exception {
        File dir = tmp.getRoot();
        write(dir, "w.txt", "cat\n");
        // The second line lacks the integer %compoundmin needs, so the message names line [2].
        write(dir, "bad.hints", "%chars é\n%compoundmin\n");
        String[] result = run("-hints", "bad.hints", "-o", "x.cdi", "w.txt");

        // Exit code 2, and no partial x.cdi may be left behind.
        assertEquals("2", result[0]);
        assertTrue(result[1], result[1].contains("[2] expecting one integer"));
        assertFalse(new File(dir, "x.cdi").exists());
    }

    @Test
    public void frequentWordsComeFirstAndPrefixesJoinWords() throws Exception {
        File dir = tmp.getRoot();
        build(dir, "en", "bat\ncat\nhat\ndo\n", "-freq", write(dir, "f.txt", "hat\n"),
            "-prefixes", write(dir, "p.txt", "un\n"));

        SpellChecker sc = checker(dir, "en");
        // hat is listed in the -freq file, so it ranks before bat and cat; undo passes only
        // through the "un" prefix, which setAllowPrefixes(false) turns off.
        assertEquals(Arrays.asList("hat", "bat", "cat"), suggestions(sc, "xat"));
        assertEquals(0, sc.checkWord("undo"));
        sc.setAllowPrefixes(false);
        assertEquals(SpellChecker.ERR_UNKNOWN_WORD, sc.checkWord("undo"));
    }

    @Test
    public void compiledInputAndSubtraction() throws Exception {
        File dir = tmp.getRoot();
        build(dir, "a", "cat\ncats\ndog\nParis\n");
        // b combines its own word with the compiled a.cdi, minus the words of the -sub file.
        build(dir, "b", "fish\n", dir + "/a.cdi", "-sub", write(dir, "s.txt", "cats\n"));

        CompiledTLexBuilder.main(new String[] { "-dump", dir + "/b.dump", dir + "/b.cdi" });
        // The dump lists Paris as "paris", yet the checker still reports the lowercase form as
        // ERR_WRONG_CAP.
        assertEquals(Arrays.asList("cat", "dog", "fish", "paris"), lines(new File(dir, "b.dump")));
        assertEquals(SpellChecker.ERR_WRONG_CAP, checker(dir, "b").checkWord("paris"));
    }

    @Test
    public void dumpVerboseAndUsage() throws Exception {
        File dir = tmp.getRoot();
        write(dir, "w.txt", "dog\ncat\n");
        // With no -o, only the dump is written; the dump is sorted although w.txt lists dog before
        // cat.
        String[] result = run("-verbose", "-dump", "w.dump", "w.txt");
        assertEquals("0", result[0]);
        assertTrue(result[1].contains("Adding words 'w.txt'"));
        assertEquals(Arrays.asList("cat", "dog"), lines(new File(dir, "w.dump")));

        // An input file is missing, so the builder prints its usage and exits with 1.
        result = run("-o", "x.cdi");
        assertEquals("1", result[0]);
        assertTrue(result[1].startsWith("dictbuilder ?options?"));
    }

    @Test
    public void readerFindsEveryWordTheBuilderWrote() throws Exception {
        // Stems sharing endings make shared suffixes; many stems make wide references.
        TreeSet<String> words = new TreeSet<>();
        String[] ends = { "", "s", "ed", "ing", "er" };
        for (int i = 0; i < 1500; ++i) {
            // Base 26 with digits turned to 'x' gives letter-only stems: for i = 0, 100000 is
            // "5ho4" in base 26, giving "xhox". The TreeSet drops any repeats and keeps the sorted
            // order the dump is compared against.
            String stem = Integer.toString(i * 7919 + 100000, 26).replaceAll("[0-9]", "x");
            for (String end : ends) {
                words.add(stem + end);
            }
        }
        File dir = tmp.getRoot();
        build(dir, "big", String.join("\n", words));
        CompiledTLexBuilder.main(new String[] { "-dump", dir + "/big.dump", dir + "/big.cdi" });

        assertEquals(new ArrayList<>(words), lines(new File(dir, "big.dump")));
        SpellChecker sc = checker(dir, "big");
        for (String word : words) {
            assertEquals(word, 0, sc.checkWord(word));
        }
        // One extra letter after a stored word must not be accepted.
        assertEquals(SpellChecker.ERR_UNKNOWN_WORD, sc.checkWord(words.first() + "x"));
    }
}
