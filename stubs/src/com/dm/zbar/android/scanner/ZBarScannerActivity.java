/*
 * Stand-in for the ZBar barcode scanner library: this host has no camera, so the activity shows a
 * text field where the code is typed, with OK and Cancel buttons built in code. OK returns
 * RESULT_OK with the typed code in the String extra "SCAN_RESULT"; Cancel or back returns
 * RESULT_CANCELED. With the boolean extra "multiple" set, several codes can be typed, one a line;
 * they come back in "SCAN_RESULT" joined by "\n".
 */
package com.dm.zbar.android.scanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ZBarScannerActivity extends Activity {

    private EditText codeET;
    private boolean multiple;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        multiple = getIntent().getBooleanExtra("multiple", false);

        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        TextView label = new TextView(this);
        label.setText(multiple ? "No camera: type the codes, one a line" : "No camera: type the code");
        root.addView(label);

        codeET = new EditText(this);
        if (multiple) {
            codeET.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            codeET.setMinLines(3);
        } else {
            codeET.setInputType(InputType.TYPE_CLASS_TEXT);
            codeET.setSingleLine(true);
        }
        codeET.setHint("Code");
        root.addView(codeET, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        Button cancelBtn = new Button(this);
        cancelBtn.setText("Cancel");
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        Button okBtn = new Button(this);
        okBtn.setText("OK");
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnCode();
            }
        });
        LinearLayout.LayoutParams half = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        buttons.addView(cancelBtn, half);
        buttons.addView(okBtn, new LinearLayout.LayoutParams(half));
        root.addView(buttons, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        setContentView(root);
    }

    /** Returns the typed code(s); nothing typed counts as a cancel. */
    private void returnCode() {
        String typed = codeET.getText().toString();
        StringBuilder codes = new StringBuilder();
        if (multiple) {
            for (String line : typed.split("\n")) {
                String code = line.trim();
                if (code.length() > 0) {
                    if (codes.length() > 0) {
                        codes.append('\n');
                    }
                    codes.append(code);
                }
            }
        } else {
            codes.append(typed.trim());
        }
        if (codes.length() == 0) {
            setResult(RESULT_CANCELED);
        } else {
            Intent data = new Intent();
            data.putExtra("SCAN_RESULT", codes.toString());
            setResult(RESULT_OK, data);
        }
        finish();
    }
}
