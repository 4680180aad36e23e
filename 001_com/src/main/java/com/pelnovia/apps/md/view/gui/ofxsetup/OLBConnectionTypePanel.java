/*
 * Offers two large buttons, one opening the Pelnovia+ setup pane and one the direct OFX
 * institution pane, and moves the wizard itself instead of enabling Next. Each activation without
 * a stored license starts a background thread that asks MDPlus for the current book's license and
 * stores the result. The Pelnovia+ button blocks its caller until that thread clears
 * checkingLicense, so its pane appears only after the check has ended, whether it succeeded or
 * threw.
 */
package com.pelnovia.apps.md.view.gui.ofxsetup;

import com.zaltaria.pelnovia.model.AccountBook;
import com.pelnovia.apps.md.controller.MDPlus;
import com.pelnovia.apps.md.view.gui.BigDetailedButton;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.MDStrings;
import com.pelnovia.apps.md.view.gui.Wizard;
import com.pelnovia.apps.md.view.gui.WizardPane;
import com.pelnovia.awt.GridC;

import java.awt.GridBagLayout;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Wizard pane that lets the user choose between direct OFX setup and the Pelnovia+ service,
 * checking the book's Pelnovia+ license on a background thread while the pane is shown.
 */
public class OLBConnectionTypePanel extends JPanel implements WizardPane {

  private AccountBook book;
  private Wizard wizard;
  private OFXSignupWizard ofxWizard;

  private MDPlus.MDPlusLicense mdPlusLicense = null;
  /**
   * Starts true so that a Pelnovia+ click made before the background check finishes waits for
   * it; only the check thread sets it to false.
   */
  private boolean checkingLicense = true;
  private final Object licenseCheckFinishedLock = new Object();

  private final MDAction ofxAction;
  private final MDAction plusAction;

  public OLBConnectionTypePanel(OFXSignupWizard wiz) {
    super(new GridBagLayout());
    this.ofxWizard = wiz;
    book = wiz.mdGUI.getCurrentBook();

    MDStrings strings = MDStrings.getSingleton();

    ofxAction = MDAction.make(strings.ofx_service).longDescription(strings.ofx_service_desc)
        .callback(evt -> startOFXSetup());

    plusAction = MDAction.make(strings.mdplus_service).longDescription(strings.mdplus_service_desc)
        .callback(evt -> startMDPlusSetup());

    BigDetailedButton plusButton = new BigDetailedButton(plusAction);
    add(plusButton, GridC.getc(0, 0).wx(1).fillboth());
    // A strut in the same grid cell as the button gives the row a height of at least 88 pixels;
    // the OFX row below gets the same.
    add(Box.createVerticalStrut(88), GridC.getc(0, 0));

    BigDetailedButton ofxButton = new BigDetailedButton(ofxAction);
    add(ofxButton, GridC.getc(0, 1).wx(1).fillboth().topInset(12));
    add(Box.createVerticalStrut(88), GridC.getc(0, 1));
  }

  public void goneAway() {
  }

  public void activated(Wizard wizard) {
    this.wizard = wizard;
    // Next stays disabled because this pane is left only through the two buttons, which call
    // showPane.
    wizard.setNextButtonEnabled(false);
    // A check that throws leaves the field null, so the next activation starts another check.
    if (mdPlusLicense == null)
      new Thread(this::doAsyncLicenseCheck, "MDPlus License Verification").start();
  }

  private void doAsyncLicenseCheck() {
    try {
      mdPlusLicense = MDPlus.singleton().getLicenseForBook(book, true);
    } catch (Exception e) {
      System.err.println("Unable to verify license: " + e);
      e.printStackTrace(System.err);
    } finally {
      // Cleared in finally so that a waiting Pelnovia+ click is released even when the lookup
      // throws.
      checkingLicense = false;
    }
    synchronized (licenseCheckFinishedLock) {
      licenseCheckFinishedLock.notifyAll();
    }
  }


  public void startOFXSetup() {
    // Clicks that arrive before activated has supplied a wizard do nothing.
    if (wizard != null)
      wizard.showPane(new OFXNewFIPanel(ofxWizard));
  }

  public void startMDPlusSetup() {
    if (wizard != null) {
      synchronized (licenseCheckFinishedLock) {
        // Waits in one-second slices: notifyAll ends a wait early, the timeout rechecks the flag
        // anyway, and an interrupt is ignored so the loop keeps waiting.
        while (checkingLicense) {
          try {
            licenseCheckFinishedLock.wait(1000);
          } catch (InterruptedException e) {
          }
        }
      }
      wizard.showPane(new MDPlusWizardPane(ofxWizard));
    }
  }

  @Override
  public JComponent getPanel() {
    return this;
  }

  private WizardPane nextPane = null;

  @Override
  public synchronized WizardPane storeValues() {
    return null;
  }

  @Override
  public boolean isLastPane() {
    return false;
  }
}
