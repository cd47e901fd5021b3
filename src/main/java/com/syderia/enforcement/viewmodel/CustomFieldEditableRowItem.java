/*
 * Builds an editable row from a CustomField: the field's name is the label and its value is the
 * initial value. A Numeric value type turns on numbers-only input.
 */
package com.syderia.enforcement.viewmodel;

import com.syderia.enforcement.model.CustomField;

public class CustomFieldEditableRowItem extends EditableRowItem {
    private CustomField _customField;

    public CustomFieldEditableRowItem(CustomField customField) {
        super(customField.getName(), null);
        _customField = customField;
        setInitialValue(customField.getValue());
        if(customField.getValueType() == CustomField.ValueType.Numeric) {
            setAllowNumbersOnly(true);
        }
    }

    public CustomField getCustomField() { return _customField; }
}
