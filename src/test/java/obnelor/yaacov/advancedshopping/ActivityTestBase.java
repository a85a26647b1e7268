package obnelor.yaacov.advancedshopping;

import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/**
 * Shared by the tests: a signed-out start with an empty tree, MainActivity launched as its
 * host does, and the main looper idled while callbacks arrive.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ActivityTestBase {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    private SQLiteDatabase db;

    @Before
    public void signedOutWithEmptyTree() {
        FirebaseAuth.getInstance().signOut();
        FirebaseDatabase.getInstance().getReference().removeValue();
        MainActivity.usrId = MainActivity.NOT_LOGGED_IN_OR_SIGN_UP;
        MainActivity.usrName = null;
        idle();
    }

    @After
    public void closeActivity() {
        if (db != null) {
            db.close();
            db = null;
        }
        if (controller != null) {
            controller.pause().stop().destroy();
            idle();
        }
    }

    /** Launches MainActivity (a relaunch closes the one before, keeping its database). */
    protected MainActivity launch() {
        closeActivity();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** The app's SQLite database. */
    protected SQLiteDatabase db() {
        return db != null ? db : (db = activity.openOrCreateDatabase("AdvancedShopping.db", 0, null));
    }

    /** The value at a path of the tree, read once. */
    protected static Object read(String path) {
        Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue(Object.class);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return value[0];
    }

    protected static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Idles the main looper until the condition holds (network answers arrive there), 10 s at most. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(50);
        }
        idle();
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not met in time");
        }
    }

    protected RecyclerView list() {
        return activity.findViewById(R.id.main_activity_recycler_view);
    }

    /** Follows the list adapter's notifications: [0] is the row count they add up to. */
    protected int[] notifiedRows() {
        RecyclerView.Adapter<?> adapter = list().getAdapter();
        int[] rows = {adapter.getItemCount()};
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                rows[0] = adapter.getItemCount();
            }

            @Override
            public void onItemRangeInserted(int start, int count) {
                rows[0] += count;
            }

            @Override
            public void onItemRangeRemoved(int start, int count) {
                rows[0] -= count;
            }
        });
        return rows;
    }

    /** Lays the screen out so the list's rows exist as views. */
    protected void layout() {
        android.view.View root = activity.getWindow().getDecorView();
        root.measure(android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(800, android.view.View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        idle();
    }

    /** Taps the action bar's lists item; returns the lists screen's rows, oldest first. */
    protected RecyclerView listsScreen() {
        android.support.v7.widget.Toolbar toolbar = activity.findViewById(R.id.main_activity_toolbar);
        activity.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.menu_lists_list));
        idle();
        layout();
        return activity.getFragmentManager().findFragmentByTag("listsFragment").getView()
                .findViewById(R.id.fragment_lists_recycler_view);
    }

    /** Signs up through the drawer's sign-in screen and sign-up form; returns the uid once the list syncs. */
    protected String signUp(String name, String email, String password) throws InterruptedException {
        android.support.design.widget.NavigationView nav = activity.findViewById(R.id.main_activity_nav_view);
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.drawer_menu_sign));
        idle();
        android.view.View in = activity.getFragmentManager().findFragmentByTag("signInFragment").getView();
        ((android.widget.EditText) in.findViewById(R.id.fragment_sign_in_et_enter_email)).setText(email);
        ((android.widget.EditText) in.findViewById(R.id.fragment_sign_in_et_password)).setText(password);
        in.findViewById(R.id.fragment_sign_in_bt_or_sign_up).performClick();
        idle();
        android.view.View up = activity.getFragmentManager().findFragmentByTag("signUpFragment").getView();
        ((android.widget.EditText) up.findViewById(R.id.fragment_sign_up_et_name)).setText(name);
        up.findViewById(R.id.fragment_sign_up_bt_sign_up).performClick();
        waitFor(() -> ((obnelor.yaacov.advancedshopping.ListRecycler.ListAdapter) list().getAdapter()).isListenerActive());
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }
}
