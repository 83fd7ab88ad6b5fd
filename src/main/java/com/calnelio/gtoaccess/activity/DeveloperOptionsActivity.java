/*
 * Developer settings screen for picking a backend server, turning message logging on or off, and
 * emailing a log dump. The server list comes from AppConfig.getAll(), and the spinner position,
 * the saved server option and the index into getServerUrls() all follow that same array order.
 * Picking in the spinner only updates the URL label. The choice is saved only when the
 * enable-backend button is pressed, which disconnects the backend and restarts the app at
 * LaunchActivity or WelcomeActivity with SERVER_CHANGED set. The email body comes from
 * getLogcat(), which puts getDeviceInfo() ahead of the logcat dump.
 */
package com.calnelio.gtoaccess.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.calnelio.gtoaccess.application.GtoApplication;
import com.gtoaccess.entrematic.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import app.channel.ServiceRegistry;
import config.AppConfig;

public class DeveloperOptionsActivity extends FragmentActivity {
  private static final String TAG = DeveloperOptionsActivity.class.getSimpleName();
  /**
   * Intent extra flag that LaunchActivity.applyServerOption reads to apply the newly saved server
   * URL at startup.
   */
  public static final String SERVER_CHANGED = "server_changed";

  private TextView serverUrlLabel;
  private Spinner  serverSpinner;
  /**
   * Position in AppConfig.getAll() chosen on screen; it starts as the saved option and is written
   * back only by the enable-backend button.
   */
  private int serverIndex;

  /**
   * Public and static so LaunchActivity can turn a saved server index back into its URL; entry ix
   * is the url of the ix-th AppConfig, in the same order as getServerNames().
   */
  public static String[] getServerUrls() {
    AppConfig[] configs   = AppConfig.getAll();
    String[]    configUrls = new String[configs.length];
    for (int ix = 0; ix < configs.length; ix++) {
      configUrls[ix] = configs[ix].url;
    }
    return configUrls;
  }

  /**
   * Builds the header that goes before the log dump: app version, device name, OS release and
   * screen size in pixels, ending in a blank line to separate it from the log.
   */
  private String getDeviceInfo() {
    String  sysInfo;

    // app version from package info
    sysInfo = "Version: ";
    // If the package lookup fails, the error is logged and the text stays a bare "Version: " while
    // the remaining fields are still filled in.
    try {
      PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
      sysInfo += packageInfo.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      Log.e(TAG, "Package name not found: ", e);
    }

    // get screen dimension
    DisplayMetrics displayMetrics = new DisplayMetrics();
    WindowManager  windowManager  = getWindowManager();

    windowManager.getDefaultDisplay().getMetrics(displayMetrics);

    int    screenWidth    = displayMetrics.widthPixels;
    int    screenHeight   = displayMetrics.heightPixels;
    String androidVersion = Build.VERSION.RELEASE;

    sysInfo += "\nMobile device name: " + getDeviceName() +
               "\nAndroid OS: " + androidVersion +
               "\nScreen size (w x h): " + screenWidth +
               " x " + screenHeight + " px\n\n";
    return sysInfo;
  }

  /**
   * Returns "" for null or empty input and otherwise uppercases only the first character, e.g.
   * "acme x1" becomes "Acme x1"; a string that already starts in uppercase is returned unchanged.
   */
  private static String capitalize(String s) {
    if (s == null || s.length() == 0) {
      return "";
    }
    char first = s.charAt(0);
    if (Character.isUpperCase(first)) {
      return s;
    } else {
      return Character.toUpperCase(first) + s.substring(1);
    }
  }

  private static String getDeviceName() {
    String manufacturer = Build.MANUFACTURER;
    String model        = Build.MODEL;
    // The prefix test is case-sensitive: manufacturer "acme" with model "acme X1" gives "Acme X1",
    // while model "X1" goes through the else branch and also gives "Acme X1", so the maker is not
    // printed twice.
    if (model.startsWith(manufacturer)) {
      return capitalize(model);
    } else {
      return capitalize(manufacturer) + " " + model;
    }
  }

  /**
   * Display names for the spinner, in the same order as getServerUrls(), so a spinner position
   * doubles as a server index.
   */
  private String[] getServerNames() {
    AppConfig[] configs     = AppConfig.getAll();
    String[]    serverNames = new String[configs.length];
    for (int ix = 0; ix < configs.length; ix++) {
      serverNames[ix] = configs[ix].name;
    }
    return serverNames;
  }

	/**
	 * Returns the device info header followed by the current log buffer; on an IOException it logs
	 * the error and returns whatever was gathered before the failure, which is at least the
	 * header.
	 */
	private String getLogcat() {	
		StringBuilder builder = new StringBuilder();
		builder.append(getDeviceInfo()); // prepend device info to log
		String line = null;
	  Process process = null;
		BufferedReader reader = null;
		try {
      // "logcat -d" dumps the existing buffer and exits, so the read loop ends at end of stream
      // instead of following new output.
      process = Runtime.getRuntime().exec("logcat -d");			
			reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			while ((line = reader.readLine()) != null) {
        // Lines from the chatty tag at info level are left out of the report.
        if (!line.contains(" I chatty  : ")) {
          builder.append(line);
          builder.append("\n");
        }
			}
		} catch (IOException e) {
			Log.e(TAG, "Error of reading logcat");
		} finally {
			// The reader is closed and the process destroyed in every outcome; after a failed exec
			// both are still null and are skipped.
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					Log.e(TAG, "Error of closing logcat reader");
				}
			}
			if (process != null) {
				process.destroy();
			}
		}
		return builder.toString();
	}

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // If the activity is already finishing, no views or listeners are set up.
    if (isFinishing()) {
      return;
    }
    GtoApplication.GlobalActivity = this;
    // The banner opens at most once: only while the shared IS_BANNER_SHOWN flag is true and
    // APP_STATUS_PREF equals 2, after which the flag is cleared so later screens skip it.
    if (GtoApplication.IS_BANNER_SHOWN) {
      if (GtoApplication.APP_STATUS_PREF == 2) {
        GtoApplication.openBanner();
        GtoApplication.IS_BANNER_SHOWN = false;
      }
    }
    Log.d(TAG, "onCreate");
    setContentView(R.layout.activity_developer_options);
    serverIndex = GtoApplication.getServerOption();
    final boolean logMessages = GtoApplication.getLogMessages();
    ((TextView) findViewById(R.id.lbl_title)).setText(R.string.developer_options);
    ((TextView) findViewById(R.id.lbl_user_id)).setText(GtoApplication.getLoggedInUserId());
    ((TextView) findViewById(R.id.lbl_mobile_device_id)).setText(GtoApplication.getMobileDeviceId());
    serverUrlLabel = (TextView) findViewById(R.id.lbl_server_url);
    // The saved server option must be a valid index into getServerUrls(); an out-of-range value
    // would throw here.
    serverUrlLabel.setText(getString(R.string.backend_url, getServerUrls()[serverIndex]));
    serverSpinner = (Spinner) findViewById(R.id.sp_servers);
    ArrayAdapter adapter = new ArrayAdapter<>(this, R.layout.spinner_item,
        getServerNames());
    adapter.setDropDownViewResource(R.layout.spinner_item_sub_menu);
    serverSpinner.setAdapter(adapter);
    serverSpinner.setSelection(serverIndex);
    serverSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Log.d(TAG, "onItemSelected position = " + position);
        // Only the on-screen choice changes here; nothing is saved until the enable-backend button
        // is pressed.
        serverIndex = position;
        serverUrlLabel.setText(getString(R.string.backend_url, getServerUrls()[serverIndex]));
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {

      }
    });
    View btnEnableBackend = findViewById(R.id.btn_enable_backend);
    btnEnableBackend.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Order matters: the new index is saved before the restart so LaunchActivity reads it, the
        // current backend connection is dropped, and the push registration status is marked as not
        // registered.
        GtoApplication.saveServerOption(serverIndex);
        ServiceRegistry.getCmpHandler().disconnectBackend();
        Log.d(TAG, "onCreate: closeChannelToBackend");

        GtoApplication.saveGcmRegistrationStatus(false);

        // With remember-me on, the app restarts at LaunchActivity, which applies the new server
        // URL; otherwise it restarts at WelcomeActivity. NEW_TASK plus CLEAR_TASK remove the
        // existing activities from the task, this one included.
        if (GtoApplication.getRememberMe()) {
          Intent launchIntent = new Intent(DeveloperOptionsActivity.this, LaunchActivity.class);
          launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
          launchIntent.putExtra(SERVER_CHANGED, true);
          DeveloperOptionsActivity.this.startActivity(launchIntent);
          DeveloperOptionsActivity.this.finish();
        } else {
          Intent loginIntent = new Intent(DeveloperOptionsActivity.this, WelcomeActivity.class);
          loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
          loginIntent.putExtra(SERVER_CHANGED, true);
          DeveloperOptionsActivity.this.startActivity(loginIntent);
          DeveloperOptionsActivity.this.finish();
        }
      }
    });

    CheckBox chkLogMessages = (CheckBox) findViewById(R.id.cb_log_messages);
    chkLogMessages.setChecked(logMessages);
    chkLogMessages.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Log.d(TAG, "isChecked = " + isChecked);
        // The logging preference is saved at once on each toggle, unlike the server choice.
        GtoApplication.saveLogMessages(isChecked);
      }
    });

    final View button = findViewById(R.id.btn_send_log);
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        String emailAddress = AppConfig.getCurrent().supportEmail;
        // send email with log information
        Intent mMailIntent = new Intent(Intent.ACTION_SEND);
        // message/rfc822 limits the chooser to email apps; the full log text is collected
        // synchronously when the button is pressed.
        mMailIntent.setType("message/rfc822");
        mMailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {emailAddress});
        mMailIntent.putExtra(Intent.EXTRA_SUBJECT, "GTO Access Logcat");
        mMailIntent.putExtra(Intent.EXTRA_TEXT, getLogcat());
        try {
          // If no app can handle the send, a toast is shown instead of letting the exception
          // escape.
          startActivity(Intent.createChooser(mMailIntent, "Send mail"));
        } catch (ActivityNotFoundException ex) {
          Toast.makeText(DeveloperOptionsActivity.this, "There are no email clients installed.", Toast.LENGTH_LONG).show();
        }
      }
    });

    findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onBackPressed();
      }
    });
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    Log.d(TAG, "onDestroy");
  }

}
