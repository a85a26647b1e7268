/*
 * Rewrites a whole list in Firebase from a list of items. The constructor converts each item to
 * its database form and writes the custom pictures under itemPic/<listKey>. Only after that write
 * completes does it write the items under lists/<listKey>, and then it calls the callback. The
 * work starts in the constructor and the callback is read only when the last write completes, so
 * setCallBack must be called before then.
 */
package obnelor.yaacov.advancedshopping.FireBaseQuerys;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import obnelor.yaacov.advancedshopping.HelpFunctions.FnItem;
import obnelor.yaacov.advancedshopping.Item.DbItem;
import obnelor.yaacov.advancedshopping.Item.Item;

/**
 * Update the frame of the list - rewrite all the items and the pictures of the list
 */
public class DbListFrame {

    private String listKey;
    private List<Item> items;
    private DatabaseReference reference = FirebaseDatabase.getInstance().getReference();
    private CallBack callBack;

    public interface CallBack {
        public void updateDone();
    }

    public DbListFrame(String listKey, List<Item> items) {
        this.listKey = listKey;
        this.items = items;
        executeQuery();
    }

    public void setCallBack(CallBack callBack) {
        this.callBack = callBack;
    }

    private void executeQuery() {
        FnItem fnItem = new FnItem();
        // The LinkedHashMap keeps the items in the order of the given list. Each item is keyed by
        // its child key, so if two items share a key only the last one is kept.
        Map<String, DbItem> dbItems = new LinkedHashMap<>();
        Map<String, Object> mapPics = new HashMap<>();
        for (Item item : items) {
            DbItem dbItem = fnItem.itemToDbItem(item);
            dbItems.put(dbItem.getChildKey(), dbItem);
            // Only custom pictures are encoded and stored; an item using the default picture gets
            // no entry in the picture map.
            if (!item.isPicDefault()) {
                String pic = fnItem.bitmapToString(item.getPic());
                mapPics.put(dbItem.getChildKey(), pic);
            }
        }
        // Wrapping the picture map under listKey makes updateChildren replace the whole
        // itemPic/<listKey> node, so pictures of items that are no longer in the list are dropped.
        Map<String, Object> mapPicsTemp = new HashMap<>();
        mapPicsTemp.put(listKey, mapPics);

        final Map<String, Object> map = new HashMap<>();
        map.put(listKey, dbItems);


        // The item write is nested in the picture write's listener, so it runs only after the
        // pictures are written. updateDone is called whether or not either write reported an
        // error.
        reference.child(DbConst.itemPic.toString()).updateChildren(mapPicsTemp, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                reference.child(DbConst.lists.toString()).updateChildren(map, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                        callBack.updateDone();
                    }
                });
            }
        });


    }


}
