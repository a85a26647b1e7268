/*
 * Loads the saved lists of a local SQLite database, whose name arrives through the arguments, and
 * shows them in a vertical RecyclerView. onCreate takes the name from the arguments. onCreateView
 * opens the database, reads every ListInfo ordered by time, closes it again and gives the result
 * to a ListsAdapter. A row tap reported by the adapter is handed on through this fragment's own
 * Callback, so setCallback must be called before the user taps.
 */
package obnelor.yaacov.advancedshopping.Fragment.FragmentListsRecycler;

import android.app.Fragment;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import obnelor.yaacov.advancedshopping.HelpFunctions.FnSqlDb;
import obnelor.yaacov.advancedshopping.Lists.ListInfo;
import obnelor.yaacov.advancedshopping.R;

/**
 * Shows every local list (from the SQLite database named in the arguments); a tapped list goes to
 * the callback.
 */
public class ListsFragment extends Fragment {

    /**
     * Stays null if the fragment was created without arguments.
     */
    private String databaseName;
    private Callback callback;

    public interface Callback {
        void listInfo(ListInfo listInfo);
    }

    public static ListsFragment newInstance(String databaseName) {
        ListsFragment fragment = new ListsFragment();
        Bundle args = new Bundle();
        args.putString("databaseName", databaseName);
        fragment.setArguments(args);
        return fragment;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            databaseName = getArguments().getString("databaseName");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lists, container, false);

        // Read once; the lists do not change while this fragment shows.
        SQLiteDatabase sqlDb = getActivity().openOrCreateDatabase(databaseName, Context.MODE_PRIVATE, null);
        // Rows appear in the order this query returns them; nothing here sorts them again.
        ArrayList<ListInfo> lists = new FnSqlDb().getAllFromListInfoOrderByTime(sqlDb);
        // Closed straight after the read, since the adapter only needs the loaded ArrayList. No
        // connection stays open while the fragment is shown.
        sqlDb.close();

        RecyclerView recyclerView = view.findViewById(R.id.fragment_lists_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        ListsAdapter listsAdapter = new ListsAdapter(getActivity(), lists);
        // The adapter gets a wrapper instead of callback itself. The field is then looked up at
        // tap time, so a callback set after onCreateView still receives the tap.
        listsAdapter.setCallback(new ListsAdapter.Callback() {
            @Override
            public void listSelected(ListInfo listInfo) {
                callback.listInfo(listInfo);
            }
        });
        recyclerView.setAdapter(listsAdapter);
        return view;
    }
}
