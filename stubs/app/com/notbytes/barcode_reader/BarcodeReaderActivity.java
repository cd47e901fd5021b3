/*
 * Stand-in for the camera barcode scanner library's BarcodeReaderActivity (the library is not
 * served here and the camera is a device). Instead of scanning, it shows a text field and an OK
 * button; OK returns RESULT_OK with a real Barcode built from the typed value under
 * KEY_CAPTURED_BARCODE. Back returns RESULT_CANCELED.
 */
package com.notbytes.barcode_reader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.gms.vision.barcode.Barcode;

public class BarcodeReaderActivity extends Activity {

    public static final String KEY_CAPTURED_BARCODE = "key_captured_barcode";

    /**
     * The focus and flash switches belong to the camera, so the stand-in accepts and ignores them.
     */
    public static Intent getLaunchIntent(Context context, boolean autoFocus, boolean useFlash) {
        return new Intent(context, BarcodeReaderActivity.class);
    }

    private EditText _valueEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        _valueEditText = new EditText(this);
        _valueEditText.setId(android.R.id.edit);
        _valueEditText.setHint("Barcode value");
        layout.addView(_valueEditText);

        Button okButton = new Button(this);
        okButton.setId(android.R.id.button1);
        okButton.setText("OK");
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOk();
            }
        });
        layout.addView(okButton);

        setContentView(layout);
    }

    private void onOk() {
        String value = _valueEditText.getText().toString();

        // Ticket barcodes are printed as Code 128
        Barcode barcode = new Barcode();
        // The format is always Code 128 here, whatever was typed, whereas the library's scanner
        // reports the format it detected.
        barcode.format = Barcode.CODE_128;
        barcode.valueFormat = Barcode.TEXT;
        barcode.rawValue = value;
        barcode.displayValue = value;

        Intent data = new Intent();
        data.putExtra(KEY_CAPTURED_BARCODE, barcode);
        setResult(RESULT_OK, data);
        finish();
    }
}
