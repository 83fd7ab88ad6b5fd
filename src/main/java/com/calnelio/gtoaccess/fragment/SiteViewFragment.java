/*
 * Shows one of the user's sites: a grid of device cells, a device list with swipe actions,
 * shortcut buttons that operate every door, gate or light at once, and the site's home image.
 * onCreate resolves the Site from SiteManager by position. onCreateView wires the views and
 * buttons. onResume re-reads the site, rebuilds the cells, restarts pending operation timers and
 * registers the site, device-state and channel listeners plus two local broadcast receivers, and
 * onPause removes them all again. Listener callbacks are filtered to this site and posted to the
 * UI thread before they touch views. Operating a device marks its cell in action and posts a 20 s
 * state re-request and a 40 s operation timeout on the cell view.
 */
package com.calnelio.gtoaccess.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.calnelio.gtoaccess.activity.AddDeviceActivity;
import com.calnelio.gtoaccess.activity.DeviceViewActivity;
import com.calnelio.gtoaccess.activity.NavigationActivity;
import com.calnelio.gtoaccess.activity.SiteMenuActivity;
import com.calnelio.gtoaccess.adapter.DeviceListAdapter;
import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.dialog.NoPermissionToOperateDeviceFragment;
import com.calnelio.gtoaccess.dialog.SiteNameDialogFragment;
import com.calnelio.gtoaccess.dialog.UlLockoutDialogFragment;
import com.calnelio.gtoaccess.manager.AccessControlManager;
import com.calnelio.gtoaccess.manager.AppChannelManager;
import com.calnelio.gtoaccess.manager.DeviceManager;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.calnelio.gtoaccess.manager.UserManager;
import com.calnelio.gtoaccess.model.Site;
import com.calnelio.gtoaccess.util.DatabaseUtil;
import com.calnelio.gtoaccess.util.FavoriteUtil;
import com.calnelio.gtoaccess.util.FirebaseHelper;
import com.calnelio.gtoaccess.util.ImageAssets;
import com.calnelio.gtoaccess.util.NetworkUtil;
import com.calnelio.gtoaccess.util.UiUtil;
import com.calnelio.gtoaccess.view.CellData;
import com.calnelio.gtoaccess.view.CellView;
import com.calnelio.gtoaccess.view.SiteViewGroup;
import com.calnelio.gtoaccess.view.SwipeDismissListViewTouchListener;
import com.gtoaccess.entrematic.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.model.Device;
import app.model.Image;
import app.model.SiteConfiguration;
import app.model.UserProfile;

import device.gate.GarageDoorDevice;
import device.gate.LightDevice;

import app.channel.AbstractDeviceStateListener;
import app.channel.AcpHandler;
import app.channel.CloudEventAdapter;
import app.channel.CloudListener;
import app.channel.ServiceRegistry;
import app.channel.SiteListener;
import app.channel.SiteManagementProtocol;

/**
 * Acts as the tap target for cell views, the callback for favorite changes and UL lockout events,
 * and the listener for the site-name dialog, so all of those route back into this fragment's
 * methods.
 */
public class SiteViewFragment extends BaseLoggedInFragment implements CellView.OnTapListener, FavoriteUtil.OnSiteSetFavoriteListener, CellData.UlLockoutListener,
        SiteNameDialogFragment.OnFragmentInteractionListener {

    /**
     * Log tag used by the static image task, which cannot read the per-instance logTag.
     */
    private static final String TAG = "SiteViewFragment";

    /**
     * Argument keys read in onCreate; SITE_POSITION selects the site from SiteManager and
     * RETAIN_DATA allows scroll restore from SiteManager.
     */
    public static final String SITE_POSITION = "site_position";
    public static final String RETAIN_DATA = "retain_data";
    /**
     * Extras carried by the END_GROUP_EDIT broadcast: the button code that ended group edit and
     * the site it applies to.
     */
    public static final String EXTRA_BUTTON_PRESSED = "button_pressed";
    public static final String EXTRA_SITE_ID = "site_id";
    /**
     * BUTTON_GROUP_EDIT is sent to the host listener when edit mode starts; BUTTON_CANCEL and
     * BUTTON_SAVE are the codes siteChangeReceiver acts on.
     */
    public static final int BUTTON_GROUP_EDIT = 1;
    public static final int BUTTON_CANCEL = 2;
    public static final int BUTTON_SAVE = 3;
    public static final int BUTTON_EDIT_SITE_NAME = 4;
    /**
     * Local broadcast actions; onResume registers a receiver for each and onPause unregisters
     * them.
     */
    public static final String END_GROUP_EDIT = "end_group_edit";
    public static final String BACK_BUTTON_PRESSED = "back_button_pressed";

    /**
     * Re-fetched from SiteManager by sitePosition in onCreate, onCreateView and onResume, so it
     * always reflects the manager's current object for that position.
     */
    public Site mSite;

    /**
     * Rebuilt by updateLogTag once the site is known, in the form ClassName[siteId][position].
     */
    private String logTag = SiteViewFragment.class.getSimpleName();
    private int sitePosition;
    private boolean retainData;

    /**
     * Obtained from ServiceRegistry in onCreate; every cloud write here (site creation, config
     * updates, profile request) goes through it.
     */
    private SiteManagementProtocol apiClient;

    /**
     * Filled from the add-device activity result in onActivityResult and consumed by onResume,
     * which shows one toast and then clears all four.
     */
    private boolean hasNewDevice;
    private String newDeviceName;
    private boolean reprovisioned;
    private boolean replacement;
    /**
     * While true, taps do not operate or open devices and onResume skips rebuilding the cells so
     * the arrangement being edited survives.
     */
    private boolean groupEditMode;

    private OnFragmentInteractionListener listener;
    private DeviceListAdapter deviceAdapter;
    private ImageView favoriteButton;
    private ImageView siteMenuButton;
    private SiteViewGroup siteViewGroup;
    private TextView siteNameView;
    private TextView distanceView;
    private ImageView homeImageView;
    private LinearLayout homeImageSelectLayout;
    private LinearLayout siteNameLayout;
    private View rootView;
    private RelativeLayout siteViewLayout;
    private TextView allDevicesView;
    private ListView deviceListView;

    private ImageView groupEditButton;
    private ImageView groupEditButton2;
    private LinearLayout shortcutLayout;
    private LinearLayout shortcutOneLayout;
    private LinearLayout shortcutTwoLayout;
    private LinearLayout shortcutThreeLayout;
    private View overlayView;
    private Snackbar snackbar;
    /**
     * Created lazily on the main looper the first time a retry is requested.
     */
    private Handler retryHandler;
    private ProgressBar imageProgressBar;

    /**
     * Kept from onCreate so onResume can restore the grid's scroll position.
     */
    private Bundle savedState;

    /**
     * Ends group edit mode when the edit screen reports cancel or save for this site.
     */
    private BroadcastReceiver siteChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int button = intent.getIntExtra(EXTRA_BUTTON_PRESSED, 0);
            String siteId = intent.getStringExtra(EXTRA_SITE_ID);

            // Broadcasts for other sites are ignored; a missing site id also fails the comparison,
            // because equalsIgnoreCase returns false for null.
            if (mSite.getSiteId().equalsIgnoreCase(siteId)) {
                if (button == BUTTON_CANCEL) {
                    setGroupEditMode(false);
                    // Cancel discards the unsaved arrangement by rebuilding the cell data from the
                    // site before handing it back to the view group.
                    mSite.initCells();
                    siteViewGroup.setSiteData(mSite);
                    siteViewGroup.initCells();
                    updateShortcutVisibility();
                } else if (button == BUTTON_SAVE) {
                    setGroupEditMode(false);
                    // Save keeps the edited arrangement and persists it locally instead of
                    // rebuilding from the site.
                    siteViewGroup.refresh();
                    siteViewGroup.saveHomeDeviceLocalData();
                    updateShortcutVisibility();
                }
            }
        }
    };

    /**
     * Forwards the local back-button broadcast to onBackPressed.
     */
    private BroadcastReceiver backPressedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onBackPressed();
        }
    };

    /**
     * interface between site manager and view.
     * <p/>
     * listens to configuration changes and updates the site view info.
     */
    private SiteListener siteListener = new SiteListener() {
        @Override
        public void siteConfig(final SiteConfiguration siteConfig) {
            // Configuration pushes arrive for every site; only the one whose GUID matches this
            // site updates this view.
            if (!siteConfig.getGuid().equalsIgnoreCase(mSite.getSiteId()))
                return;

            // Rebuilds the grid, name, owner-only controls, shortcuts and device list from the new
            // configuration on the UI thread.
            runOnUiThreadIfActive("siteConfig", new Runnable() {
                @Override
                public void run() {
                    // The user may have logged out since this was posted.
                    if (GtoApplication.getLoggedInUserId() == null)
                        return;

                    siteViewGroup.setSiteData(mSite);
                    siteViewGroup.initCells();
                    siteNameView.setText(mSite.getSiteName());
                    updateSiteNameEditVisibility();
                    updateShortcutVisibility();
                    deviceAdapter.init();
                    // The adapter is set again after init so the list redraws with the rebuilt
                    // rows.
                    deviceListView.setAdapter(deviceAdapter);
                    updateDeviceListFooter();
                }
            });

        }

        @Override
        public void userProfile(final UserProfile profile) {
            // Dropped when the fragment has no host or the host is finishing, since the runnable
            // touches views.
            Activity activity = getActivity();
            if (activity == null || activity.isFinishing())
                return;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UserManager.getInstance().setUserProfile(profile);
                    // The profile may carry image data, so the home image is reloaded once it is
                    // stored; onResume asks for the profile when none is stored.
                    loadHomeImage();
                }
            });
        }

    };

    /**
     * Receives device-state reports and pushes them into the device list and the matching grid
     * cells.
     */
    private AbstractDeviceStateListener accessControlListener = new AbstractDeviceStateListener() {

        @Override
        public void deviceState(String siteId, final String deviceId, long stateTime,
                                final AcpHandler.ReportMode reportMode, final HashMap deviceStates) {

            // Reports for other sites are ignored before any UI work is scheduled.
            if (!siteId.equalsIgnoreCase(mSite.getSiteId()))
                return;

            runOnUiThreadIfActive("deviceState", new Runnable() {
                @Override
                public void run() {
                    // Each map entry pairs a sub-device id with its list of reported states; every
                    // entry updates the list bubbles even when the grid has no cell for it.
                    Iterator iterator = deviceStates.entrySet().iterator();

                    while (iterator.hasNext()) {
                        Map.Entry entry = (Map.Entry) iterator.next();
                        String subDeviceId = (String) entry.getKey();
                        deviceAdapter.updateBubbleViews(deviceId, subDeviceId, (List) entry.getValue());
                        CellData data = mSite.getCellData(deviceId, subDeviceId);

                        if (data == null)
                            continue;

                        // The pending 20 s state re-request is cancelled first, because a report
                        // has now arrived and the re-request is no longer needed.
                        CellView dataView = siteViewGroup.getCellView(data.mGroup, data.mPosition);

                        if (dataView != null)
                            dataView.removeTimeoutForDeviceState();

                        // The new state is applied before resetOperationTimeout, so the cell
                        // leaves any in-action state with the just-reported open or closed value.
                        data.applyDeviceStateUpdate((List) entry.getValue(), reportMode);
                        resetOperationTimeout(data);
                        siteViewGroup.updateCellView(data);
                    }

                    // Runs once after all entries, since the visible device count may have
                    // changed.
                    updateDeviceListFooter();
                }
            });

        }
    };

    /**
     * Tracks the backend channel and per-device reachability to drive the connection-error overlay
     * and cell visuals.
     */
    private CloudEventAdapter channelListener = new CloudEventAdapter() {

        @Override
        public void backendChannelStateChanged(final CloudListener.ChannelState channelState,
                                               String channelId) {

            super.backendChannelStateChanged(channelState, channelId);
            if (getActivity() == null || getActivity().isFinishing())
                return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i("ChannelStateChangeCall", "ChannelState is " + channelState);
                    // Open hides the overlay and snackbar; Closed and Unreachable show them; any
                    // other state leaves the UI as it is.
                    switch (channelState) {
                        case Open:
                            hideConnectionError();
                            return;
                        case Closed:
                        case Unreachable:
                            showConnectionError();
                            break;
                        default:
                            break;
                    }
                }
            });
        }

        @Override
        public void deviceOffline(final String deviceId, CloudListener.UpdateKind updateKind) {
            // Devices that are not part of this site are skipped before scheduling UI work.
            if (mSite.getHomeDevice(deviceId) == null)
                return;
            runOnUiThreadIfActive("deviceOffline", new Runnable() {
                @Override
                public void run() {
                    // The list row and the grid cell each redraw their own offline look, and the
                    // footer is recomputed afterwards.
                    deviceAdapter.updateVisualState(deviceId);

                    if (siteViewGroup != null) {
                        siteViewGroup.updateVisualState(deviceId);
                    }

                    updateDeviceListFooter();
                }
            });
        }

        @Override
        public void userWelcomedToDevice(String siteId, final String deviceId) {
            // Same filtering and redraw as deviceOffline, triggered when the user gains access to
            // a device in this site.
            if (mSite.getHomeDevice(deviceId) == null)
                return;
            runOnUiThreadIfActive("userWelcomedToDevice", new Runnable() {
                @Override
                public void run() {
                    deviceAdapter.updateVisualState(deviceId);

                    if (siteViewGroup != null) {
                        siteViewGroup.updateVisualState(deviceId);
                    }

                    updateDeviceListFooter();
                }
            });
        }
    };

    /**
     * Shown when a non-owner tries to add a device; the OK button only closes the dialog.
     */
    private void showOnlyOwnerDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setMessage(R.string.only_owner_add)
                .setPositiveButton(
                        R.string.button_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).show();
    }

    /**
     * Safe to call repeatedly: the overlay is hidden and the snackbar dismissed only if one has
     * been created.
     */
    private void hideConnectionError() {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing())
            return;
        overlayView.setVisibility(View.GONE);
        if (snackbar == null)
            return;
        snackbar.dismiss();
    }

    /**
     * Used when a site name is entered for this site; the cloud call is made with the logged-in
     * user's id.
     */
    private void saveNewSiteName(String siteName) {
        String userId = GtoApplication.getLoggedInUserId();
        apiClient.createSite(userId, siteName);
    }

    /**
     * Kept in a field because the remove dialogs' callbacks need it to slide a swiped row back.
     */
    public SwipeDismissListViewTouchListener mSwipeDismissListViewTouchListener;
    /**
     * Shared by the snackbar's retry action and the overlay, so tapping either one starts a
     * reconnect.
     */
    View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            retryConnection();
        }
    };

    /**
     * Switches group edit mode on or off and updates the site view accordingly.
     */
    private void setGroupEditMode(boolean mode) {
        // The flag is stored before the views are updated, because openDeviceView and onDoubleTap
        // read it to ignore taps during editing.
        groupEditMode = mode;
        applyGroupEditVisibility(groupEditMode);
        siteViewGroup.setGroupEditMode(groupEditMode);
        // Cell gestures are turned off while editing, so dragging cells around cannot operate a
        // device.
        siteViewGroup.enableCellViewGestureDetector(!groupEditMode);
    }

    /**
     * Loads the home image in two stages: Picasso's cached copy first, with a network load if that
     * misses, and a background Last-Modified check that forces a reload when the server copy
     * changed.
     */
    private void loadHomeImage() {

        String imageUrl = null;

        // The site's own GUID is the key for its image in the configuration's image list.
        if (mSite.getSiteConfiguration() != null && mSite.getSiteConfiguration().findImageByGuid(mSite.getSiteId()) != null) {
            imageUrl = mSite.getSiteConfiguration().findImageByGuid(mSite.getSiteId()).getUrl();
        }
        // Nothing is loaded when the URL is null, empty or the literal no_image, so the layout's
        // default image stays in place.
        if (imageUrl != null && !imageUrl.isEmpty() && !imageUrl.equals("no_image")) {

            // OFFLINE makes Picasso answer only from its caches, so a cached image shows without a
            // network round trip.
            Picasso.get().load(imageUrl).networkPolicy(NetworkPolicy.OFFLINE).
                    placeholder(R.drawable.sample_house).into(homeImageView, new Callback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError(Exception e) {
                    // A cache miss shows the progress bar and repeats the load with the default
                    // network policy; both outcomes hide the bar again.
                    imageProgressBar.setVisibility(View.VISIBLE);
                    Picasso.get().load(mSite.getSiteConfiguration().findImageByGuid(mSite.getSiteId()).getUrl())
                            .placeholder(R.drawable.sample_house).into(homeImageView, new Callback() {
                        @Override
                        public void onSuccess() {
                            imageProgressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError(Exception e) {
                            imageProgressBar.setVisibility(View.GONE);

                        }
                    });
                }
            });
            // Runs alongside the Picasso load; this is the outer fragment, because the statement
            // sits outside the anonymous Callback.
            new SiteImageLoadTask(sitePosition, this, imageProgressBar, homeImageView).execute();
        }
    }

    /**
     * Static and holding only weak references, so a pending task does not keep the fragment or its
     * views reachable after they go away.
     */
    private static class SiteImageLoadTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Position in SiteManager; the site is looked up again on each thread instead of being
         * held by the task.
         */
        int siteIndex;
        private WeakReference fragmentRef;
        private WeakReference progressBarRef;
        private WeakReference imageViewRef;

        public SiteImageLoadTask(int siteIndex, SiteViewFragment fragment, ProgressBar progressBar, ImageView imageView) {

            this.siteIndex = siteIndex;
            fragmentRef = new WeakReference(fragment);
            progressBarRef = new WeakReference(progressBar);
            imageViewRef = new WeakReference(imageView);
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            HttpURLConnection conn = null;
            try {

                // Any failure in this block (missing configuration or image, bad URL, I/O error)
                // lands in the catch, and the task then reports false.
                Site site = SiteManager.getInstance().getSite(siteIndex);

                URL url = new URL(site.getSiteConfiguration().findImageByGuid(site.getSiteId()).getUrl());
                // The connection is wrapped by Firebase Performance so the request is recorded,
                // then opened only to read the response headers.
                conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                conn.setDoInput(true);
                conn.connect();

                // getHeaderFieldDate returns the given default 0 when the header is missing or
                // unparsable.
                long modified = conn.getHeaderFieldDate("Last-Modified", 0);
                // No date, or the same date already stored on the site, means no reload; for
                // example, a stored value equal to the header returns false.
                if (modified == 0 || site.mBitmapModified == modified)
                    return false;

                // Stored on the shared Site object, so the next check against an unchanged header
                // returns false.
                site.mBitmapModified = modified;

                return true;

            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            } finally {
                // The connection is released on every path, including after an exception.
                if (conn != null)
                    conn.disconnect();
            }

            return false;
        }

        @Override
        protected void onPostExecute(final Boolean modified) {
            super.onPostExecute(modified);

            // The fragment may be gone by now; a cleared reference ends the task without touching
            // the UI.
            final Fragment fragment = (Fragment) fragmentRef.get();
            if (fragment == null)
                return;

            Activity activity = fragment.getActivity();
            if (activity == null || activity.isFinishing())
                return;

            Site site = SiteManager.getInstance().getSite(siteIndex);

            // The configuration may have changed while the request ran, so the image entry is
            // checked again before use.
            if (site.getSiteConfiguration() == null || site.getSiteConfiguration().findImageByGuid(site.getSiteId()) == null)
                return;

            final ProgressBar progressBar = (ProgressBar) progressBarRef.get();
            final ImageView imageView = (ImageView) imageViewRef.get();

            // Either view may have been collected; both are needed to show the reload.
            if (imageView == null || progressBar == null)
                return;

            if (modified) {
                progressBar.setVisibility(View.VISIBLE);
                // NO_CACHE on both the network and memory policy skips Picasso's stored copies, so
                // the changed server image replaces the old one on screen.
                Picasso.get().load(site.getSiteConfiguration().findImageByGuid(site.getSiteId()).getUrl()).networkPolicy(NetworkPolicy.NO_CACHE).
                        memoryPolicy(MemoryPolicy.NO_CACHE).into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(Exception e) {
                        progressBar.setVisibility(View.GONE);
                    }
                });
            } else
                progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Called from onPause; asks the view group to drop the timers posted on its cell views.
     */
    private void removeOperationTimeouts() {
        if (siteViewGroup != null) {
            siteViewGroup.removeDeviceOperationTimeouts();
        }
    }

    /**
     * Re-posts the timers that onPause removed, shortened by the time already elapsed since each
     * operation started.
     */
    private void resumeOperationTimeouts() {
        long now;
        long diff;

        for (CellData data : mSite.getCellDataList()) {
            if (data == null)
                continue;

            CellView dataView = siteViewGroup.getCellView(data.mGroup, data.mPosition);

            if (dataView == null)
                continue;

            // The animation is restored first; it may move the cell into a completion or resting
            // state that the checks below then read.
            resumeDeviceOperationAnimation(dataView);

            now = System.currentTimeMillis();
            // Elapsed time since markOperationInAction stamped the start; a negative value from a
            // clock change is treated as zero.
            diff = now - data.mTimeOutForOperationStarts;

            if (diff < 0) {
                diff = 0;
            }

            if (data.getCellViewState() == CellView.State.IN_ACTION) {
                // IN_ACTION example: with 15000 ms elapsed the state re-request fires in 5000 ms
                // and the operation timeout in 25000 ms; with 30000 ms only the operation timeout
                // is posted, in 10000 ms; from 40000 ms nothing is posted.
                if (diff < 20000L) {
                    DeviceStateTimeout dst = new DeviceStateTimeout(data);
                    dataView.setTimeoutForDeviceState(dst);
                    dataView.postDelayed(dst, 20000L - diff);
                    OperationTimeout ot = new OperationTimeout(data);
                    dataView.setTimeoutForDeviceOperation(ot);
                    dataView.postDelayed(ot, 40000L - diff);
                } else if (diff < 40000L) {
                    OperationTimeout ot = new OperationTimeout(data);
                    dataView.setTimeoutForDeviceOperation(ot);
                    dataView.postDelayed(ot, 40000L - diff);
                }
            } else if ((data.getCellViewState() == CellView.State.IN_ACTION_OPENING_OR_TURNING_ON ||
                    data.getCellViewState() == CellView.State.IN_ACTION_CLOSING_OR_TURNING_OFF) && diff < 40000L) {
                CellView cellView = siteViewGroup.getCellView(data.mGroup, data.mPosition);
                OperationTimeout ot = new OperationTimeout(data);
                cellView.setTimeoutForDeviceOperation(ot);
                cellView.postDelayed(ot, 40000L - diff);
            }
        }
    }

    /**
     * Drops the action when the fragment has no activity or the activity is finishing, so listener
     * callbacks arriving after the fragment leaves touch no views.
     */
    private void runOnUiThreadIfActive(String topic, Runnable action) {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing())
            return;
        activity.runOnUiThread(action);
    }

    /**
     * Prepares a picked photo as the site's home image: decode, shrink, rotate, JPEG-encode,
     * Base64-encode into the configuration, and push the configuration to the cloud.
     */
    private void uploadHomeImage(String imagePath) {
        // The EXIF rotation is read from the file because BitmapFactory does not apply the
        // orientation tag when decoding.
        int rotate = Image.readExifRotation(imagePath);

        Bitmap originalBitmap = BitmapFactory.decodeFile(imagePath);
        // An undecodable file or a site without configuration ends the upload with nothing sent.
        if (originalBitmap == null)
            return;

        if (mSite.getSiteConfiguration() == null)
            return;

        ByteArrayOutputStream imageStream = new ByteArrayOutputStream();
        // shrink
        if (originalBitmap.getHeight() > 400)
            originalBitmap = Bitmap.createScaledBitmap(originalBitmap,
                    (originalBitmap.getWidth() * 400) / originalBitmap.getHeight(),
                    400, false);
        // Height is capped at 400 first, then width at 750, each keeping the aspect ratio with
        // integer division; for example 4000x1000 becomes 1600x400 and then 750x187.
        if (originalBitmap.getWidth() > 750)
            originalBitmap = Bitmap.createScaledBitmap(originalBitmap,
                    750,
                    (originalBitmap.getHeight() * 750) / originalBitmap.getWidth(),
                    false);

        Bitmap newBitmap = originalBitmap;
        // Rotation happens after scaling, so the limits apply to the unrotated image; turning a
        // 300x400 result by 90 degrees yields 400x300.
        if (rotate != 0) {

            Matrix matrix = new Matrix();
            matrix.preRotate(rotate);
            newBitmap = Bitmap.createBitmap(newBitmap, 0, 0, newBitmap.getWidth(), newBitmap.getHeight(),
                    matrix, false);
        }
        newBitmap.compress(Bitmap.CompressFormat.JPEG, 100, imageStream);

        // NO_WRAP keeps the Base64 text on a single line with no line breaks inside the stored
        // value.
        String imageEncoded = Base64.encodeToString(imageStream.toByteArray(), Base64.NO_WRAP);
        mSite.getSiteConfiguration().setImage(mSite.getSiteId(), imageEncoded);
        apiClient.updateSiteConfig(mSite.getSiteConfiguration(), true);
    }

    /**
     * Sends open or close to every garage door the user may operate whose state is known and
     * differs from the target; a phone vibration signals that none qualified.
     */
    private void operateAllDoors(boolean open) {
        boolean any = false;

        List<CellData> cellDataList = mSite.getCellDataList();
        if (cellDataList != null) {
            for (CellData data : cellDataList) {
                // Only garage door sub-devices are considered; lights and other cells are skipped.
                if (data.getSubDeviceProxy() instanceof GarageDoorDevice == false)
                    continue;

                if (!mSite.isDeviceOperableByUserInThisSite(data.getDeviceId()))
                    continue;

                if (!data.isDeviceStateKnown())
                    continue;

                // Doors already in the target state are skipped; for example, when opening, an
                // open door is left alone.
                if (data.isOpenOrOn() == open)
                    continue;

                // Hidden cells are still operated, but only shown cells get the in-action
                // animation and timers.
                if (data.mShow)
                    markOperationInAction(data);
                data.operateDevice(open ? AcpHandler.DeviceAction.Open : AcpHandler.DeviceAction.Close);

                any = true;
            }
        }


        // A short 50 ms vibration is the only feedback when no door needed operating.
        if (!any)
            UiUtil.vibrate(50);
    }

    /**
     * Same selection and feedback as operateAllDoors, applied to light sub-devices with on and off
     * actions.
     */
    private void operateAllLights(boolean on) {
        boolean any = false;

        for (CellData data : mSite.getCellDataList()) {
            if (data.getSubDeviceProxy() instanceof LightDevice == false)
                continue;

            if (!mSite.isDeviceOperableByUserInThisSite(data.getDeviceId()))
                continue;

            if (!data.isDeviceStateKnown())
                continue;

            if (data.isOpenOrOn() == on)
                continue;

            if (data.mShow)
                markOperationInAction(data);
            data.operateDevice(on ? AcpHandler.DeviceAction.On : AcpHandler.DeviceAction.Off);

            any = true;
        }

        if (!any)
            UiUtil.vibrate(50);
    }

    /**
     * Attaches swipe handling to the device list: a swipe reveals favorite and remove actions, and
     * remove asks for confirmation before the device is dropped.
     */
    private void setupSwipeDismiss() {
        mSwipeDismissListViewTouchListener = new SwipeDismissListViewTouchListener(deviceListView, new SwipeDismissListViewTouchListener.DismissCallbacks() {

            @Override
            public boolean canDismiss(int position) {
                return true;
            }

            @Override
            public boolean canRemove(int position) {
                String userId = GtoApplication.getLoggedInUserId();
                if (userId.equalsIgnoreCase(mSite.getSiteConfiguration().getOwnerId()))
                    return true;
                else
                    return true;
            }

            @Override
            public void onDismiss(ListView listView, int[] reverseSortedPositions) {
            }

            @Override
            public void onTapFavorite(int position, int swipeDirection) {
                // The adapter item at the swiped position is handed to toggleFavoriteDevice, which
                // ignores anything that is not a device row.
                final Object item = deviceAdapter.getItem(position);
                toggleFavoriteDevice(item);
            }

            @Override
            public void onTapRemove(int position, int swipeDirection) {
                String userId = GtoApplication.getLoggedInUserId();
                // Only the site owner may remove devices; anyone else sees an explanation, and
                // both OK and cancel slide the row back.
                if (!userId.equalsIgnoreCase(mSite.getSiteConfiguration().getOwnerId())) {
                    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The row view is looked up by position in the adapter's view list, so
                            // the same row that was swiped is reset.
                            mSwipeDismissListViewTouchListener.resetView(deviceAdapter.mViews.get(position));
                        }
                    };
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            mSwipeDismissListViewTouchListener.resetView(deviceAdapter.mViews.get(position));
                        }
                    };

                    new AlertDialog.Builder(getContext())
                            .setTitle("")
                            .setMessage(R.string.only_owner)
                            .setPositiveButton(R.string.button_ok, clickListener)
                            .setOnCancelListener(cancelListener)
                            .show();

                } else {
                    final View itemView = deviceAdapter.mViews.get(position);

                    final Object item = deviceAdapter.getItem(position);
                    TextView tvTitle = (TextView) itemView.findViewById(R.id.txt_device_name_operate);
                    // The confirmation names both the site, as currently displayed, and the
                    // device, taken from the row's title.
                    String description = getString(R.string.remove_device_description,
                    siteNameView.getText(), tvTitle.getText());
                    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Confirming removes the device from the configuration; the row is not
                            // reset here, since the device list is rebuilt when the updated
                            // configuration arrives.
                            removeDevice(item);
                        }
                    };

                    DialogInterface.OnClickListener negativeClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mSwipeDismissListViewTouchListener.resetView(itemView);
                        }
                    };

                    DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            mSwipeDismissListViewTouchListener.resetView(itemView);
                        }
                    };

                    new AlertDialog.Builder(getContext())
                            .setIcon(null)
                            .setTitle(R.string.remove_device_title)
                            .setMessage(description)
                            .setPositiveButton(R.string.button_remove, clickListener)
                            .setNegativeButton(R.string.button_cancel, negativeClickListener)
                            .setOnCancelListener(onCancelListener)
                            .show();
                }
            }
        });

        mSwipeDismissListViewTouchListener.leaveButtonsAlone(true);
        mSwipeDismissListViewTouchListener.setFraction(3);
        // The same listener handles the list's touches and, through its scroll listener, its
        // scroll events.
        deviceListView.setOnTouchListener(mSwipeDismissListViewTouchListener);
        deviceListView.setOnScrollListener(mSwipeDismissListViewTouchListener.makeScrollListener());
    }

    /**
     * Attaches or, with null, detaches the lockout callback on garage door and swing cells only;
     * onResume passes this fragment and onPause passes null.
     */
    private void setUlLockoutListenerOnDevices(CellData.UlLockoutListener listener) {
        if (mSite == null || mSite.getCellDataList() == null)
            return;

        for (CellData data : mSite.getCellDataList()) {
            if (data == null)
                continue;
            if (data.getSubDeviceTag().equalsIgnoreCase(DeviceManager.SubDeviceTag.GDO.name())
                    || data.getSubDeviceTag().equalsIgnoreCase(DeviceManager.SubDeviceTag.DSwing.name()))
                data.setUlLockoutListener(listener);
        }
    }

    private void updateLogTag() {
        // Example: site id abc at position 2 gives SiteViewFragment[abc][2].
        logTag = SiteViewFragment.class.getSimpleName() + "[" + mSite.getSiteId() + "][" + sitePosition + "]";
    }

    /**
     * Shows the image picker and the name-edit icon only to the site owner, and only the owner's
     * name row opens the rename dialog.
     */
    private void updateSiteNameEditVisibility() {
        SiteConfiguration siteConfiguration = mSite.getSiteConfiguration();
        if (siteConfiguration == null)
            return;
        // A logged-out user changes nothing, since there is no id to compare with the owner.
        if (GtoApplication.getLoggedInUserId() == null)
            return;

        boolean userOwns = GtoApplication.getLoggedInUserId().equalsIgnoreCase(siteConfiguration.getOwnerId());

        ImageView editImage = (ImageView) rootView.findViewById(R.id.iv_site_name_edit);
        if (userOwns) {
            homeImageSelectLayout.setVisibility(View.VISIBLE);
            editImage.setVisibility(View.VISIBLE);

            siteNameLayout = rootView.findViewById(R.id.layoutSiteName);
            siteNameLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showSiteNameDialog();
                }
            });
        } else {
            homeImageSelectLayout.setVisibility(View.INVISIBLE);
            editImage.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Builds the bottom sheet of bulk actions; each of its four buttons runs one operateAll call
     * and then closes the sheet.
     */
    private void showActionSheet(View view) {
        View bottomSheet = getActivity().getLayoutInflater()
                .inflate(R.layout.dialog_action_sheet, null);
        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(getActivity());
        bottomSheetDialog.setContentView(bottomSheet);

        RelativeLayout openAllDoorsLayout = bottomSheetDialog.findViewById(R.id.btn_open_all_doors);
        openAllDoorsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                operateAllDoors(true);
                bottomSheetDialog.dismiss();
                // The door actions also set the application-wide banner flag; the light actions
                // leave it unchanged.
                GtoApplication.IS_BANNER_SHOWN = true;
                Log.d("GtoApplication.IS_BANNER_SHOWN = ", "GtoApplication.IS_BANNER_SHOWN = true");
            }
        });
        RelativeLayout closeAllDoorsLayout = bottomSheetDialog.findViewById(R.id.btn_close_all_doors);
        closeAllDoorsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                operateAllDoors(false);
                bottomSheetDialog.dismiss();
                GtoApplication.IS_BANNER_SHOWN = true;
                Log.d("GtoApplication.IS_BANNER_SHOWN = ", "GtoApplication.IS_BANNER_SHOWN = true");
            }
        });

        RelativeLayout openAllLightsLayout = bottomSheetDialog.findViewById(R.id.btn_turn_on_all_lights);
        openAllLightsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                operateAllLights(true);
                bottomSheetDialog.dismiss();

            }
        });
        RelativeLayout closeAllLightsLayout = bottomSheetDialog.findViewById(R.id.btn_turn_off_all_lights);
        closeAllLightsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                operateAllLights(false);
                bottomSheetDialog.dismiss();
            }
        });

        bottomSheetDialog.show();


    }

    /**
     * Opens the device screen for a cell's device; ignored during group edit or when the fragment
     * has no activity.
     */
    private void openDeviceView(CellData data, boolean forInfo) {
        if (groupEditMode)
            return;

        if (getActivity() == null)
            return;

        Intent devIntent = new Intent(getActivity(), DeviceViewActivity.class);
        // CLEAR_TOP removes any device screen already above an existing instance, so a new tap
        // does not stack another copy.
        devIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        devIntent.putExtra("site_id", mSite.getSiteId());
        devIntent.putExtra("device_id", data.getDeviceId());
        devIntent.putExtra("landing_page", false);
        // With forInfo set, the device screen is told which sections to show and to hide its
        // remove button.
        if (forInfo) {
            devIntent.putExtra("devices", false);
            devIntent.putExtra("activities", true);
            devIntent.putExtra("tech_info", true);
            devIntent.putExtra("device_info", true);
            devIntent.putExtra("remove_button", false);
        }
        // The activity is started through the parent fragment rather than this one.
        getParentFragment().startActivity(devIntent);
    }

    /**
     * Shows the error overlay with a snackbar.
     * Called by the channel listener when the channel closes or becomes unreachable.
     */
    private void showConnectionError() {
        // Shows the blocking overlay and an indefinite snackbar; the message tells apart a missing
        // network from an unreachable backend.
        Activity activity = getActivity();

        if (activity == null || activity.isFinishing())
            return;

        if (getView() != null) {
            boolean connected = NetworkUtil.isNetworkAvailable(getActivity());
            // NetworkUtil decides the text: a network is available means the backend is at fault,
            // otherwise the device has no network.
            int messageId = connected ? R.string.connection_error : R.string.connection_error_network;
            snackbar = Snackbar
                    .make(getView(), messageId, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.txt_retry, retryClickListener);
        }


        // The overlay covers the site view, so any tap on it retries the connection instead of
        // operating a device.
        overlayView.setOnClickListener(retryClickListener);
        overlayView.setVisibility(View.VISIBLE);
        // Avoids re-showing the snackbar when a second Closed or Unreachable event arrives while
        // it is already visible.
        if (!snackbar.isShown())
            snackbar.show();
    }

    /**
     * After a short delay, shows a retrying message in the snackbar and asks the channel to reconnect.
     */
    private void retryConnection() {
        // Waits 500 ms, then turns the snackbar into a retrying notice and asks the channel
        // handler to reopen the backend channel.
        if (retryHandler == null)
            retryHandler = new Handler(Looper.getMainLooper());

        retryHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The view may have been destroyed during the delay, in which case nothing is
                // shown or retried.
                if (snackbar == null || getView() == null)
                    return;

                snackbar.setText(R.string.retrying_connection);
                // The retry action is removed while a reconnect runs; a later Closed or
                // Unreachable event builds a fresh snackbar with the action again.
                snackbar.setAction("", null);
                snackbar.show();
                ServiceRegistry.getCmpHandler().reopenBackendChannel();
            }
        }, 500);
    }

    /**
     * Starts the add-device flow for owners only; request code 1 matches the branch in
     * onActivityResult that records the added device.
     */
    private void addDevice() {
        String userId = GtoApplication.getLoggedInUserId();
        // A missing user id stops the flow before the owner check.
        if (TextUtils.isEmpty(userId))
            return;
        String sitConfUserId = mSite.getSiteConfiguration().getOwnerId();
        if (!userId.equalsIgnoreCase(sitConfUserId)) {
            showOnlyOwnerDialog();
            return;
        }
        FirebaseHelper.logEvent(getActivity(), "pairing_click_add_device");
        Intent addDeviceFragmentIntent = new Intent(getContext(), AddDeviceActivity.class);
        addDeviceFragmentIntent.putExtra("site_id", mSite.getSiteId());
        getParentFragment().startActivityForResult(addDeviceFragmentIntent, 1);
    }

    /**
     * Moves a resting cell into IN_ACTION and posts its two timers; cells already in action are
     * left alone, so repeated taps do not restart the timers.
     */
    private void markOperationInAction(CellData data) {
        CellView cellView = siteViewGroup.getCellView(data.mGroup, data.mPosition);
        if (cellView == null)
            return;

        if (data.getCellViewState() == CellView.State.DEFAULT_OPEN_OR_ON ||
                data.getCellViewState() == CellView.State.DEFAULT_CLOSE_OR_OFF) {
            data.setCellViewState(CellView.State.IN_ACTION);

            // The start stamp lets resumeOperationTimeouts shorten the timers after a pause, and
            // the initiator flag marks this app as the one that sent the command.
            data.mTimeOutForOperationStarts = System.currentTimeMillis();
            data.mIsCommandInitiator = true;

            cellView.startInAction();

            // Any earlier timers on the view are removed before the new ones are posted, so only
            // one of each kind is pending.
            cellView.removeTimeoutForDeviceState();
            cellView.removeTimeoutForDeviceOperation();

            DeviceStateTimeout dst = new DeviceStateTimeout(data);
            cellView.setTimeoutForDeviceState(dst);
            // At 20000 ms the cell asks for the device state again; at 40000 ms the operation is
            // treated as timed out.
            cellView.postDelayed(dst, 20000L);

            OperationTimeout ot = new OperationTimeout(data);
            cellView.setTimeoutForDeviceOperation(ot);
            cellView.postDelayed(ot, 40000L);
        }
    }

    /**
     * Called after a state report: any of the three in-action states ends the current operation
     * and settles the cell on the reported open or closed state.
     */
    private void resetOperationTimeout(CellData data) {
        if (data == null)
            return;

        if (data.getCellViewState() == CellView.State.IN_ACTION ||
                data.getCellViewState() == CellView.State.IN_ACTION_OPENING_OR_TURNING_ON ||
                data.getCellViewState() == CellView.State.IN_ACTION_CLOSING_OR_TURNING_OFF) {
            // Tells the cell data its operation is over, then picks the resting state from
            // isOpenOrOn, for example DEFAULT_OPEN_OR_ON for an open door.
            data.currentOperationTimedOut();
            if (data.isOpenOrOn()) {
                data.setCellViewState(CellView.State.DEFAULT_OPEN_OR_ON);
            } else {
                data.setCellViewState(CellView.State.DEFAULT_CLOSE_OR_OFF);
            }
            siteViewGroup.updateCellView(data);
        }
    }

    /**
     * The all-devices link appears only when the adapter has more than one row; with one device or
     * none it is hidden.
     */
    private void updateDeviceListFooter() {
        if (deviceAdapter.getCount() > 1)
            allDevicesView.setVisibility(View.VISIBLE);
        else
            allDevicesView.setVisibility(View.GONE);
    }

    /**
     * Marks the selected device as favorite and pushes the site configuration when the device belongs to it.
     *
     * @param selectedItem
     */
    private void toggleFavoriteDevice(Object selectedItem) {
        // Records the device as favorite and pushes the re-sorted configuration, but only when the
        // device is in the configuration's device list.
        if (!(selectedItem instanceof DeviceListAdapter.CellDataWrapper))
            return;

        if (getActivity() == null)
            return;

        DeviceListAdapter.CellDataWrapper wrapper = (DeviceListAdapter.CellDataWrapper) selectedItem;
        // A row wraps either a garage door or a light; the door takes precedence when both are
        // set.
        CellData data = wrapper.gdoData;
        if (data == null)
            data = wrapper.lightData;

        FavoriteUtil.setFavoriteDevice(getActivity(), null, mSite.getSiteId(), mSite.getSiteName(), data.getDeviceId());
        SiteConfiguration configuration = mSite.getSiteConfiguration();
        if (configuration == null)
            return;

        // The favorite is sorted to its place in the configuration before the configuration is
        // pushed.
        FavoriteUtil.sortFavoriteDevices(configuration);
        List<Device> cachedDevices = configuration.getDevices();
        if (cachedDevices == null)
            return;
        for (Device cachedDevice : cachedDevices) {
            if (data.getDeviceId().equalsIgnoreCase(cachedDevice.getGuid())) {
                apiClient.updateSiteConfig(configuration);
                break;
            }
        }
    }

    /**
     * Edit mode hides the menu, favorite, group-edit and shortcut controls and tells the host;
     * leaving it restores them.
     */
    private void applyGroupEditVisibility(boolean edit) {
        if (edit) {
            siteViewLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.background));
            siteMenuButton.setVisibility(View.INVISIBLE);
            favoriteButton.setVisibility(View.INVISIBLE);
            groupEditButton.setVisibility(View.INVISIBLE);
            groupEditButton2.setVisibility(View.INVISIBLE);
            shortcutLayout.setVisibility(View.INVISIBLE);
            if (listener != null) {
                listener.onSiteViewFragmentInteraction(BUTTON_GROUP_EDIT);
            }
            siteNameView.setLongClickable(false);

        } else {
            siteViewLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.site_view_background));
            // The menu and favorite buttons come back through updateSiteMenuVisibility, so dummy
            // sites keep them hidden.
            updateSiteMenuVisibility();
            groupEditButton.setVisibility(View.VISIBLE);
            // Shortcuts return only when the site has more than one cell.
            if (mSite.getCellDataList().size() > 1)
                shortcutLayout.setVisibility(View.VISIBLE);
            siteNameView.setLongClickable(true);
        }
    }

    /**
     * Removes the selected device from the cached configuration and pushes the configuration;
     * nothing happens for non-device rows or sites without configuration.
     */
    private void removeDevice(Object selectedItem) {
        if (!(selectedItem instanceof DeviceListAdapter.CellDataWrapper))
            return;

        DeviceListAdapter.CellDataWrapper wrapper = (DeviceListAdapter.CellDataWrapper) selectedItem;
        CellData data = wrapper.gdoData;
        if (data == null)
            data = wrapper.lightData;

        SiteConfiguration configuration = mSite.getSiteConfiguration();
        if (configuration == null)
            return;

        List<Device> cachedDevices = configuration.getDevices();
        for (Device cachedDevice : cachedDevices) {
            if (data.getDeviceId().equalsIgnoreCase(cachedDevice.getGuid())) {
                // The method returns right after the removal, so the loop never advances over the
                // list it just changed.
                cachedDevices.remove(cachedDevice);
                apiClient.updateSiteConfig(configuration);
                return;
            }
        }
    }

    /**
     * Shows each all-devices shortcut row only when more than one cell of its kind exists,
     * relabelling the shared row layout for lights and gates.
     */
    private void updateShortcutVisibility() {

        if (siteViewGroup.isMoreThanOneCellView()) // more than one cell view ->
        {
            boolean openClose = siteViewGroup.isMoreThanOneGDOCellView();
            boolean onOff = siteViewGroup.isMoreThanOneLightCellView();
            boolean openCloseGates = siteViewGroup.isMoreThanOneGateCellView();

            if (openClose) // more than one gdo
            {
                shortcutOneLayout.setVisibility(View.VISIBLE);
            } else {
                shortcutOneLayout.setVisibility(View.GONE);
            }

            if (onOff) // more than one light -> show shortcut light
            {
                // The light and gate rows reuse the door row's layout, so their title and button
                // texts are set here each time they are shown.
                shortcutTwoLayout.setVisibility(View.VISIBLE);
                TextView tvTitle = (TextView) shortcutTwoLayout.findViewById(R.id.lbl_title);
                tvTitle.setText(R.string.all_lights);
                Button mOn = (Button) shortcutTwoLayout.findViewById(R.id.btn_open_or_on);
                mOn.setText(R.string.on);
                Button mOff = (Button) shortcutTwoLayout.findViewById(R.id.btn_close_or_off);
                mOff.setText(R.string.off);
            } else {
                shortcutTwoLayout.setVisibility(View.GONE);
            }

            if (openCloseGates) // more than one gate
            {
                shortcutThreeLayout.setVisibility(View.VISIBLE);
                TextView tvTitle = (TextView) shortcutThreeLayout.findViewById(R.id.lbl_title);
                tvTitle.setText(R.string.all_gates);
                Button mOpen = (Button) shortcutThreeLayout.findViewById(R.id.btn_open_or_on);
                mOpen.setText(R.string.open);
                Button mOff = (Button) shortcutThreeLayout.findViewById(R.id.btn_close_or_off);
                mOff.setText(R.string.close);
            } else {
                shortcutThreeLayout.setVisibility(View.GONE);
            }

            // With several cells but no kind repeated, the door row becomes INVISIBLE rather than
            // GONE, so it still takes up its space.
            if (!openClose && !onOff && !openCloseGates) {
                shortcutOneLayout.setVisibility(View.INVISIBLE);
            }
        } else // not more than one cell view ->
        {
            // With a single cell, every shortcut row and both group-edit buttons are hidden.
            shortcutOneLayout.setVisibility(View.INVISIBLE);
            shortcutTwoLayout.setVisibility(View.GONE);
            shortcutThreeLayout.setVisibility(View.GONE);
            groupEditButton.setVisibility(View.INVISIBLE);
            groupEditButton2.setVisibility(View.GONE);
        }

        updateSiteMenuVisibility();
    }

    /**
     * Dummy sites have no menu or favorite controls; real sites show both.
     */
    private void updateSiteMenuVisibility() {
        if (mSite.isDummySite()) {
            siteMenuButton.setVisibility(View.INVISIBLE);
            favoriteButton.setVisibility(View.INVISIBLE);
        } else {
            siteMenuButton.setVisibility(View.VISIBLE);
            favoriteButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Use this factory method to create a new instance of this fragment using the provided parameters.
     *
     * @param sitePosition
     * @param retainData
     * @return A new instance of this fragment.
     */
    public static SiteViewFragment newInstance(int sitePosition, boolean retainData) {
        // The position and retain flag go into the arguments bundle, which onCreate reads back.
        SiteViewFragment fragment = new SiteViewFragment();
        Bundle args = new Bundle();
        args.putInt(SITE_POSITION, sitePosition);
        args.putBoolean(RETAIN_DATA, retainData);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Restores a cell's animation after a pause from the timestamps stored on its CellData,
     * advancing it to a completion or resting state when the time for a phase has passed.
     */
    public static void resumeDeviceOperationAnimation(CellView dataView) {
        CellData data = dataView.getCellData();

        long now = System.currentTimeMillis();
        // Elapsed time since the opening animation began, clamped at zero.
        long diff = now - data.mAnimationStartTime;
        if (diff < 0)
            diff = 0;
        if (data.getCellViewState() == CellView.State.IN_ACTION_OPENING_OR_TURNING_ON) {
            // Example with mTimeOpen 10000: at 5000 ms elapsed the opening animation continues
            // from its original start, at 11000 ms (under 12750) the completion animation shows,
            // and from 12750 ms the cell rests.
            if (diff < data.mTimeOpen) {
                dataView.setAnimationStartTime(data.mAnimationStartTime);
            } else if (diff < (data.mTimeOpen + 2750)) {
                data.setCellViewState(CellView.State.IN_ACTION_OPEN_OR_ON);
                dataView.setCompleteAnimationStartTime(data.mAnimationCompleteStartTime);
            } else {
                if (data.isOpenOrOn()) {
                    data.setCellViewState(CellView.State.DEFAULT_OPEN_OR_ON);
                } else {
                    data.setCellViewState(CellView.State.DEFAULT_CLOSE_OR_OFF);
                }
            }
        } else if (data.getCellViewState() == CellView.State.IN_ACTION_CLOSING_OR_TURNING_OFF) {
            // first check for the close pulse
            now = System.currentTimeMillis();
            // Closing starts with a close pulse; while the pulse is still running, the close
            // animation is scheduled to begin right after the pulse ends.
            diff = now - data.mAnimationClosePulseStartTime;
            if (diff < 0)
                diff = 0;
            if (diff < data.mTimeClosePulse) {
                dataView.setAnimationClosePulseStartTime(data.mAnimationClosePulseStartTime);
                dataView.setAnimationStartTime(data.mAnimationClosePulseStartTime + data.mTimeClosePulse);
            } else {
                // Once the pulse is over, the close animation follows the same three-way rule as
                // opening, using mTimeClose.
                diff = now - data.mAnimationStartTime;
                if (diff < 0)
                    diff = 0;
                if (diff < data.mTimeClose) {
                    dataView.setAnimationStartTime(data.mAnimationStartTime);
                } else if (diff < (data.mTimeClose + 2750)) {
                    data.setCellViewState(CellView.State.IN_ACTION_CLOSE_OR_OFF);
                    dataView.setCompleteAnimationStartTime(data.mAnimationCompleteStartTime);
                } else {
                    if (data.isOpenOrOn()) {
                        data.setCellViewState(CellView.State.DEFAULT_OPEN_OR_ON);
                    } else {
                        data.setCellViewState(CellView.State.DEFAULT_CLOSE_OR_OFF);
                    }
                }
            }
        } else if (data.getCellViewState() == CellView.State.IN_ACTION_OPEN_OR_ON ||
                data.getCellViewState() == CellView.State.IN_ACTION_CLOSE_OR_OFF) {
            now = System.currentTimeMillis();
            // A completion animation is kept for 2750 ms from its start, after which the cell
            // settles on its open or closed resting state.
            diff = now - data.mAnimationCompleteStartTime;
            if (diff < 0)
                diff = 0;
            if (diff < 2750L) {
                dataView.setCompleteAnimationStartTime(data.mAnimationCompleteStartTime);
            } else {
                if (data.isOpenOrOn()) {
                    data.setCellViewState(CellView.State.DEFAULT_OPEN_OR_ON);
                } else {
                    data.setCellViewState(CellView.State.DEFAULT_CLOSE_OR_OFF);
                }
            }
        }
        // The icon is refreshed on every path, since the state may have changed above.
        ImageAssets.getInstance().updateDeviceIcon(data);
        dataView.updateCellIcon();
    }

    /**
     * The dialog reports back through onSiteNameDialogFragmentInteraction or its cancel callback
     * on this fragment.
     */
    private void showSiteNameDialog() {
        SiteNameDialogFragment siteNameDialogFragment = SiteNameDialogFragment.newInstance();

        siteNameDialogFragment.setRenameListenerAndSiteName(this, mSite.getSiteName());
        siteNameDialogFragment.show(getChildFragmentManager(), "tag_site_name_dialog_fragment");
    }

    /**
     * A dummy site shows the new name locally first; in every case the name is sent to createSite.
     */
    public void createNewSiteAndSetName(String siteName) {
        if (mSite.isDummySite()) {
            siteNameView.setText(siteName);
            mSite.setSiteName(siteName);
        }
        saveNewSiteName(siteName);
    }

    /**
     * Tells the host that this site's favorite state changed, along with its position.
     */
    @Override
    public void favoriteSet() {
        if (listener != null) {
            listener.onSiteViewFragmentInteraction(true, sitePosition);
        }
    }

    public enum SelectAction {
        Menu, Info, Gdo, Light, Maint,
    }

    public int getPosition() {
        return sitePosition;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 3 is the image pick; the MediaStore DATA column gives the file path that
        // uploadHomeImage decodes.
        if (requestCode == 3 && resultCode == Activity.RESULT_OK && data != null) {
            Uri selectedImage = data.getData();
            String[] filePath = {MediaStore.Images.Media.DATA};
            Cursor c = getContext().getContentResolver().query(selectedImage, filePath, null, null, null);
            if (c == null)
                return;
            String imagePath = null;
            int columnIndex = c.getColumnIndex(filePath[0]);
            // The path stays null when the cursor is empty or lacks the column, and the upload is
            // skipped.
            if (c.moveToFirst() && columnIndex >= 0)
                imagePath = c.getString(columnIndex);
            c.close();
            if (imagePath == null)
                return;

            // The upload runs on this thread, so the progress bar is shown and hidden around the
            // call.
            imageProgressBar.setVisibility(View.VISIBLE);

            uploadHomeImage(imagePath);

            imageProgressBar.setVisibility(View.GONE);
        }

        // Request code 1 is the add-device result; the values are only stored here and announced
        // in onResume.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null) {
            hasNewDevice = true;
            newDeviceName = data.getStringExtra("new_device_name");
            reprovisioned = data.getBooleanExtra("reprovisioned", false);
            replacement = data.getBooleanExtra("replacement", false);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnFragmentInteractionListener; any other host fails at
        // attach time.
        try {
            listener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    public void onBackPressed() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Missing arguments leave position 0 and retainData false.
        Bundle args = getArguments();
        if (args != null) {
            sitePosition = args.getInt(SITE_POSITION);
            retainData = args.getBoolean(RETAIN_DATA);
        }

        // A non-null bundle means the fragment is being recreated, and onResume then prefers its
        // saved scroll position.
        if (savedInstanceState != null) {
            savedState = savedInstanceState;
        }

        mSite = SiteManager.getInstance().getSite(sitePosition);

        updateLogTag();
        apiClient = ServiceRegistry.getSmpHandler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        // Binds the views and wires every button and list; state that depends on live data is
        // refreshed again in onResume.
        rootView = inflater.inflate(R.layout.fragment_site_view, container, false);
        siteViewLayout = (RelativeLayout) rootView.findViewById(R.id.site_view_layout);
        overlayView = rootView.findViewById(R.id.overlay_disable);

        distanceView = rootView.findViewById(R.id.tvDistanceView);

        homeImageView = rootView.findViewById(R.id.homeImageView);

        imageProgressBar = rootView.findViewById(R.id.pb_site_image);

        loadHomeImage();

        homeImageSelectLayout = rootView.findViewById(R.id.homeImageSelect);
        homeImageSelectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without storage permission, the request uses code 3, and
                // onRequestPermissionsResult opens the picker once the permission is granted.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            3);


                } else {
                    Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(i, 3);
                }
            }
        });

        // Runs after homeImageSelectLayout is bound, because updateSiteNameEditVisibility changes
        // its visibility.
        if (mSite.getSiteConfiguration() != null)
            updateSiteNameEditVisibility();

        allDevicesView = rootView.findViewById(R.id.txt_all_devices);
        allDevicesView.setPaintFlags(allDevicesView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        allDevicesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showActionSheet(v);
            }
        });

        siteViewGroup = (SiteViewGroup) rootView.findViewById(R.id.svg_site);
        siteViewGroup.setOnTapListener(this);

        // The site is fetched again and its cells are built before they are handed to the view
        // group.
        mSite = SiteManager.getInstance().getSite(sitePosition);
        mSite.initCells();

        siteViewGroup.setSiteData(mSite);
        siteViewGroup.initCells();

        deviceListView = (ListView) rootView.findViewById(R.id.device_list);

        deviceAdapter = new DeviceListAdapter(getActivity(), this);

        updateDeviceListFooter();
        // Only the owner gets the add-device footer; without configuration or a logged-in user no
        // footer is added.
        String userId = mSite.getSiteConfiguration() != null && GtoApplication.getLoggedInUserId() != null
                ? GtoApplication.getLoggedInUserId() : null;
        if (userId != null ? userId.equalsIgnoreCase(mSite.getSiteConfiguration().getOwnerId()) : false) {
            View footer = inflater.inflate(R.layout.footer_add_device, null);
            footer.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Taps that land while the navigation drawer is open are ignored.
                    if (NavigationActivity.isDrawerOpen())
                        return;
                    addDevice();
                }
            });

            // The footer is added as not selectable, so item clicks never report its position.
            deviceListView.addFooterView(footer, null, false);
        }

        deviceListView.setAdapter(deviceAdapter);
        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A plain row tap opens the device screen through the Menu action.
                onDeviceListSelected(position, SelectAction.Menu);
            }
        });
        setupSwipeDismiss();

        siteNameView = (TextView) rootView.findViewById(R.id.lbl_site_name);
        if (!TextUtils.isEmpty(mSite.getSiteName()))
            siteNameView.setText(mSite.getSiteName());


        siteMenuButton = (ImageView) rootView.findViewById(R.id.iv_site_menu);
        siteMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The site menu needs a site id; the result goes to the parent fragment under the
                // remove-or-leave request code.
                String siteId = mSite.getSiteId();
                if (!TextUtils.isEmpty(siteId)) {
                    Intent siteMenuIntent = new Intent(getActivity(), SiteMenuActivity.class);
                    siteMenuIntent.putExtra(SiteViewFragment.EXTRA_SITE_ID, siteId);

                    getParentFragment().startActivityForResult(siteMenuIntent, SiteMenuActivity.REQUEST_CODE_REMOVE_OR_LEAVE_SITE);

                    getActivity().overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
                }
            }
        });


        favoriteButton = (ImageView) rootView.findViewById(R.id.iv_favorite);

        // FavoriteUtil sets up the favorite button for this site and calls favoriteSet on this
        // fragment when the favorite changes.
        FavoriteUtil.favoriteSite(favoriteButton, mSite, sitePosition, this);

        groupEditButton = (ImageView) rootView.findViewById(R.id.iv_group_edit);

        groupEditButton = (ImageView) rootView.findViewById(R.id.iv_group_edit);

        groupEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setGroupEditMode(true);
            }
        });

        // Returning false leaves the long press unconsumed.
        groupEditButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });

        groupEditButton2 = (ImageView) rootView.findViewById(R.id.iv_group_edit2);

        groupEditButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setGroupEditMode(true);
            }
        });

        groupEditButton2.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });

        // The three shortcut rows are for garage doors, lights and gates, as labelled in
        // updateShortcutVisibility.
        shortcutLayout = (LinearLayout) rootView.findViewById(R.id.ll_shortcut);
        shortcutOneLayout = (LinearLayout) rootView.findViewById(R.id.inc_shortcut_one);// gdo
        shortcutTwoLayout = (LinearLayout) rootView.findViewById(R.id.inc_shortcut_two);// lights
        shortcutThreeLayout = (LinearLayout) rootView.findViewById(R.id.inc_shortcut_three);// gate

        // Unlike operateAllDoors, this selects doors by device type and operates only cells that
        // are shown; closed, known, operable doors are opened.
        Button mOpenAll = (Button) shortcutOneLayout.findViewById(R.id.btn_open_or_on);
        mOpenAll.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                boolean any = false;

                for (CellData data : mSite.getCellDataList()) {
                    if (DeviceManager.isGdo(data.mDeviceType) && data.isDeviceStateKnown() && !data.isOpenOrOn()
                            && mSite.isDeviceOperableByUserInThisSite(data.getDeviceId())) {
                        if (data.mShow) {
                            markOperationInAction(data);
                            any = true;
                            data.operateDevice(AcpHandler.DeviceAction.Open);
                        }
                    }
                }
                if (!any) {
                    UiUtil.vibrate(50);
                }

                GtoApplication.IS_BANNER_SHOWN = true;
                Log.d("GtoApplication.IS_BANNER_SHOWN = ", "GtoApplication.IS_BANNER_SHOWN = true");
            }

        });
        // Closes every shown, operable garage door whose known state is open; a vibration signals
        // that none qualified.
        Button mCloseAll = (Button) shortcutOneLayout.findViewById(R.id.btn_close_or_off);
        mCloseAll.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                boolean any = false;

                for (CellData data : mSite.getCellDataList()) {
                    if (DeviceManager.isGdo(data.mDeviceType)) {
                        if (data.isDeviceStateKnown()
                                && data.isOpenOrOn() && mSite.isDeviceOperableByUserInThisSite(data.getDeviceId())) {
                            if (data.mShow) {
                                markOperationInAction(data);
                                any = true;
                                data.operateDevice(AcpHandler.DeviceAction.Close);
                            }
                        }
                    }
                }
                if (!any) {
                    UiUtil.vibrate(50);
                }

                GtoApplication.IS_BANNER_SHOWN = true;
                Log.d("GtoApplication.IS_BANNER_SHOWN = ", "GtoApplication.IS_BANNER_SHOWN = true");
            }

        });

        // The light shortcuts reuse operateAllLights, so hidden lights are operated too, without
        // animation.
        Button mOnAll = (Button) shortcutTwoLayout.findViewById(R.id.btn_open_or_on);
        mOnAll.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                operateAllLights(true);
            }

        });
        Button mOffAll = (Button) shortcutTwoLayout.findViewById(R.id.btn_close_or_off);
        mOffAll.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                operateAllLights(false);
            }

        });

        // Opens every shown, operable gate whose known state is closed, with the same vibration
        // feedback as the door shortcuts.
        Button mOpenAllGates = (Button) shortcutThreeLayout.findViewById(R.id.btn_open_or_on);
        mOpenAllGates.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                boolean any = false;

                for (CellData data : mSite.getCellDataList()) {
                    if (DeviceManager.isGate(data.mDeviceType) && data.isDeviceStateKnown() && !data.isOpenOrOn()
                            && mSite.isDeviceOperableByUserInThisSite(data.getDeviceId())) {
                        if (data.mShow) {
                            markOperationInAction(data);
                            any = true;
                            data.operateDevice(AcpHandler.DeviceAction.Open);
                        }
                    }
                }
                if (!any) {
                    UiUtil.vibrate(50);
                }

                GtoApplication.IS_BANNER_SHOWN = true;
                Log.d("GtoApplication.IS_BANNER_SHOWN = ", "GtoApplication.IS_BANNER_SHOWN = true");
            }

        });
        // Closes every shown, operable gate whose known state is open; unlike the other door and
        // gate shortcuts, it leaves the banner flag unchanged.
        Button mCloseAllGates = (Button) shortcutThreeLayout.findViewById(R.id.btn_close_or_off);
        mCloseAllGates.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                boolean any = false;

                for (CellData data : mSite.getCellDataList()) {
                    if (DeviceManager.isGate(data.mDeviceType)) {
                        if (data.isDeviceStateKnown()
                                && data.isOpenOrOn() && mSite.isDeviceOperableByUserInThisSite(data.getDeviceId())) {
                            if (data.mShow) {
                                markOperationInAction(data);
                                any = true;
                                data.operateDevice(AcpHandler.DeviceAction.Close);
                            }
                        }
                    }
                }
                if (!any) {
                    UiUtil.vibrate(50);
                }
            }

        });
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that no callback reaches a host the fragment has left.
        listener = null;
    }

    /**
     * Maps a list row and an action to a device: Menu and Info open the device screen, Gdo and
     * Light operate the row's door or light, and other actions do nothing.
     */
    public void onDeviceListSelected(int position, SelectAction action) {
        Object selectedItem = deviceAdapter.getItem(position);
        if (!(selectedItem instanceof DeviceListAdapter.CellDataWrapper))
            return;

        DeviceListAdapter.CellDataWrapper wrapper = (DeviceListAdapter.CellDataWrapper) selectedItem;
        CellData data = wrapper.gdoData;
        // A row holding only a light falls back to its light data; rows with neither are ignored.
        if (data == null)
            data = wrapper.lightData;

        if (data == null)
            return;

        switch (action) {
            case Menu:
                openDeviceView(data, false);
                break;

            case Info:
                openDeviceView(data, false);
                break;

            case Gdo:
                onDoubleTap(wrapper.gdoData);
                break;

            case Light:
                onDoubleTap(wrapper.lightData);
                break;
        }

    }

    /**
     * Operates a device from a double tap unless group edit is on, the user may not operate it, or
     * it is in UL lockout; each refusal vibrates and shows a dialog.
     */
    @Override
    public void onDoubleTap(CellData data) {
        if (groupEditMode)
            return;
        if (!mSite.isDeviceOperableByUserInThisSite(data.getDeviceId())) {
            UiUtil.vibrate(50);
            NoPermissionToOperateDeviceFragment.newInstance().show(getChildFragmentManager(), "");
            return;
        }
        if (data.isUlLockout()) {
            UiUtil.vibrate(50);
            UlLockoutDialogFragment.newInstance().show(getChildFragmentManager(), "");
            return;
        }
        // The command is sent before the cell is marked in action, so the cell's timers start
        // right after the command.
        data.operateDevice();
        markOperationInAction(data);
    }

    @Override
    public void onLongPress(CellData data) {
    }

    /**
     * Undoes what onResume registered, drops the cell timers and detaches lockout callbacks, so no
     * callback or timer reaches a paused fragment.
     */
    @Override
    public void onPause() {
        SiteManager.getInstance().removeListener(siteListener);
        AccessControlManager.getInstance().removeListener(accessControlListener);
        AppChannelManager.getInstance().removeListener(channelListener);

        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(siteChangeReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(backPressedReceiver);

        removeOperationTimeouts();
        setUlLockoutListenerOnDevices(null);
        deviceAdapter.onPause();

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Code 3 is the storage request from the image picker; when granted, the picker opens
            // as if permission had been held.
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(i, 3);

                }
            }
        }
    }

    /**
     * Registers listeners, then, unless group edit is active, rebuilds the grid, timers, list and
     * scroll position from the current site data.
     */
    @Override
    public void onResume() {
        super.onResume();

        SiteManager.getInstance().addListener(siteListener);

        // With no stored profile one is requested; it arrives through siteListener.userProfile,
        // which also reloads the home image.
        if ((mSite != null) && (UserManager.getInstance().getUserProfile() == null))
            apiClient.requestUserProfile(null);

        AccessControlManager.getInstance().addListener(accessControlListener, false);
        AppChannelManager.getInstance().addListener(channelListener);

        LocalBroadcastManager.getInstance(getContext()).registerReceiver(siteChangeReceiver,
                new IntentFilter(END_GROUP_EDIT));

        LocalBroadcastManager.getInstance(getContext()).registerReceiver(backPressedReceiver,
                new IntentFilter(BACK_BUTTON_PRESSED));

        // During group edit the listeners and receivers stay registered, but the rebuild is
        // skipped so the unsaved arrangement remains on screen.
        if (groupEditMode)
            return;

        if (hasNewDevice) {
            // One toast announces the added device, worded for reprovisioning, replacement or a
            // plain addition, and the stored result is then cleared.
            if (reprovisioned) {
                Toast.makeText(getActivity(), getString(R.string.device_reprovisioned, newDeviceName),
                        Toast.LENGTH_LONG).show();
            } else if (replacement) {
                Toast.makeText(getActivity(), getString(R.string.device_replaced, newDeviceName),
                        Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getActivity(), getString(R.string.device_added, newDeviceName),
                        Toast.LENGTH_LONG).show();
            }
            hasNewDevice = false;
            newDeviceName = null;
            reprovisioned = false;
            replacement = false;
        }
        mSite = SiteManager.getInstance().getSite(sitePosition);

        updateLogTag();

        Site favorite = SiteManager.getInstance().getFavoriteSite();
        // The favorite icon is filled when the favorite site's order equals this fragment's
        // position.
        if ((favorite != null) && (favorite.getOrder() == sitePosition))
            favoriteButton.setImageResource(R.drawable.add_fav_view_icon_selected);
        else
            favoriteButton.setImageResource(R.drawable.add_fav_view_icon);

        mSite.initCells();

        siteViewGroup.setSiteData(mSite);

        siteViewGroup.initCells();

        siteNameView.setText(mSite.getSiteName());

        updateShortcutVisibility();

        int y = 0;

        // Runs after the cells are rebuilt, because it looks up the new cell views to post timers
        // on.
        resumeOperationTimeouts();

        deviceAdapter.onResume();
        deviceAdapter.init();

        deviceListView.setAdapter(deviceAdapter);

        // A saved instance state wins; otherwise, with retainData, the scroll stored per site in
        // SiteManager is used, and zero means no scroll.
        if (savedState != null) {
            y = savedState.getInt("site_scroll_y");
        } else if (retainData) {
            y = SiteManager.getInstance().loadScrollY(mSite.getSiteId());
        }

        if (y > 0) {
            siteViewGroup.scrollTo(0, y);
        }

        // Fresh states are requested for every device, and the lockout callback is attached once
        // the cells exist.
        mSite.requestStateForAllDevicesInSite();
        setUlLockoutListenerOnDevices(this);
        updateDeviceListFooter();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The scroll position is stored both in the bundle and per site in SiteManager, which
        // onResume reads when retainData is set.
        if (siteViewGroup != null) {
            int y = siteViewGroup.getScrollY();
            outState.putInt("site_scroll_y", y);
            SiteManager.getInstance().saveScrollY(mSite.getSiteId(), y);
        }
    }

    @Override
    public void onSingleTap(CellData data) {
        // A single tap on a cell opens the device screen.
        openDeviceView(data, false);
    }

    @Override
    public void onSiteNameDialogCancelledInteraction(String siteName) {

    }

    @Override
    public void onSiteNameDialogFragmentInteraction(String siteName) {
        // An empty name or one equal to the current name changes nothing.
        if (siteName.equals(mSite.getSiteName()) || siteName.isEmpty())
            return;

        siteNameView.setText(siteName);
        mSite.setSiteName(siteName);

        // Dummy sites only change locally; real sites update the local database and, when they
        // have configuration, push it to the cloud.
        if (!mSite.isDummySite()) {// change site name in db, save it on cloud
            DatabaseUtil.updateSiteConfiguration(mSite.getSiteId(), siteName, mSite.getSequenceNumber(), mSite.getSiteConfiguration());

            // trigger the cloud
            if (mSite.getSiteConfiguration() != null)
                apiClient.updateSiteConfig(mSite.getSiteConfiguration());
        }
    }

    @Override
    public void ulLockoutEnabled() {
        // Shows the lockout dialog when a door cell reports that UL lockout was enabled.
        UlLockoutDialogFragment.newInstance().show(getChildFragmentManager(), "");
    }

    /**
     * Posted at 20 s by markOperationInAction and resumeOperationTimeouts, and cancelled by a
     * matching state report; it asks the device for its state again.
     */
    private class DeviceStateTimeout extends CellView.TimeoutForDeviceState {
        final CellData cellData;

        DeviceStateTimeout(CellData cellData) {
            this.cellData = cellData;
        }

        @Override
        public void run() {
            if (cellData != null)
                cellData.requestDeviceState(true);
        }
    }

    /**
     * Posted at 40 s; if the cell is still in action it ends the operation, settles the cell on
     * its last known open or closed state and requests a fresh state.
     */
    private class OperationTimeout extends CellView.TimeoutForDeviceOperation {
        final CellData cellData;

        OperationTimeout(CellData cellData) {
            this.cellData = cellData;
        }

        @Override
        public void run() {
            if (cellData == null)
                return;

            if (cellData.getCellViewState() == CellView.State.IN_ACTION ||
                    cellData.getCellViewState() == CellView.State.IN_ACTION_OPENING_OR_TURNING_ON ||
                    cellData.getCellViewState() == CellView.State.IN_ACTION_CLOSING_OR_TURNING_OFF) {
                cellData.currentOperationTimedOut();
                if (cellData.isOpenOrOn()) {
                    cellData.setCellViewState(CellView.State.DEFAULT_OPEN_OR_ON);
                } else {
                    cellData.setCellViewState(CellView.State.DEFAULT_CLOSE_OR_OFF);
                }
                siteViewGroup.updateCellView(cellData);
                cellData.requestDeviceState(true);
            }
        }
    }

    /**
     * Implemented by the host activity; this class uses the button-code form for group edit and
     * the favorite form for favorite changes.
     */
    public interface OnFragmentInteractionListener {
        void onSiteViewFragmentInteraction(int button);

        void onSiteViewFragmentInteraction(int state, boolean isDeviceAdded);

        void onSiteViewFragmentInteraction(boolean siteFavorite, int sitePosition);
    }

}
