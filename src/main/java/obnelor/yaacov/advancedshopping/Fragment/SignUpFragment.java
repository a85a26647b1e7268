/*
 * Shows a sign-up form with name, email and password. newInstance puts the email and password into
 * the arguments. onCreate copies them into fields, and onCreateView writes them into their
 * EditTexts while the name starts blank. Tapping the sign-up button reads all three fields and
 * hands them to the callback, so setCallback has to come first.
 */
package obnelor.yaacov.advancedshopping.Fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import obnelor.yaacov.advancedshopping.R;

/**
 * Sign-up form. The email and password typed on the sign-in screen fill the fields; the result
 * goes to the callback given with setCallback.
 */
public class SignUpFragment extends Fragment implements View.OnClickListener {

    private Callback callback;
    /**
     * Either value is null if the arguments lacked it. setText(null) then leaves that field empty.
     */
    private String email, password;
    private EditText etName, etEmail, etPassword;

    public interface Callback {
        void onClickLogIn(String name, String email, String password);
    }

    /**
     * Passing the values as arguments, not through setters, lets them be read again after the
     * fragment is recreated.
     */
    public static SignUpFragment newInstance(String email, String password) {
        SignUpFragment fragment = new SignUpFragment();
        Bundle args = new Bundle();
        args.putString("email", email);
        args.putString("password", password);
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
            email = getArguments().getString("email");
            password = getArguments().getString("password");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sign_up, container, false);

        // These views are kept in fields because onClick reads them later, after onCreateView has
        // returned.
        etName = view.findViewById(R.id.fragment_sign_up_et_name);
        etEmail = view.findViewById(R.id.fragment_sign_up_et_email);
        etPassword = view.findViewById(R.id.fragment_sign_up_et_password);
        etEmail.setText(email);
        etPassword.setText(password);

        Button btSignUp = view.findViewById(R.id.fragment_sign_up_bt_sign_up);
        btSignUp.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fragment_sign_up_bt_sign_up) {
            // Lowercased like on sign-in, so both paths match the same password.
            String txt = etPassword.getText().toString().toLowerCase();
            // Name and email are passed exactly as typed; this method runs no empty-field check.
            // The order is name, email, password, the same as the Callback signature.
            callback.onClickLogIn(etName.getText().toString(), etEmail.getText().toString(), txt);
        }
    }
}
