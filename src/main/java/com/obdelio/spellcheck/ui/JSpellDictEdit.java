package com.obdelio.spellcheck.ui;

import com.obdelio.spellcheck.engine.DictionaryManagerItem;
import com.obdelio.spellcheck.engine.EditableWord;
import com.obdelio.spellcheck.engine.SpellChecker;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Modal dialog listing the user dictionaries of one language and their words; removing a word goes
 * straight to the checker, so OK and Cancel both just hide the dialog.
 */
public
class JSpellDictEdit extends JDialog implements ActionListener, ListSelectionListener
{
    // Static attributes ======================================================

    private static ResourceBundle resources = null;

    static {
	try {
	    resources = ResourceBundle.getBundle(JSpellDictEdit.class.getName());
	} catch (MissingResourceException e) {
	    // resources stays null, and lmsg falls back to the key.
	}
    }

    // Public constructors and methods ========================================

    public JSpellDictEdit(JFrame parent, SpellChecker checker) {
	// Modal, so the caller blocks in setVisible(true) until OK or Cancel hides the dialog.
	super(parent, true);
	setTitle(lmsg("Dictionary_management"));
	checker_ = checker;
	Container panel = getContentPane();
	panel.setLayout(new GridBagLayout());
	GridBagConstraints layout = new GridBagConstraints();
	JLabel label;
	String selectedLanguage, message;

	layout.insets.top = 5;
	layout.insets.left = 5;
	layout.insets.right = 5;	
	layout.anchor = GridBagConstraints.WEST;

	// The user dictionaries are listed within dictList_.

	layout.gridy = 0;
	layout.gridx = 0;
	label = new JLabel(lmsg("dictionaries"));
	panel.add(label, layout);

	layout.gridy++;
	dictList_ = new JList();
	dictList_.setVisibleRowCount(5);
	// The prototype value fixes the cell width (30 characters) so the list is not resized when its
	// data changes.
	dictList_.setPrototypeCellValue("xxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
	dictList_.addListSelectionListener(this);

	JScrollPane sp = new JScrollPane(dictList_);
	layout.fill = GridBagConstraints.BOTH;
	layout.weighty = 1;
	layout.insets.top = 2;
	panel.add(sp, layout);

	layout.gridy++;
	layout.fill = GridBagConstraints.NONE;
	layout.weighty = 0;
	
	// The current language is used to filter the words within wordList_.
	// It is initially the language selected in the spell checker.

	selectedLanguage = checker_.getSelectedLanguage();
	label = new JLabel(lmsg("current_language"));
	layout.insets.top = 10;
	panel.add(label, layout);

	layout.gridy++;
	try {
	    // On failure the language list is empty, so no language gets selected and both lists stay
	    // empty.
	    languages_ = checker_.listLanguages();
	} catch (IOException e) {
	    message = "Error on dictionary lookup:\n" + e;
	    JOptionPane.showMessageDialog(this, message);
	    languages_ = new DictionaryManagerItem[0];
	}

	// Stays -1 when the checker's language is not listed; setLanguage(-1) then clears the combo
	// selection and loads nothing.
	int selected = -1;
	String[] displays = new String[languages_.length];
	for (int i = 0; i < languages_.length; ++i) {
	    displays[i] = languages_[i].local;
	    if (languages_[i].name.equals(selectedLanguage)) {
		selected = i;
	    }
	}

	languageBox_ = new JComboBox(displays);
	languageBox_.setEditable(false);
	languageBox_.setActionCommand("select_language");
	languageBox_.addActionListener(this);
	layout.fill = GridBagConstraints.HORIZONTAL;
	layout.insets.top = 2;
	panel.add(languageBox_, layout);

	layout.gridy++;
	// Row after the left column, so the OK/Cancel row lands below both columns.
	int savy = layout.gridy;

	// The user words matching the selected language are listed within
	// wordList_.

	layout.gridy = 0;
	layout.gridx++;
	label = new JLabel(lmsg("words"));
	layout.insets.top = 5;
	panel.add(label, layout);

	layout.gridy++;
	wordList_ = new JList();
	wordList_.setVisibleRowCount(5);
	wordList_.setPrototypeCellValue("xxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
	wordList_.addListSelectionListener(this);

	sp = new JScrollPane(wordList_);
	layout.fill = GridBagConstraints.BOTH;
	layout.weightx = 1;
	layout.weighty = 1;
	layout.insets.top = 2;
	panel.add(sp, layout);

	layout.gridy++;
	layout.fill = GridBagConstraints.NONE;
	layout.weighty = 0;
	layout.weightx = 0;

	JButton button = new JButton(lmsg("remove_word"));
	button.setActionCommand("remove_word");
	button.addActionListener(this);
	layout.insets.top = 5;	
	panel.add(button, layout);

	// Add the OK and Cancel buttons at the end.

	layout.gridy++;

	JPanel bPanel = new JPanel(new GridLayout(1, 2, 16, 0));
	layout.insets.top = 25;
	layout.insets.bottom = 5;
	layout.anchor = GridBagConstraints.EAST;
	// Whichever column is taller decides the row of the buttons.
	layout.gridy = Math.max(savy, layout.gridy);
	panel.add(bPanel, layout);
    
	button = new JButton(lmsg("OK"));
	button.setActionCommand("ok");
	button.addActionListener(this);
	bPanel.add(button);
	getRootPane().setDefaultButton(button);

	button = new JButton(lmsg("Cancel"));
	button.setActionCommand("cancel");
	button.addActionListener(this);
	bPanel.add(button);

	pack();
	// Taken after pack() so the word list keeps its packed size when the dialog shrinks.
	sp.setMinimumSize(sp.getPreferredSize());

	// Runs last because it fills dictList_ and wordList_, which must already exist.
	setLanguage(selected);
    }

    public void valueChanged(ListSelectionEvent e) {
	// Ignore intermediate events while the user drags the selection.
	if (e.getValueIsAdjusting()) {
	    return;
	}

	// Only a dictionary change reloads the words; selecting a word does nothing here.
	if (e.getSource() == dictList_) {
	    getWords();
	}
    }

    public void actionPerformed(ActionEvent e) {
	String cmd = e.getActionCommand();
	int index;
	EditableWord ew;

	try {
	    if (cmd.equals("ok")) {
		ok();
	    } else if (cmd.equals("cancel")) {
		cancel();
	    } else if (cmd.equals("select_language")) {
		setLanguage(languageBox_.getSelectedIndex());
	    } else if (cmd.equals("remove_word")) {
		// Index into ewords_, which is kept parallel to wordList_ by getWords; the blank row has
		// no entry.
		index = wordList_.getSelectedIndex();
		if (index >= 0 && index < ewords_.length) {
		    ew = ewords_[index];
		    // Type -1 marks the word for removal when passed to changeWord; the list is then
		    // reloaded.
		    ew.type = -1;
		    checker_.changeWord(ew);
		    getWords();
		}
	    }
	} catch (Exception ex) {
	    ex.printStackTrace();
	}
    }

    // Private constructors and methods =======================================

    private SpellChecker checker_;
    // Checker is used to list/remove words of a given language.

    private DictionaryManagerItem[] languages_;

    private JComboBox languageBox_;
    // The list of languages.

    private JList dictList_;
    // Display the user dictionaries. The resulting word list is filtered
    // according to the languageBox_ combo box.

    private JList wordList_;
    // List of words.

    private EditableWord[] ewords_;
    // The actual words listed within wordList_.
    
    void ok() {
	setVisible(false);
    }

    void cancel() {
	setVisible(false);
    }

    /**
     * Also fills the dictionary list for the chosen language and reloads its words; a negative
     * index does nothing past clearing the combo.
     */
    void setLanguage(int sel) {
	languageBox_.setSelectedIndex(sel);
	if (sel >= 0) {
	    try {
		checker_.setSelectedLanguage(languages_[sel].name);
		String[] values = checker_.listEditableDictionaries();
		dictList_.setListData(values);
		getWords();
	    } catch (Exception ex) {
		ex.printStackTrace();
	    }
	}
    }

    void getWords() {
	String dictionary;

	try {
	    // Find selected dictionary.
	    dictionary = (String) dictList_.getSelectedValue();
	    // The selected dictionary may be null when none is selected; when the checker refuses, the
	    // word list shows a single blank row that stands for no word.
	    boolean ok = checker_.manageEditableDictionary(dictionary, SpellChecker.SELECT);
	    if (ok) {
		ewords_ = checker_.getEditableWords();
		String[] eWordArray = new String[ewords_.length];
		for (int i = 0; i < ewords_.length; ++i) {
		    // Each row is the word followed by a message chosen by its type, e.g. key "ewtype1"
		    // formatted with the word's value.
		    eWordArray[i] =
			ewords_[i].word + " "
		        + lmsg("ewtype" + ewords_[i].type, ewords_[i].value);
		}
		wordList_.setListData(eWordArray);
	    }
	    else {
		String[] eWordArray = new String[1];
		eWordArray[0] = " ";
		ewords_ = new EditableWord[0];
		wordList_.setListData(eWordArray);
	    }
	} 
	catch (Exception e) {
	    e.printStackTrace();
	}
    }

    private static String lmsg(String name) {
	try {
	    return resources.getString(name);
	} catch (Exception e) {
	    // Missing bundle or key: show the key itself, e.g. "current_language" becomes "current
	    // language".
	    return name.replace('_', ' ');
	}
    }

    private static String lmsg(String name, Object arg) {
	String format = null;
	try {
	    format = resources.getString(name);
	} catch (Exception e) {
	    // Missing bundle or key: show the key itself.
	    return name;
	}

	return MessageFormat.format(format, arg);
    }
}
