package com.pelnovia.apps.md.view.gui;

import javax.swing.text.JTextComponent;

/**
 * An interface that AutoCompletion can use to get completions found. An implemented of this interface needs to:
 * 
 * a) findAutoCompletions - find completions based on the passed in text. b) getTextForObject - display the object returned by
 * findAutoCompletions using the passed in text.
 * 
 * 
 */
public interface AutoCompletable {

    /**
     * Find completions for the passed in text
     * 
     * @param textComponent the text field having the completion made. This may be null.
     * @param text the text matching objects returned should start with or contain
     * @return an array of objects found to match the text
     */
    public Object[] findAutoCompletions(JTextComponent textComponent, String text);

    /**
     * Get the autocompleted text for the object passed in. The returned text may contain the passed in text or not depending on
     * the object and implementation. The returned text will be used to popuplate the JTextComponent being auto populated as
     * the user writes, trying to guess what he means by this. For example, when type "ab" and the completion search matches on
     * Account full name, it may return an Account with full name "Assets:Account:Barclays. When the user types "Assets:Ac" and
     * the completion object returned is an Account, it may return "Assets:Account", completing the output.
     * 
     * @param textComponent the text field having the completion made. This may be null.
     * @param obj the object to use to auto complete
     * @return the String to use to poplate the JtextComponent
     */
    public String getTextForObject(JTextComponent textComponent, Object obj);

}
