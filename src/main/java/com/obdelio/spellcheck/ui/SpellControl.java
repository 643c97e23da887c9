package com.obdelio.spellcheck.ui;

import com.obdelio.spellcheck.engine.SpellChecker;
import com.obdelio.spellcheck.engine.SpellException;

import java.io.IOException;

/**
* A SpellChecker that checks a TextSource, one error at a time.
*/
public class SpellControl
    extends SpellChecker
{
    /**
    * Constructor.
    *
    * @param dictionaryPath the folders holding the dictionaries.
    *
    * @exception IOException An I/O error has occurred.
    */
    public SpellControl(String dictionaryPath)
        throws IOException
    {
        super(dictionaryPath);
    }

    /**
    * Checks the text of source from the end of its selection up to the
    * next error; the failing word is then selected in source.
    *
    * @return the error code (see SpellChecker.ERR_*), 0 at the end of the
    * text.
    */
    public int check(TextSource source)
        throws SpellException
    {
        // The text is read again on every call, so edits made between calls are seen.
        setInput(source.getText());
        // Starting at the selection end skips the word just selected or replaced.
        wCursor_ = source.getSelectionEnd();

        int result = checkNext();
        // At the end of the text the selection is left unchanged.
        if (result != ERR_NONE)
            source.select(getPosition(), getPosition() + getWord().length());

        return result;
    }

    /**
    * Returns the word of the last failure reported by check().
    */
    public String failingWord()
    {
        return getWord();
    }
}
