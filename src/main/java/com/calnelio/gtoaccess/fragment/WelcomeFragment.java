/*
 * login checks the fields, registers a channel listener, arms the tardy timer and then hands the
 * credentials to the service registry's handler. The first outcome wins: welcome, goodbye,
 * unreachable channel or the timer. Each of these paths calls dismissProgressBar(true), which
 * cancels the timer, unregisters the listener and clears the pending credentials, so the other
 * paths then do nothing. A welcome stores the login in completeLogin and tells the host. A refusal
 * counts invalid logins and escalates to a dialog. A late answer is left to
 * TardyLoginDialogFragment. The fingerprint prompt refills the fields from stored preferences and
 * runs the same login.
 */
package com.calnelio.gtoaccess.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.dialog.LoginDialogFragment;
import com.calnelio.gtoaccess.dialog.TardyLoginDialogFragment;
import com.calnelio.gtoaccess.manager.AppChannelManager;
import com.calnelio.gtoaccess.manager.BiometricAuthManager;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.calnelio.gtoaccess.notification.GcmRegistration;
import com.calnelio.gtoaccess.util.PasswordUtil;
import com.calnelio.gtoaccess.view.DropdownListView;
import com.gtoaccess.entrematic.R;

import java.util.List;

import app.channel.CloudEventAdapter;
import app.channel.CloudListener;
import app.channel.ServiceRegistry;
import config.AppConfig;

/**
 * The login form of WelcomeActivity: remembered e-mails, password, remember me, fingerprint,
 * forgot password, sign up and (when enabled) developer options. Logs in through the CMP handler
 * and reports the result to the host.
 */
public class WelcomeFragment extends Fragment {

    public static final int ACTION_LOGGED_IN = 0;
    public static final int ACTION_SIGN_UP = 1;
    public static final int ACTION_DEVELOPER_OPTIONS = 2;

    // The same wait LaunchActivity gives a login before it counts as slow.
    private static final long TARDY_LOGIN_TIME = 15000L;
    /**
     * Number of InvalidLogin refusals after which LoginDialogFragment(1) replaces the toast.
     */
    private static final int MAX_LOGIN_ATTEMPTS = 3;

    public interface OnFragmentInteractionListener {
        void onWelcomeFragmentInteraction(int action);
    }

    private OnFragmentInteractionListener listener;
    private DropdownListView emailField;
    private EditText passwordField;
    private CheckBox rememberMeBox;
    private CheckBox fingerprintBox;
    private View loginButton;
    private ProgressBar progressBar;
    private BiometricAuthManager biometricAuthManager;
    /**
     * Set once the prompt has been shown, so later resumes of this instance do not show it again.
     */
    private boolean fingerprintOffered;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The pending credentials are non-null exactly while a login waits. Every listener callback
     * checks this, so events that arrive after the wait ended are ignored.
     */
    private String pendingEmail;
    private String pendingPassword;
    /**
     * Resets only on a successful login or with a new fragment instance.
     */
    private int failedAttempts;

    /**
     * Registered only while a login waits for its answer.
     */
    private final CloudEventAdapter loginListener = new CloudEventAdapter() {
        @Override
        public void userWelcomedToBackend(String email, String userId, boolean confirmed, final List siteIds, final List siteNames, final List siteOrderIds) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The check runs after the post on the main thread, so a welcome queued just
                    // before the wait ended does nothing. Remember-me is read now, so a change
                    // made during the wait counts.
                    if (pendingEmail != null && isAdded()) {
                        completeLogin(pendingEmail, pendingPassword, rememberMeBox.isChecked(), siteIds, siteNames, siteOrderIds);
                    }
                }
            });
        }

        @Override
        public void goodbye(final DisconnectReason reason) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (pendingEmail != null && isAdded()) {
                        // Only AccountLockedOut and InvalidLogin show something; any other reason
                        // only ends the wait.
                        loginRefused(reason);
                    }
                }
            });
        }

        @Override
        public void backendChannelStateChanged(ChannelState state, String reason) {
            // Other states are dropped on the calling thread before anything is posted; only
            // Unreachable ends the wait.
            if (state != ChannelState.Unreachable)
                return;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (pendingEmail != null && isAdded()) {
                        dismissProgressBar(true);
                        Toast.makeText(getActivity(), R.string.connection_timeout, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    };

    /**
     * The welcome is late: the tardy dialog takes over the wait.
     */
    private final Runnable tardyLogin = new Runnable() {
        @Override
        public void run() {
            // The credentials are copied first, because dismissProgressBar(true) clears the
            // pending fields.
            String email = pendingEmail;
            String password = pendingPassword;
            dismissProgressBar(true);
            // From here this form no longer listens; the tardy dialog's own listener reports the
            // outcome to the host activity.
            showDialog(TardyLoginDialogFragment.newInstance(email, password, rememberMeBox.isChecked()), "tag_tardy_login_dialog");
        }
    };

    private final BiometricPrompt.AuthenticationCallback biometricCallback = new BiometricPrompt.AuthenticationCallback() {
        @Override
        public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
            // Runs on the prompt's executor thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The fragment may have been detached by the time the posted runnable runs.
                    if (!isAdded())
                        return;
                    SharedPreferences prefs = GtoApplication.getSharedPreferences();
                    // A missing preference gives an empty string, which login then rejects with
                    // the invalid-login toast.
                    populateCredential(prefs.getString(GtoApplication.PREFS_KEY_LOGGED_IN_EMAIL, ""),
                            prefs.getString(GtoApplication.PREFS_KEY_LOGGED_IN_PASSWORD, ""));
                    login();
                }
            });
        }
    };

    public WelcomeFragment() {
    }

    public static WelcomeFragment newInstance() {
        return new WelcomeFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = (OnFragmentInteractionListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_welcome, container, false);

        emailField = (DropdownListView) view.findViewById(R.id.dlv_email);
        emailField.setHint(R.string.hint_email_address);
        emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailField.setData(GtoApplication.getLastUsedEmails());
        emailField.refresh();

        passwordField = (EditText) view.findViewById(R.id.txt_password);
        passwordField.setText(PasswordUtil.getLastUsedPassword());

        rememberMeBox = (CheckBox) view.findViewById(R.id.cb_remember_me);
        rememberMeBox.setChecked(GtoApplication.getRememberMe());

        biometricAuthManager = new BiometricAuthManager(this, getContext(), biometricCallback);
        fingerprintBox = (CheckBox) view.findViewById(R.id.cb_fingerprint);
        // While hidden, login saves the fingerprint setting as off, because it checks this
        // visibility.
        fingerprintBox.setVisibility(biometricAuthManager.canAuthenticate() ? View.VISIBLE : View.GONE);
        fingerprintBox.setChecked(GtoApplication.getFingerprint());

        progressBar = (ProgressBar) view.findViewById(R.id.pb_progress);

        loginButton = view.findViewById(R.id.btn_login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });

        view.findViewById(R.id.btn_sign_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onWelcomeFragmentInteraction(ACTION_SIGN_UP);
            }
        });

        view.findViewById(R.id.lbl_forgot_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the configured URL in whatever app handles ACTION_VIEW; startActivity
                // throws ActivityNotFoundException if no app does.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.getInstance().forgotPasswordUrl)));
            }
        });

        View developerOptions = view.findViewById(R.id.lbl_developer_options);
        developerOptions.setVisibility(GtoApplication.SHOW_DEVELOPER_OPTIONS ? View.VISIBLE : View.GONE);
        developerOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onWelcomeFragmentInteraction(ACTION_DEVELOPER_OPTIONS);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The fingerprint prompt is offered once, when it is enabled and a password is stored.
        if (!fingerprintOffered && GtoApplication.getFingerprint() && biometricAuthManager.canAuthenticate()
                && !TextUtils.isEmpty(GtoApplication.getSharedPreferences().getString(GtoApplication.PREFS_KEY_LOGGED_IN_PASSWORD, null))) {
            fingerprintOffered = true;
            biometricAuthManager.processFingerprint();
        }
    }

    @Override
    public void onDestroyView() {
        // Ends any pending wait while the views are torn down, so neither the timer nor the
        // channel listener works on a dead view.
        dismissProgressBar(true);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    private void login() {
        String email = emailField.getText().toString().trim();
        String password = passwordField.getText().toString();
        // The e-mail is trimmed but the password is used exactly as typed, spaces included.
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
            Toast.makeText(getActivity(), R.string.invalid_login, Toast.LENGTH_LONG).show();
            return;
        }

        // The fingerprint choice is saved on every attempt, before the outcome is known.
        GtoApplication.saveFingerprint(fingerprintBox.getVisibility() == View.VISIBLE && fingerprintBox.isChecked());
        pendingEmail = email;
        pendingPassword = password;
        progressBar.setVisibility(View.VISIBLE);
        setFormEnabled(false);
        // false: a goodbye during login is answered by this form, not by the default handler.
        AppChannelManager.getInstance().addListener(loginListener, false);
        // If nothing has ended the wait after 15 seconds, tardyLogin hands it to the dialog.
        handler.postDelayed(tardyLogin, TARDY_LOGIN_TIME);
        // The request goes out last, after the listener and timer are in place, so no answer can
        // arrive unobserved.
        ServiceRegistry.getCmpHandler().setLoggedInUser(email, password);
    }

    private void loginRefused(CloudListener.DisconnectReason reason) {
        dismissProgressBar(true);
        // A lockout shows LoginDialogFragment(2) at once and does not add to the failed count.
        if (reason == CloudListener.DisconnectReason.AccountLockedOut) {
            showDialog(LoginDialogFragment.newInstance(2), "tag_login_dialog");
        } else if (reason == CloudListener.DisconnectReason.InvalidLogin) {
            // For example, the third InvalidLogin makes the count 3, and 3 >= 3 shows the dialog.
            // A fourth does the same, since the count is not reset here.
            failedAttempts++;
            if (failedAttempts >= MAX_LOGIN_ATTEMPTS) {
                showDialog(LoginDialogFragment.newInstance(1), "tag_login_dialog");
            } else {
                Toast.makeText(getActivity(), R.string.invalid_login, Toast.LENGTH_LONG).show();
            }
        }
    }

    // A dialog due while the host is stopped would fail to commit; it is dropped instead.
    private void showDialog(DialogFragment dialog, String tag) {
        if (!isStateSaved())
            dialog.show(getParentFragmentManager(), tag);
    }

    private void setFormEnabled(boolean enabled) {
        // Only the e-mail text, the password and the login button are disabled; the checkboxes and
        // links stay usable during a wait.
        emailField.getEditText().setEnabled(enabled);
        passwordField.setEnabled(enabled);
        loginButton.setEnabled(enabled);
    }

    public boolean isProgressBarVisible() {
        // The progress bar is null before onCreateView, and this then reports false.
        return progressBar != null && progressBar.getVisibility() == View.VISIBLE;
    }

    /**
     * Hides the progress bar and enables the form again. With stopWaiting the pending login is no
     * longer waited for.
     */
    public void dismissProgressBar(boolean stopWaiting) {
        // With stopWaiting false, only the bar and the form change. The timer and listener stay
        // active, so a later welcome or goodbye still finishes the login.
        if (stopWaiting) {
            handler.removeCallbacks(tardyLogin);
            AppChannelManager.getInstance().removeListener(loginListener);
            pendingEmail = null;
            pendingPassword = null;
        }
        // The wait state above is cleared even before the view exists.
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
            setFormEnabled(true);
        }
    }

    public void populateCredential(String email, String password) {
        emailField.getEditText().setText(email);
        passwordField.setText(password);
    }

    /**
     * Stores the login, loads the welcomed site list and tells the host the user is logged in.
     */
    public void completeLogin(String userName, String password, boolean remember, List<String> siteIds, List<String> siteNames, List<Long> siteOrderIds) {
        // The wait is ended first, so neither the timer nor a second welcome can reach this method
        // again through the listener.
        dismissProgressBar(true);
        failedAttempts = 0;
        // The user id comes from the handler, because the welcome's own userId is not passed in.
        String userId = ServiceRegistry.getCmpHandler().getUserId();
        GtoApplication.saveRememberMe(remember);
        GtoApplication.saveEmailAndUserId(userName, password, userId);
        PasswordUtil.setLastUsedPassword(password);
        // The site list is stored before push registration starts and before the host is told.
        SiteManager.getInstance().updateDatabaseFromCMPWelcomeMessage(userId, siteIds, siteNames, siteOrderIds);
        GcmRegistration.start();
        // The host may already have detached; the login is still saved.
        if (listener != null) {
            listener.onWelcomeFragmentInteraction(ACTION_LOGGED_IN);
        }
    }
}
