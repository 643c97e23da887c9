package com.obdelio.spellcheck.ui;

import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;

/**
* A TextSource over the Document of a JTextComponent. Offsets are
* Document offsets.
*/
public class JTextSource
    implements TextSource
{
    /**
    * The text component; never null.
    */
    protected JTextComponent source;

    /**
    * True while the text is being changed by the program rather than by
    * the user; a subclass listening to the Document ignores those edits.
    */
    protected boolean busy = false;

    /**
    * Constructor.
    *
    * @param source the text component; must not be null.
    */
    public JTextSource(JTextComponent source)
    {
        // Rejected here so that no other method has to test for null.
        if (source == null)
            throw new IllegalArgumentException("null Text Component");

        this.source = source;
    }

    public JTextComponent getTextComponent()
    {
        return source;
    }

    /**
    * Returns the whole text of the Document (lines end with '\n', so the
    * offsets are those of the Document).
    */
    public String getText()
    {
        Document document = source.getDocument();
        try {
            return document.getText(0, document.getLength());
        }
        catch (BadLocationException e) { // Can't happen
            // The range 0 to getLength() is always inside the document.
            return "";
        }
    }

    public int getSelectionStart()
    {
        return source.getSelectionStart();
    }

    public int getSelectionEnd()
    {
        return source.getSelectionEnd();
    }

    /**
    * Selects the text and keeps the selection visible even when the
    * component does not have the focus (e.g. while a dialog has it).
    */
    public void select(int start, int end)
    {
        source.select(start, end);
        // A component without a UI may have no caret. A visible selection keeps the highlight
        // while another window has the focus.
        if (source.getCaret() != null)
            source.getCaret().setSelectionVisible(true);
    }

    /**
    * Replaces len characters at pos by text, then selects the new text.
    */
    public void replace(int pos, int len, String text)
    {
        Document document = source.getDocument();
        try {
            // The text is removed before the insert, so pos stays the start of the new text. A
            // zero length or an empty text skips its call.
            if (len > 0)
                document.remove(pos, len);
            if (text != null && text.length() > 0)
                document.insertString(pos, text, null);
        }
        catch (BadLocationException e) {
            // TextSource.replace() declares no checked exception.
            throw new IllegalArgumentException("bad location: " + pos);
        }

        // The check resumes at the end of this selection.
        select(pos, pos + (text == null ? 0 : text.length()));
    }

    /**
    * Returns the paragraph element holding offset or, when forward is
    * false, the one holding offset - 1; null when that offset is outside
    * the document.
    */
    protected Element checkableElement(int offset, boolean forward)
        throws BadLocationException
    {
        Document document = source.getDocument();

        // Backward looks at the character before offset, so offset 0 backward gives -1 and null.
        if (!forward)
            --offset;
        // offset == getLength() is accepted, since Swing elements reach one past the last
        // character.
        if (offset < 0 || offset > document.getLength())
            return null;

        if (document instanceof AbstractDocument)
            return ((AbstractDocument) document).getParagraphElement(offset);

        // For other Documents, the children of the default root are used.
        Element root = document.getDefaultRootElement();
        return root.getElement(root.getElementIndex(offset));
    }
}
