/*
 * Shows a form for changing the account password: old, new and confirmation fields, with a button
 * that is enabled only while the old field is non-empty and the new password passes the
 * PasswordUtil checks and matches the confirmation. A click locks the form and sends the old and
 * new passwords through the account service. The result comes back on accountListener, which is
 * registered with SiteManager from onCreate to onDestroy and does its work on the UI thread. On
 * success it saves the new password and tells the host, waiting for onResume if the fragment is
 * not resumed. Each known failure shows its own message.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.fragment.BaseLoggedInFragment;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.calnelio.gtoaccess.util.PasswordUtil;
import com.gtoaccess.entrematic.R;

import app.channel.ServiceRegistry;
import app.channel.SiteListener;
import app.channel.SiteManagementListener;
import app.channel.SiteManagementProtocol;

import config.AppConfig;

/**
 * Fragment that lets the user change the password.
 */
public class ChangePasswordFragment extends BaseLoggedInFragment {

    private EditText oldPasswordField;
    private View forgotPasswordView;
    private EditText newPasswordField;
    private TextView showPasswordView;
    private EditText confirmPasswordField;
    private Button changePasswordButton;
    private LinearLayout errorLayout;
    private TextView errorText;
    private ProgressBar progressBar;

    /**
     * Flipped by the show/hide label; true means the new-password field shows its text in the
     * clear.
     */
    private boolean passwordVisible;
    /**
     * Set when a success arrives while the fragment is not resumed; onResume clears it and
     * notifies the host then.
     */
    private boolean changedWhileAway;
    /**
     * Set in onCreate, which runs before onCreateView, so the button's click handler always finds
     * it assigned.
     */
    private SiteManagementProtocol accountService;
    /**
     * The host activity, cast in onAttach and cleared in onDetach; every call through it checks
     * for null first.
     */
    private ChangePasswordListener listener;

    /**
     * One instance is attached to each of the three fields, and each one re-checks the whole form
     * after any edit, so the button follows all fields no matter which one changed.
     */
    private class PasswordTextWatcher implements TextWatcher {

        private View view;

        private PasswordTextWatcher(View view) {
            this.view = view;
        }

        private boolean isFormValid() {
            /*
             * The new password must be valid, reach a strength of at least 2
             * and match the confirmation field.
             */
            String password = newPasswordField.getText().toString();

            // The old password is not checked here; afterTextChanged separately requires it to be
            // non-empty.
            boolean fieldsFilledIn = PasswordUtil.isValidPassword(password) &&
                    PasswordUtil.getPasswordStrength(password) >= 2 &&
                    PasswordUtil.matchPasswords(newPasswordField, confirmPasswordField);

            return fieldsFilledIn;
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
            // Example: with the old password filled in, and the new and confirmation fields equal
            // and passing the checks, the button is enabled; clearing any one field disables it
            // again.
            if (!TextUtils.isEmpty(oldPasswordField.getText().toString()) && isFormValid()) {
                changePasswordButton.setEnabled(true);
            } else {
                changePasswordButton.setEnabled(false);
            }
            view.getId();
        }
    }

    /**
     * Handles the change-password result. The UI work is posted with runOnUiThread so that views
     * are touched on the main thread, and the result is dropped when there is no live activity.
     */
    private SiteListener accountListener = new SiteListener() {
        @Override
        public void changeUserPasswordResult(final SiteManagementListener.ChangeUserPasswordStatus result) {
            Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Re-enables the fields and the button before the outcome is shown,
                        // whatever the status.
                        hideLoading();
                        if (result == SiteManagementListener.ChangeUserPasswordStatus.Success) {
                            // Passes the logged-in email, the new password as typed and the
                            // logged-in user id to saveEmailAndUserId.
                            GtoApplication.saveEmailAndUserId(GtoApplication.getLoggedInEmail(), newPasswordField.getText().toString(), GtoApplication.getLoggedInUserId());
                            // The host leaves this screen by a fragment transaction, which may not
                            // run while it is stopped; onResume hands the change on then.
                            if (!isResumed()) {
                                changedWhileAway = true;
                            } else if (listener != null) {
                                listener.onChangePasswordFragmentInteraction(newPasswordField.getText().toString());
                            }
                        } else if (result == SiteManagementListener.ChangeUserPasswordStatus.Failed_InvalidOldPassword) {
                            // Each of the two known failures shows its own message; any other
                            // status only ends the loading state.
                            errorLayout.setVisibility(View.VISIBLE);
                            errorText.setText(R.string.change_password_failure);
                        } else if (result == SiteManagementListener.ChangeUserPasswordStatus.Failed_InvalidNewPassword) {
                            errorLayout.setVisibility(View.VISIBLE);
                            errorText.setText(R.string.change_password_failure2);
                        }
                    }
                });
            } else {
                Log.d("ChangePasswordFragment", "The activity is not there any more");
            }
        }
    };

    public ChangePasswordFragment() {
    }

    public static ChangePasswordFragment newInstance() {
        ChangePasswordFragment fragment = new ChangePasswordFragment();
        return fragment;
    }

    /**
     * Locks the form while a request is outstanding, so the values that were sent cannot be edited
     * and the button cannot be pressed again; hideLoading reverses this.
     */
    private void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);

        // disable all fields
        oldPasswordField.setEnabled(false);
        forgotPasswordView.setEnabled(false);
        newPasswordField.setEnabled(false);
        confirmPasswordField.setEnabled(false);
        showPasswordView.setEnabled(false);
        changePasswordButton.setEnabled(false);
    }

    public void hideLoading() {
        // progressBar is assigned last in onCreateView, so a non-null progressBar means every
        // other view field is set too; with no live activity nothing is touched.
        if (getActivity() != null && !getActivity().isFinishing() && progressBar != null) {
            progressBar.setVisibility(View.GONE);

            // enable all fields
            oldPasswordField.setEnabled(true);
            forgotPasswordView.setEnabled(true);
            newPasswordField.setEnabled(true);
            confirmPasswordField.setEnabled(true);
            showPasswordView.setEnabled(true);
            changePasswordButton.setEnabled(true);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Requires the host to implement ChangePasswordListener; any other host fails here
            // with ClassCastException.
            listener = (ChangePasswordListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("ChangePasswordFragment", "onCreate");

        // onAttach runs before onCreate, so the listener is already set when the host is asked to
        // add its title bar; onDestroy asks for its removal.
        if (null != listener) listener.onChangePasswordTitleInteraction(true);

        // The account service
        accountService = ServiceRegistry.getSmpHandler();
        // The result listener stays registered until onDestroy, so a result arriving while paused
        // still reaches this fragment.
        SiteManager.getInstance().addListener(accountListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_change_password, container, false);

        // old password
        oldPasswordField = (EditText) view.findViewById(R.id.txt_old_password);
        oldPasswordField.addTextChangedListener(new PasswordTextWatcher(oldPasswordField));
        // forgot password
        forgotPasswordView = view.findViewById(R.id.lbl_forgot_password);
        TextView underlineForgotPassword = (TextView) forgotPasswordView;
        // OR-ing in the underline flag keeps the text's existing paint flags.
        underlineForgotPassword.setPaintFlags(underlineForgotPassword.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        underlineForgotPassword.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the configured forgot-password address in whichever app handles
                // ACTION_VIEW for it.
                ChangePasswordFragment.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.getInstance().forgotPasswordUrl)));
            }
        });
        // new password
        newPasswordField = (EditText) view.findViewById(R.id.txt_new_password);
        newPasswordField.addTextChangedListener(new PasswordTextWatcher(newPasswordField));
        showPasswordView = (TextView) view.findViewById(R.id.lbl_show);
        showPasswordView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                passwordVisible = !passwordVisible;
                if (passwordVisible) {
                    // Only the new-password field changes its input type; the old-password and
                    // confirmation fields stay masked.
                    newPasswordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    showPasswordView.setText(getString(R.string.hide_password));
                } else {
                    newPasswordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    showPasswordView.setText(getString(R.string.show_password));
                }
                // Places the cursor at the end of the text after the input type has changed.
                newPasswordField.setSelection(newPasswordField.getText().length());
            }
        });
        // confirm new password
        confirmPasswordField = (EditText) view.findViewById(R.id.txt_confirm_password);
        confirmPasswordField.addTextChangedListener(new PasswordTextWatcher(confirmPasswordField));
        // error layout
        errorLayout = (LinearLayout) view.findViewById(R.id.ll_error);
        errorLayout.setVisibility(View.GONE);
        errorText = (TextView) view.findViewById(R.id.lbl_error);
        // change password
        changePasswordButton = (Button) view.findViewById(R.id.button_change_password);
        changePasswordButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Locks the form before sending; the outcome arrives later through
                // accountListener, which unlocks it.
                showLoading();
                accountService.changeUserPassword(oldPasswordField.getText().toString(), newPasswordField.getText().toString());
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
        if (null != listener) listener.onChangePasswordTitleInteraction(false);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that callbacks arriving after detach do not call into the old host.
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("ChangePasswordFragment", "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("ChangePasswordFragment", "onResume");
        // Delivers a success that arrived while the fragment was not resumed. The flag is cleared
        // first, so the success is delivered only once.
        if (changedWhileAway) {
            changedWhileAway = false;
            if (listener != null) listener.onChangePasswordFragmentInteraction(newPasswordField.getText().toString());
        }
    }

    /**
     * Contract for the host activity: it receives the new password after a successful change and
     * is told when to add or remove its title bar.
     */
    public interface ChangePasswordListener {

        void onChangePasswordFragmentInteraction(String password);

        void onChangePasswordTitleInteraction(boolean addTitleBar);
    }
}
