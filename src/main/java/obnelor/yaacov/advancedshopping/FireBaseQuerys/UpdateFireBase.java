/*
 * Pushes a batch of shopping-list changes to the Firebase Realtime Database and then records the
 * list's edit state. The constructor starts the work at once on a background thread. Changed items
 * are written to lists/<listKey> in one updateChildren call. Each picture in updPics is then
 * written under itemPic/<listKey>. After a 100 ms timer, a DbEdit is set at
 * listsInfo/<listKey>/edit and the CallBack is told true. The item step is skipped when no item
 * changed, and the picture step when there are no pictures; setCallBack has to be called before
 * the timer fires, since dlyTmr calls callBack.
 */
package obnelor.yaacov.advancedshopping.FireBaseQuerys;

import android.graphics.Bitmap;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

import obnelor.yaacov.advancedshopping.HelpFunctions.FnItem;
import obnelor.yaacov.advancedshopping.Item.DbEdit;
import obnelor.yaacov.advancedshopping.Item.DbItem;
import obnelor.yaacov.advancedshopping.Item.Item;

public class UpdateFireBase {
    private DatabaseReference reference = FirebaseDatabase.getInstance().getReference();
    private Item item;
    private DbEdit dbEdit;
    private CallBack callBack;
    private String listKey;
    private Map<String,Item> updFrBsItems;
    private Map<String,String> updPics;
    private String usrId;
    private String usrName;

    /**
     * Both maps are read after this returns, from the background thread and from Firebase
     * callbacks, so the query runs against whatever they hold at that point.
     */
    public UpdateFireBase(String listKey,  String usrId,Map<String,Item> updFrBsItems, Map<String,String> updPics, String usrName) {
        this.listKey = listKey;
        this.usrId = usrId;
        this.updFrBsItems = updFrBsItems;
        this.updPics = updPics;
        this.usrName = usrName;
        executeQuery();
    }
    public void setCallBack(CallBack callBack) {
        this.callBack = callBack;
    }
    private void executeQuery(){

        new Thread(){
            @Override
            public void run() {
             // Items go first. Pictures are written only after the item update completes, or
             // straight away on the main thread (dlyTmr needs its Looper) when no item changed.
             if(!updFrBsItems.isEmpty())
                wrList();
             else
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        wrPics();
                    }
                });
            }
        }.start();
    }
    private void wrList(){
        Map<String, Object> map = new HashMap<>();

        // Builds one multi-path update: an item flagged deleted maps its key to null, which
        // updateChildren treats as a removal, and any other item maps to its DbItem form; e.g. {a:
        // kept, b: deleted} writes a and removes b in a single call.
        for (Map.Entry<String,Item> entry : updFrBsItems.entrySet()) {
                String key = entry.getKey();
                DbItem value = FnItem.itemToDbItem(entry.getValue());
                if(entry.getValue().isDeleted()){
                    map.put(key, null);
                }else
                    map.put(key,value);

            item = entry.getValue();
        }

        //execute item updates & deletes
        reference.child(DbConst.lists.toString()).child(listKey).updateChildren(map).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if(!updPics.isEmpty())
                    wrPics();
                else{
                    dlyTmr();

                }
            }
        });



    }
    private void wrPics(){
        for (Map.Entry<String,String> entry : updPics.entrySet()) {
            final String childKey = entry.getKey();
            final String strPic = entry.getValue();
            // Reads the picture node once and writes strPic only when the snapshot reports no
            // children, so a picture already stored at that key is left as is.
            reference.child(DbConst.itemPic.toString()).child(listKey).child(childKey).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if(dataSnapshot.getChildrenCount()<=0){
                        reference.child(DbConst.itemPic.toString()).child(listKey).child(childKey).setValue(strPic);
                    }
                }
                @Override
                public void onCancelled(DatabaseError databaseError) { }
            });
            }

        // The reads above are asynchronous, so dlyTmr is started as soon as they are registered,
        // without waiting for any picture write to finish.
        dlyTmr();
    }
    private void isPicExistAtFb(String key, Bitmap pic){


    }
    private void dlyTmr(){
        (new CountDownTimer(100, 1000) {
            @Override
            public void onTick(long millisUntilFinished) { }
            @Override
            public void onFinish() {
                // Records usrId and usrName on the list's edit node with setEdit(false), then
                // reports success; the flag passed to isSuccessful is always true.
                dbEdit = new DbEdit(true,usrId,usrName);
                dbEdit.setEdit(false);
                reference.child(DbConst.listsInfo.toString()).child(listKey).child(DbConst.edit.toString()).setValue(dbEdit);
                callBack.isSuccessful(true);
            }
        }).start();
    }
    public interface CallBack{
        void isSuccessful(boolean isSuccessful);
    }
}
