/*
 * Exercises the item rows of MainActivity's list while signed out, comparing two readings after
 * each step. shown() reads the texts from the RecyclerView's bound holders, and stored() reads the
 * last used list's items from SQLite through FnSqlDb. Rows are typed key by key and added with
 * Enter or the FAB. Checking, unchecking, reordering and left-swipe deletion are driven by calling
 * a CustomItemTouchHelper's callbacks directly instead of replaying gestures. A fresh launch shows
 * one empty item row above the Checked header, and checked items are listed below that header.
 */
package obnelor.yaacov.advancedshopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import obnelor.yaacov.advancedshopping.HelpFunctions.FnSqlDb;
import obnelor.yaacov.advancedshopping.Item.Item;
import obnelor.yaacov.advancedshopping.ListRecycler.CellType;
import obnelor.yaacov.advancedshopping.ListRecycler.CustomItemTouchHelper;

import org.junit.Test;

/** Start, add, edit, check / uncheck, reorder and delete items, signed out. */
public class ItemsTest extends ActivityTestBase {
    /**
     * Not attached to the list. Its callbacks are called with the list and its holders, so each
     * swipe, move or draw happens exactly once with no gesture timing.
     */
    private final CustomItemTouchHelper helper = new CustomItemTouchHelper();

    @Test
    public void startTypeAndRelaunch() {
        launch();
        assertEquals("Shopping list", activity.getSupportActionBar().getTitle());
        // Row 0 is the editable empty item and row 1 the Checked header, as the two view type
        // checks confirm.
        assertEquals(Arrays.asList("", "Checked"), shown());
        assertEquals(CellType.ITEM_CELL.getValue(), holder(0).getItemViewType());
        assertEquals(CellType.ITEM_CHECKED_HEADER.getValue(), holder(1).getItemViewType());
        type(0, "Milk");
        assertEquals(Arrays.asList("Milk", "Checked"), stored());

        // The relaunch closes the first activity but keeps the database, so Milk can only come
        // back from SQLite.
        launch();
        assertEquals("Shopping list", activity.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Milk", "Checked"), shown());
        assertEquals(shown(), stored());
    }

    @Test
    public void fabAndEnterAddRows() {
        launch();
        type(0, "Milk");
        // Row 0 is focused before the FAB adds one empty row, which here lands after Milk.
        editText(0).requestFocus();
        activity.findViewById(R.id.main_fab).performClick();
        idle();
        assertEquals(Arrays.asList("Milk", "", "Checked"), shown());
        // Enter on the still empty row 1 adds nothing, so the row count stays at three.
        enter(1);
        assertEquals(Arrays.asList("Milk", "", "Checked"), shown());
        type(1, "Eggs");
        // Enter on row 0 inserts a new empty row right below Milk, which pushes Eggs down to
        // position 2.
        enter(0);
        assertEquals(Arrays.asList("Milk", "", "Eggs", "Checked"), shown());
        assertEquals(shown(), stored());
    }

    @Test
    public void swipeRightChecksAndUnchecks() {
        items("Milk", "Eggs");
        // Tracks the row count from the adapter's notifications. The check below sees whether the
        // insert and remove events add up to the three rows Eggs, header and Milk.
        int[] rows = notifiedRows();
        // A right swipe checks Milk. It leaves the unchecked part, appears after the header, and
        // uses the checked layout with dep_item_cell_et.
        helper.onSwiped(holder(0), ItemTouchHelper.RIGHT);
        assertEquals(3, rows[0]);
        assertEquals(Arrays.asList("Eggs", "Checked", "Milk [x]"), shown());
        assertEquals(shown(), stored());
        assertNotNull(holder(2).itemView.findViewById(R.id.dep_item_cell_et));

        // Swiping the checked Milk right again unchecks it, and it returns to the top of the
        // unchecked part, ahead of Eggs.
        helper.onSwiped(holder(2), ItemTouchHelper.RIGHT);
        assertEquals(Arrays.asList("Milk", "Eggs", "Checked"), shown());
        assertEquals(shown(), stored());
    }

    @Test
    public void dragMovesItems() {
        items("Milk", "Eggs", "Tea");
        RecyclerView.ViewHolder milk = holder(0);
        // Milk is dragged one step at a time, from 0 to 1 and then from 1 to 2. The same holder is
        // passed each time because it follows the item. Only after clearView ends the drag are
        // screen and SQLite compared.
        helper.onMove(list(), milk, holder(1));
        helper.onMove(list(), milk, holder(2));
        helper.clearView(list(), milk);
        assertEquals(Arrays.asList("Eggs", "Tea", "Milk", "Checked"), shown());
        assertEquals(shown(), stored());
    }

    @Test
    public void textSetInOneChangeIsSaved() {
        launch();
        // setText delivers the whole text as one change, and that change must be saved too.
        editText(0).setText("T");
        idle();
        assertEquals(Arrays.asList("T", "Checked"), stored());
        // A letter that arrives while the rows are rebound, before the next layout, is dropped.
        EditText text = editText(0);
        // The rows are invalidated without a layout, so the old EditText still receives the
        // letter. shown() lays out again and reads the rebound "T", matching SQLite.
        list().getAdapter().notifyDataSetChanged();
        text.append("a");
        assertEquals(Arrays.asList("T", "Checked"), stored());
        assertEquals(shown(), stored());
    }

    @Test
    public void dragDroppedWhereItStartedLeavesTheNextDragRight() {
        items("Milk", "Eggs", "Tea");
        RecyclerView.ViewHolder milk = holder(0);
        // Milk moves down one step and back to where it started before the drop. The next drag of
        // Tea up one step must then swap only Tea and Eggs.
        helper.onMove(list(), milk, holder(1));
        helper.onMove(list(), milk, holder(0));
        helper.clearView(list(), milk);
        RecyclerView.ViewHolder tea = holder(2);
        helper.onMove(list(), tea, holder(1));
        helper.clearView(list(), tea);
        assertEquals(Arrays.asList("Milk", "Tea", "Eggs", "Checked"), shown());
        assertEquals(shown(), stored());
    }

    @Test
    public void swipeLeftThenTapDeleteIcon() {
        items("Milk", "Eggs", "Tea");
        RecyclerView.ViewHolder eggs = holder(1);
        View row = eggs.itemView;
        // A left swipe alone deletes nothing. onChildDraw with dX at minus half the row width
        // draws the clamped row and its delete icon on a 480x800 offscreen canvas.
        helper.onSwiped(eggs, ItemTouchHelper.LEFT);
        helper.onChildDraw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)), list(), eggs,
                -row.getWidth() / 2f, 0, ItemTouchHelper.ACTION_STATE_SWIPE, true);
        // The delete icon is drawn in the strip the clamped row uncovers: x from 4.2 to 4.6 fifths.
        long now = SystemClock.uptimeMillis();
        // On a 480-pixel row, 4.4 fifths is x = 422.4, inside the icon strip from 403.2 to 441.6.
        // The y value is the row's vertical middle. Only ACTION_DOWN is dispatched, and that is
        // expected to delete Eggs.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                row.getWidth() * 4.4f / 5, (row.getTop() + row.getBottom()) / 2f, 0);
        list().dispatchTouchEvent(down);
        idle();
        assertEquals(Arrays.asList("Milk", "Tea", "Checked"), shown());
        assertEquals(shown(), stored());
    }

    /** Launches, then types the texts into rows added with Enter. */
    private void items(String... texts) {
        launch();
        // Enter on the previous row creates the row the next text goes into, so texts land at
        // positions 0, 1, 2 in the order given.
        for (int i = 0; i < texts.length; i++) {
            if (i > 0) {
                enter(i - 1);
            }
            type(i, texts[i]);
        }
        assertEquals(shown(), stored());
    }

    /** Types key by key, as the keyboard does (each key is one text change). */
    private void type(int row, String text) {
        EditText editText = editText(row);
        for (char c : text.toCharArray()) {
            editText.append(String.valueOf(c));
        }
        idle();
    }

    private void enter(int row) {
        // Only a key-down is sent, and the tests expect it alone to add a row.
        editText(row).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle();
    }

    private RecyclerView.ViewHolder holder(int position) {
        // Lays out first, because findViewHolderForAdapterPosition returns null for a position
        // that has no bound view.
        layout();
        return list().findViewHolderForAdapterPosition(position);
    }

    private EditText editText(int position) {
        return holder(position).itemView.findViewById(R.id.item_cell_et);
    }

    /** The rows on screen, in adapter order; a checked item ends with " [x]". */
    private List<String> shown() {
        layout();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list().findViewHolderForAdapterPosition(i);
            // The three view types use different EditText ids: dep_item_cell_et for checked items,
            // item_cell_et for unchecked items, and checked_item_cell_et for the header, whose
            // text reads Checked.
            boolean checked = holder.getItemViewType() == CellType.ITEM_CHECKED.getValue();
            EditText text = holder.itemView.findViewById(checked ? R.id.dep_item_cell_et
                    : holder.getItemViewType() == CellType.ITEM_CELL.getValue() ? R.id.item_cell_et
                    : R.id.checked_item_cell_et);
            rows.add(text.getText() + (checked ? " [x]" : ""));
        }
        return rows;
    }

    /** The last used list's items in SQLite by Position, which must number them 0, 1, 2... */
    private List<String> stored() {
        FnSqlDb fnSqlDb = new FnSqlDb();
        List<String> rows = new ArrayList<>();
        for (Item item : fnSqlDb.getItems(db(), fnSqlDb.getLastUsedList(db()).getKey())) {
            // Each position must equal the number of items read before it. Stored positions 0, 2
            // would fail at the second item, and so would duplicates or gaps.
            assertEquals(rows.size(), (int) item.getPosition());
            rows.add(item.getText() + (item.isChecked() ? " [x]" : ""));
        }
        return rows;
    }
}
