package com.obdelio.spellcheck.ui;

/**
* A text that can be spell-checked by a SpellControl: its content, a
* selection, and a way to replace a part of it. Positions are offsets in
* the whole text.
*/
public interface TextSource
{
    /**
    * Returns the whole text.
    */
    String getText();

    /**
    * Returns the offset of the start of the selection.
    */
    int getSelectionStart();

    /**
    * Returns the offset just past the end of the selection; the check
    * resumes there.
    */
    int getSelectionEnd();

    /**
    * Selects the text from start to end (exclusive).
    */
    void select(int start, int end);

    /**
    * Replaces len characters at pos by text, and selects the new text.
    */
    void replace(int pos, int len, String text);
}
