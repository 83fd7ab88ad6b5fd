/*
 * Collects the sign-up fields and keeps the create button enabled only while the form is complete
 * and no request is running. A click sends the request through the SMP handler from
 * ServiceRegistry. The result comes back on accountListener, which is registered with SiteManager
 * from onCreate until onDestroy. The e-mail and password are copied at click time, so a success
 * reports exactly what was sent. A success that arrives while the fragment is not resumed is kept
 * in createdWhileAway and delivered from onResume.
 */
package account;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calnelio.gtoaccess.manager.SiteManager;
import com.calnelio.gtoaccess.util.PasswordUtil;
import com.gtoaccess.entrematic.R;

import java.util.Calendar;

import app.channel.ServiceRegistry;
import app.channel.SiteListener;

/**
 * Sign-up form: names, e-mail, password with its strength and confirmation, optional birthday.
 * Sends SMP CREATE_USER and reports the created account, or shows the failure.
 */
public class CreateAccountFragment extends Fragment {

    /**
     * These are the action codes passed first to onCreateAccountFragmentInteraction. ACTION_BACK
     * comes with a null e-mail and password, and ACTION_CREATED with the values that were sent.
     */
    public static final int ACTION_BACK = 0;
    public static final int ACTION_CREATED = 1;

    public interface CreateAccountFragmentListener {
        void onCreateAccountFragmentInteraction(int action, String userName, String password);
    }

    private CreateAccountFragmentListener listener;
    private EditText firstNameField;
    private EditText lastNameField;
    private EditText emailField;
    private EditText passwordField;
    private EditText confirmPasswordField;
    private EditText birthDateField;
    private ImageView strengthIcon;
    private TextView strengthText;
    private View strengthDivider;
    private TextView errorText;
    private ProgressBar progressBar;
    private View createButton;

    /**
     * Copied from the form when create is clicked, so edits made while the request runs do not
     * change what is reported on success.
     */
    private String pendingEmail;
    private String pendingPassword;
    /**
     * Set only when a success arrives while the fragment is not resumed; onResume clears it and
     * reports ACTION_CREATED once.
     */
    private boolean createdWhileAway;

    /**
     * Results may arrive off the UI thread; they are posted to it and dropped once the activity is
     * gone.
     */
    private final SiteListener accountListener = new SiteListener() {
        @Override
        public void userAccountCreated(String email, String userId) {
            // The result is dropped when the fragment has no activity or the activity is
            // finishing. Otherwise the work is posted to the UI thread, because the views may only
            // be touched there.
            Activity activity = getActivity();
            if (activity == null || activity.isFinishing())
                return;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                    // The host moves on by a fragment transaction, which may not run while it is
                    // stopped; onResume hands the result on then.
                    if (!isResumed()) {
                        createdWhileAway = true;
                        return;
                    }
                    if (listener != null)
                        listener.onCreateAccountFragmentInteraction(ACTION_CREATED, pendingEmail, pendingPassword);
                }
            });
        }

        @Override
        public void userAccountCreationFailed(String email) {
            Activity activity = getActivity();
            if (activity == null || activity.isFinishing())
                return;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Hidden before updateCreateButton runs, because that method keeps the button
                    // disabled while the progress bar is visible; in this order the user can retry
                    // after a failure.
                    progressBar.setVisibility(View.GONE);
                    errorText.setText(R.string.create_account_failure);
                    errorText.setVisibility(View.VISIBLE);
                    updateCreateButton();
                }
            });
        }
    };

    private final TextWatcher formWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Strength is recomputed from the password field on every edit of any watched field,
            // not only the password.
            PasswordUtil.showPasswordStrength(getContext(), PasswordUtil.getPasswordStrength(passwordField.getText().toString()),
                    strengthIcon, strengthText, strengthDivider);
            updateCreateButton();
        }
    };

    public CreateAccountFragment() {
    }

    public static CreateAccountFragment newInstance(String email) {
        CreateAccountFragment fragment = new CreateAccountFragment();
        Bundle args = new Bundle();
        args.putString("email", email);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException unless the host activity implements
        // CreateAccountFragmentListener.
        listener = (CreateAccountFragmentListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_account, container, false);

        firstNameField = (EditText) view.findViewById(R.id.txt_first_name);
        lastNameField = (EditText) view.findViewById(R.id.txt_last_name);
        emailField = (EditText) view.findViewById(R.id.txt_email);
        passwordField = (EditText) view.findViewById(R.id.txt_password);
        confirmPasswordField = (EditText) view.findViewById(R.id.txt_confirm_password);
        birthDateField = (EditText) view.findViewById(R.id.txt_birth_date);
        strengthIcon = (ImageView) view.findViewById(R.id.iv_password_strength);
        strengthText = (TextView) view.findViewById(R.id.lbl_password_strength);
        strengthDivider = view.findViewById(R.id.v_password_strength_divider);
        errorText = (TextView) view.findViewById(R.id.lbl_error);
        progressBar = (ProgressBar) view.findViewById(R.id.pb_progress);
        createButton = view.findViewById(R.id.btn_next);

        // Prefills the e-mail passed to newInstance. A fragment built with the bare constructor
        // has no arguments and starts empty.
        if (getArguments() != null)
            emailField.setText(getArguments().getString("email"));

        // The birthday field is left out because it is optional and plays no part in enabling the
        // button.
        for (EditText field : new EditText[] {firstNameField, lastNameField, emailField, passwordField, confirmPasswordField})
            field.addTextChangedListener(formWatcher);
        // Called once with null to set the initial strength display and button state; the Editable
        // argument is never read.
        formWatcher.afterTextChanged(null);

        // Birthday is optional and sent as M/d/yyyy, the form the profile screen uses.
        birthDateField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar now = Calendar.getInstance();
                new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker picker, int year, int month, int day) {
                        // DatePicker months count from zero, so 5 March 2001 arrives as month 2
                        // and is written "3/5/2001".
                        birthDateField.setText((month + 1) + "/" + day + "/" + year);
                    }
                }, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The e-mail is trimmed but the password is not, so leading or trailing spaces in
                // a password are sent as typed.
                pendingEmail = emailField.getText().toString().trim();
                pendingPassword = passwordField.getText().toString();
                errorText.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                // The button is disabled here, and only the failure path turns it back on through
                // updateCreateButton.
                createButton.setEnabled(false);
                ServiceRegistry.getSmpHandler().createUser(pendingEmail, pendingPassword,
                        firstNameField.getText().toString().trim(), lastNameField.getText().toString().trim(),
                        birthDateField.getText().toString(), getString(R.string.eula_version));
            }
        });

        view.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onCreateAccountFragmentInteraction(ACTION_BACK, null, null);
            }
        });
        return view;
    }

    /**
     * Create is possible once names and e-mail are filled in and the password is valid and
     * confirmed.
     */
    private void updateCreateButton() {
        // The visibility of the progress bar serves as the in-flight flag, so text edits during a
        // request cannot enable the button.
        createButton.setEnabled(progressBar.getVisibility() != View.VISIBLE
                && !TextUtils.isEmpty(firstNameField.getText().toString().trim())
                && !TextUtils.isEmpty(lastNameField.getText().toString().trim())
                && !TextUtils.isEmpty(emailField.getText().toString().trim())
                && PasswordUtil.isValidPassword(passwordField.getText().toString())
                && PasswordUtil.matchPasswords(passwordField, confirmPasswordField));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered per fragment instance rather than per view, so a result is still received
        // while the view is being rebuilt.
        SiteManager.getInstance().addListener(accountListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports a success that came in while the fragment was stopped, now that the host can run
        // its fragment transaction.
        if (createdWhileAway) {
            createdWhileAway = false;
            if (listener != null)
                listener.onCreateAccountFragmentInteraction(ACTION_CREATED, pendingEmail, pendingPassword);
        }
    }

    @Override
    public void onDestroy() {
        // Removed in onDestroy, the counterpart of onCreate, so each instance registers and
        // unregisters exactly once.
        SiteManager.getInstance().removeListener(accountListener);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}
