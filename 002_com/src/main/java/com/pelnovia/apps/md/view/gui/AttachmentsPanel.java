package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.AccountBook;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.TIKScrollBarUI;
import com.pelnovia.util.StringUtils;

import java.awt.BorderLayout;
import java.awt.Color;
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
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Display thumbnails of attachments for a transactions
 * 
 */
public class AttachmentsPanel extends JPanel {
    /**
     * Thumbnails are scaled to fit within 120 x 120.
     */
    private static final Dimension DEFAULT_THUMBNAIL_SIZE = new Dimension(120, 120);
    private final AttachmentHolder attachmentHolder;
    private final JPanel mainPanel;
    private PelnoviaGUI mdGUI;
    private AccountBook book;
	private AbstractTxn transaction;

    /**
     * Icon-only button action. It forwards the delete, with the transaction and attachment key, to
     * the holder, and does nothing when there is no holder.
     */
    static class DeleteAttachmentAction extends AbstractAction {
        private final AttachmentHolder attachmentHolder;
        private final String attachmentID;
		private AbstractTxn txn;

        DeleteAttachmentAction(AttachmentHolder attachmentHolder, AbstractTxn txn, String attachmentID) {
            super("", MDImages.getMDIcon("/com/pelnovia/apps/md/view/gui/glyphs/glyph_delete.png"));
			this.txn = txn;
            this.attachmentHolder = attachmentHolder;
            this.attachmentID = attachmentID;
        }

        public void actionPerformed(ActionEvent e) {
            if(attachmentHolder != null) {
               attachmentHolder.deleteAttachment(txn, attachmentID);
            }
        }
    }

    /**
     * a helper class to load attachment previews in a background thread
     */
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
            // Only the last path element is kept. It is used as the temp file's suffix, so the
            // file ends with the attachment's name and extension.
            this.attachmentName = new File(".", attachmentPath).getName(); // attachment name
        }

        /**
         * Fetch the preview thumbnail from the attachment. This will take a little time. Pass an executor service or create
         * another thread to call this method within.
         * 
         * @return the thumbnail
         */
        public Image getThumbnail() {
            // The thumbnail is cached after the first success. An exception leaves it null, so a
            // later call retries. A file with no preview caches the "dummy" image instead.
            if(thumbnail == null) {
                try {
                    File tmpDir = book.getTemporaryFolder();
                    tmpDir.mkdirs(); // create the tmp folder if necessary

                    // make the unencrypted tmpFile
                    File tmpFile = File.createTempFile(String.valueOf(System.currentTimeMillis()), attachmentName, tmpDir);
                    tmpFile.deleteOnExit(); // delete temp file on exit
                    FileOutputStream fout = new FileOutputStream(tmpFile);
                    // Copies the stored attachment's contents into the temp file that the preview
                    // is made from.
                    book.getLocalStorage().readFromFile(attachmentPath, fout);
                    fout.close();
                    Image scaled = MDImages.getSingletonImages().getPreviewForFile(tmpFile, DEFAULT_THUMBNAIL_SIZE);
                    if(scaled != null) {
                        thumbnail = scaled;
                    } else {
                        System.err.println("Preview for " + attachmentPath + " couldn't be generated");
                        thumbnail = MDImages.getImage("dummy");
                    }
                } catch(Exception e) {
                    System.err.println("Error getting attachment preview for path '" + attachmentPath + "': " + e);
                    e.printStackTrace(System.err);
                }
            }
            return thumbnail;
        }

    }

    /**
     * create a transaction attachments panel
     */
    public AttachmentsPanel(PelnoviaGUI mdGUI, final AttachmentHolder attachmentHolder) {
        super(new BorderLayout());
        this.mdGUI = mdGUI;
        this.attachmentHolder = attachmentHolder;
        // This 160 x 160 minimum also sets each attachment cell's size in setTransaction.
        this.setMinimumSize(new Dimension(160, 160));
        mainPanel = new JPanel(new GridBagLayout());
        mainPanel.setOpaque(false); // keep bkgr transparent
        JScrollPane scrollPane = new JScrollPane(mainPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
            JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        TIKScrollBarUI scrollBarUI = new TIKScrollBarUI(mainPanel);
        scrollPane.getVerticalScrollBar().setUI(scrollBarUI);
        scrollBarUI.setBackgroundColor(mainPanel.getBackground());
        this.add(scrollPane, BorderLayout.CENTER);

        // setup a mouse listener to auto hide the scrollbar when the mouse is off of the scroll pane and the scroll bar
        TIKScrollBarUI.setupMouseListenerToAutoHideScrollBar(mainPanel, scrollPane, scrollBarUI);
    }

    public AbstractTxn getTransaction() {
        return transaction;
    }

    /**
     * set the transaction who's attachments are to be displayed in this thumbnail panel
     */
    public void setTransaction(AbstractTxn txn) {
        // A null transaction leaves the current display and stored transaction unchanged.
        if(txn == null) {
            return;
        }

        this.transaction = txn; // save it

        // Everything is removed before rebuilding, so refresh does not duplicate rows.
        this.mainPanel.removeAll(); // clear out the main panel first and then add our rows

        boolean firstAttachment = true;
        int x = 0;
        for(String attachKey : txn.getAttachmentKeys()) {
            String attachmentPath = txn.getAttachmentTag(attachKey); // attachment path
            JButton previewButton = newPreviewButton(txn.getBook(), attachmentPath); // preview button
            final JPanel attachmentPanel = new JPanel(new BorderLayout());
            String attachmentLabel = attachmentPath; // attachment name
            // The label shows only the text after the last '/'. Names longer than 22 characters
            // are cut using "...".
            int lastSlashIdx = attachmentLabel.lastIndexOf("/");
            if(lastSlashIdx >= 0) {
                attachmentLabel = attachmentLabel.substring(lastSlashIdx + 1);
            }
            JLabel nameLabel = new JLabel(StringUtils.truncateHead(attachmentLabel, 22, "..."));
            nameLabel.setBackground(MDColors.TRANSPARENT);
            nameLabel.setOpaque(false);
            attachmentPanel.add(nameLabel, BorderLayout.SOUTH);
            attachmentPanel.add(previewButton, BorderLayout.CENTER);

            // add a delete button
            final DeleteAttachmentAction action = new DeleteAttachmentAction(this.attachmentHolder, txn, attachKey);
            final JButton deleteButton = new JButton(action);
            deleteButton.setBorder(BorderFactory.createEmptyBorder());

            // layout the preview panel with delete button in using a layered pane
            // set the components size
            int panelWidth = Math.max(this.getMinimumSize().width, DEFAULT_THUMBNAIL_SIZE.width);
            int panelHeight = Math.max(this.getMinimumSize().height, DEFAULT_THUMBNAIL_SIZE.width);
            // The panel sits 16 pixels down, with the delete button at the same y, flush with the
            // panel's right edge and never left of 0.
            attachmentPanel.setBounds(0, 16, panelWidth, panelHeight);
            int buttonWidth = deleteButton.getPreferredSize().width;
            int buttonHeight = deleteButton.getPreferredSize().height;
            deleteButton.setBounds(Math.max(0, attachmentPanel.getWidth() - buttonWidth), 16, buttonWidth, buttonHeight);

            // create the layered pane to layout the delete button and the panel together
            final JLayeredPane layeredPane = new JLayeredPane();
            layeredPane.add(attachmentPanel, JLayeredPane.DEFAULT_LAYER);
            // PALETTE_LAYER lies above DEFAULT_LAYER, so the delete button draws over the
            // preview's corner.
            layeredPane.add(deleteButton, JLayeredPane.PALETTE_LAYER);
            // JLayeredPane has no layout manager, so its preferred size is set by hand: half the
            // button's width extra, and 28 pixels extra in height. A 160 x 160 panel with a
            // 20-pixel button gives 170 x 188.
            Dimension layeredPaneSize = new Dimension(attachmentPanel.getWidth() + deleteButton.getWidth() / 2, attachmentPanel.getHeight() + 28);
            layeredPane.setPreferredSize(layeredPaneSize);

            // x counts attachments, giving each one its own grid cell.
            mainPanel.add(layeredPane, GridC.getc(0, x++));
            firstAttachment = false;
        }
        this.mainPanel.revalidate(); // recompute layout for the new rows
        this.mainPanel.repaint();
    }

    public void refresh() {
        // Rebuilds from the stored transaction. Before any transaction is set, this does nothing.
        this.setTransaction(getTransaction()); // refresh
        this.repaint(); // tell the UI it needs to paint

    }

    /**
     * create a button for previewing an attachment and attach a listener to handle opening the full view
     */
    private JButton newPreviewButton(AccountBook book, final String attachmentPath) {
        // The button shows the generic attachment glyph until the background thread below replaces
        // it.
        final JButton button = new JButton(MDImages.getSingletonImages().getIcon("/com/pelnovia/apps/md/view/gui/glyphs/glyph_attachment.png"));
        button.setBorder(BorderFactory.createLineBorder(Color.lightGray, 1));
        button.setActionCommand("open_attachment");

        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    // Opened files go to the "tmp" folder under the book's root folder. Thumbnails
                    // use the book's temporary folder instead.
                    File tmpDir = new File(transaction.getBook().getRootFolder(), "tmp");
                    tmpDir.mkdirs(); // create the tmp folder if necessary
                    // getName drops any directories in the stored path.
                    String attachFileName = new File(tmpDir, attachmentPath).getName();

                    // should be the unencrypted expanded file
                    File tmpFile = File.createTempFile(String.valueOf(System.currentTimeMillis() % 10000L), attachFileName, tmpDir);
                    tmpFile.deleteOnExit();
                    FileOutputStream fout = new FileOutputStream(tmpFile);
                    transaction.getBook().getLocalStorage().readFromFile(attachmentPath, fout);
                    fout.close();

                    // Hands the file to the system's default application for its type.
                    Desktop.getDesktop().open(tmpFile);
                } catch(Exception ioe) {
                    System.err.println("Couldn't open attachment file");
                    ioe.printStackTrace();
                } finally {
                    // notify the holder that the attachment was pressed
                    if(attachmentHolder != null) {
                        // This runs in finally, so the holder is notified even when opening
                        // failed.
                        attachmentHolder.attachmentPressed();
                    }
                }
            }
        });

        // launch a background thread to load the thumbnail and update the button icon in the AWT thread
        new Thread(new Runnable() {
            public void run() {
                AttachmentPreview preview = new AttachmentPreview(book, attachmentPath);
                final Image thumbnailImage = preview.getThumbnail();
                // When the preview failed, the button shows the generic glyph.
                final Icon thumbnail = thumbnailImage != null ? new ImageIcon(thumbnailImage) : mdGUI.getImages().getIcon(
                    "/com/pelnovia/apps/md/view/gui/glyphs/glyph_attachment.png");

                // now, update the button UI in the AWT thread
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        button.setIcon(thumbnail);
                    }
                });
            }
        }).start();
        return button;
    }

}
