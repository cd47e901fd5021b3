/*
 * Renders a mixed list of row items by choosing a layout from each row's runtime type. For each
 * row it wires that row's listeners, input settings and styling, then hands the created widgets
 * back to the row item so the item can later read or update them. getView walks an ordered chain
 * of type checks, so a row is built by the first branch it matches, and plain rows fall through to
 * a header or label/value layout. Colours follow the shared application settings' night-mode flag,
 * which getView loads on demand. Only clickable text rows and checked rows report as enabled.
 */
package com.syderia.enforcement.viewmodel;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.syderia.enforcement.R;
import com.syderia.enforcement.model.ApplicationSettings;

import java.util.List;

///
///<summary>
///ArrayAdapter for List Views.
///</summary>
public class RowItemsAdapter extends ArrayAdapter<RowItem> {

    /**
     * Layout resources for each supported row kind; getView picks one per call, with _layoutId
     * used for plain rows.
     */
    private final static int _checkBoxLayoutId  = R.layout.checkbox_row_list_item;
    private final static int _editableLayoutId  = R.layout.editable_row_list_item;
    private final static int _compactEditableLayoutId  = R.layout.compact_editable_row_list_item;

    private final static int EditableWithButtonLayoutId  = R.layout.editable_with_button_row_list_item;

    private final static int _buttonLayoutId = R.layout.button_row_list_item;
    private final static int _buttonLayoutId_2 = R.layout.button_row_list_item_2;

    private final static int _doubleButtonLayoutId = R.layout.double_button_row_list_item;
    private final static int _spinnerLayoutId   = R.layout.spinner_row_list_item;
    private final static int _checkedLayoutId   = R.layout.checkeditems_list_item_2;
    private final static int _imageViewLayoutId = R.layout.imageview_row_list_item;
    private final static int _textLayoutId = R.layout.text_row_list_item;
    private final static int _layoutId = R.layout.row_list_item;

    /**
     * Supplied from outside through setFilter and returned as is by getFilter; stays null until
     * set.
     */
    private Filter _filter = null;

    /**
     * Same list passed to the superclass, kept so callers can reach the backing rows through
     * getItems.
     */
    private List<RowItem> _rowItems;

    public List<RowItem> getItems(){
        return _rowItems;
    }

    public RowItemsAdapter(Context context, List<RowItem> rowItems) {

        super(context, R.layout.row_list_item, rowItems);
        _rowItems = rowItems;
    }

    /**
     * Inflates a fresh row view on every call; convertView is consulted only to obtain a context
     * and is never reused. Each branch inflates with a null parent, configures the widgets and
     * registers them with the row item; the shared background colour is applied last to whatever
     * view the branch produced.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView = null;

        // Later branches dereference the settings singleton for the night-mode flag, so it is
        // loaded first if nothing has loaded it yet.
        if (ApplicationSettings.getApplicationSettings() == null) {
            final Context context = convertView != null ? convertView.getContext() : getContext();
            ApplicationSettings.load(context);
        }

        RowItem rowItem = getItem(position);

        // The order of these checks matters: a row that is an instance of several of these types
        // is rendered only by the first matching branch.
        if (rowItem instanceof EditableRowItem) {
            LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // The with-button subtype is tested inside the editable branch so it still receives
            // all the editable input settings below, plus its button listener.
            if ((rowItem instanceof EditableWithButtonRowItem)){
                rowView = mInflater.inflate(EditableWithButtonLayoutId, null);
                EditableWithButtonRowItem editableWithButtonRowItem = (EditableWithButtonRowItem)rowItem;
                View.OnClickListener listener = editableWithButtonRowItem.getButtonOnClickListener();
                Button editableButton = (Button) rowView.findViewById(R.id.EditableButton);
                editableButton.setOnClickListener(listener);
            } else {
                if (((EditableRowItem)rowItem).getCompactModeEnabled()){
                    rowView = mInflater.inflate(_compactEditableLayoutId, null);
                } else {
                    rowView = mInflater.inflate(_editableLayoutId, null);
                }
            }

            EditText editText = (EditText)rowView.findViewById(R.id.EditableEditText);

            // Flags are OR-ed together; numbers-only selects the number class with decimals,
            // otherwise the text class is used. For example, numbers-only plus caps-only gives
            // TYPE_CLASS_NUMBER | TYPE_NUMBER_FLAG_DECIMAL | TYPE_TEXT_FLAG_CAP_CHARACTERS, while
            // caps-only alone gives TYPE_CLASS_TEXT | TYPE_TEXT_FLAG_CAP_CHARACTERS.
            int inputType = 0;
            int defaultEditable = InputType.TYPE_CLASS_TEXT;

            inputType |=
                (((EditableRowItem)rowItem).getIsPasswordEntry()      ? InputType.TYPE_TEXT_VARIATION_PASSWORD : 0)     |
                ((((EditableRowItem)rowItem).getAllowNumbersOnly())   ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL : defaultEditable) |
                ((((EditableRowItem)rowItem).getCapsOnly())           ? InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS : 0)    |
                ((((EditableRowItem)rowItem).getIsEmailEntry())       ? InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS : 0) |
                ((((EditableRowItem)rowItem).getAreSuggestionsDisabled()) ? InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS : 0) |
                (((EditableRowItem)rowItem).getCapSentences()         ? InputType.TYPE_TEXT_FLAG_CAP_SENTENCES : 0);

            editText.setInputType(inputType);

            // The label becomes the hint, so an editable row shows its label only while the field
            // is empty.
            editText.setHint(rowItem.getLabel());
            editText.setOnEditorActionListener(((EditableRowItem)rowItem).getDoneListener());

            // TODO: Perhaps make this work as a result of a bitwise combination.
            if (((EditableRowItem)rowItem).getAllowAlphaNumericOnly()){
                // Rejects any input containing characters that are not letters or digits
                InputFilter filter = new InputFilter() {
                    // Returning null keeps the inserted text and returning an empty string
                    // discards it. A single non-alphanumeric character drops the whole inserted
                    // chunk, so typing or pasting "AB-12" inserts nothing.
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                        boolean keepOriginal = true;
                        for (int i = start; i < end; i++) {
                            if (!Character.isLetterOrDigit(source.charAt(i))){
                                keepOriginal = false;
                                break;
                            }
                        }

                        if (keepOriginal)
                            return null;
                        else
                            return "";
                    }
                };

                // Replaces any filters already on the field with this one.
                editText.setFilters(new InputFilter[]{ filter });
            }

            editText.setImeOptions(((EditableRowItem)rowItem).getImeOptions());


            // A key listener is set only when the row provides one, leaving the field's default
            // behaviour otherwise.
            if (((EditableRowItem)rowItem).getOnKeyListener() != null){
                editText.setOnKeyListener(((EditableRowItem)rowItem).getOnKeyListener());
            }

            ((EditableRowItem)rowItem).setEditText(editText);
        }
        else if (rowItem instanceof ButtonRowItem) {
            LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Rows with fields use a layout carrying a button plus header and value texts; plain
            // button rows use the single-button layout.
            if (((ButtonRowItem) rowItem).hasRowFields()){
                rowView = mInflater.inflate(_buttonLayoutId_2, null);
            } else {
                rowView = mInflater.inflate(_buttonLayoutId, null);
            }

            Button rowItemButton = (Button) rowView.findViewById(R.id.RowItemButton);
            ButtonRowItem buttonRowItem = (ButtonRowItem)rowItem;

            // With fields, the row's click listener goes straight onto the button and the texts
            // are filled from the label and value; the button itself is not handed to the row item
            // in this case.
            if (buttonRowItem.hasRowFields()){
                View.OnClickListener listener = buttonRowItem.getOnClickListener();
                rowItemButton.setOnClickListener(listener);

                TextView headerView = (TextView)rowView.findViewById(R.id.HeaderTextView);
                TextView valueView = (TextView)rowView.findViewById(R.id.ValueTextView);

                headerView.setText(rowItem.getLabel());
                valueView.setText(rowItem.getValue());

            } else {
                // Without fields, the button is handed to the row item via setButton after
                // optional left alignment.
                if (buttonRowItem.getStyleForLeftAlignment())
                    rowItemButton.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

                ((ButtonRowItem) rowItem).setButton(rowItemButton);
            }

        } else if (rowItem instanceof DoubleButtonRowItem) {
            LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            rowView = mInflater.inflate(_doubleButtonLayoutId, null);

            DoubleButtonRowItem doubleButtonRowItem = (DoubleButtonRowItem)rowItem;

            Button button1 = (Button)rowView.findViewById(R.id.Button1);
            Button button2 = (Button)rowView.findViewById(R.id.Button2);

            // Equal sizing gives the second button weight 1 with full width; otherwise the first
            // button's text is left-aligned instead.
            if (doubleButtonRowItem.getButtonsEquallySized()) {
                button2.setLayoutParams(  new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            } else {
                button1.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            }

            doubleButtonRowItem.setButton(button1);
            doubleButtonRowItem.setButton2(button2);

        } else if (rowItem instanceof TextRowItem){

            TextRowItem textRowItem = (TextRowItem)rowItem;

            LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            rowView = mInflater.inflate(_textLayoutId, null);

            TextView textView = (TextView)rowView.findViewById(R.id.ValueTextView);
            TextView subtitleTextView = (TextView)rowView.findViewById(R.id.SubtitleTextView);

            textView.setText(textRowItem.getText());

            textRowItem.setTextView(textView);

            // The subtitle view is made visible and filled only when the row has a subtitle.
            if (textRowItem.hasSubtitle()) {
                subtitleTextView.setVisibility(View.VISIBLE);
                subtitleTextView.setText(textRowItem.getSubtitle());
            }

            // Clickable rows take the row's listener on the whole row view and get extra padding
            // (10 px sides, 20 px top and bottom); these are also the text rows that isEnabled
            // reports as enabled.
            if (textRowItem.getClickable()) {
                rowView.setOnClickListener(textRowItem.getClickListener());
                textView.setPadding(10,20,10,20);
            }

            // In day mode the text is forced black to stand out on the white background set at the
            // end; night mode keeps the layout's colours.
            if (!ApplicationSettings.getApplicationSettings().getUsesNightMode()) {
                textView.setTextColor(Color.BLACK);
                subtitleTextView.setTextColor(Color.BLACK);
            }

        } else if (rowItem instanceof SpinnerRowItem) {
            LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = mInflater.inflate(_spinnerLayoutId, null);

            Spinner rowSpinner = (Spinner) rowView.findViewById(R.id.SelectionSpinner);
            SpinnerRowItem spinnerRowItem = (SpinnerRowItem)rowItem;
            // do custom processing for setting adapter contents.
            spinnerRowItem.setSpinner(rowSpinner);

        } else if (rowItem instanceof CheckedRowItem) {

            LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = mInflater.inflate(_checkedLayoutId, null);

            CheckBox rowItemCheckBox = (CheckBox) rowView.findViewById(R.id.RowItemCheckBox);
            rowItemCheckBox.setText(rowItem.getLabel());

            CheckedRowItem checkedRowItem = (CheckedRowItem)rowItem;
            rowItemCheckBox.setChecked(checkedRowItem.getIsChecked());
            // The row item is stored as the tag so the listener reads it back from the view rather
            // than capturing it, and each toggle is written into the item's checked state.
            rowItemCheckBox.setTag(rowItem);

            rowItemCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Notify anyone who needs to know..
                    ((CheckedRowItem) buttonView.getTag()).setIsChecked(isChecked);
                }
            });

            if (checkedRowItem.getLongClickListener() != null) {
                rowItemCheckBox.setOnLongClickListener(checkedRowItem.getLongClickListener());
            }

            checkedRowItem.setCheckBox(rowItemCheckBox);

            if (!ApplicationSettings.getApplicationSettings().getUsesNightMode()){
                rowItemCheckBox.setTextColor(Color.BLACK);
            }

        } else if (rowItem instanceof ImageViewRowItem) {
            LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = mInflater.inflate(_imageViewLayoutId, null);
            ImageView rowItemImageView = (ImageView) rowView.findViewById(R.id.RowItemImageView);

            ImageViewRowItem imageViewRowItem = (ImageViewRowItem)rowItem;
            imageViewRowItem.setImageView(rowItemImageView);

        } else if (rowItem instanceof CheckBoxRowItem) {

            LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            rowView = mInflater.inflate(_checkBoxLayoutId, null);
            TextView textView = (TextView) rowView.findViewById(R.id.RowItemCheckBoxTextView);
            textView.setText(rowItem.getLabel());
            CheckBox checkbox = (CheckBox) rowView.findViewById(R.id.RowItemRightAlignedCheckBox);

            CheckBoxRowItem rowItemCheckBox = (CheckBoxRowItem)rowItem;

            checkbox.setChecked(rowItemCheckBox.getIsChecked());
            checkbox.setTag(rowItem);

            // Without a row-supplied listener, toggles are written back into the row's checked
            // state; a supplied listener replaces that write-back entirely.
            if (rowItemCheckBox.getListener() == null) {
                checkbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Notify anyone who needs to know...
                        ((CheckBoxRowItem) buttonView.getTag()).setIsChecked(isChecked);
                    }
                });
            } else {
                checkbox.setOnCheckedChangeListener(rowItemCheckBox.getListener());
            }

            rowItemCheckBox.setCheckBox(checkbox);

            if (!ApplicationSettings.getApplicationSettings().getUsesNightMode()){
                textView.setTextColor(Color.BLACK);
            }


        } else {
            // Fallback for plain rows: header rows get a bold 20sp label, and label/value rows get
            // an 18sp normal label and value.
            LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = mInflater.inflate(_layoutId, null);

            TextView headerTextView = (TextView) rowView.findViewById(R.id.HeaderTextView);
            final TextView valueTextView = (TextView) rowView.findViewById(R.id.ValueTextView);
            headerTextView.setText(rowItem.getLabel());

            if (!rowItem.getIsHeader()) {

                // Label and value row.
                headerTextView.setTypeface(null, Typeface.NORMAL);
                headerTextView.setTextSize(18);

                valueTextView.setTextSize(18);
                valueTextView.setText(rowItem.getValue());

                // Binding the value view lets RowItem.setValue update the displayed text later
                // without re-rendering the row.
                rowItem.setValueTextView(valueTextView);

                // Colours are captured before the day-mode override below, so a tap in night mode
                // restores the layout's original default colour, while in day mode the text is set
                // black.
                final ColorStateList oldColors =  valueTextView.getTextColors();
                valueTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        valueTextView.setSelected(true);

                        if (ApplicationSettings.getApplicationSettings().getUsesNightMode()) {
                            valueTextView.setTextColor(oldColors.getDefaultColor());
                        } else {
                            valueTextView.setTextColor(Color.BLACK);
                        }
                    }
                });

            } else {
                headerTextView.setTypeface(null, Typeface.BOLD);
                headerTextView.setTextSize(20);
                // Headers stay single-line unless the row was built with multiple lines enabled.
                headerTextView.setSingleLine(!rowItem.getDisplayOnMultipleLines());
            }

            if (!ApplicationSettings.getApplicationSettings().getUsesNightMode()){
                headerTextView.setTextColor(Color.BLACK);
                valueTextView.setTextColor(Color.BLACK);
            }
        }

        // Applied after every branch, so each row kind gets a white background in day mode and a
        // black one in night mode.
        if (!ApplicationSettings.getApplicationSettings().getUsesNightMode()){
            rowView.setBackgroundColor(Color.WHITE);
        } else {
            rowView.setBackgroundColor(Color.BLACK);
        }

        return rowView;
    }

    /**
     * Only clickable text rows and checked rows are selectable; every other row, including button
     * and editable rows, reports false here.
     */
    @Override
    public boolean isEnabled(int position) {
        RowItem rowItem = getItem(position);
        return ((rowItem instanceof TextRowItem) && ((TextRowItem)rowItem).getClickable()) ||
                (rowItem instanceof CheckedRowItem);
    }

    /**
     * Returning false makes the list consult isEnabled for each position.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    public void setFilter(Filter filter){
        _filter = filter;
    }

    /**
     * Returns the filter set via setFilter, or null if none was set.
     */
    @Override
    public Filter getFilter(){
        return _filter;
    }
}
