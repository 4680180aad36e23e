/*
 * Implements a small four-function decimal calculator that draws itself into an offscreen image
 * and paints that image. Mouse and key listeners map input onto the same button indices. They pass
 * each index to buttonClicked, which updates the display string, the stored left operand, memory
 * and the pending operator. Each change is followed by render and repaint. setBounds must run
 * before rendering can work: it lays out the button rectangles and drops the buffer, so that
 * paintComponent recreates the buffer at the new size.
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
import java.math.BigDecimal;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * A simple calculator *component* which can be embedded into frames or dialogs.
 */
public class Calculator 
  extends JComponent
{
  /**
   * Offscreen copy of the whole component; null means it must be recreated at the current size on
   * the next paint.
   */
  private Image bufferImg = null;
    /**
     * Index into buttons of the button drawn as pressed, or -1 when none is.
     */
    private int pressedBtn = -1;
    private Rectangle[] buttons = null;
    /**
     * Y coordinate where the display strip ends and the button grid begins, set by calcButtons
     * from the font height.
     */
    private int fieldBottom = 0;
    /**
     * Text shown in the display, kept as a string so digits can be appended and later parsed with
     * new BigDecimal.
     */
    private String currentVal = "0";
    private int numCols = 4;
    /**
     * Grid labels in row-major order, numCols per row; a null entry leaves an empty, inert slot
     * that key lookup skips.
     */
    private String[] buttonLabels = new String[] {
      "M+","MR",null,"C",
      "7","8","9","X",
      "4","5","6","/",
      "1","2","3","+",
      ".","0","=","-",  
    };
    /**
     * Left operand saved when the first digit, point or MR of a new number is entered after an
     * operator.
     */
    private BigDecimal lastVal = null;
    private BigDecimal memoryVal = null;
    private String currentOperation = null;
    /**
     * True right after an operator key, so the next entry starts a new number instead of extending
     * the displayed result.
     */
    private boolean startingNewOperation = false;
    
    
    /** Creates a new instance of Calculator */
    public Calculator() {
        addMouseListener(new CalcMouseListener());
        addKeyListener(new CalcKeyListener());
    }
    
    /**
     * Returning true lets the component take keyboard focus, without which the key listener
     * receives no events.
     */
    public boolean isFocusTraversable() {
        return true;
    }
    
    private int getClickedButton(Point p) {
        if(buttons==null) return -1;
        for(int i=0; i<buttons.length; i++) {
            if(buttons[i].contains(p)) return i;        
        }
        return -1;
    }
    
    /**
     * Enter maps to "=" and "*" maps to "X", and the typed char is upper-cased before it is
     * compared with the labels.
     */
    private int getTypedButton(KeyEvent evt) {
      char ch = evt.getKeyChar();
      if(evt.getKeyCode()==KeyEvent.VK_ENTER) ch = '=';
      if(buttons==null) return -1;
      if(ch=='*') ch = 'X';
      String chs = String.valueOf(ch).toUpperCase();
      
      for(int i=0; i<buttons.length; i++) {
        if(buttonLabels[i]==null) continue;
        if(buttonLabels[i].equals(chs)) return i;        
      }
      return -1;
    }
    
    
    class CalcKeyListener implements KeyListener {
      public void keyPressed(KeyEvent evt) {
        int btn = getTypedButton(evt);
        if(btn<0) return;
        // The pressed look is drawn before buttonClicked changes the value, and the queued task
        // clears it and redraws with the new value.
        pressedBtn = btn;
        render();
        repaint();
        buttonClicked(btn);
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            pressedBtn = -1;
            try { Thread.sleep(100); } catch(Exception e) {}
            render();
            repaint();
          }
        });
      }
      
      public void keyReleased (KeyEvent evt) {
      }
    
      public void keyTyped(KeyEvent evt) {
      }
    }
    
    class CalcMouseListener extends MouseAdapter {
        /**
         * Only the button under the press is highlighted, and it is redrawn only when that index
         * changes.
         */
        public void mousePressed(MouseEvent e) {
            int oldPressedBtn = pressedBtn;
            pressedBtn = getClickedButton(e.getPoint());
            if(pressedBtn!=oldPressedBtn) {
                render();
                repaint();
            }
        }
        
        public void mouseReleased(MouseEvent e) {
            int clickedBtn = getClickedButton(e.getPoint());
            if(clickedBtn>=0) {
                // A click counts only when the press and the release land on the same button, so
                // dragging off a button cancels it.
                if(clickedBtn==pressedBtn) {
                    buttonClicked(pressedBtn);
                }
            }
            pressedBtn = -1;
            render();
            repaint();
        }
        
        public void mouseExited(MouseEvent e) {
            pressedBtn = -1;
            render();
            repaint();
        }
    }
    
    
    private void buttonClicked(int buttonNum) {
        // A null label is a blank grid cell, so clicks on it do nothing.
        String btn = buttonLabels[buttonNum];
        if(btn==null) return;
        btn = btn.toUpperCase();
        char btnc = btn.charAt(0);
        switch(btnc) {
            case 'C': 
                // Clear resets only the display and the pending operator; memory and the saved
                // left operand are kept.
                currentVal = "0";
                currentOperation = null;
                return;
            case '=':
                // "=" computes only when an operator is pending and a second number has been
                // started: 2 + 3 = sets lastVal to 2 and currentVal to "3", giving "5".
                if(currentOperation!=null && !startingNewOperation) {
                    currentVal = compute(lastVal, new BigDecimal(currentVal), currentOperation);
                }
                currentOperation = null;
                return;
            case 'M': {
                if(btn.equals("M+")) {
                    memoryVal = new BigDecimal(currentVal);
                }
                else if(btn.equals("MR")) {
                  // MR counts as entering a new number, so after an operator the displayed value
                  // becomes the left operand first.
                  if(startingNewOperation) {
                    lastVal = new BigDecimal(currentVal);
                    currentVal = "";
                    startingNewOperation = false;
                  }
                    if(memoryVal==null) currentVal = "0";
                    else currentVal = memoryVal.toString();
                }
                return;
            }
            case '.': {
                if(startingNewOperation) {
                  lastVal = new BigDecimal(currentVal);
                  currentVal = "0";
                  startingNewOperation = false;
                }
                // A second decimal point is ignored when the display already holds one.
                if(currentVal.indexOf('.')<0) {
                    currentVal = currentVal+'.';
                }
                return;
            }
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
              if(startingNewOperation) {
                lastVal = new BigDecimal(currentVal);
                currentVal = "";
                startingNewOperation = false;
              }
                // A leading zero is dropped before the digit is appended, so "0" followed by 7
                // shows "7", not "07".
                if(currentVal.startsWith("0")) currentVal = currentVal.substring(1);
                currentVal = currentVal+btn;                
                return;
            default: {
                // Operator keys chain: with 2 + 3 entered, pressing "-" first computes 5 and then
                // makes "-" the pending operator.
                if(currentOperation!=null && !startingNewOperation) {
                    currentVal = compute(lastVal, new BigDecimal(currentVal), currentOperation);
                }
                startingNewOperation = true;
                currentOperation = btn;
                return;
            }                
        }
    }
    
    private String compute(BigDecimal num1, BigDecimal num2, String op) {
        if(op.equals("X")) {
            return (num1.multiply(num2)).toString();
        }
        if(op.equals("/")) {
            // Scale 10 with HALF_UP, so 1/3 gives 0.3333333333; a zero divisor gives "0" and a
            // message on stderr.
            if(num2.signum()==0) {
                System.err.println("division by zero");
                return "0";
            }
            // Division rounds to ten decimal places with HALF_UP; the other three operations keep
            // BigDecimal's exact result.
            return ((num1.divide(num2, 10, BigDecimal.ROUND_HALF_UP))).toString();
        }
        if(op.equals("+")) {
            return (num1.add(num2)).toString();
        }
        if(op.equals("-")) {
            return (num1.subtract(num2)).toString();
        }
        System.err.println("unknown operation: "+op);
        return "0";
    }
    
    /**
     * The grid has labels/numCols rows, rounded up: 20 labels over 4 columns give 5 rows. With a
     * 130x180 size and a 15-pixel font height, fieldBottom is 20 and each cell is 32x32. Button 5
     * (row 1, column 1) then becomes (34, 54, 29, 29) after the 2-pixel offset and 3-pixel shrink.
     */
    private void calcButtons(Dimension sz) {
        FontMetrics fm = getFontMetrics(getFont());
        Rectangle[] btns = new Rectangle[buttonLabels.length];
        int numRows = btns.length/numCols;
        if(btns.length%numCols != 0) numRows++;
        
        int r=0;
        int c=0;
        fieldBottom = fm.getAscent() + fm.getDescent() + 5;
        // Cell sizes are clamped to at least 10 pixels, so a very small component still gets
        // drawable buttons.
        int bh = Math.max(10,(sz.height-fieldBottom)/numRows);
        int bw = Math.max(10,(sz.width/numCols));
        for(int i=0; i<btns.length; i++) {
            btns[i] = new Rectangle((c*bw)+2, fieldBottom+(r*bh)+2, bw-3, bh-3);
            c++;
            if(c==numCols) {
                r++;
                c=0;
            }
        }
        buttons = btns;
    }
    
    /** invalidate the buffer image since the size changed. 
     * Must be re-created by *paint* method
     */
    public void setBounds(int nx, int ny, int nw, int nh) {
        super.setBounds(nx, ny, nw, nh);
        bufferImg = null;
        // Button rectangles depend on the size, so they are recomputed on every bounds change
        // before the repaint.
        calcButtons(getSize());
        repaint();
    }
    
    
    public void paintComponent(Graphics g) {        
        if(bufferImg==null) {
            Dimension mySize = getSize();
            // createImage can return null while the component is not displayable, so the guard
            // below skips drawing in that case.
            bufferImg = createImage(mySize.width, mySize.height);
            render();
        }
        if(bufferImg!=null) {
            g.drawImage(bufferImg,0,0,null);
        }
    }
    
    private void render() {
        // Without a buffer there is nothing to draw into; paintComponent will render once it
        // creates one.
        if(bufferImg==null) return;
        Graphics bufferG = bufferImg.getGraphics();
        
        Dimension sz = getSize();
        bufferG.setColor(Color.darkGray);
        bufferG.fillRect(0,0,sz.width,sz.height);
        
        bufferG.setColor(Color.black);
        bufferG.fillRect(0,0,sz.width,fieldBottom);
        
        FontMetrics fm = bufferG.getFontMetrics();
        bufferG.setColor(Color.green);
        // The value is right-aligned in the display strip, with its baseline placed one descent
        // above fieldBottom.
        bufferG.drawString(currentVal, 
            sz.width-fm.stringWidth(currentVal), 
            fieldBottom-fm.getDescent());
        
        for(int b=0; b<buttons.length; b++) {
            // The pressed button gets a darker blue fill so the press shows while it is held.
            if(pressedBtn==b) {
                bufferG.setColor(Color.blue.darker());
            }
            else {
                bufferG.setColor(Color.blue);
            }
            bufferG.fillRect(buttons[b].x,buttons[b].y,buttons[b].width,buttons[b].height);
        }
        
        bufferG.setColor(Color.white);
        for(int b=0; b<buttons.length; b++) {
          if(buttonLabels[b]!=null) {
              // Each label is centred horizontally, and vertically by offsetting from the cell's
              // middle by half the font height.
              bufferG.drawString(String.valueOf(buttonLabels[b]), 
                  buttons[b].x + (buttons[b].width / 2) - (fm.stringWidth(buttonLabels[b])/2),
                  buttons[b].y + buttons[b].height - (buttons[b].height/2 - (fm.getAscent() + fm.getDescent())/2));
          }
        }
    }
    
    public Dimension getPreferredSize() {
        return new Dimension(130,180);
    }
    public Dimension getMinimumSize() {
        return new Dimension(130,200);
    }
}
