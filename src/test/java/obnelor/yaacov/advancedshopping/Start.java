/*
 * Runs as a Robolectric test with native graphics, so drawing into a real bitmap gives actual
 * pixels. The steps must run in order, each needing the one before: endpoints, activity setup,
 * looper idle, fixed-size layout, then reading rows and drawing.
 */
package obnelor.yaacov.advancedshopping;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import localserver.LocalEndpoints;

/**
 * The start (README): launches MainActivity the way its host does, with the local endpoints
 * running, prints the title and the rows and writes a screenshot. Not a test; only -Dtest=Start runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        LocalEndpoints.start(0);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work the activity posted to the main looper during setup, so the title and list
        // contents are in place before they are read.
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        // Measures at exactly 480x800 and lays out at the same size; without a layout pass the
        // RecyclerView has no child rows to read or draw.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        RecyclerView list = activity.findViewById(R.id.main_activity_recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A row is one of three cell layouts, so each EditText id is tried in turn; the third
            // id is taken without a null check.
            EditText text = row.findViewById(R.id.item_cell_et) != null ? (EditText) row.findViewById(R.id.item_cell_et)
                    : row.findViewById(R.id.checked_item_cell_et) != null ? (EditText) row.findViewById(R.id.checked_item_cell_et)
                    : (EditText) row.findViewById(R.id.dep_item_cell_et);
            System.out.println("Row " + i + ": \"" + text.getText() + "\"");
        }
        // The bitmap matches the 480x800 layout, so the whole decor view fits it.
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The output path comes from the "screenshot" system property, else target/screenshot.png.
        File file = new File(System.getProperty("screenshot", "target/screenshot.png"));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 does not change the result.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
