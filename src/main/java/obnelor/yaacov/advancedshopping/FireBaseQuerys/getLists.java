/*
 * Reads once the keys of the lists a user belongs to, taken from the children of
 * users/<usrId>/lists, and hands them to Callback.lists. The read starts in the constructor, so
 * setCallback must be called before the snapshot arrives.
 */
package obnelor.yaacov.advancedshopping.FireBaseQuerys;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

public class getLists {

    private DatabaseReference reference = FirebaseDatabase.getInstance().getReference();
    private String usrId;
    private Callback callback;
    public getLists(String usrId) {
       this.usrId = usrId;
       executeQuery();
    }
    public void setCallback(Callback callback) {
        this.callback = callback;
    }
    private void executeQuery(){

        // The list is filled inside the listener and passed on only after the loop, so the
        // callback gets every key at once, in the order Firebase returns the children.
        final ArrayList<String> lists =  new ArrayList<>();
        reference.child(DbConst.users.toString()).child(usrId).child(DbConst.lists.toString()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot child : dataSnapshot.getChildren()){
                    // The NO_LIST child is skipped, so a user holding only that entry gets an
                    // empty list.
                    if(!child.getKey().equals("NO_LIST"))
                       lists.add(child.getKey());
                }
                callback.lists(lists);
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }

        });
    }
    public interface Callback{
        void lists(ArrayList<String> lists);
    }
}
