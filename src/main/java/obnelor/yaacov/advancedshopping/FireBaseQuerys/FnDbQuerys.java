/*
 * Groups one-shot Firebase operations on the shopping data and sends push notifications. Items are
 * stored under lists/<listKey>/<childKey> and encoded pictures under itemPic/<listKey>/<childKey>.
 * List metadata, with its users and edit nodes, sits under listsInfo/<listKey>, and
 * users/<usrId>/lists holds the keys of each user's lists. Several methods join slash-separated
 * paths into one updateChildren map, so related nodes change in a single update where a null value
 * deletes that path. Most writes return nothing to the caller. The notification methods post JSON
 * to the FCM send endpoint through a shared Volley queue, addressed to a topic named after the
 * recipient's user id.
 */
package obnelor.yaacov.advancedshopping.FireBaseQuerys;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import obnelor.yaacov.advancedshopping.HelpFunctions.FnItem;
import obnelor.yaacov.advancedshopping.Item.DbEdit;
import obnelor.yaacov.advancedshopping.Item.DbItem;
import obnelor.yaacov.advancedshopping.Item.Item;
import obnelor.yaacov.advancedshopping.Lists.ListInfo;
import obnelor.yaacov.advancedshopping.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All the functions that execute in the Firebase Database
 */
public class FnDbQuerys {
private static RequestQueue queue; // one queue, and its threads, for every push sent
private final String pathSeparator;
private DatabaseReference reference = FirebaseDatabase.getInstance().getReference();

public FnDbQuerys() {
	pathSeparator = "/"; // path separator
}

//Get unique key
public String getKey() {
	// push() generates a unique, time-ordered key on the client; nothing is written to the
	// database by this call.
	return reference.push().getKey();
}

//delete item from fb
public void deleteItem(String listKey, String childKey) {
	// Removes the item node only; its picture under itemPic/<listKey>/<childKey> is not touched
	// here.
	reference.child(DbConst.lists.toString()).child(listKey).child(childKey).removeValue();
}

//delete list
public void deleteList(final String listKey, final String usrId) {
	final Map<String, Object> map = new HashMap<>();
	reference.child(DbConst.listsInfo.toString()).child(listKey).child(DbConst.users.toString()).addListenerForSingleValueEvent(new ValueEventListener() {
		@Override
		public void onDataChange(DataSnapshot dataSnapshot) {
			Log.e("onDataChange: ", "" + dataSnapshot.getChildrenCount());
			// For example, users {a: true, b: true} gives a count of 2, so user a only unlinks
			// itself and b keeps the list with its items and pictures.
			if (dataSnapshot.getChildrenCount() > 1) { //list in share
				map.put(DbConst.listsInfo.toString() + pathSeparator + listKey + pathSeparator + DbConst.users.toString() + pathSeparator + usrId, null); //delete this user under users list at list info
				map.put(DbConst.users.toString() + pathSeparator + usrId + pathSeparator + DbConst.lists.toString() + pathSeparator + listKey, null); // delete list under this user
				reference.updateChildren(map);
				
			} else { // delete from fb
				// With one user or none left, all four nodes of the list are removed in the same
				// update, so no orphaned items or pictures remain.
				map.put(DbConst.listsInfo.toString() + pathSeparator + listKey, null); // delete in list info
				map.put(DbConst.users.toString() + pathSeparator + usrId + pathSeparator + DbConst.lists.toString() + pathSeparator + listKey, null); // delete list under this user
				map.put(DbConst.itemPic.toString() + pathSeparator + listKey, null); // delete pictures of the list
				map.put(DbConst.lists.toString() + pathSeparator + listKey, null); // delete the items of the list
				reference.updateChildren(map);
			}
		}
		
		@Override
		public void onCancelled(DatabaseError databaseError) {
		
		}
	});
	
	
	
	
	
}

public void delNoList(String usrId) {
	final Map<String, Object> map = new HashMap<>();
	// Deletes the child named NO_LIST under the user's lists, using the same null-means-delete
	// multi-path update.
	map.put(DbConst.users.toString() + pathSeparator + usrId + pathSeparator + DbConst.lists.toString() + pathSeparator + "NO_LIST", null);
	reference.updateChildren(map);
}

// delete item's picture
public void deletePic(String listKey, String childKey) {
	Map<String, Object> map = new HashMap<>();
	// A null value in updateChildren deletes only that child, so the list's other pictures stay.
	map.put(childKey, null);
	reference.child(DbConst.itemPic.toString()).child(listKey).updateChildren(map);
}

// write new text in the item
public void wrText(String listKey, String childKey, String text) {
	// Overwrites just the text field; position, checked and the item's other fields are unchanged.
	reference.child(DbConst.lists.toString()).child(listKey).child(childKey).child(DbConst.text.toString()).setValue(text);
}

// add new list to Firebase
public void addNewList(String listKey, List<Item> items) {
	FnItem fnItem = new FnItem();
	Map<String, DbItem> dbItems = new LinkedHashMap<>();
	
	for (Item item : items)
	{
		DbItem dbItem = fnItem.itemToDbItem(item);
		dbItems.put(dbItem.getChildKey(), dbItem);
	}
	
	// Wrapping dbItems under listKey makes updateChildren replace lists/<listKey> as a whole.
	// Unlike DbListFrame, no pictures are written here.
	Map<String, Object> map = new HashMap<>();
	map.put(listKey, dbItems);
	reference.child(DbConst.lists.toString()).updateChildren(map);
}

// set edit to false
public void editSet(String listKey) {
	// Releases the edit lock by storing a DbEdit with false and "No User". EditReq treats a false
	// edit flag as a free lock.
	reference.child(DbConst.listsInfo.toString()).child(listKey).child(DbConst.edit.toString()).setValue(new DbEdit(false, "No User"));
}

// add new list info
public void addNewListInfo(String listKey, ListInfo newListInfo) {
	// setValue replaces the whole listsInfo/<listKey> node, including any users and edit children,
	// with the given object.
	reference.child(DbConst.listsInfo.toString()).child(listKey).setValue(newListInfo);
}

//add item to list
public void addNewItem(String listKey, String childKey, DbItem newItem) {
	reference.child(DbConst.lists.toString()).child(listKey).child(childKey).setValue(newItem);
}

//change in the position of the item
public void changePos(String listKey, String childKey, int pos) {
	// Only the position field changes; reordering several items takes one call per item.
	reference.child(DbConst.lists.toString()).child(listKey).child(childKey).child(DbConst.position.toString()).setValue(pos);
}

//updates if checked is changed
public void checkChange(String listKey, String childKey, boolean check) {
	reference.child(DbConst.lists.toString()).child(listKey).child(childKey).child(DbConst.checked.toString()).setValue(check);
}

//change the picture
public void picChange(String listKey, String childKey, String strPic) {
	Map<String, Object> map = new HashMap<>();
	// The encoded picture and the cleared picDefault flag are written in one atomic update, so an
	// item is not left marked as having the default picture while a custom one is stored.
	map.put(DbConst.itemPic.toString() + pathSeparator + listKey + pathSeparator + childKey, strPic);
	map.put(DbConst.lists.toString() + pathSeparator + listKey + pathSeparator + childKey + pathSeparator + DbConst.picDefault.toString(), false);
	reference.updateChildren(map);
}

//add list under user
public void updateListUnderUser(String usrId, String listKey) {
	Map<String, Object> map = new HashMap<>();
	// updateChildren adds this list key with true and keeps the user's other list keys, where
	// setValue would replace them all.
	map.put(listKey, true);
	reference.child(DbConst.users.toString()).child(usrId).child(DbConst.lists.toString()).updateChildren(map);
}

//add user under lists info users
public void updateUsersUnderListsInfo(String usrId, String listKey) {
	Map<String, Object> map = new HashMap<>();
	// Adds this user id to the list's users map and leaves the others; deleteList counts these
	// entries to tell whether a list is shared.
	map.put(usrId, true);
	reference.child(DbConst.listsInfo.toString()).child(listKey).child(DbConst.users.toString()).updateChildren(map);
}

//update the timeStamp of the list
public void updateListInfoTimeStamp(String listKey, long ts) {
	reference.child(DbConst.listsInfo.toString()).child(listKey).child(DbConst.timeStamp.toString()).setValue(ts);
}

//update the name of the list
public void updateListName(String listKey, String listName) {
	Map<String, Object> map = new HashMap<>();
	// The multi-path update touches only the name field (DbConst.names maps to "name"), so the
	// rest of the list info stays.
	map.put(DbConst.listsInfo.toString() + pathSeparator + listKey + pathSeparator + DbConst.names.toString(), listName);
	reference.updateChildren(map);
}

//send notification to the user that the list was shared with
public void sharedListNotif(Context context, String usrName, String listName, String usrId, String listKey) {
	// Builds the FCM message: a notification with a title and text, a data payload carrying
	// listKey, and "to" set to /topics/<usrId> for the user the list was shared with. For example,
	// usrName "Ann" and listName "Milk" give "Ann <shared_a_list> 'Milk' <with_you>".
	JSONObject rootObject = new JSONObject();
	try {
		JSONObject notificationJsonObj = new JSONObject();
		notificationJsonObj.put("title", "Advanced Shopping");
		notificationJsonObj.put("text", usrName + " " + context.getString(R.string.shared_a_list) + " '" + listName + "' " + context.getString(R.string.with_you));
		rootObject.put("to", "/topics/" + usrId);
		rootObject.put("data", new JSONObject().put("listKey", listKey));
		rootObject.put("notification", notificationJsonObj);
	} catch (JSONException e) {
		e.printStackTrace();
	}
	
	// The system property advancedshopping.fcmUrl can override the endpoint; otherwise the FCM
	// send URL is used.
	String url = System.getProperty("advancedshopping.fcmUrl", "https://fcm.googleapis.com/fcm/send");
	
	// The queue is created on the first send and then reused. Building it from the application
	// context keeps the static field from holding an activity.
	if (queue == null) queue = Volley.newRequestQueue(context.getApplicationContext());
	
	// The response and error listeners are empty, so the caller gets no result from the send.
	StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
		@Override
		public void onResponse(String response) {
		
		}
	}, new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
		
		}
	}) {
		@Override
		public byte[] getBody() throws AuthFailureError {
			return rootObject.toString().getBytes();
		}
		
		@Override
		public Map<String, String> getHeaders() throws AuthFailureError {
			Map<String, String> headers = new HashMap<>();
			headers.put("Content-Type", "application/json");
			headers.put("Authorization", "key=YOUR_FCM_SERVER_KEY");
			return headers;
		}
	};
	queue.add(request);
	Log.e("sharedListNotif: ", rootObject.toString());
}

//send notif that list has changed to all the users by the topic name id in firebase messaging
public void listChangedNotif(final Context context, final String usrName, final String listName, final String listKey, final String usrId) {
	// Reads the list's users once and sends one notification per user except usrId, each to that
	// user's own topic. With users {a, b, c} and usrId b, messages go to /topics/a and /topics/c.
	reference.child(DbConst.listsInfo.toString())
	.child(listKey).child(DbConst.users.toString())
	.addListenerForSingleValueEvent(new ValueEventListener() {
		@Override
		public void onDataChange(DataSnapshot dataSnapshot) {
			for (DataSnapshot data : dataSnapshot.getChildren()) {
				String key = data.getKey();
				if (!key.equals(usrId)) {
					JSONObject rootObject = new JSONObject();
					try {
						JSONObject notificationJsonObj = new JSONObject();
						notificationJsonObj.put("title", "Advanced Shopping");
						notificationJsonObj.put("text", usrName + " " + context.getString(R.string.made_changes_at) + " '" + listName + "' ");
						rootObject.put("to", "/topics/" + key); //send notif. to the topic of this user
						rootObject.put("data", new JSONObject().put("listKey", listKey));
						rootObject.put("notification", notificationJsonObj);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					// Uses the same overridable URL and shared queue as sharedListNotif, and
					// likewise ignores the response.
					String url = System.getProperty("advancedshopping.fcmUrl", "https://fcm.googleapis.com/fcm/send");
					
					if (queue == null) queue = Volley.newRequestQueue(context.getApplicationContext());
					
					StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
						
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
						
						}
					}) {
						@Override
						public byte[] getBody() throws AuthFailureError {
							return rootObject.toString().getBytes();
						}
						
						@Override
						public Map<String, String> getHeaders() throws AuthFailureError {
							Map<String, String> headers = new HashMap<>();
							headers.put("Content-Type", "application/json");
							headers.put("Authorization", "key=YOUR_FCM_SERVER_KEY");
							return headers;
						}
					};
					queue.add(request);
					Log.e("listChangedNotif: ", rootObject.toString());
				}
			}
		}
		
		@Override
		public void onCancelled(DatabaseError databaseError) {
		
		}
	});
	
	
}
}
