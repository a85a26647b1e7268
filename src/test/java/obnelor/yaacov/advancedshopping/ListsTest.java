/*
 * Drives list management through MainActivity's drawer, dialogs and fragments. Each outcome is
 * checked by the action bar title, the rows on screen, and SQLite read through FnSqlDb. The
 * picture tests return a camera result through Robolectric's shadow activity and expect a red
 * picture, 150 pixels wide, on the dialog, the row and the stored item. Signed-out tests cover
 * deleting the only list down to the NO_LIST placeholder, naming a new list and renaming.
 * Signed-in tests sign up first and add a second list, so deleting or picking one leaves another
 * to open.
 */
package obnelor.yaacov.advancedshopping;

import static obnelor.yaacov.advancedshopping.MainActivity.NO_LIST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import obnelor.yaacov.advancedshopping.HelpFunctions.FnSqlDb;
import obnelor.yaacov.advancedshopping.Item.Item;
import obnelor.yaacov.advancedshopping.Lists.ListInfo;

/** Camera picture, and new, rename, delete and pick a list, driven through MainActivity. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ListsTest extends ActivityTestBase {
    /**
     * Snackbar text expected whenever a name dialog is confirmed with an empty name.
     */
    private static final String REFUSED = "Can't leave the name empty";
    private final FnSqlDb fn = new FnSqlDb();

    @Test
    public void cameraPictureIsShownThenSavedOnTheRowAndInSqlite() {
        launch();
        row(0).findViewById(R.id.item_cell_iv_item_image).performClick();
        idle();
        View dialog = activity.getFragmentManager().findFragmentByTag("picDialogFragment").getView();
        dialog.findViewById(R.id.fragment_pic_dialog_ib_camera).performClick();
        // The camera button must start ACTION_IMAGE_CAPTURE for a result. The shadow records the
        // request instead of launching anything.
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());

        // The camera app answers with a red picture in "data".
        Bitmap photo = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        // Answers that same request with the 320x240 bitmap in the "data" extra, so it arrives
        // through the activity's result callback.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        idle();
        // Before saving, only the dialog's preview holds the picture. assertRed also checks that
        // it was scaled to 150 pixels wide.
        assertRed(dialog.findViewById(R.id.fragment_pic_dialog_iv));

        dialog.findViewById(R.id.fragment_pic_dialog_ib_save).performClick();
        idle();
        assertRed(row(0).findViewById(R.id.item_cell_iv_item_image));
        Item stored = fn.getItems(db(), fn.getLastUsedList(db()).getKey()).get(0);
        // Saving a real picture must clear PicDefault on the stored item.
        assertFalse("PicDefault is 0", stored.isPicDefault());
        assertRed(stored.getPic()); // Pic decodes to the picture
    }

    @Test
    public void pictureDialogKeepsItsPictureAndButtonsWhenRecreated() {
        launch();
        row(0).findViewById(R.id.item_cell_iv_item_image).performClick();
        idle();
        // Recreating the activity brings the dialog fragment back under its tag. Its camera button
        // must be visible again and its image view must still hold a drawable.
        activity = controller.recreate().get();
        idle();
        View dialog = activity.getFragmentManager().findFragmentByTag("picDialogFragment").getView();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.fragment_pic_dialog_ib_camera).getVisibility());
        assertNotNull(((ImageView) dialog.findViewById(R.id.fragment_pic_dialog_iv)).getDrawable());
    }

    @Test
    public void signedOutWithARealList_newListOpensSignInInstead() {
        launch();
        // Signed out with a real list, New list opens the sign-in screen. No name dialog appears
        // and the current list stays open.
        drawer(R.id.drawer_menu_new_list);
        assertNotNull(activity.getFragmentManager().findFragmentByTag("signInFragment"));
        assertNull("no name dialog", ShadowDialog.getLatestDialog());
        assertEquals("Shopping list", title());
    }

    /** The only list deleted signed out, then a new list from NO_LIST; rows added to it stay under its key. */
    @Test
    public void deleteTheOnlyList_thenANewListKeepsTheRowsTypedIntoIt() {
        launch();
        // Deleting the last list leaves the NO_LIST placeholder as the title and an adapter with
        // no rows, not even the Checked header.
        deleteList();
        assertEquals(NO_LIST, title());
        assertEquals(0, list().getAdapter().getItemCount());

        drawer(R.id.drawer_menu_new_list);
        // named() returns the dialog. An empty name must leave it showing, with the refusal
        // snackbar.
        assertTrue("an empty name is refused", named("").isShowing());
        assertEquals(REFUSED, snackbar());
        // A non-empty name closes the dialog, and the new list replaces the placeholder. It is the
        // only stored list and the last used one, holding one empty row and the header.
        assertFalse(named("Groceries").isShowing());
        assertEquals("Groceries", title());
        assertEquals(List.of("", "Checked"), rows());
        assertEquals(List.of("Groceries"), names()); // the placeholder is gone
        assertEquals(List.of("", "Checked"), stored());

        // Milk, Enter for a new row, Eggs: all kept under the new list after a relaunch.
        type(0, "Milk");
        // The key-down on row 0 adds row 1, which receives Eggs. Before the relaunch both items
        // must already be in SQLite.
        row(0).findViewById(R.id.item_cell_et).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle();
        type(1, "Eggs");
        launch();
        assertEquals("Groceries", title());
        assertEquals(List.of("Milk", "Eggs", "Checked"), rows());
    }

    @Test
    public void rename_emptyNameRefused_aNameBecomesTheTitleAndIsStored() {
        launch();
        drawer(R.id.drawer_menu_change_list_name);
        // Renaming with an empty name keeps the dialog open, shows the snackbar and leaves the
        // title unchanged.
        assertTrue(named("").isShowing());
        assertEquals(REFUSED, snackbar());
        assertEquals("Shopping list", title());

        // The accepted name is stored on the same list, so the stored names still hold just one
        // entry.
        assertFalse(named("Weekly shop").isShowing());
        assertEquals("Weekly shop", title());
        assertEquals(List.of("Weekly shop"), names());
    }

    @Test
    public void signedIn_deletingTheNewerListOpensTheRemainingOneWithItsItems() throws Exception {
        // Each signed-in test uses its own email, because the base class only signs out and clears
        // the tree; the accounts that signUp creates remain.
        twoListsSignedIn("dana@example.com");
        // Deletes Hardware, the current and newer list. Shopping list then opens, and its Bread
        // item loads asynchronously, hence waitFor.
        deleteList();
        waitFor(() -> rows().equals(List.of("Bread", "Checked")));
        assertEquals("Shopping list", title());
        assertEquals(List.of("Shopping list"), names());
    }

    @Test
    public void signedIn_listsScreenShowsBothWithDates_aTapOpensTheOtherAndCloses() throws Exception {
        twoListsSignedIn("noa@example.com");
        RecyclerView lists = listsScreen();
        // dated() formats each stored time stamp as dd/MM/yy HH:mm after the name. The cells must
        // match in that order, Shopping list first.
        assertEquals(dated("Shopping list", "Hardware"), cells(lists)); // oldest first
        // Tapping the first cell, Shopping list, must remove the lists fragment; the list's items
        // arrive later.
        lists.getChildAt(0).performClick();
        idle();
        assertNull(activity.getFragmentManager().findFragmentByTag("listsFragment"));
        waitFor(() -> rows().equals(List.of("Bread", "Checked")));
        assertEquals("Shopping list", title());
    }

    /** Tapping the NO_LIST row used to delete the placeholder, and the next launch crashed. */
    @Test
    public void tappingTheNoListRowKeepsThePlaceholderForTheNextLaunch() {
        launch();
        // After the delete, the lists screen holds only the placeholder row. Tapping it must keep
        // the placeholder stored, so the relaunch opens NO_LIST again.
        deleteList();
        RecyclerView lists = listsScreen();
        assertEquals(List.of(NO_LIST), names());
        lists.getChildAt(0).performClick();
        idle();
        launch();
        assertEquals(NO_LIST, title());
    }

    // --- steps ---

    /** Signed up with "Bread" in "Shopping list", then a new list "Hardware". */
    private void twoListsSignedIn(String email) throws InterruptedException {
        launch();
        // Bread is typed signed out into the default list before signUp. The signed-in tests then
        // expect it under Shopping list.
        type(0, "Bread");
        signUp("Noa", email, "secret");
        drawer(R.id.drawer_menu_new_list);
        named("Hardware");
        assertEquals("Hardware", title());
    }

    private void drawer(int itemId) {
        NavigationView nav = activity.findViewById(R.id.main_activity_nav_view);
        // performIdentifierAction returns false when no shown item has this id, so a wrong id
        // fails here instead of doing nothing.
        assertTrue(nav.getMenu().performIdentifierAction(itemId, 0));
        idle();
    }

    /** Types the name into the open name dialog and presses OK. */
    private AlertDialog named(String name) {
        // Takes the most recent dialog as the name dialog. Its EditText is the first child of the
        // AlertDialog's custom view frame.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0)).setText(name);
        // OK is clicked directly. A refused name leaves the dialog showing, which is how the
        // callers detect a refusal.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return dialog;
    }

    /** Drawer "Delete list", then "Yes". */
    private void deleteList() {
        drawer(R.id.drawer_menu_del_list);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Types key by key into a row. */
    private void type(int position, String text) {
        EditText editText = row(position).findViewById(R.id.item_cell_et);
        for (char c : text.toCharArray()) {
            editText.append(String.valueOf(c));
        }
        idle();
    }

    // --- reading the screen and SQLite ---

    private String title() {
        return String.valueOf(activity.getSupportActionBar().getTitle());
    }

    private String snackbar() {
        return ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString();
    }

    private View row(int position) {
        // Lays out first so the holder at this position exists; otherwise
        // findViewHolderForAdapterPosition returns null.
        layout();
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private List<String> rows() {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            TextView item = row(i).findViewById(R.id.item_cell_et);
            // Item rows have item_cell_et. For the header that id is missing, and
            // checked_item_cell_et is read instead.
            texts.add((item != null ? item : (TextView) row(i).findViewById(R.id.checked_item_cell_et)).getText().toString());
        }
        return texts;
    }

    /** The lists screen's rows as "name date". */
    private static List<String> cells(RecyclerView lists) {
        List<String> cells = new ArrayList<>();
        // Counts laid-out children only. Here that is every cell, because listsScreen lays the
        // screen out and there are just two lists.
        for (int i = 0; i < lists.getChildCount(); i++) {
            View cell = lists.getChildAt(i);
            cells.add(((TextView) cell.findViewById(R.id.cell_pic_two_tv_tv_up)).getText() + " "
                    + ((TextView) cell.findViewById(R.id.cell_pic_two_tv_tv_down)).getText());
        }
        return cells;
    }

    /** "name date" for the named lists, from their stored time stamps. */
    private List<String> dated(String... names) {
        List<String> out = new ArrayList<>();
        for (String name : names) {
            // Matches by name against every stored list. The names are distinct in these tests, so
            // each name yields one entry.
            for (ListInfo info : fn.getAllListInfo(db())) {
                if (info.getName().equals(name)) {
                    // Locale.UK fixes digits and separators whatever the machine's default locale
                    // is, so the string can equal the cell's text.
                    out.add(name + " " + new SimpleDateFormat("dd/MM/yy HH:mm", Locale.UK).format(new Date(info.getTimeStamp())));
                }
            }
        }
        return out;
    }

    private List<String> names() {
        // Keeps the order in which FnSqlDb returns the lists.
        return fn.getAllListInfo(db()).stream().map(ListInfo::getName).toList();
    }

    /** The last used list's item texts in SQLite. */
    private List<String> stored() {
        // Only the texts are compared, so checked state and positions are not part of this
        // reading.
        return fn.getItems(db(), fn.getLastUsedList(db()).getKey()).stream().map(Item::getText).toList();
    }

    private static void assertRed(View image) {
        assertRed(((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap());
    }

    /** The picture as the app keeps it: 150x150, red (give or take scaling). */
    private static void assertRed(Bitmap bitmap) {
        // Samples the middle of a 150-pixel picture. Scaling can soften the red slightly, so red
        // above 240 and green and blue below 16 are accepted. The pixel's hex value is the failure
        // message.
        int p = bitmap.getPixel(75, 75);
        assertEquals(150, bitmap.getWidth());
        assertTrue(Integer.toHexString(p), Color.red(p) > 240 && Color.green(p) < 16 && Color.blue(p) < 16);
    }
}
