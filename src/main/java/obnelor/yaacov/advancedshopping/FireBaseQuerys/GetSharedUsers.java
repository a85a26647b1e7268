/*
 * Finds the users of a list. It first reads the user ids under listsInfo/<listKey>/users, then
 * reads each users/<id> node and collects the results as DbUser objects. The callback runs once
 * all per-user reads have returned, which the shared counter usersRead detects. The reads start in
 * the constructor, so setCallback must be set before the listeners fire.
 */
package obnelor.yaacov.advancedshopping.FireBaseQuerys;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

import obnelor.yaacov.advancedshopping.Item.DbUser;

public class GetSharedUsers {
private Callback callback;
/**
 * Counts the per-user reads that have returned; it is compared with the number of ids to spot the
 * last one.
 */
private int usersRead = 0;
private String listKey;
private DatabaseReference reference = FirebaseDatabase.getInstance().getReference();

public interface Callback {
	void sharedUsers(ArrayList<DbUser> sharedUsers);
}

public GetSharedUsers(String listKey) {
	this.listKey = listKey;
	executeQuery();
}

public void setCallback(Callback callback) {
	this.callback = callback;
}

private void executeQuery() {
	final ArrayList<DbUser> list = new ArrayList<>();
	final ArrayList<String> usrs = new ArrayList<>();
	reference.child(DbConst.listsInfo.toString()).child(listKey).child(DbConst.users.toString()).addListenerForSingleValueEvent(new ValueEventListener() {
		@Override
		public void onDataChange(DataSnapshot dataSnapshot) {
			for (DataSnapshot data : dataSnapshot.getChildren()) {
				usrs.add(data.getKey());
			}
			if (usrs.isEmpty()) {
				callback.sharedUsers(list); // no shared users: answer with the empty list
			}
			for (String id : usrs) {
				// The per-user reads are issued together, so the DbUser objects end up in the
				// order the reads arrive, not the order of the ids.
				reference.child(DbConst.users.toString()).child(id).addListenerForSingleValueEvent(new ValueEventListener() {
					@Override
					public void onDataChange(DataSnapshot dataSnapshot) {
						
						list.add(dataSnapshot.getValue(DbUser.class));
						usersRead++;
						// For example, with ids {a, b, c}, the third read to return brings
						// usersRead to 3 and triggers the callback. A missing users/<id> node adds
						// null to the list.
						if (usersRead == usrs.size()) {
							callback.sharedUsers(list);
						}
					}
					
					@Override
					public void onCancelled(DatabaseError databaseError) {
					
					}
				});
			}
		}
		
		@Override
		public void onCancelled(DatabaseError databaseError) {
		
		}
	});
}
}
