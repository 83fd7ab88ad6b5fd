/*
 * Shows the logged-in main menu as a list and reports the chosen entry's item code to the host
 * activity. Each menu table row pairs a string resource with one of the ITEM_ codes. The static
 * activeMenuItems points at either the full table or the reduced one without network management,
 * and both the adapter and the click handler read it. The table is picked from hasAdminSite when
 * the view is built, again on every resume, and whenever mSmpAdapter receives a site configuration
 * while registered with SiteManager between onResume and onPause. The host must implement
 * OnFragmentInteractionListener.
 */
package com.calnelio.gtoaccess.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calnelio.gtoaccess.manager.SiteManager;
import com.calnelio.gtoaccess.manager.UserManager;
import com.calnelio.gtoaccess.model.Site;
import com.gtoaccess.entrematic.R;

import java.util.List;

import app.model.SiteConfiguration;
import app.model.UserProfile;

import app.channel.ServiceRegistry;
import app.channel.SiteListener;
import app.channel.SiteManagementProtocol;

public class MainMenuFragment extends BaseLoggedInFragment {

    /**
     * Implemented by the host activity; it receives one of the ITEM_ codes, not the list position.
     */
    public interface OnFragmentInteractionListener {
        void onMainMenuFragmentInteraction(int item);
    }

    /**
     * Codes passed to the listener; they are also the second column of the menu tables, so a list
     * position maps to a code only through the active table.
     */
    public static final int ITEM_MY_PROFILE = 0;
    public static final int ITEM_SETUP_NOTIFICATIONS = 1;
    public static final int ITEM_MANAGE_NETWORKS = 2;
    public static final int ITEM_APP_INFO = 3;
    public static final int ITEM_LOGOUT = 4;
    public static final int ITEM_DEVELOPER_OPTIONS = 5;

    /**
     * Each row is {string resource, item code}, in display order; the last row is developer
     * options, which the adapter leaves out unless showLastItem is set.
     */
    private static final int[][] fullMenuItems = {
            {R.string.my_profile, ITEM_MY_PROFILE}
            , {R.string.setup_notifications, ITEM_SETUP_NOTIFICATIONS}
            , {R.string.manage_networks, ITEM_MANAGE_NETWORKS}
            , {R.string.app_info, ITEM_APP_INFO}
            , {R.string.logout, ITEM_LOGOUT}
            , {R.string.developer_options, ITEM_DEVELOPER_OPTIONS}
    };

    /**
     * Same as the full table minus manage networks; used when the user administers or owns no
     * site.
     */
    private static final int[][] reducedMenuItems = {
            {R.string.my_profile, ITEM_MY_PROFILE}
            , {R.string.setup_notifications, ITEM_SETUP_NOTIFICATIONS}
            , {R.string.app_info, ITEM_APP_INFO}
            , {R.string.logout, ITEM_LOGOUT}
            , {R.string.developer_options, ITEM_DEVELOPER_OPTIONS}
    };

    /**
     * Static, so it is shared by every instance of this fragment and written by
     * MenuAdapter.setMenuVariant; it starts as the reduced table until the first adapter picks a
     * variant.
     */
    private static int[][] activeMenuItems = reducedMenuItems;

    private static final String logTag = MainMenuFragment.class.getSimpleName();
    private OnFragmentInteractionListener interactionListener;

    private ListView menuListView;
    private MenuAdapter menuAdapter;
    private SiteManagementProtocol sitePoller;

    public MainMenuFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment MainMenuFragment.
     */
    public static MainMenuFragment newInstance() {
        return new MainMenuFragment();
    }

    /**
     * Each callback hops to the UI thread before touching the adapter or the user profile, and is
     * dropped with a log line when the activity is gone or finishing.
     */
    public SiteListener mSmpAdapter = new SiteListener() {
        @Override
        public void siteConfig(SiteConfiguration site) {
            Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A new site configuration can change the user's role, so the menu table
                        // is picked again and the list redrawn.
                        menuAdapter.setMenuVariant(!hasAdminSite());
                        menuAdapter.notifyDataSetChanged();
                    }
                });
            } else {
                Log.d(logTag, "The activity is not there any more");
            }
        }

        @Override
        public void userProfile(UserProfile userProfile) {
            Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UserManager.getInstance().setUserProfile(userProfile);
                    }
                });
            } else {
                Log.d(logTag, "The activity is not there any more");
            }
        }

    };

    /**
     * Returns true as soon as the logged-in user is ADMINISTRATOR or OWNER of any known site; ids
     * whose lookup yields null are skipped, and with no sites at all the result is false, which
     * selects the reduced menu.
     */
    boolean hasAdminSite() {
        Site site;
        List<String> siteIds = SiteManager.getInstance().getSiteIds();
        for (String siteId : siteIds) {
            site = SiteManager.getInstance().getSite(siteId);
            if (site != null) {
                UserManager.MemberRole loggedInUserRole = UserManager.getLoggedInUserRole(site);
                if (loggedInUserRole == UserManager.MemberRole.ADMINISTRATOR || loggedInUserRole == UserManager.MemberRole.OWNER) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host activity that does not implement the listener makes the cast fail, and it is
            // rethrown with a message naming the context.
            interactionListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(logTag, "onCreate");
        // The profile is requested only when at least one site exists, checking the favorite first
        // and then the first site; the site found only gates the request, which itself passes
        // null.
        sitePoller = ServiceRegistry.getSmpHandler();
        Site favoriteSite = SiteManager.getInstance().getFavoriteSite();
        if (favoriteSite == null) {
            favoriteSite = SiteManager.getInstance().getSite(0);
        }
        if (favoriteSite != null) {
            sitePoller.requestUserProfile(null);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(logTag, "onCreateView");
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_main_menu, container, false);
        // Menu
        menuListView = (ListView) rootView.findViewById(R.id.lv_list);
        // Developer options are always hidden here because showLastItem is false, and the third
        // argument is true when the user administers no site, selecting the reduced table.
        menuAdapter = new MenuAdapter(getActivity(), false, !hasAdminSite());
        menuListView.setAdapter(menuAdapter);
        menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (interactionListener != null) {
                    // Maps the position through the same static table the adapter draws from; with
                    // the reduced table position 2 yields ITEM_APP_INFO (3), while with the full
                    // table it yields ITEM_MANAGE_NETWORKS (2).
                    if (position < activeMenuItems.length) {
                        interactionListener.onMainMenuFragmentInteraction(activeMenuItems[position][1]);
                    }
                }
            }
        });

        TextView headerView = (TextView) rootView.findViewById(R.id.txt_global_function_header);
        if (headerView != null) {
            headerView.setText(R.string.main_menu);
        }
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that list clicks after detach are ignored instead of reaching a detached
        // activity.
        interactionListener = null;
    }

    @Override
    public void onPause() {
        Log.d(logTag, "onPause");
        // Stops site callbacks while paused; onResume registers again and rebuilds the menu.
        SiteManager.getInstance().removeListener(mSmpAdapter);
        super.onPause();
    }

    @Override
    public void onResume() {
        Log.d(logTag, "onResume");
        super.onResume();
        SiteManager.getInstance().addListener(mSmpAdapter);
        // Roles may have changed while paused, so the table is chosen again on every resume; this
        // relies on menuAdapter having been created in onCreateView.
        menuAdapter.setMenuVariant(!hasAdminSite());
        menuAdapter.notifyDataSetChanged();
    }

    /**
     * Draws the rows of the static activeMenuItems table; getItem and getItemId return the
     * position itself, since positions are mapped to codes through the table.
     */
    private static class MenuAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private boolean showLastItem;

        public MenuAdapter(Context context, boolean showLastItem, boolean isMemberRole) {
            this.inflater = LayoutInflater.from(context);
            this.showLastItem = showLastItem;
            setMenuVariant(isMemberRole);
        }

        public void setMenuVariant(boolean isMemberRole) {
            // Writes the shared static field, so the choice applies to every instance, not only
            // this adapter.
            activeMenuItems = (isMemberRole ? reducedMenuItems : fullMenuItems);
        }

        @Override
        public int getCount() {
            int count;
            // Without showLastItem the final row, developer options, is not counted: the full
            // table shows 5 of its 6 rows and the reduced one 4 of its 5.
            if (showLastItem) {
                count = activeMenuItems.length;
            } else {
                count = activeMenuItems.length - 1;
            }
            return count;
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
        public View getView(int position, View convertView, ViewGroup parent) {
            MenuItemViewHolder holder;
            // A newly inflated row caches its label and indicator views in a holder stored as the
            // tag, and recycled rows read that holder back.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.main_menu_list_item, null);
                holder = new MenuItemViewHolder();
                holder.labelView = (TextView) convertView.findViewById(R.id.lbl_name);
                holder.indicatorView = (ImageView) convertView.findViewById(R.id.iv_indicator);
                convertView.setTag(holder);
            } else {
                holder = (MenuItemViewHolder) convertView.getTag();
            }
            holder.labelView.setText(activeMenuItems[position][0]);
            // The logout row hides its indicator but keeps its space, since INVISIBLE still takes
            // part in layout; other rows must set VISIBLE explicitly because a recycled logout row
            // may arrive hidden.
            if (activeMenuItems[position][1] == ITEM_LOGOUT) {
                holder.indicatorView.setVisibility(View.INVISIBLE);
            } else {
                holder.indicatorView.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

        static class MenuItemViewHolder {
            TextView labelView;
            ImageView indicatorView;
        }

    }

}
