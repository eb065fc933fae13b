package com.google.zxing.client.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * Stand-in for the barcode scanner's camera screen (com.google.zxing.client.android.CaptureActivity2,
 * which the app names but does not hold). There is no camera here: the picture that stands for the
 * camera frame is the image file named by the setting (system property) "standin.capture.image".
 * It is decoded with zxing core for a product barcode (EAN/UPC, as on a book); the text found is
 * returned in the extra "CaptureIsbn". With no image, or no barcode in it, the screen ends as a
 * cancelled scan does: RESULT_CANCELED and no data.
 */
public class CaptureActivity2 extends Activity {

	public static final String IMAGE_SETTING = "standin.capture.image";

	private static final String TAG = CaptureActivity2.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String text = null;
		String path = System.getProperty(IMAGE_SETTING);
		Bitmap frame = path == null ? null : BitmapFactory.decodeFile(path);
		if (frame != null) {
			text = decode(frame);
		}
		Log.i(TAG, "image " + path + ", barcode " + text);
		if (text != null) {
			setResult(RESULT_OK, new Intent().putExtra("CaptureIsbn", text));
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	private static String decode(Bitmap frame) {
		int width = frame.getWidth();
		int height = frame.getHeight();
		int[] pixels = new int[width * height];
		frame.getPixels(pixels, 0, width, 0, 0, width, height);
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.POSSIBLE_FORMATS,
				EnumSet.of(BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E));
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		try {
			Result result = new MultiFormatReader().decode(
					new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints);
			return result.getText();
		} catch (NotFoundException e) {
			return null;
		}
	}
}
