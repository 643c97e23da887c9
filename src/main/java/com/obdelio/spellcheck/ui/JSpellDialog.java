package com.obdelio.spellcheck.ui;

import com.obdelio.spellcheck.engine.SpellChecker;
import com.obdelio.spellcheck.engine.SpellException;
import com.obdelio.spellcheck.engine.Suggestions;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;
import javax.swing.text.Position;
import javax.swing.text.Segment;

public class JSpellDialog
    extends JDialog implements ActionListener
{
    JSpellComponent component_;

    // ---------------------------------------------------------------------

    /**
    * Convenient. Spell-checks a JTextComponent.
    *
    * @param component the JTextComponent; must not be null.
    * @param lang an available language, such as "en"; may be null.
    */
    public static void check(
        JTextComponent component, String lang)
    {
        try
        {
            initStaticChecker(component, lang);
        
            StaticDialog.setSource(new JTextSource(component));
            // If dialog has never been shown in this VM...
            if (StaticDialog.getSize().width == 0)
                place(StaticDialog, component, RIGHTS_OUT, TOP_IN);
        
            StaticDialog.popup(true);
        }
        catch (Exception e)
        {
            JOptionPane.showMessageDialog(StaticDialog, 
                "Error:\n" + e);
            e.printStackTrace();
        }
    }

    /**
    * Enables spell-checking as-you-type in a JTextComponent
    * using the shared spell-control engine and the specified language.
    *
    * @param component the JTextComponent; must not be null.
    * @param lang an available language, such as "en"; may be null.
    */
    public static void enableAutoCheck(
        JTextComponent component, String lang)
    {
        try
        {
            // The language is not forwarded here; it is given to the auto-checker itself, so the
            // shared dialog's dictionary stays as it was.
            initStaticChecker(component, null);

            // Any earlier auto-checker on this component is stopped first so two never run on it
            // at once.
            JTextAutoSpellCheck.stopChecking(component);
            new JTextAutoSpellCheck(component, StaticDialog.getChecker(), 
                lang, true);
        }
        catch (Exception e)
        {
            JOptionPane.showMessageDialog(StaticDialog, 
                "Error:\n" + e);
            e.printStackTrace();
        }
    }

    /**
    * Disables spell-checking as-you-type in a JTextComponent which has
    * previously been passed to enableAutoCheck().
    *
    * @param component the JTextComponent; must not be null.
    */
    public static void disableAutoCheck(JTextComponent component)
    {
        try
        {
            initStaticChecker(component, null);
            JTextAutoSpellCheck.stopChecking(component);
        }
        catch (Exception e)
        {
            JOptionPane.showMessageDialog(StaticDialog, 
                "Error:\n" + e);
            e.printStackTrace();
        }
    }

    static void initStaticChecker(JTextComponent component, String lang)
        throws Exception
    {
        if (component == null) 
            throw new IllegalArgumentException("null Text Component");
        
        // The shared dialog is created once, owned by the first JFrame ancestor, else the first
        // JDialog ancestor, else a new hidden JFrame. Later calls reuse it whatever component is
        // passed.
        if (StaticDialog == null) {
            JFrame frame = (JFrame) 
                SwingUtilities.getAncestorOfClass(JFrame.class, component);
            
            String language = (lang != null) ? lang : "en";
            
            if (frame != null) 
                StaticDialog = new JSpellDialog(frame, null, null, language, true);
            else {
                JDialog dialog = (JDialog) 
                    SwingUtilities.getAncestorOfClass(JDialog.class, component);

                if (dialog != null) 
                    StaticDialog = new JSpellDialog(dialog, null, null, language, true);
                else 
                    StaticDialog = new JSpellDialog(new JFrame(), null, null, language, true);
            }
        }

        // A language passed on a later call switches the shared dialog's dictionary even though
        // the dialog already exists.
        if (lang != null)
            StaticDialog.getComponent().selectDictionary(lang);
    }

    public static boolean canShowAutoCheckMenu(
        JTextComponent component, int x, int y) 
    {
        try
        {
            initStaticChecker(component, null);
            return doShowAutoCheckMenu(component, x, y, false);
        }
        catch (Exception e)
        {
            JOptionPane.showMessageDialog(StaticDialog, 
                "Error:\n" + e);
            e.printStackTrace();
            return false;
        }
    }

    public static boolean showAutoCheckMenu(
        JTextComponent component, int x, int y) 
    {
        try
        {
            initStaticChecker(component, null);
            return doShowAutoCheckMenu(component, x, y, true);
        }
        catch (Exception e)
        {
            JOptionPane.showMessageDialog(StaticDialog, 
                "Error:\n" + e);
            e.printStackTrace();
            return false;
        }
    }

    private static boolean doShowAutoCheckMenu(
        JTextComponent component, int x, int y, boolean menu_too)
        throws IOException, SpellException
    {
        JTextAutoSpellCheck checker = JTextAutoSpellCheck.get(component);

        if (checker == null)
            return false;

        // Model offset under the given point:
        int pos = component.viewToModel(new Point(x, y));
        if (pos < 0)
            return false;
	    
        Highlighter.Highlight highlight = checker.getHighlight(pos);
        if (highlight == null)
            return false;

        int start = highlight.getStartOffset(),
            end = highlight.getEndOffset();

        AbstractDocument document = (AbstractDocument) component.getDocument();
        Element start_element = document.getParagraphElement(start),
            end_element = document.getParagraphElement(end);

        // A highlight spanning two paragraphs is not offered a menu, because only one paragraph's
        // text is checked below.
        if (start_element == null || end_element != start_element)
            return false;

        int para_start = start_element.getStartOffset(),
            para_end = Math.min(start_element.getEndOffset(), document.getLength());

        if (para_start >= para_end)
            return false;

        String text;
        try {
            text = document.getText(para_start, para_end - para_start);
        }
        catch (BadLocationException e) { 
            return false;
        }

        SpellControl spellControl = checker.getSpellControl();
        // A separate SpellChecker over the shared control is used so that probing the word does
        // not disturb the auto-checker's own scanning state.
        SpellChecker sc = new SpellChecker(spellControl);

        String lang = checker.getSelectedLanguage();
        if (lang != null)
            sc.setSelectedLanguage(lang);

        // Look up the menu options:
        String word = null;
        boolean remove = false, 
            can_suggest = false,
            can_learn = false;
        String[] suggestions = new String[5];
        int count = 0;

        sc.setInput(text);
        // Scans the paragraph until the checker reports 0 (no more failures), looking only for the
        // failure whose range matches the highlight exactly; other failures in the same paragraph
        // are skipped.
        while (true) {
            int result = sc.checkNext();
            if (result == SpellChecker.ERR_NONE)
                break;

            String failing = sc.getWord();
            // Checker positions are relative to the paragraph text, so the paragraph start is
            // added back. Example: paragraph at 100, word at 7, length 4 gives the range 107 to
            // 111.
            int startOffset = para_start + sc.getPosition(),
                endOffset = startOffset + failing.length();

            if (startOffset != start || endOffset != end)
                continue;

            word = failing;

            switch (result) {
            case SpellChecker.ERR_REPLACE:
                // A single replacement word; ignoring and learning stay disabled
                can_suggest = true;
                suggestions[count++] = sc.getReplacement(failing);
                break;

            case SpellChecker.ERR_UNKNOWN_WORD:
            case SpellChecker.ERR_WRONG_CAP:
                can_suggest = true;
                can_learn = true;

                Suggestions sugs = sc.getSuggestions();
                // At most five suggestions are kept, however many the checker offers; the array is
                // never grown.
                count = Math.min(suggestions.length, sugs.getCount());
                for (int i = 0; i < count; ++i)
                    suggestions[i] = sugs.getSuggestion(i);
                break;

            case SpellChecker.ERR_DUPLICATE:
                remove = true;
                break;

            default:
                break;
            }

            // Stops at the first failure that matches the highlight, whatever its result code.
            break;
        }

        // Returns false when the highlighted word is no longer reported by the checker, for
        // example after the text or dictionaries changed.
        if (!remove && !can_suggest)
            return false;

        // else, popup menu:
        if (!menu_too)
            return true;

        JPopupMenu menu = new JPopupMenu();
        if (remove) {
            // A duplicate offers deletion only: replacing the range with an empty string removes the
            // word.
            menu.add(new ReplaceAction(component, start, end, "")).
                setText(JSpellComponent.lmsg("delete"));
        }
        else {
            if (count > 0) {
                for (int i = 0; i < count; ++i) {
                    String sug = suggestions[i];
                    menu.add(new ReplaceAction(component, start, end, sug)).
                        setText(sug);
                }
            }
            else {
                // A disabled placeholder item tells the user that no suggestions exist; the action
                // it holds would only put back the same word.
                JMenuItem item = menu.add(new ReplaceAction(component, start, end,
                    word));
                item.setText("(" +
                    JSpellOptions.lmsg("No_suggestions") +
                    ")");
                item.setEnabled(false);
            }

            menu.addSeparator();

            JMenuItem item = menu.add(new IgnoreAllAction(checker, word));
            item.setText(JSpellComponent.lmsg("ignore_all"));
            if (!can_learn)
                item.setEnabled(false);

            item = menu.add(new LearnAction(checker, word));
            item.setText(JSpellComponent.lmsg("learn"));
            if (!can_learn)
                item.setEnabled(false);

            if (count > 0) {
                JMenu submenu = new JMenu(JSpellComponent.lmsg("replace_all"));
                menu.add(submenu);
                for (int i = 0; i < count; ++i) {
                    String sug = suggestions[i];
                    submenu.add(new ReplaceAllAction(checker, word, sug)).
                        setText(sug);
                }
            }
        }

        menu.show(component, x, y);
        return true;
    }

    // ---------------------------------------------------------------------

    /**
    * Constructor. Creates a modal dialog.
    *
    * @param owner the JFrame that this dialog depends on.
    * @param source the text component to be spell-checked.
    * @param language the initial language, such as "en"; may be null.
    * @param dictionary the initial dictionary, such as "en"; may be null.
    *
    * @exception SpellException A spell-checker could not be found for the 
    * specified dialect or language.
    * @exception IOException An I/O error has occurred.
    *
    * @see JSpellComponent#JSpellComponent
    */
    public JSpellDialog(
        JFrame owner, JTextComponent source, String language, 
        String dictionary)
        throws SpellException, IOException
    {
        this(owner, new JTextSource(source), language, dictionary, true);
    }

    /**
    * Constructor.
    *
    * @param owner the JFrame that this dialog depends on.
    * @param source the text to be spell-checked. May be null.
    * @param language the initial language, such as "en"; may be null.
    * @param dictionary the initial dictionary, such as "en"; may be null.
    * @param modal if true, block user input to other top-level windows while 
    * the dialog is visible.
    *
    * @exception SpellException A spell-checker could not be found for the 
    * specified dialect or language.
    * @exception IOException An I/O error has occurred.
    * @see JSpellComponent#JSpellComponent
    */
    public JSpellDialog(
        JFrame owner, TextSource source, String language, 
        String dictionary, boolean modal)
        throws SpellException, IOException
    {
        super(owner, JSpellComponent.lmsg("Spell-Checker")
            , modal);

        JSpellComponent _component =
            new JSpellComponent(source, language);
        setComponent(_component);

        // The checker replaces %L% in the personal dictionary name with the language name.
        _component.setPersonalDictionary("%L%.tdi");
        if (dictionary != null)
            _component.selectDictionary(dictionary);
    }

    /**
    * Constructor.
    *
    * @param owner the JDialog that this dialog depends on.
    * @param source the text to be spell-checked. May be null.
    * @param language the initial language, such as "en"; may be null.
    * @param dictionary the initial dictionary, such as "en"; may be null.
    * @param modal if true, block user input to other top-level windows while 
    * the dialog is visible.
    *
    * @exception SpellException A spell-checker could not be found for the 
    * specified dialect or language.
    * @exception IOException An I/O error has occurred.
    *
    * @see JSpellComponent#JSpellComponent
    */
    public JSpellDialog(
        JDialog owner, TextSource source, String language, 
        String dictionary, boolean modal)
        throws SpellException, IOException
    {
        super(owner, JSpellComponent.lmsg("Spell-Checker")
            , modal);

        JSpellComponent _component =
            new JSpellComponent(source, language);
        setComponent(_component);

        _component.setPersonalDictionary("%L%.tdi");
        if (dictionary != null)
            _component.selectDictionary(dictionary);
    }

    /**
    * Returns the JTextSource attached to the text component's Document, or
    * the TextSource passed to the constructor.
    *
    * May return null.
    */
    public TextSource getSource()
    {
        return getComponent().getSource();
    }

    /**
    * Replaces the JTextSource or TextSource attached to this JSpellComponent.
    *
    * @param source The source to spell-check. May be null.
    *
    * @see JSpellComponent#setSource
    */
    public void setSource(TextSource source)
    {
        getComponent().setSource(source);
    }

    public void setSource(JTextComponent source)
    {
        getComponent().setSource(new JTextSource(source));
    }

    /**
    * Returns the JSpellComponent used by JSpellDialog.
    *
    * @see JSpellComponent#JSpellComponent
    *
    * @return A JSpellComponent. May be null.
    */
    public JSpellComponent getComponent()
    {
        return component_;
    }

    /**
    * The spell-check facility used by the JSpellComponent.
    *
    * @return A SpellControl. May be null.
    *
    * @see JSpellComponent#getChecker
    */
    public SpellControl getChecker()
    {
        return getComponent().getChecker();
    }

    /**
    * Encapsulates the JSpellComponent.
    */
    void setComponent(JSpellComponent _component)
    {
        component_ = _component;
        component_.addActionListener(this);

        Container content = getContentPane();
        content.setLayout(new BorderLayout());
        content.add(component_, BorderLayout.CENTER);
	    
        // Closing by the window frame runs the same finish steps as the "spell_done" action.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent ev) {
                try {
                    component_.done();
                    popup(false);
                }
                catch (Exception e) {
                    JOptionPane.showMessageDialog(JSpellDialog.this, 
                        "Error:\n" + e);
                }
            }
        });
    }

    // ---------------------------------------------------------------------

    /**
    * Hides the dialog when the JSpellComponent fires the "spell_done"
    * action.
    */
    public void actionPerformed(ActionEvent event)
    {
        String command = event.getActionCommand();
        if (command.equals("spell_done"))
            popup(false);
    }

    /**
    * Shows or hides the dialog.
    *
    * @param visible If true, starts spell-checking, then shows the dialog
    * and brings it to the front; otherwise hides and disposes the dialog.
    */
    public void popup(boolean visible)
    {
        if (visible) {
            try {
                // A failing check is reported in the status line instead of preventing the dialog
                // from appearing.
                component_.check();
            }
            catch (Exception e) {
                component_.status("Error: " + e);
                e.printStackTrace();
            }
	
            pack();
            super.setVisible(true);
            toFront();
        }
        else {
            // Hiding also disposes the dialog; popup(true) packs it again before the next showing.
            super.setVisible(false);
            dispose();
        }
    }

    // ---------------------------------------------------------------------

    /*
    * Placement codes for place()
    */
    public static final int TOP_OUT = -2; // Outside, above
    public static final int TOP_IN = -1; // Inside, above
    public static final int CENTER = 0;
    public static final int BOTTOM_IN = 1; // Inside, below
    public static final int BOTTOM_OUT = 2; // Below

    public static final int LEFTS_OUT = TOP_OUT;
    public static final int LEFTS_IN = TOP_IN;
    /**
     * Horizontal codes reuse the vertical values, so LEFTS_OUT equals TOP_OUT and so on, and one
     * switch serves both axes.
     */
    public static final int RIGHTS_IN = BOTTOM_IN;
    public static final int RIGHTS_OUT = BOTTOM_OUT;

    /**
    * "Place" a Frame, Dialog, or other Window relative to the bounds of
    * the window containing it, keeping it on screen.
    *
    * @param window the window to place.
    * @param base the component whose screen size is used.
    * @param horiz One of LEFTS_OUT, LEFTS_IN, CENTER, RIGHTS_IN, RIGHTS_OUT.
    * @param vert One of TOP_OUT, TOP_IN, CENTER, BOTTOM_IN, BOTTOM_OUT.
    */
    public static void place(Window window, Component base,
        int horiz, int vert)
    {
        Dimension sd = base.getToolkit().getScreenSize();
        // Packing first gives the window its preferred size, so the offsets below use real
        // dimensions rather than zero.
        window.pack(); // Necessary
        Dimension wd = window.getSize();
	    
        // The ancestor lookup starts at the window itself, which is a Window, so this can return
        // the window being placed rather than its owner.
        Window bounds = (Window)SwingUtilities.getAncestorOfClass(
            Window.class, window);
        Rectangle bd = bounds.getBounds();
        int x = bd.x;

        switch (horiz) {
        case TOP_OUT: x = bd.x - wd.width; break;
        case TOP_IN: x = bd.x; break;
        // Example: bounds x 100, width 800 and window width 200 give x = 100 + 300 = 400.
        case CENTER: x = bd.x + ((bd.width - wd.width) / 2); break;
        case BOTTOM_IN: x = bd.x + bd.width - wd.width; break;
        case BOTTOM_OUT: x = bd.x + bd.width; break;
        default: break;
        }

        // Clamps to the screen: left edge first, then right edge. A window wider than the screen
        // ends up at a negative x.
        if (x < 0) 
            x = 0;
        else if ((x + wd.width) > sd.width)
            x = sd.width - wd.width;
	    
        int y = bd.y;
        switch (vert) {
        case TOP_OUT: y = bd.y - wd.height; break;
        case TOP_IN: y = bd.y; break;
        case CENTER: y = bd.y + ((bd.height - wd.height) / 2); break;
        case BOTTOM_IN: y = bd.y + bd.height - wd.height; break;
        case BOTTOM_OUT: y = bd.y + bd.height; break;
        default: break;
        }

        if (y < 0) 
            y = 0;
        else if ((y + wd.height) > sd.height)
            y = sd.height - wd.height;
	    
        window.setLocation(x, y);
    }

    // ---------------------------------------------------------------------

    // Should be synchronized BUT, to keep things simple:

    // Shared dialog used by the static helpers:
    static JSpellDialog StaticDialog = null;

    private abstract static class SideEffectAction extends AbstractAction {
        protected JTextAutoSpellCheck checker_;
        protected SpellControl control_;

        protected SideEffectAction(JTextAutoSpellCheck checker) {
            super();

            checker_ = checker;
            control_ = checker_.getSpellControl();
        }

        /**
         * Switches the shared control to the auto-checker's language for the duration of doIt and
         * restores the previous language afterwards, even when doIt throws.
         */
        public void actionPerformed(ActionEvent event) {
            try {
                String language = null; 

                String lang = checker_.getSelectedLanguage();
                if (lang != null) {
                    language = control_.getSelectedLanguage();
                    control_.setSelectedLanguage(lang);
                }

                try {
                    doIt();
                }
                finally {
                    // The language is restored only when it was switched, that is when the
                    // auto-checker has a selected language.
                    if (language != null)
                        control_.setSelectedLanguage(language);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        protected abstract void doIt() throws Exception;
    }

    private static final class IgnoreAllAction extends SideEffectAction {
        private String word_;

        public IgnoreAllAction(JTextAutoSpellCheck checker, String word) {
            super(checker);

            word_ = word;
        }

        protected void doIt() throws Exception {
            // The "<temporary>" dictionary keeps ignored words apart from learned ones; all
            // highlights are then redrawn.
            control_.learnWord(word_, SpellChecker.TEMPORARY_DICT);

            checker_.eraseHighlights();
            checker_.checkAll();
        }
    }

    private static final class LearnAction extends SideEffectAction {
        private String word_;
        
        public LearnAction(JTextAutoSpellCheck checker, String word) {
            super(checker);

            word_ = word;
        }

        protected void doIt() throws Exception {
            control_.learnWord(word_, SpellChecker.PERSONAL_DICT);

            checker_.eraseHighlights();
            checker_.checkAll();
        }
    }

    private static final class ReplaceAction extends AbstractAction {
        private JTextComponent component_;
        private int start_;
        private int end_;
        private String replacement_;

        public ReplaceAction(JTextComponent component, int start, 
            int end, String replacement) 
        {
            super();
            
            component_ = component;
            start_ = start;
            end_ = end;
            replacement_ = replacement;
        }

        public void actionPerformed(ActionEvent event) {
            // Replace text[start, end) with sug:
            try {
                Document document = component_.getDocument();

                // Offsets are fixed when the menu is built, so an edit made between showing the
                // menu and choosing an item can cause the wrong range to be replaced.
                document.remove(start_, end_ - start_);
                // Inserting is skipped for an empty replacement, which turns this into a pure
                // deletion.
                if (replacement_.length() > 0)
                    document.insertString(start_, replacement_, null);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static final class ReplaceAllAction extends SideEffectAction {
        private String word_;
        private String replacement_;

        public ReplaceAllAction(JTextAutoSpellCheck checker, String word, 
            String replacement) 
        {
            super(checker);
            
            word_ = word;
            replacement_ = replacement;
        }

        protected void doIt() throws Exception {
            JTextComponent component = checker_.getTextComponent();
            JTextSource source = new JTextSource(component);

            Document document = component.getDocument();

            // Note: use actual Position, not int offset, so that it
            // follows the replacements:
            Position origin = 
                document.createPosition(component.getCaretPosition());

            // Position at top of document:
            component.setCaretPosition(0);
            component.moveCaretPosition(0);

            int previous_end = -1;
            int current_start;
            while (true) {
                int feedback = control_.check(source);

                if (feedback == SpellChecker.ERR_NONE)
                    break;

                // Has the selection moved forward?
                current_start = 
                    component.getSelectionStart();
                // A failure whose selection does not start past the previous one means the scan
                // made no progress; without the skip below the loop would never end.
                if (current_start > previous_end) {
                    previous_end = 
                        component.getSelectionEnd();
                }
                else {
                    // Attempt to skip past this mis-spelled word, which was essentially 
                    // ignored by the user. If we are unable to skip forward, we are stuck:
                    int pos = component.getSelectionEnd() + 1;
                    int length = document.getLength();
                    Segment segment = new Segment();
                    // Partial return lets getText hand back a view of the document buffer rather
                    // than a copy; only the first character is read.
                    segment.setPartialReturn(true); // Cheat: fast

                    for (; pos < length; ++pos) {
                        try {
                            document.getText(pos, 1, segment);
                        }
                        catch (BadLocationException e) { /* Can't happen */ }

                        if (Character.isWhitespace(segment.first()))
                            break;
                    }

                    // Position at word start:
                    ++pos;

                    if (pos < length) {
                        component.setCaretPosition(pos);
                        component.moveCaretPosition(pos);
                    }
                    else // We are stuck
                        break;

                    continue;
                }

                switch (feedback) {
                case SpellChecker.ERR_REPLACE:
                case SpellChecker.ERR_UNKNOWN_WORD:
                case SpellChecker.ERR_WRONG_CAP:
                    // Only failures that spell exactly the requested word are replaced; other
                    // failures are passed over.
                    if (word_.equals(control_.failingWord()))
                        source.replace(control_.getPosition(), 
                            word_.length(), replacement_);
                    break;

                default:
                    break;
                }
            }

            // Restore position:
            component.setCaretPosition(origin.getOffset());
        }
    }
}
