package com.pelnovia.apps.md.view.gui.ofxsetup;

import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.MDPlus;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.MDColors;
import com.pelnovia.apps.md.view.gui.MDPlusController;
import com.pelnovia.apps.md.view.gui.MDStrings;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JTextPanel;

import java.awt.GridBagLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Panel that moves the data file through the MD+ sign-up states and enables the one action button
 * as each state allows.
 */
public class MDPlusSetupPanel extends JPanel {
  private final PelnoviaGUI mdGUI;
  private final AccountBook book;
  private final MDStrings strings = MDStrings.getSingleton();

  private final JTextPanel messageField;
  private final JLabel statusField;
  private final JTextField emailField;
  private final JProgressBar progressBar;
  private final MDAction signupAction;
  
  private MDPlus.SignupStatus currentState = null;
  private List<PropertyChangeListener> stateListeners = new ArrayList<>();
  private StatusCheckerTask statusChecker; 
  private String confirmationEmail = null;
  private String confirmationLabel = null;
  private MDPlus.MDPlusLicense confirmationLicense = null;
  private String confirmationError = null;
  
  public MDPlusSetupPanel(PelnoviaGUI mdGUI, AccountBook book) {
      super(new GridBagLayout());
      this.mdGUI = mdGUI;
      this.book = book;

      // initialize the UI components
      messageField = new JTextPanel(mdGUI.strings().mdplus_signup_message);
      statusField = new JLabel(" ", JLabel.CENTER);
      statusField.setAlignmentX(0.5f);
      emailField = new JTextField("",32);
      progressBar = new JProgressBar(0,100);
      signupAction = MDAction.make(strings.mdplus_signup_connect).callback((evt)->performSignupAction());

      // layout the content
      this.add(messageField, GridC.getc(0,0).wx(1.0f).fillboth().insets(12,12,12,12));
      this.add(Box.createVerticalStrut(120), GridC.getc(0,0));
      
      this.add(emailField, GridC.getc(0,1).wx(1.0f).fillx().insets(12,16,12,16).center());
      // Horizontal strut in the same cell keeps the email row at least 60 wide.
      this.add(Box.createHorizontalStrut(60), GridC.getc(0,1));

      this.add(new JButton(signupAction), GridC.getc(0,2).wx(1.0f).topInset(12).bottomInset(12).center());
      
      this.add(progressBar, GridC.getc(0,3).wx(1.0f).topInset(12).bottomInset(12).center());
      progressBar.setVisible(false);
      
      this.add(statusField, GridC.getc(0,4).wx(1.0f).topInset(12).fillx());
      
      // add some vertical strut to keep everything toward the top
      this.add(Box.createVerticalStrut(12), GridC.getc(0,5).wy(1.0f));

      // if we have a record for signing up for MD+ on this data file, then lets show its status
      try {
        // A failure here leaves confirmationLicense null, and updateButtons then disables every
        // control.
        confirmationLicense = MDPlus.singleton().getLicenseForBook(book, true);
        if(confirmationLicense != null) {
          // if it exists, we need to prepopulate our email entry field and make it uneditable.
          String emailAddress = this.confirmationLicense.getPendingCustomerEmail();
          if(emailAddress != null) {
            emailField.setText(emailAddress);
            // A pending email is locked in place so a second sign-up can't use a different
            // address.
            emailField.setEditable(false);
            emailField.setEnabled(false);
          }
          // Uses the cached status, so building the panel makes no network call.
          setNewState(this.confirmationLicense.getSignupStatusWithoutRefresh());
        }
      } catch (Exception e) {
        System.err.println("Unable to load license data from file: "+e);
      }
      // Ensures currentState is never null before updateButtons switches on it; a null would throw
      // there.
      if(currentState==null) {
        setNewState(MDPlus.SignupStatus.UNKNOWN);
      }

      // listen for when text is added to or removed from the email text field.
      // we need to know this so that we can enable/disable the signup button as needed.
      emailField.getDocument().addDocumentListener(new DocumentListener() {
        @Override
        public void insertUpdate(DocumentEvent e) {
          updateButtons();
        }
        @Override
        public void removeUpdate(DocumentEvent e) {
          updateButtons();
        }
        @Override
        public void changedUpdate(DocumentEvent e) {
          updateButtons();
        }
      });

      statusChecker = new StatusCheckerTask();
      // Slow mode polls every 15000 ms until a registration switches it to fast mode.
      statusChecker.updateTask(false);

      updateButtons();
  }

  public MDPlus.SignupStatus getCurrentState() {
    return currentState; 
  }

  public void addStateListener(PropertyChangeListener listener) {
    stateListeners.add(listener);
  }
  public void removeStateListener(PropertyChangeListener listener) {
    stateListeners.remove(listener);
  }
  
  /**
   * Setting the same state again does nothing and notifies no listener. Listeners are called on
   * the calling thread, under the property name "currentState".
   */
  private void setNewState(MDPlus.SignupStatus state) {
    if(state==currentState)
      return;
    MDPlus.SignupStatus oldState = currentState;
    currentState = state;
    System.err.println("new MD+ state:"+state+"  old:"+oldState);
    updateButtons();
    
    PropertyChangeEvent evt = new PropertyChangeEvent(this, "currentState", oldState, state);
    for(PropertyChangeListener listener: stateListeners) {
      listener.propertyChange(evt);
    }
  }

  public boolean isLastPane() {
    return false;
  }
  public JComponent getPanel() {
    return this;
  }
  
  /**
   * Rebuilds every control from currentState and confirmationError. An error message always wins
   * over the state's status text.
   */
  public void updateButtons() {
    if(confirmationLicense==null) {
      signupAction.setEnabled(false);
      statusField.setText("Error: unable to establish key pair for file");
      emailField.setEnabled(false);
      emailField.setEditable(false);
      return;
    }
    boolean progressing = false;
    boolean signupButtonEnabled = false;
    boolean emailFieldEnabled = false;
    String signupButtonText = null;
    String statusText = null;
    String messageText = strings.mdplus_signup_message;
    
    // Any state without a case keeps the defaults: button disabled, email locked and no status
    // text.
    switch(currentState) {
      case NONE: {
        // in this case, there's no signup sent, and the user may enter a new email address.
        emailFieldEnabled = true;
        // The button is enabled only once the trimmed text looks like an email address.
        signupButtonEnabled = StringUtils.looksLikeEmailAddress(emailField.getText().trim());
        signupButtonText = strings.mdplus_signup_connect;
        messageText = messageText+"\n\n"+strings.mdplus_signup_extra_none;
        statusText = null;
      } break;
      case EXPIRED: {
        // in this case, there WAS a signup pending, but it has expired.
        // we let them try again.
        emailFieldEnabled = true;
        signupButtonEnabled = StringUtils.looksLikeEmailAddress(emailField.getText().trim());
        signupButtonText = strings.mdplus_signup_reconnect;
        statusText = strings.mdplus_confirmation_expired;
        messageText = messageText+"\n\n"+strings.mdplus_signup_extra_expired;
      } break;
      case UNKNOWN: {
        // in this case, we don't know what's going on yet.
        // this likely means that a refresh of the state is taking place.
        statusText = strings.mdplus_status_checking;
        messageText = messageText+"\n\n"+strings.mdplus_signup_extra_unknown;
        progressing = true;
      } break;
      case PENDING: {
        // signup pending, waiting for the user to click the email
        statusText = strings.mdplus_confirmation_pending;
        messageText = messageText+"\n\n"+strings.mdplus_signup_extra_pending;
      } break;
      case CONFIRMED: {
        // email confirmed, user can now go purchase it if they so choose.
        statusText = strings.mdplus_pending_subscription;
        signupButtonEnabled = true;
        signupButtonText = strings.mdplus_signup_subscribe;
        messageText = messageText+"\n\n"+strings.mdplus_signup_extra_confirmed;
      } break;
      case SUBSCRIBED: {
        // The user has an active subscription, and may now take the next steps to connect
        signupButtonEnabled = true;
        signupButtonText = strings.mdplus_signup_connect_accounts;
        statusText = strings.mdplus_subscription_confirmed;
        messageText = messageText+"\n\n"+strings.mdplus_signup_extra_subscribed;
      } break;
      case ACTIVATED: {
        // This means that their account is totally connected.
        signupButtonEnabled = true;
        signupButtonText = strings.mdplus_signup_connect_accounts;
        statusText = strings.mdplus_fully_connected;
        messageText = messageText+"\n\n"+strings.mdplus_signup_extra_activated;
      } break;
    }
    
    messageField.setText(messageText);
    messageField.invalidate();
    this.invalidate();
    
    emailField.setEditable(emailFieldEnabled);
    emailField.setEnabled(emailFieldEnabled);
    
    progressBar.setIndeterminate(progressing);
    progressBar.setVisible(progressing);

    // A null label keeps the button's previous text, as in UNKNOWN and PENDING.
    if(signupButtonText!=null) {
      signupAction.name(signupButtonText);
    }
    signupAction.setEnabled(signupButtonEnabled);
    
    if(confirmationError!=null) {
        statusField.setText(confirmationError);
        statusField.setForeground(MDColors.getSingleton().errorMessageForeground);
    } else {
      if(statusText!=null) {
        statusField.setText(statusText);
        statusField.setForeground(MDColors.getSingleton().secondaryTextFG);
      } else {
        statusField.setText(" ");
      }
    }
    doLayout();
  }

  /**
   * Either opens a web page or, in NONE or EXPIRED with a valid email, starts a registration;
   * UNKNOWN does nothing.
   */
  private void performSignupAction() {
    if(currentState==MDPlus.SignupStatus.PENDING || currentState==MDPlus.SignupStatus.SUBSCRIBED || currentState==MDPlus.SignupStatus.CONFIRMED) {
      openMDPlusAccountPage();
    } else if(currentState==MDPlus.SignupStatus.ACTIVATED) {
        openPlaidPage();
    } else if(currentState==MDPlus.SignupStatus.NONE || currentState==MDPlus.SignupStatus.EXPIRED) {
      String email = emailField.getText().trim();
      if(currentState == MDPlus.SignupStatus.NONE || currentState == MDPlus.SignupStatus.EXPIRED) {
        if(StringUtils.looksLikeEmailAddress(email)) {
          // for the user label, we identify the book, user and computer.
          // The user name will allow users to identify which active connections are which.
          String computerName = "";
          // The computer name is optional; if the lookup fails, the label just leaves out the
          // "@host" part.
          try { computerName = "@"+InetAddress.getLocalHost().getHostName(); } catch (Exception ignored) {}
          // Example: a book "Home" used by user "ann" on host "pc" gives the label "Home
          // (ann@pc)".
          this.confirmationLabel = book.getName()+" ("+System.getProperty("user.name")+computerName+")";

          // the email confirmation can take a long time, so we do it in another thread
          // and then call back to the UI to finish off the process.
          this.confirmationEmail = email;
          // The state switches to PENDING before the task runs, so a second click can't register
          // again.
          setNewState(MDPlus.SignupStatus.PENDING);
          isCanceled = false;
          updateButtons();
          this.mdGUI.getPlusController().addTask( new MDPlusController.TaskRunner() {
            @Override
            public void runTask(MDPlus.MDPlusLicense plusLicense, MDPlus.Status status) {
              try {
                confirmationLicense.registerWithEmail(confirmationEmail, confirmationLabel);
                statusChecker.updateTask(true);
              } catch (Exception e) {
                // show the error?  likely bad email address
                System.err.println("Unable to register public key: "+e);
                // A failed registration puts the state back to NONE, so the user can try again.
                SwingUtilities.invokeLater(()->setNewState(MDPlus.SignupStatus.NONE));
              } finally {
                SwingUtilities.invokeLater(()->updateButtons());
              }
            }
          }, true, true, 0  /* delay */, 0 /* numerrors */, false /* wait for success */, 0 /* time before warning user */, true);
        }
      }
    }
  }

  private boolean openingMDPlusPage = false;
  
  public void openMDPlusAccountPage() {
    // Guard against starting a second lookup while one is running. It is not synchronized; it is
    // set on the caller's thread and cleared on the worker thread.
    if(openingMDPlusPage)
      return;
    openingMDPlusPage = true;
    
    // create new thread to make this HTTP call
    // so we don't freeze the UI thread, but report
    // errors back onto the UI thread.
    Thread t = new Thread(this::asyncOpenMDPlusAccountPage, "MDPlus Open Manage Account");
    t.start();
  }

  private void asyncOpenMDPlusAccountPage() {
    try {
      // Fetch account manager page link and open it.
      String authenticationLink = this.confirmationLicense.getAuthenticatedManageAccountsURL();
      // The URL is fetched off the Swing thread, then opened back on the Swing thread.
      SwingUtilities.invokeLater(()->{
        updateButtons();
        mdGUI.showInternetURL(authenticationLink);
      });
    } catch(Exception e) {
      SwingUtilities.invokeLater(() -> mdGUI.showErrorMessage(strings.mdplus_authentication_error, e));
    } finally {
      openingMDPlusPage = false;
    }
  }
  
  private boolean linkingPlaidPage = false;
  
  public void openPlaidPage() {
    if(linkingPlaidPage)
      return;
    linkingPlaidPage = true;
    
    // create new thread to make this HTTP call
    // so we don't freeze the UI thread, but report
    // errors back onto the UI thread.
    Thread t = new Thread(this::asyncOpenPlaidPage, "MDPlus Connect to plaid");
    t.start();
  }
  
  private void asyncOpenPlaidPage() {
    try {
      String plaidLinkURL = this.confirmationLicense.getOpenPlaidLinkURL();
      SwingUtilities.invokeLater(()->{
        updateButtons();
        mdGUI.showInternetURL(plaidLinkURL);
      });
    } catch(Exception e) {
      SwingUtilities.invokeLater(() -> mdGUI.showErrorMessage(strings.mdplus_authentication_error, e));
    } finally {
      linkingPlaidPage = false;
    }
  }
  
  
  private boolean isCanceled = false;
  /**
   * Sets isCanceled, stops any registration still running and removes the polling task from the
   * controller.
   */
  public void cancelOperations() {
    isCanceled = true;
    if(confirmationLicense!=null) {
      confirmationLicense.interruptPendingRegistration();
    }
    statusChecker.cancel();
  }

  /**
   * Polling task that reads the cached status of the license it is given and applies it on the
   * Swing thread.
   */
  private class StatusCheckerTask implements MDPlusController.TaskRunner {
    void updateTask(boolean fastMode) {
      // The interval is 2000 ms in fast mode and 15000 ms otherwise; the task keeps repeating
      // after a successful run.
      mdGUI.getPlusController().addTask(this, false, true, fastMode?2000:15000, 0, true /* waitOnSuccess */, 0, false);
    }
    public void cancel() {
      MDPlusController controller = mdGUI.getPlusController();
      // The controller may be null when cancelling, so this checks before removing the task.
      if(controller!=null) {
        controller.removeTask(this);
      }
    }
    @Override
    public void runTask(MDPlus.MDPlusLicense plusLicense, MDPlus.Status status) {
        SwingUtilities.invokeLater(()-> setNewState(plusLicense.getSignupStatusWithoutRefresh()));
    }
  }
}
