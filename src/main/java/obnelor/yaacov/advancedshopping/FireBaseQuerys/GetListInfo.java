/*
 * Reads listsInfo/<listKey> once, maps it to a ListInfo and passes it to the callback. The read
 * starts in the constructor, so setCallback must be called right after construction, before the
 * listener fires. A cancelled read calls nothing.
 */
package obnelor.yaacov.advancedshopping.FireBaseQuerys;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import obnelor.yaacov.advancedshopping.Lists.ListInfo;

/**
 * Get the information of the list, see ListsInfo
 */
public class GetListInfo {
    private Callback callback;
    private String listKey;
    private DatabaseReference reference = FirebaseDatabase.getInstance().getReference();

    public interface Callback {
        void listInfo(ListInfo listInfo);
    }

    public GetListInfo(String listKey) {
        this.listKey = listKey;
        executeQuery();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    private void executeQuery() {
        reference.child(DbConst.listsInfo.toString()).child(listKey).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // getValue returns null when the node does not exist, so the callback can receive
                // null for an unknown or deleted list.
                callback.listInfo(dataSnapshot.getValue(ListInfo.class));
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }

}
