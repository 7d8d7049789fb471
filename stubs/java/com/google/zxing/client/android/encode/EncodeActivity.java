// Stand-in for the zxing app's EncodeActivity: shows ENCODE_DATA as a barcode in the ENCODE_FORMAT asked, with the text under it when ENCODE_SHOW_CONTENTS is true.
package com.google.zxing.client.android.encode;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

public class EncodeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String data = getIntent().getStringExtra("ENCODE_DATA");
        // A missing or unknown ENCODE_FORMAT throws here, whereas the zxing app falls back to
        // QR_CODE and then reads ENCODE_TYPE.
        BarcodeFormat format = BarcodeFormat.valueOf(getIntent().getStringExtra("ENCODE_FORMAT"));
        // The size comes from the screen width only, whereas the zxing app takes 7/8 of the
        // smaller of width and height.
        int side = getResources().getDisplayMetrics().widthPixels * 7 / 8;
        BitMatrix matrix;
        try {
            matrix = new MultiFormatWriter().encode(data, format, side, side / 3);
        } catch (WriterException e) {
            finish();
            return;
        }
        int width = matrix.getWidth(), height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(Color.WHITE);
        ImageView image = new ImageView(this);
        image.setImageBitmap(bitmap);
        layout.addView(image);
        if (getIntent().getBooleanExtra("ENCODE_SHOW_CONTENTS", true)) {
            TextView contents = new TextView(this);
            contents.setText(data);
            contents.setTextColor(Color.BLACK);
            contents.setGravity(Gravity.CENTER);
            layout.addView(contents);
        }
        setContentView(layout);
    }
}
