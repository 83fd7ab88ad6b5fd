package com.calnelio.gtoaccess.util;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import com.calnelio.gtoaccess.adapter.ReorderSitesRecyclerAdapter;
import com.calnelio.gtoaccess.manager.DeviceManager;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.calnelio.gtoaccess.model.HomeDeviceLocalData;
import com.calnelio.gtoaccess.model.Site;
import com.calnelio.gtoaccess.view.CellData;
import com.calnelio.gtoaccess.view.SiteViewGroup;
import com.gtoaccess.entrematic.R;

import java.util.ArrayList;
import java.util.List;

import app.model.Device;
import app.model.SiteConfiguration;

/**
 * Favourite devices (kept in each cell's local data) and the one favourite site.
 */
public class FavoriteUtil
{
    public interface OnSiteSetFavoriteListener
    {
        void favoriteSet();
    }

    public static boolean isFavoriteDevice(String siteId, String deviceId)
    {
        for (HomeDeviceLocalData data : DeviceManager.getInstance().getFavoriteHomeDevice(siteId))
        {
            if (data.getGuid() != null && data.getGuid().equalsIgnoreCase(deviceId))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the device's favourite state on the icon; a tap toggles it.
     */
    public static void favoriteDevice(final Activity activity, final ImageView icon, final String siteId,
                                      final String siteName, final String deviceId)
    {
        showFavorite(icon, isFavoriteDevice(siteId, deviceId));
        icon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setFavoriteDevice(activity, icon, siteId, siteName, deviceId);
            }
        });
    }

    /**
     * Toggles the favourite flag of every cell of the device, saves the site's local data and
     * reports RESULT_OK to the activity's caller.
     */
    public static void setFavoriteDevice(Activity activity, ImageView icon, String siteId, String siteName,
                                         String deviceId)
    {
        Site site = SiteManager.getInstance().getSite(siteId);

        if (site == null)
        {
            return;
        }

        boolean favorite = !isFavoriteDevice(siteId, deviceId);

        for (CellData cellData : site.getCellDataList())
        {
            if (cellData.getDeviceId().equalsIgnoreCase(deviceId))
            {
                cellData.mFavorite = favorite;
            }
        }
        SiteViewGroup.saveHomeDeviceLocalData(site);

        if (icon != null)
        {
            showFavorite(icon, favorite);
        }

        if (activity != null)
        {
            activity.setResult(Activity.RESULT_OK);
        }
    }

    /**
     * Puts the site's favourite devices first, keeping the order among the others.
     */
    public static void sortFavoriteDevices(SiteConfiguration configuration)
    {
        List<Device> devices = configuration.getDevices();
        List<Device> others = new ArrayList<>();

        for (Device device : new ArrayList<>(devices))
        {
            if (!isFavoriteDevice(configuration.getGuid(), device.getGuid()))
            {
                devices.remove(device);
                others.add(device);
            }
        }
        devices.addAll(others);
    }

    /**
     * Shows the site's favourite state on the button; a tap toggles it and tells the listener when
     * the site became the favourite.
     */
    public static void favoriteSite(final ImageView button, final Site site, int position,
                                    final OnSiteSetFavoriteListener listener)
    {
        showFavorite(button, site.isFavorited());
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                boolean favorite = toggleFavoriteSite(site);
                showFavorite(button, favorite);

                if (favorite && listener != null)
                {
                    listener.favoriteSet();
                }
            }
        });
    }

    /**
     * A tap on either icon of the row toggles the favourite site; the adapter redraws all rows.
     * The row's site is taken when it is bound, since a drag moves rows without binding them again.
     */
    public static void favoriteSiteFromReorderSites(final ReorderSitesRecyclerAdapter adapter, ImageView favorite,
                                                    ImageView siteFavorite, final int position)
    {
        final Site site = SiteManager.getInstance().getSite(position);
        View.OnClickListener listener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                toggleFavoriteSite(site);
                adapter.notifyDataSetChanged();
            }
        };
        favorite.setOnClickListener(listener);
        siteFavorite.setOnClickListener(listener);
    }

    /**
     * Makes the site the only favourite one, or no site the favourite when it already was; each
     * changed site is saved.
     *
     * @return whether the site is now the favourite
     */
    private static boolean toggleFavoriteSite(Site site)
    {
        boolean favorite = !site.isFavorited();
        SiteManager siteManager = SiteManager.getInstance();

        for (int i = 0; i < siteManager.getNumSites(); i++)
        {
            Site other = siteManager.getSite(i);
            boolean value = favorite && other == site;

            if (other.isFavorited() != value)
            {
                other.setFavorited(value);
                DatabaseUtil.updateSiteFavorite(other);
            }
        }
        return favorite;
    }

    private static void showFavorite(ImageView icon, boolean favorite)
    {
        icon.setImageResource(favorite ? R.drawable.add_fav_view_icon_selected : R.drawable.add_fav_view_icon);
    }
}
