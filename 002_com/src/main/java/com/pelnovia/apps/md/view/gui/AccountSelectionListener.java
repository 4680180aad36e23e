package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Account;

/** Listener interface through which objects are notified of account
 * selection and of commands invoked on an {@link Account}.
 * It is roughly the equivalent to an
 * {@link javax.swing.event.ListSelectionListener}
 * but fires events more appropriate to {@link Account}s.
 *
 * @see Account
 */
public interface AccountSelectionListener {

  /** Selection is changed to an account. */
  void accountSelected(Account account);


  /** An edit command has been invoked on an Account. */
  void editAccount(Account account);
  /** A create command has been invoked on an Account. */
  void createAccount(Account account);

  /** A delete command has been invoked on an Account. */
  void deleteAccount(Account account);

  /** A graph command has been invoked on an Account. */
  void graphAccount(Account account);

  /** A report command has been invoked on an Account. */
  void reportOnAccount(Account account);

}
