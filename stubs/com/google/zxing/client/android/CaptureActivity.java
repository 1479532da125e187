package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Stand-in for the barcode scanner, which needs a camera: the text typed in is returned as the
 * decoded barcode (RESULT_OK, extra SCAN_RESULT). Back returns RESULT_CANCELED.
 */
public class CaptureActivity extends Activity implements TextView.OnEditorActionListener {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    EditText text = new EditText(this);
    text.setSingleLine();
    text.setOnEditorActionListener(this);
    setContentView(text);
  }

  @Override
  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    setResult(RESULT_OK, new Intent().putExtra("SCAN_RESULT", v.getText().toString()));
    finish();
    return true;
  }
}
