/*
 * Drives the main activity through sign-up, sign-in, password reset and sign-out. Each test then
 * checks what ends up in the Firebase database, in the local SQLite tables, in the navigation
 * drawer and on screen. account seeds a signed-out user before launch, and optionally two lists.
 * The private helpers at the bottom open screens through the drawer, type into fields and click.
 * Each click and drawer step is followed by idle().
 */
package obnelor.yaacov.advancedshopping;

import android.app.Dialog;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import obnelor.yaacov.advancedshopping.HelpFunctions.FnSqlDb;
import obnelor.yaacov.advancedshopping.Item.DbItem;
import obnelor.yaacov.advancedshopping.Item.Item;
import obnelor.yaacov.advancedshopping.ListRecycler.CellType;
import obnelor.yaacov.advancedshopping.ListRecycler.ListAdapter;
import obnelor.yaacov.advancedshopping.Lists.ListInfo;

import static org.junit.Assert.*;

public class AccountTest extends ActivityTestBase {
    /**
     * Reads the local tables through db() directly, so the asserts do not depend on the UI.
     */
    private final FnSqlDb sql = new FnSqlDb();

    @Test
    public void signUpUploadsLocalListAndShowsName() {
        launch();
        // Key of the list a fresh launch starts with. Sign-up has to upload under this same key.
        String key = sql.getLastUsedList(db()).getKey();
        click(signInScreen(), R.id.fragment_sign_in_bt_or_sign_up);
        View up = screen("signUpFragment");
        // With every field empty, the click may only show the empty-fields snackbar; the filled-in
        // sign-up follows.
        click(up, R.id.fragment_sign_up_bt_sign_up);
        assertTrue(snacks().contains("Can't leave empty fields"));
        type(up, R.id.fragment_sign_up_et_name, "Dana");
        type(up, R.id.fragment_sign_up_et_email, "dana@t3.test");
        type(up, R.id.fragment_sign_up_et_password, "pw1234");
        click(up, R.id.fragment_sign_up_bt_sign_up);
        // The completed sign-up leaves this user signed in, which is why a current user exists
        // here.
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        List<String> uploaded = new ArrayList<>();
        // Each child under lists/key comes back as a map, and its map key must equal its childKey
        // field.
        for (Map.Entry<?, ?> e : ((Map<?, ?>) read("lists/" + key)).entrySet()) {
            Map<?, ?> item = (Map<?, ?>) e.getValue();
            assertEquals(e.getKey(), item.get("childKey"));
            uploaded.add(item.get("position") + ":" + item.get("text"));
        }
        // The starting list holds an empty row at position 0 and the Checked header at 1, so the
        // entries read "0:" and "1:Checked".
        assertEquals(List.of("0:", "1:Checked"), uploaded);
        assertEquals("Shopping list", read("listsInfo/" + key + "/name"));
        assertEquals(uid, read("listsInfo/" + key + "/owner"));
        assertEquals("Dana", read("users/" + uid + "/name"));
        assertEquals("dana@t3.test", read("users/" + uid + "/email"));
        // users/uid/lists holds each list key with the value true, the same shape account seeds.
        assertEquals(true, read("users/" + uid + "/lists/" + key));
        assertEquals("Dana", header());
        assertSignedInMenu(true);
        // A completed sign-up removes its fragment from the fragment manager.
        assertNull(activity.getFragmentManager().findFragmentByTag("signUpFragment"));
    }

    @Test
    public void signInDownloadsListsAndOpensLastUsed() {
        // Seeds "Old" at time 1000 and "Groceries" at time 2000. The later one is expected to open
        // after sign-in.
        String uid = account("sam@t3.test", true);
        launch();
        View in = signInScreen();
        click(in, R.id.fragment_sign_in_bt_sign);
        assertTrue(snacks().contains("Can't leave empty fields"));
        type(in, R.id.fragment_sign_in_et_enter_email, "sam@t3.test");
        // A wrong password shows the error dialog and leaves the sign-in fragment added, so the
        // same view in is reused for the retry.
        type(in, R.id.fragment_sign_in_et_password, "wrong");
        click(in, R.id.fragment_sign_in_bt_sign);
        assertErrorDialog("The password is wrong.");
        assertTrue(activity.getFragmentManager().findFragmentByTag("signInFragment").isAdded());
        type(in, R.id.fragment_sign_in_et_password, "secret");
        click(in, R.id.fragment_sign_in_bt_sign);
        assertEquals("Groceries", activity.getSupportActionBar().getTitle());
        // Exactly the two seeded lists are stored locally after sign-in.
        assertEquals(2, sql.getAllListInfo(db()).size());
        assertEquals(uid, sql.getListOwner(db(), "kNew"));
        assertEquals(List.of("Milk", "Checked"), texts(sql.getItems(db(), "kNew")));
        // Milk plus the Checked header make two rows.
        assertEquals(2, list().getAdapter().getItemCount());
        assertNull(activity.getFragmentManager().findFragmentByTag("signInFragment"));
        assertSignedInMenu(true);
        // The list picked last is the one opened at the next sign-in.
        listsScreen().getChildAt(0).performClick();
        idle();
        // Tapping row 0 makes "Old" both the shown list and the last one picked.
        assertEquals("Old", activity.getSupportActionBar().getTitle());
        // After sign-out and sign-in, "Old" must open again instead of the seeded later
        // "Groceries", so the last pick outweighs the seeded timestamps.
        nav(R.id.drawer_menu_sign_out);
        signIn("sam@t3.test");
        assertEquals("Old", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void signInWithoutListsGetsNoListsPlaceholder() {
        // false seeds an account with no lists at all.
        account("nolists@t3.test", false);
        launch();
        signIn("nolists@t3.test");
        assertEquals("No lists", activity.getSupportActionBar().getTitle());
        // With nothing to open, the last-used entry holds the NO_LIST key rather than being empty.
        assertEquals(MainActivity.NO_LIST, sql.getLastUsedList(db()).getKey());
        assertEquals(0, list().getAdapter().getItemCount());
        // A list made then is listened to again after the app comes back from the background.
        nav(R.id.drawer_menu_new_list);
        // The new-list dialog is an AppCompat AlertDialog. Its custom view holds the name field as
        // its first child.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0)).setText("Party");
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Pause and stop, then restart, start and resume, to run a full background round trip.
        controller.pause().stop();
        idle();
        controller.restart().start().resume();
        idle();
        assertTrue(((ListAdapter) list().getAdapter()).isListenerActive());
    }

    @Test
    public void resetPasswordSendsEmailOrShowsError() {
        account("reset@t3.test", false);
        launch();
        click(signInScreen(), R.id.fragment_sign_in_bt_reset_password);
        View dialog = screen("dialogResetPass");
        // An address without an account gives an error dialog naming it. The reset dialog stays
        // open, so the field is retyped in place.
        type(dialog, R.id.fragment_dialog_tv_ok_cancel_et, "nobody@t3.test");
        click(dialog, R.id.fragment_dialog_tv_ok_cancel_bt_ok);
        assertErrorDialog("There is no account for nobody@t3.test.");
        type(dialog, R.id.fragment_dialog_tv_ok_cancel_et, "reset@t3.test");
        click(dialog, R.id.fragment_dialog_tv_ok_cancel_bt_ok);
        assertTrue(snacks().contains("The reset email was sent"));
        // Only a successful send removes the dialog tagged dialogResetPass.
        assertNull(activity.getFragmentManager().findFragmentByTag("dialogResetPass"));
    }

    @Test
    public void signOutReplacesListsWithFreshShoppingList() {
        account("out@t3.test", true);
        launch();
        signIn("out@t3.test");
        assertEquals("Groceries", activity.getSupportActionBar().getTitle());
        // Sign-out replaces the downloaded lists with one new local list holding an empty row and
        // the Checked header.
        nav(R.id.drawer_menu_sign_out);
        assertEquals("Shopping list", activity.getSupportActionBar().getTitle());
        List<ListInfo> lists = sql.getAllListInfo(db());
        assertEquals(1, lists.size());
        assertEquals("Shopping list", lists.get(0).getName());
        assertEquals(List.of("", "Checked"), texts(sql.getItems(db(), lists.get(0).getKey())));
        assertEquals(2, list().getAdapter().getItemCount());
        // The header text and the drawer menu both return to their signed-out state.
        assertEquals("Please log in", header());
        assertSignedInMenu(false);
        // A row added to the fresh list is kept with it.
        layout();
        // layout() runs first so that a view holder exists at adapter position 0; that empty row
        // is the one typed into.
        EditText row = list().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_cell_et);
        row.setText("Tea");
        // Pressing Enter on the row stores "Tea" and leaves a new empty row below it, giving Tea,
        // empty, Checked.
        row.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_ENTER));
        idle();
        assertEquals(List.of("Tea", "", "Checked"), texts(sql.getItems(db(), sql.getLastUsedList(db()).getKey())));
    }

    /** A registered account (password "secret"), signed out; with lists: "Old" and the later used "Groceries" (Milk). */
    private String account(String email, boolean withLists) {
        // The account is created through FirebaseAuth directly, not the UI, then signed out, so
        // the test has to sign in itself.
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.createUserWithEmailAndPassword(email, "secret");
        idle();
        String uid = auth.getCurrentUser().getUid();
        auth.signOut();
        idle();
        if (withLists) {
            DatabaseReference root = FirebaseDatabase.getInstance().getReference();
            // Writes to users/uid/lists, listsInfo and lists, which is the shape sign-up is
            // checked to write and sign-in reads back.
            root.child("users/" + uid + "/lists/kOld").setValue(true);
            root.child("users/" + uid + "/lists/kNew").setValue(true);
            root.child("listsInfo/kOld").setValue(new ListInfo("Old", "kOld", 1000L, uid));
            root.child("listsInfo/kNew").setValue(new ListInfo("Groceries", "kNew", 2000L, uid));
            // kOld holds only its Checked header and no plain items.
            root.child("lists/kOld/o1").setValue(new DbItem(CellType.ITEM_CHECKED_HEADER.getValue(), false, true, 0, "o1", "Checked"));
            root.child("lists/kNew/n1").setValue(new DbItem(CellType.ITEM_NONE.getValue(), false, true, 0, "n1", "Milk"));
            // Position 1 puts the Checked header after Milk at 0.
            root.child("lists/kNew/n2").setValue(new DbItem(CellType.ITEM_CHECKED_HEADER.getValue(), false, true, 1, "n2", "Checked"));
            idle();
        }
        return uid;
    }

    private void signIn(String email) {
        View in = signInScreen();
        type(in, R.id.fragment_sign_in_et_enter_email, email);
        type(in, R.id.fragment_sign_in_et_password, "secret");
        click(in, R.id.fragment_sign_in_bt_sign);
    }

    private View signInScreen() {
        nav(R.id.drawer_menu_sign);
        return screen("signInFragment");
    }

    /**
     * Throws a NullPointerException if no fragment has that tag, which fails the test at once.
     */
    private View screen(String tag) {
        return activity.getFragmentManager().findFragmentByTag(tag).getView();
    }

    private void nav(int id) {
        // Hands the menu item straight to the activity's drawer handler, without opening the
        // drawer.
        activity.onNavigationItemSelected(navView().getMenu().findItem(id));
        idle();
    }

    private NavigationView navView() {
        return activity.findViewById(R.id.main_activity_nav_view);
    }

    private String header() {
        return ((TextView) navView().getHeaderView(0).findViewById(R.id.header_layout_tv)).getText().toString();
    }

    /**
     * The sign-in and sign-out items must show in turn, never both together.
     */
    private void assertSignedInMenu(boolean signedIn) {
        Menu menu = navView().getMenu();
        assertEquals(!signedIn, menu.findItem(R.id.drawer_menu_sign).isVisible());
        assertEquals(signedIn, menu.findItem(R.id.drawer_menu_sign_out).isVisible());
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /**
     * Runs idle() after each click, so callers can assert right away.
     */
    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    /**
     * The latest dialog must be showing, titled "Error" and carry the given message. It is
     * dismissed afterwards so it does not stay over the screen.
     */
    private void assertErrorDialog(String message) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals("Error", ((TextView) d.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(message, ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        d.dismiss();
        idle();
    }

    /**
     * Collects the text of every snackbar under the coordinator layout. Children without a
     * snackbar text view are skipped.
     */
    private List<String> snacks() {
        List<String> out = new ArrayList<>();
        ViewGroup coordinator = activity.findViewById(R.id.coordinator);
        for (int i = 0; i < coordinator.getChildCount(); i++) {
            TextView tv = coordinator.getChildAt(i).findViewById(android.support.design.R.id.snackbar_text);
            if (tv != null) out.add(tv.getText().toString());
        }
        return out;
    }

    /**
     * Reduces items to their texts so a whole list can be compared with List.of.
     */
    private static List<String> texts(List<Item> items) {
        List<String> out = new ArrayList<>();
        for (Item item : items) out.add(item.getText());
        return out;
    }
}
