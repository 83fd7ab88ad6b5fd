/*
 * Collects a new member's first name, last name and e-mail, checks them on Next, and reports to
 * the host through NewMemberListener. The host is bound in onAttach and cleared in onDetach.
 * errorMessageId keeps a failure across view recreation, so a message passed to restoreSelection
 * while the view is gone appears when onCreateView runs again. The checks run in order: names,
 * then an empty e-mail, then the e-mail format. The first failure is shown and nothing is sent.
 */
package app.permissions;

import android.content.Context;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.calnelio.gtoaccess.fragment.BaseLoggedInFragment;
import com.gtoaccess.entrematic.R;

/**
 * First step of an invitation: the new member's first and last name and e-mail. Next hands them
 * to the host (action 1) unless a name or the e-mail is empty or the e-mail is malformed; Back
 * ends the flow (action 0).
 */
public class NewMemberFragment extends BaseLoggedInFragment {

    private EditText firstNameField;
    private EditText lastNameField;
    private EditText emailField;
    private View errorLayout;
    private TextView errorText;
    private NewMemberListener listener;
    /** Message shown when the view is (re)created, 0 for none. */
    private int errorMessageId;

    public static NewMemberFragment newInstance() {
        return new NewMemberFragment();
    }

    /**
     * Called when the invitation failed and the flow returned to this form; shows the failure
     * message.
     */
    public void restoreSelection(int messageId) {
        errorMessageId = messageId;
        // errorText is null when no view exists, either before onCreateView or after
        // onDestroyView. In that case the id is only kept and is shown on the next onCreateView.
        if (errorText != null)
            showError(messageId);
    }

    private void showError(int messageId) {
        errorText.setText(messageId);
        errorLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof NewMemberListener) {
            listener = (NewMemberListener) context;
        } else {
            // A host that does not implement the listener fails at attach time rather than at the
            // first click.
            throw new ClassCastException(context.toString() + " must implement NewMemberListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new_member, container, false);
        firstNameField = (EditText) view.findViewById(R.id.txt_first_name);
        lastNameField = (EditText) view.findViewById(R.id.txt_last_name);
        emailField = (EditText) view.findViewById(R.id.txt_email);
        errorLayout = view.findViewById(R.id.ll_error);
        errorText = (TextView) view.findViewById(R.id.lbl_error);
        // The error row starts hidden and reappears only when a message was stored.
        errorLayout.setVisibility(View.GONE);
        if (errorMessageId != 0)
            showError(errorMessageId);

        view.findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = emailField.getText().toString().trim();
                // Because of trim, a name of only whitespace counts as empty.
                if (firstNameField.getText().toString().trim().isEmpty() || lastNameField.getText().toString().trim().isEmpty()) {
                    showError(R.string.new_member_name_empty);
                } else if (email.isEmpty()) {
                    showError(R.string.new_member_email_empty);
                } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    showError(R.string.new_member_email_invalid);
                } else if (listener != null) {
                    // Clearing the stored id keeps an old failure from reappearing when the view
                    // is rebuilt.
                    errorMessageId = 0;
                    errorLayout.setVisibility(View.GONE);
                    listener.onNewMemberInfoFragmentInteraction(1,
                            firstNameField.getText().toString().trim(),
                            lastNameField.getText().toString().trim(), email);
                }
            }
        });
        view.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onNewMemberInfoFragmentInteraction(0, null, null, null);
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Marks the view as gone for restoreSelection; the other view fields keep their old
        // references.
        errorText = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public interface NewMemberListener {
        void onNewMemberInfoFragmentInteraction(int action, String firstName, String lastName, String email);
    }
}
