/*
 * Tests sharing a list with other users and the push messages that follow, signed in as a freshly
 * created user. Before each test the local endpoints start, READ_CONTACTS is granted, and a fake
 * contacts provider answers every query with one e-mail, which the share dialog should suggest.
 * Data for other users and lists is written straight into the tree through the Firebase reference.
 * Pushes are counted from the JSON bodies LocalEndpoints received whose "to" is "/topics/" plus a
 * uid. Connectivity changes are faked through the shadow ConnectivityManager and a
 * CONNECTIVITY_ACTION broadcast.
 */
package obnelor.yaacov.advancedshopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

import localserver.LocalEndpoints;
import obnelor.yaacov.advancedshopping.Item.DbUser;
import obnelor.yaacov.advancedshopping.Lists.ListInfo;
import obnelor.yaacov.advancedshopping.Services.MassageService;
import obnelor.yaacov.advancedshopping.Services.NotifClickService;

public class SharingTest extends ActivityTestBase {
    /**
     * System.nanoTime in base 36 becomes part of both e-mails and of the fake member ids, so every
     * test instance uses accounts and tree keys of its own.
     */
    private final String id = Long.toString(System.nanoTime(), 36);
    private final String ann = "ann" + id + "@example.com", bob = "bob" + id + "@example.com";
    private final DatabaseReference tree = FirebaseDatabase.getInstance().getReference();

    /**
     * Registered under ContactsContract.AUTHORITY. Its query ignores the uri, projection and
     * selection and always returns one row with a single e-mail column. The other operations do
     * nothing.
     */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Email.DATA});
            c.addRow(new Object[]{"friend@example.com"});
            return c;
        }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void hostParts() throws Exception {
        LocalEndpoints.start(0);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Creates the provider under the contacts authority, so contact queries made during the
        // test reach Contacts.
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
    }

    private String annsListKey(String annUid) {
        // Returns the first key under users/<uid>/lists. Right after sign-up that map holds the
        // user's one list, so the key is that list's.
        return (String) ((Map<?, ?>) read("users/" + annUid + "/lists")).keySet().iterator().next();
    }

    private static long pushesTo(String uid) {
        // A body that isn't JSON or has no "to" counts as no match instead of failing the test.
        return LocalEndpoints.received().stream().filter(b -> {
            try { return new JSONObject(b).getString("to").equals("/topics/" + uid); } catch (Exception e) { return false; }
        }).count();
    }

    private void menu(int id) {
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(id));
        idle();
    }

    private static boolean snackbar(View v, String text) {
        // Searches the view tree depth first for a snackbar text view whose text is exactly this
        // string; contentEquals compares the CharSequence directly.
        if (v.getId() == android.support.design.R.id.snackbar_text && text.contentEquals(((TextView) v).getText())) return true;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (snackbar(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    private String othersList(String name) {
        // push() only generates a new key. The ListInfo written under listsInfo names someone-else
        // as owner, so the signed-in user doesn't own it.
        String key = tree.push().getKey();
        tree.child("listsInfo/" + key).setValue(new ListInfo(name, key, 1L, "someone-else"));
        idle();
        return key;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private DialogFragment shareDialog() throws Exception {
        // Waits until the activity's emRecs field is set, read by reflection, before using the
        // share item, so the dialog's suggestions have something to show.
        waitFor(() -> ReflectionHelpers.getField(activity, "emRecs") != null);
        menu(R.id.menu_share_list_with);
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag("shareListFragment");
    }

    private View shareOk(DialogFragment share, String email) {
        // Returns the dialog window's decor view, so callers can look for snackbars shown inside
        // the dialog.
        View v = share.getView();
        ((AutoCompleteTextView) v.findViewById(R.id.share_list_fragment_autocomplete)).setText(email);
        v.findViewById(R.id.fragment_share_list_bt_ok).performClick();
        idle();
        return share.getDialog().getWindow().getDecorView();
    }

    private String registeredBob() {
        // Creates Bob's account and signs out again so Ann can sign up. Bob's user record is
        // written by hand, since he never went through the app's sign-up.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(bob, "secret");
        idle();
        String bobUid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        FirebaseAuth.getInstance().signOut();
        tree.child("users/" + bobUid).setValue(new DbUser("Bob", bob));
        return bobUid;
    }

    @Test
    public void shareWithRegisteredUserWritesBothSidesAndPushes() throws Exception {
        String bobUid = registeredBob();
        launch();
        String annUid = signUp("Ann", ann, "secret");
        String key = annsListKey(annUid);
        DialogFragment share = shareDialog();
        assertEquals("friend@example.com", ((AutoCompleteTextView) share.getView()
                .findViewById(R.id.share_list_fragment_autocomplete)).getAdapter().getItem(0));
        // OK must write both directions: Bob under the list's users, and the list under Bob's
        // lists.
        View root = shareOk(share, bob);

        assertEquals(Boolean.TRUE, read("listsInfo/" + key + "/users/" + bobUid));
        assertEquals(Boolean.TRUE, read("users/" + bobUid + "/lists/" + key));

        // The dialog window is measured and laid out by hand, so the shared users' list creates
        // its two cells: Ann first, then Bob.
        root.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        RecyclerView users = share.getView().findViewById(R.id.fragment_share_list_recycler_view);
        assertEquals(2, users.getChildCount());
        assertEquals("Ann", text(users.getChildAt(0), R.id.cell_pic_two_tv_tv_up));
        assertEquals(bob, text(users.getChildAt(1), R.id.cell_pic_two_tv_tv_down));
        // Exactly one push must reach Bob's topic. waitFor is needed because the request goes out
        // on a network thread.
        waitFor(() -> pushesTo(bobUid) == 1);
    }

    @Test
    public void shareOkBeforeTheSharedUsersArriveAddsTheUser() throws Exception {
        String bobUid = registeredBob();
        launch();
        String key = annsListKey(signUp("Ann", ann, "secret"));
        waitFor(() -> ReflectionHelpers.getField(activity, "emRecs") != null);
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_share_list_with));
        // Unlike shareDialog, this runs only the pending fragment transaction without idling. OK
        // is therefore pressed before the list's shared users are read from the tree, and Bob must
        // still be added.
        activity.getFragmentManager().executePendingTransactions();
        shareOk((DialogFragment) activity.getFragmentManager().findFragmentByTag("shareListFragment"), bob);
        assertEquals(Boolean.TRUE, read("listsInfo/" + key + "/users/" + bobUid));
        waitFor(() -> pushesTo(bobUid) == 1);
    }

    @Test
    public void contactsGrantedThroughTheRequestAreSuggested() throws Exception {
        // Starts without the permission. The grant is then delivered through
        // onRequestPermissionsResult with request code 1, and the suggestions must appear only
        // after that.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
        launch();
        signUp("Ann", ann, "secret");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_CONTACTS},
                new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        assertEquals("friend@example.com", ((AutoCompleteTextView) shareDialog().getView()
                .findViewById(R.id.share_list_fragment_autocomplete)).getAdapter().getItem(0));
    }

    @Test
    public void shareIsRefusedSignedOutAndForListNotOwned() throws Exception {
        launch();
        View coordinator = activity.findViewById(R.id.coordinator);
        // Signed out, the share item shows a snackbar in the coordinator instead of opening the
        // dialog.
        menu(R.id.menu_share_list_with);
        assertTrue(snackbar(coordinator, "Please sign up or sign in"));

        String annUid = signUp("Ann", ann, "secret");
        String key = othersList("Bob's list");
        // The list appears among Ann's lists while listsInfo still names someone else as owner.
        tree.child("users/" + annUid + "/lists/" + key).setValue(true);
        idle();
        // A local message_arrived broadcast carrying the list key makes the activity open that
        // list, as the title check then confirms.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent("message_arrived").putExtra(MassageService.NOTIF_PENDIG_EXTRA_LIST_KEY, key));
        idle();
        assertEquals("Bob's list", activity.getSupportActionBar().getTitle());
        menu(R.id.menu_share_list_with);
        assertTrue(snackbar(coordinator, "You are not the owner of this list"));
    }

    @Test
    public void shareDialogRefusesOwnEmailAndEmailWithoutAccount() throws Exception {
        launch();
        signUp("Ann", ann, "secret");
        DialogFragment share = shareDialog();
        // Both refusals appear as snackbars in the dialog's own window, and the dialog stays open,
        // so the same one is reused for the second address.
        assertTrue(snackbar(shareOk(share, ann), "You are already using this list"));
        assertTrue(snackbar(shareOk(share, bob), "user is not logged,do you want to send him email?"));
    }

    @Test
    public void tellGroupPushesEveryOtherMember() throws Exception {
        launch();
        String annUid = signUp("Ann", ann, "secret");
        String key = annsListKey(annUid);
        // Adds two fake members, b<id> and c<id>, next to Ann. The group push must reach each of
        // them once and never Ann.
        tree.child("listsInfo/" + key + "/users").updateChildren(Map.of("b" + id, true, "c" + id, true));
        idle();
        menu(R.id.menu_notif_changes);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        waitFor(() -> pushesTo("b" + id) == 1 && pushesTo("c" + id) == 1);
        assertEquals(0, pushesTo(annUid));

        // Telling the group again sends through the same request threads; none are added.
        long threads = Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof com.android.volley.NetworkDispatcher).count();
        menu(R.id.menu_notif_changes);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        waitFor(() -> pushesTo("b" + id) == 2 && pushesTo("c" + id) == 2);
        assertEquals(threads, Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof com.android.volley.NetworkDispatcher).count());
    }

    @Test
    public void pushNotificationTapOpensTheList() throws Exception {
        launch();
        signUp("Ann", ann, "secret");
        String key = othersList("Party");
        // Feeds the service a RemoteMessage carrying the list key. The notification it posts holds
        // a content intent, which is then run through NotifClickService.
        Robolectric.setupService(MassageService.class)
                .onMessageReceived(new RemoteMessage("Advanced Shopping", "Bob made changes", Map.of("listKey", key)));
        Notification n = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Advanced Shopping", shadowOf(n).getContentTitle());
        assertEquals("Bob made changes", shadowOf(n).getContentText());
        Robolectric.buildIntentService(NotifClickService.class, shadowOf(n.contentIntent).getSavedIntent()).handleIntent();
        idle();
        assertEquals("Party", activity.getSupportActionBar().getTitle());

        // A push with no list key, as one sent from outside the app: tapping it keeps the list.
        Robolectric.setupService(MassageService.class).onMessageReceived(new RemoteMessage("News", "Hello", Map.of()));
        List<Notification> all = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        Robolectric.buildIntentService(NotifClickService.class, shadowOf(all.get(all.size() - 1).contentIntent).getSavedIntent()).handleIntent();
        idle();
        assertEquals("Party", activity.getSupportActionBar().getTitle());
    }

    private void network(NetworkInfo.State state) {
        // Sets an active Wi-Fi network in the given state, then broadcasts CONNECTIVITY_ACTION so
        // the app hears about the change.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    @Test
    public void offlineBackAsksBeforeLeaving() throws Exception {
        launch();
        signUp("Ann", ann, "secret");
        network(NetworkInfo.State.DISCONNECTED);
        // Offline, Back shows the No internet dialog, and the activity must keep running.
        activity.onBackPressed();
        idle();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertEquals("No internet", text(ask.getWindow().getDecorView(), android.support.v7.appcompat.R.id.alertTitle));
        assertFalse(activity.isFinishing());

        // After the negative button and a reconnect, Back finishes the activity at once, without
        // asking.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        network(NetworkInfo.State.CONNECTED);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
