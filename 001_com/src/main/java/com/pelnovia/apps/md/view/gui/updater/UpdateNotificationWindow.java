/*
 * Builds the window that shows the result of a version check. When the installed build is older
 * than the latest, it shows the update message, a note on whether the upgrade is free or
 * discounted, and an HTML changelog in a scroll pane. Otherwise it shows only the up-to-date
 * message in a shorter window with the buttons hidden. The text comes from CurrentVersionStatus,
 * whose placeholders are filled with the new and installed version strings. The changelog is
 * wrapped in a bundled HTML template. Install opens the fallback download page, and ignore records
 * a build number that the Updater's later background checks compare against.
 */
package com.pelnovia.apps.md.view.gui.updater;

import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.view.gui.MDImages;
import com.pelnovia.apps.md.view.gui.MDStrings;
import com.pelnovia.apps.md.view.gui.SecondaryDialog;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JTextPanel;

import java.awt.Frame;
import java.awt.GridBagLayout;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Primary "what's new" and update window.
 */
public class UpdateNotificationWindow extends SecondaryDialog {

    private Updater extension;
    private CurrentVersionStatus versionStatus;

    private final MDStrings strings = MDStrings.getSingleton();

    private JLabel        iconView;
    private JLabel        messageLabel;
    private JTextArea     notesArea;
    private JButton       updateButton;
    private JButton       ignoreButton;

    private UserPreferences prefs;

    /**
     * All content is computed once here from versionStatus. needsAppUpdate is consulted separately
     * for the message, the layout and the button visibility, and each call reads the installed
     * build again.
     */
    public UpdateNotificationWindow(Updater extension, CurrentVersionStatus versionStatus) {
        
        super(extension.mdGUI, (Frame)null, extension.mdGUI.strings().updater, false);
        this.setIconImage(MDImages.getImage("/com/pelnovia/apps/md/view/gui/glyphs/appicon_64.png"));
        this.extension     = extension;
        this.versionStatus = versionStatus;
        this.prefs         = extension.mdGUI.getPreferences();
        
        // don't forget to call this
        this.setUsesDataFile(false);

        // 440 suits the update layout with its changelog. It drops to 200 when there is nothing to
        // install, and it is applied after pack through setSize, so it overrides the packed
        // height.
        int preferredWindowHeight = 440;
        
        String updateMessage;
        if ( versionStatus.needsAppUpdate() ) {
            updateMessage = versionStatus.replaceVersionStrings( strings.update_available_msg );
            // A free upgrade takes precedence over a discounted one. For example, a registered key
            // whose version ID is in the free-upgrade list gets free_update_msg. When neither
            // applies, upgradeStatus becomes null and no extra paragraph is appended.
            if (versionStatus.isUpgradeStatusKnown()) {
                String upgradeStatus="";
                if ( versionStatus.isFreeUpgradeToLatest() ) {
                    upgradeStatus = strings.free_update_msg;
                } else if ( versionStatus.isDiscountUpgradeToLatest() ) {
                    upgradeStatus = strings.discounted_update_msg;
                } else {
                    upgradeStatus = null;
                }
                if ( upgradeStatus != null ) {
                    // The upgrade note also gets its placeholders filled and is trimmed, then
                    // separated from the main message by a blank line.
                    updateMessage += "\n\n" + versionStatus.replaceVersionStrings(upgradeStatus).trim();
                }
            }
        } else {
            updateMessage = versionStatus.replaceVersionStrings( strings.up_to_date_msg );
        }
        
        
        iconView = new JLabel(MDImages.getSingletonImages().getIcon("/com/pelnovia/apps/md/view/gui/glyphs/appicon_64.png"));
        
        // load up the html to display as the changelist
        String html = "<p>" + versionStatus.replaceVersionStrings(strings.changelog_title) + "</p> <ul>" + versionStatus.getChangelogListHTML() + "</ul>";
        if ( html == null || html.length() <= 0 ) {
            html = strings.no_info_about_features;
        }
        
        // The template resource is read fully in 1 KB chunks and decoded as UTF-8. If the template
        // lacks the {changelog_html} placeholder, or an IOException occurs, the bare changelog
        // HTML built above is displayed instead.
        try {
            InputStream in = this.getClass().getResourceAsStream("/com/pelnovia/apps/md/view/gui/updater/changelog_template.html");
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int r;
            while ( (r = in.read(buf)) >= 0 ) {
                bout.write(buf, 0, r);
            }
            String htmlTemplate = bout.toString(StandardCharsets.UTF_8);

            // if there is a template, create html using the template
            if (htmlTemplate.contains("{changelog_html}")) {
                html = htmlTemplate.replace("{changelog_html}", html);
            }
        } catch (IOException e) {
            System.err.println("Error processing changelog html template: " + e);
        }
        
        JPanel p = new JPanel(new GridBagLayout());
        p.setBorder(BorderFactory.createEmptyBorder(10, 0, 10, 0));

        // This local pane is the one actually shown. Setting the caret to 0 makes the scroll pane
        // open at the top of the changelog rather than the end.
        final JEditorPane notesArea = new JEditorPane("text/html", html);
        notesArea.setEditable(false);
        notesArea.setCaretPosition(0);

        JTextPanel textPanel = new JTextPanel(updateMessage);
        textPanel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

        
        updateButton = new JButton(strings.install);
        ignoreButton = new JButton(strings.ignore_this_version);
        
        // Update layout: the message sits in row 0, and the changelog in row 2 takes all extra
        // vertical space. The button row is added at row 4 in both layouts.
        if ( versionStatus.needsAppUpdate() ) {
            p.add(textPanel, GridC.getc(0, 0).wx(1.0F).fillboth());

            p.add(Box.createVerticalStrut(100), GridC.getc(0, 0));

            p.add(new JScrollPane(notesArea), GridC.getc(0, 2).wxy(1.0F, 1.0F).fillboth());
        } else {
            // adjust how the text display is laid out
            p.add(textPanel, GridC.getc(0, 0).wxy(1.0F, 1.0F).fillboth());
            // reduce window size if we have no update to display
            preferredWindowHeight = 200;
        }

        JPanel bp = new JPanel(new GridBagLayout());
        bp.setBorder(BorderFactory.createEmptyBorder(18, 12, 0, 12));

        // The weighted strut in column 1 absorbs the spare width, which pushes the ignore and
        // install buttons to the right edge.
        bp.add(Box.createHorizontalStrut(10), GridC.getc(1, 0).wx(1.0F));
        bp.add(ignoreButton, GridC.getc(2, 0));
        bp.add(Box.createHorizontalStrut(10), GridC.getc(3, 0));
        bp.add(updateButton, GridC.getc(4, 0));

        p.add(bp, GridC.getc(0, 4).wx(1.0F).fillboth());

        getContentPane().add(p);

        // Pressing Enter triggers the install action.
        this.getRootPane().setDefaultButton(updateButton);

        updateButton.addActionListener((e) -> performUpdate());
        ignoreButton.addActionListener((e) -> ignoreThisUpdate());
        
        // do some layout tasks
        if ( ! versionStatus.needsAppUpdate() ) {
            // don't need the update button when we don't need to update
            ignoreButton.setVisible(false);
            updateButton.setVisible(false);
        }
        
        // The window is centred only after the final size is set, so centring uses the 600-pixel
        // width and the chosen height.
        pack();
        
        setSize(600, preferredWindowHeight);
        
        AwtUtil.centerWindow(this);
    }
    
    /** Opens the fallback update page */
    private void performUpdate() {
        // Uses fallback_url from the downloaded info, or the built-in default page when that key
        // is absent.
        extension.mdGUI.getMain().showURL(versionStatus.getAvailableVersion().getFallbackURL());
    }
    
    private void ignoreThisUpdate() {
        // Stores the latest build plus one; for example, a latest build of 5300 stores 5301. The
        // Updater's background checks then put any build up to 5301 on the status bar instead of
        // opening this window, while an explicit check still shows it. The window is only hidden,
        // so Updater can show it again later.
        prefs.setSetting("updater.suppress_until_after", versionStatus.getAvailableVersion().getLatestBuild()+1);
        setVisible(false);
    }
}
