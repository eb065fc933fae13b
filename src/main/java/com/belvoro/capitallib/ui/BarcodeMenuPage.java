/*
 * Lets the user pick an ISBN in one of two ways and hands it to showResult, which opens
 * CaptureISBNResult with the ISBN in the "CaptureIsbn" extra. A scan starts the capture activity
 * for a result and comes back through onActivityResult, matched by CAPTURE_REQUEST_CODE. A typed
 * ISBN comes from a dialog's OK button and goes straight to showResult.
 */
package com.belvoro.capitallib.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.zxing.client.android.CaptureActivity2;
import com.belvoro.capitallib.R;

/**
 * The home screen's barcode menu: scan a book's barcode, or type its ISBN, then see the search
 * result for it (CaptureISBNResult).
 */
public class BarcodeMenuPage extends Activity implements View.OnClickListener {

	/**
	 * The only request this activity starts for a result; onActivityResult checks it before
	 * reading the ISBN.
	 */
	private static final int CAPTURE_REQUEST_CODE = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.barcode_menu_page);
		findViewById(R.id.btnBeginBarcodeScanner).setOnClickListener(this);
		findViewById(R.id.btnManualInputISBN).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnBeginBarcodeScanner) {
			startActivityForResult(new Intent(this, CaptureActivity2.class), CAPTURE_REQUEST_CODE);
		} else if (v.getId() == R.id.btnManualInputISBN) {
			// Inflated on each click, so every dialog opens with an empty field; the final
			// reference lets the OK listener read that field.
			final View input = getLayoutInflater().inflate(R.layout.manual_input_isbn, null);
			new AlertDialog.Builder(this).setTitle(R.string.input_isbn).setView(input)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String isbn = ((EditText) input.findViewById(R.id.etISBN)).getText().toString().trim();
							// The text is trimmed first, so an entry of only spaces also gets the
							// prompt instead of a search, and the dialog closes either way.
							if (isbn.equals("")) {
								Toast.makeText(BarcodeMenuPage.this, R.string.please_input_isbn, Toast.LENGTH_SHORT).show();
							} else {
								showResult(isbn);
							}
						}
					}).setNegativeButton(android.R.string.cancel, null).create().show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// As LibraryCatalog: a result carrying "CaptureIsbn" opens its search; a cancelled scan
		// carries none.
		if (requestCode == CAPTURE_REQUEST_CODE && data != null) {
			String isbn = data.getStringExtra("CaptureIsbn");
			if (isbn != null) {
				showResult(isbn);
			}
		}
	}

	/**
	 * Both input paths end here with the same extra key, so the result screen opens the same way
	 * for a scanned or a typed ISBN.
	 */
	private void showResult(String isbn) {
		Intent intent = new Intent(this, CaptureISBNResult.class);
		intent.putExtra("CaptureIsbn", isbn);
		startActivity(intent);
	}
}
