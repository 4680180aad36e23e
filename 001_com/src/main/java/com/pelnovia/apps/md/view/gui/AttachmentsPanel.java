/*
 * Shows a transaction's attachments as a vertical column of preview buttons, each with a delete
 * button layered on top of it. setTransaction rebuilds the column from the transaction's
 * attachment keys, and refresh repeats this for the current transaction. Each preview button
 * starts with a generic glyph while its own thread builds a thumbnail, and the icon is swapped on
 * the Swing event thread. Clicking a preview copies the stored file into a tmp folder and opens it
 * with the desktop's default application. Delete clicks and open clicks are both reported to the
 * AttachmentHolder, if there is one.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.util.StringUtils;
import com.pelnovia.awt.GridC;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/** Panel that shows attachments associated with a transaction. */
public class AttachmentsPanel
    extends JPanel
{
  /**
   * Target size for generated previews; its width also sets the tile size in setTransaction.
   */
  private static final Dimension DEFAULT_THUMBNAIL_SIZE = new Dimension(120, 120);

  private final AttachmentHolder attachmentHolder;
  private final JPanel mainPanel;
  private PelnoviaGUI mdGUI;
  private AccountBook book;
  private AbstractTxn transaction;

  public AttachmentsPanel(PelnoviaGUI mdGUI, AttachmentHolder attachmentHolder) {
    super(new BorderLayout());
    this.mdGUI = mdGUI;
    this.attachmentHolder = attachmentHolder;
    // This minimum also sets each attachment tile's size, because tiles take the larger of it and
    // the thumbnail width.
    setMinimumSize(new Dimension(160, 160));

    mainPanel = new JPanel(new GridBagLayout());
    mainPanel.setOpaque(false);

    // Horizontal scrolling is turned off so tiles stay in one column. The border is cleared inside
    // updateUI so the scroll pane stays borderless after a look-and-feel change.
    JScrollPane scrollPane = new JScrollPane(mainPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER) {
      public void updateUI ()
      {
        super.updateUI();
        this.setBorder(BorderFactory.createEmptyBorder());
      }
    };
    add(scrollPane, BorderLayout.CENTER);
  }

  public AbstractTxn getTransaction() {
      return transaction;
  }

  public void setTransaction(AbstractTxn txn) {
    // A null transaction is ignored, and the panel keeps showing the previous transaction's
    // attachments.
    if (txn == null)
        return;
    transaction = txn;
    mainPanel.removeAll();

    boolean firstAttachment = true;
    int x = 0;
    for (String attachKey : txn.getAttachmentKeys()) {
      String attachmentPath = txn.getAttachmentTag(attachKey);
      final JButton previewButton = newPreviewButton(txn.getBook(), attachmentPath);

      JPanel attachmentPanel = new JPanel(new BorderLayout());

      // set up the attachment name
      String attachmentLabel = attachmentPath;
      // The label is the text after the last '/', so "a/b/receipt.pdf" becomes "receipt.pdf". It
      // is then passed to truncateHead with a limit of 22 and "...".
      int lastSlashIdx = attachmentLabel.lastIndexOf("/");
      if (lastSlashIdx >= 0) {
        attachmentLabel = attachmentLabel.substring(lastSlashIdx + 1);
      }
      JLabel nameLabel = new JLabel(StringUtils.truncateHead(attachmentLabel, 22, "..."));
      nameLabel.setBackground(MDColors.TRANSPARENT);
      nameLabel.setOpaque(false);

      attachmentPanel.add(nameLabel, BorderLayout.SOUTH);
      attachmentPanel.add(previewButton, BorderLayout.CENTER);

      // create the button to delete the attachment and position it
      DeleteAttachmentAction action = new DeleteAttachmentAction(attachmentHolder, txn, attachKey);

      JButton deleteButton = PelnoviaLAF.makePlainButton(action);
      deleteButton.setBorder(BorderFactory.createEmptyBorder(6, 0, 0, 6));

      // With the 160 by 160 minimum and the 120 thumbnail width, each tile comes out at 160 by
      // 160.
      int panelWidth = Math.max(getMinimumSize().width, DEFAULT_THUMBNAIL_SIZE.width);
      int panelHeight = Math.max(getMinimumSize().height, DEFAULT_THUMBNAIL_SIZE.width);
      int buttonWidth = deleteButton.getPreferredSize().width;
      int buttonHeight = deleteButton.getPreferredSize().height;
      attachmentPanel.setBounds(0, 16, panelWidth, panelHeight);
      // The delete button sits at the tile's top-right corner, at the same y offset of 16, and its
      // x is clamped so it never goes negative.
      deleteButton.setBounds(Math.max(0, attachmentPanel.getWidth() - buttonWidth), 16, buttonWidth, buttonHeight);

      // The layered pane lays out children by their absolute bounds. Putting the delete button in
      // PALETTE_LAYER paints it above the tile in DEFAULT_LAYER.
      JLayeredPane layeredPane = new JLayeredPane();
      layeredPane.add(attachmentPanel, JLayeredPane.DEFAULT_LAYER);
      layeredPane.add(deleteButton, JLayeredPane.PALETTE_LAYER);
      // The pane is as wide as the tile plus half the button, and as tall as the tile plus 28,
      // which covers the 16-pixel top offset. For example, a 160 tile with a 20-pixel button gives
      // 170 by 188.
      Dimension layeredPaneSize = new Dimension(attachmentPanel.getWidth() + deleteButton.getWidth() / 2, attachmentPanel.getHeight() + 28);
      layeredPane.setPreferredSize(layeredPaneSize);
      // Tiles stack in column 0, one row per attachment, in the order the keys are returned.
      mainPanel.add(layeredPane, GridC.getc(0, x++));
      firstAttachment = false;
    }
    // eat the remainder of the space
    mainPanel.add(Box.createVerticalStrut(12), GridC.getc(0, x+20).wy(1.0f));
    mainPanel.revalidate();
    mainPanel.repaint();
  }

  public void refresh() {
      // If no transaction has been set yet, setTransaction receives null and returns, leaving the
      // panel unchanged.
      setTransaction(getTransaction());
      repaint();
  }

  private JButton newPreviewButton(final AccountBook book, final String attachmentPath) {
    final JButton button = new JButton(MDImages.getSingletonImages().getIcon("/com/pelnovia/apps/md/view/gui/glyphs/glyph_attachment.png"));
    button.setBorder(BorderFactory.createLineBorder(mdGUI.getColors().mainPanelBorderColor, 1));
    button.setActionCommand("open_attachment");
    button.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        // need to download the attachment file and open it
        try {
          // create a temporary directory for our work if needed
          File tmpDir = new File(transaction.getBook().getRootFolder(), "tmp");
          tmpDir.mkdirs();
          // create the file from the attachment data
          String attachFileName = new File(tmpDir, attachmentPath).getName();
          // The prefix is 10000 plus the current milliseconds mod 10000, so it is always five
          // digits from 10000 to 19999. Using the attachment's name as the suffix keeps its
          // extension, which the desktop can use to choose an application.
          File tmpFile = File.createTempFile(String.valueOf(10000 + System.currentTimeMillis()%10000), attachFileName, tmpDir);
          // The copy is removed when the JVM exits, not when the opened application closes.
          tmpFile.deleteOnExit();
          FileOutputStream fout = new FileOutputStream(tmpFile);
          transaction.getBook().getLocalStorage().readFile(attachmentPath, fout);
          fout.close();

          // and display it
          Desktop.getDesktop().open(tmpFile);
        }
        catch (Exception ioe) {
          System.err.println("Couldn't open attachment file");
          ioe.printStackTrace();
        }
        finally {
          // The holder is notified after every click, whether or not the file could be opened.
          if (attachmentHolder != null) {
            attachmentHolder.attachmentPressed();
          }
        }
      }
    });

    // Each preview button gets its own thread, so reading and scaling the file happen off the
    // event thread. The finished icon is applied with invokeLater because Swing components are
    // changed on the event thread.
    new Thread(new Runnable() {
      @Override
      public void run()
      {
        final AttachmentPreview preview = new AttachmentPreview(book, attachmentPath);
        Image thumbnailImage = preview.getThumbnail();
        final Icon thumbnail;
        // When no thumbnail comes back, the button shows the generic attachment glyph instead.
        if (thumbnailImage != null) {
          thumbnail = new ImageIcon(thumbnailImage);
        }
        else {
          thumbnail = mdGUI.getImages().getIcon("/com/pelnovia/apps/md/view/gui/glyphs/glyph_attachment.png");
        }

        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run()
          {
            button.setIcon(thumbnail);
          }
        });
      }
    }).start();
    return button;
  }

  /**
   * An icon-only action with empty text that passes the transaction and attachment key to the
   * holder; it does nothing when there is no holder.
   */
  static class DeleteAttachmentAction
          extends AbstractAction
  {
    private final AttachmentHolder attachmentHolder;
    private final String attachmentID;
    private AbstractTxn txn;

    DeleteAttachmentAction(AttachmentHolder attachmentHolder, AbstractTxn txn, String attachmentID) {
      super("", MDImages.getMDIcon("/com/pelnovia/apps/md/view/gui/glyphs/glyph_delete.png"));
      this.txn = txn;
      this.attachmentHolder = attachmentHolder;
      this.attachmentID = attachmentID;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      if (attachmentHolder != null) {
        attachmentHolder.deleteAttachment(txn, attachmentID);
      }
    }
  }

  /** Object that holds a reference to a local attachment path name, and then lazily creates
   * a preview (thumbnail) for the file. */
  static class AttachmentPreview {
    private final AccountBook book;
    private final String attachmentPath;
    private final String attachmentName;
    private final Icon imageIcon;
    private Image thumbnail;

    AttachmentPreview(AccountBook book, String attachmentPath) {
      this.book = book;
      this.imageIcon = MDImages.getSingletonImages().getIcon("/com/pelnovia/apps/md/view/gui/glyphs/glyph_attachment.png");
      this.attachmentPath = attachmentPath;
      // Only the final path component is kept; it is used as the temp-file suffix so the copy
      // keeps its extension.
      this.attachmentName = new File(".", attachmentPath).getName();
    }

    public Image getThumbnail() {
      // A thumbnail, once produced, is cached. If an exception occurs, the field stays null, this
      // call returns null, and a later call tries again.
      if (this.thumbnail == null) {
        try {
          File tmpDir = book.getTemporaryFolder();
          tmpDir.mkdirs();
          // Unlike the open action, this copy goes in the book's temporary folder and its prefix
          // is the full current time in milliseconds.
          File tmpFile = File.createTempFile(String.valueOf(System.currentTimeMillis()), attachmentName, tmpDir);
          tmpFile.deleteOnExit();
          FileOutputStream fout = new FileOutputStream(tmpFile);
          book.getLocalStorage().readFile(attachmentPath, fout);
          fout.close();

          // generate the preview now, on the calling (background) thread
          Image scaled = MDImages.getSingletonImages().getPreviewForFile(tmpFile, DEFAULT_THUMBNAIL_SIZE);
          if (scaled != null) {
            thumbnail = scaled;
          }
          else {
            System.err.println("Preview for " + attachmentPath + " couldn't be generated");
            // A placeholder image is stored when no preview can be made, so that case still
            // returns a non-null image.
            thumbnail = MDImages.getImage("dummy");
          }
        }
        catch (Exception e) {
          System.err.println("Error getting attachment preview for path '" + attachmentPath + "': " + e);
          e.printStackTrace(System.err);
        }
      }
      return this.thumbnail;
    }
  }
}
