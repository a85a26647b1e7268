/*
 * Drives the item picture search from start to finish. A typed row's picture button opens the
 * picture dialog, and its internet button opens the image grid while LocalEndpoints is running.
 * One test picks the first result and expects its colour on the row's image and in the Items
 * table. The other searches with no text and expects the progress dialog to stay up with its error
 * message. Fragments are found by tag only after the main looper is idled, so the transaction from
 * the previous click has run.
 */
package obnelor.yaacov.advancedshopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import localserver.LocalEndpoints;
import obnelor.yaacov.advancedshopping.HelpFunctions.FnItem;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageSearchTest extends ActivityTestBase {

    @Before
    public void server() throws Exception {
        LocalEndpoints.start(0);
    }

    private Fragment fragment(String tag) {
        // Idling first commits the fragment transaction started by the previous click. Without it,
        // findFragmentByTag can still return null.
        idle();
        return activity.getFragmentManager().findFragmentByTag(tag);
    }

    private void click(Fragment f, int id) {
        // Idles after the click so the click handler and any dialog or fragment it opens have run
        // before the next lookup.
        f.getView().findViewById(id).performClick();
        idle();
    }

    /** Opens the image search for row 0 with the given typed text. */
    private void searchFor(String text) {
        launch();
        // A fresh launch shows one empty item row at position 0. The layout gives the list child
        // views to reach with getChildAt.
        layout();
        EditText et = list().getChildAt(0).findViewById(R.id.item_cell_et);
        // Appends one character at a time, so each key is a separate text change, as from a
        // keyboard.
        for (char c : text.toCharArray()) {
            et.append(String.valueOf(c));
        }
        list().getChildAt(0).findViewById(R.id.item_cell_iv_item_image).performClick();
        click(fragment("picDialogFragment"), R.id.fragment_pic_dialog_ib_internet);
        assertNotNull(fragment("imageFragment"));
    }

    @Test
    public void pictureFromSearchIsSavedOnRowAndInSqlite() throws Exception {
        searchFor("Green Apple");
        RecyclerView grid = fragment("imageFragment").getView().findViewById(R.id.fragment_grid_view_recycler_view);
        // The grid fills asynchronously. This query is expected to yield exactly four results, and
        // waitFor gives them up to 10 s.
        waitFor(() -> grid.getAdapter().getItemCount() == 4);
        layout();
        ImageView cell = grid.getChildAt(0).findViewById(R.id.cell_image_iv);
        // Each cell's picture also arrives later, so the tap waits until the first cell has a
        // drawable.
        waitFor(() -> cell.getDrawable() != null);
        // Tapping a result brings back the picture dialog with that picture. The dialog must be
        // showing before its save button works.
        grid.getChildAt(0).performClick();
        DialogFragment pick = (DialogFragment) fragment("picDialogFragment");
        assertTrue(pick.getDialog().isShowing());
        click(pick, R.id.fragment_pic_dialog_ib_save);

        // The expected pixel takes the low 24 bits of the string's hashCode with alpha forced to
        // 0xFF. That makes it an opaque ARGB int that compares directly with getPixel.
        int color = 0xFF000000 | ("green-apple-0".hashCode() & 0xFFFFFF);
        layout();
        ImageView rowPic = list().getChildAt(0).findViewById(R.id.item_cell_iv_item_image);
        assertEquals(color, ((BitmapDrawable) rowPic.getDrawable()).getBitmap().getPixel(10, 10));
        // Column 2 (PicDefault) must be 0, because a chosen picture replaced the default. Column 1
        // (Pic) must decode through FnItem.stringToBitmap to a 48-pixel-wide bitmap of the same
        // colour.
        try (Cursor c = activity.openOrCreateDatabase("AdvancedShopping.db", 0, null)
                .rawQuery("SELECT Text, Pic, PicDefault FROM Items WHERE Text = 'Green Apple'", null)) {
            assertTrue(c.moveToFirst());
            assertEquals(0, c.getInt(2));
            Bitmap saved = FnItem.stringToBitmap(c.getString(1));
            assertEquals(48, saved.getWidth());
            assertEquals(color, saved.getPixel(10, 10));
        }
    }

    @Test
    public void searchAnswerWithoutItemsLeavesErrorShowing() throws Exception {
        // With no text the answer is expected to carry no items. The progress dialog then switches
        // to its error message instead of closing.
        searchFor("");
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        waitFor(() -> "Something went wrong...".equals(String.valueOf(shadowOf(progress).getMessage())));
        assertTrue(progress.isShowing());
    }
}
