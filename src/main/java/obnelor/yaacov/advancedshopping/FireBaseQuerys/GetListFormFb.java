/*
 * Loads the items of one list once from lists/<listKey>, sorted by their position field. It
 * converts each item to an Item and hands the whole list to the callback. The query starts in the
 * constructor, so setCallback must be called before the listener fires. A cancelled read produces
 * no callback.
 */
package obnelor.yaacov.advancedshopping.FireBaseQuerys;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

import obnelor.yaacov.advancedshopping.HelpFunctions.FnItem;
import obnelor.yaacov.advancedshopping.Item.DbItem;
import obnelor.yaacov.advancedshopping.Item.Item;

public class GetListFormFb {
private Callback callback;
private String listKey;
private DatabaseReference reference = FirebaseDatabase.getInstance().getReference();

public GetListFormFb(String listKey) {
	this.listKey = listKey;
	executeQuery();
}

public void setCallback(Callback callback) {
	this.callback = callback;
}

private void executeQuery() {
	DatabaseReference ref = reference.child(DbConst.lists.toString()).child(listKey);
	// orderByChild makes getChildren return the items by ascending position. Children that have no
	// position value come first.
	Query query = ref.orderByChild(DbConst.position.toString());
	query.addListenerForSingleValueEvent(new ValueEventListener() {
		@Override
		public void onDataChange(DataSnapshot dataSnapshot) {
			ArrayList<Item> list = new ArrayList<>();
			for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
				DbItem dbItem = snapshot.getValue(DbItem.class);
				Item item = FnItem.dbItemToItem(dbItem);
				// The node key takes precedence over the stored childKey field, so later writes
				// built from the item's child key address the node it was read from.
				if (!snapshot.getKey().equals(item.getChildKey())) {
					item.setChildKey(snapshot.getKey());
				}
				list.add(item);
			}
			callback.items(list);
		}
		
		@Override
		public void onCancelled(DatabaseError databaseError) {
		
		}
	});
}

public interface Callback {
	void items(ArrayList<Item> items);
}

}
