package com.obdelio.spellcheck.ui;

import com.obdelio.spellcheck.engine.SpellChecker;
import com.obdelio.spellcheck.engine.SpellException;
import com.obdelio.spellcheck.engine.Suggestions;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.HashMap;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
* Panel stepping through the errors of a TextSource: it shows the failing
* word, a "change to" field and the suggestions, with the buttons ignore,
* ignore all, learn, replace, replace all and done, and a status line.
*/
public class JSpellComponent
    extends JPanel implements ActionListener, ListSelectionListener
{
    /**
    * Action command fired to the listeners when the user is done.
    */
    private static final String DONE_COMMAND = "spell_done";

    /**
    * Commands of the buttons that act on the failing word; they are
    * disabled at the end of the text.
    */
    private static final String[] WORD_COMMANDS = {
        "ignore", "ignore_all", "learn", "replace", "replace_all"
    };

    private TextSource source_;
    private SpellControl checker_;
    private Vector listeners_ = new Vector();

    // Word -> replacement, for "replace all" during the current check.
    private HashMap replaceAll_ = new HashMap();

    // The last failure: its word, offset and error code (0: none).
    private String word_;
    private int position_;
    private int code_ = 0;

    private JLabel wordLabel_;
    private JTextField changeTo_;
    private JList suggestionList_;
    private JLabel statusLabel_;
    private Vector wordButtons_ = new Vector();

    // ---------------------------------------------------------------------

    /**
    * Constructor. The dictionaries are looked for in the folder "." (where
    * the dictionary builder writes them).
    *
    * @param source the text to be spell-checked. May be null.
    * @param language the initial language, such as "en"; may be null.
    *
    * @exception SpellException A spell-checker could not be found for the
    * specified language.
    * @exception IOException An I/O error has occurred.
    */
    public JSpellComponent(TextSource source, String language)
        throws SpellException, IOException
    {
        super(new BorderLayout(6, 6));
        setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

        source_ = source;
        // "." is taken relative to the working directory of the process.
        checker_ = new SpellControl(".");
        // With a null language, none is selected here.
        if (language != null)
            checker_.setSelectedLanguage(language);

        // Word and "change to" field:
        JPanel top = new JPanel(new GridLayout(2, 2, 6, 4));
        top.add(new JLabel(lmsg("Word") + ":"));
        wordLabel_ = new JLabel(" ");
        top.add(wordLabel_);
        top.add(new JLabel(lmsg("Change_to") + ":"));
        changeTo_ = new JTextField(20);
        top.add(changeTo_);
        add(top, BorderLayout.NORTH);

        // Suggestions:
        suggestionList_ = new JList();
        suggestionList_.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        suggestionList_.setVisibleRowCount(6);
        // The prototype sets the cell width, so the list keeps one size whatever the suggestions
        // are.
        suggestionList_.setPrototypeCellValue("xxxxxxxxxxxxxxxxxxxx");
        suggestionList_.addListSelectionListener(this);
        JPanel center = new JPanel(new BorderLayout(0, 2));
        center.add(new JLabel(lmsg("Suggestions") + ":"), BorderLayout.NORTH);
        center.add(new JScrollPane(suggestionList_), BorderLayout.CENTER);
        add(center, BorderLayout.CENTER);

        // Buttons:
        JPanel buttons = new JPanel(new GridLayout(0, 1, 0, 4));
        // Only the word buttons are kept, so "done" stays enabled at the end of the text and
        // getButton() never finds it.
        for (int i = 0; i < WORD_COMMANDS.length; ++i)
            wordButtons_.addElement(addButton(buttons, WORD_COMMANDS[i]));
        addButton(buttons, "done");
        JPanel east = new JPanel(new BorderLayout());
        east.add(buttons, BorderLayout.NORTH);
        add(east, BorderLayout.EAST);

        // Status line:
        statusLabel_ = new JLabel(" ");
        add(statusLabel_, BorderLayout.SOUTH);

        // Until check() finds an error, only "done" is usable.
        enableWordButtons(false);
    }

    private JButton addButton(JPanel panel, String command)
    {
        JButton button = new JButton(lmsg(command));
        button.setActionCommand(command);
        button.addActionListener(this);
        panel.add(button);
        return button;
    }

    private void enableWordButtons(boolean enable)
    {
        for (int i = 0; i < wordButtons_.size(); ++i)
            ((JButton) wordButtons_.elementAt(i)).setEnabled(enable);
    }

    // ---------------------------------------------------------------------

    public TextSource getSource()
    {
        return source_;
    }

    /**
    * Replaces the text to be spell-checked. May be null.
    */
    public void setSource(TextSource source)
    {
        source_ = source;
    }

    /**
    * The spell-check facility used by this component.
    */
    public SpellControl getChecker()
    {
        return checker_;
    }

    /**
    * Sets the personal dictionary path (may hold %L% for the language
    * name). The checker creates the personal dictionary only when a
    * language loads, so the selected language is loaded again.
    */
    public void setPersonalDictionary(String pattern)
        throws IOException, SpellException
    {
        // The language is read before its dictionaries are cleared, so it can be loaded again once
        // the new path is set.
        String language = checker_.getSelectedLanguage();
        if (language != null)
            checker_.clearLanguageDictionaries();

        checker_.setPersonalDictionaryPath(pattern);

        if (language != null)
            checker_.setSelectedLanguage(language);
    }

    public void selectDictionary(String name)
        throws IOException, SpellException
    {
        checker_.selectDictionary(name);
    }

    /**
    * The listener receives the action "spell_done" when the user is done.
    */
    public void addActionListener(ActionListener listener)
    {
        listeners_.addElement(listener);
    }

    /**
    * Sets the status line.
    */
    public void status(String message)
    {
        // An empty label has no height, so a space keeps the status line from collapsing.
        statusLabel_.setText(message == null || message.length() == 0 ?
            " " : message);
    }

    // ---------------------------------------------------------------------

    /**
    * Checks from the start of the text and shows the first error.
    */
    public void check()
        throws SpellException
    {
        // "Replace all" choices of an earlier check do not carry over.
        replaceAll_.clear();
        status(null);
        if (source_ == null) {
            showEnd();
            return;
        }

        // The check resumes at the selection end, so this starts it at offset 0.
        source_.select(0, 0);
        next();
    }

    /**
    * Saves the personal dictionaries, then fires "spell_done".
    */
    public void done()
        throws IOException
    {
        // If saving throws, no listener is told that the user is done.
        checker_.savePersonalDictionaries();

        ActionEvent event = new ActionEvent(this,
            ActionEvent.ACTION_PERFORMED, DONE_COMMAND);
        // A copy, so listeners added while the event is fired do not change this round.
        Vector listeners = (Vector) listeners_.clone();
        for (int i = 0; i < listeners.size(); ++i)
            ((ActionListener) listeners.elementAt(i)).actionPerformed(event);
    }

    /**
    * Goes on from the end of the selection to the next error that is not
    * replaced automatically ("replace all"), and shows it.
    */
    void next()
        throws SpellException
    {
        // Each replacement is left selected, so the next check starts after it; a replacement that
        // is itself flagged is not checked again.
        while (true) {
            code_ = checker_.check(source_);
            if (code_ == 0) {
                showEnd();
                return;
            }

            word_ = checker_.failingWord();
            position_ = checker_.getPosition();

            String replacement = (String) replaceAll_.get(word_);
            // An empty replacement (a deletion) is not null and is still applied.
            if (replacement == null)
                break;

            // Selects the replacement, so the check goes on after it.
            source_.replace(position_, word_.length(), replacement);
        }

        // The suggestions are read before anything can change the checker.
        Vector suggestions = new Vector();
        // ERR_REPLACE offers the checker's one replacement, a duplicate gets no suggestion, and
        // any other error gets the suggestion list.
        switch (code_) {
        case SpellChecker.ERR_REPLACE:
            String replacement = checker_.getReplacement(word_);
            if (replacement != null)
                suggestions.addElement(replacement);
            break;

        case SpellChecker.ERR_DUPLICATE:
            break;

        default:
            Suggestions sugs = checker_.getSuggestions();
            for (int i = 0; i < sugs.getCount(); ++i)
                suggestions.addElement(sugs.getSuggestion(i));
            break;
        }

        wordLabel_.setText(word_);
        // A duplicate is changed to nothing (deleted); otherwise the word
        // itself is offered when there is no suggestion.
        changeTo_.setText(code_ == SpellChecker.ERR_DUPLICATE ? "" : word_);
        suggestionList_.setListData(suggestions);
        // Selecting fires valueChanged(), which puts the first suggestion into "change to" over
        // the word set above.
        if (suggestions.size() > 0)
            suggestionList_.setSelectedIndex(0);

        enableWordButtons(true);
        // Learning makes sense only for an unknown or miscapitalized word.
        boolean can_learn = code_ == SpellChecker.ERR_UNKNOWN_WORD ||
            code_ == SpellChecker.ERR_WRONG_CAP;
        // Both commands are word commands, so getButton() finds them.
        getButton("ignore_all").setEnabled(can_learn);
        getButton("learn").setEnabled(can_learn);
        status(null);
    }

    private void showEnd()
    {
        // With code 0, actionPerformed() ignores the word commands.
        code_ = 0;
        wordLabel_.setText(" ");
        changeTo_.setText("");
        suggestionList_.setListData(new Vector());
        enableWordButtons(false);
        status(lmsg("check_complete"));
    }

    private JButton getButton(String command)
    {
        for (int i = 0; i < wordButtons_.size(); ++i) {
            JButton button = (JButton) wordButtons_.elementAt(i);
            if (button.getActionCommand().equals(command))
                return button;
        }
        // Null for "done" and for any command that is not a word command.
        return null;
    }

    // ---------------------------------------------------------------------

    /**
    * Puts the selected suggestion into the "change to" field.
    */
    public void valueChanged(ListSelectionEvent event)
    {
        // Null when the selection is cleared, as setListData() does; the field then keeps its
        // text.
        Object value = suggestionList_.getSelectedValue();
        if (value != null)
            changeTo_.setText((String) value);
    }

    public void actionPerformed(ActionEvent event)
    {
        String command = event.getActionCommand();

        try {
            if (command.equals("done")) {
                done();
                return;
            }

            // Without a current error or a text, the word commands do nothing; "done" still works.
            if (code_ == 0 || source_ == null)
                return;

            if (command.equals("ignore_all")) {
                // The temporary dictionary makes the next occurrences pass. "learn" goes to the
                // personal dictionary, which done() saves.
                checker_.learnWord(word_, SpellChecker.TEMPORARY_DICT);
            }
            else if (command.equals("learn")) {
                checker_.learnWord(word_, SpellChecker.PERSONAL_DICT);
            }
            else if (command.equals("replace")) {
                // The word is replaced at the offset recorded by next(). replace() selects the new
                // text, so next() goes on after it.
                source_.replace(position_, word_.length(), changeTo_.getText());
            }
            else if (command.equals("replace_all")) {
                String replacement = changeTo_.getText();
                replaceAll_.put(word_, replacement);
                source_.replace(position_, word_.length(), replacement);
            }
            else if (!command.equals("ignore")) {
                // Unknown commands return without moving to the next error.
                return;
            }

            next();
        }
        catch (Exception e) {
            // The panel stays on the current word and the error shows in the status line.
            status("Error: " + e);
            e.printStackTrace();
        }
    }

    // ---------------------------------------------------------------------

    private static ResourceBundle resources = null;

    static {
        try {
            // Without a bundle named after this class, resources stays null.
            resources = ResourceBundle.getBundle(JSpellComponent.class.getName());
        }
        catch (MissingResourceException e) {
            // The default value of resources is null.
        }
    }

    /**
    * Returns the message of key in this class's resource bundle; without
    * bundle or key, the key with '_' turned to ' ' ("ignore_all" gives
    * "ignore all").
    */
    static String lmsg(String key)
    {
        try {
            // With resources null this throws NullPointerException, which is caught like a missing
            // key.
            return resources.getString(key);
        }
        catch (Exception e) {
            return key.replace('_', ' ');
        }
    }
}
