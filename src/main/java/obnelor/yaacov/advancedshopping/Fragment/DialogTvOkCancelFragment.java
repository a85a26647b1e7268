/*
 * Shows a message given as a string resource id and collects one line of text. The id goes into
 * the fragment arguments in newInstance, onCreate reads it back, and onCreateView sets it on the
 * text view and wires both buttons to onClick. onClick passes either the typed text or the cancel
 * on to the callback. setCallback has to be called before either button can be tapped.
 */
package obnelor.yaacov.advancedshopping.Fragment;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import obnelor.yaacov.advancedshopping.R;

/**
 * Dialog with a message, an email field and OK / Cancel. The buttons only report to the callback;
 * the caller dismisses the dialog.
 */
public class DialogTvOkCancelFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Zero means no message was given. The layout's own text is then left as it is.
     */
    private int messageRes;
    /**
     * Set in onCreateView, so it always refers to the field of the view currently shown when OK is
     * read.
     */
    private EditText etText;
    private Callback callback;

    public interface Callback {
        void btnOkClick(String text);

        void btnCancelClick();
    }

    /**
     * The id is kept in the arguments Bundle rather than only in a field, because onCreate reads
     * it from there.
     */
    public static DialogTvOkCancelFragment newInstance(int messageRes) {
        DialogTvOkCancelFragment fragment = new DialogTvOkCancelFragment();
        Bundle args = new Bundle();
        args.putInt("messageRes", messageRes);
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
            messageRes = getArguments().getInt("messageRes");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialog_tv_ok_cancel, container, false);

        TextView tvMessage = view.findViewById(R.id.fragment_dialog_tv_ok_cancel_tv);
        if (messageRes != 0) {
            tvMessage.setText(messageRes);
        }
        etText = view.findViewById(R.id.fragment_dialog_tv_ok_cancel_et);

        Button ok = view.findViewById(R.id.fragment_dialog_tv_ok_cancel_bt_ok);
        ok.setOnClickListener(this);
        Button cancel = view.findViewById(R.id.fragment_dialog_tv_ok_cancel_bt_cancel);
        cancel.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Buttons are told apart by view id. A click from any other view matches no case and does
        // nothing.
        switch (v.getId()) {
            case R.id.fragment_dialog_tv_ok_cancel_bt_ok:
                // The text is sent exactly as typed, without trimming. An empty field sends an
                // empty string.
                callback.btnOkClick(etText.getText().toString());
                break;
            case R.id.fragment_dialog_tv_ok_cancel_bt_cancel:
                callback.btnCancelClick();
                break;
        }
    }
}
