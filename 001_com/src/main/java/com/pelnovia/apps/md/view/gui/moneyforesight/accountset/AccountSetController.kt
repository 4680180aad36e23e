/*
 * Runs the account-set management window. It builds an AccountSetView wired to eight actions and
 * opens one of three edit dialogs: one for an account set's name and description, one for its
 * account list, and one for a savings goal. Each dialog is created on first use, kept in its
 * field, and edits a view model that this controller owns and resets before every show. Save
 * handlers copy the dialog's view model into the shared AccountSetViewModel and then dispose the
 * dialog. Remove handlers ask for a Yes/No confirmation and act on the current selection.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.accountset

import com.jgoodies.validation.Validator
import com.pelnovia.apps.md.controller.FeatureModuleContext
import com.pelnovia.apps.md.view.gui.MDAction
import com.pelnovia.apps.md.view.gui.moneyforesight.account.AccountHelper
import com.pelnovia.apps.md.view.gui.moneyforesight.prefs.PelnoviaDateFormatter

import java.awt.event.ActionEvent
import java.util.Optional
import java.util.UUID

import javax.swing.AbstractAction
import javax.swing.Action
import javax.swing.JOptionPane

/**
 * accountSetModelRepository is a plain constructor parameter, not a property: it is used only
 * during construction, for its view model and for the name validator.
 */
class AccountSetController(
    val featureModuleContext: FeatureModuleContext,
    val dateFormatter: PelnoviaDateFormatter,
    accountSetModelRepository: AccountSetModelRepository,
    val accountHelper: AccountHelper) {

    /**
     * Dialog view models are created once and reused on every open of their dialog, so each show
     * path resets them first; otherwise values from the previous edit would stay in the fields.
     */
    private val editAccountListViewModel = EditAccountListViewModel()
    private val editSavingsGoalViewModel = EditSavingsGoalViewModel(featureModuleContext)
    /**
     * Shared with the repository, which saves on every property change this model fires, so
     * updates made through it below can reach storage without an explicit save.
     */
    private val accountSetViewModel: AccountSetViewModel = accountSetModelRepository.accountSetViewModel
    private val accountSetNameAndDescriptionModel: AccountSetNameAndDescriptionModel
    private val accountSetView: AccountSetView
    /**
     * The three dialog fields stay null until their dialog is first opened and are never set back
     * to null, even after dispose.
     */
    private var editAccountSetDialog: EditAccountSetDialog? = null
    private var editSavingsGoalDialog: EditSavingsGoalDialog? = null
    private var editAccountListDialog: EditAccountListDialog? = null

    init {
        val validator: Validator<AccountSetNameAndDescriptionModel> = AccountSetNameValidator(accountSetModelRepository)
        accountSetNameAndDescriptionModel = AccountSetNameAndDescriptionModel(validator, "Add Account Set")
        // Actions are matched by position, so this order must follow AccountSetView's constructor:
        // three for account sets, one for the account list, then three for savings goals. Several
        // labels repeat, so only the position tells them apart.
        accountSetView = AccountSetView(
                accountSetViewModel,
                MDAction.make("Add...").callback { onShowAddAccountSetDialogActionPerformed() },
                MDAction.make("Edit...").callback { onShowEditAccountSetDialogActionPerformed() },
                MDAction.make("Remove").callback { onRemoveAccountSetActionPerformed() },
                MDAction.make("Edit...").callback { onShowEditAccountListDialogActionPerformed() },
                MDAction.make("Add...").callback { onShowAddSavingsGoalDialogActionPerformed() },
                MDAction.make("Edit...").callback { onShowEditSavingsGoalDialogActionPerformed() },
                MDAction.make("Remove").callback { onRemoveSavingsGoalActionPerformed() },
                dateFormatter
        )
    }

    private fun onShowAddAccountSetDialogActionPerformed() {
        if (editAccountSetDialog == null) {
            initEditAccountSetDialog()
        }
        // The save handler chooses between add and update by whether accountSetId is present, so
        // this reset, or resetInEditMode in the edit path, decides which one a later Save
        // performs.
        accountSetNameAndDescriptionModel.resetInAddMode()
        editAccountSetDialog!!.show()
    }

    private fun onShowAddSavingsGoalDialogActionPerformed() {
        if (editSavingsGoalDialog == null) {
            initEditSavingsGoalDialog()
        }
        editSavingsGoalViewModel.resetInAddMode()
        editSavingsGoalDialog!!.show()
    }

    private fun onShowEditAccountSetDialogActionPerformed() {
        // With nothing selected the dialog is still created but not shown, and the view model
        // keeps its previous contents.
        if (editAccountSetDialog == null) {
            initEditAccountSetDialog()
        }
        val selectedAccountSetOptional: Optional<AccountSetModel> = accountSetViewModel.selectedAccountSetOptional
        selectedAccountSetOptional.ifPresent { selectedAccountSet ->
            accountSetNameAndDescriptionModel.resetInEditMode(selectedAccountSet)
            editAccountSetDialog!!.show()
        }
    }

    private fun onShowEditSavingsGoalDialogActionPerformed() {
        if (editSavingsGoalDialog == null) {
            initEditSavingsGoalDialog()
        }
        val selectedSavingsGoalOptional: Optional<SavingsGoal> = accountSetViewModel.selectedSavingsGoalOptional
        selectedSavingsGoalOptional.ifPresent { selectedSavingsGoal ->
            editSavingsGoalViewModel.resetInEditMode(selectedSavingsGoal)
            editSavingsGoalDialog!!.show()
        }
    }

    private fun onShowEditAccountListDialogActionPerformed() {
        if (editAccountListDialog == null) {
            initEditAccountListDialog()
        }

        val selectedAccountSetOptional: Optional<AccountSetModel> = accountSetViewModel.selectedAccountSetOptional
        selectedAccountSetOptional.ifPresent { selectedAccountSet ->
            val selectedAccounts = selectedAccountSet.accounts
            // The dialog is offered every forecastable account, with the selected set's current
            // accounts as the starting selection.
            editAccountListViewModel.reset(accountHelper.getForecastableAccounts(), selectedAccounts)
            editAccountListDialog!!.show()
        }
    }

    private fun onRemoveAccountSetActionPerformed() {
        val selectedAccountSetOptional: Optional<AccountSetModel> = accountSetViewModel.selectedAccountSetOptional
        selectedAccountSetOptional.ifPresent { accountSetModel ->
            val response = JOptionPane.showConfirmDialog(
                    accountSetView.frame,
                    "Do you want to remove the ${accountSetModel.name} account set?",
                    "Remove Account Set",
                    JOptionPane.YES_NO_OPTION)
            // Any answer other than Yes, including closing the confirmation window, leaves the set
            // in place. Removal goes through the view model's selection rather than the
            // accountSetModel captured above.
            if (response == JOptionPane.YES_OPTION) {
                accountSetViewModel.removeSelectedAccountSet()
            }
        }
    }

    private fun onRemoveSavingsGoalActionPerformed() {
        val selectedSavingsGoalOptional: Optional<SavingsGoal> = accountSetViewModel.selectedSavingsGoalOptional
        // The goal object itself is not used; its presence only gates the prompt, because removal
        // again acts on the view model's selection.
        selectedSavingsGoalOptional.ifPresent {
            val response = JOptionPane.showConfirmDialog(
                    accountSetView.frame,
                    "Do you want to remove the selected savings goal?",
                    "Remove Savings Goal",
                    JOptionPane.YES_NO_OPTION)
            if (response == JOptionPane.YES_OPTION) {
                accountSetViewModel.removeSelectedSavingsGoal()
            }
        }
    }

    private fun initEditAccountSetDialog() {
        editAccountSetDialog = EditAccountSetDialog(
            accountSetView.frame,
            accountSetNameAndDescriptionModel,
            MDAction.make("Save").callback { onEditAccountSetSaveActionPerformed() },
            MDAction.make("Cancel").callback { onEditAccountSetCancelActionPerformed() });
    }

    private fun initEditAccountListDialog() {
        // Plain AbstractAction objects are used here instead of MDAction, but both kinds simply
        // call the private handlers further down.
        val saveAction: Action = object : AbstractAction("Save") {
            override fun actionPerformed(e: ActionEvent) {
                onEditAccountListSaveActionPerformed()
            }
        }
        val cancelAction: Action = object : AbstractAction("Cancel") {
            override fun actionPerformed(e: ActionEvent) {
                onEditAccountListCancelActionPerformed()
            }
        }
        editAccountListDialog = EditAccountListDialog(accountSetView.frame, editAccountListViewModel, saveAction, cancelAction)
    }

    private fun initEditSavingsGoalDialog() {
        val saveAction: Action = object : AbstractAction("Save") {
            override fun actionPerformed(e: ActionEvent) {
                onEditSavingsGoalSaveActionPerformed()
            }
        }

        val cancelAction: Action = object : AbstractAction("Cancel") {
            override fun actionPerformed(e: ActionEvent) {
                onEditSavingsGoalCancelActionPerformed()
            }
        }

        editSavingsGoalDialog = EditSavingsGoalDialog(accountSetView.frame, editSavingsGoalViewModel, dateFormatter, saveAction, cancelAction)
    }

    private fun onEditAccountSetSaveActionPerformed() {
        val accountSetIdOptional = accountSetNameAndDescriptionModel.accountSetId
        // A present id means the dialog was opened on an existing set. An empty one leads to a new
        // set with a fresh random UUID.
        if (accountSetIdOptional.isPresent) {
            updateAccountSet()
        } else {
            addNewAccountSet()
        }
        closeEditAccountSetDialog()
    }

    private fun onEditAccountListSaveActionPerformed() {
        updateAccountList()
        closeEditAccountListDialog()
    }

    private fun onEditSavingsGoalSaveActionPerformed() {
        // Add mode builds a goal with a random id and attaches it to the currently selected
        // account set. Edit mode overwrites the selected goal's date and amount.
        if (editSavingsGoalViewModel.isAddMode) {
            val date = editSavingsGoalViewModel.date
            val currencyAmount = editSavingsGoalViewModel.currencyAmount
            val savingsGoal = SavingsGoal(UUID.randomUUID(), date, currencyAmount)
            accountSetViewModel.addSavingsGoalsToSelectedAccountSet(savingsGoal)
        } else {
            updateSavingsGoal()
        }
        // Saving reuses the cancel handler, which only disposes the dialog.
        onEditSavingsGoalCancelActionPerformed()
    }

    private fun updateAccountSet() {
        accountSetViewModel.updateAccountSet(
                accountSetNameAndDescriptionModel.accountSetId.get(),
                accountSetNameAndDescriptionModel.name,
                Optional.ofNullable(accountSetNameAndDescriptionModel.description))
    }

    private fun updateSavingsGoal() {
        accountSetViewModel.updateSelectedSavingsGoal(
                editSavingsGoalViewModel.date,
                editSavingsGoalViewModel.currencyAmount)
    }

    private fun updateAccountList() {
        accountSetViewModel.updateAccountsForSelectedAccountSet(
                editAccountListViewModel.selectedAccounts)
    }

    private fun addNewAccountSet() {
        // A new set starts with two empty lists, so apart from its id, name and description it
        // holds nothing until it is edited further.
        val accountSetModel = AccountSetModel(
                UUID.randomUUID(),
                accountSetNameAndDescriptionModel.name,
                Optional.ofNullable(accountSetNameAndDescriptionModel.description),
                emptyList(),
                emptyList())
        accountSetViewModel.addNewAccountSet(accountSetModel)
    }

    private fun closeEditAccountSetDialog() {
        // The null check covers a dialog that was never created. Dispose does not clear the field,
        // so the next open reuses this same dialog object.
        if (editAccountSetDialog != null) {
            editAccountSetDialog!!.dispose()
        }
    }

    private fun closeEditAccountListDialog() {
        if (editAccountListDialog != null) {
            editAccountListDialog!!.dispose()
        }
    }

    /**
     * Cancel discards the edits simply by never copying the dialog's view model into
     * accountSetViewModel.
     */
    private fun onEditAccountSetCancelActionPerformed() {
        if (editAccountSetDialog != null) {
            editAccountSetDialog!!.dispose()
        }
    }

    private fun onEditAccountListCancelActionPerformed() {
        if (editAccountListDialog != null) {
            editAccountListDialog!!.dispose()
        }
    }

    private fun onEditSavingsGoalCancelActionPerformed() {
        if (editSavingsGoalDialog != null) {
            editSavingsGoalDialog!!.dispose()
        }
    }

    /**
     * Only the main view is shown here; the dialogs are built later, when first needed.
     */
    fun show() {
        accountSetView.show()
    }

}
