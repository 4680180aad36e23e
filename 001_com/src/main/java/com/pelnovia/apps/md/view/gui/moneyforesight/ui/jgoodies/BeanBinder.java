package com.pelnovia.apps.md.view.gui.moneyforesight.ui.jgoodies;

import com.jgoodies.binding.PresentationModel;
import com.jgoodies.binding.adapter.Bindings;
import com.jgoodies.binding.beans.Model;
import com.jgoodies.binding.beans.PropertyConnector;
import com.jgoodies.binding.binder.Binders;
import com.jgoodies.binding.binder.PresentationModelBinder;
import com.jgoodies.binding.binder.ValueModelBindingBuilder;
import com.jgoodies.binding.list.SelectionInList;
import com.jgoodies.binding.value.AbstractValueModel;
import com.jgoodies.binding.value.ValueModel;
import com.pelnovia.apps.md.view.gui.moneyforesight.common.NullArgumentException;
import com.pelnovia.awt.JDateField;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextField;

/**
 * Designed for use with MVC where JGoodies is used
 * to manage the binding between properties of an object
 * and properties of the UI.
 *
 * The constructor throws the {@link NullArgumentException}
 * runtime exception for a null bean.
 * 
 * @param <BEAN> the type of bound bean
 */
public final class BeanBinder<BEAN extends Model> {

    private final PresentationModel<BEAN> presentationModel;
    private final PresentationModelBinder binder;

    /**
     * Constructor
     *
     * @param bean  the bean/model/business value object to bind to
     */
    public BeanBinder(BEAN bean) {
        // The bean is checked before the presentation model is built, so a null fails here and not
        // on the first bind. The message names it "model".
        NullArgumentException.throwIfNull(bean, "model");
        this.presentationModel = new PresentationModel<BEAN>(bean);
        // Every binding made through this class goes through this one binder and presentation
        // model. Components bound to the same property name therefore share one value model.
        this.binder = Binders.binderFor(presentationModel);
    }

    /**
     * Provide a checkbox two-way data binding
     *
     * @param checkboxBooleanPropertyName  the boolean property of the bean that is
     *        bound to the checkbox
     * @param checkboxField  the checkbox to bind to
     */
    public void bindCheckBox(String checkboxBooleanPropertyName, JCheckBox checkboxField) {
        binder.bindBeanProperty(checkboxBooleanPropertyName)
            .to(checkboxField);
    }

    /**
     * Provide a combo two-way data binding
     *
     * @param selectionListPropertyName  the property name of the values that can be selected
     * @param selectedValuePropertyName  the property name of the selected value
     * @param combo  the combo to bind to
     */
    public void bindCombo(String selectionListPropertyName, String selectedValuePropertyName, JComboBox combo) {
        // Both the list of choices and the selected value are bean properties. Picking an item in
        // the combo writes the selected-value property back to the bean.
        SelectionInList<?> selectionInList = getSelectionInList(selectionListPropertyName, selectedValuePropertyName);

        binder.bind(selectionInList).to(combo);
    }

    /**
     * Provide a one-way data binding to populate a list
     *
     * @param selectionListPropertyName  the name of the property in the model that provides the selection values
     * @param list  the list to provide the values on
     */
    public void bindList(String selectionListPropertyName, JList list) {
        // No selection holder is supplied, so choosing a row does not update any bean property.
        SelectionInList<?> selectionInList = getSelectionInList(selectionListPropertyName);

        binder.bind(selectionInList).to(list);
    }

    /**
     * Provide a two-way data binding to a list
     *
     * @param selectionListPropertyName  the name of the property in the model that provides the selection values
     * @param selectedValuedPropertyName the name of the property in the model that is updated with the selected value in the list
     * @param list  the list to provide the values on
     */
    public void bindList(String selectionListPropertyName, String selectedValuedPropertyName, JList list) {
        SelectionInList<?> selectionInList = getSelectionInList(selectionListPropertyName, selectedValuedPropertyName);

        binder.bind(selectionInList).to(list);
    }

    /**
     * Creates a selection in list based on the property in the model for
     * the selection list
     * 
     * @param selectionListPropertyName  the name of the property in the model that provides the selection values
     *
     * @return SelectionInList<?> instance for binding
     */
    private SelectionInList<?> getSelectionInList(String selectionListPropertyName) {
        // Only the list property is wrapped. The selection lives only in this SelectionInList.
        return new SelectionInList<>(getValueModel(selectionListPropertyName));
    }

    /**
     * Creates a selection in list based on the expressions in the model for
     * selection list and selected value
     *
     * @param selectionListPropertyName  the name of the property in the model that provides the selection values
     * @param selectedItemPropertyName  the name of the property in the model that provides the selected value
     *
     * @return SelectionInList<?> supplied with the selection list and the selected value
     */
    private SelectionInList<?> getSelectionInList(String selectionListPropertyName, String selectedItemPropertyName) {
        // Both value models come from the same presentation model, so they follow bean changes and
        // bean replacement together.
        return new SelectionInList<Object>(getValueModel(selectionListPropertyName), getValueModel(selectedItemPropertyName));
    }

    /**
     * Get a reference to the underlying value model for a property name
     *
     * @param propertyName the name of the property in the model
     * @return ValueModel for the property name
     */
    public ValueModel getValueModel(String propertyName) {
        return presentationModel.getModel(propertyName);
    }

    /**
     * Shortcut method to connect a property in the model and another
     * bean (such as one in a dialog) and update one from the other
     * immediately
     *
     * @param billModelPropertyName  the property of the model that is attached
     * @param someBean  the bean to connect the model property to
     * @param somePropertyName  the property of the bean to connect the model to
     */
    public void connectAndUpdate(String billModelPropertyName, Object someBean, String somePropertyName) {
        // The other bean's property is set from the model's current value at once. After that, a
        // change on either side is copied to the other.
        PropertyConnector.connectAndUpdate(presentationModel.getModel(billModelPropertyName), someBean, somePropertyName);
    }

    /**
     * Provide a "commit on key typed" two-way data binding with a text field
     *
     * @param propertyName  the bean property bound to the text field
     * @param textField  the text field to bind to
     */
    public void bindTextField(String propertyName, JTextField textField) {
        // ON_KEY_TYPED commits on every keystroke. The bean property changes while typing, not
        // only when focus leaves the field.
        binder.bindBeanProperty(propertyName).to(textField, ValueModelBindingBuilder.Commit.ON_KEY_TYPED);
    }

    /**
     * Provide a date field two-way data binding. Uses property propertyName in the
     * model as a ValueModel and maps the value in it to the dateInt property in
     * calendarCombo. A "dateChanged" listener on calendarCombo pushes its new value
     * into the model. The property name is also set as the field's validation
     * message key. <br>
     *
     * @param propertyName  the property in the model bound to this date field
     * @param calendarCombo  the field to bind to
     */
    public void bindPelnoviaDateField(String propertyName, JDateField calendarCombo){
        AbstractValueModel model = presentationModel.getModel(propertyName);
        // The model's "value" is property 1 and the field's "dateInt" is property 2. Plain connect
        // copies neither value at this point.
        final PropertyConnector connector = PropertyConnector.connect(model, "value", calendarCombo, "dateInt");
        // Pushes the field's dateInt into the model whenever the field reports "dateChanged". This
        // is in addition to whatever change events the connector observes itself.
        calendarCombo.addPropertyChangeListener("dateChanged", e -> {
            connector.updateProperty1();
        });

        // Uses the property name as the key, so validation results for that property can be
        // matched to this field.
        setValidationMessageKey(calendarCombo, propertyName);
    }

    /**
     * Quick helper method for setting key for messaging in the validation
     * framework
     *
     * @param comp  the component to set the client for
     * @param messageKey  the key for messaging
     */
    private void setValidationMessageKey(JComponent comp, Object messageKey) {
        // A null key stores null under the client property, which removes it. Otherwise the key is
        // wrapped in a one-element array.
        Object[] keyArray = messageKey == null ? null : new Object[] {messageKey};
        comp.putClientProperty("validation.messageKeys", keyArray);
    }

    /**
     * Provide a two-way data binding for a table
     * 
     * @param selectionListPropertyName  the name of the property in the model where the selection values are available
     * @param selectedValuedPropertyName  the name of the property in the model that holds the selection
     * @param table  the table to provide the values on
     */
    public void bindTable(String selectionListPropertyName, String selectedValuedPropertyName, JTable table) {
        SelectionInList<?> selectionInList = getSelectionInList(selectionListPropertyName, selectedValuedPropertyName);
        // Both the rows and the selected row come from the bean, through the same SelectionInList
        // used for lists.
        Bindings.bind(table, selectionInList);
    }
}
