/*
 * Builds a window whose text area is spell-checked as the user types, using the "en" language. A
 * right click on the area opens the checker's menu at the mouse position. The first button runs
 * the spell-check dialog over the whole area. The other two open the options dialog and the
 * dictionary editor on the spell control that JTextAutoSpellCheck.get(area) returns for the area.
 * The window is built on the Swing event thread, and closing it ends the program.
 */
import com.obdelio.spellcheck.ui.JSpellDialog;
import com.obdelio.spellcheck.ui.JSpellDictEdit;
import com.obdelio.spellcheck.ui.JSpellOptions;
import com.obdelio.spellcheck.ui.JTextAutoSpellCheck;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
* Example: a text area checked as you type, with a spell-check dialog, the
* options dialog and the dictionary editor. Run it from a folder holding
* en.cdi:
*   java -cp target/classes examples/SpellCheckExample.java
*/
public class SpellCheckExample
{
    public static void main(String[] args)
    {
        // Swing components must be created and shown on the event dispatch thread, so the window
        // is built there rather than on the main thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                show();
            }
        });
    }

    static void show()
    {
        // Final so that the anonymous listeners below can use the frame and the area.
        final JFrame frame = new JFrame("Spell-check example");
        // The sample text holds misspelt and repeated words, so there is something to flag at
        // once; the area is 10 rows by 50 columns.
        final JTextArea area = new JTextArea(
            "Thiss is a tset of the the speling checker.\nIt underlines misspelt wrods as you type.",
            10, 50);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);

        frame.getContentPane().add(new JScrollPane(area), BorderLayout.CENTER);
        JSpellDialog.enableAutoCheck(area, "en");

        // Right click (the popup trigger) on an underlined word: suggestions and more.
        area.addMouseListener(new MouseAdapter() {
            // Platforms differ on whether press or release is the popup trigger, so both go to
            // popup, and isPopupTrigger lets only the right one through.
            public void mousePressed(MouseEvent e) { popup(e); }
            public void mouseReleased(MouseEvent e) { popup(e); }
            void popup(MouseEvent e) {
                if (e.isPopupTrigger())
                    JSpellDialog.showAutoCheckMenu(area, e.getX(), e.getY());
            }
        });

        JPanel buttons = new JPanel();
        JButton button = new JButton("Check spelling...");
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JSpellDialog.check(area, "en");
            }
        });
        buttons.add(button);

        // The button variable is reused; each listener already added stays with its own button.
        button = new JButton("Options...");
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                new JSpellOptions(frame,
                    JTextAutoSpellCheck.get(area).getSpellControl()).setVisible(true);
            }
        });
        buttons.add(button);

        button = new JButton("Dictionaries...");
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                new JSpellDictEdit(frame,
                    JTextAutoSpellCheck.get(area).getSpellControl()).setVisible(true);
            }
        });
        buttons.add(button);
        frame.getContentPane().add(buttons, BorderLayout.SOUTH);

        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // Sizes the window to its parts' preferred sizes, which here come from the area's rows and
        // columns.
        frame.pack();
        frame.setVisible(true);
    }
}
