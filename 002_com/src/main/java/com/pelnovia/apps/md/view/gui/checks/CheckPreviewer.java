/*
 * Shows a check layout by drawing the renderer's checks for a sample transaction into an
 * off-screen image the size of the component, then copying that image on each paint. The image is
 * dropped when the bounds change and is rebuilt lazily by render.
 */
package com.pelnovia.apps.md.view.gui.checks;

import com.zaltaria.pelnovia.model.ParentTxn;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JComponent;

public class CheckPreviewer
             extends JComponent {

  private PelnoviaGUI mdGUI;
  protected UserPreferences prefs;
  private Image bufImg = null;
  private CheckRenderer renderer;
  private ParentTxn fakeTxn = null;

public CheckPreviewer(PelnoviaGUI mdGUI) {
  this.mdGUI = mdGUI;
  this.fakeTxn = CheckRenderer.getFakeTransaction(mdGUI);
  setPreferredSize(new Dimension(200,300));
  setMinimumSize(new Dimension(200,300));
}

public CheckRenderer getCheckRenderer() {
  return renderer;
}

public void setCheckRenderer(CheckRenderer renderer) {
  if(renderer==null) return;
  this.renderer = renderer;
  render();
}

public void setBounds(int x, int y, int w, int h) {
  super.setBounds(x,y,w,h);
  // The old buffer has the old size, so it is discarded and render creates one at the new size.
  bufImg = null;
  render();
}

public void paintComponent(Graphics g) {
  if(bufImg==null && renderer!=null) render();
  if(bufImg!=null) {
    g.drawImage(bufImg,0,0,null);
  }
}

public void render() {
  Dimension size = getSize();
  if(bufImg==null) {
    // Before layout the size is zero, so nothing is drawn and paintComponent tries again later;
    // createImage also returns null while the component is not displayable.
    if(size==null || size.width<=0 || size.height<=0) return;
    bufImg = createImage(size.width,size.height);
    if(bufImg==null) return;
  }

  Graphics g = bufImg.getGraphics();
  g.setColor(Color.white);
  g.fillRect(0,0,size.width,size.height);

  if(renderer==null) return;
  int cpp = renderer.getMaxChecksPerPage();
  
  // Each check slot on the page is drawn with the same sample transaction, in preview mode.
  for(int i=0; i<cpp; i++) {
    renderer.printCheck(g,fakeTxn,size,i,true,true);
  }
}

} // class CheckPreviewer
