/*
 * Shows one site's members, pending invitations and devices as a single list, and lets the user
 * open, add, invite and swipe-remove entries, or remove or leave the whole site. onCreate loads
 * the Site from SiteManager and builds SiteMenuAdapter, which flattens the site configuration into
 * parallel per-row lists that every click, swipe and draw looks up by position. A confirmed swipe
 * removal edits the site configuration and sends it through
 * SiteManagementProtocol.updateSiteConfig. The SiteListener, registered in onResume and dropped in
 * onPause, receives the new configuration, rebuilds the list and toasts each removal it can
 * confirm. Results from child activities only set flags in onActivityResult; Android delivers
 * those before onResume, which shows the toasts and clears the flags.
 */
package com.calnelio.gtoaccess.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.dialog.SiteMenuDialogFragment;
import com.calnelio.gtoaccess.manager.DeviceManager;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.calnelio.gtoaccess.manager.UserManager;
import com.calnelio.gtoaccess.manager.UserManager.MemberRole;
import com.calnelio.gtoaccess.model.Site;
import com.calnelio.gtoaccess.view.SiteViewGroup;
import com.calnelio.gtoaccess.view.SwipeDismissListViewTouchListener;
import com.gtoaccess.entrematic.R;

import app.channel.ServiceRegistry;
import app.channel.SiteListener;
import app.channel.SiteManagementListener;
import app.channel.SiteManagementProtocol;
import app.model.Device;
import app.model.NamedEntity;
import app.model.PendingInvitee;
import app.model.SiteConfiguration;
import app.model.SiteMember;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements both overloads of the dialog callback: the three-argument one confirms removing a
 * single row, and the one-argument one confirms deleting or leaving the whole site.
 */
public class SiteMenuActivity extends BaseLoggedInFragmentActivity implements SiteMenuDialogFragment.OnFragmentInteractionListener {

    // extras
    public final static String SITE_ID = "site_id";

    /**
     * Sentinel strings stored in the adapter's items list for the two action rows; onItemClick
     * recognises those rows by calling equals on these values.
     */
    public final static String INVITE_NEW_MEMBER = "invite_new_member";
    public final static String ADD_DEVICE = "add_device";

    // request codes
    private static final int REQUEST_CODE_ADD_DEVICE = 1;
    private static final int REQUEST_CODE_INVITE_MEMBER = 2;
    public static final int REQUEST_CODE_REMOVE_OR_LEAVE_SITE = 2;
    /**
     * A RESULT_OK from MemberViewActivity only sets mRoleChanged, which onResume clears.
     */
    private static final int REQUEST_CODE_VIEW_MEMBER = 3;

    /**
     * Taken from ServiceRegistry in onCreate; receives updateSiteConfig, deleteSite and quitSite,
     * and their outcomes come back through mSiteListener.
     */
    private SiteManagementProtocol mSiteController;

    private SiteMenuAdapter mAdapter;
    /**
     * Fetched again by id in onResume, so after returning from another screen it is the object
     * SiteManager currently holds for this site.
     */
    private Site mSite;
    /**
     * Recomputed in onResume and on every accepted site configuration, because a configuration
     * change can change the user's role.
     */
    private MemberRole mMemberRole;
    private ListView mListView;
    private ProgressBar mProgressBar;
    private SwipeDismissListViewTouchListener mSwipeListener;
    /**
     * Screen (child) index of the row whose removal was last confirmed; -1 until a removal is
     * confirmed. The siteConfig callback passes mListView.getChildAt(mSwipedPosition) to the swipe
     * listener to reset that row.
     */
    private int mSwipedPosition = -1;
    /** Row object shown in the open remove dialog, kept so a list rebuild cannot change it. */
    private Object mPendingRemoveItem;
    // AddDeviceActivity の結果
    private boolean mHasNewDevice;
    private String mNewDeviceName;
    private boolean mReprovisioned;
    private boolean mReplacement;
    // InviteMemberActivity の結果
    private boolean mHasNewMember;
    private String mNewMemberName;
    // MemberViewActivity の結果
    private boolean mRoleChanged;
    /**
     * Entities whose removal the user confirmed. Each stays here until a later site configuration
     * no longer contains its guid; then the find helpers return it for a toast and drop it from
     * the list.
     */
    private List mRemovedHomeDevices;
    private List mRemovedMembers;
    private List mRemovedPendingInvitees;

    /**
     * Callbacks run their UI work through runOnUiThread. Each one first drops events for other
     * sites and events that arrive while the activity is finishing.
     */
    private SiteManagementListener mSiteListener = new SiteListener() {
        @Override
        public void deleteSiteResult(String siteId, final SiteManagementListener.DeleteSiteResult result) {
            // Site ids are compared with equalsIgnoreCase here, matching the id comparisons used
            // everywhere else in this class.
            if (!mSite.getSiteId().equalsIgnoreCase(siteId)) {
                return;
            }
            if (isFinishing()) {
                Log.d("SiteMenuActivity", "The activity is not there any more");
                return;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only SiteDeleted closes the screen, with RESULT_OK. Any other result hides
                    // the progress bar and passes the enum constant's name to an error dialog.
                    if (result == SiteManagementListener.DeleteSiteResult.SiteDeleted) {
                        Log.d("SiteMenuActivity", "Removed site");
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        hideProgressBar();
                        SiteMenuDialogFragment dialog = SiteMenuDialogFragment.newInstance(SiteMenuDialogFragment.DIALOG_DELETE_SITE_ERROR, result.name());
                        dialog.show(getSupportFragmentManager(), "Remove site error");
                    }
                }
            });
        }

        @Override
        public void siteConfig(final SiteConfiguration siteConfig) {
            if (!siteConfig.getGuid().equalsIgnoreCase(mSite.getSiteId())) {
                return;
            }
            Log.d("SiteMenuActivity", "Received site config: " + siteConfig.toString());
            if (isFinishing()) {
                Log.d("SiteMenuActivity", "The activity is not there any more");
                return;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // If the logged-in user is still listed in the new configuration, the list is
                    // refreshed. Otherwise the user has left or was removed, and the activity
                    // finishes with RESULT_OK.
                    if (siteConfig.findUserByName(GtoApplication.getLoggedInUserId()) != null) {
                        Log.d("SiteMenuActivity", "Update ListView");
                        mMemberRole = UserManager.getMemberRole(GtoApplication.getLoggedInUserId(), mSite);
                        hideProgressBar();
                        mAdapter.setSite(mSite);
                        mAdapter.rebuildItems(getApplicationContext());
                        mAdapter.notifyDataSetChanged();
                        // The swiped row is reset only when a removal position was recorded and no
                        // new-member result is still waiting to be toasted.
                        if (!mHasNewMember && mSwipedPosition >= 0) {
                            mSwipeListener.resetView(mListView.getChildAt(mSwipedPosition));
                        }
                        // Each find helper returns at most one entity per call, so one
                        // configuration update gives at most one toast per kind. Any other
                        // confirmed removals wait for later updates.
                        Device deletedDevice = findDeletedHomeDevice();
                        if (deletedDevice != null) {
                            String message = getString(R.string.device_deleted_toast, deletedDevice.getName());
                            Toast.makeText(SiteMenuActivity.this, message, Toast.LENGTH_LONG).show();
                            // Local home-device data is saved again only after a removed device is
                            // confirmed gone from the configuration.
                            SiteViewGroup.saveHomeDeviceLocalData(mSite);
                        }
                        SiteMember deletedMember = findDeletedMember();
                        if (deletedMember != null) {
                            String message = getString(R.string.member_deleted_toast, deletedMember.getName());
                            Toast.makeText(SiteMenuActivity.this, message, Toast.LENGTH_LONG).show();
                        }
                        PendingInvitee deletedInvitee = findDeletedPendingInvitee();
                        if (deletedInvitee != null) {
                            String message = getString(R.string.pending_invitee_deleted_toast, deletedInvitee.getName());
                            Toast.makeText(SiteMenuActivity.this, message, Toast.LENGTH_LONG).show();
                        }
                        return;
                    }
                    Log.d("SiteMenuActivity", "User no longer a member of " + siteConfig.getGuid());
                    setResult(RESULT_OK);
                    finish();
                }
            });
        }
    };

    /**
     * Only a RESULT_OK is recorded. The flags set here are consumed in onResume, which runs after
     * this method when the activity returns to the front.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("SiteMenuActivity", "onActivityResult: requestCode = " + requestCode + "  resultCode = " + resultCode);
        if (requestCode == REQUEST_CODE_ADD_DEVICE && resultCode == RESULT_OK) {
            // A null data Intent leaves mHasNewDevice false, so no device toast is shown.
            if (data != null) {
                mHasNewDevice = true;
                mNewDeviceName = data.getStringExtra("new_device_name");
                mReprovisioned = data.getBooleanExtra("reprovisioned", false);
                mReplacement = data.getBooleanExtra("replacement", false);
                Log.d("SiteMenuActivity", "onActivityResult: mNewDeviceName = " + mNewDeviceName + "  mReprovisioned = " + mReprovisioned + " mReplacement = " + mReplacement);
            }
        } else if (requestCode == REQUEST_CODE_INVITE_MEMBER && resultCode == RESULT_OK) {
            if (data != null) {
                mHasNewMember = true;
                mNewMemberName = data.getStringExtra("new_member_name");
                Log.d("SiteMenuActivity", "onActivityResult: mNewMemberName = " + mNewMemberName);
            }
        } else if (requestCode == REQUEST_CODE_VIEW_MEMBER && resultCode == RESULT_OK) {
            // Set regardless of whether an Intent came back; the member activity returns no extras
            // that are read here.
            mRoleChanged = true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the activity is already finishing once super.onCreate returns, no setup runs.
        if (isFinishing()) return;
        // Publishes this activity in a static field on GtoApplication.
        GtoApplication.GlobalActivity = this;

        // The banner opens at most once per IS_BANNER_SHOWN cycle, because the flag is cleared
        // right after opening it.
        if (GtoApplication.IS_BANNER_SHOWN && GtoApplication.APP_STATUS_PREF == 2) {
            GtoApplication.openBanner();
            GtoApplication.IS_BANNER_SHOWN = false;
        }
        Log.d("SiteMenuActivity", "onCreate");
        setContentView(R.layout.activity_site_menu);

        String siteId = getIntent().getStringExtra(SITE_ID);
        // A missing or unknown site id gives null, and the activity finishes at once with
        // RESULT_OK.
        mSite = SiteManager.getInstance().getSite(siteId);
        if (mSite == null) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        // The removal-tracking lists are created only after the site has been found. The later
        // code adds to them and reads them without null checks.
        mRemovedHomeDevices = new ArrayList();
        mRemovedMembers = new ArrayList();
        mRemovedPendingInvitees = new ArrayList();
        mMemberRole = UserManager.getMemberRole(GtoApplication.getLoggedInUserId(), mSite);
        mSiteController = ServiceRegistry.getSmpHandler();

        TextView siteTitle = (TextView) findViewById(R.id.lbl_title);
        siteTitle.setText(mSite.getSiteName());

        mListView = (ListView)findViewById(R.id.lv_site_menu);
        // The adapter constructor already calls rebuildItems, so the list has content before
        // onResume rebuilds it again.
        mAdapter = new SiteMenuAdapter(this, mSite, mMemberRole);
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Log.d("SiteMenuActivity", "onItemClick: position = " + position);
                // Items hold model objects, the sentinel strings or null. Rows with a null item
                // match no branch, so a click on them only plays the transition.
                Object item = mAdapter.getItemAt(position);

                if (item instanceof Device) {
                    String deviceId = ((Device) item).getGuid();

                    Intent intent = new Intent(SiteMenuActivity.this, DeviceViewActivity.class);
                    intent.putExtra("site_id", mSite.getSiteId());
                    intent.putExtra("device_id", deviceId);
                    intent.putExtra("landing_page", false);
                    startActivity(intent);
                } else if (item instanceof SiteMember) {
                    String memberId = ((SiteMember) item).getGuid();

                    Intent intent = new Intent(SiteMenuActivity.this, MemberViewActivity.class);
                    intent.putExtra("site_id", mSite.getSiteId());
                    intent.putExtra("user_id", memberId);
                    intent.putExtra("is_pending_invitation", false);
                    // The same canRemoveMember rule that controls swiping decides whether the
                    // member screen offers removal.
                    intent.putExtra("show_remove_member", mAdapter.canRemoveMember(memberId));
                    startActivityForResult(intent, REQUEST_CODE_VIEW_MEMBER);
                } else if (item instanceof PendingInvitee) {
                    String inviteId = ((PendingInvitee) item).getGuid();

                    Intent intent = new Intent(SiteMenuActivity.this, MemberViewActivity.class);
                    intent.putExtra("site_id", mSite.getSiteId());
                    intent.putExtra("invite_id", inviteId);
                    intent.putExtra("is_pending_invitation", true);
                    intent.putExtra("show_remove_member", mAdapter.canRemoveMember(inviteId));
                    startActivityForResult(intent, REQUEST_CODE_VIEW_MEMBER);
                } else if (item instanceof String && item.equals(ADD_DEVICE)) {
                    Intent intent = new Intent(SiteMenuActivity.this, AddDeviceActivity.class);
                    intent.putExtra("site_id", mSite.getSiteId());
                    startActivityForResult(intent, REQUEST_CODE_ADD_DEVICE);
                } else if (item instanceof String && item.equals(INVITE_NEW_MEMBER)) {
                    Intent intent = new Intent(SiteMenuActivity.this, InviteMemberActivity.class);
                    intent.putExtra("site_id", mSite.getSiteId());
                    startActivityForResult(intent, REQUEST_CODE_INVITE_MEMBER);
                }
                // The transition runs after every click, including clicks that start no activity.
                overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
            }
        });

        // Create a swipe touch listener for this listView.
        mSwipeListener = new SwipeDismissListViewTouchListener(
                mListView,

                // Create swipe setting instance.
                new SwipeDismissListViewTouchListener.DismissCallbacks() {
                    // Swiping is allowed only on device rows for owners and on member or
                    // invitation rows that canRemoveMember accepts; all other rows refuse.
                    @Override
                    public boolean canDismiss(int position) {// called when listView item will be pulled.
                        // Which rows may be swiped open is decided by type and role in
                        // canDismiss.
                        return mAdapter.canDismiss(position);
                    }

                    @Override
                    public boolean canRemove(int position) {
                        return true;
                    }

                    @Override
                    public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                    }

                    // Receives two positions: position indexes the adapter's lists, and
                    // screenPosition is the visible child index. Both are passed to the dialog and
                    // returned in its confirm callback.
                    public void onTapRemove(int position, int screenPosition) {
                        // ListView は position の上下の item を表示してなくても内部的には管理している。
                        // こいつ、画面上の位置は screenPosition で表わしている。
                        Log.d("SiteMenuActivity", "onTapRemove: " + position + "  screenPosition: " + screenPosition);
                        Object item = mAdapter.getItemAt(position);
                        String name = "";
                        int id;
                        // Every row that is not a device uses the member-removal dialog. That
                        // includes pending invitees, and the name stays empty if the item is
                        // neither a member nor an invitee.
                        if (item instanceof Device) {
                            name = ((Device)item).getName();
                            id = SiteMenuDialogFragment.DIALOG_REMOVE_DEVICE;
                        }else{
                            if (item instanceof SiteMember){
                                name = ((SiteMember)item).getName();
                            }else if (item instanceof PendingInvitee){
                                name = ((PendingInvitee)item).getName();
                            }
                            id = SiteMenuDialogFragment.DIALOG_REMOVE_MEMBER;
                        }
                        SiteMenuDialogFragment dialog = SiteMenuDialogFragment.newInstance(
                                id, name, mSite.getSiteName(), position, screenPosition);
                        mPendingRemoveItem = item;
                        dialog.show(getSupportFragmentManager(), "Remove");
                    }

                    @Override
                    public void onTapFavorite(int position, int screenPosition) {
                    }
                });
        // The same listener handles touches and, through makeScrollListener, scroll events.
        mListView.setOnTouchListener(mSwipeListener);
        // For the list will scroll when user try to swipe, call it as follows.
        mListView.setOnScrollListener(mSwipeListener.makeScrollListener());

        View backButton = findViewById(R.id.btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("SiteMenuActivity", "onClick: button back");
            SiteMenuActivity.this.finish();
            }
        });

        mProgressBar = (ProgressBar)findViewById(R.id.pb_progress);
    }

    /**
     * id is the adapter position given to the dialog, and screenPosition is the visible child
     * index used only for mSwipedPosition.
     */
    @Override
    public void onSiteMenuDialogFragmentInteraction(boolean yes, int id, int screenPosition) {
        // screenPosition は mSwipedPosition を計算するためにのみ使用することに注意すること。

        if (yes){
            Log.d("SiteMenuActivity", "onSiteMenuDialogFragmentInteraction: removed = true position = " + id);
            mSwipedPosition = screenPosition;
            SiteConfiguration newSiteConfig = mSite.getSiteConfiguration();
            //-------------------------------------------------------------------------------------
            Object object = mPendingRemoveItem != null ? mPendingRemoveItem : mAdapter.getItemAt(id);
            mPendingRemoveItem = null;
            if (object instanceof Device){
                Device device = (Device)object;
                // Searches the configuration's device list by guid, ignoring case. When a match is
                // found, loop is its index. Example: devices [A, B, C] and removing B stops at
                // loop = 1, records B, and leaves [A, C].
                boolean found = false;
                List<Device> devices = newSiteConfig.getDevices();
                int loop = 0;
                for (Device d : devices){
                    if (d.getGuid().equalsIgnoreCase(device.getGuid())){
                        found = true;
                        break;
                    }
                    loop++;
                }
                // If the device is no longer in the configuration, nothing is sent and the
                // progress bar stays hidden.
                if (found) {
                    mRemovedHomeDevices.add(devices.get(loop));
                    devices.remove(loop);
                } else {
                    Log.w("SiteMenuActivity", "No such home device in SiteConfiguration.");
                    return;
                }
            }else if (object instanceof SiteMember){
                SiteMember siteMember = (SiteMember)object;
                // The member is recorded for the later toast only if removeUser reports that it
                // removed it; otherwise the method returns without sending anything.
                if (mSite.removeUser(siteMember.getGuid())){
                    mRemovedMembers.add(siteMember);
                }else{
                    Log.w("SiteMenuActivity", "No such user in SiteConfiguration.");
                    return;
                }
            }else if (object instanceof PendingInvitee){
                PendingInvitee pendingInvitationUser = (PendingInvitee)object;
                if (mSite.removePendingInvitee(pendingInvitationUser.getGuid())){
                    mRemovedPendingInvitees.add(pendingInvitationUser);
                }else{
                    Log.w("SiteMenuActivity", "No such pending invitation in SiteConfiguration.");
                    return;
                }
            }
            // The progress bar stays visible until a siteConfig callback for this site hides it.
            // If the item was none of the three types, the configuration is sent unchanged.
            mProgressBar.setVisibility(View.VISIBLE);
            mSiteController.updateSiteConfig(newSiteConfig);
        }
    }

    /**
     * Owners delete the site, with false as the second argument; every other role quits it. The
     * outcome arrives in deleteSiteResult or as a configuration without this user.
     */
    @Override
    public void onSiteMenuDialogFragmentInteraction(boolean yes) {
        if (yes) {
            mProgressBar.setVisibility(View.VISIBLE);
            if (mMemberRole == MemberRole.OWNER) {
                mSiteController.deleteSite(mSite.getSiteId(), false);
            } else {
                mSiteController.quitSite(mSite.getSiteId());
            }
        }
    }

    /**
     * Does nothing while finishing or before the progress bar has been looked up in onCreate.
     */
    private void hideProgressBar() {
        if (!isFinishing()) {
            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.GONE);
            }
        }
    }

    // Returns a removed home device that is no longer in the site configuration, and forgets it.
    private Device findDeletedHomeDevice() {
        // With nothing pending, the configuration is not read at all.
        if (mRemovedHomeDevices.size() == 0) {
            return null;
        }
        List<Device> devices = mSite.getSiteConfiguration().getDevices();
        boolean found = false;
        // Returns the first pending device whose guid is missing from the current devices. The
        // remove call is followed directly by return, so iteration never continues over the
        // changed list. Example: pending [X, Y] with only Y still configured returns X and leaves
        // [Y].
        for (Device removed : (List<Device>) mRemovedHomeDevices) {
            found = false;
            for (Device device : devices) {
                if (removed.getGuid().equalsIgnoreCase(device.getGuid())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                mRemovedHomeDevices.remove(removed);
                return removed;
            }
        }
        return null;
    }

    // Returns a removed member that is no longer in the site configuration, and forgets it.
    private SiteMember findDeletedMember() {
        // Same shape as findDeletedHomeDevice, but matched against the configuration's users.
        if (mRemovedMembers.size() == 0) {
            return null;
        }
        List<SiteMember> members = mSite.getSiteConfiguration().getUsers();
        boolean found = false;
        for (SiteMember removed : (List<SiteMember>) mRemovedMembers) {
            found = false;
            for (SiteMember member : members) {
                if (removed.getGuid().equalsIgnoreCase(member.getGuid())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                mRemovedMembers.remove(removed);
                return removed;
            }
        }
        return null;
    }

    // Returns a removed pending invitee that is no longer in the site configuration, and forgets it.
    private PendingInvitee findDeletedPendingInvitee() {
        // Same shape as findDeletedHomeDevice, but matched against the configuration's
        // invitations.
        if (mRemovedPendingInvitees.size() == 0) {
            return null;
        }
        List<PendingInvitee> invitees = mSite.getSiteConfiguration().getInvitations();
        boolean found = false;
        for (PendingInvitee removed : (List<PendingInvitee>) mRemovedPendingInvitees) {
            found = false;
            for (PendingInvitee invitee : invitees) {
                if (removed.getGuid().equalsIgnoreCase(invitee.getGuid())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                mRemovedPendingInvitees.remove(removed);
                return removed;
            }
        }
        return null;
    }

    /**
     * While another screen is in front, configuration events are not received; onResume rebuilds
     * from SiteManager's current state instead.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.d("SiteMenuActivity", "onPause");
        SiteManager.getInstance().removeListener(mSiteListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("SiteMenuActivity", "onResume: mHasNewDevice: " + mHasNewDevice + "  mHasNewMember: " + mHasNewMember + "  mRoleChanged: " + mRoleChanged);
        // If the site has disappeared while this screen was in the background, the activity
        // finishes with RESULT_OK.
        mSite = SiteManager.getInstance().getSite(mSite.getSiteId());
        if (mSite == null) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        mMemberRole = UserManager.getMemberRole(GtoApplication.getLoggedInUserId(), mSite);
        mAdapter.setSite(mSite);
        mAdapter.rebuildItems(getApplicationContext());
        mAdapter.notifyDataSetChanged();

        // The listener is added after the rebuild, so events from now on refresh a list that is
        // already current.
        SiteManager.getInstance().addListener(mSiteListener);

        // Only one device toast is shown: reprovisioned takes precedence over replacement, which
        // takes precedence over a plain add.
        if (mHasNewDevice) {
            if (mReprovisioned) {
                Toast.makeText(this, getString(R.string.device_reprovisioned, mNewDeviceName), Toast.LENGTH_LONG).show();
            } else if (mReplacement) {
                Toast.makeText(this, getString(R.string.device_replaced, mNewDeviceName), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, getString(R.string.device_added, mNewDeviceName), Toast.LENGTH_LONG).show();
            }
            mHasNewDevice = false;
            mNewDeviceName = null;
            mReprovisioned = false;
            mReplacement = false;
        }
        if (mHasNewMember) {
            Toast.makeText(this, getString(R.string.invitation_sent, mNewMemberName), Toast.LENGTH_LONG).show();
            mHasNewMember = false;
            mNewMemberName = null;
        }
        // Only cleared here; the rebuild above already reflects any role change.
        if (mRoleChanged) {
            mRoleChanged = false;
        }
    }

    /**
     * Holds each row in five parallel lists: itemTypes, labels, statuses, icons and items. Every
     * step in rebuildItems appends exactly one entry to all five, so index i describes the same
     * row everywhere, and getView, canDismiss, isEnabled and getItemAt read them by position.
     */
    private class SiteMenuAdapter extends BaseAdapter {
        // position: listViewの項目のインデックスを表す数値
        // itemType: 項目の部品を選択するために、等しい項目タイプを集約した内部的な数値
        // labels
        // statuses: フィールド status(SiteMember, PendingInvitation)用
        // icons: 象形文字を格納する。象形文字そのものでなく、drawableのIDを格納すること

        private static final int TYPE_SECTION_SEPARATOR = 0;
        /**
         * Row-type values are returned from getItemViewType, so each must lie in 0..TYPE_COUNT-1,
         * as ListView requires for recycling views.
         */
        private static final int TYPE_LIST_SEPARATOR_REMOVE_OR_LEAVE_SITE = 1;
        private static final int TYPE_LIST_ITEM_HOME_DEVICE = 2;
        private static final int TYPE_LIST_ITEM_TEXT = 3;
        private static final int TYPE_LIST_SEPARATOR = 4;
        private static final int TYPE_LIST_ITEM_MEMBER = 5;
        private static final int TYPE_LIST_ITEM_PENDING_INVITATION = 6;
        private static final int TYPE_LIST_ITEM_REMOVE_OR_LEAVE_SITE = 7;
        private static final int TYPE_LIST_ITEM_ADD_DEVICE = 8;
        private static final int TYPE_LIST_ITEM_INVITE_NEW_MEMBER = 9;
        /**
         * Returned by getViewTypeCount; it must stay larger than the largest type value above (9).
         */
        private static final int TYPE_COUNT = 10;

        private LayoutInflater inflater;
        private int backgroundColor;
        private int titleColor;
        private int dividerColor;
        private int menuBackgroundColor;
        private int removeBackgroundColor;
        private Context context;
        /**
         * Raw Lists: itemTypes holds Integers, labels and statuses hold Strings or null, and each
         * icons entry is a List of drawable ids.
         */
        private List itemTypes = new ArrayList();
        private List labels = new ArrayList();
        private List statuses = new ArrayList();
        private List icons = new ArrayList();
        private List items = new ArrayList();// contains the real object corresponding to the above ones.
        private Site site;
        private MemberRole memberRole;

        public SiteMenuAdapter(Context context, Site site, MemberRole memberRole) {
            super();
            this.context = context;
            inflater = LayoutInflater.from(context);
            // All colours are resolved once here and reused on every bind.
            backgroundColor = ContextCompat.getColor(context, android.R.color.transparent);
            titleColor = ContextCompat.getColor(context, R.color.screen_title_text);
            dividerColor = ContextCompat.getColor(context, R.color.sub_menu_divider);
            menuBackgroundColor = ContextCompat.getColor(context, R.color.site_menu_background);
            removeBackgroundColor = ContextCompat.getColor(context, R.color.list_item_remove_background);
            this.site =  site;
            this.memberRole = memberRole;
            rebuildItems(context);
            Log.d("SiteMenuActivity", "MemberRole: " + memberRole);
        }

        /**
         * Only replaces the site reference; rebuildItems must be called afterwards for the rows to
         * change.
         */
        private void setSite(Site s) {
            site = s;
            Log.d("SiteMenuActivity", "setSite: " + site);
        }

        /**
         * The two text labels are hidden with INVISIBLE, so they keep their layout space; the
         * other views use GONE and collapse.
         */
        private void setRowVisibility(SiteRowViewHolder holder, boolean headName, boolean name, boolean status, boolean iconFirst, boolean iconSecond, boolean removeButton, boolean removeLayout) {
            if (headName) {
                holder.headName.setVisibility(View.VISIBLE);
            } else {
                holder.headName.setVisibility(View.INVISIBLE);
            }
            if (name) {
                holder.name.setVisibility(View.VISIBLE);
            } else {
                holder.name.setVisibility(View.INVISIBLE);
            }
            if (status) {
                holder.status.setVisibility(View.VISIBLE);
            } else {
                holder.status.setVisibility(View.GONE);
            }
            if (iconFirst) {
                holder.iconFirst.setVisibility(View.VISIBLE);
            } else {
                holder.iconFirst.setVisibility(View.GONE);
            }
            if (iconSecond) {
                holder.iconSecond.setVisibility(View.VISIBLE);
            } else {
                holder.iconSecond.setVisibility(View.GONE);
            }
            if (removeButton) {
                holder.removeButton.setVisibility(View.VISIBLE);
            } else {
                holder.removeButton.setVisibility(View.GONE);
            }
            if (removeLayout) {
                holder.removeLayout.setVisibility(View.VISIBLE);
            } else {
                holder.removeLayout.setVisibility(View.GONE);
            }
        }

        /**
         * Device rows open only for owners. Member and invitation rows follow canRemoveMember on
         * their guid, and every other row returns false.
         */
        boolean canDismiss(int position) {

            if ((Integer)itemTypes.get(position) == TYPE_LIST_ITEM_HOME_DEVICE) {
                if (memberRole == MemberRole.OWNER) {
                    return true;
                }
            } else if ((Integer)itemTypes.get(position) == TYPE_LIST_ITEM_MEMBER) {
                return canRemoveMember(((NamedEntity)items.get(position)).getGuid());
            } else if ((Integer)itemTypes.get(position) == TYPE_LIST_ITEM_PENDING_INVITATION) {
                return canRemoveMember(((NamedEntity)items.get(position)).getGuid());
            }
            return false;
        }

        /**
         * The logged-in user can never be removed, and an administrator cannot remove the owner.
         * Otherwise owners and administrators may remove anyone, and all other roles nobody.
         * Example: an administrator checking the owner's guid gets false.
         */
        public boolean canRemoveMember(String guid) {
            if (guid.equalsIgnoreCase(GtoApplication.getLoggedInUserId())) {
                // Unable to remove myself from the site
                return false;
            }
            if (memberRole == MemberRole.ADMINISTRATOR && guid.equalsIgnoreCase(site.getSiteConfiguration().getOwnerId())) {
                // Admins are not allowed to remove the site owner
                return false;
            } else if (memberRole == MemberRole.OWNER || memberRole == MemberRole.ADMINISTRATOR) {
                return true;
            } else {
                return false;
            }
        }

        void rebuildItems(Context context) {
            // The role is re-read here, so the constructor's memberRole argument holds only until
            // the first rebuild.
            memberRole = UserManager.getMemberRole(GtoApplication.getLoggedInUserId(), site);

            labels.clear();
            statuses.clear();
            itemTypes.clear();
            icons.clear();
            items.clear();
            // One empty list is shared by every separator and the remove-or-leave row; nothing
            // adds to it.
            List iconsDummy = new ArrayList();// Empty icon list for the separator row.

            labels.add(context.getString(R.string.site_members));
            statuses.add(null);
            itemTypes.add(TYPE_LIST_SEPARATOR);
            icons.add(iconsDummy);
            items.add(null);
            SiteConfiguration siteConfig = site.getSiteConfiguration();
            // Without a configuration, only the members header is built and the configuration is
            // requested. The reply reaches siteConfig, which rebuilds the list.
            if (siteConfig == null) {
                ServiceRegistry.getSmpHandler().requestSiteConfig(site.getSiteId());
                return;
            }
            // With no logged-in user, the list also stays at the single header row.
            if (GtoApplication.getLoggedInUserId() == null) {
                return;
            }
            List<SiteMember> siteMembers = siteConfig.getUsers();
            String ownerId = siteConfig.getOwnerId();
            for (SiteMember member : siteMembers) {
                String name = member.getName();
                boolean isMe = (GtoApplication.getLoggedInUserId().equalsIgnoreCase(member.getGuid()));
                String status;
                // The owner label takes precedence over the admin label, and admin over regular;
                // each has a variant used when the member is the logged-in user.
                if (member.getGuid().equalsIgnoreCase(ownerId)) {
                    status = isMe ? getString(R.string.member_type_me_owner) : getString(R.string.member_type_owner);
                } else if (member.isAdmin()) {
                    status = isMe ? getString(R.string.member_type_me_admin) : getString(R.string.member_type_admin);
                } else {
                    status = isMe ? getString(R.string.member_type_me_regular) : getString(R.string.member_type_regular);
                }
                Log.d("SiteMenuActivity", "name: " + name + "  id: " + member.getGuid() + "  loggedUserId: " + GtoApplication.getLoggedInUserId());
                // Owners and administrators see every member, while other roles see only their own
                // row.
                if (memberRole == MemberRole.OWNER
                        || memberRole == MemberRole.ADMINISTRATOR
                        || member.getGuid().equalsIgnoreCase(GtoApplication.getLoggedInUserId())) {
                    labels.add(name);
                    statuses.add(status);
                    itemTypes.add(TYPE_LIST_ITEM_MEMBER);
                    List iconsInList = new ArrayList();
                    iconsInList.add(R.drawable.member_icon_stroke);
                    icons.add(iconsInList);
                    items.add(member);

                }
            }
            // Pending invitations and the invite row exist only for owners and administrators, so
            // rows of those types are never present for other roles.
            if (memberRole == MemberRole.OWNER || memberRole == MemberRole.ADMINISTRATOR) {
                SiteConfiguration siteConfig2 = site.getSiteConfiguration();
                List<PendingInvitee> pendingInvitations = siteConfig2.getInvitations();
                for (PendingInvitee pendingInvitation : pendingInvitations) {
                    labels.add(pendingInvitation.getName());
                    statuses.add(pendingInvitation.isAdmin() ? getString(R.string.member_type_pending_admin): getString(R.string.member_type_pending_regular));
                    itemTypes.add(TYPE_LIST_ITEM_PENDING_INVITATION);
                    List iconsInList = new ArrayList();
                    iconsInList.add(R.drawable.member_icon_stroke);
                    icons.add(iconsInList);
                    items.add(pendingInvitation);
                }
                labels.add(context.getString(R.string.invite_new_member));
                statuses.add(null);
                itemTypes.add(TYPE_LIST_ITEM_INVITE_NEW_MEMBER);
                List iconsInList = new ArrayList();
                iconsInList.add(R.drawable.add_icon_stroke);
                icons.add(iconsInList);
                items.add(INVITE_NEW_MEMBER);
            }
            labels.add(context.getString(R.string.site_devices));
            statuses.add(null);
            itemTypes.add(TYPE_LIST_SEPARATOR);
            icons.add(iconsDummy);
            items.add(null);
            // Devices the site reports as not visible to this user get no row.
            for (Device device : siteConfig.getDevices()) {
                if (!site.isDeviceVisibleByUserInThisSite(device.getGuid())) {
                    continue;
                }
                // The primary name is split into sub-device tags. The first tag becomes the label
                // when the device has no name, and each tag matching GDO, DSwing, Light or Aux
                // (ignoring case) adds its icon, so unmatched tags add none.
                List<String> subDevices = ServiceRegistry.getAcpHandler().splitDeviceConfig(device.getPrimaryName());
                labels.add(TextUtils.isEmpty(device.getName()) ? subDevices.get(0) : device.getName());
                statuses.add(null);
                itemTypes.add(TYPE_LIST_ITEM_HOME_DEVICE);
                List iconsInList = new ArrayList();
                for (String subDevice : subDevices) {
                    if (subDevice.equalsIgnoreCase(DeviceManager.SubDeviceTag.GDO.name()))
                        iconsInList.add(R.drawable.garage_icon_stroke);
                    else if (subDevice.equalsIgnoreCase(DeviceManager.SubDeviceTag.DSwing.name()))
                        iconsInList.add(R.drawable.dual_swing_gate_icon_stroke);
                    else if (subDevice.equalsIgnoreCase(DeviceManager.SubDeviceTag.Light.name()))
                        iconsInList.add(R.drawable.light_icon_stroke);
                    else if (subDevice.equalsIgnoreCase(DeviceManager.SubDeviceTag.Aux.name()))
                        iconsInList.add(R.drawable.aux_icon_stroke);
                }
                icons.add(iconsInList);
                items.add(device);
            }
            // Only owners get the add-device row, which matches canDismiss allowing device swipes
            // only for owners.
            if (memberRole == MemberRole.OWNER) {
                labels.add(context.getString(R.string.add_device));
                statuses.add(null);
                itemTypes.add(TYPE_LIST_ITEM_ADD_DEVICE);
                List iconsInList = new ArrayList();
                iconsInList.add(R.drawable.add_icon_stroke);
                icons.add(iconsInList);
                items.add(ADD_DEVICE);
            }
            // The last two rows, a separator and the remove-or-leave row, have empty labels and
            // null items; the button text for that row is set in getView.
            labels.add("");
            statuses.add(null);
            itemTypes.add(TYPE_LIST_SEPARATOR_REMOVE_OR_LEAVE_SITE);
            icons.add(iconsDummy);
            items.add(null);
            labels.add("");
            statuses.add(null);
            itemTypes.add(TYPE_LIST_ITEM_REMOVE_OR_LEAVE_SITE);
            icons.add(iconsDummy);
            items.add(null);
        }

        /**
         * Returns the row's model object or sentinel, unlike getItem, which returns only the
         * position.
         */
        Object getItemAt(int position) {
            return items.get(position);
        }

        @Override
        public int getCount() {
            return labels.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // ListView uses this type to hand getView only recycled rows of the same type.
            return (Integer)itemTypes.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            SiteRowViewHolder rowHolder;
            if (rowView == null) {
                // ViewHolder pattern can reduce the time to search object by findViewById() method.
                rowView = inflater.inflate(R.layout.site_menu_list_item, null);
                rowHolder = new SiteRowViewHolder();
                rowHolder.headName = (TextView)rowView.findViewById(R.id.lbl_head_name);
                rowHolder.name = (TextView)rowView.findViewById(R.id.lbl_name);
                rowHolder.status = (TextView)rowView.findViewById(R.id.lbl_status);
                rowHolder.iconFirst = (ImageView)rowView.findViewById(R.id.iv_icon_first);
                rowHolder.iconSecond = (ImageView)rowView.findViewById(R.id.iv_icon_second);
                rowHolder.removeButton = (Button)rowView.findViewById(R.id.btn_remove_or_leave_site);
                rowHolder.content = rowView.findViewById(R.id.rl_content);
                rowHolder.removeLayout = rowView.findViewById(R.id.ll_remove);
                rowView.setTag(rowHolder);
            } else {
                // Reuse created row view.
                rowHolder = (SiteRowViewHolder)convertView.getTag();
            }

            // Each branch first sets the full visibility of the row, because a recycled view may
            // still carry another row's state.
            int itemType = getItemViewType(position);
            if (itemType == TYPE_SECTION_SEPARATOR) {
                setRowVisibility(rowHolder, true, false, false, false, false, false, false);
                rowView.setBackgroundColor(backgroundColor);
                rowHolder.headName.setText((CharSequence)labels.get(position));
                rowHolder.headName.setTextAppearance(android.R.style.TextAppearance_Large);
                rowHolder.headName.setTextColor(titleColor);
            } else if (itemType == TYPE_LIST_SEPARATOR || itemType == TYPE_LIST_SEPARATOR_REMOVE_OR_LEAVE_SITE) {
                setRowVisibility(rowHolder, true, false, false, false, false, false, false);
                rowView.setBackgroundColor(dividerColor);
                rowHolder.headName.setText((CharSequence)labels.get(position));
            } else if (itemType == TYPE_LIST_ITEM_HOME_DEVICE) {
                setRowVisibility(rowHolder, false, true, false, true, true, false, true);
                rowHolder.content.setBackgroundColor(menuBackgroundColor);
                rowHolder.removeLayout.setBackgroundColor(removeBackgroundColor);
                rowHolder.name.setText((CharSequence) labels.get(position));
                List iconsInList = (List) icons.get(position);
                // With one icon the second is hidden; with two or more, only the first two are
                // shown.
                if (iconsInList.size() == 1) {
                    setRowVisibility(rowHolder, false, true, false, true, false, false, true);
                    rowHolder.iconFirst.setImageResource((Integer) iconsInList.get(0));
                } else if (iconsInList.size() > 1) {
                    rowHolder.iconFirst.setImageResource((Integer) iconsInList.get(0));
                    rowHolder.iconSecond.setImageResource((Integer) iconsInList.get(1));
                }
            } else if (itemType == TYPE_LIST_ITEM_MEMBER || itemType == TYPE_LIST_ITEM_PENDING_INVITATION) {
                setRowVisibility(rowHolder, false, true, true, true, false, false, true);
                rowHolder.content.setBackgroundColor(menuBackgroundColor);
                rowHolder.removeLayout.setBackgroundColor(removeBackgroundColor);
                // Top and bottom padding of the name are set to zero for member and invitation
                // rows.
                rowHolder.name.setPadding(rowHolder.name.getPaddingLeft(), 0, rowHolder.name.getPaddingRight(), 0);
                rowHolder.name.setText((CharSequence) labels.get(position));
                // When the status is null, the text left from a recycled row is not cleared.
                if (statuses.get(position) != null) {
                    rowHolder.status.setText((CharSequence) statuses.get(position));
                }
                List iconsInList = (List) icons.get(position);
                rowHolder.iconFirst.setImageResource((Integer) iconsInList.get(0));
            } else if (itemType == TYPE_LIST_ITEM_TEXT) {
                setRowVisibility(rowHolder, false, true, false, false, false, false, false);
                rowHolder.content.setBackgroundColor(menuBackgroundColor);
                rowHolder.name.setText((CharSequence) labels.get(position));
            } else if (itemType == TYPE_LIST_ITEM_ADD_DEVICE) {
                setRowVisibility(rowHolder, false, true, false, true, false, false, false);
                List iconsInList = (List) icons.get(position);
                rowHolder.content.setBackgroundColor(menuBackgroundColor);
                rowHolder.name.setText((CharSequence) labels.get(position));
                rowHolder.iconFirst.setImageResource((Integer) iconsInList.get(0));
            } else if (itemType == TYPE_LIST_ITEM_INVITE_NEW_MEMBER) {
                setRowVisibility(rowHolder, false, true, false, true, false, false, false);
                List iconsInList = (List) icons.get(position);
                rowHolder.content.setBackgroundColor(menuBackgroundColor);
                rowHolder.name.setText((CharSequence) labels.get(position));
                rowHolder.iconFirst.setImageResource((Integer) iconsInList.get(0));
            } else if (itemType == TYPE_LIST_ITEM_REMOVE_OR_LEAVE_SITE) {
                // Only the button is shown, labelled remove for owners and leave for others. Its
                // click listener is attached again on each bind.
                setRowVisibility(rowHolder, false, false, false, false, false, true, false);
                if (memberRole == MemberRole.OWNER) {
                    rowHolder.removeButton.setText(R.string.button_remove_site);
                } else {
                    rowHolder.removeButton.setText(R.string.button_leave_site);
                }
                rowHolder.removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d("SiteMenuActivity", "onClick: Remove/Leave Site");
                        // Clicks on a dummy site do nothing.
                        if (site.isDummySite()) {
                            return;
                        }
                        if (memberRole == MemberRole.OWNER) {
                    SiteConfiguration siteConfig = site.getSiteConfiguration();
                            // Deletion is offered only when the site has no devices and exactly
                            // one user; otherwise a warning dialog is shown instead.
                            if (siteConfig.getDevices().size() == 0 && siteConfig.getUsers().size() == 1) {
                                SiteMenuDialogFragment dialog = SiteMenuDialogFragment.newInstance(
                                        SiteMenuDialogFragment.DIALOG_REMOVE_SITE, site.getSiteName());
                                dialog.show(getSupportFragmentManager(), "Remove site");
                            } else {
                                // owner has to remove all the site members and devices before delete the site
                                SiteMenuDialogFragment dialog = SiteMenuDialogFragment.newInstance(
                                        SiteMenuDialogFragment.DIALOG_REMOVE_SITE_WARNING, site.getSiteName());
                                dialog.show(getSupportFragmentManager(), "Remove site warning");
                            }
                        } else {
                            SiteMenuDialogFragment dialog = SiteMenuDialogFragment.newInstance(
                                    SiteMenuDialogFragment.DIALOG_LEAVE_SITE, site.getSiteName());
                            dialog.show(getSupportFragmentManager(), "Leave site");
                        }
                    }
                });
            }
            return rowView;
        }

        @Override
        public int getViewTypeCount() {
            return TYPE_COUNT;
        }

        @Override
        public boolean isEnabled(int position) {
            int type = (Integer)itemTypes.get(position);
            // Separator rows are disabled, so ListView sends them no clicks.
            return type == TYPE_LIST_ITEM_HOME_DEVICE || type == TYPE_LIST_ITEM_MEMBER || type == TYPE_LIST_ITEM_PENDING_INVITATION
                    || type == TYPE_LIST_ITEM_ADD_DEVICE || type == TYPE_LIST_ITEM_INVITE_NEW_MEMBER || type == TYPE_LIST_ITEM_REMOVE_OR_LEAVE_SITE;
        }

        /**
         * Caches the row's child views on the row through setTag, so recycled rows skip
         * findViewById.
         */
        class SiteRowViewHolder {
            TextView headName;
            TextView name;
            TextView status;
            ImageView iconFirst;
            ImageView iconSecond;
            Button removeButton;
            View content;
            View removeLayout;
        }
    }
}
