/*
 * Builds a modal dialog that shows the checker's current options as ten check boxes and a
 * three-level suggestion combo box. It writes them all back to the checker only when OK is
 * pressed, while Cancel just hides the dialog and leaves the checker unchanged. The grid has two
 * columns of five boxes, then a row for the suggestion label and combo box, then a right-aligned
 * OK/Cancel panel spanning both columns. Labels come from a resource bundle named after the class,
 * with the key itself as the fallback text.
 */
package com.obdelio.spellcheck.ui;

import com.obdelio.spellcheck.engine.DictionaryManagerItem;
import com.obdelio.spellcheck.engine.SpellChecker;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public
class JSpellOptions extends JDialog implements ActionListener
{
    // Public constructors and methods ========================================

    public JSpellOptions(JFrame parent, SpellChecker checker) {
	// The second argument makes the dialog modal, so showing it blocks the caller until ok() or
	// cancel() hides it.
	super(parent, true);
	setTitle(lmsg("option_dialog"));
	checker_ = checker;
	Container panel = getContentPane();
	panel.setLayout(new GridBagLayout());
	GridBagConstraints layout = new GridBagConstraints();

	// We want a strict matrix of options with white space between

	layout.insets = new Insets(3,8,3,8);	
	layout.anchor = GridBagConstraints.WEST;

	// Add the left options

	layout.gridy = 0;
	layout.gridx = 0;

	// Each box starts from the checker's current value, so the dialog opens showing the settings
	// last applied.
	ignoreCase_ = new JCheckBox(lmsg("Ignore_case"),
				    checker.getIgnoreCase());
	panel.add(ignoreCase_, layout);
	layout.gridy++;

	ignoreMixedCase_ = new JCheckBox(lmsg("Ignore_mixed_case_words"),
					 checker.getIgnoreMixedCase());
	panel.add(ignoreMixedCase_, layout);
	layout.gridy++;

	ignoreDigits_ = new JCheckBox(lmsg("Ignore_words_with_digits"),
				      checker.getIgnoreDigits());
	panel.add(ignoreDigits_, layout);
	layout.gridy++;

	ignoreDuplicates_ = new JCheckBox(lmsg("Ignore_duplicates"),
					  checker.getIgnoreDuplicates());
	panel.add(ignoreDuplicates_, layout);
	layout.gridy++;

	ignoreURL_ = new JCheckBox(lmsg("Ignore_URL"),
				   checker.getIgnoreURL());
	panel.add(ignoreURL_, layout);
	layout.gridy++;

	// Row just below the left column, here 5 after five boxes, kept so the rows below clear both
	// columns.
	int savy = layout.gridy;

	// Add the right options

	layout.gridy = 0;
	// The right column restarts at row 0 in grid column 1, beside the left column.
	layout.gridx++;

	checkPunctuation_ = new JCheckBox(lmsg("Check_punctuation"),
					   checker.getCheckPunctuation());
	panel.add(checkPunctuation_, layout);
	layout.gridy++;

	autoReplace_ = new JCheckBox(lmsg("Enable_auto_replace"),
				     checker.getAutoReplace());
	panel.add(autoReplace_, layout);
	layout.gridy++;

	allowCompound_ = new JCheckBox(lmsg("Allow_compound_words"),
				       checker.getAllowCompound());
	panel.add(allowCompound_, layout);
	layout.gridy++;

	allowPrefixes_ = new JCheckBox(lmsg("Allow_general_prefixes"),
				       checker.getAllowPrefixes());
	panel.add(allowPrefixes_, layout);
	layout.gridy++;

	allowFileExtensions_ = new JCheckBox(lmsg("Allow_file_extensions"),
					     checker.getAllowFileExtensions());
	
	panel.add(allowFileExtensions_, layout);
	layout.gridy++;

	// Add the Suggestion Force option in a drop down

	layout.gridy = Math.max(layout.gridy, savy);
	// Both columns hold five boxes, so the suggestion row lands on row 5 either way; the max keeps
	// it below the taller column if one grows.
	savy = layout.gridy;

	JLabel lb = new JLabel(lmsg("suggestion_force"));

	layout.gridx = 0;
	layout.gridy = savy;
	// Reserves the following row for the button panel.
	savy++;
	layout.fill = GridBagConstraints.NONE;
	layout.anchor = GridBagConstraints.EAST;
	panel.add(lb, layout);
	
	String[] suggs = {
	    lmsg("Less_suggestions"),
	    lmsg("Normal_suggestions"),
	    lmsg("More_suggestions")
	};
	suggestForce_ = new JComboBox(suggs);
	// Suggestion forces 2 to 4 map to indexes 0 to 2, so force 3 selects index 1, the Normal
	// entry; ok() adds the 2 back.
	suggestForce_.setSelectedIndex(checker.getSuggestionForce() - 2);
	layout.anchor = GridBagConstraints.WEST;
	layout.gridx++;
	panel.add(suggestForce_, layout);

	// Add the OK and Cancel buttons at the end.

	JPanel bPanel = new JPanel(new GridLayout(1, 2, 16, 0));
	// Spanning two columns with an EAST anchor right-aligns the buttons under the whole option
	// grid.
	layout.gridwidth = 2;
	layout.gridy = savy;
	layout.insets = new Insets(15,0,8,8);
	layout.anchor = GridBagConstraints.EAST;
	panel.add(bPanel, layout);

	JButton button = new JButton(lmsg("OK"));
	button.setActionCommand("ok");
	button.addActionListener(this);
	bPanel.add(button);
	// Pressing Enter in the dialog triggers OK.
	getRootPane().setDefaultButton(button);

	button = new JButton(lmsg("Cancel"));
	button.setActionCommand("cancel");
	button.addActionListener(this);
	bPanel.add(button);

	pack();
    }

    public void actionPerformed(ActionEvent e) {
	String cmd = e.getActionCommand();

	// Commands match the strings set on the two buttons; any other command is ignored.
	if (cmd.equals("ok")) {
	    ok();
	} else if (cmd.equals("cancel")) {
	    cancel();
	}	
    }

    // Private constructors and methods =======================================
    
    private SpellChecker checker_;

    private DictionaryManagerItem[] languages_;
    // List of available languages.

    private JCheckBox ignoreCase_,
		      ignoreMixedCase_,
                      ignoreDigits_,
                      ignoreDuplicates_,
		      ignoreURL_,
                      checkPunctuation_,
		      autoReplace_,
		      allowCompound_,
                      allowPrefixes_,
		      allowFileExtensions_;

    private JComboBox suggestForce_;
    // List of filter levels.

    private JComboBox language_;
    // List of languages.

    void ok() {
	// Nothing reaches the checker until this point, so every option is copied back here in one
	// pass.
	checker_.setIgnoreCase(ignoreCase_.isSelected());
	checker_.setIgnoreMixedCase(ignoreMixedCase_.isSelected());
	checker_.setIgnoreDigits(ignoreDigits_.isSelected());
	checker_.setIgnoreDuplicates(ignoreDuplicates_.isSelected());
	checker_.setIgnoreURL(ignoreURL_.isSelected());
	checker_.setCheckPunctuation(checkPunctuation_.isSelected());
	checker_.setAutoReplace(autoReplace_.isSelected());
	checker_.setAllowCompound(allowCompound_.isSelected());
	checker_.setAllowPrefixes(allowPrefixes_.isSelected());
	checker_.setAllowFileExtensions(allowFileExtensions_.isSelected());
	
	// Inverse of the constructor's mapping: index 1 gives level 3.
	int level = suggestForce_.getSelectedIndex() + 2;
	checker_.setSuggestionForce(level);

	setVisible(false);
    }

    void cancel() {
	setVisible(false);
    }

    /**
     * Stays null when the bundle cannot be found; lmsg then uses its fallback.
     */
    private static ResourceBundle resources = null;

    static {
	try {
	    resources = ResourceBundle.getBundle(JSpellOptions.class.getName());
	} catch (MissingResourceException e) {
	    // The default value of resources is null.
	}
    }

    /**
     * A null bundle or a missing key both land in the catch, so the key is shown with underscores
     * as spaces, e.g. "Ignore_case" becomes "Ignore case".
     */
    static String lmsg(String name) {
	try {
	    return resources.getString(name);
	} catch (Exception e) {
	    return name.replace('_', ' ');
	}
    }
}
