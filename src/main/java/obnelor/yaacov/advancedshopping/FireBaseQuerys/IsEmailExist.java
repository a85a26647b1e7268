/*
 * Looks up a user by email. It queries users ordered by the email field and equal to the searched
 * string, then reports through the callback whether a match exists, with its key and DbUser. The
 * query starts in the constructor, so setCallBack must be called before the listener fires.
 */
package obnelor.yaacov.advancedshopping.FireBaseQuerys;

import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import obnelor.yaacov.advancedshopping.Item.DbUser;

/**
 * Check if there is a user with the email
 */
public class IsEmailExist {
private CallBack callBack;
private String emailSearch;
/**
 * Stays false unless the query returns a child, in which case usrId and dbUser are still null when
 * the callback runs.
 */
private boolean result;
private DbUser dbUser;
private String usrId;
private DatabaseReference reference = FirebaseDatabase.getInstance().getReference();


public interface CallBack {
	void done(boolean result, String uId, DbUser dbUser);
	
}

public IsEmailExist(String emailSearch) {
	this.emailSearch = emailSearch;
	usrId = null;
	executeQuery();
	
	
}

public void setCallBack(CallBack callback) {
	this.callBack = callback;
}

private void executeQuery() {
	DatabaseReference ref = reference.child(DbConst.users.toString());
	Query query = ref.orderByChild(DbConst.email.toString()).equalTo(emailSearch);
	query.addListenerForSingleValueEvent(new ValueEventListener() {
		@Override
		public void onDataChange(DataSnapshot dataSnapshot) {
			Log.i("isEmailExist", dataSnapshot.toString());
			if (dataSnapshot.getChildrenCount() > 0) {
				// If several users share the email, each pass overwrites usrId and dbUser, so the
				// last child returned is the one reported.
				for (DataSnapshot ss : dataSnapshot.getChildren()) {
					usrId = ss.getKey();
					dbUser = ss.getValue(DbUser.class);
				}
				result = true;
			}
			callBack.done(result, usrId, dbUser);
		}
		
		@Override
		public void onCancelled(DatabaseError databaseError) {
			// A cancelled query is only logged and the callback is not called.
			Log.i("isEmailExist", databaseError.toString());
		}
	});
}
}
