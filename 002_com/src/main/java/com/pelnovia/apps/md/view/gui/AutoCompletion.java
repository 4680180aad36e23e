package com.pelnovia.apps.md.view.gui;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

/**
 * Text auto complete for any text component. This is called to return any objects matching, and what text would be used to
 * autofill depending on what text is passed in.
 * 
 * 
 */
public class AutoCompletion implements DocumentListener {

    private AutoCompletable completable;
    private JTextComponent completionField;
    private CompletionUpdater updater;

    /**
     * matchIdx is only ever set to 0, so the first match returned is always the one used.
     */
    private Object[] matches = null;
    private int matchIdx = 0;
    private boolean foundMatch = false;
    private char tokenDelimiter = 0;
    private Object currentMatch = null;

    /**
     * Constructor for the object that performs the auto completion.
     * 
     * @param completable an AutoCompletable that may be used to calculate Autocompletions
     * @param completionField the JTextComponent being used
     */
    public AutoCompletion(AutoCompletable completable, final JTextComponent completionField) {
        this.completable = completable;
        this.completionField = completionField;
        updater = new CompletionUpdater();

        // create a document listener to perform completion work
        this.completionField.getDocument().addDocumentListener(this);

        // typing the token delimiter over a completed selection accepts it and moves to the end of the selection
        this.completionField.addKeyListener(new KeyListener() {
            public void keyTyped(KeyEvent e) {
            }

            public void keyPressed(KeyEvent e) {
                // A delimiter of 0 turns token handling off.
                if(tokenDelimiter != 0) {
                    if(e.getKeyChar() == tokenDelimiter) {
                        int selEnd = completionField.getSelectionEnd();
                        int selStart = completionField.getSelectionStart();
                        // This acts only when a non-empty selection, the completed tail, exists.
                        // The key is consumed and the caret collapsed to the selection's end,
                        // keeping the completed text.
                        if(selEnd >= 0 && selStart >= 0 && selEnd != selStart) {
                            e.consume();
                            completionField.setSelectionStart(selEnd);
                            completionField.setSelectionEnd(selEnd);
                        }
                    }
                }
            }

            public void keyReleased(KeyEvent e) {
            }
        });

    }

    public boolean completionWasSuccessful() {
        return foundMatch;
    }

    /**
     * If a successful match was made, return the object that was matched.
     * 
     * @return the object which was matched
     */
    public Object getMatch() {
        // Returns null once any later edit has reset foundMatch.
        return foundMatch ? currentMatch : null;
    }

    /**
     * When typing text with tokens, set the delimiter. For example, typing "Assets:Check" with completion turned off after the
     * ':', and turned on after the ':' again, setting the delimiter to ':' would complete the following: "Assets:" = "" | "A" =
     * "Assets" | "Assets:A" = "Assets:" | "Assets:Che" = "Assets:Checking"
     * 
     * @param newTokenDelimiter the character token delimiter to set in the completor to enable that functionality
     */
    public void setTokenDelimiter(char newTokenDelimiter) {
        this.tokenDelimiter = newTokenDelimiter;
    }

    /**
     * Called when text is inserted; performs the autocompletion of the current token.
     * 
     * When the user types the equivalent of the object toString, then the text component is filled out with the delta.
     * 
     * Returns are made immediately when NOT sure that autocompletion is waranted and extra caution is taken to ensure no
     * exceptions are thrown to cause endless looping.
     * 
     */
    public void insertUpdate(DocumentEvent e) {
        // Every insert clears the previous match. It is set again only when a new completion is
        // made.
        foundMatch = false;
        currentMatch = null;

        Document doc = e.getDocument();

        int offset = e.getOffset(); // the insert offset in the text for the character typed
        int len = e.getLength(); // the length inserted

        try {
            // only complete a single typed character at the end of the text or just before a token delimiter
            if(len != 1 || offset != (doc.getLength() - 1) && doc.getText(offset + 1, 1).charAt(0) != tokenDelimiter) {
                return;
            }

            String allText = doc.getText(0, doc.getLength());

            int insertPoint = offset + len;
            String matchString = allText.substring(0, insertPoint); // to add after the insert point, usually just the last char typed
            String suffixString = allText.substring(insertPoint); // the current suffix remaing in the tet if we do modify at an offset
            String prefixString = "";

            if(tokenDelimiter != 0) {
                // With ':' as delimiter and "Assets:Che" typed, the index is 6, the prefix is
                // "Assets:", and "Che" is matched.
                int preTokenIdx = allText.lastIndexOf(tokenDelimiter, insertPoint - 1);
                if(preTokenIdx >= 0) {
                    prefixString = allText.substring(0, preTokenIdx + 1);
                    matchString = allText.substring(preTokenIdx + 1);
                }

                // now, also handle extra tokens after the currenmt token
                int postTokenIdx = matchString.indexOf(tokenDelimiter);
                if(postTokenIdx >= 0) {
                    suffixString = matchString.substring(postTokenIdx);
                    matchString = matchString.substring(0, postTokenIdx);
                }

                // only match on last token. don't perform when last char of matchString is token
                if(matchString.length() > 0) {
                    char lastMatchStringChar = matchString.charAt(matchString.length() - 1);
                    if(lastMatchStringChar == tokenDelimiter) {
                        return;
                    }
                }

            }

            String whitespacePrefix = "";
            // Leading whitespace is not sent to the matcher. It is put back in front of the
            // completion.
            while(matchString.length() > 0 && Character.isWhitespace(matchString.charAt(0))) {
                whitespacePrefix += matchString.charAt(0);
                matchString = matchString.substring(1);
            }

            if(matchString.length() > 0) {
                // get matches for the string that has been typed so far
                matchIdx = 0; // start at the top of the list
                matches = completable.findAutoCompletions(completionField, matchString); // matching objects
                if(matches != null && matches.length > 0) { // do we have any matches?
                    /*
                     * Found a match so use the currently selected option to do the autocompletion.
                     */
                    // use this object's String/name value as the completion text
                    String completionText = completable.getTextForObject(completionField, matches[matchIdx]);
                    // The user's typed characters are kept, and only the rest of the completion is
                    // appended. A completion shorter than matchString throws here and is caught
                    // below, leaving the text unchanged.
                    completionText = matchString + completionText.substring(matchString.length());

                    // now, add back the leading prefix whitespace
                    completionText = whitespacePrefix + completionText;
                    // put back old prefix and append suffix if there is more than one token in the mix
                    String newText = prefixString + completionText + suffixString;
                    foundMatch = true;
                    currentMatch = matches[matchIdx];
                    // The caret goes just past the typed characters: "Assets:" (7) + "" + "Che"
                    // (3) = 10. The change is deferred because a Swing document cannot be modified
                    // from inside its own listener notification.
                    updater.setNewText(newText, prefixString.length() + matchString.length() + whitespacePrefix.length(),
                        currentMatch);
                }
            }
        } catch(Exception ex) {
            // Exceptions are logged and swallowed so they never propagate out of the document
            // listener.
            System.err.println("Exception during autocompletion: " + ex);
            ex.printStackTrace(System.err);
        }

    }

    /**
     * Another part of the DocumentListener interface.
     */
    public void changedUpdate(DocumentEvent e) {
        foundMatch = false;
        currentMatch = null;
    }

    /**
     * Another part of the DocumentListener interface.
     */
    public void removeUpdate(DocumentEvent e) {
        foundMatch = false;
        currentMatch = null;
    }

    /**
     * Helper class for replacing text and moving the caret
     */
    private class CompletionUpdater implements Runnable {

        Object newObject = null;
        String newText = null;
        int caretPos = -1;

        public void run() {
            synchronized(this) {
                if(newText == null || caretPos < 0) { // read thread-safe values
                    return;
                }
                // setText runs only when the text differs, to avoid firing further document
                // events.
                boolean isDifferent = !completionField.getText().equals(newText);
                if(isDifferent) {
                    completionField.setText(newText);
                }
                int selectionEnd = newText.length();
                // The selection stops at the next delimiter after the caret, so later tokens stay
                // unselected.
                if(tokenDelimiter != 0) {
                    // do we have a token?
                    int tokenDelimIdx = newText.indexOf(tokenDelimiter, caretPos + 1);
                    if(tokenDelimIdx >= 0) {
                        selectionEnd = tokenDelimIdx;
                    }
                }
                completionField.select(caretPos, selectionEnd); // leave the caret just past the last manually typed character
                if(isDifferent) {
                    completionField.repaint();
                }
                // setText fires removeUpdate and insertUpdate, which clear the match, so it is
                // restored here.
                foundMatch = true;
                currentMatch = newObject;
            }
        }

        /**
         * Synchronized with run, so a queued run reads all three values together. A newer call
         * overwrites values not yet applied.
         */
        synchronized void setNewText(String newText, int caretPos, Object newMatch) {
            this.newText = newText;
            this.caretPos = caretPos;
            this.newObject = newMatch;
            SwingUtilities.invokeLater(this);
        }

    }

}
