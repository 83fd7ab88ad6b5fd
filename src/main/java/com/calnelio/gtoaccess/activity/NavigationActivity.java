/*
 * Shows the site pager at one site position and keeps the drawer's member list in step with it.
 * The position comes from the intent, else the favorite site, else 0. onSiteChanged updates the
 * position and reloads the adapter when a page changes, when a configuration of the shown site
 * arrives, and on each resume. A group edit started by a page sets groupEditMode, shows the
 * save/cancel bar and locks the drawer; while it lasts the toolbar buttons do nothing.
 * endGroupEdit undoes this and broadcasts the pressed button with the shown site's id. Results
 * from the places and reorder screens move or rebuild the pager.
 */
package com.calnelio.gtoaccess.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calnelio.gtoaccess.adapter.DrawerMemberListAdapter;
import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.dialog.SiteNameDialogFragment;
import com.calnelio.gtoaccess.fragment.AllDevicesFragment;
import com.calnelio.gtoaccess.fragment.MainMenuFragment;
import com.calnelio.gtoaccess.fragment.SiteViewContainerFragment;
import com.calnelio.gtoaccess.fragment.SiteViewFragment;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.calnelio.gtoaccess.model.Site;
import com.gtoaccess.entrematic.R;

import app.channel.SiteListener;
import app.model.SiteConfiguration;

/**
 * Main screen: the site pager, with a drawer holding the user's membership in the shown site and
 * the main menu. It ends the pages' group edit through END_GROUP_EDIT broadcasts.
 */
public class NavigationActivity extends BaseLoggedInFragmentActivity implements
        MainMenuFragment.OnFragmentInteractionListener, SiteViewContainerFragment.OnFragmentInteractionListener,
        SiteViewFragment.OnFragmentInteractionListener, SiteNameDialogFragment.OnFragmentInteractionListener,
        AllDevicesFragment.OnFragmentInteractionListener {

    /**
     * These tags find the pager container and the all-devices fragment again, for example in
     * getSiteViewContainer and before adding all devices a second time.
     */
    private static final String TAG_SITE_VIEW_CONTAINER = "tag_site_view_container_fragment";
    private static final String TAG_ALL_DEVICES = "tag_all_devices_fragment";

    /**
     * Static, so that the site pages can ask without a reference to this activity.
     */
    private static boolean drawerOpen;

    private DrawerLayout drawerLayout;
    private View groupEditBar;
    private ListView memberListView;
    private DrawerMemberListAdapter memberListAdapter;
    /**
     * Index of the shown site in SiteManager, also used for the drawer adapter and for
     * endGroupEdit's site id.
     */
    private int sitePosition;
    private boolean groupEditMode;
    /**
     * Id of a site reported as created whose page is not yet built; it is cleared once its
     * configuration has been used.
     */
    private String createdSiteId;

    /**
     * A site created here gets its page once its configuration has arrived; the shown site's
     * configuration refreshes the drawer's member list (and so does each resume).
     */
    private final SiteListener siteListener = new SiteListener() {
        @Override
        public void siteCreated(String userId, String siteName, String siteId) {
            // Only remembered here; siteConfig rebuilds the pager when this site's configuration
            // arrives.
            createdSiteId = siteId;
        }

        @Override
        public void siteConfig(final SiteConfiguration config) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SiteViewContainerFragment container = getSiteViewContainer();
                    // equalsIgnoreCase with a null createdSiteId is false, so with no pending
                    // creation only the second branch applies. A created site gets the pager
                    // rebuilt at its position; a configuration of the shown site reloads the
                    // drawer; any other configuration is ignored.
                    if (config.getGuid().equalsIgnoreCase(createdSiteId) && container != null) {
                        createdSiteId = null;
                        container.refreshViewpager(SiteManager.getInstance().getSitePosition(config.getGuid()));
                    } else if (config.getGuid().equalsIgnoreCase(SiteManager.getInstance().getSite(sitePosition).getSiteId())) {
                        onSiteChanged(sitePosition);
                    }
                }
            });
        }
    };

    /**
     * Reads the static flag kept by the drawer listener, which each onCreate resets to false.
     */
    public static boolean isDrawerOpen() {
        return drawerOpen;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing())
            return;
        setContentView(R.layout.activity_navigation);
        GtoApplication.GlobalActivity = this;
        if (GtoApplication.IS_BANNER_SHOWN && GtoApplication.APP_STATUS_PREF == 2) {
            GtoApplication.openBanner();
            GtoApplication.IS_BANNER_SHOWN = false;
        }

        // Without a position, the favorite site is shown, else the first one.
        Site favoriteSite = SiteManager.getInstance().getFavoriteSite();
        // Example: with no SITE_POSITION extra and a favorite whose order is 2, page 2 is shown;
        // with no favorite, page 0 is shown.
        sitePosition = getIntent().getIntExtra(SiteViewFragment.SITE_POSITION, favoriteSite != null ? favoriteSite.getOrder() : 0);

        // Reset because a static value can remain from an earlier instance of this activity.
        drawerOpen = false;
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                drawerOpen = true;
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                drawerOpen = false;
            }
        });
        findViewById(R.id.iv_drawer_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // During a group edit the drawer stays closed; the locked mode also blocks swiping
                // it open.
                if (!groupEditMode)
                    drawerLayout.openDrawer(GravityCompat.START);
            }
        });

        // All devices replaces the pager until back; places and the reorder screen answer with a site to show.
        findViewById(R.id.iv_all_devices).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag check keeps repeated taps from stacking more all-devices fragments; back
                // pops it and brings the pager back.
                if (!groupEditMode && getSupportFragmentManager().findFragmentByTag(TAG_ALL_DEVICES) == null)
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fl_site_view_container, AllDevicesFragment.newInstance(), TAG_ALL_DEVICES)
                            .addToBackStack(null)
                            .commit();
            }
        });
        findViewById(R.id.iv_places).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!groupEditMode)
                    startActivityForResult(new Intent(NavigationActivity.this, PlacesViewActivity.class),
                            PlacesViewActivity.REQUEST_CODE_PLACE_SELECT);
            }
        });
        findViewById(R.id.iv_reorder_sites).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reorder screen is told the shown position.
                if (!groupEditMode)
                    startActivityForResult(new Intent(NavigationActivity.this, ReorderSitesActivity.class)
                            .putExtra(ReorderSitesActivity.ARG_ITEM_POSITION, sitePosition), ReorderSitesActivity.REQUEST_CODE_REORDER_SITES);
            }
        });

        groupEditBar = findViewById(R.id.ll_group_edit);
        findViewById(R.id.btn_cancel_group_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endGroupEdit(SiteViewFragment.BUTTON_CANCEL);
            }
        });
        findViewById(R.id.btn_save_group_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endGroupEdit(SiteViewFragment.BUTTON_SAVE);
            }
        });

        memberListView = (ListView) findViewById(R.id.lv_drawer_members);
        // The adapter starts with the site at the initial position, and onResume loads its
        // members.
        memberListAdapter = new DrawerMemberListAdapter(this, SiteManager.getInstance().getSite(sitePosition));
        memberListView.setAdapter(memberListAdapter);

        // Fragments are added only on first creation; after recreation the fragment manager
        // restores them under their tags.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fl_site_view_container, SiteViewContainerFragment.newInstance(sitePosition, true), TAG_SITE_VIEW_CONTAINER)
                    .add(R.id.fl_main_menu, MainMenuFragment.newInstance(), "tag_main_menu_fragment")
                    .commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration lasts from resume to pause, so the create and configuration callbacks are
        // handled only while this screen is in front.
        SiteManager.getInstance().addListener(siteListener);
        // Configurations that arrived while paused reach the drawer now.
        onSiteChanged(sitePosition);
    }

    @Override
    protected void onPause() {
        SiteManager.getInstance().removeListener(siteListener);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back first closes the drawer, then cancels a group edit. Only otherwise does it tell the
        // pages by broadcast and run the default back, which pops all devices or leaves.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (groupEditMode) {
            endGroupEdit(SiteViewFragment.BUTTON_CANCEL);
        } else {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(SiteViewFragment.BACK_BUTTON_PRESSED));
            super.onBackPressed();
        }
    }

    /**
     * Only the page of the shown site reacts to the broadcast.
     */
    private void endGroupEdit(int button) {
        // Undoes what the group-edit button set: the mode flag, the visible bar and the locked
        // drawer.
        groupEditMode = false;
        groupEditBar.setVisibility(View.GONE);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        Intent intent = new Intent(SiteViewFragment.END_GROUP_EDIT);
        intent.putExtra(SiteViewFragment.EXTRA_BUTTON_PRESSED, button);
        // The site id comes from the current position, so a receiving page must match it against
        // its own site.
        intent.putExtra(SiteViewFragment.EXTRA_SITE_ID, SiteManager.getInstance().getSite(sitePosition).getSiteId());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SiteViewContainerFragment container = getSiteViewContainer();
        // A cancelled result, missing data or a missing container leaves the pager as it is.
        if (container == null || resultCode != RESULT_OK || data == null)
            return;
        // Places selects a page in the existing pager, while reorder rebuilds it because site
        // order may have changed. Both fall back to the current position when the extra is absent.
        if (requestCode == PlacesViewActivity.REQUEST_CODE_PLACE_SELECT)
            container.setViewpager(data.getIntExtra(PlacesViewActivity.SITE_INDEX_SELECTED, sitePosition));
        else if (requestCode == ReorderSitesActivity.REQUEST_CODE_REORDER_SITES)
            container.refreshViewpager(data.getIntExtra(ReorderSitesActivity.DISPLAY_ITEM_POSITION, sitePosition));
    }

    @Override
    public void onAllDevicesFragmentInteraction() {
    }

    private SiteViewContainerFragment getSiteViewContainer() {
        return (SiteViewContainerFragment) getSupportFragmentManager().findFragmentByTag(TAG_SITE_VIEW_CONTAINER);
    }

    @Override
    public void onMainMenuFragmentInteraction(int item) {
        // The drawer closes before any item runs, so it is not left open behind the next screen or
        // after logout.
        drawerLayout.closeDrawer(GravityCompat.START);
        switch (item) {
            case MainMenuFragment.ITEM_MY_PROFILE:
                startActivity(new Intent(this, MyProfileActivity.class));
                break;
            case MainMenuFragment.ITEM_SETUP_NOTIFICATIONS:
                // The two kinds of notification setup share one screen, chosen by request type.
                new AlertDialog.Builder(this)
                        .setTitle(R.string.setup_notifications)
                        .setItems(new CharSequence[]{getString(R.string.setup_geo_triggers), getString(R.string.setup_auto_timing)},
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(NavigationActivity.this, SetupNotificationsActivity.class);
                                        // Index 0 of the dialog list is geo triggers; any other
                                        // index is auto timing.
                                        intent.putExtra(SetupNotificationsActivity.REQUEST_TYPE, which == 0
                                                ? SetupNotificationsActivity.REQ_GEO_TRIGGER : SetupNotificationsActivity.REQ_AUTO_TIMING);
                                        startActivity(intent);
                                    }
                                })
                        .show();
                break;
            case MainMenuFragment.ITEM_MANAGE_NETWORKS:
                startActivity(new Intent(this, ManageNetworksActivity.class));
                break;
            case MainMenuFragment.ITEM_APP_INFO:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case MainMenuFragment.ITEM_LOGOUT:
                // Logout clears the task and starts the welcome page with ReturnToWelcome set to
                // ClientLogout, then finishes this activity.
                GtoApplication.logout();
                Intent welcomeIntent = new Intent(this, WelcomeActivity.class);
                welcomeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                welcomeIntent.putExtra("ReturnToWelcome", "ClientLogout");
                startActivity(welcomeIntent);
                finish();
                break;
            case MainMenuFragment.ITEM_DEVELOPER_OPTIONS:
                startActivity(new Intent(this, DeveloperOptionsActivity.class));
                break;
        }
    }

    @Override
    public void onSiteChanged(int position) {
        // Called by the pager on page change and from here on resume and on configuration. The
        // drawer adapter is pointed at the new site and its members are reloaded.
        sitePosition = position;
        memberListAdapter.setSite(SiteManager.getInstance().getSite(position));
        memberListAdapter.loadSiteMembers();
        // The adapter keeps no observers, so the list is refreshed by setting it again.
        memberListView.setAdapter(memberListAdapter);
    }

    @Override
    public void onSiteViewFragmentInteraction(int button) {
        // Only the group-edit button changes state here; other buttons are ignored.
        if (button == SiteViewFragment.BUTTON_GROUP_EDIT) {
            groupEditMode = true;
            groupEditBar.setVisibility(View.VISIBLE);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    @Override
    public void onSiteViewFragmentInteraction(int state, boolean isDeviceAdded) {
    }

    /**
     * A new favorite site changes the favorite icon of every page but the one that set it.
     */
    @Override
    public void onSiteViewFragmentInteraction(boolean siteFavorite, int sitePosition) {
        SiteViewContainerFragment container = getSiteViewContainer();
        // The pager does the update; if there is no container, the change is dropped.
        if (container != null)
            container.refreshViewpager(siteFavorite, sitePosition);
    }

    /**
     * The first site's name, asked by the site pager while only the dummy site exists.
     */
    @Override
    public void onSiteNameDialogFragmentInteraction(String siteName) {
        SiteViewContainerFragment container = getSiteViewContainer();
        // The name is dropped if there is no pager container.
        if (container != null)
            container.createNewSiteAndSetName(siteName);
    }

    /**
     * "No thanks" creates the first site under the default name it hands on.
     */
    @Override
    public void onSiteNameDialogCancelledInteraction(String siteName) {
        // Cancelling takes the same path as confirming, using the name the dialog passes in.
        onSiteNameDialogFragmentInteraction(siteName);
    }
}
