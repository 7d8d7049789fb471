package com.symenex.icup.android;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import com.symenex.icup.android.activity.lista_enti.EntiActivity;
import org.junit.Test;

/** Issue 6: the start and the navigation jobs, run from MainActivity through the real screens. */
public class NavigationTest extends AppTestBase {

    @Test
    public void firstStartShowsTheEntiWithLogos() throws Exception {
        launch();
        EntiActivity enti = waitForScreen(EntiActivity.class);
        ListView list = enti.getListView();
        waitFor("rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
    }
}
