/*
 * Sign-in screen that collects an email and password and forwards button presses to the host
 * activity, which must implement Callback. Sign in, sign up and password reset each call their own
 * Callback method; the fragment performs no authentication itself.
 */
package obnelor.yaacov.advancedshopping.Fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import obnelor.yaacov.advancedshopping.R;

public class SignInFragment extends Fragment implements View.OnClickListener {

    private Callback callback;
    private EditText etEmail,etPassword;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {}
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_sign_in, container, false);

        // Listeners are set on all three buttons, and onClick tells them apart by view id.
        Button btOk = view.findViewById(R.id.fragment_sign_in_bt_sign);
        btOk.setOnClickListener(this);
        Button btOrSingUp = view.findViewById(R.id.fragment_sign_in_bt_or_sign_up);
        btOrSingUp.setOnClickListener(this);
        ImageButton ibRstPass = view.findViewById(R.id.fragment_sign_in_bt_reset_password);
        ibRstPass.setOnClickListener(this);

        etEmail = view.findViewById(R.id.fragment_sign_in_et_enter_email);
        etPassword = view.findViewById(R.id.fragment_sign_in_et_password);


        return view;
    }

    @Override
    public void onClick(View v) {
        String txt;
        switch(v.getId() ) {
            case R.id.fragment_sign_in_bt_sign:

                // The password is lowercased for both sign in and sign up, so the same typed text
                // gives the same value on either path; the email is passed as typed.
                txt = etPassword.getText().toString().toLowerCase();
                callback.FragSignInClickOk(etEmail.getText().toString(),txt);
                break;
            case R.id.fragment_sign_in_bt_or_sign_up:

                txt = etPassword.getText().toString().toLowerCase();
                callback.FragSignInClickSignUp(etEmail.getText().toString(),txt);
                break;
            case R.id.fragment_sign_in_bt_reset_password:
                callback.FragSignInClickResetPass();
                break;

        }
    }
    /**
     * Each onAttach overload checks that the host implements Callback and throws a
     * RuntimeException naming the host if not, so a wrong host fails when the fragment attaches
     * rather than on the first click.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Activity a = (Activity) context;
        if (!(context instanceof SignInFragment.Callback)) {
            throw new RuntimeException(context.toString() + " must implement Callback");
        }
        callback = (SignInFragment.Callback) a;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof SignInFragment.Callback)) {
            throw new RuntimeException(activity.toString() + " must implement Callback");
        }
        callback = (SignInFragment.Callback)activity;
    }
    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference keeps the fragment from holding on to the detached activity.
        callback = null;
    }
    public interface Callback{
        void FragSignInClickOk(String email,String password);
        void FragSignInClickSignUp(String email,String password);
        void FragSignInClickResetPass();

    }
}
