/*
 * Stores a user record at users/<usrId> as a DbUser built from the login name and email. The write
 * starts in the constructor and CallBack.done is called when it completes, whether or not it
 * succeeded, so setCallBack has to be called right after construction.
 */
package obnelor.yaacov.advancedshopping.FireBaseQuerys;

import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import obnelor.yaacov.advancedshopping.Item.DbUser;

public class addUser{
    private DatabaseReference reference = FirebaseDatabase.getInstance().getReference();
    private DbUser dbUser;
    private String usrId, logName, logEmail;
    private CallBack callBack;
    public addUser(String logName, String logEmail, String usrId){
        this.logName = logName;
        this.logEmail = logEmail;
        this.usrId = usrId;
        dbUser = new DbUser(logName,logEmail);
        executeQuery();
    }
    public void setCallBack(CallBack callBack) {
        this.callBack = callBack;
    }
    private void executeQuery(){
        // setValue replaces everything stored at users/<usrId>, including any children that DbUser
        // does not carry.
        reference.child(DbConst.users.toString()).child(usrId).setValue(dbUser).addOnCompleteListener(new OnCompleteListener<Void>() {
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
