package com.calnelio.gtoaccess.util;

import com.calnelio.gtoaccess.manager.DeviceManager;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.calnelio.gtoaccess.model.HomeDeviceLocalData;
import com.calnelio.gtoaccess.model.Site;
import com.calnelio.gtoaccess.view.CellData;
import com.calnelio.gtoaccess.view.CellView;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Helpers for the order and grouping of a site's cells.
 */
public class DeviceOrderUtil
{
    /**
     * Links the connected cells of a device (its cells after the first) to its main cell: the main
     * cell's mLinked is the comma list of their mIndex (null when there are none), and each
     * connected cell's mLinkedTo is the main cell's mIndex (-1 for main cells).
     */
    public static void assignCellLinks(List<CellData> cellDataList)
    {
        CellData main = null;

        for (CellData cellData : cellDataList)
        {
            if (main != null && cellData.mTag != 0 && cellData.getDeviceId().equals(main.getDeviceId()))
            {
                main.mLinked = (main.mLinked == null) ? String.valueOf(cellData.mIndex) : main.mLinked + "," + cellData.mIndex;
                cellData.mLinked = null;
                cellData.mLinkedTo = main.mIndex;
            }
            else
            {
                main = cellData;
                main.mLinked = null;
                main.mLinkedTo = -1;
            }
        }
    }

    public static CellData getCellDataByIndex(int index, List<CellData> cellDataList)
    {
        for (CellData cellData : cellDataList)
        {
            if (cellData.mIndex == index)
            {
                return cellData;
            }
        }
        return null;
    }

    /**
     * Drops the stored local data of devices the site no longer has a cell for.
     *
     * @return whether anything was dropped
     */
    public static boolean removeOutdatedHomeDeviceLocalData(String siteId)
    {
        Site site = SiteManager.getInstance().getSite(siteId);
        List<HomeDeviceLocalData> homeDevices = DeviceManager.getInstance().getHomeDevices(siteId);

        if (site == null || homeDevices == null)
        {
            return false;
        }

        Set<String> deviceIds = new HashSet<>();
        for (CellData cellData : site.getCellDataList())
        {
            deviceIds.add(cellData.getDeviceId().toLowerCase());
        }

        boolean removed = false;
        for (Iterator<HomeDeviceLocalData> i = homeDevices.iterator(); i.hasNext(); )
        {
            HomeDeviceLocalData data = i.next();

            if (data.getGuid() == null || !deviceIds.contains(data.getGuid().toLowerCase()))
            {
                i.remove();
                removed = true;
            }
        }
        return removed;
    }

    /**
     * Removes the empty cell groups, with the indicator group at the same index, and renumbers
     * mGroup of the cells in the groups after them.
     *
     * @return the lowest index removed, or -1 when no group was empty
     */
    public static int removeEmptyGroups(List cellViewGroups, List linkedIndicatorGroups)
    {
        int lowestRemoved = -1;

        for (int group = cellViewGroups.size() - 1; group >= 0; group--)
        {
            if (((List) cellViewGroups.get(group)).isEmpty())
            {
                cellViewGroups.remove(group);

                if (group < linkedIndicatorGroups.size())
                {
                    linkedIndicatorGroups.remove(group);
                }
                lowestRemoved = group;
            }
        }

        if (lowestRemoved >= 0)
        {
            for (int group = lowestRemoved; group < cellViewGroups.size(); group++)
            {
                for (Object cellView : (List) cellViewGroups.get(group))
                {
                    ((CellView) cellView).getCellData().mGroup = group;
                }
            }
        }
        return lowestRemoved;
    }
}
