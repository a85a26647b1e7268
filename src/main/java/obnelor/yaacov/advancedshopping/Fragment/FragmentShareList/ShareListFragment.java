/*
 * A dialog for sharing a list: the user types an email, with suggestions from emRecs, and presses
 * OK. IsEmailExist checks the address; a found user who is not already sharing is linked to the
 * list in the database, sent a notification and added to the visible rows. GetSharedUsers loads
 * the current sharers for listKey and, when it answers, replaces both the sharedUsers list and the
 * adapter, and later OK presses read those new fields. Arguments flow from newInstance into
 * onCreate. Cancel is forwarded through a Callback that comes from setCallback or from a host
 * activity implementing it.
 */
package obnelor.yaacov.advancedshopping.Fragment.FragmentShareList;

import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import java.util.ArrayList;

import obnelor.yaacov.advancedshopping.FireBaseQuerys.FnDbQuerys;
import obnelor.yaacov.advancedshopping.FireBaseQuerys.GetSharedUsers;
import obnelor.yaacov.advancedshopping.FireBaseQuerys.IsEmailExist;
import obnelor.yaacov.advancedshopping.Item.DbUser;
import obnelor.yaacov.advancedshopping.R;

public class ShareListFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Email suggestions for the autocomplete field, taken from the arguments.
     */
    private ArrayList<String> emRecs;
    private String listKey;
    private String currentUserEmail;
    private String currentUserName;
    private String listName;

    private AutoCompleteTextView completeTextView;

    /**
     * Holds only the users added by OK until GetSharedUsers answers, so the duplicate check in
     * onClick sees only users loaded or added by then.
     */
    private ArrayList<DbUser> sharedUsers = new ArrayList<>();
    private SharedListAdapter sharedListAdapter;

    private Callback callback;

    public interface Callback {
        void okClick(String email);

        void cancelClick();
    }

    public static ShareListFragment newInstance(ArrayList<String> emRecs, String listKey, String currentUserEmail, String currentUserName, String listName) {
        ShareListFragment fragment = new ShareListFragment();
        Bundle args = new Bundle();
        args.putStringArrayList("emRecs", emRecs);
        args.putString("listKey", listKey);
        args.putString("currentUserEmail", currentUserEmail);
        args.putString("currentUserName", currentUserName);
        args.putString("listName", listName);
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
            emRecs = getArguments().getStringArrayList("emRecs");
            listKey = getArguments().getString("listKey");
            currentUserEmail = getArguments().getString("currentUserEmail");
            currentUserName = getArguments().getString("currentUserName");
            listName = getArguments().getString("listName");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_share_list, null);

        completeTextView = view.findViewById(R.id.share_list_fragment_autocomplete);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_dropdown_item_1line, emRecs);
        completeTextView.setAdapter(adapter);

        Button ok = view.findViewById(R.id.fragment_share_list_bt_ok);
        ok.setOnClickListener(this);

        Button cancel = view.findViewById(R.id.fragment_share_list_bt_cancel);
        cancel.setOnClickListener(this);

        final RecyclerView recyclerView = view.findViewById(R.id.fragment_share_list_recycler_view);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // Shows the users added by OK until GetSharedUsers answers.
        sharedListAdapter = new SharedListAdapter(sharedUsers);
        recyclerView.setAdapter(sharedListAdapter);

        GetSharedUsers getSharedUsers = new GetSharedUsers(listKey);
        getSharedUsers.setCallback(new GetSharedUsers.Callback() {
            @Override
            public void sharedUsers(ArrayList<DbUser> sharedUsers) {

                // The list and the adapter are both replaced. Users added by OK before this answer
                // stay shown only if the loaded list contains them, and later additions go to this
                // new list and adapter.
                ShareListFragment.this.sharedUsers = sharedUsers;
                sharedListAdapter = new SharedListAdapter(ShareListFragment.this.sharedUsers);
                recyclerView.setAdapter(sharedListAdapter);

            }
        });
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() instanceof Callback)
            callback = (Callback) getActivity();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("ShareListFragment", "onStop: ");
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.fragment_share_list_bt_ok:

                // The typed email is lowercased but not trimmed, and currentUserEmail is compared
                // exactly as it came from the arguments.
                final String reqEmail = completeTextView.getText().toString().toLowerCase();
                // If there is no current user email, the OK press does nothing.
                if (currentUserEmail != null) {
                    if (currentUserEmail.equals(reqEmail)) {
                        if (getView() != null)
                            Snackbar.make(getView(), R.string.you_are_already_using_this_list, 3000).show();
                    } else {
                        // Each OK press makes a new progress dialog, which the IsEmailExist answer
                        // below closes.
                        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setMessage(getString(R.string.checking_email));
                        progressDialog.show();

                        IsEmailExist isEmailExist = new IsEmailExist(reqEmail);
                        isEmailExist.setCallBack(new IsEmailExist.CallBack() {
                            @Override
                            public void done(boolean isEmailExist, String usrId, DbUser dbUser) {
                                if (isEmailExist) {
                                    boolean isExist = false;
                                    for (int i = 0; i < sharedUsers.size(); i++) {
                                        // Exact email match against whatever sharedUsers holds
                                        // when the answer arrives.
                                        if (sharedUsers.get(i).getEmail().equals(dbUser.getEmail())) {
                                            isExist = true;
                                            if (getView() != null)
                                                Snackbar.make(getView(), R.string.user_is_sharing_this_list, 3000).show();
                                            break;
                                        }
                                    }
                                    if(!isExist) {
                                        FnDbQuerys fnDbQuerys = new FnDbQuerys();
                                        // Links the user and the list in both directions, then
                                        // sends a share notification naming the current user and
                                        // the list. The row is added right after these calls
                                        // without waiting for them to finish.
                                        fnDbQuerys.updateUsersUnderListsInfo(usrId, listKey);
                                        fnDbQuerys.updateListUnderUser(usrId, listKey);
                                        fnDbQuerys.sharedListNotif(getActivity(), currentUserName, listName, usrId, listKey);
                                        sharedUsers.add(dbUser);
                                        // Index size() - 1 is the user just appended.
                                        sharedListAdapter.notifyItemInserted(sharedUsers.size() - 1);
                                    }
                                    // keep the progress dialog visible for a moment before closing it
                                    new CountDownTimer(1000, 1000) {
                                        @Override
                                        public void onTick(long millisUntilFinished) {
                                        }

                                        @Override
                                        public void onFinish() {
                                            progressDialog.dismiss();
                                        }
                                    }.start();
                                } else {
                                    // For an unknown email the message is shown and the dialog
                                    // closes at once, without the one-second delay.
                                    if (getView() != null)
                                        Snackbar.make(getView(), "user is not logged,do you want to send him email?", 3000).show();
                                    progressDialog.dismiss();
                                }
                            }
                        });

                    }
                }

                break;
            case R.id.fragment_share_list_bt_cancel:
                // callback is whatever setCallback or onActivityCreated last stored, and onDetach
                // sets it to null.
                callback.cancelClick();
                break;
        }
    }


}
