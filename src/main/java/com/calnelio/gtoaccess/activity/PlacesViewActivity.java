/*
 * Lists the user's sites and returns the tapped row's position to the caller as
 * SITE_INDEX_SELECTED. Dummy sites are skipped. Each row view is built once by SiteListAdapter and
 * then reused unchanged. A swipe, or the header remove button, reveals a per-row remove action
 * that opens a SiteMenuDialogFragment. showSiteMenu stores the chosen site and the user's role.
 * When the dialog is confirmed, the owner deletes the site and anyone else quits it, then the
 * activity finishes. Each resume resets the result to a plain RESULT_OK, which a row tap replaces
 * with the index.
 */
package com.calnelio.gtoaccess.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import app.model.SiteConfiguration;

import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.dialog.SiteMenuDialogFragment;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.calnelio.gtoaccess.manager.UserManager;
import com.calnelio.gtoaccess.model.Site;
import com.calnelio.gtoaccess.view.SwipeDismissListViewTouchListener;
import com.gtoaccess.entrematic.R;

import java.util.ArrayList;
import java.util.List;

import app.channel.ServiceRegistry;
import app.channel.SiteManagementProtocol;

public class PlacesViewActivity extends BaseLoggedInFragmentActivity
    implements SiteMenuDialogFragment.OnFragmentInteractionListener
{
    public  static final int        REQUEST_CODE_PLACE_SELECT   = 6;
    public  static final String     SITE_INDEX_SELECTED         = "site_index_selected";

    /**
     * The site whose menu was last opened, together with the logged-in user's role in it (next
     * field). Both are set by showSiteMenu and read later by the dialog callback.
     */
    private Site                    site;
    private UserManager.MemberRole  memberRole;
    private SiteListAdapter         placesAdapter;
    private ListView                listView;
    private SiteManager             siteManager;
    /**
     * Static, so it is shared by all instances; each onCreate reassigns it from ServiceRegistry.
     */
    private static SiteManagementProtocol siteActions;
    private SwipeDismissListViewTouchListener swipeDismissListener;

    /**
     * A cancel leaves the activity open. On confirm, the owner deletes the site (second argument
     * false) and anyone else quits it. Both paths then finish the activity.
     */
    @Override
    public void onSiteMenuDialogFragmentInteraction(final boolean confirmed)
    {
        if (!confirmed)
            return;

        if (memberRole == UserManager.MemberRole.OWNER)
        {
            // Now delete the target site
            siteActions.deleteSite(site.getSiteId(), false);
        }
        else
        {
            // Now quit the target site
            siteActions.quitSite(site.getSiteId());
        }

        finish();
    }

    /**
     * Menu-item callbacks are ignored here; only the confirm/cancel overload above acts.
     */
    @Override
    public void onSiteMenuDialogFragmentInteraction(final boolean isItem, final int dummy1, final int dummy2)
    {

    }

    private void setResultOk()
    {
        // Report OK to the caller without a selected site
        setResult(RESULT_OK);
    }

    private void showSiteMenu(final int position)
    {
        // Caches the site and role, because the dialog answer arrives later through
        // onSiteMenuDialogFragmentInteraction.
        site = siteManager.getSite(position);
        memberRole = UserManager.getMemberRole(GtoApplication.getLoggedInUserId(), site);

        // Exclusively showing remove button (one at a time)
        View view = (View)placesAdapter.items.get(position);
        swipeDismissListener.resetView(view);

        // Dummy sites get their row reset but no dialog.
        if (site.isDummySite())
            return;

        // Owners get a remove dialog; anyone else gets the leave dialog below.
        if (memberRole == UserManager.MemberRole.OWNER)
        {
            SiteConfiguration siteConfig = site.getSiteConfiguration();
            // No devices and the owner as the only user: plain remove confirmation
            if (siteConfig.getDevices().size() == 0 && siteConfig.getUsers().size() == 1)
            {
                final SiteMenuDialogFragment dialog = SiteMenuDialogFragment.newInstance(SiteMenuDialogFragment.DIALOG_REMOVE_SITE, site.getSiteName());
                dialog.show(getSupportFragmentManager(), "Remove site");
            }
            else
            {
                // The site still has devices or more than one user, so the warning variant of the
                // remove dialog is shown.
                final SiteMenuDialogFragment dialog = SiteMenuDialogFragment.newInstance(SiteMenuDialogFragment.DIALOG_REMOVE_SITE_WARNING, site.getSiteName());
                dialog.show(getSupportFragmentManager(), "Remove site warning");
            }
        }
        else
        {
            final SiteMenuDialogFragment dialog = SiteMenuDialogFragment.newInstance(SiteMenuDialogFragment.DIALOG_LEAVE_SITE, site.getSiteName());
            dialog.show(getSupportFragmentManager(), "Leave site");
        }
    }

    /**
     * Binds a click on the row's remove icon to that row's position. Binding again each time the
     * icon is shown replaces the earlier listener.
     */
    private void bindRemoveClickListener(View view, int position)
    {
        view.setOnClickListener(new android.view.View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showSiteMenu(position);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_places_view);

        GtoApplication.GlobalActivity = this;
        if (GtoApplication.IS_BANNER_SHOWN && GtoApplication.APP_STATUS_PREF == 2)
        {
            GtoApplication.openBanner();
            GtoApplication.IS_BANNER_SHOWN = false;
        }

        siteActions = ServiceRegistry.getSmpHandler();

        siteManager = SiteManager.getInstance();
        // The adapter builds every row view in its constructor, so getCount is already correct on
        // the next line.
        placesAdapter = new SiteListAdapter(getApplicationContext(), getSupportFragmentManager());

        listView = (ListView) findViewById(R.id.lv_places_view);
        // With no rows, no adapter, row click or swipe listener is set. The remove button's loop
        // then runs zero times, so the unset swipeDismissListener is never used.
        if (placesAdapter.getCount() > 0)
        {
            // There is at least one place to show
            listView.setAdapter(placesAdapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
                {
                    // Return the selected site index to the caller
                    Intent returnIntent = new Intent();
                    // The position indexes the adapter's rows, which exclude dummy sites.
                    returnIntent.putExtra(SITE_INDEX_SELECTED, position);
                    setResult(RESULT_OK, returnIntent);
                    finish();
                }
            });

            // Every row may be swiped and removed. Dismiss and favorite taps do nothing; tapping
            // the revealed remove action opens the site menu for that row.
            swipeDismissListener = new SwipeDismissListViewTouchListener(listView,
                    new SwipeDismissListViewTouchListener.DismissCallbacks()
                    {
                        @Override
                        public boolean canDismiss(int position)
                        {
                            return true;
                        }

                        @Override
                        public void onDismiss(ListView view, int[] reverseSortedPositions)
                        {
                        }

                        @Override
                        public void onTapFavorite(int position, int model)
                        {
                        }

                        @Override
                        public void onTapRemove(int position, int currentFavorite)
                        {
                            showSiteMenu(position);
                        }

                        @Override
                        public boolean canRemove(int position)
                        {
                            return true;
                        }
                    });
            swipeDismissListener.setFraction(3);
            listView.setOnTouchListener(swipeDismissListener);
            listView.setOnScrollListener(swipeDismissListener.makeScrollListener());
        }

        findViewById(R.id.btn_remove).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Toggles each row's remove icon: a hidden icon becomes visible with a click bound
                // to the row's index, and a visible one is hidden, so pressing twice hides them
                // all again. getView returns the cached row views, so these changes apply to the
                // rows on screen.
                for (int index = 0; index < placesAdapter.getCount(); index++)
                {
                    View view = placesAdapter.getView(index, null, null);
                    // Hide currently shown remove UI
                    swipeDismissListener.resetView(view);
                    ImageView btnRemove = (ImageView)view.findViewById(R.id.remove_place);
                    if (btnRemove.getVisibility() == View.GONE)
                    {
                        btnRemove.setVisibility(View.VISIBLE);
                        bindRemoveClickListener(btnRemove, index);
                    }
                    else
                        btnRemove.setVisibility(View.GONE);
                }
            }
        });

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Finishes with whatever result is set; unless a row was tapped, onResume has set
                // RESULT_OK with no index.
                finish();
            }
        });
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Resets the result to OK without data each time the screen resumes. A row tap overrides
        // it with the selected index just before finishing.
        setResultOk();
    }

    /**
     * Adapter for Places listview.
     */
    class SiteListAdapter extends BaseAdapter
    {
        /** The list of item views showing the site name and Remove/Leave string */
        private List items = new ArrayList();
        /**
         * Cached inflater used only while building the rows in the constructor.
         */
        private LayoutInflater inflater;
        private FragmentManager fragmentManager;

        public SiteListAdapter(final Context context, final FragmentManager supportFragmentManager)
        {
            // Cache the LayoutInflate to avoid asking for a new one each time.
            this.inflater = LayoutInflater.from(context);
            this.fragmentManager = supportFragmentManager;
            populateItemViews();
        }

        /**
         * For each non-dummy site in SiteManager order, inflates one row, sets the site name and
         * labels the action Remove for the owner or Leave otherwise. A row's list position is its
         * index in items.
         */
        private void populateItemViews()
        {
            SiteManager siteManager = SiteManager.getInstance();
            int numSites = siteManager.getNumSites();
            for (int index = 0; index < numSites; index++)
            {
                final Site site = siteManager.getSite(index);
                if (site.isDummySite())
                    continue;

                // Transform item to view
                View view = inflater.inflate(R.layout.dv_list_item_place, null);
                if (view != null)
                {
                    TextView txtPlaceName = (TextView) view.findViewById(R.id.txt_place_name);
                    TextView txtActionType = (TextView) view.findViewById(R.id.lbl_remove);
                    txtPlaceName.setText(site.getSiteName());
                    boolean isOwner = false;
                    SiteConfiguration siteConfig = site.getSiteConfiguration();
                    if (siteConfig != null) {
                        String siteOwner = siteConfig.getOwnerId();
                        String userId = GtoApplication.getLoggedInUserId();
                        // Owner only when the logged-in user id is non-empty and equals the site's
                        // owner id, ignoring case. A missing configuration, an empty id or a null
                        // owner id gives Leave.
                        isOwner = !TextUtils.isEmpty(userId) && userId.equalsIgnoreCase(siteOwner);
                    }
                    if (isOwner)
                        txtActionType.setText(R.string.button_remove_site);
                    else
                        txtActionType.setText(R.string.button_leave_site);
                    items.add(view);
                }
            }
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public Object getItem(int i)
        {
            // Returns the position itself, not a Site.
            return i;
        }

        @Override
        public long getItemId(int i)
        {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup)
        {
            // Ignores convertView and parent and returns the prebuilt row, so each row keeps its
            // own state, such as remove-icon visibility, across scrolling.
            View item = (View)items.get(i);
            return item;
        }

        @Override
        public boolean isEnabled(int i)
        {
            return true;
        }
    }
}
