/*
 * Shows a confirmation after an email change. newInstance stores the old and new addresses in the
 * argument bundle, onCreate reads them back so they survive the framework re-creating the
 * fragment, and onCreateView formats them into two messages. The done button only notifies the
 * host, which onAttach requires to implement ConfirmEmailListener.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.calnelio.gtoaccess.fragment.BaseLoggedInFragment;
import com.gtoaccess.entrematic.R;

/**
 * Confirmation fragment shown after an email change, displaying the old and new addresses.
 */
public class ConfirmEmailFragment extends BaseLoggedInFragment {

    private String oldEmail;
    private String newEmail;
    private Button doneButton;
    private ConfirmEmailListener listener;

    public ConfirmEmailFragment() {
    }

    public static ConfirmEmailFragment newInstance(String oldEmail, String newEmail) {
        ConfirmEmailFragment fragment = new ConfirmEmailFragment();
        Bundle args = new Bundle();
        // These keys must match the ones read in onCreate; swapping them would put the addresses
        // into the wrong messages.
        args.putString("new_email", newEmail);
        args.putString("old_email", oldEmail);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (ConfirmEmailListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("ConfirmEmailFragment", "onCreate");

        // When the fragment was built without newInstance, both addresses stay null.
        if (getArguments() != null) {
            newEmail = getArguments().getString("new_email");
            oldEmail = getArguments().getString("old_email");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_confirm_new_email, container, false);

        TextView description = (TextView) view.findViewById(R.id.lbl_description);
        // The old address fills the first message and the new address fills the second.
        description.setText(getString(R.string.message_confirm_email, oldEmail));

        TextView description2 = (TextView) view.findViewById(R.id.lbl_confirm_email_2);
        description2.setText(getString(R.string.message_confirm_email2, newEmail));

        doneButton = (Button) view.findViewById(R.id.btn_done);
        doneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The listener is null after onDetach, so a late click does nothing.
                if (listener != null) {
                    listener.onConfirmEmailFragmentInteraction();
                }
            }
        });

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("ConfirmEmailFragment", "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("ConfirmEmailFragment", "onResume");
    }

    /**
     * Implemented by the host to learn that the user pressed done.
     */
    public interface ConfirmEmailListener {

        void onConfirmEmailFragmentInteraction();
    }
}
