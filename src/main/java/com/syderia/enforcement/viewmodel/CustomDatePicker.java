/*
 * A dialog holding a title, a DatePicker and three buttons, repainted in day-mode colors when
 * night mode is off. The constructor reaches into the DatePicker's private fields through
 * reflection: it widens the month input, can hide the day picker, and, once the month field has
 * been found, replaces the month labels with twelve fixed strings. Each reflective method catches
 * its own exceptions and only prints them, so on a DatePicker without those fields the dialog
 * still opens with the stock look. Callers set button text through the setters and attach handlers
 * through the button getters after construction.
 */
package com.syderia.enforcement.viewmodel;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syderia.enforcement.R;
import com.syderia.enforcement.model.ApplicationSettings;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class CustomDatePicker extends Dialog {
    private TextView _titleTextView;
    private DatePicker _datePicker;
    private Button _button1, _button2, _button3;
    /**
     * setMonthWidth sets this once it finds the month input field; the constructor uses it to
     * decide whether to call setMonthPickerStrings.
     */
    private boolean _hasSetWidth;

    public CustomDatePicker(Context context, String title) {
        this(context, title, false);
    }

    public CustomDatePicker(Context context, String title, boolean removeDayPicker) {
        super(context);
        // Must come before setContentView, because Android requires window features to be
        // requested before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog_date);
        _titleTextView = (TextView) findViewById(R.id.titleTextView);
        _titleTextView.setText(title);

        _datePicker = (DatePicker) findViewById(R.id.datePicker1);
        // Loads the settings on first use so the night-mode check below has a value to read.
        if (ApplicationSettings.getApplicationSettings() == null) {
            ApplicationSettings.load(context);
        }

        LinearLayout buttonLinearLayout = (LinearLayout) findViewById(R.id.buttonLinearLayout);
        // Black by default; the day-mode branch below repaints it white.
        buttonLinearLayout.setBackgroundColor(Color.BLACK);

        if (ApplicationSettings.getApplicationSettings().getUsesNightMode() == false) {
            _titleTextView.setBackgroundColor(Color.WHITE);
            _titleTextView.setTextColor(Color.BLACK);
            _datePicker.setBackgroundColor(Color.WHITE);

            findViewById(android.R.id.content).setBackgroundColor(Color.WHITE);

            LinearLayout customDatePickerLinearLayout = (LinearLayout) findViewById(R.id.customDatePicker);
            customDatePickerLinearLayout.setBackgroundColor(Color.WHITE);

            LinearLayout buttonLayout = (LinearLayout) findViewById(R.id.buttonLinearLayout);
            buttonLayout.setBackgroundColor(Color.WHITE);
        }

        // Must run before the _hasSetWidth check below, because this is the call that sets that
        // flag.
        setMonthWidth();

        // Hides the day column, leaving only month and year.
        if (removeDayPicker) {
            hideDayPicker();
        }

        if (_hasSetWidth) {
            setMonthPickerStrings();
        }

        _button1 = (Button) findViewById(R.id.PrimaryButton);
        _button2 = (Button) findViewById(R.id.SecondaryButton);
        _button3 = (Button) findViewById(R.id.TertiaryButton);
    }

    public void setMonthWidth() {
        try {
            Class<?> datePickerClass = _datePicker.getClass();
            // getDeclaredField throws when the field does not exist; the catch then handles it and
            // _hasSetWidth stays false.
            Field monthField = datePickerClass.getDeclaredField("mMonthSpinnerInput");
            if (monthField != null) {
                _hasSetWidth = true;
                // 120 at density 2.0 gives 240 pixels.
                int widthInPixels = (int) convertDpToPixels(120);
                monthField.setAccessible(true);
                // The field's value is cast to EditText. A value of another type throws
                // ClassCastException, which is also caught below, but by then _hasSetWidth is
                // already true.
                Object month = monthField.get(_datePicker);
                ((EditText)month).setWidth(widthInPixels);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void hideDayPicker() {
        // Tries both field names, and each attempt catches its own exception, so a missing first
        // name does not stop the second.
        hideDayPickerByName("mDayPicker");
        hideDayPickerByName("mDaySpinner");
    }

    private void hideDayPickerByName(String name) {
        try {
            Field dayField = _datePicker.getClass().getDeclaredField(name);
            if (dayField != null) {
                dayField.setAccessible(true);
                Object dayPicker = new Object();
                dayPicker = dayField.get(_datePicker);
                ((View) dayPicker).setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setMonthPickerStrings() {
        try {
            // Walks every declared field; only the three names below are acted on, and each one is
            // handled in its own way.
            Field f[] = _datePicker.getClass().getDeclaredFields();
            // Twelve labels, where index 0 is month 1; setRange below is given the range 1 to 12.
            String[] monthViews = new String[]{"Jan-01", "Feb-02", "Mar-03", "Apr-04", "May-05", "Jun-06", "Jul-07",
                    "Aug-08", "Sep-09", "Oct-10", "Nov-11", "Dec-12"};
            for (Field field : f) {
                field.setAccessible(true);
                Log.d("field name", field.getName());
                if (field.getName().equals("mMonthPicker")) {
                    Object dayPicker = new Object();
                    dayPicker = field.get(_datePicker);

                    Class<?> CName = field.getType();
                    Method method = CName.getDeclaredMethod("setRange", new Class[]{int.class, int.class, String[].class});
                    method.setAccessible(true);
                    method.invoke(dayPicker, new Object[]{1, 12, monthViews});
                } else if (field.getName().equals("mMonthSpinner")) {
                    Object dayPicker = new Object();
                    dayPicker = field.get(_datePicker);

                    Class<?> CName = field.getType();
                    // The method is looked up on the field's declared type, not on the runtime
                    // class of its value.
                    Method method = CName.getDeclaredMethod("setDisplayedValues", new Class[]{String[].class});
                    method.setAccessible(true);
                    method.invoke(dayPicker, new Object[]{monthViews});
                } else if (field.getName().equals("mShortMonths")) {
                    // Overwrites the field directly with the label array.
                    field.set(_datePicker, monthViews);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public DatePicker getDatePicker() { return _datePicker; }

    /**
     * The constructor looks up all three buttons, so these setters can be used right after
     * construction.
     */
    public void setPrimaryButtonText(String text) {
        _button1.setText(text);
    }

    public Button getPrimaryButton() { return _button1; }

    public void setSecondaryButtonText(String text) {
        _button2.setText(text);
    }

    public Button getSecondaryButton() { return _button2; }

    public void setTertiaryButtonText(String text) {
        _button3.setText(text);
    }

    public Button getTertiaryButton() { return _button3; }

    /**
     * Returns dp times the display density; the int and double overloads only cast to float.
     */
    protected float convertDpToPixels(float dp){
        Resources resources = getContext().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return dp * metrics.density;
    }

    protected float convertDpToPixels(int dp){
        return convertDpToPixels((float) dp);
    }

    protected float convertDpToPixels(double dp){
        return convertDpToPixels((float) dp);
    }
}
