/*
 * Watches the user's lists node in Firebase Realtime Database and turns each added child key into
 * a ListInfo lookup through GetListInfo, passing the result to the registered Callback.
 * setCallback must come before addChildEventListener, since the inner listener calls callback
 * without a null check. removeChildEventListener reuses the id saved by addChildEventListener, so
 * it only works after that call. The same ChildListener instance is used for both calls, so
 * Firebase can match and detach it. listenerActive records which of the two was called last.
 */
package obnelor.yaacov.advancedshopping.LIsteners;

import android.util.Log;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import obnelor.yaacov.advancedshopping.FireBaseQuerys.DbConst;
import obnelor.yaacov.advancedshopping.FireBaseQuerys.GetListInfo;
import obnelor.yaacov.advancedshopping.Lists.ListInfo;

public class UserListListener {
    private DatabaseReference reference;
    private ChildListener childListener;
    private String usrId;
    private Callback callback;
    private boolean listenerActive;

    public UserListListener() {
        this.childListener = new ChildListener();
        this.reference = FirebaseDatabase.getInstance().getReference();
    }

    public interface Callback {
        void listAdded(ListInfo listInfo);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Firebase fires onChildAdded once for each list already under the user and again for each
     * list added later, so existing lists are reported too.
     */
    public void addChildEventListener(String usrId) {
        this.usrId = usrId;
        reference.child(DbConst.users.toString()).child(usrId)
                .child(DbConst.lists.toString())
                .addChildEventListener(childListener);
        listenerActive = true;
        Log.e("UserListListener", "addChildEventListener");
    }

    public void removeChildEventListener() {
        reference.child(DbConst.users.toString()).child(usrId)
                .child(DbConst.lists.toString())
                .removeEventListener(childListener);
        listenerActive = false;
        Log.e("UserListListener", "removeChildEventListener");
    }

    private class ChildListener implements ChildEventListener {
        private String TAG = "UserListListener";
        private String listKey;

        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String s) {
            Log.d(TAG, "onChildAdded:" + dataSnapshot.getKey());

            // listKey is overwritten by each added child, but the lookup below gets the key
            // through its constructor, so a later overwrite doesn't affect it.
            listKey = dataSnapshot.getKey();
            GetListInfo getListInfo = new GetListInfo(listKey);
            getListInfo.setCallback(new GetListInfo.Callback() {
                @Override
                public void listInfo(ListInfo listInfo) {
                    callback.listAdded(listInfo);
                }
            });
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            // Changes, removals, moves and cancellation are only logged; the callback hears only
            // about additions.
            Log.d(TAG, "onChildChanged:" + dataSnapshot.getKey());
        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {
            Log.d(TAG, "onChildRemoved:" + dataSnapshot.getKey());
        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String s) {
            Log.d(TAG, "onChildMoved:" + dataSnapshot.getKey());
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            Log.d(TAG, "onChildChanged:" + databaseError.getMessage());
        }
    }

    public boolean isListenerActive() {
        return listenerActive;
    }
}
