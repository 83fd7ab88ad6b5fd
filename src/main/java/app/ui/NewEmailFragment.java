/*
 * Lets the user enter a new email address. A watcher enables the button only while the trimmed
 * text matches the platform email pattern. On a click with a different address, case ignored, the
 * fragment saves the profile's current address, writes the new one into the cached profile and
 * sends that profile through the account service. The result comes back on accountListener, which
 * is registered from onCreate to onDestroy and runs on the UI thread. A success hands the old and
 * new addresses to the host, waiting for onResume if the fragment is not resumed; a failure shows
 * an error and puts the saved address back into the profile.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.regex.Pattern;

import com.calnelio.gtoaccess.fragment.BaseLoggedInFragment;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.calnelio.gtoaccess.manager.UserManager;
import com.gtoaccess.entrematic.R;

import app.model.UserProfile;

import app.channel.ServiceRegistry;
import app.channel.SiteListener;
import app.channel.SiteManagementListener;
import app.channel.SiteManagementProtocol;

/**
 * Fragment that lets the user enter a new email address.
 */
public class NewEmailFragment extends BaseLoggedInFragment {

    private EditText emailField;
    private Button changeButton;
    private LinearLayout errorLayout;
    private TextView errorText;
    private ProgressBar progressBar;

    private SiteManagementProtocol accountService;
    private NewEmailListener listener;
    /**
     * Set when a success arrives while the fragment is not resumed; onResume clears it and
     * notifies the host then.
     */
    private boolean changedWhileAway;
    /**
     * The profile's address captured before an update is sent. It is reported to the host as the
     * old address or written back on failure, and it is null when there was no profile or after a
     * failure has restored it.
     */
    private String originalEmail;

    private class EmailTextWatcher implements TextWatcher {

        private boolean isValidEmail(String email) {
            Pattern pattern = Patterns.EMAIL_ADDRESS;
            return pattern.matcher(email).matches();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // nothing to do
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // nothing to do
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Trimmed so that surrounding spaces do not disable the button; getEnteredEmail trims
            // the same way for the value that is sent.
            String email = s.toString().trim();
            if (isValidEmail(email)) {
                changeButton.setEnabled(true);
            } else {
                changeButton.setEnabled(false);
            }
        }
    }

    private SiteListener accountListener = new SiteListener() {
        @Override
        public void updateUserProfileResult(final String name, final SiteManagementListener.UpdateUserProfileStatus status) {
            Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Unlocks the form before the outcome is shown, whatever the status.
                        hideLoading();
                        if (status == SiteManagementListener.UpdateUserProfileStatus.Success) {
                            // The host moves on by a fragment transaction, which may not run while
                            // it is stopped; onResume hands the change on then.
                            if (!isResumed()) {
                                changedWhileAway = true;
                            } else if (listener != null) {
                                listener.onNewEmailFragmentInteraction(originalEmail, getEnteredEmail());
                            }
                        } else {
                            // Every status other than Success is handled as a failure.
                            errorLayout.setVisibility(View.VISIBLE);
                            errorText.setText(getString(R.string.new_email_failure, getEnteredEmail()));
                            // The click handler already wrote the new address into the cached
                            // profile, so this puts the old one back and then clears the saved
                            // value; the next click captures it again through loadCurrentEmail.
                            if (originalEmail != null) {
                                // In case of failure, it will revert to the Original email
                                UserProfile profile = UserManager.getInstance().getUserProfile();
                                if (profile != null) {
                                    profile.setEmail(originalEmail);
                                }
                                originalEmail = null;
                            }
                        }
                    }
                });
            } else {
                Log.d("NewEmailFragment", "The activity is not there any more");
            }
        }
    };

    public NewEmailFragment() {
    }

    public static NewEmailFragment newInstance() {
        NewEmailFragment fragment = new NewEmailFragment();
        return fragment;
    }

    private String getEnteredEmail() {
        return emailField.getText().toString().trim();
    }

    /**
     * Captures the current address from the cached profile, or null when there is no profile. It
     * is called in onCreate and again just before each update, so it holds the address from before
     * the change.
     */
    private void loadCurrentEmail() {
        UserProfile profile = UserManager.getInstance().getUserProfile();
        if (profile != null) {
            originalEmail = profile.getEmail();
        } else {
            originalEmail = null;
        }
    }

    /**
     * Locks the field and the button while a request is outstanding; hideLoading reverses this.
     */
    private void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);

        // disable all fields
        emailField.setEnabled(false);
        changeButton.setEnabled(false);
    }

    public void hideLoading() {
        // progressBar is assigned last in onCreateView, so a non-null progressBar means the other
        // view fields are set too.
        if (getActivity() != null && !getActivity().isFinishing() && progressBar != null) {
            progressBar.setVisibility(View.GONE);

            // enable all fields
            emailField.setEnabled(true);
            changeButton.setEnabled(true);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Requires the host to implement NewEmailListener; any other host fails here with
            // ClassCastException.
            listener = (NewEmailListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("NewEmailFragment", "onCreate");

        // onAttach has already set the listener, so the host is asked to add its title bar;
        // onDestroy asks for its removal.
        if (null != listener) listener.onChangeEmailTitleInteraction(true);

        loadCurrentEmail();

        // The account service
        accountService = ServiceRegistry.getSmpHandler();
        // The result listener stays registered until onDestroy, so a result arriving while paused
        // still reaches this fragment.
        SiteManager.getInstance().addListener(accountListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new_email, container, false);

        // email
        emailField = (EditText) view.findViewById(R.id.txt_email);
        emailField.addTextChangedListener(new EmailTextWatcher());
        // error layout
        errorLayout = (LinearLayout) view.findViewById(R.id.ll_error);
        errorLayout.setVisibility(View.GONE);
        errorText = (TextView) view.findViewById(R.id.lbl_error);
        // change email
        changeButton = (Button) view.findViewById(R.id.btn_change_email);
        changeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                UserProfile userProfile = UserManager.getInstance().getUserProfile();
                if (userProfile != null && userProfile.getEmail() != null) {
                    if (getEnteredEmail().equalsIgnoreCase(userProfile.getEmail())) {
                        errorLayout.setVisibility(View.VISIBLE);
                        errorText.setText(getString(R.string.same_email_failure, getEnteredEmail()));
                    } else {
                        showLoading();

                        // Must run before setEmail on the next line, because the profile object
                        // itself is being changed; in the reverse order the new address would be
                        // recorded as the old one.
                        loadCurrentEmail();
                        userProfile.setEmail(getEnteredEmail());
                        // Send the updated profile
                        accountService.updateUserProfile(userProfile);
                    }
                } else {
                    // With no profile or no current address, the click only logs and the form
                    // stays unlocked.
                    Log.e("NewEmailFragment", "User Profile or Email is null");
                }
            }
        });

        // progress bar
        progressBar = (ProgressBar) view.findViewById(R.id.pb_progress);

        return view;
    }

    @Override
    public void onDestroy() {
        // Pairs with the addListener in onCreate; results that arrive after this point no longer
        // reach the fragment.
        SiteManager.getInstance().removeListener(accountListener);
        if (null != listener) listener.onChangeEmailTitleInteraction(false);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("NewEmailFragment", "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("NewEmailFragment", "onResume");
        if (changedWhileAway) {
            changedWhileAway = false;
            // Delivers a deferred success only once, because the flag is cleared first.
            if (listener != null) listener.onNewEmailFragmentInteraction(originalEmail, getEnteredEmail());
        }
    }

    /**
     * Contract for the host activity: it receives the old and new addresses after a successful
     * update and is told when to add or remove its title bar.
     */
    public interface NewEmailListener {

        void onNewEmailFragmentInteraction(String oldEmail, String newEmail);

        void onChangeEmailTitleInteraction(boolean addTitleBar);
    }
}
