package com.pelnovia.awt;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A read-only, word-wrapped text block in the label font that sizes itself to its text.
 */
public class JTextPanel
  extends JPanel
{
  private ResizingTextArea textArea;
  
  public JTextPanel(String text)
  {
    super(new GridBagLayout());
    setOpaque(false);
    
    textArea = new ResizingTextArea();
    textArea.setBorder(null);
    textArea.setOpaque(false);
    textArea.setLineWrap(true);
    textArea.setWrapStyleWord(true);
    // The font is taken from a fresh JLabel, so the text matches ordinary labels.
    textArea.setFont(new JLabel(" ").getFont());
    textArea.setEditable(false);
    textArea.setTabSize(3);
    setRequestFocusEnabled(false);
    
    add(textArea, AwtUtil.getConstraints(0, 0, 1.0F, 1.0F, 1, 1, true, true));
    setText(text);
  }
  
  public void setAlignmentX(float alignmentX)
  {
    textArea.setAlignmentX(alignmentX);
  }
  
  /**
   * Minimum size equals preferred size, so a layout cannot shrink the panel below the wrapped
   * text.
   */
  public Dimension getMinimumSize()
  {
    return textArea.getPreferredSize();
  }
  
  public Dimension getPreferredSize()
  {
    return textArea.getPreferredSize();
  }
  
  public void setBackground(Color bg)
  {
    super.setBackground(bg);
    // These setters can run inside the superclass constructor, before textArea is assigned.
    if (textArea != null) {
      textArea.setBackground(bg);
    }
  }
  
  public void setForeground(Color fg)
  {
    super.setForeground(fg);
    if (textArea != null) {
      textArea.setForeground(fg);
    }
  }
  
  public void setToolTipText(String text)
  {
    super.setToolTipText(text);
    if (textArea != null) {
      textArea.setToolTipText(text);
    }
  }
  
  public void setText(String text)
  {
    textArea.setText(text);
    // Moves the caret back to the start of the new text.
    textArea.setCaretPosition(0);
    validate();
    // The parent is validated too, because this panel's size follows the text.
    Container c = getParent();
    if (c != null) {
      c.validate();
    }
  }
}
