/*
 * Shows and edits one site member's (or pending invitee's) role and per-device permissions. The
 * host calls setData, then onCreate looks up the site by id, and onCreateView builds a ListView
 * backed by MemberPermissionAdapter. That adapter flattens the member's data into typed rows, and
 * its switch listeners change the member's AccessLevel or administrator flag in place and push the
 * whole site configuration through the shared siteConfigStore. While resumed, a SiteListener
 * reloads the site on configuration pushes for this site. A confirmation callback removes the
 * member from this site, and optionally from other sites the logged-in user administers.
 */
package com.calnelio.gtoaccess.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import app.model.Device;
import app.model.NamedEntity;
import app.model.PendingInvitee;
import app.model.SiteConfiguration;
import app.model.SiteMember;
import app.model.SiteMember.AccessLevel;
import app.channel.ServiceRegistry;
import app.channel.SiteListener;
import app.channel.SiteManagementProtocol;

import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.dialog.MemberViewDialogFragment;
import com.calnelio.gtoaccess.listener.OnBackPressedListener;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.calnelio.gtoaccess.manager.UserManager;
import com.calnelio.gtoaccess.manager.UserManager.MemberRole;
import com.calnelio.gtoaccess.model.Site;
import com.gtoaccess.entrematic.R;

import java.util.ArrayList;
import java.util.List;

import androidx.core.content.ContextCompat;

public class MemberViewFragment extends BaseLoggedInFragment implements OnBackPressedListener, MemberViewDialogFragment.OnFragmentInteractionListener {
    private static final String LC = "MemberViewFragment";
    /**
     * Static, so every instance shares the handler assigned in onCreate; the adapter's
     * saveSiteConfig and the removal callback send configurations through it.
     */
    private static SiteManagementProtocol siteConfigStore;
    /**
     * Replaced by reloadSite with SiteManager's current copy; the adapter keeps its own reference,
     * refreshed through setSite.
     */
    private Site site;
    private String siteId;
    private String memberId;
    private ListView listView;
    private MemberPermissionAdapter adapter;
    /**
     * Both stay false until setData runs; they are copied into the adapter once, in onCreateView.
     */
    private boolean canRemove = false, readOnly = false;
    /**
     * Null until onCreateView inflates the layout, which is why updateMemberName checks it before
     * writing.
     */
    private TextView memberNameView = null;

    public static MemberViewFragment newInstance() {
        return new MemberViewFragment();
    }

    /**
     * Returns false for every back press, whatever the screen state.
     */
    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Registered in onResume and removed in onPause, so configuration callbacks only act while the
     * fragment is resumed.
     */
    private SiteListener siteListener = new SiteListener() {
        @Override
        public void siteConfig(SiteConfiguration config) {
            // The GUID comparison ignores case, so a configuration whose GUID differs from the
            // site id only in letter case still counts as this site.
            if (!config.getGuid().equalsIgnoreCase(site.getSiteId()))
                return;                     //  This callback is not for this site
            Log.d(LC, "Received site config: " + config.toText());
            // The callback may arrive after the fragment is detached or while the activity is
            // finishing; there is then nothing to update.
            Activity activity = getActivity();
            if (activity == null || activity.isFinishing()) {
                Log.d(LC, "The activity is not there any more");
                return;
            }
            // View and adapter changes must run on the UI thread, so the reload is posted there.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // If the logged-in user was removed from the site, the screen is not rebuilt
                    // from a configuration they can no longer see.
                    if (config.findUserByName(GtoApplication.getLoggedInUserId()) == null) {
                        Log.d(LC, "siteConfig: User is no longer a member of " + config.getGuid());
                        return;
                    }
                    reloadSite();
                }
            });
        }
    };

    /**
     * Rebuilds the screen from the site that SiteManager currently holds: refreshes the member
     * name, hands the new Site to the adapter, regenerates its rows and redraws the list.
     */
    private void reloadSite() {
        // Only issues the request; the lookup below does not wait for a reply and reads whatever
        // copy SiteManager already has.
        siteConfigStore.requestSiteList();
        Site latest = SiteManager.getInstance().getSite(siteId);
        // A missing site leaves the previous site, name and rows on screen unchanged.
        if (latest == null) {
            Log.d(LC, "siteConfig: Site is null " + siteId);
            return;
        }
        site = latest;
        Log.d(LC, "Update ListView");
        // Runs before the adapter reload, so the name is updated even when the member has gone and
        // loadItems produces no rows.
        updateMemberName();
        adapter.setSite(site);
        adapter.loadItems(getContext());
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(LC, "onCreate");
        // setData must have been called before this point, because the site lookup below depends
        // on siteId.
        siteConfigStore = ServiceRegistry.getSmpHandler();
        site = SiteManager.getInstance().getSite(siteId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_member_view, container, false);
        memberNameView = (TextView) rootView.findViewById(R.id.lbl_user_name);
        // Requires site to be non-null here, that is, setData must supply the id of a site
        // SiteManager holds; the name is left blank when neither a member nor an invitee matches
        // memberId.
        NamedEntity member = site.getUserOrPendingInvitee(memberId);
        if (member != null)
            memberNameView.setText(member.getName());

        // The adapter is built here rather than in onCreate because it needs the inflated context;
        // reloadSite, called from onResume, relies on it already existing.
        adapter = new MemberPermissionAdapter(getContext(), site, memberId, canRemove, readOnly);
        listView = (ListView) rootView.findViewById(R.id.lv_member_view);
        listView.setAdapter(adapter);
        // Row taps are only logged; all editing goes through the switches and the remove button
        // inside each row.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Log.d(LC, "onItemClick: position = " + position);
            }
        });
        return rootView;
    }

    /**
     * Called when the removal dialog is confirmed. The member is deleted from this site first,
     * then, when removeAll is true, from other sites by index.
     */
    @Override
    public void onMemberViewDialogFragmentInteraction(boolean removeAll) {
        Log.d(LC, "onMemberViewDialogFragmentInteraction: removeAll " + removeAll);
        // Deletion covers both members and pending invitees; when nothing matches memberId no
        // configuration is sent.
        if (site.removeUserOrPendingInvitee(memberId)) {
            Log.d(LC, "onMemberViewDialogFragmentInteraction: Deleted member or invitee");
            // A dummy site has its entry removed locally only; no configuration is pushed for it.
            if (! site.isDummySite()) {
                siteConfigStore.updateSiteConfig(site.getSiteConfiguration());
            }
        } else {
            Log.d(LC, "onMemberViewDialogFragmentInteraction: Error attempting to delete member or invitee.  mMemberId " + memberId);
        }
        // "Remove from all sites": also every other site where the logged-in user may remove this member.
        for (int i = 0; removeAll && i < SiteManager.getInstance().getNumSites(); i++) {
            Site other = SiteManager.getInstance().getSite(i);
            // A site is changed only if it is not this site, not a dummy, the logged-in user is
            // its admin or owner, and the member is not its owner; removeUser runs last, so it is
            // reached only after every check passes. For example, with sites A (this one), B
            // (logged-in user admin, member ordinary) and C (member is owner), only B is updated
            // and sent. Only users, not pending invitees, are removed from other sites.
            if (other != site && !other.isDummySite() && UserManager.isLoggedInUserAdminOrOwner(other)
                    && !memberId.equalsIgnoreCase(other.getSiteConfiguration().getOwnerId()) && other.removeUser(memberId))
                siteConfigStore.updateSiteConfig(other.getSiteConfiguration());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here pairs with onResume so the listener never holds onto a paused
        // fragment.
        SiteManager.getInstance().removeListener(siteListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        SiteManager.getInstance().addListener(siteListener);

        // Reloads on every resume so changes made while paused appear at once, not only after the
        // next configuration callback.
        reloadSite();
    }

    /**
     * Must be called before the fragment is created; id is the site id that onCreate passes to
     * SiteManager.
     */
    public void setData(String id, boolean canRemove, boolean readOnly, String memberId) {
        this.siteId = id;
        this.canRemove = canRemove;
        this.readOnly = readOnly;
        this.memberId = memberId;
    }

    /**
     * Writes the current name of the member or invitee into the header; if the member is gone, the
     * old name is kept.
     */
    protected void updateMemberName() {
        NamedEntity member = site.getUserOrPendingInvitee(memberId);
        if (member == null) {
            Log.d(LC, "The user/pending invitee does not exist any more");
            return;
        }
        if (memberNameView != null)
            memberNameView.setText(member.getName());
    }

    /**
     * Turns one member's role and device permissions into a flat list of typed rows. itemTypes,
     * labels and entries are parallel lists with one element per row, refilled together by
     * loadItems. Row type codes: 0 editable role, 1 owner, 2 read-only role, 3 labelled divider, 4
     * padding, 5 all devices, 6 no devices, 7 single device, 8 remove button.
     */
    class MemberPermissionAdapter extends BaseAdapter {
        private List<Integer> itemTypes = new ArrayList<>();
        private List<String> labels = new ArrayList<>();
        private List<Object> entries = new ArrayList<>();
        private LayoutInflater inflater;
        /**
         * Colours resolved once in the constructor: transparent for ordinary rows and the divider
         * colour for type 3 rows.
         */
        private int backgroundColor, dividerColor;
        private Site site;
        /**
         * The SiteMember or PendingInvitee being edited; switch listeners change its permissions
         * in place before the configuration is saved.
         */
        private NamedEntity member;
        /**
         * allOperable and allViewing drive the two switches of the all-devices row; they start
         * true in loadItems and are cleared by any device lacking that access.
         */
        private boolean allOperable, allViewing, canRemove, readOnly;
        private String memberId;
        /**
         * Both are recomputed on every loadItems call, so they follow reloads of the site.
         */
        private UserManager.MemberRole memberRole, loggedInRole;

        /**
         * Loads the rows immediately, so getCount is correct before the ListView first asks.
         */
        public MemberPermissionAdapter(Context context, Site site, String memberId, boolean canRemove, boolean readOnly) {
            inflater = LayoutInflater.from(context);
            backgroundColor = ContextCompat.getColor(context, android.R.color.transparent);
            dividerColor = ContextCompat.getColor(context, R.color.sub_menu_divider);
            this.site = site;
            this.memberId = memberId;
            this.readOnly = readOnly;
            this.canRemove = canRemove;
            loadItems(context);
        }

        /**
         * The role switches are enabled only when the member is not the owner, the logged-in user
         * is not REGULAR, the member is not the logged-in user (compared ignoring case), and the
         * screen is not read-only.
         */
        private boolean canChangeRole() {
            if (memberRole == MemberRole.OWNER)
                return false;
            if (loggedInRole == MemberRole.REGULAR)
                return false;
            if (memberId.equalsIgnoreCase(GtoApplication.getLoggedInUserId()))
                return false;
            return !readOnly;
        }

        /**
         * Device switches are editable only for a REGULAR member, and only by a logged-in admin or
         * owner on a non-read-only screen; an administrator's or owner's device switches stay
         * disabled.
         */
        private boolean canChangePermissions() {
            if (memberRole == MemberRole.OWNER)
                return false;
            if (readOnly)
                return false;
            return UserManager.isLoggedInUserAdminOrOwner(site) && (memberRole == MemberRole.REGULAR);
        }

        /**
         * Only swaps the reference; callers must follow it with loadItems and
         * notifyDataSetChanged, as reloadSite does.
         */
        private void setSite(Site site2) {
            site = site2;
            Log.d(LC, "setSite: " + site);
        }

        /**
         * Each flag shows or hides one part of the shared row layout. The name label, device
         * permission row and permission column become INVISIBLE when hidden and so keep their
         * space, while the user, owner and admin rows and the remove button become GONE.
         */
        private void setRowVisibility(ViewHolder holder, boolean user, boolean owner, boolean name, boolean admin, boolean devPerm, boolean permIndicator, boolean removeUser) {
            if (name)
                holder.labelName.setVisibility(View.VISIBLE);
            else
                holder.labelName.setVisibility(View.INVISIBLE);
            if (user)
                holder.userRow.setVisibility(View.VISIBLE);
            else
                holder.userRow.setVisibility(View.GONE);
            if (owner)
                holder.ownerRow.setVisibility(View.VISIBLE);
            else
                holder.ownerRow.setVisibility(View.GONE);
            if (admin)
                holder.adminRow.setVisibility(View.VISIBLE);
            else
                holder.adminRow.setVisibility(View.GONE);
            if (devPerm)
                holder.devicePermissionRow.setVisibility(View.VISIBLE);
            else {
                holder.devicePermissionRow.setVisibility(View.INVISIBLE);
            }
            if (permIndicator)
                holder.permissionColumn.setVisibility(View.VISIBLE);
            else {
                holder.permissionColumn.setVisibility(View.INVISIBLE);
            }
            if (removeUser)
                holder.removeButton.setVisibility(View.VISIBLE);
            else
                holder.removeButton.setVisibility(View.GONE);
        }

        /**
         * Recomputes the two all-devices flags after a single device changes and redraws only if
         * either flag flipped. It walks every device in the site configuration, not just those
         * loadItems lists. Example: turning the last non-operable device to Operable changes
         * allOperable from false to true, so the list is redrawn.
         */
        private void updateAllToggles() {
            boolean saveAllOperable = allOperable;
            boolean saveAllViewing = allViewing;
            allViewing = true;
            allOperable = true;
            List<Device> devices = site.getSiteConfiguration().getDevices();
            for (NamedEntity device : devices) {
                AccessLevel accessLevel;
                // Any member that is not a SiteMember is cast to PendingInvitee, so member must be
                // one of the two.
                if (member instanceof SiteMember) {
                    accessLevel = ((SiteMember) member).getPermission(device.getGuid());
                } else {
                    accessLevel = ((PendingInvitee) member).getPermission(device.getGuid());
                }
                if (!accessLevel.isOperable()) {
                    allOperable = false;
                }
                if (!accessLevel.isVisible()) {
                    allViewing = false;
                }
            }
            if ((allOperable != saveAllOperable) || (allViewing != saveAllViewing)) {
                notifyDataSetChanged();
            }
        }

        /**
         * Sends the whole site configuration, which includes the member object just changed in
         * place.
         */
        private void saveSiteConfig() {
            SiteConfiguration site2 = site.getSiteConfiguration();
            siteConfigStore.updateSiteConfig(site2);
        }

        @Override
        public int getCount() {
            return labels.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns the row position itself as an Integer; the row data lives in entries.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public int getItemViewType(int position) {
            return itemTypes.get(position).intValue();
        }

        @Override
        public int getViewTypeCount() {
            // One view type for each row code from 0 to 8, so recycled views are only reused for
            // rows of the same type.
            return 9;
        }

        @Override
        public boolean isEnabled(int position) {
            int type = itemTypes.get(position).intValue();
            // All codes are listed except 3, so the labelled divider rows are the only disabled
            // rows.
            return ((type == 0) || (type == 1) || (type == 2) || (type == 5) || (type == 6) || (type == 7) || (type == 4) || (type == 8));
        }

        /**
         * Inflates the shared row layout once per recycled view, wires its switch listeners to the
         * ViewHolder, then shows only the parts needed for the row type and fills in their state.
         */
        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // p fixes the position for the view and operable listeners built below, which use it
            // to look up the row type.
            final int p = position;
            if (view == null) {
                view = inflater.inflate(R.layout.member_view_list_item, null);
                holder = new ViewHolder();
                // The admin listener uses this final copy to reach the opposite switch of the same
                // row.
                final ViewHolder rowHolder = holder;
                holder.labelName = view.findViewById(R.id.lbl_name);
                holder.deviceName = view.findViewById(R.id.txt_device_name);
                holder.adminRow = view.findViewById(R.id.rl_administrator);
                holder.ownerRow = view.findViewById(R.id.rl_owner);
                holder.userRow = view.findViewById(R.id.rl_user);
                holder.permissionColumn = view.findViewById(R.id.rl_permission_column);
                holder.devicePermissionRow = view.findViewById(R.id.rl_device_permission);
                holder.removeButton = view.findViewById(R.id.btn_remove_member);

                holder.adminGroup = view.findViewById(R.id.rl_administratorGroup);
                holder.adminSwitch = view.findViewById(R.id.rb_administrator);
                holder.userSwitch = view.findViewById(R.id.rb_user);
                // One listener serves both role switches, which must stay opposite. Checking admin
                // unchecks user, which re-enters this listener with user=false, converted to
                // admin=true; that nested call applies the change and sets memberRole to
                // ADMINISTRATOR, so the outer call then finds nothing changed and returns.
                holder.adminListener = new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        int id = compoundButton.getId();
                        if (id == R.id.rb_administrator) {
                            // setChecked calls this listener again synchronously for the other
                            // switch whenever its state changes.
                            rowHolder.userSwitch.setChecked(!isChecked);
                        } else if (id == R.id.rb_user) {
                            rowHolder.adminSwitch.setChecked(!isChecked);
                            isChecked = !isChecked;     //  Convert to the administrator state
                        } else {
                            isChecked = false;
                        }
                        Log.d(LC, "onCheckedChanged: iconAdministrator isChecked: " + isChecked);
                        // Continues only for REGULAR to administrator or ADMINISTRATOR to regular;
                        // any call that already matches memberRole, including ones raised by
                        // binding or by the paired switch, stops here without saving.
                        if (!(isChecked && (memberRole == MemberRole.REGULAR)) && !(!isChecked && (memberRole == MemberRole.ADMINISTRATOR)))
                            return;     //  Not really changed from current role
                        if (member instanceof SiteMember)
                            ((SiteMember) member).setAdministrator(isChecked);
                        else if (member instanceof PendingInvitee)
                            ((PendingInvitee) member).setAdministrator(isChecked);

                        // Updated before the device loop and save so that nested or repeated calls
                        // see the new role at the guard above.
                        memberRole = isChecked ? MemberRole.ADMINISTRATOR : MemberRole.REGULAR;

                        // Promotion to administrator grants Operable on every device in the
                        // configuration; demotion leaves device permissions as they were.
                        if (isChecked) {
                            //  Set all devices operable
                            List<Device> devices = site.getSiteConfiguration().getDevices();
                            for (NamedEntity device : devices) {
                                if (member instanceof SiteMember) {
                                    ((SiteMember) member).setPermission(device.getGuid(), AccessLevel.Operable);
                                } else {
                                    ((PendingInvitee) member).setPermission(device.getGuid(), AccessLevel.Operable);
                                }
                            }
                        }
                        saveSiteConfig();
                    }
                };
                holder.adminSwitch.setOnCheckedChangeListener(holder.adminListener);
                holder.userSwitch.setOnCheckedChangeListener(holder.adminListener);

                holder.viewSwitch = view.findViewById(R.id.cb_view_device);
                // Handles the viewing switch for both the all-devices row (type 5) and single
                // device rows, where the Device comes from the switch tag set while binding.
                holder.viewListener = new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        int type = getItemViewType(p);
                        AccessLevel acl;
                        Device device;
                        boolean changed = false;
                        // Checking all viewing makes each Invisible device Visible and keeps
                        // Operable devices as they are; unchecking makes every visible device
                        // Invisible, including Operable ones.
                        if (type == 5) {
                            Log.d(LC, "onCheckedChanged: all viewing: " + isChecked);
                                allViewing = isChecked;
                                List<Device> devices = site.getSiteConfiguration().getDevices();
                                // Hiding every device also removes operate access, so the
                                // all-operable flag is cleared and the row must be redrawn.
                                if (!isChecked && allOperable) {
                                    allOperable = false;
                                    changed = true;
                                }
                                for (Device dev : devices) {
                                    if (member instanceof SiteMember) {
                                        acl = ((SiteMember) member).getPermission(dev.getGuid());
                                    } else {
                                        acl = ((PendingInvitee) member).getPermission(dev.getGuid());
                                    }
                                    if (isChecked) {
                                        if (!acl.isInvisible()) {
                                            continue;   //  Already set as desired
                                        }
                                        if (member instanceof SiteMember) {
                                            ((SiteMember) member).setPermission(dev.getGuid(), AccessLevel.Visible);
                                        } else {
                                            ((PendingInvitee) member).setPermission(dev.getGuid(), AccessLevel.Visible);
                                        }
                                    } else {
                                        if (!acl.isVisible()) {
                                            continue;   //  Already set as desired
                                        }
                                        if (member instanceof SiteMember) {
                                            ((SiteMember) member).setPermission(dev.getGuid(), AccessLevel.Invisible);
                                        } else {
                                            ((PendingInvitee) member).setPermission(dev.getGuid(), AccessLevel.Invisible);
                                        }
                                        if (allViewing) {
                                            allViewing = false;
                                        }
                                    }
                                    changed = true;
                                }
                                // Saves and redraws only when a flag or at least one device
                                // changed, so binding the row to its current state costs nothing.
                                if (changed) {
                                    saveSiteConfig();
                                    notifyDataSetChanged();
                                    Log.d(LC, "**** all viewing");
                                }
                        } else {
                            // Tag set in getView's type 7 branch before the listener is
                            // re-attached.
                            device = (Device) compoundButton.getTag();
                            if (member instanceof SiteMember) {
                                acl = ((SiteMember) member).getPermission(device.getGuid());
                            } else {
                                acl = ((PendingInvitee) member).getPermission(device.getGuid());
                            }
                            Log.d(LC, "onCheckedChanged: viewing: " + isChecked + " " + device.getName() + "  permission: " + acl);
                            // Only an Invisible device is upgraded, to Visible; checking a device
                            // that is already visible does nothing.
                            if (isChecked) {
                                if (acl.isInvisible()) {
                                    if (member instanceof SiteMember) {
                                        ((SiteMember) member).setPermission(device.getGuid(), AccessLevel.Visible);
                                    } else {
                                        ((PendingInvitee) member).setPermission(device.getGuid(), AccessLevel.Visible);
                                    }
                                    // May flip allViewing to true once every device is visible and
                                    // redraw the all-devices row.
                                    updateAllToggles();
                                    saveSiteConfig();
                                    Log.d(LC, "***** viewing checked");
                                }
                            } else if (acl.isVisible()) {
                                // An Operable device loses operate access when hidden, so its
                                // operate switch must be redrawn as unchecked along with the
                                // all-operable flag.
                                if (allOperable || acl.isOperable()) {
                                    changed = true;
                                    allOperable = false;
                                }
                                if (allViewing) {
                                    allViewing = false;
                                    changed = true;
                                }
                                if (member instanceof SiteMember) {
                                    ((SiteMember) member).setPermission(device.getGuid(), AccessLevel.Invisible);
                                } else {
                                    ((PendingInvitee) member).setPermission(device.getGuid(), AccessLevel.Invisible);
                                }
                                // The redraw is only needed when a row other than this switch's
                                // changes its display; the save happens for any real change.
                                if (changed) {
                                    notifyDataSetChanged();
                                }
                                saveSiteConfig();
                                Log.d(LC, "***** viewing unchecked");
                            }
                        }
                    }
                };
                holder.viewSwitch.setOnCheckedChangeListener(holder.viewListener);

                holder.operableSwitch = view.findViewById(R.id.cb_operate_device);
                // Handles the operate switch for the all-devices row and single device rows,
                // mirroring viewListener with Operable and Visible levels.
                holder.operableListener = new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        AccessLevel acl;
                        Device device;
                        boolean changed = false;
                        int type = getItemViewType(p);
                        if (type == 5) {
                            Log.d(LC, "onCheckedChanged: all operable: " + isChecked);
                            allOperable = isChecked;
                            List<Device> devices = site.getSiteConfiguration().getDevices();
                            // Operating every device makes them visible too, so allViewing is set
                            // and a redraw forced even if no device changes.
                            if (isChecked && !allViewing) {
                                changed = true;
                                allViewing = true;
                            }
                            for (Device dev : devices) {
                                if (member instanceof SiteMember) {
                                    acl = ((SiteMember) member).getPermission(dev.getGuid());
                                } else {
                                    acl = ((PendingInvitee) member).getPermission(dev.getGuid());
                                }
                                // Checking sets every non-Operable device to Operable, including
                                // Invisible ones.
                                if (isChecked) {
                                    if (acl == AccessLevel.Operable) {
                                        continue;   //  Already set as desired
                                    }
                                    if (member instanceof SiteMember) {
                                        ((SiteMember) member).setPermission(dev.getGuid(), AccessLevel.Operable);
                                    } else {
                                        ((PendingInvitee) member).setPermission(dev.getGuid(), AccessLevel.Operable);
                                    }
                                } else {
                                    // Unchecking drops only Operable devices to Visible; visible
                                    // access is kept, so allViewing is left alone.
                                    if (acl != AccessLevel.Operable) {
                                        continue;   //  Already set as desired
                                    }
                                    if (member instanceof SiteMember) {
                                        ((SiteMember) member).setPermission(dev.getGuid(), AccessLevel.Visible);
                                    } else {
                                        ((PendingInvitee) member).setPermission(dev.getGuid(), AccessLevel.Visible);
                                    }
                                }
                                changed = true;
                            }
                            // Example: with two devices, one Visible and one Operable, checking
                            // all operable upgrades one device, changed becomes true, and one save
                            // and one redraw follow.
                            if (changed) {
                                saveSiteConfig();
                                notifyDataSetChanged();
                                Log.d(LC, "***** all operable");
                            }
                        } else {
                            // Tag set in getView's type 7 branch before the listener is
                            // re-attached.
                            device = (Device) compoundButton.getTag();
                            if (member instanceof SiteMember) {
                                acl = ((SiteMember) member).getPermission(device.getGuid());
                            } else {
                                acl = ((PendingInvitee) member).getPermission(device.getGuid());
                            }
                            Log.d(LC, "onCheckedChanged: operable: " + isChecked + " " + device.getName() + "  permission: " + acl);
                            // Upgrades any level below Operable, then updateAllToggles may set
                            // both all-devices flags.
                            if (isChecked) {
                                if (acl != AccessLevel.Operable) {
                                    if (member instanceof SiteMember) {
                                        ((SiteMember) member).setPermission(device.getGuid(), AccessLevel.Operable);
                                    } else {
                                        ((PendingInvitee) member).setPermission(device.getGuid(), AccessLevel.Operable);
                                    }
                                    updateAllToggles();
                                    saveSiteConfig();
                                    Log.d(LC, "***** operable checked");
                                }
                                // acl still holds the level read before the change; a device that
                                // was Invisible now shows as visible, so its view switch needs
                                // redrawing.
                                if (acl == AccessLevel.Invisible) {
                                    //  Device becomes visible too, so refresh the display
                                    notifyDataSetChanged();
                                    Log.d(LC, "***** operable change viewing");
                                }
                            } else if (acl == AccessLevel.Operable) {
                                // Turning off operate on one device can only clear the
                                // all-operable flag; the device stays Visible, so allViewing is
                                // unaffected.
                                if (allOperable) {
                                    allOperable = false;
                                    changed = true;
                                }
                                if (member instanceof SiteMember) {
                                    ((SiteMember) member).setPermission(device.getGuid(), AccessLevel.Visible);
                                } else {
                                    ((PendingInvitee) member).setPermission(device.getGuid(), AccessLevel.Visible);
                                }
                                if (changed) {
                                    notifyDataSetChanged();
                                }
                                saveSiteConfig();
                                Log.d(LC, "***** operable unchecked");
                            }
                        }
                    }
                };
                holder.operableSwitch.setOnCheckedChangeListener(holder.operableListener);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // Binding below sets each part's visibility and state for the row type, since a
            // recycled view may carry another row's layout.
            switch (getItemViewType(position)) {
                case 0: // User Administrator
                    view.setBackgroundColor(backgroundColor);
                    setRowVisibility(holder, false, false, false, true, false, false, false);
                    boolean administrator;
                    Object object = entries.get(position);
                    if (object instanceof SiteMember)
                        administrator = ((SiteMember) object).isAdministrator();
                    else
                        administrator = ((PendingInvitee) object).isAdministrator();
                    // Click listeners are cleared; the checked-change listener stays attached, and
                    // its role guard makes a setChecked that agrees with memberRole return without
                    // saving.
                    holder.adminSwitch.setOnClickListener(null);
                    holder.userSwitch.setOnClickListener(null);
                    holder.adminSwitch.setChecked(administrator);
                    // canChangeRole is evaluated for each switch on every bind, so role switches
                    // follow reloads of the site.
                    holder.adminSwitch.setEnabled(canChangeRole());
                    holder.userSwitch.setChecked(!administrator);
                    holder.userSwitch.setEnabled(canChangeRole());
                    holder.adminSwitch.setOnCheckedChangeListener(holder.adminListener);
                    holder.userSwitch.setOnCheckedChangeListener(holder.adminListener);
                    break;

                case 1: // User Owner
                    view.setBackgroundColor(backgroundColor);
                    setRowVisibility(holder, false, true, false, false, false, false, false);
                    break;

                case 2: // Regular User
                    view.setBackgroundColor(backgroundColor);
                    setRowVisibility(holder, true, false, false, false, false, false, false);
                    break;

                case 3: // Rounded row Divider with Label
                    view.setBackgroundColor(dividerColor);
                    setRowVisibility(holder, false, false, true, false, false, false, false);
                    // Type 3 rows are the only rows whose label is drawn in labelName; devices use
                    // deviceName.
                    holder.labelName.setText(labels.get(position));
                    break;

                case 4: // Padding Above device permission list
                    view.setBackgroundColor(backgroundColor);
                    setRowVisibility(holder, false, false, false, false, false, true, false);
                    break;

                case 5: // All Devices
                    view.setBackgroundColor(backgroundColor);
                    setRowVisibility(holder, false, false, false, false, true, false, false);
                    holder.deviceName.setText(labels.get(position));
                    // Listeners are detached while the switches are set to the cached flags, so
                    // binding cannot be mistaken for a user toggle and rewrite permissions.
                    holder.setListenersEnabled(false);
                    holder.viewSwitch.setEnabled(canChangePermissions());
                    holder.viewSwitch.setChecked(allViewing);
                    holder.operableSwitch.setEnabled(canChangePermissions());
                    holder.operableSwitch.setChecked(allOperable);
                    holder.setListenersEnabled(true);
                    break;

                case 6: // No Devices visible
                    view.setBackgroundColor(backgroundColor);
                    setRowVisibility(holder, false, false, false, false, true, false, false);
                    holder.deviceName.setText(R.string.no_devices_member_view);
                    // With no visible device there is nothing to toggle, so only the message
                    // remains.
                    holder.operableSwitch.setVisibility(View.INVISIBLE);
                    holder.viewSwitch.setVisibility(View.INVISIBLE);
                    break;

                case 7: // Device
                    view.setBackgroundColor(backgroundColor);
                    setRowVisibility(holder, false, false, false, false, true, false, false);
                    holder.deviceName.setText(labels.get(position));
                    // For type 7 rows entries holds the Device, placed there by loadItems.
                    Device device = (Device) entries.get(position);
                    AccessLevel permission;
                    if (member instanceof SiteMember) {
                        permission = ((SiteMember) member).getPermission(device.getGuid());
                    } else {
                        permission = ((PendingInvitee) member).getPermission(device.getGuid());
                    }
                    // Detaching first keeps setChecked, which calls listeners synchronously, from
                    // saving a permission change for what is only a redraw.
                    holder.setListenersEnabled(false);
                    holder.viewSwitch.setEnabled(canChangePermissions());
                    // The tag tells the shared listeners which device this switch belongs to.
                    holder.viewSwitch.setTag(device);
                    holder.viewSwitch.setChecked(permission.isVisible());
                    holder.operableSwitch.setEnabled(canChangePermissions());
                    holder.operableSwitch.setTag(device);
                    holder.operableSwitch.setChecked(permission.isOperable());
                    holder.setListenersEnabled(true);
                    break;

                case 8: //  Remove User button
                    view.setBackgroundColor(backgroundColor);
                    setRowVisibility(holder, false, false, false, false, false, false, true);
                    // A fresh click listener on each bind; it only opens the confirmation dialog,
                    // and the fragment implements that dialog's interaction interface, whose
                    // callback performs the removal.
                    holder.removeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Log.d(LC, "onClick: Remove Member");
                            MemberViewDialogFragment.newInstance(site.getSiteName(), member.getName())
                                    .show(getChildFragmentManager(), "Remove Member");
                        }
                    });
                    break;

                default:
                    break;
            }
            return view;
        }

        /**
         * Rebuilds the parallel row lists for the current site and member and resets the
         * all-devices flags from the listed devices. Example: a logged-in admin viewing a regular
         * member with two visible devices and canRemove set gets eight rows: 3, 0, 3, 4, 5, 7, 7,
         * 8.
         */
        void loadItems(Context context) {
            labels.clear();
            itemTypes.clear();
            entries.clear();
            // Read before the member check, so it reflects the site even when the member is gone.
            loggedInRole = UserManager.getLoggedInUserRole(site);

            member = site.getUserOrPendingInvitee(memberId);
            // All three lists stay empty, so getCount returns 0 and the list shows nothing.
            if (member == null) {
                //  The user no longer exists.
                return;
            }
            memberRole = UserManager.getMemberRole(member, site);
            labels.add(context.getString(R.string.user_permission));
            itemTypes.add(3);           //  Rounded row Divider with Label
            entries.add(null);
            // Owners always get the fixed owner row; otherwise the editable role row appears for
            // logged-in admins and owners, and the read-only row for everyone else.
            if (memberRole == MemberRole.OWNER) {
                labels.add(context.getString(R.string.member_type_owner));
                itemTypes.add(1);
                entries.add(member);
            } else if (UserManager.isLoggedInUserAdminOrOwner(site)) {
                //  Display the current user role with the option to change
                labels.add(context.getString(R.string.member_type_admin));
                itemTypes.add(0);
                entries.add(member);
            } else {
                //  Display the current user role with no option to change
                labels.add(context.getString(R.string.member_type_regular));
                itemTypes.add(2);
                entries.add(member);
            }

            labels.add(context.getString(R.string.device_permissions));
            itemTypes.add(3);           //  Rounded row Divider with Label
            entries.add(null);
            // Null labels mark rows with no text; getView never reads labels for types 4, 6 or 8.
            labels.add(null);           //  Padding
            itemTypes.add(4);
            entries.add(null);

            // Counts the all-devices row as well as device rows, so when the logged-in user is not
            // REGULAR the count starts at 1 and the no-devices row is never added.
            int deviceCount = 0;
            if (loggedInRole != MemberRole.REGULAR) {
                labels.add(context.getString(R.string.all_devices2));
                itemTypes.add(5);           //  All Devices row
                entries.add(null);
                deviceCount++;
            }
            // Reset here, then cleared by any listed device lacking operate or view access; with
            // no listed devices both stay true.
            allOperable = true;
            allViewing = true;
            List<Device> devices = site.getSiteConfiguration().getDevices();
            for (Device device : devices) {
                // Devices hidden from the logged-in user in this site are skipped entirely and get
                // no row.
                if (!site.isDeviceVisibleByUserInThisSite(device.getGuid()))
                    continue;
                // The first element of the split primary name is the fallback label when the
                // device has no name of its own.
                List names = ServiceRegistry.getAcpHandler().splitDeviceConfig(device.getPrimaryName());
                if (TextUtils.isEmpty(device.getName())) {
                    labels.add((String) names.get(0));
                } else {
                    labels.add(device.getName());
                }
                AccessLevel permission;
                if (member instanceof SiteMember) {
                    permission = ((SiteMember) member).getPermission(device.getGuid());
                } else {
                    permission = ((PendingInvitee) member).getPermission(device.getGuid());
                }
                Log.d(LC, "Device: " + device.getName() + "  permission: " + permission);
                if (!permission.isOperable()) {
                    allOperable = false;
                }
                if (!permission.isVisible()) {
                    allViewing = false;
                }
                itemTypes.add(7);               // Device permission row
                entries.add(device);
                deviceCount++;
            }
            // Example: a REGULAR logged-in user and a site with no visible device give rows 3, 2,
            // 3, 4, 6.
            if (deviceCount == 0) {
                labels.add(null);
                itemTypes.add(6);           //  No Visible Devices
                entries.add(null);
            }

            // The remove row is always last, after the device rows or the no-devices row.
            if (canRemove) {
                labels.add(null);
                itemTypes.add(8);           //  Remove User button
                entries.add(null);
            }
        }

        /**
         * Holds the parts of one inflated row plus the three listeners built for it, so rebinding
         * can detach and re-attach them.
         */
        class ViewHolder {
            View userRow;
            View ownerRow;
            TextView labelName;
            View adminRow;
            SwitchCompat adminSwitch;
            RelativeLayout adminGroup;
            SwitchCompat userSwitch;
            TextView deviceName;
            SwitchCompat viewSwitch;
            SwitchCompat operableSwitch;
            Button removeButton;
            View permissionColumn;
            View devicePermissionRow;
            CompoundButton.OnCheckedChangeListener adminListener;
            CompoundButton.OnCheckedChangeListener viewListener;
            CompoundButton.OnCheckedChangeListener operableListener;

            /**
             * Only the view and operate switches are handled here; the role switches are
             * re-attached directly in getView's type 0 branch.
             */
            private void setListenersEnabled(boolean enabled) {
                viewSwitch.setOnCheckedChangeListener(enabled ? viewListener : null);
                operableSwitch.setOnCheckedChangeListener(enabled ? operableListener : null);
            }
        }
    }

    /**
     * Declares no methods.
     */
    public interface OnFragmentInteractionListener {}
}
