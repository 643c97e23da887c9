/*
 * Underlines misspelled words in a text component and keeps them current as the user edits. The
 * constructor registers as a document listener and stores itself as a client property so the
 * static get and stopChecking can find it later, then optionally checks the whole text. Each
 * insert or remove calls checkAround, which rechecks the elements the edit touched. checkElement
 * clears the highlights inside an element, runs the element's text through the SpellControl under
 * the stored language, adds one red jagged underline per reported word and restores the checker's
 * own language. The hilights list holds only the highlights added here, so lookups and erasing
 * leave other highlights alone.
 */
package com.obdelio.spellcheck.ui;

import com.obdelio.spellcheck.engine.SpellChecker;
import com.obdelio.spellcheck.engine.SpellException;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Element;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;
import javax.swing.text.Position;
import javax.swing.text.View;

// Display automatic spell checking directly on a JTextComponent.

public
class JTextAutoSpellCheck extends JTextSource implements DocumentListener
{
    // Public constructors and methods ========================================

    public
    JTextAutoSpellCheck(JTextComponent comp, SpellControl checker,
	String language, boolean checkAll)
	throws IOException, SpellException 
    {
	super(comp);

	this.checker = checker;
	selectLanguage = language;

	// Computed only once.
	underlinePainter = createUnderlinePainter();
	// Holds the Highlight handles returned by addHighlight, the only highlights this object ever
	// removes.
	hilights = new ArrayList();

	comp.getDocument().addDocumentListener(this);
	// Lets get(c) and stopChecking(c) recover this instance from the component alone.
	comp.putClientProperty(PROPERTY, this);

	if (checkAll) {
	    try {
		checkAll();
	    } catch (IOException | SpellException e) {
		// A failed first check leaves nothing registered.
		stopChecking();
		// Rethrown so the constructor fails after undoing its registration.
		throw e;
	    }
	}
    }

    protected Highlighter.HighlightPainter createUnderlinePainter()
    {
	return new UnderlinePainter();
    }

    public SpellControl getSpellControl() {
	return checker;
    }

    public String getSelectedLanguage() {
	return selectLanguage;
    }

    public
    void checkAll() throws IOException, SpellException
    {
	try {
	    for (int se = 0; ; ) {
		Element elem = checkableElement(se, true);
		if (elem == null) {
		    break;
		}
		checkElement(elem);
		// The next search starts one past this element's end offset; an element ending at 12 moves
		// it to 13. The loop ends when no further element is found.
		se = elem.getEndOffset() + 1;
	    }
	} catch (BadLocationException e) {
	    e.printStackTrace();
	}

    }

    public
    void stopChecking()
    {
	// Detaching first stops further edits from adding highlights while the old ones are erased.
	source.getDocument().removeDocumentListener(this);

	eraseHighlights();
	source.putClientProperty(PROPERTY, null);
    }

    public
    Highlighter.Highlight getHighlight(int offset)
    {
	// Searches newest first and treats both ends as inside, so an offset just after a word, equal
	// to its end offset, still finds that word's highlight.
	for (int i = hilights.size(); --i >= 0; ) {
	    Highlighter.Highlight hi = (Highlighter.Highlight) 
		hilights.get(i);
	    
	    if (offset >= hi.getStartOffset() && offset <= hi.getEndOffset()) {
		return hi;
	    }
	}

	return null;
    }

    public
    Highlighter.Highlight[] getHighlights()
    {
	Highlighter.Highlight[] rc = 
	    new Highlighter.Highlight[hilights.size()];
	hilights.toArray(rc);
	return rc;
    }

    public
    void eraseHighlights()
    {
	Highlighter hl = source.getHighlighter();

	// Walking backwards keeps the remaining indexes valid as entries are removed.
	for (int i = hilights.size(); --i >= 0; ) {
	    Highlighter.Highlight h = 
		(Highlighter.Highlight) hilights.get(i);
	    hl.removeHighlight(h);
	    hilights.remove(h);
	}
    }

    public static JTextAutoSpellCheck get(JTextComponent c)
    {
        return (JTextAutoSpellCheck)
            c.getClientProperty(PROPERTY);
    }

    public static void stopChecking(JTextComponent c)
    {
        JTextAutoSpellCheck sp = get(c);
        if (sp != null) {
            sp.stopChecking();
        }
    }

    // DocumentListener methods ===============================================

    public
    void insertUpdate(DocumentEvent e)
    {
	// While busy is set, edits are ignored and no recheck happens.
	if (busy) {
	    return;
	}

	// An insertion spans from its offset to its offset plus the inserted length, so every element
	// it touched is rechecked.
	checkAround(e.getOffset(), e.getOffset() + e.getLength());
    }
    

    public
    void removeUpdate(DocumentEvent e)
    {
	if (busy) {
	    return;
	}

	// Removed text is gone, so the range collapses to the single offset where it was.
	checkAround(e.getOffset(), e.getOffset());
    }
    

    public
    void changedUpdate(DocumentEvent e) 
    {
         // Style attribute changed.
    }

    // Protected constructors and methods =====================================

    protected SpellControl checker;
    // Checker is used to list exceptional spelling.

    protected String selectLanguage;
    // Language to be selected for the spell checker.

    protected Highlighter.HighlightPainter underlinePainter;
    protected ArrayList hilights;

    protected static final String PROPERTY =
        "com.obdelio.spellcheck.ui.JTextAutoSpellCheck";

    protected static class UnderlinePainter 
        extends DefaultHighlighter.DefaultHighlightPainter
    {
        public UnderlinePainter() {
            super(Color.red);
        }

        public
        Shape paintLayer(Graphics g, int offs0, int offs1,
	    Shape bounds, JTextComponent c, View view) 
	{
            g.setColor(getColor());
            try {
                // The shape covers the range's characters, and returning its bounds tells the
                // highlighter which area was painted; a bad offset paints nothing.
                Shape s = view.modelToView(offs0, Position.Bias.Forward,
                    offs1, Position.Bias.Backward, bounds);
                Rectangle r = (s instanceof Rectangle) ?
                    (Rectangle) s : s.getBounds();

		JTextAutoSpellCheck.drawJaggedLine(g, r);

                return r;

            } catch (BadLocationException e) {
                return null;
            }
        }
    }
    
    protected void checkAround(int curPos, int endPos)
    {
	try {
	    // Checks the elements from the edit's start to its end and, when different, the one found
	    // backwards from its start, so an edit at a boundary refreshes both sides.
	    Element curElem = checkableElement(curPos, true);
	    Element elem = checkableElement(curPos, false);
	    if (curElem != null) {
		checkElement(curElem);
	    }
	    // Follows on through later elements until one reaches endPos, so a paste spanning three
	    // elements rechecks all three.
	    for (Element next = curElem; next != null && next.getEndOffset() < endPos; ) {
		next = checkableElement(next.getEndOffset(), true);
		checkElement(next);
	    }
	    if (elem != null && elem != curElem)
	    {
		checkElement(elem);
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    protected void checkElement(Element elem)
        throws IOException, BadLocationException, SpellException
    {
	int elemStart = elem.getStartOffset();
	int elemEnd = elem.getEndOffset();

	Highlighter hilighter = source.getHighlighter();
	for (int i = hilights.size(); --i >= 0; ) {
	    Highlighter.Highlight h = 
		(Highlighter.Highlight) hilights.get(i);
	    // If a highlight is yet in the range of the element, delete it.
	    if (h.getStartOffset() >= elemStart &&
		h.getEndOffset() <= elemEnd) 
	    {
		hilighter.removeHighlight(h);
		hilights.remove(h);
	    }
	}

	// The element may end past the end of the document.
	int text_len = source.getDocument().getLength();
	// An element ending at 101 in a 100-character document is cut to 100; an empty range leaves
	// nothing to check.
	elemEnd = Math.min(elemEnd, text_len);
	if (elemStart >= elemEnd) {
	    return;
	}

	String text = source.getText(elemStart, elemEnd - elemStart);

	// Saved so the finally block can put the checker back to the language it had before.
	String selectLang = checker.getSelectedLanguage();
    	try {
    	    if (selectLanguage != null) {
    		checker.setSelectedLanguage(selectLanguage);
    	    }
	    checker.setInput(text);
	    while (true) {
		int rc = checker.checkNext();

		// Any code other than ERR_NONE means a word was reported at the checker's current
		// position.
		if (rc == SpellChecker.ERR_NONE) { // no more error
	    	    break;
    		}
		// The position is relative to the element's text, so a 4-letter word at position 5 in an
		// element starting at 40 is underlined from 45 to 49.
		int o1 = elemStart + checker.getPosition();
		int o2 =  o1 + checker.getWord().length();

		hilights.add(hilighter.addHighlight(o1, o2,
		    underlinePainter));
	    }
	} 
        finally
    	{
    	    checker.setSelectedLanguage(selectLang);
    	}
    }

    /**
     * Dashes 2 units long separated by 2-unit gaps.
     */
    private static final float[] PATTERN = { 2.0f, 2.0f };

    private static final BasicStroke STROKE1 =
	new BasicStroke(0.01f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER,
			    10.0f, PATTERN, 0.0f);

    private static final BasicStroke STROKE2 =
	new BasicStroke(0.01f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER,
			    10.0f, PATTERN, 2.0f);

    protected static void drawJaggedLine(Graphics g, Rectangle r)
    {
	int x0 = r.x;
	int x1 = x0 + r.width - 1;

	// Bottom pixel row of the word's rectangle.
	int y0 = r.y + r.height - 1;
        
	// Rectangles taller than 2 pixels get the two offset dashed rows; shorter ones get a single
	// solid line.
	if (r.height > 2) { // bold underline
	    Graphics2D g2 = (Graphics2D) g;

	    g2.setStroke(STROKE1);
	    g2.drawLine(x0, y0, x1, y0);

	    g2.setStroke(STROKE2);
	    g2.drawLine(x0, y0 - 1, x1, y0 - 1);
	} else { // normal underline
	    g.drawLine(x0, y0, x1, y0);
	}
    }
}
