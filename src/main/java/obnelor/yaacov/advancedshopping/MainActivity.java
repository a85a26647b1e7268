/*
 * Shows one shopping list at a time in a RecyclerView, keeps the lists and their items in a local
 * SQLite database, and mirrors them to a Firebase backend while a user is signed in. The current
 * list is held in listKey, listName and items: onCreate restores it from the database or seeds a
 * new one, and the drawer menu, the lists fragment, push broadcasts and the launch intent all
 * change these same fields and then notify the ListAdapter. Sign-in replaces the local tables with
 * the account's lists, while sign-up uploads the local list and makes it the account's first list.
 * The Firebase auth state listener, added in onStart and removed in onStop, attaches or detaches
 * the remote change listeners. When the user has no list at all, a placeholder row whose key and
 * name are both NO_LIST stands in for one.
 */
package obnelor.yaacov.advancedshopping;

import android.Manifest;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import obnelor.yaacov.advancedshopping.FireBaseQuerys.DbListFrame;
import obnelor.yaacov.advancedshopping.FireBaseQuerys.FnDbQuerys;
import obnelor.yaacov.advancedshopping.FireBaseQuerys.GetListInfo;
import obnelor.yaacov.advancedshopping.FireBaseQuerys.UpdateListInfo;
import obnelor.yaacov.advancedshopping.FireBaseQuerys.addUser;
import obnelor.yaacov.advancedshopping.FireBaseQuerys.getLists;
import obnelor.yaacov.advancedshopping.Fragment.DialogTvOkCancelFragment;
import obnelor.yaacov.advancedshopping.Fragment.FragmentImageRecycler.ImageFragment;
import obnelor.yaacov.advancedshopping.Fragment.FragmentListsRecycler.ListsFragment;
import obnelor.yaacov.advancedshopping.Fragment.FragmentShareList.ShareListFragment;
import obnelor.yaacov.advancedshopping.Fragment.PicDialogFragment;
import obnelor.yaacov.advancedshopping.Fragment.SignInFragment;
import obnelor.yaacov.advancedshopping.Fragment.SignUpFragment;
import obnelor.yaacov.advancedshopping.HelpFunctions.FnGetEmailFromContacts;
import obnelor.yaacov.advancedshopping.HelpFunctions.FnIsDataConnectionAvailable;
import obnelor.yaacov.advancedshopping.HelpFunctions.FnItem;
import obnelor.yaacov.advancedshopping.HelpFunctions.FnSqlDb;
import obnelor.yaacov.advancedshopping.Item.Item;
import obnelor.yaacov.advancedshopping.LIsteners.UserListListener;
import obnelor.yaacov.advancedshopping.ListRecycler.CellType;
import obnelor.yaacov.advancedshopping.ListRecycler.CustomItemTouchHelper;
import obnelor.yaacov.advancedshopping.ListRecycler.CustomRecyclerView;
import obnelor.yaacov.advancedshopping.ListRecycler.ListAdapter;
import obnelor.yaacov.advancedshopping.ListRecycler.WrapContentLinearLayoutManager;
import obnelor.yaacov.advancedshopping.Lists.ListInfo;

/**
 * Acts as the drawer's item listener and as SignInFragment.Callback, so the sign-in fragment
 * reports its OK, reset-password and sign-up buttons to the FragSignIn methods below.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, SignInFragment.Callback {
    /**
     * Holds the Firebase uid while a user is signed in and the sentinel NOT_LOGGED_IN_OR_SIGN_UP
     * otherwise. Being static, it is read from other classes as MainActivity.usrId. Nearly every
     * remote call in this class is guarded by comparing it with the sentinel.
     */
    public static String usrId = "NOT_LOGGED_IN_OR_SIGN_UP";
    /**
     * The sentinel has the same text as usrId's initial value, so an equals comparison with usrId
     * is true from the first launch until someone signs in.
     */
    public final static String NOT_LOGGED_IN_OR_SIGN_UP = "NOT_LOGGED_IN_OR_SIGN_UP";
    /**
     * Used both as key and as name of the placeholder list row, so checks on listName and on
     * listKey both detect the placeholder. The drawer and options menu refuse to delete, rename,
     * share or add items to it.
     */
    public final static String NO_LIST = "NO_LIST";

    /**
     * The same file name is passed to ListsFragment.newInstance, so the lists fragment opens the
     * database this activity writes.
     */
    private static final String sqlDbName = "AdvancedShopping.db";

    /**
     * Decoded once in onCreate and used as the picture of every seeded row, including the seeds
     * made later for new lists and after sign-out.
     */
    public static Bitmap defaultBitmap;
    /**
     * Refreshed from the Firebase user's display name whenever the auth listener sees a signed-in
     * user.
     */
    public static String usrName;
    private static boolean calledAlready=false;

    /**
     * Key of the list on screen. It is used as the SQLite key for its items, as the Firebase key,
     * and as the argument to the adapter's child listener.
     */
    private String listKey;
    private String listName;
    /**
     * Rows of the current list, handed to the ListAdapter when it is built. A freshly seeded list
     * has exactly two rows: an ITEM_NONE row at index 0 and an ITEM_CHECKED_HEADER row titled
     * "Checked" at index 1. The code empties and refills this list in place with clear and add
     * rather than assigning a new list.
     */
    private List<Item> items = new ArrayList<>();
    private ListAdapter listAdapter;
    private FnItem fnItem;
    /**
     * Set only by the sign-up flow. While non-null, the auth listener treats the event as a fresh
     * sign-up, pushes this name as the display name, and then nulls it so later auth events skip
     * that step.
     */
    private String logName;
    private String logEmail;
    private SignInFragment signInFragment;
    private FnSqlDb fnSqlDb = new FnSqlDb();
    private FnIsDataConnectionAvailable fnIsDataConnectionAvailable = new FnIsDataConnectionAvailable();
    private ProgressDialog progressDialog;
    /**
     * True from the moment a sign-in or sign-up request starts until its completion handler
     * finishes. While it is true, the auth listener does not attach the remote listeners, because
     * the completion handlers attach them only after the local database has been refilled.
     */
    private boolean isUserJustSignUpOrIn;
    /**
     * Last row position reported by the adapter's adapterPos callback. The FAB inserts new rows at
     * this position, and it is -1 until the adapter has reported one.
     */
    private int adapterPos=-1;

    private SQLiteDatabase sqlDb;
    private FnDbQuerys fnDbQuerys;
    private FirebaseAuth mAuth;
    private FirebaseAuth.AuthStateListener mAuthListener;

    private FragmentManager manager;
    private CoordinatorLayout coordinator;

    private ActionBar actionBar;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;

    private FloatingActionButton fab;

    /**
     * Contact name and email records gathered for the share dialog. Filled on a background thread
     * in onCreate or in onRequestPermissionsResult, and passed to ShareListFragment as it stands.
     */
    private ArrayList<String> emRecs;
    private InterstitialAd mInterstitialAd;
    /**
     * When true at the next signed-in auth event, the listener resets it and shows "No List" as
     * the title.
     */
    private boolean dbNoLists;
    private CustomRecyclerView recyclerView;
    private boolean contactPermissionGranted;
    /**
     * Request code sent with the contacts permission request and matched in
     * onRequestPermissionsResult.
     */
    private final int PERMISSION_REQUEST_CONTACT=1;
    /**
     * Mirrors the lock mode set by lockDrawer. The home button checks this flag itself before
     * opening the drawer.
     */
    private boolean drawerLock;
    /**
     * Starts true and is updated by the connectivity receiver. onBackPressed reads it to warn a
     * signed-in user who is offline before leaving.
     */
    private boolean isInternetAvailable=true;
    private UserListListener userListListener;
    private ListsFragment listsFragment;
    /**
     * Counts list infos stored during a sign-in so the last arriving callback can finish the
     * sign-in.
     */
    private int listsStored;
    /**
     * Registered in onCreate and unregistered in onDestroy, mNetworkReceiver with the Context and
     * addListReceiver with LocalBroadcastManager.
     */
    private BroadcastReceiver mNetworkReceiver;
    private BroadcastReceiver addListReceiver;


    /**
     * Builds the whole screen in a fixed order: contacts permission, database, current list, auth
     * listener, ads, recycler and adapter, FAB, touch helper, receivers, and finally a list key
     * from the launch intent. sqlDb must be open before any fnSqlDb call, and items must hold the
     * current rows before the ListAdapter is constructed, since the adapter receives that list
     * object. The auth listener built here is only registered in onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);



            // Runtime permissions exist only from Android M onward; older versions grant
            // READ_CONTACTS at install time, so the flag is set directly there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                int permissionCheck = checkSelfPermission(Manifest.permission.READ_CONTACTS);
                if (permissionCheck !=PackageManager.PERMISSION_GRANTED){
                    // The request is asynchronous and its answer arrives in
                    // onRequestPermissionsResult with PERMISSION_REQUEST_CONTACT, so
                    // contactPermissionGranted stays false for the rest of this call.
                    requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},PERMISSION_REQUEST_CONTACT);
                }else {
                    contactPermissionGranted=true;

                }
            }else {
                contactPermissionGranted=true;

            }
            // emRecs is filled here when the permission is already held at this point; a grant
            // from the request dialog fills it in onRequestPermissionsResult. emRecs stays null
            // until this thread finishes.
            if (contactPermissionGranted){
                // Reading contacts on a separate thread keeps the query off the main thread while
                // the screen is being built.
                Thread getEmail = new Thread(){
                    public void run() {
                        FnGetEmailFromContacts fnGetEmailFromContacts = new FnGetEmailFromContacts();
                        emRecs = fnGetEmailFromContacts.getNameEmailDetails(MainActivity.this);
                    }
                };
                getEmail.start();
            }


        if (!calledAlready){
            calledAlready=true;
        }


        fnDbQuerys = new FnDbQuerys();

        manager = getFragmentManager();

        // Opens the private database file, creating it on the first launch, which is why the
        // table-existence check below decides between restoring and seeding.
        sqlDb = openOrCreateDatabase(sqlDbName, MODE_PRIVATE, null);
        defaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.no_pic);
        fnItem = new FnItem();


        // When the remote user listener reports a list belonging to this user, the device
        // subscribes to an FCM topic named by the list key so pushes for that list arrive, and
        // stores the list info locally. A null listInfo is ignored.
        userListListener = new UserListListener();
        userListListener.setCallback(new UserListListener.Callback() {
            @Override
            public void listAdded(ListInfo listInfo) {
                if(listInfo!=null){
                FirebaseMessaging.getInstance().subscribeToTopic(listInfo.getKey());
                Log.e("listAdded: ",listInfo.getKey() );
                    // Inserting only when the key is absent keeps a list that is already in the
                    // local table from getting a second row.
                    if (!fnSqlDb.isListExistInListInfo(sqlDb, listInfo.getKey())){
                        fnSqlDb.insertListInfo(sqlDb,listInfo);
                    }
                }
            }
        });
        Toolbar toolbar = findViewById(R.id.main_activity_toolbar);
        setSupportActionBar(toolbar);

        actionBar = getSupportActionBar();
        // The up arrow is shown with the menu icon, and onOptionsItemSelected treats
        // android.R.id.home as "open the drawer".
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_menu);

        drawerLayout = findViewById(R.id.main_activity_drawer_layout);
        navigationView = findViewById(R.id.main_activity_nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        coordinator = findViewById(R.id.coordinator);

        // One indeterminate dialog is reused for sign-in and sign-up. Touches outside do not
        // cancel it, so it stays up until a completion handler dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);

        // An existing table means a previous run: the last used list is restored and shown.
        // Otherwise this is the first launch, so both tables are created and a default list is
        // seeded.
        if (fnSqlDb.isListInfoTableExist(sqlDb)){
            Log.e("isListInfoTableExist: ", "true");
            ListInfo listInfo = fnSqlDb.getLastUsedList(sqlDb);
            listKey=listInfo.getKey();
            listName=listInfo.getName();
            actionBar.setTitle(listName);
            // The NO_LIST placeholder has no item rows, so items are only loaded for a real list.
            // For the placeholder, items stays empty and the title shows the placeholder's name.
            if (!listKey.equals(NO_LIST)){
                items.clear();
                // Assigning a new list to items is done here and nowhere else; it works because
                // the adapter is only created further down and receives this list.
                items = fnSqlDb.getItems(sqlDb, listKey);
                Log.e("getItems: ","Done" );
            }
        }else{
            Log.e("isListInfoTableExist: ", "false");
            fnSqlDb.createTableListInfo(sqlDb);
            // The key comes from fnDbQuerys.getKey and is used locally right away, although
            // nothing is written remotely until the user signs up. The owner stored is the current
            // usrId, which is the sentinel while signed out; sign-up later replaces it through
            // updateListOwner.
            listKey = fnDbQuerys.getKey();
            listName = getString(R.string.shoping_list);
            fnSqlDb.insertListInfo(sqlDb,new ListInfo(listName,listKey,System.currentTimeMillis(), usrId));
            actionBar.setTitle(listName);
            fnSqlDb.createTableItems(sqlDb);
            String childId = fnDbQuerys.getKey();
            // The first Item argument matches the row's index in items: 0 for the empty input row
            // and 1 for the Checked header. Each row also gets its own child id from getKey.
            Item item = new Item(0,CellType.ITEM_NONE.getValue(),"",defaultBitmap,childId);
            items.add(item);
            fnSqlDb.insertItem(sqlDb,listKey, item);
            childId=fnDbQuerys.getKey();
            Item item1 = new Item(1,CellType.ITEM_CHECKED_HEADER.getValue(),"Checked",defaultBitmap,childId);
            items.add(item1);
            fnSqlDb.insertItem(sqlDb, listKey, item1);
        }



        mAuth = FirebaseAuth.getInstance();
        // Firebase calls this after registration in onStart and on every sign-in or sign-out. The
        // signed-in branch records the uid, subscribes to a topic named by it, refreshes the
        // header and menu, and reattaches the remote listeners. The signed-out branch undoes that
        // work and resets usrId.
        mAuthListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                // The name text view sits in the navigation view's first header, index 0.
                final TextView headerUserName = navigationView.getHeaderView(0).findViewById(R.id.header_layout_tv);
            final FirebaseUser user = firebaseAuth.getCurrentUser();
            // test if someone is signed in
            if (user != null) {
                //if someone sin in update the header tv with his name & update the navigation view menu
                usrId=user.getUid();
                // A topic named by the uid lets pushes addressed to this user reach the device.
                FirebaseMessaging.getInstance().subscribeToTopic(usrId);

                // logName is only non-null right after sign-up. createUserWithEmailAndPassword
                // takes no display name, so the name is pushed here with updateProfile. Dismissing
                // this shared progress dialog on completion also ends the spinner that the sign-up
                // flow showed.
                if (logName!=null){
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage("Signing in. Please wait...");
                    progressDialog.show();
                    UserProfileChangeRequest profileChangeRequest = new UserProfileChangeRequest.Builder().setDisplayName(logName).build();
                    user.updateProfile(profileChangeRequest).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                    // Cleared whether or not the update succeeded, so later auth events do not
                    // repeat the profile update.
                    logName=null;
                    progressDialog.dismiss();
                    if (task.isSuccessful()) {
                        Snackbar.make(coordinator, user.getDisplayName() + " Welcome!!!", 3000).show();
                        usrName = user.getDisplayName();
                        headerUserName.setText(usrName);



                    }

                }

                    });
                }


                // This runs at once, without waiting for the profile update above. After sign-up,
                // the completion handler at 274 later overwrites the header with the new name
                // alone.
                usrName = user.getDisplayName();
                String s = user.getDisplayName() + " Logged in";
                headerUserName.setText(s);
                navigationView.getMenu().findItem(R.id.drawer_menu_sign).setVisible(false);
                navigationView.getMenu().findItem(R.id.drawer_menu_sign_out).setVisible(true);
                if (listKey!=null){
                Log.e("listInfo", listKey);
                }
                if (dbNoLists){
                Log.e("dblist: ", "is true");
                    dbNoLists=false;
                    listName = "No List";
                    actionBar.setTitle(listName);
                }if (!isUserJustSignUpOrIn && !listKey.equals(NO_LIST)) {
                    listAdapter.addChildEventListener(listKey);
                    userListListener.addChildEventListener(usrId);
                }
            } else{
                    // A uid still in usrId means a user was signed in during this run, so that
                    // user's listeners and topic are detached before the sentinel is written. On a
                    // launch that starts signed out, usrId already holds the sentinel and this
                    // step is skipped.
                    if (!usrId.equals(NOT_LOGGED_IN_OR_SIGN_UP)){
                        listAdapter.removeChildEventListener();
                        userListListener.removeChildEventListener();
                        FirebaseMessaging.getInstance().unsubscribeFromTopic(usrId);
                    }
                usrId=NOT_LOGGED_IN_OR_SIGN_UP;
                headerUserName.setText(getResources().getText(R.string.please_log_in));
                navigationView.getMenu().findItem(R.id.drawer_menu_sign).setVisible(true);
                navigationView.getMenu().findItem(R.id.drawer_menu_sign_out).setVisible(false);
                Log.d("login", "onAuthStateChanged:signed_out");
            }
            }
        };

        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
        // Prepare the Interstitial Ad Activity
        mInterstitialAd = new InterstitialAd(this);
        // Insert the Ad Unit ID
        mInterstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");

        // The first interstitial is loaded in advance so isLoaded can be true when the user first
        // taps the picture dialog's internet button.
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        //ini recycler view
        recyclerView = findViewById(R.id.main_activity_recycler_view);
        // Declares that the adapter's contents do not change the RecyclerView's own size.
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new WrapContentLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter receives the database and action bar along with the rows, and setListKey
        // tells it which list the rows belong to.
        listAdapter = new ListAdapter(getApplicationContext(), items, layoutManager, sqlDb, actionBar);
        recyclerView.setAdapter(listAdapter);
        listAdapter.setListKey(listKey);


        listAdapter.setAdapterListener(new ListAdapter.AdapterListener() {
            @Override
            public void ibAddItemOnClick() {
                // Notifies an insertion at position 1, directly below the input row at index 0,
                // then selects that row and scrolls to it.
                listAdapter.notifyItemInserted(1);
                listAdapter.setSelectedItem(1);
                recyclerView.scrollToPosition(1);


            }

            @Override
            public void adapterPos(int adapterPos) {
                // Kept so the FAB can insert at the position the adapter last reported.
                MainActivity.this.adapterPos=adapterPos;

            }

            @Override
            public void imageViewOnClick(final int position) {
                // The position indexes items and is echoed back to the callbacks below, so the
                // saved picture goes to the same row. The third argument is true here and false
                // when the dialog is reopened from the image search.
                PicDialogFragment picDialogFragment = PicDialogFragment.newInstance(items.get(position).getPic(), position,true);
                picDialogFragment.show(manager, "picDialogFragment");
                picDialogFragment.setCallback(new PicDialogFragment.Callback() {
                    @Override
                    public void onSavePic(Bitmap pic, int listItemPos) {
                        listAdapter.picChanged(pic, listItemPos);
                    }

                    @Override
                    public void onClickInternetButton(final int position) {

                        // With an ad loaded, the ad is shown and the image fragment opens when the
                        // ad opens or fails to load. Without one, the image fragment opens at
                        // once, so the search is always reached.
                        if (mInterstitialAd.isLoaded()){
                            //show the Ad
                            mInterstitialAd.show();
                            mInterstitialAd.setAdListener(new AdListener() {
                                @Override
                                public void onAdLoaded() {
                                }

                                @Override
                                public void onAdFailedToLoad(int i) {
                                    //Failed to load,there may be an error
                                    imageFragment(position);
                                }

                                @Override
                                public void onAdOpened() {
                                    // show the AD
                                    imageFragment(position);
                                }

                                @Override
                                public void onAdLeftApplication() {

                                }

                                @Override
                                public void onAdClosed() {
                                    //load a new Ad once this one is closed
                                    mInterstitialAd.loadAd(new AdRequest.Builder().build());
                                }
                            });
                        }else{
                            Log.d("TAG", "The interstitial wasn't loaded yet.");
                            imageFragment(position);
                        }
                    }
                });
            }
        });

        fab = findViewById(R.id.main_fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
// No rows can be added while the NO_LIST placeholder is current. Otherwise an ITEM_NONE row is
// inserted at adapterPos, which is -1 until the adapter has reported a position.
if (!listName.equals(NO_LIST)){
                listAdapter.addNewItem(adapterPos,CellType.ITEM_NONE.getValue());
}}
        });






        //ini itemtouch helper and attach it to recyclerView
        CustomItemTouchHelper customItemTouchHelper = new CustomItemTouchHelper();
        // CustomItemTouchHelper supplies the drag and swipe behaviour, and attaching it to
        // recyclerView makes the gestures act on the list rows.
        final ItemTouchHelper itemTouchHelper = new ItemTouchHelper(customItemTouchHelper);
        itemTouchHelper.attachToRecyclerView(recyclerView);
        // Each connectivity change re-queries FnIsDataConnectionAvailable instead of reading the
        // intent extras, so isInternetAvailable always reflects that helper's current answer.
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        mNetworkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (fnIsDataConnectionAvailable.isDataConnectionAvailable(MainActivity.this)) {
                    Log.d("Connection CheckChange", "internet connection available");
                    isInternetAvailable=true;
                } else {
                    Log.d("Connection CheckChange", "no internet connection");
                    isInternetAvailable=false;
                }
            }
        };
        registerReceiver(mNetworkReceiver, filter);

        // Reacts to local "message_arrived" broadcasts by looking up the list named in the
        // notifPendingExtraListKey extra and switching to it through changeList, which ignores a
        // null info or the placeholder.
        addListReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, Intent intent) {
                Log.i("onReceive: ","open list " +intent.getStringExtra("notifPendingExtraListKey") );
                GetListInfo getListInfo = new GetListInfo(intent.getStringExtra("notifPendingExtraListKey"));
                getListInfo.setCallback(new GetListInfo.Callback() {
                    @Override
                    public void listInfo(ListInfo listInfo) {
                        changeList(listInfo);
                    }
                });

            }
        };
        // LocalBroadcastManager delivers only broadcasts sent inside this process, so other apps
        // cannot trigger this receiver.
        IntentFilter filter1 = new IntentFilter("message_arrived");
        LocalBroadcastManager.getInstance(this).registerReceiver(addListReceiver, filter1);

        // A listKey extra names a list to open. It is looked up after the last used list has been
        // restored above, so when its info arrives changeList replaces the restored list.
        if (getIntent().hasExtra("listKey")){
            Log.e("comes from splash ",getIntent().getStringExtra("listKey") );
            GetListInfo getListInfo = new GetListInfo(getIntent().getStringExtra("listKey"));
            getListInfo.setCallback(new GetListInfo.Callback() {
                @Override
                public void listInfo(ListInfo listInfo) {
                    changeList(listInfo);
                }
            });
        }


    }

    /**
     * Closes the drawer first, then dispatches on the item's group and then on its id. It always
     * returns true, so the tapped item is treated as handled.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        drawerLayout.closeDrawer(Gravity.START);
        switch (item.getGroupId()){
            case R.id.group_list:
                Log.d("group_list", "Pressed: ");

                switch (item.getItemId()){
                    case R.id.drawer_menu_new_list:
                        // New lists are allowed for a signed-in user, or for anyone while the
                        // NO_LIST placeholder is current. A signed-out user who already has a real
                        // list gets the sign-in fragment instead, which limits signed-out use to
                        // one local list.
                        if (!usrId.equals(NOT_LOGGED_IN_OR_SIGN_UP) || listName.equals(NO_LIST)) {
                            final EditText editText = new EditText(this);
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            final AlertDialog dialog = builder
                                    .setTitle(R.string.new_list_name)
                                    .setCancelable(false)
                                    .setView(editText)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        // Both builder listeners are empty because the positive
                                        // button's click handler is replaced after show(), once
                                        // the buttons exist. That handler keeps the dialog open on
                                        // an empty name, whereas the builder's handler would close
                                        // it on any click.
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        }
                                    })
                                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        }
                                    })
                                    .setIcon(R.drawable.icon)
                                    .create();
                            dialog.show();
                            Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                            b.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    String txt = editText.getText().toString();
                                    if (!txt.isEmpty()) {
                                        // Replacing the placeholder deletes its NO_LIST row both
                                        // locally and remotely before the new list is stored, so
                                        // the two never coexist.
                                        if(listName.equals(NO_LIST)){
                                        fnSqlDb.delListInfo(sqlDb,NO_LIST);
                                            fnDbQuerys.delNoList(usrId);
                                        }
                                        // Detaches the listener from the old list before listKey
                                        // changes, because the adapter only knows its old key.
                                        if (!usrId.equals(NOT_LOGGED_IN_OR_SIGN_UP)) {
                                            listAdapter.removeChildEventListener();
                                        }
                                        listKey = fnDbQuerys.getKey();
                                        listName = txt;

                                        ListInfo listInfo = new ListInfo(listName,listKey,System.currentTimeMillis(),usrId);
                                        fnSqlDb.insertListInfo(sqlDb,listInfo);

                                        // The new list starts with the same two seed rows as a
                                        // first launch.
                                        items.clear();
                                        String childId = fnDbQuerys.getKey();
                                        Item item = new Item(0,CellType.ITEM_NONE.getValue(),"",defaultBitmap,childId);
                                        items.add(item);
                                        fnSqlDb.insertItem(sqlDb, listKey, item);

                                        childId=fnDbQuerys.getKey();
                                        Item item1 = new Item(1,CellType.ITEM_CHECKED_HEADER.getValue(),"Checked",defaultBitmap,childId);
                                        items.add(item1);
                                        fnSqlDb.insertItem(sqlDb, listKey, item1);

                                        actionBar.setTitle(listName);

                                        // A signed-in user gets the list and its items uploaded,
                                        // the list info written, the user linked under the list
                                        // info once that write is done, the list added under the
                                        // user, and the adapter listener attached. Signed out, the
                                        // list stays local and the adapter only learns the new
                                        // key.
                                        if (!usrId.equals(NOT_LOGGED_IN_OR_SIGN_UP)) {
                                            fnDbQuerys.addNewList(listKey, items);
                                            Map<String,Object> map = new HashMap<>();
                                            map.put(listKey,listInfo);
                                            UpdateListInfo updateListInfo = new UpdateListInfo(map);
                                            updateListInfo.setCallBack(new UpdateListInfo.CallBack() {
                                                @Override
                                                public void done() {
                                                    fnDbQuerys.updateUsersUnderListsInfo(usrId,listKey);
                                                }
                                            });
                                            fnDbQuerys.updateListUnderUser(usrId, listKey);
                                            fnDbQuerys.editSet(listKey);
                                            listAdapter.addChildEventListener(listKey);
                                            listAdapter.notifyDataSetChanged();
                                        }else{
                                            listAdapter.setListKey(listKey);
                                            listAdapter.notifyDataSetChanged();
                                        }

                                        // The dialog closes only after a non-empty name has been
                                        // applied; an empty name leaves it open with a Snackbar.
                                        dialog.dismiss();
                                    } else {
                                        Snackbar.make(coordinator, R.string.cant_leave_empty_name, 3000).show();

                                    }
                                }
                            });}else{
                                    keyboardClose();
                                    lockDrawer(true);
                                   signInFragment = new SignInFragment();
                                    manager.beginTransaction().add(R.id.main_activity, signInFragment, "signInFragment").addToBackStack(null).commit();


                        }
                        break;

                    case R.id.drawer_menu_del_list:
                        // The placeholder cannot be deleted; the delete menu item just shows a
                        // Snackbar while NO_LIST is current.
                        if (!listName.equals(NO_LIST)) {
                            AlertDialog b2 = new AlertDialog.Builder(this)
                                    .setTitle(R.string.delete_list)
                                    .setMessage(getString(R.string.are_you_sure_you_want_to_delete) + " " + listName + "?")
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // Local rows are deleted and the adapter listener
                                            // detached for any user; the remote delete runs only
                                            // when signed in.
                                            fnSqlDb.delList(sqlDb,listKey);
                                            listAdapter.removeChildEventListener();
                                            if (!usrId.equals(NOT_LOGGED_IN_OR_SIGN_UP))
                                                fnDbQuerys.deleteList(listKey,usrId);
                                            // A signed-in user's placeholder is also recorded under
                                            // the user remotely, so later sign-ins find it instead
                                            // of an empty list set.
                                            if (fnSqlDb.isListInfoEmpty(sqlDb)){//no lists left, fall back to the NO_LIST placeholder
                                                listName = NO_LIST;
                                                listKey = NO_LIST;
                                                ListInfo listInfo = new ListInfo(listName,listKey,System.currentTimeMillis(),usrId);
                                                fnSqlDb.insertListInfo(sqlDb,listInfo);
                                                if (!usrId.equals(NOT_LOGGED_IN_OR_SIGN_UP))
                                                    fnDbQuerys.updateListUnderUser(usrId,listKey);
                                                items.clear();
                                                listAdapter.notifyDataSetChanged();
                                                actionBar.setTitle(NO_LIST);
                                            }else{
                                                // With lists remaining, the one getLastUsedList
                                                // returns becomes current through changeList, which
                                                // also stamps it with the current time.
                                                ListInfo listInfo = fnSqlDb.getLastUsedList(sqlDb);
                                            changeList(listInfo);}
                                        }
                                    })
                                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .show();
                        } else {
                            Snackbar.make(coordinator,"even chuck norris Can't delete nothing,or can he!!!!!!!!", 3000).show();
                        }
                        break;
                    case R.id.drawer_menu_change_list_name:
                        // Renaming is skipped for the placeholder. A non-empty name updates the
                        // title, the local row and the remote record, and an empty name keeps the
                        // dialog open.
                        if (!listName.equals(NO_LIST)) {
                            final EditText editText1 = new EditText(this);
                            AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
                            final AlertDialog dialog = builder1
                                    .setTitle(R.string.new_list_name)
                                    .setCancelable(false)
                                    .setView(editText1)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        }
                                    })
                                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        }
                                    })
                                    .setIcon(R.drawable.icon)
                                    .create();
                            dialog.show();
                            Button b1 = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                            b1.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    String txt = editText1.getText().toString();
                                    if (!txt.isEmpty()) {
                                        listName = txt;
                                        actionBar.setTitle(listName);
                                        fnSqlDb.updateListName(sqlDb,listKey,listName);
                                        fnDbQuerys.updateListName(listKey,listName);
                                        dialog.dismiss();

                                    } else {
                                        //input must be complete
                                        Snackbar.make(coordinator, R.string.cant_leave_empty_name, 3000).show();

                                    }
                                }
                            });
                        }
                        break;

                }
                break;
            case R.id.group_sign:
                Log.d("group_sign", "Pressed: ");
                switch (item.getItemId()){
                    case R.id.drawer_menu_sign:
                        // The FAB is hidden while the sign-in fragment covers the list.
                        // onBackPressed and the sign-in and sign-up completions make it visible
                        // again.
                        fab.setVisibility(View.INVISIBLE);
                        keyboardClose();
                        lockDrawer(true);
                         signInFragment = new SignInFragment();
                        manager.beginTransaction().add(R.id.main_activity, signInFragment, "signInFragment").addToBackStack(null).commit();

                        break;
                    case R.id.drawer_menu_sign_out:
                        // Detaches the listeners immediately, wipes both local tables and seeds a
                        // fresh default list exactly as on first launch, so nothing from the
                        // account stays on the device.
                        mAuth.signOut();
                        listAdapter.removeChildEventListener();
                        userListListener.removeChildEventListener();
                        fnSqlDb.delListInfoAllRows(sqlDb);
                        fnSqlDb.delItemsAllRows(sqlDb);

                        listKey = fnDbQuerys.getKey();
                        listName = getString(R.string.shoping_list);
                        fnSqlDb.insertListInfo(sqlDb,new ListInfo(listName,listKey,System.currentTimeMillis(), usrId));
                        actionBar.setTitle(listName);

                        items.clear();
                        String childId = fnDbQuerys.getKey();
                        Item item0 = new Item(0,CellType.ITEM_NONE.getValue(),"",defaultBitmap,childId);
                        items.add(item0);
                        fnSqlDb.insertItem(sqlDb, listKey, item0);

                        childId=fnDbQuerys.getKey();
                        Item item1 = new Item(1,CellType.ITEM_CHECKED_HEADER.getValue(),"Checked",defaultBitmap,childId);
                        items.add(item1);
                        fnSqlDb.insertItem(sqlDb, listKey, item1);

                        listAdapter.setListKey(listKey);
                        listAdapter.notifyDataSetChanged();
                        // Asks the system to rebuild the options menu.
                        invalidateOptionsMenu();

                        break;
                }
                break;
        }
            return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu supplies the lists, notify, and share items handled in
        // onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.lists_name_menu,menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                // The drawer stays closed while lockDrawer(true) is in effect.
                if (!drawerLock)
                drawerLayout.openDrawer(Gravity.START);
                break;

            case R.id.menu_lists_list:
                keyboardClose();
                // The lists fragment reads the lists from the same database file. Its callback
                // runs when the user picks one.
                listsFragment = ListsFragment.newInstance(sqlDbName);
                FragmentTransaction ft = manager.beginTransaction();
                ft.add(R.id.main_activity, listsFragment, "listsFragment").addToBackStack(null).commit();
                listsFragment.setCallback(new ListsFragment.Callback() {
                    @Override
                    public void listInfo(ListInfo listInfo) {
                        // Picking a real list while the placeholder row still exists deletes the
                        // placeholder locally and remotely, so it cannot be picked later.
                        if (fnSqlDb.isNoListExist(sqlDb) && !listInfo.getKey().equals(NO_LIST)){
                            fnSqlDb.delListInfo(sqlDb,NO_LIST);
                            fnDbQuerys.delNoList(usrId);
                        }
                        manager.popBackStack();
                        // The fragment is both popped from the back stack and removed by a
                        // separate transaction before the list is switched.
                        manager.beginTransaction().remove(listsFragment).commit();

                        changeList(listInfo);

                    }
                });
                break;

            case R.id.menu_notif_changes:
                // Only a signed-in user can notify the list's group; the sender name is the
                // Firebase display name. A signed-out user gets the sign-in fragment instead.
                if (!usrId.equals(NOT_LOGGED_IN_OR_SIGN_UP)){
                    AlertDialog b2 = new AlertDialog.Builder(this)
                            .setTitle(R.string.send_notification)
                            .setMessage(getString(R.string.send_to_group_that_this_list_has_changes) + "?")
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    fnDbQuerys.listChangedNotif(MainActivity.this, mAuth.getCurrentUser().getDisplayName(), listName, listKey, usrId);
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .setIcon(R.drawable.ic_notification)
                            .show();
                }else{
                    keyboardClose();
                    lockDrawer(true);
                signInFragment = new SignInFragment();
                manager.beginTransaction().add(R.id.main_activity, signInFragment, "signInFragment").addToBackStack(null).commit();



                }
                break;
            case R.id.menu_share_list_with:
                // Sharing needs three things: a signed-in user, a real list, and the local owner
                // of the list equal to usrId. Each failed check shows its own Snackbar, checked in
                // that order.
                if (!usrId.equals(NOT_LOGGED_IN_OR_SIGN_UP)){
                    if (!listKey.equals(NO_LIST)){
                        String owner = fnSqlDb.getListOwner(sqlDb,listKey);
                        if (owner.equals(this.usrId)){
                        // The email and display name come from the current Firebase user, and
                        // emRecs is passed even if the contacts read has not filled it.
                        final ShareListFragment shareListFragment = ShareListFragment.newInstance(emRecs,listKey,mAuth.getCurrentUser().getEmail(),mAuth.getCurrentUser().getDisplayName(),listName);
                        shareListFragment.show(manager,"shareListFragment");
                        shareListFragment.setCallback(new ShareListFragment.Callback() {
                            @Override
                            public void okClick(String email) {

                            }

                            @Override
                            public void cancelClick() {
                                // Cancel closes the share dialog.
                                shareListFragment.dismiss();
                            }
                        });}else
                            Snackbar.make(coordinator,R.string.you_are_not_owner_of_this_list,3000).show();

                    }else Snackbar.make(coordinator,R.string.cant_share_nothing,3000).show();

                }else Snackbar.make(coordinator,R.string.please_sign_up_or_in,3000).show();



                break;
        }
        // Handled items still fall through to the superclass, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Signs in with email and password. On success, it wipes the local tables, fetches the user's
     * list keys, stores each list's info, then opens the last used list and closes the sign-in
     * fragment. On failure, it shows the server's error message. Empty or null fields only produce
     * a Snackbar and send no request.
     */
    @Override
    public void FragSignInClickOk(String email, String password) {
        if (email != null && !email.isEmpty() && password != null && !password.isEmpty()) {
            logEmail = email;
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getString(R.string.signing_in_please_wait));
            progressDialog.show();
            // Set before the request so that the auth event fired by this sign-in does not attach
            // listeners before the local tables are refilled.
            isUserJustSignUpOrIn = true;
            mAuth.signInWithEmailAndPassword(email, password)
                    .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                // The local tables are cleared before the account's lists arrive,
                                // so only those lists remain afterwards.
                                fnSqlDb.delListInfoAllRows(sqlDb);
                                fnSqlDb.delItemsAllRows(sqlDb);
                                // listKey stays empty until the last list info has arrived and a
                                // current list is chosen.
                                listKey = "";
                                getLists getLists = new getLists(usrId);
                                getLists.setCallback(new getLists.Callback() {
                                    @Override
                                    public void lists(final ArrayList<String> lists) {
                                        // counts fetched lists, finishing sign in once all are stored
                                        listsStored=0;
                                        // Each GetListInfo answers separately and in any order, so
                                        // only the call that brings listsStored up to lists.size()
                                        // finishes sign-in. With 3 lists, the third callback to
                                        // arrive runs the block, whichever list it carries.
                                        // listsStored is reset here so a second sign-in starts from
                                        // zero.
                                        if (!lists.isEmpty()){
                                            for (String s : lists) {
                                                GetListInfo getListInfo = new GetListInfo(s);
                                                getListInfo.setCallback(new GetListInfo.Callback() {
                                                    @Override
                                                    public void listInfo(ListInfo listInfo) {
                                                        fnSqlDb.insertListInfo(sqlDb,listInfo);
                                                        listsStored++;
                                                        if (listsStored==lists.size()){
                                                            // The current list is chosen from the rows just
                                                            // stored, and its listener and the user listener are
                                                            // attached only after every row is in place.
                                                            ListInfo listInfo1 = fnSqlDb.getLastUsedList(sqlDb);
                                                            listName = listInfo1.getName();
                                                            actionBar.setTitle(listName);
                                                            progressDialog.dismiss();
                                                            invalidateOptionsMenu();
                                                            listKey = listInfo1.getKey();
                                                            listAdapter.addChildEventListener(listKey);
                                                            userListListener.addChildEventListener(usrId);

                                                            lockDrawer(false);
                                                            //remove fragment (close fragment)
                                                            getFragmentManager().popBackStack();
                                                            manager.beginTransaction().remove(signInFragment).commit();
                                                            fab.setVisibility(View.VISIBLE);
                                                            Snackbar.make(coordinator, "Sign in successful", 3000).show();
                                                            // Cleared last, so auth events after this point
                                                            // attach listeners normally.
                                                            isUserJustSignUpOrIn = false;
                                                        }
                                                    }
                                                });
                                            }

                                        }else{
                                            // An account without lists gets the NO_LIST
                                            // placeholder row, an empty screen and the noLists
                                            // title. The user listener is still attached, so lists
                                            // added under the user later arrive through listAdded.
                                            progressDialog.dismiss();
                                            lockDrawer(false);
                                            //remove fragment (close fragment)
                                            getFragmentManager().popBackStack();
                                            manager.beginTransaction().remove(signInFragment).commit();
                                            fab.setVisibility(View.VISIBLE);
                                            listName = NO_LIST;
                                            listKey = NO_LIST;
                                            ListInfo listInfo = new ListInfo(listName,listKey,System.currentTimeMillis(), usrId);
                                            fnSqlDb.insertListInfo(sqlDb,listInfo);
                                            actionBar.setTitle(R.string.noLists);
                                            items.clear();
                                            listAdapter.notifyDataSetChanged();
                                            invalidateOptionsMenu();
                                            userListListener.addChildEventListener(usrId);
                                            isUserJustSignUpOrIn = false;
                                        }
                                    }
                                });

                            } else {
                                // The sign-in fragment is not removed, so the user can correct the
                                // fields and retry. The alert shows the exception's localized
                                // message.
                                progressDialog.dismiss();
                                isUserJustSignUpOrIn = false;
                                lockDrawer(false);
                                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                builder.setTitle(R.string.error)
                                        .setCancelable(false)
                                        .setMessage(task.getException().getLocalizedMessage())
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        })
                                        .setIcon(android.R.drawable.ic_dialog_alert);
                                builder.show();
                            }
                        }
                    });

        } else {
            Snackbar.make(coordinator, R.string.cant_leave_empty_fields, 3000).show();
        }
    }

    /**
     * Asks for an email in a dialog and requests a password reset mail for it. Success closes only
     * the dialog. Failure removes the sign-in fragment and shows the exception's message.
     */
    @Override
    public void FragSignInClickResetPass() {
        final DialogTvOkCancelFragment dialogResetPass = DialogTvOkCancelFragment.newInstance(R.string.insert_your_email_to_reset_password);
        dialogResetPass.show(manager,"dialogResetPass");
        dialogResetPass.setCallback(new DialogTvOkCancelFragment.Callback() {
            @Override
            public void btnOkClick(String emailAddress) {
                mAuth.sendPasswordResetEmail(emailAddress)
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                if (task.isSuccessful()){
                                    Snackbar.make(coordinator,R.string.reset_email_sent, 3000).show();
                                    dialogResetPass.dismiss();
                                }else{
                                    manager.beginTransaction().remove(signInFragment).commit();
                                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                    builder.setTitle(R.string.error)
                                            .setCancelable(false)
                                            .setMessage(task.getException().getLocalizedMessage())
                                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            })
                                            .setIcon(android.R.drawable.ic_dialog_alert);
                                    builder.show();
                                }
                            }
                        });
            }

            @Override
            public void btnCancelClick() {
                dialogResetPass.dismiss();
            }
        });

    }

    /**
     * Swaps the sign-in fragment for a sign-up fragment prefilled with what the user typed. On a
     * successful account creation, the current local list becomes the account's first list: it is
     * uploaded, its owner changes from the sentinel to the new uid, and the listeners are attached
     * once each remote write reports completion.
     */
    @Override
    public void FragSignInClickSignUp(final String email, final String password) {
        final SignUpFragment signUpFragment = SignUpFragment.newInstance(email,password);
        manager.popBackStack();
        manager.beginTransaction().add(R.id.main_activity, signUpFragment, "signUpFragment").addToBackStack(null).commit();
        signUpFragment.setCallback(new SignUpFragment.Callback() {
            @Override
            public void onClickLogIn(String sName, String sEmail, String sPass) {
                if (sEmail != null && !sEmail.isEmpty() && sPass != null && !sPass.isEmpty()) {
                    // Setting logName makes the auth listener push it as the display name. The
                    // flag stops that listener from attaching listeners while the upload is still
                    // running.
                    logName = sName;
                    logEmail = sEmail;
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage(getString(R.string.signing_up_please_wait));
                    progressDialog.show();
                    isUserJustSignUpOrIn = true;
                    mAuth.createUserWithEmailAndPassword(sEmail, sPass)
                            .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                                @Override
                                public void onComplete(@NonNull Task<AuthResult> task) {
                                    if (task.isSuccessful()){
                                        // The upload of the current list and its items starts
                                        // here; its callback closes the fragment, attaches the
                                        // adapter listener and reports success.
                                        DbListFrame dbListFrame = new DbListFrame(listKey,items);
                                        dbListFrame.setCallBack(new DbListFrame.CallBack() {
                                            @Override
                                            public void updateDone() {
                                                lockDrawer(false);
                                                manager.popBackStack();
                                                manager.beginTransaction().remove(signUpFragment).commit();
                                                fab.setVisibility(View.VISIBLE);
                                                Log.e("sign up:","load to firebase done" );
                                                listAdapter.addChildEventListener(listKey);
                                                listAdapter.notifyDataSetChanged();
                                                isUserJustSignUpOrIn = false;
                                                Snackbar.make(coordinator, R.string.sign_up_successful, 3000).show();

                                            }
                                        });

                                        // usrId is read directly from mAuth instead of waiting for
                                        // the auth listener, because the owner update and the
                                        // remote writes below need the uid immediately.
                                        usrId = mAuth.getCurrentUser().getUid();
                                        addUser addUser = new addUser(logName, logEmail,usrId);
                                        addUser.setCallBack(new addUser.CallBack() {
                                            @Override
                                            public void done() {
                                                fnDbQuerys.updateListUnderUser(usrId,listKey);
                                            }
                                        });
                                        // The owner is changed locally before the list info is
                                        // read back, so the uploaded row carries the new uid
                                        // instead of the sentinel.
                                        fnSqlDb.updateListOwner(sqlDb,listKey,usrId);
                                        Map<String,Object> listInfo = fnSqlDb.getListFromListInfo(sqlDb,listKey);
                                        UpdateListInfo updateListInfo2 = new UpdateListInfo(listInfo);
                                        // Once the list info is stored remotely, the user is
                                        // linked under it and the user listener starts, so lists
                                        // added later reach listAdded.
                                        updateListInfo2.setCallBack(new UpdateListInfo.CallBack() {
                                            @Override
                                            public void done() {
                                                fnDbQuerys.editSet(listKey);
                                                fnDbQuerys.updateUsersUnderListsInfo(usrId,listKey);
                                                userListListener.addChildEventListener(usrId);
                                            }
                                        });

                                    }else {
                                        // On failure the alert shows the server's message, and the
                                        // spinner and flag are reset so the user can try again.
                                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                        builder.setTitle(R.string.error)
                                                .setCancelable(false)
                                                .setMessage(task.getException().getLocalizedMessage())
                                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                    }
                                                })
                                                .setIcon(android.R.drawable.ic_dialog_alert);
                                        builder.show();
                                        manager.beginTransaction().remove(signInFragment).commit();
                                        progressDialog.dismiss();
                                        isUserJustSignUpOrIn = false;
                                    }

                                }
                            });
                } else {
                    Snackbar.make(coordinator, "Can't leave empty fields", 3000).show();
                }
            }
        });

    }

    /**
     * A grant sets the flag and reads the contacts here, directly on the main thread. An empty
     * grantResults array, which the platform sends for an interrupted request, is treated as a
     * denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode){
            case PERMISSION_REQUEST_CONTACT:{
                if (grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                contactPermissionGranted=true;
                emRecs = new FnGetEmailFromContacts().getNameEmailDetails(this);
                }

            }
        }
    }

    /**
     * Open fragments are popped first, restoring the FAB and unlocking the drawer. With no
     * fragments, a signed-in user who is offline is asked to confirm before the activity finishes.
     * In every other case the default back behaviour runs.
     */
    @Override
    public void onBackPressed() {
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            if (fab.getVisibility()==View.INVISIBLE){
                fab.setVisibility(View.VISIBLE);
            }
            getFragmentManager().popBackStack();
            lockDrawer(false);
        } else if (!isInternetAvailable&&!usrId.equals(NOT_LOGGED_IN_OR_SIGN_UP)){
            AlertDialog b2 = new AlertDialog.Builder(this)
                    .setTitle(R.string.no_internet)
                    .setMessage(getString(R.string.get_out_and_lost_all_changes)+"?")
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            MainActivity.this.finish();
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }else {

            super.onBackPressed();
        }
    }

    /**
     * Firebase invokes an auth listener once when it is added, so every return to the foreground
     * re-runs the signed-in or signed-out branch and reattaches the listeners that onStop removed.
     */
    @Override
    public void onStart(){
        super.onStart();
        mAuth.addAuthStateListener(mAuthListener);
        Log.d("onStart", "onStart: ");

            }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d("onRestart", "onRestart: ");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("onResume", "onResume: ");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("onPause", "onPause: ");
    }

    /**
     * Paired with onStart: the auth listener and the adapter's remote listener are removed, and
     * the user listener only if it is active.
     */
    @Override
    public void onStop(){
        super.onStop();
        Log.d("onPause", "onPause: ");
        if (mAuthListener != null) {
            mAuth.removeAuthStateListener(mAuthListener);
        }
        listAdapter.removeChildEventListener();
        if (userListListener.isListenerActive()){
            userListListener.removeChildEventListener();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("onDestroy", "onDestroy: ");
        // Each receiver is unregistered with the same manager it was registered with in onCreate.
        unregisterReceiver(mNetworkReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(addListReceiver);


    }

    /**
     * Hides the soft keyboard before a fragment covers the screen. hideSoftInputFromWindow only
     * needs a window token, which is why any view serves.
     */
    private void keyboardClose(){
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(this);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

    }

    /**
     * LOCKED_CLOSED stops the user from swiping the drawer open while a sign-in fragment is shown.
     * drawerLock mirrors the mode so the home button also stays inert.
     */
    private void lockDrawer(boolean lock){
        if (lock) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            drawerLock=true;
        } else{
    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            drawerLock=false;
        }
    }

    private void changeList(ListInfo listInfo){
        // Switching to the NO_LIST placeholder is ignored; it is never the target of a list
        // change. So is a list whose info isn't found, as for a push with no list key.
        if (listInfo != null && !listInfo.getName().equals(NO_LIST)){
            if (!usrId.equals(NOT_LOGGED_IN_OR_SIGN_UP)){
                // The old list's listener is detached before listKey changes, because the adapter
                // only knows its old key.
                listAdapter.removeChildEventListener();
            }
            listName=listInfo.getName();
            listKey=listInfo.getKey();
            // The same timestamp is written locally and remotely, so both records carry the same
            // last-used time.
            long now=System.currentTimeMillis();
            fnSqlDb.updateListTimeStamp(sqlDb,listKey,now);
            fnDbQuerys.updateListInfoTimeStamp(listKey,now);
            actionBar.setTitle(listName);
            if (!usrId.equals(NOT_LOGGED_IN_OR_SIGN_UP)){
                // Signed-in users get a listener on the new list; a signed-out user's list is only
                // notified to redraw.
                listAdapter.addChildEventListener(listKey);
            }
            listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Opens an image search fragment for the row, passing the row's text, and routes a picked
     * picture through a picture dialog. Saving updates the row through picChanged and detaches the
     * search fragment. The position is carried through both fragments so the picture lands on the
     * row that asked for it.
     */
    private void imageFragment(int position) {
        final ImageFragment imageFragment = ImageFragment.newInstance(position,items.get(position).getText());
        manager.beginTransaction().add(R.id.main_activity, imageFragment, "imageFragment").addToBackStack(null).commit();
        imageFragment.setCallback(new ImageFragment.Callback() {
            @Override
            public void pickClick(Bitmap bitmap, int listItemPos) {
                // The third argument is false here, unlike the call from the row's image click.
                PicDialogFragment picDialogFragment = PicDialogFragment.newInstance(bitmap, listItemPos,false);
                picDialogFragment.show(manager, "picDialogFragment");

                picDialogFragment.setCallback(new PicDialogFragment.Callback() {
                    @Override
                    public void onSavePic(Bitmap bitmap, int position) {
                        listAdapter.picChanged(bitmap, position);
                        FragmentTransaction ft = manager.beginTransaction();
                        ft.detach(imageFragment).commit();

                    }

                    @Override
                    public void onClickInternetButton(int position) {
                    }
                });
            }
        });
    }

}
