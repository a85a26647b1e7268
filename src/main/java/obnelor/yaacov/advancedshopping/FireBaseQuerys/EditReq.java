/*
 * Tries to take the edit lock of a list. It reads listsInfo/<listKey>/edit once and, when no one
 * holds the lock, writes a new DbEdit naming this user. It then reports through the callback
 * whether the lock was taken. The check and the write are two separate database calls. The read
 * starts in the constructor, so setCallBack must run before the listener fires.
 */
package obnelor.yaacov.advancedshopping.FireBaseQuerys;

import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import obnelor.yaacov.advancedshopping.Item.DbEdit;

/**
 * Request for edit
 */
public class EditReq {
private CallBack callBack;
private String listKey;
private DbEdit dbEdit;
private DatabaseReference reference = FirebaseDatabase.getInstance().getReference();
private String usrId;
private String usrName;

public interface CallBack {
	void isSuccessful(boolean is);
}

public EditReq(String listKey, String usrId, String usrName) {
	this.listKey = listKey;
	this.usrId = usrId;
	this.usrName = usrName;
	executeQuery();
}

public void setCallBack(CallBack callback) {
	this.callBack = callback;
}

private void executeQuery() {
	//check for edit
	reference.child(DbConst.listsInfo.toString()).child(listKey).child(DbConst.edit.toString())
	.addListenerForSingleValueEvent(new ValueEventListener() {
		@Override
		public void onDataChange(DataSnapshot dataSnapshot) {
			DbEdit resultDbEdit = dataSnapshot.getValue(DbEdit.class);
			if (resultDbEdit == null || !resultDbEdit.isEdit()) { // request for edit; no edit node means nobody edits
				// FnDbQuerys.editSet writes a DbEdit with false, and that is the free state this
				// check accepts.
				dbEdit = new DbEdit(true, usrId, usrName);
				reference.child(DbConst.listsInfo.toString()).child(listKey).child(DbConst.edit.toString())
				.setValue(dbEdit)
				.addOnCompleteListener(new OnCompleteListener<Void>() {
					@Override
					public void onComplete(@NonNull Task<Void> task) {
						// This reports the result of the lock write itself, so false here means
						// the write failed rather than that someone else holds the lock.
						callBack.isSuccessful(task.isSuccessful());
					}
				});
			} else {
				callBack.isSuccessful(false); // the list is already being edited
			}
		}
		
		@Override
		public void onCancelled(DatabaseError databaseError) {
			// A cancelled read is reported the same way as a lock that is already held.
			callBack.isSuccessful(false);
		}
	});
}
}
