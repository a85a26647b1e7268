/*
 * Checks syncing between the app's local SQLite lists and the realtime database tree in both
 * directions. It covers typed text uploaded after a delay with the list's edit flag taken and
 * cleared, another user's edit reloading the list, a later picture reaching SQLite, a list shared
 * through users/<uid>/lists appearing locally, and an edit state recorded after switching lists.
 * Each test launches, signs up with its own email, then drives the main looper by hand. Writes go
 * through ref(), and waitTimed advances the looper clock while polling for writes made off the
 * main thread.
 */
package obnelor.yaacov.advancedshopping;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import obnelor.yaacov.advancedshopping.HelpFunctions.FnItem;
import obnelor.yaacov.advancedshopping.HelpFunctions.FnSqlDb;
import obnelor.yaacov.advancedshopping.Item.DbEdit;
import obnelor.yaacov.advancedshopping.Item.DbItem;
import obnelor.yaacov.advancedshopping.Lists.ListInfo;

public class SyncTest extends ActivityTestBase {
    /**
     * One query helper shared by all tests; each call takes the database from db().
     */
    private final FnSqlDb sql = new FnSqlDb();

    @Test
    public void typedTextReachesTreeAfterDelayWithEditFlagTakenAndGivenBack() throws Exception {
        launch();
        String uid = signUp("Ann", "sync-up@x.com", "pass1");
        String key = listKey(), child = childKey(key);
        List<DbEdit> flags = new ArrayList<>();
        listen("listsInfo/" + key + "/edit", s -> flags.add(s.getValue(DbEdit.class)));
        layout();
        EditText et = list().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_cell_et);
        // One character per idle lets each keystroke's handler run before the next.
        for (char c : "Milk".toCharArray()) {
            et.append(String.valueOf(c));
            idle();
        }
        // Right after typing the tree still has an empty text, so the upload is delayed rather
        // than immediate.
        assertEquals("", read("lists/" + key + "/" + child + "/text"));
        // Moves the looper clock 4 s forward, past the upload delay, so the delayed upload fires.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        // Waits both for the text and for the newest edit report to be false, meaning the flag has
        // been given back.
        waitTimed(() -> "Milk".equals(read("lists/" + key + "/" + child + "/text"))
                && !flags.get(flags.size() - 1).isEdit());
        // Some report along the way had the flag on for this user; the null check skips a report
        // for an absent node.
        assertTrue(flags.stream().anyMatch(f -> f != null && f.isEdit() && uid.equals(f.getUserId())));
        DbEdit last = flags.get(flags.size() - 1);
        // Even the cleared flag still names the signed-up user and the display name "Ann".
        assertEquals(uid, last.getUserId());
        assertEquals("Ann", last.getUsrName());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void otherUsersChangeReloadsListAndTreePictureReachesSqlite() throws Exception {
        launch();
        signUp("Bob", "sync-down@x.com", "pass2");
        String key = listKey(), child = childKey(key);
        DatabaseReference edit = ref("listsInfo/" + key + "/edit");
        int[] rows = notifiedRows();
        // Another user takes the list's edit flag before the item changes.
        edit.setValue(new DbEdit(true, "other", "Other"));
        idle();
        ref("lists/" + key + "/" + child + "/text").setValue("Bread");
        // PicDefault goes false while no itemPic node exists yet.
        ref("lists/" + key + "/" + child + "/picDefault").setValue(false); // its picture comes later
        idle();
        Thread.sleep(300); // the edit listener's wait thread runs meanwhile
        idle();
        // While another user holds the flag, the subtitle shows that user's name.
        assertEquals("Other is updating...", activity.getSupportActionBar().getSubtitle());
        assertEquals("other", read("listsInfo/" + key + "/edit/userId"));
        // Clearing the flag is what lets the changed list reload.
        edit.setValue(new DbEdit(false, "other"));
        idle();
        layout();
        EditText et = list().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_cell_et);
        assertEquals("Bread", et.getText().toString());
        // rows[0] must equal the adapter's final item count.
        assertEquals(list().getAdapter().getItemCount(), rows[0]);
        android.widget.ImageView pic = list().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_cell_iv_item_image);
        assertTrue(((android.graphics.drawable.BitmapDrawable) pic.getDrawable()).getBitmap() != null);
        // Until a picture arrives, the local row keeps Pic 'default' with PicDefault 1.
        Cursor flag = db().rawQuery("SELECT PicDefault FROM Items WHERE ChildKey=? AND Pic='default'", new String[]{child});
        assertTrue(flag.moveToFirst());
        assertEquals(1, flag.getInt(0));
        flag.close();

        // A 4x4 red bitmap, stored under itemPic/<list>/<child> in string form.
        Bitmap bmp = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.RED);
        ref("itemPic/" + key + "/" + child).setValue(FnItem.bitmapToString(bmp));
        idle();
        Cursor c = db().rawQuery("SELECT PicDefault, Pic FROM Items WHERE ChildKey=?", new String[]{child});
        assertTrue(c.moveToFirst());
        // Once the picture lands, PicDefault becomes 0 and the stored string decodes to the same
        // pixels.
        assertEquals(0, c.getInt(0));
        assertTrue(FnItem.stringToBitmap(c.getString(1)).sameAs(bmp));
        c.close();
    }

    @Test
    public void listSharedWithUserIsAddedLocallyAndShownInLists() throws Exception {
        launch();
        String uid = signUp("Cy", "sync-share@x.com", "pass3");
        // The info node is written first, then the membership under users/<uid>/lists that leads
        // to the local copy.
        ref("listsInfo/sharedKey").setValue(new ListInfo("Party", "sharedKey", 1000L, "other"));
        ref("users/" + uid + "/lists/sharedKey").setValue(true);
        idle();
        assertTrue(sql.isListExistInListInfo(db(), "sharedKey"));
        // Opens the lists screen through the same menu item the user would choose.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_lists_list));
        idle();
        layout();
        RecyclerView lists = activity.getFragmentManager().findFragmentByTag("listsFragment").getView()
                .findViewById(R.id.fragment_lists_recycler_view);
        List<String> names = new ArrayList<>();
        // Reads the names from the visible rows only.
        for (int i = 0; i < lists.getChildCount(); i++) {
            names.add(((TextView) lists.getChildAt(i).findViewById(R.id.cell_pic_two_tv_tv_up)).getText().toString());
        }
        // The failure message shows the names that were found.
        assertTrue(names.toString(), names.contains("Party"));

        // The shared list's info has no edit record yet: a change made in it still reaches the tree.
        ref("lists/sharedKey/c1").setValue(new DbItem(0, false, true, 0, "c1", ""));
        // Opens the shared list by its place among the collected names.
        lists.getChildAt(names.indexOf("Party")).performClick();
        idle();
        layout();
        ((EditText) list().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_cell_et)).append("Tea");
        idle();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        // Only the text is checked; the shared list had no edit record before this change.
        waitTimed(() -> "Tea".equals(read("lists/sharedKey/c1/text")));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pictureThenAnotherListBeforeTheUploadStillRecordsTheEditState() throws Exception {
        launch();
        String uid = signUp("Eve", "sync-pic@x.com", "pass5");
        ref("listsInfo/k2").setValue(new ListInfo("Party", "k2", 1000L, "other"));
        ref("users/" + uid + "/lists/k2").setValue(true);
        idle();
        layout();
        list().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_cell_iv_item_image).performClick();
        idle();
        android.view.View dialog = activity.getFragmentManager().findFragmentByTag("picDialogFragment").getView();
        dialog.findViewById(R.id.fragment_pic_dialog_ib_camera).performClick();
        // Answers the intent the camera button started with RESULT_OK and a 4x4 bitmap in the
        // "data" extra.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK,
                new android.content.Intent().putExtra("data", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
        idle();
        dialog.findViewById(R.id.fragment_pic_dialog_ib_save).performClick();
        idle();
        listsScreen().getChildAt(0).performClick(); // "Party", the older list, before the 3 s upload delay
        idle();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        // The edit flag must name this user even though the list was switched before the upload
        // ran.
        waitTimed(() -> uid.equals(read("listsInfo/k2/edit/userId")));
    }

    private String listKey() {
        // The key of the last used list in SQLite.
        return sql.getLastUsedList(db()).getKey();
    }

    private String childKey(String listKey) {
        // The first local item's child key; a list with no items makes get(0) throw.
        return sql.getItems(db(), listKey).get(0).getChildKey();
    }

    private static DatabaseReference ref(String path) {
        // The whole slash-separated path is passed to child() at once.
        return FirebaseDatabase.getInstance().getReference().child(path);
    }

    private static void listen(String path, Consumer<DataSnapshot> onData) {
        // Cancellation is ignored, so the consumer only ever sees data.
        ref(path).addValueEventListener(new ValueEventListener() {
            public void onDataChange(DataSnapshot s) {
                onData.accept(s);
            }

            public void onCancelled(DatabaseError e) {
            }
        });
    }

    /** Runs the main looper's clock on (timers) while background writes land, 10 s at most. */
    private static void waitTimed(BooleanSupplier condition) throws InterruptedException {
        // Each round moves the looper 100 ms and sleeps 50 ms of real time so background threads
        // can write; at most 100 rounds.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        // Checked once more after the loop, so a condition met on the last round still passes.
        assertTrue("condition not met in time", condition.getAsBoolean());
    }
}
