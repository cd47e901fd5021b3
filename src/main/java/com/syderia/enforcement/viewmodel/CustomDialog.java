/*
 * A dialog with a title, an optional message, an optional edit field and up to three buttons,
 * painted black or white according to the night-mode setting. The constructor hides the message,
 * the edit field and the second and third buttons, and the show methods reveal them. Any null
 * click listener is replaced by one that dismisses the dialog. On API levels above
 * ICE_CREAM_SANDWICH_MR1, showSecondaryButton swaps the text and listeners of the first two
 * buttons, so setPrimaryButton has to be called before it.
 */
package com.syderia.enforcement.viewmodel;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syderia.enforcement.R;
import com.syderia.enforcement.model.ApplicationSettings;

public class CustomDialog extends Dialog {
    private TextView _titleTextView;
    private TextView _textView;
    private EditText _editText;
    private Button _button1, _button2, _button3;
    /**
     * Kept so that showSecondaryButton can swap the listeners of the first two buttons.
     */
    private View.OnClickListener _button1OnClickListener, _button2OnClickListener, _button3OnClickListener;

    public CustomDialog(Context context, String title) {
        super(context);
        // A transparent window, so only the layout's own backgrounds show.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Must come before setContentView, which Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog);

        _titleTextView = (TextView) findViewById(R.id.titleTextView);
        _titleTextView.setText(title);

        _textView = (TextView) findViewById(R.id.textView);
        _textView.setVisibility(View.GONE);

        _editText = (EditText) findViewById(R.id.editText);
        _editText.setVisibility(View.GONE);

        _button1 = (Button) findViewById(R.id.button1);
        _button2 = (Button) findViewById(R.id.button2);
        _button2.setVisibility(View.GONE);

        _button3 = (Button) findViewById(R.id.button3);
        _button3.setVisibility(View.GONE);

        // The dialog fills the screen width, and its height fits the content.
        getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        if (ApplicationSettings.getApplicationSettings() == null) {
            ApplicationSettings.load(context);
        }

        // Night mode uses black backgrounds with white text; otherwise the colors are reversed.
        if (ApplicationSettings.getApplicationSettings().getUsesNightMode() == true) {
            _titleTextView.setBackgroundColor(Color.BLACK);
            _titleTextView.setTextColor(Color.WHITE);
            _textView.setBackgroundColor(Color.BLACK);
            _textView.setTextColor(Color.WHITE);

            LinearLayout customDialogLinearLayout = (LinearLayout) findViewById(R.id.customDialog);
            customDialogLinearLayout.setBackgroundColor(Color.BLACK);

            LinearLayout titleLinearLayout = (LinearLayout) findViewById(R.id.titleLinearLayout);
            titleLinearLayout.setBackgroundColor(Color.BLACK);

            LinearLayout buttonLinearLayout = (LinearLayout) findViewById(R.id.buttonLinearLayout);
            buttonLinearLayout.setBackgroundColor(Color.BLACK);
        } else {
            _titleTextView.setBackgroundColor(Color.WHITE);
            _titleTextView.setTextColor(Color.BLACK);
            _textView.setBackgroundColor(Color.WHITE);
            _textView.setTextColor(Color.BLACK);

            LinearLayout customDialogLinearLayout = (LinearLayout)findViewById(R.id.customDialog);
            customDialogLinearLayout.setBackgroundColor(Color.WHITE);

            LinearLayout titleLinearLayout = (LinearLayout)findViewById(R.id.titleLinearLayout);
            titleLinearLayout.setBackgroundColor(Color.WHITE);

            LinearLayout buttonLinearLayout = (LinearLayout)findViewById(R.id.buttonLinearLayout);
            buttonLinearLayout.setBackgroundColor(Color.WHITE);
        }
    }

    public void showTextView(String text) {
        _textView.setText(text);
        _textView.setVisibility(View.VISIBLE);
    }

    public void showEditText(String text) {
        showEditText(text, InputType.TYPE_CLASS_TEXT);
    }

    /**
     * text becomes the hint, not the field's content; inputType is an InputType value such as
     * TYPE_CLASS_NUMBER.
     */
    public void showEditText(String text, int inputType) {
        _editText.setHint(text);
        _editText.setVisibility(View.VISIBLE);
        _editText.setInputType(inputType);
    }

    public EditText getEditText() { return _editText; }

    public void setPrimaryButton(String text, View.OnClickListener buttonOnClickListener) {
        _button1.setText(text);
        // A null listener is replaced by one that dismisses the dialog.
        if (buttonOnClickListener == null) {
             buttonOnClickListener = new View.OnClickListener() {
                 @Override
                 public void onClick(View view) { dismiss(); }
             };
        }
        _button1.setOnClickListener(buttonOnClickListener);
        _button1OnClickListener = buttonOnClickListener;
    }

    public void showSecondaryButton(String text, View.OnClickListener buttonOnClickListener) {
        if (buttonOnClickListener == null) {
            buttonOnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) { dismiss(); }
            };
        }
        _button2.setText(text);
        _button2.setVisibility(View.VISIBLE);
        _button2.setOnClickListener(buttonOnClickListener);
        _button2OnClickListener = buttonOnClickListener;

        // For example, after setPrimaryButton("OK", a) and showSecondaryButton("Cancel", b),
        // button1 shows Cancel with b and button2 shows OK with a. If setPrimaryButton was never
        // called, button2 receives the null stored primary listener.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            // getText is cast to String, so the first button's text must be a plain String.
            String textButton1 = (String) _button1.getText();
            _button1.setText(_button2.getText());
            _button1.setOnClickListener(_button2OnClickListener);
            _button2.setText(textButton1);
            _button2.setOnClickListener(_button1OnClickListener);
        }
    }

    /**
     * No swap happens here; the third button keeps its own text and listener.
     */
    public void showTertiaryButton(String text, View.OnClickListener buttonOnClickListener) {
        if (buttonOnClickListener == null) {
            buttonOnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) { dismiss(); }
            };
        }
        _button3.setText(text);
        _button3.setVisibility(View.VISIBLE);
        _button3.setOnClickListener(buttonOnClickListener);
        _button3OnClickListener = buttonOnClickListener;
    }

    /**
     * Because it takes a String, this overloads Dialog.setTitle(CharSequence); a CharSequence that
     * is not a String goes to Dialog's method and does not reach this title view.
     */
    public void setTitle(String title) {
        _titleTextView.setText(title);
    }

}
