/*
 * Builds a titleless dialog from a layout holding a time picker and three buttons, coloured for
 * day or night mode from the application settings. Callers set button text and attach listeners
 * through the getters, seed the picker with updateTime and read the choice back with getTime.
 */
package com.syderia.enforcement.viewmodel;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.syderia.enforcement.R;
import com.syderia.enforcement.model.ApplicationSettings;

import java.util.Date;

public class CustomTimePicker extends Dialog {

    private TimePicker _timePicker;
    private TextView _titleTextView;
    private Button _button1;
    private Button _button2;
    private Button _button3;

    public CustomTimePicker(Context context, String title) {

        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.custom_dialog_time);

        _titleTextView = (TextView)findViewById(R.id.titleTextView);
        _titleTextView.setText(title);

        _timePicker = (TimePicker)findViewById(R.id.timePicker1);

        // Settings are loaded on demand here because the night-mode check below dereferences them.
        if(ApplicationSettings.getApplicationSettings() == null) {

            ApplicationSettings.load(context);
        }

        LinearLayout buttonLinearLayout = (LinearLayout)findViewById(R.id.buttonLinearLayout);
        // Black is the night-mode colour; the day-mode branch below replaces it with white.
        buttonLinearLayout.setBackgroundColor(Color.BLACK);

        if (!ApplicationSettings.getApplicationSettings().getUsesNightMode()) {

            _titleTextView.setBackgroundColor(Color.WHITE);
            _titleTextView.setTextColor(Color.BLACK);
            _timePicker.setBackgroundColor(Color.WHITE);
            findViewById(android.R.id.content).setBackgroundColor(Color.WHITE);


            buttonLinearLayout.setBackgroundColor(Color.WHITE);
        }

        setTitle(title);

        _button1 = (Button)findViewById(R.id.PrimaryButton);
        _button2 = (Button)findViewById(R.id.SecondaryButton);
        _button3 = (Button)findViewById(R.id.TertiaryButton);
    }

    public TimePicker getTimePicker() {

        return _timePicker;
    }

    public void setPrimaryButtonText(String text) {

        _button1.setText(text);
    }

    public Button getPrimaryButton() {

        return _button1;
    }

    public void setSecondaryButtonText(String text) {

        _button2.setText(text);
    }

    public Button getSecondaryButton() {

        return _button2;
    }

    public void setTertiaryButtonText(String text) {

        _button3.setText(text);
    }

    public Button getTertiaryButton() {

        return _button3;
    }

    /**
     * The hour uses the picker's 0 to 23 range and the minute 0 to 59.
     */
    public void updateTime(int hour, int minute) {

        _timePicker.setCurrentHour(hour);
        _timePicker.setCurrentMinute(minute);
    }

    /**
     * Returns the current date and time with only the hour and minute replaced, in the local time
     * zone, so seconds and milliseconds come from the moment of the call. Example: picking 14:30
     * at 09:12:45 yields today at 14:30:45.
     */
    public Date getTime() {

        Date date = new Date();

        date.setHours(_timePicker.getCurrentHour());
        date.setMinutes(_timePicker.getCurrentMinute());

        return date;
    }
}
