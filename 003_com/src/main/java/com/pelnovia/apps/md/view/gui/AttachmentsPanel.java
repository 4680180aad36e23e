/*
 * Shows one transaction's attachments as a vertical, scrollable column of tiles. Each tile has a
 * preview button, a shortened file name and a delete button layered over its top-right corner.
 * setTransaction rebuilds the column from the transaction's attachment keys, and refresh reruns it
 * with the stored transaction. Each preview button starts with a generic glyph; a background
 * thread copies the stored file to a temporary file, builds a scaled preview and swaps it in on
 * the event thread. Clicking a preview copies the file out again and opens it with the desktop's
 * default application, while the delete button passes the key to the AttachmentHolder.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.AccountBook;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.TIKScrollBarUI;
import com.pelnovia.util.StringUtils;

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
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

public class AttachmentsPanel extends JPanel {
	
	/**
	 * Size asked for when scaling previews; its width also sets the lower bound for both tile
	 * sides in setTransaction.
	 */
	private static final Dimension DEFAULT_THUMBNAIL_SIZE = new Dimension(120, 120);

	private final AttachmentHolder attachmentHolder;
	private final JPanel mainPanel;
	private PelnoviaGUI mdGUI;
	private AccountBook book;
	/**
	 * Last non-null transaction given to setTransaction; the preview buttons' open listener reads
	 * this field at click time.
	 */
	private AbstractTxn transaction;
	
	
	
	/**
	 * Icon-only action (empty text) tied to one transaction and one attachment key; with a null
	 * holder a click does nothing.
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

		@Override
		public void actionPerformed(ActionEvent e) {
			if (attachmentHolder != null)
				attachmentHolder.deleteAttachment(txn, attachmentID);
		}
		
	}
	
	
	/**
	 * Builds and caches a thumbnail for one stored attachment path.
	 */
	static class AttachmentPreview {
		
		private final AccountBook book;
		private final String attachmentPath;
		private final String attachmentName;
		private Image thumbnail;
		private final Icon imageIcon;
		
		AttachmentPreview(AccountBook book, String attachmentPath) {
			this.book = book;
			imageIcon = MDImages.getSingletonImages().getIcon("/com/pelnovia/apps/md/view/gui/glyphs/glyph_attachment.png");
			this.attachmentPath = attachmentPath;
			// Keeps only the last path segment: "scans/receipt.png" gives "receipt.png", which
			// becomes the temporary copy's suffix so the copy keeps the attachment's own name and
			// extension.
			attachmentName = new File(".", attachmentPath).getName();
		}
		
		/**
		 * The first call copies the stored bytes into a temporary file, then caches either the
		 * scaled preview or the "dummy" image. If any step throws, thumbnail stays null, so this
		 * call returns null and the next call tries again.
		 */
		public Image getThumbnail() {
			if (thumbnail == null) {
				try {
					File tmpDir = book.getTemporaryFolder();
					tmpDir.mkdirs();
					// The prefix is the current time in milliseconds; deleteOnExit removes the
					// copy when the JVM exits.
					File tmpFile = File.createTempFile(String.valueOf(System.currentTimeMillis()), attachmentName, tmpDir);
					tmpFile.deleteOnExit();
					FileOutputStream fout = new FileOutputStream(tmpFile);
					book.getLocalStorage().readFile(attachmentPath, fout);
					fout.close();
					Image scaled = MDImages.getSingletonImages().getPreviewForFile(tmpFile, DEFAULT_THUMBNAIL_SIZE);
					if (scaled != null) {
						thumbnail = scaled;
					} else {
						System.err.println("Preview for "+attachmentPath+" couldn't be generated");
						thumbnail = MDImages.getImage("dummy");
					}
				} catch (Exception e) {
					System.err.println("Error getting attachment preview for path '"+attachmentPath+"': "+e);
					e.printStackTrace(System.err);
				}
			}
			return thumbnail;
		}
		
	}
	
	
	/**
	 * The vertical scroll bar overrides updateUI with a no-op, so a look-and-feel change does not
	 * replace the TIKScrollBarUI installed on it; horizontal scrolling is never offered.
	 */
	public AttachmentsPanel(PelnoviaGUI mdGUI, AttachmentHolder attachmentHolder) {
		super(new BorderLayout());
		this.mdGUI = mdGUI;
		this.attachmentHolder = attachmentHolder;
		setMinimumSize(new Dimension(160, 160));
		mainPanel = new JPanel(new GridBagLayout());
		mainPanel.setOpaque(false);
		JScrollPane scrollPane = new JScrollPane(mainPanel, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setBorder(BorderFactory.createEmptyBorder());
		JScrollBar vertScrollBar = new JScrollBar() {
			@Override
			public void updateUI() {
				// do nothing
			}
		};
		TIKScrollBarUI scrollBarUI = new TIKScrollBarUI(mainPanel);
		vertScrollBar.setUI(scrollBarUI);
		scrollPane.setVerticalScrollBar(vertScrollBar);
		add(scrollPane, BorderLayout.CENTER);
		TIKScrollBarUI.setupMouseListenerToAutoHideScrollBar(mainPanel, scrollPane, scrollBarUI);
	}
	
	
	public AbstractTxn getTransaction() {
		return transaction;
	}

	
	/**
	 * A null argument is ignored and the previous tiles stay. Otherwise every tile is discarded
	 * and rebuilt, one per attachment key, using the path stored under that key.
	 */
	public void setTransaction(AbstractTxn txn) {
		if (txn == null)
			return;
		transaction = txn;
		mainPanel.removeAll();
		boolean firstAttachment = true;
		int x = 0;
		for (String attachKey : txn.getAttachmentKeys()) {
			String attachmentPath = txn.getAttachmentTag(attachKey);
			JButton previewButton = newPreviewButton(txn.getBook(), attachmentPath);
			JPanel attachmentPanel = new JPanel(new BorderLayout());
			String attachmentLabel = attachmentPath;
			// The label shows only the text after the last '/', for example "scans/receipt.png"
			// becomes "receipt.png", then limited to 22 characters with a "..." marker.
			int lastSlashIdx = attachmentLabel.lastIndexOf("/");
			if (lastSlashIdx >= 0)
				attachmentLabel = attachmentLabel.substring(lastSlashIdx+1);
			JLabel nameLabel = new JLabel(StringUtils.truncateHead(attachmentLabel, 22, "..."));
			nameLabel.setBackground(MDColors.TRANSPARENT);
			nameLabel.setOpaque(false);
			attachmentPanel.add(nameLabel, BorderLayout.SOUTH);
			attachmentPanel.add(previewButton, BorderLayout.CENTER);
			DeleteAttachmentAction action = new DeleteAttachmentAction(attachmentHolder, txn, attachKey);
			JButton deleteButton = PelnoviaLAF.makePlainButton(action);
			deleteButton.setBorder(BorderFactory.createEmptyBorder(6, 0, 0, 6));
			// With the 160x160 minimum set in the constructor and 120x120 thumbnails, each tile is
			// 160x160 at y=16. The delete button sits at the tile's right edge (x = 160 -
			// buttonWidth, never below 0) at the same y.
			int panelWidth = Math.max(getMinimumSize().width, DEFAULT_THUMBNAIL_SIZE.width);
			int panelHeight = Math.max(getMinimumSize().height, DEFAULT_THUMBNAIL_SIZE.width);
			attachmentPanel.setBounds(0, 16, panelWidth, panelHeight);
			int buttonWidth = deleteButton.getPreferredSize().width;
			int buttonHeight = deleteButton.getPreferredSize().height;
			deleteButton.setBounds(Math.max(0, attachmentPanel.getWidth() - buttonWidth), 16, buttonWidth, buttonHeight);
			// JLayeredPane lays nothing out itself, which is why both children get explicit
			// bounds; PALETTE_LAYER draws the delete button above the tile.
			JLayeredPane layeredPane = new JLayeredPane();
			layeredPane.add(attachmentPanel, JLayeredPane.DEFAULT_LAYER);
			layeredPane.add(deleteButton, JLayeredPane.PALETTE_LAYER);
			// Adds half the button width and 28 pixels of height (16 top offset plus 12), for
			// example a 160x160 tile with a 20-wide button gives 170x188.
			Dimension layeredPaneSize = new Dimension(attachmentPanel.getWidth() + deleteButton.getWidth()/2, attachmentPanel.getHeight() + 28);
			layeredPane.setPreferredSize(layeredPaneSize);
			mainPanel.add(layeredPane, GridC.getc(0, x++));
			firstAttachment = false;
		}
		// A trailing strut placed after every tile's position and given a vertical weight.
		mainPanel.add(Box.createVerticalStrut(12), GridC.getc(0, x+20).wy(1));
		// Children changed, so layout and painting must be redone explicitly.
		mainPanel.revalidate();
		mainPanel.repaint();
	}
	
	
	/**
	 * Before any setTransaction the stored transaction is null, so this leaves the tiles
	 * unchanged.
	 */
	public void refresh() {
		setTransaction(getTransaction());
		repaint();
	}

	
    /**
     * Returns at once with the glyph icon; the thumbnail arrives later from the thread started
     * below.
     */
    private JButton newPreviewButton(AccountBook book, final String attachmentPath) {
		JButton button = new JButton(MDImages.getSingletonImages().getIcon("/com/pelnovia/apps/md/view/gui/glyphs/glyph_attachment.png"));
		button.setBorder(BorderFactory.createLineBorder(mdGUI.getColors().mainPanelBorderColor, 1));
		button.setActionCommand("open_attachment");
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					// Opening copies to the "tmp" folder under the book's root folder, not the
					// folder getThumbnail uses.
					File tmpDir = new File(transaction.getBook().getRootFolder(), "tmp");
					tmpDir.mkdirs();
					String attachFileName = new File(tmpDir, attachmentPath).getName();
					File tmpFile = File.createTempFile(String.valueOf(System.currentTimeMillis()%10000), attachFileName, tmpDir);
					tmpFile.deleteOnExit();
					FileOutputStream fout = new FileOutputStream(tmpFile);
					transaction.getBook().getLocalStorage().readFile(attachmentPath, fout);
					fout.close();
					Desktop.getDesktop().open(tmpFile);
				} catch (Exception ioe) {
					System.err.println("Couldn't open attachment file");
					ioe.printStackTrace();
				} finally {
					// The holder is told about the press whether or not the file could be opened.
					if (attachmentHolder != null) {
						attachmentHolder.attachmentPressed();
					}
				}
			}
		});
		new Thread(new Runnable() {
			@Override
			public void run() {
				final AttachmentPreview preview = new AttachmentPreview(book, attachmentPath);
				Image thumbnailImage = preview.getThumbnail();
				// A null thumbnail means preview creation threw, so the generic glyph is kept.
				final Icon thumbnail = thumbnailImage != null ? new ImageIcon(thumbnailImage) : 
					mdGUI.getImages().getIcon("/com/pelnovia/apps/md/view/gui/glyphs/glyph_attachment.png");
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						// Swing components must be changed on the event thread, hence invokeLater
						// from the worker thread.
						button.setIcon(thumbnail);
					}
				});
			}
		}).start();
		return button;
	}
	

}
