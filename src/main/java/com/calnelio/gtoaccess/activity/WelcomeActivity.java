/*
 * Runs the sign-in and sign-up entry screen. A welcome fragment is the base, and the terms,
 * create-account and confirm-email fragments are pushed on the back stack in that order, so some
 * back presses pop several entries at once. After a confirmed sign-up the activity relaunches
 * itself and prefills the new credentials from static fields. A successful login routes to
 * first-time setup, a favourite device or navigation, then finishes. Each time the window
 * attaches, a background task fetches the app status, stores it and may show a status dialog.
 */
package com.calnelio.gtoaccess.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.dialog.TardyLoginDialogFragment;
import com.calnelio.gtoaccess.fragment.WelcomeFragment;
import com.calnelio.gtoaccess.manager.DeviceManager;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.calnelio.gtoaccess.model.HomeDeviceLocalData;
import com.gtoaccess.entrematic.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import account.ConfirmEmailFragment;
import account.CreateAccountFragment;
import account.TermsConditionsFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeActivity extends FragmentActivity
        implements WelcomeFragment.OnFragmentInteractionListener,
        CreateAccountFragment.CreateAccountFragmentListener, TermsConditionsFragment.TermsConditionsFragmentListener,  ConfirmEmailFragment.ConfirmEmailFragmentListener, TardyLoginDialogFragment.OnFragmentInteractionListener
{
    /**
     * Extra carrying why the user was sent back here; onResume maps each reason to at most one
     * toast.
     */
    public static final String RETURN_TO_WELCOME_REASON_EXTRA        = "ReturnToWelcome";
    public static final String RETURN_TO_WELCOME_REASON_LOGIN_CHANGED        = "LoginChanged";
    public static final String RETURN_TO_WELCOME_REASON_INVALID_LOGIN        = "InvalidLogin";
    public static final String RETURN_TO_WELCOME_REASON_PASSWORD_CHANGED        = "PasswordChanged";
    public static final String RETURN_TO_WELCOME_REASON_ACCOUNT_LOCKED_OUT        = "AccountLockedOut";
    public static final String RETURN_TO_WELCOME_REASON_CLIENT_LOGOUT        = "ClientLogout";

    public static TextView textView;

    /**
     * Kept non-null because onResume switches on it, and a switch on a null String throws
     * NullPointerException.
     */
    private String returnReason = "";
    /**
     * Static so the values outlive this instance and reach the one started by
     * onConfirmEmailFragmentInteraction. onResume clears only the password after prefilling.
     */
    private static String savedUsername = "";
    private static String savedPassword = "";

    /**
     * Held from the create-account step until the email is confirmed.
     */
    private String pendingUsername;
    private String pendingPassword;

    @Override
    public void onBackPressed()
    {
        // While a login is in progress, back only hides the welcome fragment's progress bar and
        // keeps the screen.
        WelcomeFragment fragment = (WelcomeFragment) getSupportFragmentManager().findFragmentByTag("tag_welcome_fragment");
        if (fragment != null)
        {
            if (fragment.isVisible() && fragment.isProgressBarVisible())
            {
                fragment.dismissProgressBar(true);
                return;
            }
        }

        // Create account sits above terms on the back stack, so two pops skip the terms page and
        // return straight to welcome.
        Fragment cAccountFragment = (CreateAccountFragment) getSupportFragmentManager().findFragmentByTag("tag_create_account");
        if (cAccountFragment != null && cAccountFragment.isVisible())
        {
            super.onBackPressed();
            super.onBackPressed();
            return;
        }

        // Confirm email is the third pushed entry (terms, create account, confirm email), so three
        // pops lead back to welcome.
        Fragment emailConfirmationFragment = (ConfirmEmailFragment) getSupportFragmentManager().findFragmentByTag("tag_confirm_email");
        if (emailConfirmationFragment != null && emailConfirmationFragment.isVisible())
        {
            super.onBackPressed();
            super.onBackPressed();
            super.onBackPressed();
            return;
        }

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_welcome);
        if(getIntent() != null) {
            if (getIntent().getBooleanExtra("server_changed", false)) {
                // The server_changed extra makes this screen reapply the backend connection info.
                // It uses the URL at index getServerOption() in
                // DeveloperOptionsActivity.getServerUrls().
                GtoApplication.setBackendConnectionInfoAndDeviceId(DeveloperOptionsActivity.getServerUrls()[GtoApplication.getServerOption()]);
            }
        }

        if(getIntent() != null) {
            returnReason = getIntent().getStringExtra(RETURN_TO_WELCOME_REASON_EXTRA);
            if (returnReason == null) {
                returnReason = "";
            }
        }
        // Only on first creation; a recreated activity gets its fragments back from the fragment
        // manager, and replacing again would rebuild the welcome fragment.
        if (savedInstanceState == null)
        {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.rl_fragment_container, WelcomeFragment.newInstance(), "tag_welcome_fragment");
            transaction.commit();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        int switchVar = 0;

        // Example: InvalidLogin maps to 1 and shows the invalid_login toast. LoginChanged and
        // PasswordChanged show the same text, AccountLockedOut shows account_locked, and
        // ClientLogout or any unknown reason shows nothing.
        switch(returnReason){
            case RETURN_TO_WELCOME_REASON_LOGIN_CHANGED:
                switchVar = 0;
                break;
            case RETURN_TO_WELCOME_REASON_INVALID_LOGIN:
                switchVar = 1;
                break;
            case RETURN_TO_WELCOME_REASON_PASSWORD_CHANGED:
                switchVar = 2;
                break;
            case RETURN_TO_WELCOME_REASON_ACCOUNT_LOCKED_OUT:
                switchVar = 3;
                break;
            case RETURN_TO_WELCOME_REASON_CLIENT_LOGOUT:
                switchVar = 5;
                break;
            default:
                switchVar = -1;
                break;
        }

        // Every branch clears returnReason, so a toast appears only on the first resume after the
        // intent, not when the user later comes back from another screen.
        switch(switchVar){
            case 0:
                returnReason="";
                Toast.makeText(this, getString(R.string.invalid_login), Toast.LENGTH_LONG).show();
                break;
            case 1:
                returnReason="";
                Toast.makeText(this, getString(R.string.invalid_login), Toast.LENGTH_LONG).show();
                break;
            case 2:
                returnReason="";
                Toast.makeText(this, getString(R.string.invalid_login), Toast.LENGTH_LONG).show();
                break;
            case 3:
                returnReason="";
                Toast.makeText(this, getString(R.string.account_locked), Toast.LENGTH_LONG).show();
                break;
            case 5:
                returnReason="";
                break;
            default:
                returnReason="";
                break;

        }

        // Both fields are set only by onConfirmEmailFragmentInteraction, so prefill happens only
        // on the screen relaunched after sign-up.
        if (!TextUtils.isEmpty(savedPassword) && !TextUtils.isEmpty(savedUsername)) {
            WelcomeFragment fragment = (WelcomeFragment) getSupportFragmentManager().findFragmentByTag("tag_welcome_fragment");
            fragment.populateCredential(savedUsername, savedPassword);
        }

        // Clearing only the password makes the prefill one-shot, since the check above needs both
        // values non-empty; the username stays in the static field.
        savedPassword = "";
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onTermsConditionsFragmentInteraction(int action, String email)
    {
        // Action 0 from terms goes back, which pops to welcome; action 1 pushes the create-account
        // form with the email taken from terms.
        if (action == 0)
        {
            onBackPressed();
        }
        else if (action == 1)
        {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            Fragment fragment = CreateAccountFragment.newInstance(email);
            fragment.setRetainInstance(true);
            transaction.replace(R.id.rl_fragment_container, fragment, "tag_create_account");
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    @Override
    public void onWelcomeFragmentInteraction(int action)
    {
        // Action 0 marks the user logged in and tags analytics with the user ID before routing.
        if(action == 0){
            GtoApplication.setIsLoggedIn(true);
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
            firebaseAnalytics.setUserProperty("userId", GtoApplication.getLoggedInUserId());

            // The first-time-setup flag wins over favourites: when it is set, the favourite lookup
            // below is skipped.
            if(GtoApplication.getFteCreateSite()) {
                // redirect to @FteActivity
                Intent intent = new Intent(WelcomeActivity.this, FteActivity.class);
                startActivity(intent);
            } else {
                // redirect to the @DeviceViewActivity if favorite exists else redirect to @NavigationActivity
                // Retrieve first Site
                String firstSiteId = SiteManager.getInstance().getFirstSiteWithFavoritedDevices(null);
                String firstDeviceId = null;
                if (firstSiteId != null) {
                    List<HomeDeviceLocalData> homeDeviceLocalDataList = DeviceManager.getInstance().getFavoriteHomeDevice(firstSiteId);
                    if (homeDeviceLocalDataList.size() > 0) {
                        firstDeviceId = homeDeviceLocalDataList.get(0).getGuid();
                    }
                }

                if (!TextUtils.isEmpty(firstSiteId) && !TextUtils.isEmpty(firstDeviceId)) {
                    Intent intent = new Intent(WelcomeActivity.this, DeviceViewActivity.class);
                    intent.putExtra("site_id", firstSiteId);
                    intent.putExtra("device_id", firstDeviceId);
                    intent.putExtra("landing_page", true);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(WelcomeActivity.this, NavigationActivity.class);
                    startActivity(intent);
                }
            }

            // Finishing removes the welcome screen, so back from the destination does not return
            // to login.
            finish();

        } else if (action == 1)
        {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            Fragment fragment =  TermsConditionsFragment.newInstance();
            fragment.setRetainInstance(true);
            transaction.replace(R.id.rl_fragment_container, fragment, "tag_terms_conditions");
            transaction.addToBackStack(null);
            transaction.commit();
        } else if (action == 2) {
            // Developer options open on top without finishing, so back returns here.
            Intent intent = new Intent(WelcomeActivity.this, DeveloperOptionsActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onCreateAccountFragmentInteraction(int action, String userName, String password)
    {
        if (action == 0)
        {
            onBackPressed();
        }
        else if (action == 1)
        {
            // Stored until onConfirmEmailFragmentInteraction copies them into the static fields.
            pendingUsername = userName;
            pendingPassword = password;
            // show confirm email fragment
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            Fragment fragment = ConfirmEmailFragment.newInstance();
            fragment.setRetainInstance(true);
            transaction.replace(R.id.rl_fragment_container, fragment, "tag_confirm_email");
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    @Override
    public void onConfirmEmailFragmentInteraction()
    {
        getSupportFragmentManager();
        // keep the new credentials so the restarted welcome screen can prefill them
        savedUsername = pendingUsername;
        savedPassword = pendingPassword;

        // FLAG_ACTIVITY_CLEAR_TOP with this same class clears activities above an existing welcome
        // screen in the task and starts a welcome screen whose onResume prefills savedUsername and
        // savedPassword.
        Intent intent = new Intent(WelcomeActivity.this, WelcomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void onTardyLoginDialogFragmentInteraction(boolean loginSuccess, String userName, String password, boolean remember, List<String> deviceIds, List<String> deviceNames, List<Long> completedItems)
    {
        // Failed tardy logins are ignored. On success the welcome fragment completes the login
        // with the dialog's credentials and device lists, if it is still found under its tag.
        if (loginSuccess)
        {
            WelcomeFragment fragment = (WelcomeFragment) getSupportFragmentManager().findFragmentByTag("tag_welcome_fragment");
            if (fragment != null)
            {
                fragment.completeLogin(userName, password, remember, deviceIds, deviceNames, completedItems);
            }
        }
    }
    /**
     * Posts a JSON body to the status URL in params[0] off the main thread. Back on the main
     * thread it stores the returned message and status and may show CustomExpiryDialogClass2.
     */
    public class GoToBannerExpiry extends AsyncTask<String , String , String >{
        /**
         * Activity the dialog is built on; it also supplies the app_name string used in the
         * message.
         */
        Activity activity;
        public GoToBannerExpiry (Activity a){
            this.activity = a;
        }

        @Override
        protected String doInBackground(String... params) {

            try {
                URL url = new URL(params[0]);
                HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url.openConnection();
                httpsURLConnection.setRequestProperty("Content-Type", "application/json");
                httpsURLConnection.setRequestMethod("POST");
                httpsURLConnection.setDoOutput(true);
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("reqBodyData", "29-11-2023");

                OutputStreamWriter out = new OutputStreamWriter(httpsURLConnection.getOutputStream());
                out.write(jsonParam.toString());
                out.close();
                httpsURLConnection.connect();

                //Get Response Code
                if(httpsURLConnection.getResponseCode() == HttpsURLConnection.HTTP_OK){
                    //read data
                    BufferedInputStream bis = new BufferedInputStream(httpsURLConnection.getInputStream());
                    InputStreamReader isr = new InputStreamReader(bis);
                    BufferedReader br = new BufferedReader(isr);
                    StringBuilder result = new StringBuilder();
                    String line ="";
                    // readLine drops line breaks, so a multi-line body is joined into one string
                    // before JSON parsing.
                    while((line=br.readLine())!=null){
                        result.append(line);
                    }
                    return result.toString();
                } else {
                    // Non-200 responses and any exception both yield null, which onPostExecute
                    // treats as no response.
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // no response was received
            if (s == null) {
                return;
            }

            JSONObject jsonObject = null;
            // getString and getInt run before anything is stored. A body missing message or
            // appStatus therefore throws JSONException and leaves the stored banner unchanged.
            try {
                jsonObject = new JSONObject(s);
                String message = jsonObject.getString("message");
                int appStatus = jsonObject.getInt("appStatus");
                String kc = activity.getString(R.string.app_name);
                // Both capitalisations of the placeholder are replaced with the app name.
                message = message.replace("[App Name]", kc);
                message = message.replace("[App name]", kc);
                // Newlines become <br/> because the dialog renders the message with Html.fromHtml,
                // which treats plain newlines as whitespace.
                message = message.replace("\n", "<br/>");
                // Kept for the banner that the other screens show through GtoApplication.openBanner.
                GtoApplication.getSharedPreferences().edit().putString(GtoApplication.PREFS_BANNER_MESSAGE, message).putInt(GtoApplication.APP_STATUS, appStatus).apply();
                // Static copy read by other screens; SetupNotificationsActivity opens the banner
                // only when it equals 2.
                GtoApplication.APP_STATUS_PREF = appStatus;
                if(this.activity==null){
                    return;
                }
                Dialog cDialog;
                // Status 3 labels the left button Quit; every other status labels it Dismiss.
                if (appStatus == 3) {
                    cDialog = new CustomExpiryDialogClass2(this.activity, message, "Quit", "OK", appStatus);
                } else {
                    cDialog = new CustomExpiryDialogClass2(this.activity, message, "Dismiss", "OK", appStatus);
                }
                // Only statuses 1 to 3 produce a dialog, so e.g. status 0 is stored but nothing is
                // shown. A finishing activity is skipped so no dialog window is attached to it.
                if (this.activity != null && (appStatus <= 3 && appStatus >= 1)) {
                    if (this.activity != null && !this.activity.isFinishing()) {
                        // Touches outside cannot close the dialog, so one of its two buttons must
                        // be used.
                        cDialog.setCanceledOnTouchOutside(false);
                        if (!cDialog.isShowing())
                            cDialog.show();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                System.out.println(e);
            }
        }
    }
    @Override
    public void onAttachedToWindow() {

        try {
            // Runs every time the window attaches; GtoApplication.APP_STATUS_API supplies the URL
            // read as params[0].
            new GoToBannerExpiry(this).execute(GtoApplication.APP_STATUS_API);//Call Async task here
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inner, non-static class, so startActivityForResult in onClick resolves to the enclosing
     * WelcomeActivity, since Dialog has no such method.
     */
    public class CustomExpiryDialogClass2 extends Dialog implements
            View.OnClickListener {

        public Activity c;
        public Dialog d;
        public Button btn_dismiss, btn_ok;
        public String message, dismiss, ok;
        public TextView tv;
        public int appStatus;
        public ImageView app_icon;
        /**
         * Only stores the values; the views are built in onCreate when the dialog is first shown.
         */
        public CustomExpiryDialogClass2(Activity a, String message, String dismiss, String ok, int appStatus) {
            super(a);
            this.c = a;
            this.message = message;
            this.dismiss = dismiss;
            this.ok = ok;
            this.appStatus = appStatus;
        }
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_ok:
                    // For statuses 1 to 3, OK opens the store page through a chooser, clears
                    // GtoApplication.cDialog and closes the dialog.
                    if (appStatus == 3) {
                        //visit play.google.com
                        Uri uri= Uri.parse("https://play.google.com/store/apps/details?id=com.niceforyou.nicego");
                        Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                        Intent chooser= Intent.createChooser(intent,"Open with");
                        startActivityForResult(chooser,0);
                        GtoApplication.cDialog = null;
                        dismiss();
                    } else if(appStatus==2) {
                        Uri uri= Uri.parse("https://play.google.com/store/apps/details?id=com.niceforyou.nicego");
                        Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                        Intent chooser= Intent.createChooser(intent,"Open with");
                        startActivityForResult(chooser,0);
                        GtoApplication.cDialog = null;
                        dismiss();
                    } else if(appStatus==1){
                        Uri uri= Uri.parse("https://play.google.com/store/apps/details?id=com.niceforyou.nicego");
                        Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                        Intent chooser= Intent.createChooser(intent,"Open with");
                        startActivityForResult(chooser,0);
                        GtoApplication.cDialog = null;
                        dismiss();
                    }
                    break;
                case R.id.btn_dismiss:
                    // Status 3 passes Exit to handleExpiryAction and kills the process. Statuses 1
                    // and 2 pass Dismiss, clear GtoApplication.cDialog and close the dialog. Any
                    // other status leaves the button without effect.
                    if (appStatus == 3) {
                        handleExpiryAction("Exit");
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(1);//kill the app process here
                    } else if (appStatus == 2) {
                        handleExpiryAction("Dismiss");
                        GtoApplication.cDialog = null;
                        dismiss(); //hide dialog
                    }  else if (appStatus == 1) {
                        handleExpiryAction("Dismiss");
                        GtoApplication.cDialog = null;
                        dismiss(); //hide dialog
                    }
                    break;
            }
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Must come before setContentView, because Android rejects window features requested
            // after content is set.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.banner_version);
            tv=findViewById(R.id.versionupgrade_link);
            Spanned text;
            // Renders the HTML built in onPostExecute, with its <br/> breaks and any links;
            // LinkMovementMethod makes those links tappable.
            text = Html.fromHtml(message);
            tv.setText(text);
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            btn_dismiss = findViewById(R.id.btn_dismiss);
            btn_dismiss.setText(dismiss);
            btn_ok = findViewById(R.id.btn_ok);
            btn_ok.setText(ok);
            btn_dismiss.setOnClickListener(this);
            btn_ok.setOnClickListener(this);
            app_icon = findViewById(R.id.app_icon);
            app_icon.setImageResource(R.drawable.entrematic_icon);

        }
    }

    // the user's choice in the expiry dialog is currently not recorded
    private void handleExpiryAction(String actionTaken) {
    }
}
