/*
 * Startup screen that either logs in with stored credentials or moves on to the welcome page, then
 * routes to release notes, a favorite device or the navigation screen. onResume registers
 * channelListener and schedules either loginRetryRunnable or welcomeRunnable on handler; onPause
 * unregisters the listener and cancels both, so each resume starts over. Backend callbacks decide
 * the outcome: a welcome cancels the retries and goes to the landing page, a closed or rejected
 * channel logs out and goes to welcome, and an unreachable backend shows an error. When opened
 * with SERVER_CHANGED, the saved server URL is applied first.
 */
package com.calnelio.gtoaccess.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.manager.AppChannelManager;
import com.calnelio.gtoaccess.manager.DeviceManager;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.calnelio.gtoaccess.model.HomeDeviceLocalData;
import com.calnelio.gtoaccess.notification.GcmRegistration;
import com.gtoaccess.entrematic.R;

import java.util.List;

import app.channel.CloudEventAdapter;
import app.channel.CloudListener;

public class LaunchActivity extends FragmentActivity {

  private final static String TAG = "LaunchActivity";
  /**
   * Counts login attempts; 1 is the attempt made in onResume, and the retry runnable gives up
   * after attempt 3.
   */
  private int loginAttempt = 1;

  
  /**
   * Acts only when started with SERVER_CHANGED; the saved option must be a valid index into
   * getServerUrls().
   */
  private void applyServerOption() {
    if (getIntent() != null && getIntent().getBooleanExtra(DeveloperOptionsActivity.SERVER_CHANGED, false)) {
      int serverIndex = GtoApplication.getServerOption();
      String url = DeveloperOptionsActivity.getServerUrls()[serverIndex];
      GtoApplication.setBackendConnectionInfoAndDeviceId(url);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.d(TAG, "onCreate");
    setContentView(R.layout.activity_launch);
    applyServerOption();
  }

  @Override
  protected void onDestroy() {
    Log.d(TAG, "onDestroy");
    // Removes any pending retry so it cannot fire after the activity is destroyed.
    handler.removeCallbacks(loginRetryRunnable);
    super.onDestroy();
  }

  @Override
  protected void onPause() {
    Log.d(TAG, "onPause");
    AppChannelManager.getInstance().removeListener(channelListener);
    handler.removeCallbacks(loginRetryRunnable);
    handler.removeCallbacks(welcomeRunnable);
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    Log.d(TAG, "onResume");
    AppChannelManager.getInstance().addListener(channelListener, false);
    // Both conditions must hold, skipLoginScreen and loginWithKnownCredentials returning true;
    // otherwise the welcome page follows after one second.
    if (GtoApplication.skipLoginScreen() && GtoApplication.loginWithKnownCredentials()) {
      Log.d(TAG, "Log in from background...");
      loginAttempt = 1;
      Log.d(TAG, "Log in attempt: " + loginAttempt);
      Log.d(TAG, "Log in email: " + GtoApplication.getLoggedInEmail());
      handler.postDelayed(loginRetryRunnable, LOGIN_WAITING_TIME);
    } else {
      Log.d(TAG, "Go to Welcome page");
      handler.postDelayed(welcomeRunnable, WELCOME_WAITING_TIME);
    }
  }

  /**
   * Marks the user logged in, then picks the destination. Release notes win when
   * compareVerisonNumbers is true. Otherwise DeviceViewActivity opens for the first favorite
   * device of the first site that has favorites, or NavigationActivity opens when there is no such
   * site or device. The activity finishes in every case.
   */
  private void gotoLandingPage() {
    GtoApplication.setIsLoggedIn(true);
    SiteManager sm = SiteManager.getInstance();
    String siteId = sm.getFirstSiteWithFavoritedDevices(null);
    String deviceId = null;
    if (siteId != null) {
      DeviceManager dm = DeviceManager.getInstance();
      List<HomeDeviceLocalData> favoriteDevices = dm.getFavoriteHomeDevice(siteId);
      if (favoriteDevices.size() > 0) {
        HomeDeviceLocalData device = favoriteDevices.get(0);
        deviceId = device.getGuid();
      }
    }

    if (GtoApplication.compareVerisonNumbers()){
      Intent releaseIntent = new Intent(this, ReleaseNotesActivity.class);
      this.startActivity(releaseIntent);
    } else {
      if (TextUtils.isEmpty(siteId) || TextUtils.isEmpty(deviceId)) {
        Intent navigateIntent = new Intent(this, NavigationActivity.class);
        navigateIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Log.d(TAG, "gotoLandingPage: start NavigationActivity");
        this.startActivity(navigateIntent);
      } else {
        Intent deviceIntent = new Intent(this, DeviceViewActivity.class);
        deviceIntent.putExtra("site_id", siteId);
        deviceIntent.putExtra("device_id", deviceId);
        deviceIntent.putExtra("landing_page", true);
        Log.d(TAG, "gotoLandingPage: start DeviceViewActivity");
        this.startActivity(deviceIntent);
      }
    }
    this.finish();
  }

  private void gotoWelcomePage() {
    Log.d(TAG, "gotoWelcomePage: start WelcomeActivity");
    if (GtoApplication.compareVerisonNumbers()){
      Intent releaseIntent = new Intent(this, ReleaseNotesActivity.class);
      LaunchActivity.this.startActivity(releaseIntent);
    } else {
      Intent intent = new Intent(LaunchActivity.this, WelcomeActivity.class);
      LaunchActivity.this.startActivity(intent);
    }
    LaunchActivity.this.finish();
  }

  private static final long ONE_SECOND = 1000L;
  /**
   * Timing: welcome after 1 s; the first retry check after 15 s, and later checks after 15 s * 2 *
   * (attempt - 1).
   */
  private static final long LOGIN_WAITING_TIME = 15 * ONE_SECOND;
  private static final long WELCOME_WAITING_TIME = 1 * ONE_SECOND;

  private Handler handler = new Handler();

  /**
   * Worked timing: attempt 1 at resume, attempt 2 at 15 s, attempt 3 at 45 s after a 30 s wait,
   * then at 105 s, after a 60 s wait, the count reaches 4 and the screen switches to welcome.
   * Because && short-circuits, loginWithKnownCredentials is not called once the count passes 3; a
   * false return also ends the retries.
   */
  private Runnable loginRetryRunnable = new Runnable() {
    @Override
    public void run() {
      loginAttempt++;
      if (loginAttempt <= 3 && GtoApplication.loginWithKnownCredentials()) {
        long waitingTime = LOGIN_WAITING_TIME * 2 * (loginAttempt - 1);
        Log.d(TAG, "Log in attempt: " + loginAttempt);
        handler.postDelayed(loginRetryRunnable, waitingTime);
      } else { // Too many failed attempts: go to Welcome Page
        Log.d(TAG, "Unable to login: go to Welcome page");
        gotoWelcomePage();
      }
    }
  };

  private Runnable welcomeRunnable = new Runnable() {
    @Override
    public void run() {
      gotoWelcomePage();
    }
  };

  /**
   * Backend events for the login, registered only between onResume and onPause. Each handler first
   * cancels the retry timer so that a late retry cannot fire after an outcome.
   */
  private CloudEventAdapter channelListener = new CloudEventAdapter() {
    @Override
    public void userWelcomedToBackend(String s, String userId, boolean isOwner, List deliveryLog, List onlineDeviceGuids, List offlineDeviceGuids) {
      handler.removeCallbacks(loginRetryRunnable);

      if (isFinishing()) {
        Log.d(TAG, "The activity is not there any more");
        return;
      }

      // Compared ignoring case; a null stored user id counts as a change.
      final boolean userChanged = !userId.equalsIgnoreCase(GtoApplication.getLoggedInUserId());
      // With the fingerprint setting on, the welcome page is shown instead of the landing page and
      // push registration is not started here.
      if (GtoApplication.getFingerprint()) {
        gotoWelcomePage();
        return;
      }
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // Push registration starts on the UI thread before either destination is opened.
          GcmRegistration.start();
          if (userChanged) {
            Log.d(TAG, "-- User changed: this should not happen. Go to Welcome page");
            gotoWelcomePage();
          } else{
            Log.d(TAG, "-- Same user --");
            gotoLandingPage();
          }
        }
      });
    }

    // A GOODBYE refuses the login and closes the channel unseen: it is taken as Rejected.
    @Override
    public void goodbye(CloudListener.DisconnectReason reason) {
      backendChannelStateChanged(CloudListener.ChannelState.Rejected, reason.name());
    }

    @Override
    public void backendChannelStateChanged(CloudListener.ChannelState state, String reason) {
      handler.removeCallbacks(loginRetryRunnable);

      if (isFinishing()) {
        Log.d(TAG, "The activity is not there any more");
        return;
      }

      switch (state) {
        case Open:
          // An open channel alone is not success; the retries are already cancelled and the screen
          // waits for userWelcomedToBackend.
          Log.d(TAG, "backendChannelStateChanged reports back channel is now Open. Waiting for welcome.");
          break;
        case Closed:
        case Rejected:
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              GtoApplication.logout();
              gotoWelcomePage();
            }
          });
          break;

        // Unreachable only shows the error text and the warning icon; the retries are already
        // cancelled, so the screen stays until it is paused and resumed.
        case Unreachable:
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              TextView error = (TextView) findViewById(R.id.tv_error);
              error.setText(R.string.connection_timeout);
              findViewById(R.id.iv_warning).setVisibility(View.VISIBLE);
            }
          });
          break;
      }
    }
  };
}
