/*
 * Applies a map of child paths and values under the listsInfo node with one updateChildren call
 * started from the constructor. It calls CallBack.done when the write completes, whether or not it
 * succeeded, so setCallBack must run before that completion arrives.
 */
package obnelor.yaacov.advancedshopping.FireBaseQuerys;

import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.Map;

public class UpdateListInfo {
  private DatabaseReference reference = FirebaseDatabase.getInstance().getReference();
  private Map<String,Object> listInfo;
  private CallBack callBack;
    public UpdateListInfo(Map<String, Object> listInfo) {
       this.listInfo = listInfo;
       executeQuery();
    }
    public void setCallBack(CallBack callBack) {
        this.callBack = callBack;
    }
    private void executeQuery(){

        // Keys in listInfo are taken relative to listsInfo, so a single call can change several
        // lists' info at once.
        reference.child(DbConst.listsInfo.toString()).updateChildren(listInfo).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                callBack.done();
            }
        });
    }


    public interface CallBack{
        void done();
    }
}
