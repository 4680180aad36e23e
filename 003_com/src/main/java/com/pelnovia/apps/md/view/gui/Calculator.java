/*
 * Implements a four-function calculator component that draws its own display strip and button
 * grid. Mouse and keyboard input both end in buttonClicked. buttonClicked keeps the display as a
 * string, a left operand and pending operator, and a memory value, and does the arithmetic with
 * BigDecimal. Drawing goes through an offscreen image: setBounds drops the image and lays out the
 * button rectangles, paintComponent creates the image if needed and copies it to the screen, and
 * render redraws into it. After any state change the code calls render before repaint, because
 * paintComponent only copies the cached image.
 */
package com.pelnovia.apps.md.view.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

public class Calculator 
  extends JComponent
{
  /**
   * Stays null until the first paint after a resize; render does nothing while it is null.
   */
  private Image bufferImg = null;
  /**
   * Index of the highlighted button, or -1 for none.
   */
  private int pressedBtn = -1;
  /**
   * Laid out by calcButtons and index-aligned with buttonLabels; null until the component is first
   * sized.
   */
  private java.awt.Rectangle[] buttons = null;
  private int fieldBottom = 0;
  /**
   * Display text, parsed into a BigDecimal whenever an operand is needed.
   */
  private String currentVal = "0";
  private int numCols = 4;
  /**
   * Laid out row by row in numCols columns: 20 labels give 5 rows. A null label is a blank slot
   * that is neither drawn nor acted on.
   */
  private String[] buttonLabels = new String[] {"M+", "MR", null, "C",
                                                "7", "8", "9", "X",
                                                "4", "5", "6", "/",
                                                "1", "2", "3", "+",
                                                ".", "0", "=", "-"};
  private java.math.BigDecimal lastVal = null;
  private java.math.BigDecimal memoryVal = null;
  private String currentOperation = null;
  /**
   * Set by an operator key, so that the next digit, point or MR moves the display into lastVal and
   * starts a new number.
   */
  private boolean startingNewOperation = false;
  
  public Calculator() {
    addMouseListener(new CalcMouseListener());
    addKeyListener(new CalcKeyListener());
  }
  
  public boolean isFocusTraversable() { return true; }

  class CalcKeyListener implements KeyListener {
    CalcKeyListener() {}
    
    /**
     * Highlights the key's button and renders it, performs the click, then queues a task that
     * clears the highlight. That task renders again after a 100 ms pause on the event thread,
     * which also shows the new display value.
     */
    public void keyPressed(KeyEvent evt) {
      final int btn = getTypedButton(evt);
      if (btn<0) return;
      pressedBtn = btn;
      render();
      repaint();
      buttonClicked(btn);
      javax.swing.SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          pressedBtn = -1;
          try { Thread.sleep(100); } catch (Exception e) {}
          render();
          repaint();
        }
      });
    }
    
    public void keyReleased(KeyEvent evt) {
    }
    
    public void keyTyped(KeyEvent evt) {
    }
  }
  
  /**
   * Returns -1 before layout or for points in the gaps between the inset rectangles. A blank slot
   * still returns its index.
   */
  private int getClickedButton(Point p) {
    if (buttons==null) return -1;
    for(int i=0; i<buttons.length; i++) {
      if(buttons[i].contains(p)){
        return(i);
      }
    }
    return(-1);
  }
  
  /**
   * Enter counts as '=' and '*' as 'X', and letters are upper-cased so 'c' matches "C". Only
   * single-character labels can match, so M+ and MR have no key.
   */
  private int getTypedButton(KeyEvent evt) {
    char ch = evt.getKeyChar();
    if (evt.getKeyCode()==KeyEvent.VK_ENTER) ch = '=';
    if (buttons==null) return -1;
    if (ch=='*') ch = 'X';
    String chs = String.valueOf(ch).toUpperCase();
    for(int i=0; i<buttons.length; i++) {
      if(buttonLabels[i]!=null&&buttonLabels[i].equals(chs)){
        return(i);
      }
    }
    return(-1);
  }

  class CalcMouseListener
    extends MouseAdapter
  {
    public CalcMouseListener() { }
    
    /**
     * Repaints only when the button under the pointer differs from the one already highlighted.
     */
    public void mousePressed(MouseEvent e) {
      int oldPressedBtn = pressedBtn;
      pressedBtn = getClickedButton(e.getPoint());
      if (pressedBtn!=oldPressedBtn) {
        render();
        repaint();
      }
    }

    /**
     * Fires only when the release is over the same button as the press, so dragging off a button
     * cancels it.
     */
    public void mouseReleased(MouseEvent e) {
      int pressedBtn2 = getClickedButton(e.getPoint());
      if (pressedBtn2>=0&&pressedBtn2==pressedBtn) {
        buttonClicked(pressedBtn);
      }
      pressedBtn = -1;
      render();
      repaint();
    }
    
    @Override
    public void mouseExited(MouseEvent evt) {
      pressedBtn = -1;
      render();
      repaint();
    }
  }
  
  private void buttonClicked(int buttonNum) {
    String btn = buttonLabels[buttonNum];
    if (btn==null) return;
    btn = btn.toUpperCase();
    // Dispatches on the first character, so M+ and MR share the 'M' case.
    char btnc = btn.charAt(0);
    switch(btnc) {
      case '0':
      case '1':
      case '2':
      case '3':
      case '4':
      case '5':
      case '6':
      case '7':
      case '8':
      case '9':
        // The first digit after an operator saves the display as the left operand. For example,
        // after "2" and "+", pressing "3" sets lastVal to 2 and the display to "3".
        if (startingNewOperation) {
          lastVal = new java.math.BigDecimal(currentVal);
          currentVal = "";
          startingNewOperation = false;
        }
        // Drops one leading zero, so "0" followed by "5" becomes "5" rather than "05".
        if (currentVal.startsWith("0")) currentVal = currentVal.substring(1);
        currentVal = currentVal+ btn;
        break;
      case '.':
        if (startingNewOperation) {
          lastVal = new java.math.BigDecimal(currentVal);
          currentVal = "0";
          startingNewOperation = false;
        }
        // A second decimal point is ignored.
        if (currentVal.indexOf('.')<0) currentVal = currentVal+".";
        break;
      case '=':
        // Right after an operator there is no second operand yet, so '=' only clears the pending
        // operation.
        if (currentOperation!=null&&!startingNewOperation) {
          currentVal = compute(lastVal, new java.math.BigDecimal(currentVal), currentOperation);
        }
        currentOperation = null;
        break;
      case 'X': case '/': case '+': case '-':
        // Chains operations: "2", "+", "3", "+" computes 5 before storing the new operator. The
        // next digit then makes 5 the left operand, and "4", "=" gives 9. Two operators in a row
        // just replace the pending one.
        if (currentOperation!=null&&!startingNewOperation) {
          currentVal = compute(lastVal, new java.math.BigDecimal(currentVal), currentOperation);
        }
        startingNewOperation = true;
        currentOperation = btn;
        break;
      // Resets the display and pending operator; the memory and lastVal are left as they are.
      case 'C':
        currentVal = "0";
        currentOperation = null;
        break;
      case 'M':
        // Overwrites memory with the display value rather than adding to it.
        if (btn.equals("M+")) {
          memoryVal = new java.math.BigDecimal(currentVal);
        } else if (btn.equals("MR")) {
          // After an operator, MR saves the left operand the same way a digit does. With nothing
          // stored it shows "0".
          if (startingNewOperation) {
            lastVal = new java.math.BigDecimal(currentVal);
            currentVal = "";
            startingNewOperation = false;
          }
          if (memoryVal==null) {
            currentVal = "0";
          } else {
            currentVal = memoryVal.toString();
          }
        }
        break;
    }
  }
  
  /**
   * Multiplication, addition and subtraction are exact. Division of 1 by 3 gives "0.3333333333".
   */
  private String compute(java.math.BigDecimal num1, java.math.BigDecimal num2, String op) {
    if (op.equals("X")) {
      return num1.multiply(num2).toString();
    } else if (op.equals("/")) {
      // Division keeps 10 decimal places, rounding half up; a zero divisor gives "0" and a
      // message on stderr.
      if (num2.signum()==0) {
        System.err.println("division by zero");
        return "0";
      }
      return num1.divide(num2, 10 ,java.math.BigDecimal.ROUND_HALF_UP).toString();
    } else if (op.equals("+")) {
      return num1.add(num2).toString();
    } else if (op.equals("-")) {
      return(num1.subtract(num2).toString());
    } else {
      System.err.println("unknown operation: "+ op);
      return "0";
    }
  }

  /**
   * Rows are the label count divided by numCols, rounded up. The display strip is one font height
   * plus 5 pixels, and each cell gets an equal share of what remains, at least 10 pixels per side.
   * At 130x180 with ascent 12 and descent 3: fieldBottom is 20, cells are 32x32, and button 0 is
   * the 29x29 rectangle at (2,22).
   */
  private void calcButtons(Dimension sz) {
    FontMetrics fm = getFontMetrics(getFont());
    Rectangle[] btns = new Rectangle[buttonLabels.length];
    int numRows = btns.length/numCols;
    if(btns.length % numCols != 0) numRows++;
      
    int r=0, c=0;

    fieldBottom = fm.getAscent() + fm.getDescent() + 5;
    int bh = Math.max(10, (sz.height-fieldBottom)/numRows);
    int bw = Math.max(10, sz.width/numCols);
    for(int i=0; i<btns.length; i++){
      btns[i] = new Rectangle(c*bw+2,fieldBottom+r*bh+2, bw-3, bh-3);
      c++;
      if(c==numCols){
        r++;
        c=0;
      }
    }
    buttons = btns;
  }

  /**
   * Drops the old buffer so the next paint creates one of the new size, and lays out buttons
   * before render iterates over them.
   */
  public void setBounds(int nx, int ny, int nw, int nh){
    super.setBounds(nx,ny,nw,nh);
    bufferImg = null;
    calcButtons(getSize());
    repaint();
  }

  public void paintComponent(Graphics g){
    if(bufferImg==null){
      Dimension mySize = getSize();
      // createImage returns null while the component is not displayable; nothing is drawn then,
      // and the next paint tries again.
      bufferImg = createImage(mySize.width, mySize.height);
      render();
    }
    if(bufferImg!=null){
      g.drawImage(bufferImg,0,0,null);
    }
  }
  
  /**
   * Draws in order: grey background, black display strip, right-aligned green value, button faces
   * (darker for the pressed one), then centred white labels. Each label's baseline sits about half
   * the font height below the button's centre.
   */
  private void render(){
    if(bufferImg==null) return;
    
    Graphics bufferG = bufferImg.getGraphics();
    Dimension sz = getSize();
    
    bufferG.setColor(Color.darkGray);
    bufferG.fillRect(0,0,sz.width,sz.height);
    bufferG.setColor(Color.black);
    bufferG.fillRect(0,0,sz.width,fieldBottom);
    FontMetrics fm = bufferG.getFontMetrics();
    bufferG.setColor(Color.green);
    bufferG.drawString(currentVal, sz.width-fm.stringWidth(currentVal), fieldBottom-fm.getDescent());
    
    for(int b=0; b<buttons.length; b++){
      if(pressedBtn==b){
        bufferG.setColor(Color.blue.darker());
      } else {
        bufferG.setColor(Color.blue);
      }
      bufferG.fillRect(buttons[b].x,buttons[b].y,buttons[b].width,buttons[b].height);
    }
    bufferG.setColor(Color.white);
    for(int b=0; b<buttons.length; b++){
      if(buttonLabels[b]!=null){
        bufferG.drawString(String.valueOf(buttonLabels[b]),
                           buttons[b].x
                           +buttons[b].width/2
                           -fm.stringWidth(buttonLabels[b])/2,
                           buttons[b].y+buttons[b].height
                           -(buttons[b].height/2-
                             (fm.getAscent()+fm.getDescent())/2));
      }
    }
  }
    
  public Dimension getPreferredSize() { return new Dimension(130,180);  }
  
  public Dimension getMinimumSize(){ return new Dimension(130,200); }

}
