/*
 * Runs the start-up path once under Robolectric with native graphics and asserts nothing. It
 * prints where the local booking server listens and launches the app. It then waits until
 * EntiActivity's list has rows, prints the three text fields of each row, and draws the window
 * into a bitmap that it writes out as a PNG.
 */
package com.symenex.icup.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.symenex.icup.android.activity.lista_enti.EntiActivity;
import com.symenex.icup.android.multi.R;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): starts the booking server replacement, launches MainActivity under Robolectric, prints what
 * the first screen shows and saves a screenshot to target/start-screen.png (or -Dicup.screenshot=...).
 * Run: mvn -q test -Dtest=StartApp
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        System.out.println("Booking server replacement: " + server.root() + " (ente list " + server.entiUrl() + ")");
        launch();
        EntiActivity enti = waitForScreen(EntiActivity.class);
        ListView list = enti.getListView();
        // The list fills after launch, so the loop below would print no rows if it ran before the
        // adapter held at least one item.
        waitFor("ente list", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        System.out.println("First screen: " + enti.getClass().getSimpleName() + ", title \""
                + activity.getSupportActionBar().getTitle() + "\"");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with a null convertView builds a fresh row for each position, so every ente
            // is printed even when the list shows only some of them.
            View row = list.getAdapter().getView(i, null, list);
            System.out.println("  ente " + ((TextView) row.findViewById(R.id.codcup)).getText() + "  "
                    + ((TextView) row.findViewById(R.id.desc)).getText() + "  " + ((TextView) row.findViewById(R.id.web)).getText());
        }
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and Bitmap.createBitmap throws if
        // either side is zero, so the window must be laid out by this point.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        File png = new File(System.getProperty("icup.screenshot", "target/start-screen.png"));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath() + " (" + shot.getWidth() + "x" + shot.getHeight() + ")");
    }
}
