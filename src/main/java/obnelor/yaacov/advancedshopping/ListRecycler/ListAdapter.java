/*
 * Shows one shopping list in a RecyclerView and keeps three copies of it in step: the in-memory
 * item list, a local SQLite table and a Firebase Realtime Database list. Typing, Enter to add a
 * row, a picture change, a drag, a right swipe to check or uncheck, and a delete each update the
 * list and SQLite at once. Once addChildEventListener has loaded the list and attached its
 * listeners, the changed items are also queued by child key in updFrBsItems. updFireBaseTmr asks
 * EditReq to grant the edit; then a three-second countdown, restarted by each further change, ends
 * in updateFireBase, which sends the queue in one UpdateFireBase call. EditListener watches the
 * list's edit node: while another user holds it, the subtitle names them and the local queue is
 * dropped, and once the flag is cleared under another user's id the list is fetched again and
 * rebuilt by updateList.
 */
package obnelor.yaacov.advancedshopping.ListRecycler;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import obnelor.yaacov.advancedshopping.FireBaseQuerys.DbConst;
import obnelor.yaacov.advancedshopping.FireBaseQuerys.EditReq;
import obnelor.yaacov.advancedshopping.FireBaseQuerys.FnDbQuerys;
import obnelor.yaacov.advancedshopping.FireBaseQuerys.GetListFormFb;
import obnelor.yaacov.advancedshopping.FireBaseQuerys.UpdateFireBase;
import obnelor.yaacov.advancedshopping.HelpFunctions.FnItem;
import obnelor.yaacov.advancedshopping.HelpFunctions.FnSqlDb;
import obnelor.yaacov.advancedshopping.Item.DbEdit;
import obnelor.yaacov.advancedshopping.Item.Item;
import obnelor.yaacov.advancedshopping.MainActivity;
import obnelor.yaacov.advancedshopping.R;

import static obnelor.yaacov.advancedshopping.FireBaseQuerys.DbConst.edit;
import static obnelor.yaacov.advancedshopping.FireBaseQuerys.DbConst.itemPic;
import static obnelor.yaacov.advancedshopping.FireBaseQuerys.DbConst.listsInfo;
import static obnelor.yaacov.advancedshopping.HelpFunctions.FnItem.stringToBitmap;
import static obnelor.yaacov.advancedshopping.ListRecycler.CellType.ITEM_CELL;
import static obnelor.yaacov.advancedshopping.ListRecycler.CellType.ITEM_CHECKED;
import static obnelor.yaacov.advancedshopping.ListRecycler.CellType.ITEM_CHECKED_HEADER;
import static obnelor.yaacov.advancedshopping.ListRecycler.CellType.ITEM_HEADER;
import static obnelor.yaacov.advancedshopping.ListRecycler.CellType.ITEM_NONE;
import static obnelor.yaacov.advancedshopping.MainActivity.usrId;
import static obnelor.yaacov.advancedshopping.MainActivity.usrName;

public class ListAdapter extends RecyclerView.Adapter<ListAdapter.ViewHolder> {

    /**
     * Supplies new child keys for inserted rows, deletes stored pictures, and writes the edit node
     * when EditListener's countdown ends.
     */
    private FnDbQuerys fnDbQuerys = new FnDbQuerys();
    /**
     * Helper for every read and write against the SQLite database passed in as sqlDb.
     */
    private FnSqlDb fnSqlDb = new FnSqlDb();
    private Context context;
    /**
     * The caller's list itself, not a copy, so each insert, move and removal here also changes it;
     * after each change the code renumbers the rows so that an item's stored position matches its
     * index.
     */
    private List<Item> list;
    /**
     * Each holds the view most recently inflated for its type; onCreateViewHolder sets one just
     * before building a ViewHolder, whose constructor compares by identity to decide which
     * children to look up.
     */
    private View viewItemCell, viewItemChecked, viewItemHeader, viewItemCheckedHeader;
    /**
     * Position whose text field takes focus at its next bind; -1 means none, and the bind resets
     * it after use so later rebinds do not take focus again.
     */
    private int selectedItem = -1;
    private RecyclerView.LayoutManager layoutManager;
    private SQLiteDatabase sqlDb;
    private ActionBar actionBar;
    /**
     * The restartable three-second countdown behind updFireBaseTmr; each restart replaces it with
     * a new instance.
     */
    private TmrCountDown tmrCountDown;
    private boolean test;
    private CountDownTimer updateFireBaseTmr, txtCngCntDnTmr;
    /**
     * True from the moment EditReq grants the edit until the countdown finishes with the listener
     * active; while true, updFireBaseTmr only restarts the countdown.
     */
    private boolean updateFireBaseTmrIsRunning;
    private DatabaseReference reference = FirebaseDatabase.getInstance().getReference();
    private PicsListener picsListener = new PicsListener();
    /**
     * Set only when the fetch in addChildEventListener answers and cleared by
     * removeChildEventListener; while false, edits go to SQLite only and nothing is queued for
     * Firebase.
     */
    private boolean listenerActive;
    private String listKey;
    /**
     * Last position swiped left, or -1; used to redraw that row when a different row is swiped
     * left.
     */
    private int oldSwipePos = -1;
    /**
     * One-shot flag set by the first fetch so the following updateList attaches the picture
     * listener and clears it.
     */
    private boolean setPicListener;
    private AdapterListener adapterListener;
    /**
     * Raised by onBindViewHolder just before it sets a plain cell's text.
     */
    private boolean bindActive;

    /**
     * Items waiting for upload, keyed by child key, so several edits of one item leave only its
     * latest state.
     */
    private Map<String, Item> updFrBsItems = new HashMap<>();
    /**
     * Items of the upload in progress; updateFireBase merges the queue into it and the
     * UpdateFireBase callback empties it.
     */
    private Map<String, Item> tempMap = new HashMap<>();
    /**
     * Encoded pictures changed since the last upload; only its emptiness is read, to start an
     * upload, and updateFireBase clears it.
     */
    private Map<String, String> wrPicFbMap = new HashMap<>();
    /**
     * Encoded pictures for the upload in progress, rebuilt from every item whose picture is not
     * the default.
     */
    private Map<String, String> tempWrPicFbMap = new HashMap<>();
    /**
     * Latest value of the edit node; volatile because the polling thread started in EditListener
     * reads it while the main thread replaces it.
     */
    private volatile DbEdit dbEdit = new DbEdit();
    private EditListener editListener = new EditListener();

    /**
     * Callbacks to the host: the position of the focused text field (or -1), a click on a row's
     * picture, and the header's add button.
     */
    public interface AdapterListener {
        void adapterPos(int pos);

        void imageViewOnClick(int adapterPosition);

        void ibAddItemOnClick();
    }

    /**
     * Only stores its arguments; Firebase is not touched until addChildEventListener runs.
     */
    public ListAdapter(Context context,
                       List<Item> list,
                       RecyclerView.LayoutManager recyclerViewLayoutManager,
                       SQLiteDatabase sqlDb,
                       ActionBar actionBar) {
        this.context = context;
        this.list = list;
        this.layoutManager = recyclerViewLayoutManager;
        this.sqlDb = sqlDb;
        this.actionBar = actionBar;
    }

    public void setAdapterListener(AdapterListener adapterListener) {
        this.adapterListener = adapterListener;
    }

    /**
     * Only replaces the key; listeners already attached stay at the old key's path.
     */
    public void setListKey(String listKey) {
        this.listKey = listKey;
    }

    public void setSelectedItem(int index) {
        selectedItem = index;
    }

    public boolean isListenerActive() {
        return listenerActive;
    }

    private void setListenerActive(boolean listenerActive) {
        this.listenerActive = listenerActive;
    }

    /**
     * Stores the key, empties both queues and fetches the list once. The edit listener is attached
     * and listenerActive is set only when the fetch answers, so edits made before that go to
     * SQLite only.
     */
    public void addChildEventListener(String listKey) {
        this.listKey = listKey;

        updFrBsItems.clear();
        tempMap.clear();
        GetListFormFb getListFormFb = new GetListFormFb(listKey);
        getListFormFb.setCallback(new GetListFormFb.Callback() {
            @Override
            public void items(ArrayList<Item> list) {
                // Inside this callback, list is the fetched list, not the adapter's field. It is
                // compared with SQLite first, then copied into the adapter by updateList and
                // emptied.
                fnSqlDb.cmpFirbase2Sql(sqlDb, listKey, list);
                setPicListener = true;
                updateList(list);
                list.clear();
                reference.child(listsInfo.toString())
                        .child(listKey)
                        .child(edit.toString())
                        .addValueEventListener(editListener);
                setListenerActive(true);
                Log.e("addChildEventListener:", listKey);
            }
        });
    }

    /**
     * Detaches at the path of the current listKey, so it must run before setListKey or
     * addChildEventListener switches to another list; does nothing when no listener is active.
     */
    public void removeChildEventListener() {
        if (isListenerActive()) {
            reference.child(listsInfo.toString())
                    .child(listKey)
                    .child(DbConst.edit.toString())
                    .removeEventListener(editListener);
            reference.child(itemPic.toString())
                    .child(listKey)
                    .removeEventListener(picsListener);
            setListenerActive(false);
            Log.e("removeListener:", listKey);
        }
    }

    /**
     * Called from updateList after the first fetch, through the setPicListener flag.
     */
    private void addPicChildEventListener(String listKey) {
        reference.child(itemPic.toString())
                .child(listKey)
                .addChildEventListener(picsListener);
    }

    /**
     * Adds a blank row after adapterPosition, and -1 adds it at the top. For a valid position, the
     * row is added only when that item's text is non-empty, so repeated Enter on a blank row adds
     * nothing; a position at or past the end is ignored.
     */
    public void addNewItem(int adapterPosition, int top) {
        if (adapterPosition == -1) {
            insertNewItem(adapterPosition, top);
        } else if (adapterPosition < list.size()) {
            String txt = list.get(adapterPosition).getText();
            if (txt != null) {
                if (!txt.isEmpty()) {
                    insertNewItem(adapterPosition, top);
                }
            }
        }
    }

    private void insertNewItem(int adapterPosition, int top) {
        // The new row takes index adapterPosition + 1 with empty text, the shared default bitmap
        // and a new child key; top goes to the Item constructor unchanged, and the Enter handler
        // passes ITEM_NONE's value.
        String childKey = fnDbQuerys.getKey();
        Bitmap defaultBitmap = MainActivity.defaultBitmap;
        Item item = new Item(adapterPosition + 1, top, "", defaultBitmap, childKey);
        list.add(adapterPosition + 1, item);
        fnSqlDb.insertItem(sqlDb, listKey, item);
        // Renumbers the new row and every row after it, in memory and in SQLite. Example:
        // inserting after index 2 in a five-item list puts the new row at 3 and moves old rows 3
        // and 4 to 4 and 5.
        for (int i = (adapterPosition + 1); i < list.size(); i++) {
            list.get(i).setPosition(i);
            childKey = list.get(i).getChildKey();
            fnSqlDb.updateItemPosition(sqlDb, childKey, i);
        }
        // Marks the new row so its bind gives it focus, then reports and scrolls to it.
        setSelectedItem(adapterPosition + 1);
        notifyItemInserted(adapterPosition + 1);
        layoutManager.scrollToPosition(adapterPosition + 1);

        // Queues the new row and every shifted row, since their positions changed too.
        if (isListenerActive()) {
            childKey = item.getChildKey();
            updFrBsItems.put(childKey, item);
            updFireBaseTmr();

            for (int i = (adapterPosition + 1); i < list.size(); i++) {
                childKey = list.get(i).getChildKey();
                updFrBsItems.put(childKey, list.get(i));
            }
            updFireBaseTmr();
        }
    }

    /**
     * Stores the text already set on the item at adapterPosition; cmp true comes from Enter and
     * cmp false from typing. With the listener active a null text is not stored; without it only
     * SQLite is written.
     */
    private void textChange(int adapterPosition, boolean cmp) {
        if (adapterPosition < getItemCount()) {
            String childKey = list.get(adapterPosition).getChildKey();
            String text = list.get(adapterPosition).getText();
            if (isListenerActive()) {
                if (text != null) {
                    if (txtCngCntDnTmr != null) {
                        txtCngCntDnTmr.cancel();
                    }
                    if (cmp) {
                        fnSqlDb.updateItemText(sqlDb, childKey, text);
                        updFrBsItems.put(childKey, list.get(adapterPosition));
                        updFireBaseTmr();
                    } else {
                        // The SQLite write and queueing below run straight away, not from this
                        // countdown's onFinish.
                        txtCngCntDnTmr = new CountDownTimer(
                                1000,
                                1000) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                            }

                            @Override
                            public void onFinish() {
                            }
                        }.start();
                        if (adapterPosition < list.size()) {
                            fnSqlDb.updateItemText(sqlDb, childKey, text);
                            updFrBsItems.put(childKey, list.get(adapterPosition));
                            updFireBaseTmr();
                            Log.e("txtCngCntDnTmr: ", "finish");
                        }
                    }
                }
            } else {
                fnSqlDb.updateItemText(sqlDb, childKey, text);
            }
        }
    }

    /**
     * Stores a new picture for the item at adapterPosition, in memory, as an encoded string in
     * SQLite, and, when active, in both upload maps. notifyDataSetChanged redraws every row, not
     * only this one.
     */
    public void picChanged(Bitmap pic, int adapterPosition) {
        list.get(adapterPosition).setPic(pic);
        list.get(adapterPosition).setPicDefault(false);
        notifyDataSetChanged();
        String strPic = FnItem.bitmapToString(pic);
        String childKey = list.get(adapterPosition).getChildKey();
        fnSqlDb.updateItemPic(sqlDb, childKey, strPic);

        if (isListenerActive()) {
            wrPicFbMap.put(childKey, strPic);
            updFrBsItems.put(childKey, list.get(adapterPosition));
            updFireBaseTmr();
        }
    }

    /**
     * Maps an item to one of four cell types: a header of ITEM_NONE gives ITEM_CHECKED or
     * ITEM_CELL by the checked flag, a header of ITEM_HEADER gives ITEM_HEADER, and any other
     * header gives ITEM_CHECKED_HEADER. Example: an unchecked item with header ITEM_NONE gets
     * ITEM_CELL.
     */
    @Override
    public int getItemViewType(int position) {
        Item item = list.get(position);
        return item.getHeader() == ITEM_NONE.getValue() ?
                (item.isChecked() ? ITEM_CHECKED.getValue() : ITEM_CELL.getValue())
                : (item.getHeader() == ITEM_HEADER.getValue() ? ITEM_HEADER.getValue() : ITEM_CHECKED_HEADER.getValue());
    }

    /**
     * Inflates the layout for the type and stores the view in its field before creating the
     * ViewHolder, whose constructor relies on that field to tell the layouts apart.
     */
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder viewHolder;
        if (viewType == ITEM_CELL.getValue()) {
            viewItemCell = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_cell, parent, false);
            viewHolder = new ViewHolder(viewItemCell);
        } else if (viewType == ITEM_CHECKED.getValue()) {
            viewItemChecked = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_cell_checked, parent, false);
            viewHolder = new ViewHolder(viewItemChecked);
        } else if (viewType == ITEM_HEADER.getValue()) {
            viewItemHeader = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_cell_header, parent, false);
            viewHolder = new ViewHolder(viewItemHeader);
        } else if (viewType == ITEM_CHECKED_HEADER.getValue()) {
            viewItemCheckedHeader = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_cell_checked_header, parent, false);
            viewHolder = new ViewHolder(viewItemCheckedHeader);
        } else viewHolder = new ViewHolder(viewItemCell);
        return viewHolder;
    }

    /**
     * Fills the holder from the item; header rows have no picture view, so only their text is set.
     */
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Log.d("onBindViewHolder: ", position + " Item Max:" + getItemCount());
        Log.d("onBindViewHolder: ", "viewType:" + getItemViewType(position));
        Item item = list.get(position);
        if (getItemViewType(position) == ITEM_CELL.getValue()) {
            holder.ivItemPic.setImageBitmap(item.getPic());
            // Only plain cells carry the TextWatcher, so the flag is raised only here; setText
            // fires afterTextChanged at once, which sees the flag and clears it.
            bindActive = true;
            holder.etItemText.setText(item.getText());

        } else if (getItemViewType(position) == ITEM_CHECKED.getValue()) {
            holder.ivItemPic.setImageBitmap(item.getPic());
            holder.etItemText.setText(item.getText());

        } else if (getItemViewType(position) == ITEM_HEADER.getValue()) {
            holder.etItemText.setText(item.getText());
        } else if (getItemViewType(position) == ITEM_CHECKED_HEADER.getValue()) {
            holder.etItemText.setText(item.getText());
        }
        // Focus goes to the row insertNewItem marked; the reset keeps a later bind from taking it
        // again.
        if (selectedItem == position) {
            Log.d("selectedItem ", "" + position);
            selectedItem = -1;
            holder.etItemText.requestFocus();
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    //*************************************
    // updFireBaseTmr, TmrCountDown, updateFireBase
    //*************************************
    private void updFireBaseTmr() {
        Log.e("updateFirerBsaeTmr: ", "press");
        // Debounces uploads. While no countdown runs, each call sends a new EditReq, and the
        // countdown starts only if the edit is granted; while one runs, it restarts. Example:
        // granted at t=0 s, further edits at 1 s and 2.5 s push the upload to 3 s, then 4 s and
        // finally 5.5 s.
        if (!updateFireBaseTmrIsRunning) {
            EditReq editReq = new EditReq(listKey, usrId, usrName);
            editReq.setCallBack(new EditReq.CallBack() {
                @Override
                public void isSuccessful(boolean isSuccessful) {
                    // The running flag is set only here, after EditReq grants the edit. Calls made
                    // before the answer, or after a refusal, take the first branch again, so a
                    // countdown an earlier answer started is cancelled and not run twice.
                    if (!isSuccessful) return;
                    updateFireBaseTmrIsRunning = true;
                    if (tmrCountDown != null) {
                        tmrCountDown.cancel();
                    }
                    tmrCountDown = new TmrCountDown(3 * 1000, 1000);
                    tmrCountDown.start();
                }
            });

        } else {
            // Replacing the countdown pushes the upload three seconds past this latest change.
            tmrCountDown.cancel();
            tmrCountDown = new TmrCountDown(3 * 1000, 1000);
            tmrCountDown.start();
        }
    }

    /**
     * Three-second countdown with one-second ticks whose end starts the upload.
     */
    private class TmrCountDown extends CountDownTimer {

        TmrCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            Log.e("updateFirerBsaeTmr: ", "tick");
            if (test) {
                cancel();
                test = false;
            }
        }

        @Override
        public void onFinish() {
            Log.e("updateFirerBsaeTmr: ", "finish");
            // With no active listener, nothing is uploaded and the running flag stays set, so
            // later calls restart the countdown without a new EditReq.
            if (isListenerActive()) {
                updateFireBaseTmrIsRunning = false;
                updateFireBase();
            }

        }
    }

    /**
     * Sends all queued changes in one UpdateFireBase call; does nothing when both queues are
     * empty.
     */
    private void updateFireBase() {
        if (!(updFrBsItems.isEmpty() && wrPicFbMap.isEmpty())) {
            // Merged, not replaced: items still held from an upload whose callback has not come
            // are sent again, and newer entries for the same key win.
            tempMap.putAll(updFrBsItems);
            updFrBsItems.clear();
            wrPicFbMap.clear();
            // Every non-default picture in the list is sent, not only the changed ones; wrPicFbMap
            // only decided that an upload was needed.
            for (Item item : list) {
                if (!item.isPicDefault()) {
                    tempWrPicFbMap.put(item.getChildKey(), FnItem.bitmapToString(item.getPic()));
                }
            }

            UpdateFireBase updateFireBase = new UpdateFireBase(listKey, usrId, tempMap, tempWrPicFbMap, usrName);
            updateFireBase.setCallBack(new UpdateFireBase.CallBack() {
                // Both maps are emptied whatever isSuccessful says.
                @Override
                public void isSuccessful(boolean isSuccessful) {
                    tempMap.clear();
                    tempWrPicFbMap.clear();
                }
            });
        }
    }

    //************************************
    // ViewHolder
    //************************************
    class ViewHolder extends RecyclerView.ViewHolder implements ItemTouchInterface {

        /**
         * Which of these views are set depends on the layout the holder wraps, and only the plain
         * cell gets the editing listeners; drag, swipe and delete arrive through
         * ItemTouchInterface.
         */
        private ImageView ivItemPic, ivHandel;
        private EditText etItemText;
        private ImageButton ibAddItem;

        /**
         * Moves the item at adapterPosition to dropPosition by rewriting positions, then sorting
         * the list with an Item instance as comparator; no adapter change is notified here, and it
         * returns true in every case.
         */
        @Override
        public boolean itemTouchMove(int adapterPosition, int dropPosition) {
            list.get(adapterPosition).setPosition(dropPosition);
            Item posItem = list.get(adapterPosition);
            String childKey;
            if (isListenerActive()) {
                childKey = list.get(adapterPosition).getChildKey();
                updFrBsItems.put(childKey, list.get(adapterPosition));
                fnSqlDb.updateItemPosition(sqlDb, childKey, dropPosition);
                // Moving down, the rows in between shift up by one; moving up, they shift down by
                // one. Example: moving index 1 to 3 gives the moved item position 3 and old rows 2
                // and 3 positions 1 and 2, and the sort orders them 0, old 2, old 3, old 1.
                int direction = dropPosition - adapterPosition;
                if (direction > 0) {
                    for (int i = adapterPosition; i < dropPosition; i++) {
                        Item item = list.get(i + 1);
                        item.setPosition(i);
                        updFrBsItems.put(item.getChildKey(), item);
                        fnSqlDb.updateItemPosition(sqlDb, item.getChildKey(), i);
                    }
                } else {
                    for (int i = dropPosition; i < adapterPosition; i++) {
                        list.get(i).setPosition(i + 1);
                        childKey = list.get(i).getChildKey();
                        updFrBsItems.put(childKey, list.get(i));
                        fnSqlDb.updateItemPosition(sqlDb, childKey, i + 1);
                    }
                }
                // Puts the list into the order of the rewritten positions.
                Collections.sort(list, new Item());
                Log.d("notifyItemChanged", "position:" + oldSwipePos);
                updFireBaseTmr();
            } else {
                // Without the listener, the shifted rows are reloaded from SQLite after their
                // positions are written and placed at their new index, then the moved item goes to
                // dropPosition. Example: moving 3 to 1 stores reloaded old 2 at 3, reloaded old 1
                // at 2, and the moved item at 1.
                fnSqlDb.updateItemPosition(sqlDb, list.get(adapterPosition).getChildKey(), dropPosition);
                int direction = dropPosition - adapterPosition;
                if (direction > 0) {
                    for (int i = adapterPosition; i < dropPosition; i++) {
                        childKey = list.get(i + 1).getChildKey();
                        fnSqlDb.updateItemPosition(sqlDb, childKey, i);
                        Item item = fnSqlDb.getItem(context, sqlDb, childKey);
                        list.set(i, item);
                    }
                    list.set(dropPosition, posItem);
                } else {
                    fnSqlDb.updateItemPosition(sqlDb, list.get(adapterPosition).getChildKey(), dropPosition);
                    for (int i = adapterPosition; i > dropPosition; i--) {
                        childKey = list.get(i - 1).getChildKey();
                        fnSqlDb.updateItemPosition(sqlDb, childKey, i);
                        Item item = fnSqlDb.getItem(context, sqlDb, childKey);
                        list.set(i, item);
                    }
                    list.set(dropPosition, posItem);
                }
                Collections.sort(list, new Item());
                Log.d("notifyItemChanged", "position:" + oldSwipePos);
            }
            return true;
        }

        /**
         * RIGHT on a plain cell checks it and moves it to the end; RIGHT on a checked cell
         * unchecks it and moves it to the top; RIGHT on a header does nothing. LEFT changes no
         * data.
         */
        @Override
        public void itemTouchSwipe(int adapterPosition, int viewType, int swipeFlag) {
            String childKey;
            if (swipeFlag == ItemTouchHelper.RIGHT) {

                childKey = list.get(adapterPosition).getChildKey();
                if (viewType == ITEM_CELL.getValue()) {
                    if (isListenerActive()) {
                        list.get(adapterPosition).setChecked(true);
                        fnSqlDb.updateItemChecked(sqlDb, childKey, true);
                        // Appends the same item, then removes it by index from its old slot, which
                        // is still adapterPosition because the copy went after it.
                        list.add(list.get(adapterPosition));
                        list.remove(adapterPosition);
                        notifyItemMoved(adapterPosition, list.size() - 1);

                        updFrBsItems.put(childKey, list.get(adapterPosition));

                        // Renumbers from the vacated slot to the end, which includes the moved
                        // item. Example: swiping index 1 of five moves it to 4, and old rows 2 to
                        // 4 become 1 to 3.
                        for (int i = adapterPosition; i < list.size(); i++) {
                            childKey = list.get(i).getChildKey();
                            fnSqlDb.updateItemPosition(sqlDb, childKey, i);
                            list.get(i).setPosition(i);
                            updFrBsItems.put(childKey, list.get(i));
                        }

                        updFireBaseTmr();
                    } else {
                        list.get(adapterPosition).setChecked(true);
                        fnSqlDb.updateItemChecked(sqlDb, childKey, true);

                        list.add(list.get(adapterPosition));
                        list.remove(adapterPosition);
                        notifyItemMoved(adapterPosition, list.size() - 1);

                        for (int i = adapterPosition; i < list.size(); i++) {
                            list.get(i).setPosition(i);
                            childKey = list.get(i).getChildKey();
                            fnSqlDb.updateItemPosition(sqlDb, childKey, i);
                        }
                    }
                } else if (viewType == ITEM_CHECKED.getValue()) {
                    if (isListenerActive()) {
                        childKey = list.get(adapterPosition).getChildKey();
                        fnSqlDb.updateItemChecked(sqlDb, childKey, false);
                        list.get(adapterPosition).setChecked(false);
                        updFrBsItems.put(childKey, list.get(adapterPosition));
                        // Inserting at 0 pushes the original to adapterPosition + 1, which is
                        // removed next; every row is then renumbered because each index shifted.
                        // Example: swiping the checked row at 4 makes it 0, and old rows 0 to 3
                        // become 1 to 4.
                        list.add(0, list.get(adapterPosition));
                        notifyItemInserted(0);
                        list.remove(adapterPosition + 1);
                        for (int i = 0; i < list.size(); i++) {
                            list.get(i).setPosition(i);
                            childKey = list.get(i).getChildKey();
                            updFrBsItems.put(childKey, list.get(i));
                            fnSqlDb.updateItemPosition(sqlDb, childKey, i);
                        }
                        updFireBaseTmr();
                    } else {
                        list.get(adapterPosition).setChecked(false);
                        fnSqlDb.updateItemChecked(sqlDb, childKey, false);
                        list.add(0, list.get(adapterPosition));
                        notifyItemInserted(0);
                        list.remove(adapterPosition + 1);
                        for (int i = 0; i < list.size(); i++) {
                            list.get(i).setPosition(i);
                            childKey = list.get(i).getChildKey();
                            fnSqlDb.updateItemPosition(sqlDb, childKey, i);
                        }
                    }

                    // Reports the removal of the original slot emptied above.
                    notifyItemRemoved(adapterPosition + 1);
                }

            } else if (swipeFlag == ItemTouchHelper.LEFT) {
                // Only the latest left-swiped row is tracked; the one swiped before it is redrawn.
                if (adapterPosition != oldSwipePos) {
                    if (oldSwipePos != -1) {
                        notifyItemChanged(oldSwipePos);
                        Log.d("notifyItemChanged", "position:" + oldSwipePos);
                    }
                    oldSwipePos = adapterPosition;
                }
            }
        }

        /**
         * Ignores positions out of range, such as -1. Removes the row from SQLite and the list,
         * then renumbers the rows after it.
         */
        @Override
        public void itemTouchDelete(int adapterPosition) {
            if (adapterPosition >= 0 && adapterPosition < list.size()) {
                String childKey = list.get(adapterPosition).getChildKey();
                // Deleted here, before the renumbering loops below reuse childKey.
                fnSqlDb.delItem(sqlDb, childKey);
                if (isListenerActive()) {

                    // The deleted flag travels with the queued item, which stays in the queue
                    // after leaving the list, so the upload carries the deletion; a stored picture
                    // is deleted separately.
                    list.get(adapterPosition).setDeleted(true);
                    updFrBsItems.put(childKey, list.get(adapterPosition));
                    updFireBaseTmr();

                    if (!list.get(adapterPosition).isPicDefault()) {
                        fnDbQuerys.deletePic(listKey, childKey);
                    }

                    list.remove(adapterPosition);
                    notifyItemRemoved(adapterPosition);

                    // Rows after the removed one move up by one. Example: deleting index 2 of five
                    // gives old rows 3 and 4 positions 2 and 3.
                    for (int i = adapterPosition; i < list.size(); i++) {
                        childKey = list.get(i).getChildKey();
                        fnSqlDb.updateItemPosition(sqlDb, childKey, i);

                        list.get(i).setPosition(i);
                        updFrBsItems.put(childKey, list.get(i));
                    }

                    updFireBaseTmr();
                } else {
                    list.remove(adapterPosition);
                    notifyItemRemoved(adapterPosition);

                    for (int i = adapterPosition; i < list.size(); i++) {
                        childKey = list.get(i).getChildKey();
                        fnSqlDb.updateItemPosition(sqlDb, childKey, i);

                        list.get(i).setPosition(i);
                    }
                }
            }
        }


        /**
         * The layout is recognised by identity with the view fields onCreateViewHolder set just
         * before this call.
         */
        private ViewHolder(final View itemView) {
            super(itemView);

            if (itemView == viewItemCell) {
                ivItemPic = itemView.findViewById(R.id.item_cell_iv_item_image);
                ivItemPic.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getAdapterPosition() can be -1 during layout changes, so -1 is skipped.
                        if (getAdapterPosition() > -1 && getAdapterPosition() < list.size()) {
                            adapterListener.imageViewOnClick(getAdapterPosition());
                        }
                    }
                });
                ivHandel = itemView.findViewById(R.id.item_cell_iv_handel);
                etItemText = itemView.findViewById(R.id.item_cell_et);
                //*********************************************
                // EditText ItemText listener
                //*********************************************
                etItemText.setOnKeyListener(new View.OnKeyListener() {
                    // On Enter key-down in a non-empty field, stores the text at once and adds a
                    // blank row below, returning true to consume the key. An empty field leaves
                    // Enter unhandled, so no row is added.
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        boolean handled = false;
                        Log.d("TextOnKeyListener", MotionEvent.actionToString(event.getAction()) + " pos:" + getAdapterPosition());
                        EditText editText = (EditText) v;
                        String txt = editText.getText().toString();
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                                if (!txt.isEmpty()) {
                                    textChange(getAdapterPosition(), true);
                                    addNewItem(getAdapterPosition(), ITEM_NONE.getValue());
                                    handled = true;
                                }
                            }
                        }
                        return handled;
                    }
                });
                //************************************************
                etItemText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        Log.d("onTextChanged: ", "" + s.toString());
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // bindActive is set just before a bind sets the cell's text. That
                        // afterTextChanged sees it, is skipped and clears it, so the bound text
                        // is not written back as an edit.
                        if (!bindActive) {
                            if (getAdapterPosition() > -1 && getAdapterPosition() < list.size()) {
                                // Each change is written into the item, then stored through
                                // textChange on its typing path.
                                list.get(getAdapterPosition()).setText(s.toString());
                                textChange(getAdapterPosition(), false);
                                Log.e("afterTextChanged",
                                        getAdapterPosition() + ", " + s.toString());
                            }
                        } else {
                            bindActive = false;
                        }

                    }
                });

                // Gaining focus reports the row's position to the host; losing it reports only
                // when the holder has no position, so the host then receives -1.
                etItemText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            Log.e("onFocusChange ", "has focus " + getAdapterPosition());
                            adapterListener.adapterPos(getAdapterPosition());
                        } else {
                            Log.e("onFocusChange ", "not focus " + getAdapterPosition());
                            if (getAdapterPosition() == -1) {
                                adapterListener.adapterPos(getAdapterPosition());
                            }
                        }
                    }
                });
            } else if (itemView == viewItemChecked) {
                // Checked layout: picture and text only, with no listeners, so changes typed here
                // are not stored.
                ivItemPic = itemView.findViewById(R.id.dep_item_cell_iv_item_image);
                etItemText = itemView.findViewById(R.id.dep_item_cell_et);
            } else if (itemView == viewItemHeader) {
                // Header layout: text plus an add button whose click goes to the host; it uses the
                // same text-field id as the checked header.
                etItemText = itemView.findViewById(R.id.checked_item_cell_et);
                ibAddItem = itemView.findViewById(R.id.header_item_cell_ib);
                ibAddItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        adapterListener.ibAddItemOnClick();
                    }
                });
            } else {
                etItemText = itemView.findViewById(R.id.checked_item_cell_et);
            }
        }
    }

    //*************************************
    // PicsListener
    //************************************
    public class PicsListener implements ChildEventListener {
        String TAG = "PicsListener";

        /**
         * Keeps pictures in SQLite in step with the itemPic node of the current list, without
         * touching the in-memory list; updateList reads stored pictures back when it next runs.
         */
        @Override
        public void onChildAdded(DataSnapshot snapshot, String s) {
            Log.d(TAG, "onChildAdded:" + snapshot.getKey());
            String childKey = snapshot.getKey();
            String strPic = snapshot.getValue(String.class);
            Bitmap pic = stringToBitmap(strPic);
            // A carrier item with position -10 and empty text, holding only key and picture for
            // the picture upsert.
            Item item = new Item(-10, 0, "", pic, childKey);
            item.setPicDefault(false);
            fnSqlDb.ifItemExistUpdatePicElseInsert(sqlDb, listKey, item);
        }

        @Override
        public void onChildChanged(DataSnapshot snapshot, String s) {
            Log.d(TAG, "onChildChanged:" + snapshot.getKey());
            String childKey = snapshot.getKey();
            String strPic = snapshot.getValue(String.class);
            Bitmap pic = stringToBitmap(strPic);
            Item item = new Item(-10, 0, "", pic, childKey);
            item.setPicDefault(false);
            fnSqlDb.ifItemExistUpdatePicElseInsert(sqlDb, listKey, item);
        }

        /**
         * Removals, moves and errors are only logged.
         */
        @Override
        public void onChildRemoved(DataSnapshot snapshot) {
            Log.d(TAG, "onChildRemoved:" + snapshot.getKey());
        }

        @Override
        public void onChildMoved(DataSnapshot snapshot, String s) {
            Log.d(TAG, "onChildMoved:" + snapshot.getKey());
        }

        @Override
        public void onCancelled(DatabaseError error) {
            Log.d(TAG, "onCancelled:" + error.toString());
        }
    }

    //**************************************
    // updateList
    //**************************************
    private void updateList(ArrayList<Item> fbList) {
        // Rebuilds the list in the fetched order: deleted items are dropped from the list and
        // SQLite, and the rest are appended at the next index and upserted into SQLite. Positions
        // that disagree with that index are corrected and uploaded at the end.
        boolean updatePosFB = false;
        int oldSize = list.size();
        list.clear();
        // Every old row is reported removed before the rebuild starts.
        notifyItemRangeRemoved(0, oldSize);
        for (int i = 0; i < fbList.size(); i++) {
            Item item = fbList.get(i);
            int adapterPosition = item.getPosition();

            if (item.isDeleted()) {
                // When the stored position is at or past the end, rows whose key is contained in
                // the deleted item's key are removed; otherwise the row at that position is
                // removed. Rows from that position on are renumbered, then the item is deleted
                // from SQLite.
                if (list.size() <= adapterPosition) {
                    for (int j = 0; j < list.size(); j++) {
                        if (item.getChildKey().contains(list.get(j).getChildKey())) {
                            list.remove(j);
                            notifyItemRemoved(j);
                        }
                    }
                } else {
                    list.remove(adapterPosition);
                    notifyItemRemoved(adapterPosition);
                }
                for (int j = adapterPosition; j < list.size(); j++) {

                    list.get(j).setPosition(j);
                    fnSqlDb.updateItemPosition(sqlDb, list.get(j).getChildKey(), j);
                }

                fnSqlDb.delItem(sqlDb, item.getChildKey());

            } else {
                // list.size() is the index the item takes, as deleted items are left out. A
                // mismatch is corrected locally and queued. updatePosFB then uploads at the end of
                // the loop without waiting for the debounce timer.
                if (item.getPosition() != list.size()) { //* Position stored in FB doesn't match list order
                    updatePosFB = true;

                    // Example: fetched positions 0, 2, 3 become 0, 1, 2; the last two are queued
                    // and updatePosFB is set.
                    item.setPosition(list.size());
                    updFrBsItems.put(item.getChildKey(), item);
                    fnSqlDb.updateItemPosition(sqlDb, item.getChildKey(), list.size());
                    adapterPosition = item.getPosition();
                }
                // After the correction above, adapterPosition equals list.size(), so this appends
                // the item exactly once.
                if (list.size() <= adapterPosition) { //* Insert new item to adapter
                    for (int j = list.size(); j <= adapterPosition; j++) {
                        list.add(item);
                        notifyItemInserted(adapterPosition);
                    }
                }


                fnSqlDb.ifItemExistUpdateElseInsert(sqlDb, listKey, item);

                // A non-default picture is taken from SQLite, where PicsListener stores pictures,
                // rather than from the fetched item.
                if (!item.isPicDefault()) {
                    item.setPic(fnSqlDb.getItemPic(sqlDb, item.getChildKey()));
                }
                // Writes the item into its slot and upserts it again, now with its picture.
                list.set(item.getPosition(), item);
                notifyItemChanged(adapterPosition);
                fnSqlDb.ifItemExistUpdateElseInsert(sqlDb, listKey, item);

            }
        }
        // Attached only once, after the first fetch.
        if (setPicListener) {
            addPicChildEventListener(listKey);
            setPicListener = false;
        }
        // Uploads the corrected positions straight away, without EditReq or the countdown.
        if (updatePosFB) {
            updateFireBase();
        }
        // Clears any subtitle EditListener set for another user's edit.
        actionBar.setSubtitle("");
    }

    /**
     * Reacts to each value of the list's edit node. A null value is ignored; otherwise dbEdit is
     * replaced, and the subtitle, a 30-second countdown, a polling thread or a full refetch
     * follow, depending on the flag and the user.
     */
    private class EditListener implements ValueEventListener{

        @Override
        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
            DbEdit notNullDbEdit = dataSnapshot.getValue(DbEdit.class);
            if(notNullDbEdit != null){
                dbEdit = notNullDbEdit;
                if (dbEdit.isEdit()){
                    // This user's own edits show no subtitle.
                    if(!dbEdit.getUserId().equals(usrId)){
                        String name = dbEdit.getUsrName();
                        actionBar.setSubtitle(name+context.getString(R.string.updating));
                    }
                    Log.e("EditListener:", "isEdit true start down tmr");
                    // 30 seconds (60 * 1000 / 2 ms) with one-second ticks. It stops early once a
                    // later value clears the edit flag; otherwise it calls editSet for the list
                    // when it ends. It also starts for this user's own edits.
                    new CountDownTimer(60*1000/2, 1*1000) {
                        @Override
                        public void onTick(long l) {
                            if(!dbEdit.isEdit()){
                                cancel();
                            }
                        }

                        @Override
                        public void onFinish() {
                            fnDbQuerys.editSet(listKey);
                            Log.e("EditListener:", "write edit from tmr");

                        }
                    }.start();
                }

                // Only another user's edit starts the polling thread; this user's own edit or a
                // cleared flag goes to the else branch.
                if (dbEdit.isEdit() && !dbEdit.getUserId().equals(usrId)) {
                    // Drop pending local changes while another user is editing
                    new Thread(){
                        @Override
                        public void run() {
                            // Checks ten times a second until a later onDataChange replaces dbEdit
                            // with one whose edit flag is false. The maps are cleared on the main
                            // thread, which writes them.
                            while(dbEdit.isEdit()){
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    // An interrupt ends the thread instead of polling on.
                                    return;
                                }
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (dbEdit.isEdit() && !updFrBsItems.isEmpty()) {
                                            updFrBsItems.clear();
                                            wrPicFbMap.clear();
                                        }
                                    }
                                });
                            }
                        }
                    }.start();
                    Log.e("EditListener:", "isEdit true");
                } else {
                    // The else branch covers a cleared flag and this user's own edits; only when
                    // the stored user is someone else is the list fetched again and rebuilt.
                    if (!dbEdit.getUserId().equals(usrId)) {
                        GetListFormFb getListFormFb = new GetListFormFb(listKey);
                        getListFormFb.setCallback(new GetListFormFb.Callback() {
                            @Override
                            public void items(ArrayList<Item> list) {
                                // Here list is the fetched list, not the field; updateList copies
                                // it, and it is then emptied.
                                updateList(list);
                                list.clear();
                                Log.e("addChildEventListener:", listKey);
                            }
                        });
                    }
                    Log.e("EditListener:", "isEdit false");
                }
            }
        }

        /**
         * Errors on the edit node are ignored, and the listener stays attached.
         */
        @Override
        public void onCancelled(@NonNull DatabaseError databaseError) {
        }
    }
}
