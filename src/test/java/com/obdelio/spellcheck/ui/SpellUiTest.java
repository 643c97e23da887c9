/*
 * Drives the Swing spell-check dialogs on a real display: before all tests a compiled en.cdi is
 * built in the working directory from a word list in a temporary folder, and after them it, en.tdi
 * and the folder are deleted. Tests run on the test thread and reach Swing only through edt and
 * onEdt, which run code on the event thread and rethrow its failures. Modal dialogs are opened
 * with invokeLater and polled with waitFor until visible, so the test thread stays free to click
 * them. Buttons are found by action command or text in a depth-first search of the component tree.
 */
package com.obdelio.spellcheck.ui;

import static org.junit.Assert.*;

import com.obdelio.spellcheck.engine.CompiledTLexBuilder;
import com.obdelio.spellcheck.engine.SpellChecker;
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import javax.swing.*;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** U1-U5 under a display (xvfb-run); en.cdi is built into the working directory, as "." is the dictionary folder. */
public class SpellUiTest {
    /**
     * Both paths are relative to the working directory, and en.tdi is where the dialog's learn
     * button stores words.
     */
    static final File CDI = new File("en.cdi"), TDI = new File("en.tdi");
    static File dir;

    @BeforeClass public static void buildDictionary() throws Exception {
        dir = Files.createTempDirectory("spellui").toFile();
        File words = new File(dir, "words.txt");
        Files.writeString(words.toPath(), "a\nis\nit\nthis\ntest\nof\nthe\nend\nspelling\nword\ncat\n");
        // Deleting en.tdi first keeps words learned in an earlier run, such as Zorp, from being
        // accepted.
        TDI.delete();
        CompiledTLexBuilder.main(new String[] {"-o", CDI.getPath(), words.getPath()});
        assertTrue(CDI.exists());
    }

    @AfterClass public static void clean() {
        CDI.delete();
        TDI.delete();
        for (File f : dir.listFiles()) f.delete();
        dir.delete();
    }

    @Test public void u1DialogStepsThroughErrors() throws Exception {
        JTextArea area = new JTextArea("Thiss is a tset. The speling tset is wrod. It is the the end. Zorp wrod speling.");
        // check runs through invokeLater, and the test waits for StaticDialog to become visible
        // before reading its list and change field.
        SwingUtilities.invokeLater(() -> JSpellDialog.check(area, "en"));
        waitFor(() -> JSpellDialog.StaticDialog != null && JSpellDialog.StaticDialog.isVisible());
        JSpellComponent c = JSpellDialog.StaticDialog.getComponent();
        JList list = (JList) all(c, JList.class).get(0);
        JTextField changeTo = (JTextField) all(c, JTextField.class).get(0);
        assertEquals("Thiss", area.getSelectedText());
        assertEquals("This", list.getModel().getElementAt(0));
        assertEquals("This", changeTo.getText());
        click(c, "replace");
        assertEquals("tset", area.getSelectedText());
        // replace_all also changes the second tset, so the next stop is speling.
        click(c, "replace_all");
        assertEquals("speling", area.getSelectedText());
        click(c, "ignore");        // the second "tset" is replaced on the way
        assertEquals("wrod", area.getSelectedText());
        // ignore_all skips the later wrod, and the next error is the second the, four characters
        // after the first.
        click(c, "ignore_all");
        assertEquals(area.getText().indexOf("the the") + 4, area.getSelectionStart());
        assertEquals("the", area.getSelectedText());
        // A repeated word gets an empty change field and no suggestions, so replace deletes it and
        // leaves the two spaces in the final text.
        assertEquals("", changeTo.getText());
        assertEquals(0, list.getModel().getSize());
        click(c, "replace");       // deletes the duplicate
        assertEquals("Zorp", area.getSelectedText());
        click(c, "learn");
        // Zorp is learned, and the second wrod is skipped; the second speling stops again because
        // plain ignore covers one place only.
        assertEquals("speling", area.getSelectedText()); // second "wrod" ignored
        click(c, "ignore");
        assertFalse(button(c, "replace").isEnabled());
        assertEquals("This is a test. The speling test is wrod. It is the  end. Zorp wrod speling.", area.getText());
        click(c, "done");
        assertFalse(JSpellDialog.StaticDialog.isVisible());
        // Learning writes Zorp into en.tdi.
        assertTrue(Files.readString(TDI.toPath()).contains("Zorp"));
    }

    @Test public void u2AutoCheckUnderlinesAsYouType() throws Exception {
        JTextArea area = new JTextArea("Thiss is a tset.");
        edt(() -> JSpellDialog.enableAutoCheck(area, "en"));
        // Thiss and tset are underlined at once.
        assertEquals(2, JTextAutoSpellCheck.get(area).getHighlights().length);
        edt(() -> { area.setCaretPosition(area.getDocument().getLength()); area.replaceSelection(" A catt."); });
        assertEquals(3, JTextAutoSpellCheck.get(area).getHighlights().length);
        assertNotNull(JTextAutoSpellCheck.get(area).getHighlight(area.getText().indexOf("catt")));
        // Text inserted away from the caret is still checked, so dogg gets a highlight.
        edt(() -> { area.setCaretPosition(0); area.getDocument().insertString(area.getDocument().getLength(), "\nA dogg.", null); });
        assertNotNull(JTextAutoSpellCheck.get(area).getHighlight(area.getText().indexOf("dogg")));
        edt(() -> JSpellDialog.disableAutoCheck(area));
        assertNull(JTextAutoSpellCheck.get(area));
        // Disabling removes the checker and every highlight.
        assertEquals(0, area.getHighlighter().getHighlights().length);
    }

    @Test public void u3AutoCheckMenuActsOnTheText() throws Exception {
        JTextArea area = new JTextArea("A tset of the the cat.");
        // The area sits in a shown frame so modelToView gives real character boxes.
        JFrame frame = onEdt(() -> { JFrame f = new JFrame(); f.add(area); f.pack(); f.setVisible(true); return f; });
        try {
            edt(() -> JSpellDialog.enableAutoCheck(area, "en"));
            // Offset 0 is the correct A and offset 3 lies inside tset; adding 1 and 2 pixels puts
            // the point inside each character's box.
            Rectangle ok = onEdt(() -> area.modelToView(0)), bad = onEdt(() -> area.modelToView(3));
            assertFalse(onEdt(() -> JSpellDialog.canShowAutoCheckMenu(area, ok.x + 1, ok.y + 2)));
            assertTrue(onEdt(() -> JSpellDialog.canShowAutoCheckMenu(area, bad.x + 1, bad.y + 2)));
            menuClick(area, bad, "test");
            assertEquals("A test of the the cat.", area.getText());
            // In A test of the the cat. offset 15 lies inside the second the.
            Rectangle dup = onEdt(() -> area.modelToView(15));
            menuClick(area, dup, JSpellComponent.lmsg("delete"));
            assertEquals("A test of the  cat.", area.getText());
        } finally {
            edt(() -> { JSpellDialog.disableAutoCheck(area); frame.dispose(); });
        }
    }

    @Test public void u4OptionsOkAppliesCancelDoesNot() throws Exception {
        SpellChecker checker = new SpellChecker();
        // The options dialog is modal, so show opens it without blocking the test.
        JSpellOptions o = show(() -> new JSpellOptions(null, checker));
        edt(() -> {
            button(o, JSpellOptions.lmsg("Ignore_case")).doClick();
            button(o, JSpellOptions.lmsg("Check_punctuation")).doClick();
            ((JComboBox) all(o, JComboBox.class).get(0)).setSelectedIndex(2);
            button(o, "ok").doClick();
        });
        assertFalse(o.isVisible());
        assertTrue(checker.getIgnoreCase() && checker.getCheckPunctuation());
        // Choosing index 2 in the first combo box gives suggestion force 4 once ok is pressed.
        assertEquals(4, checker.getSuggestionForce());
        JSpellOptions o2 = show(() -> new JSpellOptions(null, checker));
        edt(() -> { button(o2, JSpellOptions.lmsg("Ignore_case")).doClick(); button(o2, "cancel").doClick(); });
        assertFalse(o2.isVisible());
        // Cancel leaves the earlier change in place, so ignore case stays on.
        assertTrue(checker.getIgnoreCase());
    }

    @Test public void u5DictEditListsAndRemovesWords() throws Exception {
        SpellChecker checker = new SpellChecker(".");
        // The personal dictionary goes into the temporary folder, not the working directory.
        checker.setPersonalDictionaryPath(new File(dir, "%L%.tdi").getPath());
        checker.setSelectedLanguage("en");
        checker.learnWord("zorp", SpellChecker.PERSONAL_DICT);
        checker.learnAutoReplacement("teh", "the", SpellChecker.PERSONAL_DICT);
        JSpellDictEdit d = show(() -> new JSpellDictEdit(null, checker));
        assertEquals(1, ((JComboBox) all(d, JComboBox.class).get(0)).getItemCount());
        JList dicts = (JList) all(d, JList.class).get(0), words = (JList) all(d, JList.class).get(1);
        assertTrue(items(dicts).contains(SpellChecker.PERSONAL_DICT));
        edt(() -> dicts.setSelectedValue(SpellChecker.PERSONAL_DICT, false));
        assertTrue(items(words).toString(), items(words).contains("zorp (learned word)"));
        assertTrue(items(words).toString(), items(words).contains("teh (replace by the)"));
        edt(() -> { words.setSelectedValue("zorp (learned word)", false); button(d, "remove_word").doClick(); });
        assertEquals(List.of("teh (replace by the)"), items(words));
        assertEquals(1, checker.getEditableWords().length);
        edt(() -> { dicts.clearSelection(); words.setSelectedIndex(0); button(d, "remove_word").doClick(); });
        // With no dictionary selected the word list shows a single blank entry, and the remove
        // does not change the checker's words.
        assertEquals(List.of(" "), items(words));
        assertEquals(1, checker.getEditableWords().length);
        edt(() -> button(d, "ok").doClick());
        assertFalse(d.isVisible());
    }

    // ---------------------------------------------------------------------

    interface Task { void run() throws Exception; }

    static void edt(Task t) throws Exception {
        onEdt(() -> { t.run(); return null; });
    }

    /**
     * invokeAndWait runs the call on the event thread; the result or any Throwable goes into the
     * array and is rethrown here, so an assertion failing inside a lambda fails the test.
     */
    static <T> T onEdt(Callable<T> c) throws Exception {
        Object[] r = new Object[2];
        SwingUtilities.invokeAndWait(() -> { try { r[0] = c.call(); } catch (Throwable e) { r[1] = e; } });
        if (r[1] instanceof Exception) throw (Exception) r[1];
        if (r[1] != null) throw (Error) r[1];
        return (T) r[0];
    }

    static <T extends JDialog> T show(Callable<T> make) throws Exception {
        T d = onEdt(make);
        SwingUtilities.invokeLater(() -> d.setVisible(true)); // modal: blocks the event it runs in
        waitFor(d::isVisible);
        return d;
    }

    static void waitFor(BooleanSupplier condition) throws Exception {
        // Polls up to 200 times at 50 ms, about 10 seconds, reading the condition on the event
        // thread each time, then fails with timed out.
        for (int i = 0; i < 200 && !onEdt(() -> condition.getAsBoolean()); ++i) Thread.sleep(50);
        assertTrue("timed out", onEdt(() -> condition.getAsBoolean()));
    }

    static void click(Container c, String command) throws Exception {
        edt(() -> button(c, command).doClick());
    }

    static void menuClick(JTextArea area, Rectangle r, String text) throws Exception {
        edt(() -> {
            assertTrue(JSpellDialog.showAutoCheckMenu(area, r.x + 1, r.y + 2));
            MenuSelectionManager m = MenuSelectionManager.defaultManager();
            // The open popup is the first element of the selected menu path; clearing the path
            // afterwards closes it.
            button((JPopupMenu) m.getSelectedPath()[0], text).doClick();
            m.clearSelectedPath();
        });
    }

    /**
     * Returns the first match in depth-first order, matching either the action command or the
     * button text, and fails when none matches.
     */
    static AbstractButton button(Container c, String commandOrText) {
        for (Component k : all(c, AbstractButton.class)) {
            AbstractButton b = (AbstractButton) k;
            if (commandOrText.equals(b.getActionCommand()) || commandOrText.equals(b.getText())) return b;
        }
        throw new AssertionError("no button " + commandOrText);
    }

    /**
     * Searches nested containers depth-first, so the index passed to get follows that order.
     */
    static List<Component> all(Container c, Class<?> type) {
        List<Component> r = new ArrayList<>();
        for (Component k : c.getComponents()) {
            if (type.isInstance(k)) r.add(k);
            if (k instanceof Container) r.addAll(all((Container) k, type));
        }
        return r;
    }

    static List<Object> items(JList l) {
        List<Object> r = new ArrayList<>();
        for (int i = 0; i < l.getModel().getSize(); ++i) r.add(l.getModel().getElementAt(i));
        return r;
    }
}
