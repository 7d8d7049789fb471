// Stand-in for the zxing scanner's CaptureActivity: decodes the frame the camera would see, read from the image file named by the system property icup.scan.image.
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No preview is shown: this stub decodes once and finishes, while the zxing scanner keeps
        // reading camera frames until one decodes or the user backs out. A missing file or an
        // image with no barcode gives RESULT_CANCELED.
        String text = decode(System.getProperty("icup.scan.image"));
        if (text == null) {
            setResult(RESULT_CANCELED);
        } else {
            // The caller's action tells it which field the text fills.
            setResult(RESULT_OK, new Intent(getIntent().getAction()).putExtra("result", text));
        }
        finish();
    }

    private static String decode(String path) {
        if (path == null)
            return null;
        Bitmap frame;
        try (InputStream in = new BufferedInputStream(new FileInputStream(path))) {
            frame = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
        if (frame == null)
            return null;
        int width = frame.getWidth(), height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        try {
            return new MultiFormatReader().decode(image,
                    Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
        } catch (ReaderException e) {
            return null;
        }
    }
}
