package obnelor.yaacov.advancedshopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.MenuItem;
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
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import obnelor.yaacov.advancedshopping.Fragment.PicDialogFragment;
import obnelor.yaacov.advancedshopping.ListRecycler.ListAdapter;

/**
 * Jobs 7 and 9 to 12: a picture from the camera, and the lists themselves (new, rename, delete,
 * pick), each driven from MainActivity the way a user works it: row taps, drawer items, the
 * action bar's lists item, the dialogs' buttons. What the screen shows and what SQLite keeps
 * are both read back.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ListsTest extends ActivityTestBase {

    private static final String DB_NAME = "AdvancedShopping.db";

    // ---------------------------------------------------------------------------------------
    // Job 7: picture from the camera
    // ---------------------------------------------------------------------------------------

    @Test
    public void job7_cameraPictureIsShownThenSavedOnTheRowAndInSqlite() {
        launch();
        layout();
        String childKey = sqlString("SELECT ChildKey FROM Items WHERE Position = 0");

        // Tap the first item's picture: the picture dialog opens with the default picture.
        rowView(0).findViewById(R.id.item_cell_iv_item_image).performClick();
        idle();
        PicDialogFragment picDialog = (PicDialogFragment) fm().findFragmentByTag("picDialogFragment");
        assertNotNull("the picture dialog is shown", picDialog);
        assertTrue(picDialog.getDialog().isShowing());
        View dialogView = picDialog.getView();
        ImageView dialogImage = dialogView.findViewById(R.id.fragment_pic_dialog_iv);
        assertEquals(View.VISIBLE, dialogView.findViewById(R.id.fragment_pic_dialog_ib_camera).getVisibility());

        // The camera button asks the host for a photo.
        dialogView.findViewById(R.id.fragment_pic_dialog_ib_camera).performClick();
        idle();
        ShadowActivity.IntentForResult cameraRequest = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("the camera app is asked for", cameraRequest);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cameraRequest.intent.getAction());

        // The camera app answers with its small picture in the "data" extra.
        int red = Color.rgb(200, 30, 30);
        Bitmap photo = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        photo.eraseColor(red);
        Intent result = new Intent();
        result.putExtra("data", photo);
        shadowOf(activity).receiveResult(cameraRequest.intent, Activity.RESULT_OK, result);
        idle();

        // The dialog shows the photo (made 150x150 by the app).
        Bitmap shown = bitmapOf(dialogImage.getDrawable());
        assertEquals(150, shown.getWidth());
        assertEquals(150, shown.getHeight());
        assertColorNear(red, shown.getPixel(75, 75));

        // Save: the dialog closes, the row shows the photo, SQLite keeps it.
        dialogView.findViewById(R.id.fragment_pic_dialog_ib_save).performClick();
        idle();
        assertFalse(picDialog.getDialog() != null && picDialog.getDialog().isShowing());
        assertNull(fm().findFragmentByTag("picDialogFragment"));
        layout();
        Bitmap onRow = bitmapOf(((ImageView) rowView(0).findViewById(R.id.item_cell_iv_item_image)).getDrawable());
        assertEquals(150, onRow.getWidth());
        assertColorNear(red, onRow.getPixel(75, 75));

        assertEquals("0", sqlString("SELECT PicDefault FROM Items WHERE ChildKey = ?", childKey));
        String stored = sqlString("SELECT Pic FROM Items WHERE ChildKey = ?", childKey);
        byte[] png = Base64.decode(stored, Base64.DEFAULT);
        Bitmap fromDb = android.graphics.BitmapFactory.decodeByteArray(png, 0, png.length);
        assertNotNull("SQLite holds a decodable picture", fromDb);
        assertEquals(150, fromDb.getWidth());
        assertColorNear(red, fromDb.getPixel(75, 75));

        // A relaunch shows it on the row again, read from SQLite.
        launch();
        layout();
        Bitmap afterRelaunch = bitmapOf(((ImageView) rowView(0).findViewById(R.id.item_cell_iv_item_image)).getDrawable());
        assertEquals(150, afterRelaunch.getWidth());
        assertColorNear(red, afterRelaunch.getPixel(75, 75));
    }

    // ---------------------------------------------------------------------------------------
    // Job 9: new list
    // ---------------------------------------------------------------------------------------

    @Test
    public void job9_signedOutWithARealList_newListOpensSignInInstead() {
        launch();
        assertEquals("Shopping list", title());
        navigate(R.id.drawer_menu_new_list);

        Fragment signIn = fm().findFragmentByTag("signInFragment");
        assertNotNull("the sign-in screen opens", signIn);
        assertTrue(signIn.isAdded());
        assertNull("no name dialog", ShadowDialog.getLatestDialog());
        assertEquals("Shopping list", title());
        assertEquals(1, sqlCount("SELECT count(*) FROM ListInfo"));
    }

    @Test
    public void job9_newList_emptyNameRefused_aNameCreatesTheListWithItsTwoRows() {
        launch();
        deleteCurrentList(); // the only list: the NO_LIST placeholder follows
        assertEquals(MainActivity.NO_LIST, title());

        navigate(R.id.drawer_menu_new_list);
        AlertDialog dialog = latestAlert();
        assertTrue("the name dialog is shown", dialog.isShowing());
        EditText name = findFirst(dialog.getWindow().getDecorView(), EditText.class);
        assertNotNull("the dialog asks for a name", name);

        // An empty name is refused with a message; the dialog stays.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue("the refusal is shown", isTextShown("Can't leave the name empty"));
        assertTrue("the dialog stays open", dialog.isShowing());
        assertEquals(MainActivity.NO_LIST, title());

        // A name creates the list.
        name.setText("Groceries");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals("Groceries", title());
        layout();
        assertEquals(2, list().getAdapter().getItemCount());
        assertEquals(listOf("", "Checked"), rowTexts());

        // SQLite: the list replaces the placeholder, with its two rows.
        assertEquals(1, sqlCount("SELECT count(*) FROM ListInfo"));
        String key = sqlString("SELECT ListKey FROM ListInfo WHERE ListName = 'Groceries'");
        assertNotNull(key);
        assertEquals(0, sqlCount("SELECT count(*) FROM ListInfo WHERE ListKey = 'NO_LIST'"));
        assertEquals(2, sqlCount("SELECT count(*) FROM Items WHERE ListKey = ?", key));
        assertEquals("", sqlString("SELECT Text FROM Items WHERE ListKey = ? AND Position = 0", key));
        assertEquals("Checked", sqlString("SELECT Text FROM Items WHERE ListKey = ? AND Position = 1", key));

        // It is the one a relaunch opens.
        launch();
        layout();
        assertEquals("Groceries", title());
        assertEquals(listOf("", "Checked"), rowTexts());
    }

    @Test
    public void job9_newList_cancelKeepsThePlaceholder() {
        launch();
        deleteCurrentList();
        navigate(R.id.drawer_menu_new_list);
        AlertDialog dialog = latestAlert();
        findFirst(dialog.getWindow().getDecorView(), EditText.class).setText("Not wanted");
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(MainActivity.NO_LIST, title());
        assertEquals(0, sqlCount("SELECT count(*) FROM ListInfo WHERE ListName = 'Not wanted'"));
    }

    // ---------------------------------------------------------------------------------------
    // Job 10: rename the list
    // ---------------------------------------------------------------------------------------

    @Test
    public void job10_rename_emptyNameRefused_aNameBecomesTheTitleAndIsStored() {
        launch();
        String key = sqlString("SELECT ListKey FROM ListInfo");

        navigate(R.id.drawer_menu_change_list_name);
        AlertDialog dialog = latestAlert();
        assertTrue(dialog.isShowing());
        EditText name = findFirst(dialog.getWindow().getDecorView(), EditText.class);

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue("the refusal is shown", isTextShown("Can't leave the name empty"));
        assertTrue("the dialog stays open", dialog.isShowing());
        assertEquals("Shopping list", title());
        assertEquals("Shopping list", sqlString("SELECT ListName FROM ListInfo WHERE ListKey = ?", key));

        name.setText("Weekly shop");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals("Weekly shop", title());
        assertEquals("Weekly shop", sqlString("SELECT ListName FROM ListInfo WHERE ListKey = ?", key));
        assertEquals(1, sqlCount("SELECT count(*) FROM ListInfo"));

        launch();
        assertEquals("Weekly shop", title());
    }

    // ---------------------------------------------------------------------------------------
    // Job 11: delete the list
    // ---------------------------------------------------------------------------------------

    @Test
    public void job11_deleteTheOnlyList_afterConfirmingTheNoListPlaceholderShows() {
        launch();
        String key = sqlString("SELECT ListKey FROM ListInfo");

        // "No" keeps the list.
        navigate(R.id.drawer_menu_del_list);
        AlertDialog confirm = latestAlert();
        assertTrue(confirm.isShowing());
        assertTrue(isTextShownIn(confirm.getWindow().getDecorView(), "Shopping list?"));
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("Shopping list", title());
        assertEquals(1, sqlCount("SELECT count(*) FROM ListInfo WHERE ListKey = ?", key));

        // "Yes" deletes it: the placeholder, no rows.
        deleteCurrentList();
        assertEquals(MainActivity.NO_LIST, title());
        layout();
        assertEquals(0, list().getAdapter().getItemCount());
        assertEquals(0, list().getChildCount());
        assertEquals(0, sqlCount("SELECT count(*) FROM ListInfo WHERE ListKey = ?", key));
        assertEquals(0, sqlCount("SELECT count(*) FROM Items WHERE ListKey = ?", key));
        assertEquals(1, sqlCount("SELECT count(*) FROM ListInfo WHERE ListKey = 'NO_LIST' AND ListName = 'NO_LIST'"));

        // The placeholder is what a relaunch opens.
        launch();
        layout();
        assertEquals(MainActivity.NO_LIST, title());
        assertEquals(0, list().getChildCount());

        // The placeholder itself can't be deleted: no confirmation, a message instead.
        Dialog before = ShadowDialog.getLatestDialog();
        navigate(R.id.drawer_menu_del_list);
        assertTrue("no new dialog", ShadowDialog.getLatestDialog() == before);
        assertTrue(isTextShown("Can't delete nothing"));
        assertEquals(MainActivity.NO_LIST, title());
        assertEquals(1, sqlCount("SELECT count(*) FROM ListInfo WHERE ListKey = 'NO_LIST'"));
    }

    @Test
    public void job11_deleteTheList_theLastUsedRemainingListOpensWithItsItems() throws Exception {
        launch();
        layout();
        typeInRow(0, "Milk");
        signUpThroughApp("Dana", "dana.delete@example.com", "secret1");
        String firstKey = sqlString("SELECT ListKey FROM ListInfo WHERE ListName = 'Shopping list'");

        passTime(Duration.ofMinutes(2));
        createList("Party");
        layout();
        assertEquals("Party", title());
        assertEquals(listOf("", "Checked"), rowTexts());
        String partyKey = sqlString("SELECT ListKey FROM ListInfo WHERE ListName = 'Party'");
        passTime(Duration.ofMinutes(2));

        deleteCurrentList();
        waitFor(() -> "Shopping list".equals(title()) && rowTextsNow().contains("Milk"));
        layout();
        assertEquals(listOf("Milk", "Checked"), rowTexts());
        assertEquals(0, sqlCount("SELECT count(*) FROM ListInfo WHERE ListKey = ?", partyKey));
        assertEquals(0, sqlCount("SELECT count(*) FROM Items WHERE ListKey = ?", partyKey));
        assertEquals(1, sqlCount("SELECT count(*) FROM ListInfo WHERE ListKey = ?", firstKey));
        assertEquals(0, sqlCount("SELECT count(*) FROM ListInfo WHERE ListKey = 'NO_LIST'"));
    }

    // ---------------------------------------------------------------------------------------
    // Job 12: pick a list
    // ---------------------------------------------------------------------------------------

    @Test
    public void job12_listsScreenShowsTheListWithItsDate_aTapOpensItAndCloses() {
        launch();
        long timeStamp = sqlLong("SELECT TimeStamp FROM ListInfo");

        openListsScreen();
        Fragment lists = fm().findFragmentByTag("listsFragment");
        assertNotNull("the lists screen opens", lists);
        RecyclerView rows = lists.getView().findViewById(R.id.fragment_lists_recycler_view);
        layout();
        assertEquals(1, rows.getAdapter().getItemCount());
        assertEquals("Shopping list", cellText(rows, 0, R.id.cell_pic_two_tv_tv_up));
        String date = cellText(rows, 0, R.id.cell_pic_two_tv_tv_down);
        assertTrue(date, date.matches("\\d\\d/\\d\\d/\\d\\d \\d\\d:\\d\\d"));
        assertEquals(new SimpleDateFormat("dd/MM/yy HH:mm", Locale.UK).format(new Date(timeStamp)), date);

        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        assertNull("the lists screen closes", fm().findFragmentByTag("listsFragment"));
        assertEquals(0, fm().getBackStackEntryCount());
        assertEquals("Shopping list", title());
        layout();
        assertEquals(listOf("", "Checked"), rowTexts());
    }

    @Test
    public void job12_signedInWithTwoLists_theScreenShowsBoth_aTapOpensTheOtherWithItsItems() throws Exception {
        launch();
        layout();
        typeInRow(0, "Bread");
        signUpThroughApp("Noa", "noa.lists@example.com", "secret2");
        passTime(Duration.ofMinutes(3));
        createList("Hardware");
        layout();
        assertEquals("Hardware", title());
        assertEquals(listOf("", "Checked"), rowTexts());
        long shoppingTime = sqlLong("SELECT TimeStamp FROM ListInfo WHERE ListName = 'Shopping list'");
        long hardwareTime = sqlLong("SELECT TimeStamp FROM ListInfo WHERE ListName = 'Hardware'");
        assertTrue(hardwareTime > shoppingTime);
        passTime(Duration.ofMinutes(3));

        openListsScreen();
        Fragment lists = fm().findFragmentByTag("listsFragment");
        assertNotNull(lists);
        RecyclerView rows = lists.getView().findViewById(R.id.fragment_lists_recycler_view);
        layout();
        assertEquals(2, rows.getAdapter().getItemCount());
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yy HH:mm", Locale.UK);
        // Oldest first.
        assertEquals("Shopping list", cellText(rows, 0, R.id.cell_pic_two_tv_tv_up));
        assertEquals(format.format(new Date(shoppingTime)), cellText(rows, 0, R.id.cell_pic_two_tv_tv_down));
        assertEquals("Hardware", cellText(rows, 1, R.id.cell_pic_two_tv_tv_up));
        assertEquals(format.format(new Date(hardwareTime)), cellText(rows, 1, R.id.cell_pic_two_tv_tv_down));

        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        assertNull("the lists screen closes", fm().findFragmentByTag("listsFragment"));
        assertEquals("Shopping list", title());
        waitFor(() -> rowTextsNow().contains("Bread"));
        layout();
        assertEquals(listOf("Bread", "Checked"), rowTexts());
        // The picked list is now the last used one.
        assertTrue(sqlLong("SELECT TimeStamp FROM ListInfo WHERE ListName = 'Shopping list'")
                > sqlLong("SELECT TimeStamp FROM ListInfo WHERE ListName = 'Hardware'"));
    }

    // ---------------------------------------------------------------------------------------
    // Steps a user takes
    // ---------------------------------------------------------------------------------------

    private FragmentManager fm() {
        return activity.getFragmentManager();
    }

    private String title() {
        CharSequence t = activity.getSupportActionBar().getTitle();
        return t == null ? null : t.toString();
    }

    /** Taps a drawer item (through the NavigationView's own menu). */
    private void navigate(int itemId) {
        NavigationView nav = activity.findViewById(R.id.main_activity_nav_view);
        MenuItem item = nav.getMenu().findItem(itemId);
        assertTrue(item.isVisible());
        assertTrue(nav.getMenu().performIdentifierAction(itemId, 0));
        idle();
    }

    /** Taps the action bar's lists item. */
    private void openListsScreen() {
        Toolbar toolbar = activity.findViewById(R.id.main_activity_toolbar);
        MenuItem item = toolbar.getMenu().findItem(R.id.menu_lists_list);
        assertNotNull("the lists item is in the action bar", item);
        activity.onOptionsItemSelected(item);
        idle();
    }

    private AlertDialog latestAlert() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("a dialog is shown", d);
        return (AlertDialog) d;
    }

    /** Drawer "Delete list", then "Yes". */
    private void deleteCurrentList() {
        navigate(R.id.drawer_menu_del_list);
        AlertDialog confirm = latestAlert();
        assertTrue(confirm.isShowing());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(confirm.isShowing());
    }

    /** Drawer "New list", a name, OK. */
    private void createList(String name) {
        navigate(R.id.drawer_menu_new_list);
        AlertDialog dialog = latestAlert();
        findFirst(dialog.getWindow().getDecorView(), EditText.class).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
    }

    /** Types into an item row one key at a time, as a keyboard does. */
    private void typeInRow(int position, String text) {
        EditText et = rowView(position).findViewById(R.id.item_cell_et);
        et.requestFocus();
        for (char c : text.toCharArray()) {
            et.append(String.valueOf(c));
            idle();
        }
        assertEquals(text, rowTextsNow().get(position));
    }

    /** Drawer "Sign in", then "or sign up" and the sign-up form, as a new user does. */
    private void signUpThroughApp(String name, String email, String password) throws InterruptedException {
        navigate(R.id.drawer_menu_sign);
        Fragment signIn = fm().findFragmentByTag("signInFragment");
        assertNotNull(signIn);
        View v = signIn.getView();
        ((EditText) v.findViewById(R.id.fragment_sign_in_et_enter_email)).setText(email);
        ((EditText) v.findViewById(R.id.fragment_sign_in_et_password)).setText(password);
        v.findViewById(R.id.fragment_sign_in_bt_or_sign_up).performClick();
        idle();
        Fragment signUp = fm().findFragmentByTag("signUpFragment");
        assertNotNull(signUp);
        View u = signUp.getView();
        ((EditText) u.findViewById(R.id.fragment_sign_up_et_name)).setText(name);
        u.findViewById(R.id.fragment_sign_up_bt_sign_up).performClick();
        // Done when the form has closed and the uploaded list is being listened to.
        waitFor(() -> fm().findFragmentByTag("signUpFragment") == null
                && !MainActivity.NOT_LOGGED_IN_OR_SIGN_UP.equals(MainActivity.usrId)
                && ((ListAdapter) list().getAdapter()).isListenerActive());
        passTime(Duration.ofSeconds(5));
    }

    /**
     * Lets time pass: the main looper's clock (timers run) and a little of the wall clock, which
     * the app reads for the lists' time stamps (System.currentTimeMillis in app code is the real
     * clock here), so that two steps never share a time stamp.
     */
    private static void passTime(Duration d) {
        shadowOf(Looper.getMainLooper()).idleFor(d);
        idle();
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---------------------------------------------------------------------------------------
    // Reading the screen and SQLite
    // ---------------------------------------------------------------------------------------

    private View rowView(int position) {
        RecyclerView.ViewHolder holder = list().findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position + " is laid out", holder);
        return holder.itemView;
    }

    /** The texts of the rows on screen (after layout). */
    private List<String> rowTexts() {
        List<String> texts = new ArrayList<>();
        RecyclerView rv = list();
        for (int i = 0; i < rv.getChildCount(); i++) {
            texts.add(textOfRow(rv.getChildAt(i)));
        }
        return texts;
    }

    /** The texts of the rows, laid out now. */
    private List<String> rowTextsNow() {
        layout();
        return rowTexts();
    }

    private static String textOfRow(View row) {
        int[] ids = {R.id.item_cell_et, R.id.dep_item_cell_et, R.id.checked_item_cell_et};
        for (int id : ids) {
            View v = row.findViewById(id);
            if (v instanceof TextView) {
                return ((TextView) v).getText().toString();
            }
        }
        return null;
    }

    private static String cellText(RecyclerView rows, int position, int id) {
        RecyclerView.ViewHolder holder = rows.findViewHolderForAdapterPosition(position);
        assertNotNull("lists row " + position + " is laid out", holder);
        return ((TextView) holder.itemView.findViewById(id)).getText().toString();
    }

    private boolean isTextShown(String text) {
        return isTextShownIn(activity.getWindow().getDecorView(), text);
    }

    private static boolean isTextShownIn(View root, String text) {
        if (root instanceof TextView && root.isShown()
                && ((TextView) root).getText().toString().contains(text)) {
            return true;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                if (isTextShownIn(g.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static <T extends View> T findFirst(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                T found = findFirst(g.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Bitmap bitmapOf(Drawable d) {
        assertTrue("a bitmap is shown", d instanceof BitmapDrawable);
        return ((BitmapDrawable) d).getBitmap();
    }

    private static void assertColorNear(int expected, int actual) {
        int tolerance = 12;
        boolean near = Math.abs(Color.red(expected) - Color.red(actual)) <= tolerance
                && Math.abs(Color.green(expected) - Color.green(actual)) <= tolerance
                && Math.abs(Color.blue(expected) - Color.blue(actual)) <= tolerance;
        assertTrue(String.format("expected about #%06X, got #%06X", expected & 0xFFFFFF, actual & 0xFFFFFF), near);
    }

    private SQLiteDatabase db() {
        return activity.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
    }

    private String sqlString(String query, String... args) {
        SQLiteDatabase db = db();
        try (Cursor c = db.rawQuery(query, args)) {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            db.close();
        }
    }

    private long sqlLong(String query, String... args) {
        SQLiteDatabase db = db();
        try (Cursor c = db.rawQuery(query, args)) {
            assertTrue("a row for " + query, c.moveToFirst());
            return c.getLong(0);
        } finally {
            db.close();
        }
    }

    private int sqlCount(String query, String... args) {
        return (int) sqlLong(query, args);
    }

    private static List<String> listOf(String... s) {
        List<String> l = new ArrayList<>();
        for (String x : s) {
            l.add(x);
        }
        return l;
    }
}
