/*
 * Decodes drawable resources into bitmaps on first request and keeps them in per-category arrays
 * for reuse, through one shared instance from getInstance. Each id array has a bitmap array of the
 * same length at the same indices, and a null slot means not yet decoded. Resources come from
 * setResources and are held only weakly, so it must be called before any getter runs; if the
 * Resources object has been collected, getters return null and try again on the next call.
 * updateDeviceIcon turns a cell's state, size and dim level into an index into the device arrays
 * and stores the chosen bitmap on the cell.
 */
package com.calnelio.gtoaccess.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.calnelio.gtoaccess.view.CellData;
import com.calnelio.gtoaccess.view.CellView;
import com.gtoaccess.entrematic.R;

import java.lang.ref.WeakReference;

public class ImageAssets
{
    /**
     * Cell background ids indexed by a typeIndex of 0 to 3; every array from here down to
     * offlineIds uses this same indexing, and each has a four-slot cache below.
     */
    private final int[] defaultOnIds = {R.drawable.one_up_on, R.drawable.two_three_up_on, R.drawable.four_up_on, R.drawable.five_six_seven_up_on};

    private final int[] defaultIds = {R.drawable.one_up, R.drawable.two_three_up, R.drawable.four_up, R.drawable.five_six_seven_up};

    private final int[] hitIds = {R.drawable.one_up_hit, R.drawable.two_three_up_hit, R.drawable.four_up_hit, R.drawable.five_six_seven_up_hit};

    private final int[] notOperableIds =
            {R.drawable.one_up_not_operable, R.drawable.two_three_up_not_operable, R.drawable.four_up_not_operable, R.drawable.five_six_seven_up_not_operable};

    private final int[] inActionIds =
            {R.drawable.one_up_in_action, R.drawable.two_three_up_in_action, R.drawable.four_up_in_action, R.drawable.five_six_seven_up_in_action};

    private final int[] completeIds =
            {R.drawable.one_up_complete, R.drawable.two_three_up_complete, R.drawable.four_up_complete, R.drawable.five_six_seven_up_complete};

    private final int[] offlineIds =
            {R.drawable.one_up_offline, R.drawable.two_three_up_offline, R.drawable.four_up_offline, R.drawable.five_six_seven_up_offline};

    /**
     * Three ids, indexed 0 to 2 by getNewGroupCellIcon.
     */
    private final int[] newGroupIds = {R.drawable.drag_to_new_group_default, R.drawable.drag_to_new_group, R.drawable.drag_to_new_group_on};

    /**
     * Caches parallel to the id arrays above; a slot stays null until its getter decodes it while
     * Resources is still reachable.
     */
    private Bitmap[] defaultOnBitmaps = new Bitmap[4];
    private Bitmap[] defaultBitmaps = new Bitmap[4];
    private Bitmap[] hitBitmaps = new Bitmap[4];
    private Bitmap[] notOperableBitmaps = new Bitmap[4];
    private Bitmap[] inActionBitmaps = new Bitmap[4];
    private Bitmap[] completeBitmaps = new Bitmap[4];
    private Bitmap[] offlineBitmaps = new Bitmap[4];
    private Bitmap[] newGroupBitmaps = new Bitmap[3];

    /**
     * Ten ids: indices 0 to 4 step through five levels of one set and 5 to 9 through a second set.
     * updateDeviceIcon picks 0 to 4 for cells that are not large and 5 to 9 for large cells.
     */
    private int[] garageIds =
            {R.drawable.gdo_large_close, R.drawable.gdo_large_25_percent_open, R.drawable.gdo_large_50_percent_open, R.drawable.gdo_large_75_percent_open, R.drawable.gdo_large_open,
                    R.drawable.gdo_small_close, R.drawable.gdo_small_25_percent_open, R.drawable.gdo_small_50_percent_open, R.drawable.gdo_small_75_percent_open, R.drawable.gdo_small_open};
    private int[] gateIds = {R.drawable.sliding_large_close, R.drawable.sliding_large_25_percent_open, R.drawable.sliding_large_50_percent_open,
            R.drawable.sliding_large_75_percent_open, R.drawable.sliding_large_open, R.drawable.sliding_small_close,
            R.drawable.sliding_small_25_percent_open, R.drawable.sliding_small_50_percent_open,
            R.drawable.sliding_small_75_percent_open, R.drawable.sliding_small_open};
    private int[] swingGateIds = {R.drawable.swing_large_close, R.drawable.swing_large_25_percent_open, R.drawable.swing_large_50_percent_open,
            R.drawable.swing_large_75_percent_open, R.drawable.swing_large_open, R.drawable.swing_small_close,
            R.drawable.swing_small_25_percent_open, R.drawable.swing_small_50_percent_open,
            R.drawable.swing_small_75_percent_open, R.drawable.swing_small_open};
    private int[] dualSwingGateIds = {R.drawable.dswing_large_close, R.drawable.dswing_large_25_percent_open, R.drawable.dswing_large_50_percent_open,
            R.drawable.dswing_large_75_percent_open, R.drawable.dswing_large_open, R.drawable.dswing_small_close,
            R.drawable.dswing_small_25_percent_open, R.drawable.dswing_small_50_percent_open,
            R.drawable.dswing_small_75_percent_open, R.drawable.dswing_small_open};

    private int[] lightIds =
            {R.drawable.light_large_off, R.drawable.light_large_25_percent_on, R.drawable.light_large_50_percent_on, R.drawable.light_large_75_percent_on, R.drawable.light_large_on,
                    R.drawable.light_small_off, R.drawable.light_small_25_percent_on, R.drawable.light_small_50_percent_on, R.drawable.light_small_75_percent_on, R.drawable.light_small_on};
    /**
     * Four ids; updateDeviceIcon selects 1 or 3 in its on branch and 0 or 2 in its off branch, the
     * higher one for large cells.
     */
    private int[] outletIds = {R.drawable.aux_large_off, R.drawable.aux_large_on, R.drawable.aux_small_off, R.drawable.aux_small_on};
    private int[] auxSwingIds = {R.drawable.aux_large_off, R.drawable.aux_large_on, R.drawable.aux_small_off, R.drawable.aux_small_on};
    private int[] auxDualSwingIds = {R.drawable.aux_large_off, R.drawable.aux_large_on, R.drawable.aux_small_off, R.drawable.aux_small_on};

    private Bitmap[] garageBitmaps = new Bitmap[10];
    private Bitmap[] gateBitmaps = new Bitmap[10];
    private Bitmap[] swingGateBitmaps = new Bitmap[10];
    private Bitmap[] dualSwingGateBitmaps = new Bitmap[10];
    private Bitmap[] lightBitmaps = new Bitmap[10];
    private Bitmap[] outletBitmaps = new Bitmap[4];
    private Bitmap[] auxSwingBitmaps = new Bitmap[4];
    private Bitmap[] auxDualSwingBitmaps = new Bitmap[4];

    /**
     * Eight ids indexed 0 to 7 by getDeviceDisabledIcon; the caller chooses the index, this class
     * does not compute it.
     */
    private final int[] deviceDisabledIds = {R.drawable.gdo_large_close_disabled, R.drawable.sliding_large_close_disabled, R.drawable.swing_large_close_disabled, R.drawable.dswing_large_close_disabled,
            R.drawable.gdo_small_close_disabled, R.drawable.sliding_small_close_disabled, R.drawable.swing_small_close_disabled, R.drawable.dswing_small_close_disabled};

    /**
     * Four ids indexed 0 to 3 by getConnectedDeviceDisabledIcon.
     */
    private final int[] connectedDisabledIds = {R.drawable.light_large_off_disabled, R.drawable.aux_large_off_disabled, R.drawable.light_small_off_disabled, R.drawable.aux_small_off_disabled};

    private Bitmap[] deviceDisabledBitmaps = new Bitmap[8];
    private Bitmap[] connectedDisabledBitmaps = new Bitmap[4];

    /**
     * Two ids indexed 0 or 1 by getCellIndicatorIcon.
     */
    private int[] cellIndicatorIds = new int[]{R.drawable.vacation, R.drawable.broken};
    private Bitmap[] cellIndicatorBitmaps = new Bitmap[2];

    /**
     * Held weakly so the cache does not keep the Resources object alive; the raw type is why every
     * getter casts the result of get().
     */
    private WeakReference resourcesRef;

    /**
     * Lazy holder: the instance is created when getInstance first touches this class, and JVM
     * class initialization runs that only once, even with concurrent callers.
     */
    private abstract static class SingletonHolder
    {
        private static final ImageAssets instance = new ImageAssets();
    }

    private ImageAssets()
    {
    }

    /**
     * Returns a level step from 0 to 4 for LIGHT cells and 0 for every other device type. The
     * off-side formula (p + 24) * 4 / 100 with integer division rounds up to quarter steps: 0
     * gives 0, 1 to 25 give 1, 26 to 50 give 2, 76 to 100 give 4. The on-side branches return 4
     * minus that step, which updateDeviceIcon inverts again.
     */
    private int computeLightIconIndex(CellData cellData)
    {
        int level = ((cellData.getLightDimPercent()));
        int index = 0;

        if (cellData.mDeviceType == CellView.DeviceType.LIGHT)
        {
            CellView.State state = cellData.getCellViewState();

            if (state == CellView.State.IN_ACTION_OPENING_OR_TURNING_ON)
            {
                // While the light is moving, the slider value is used instead of the stored level;
                // e.g. mSlideToDimPercent 50 gives (74 * 4) / 100 = 2, so index 4 - 2 = 2.
                index = 4 - (((cellData.mSlideToDimPercent + 24) * 4) / 100);
            } else if (cellData.getCellViewState() == CellView.State.IN_ACTION_CLOSING_OR_TURNING_OFF)
            {
                index = ((cellData.mSlideToDimPercent + 24) * 4) / 100;
            } else if ((cellData.getCellViewState() == CellView.State.IN_ACTION_OPEN_OR_ON) || (cellData.getCellViewState() == CellView.State.DEFAULT_OPEN_OR_ON))
            {
                // A negative level leaves index at 0, here and in the off branch below.
                if (level >= 0)
                {
                    level += 24;

                    index = 4 - ((level * 4) / 100);
                }
            } else if ((cellData.getCellViewState() == CellView.State.IN_ACTION_CLOSE_OR_OFF) || (cellData.getCellViewState() == CellView.State.DEFAULT_CLOSE_OR_OFF) ||
                    (cellData.getCellViewState() == CellView.State.DEFAULT) || cellData.isOffline())
            {
                if (level >= 0)
                {
                    level += 24;

                    index = (level * 4) / 100;
                }
            }

            // Keeps the result within the five entries of one size; e.g. a level of 101 gives (125
            // * 4) / 100 = 5, clamped to 4.
            if (index > 4)
            {
                index = 4;
            }

            if (index < 0)
            {
                index = 0;
            }
        }
        return index;
    }

    /**
     * The three types whose icon arrays hold four entries instead of ten.
     */
    private boolean isAuxDevice(CellView.DeviceType deviceType)
    {
        return deviceType == CellView.DeviceType.OUTLET || deviceType == CellView.DeviceType.AUX_SWING || deviceType == CellView.DeviceType.AUX_DUAL_SWING;
    }

    public static ImageAssets getInstance()
    {
        return SingletonHolder.instance;
    }

    /**
     * Pattern shared by the single-array getters: decode on first use, cache, return the slot. An
     * index outside the array throws ArrayIndexOutOfBoundsException, and a collected Resources
     * yields null without filling the cache.
     */
    public Bitmap getCellIndicatorIcon(int indicatorTypeIndex)
    {
        if (cellIndicatorBitmaps[indicatorTypeIndex] == null)
        {
            Resources resources = (Resources) resourcesRef.get();

            if (resources != null)
            {
                cellIndicatorBitmaps[indicatorTypeIndex] = BitmapFactory.decodeResource(resources,
                                                                                        cellIndicatorIds[indicatorTypeIndex]);
            }
        }
        return cellIndicatorBitmaps[indicatorTypeIndex];
    }

    public Bitmap getCompleteCellIcon(int typeIndex)
    {
        if (completeBitmaps[typeIndex] == null)
        {
            Resources resources = (Resources) resourcesRef.get();

            if (resources != null)
            {
                completeBitmaps[typeIndex] = BitmapFactory.decodeResource(resources, completeIds[typeIndex]);
            }
        }
        return completeBitmaps[typeIndex];
    }

    public Bitmap getConnectedDeviceDisabledIcon(int deviceTypeIndex)
    {
        if (connectedDisabledBitmaps[deviceTypeIndex] == null)
        {
            Resources resources = (Resources) resourcesRef.get();

            if (resources != null)
            {
                connectedDisabledBitmaps[deviceTypeIndex] = BitmapFactory.decodeResource(resources, connectedDisabledIds[deviceTypeIndex]);
            }
        }
        return connectedDisabledBitmaps[deviceTypeIndex];
    }

    public Bitmap getDefaultCellIcon(int typeIndex)
    {
        if (defaultBitmaps[typeIndex] == null)
        {
            Resources resources = (Resources) resourcesRef.get();

            if (resources != null)
            {
                defaultBitmaps[typeIndex] = BitmapFactory.decodeResource(resources, defaultIds[typeIndex]);
            }
        }
        return defaultBitmaps[typeIndex];
    }

    public Bitmap getDefaultCellIconOn(int typeIndex)
    {
        if (defaultOnBitmaps[typeIndex] == null)
        {
            Resources resources = (Resources) resourcesRef.get();

            if (resources != null)
            {
                defaultOnBitmaps[typeIndex] = BitmapFactory.decodeResource(resources, defaultOnIds[typeIndex]);
            }
        }
        return defaultOnBitmaps[typeIndex];
    }

    public Bitmap getDeviceDisabledIcon(int deviceTypeIndex)
    {
        if (deviceDisabledBitmaps[deviceTypeIndex] == null)
        {
            Resources resources = (Resources) resourcesRef.get();

            if (resources != null)
            {
                deviceDisabledBitmaps[deviceTypeIndex] = BitmapFactory.decodeResource(resources, deviceDisabledIds[deviceTypeIndex]);
            }
        }
        return deviceDisabledBitmaps[deviceTypeIndex];
    }

    /**
     * Returns the cached bitmap from the device type's array at typeIndex, decoding it first if
     * needed. Returns null for a null or unlisted type, a collected Resources, or an index past
     * the array's end, e.g. 5 for one of the four-entry aux arrays.
     */
    public Bitmap getDeviceIcon(CellView.DeviceType deviceType, int typeIndex)
    {
        if (deviceType == null)
        {
            return null;
        }

        // Read once before the switch; a null here only skips decoding, so a bitmap that is
        // already cached is still returned.
        Resources resources = (Resources) resourcesRef.get();

        try
        {
            switch (deviceType)
            {
                case AUX_DUAL_SWING:

                    if ((auxDualSwingBitmaps[typeIndex] == null) && (resources != null))
                    {
                        auxDualSwingBitmaps[typeIndex] = BitmapFactory.decodeResource(resources, auxDualSwingIds[typeIndex]);
                    }
                    return auxDualSwingBitmaps[typeIndex];


                case AUX_SWING:

                    if ((auxSwingBitmaps[typeIndex] == null) && (resources != null))
                    {
                        auxSwingBitmaps[typeIndex] = BitmapFactory.decodeResource(resources, auxSwingIds[typeIndex]);
                    }

                    return auxSwingBitmaps[typeIndex];

                case DUAL_SWING_GATE:

                    if ((dualSwingGateBitmaps[typeIndex] == null) && (resources != null))
                    {
                        dualSwingGateBitmaps[typeIndex] = BitmapFactory.decodeResource(resources, dualSwingGateIds[typeIndex]);
                    }
                    return dualSwingGateBitmaps[typeIndex];

                case GARAGE:

                    if ((garageBitmaps[typeIndex] == null) && (resources != null))
                    {
                        garageBitmaps[typeIndex] = BitmapFactory.decodeResource(resources, garageIds[typeIndex]);
                    }
                    return garageBitmaps[typeIndex];


                case GATE:

                    if ((gateBitmaps[typeIndex] == null) && (resources != null))
                    {
                        gateBitmaps[typeIndex] = BitmapFactory.decodeResource(resources, gateIds[typeIndex]);
                    }
                    return gateBitmaps[typeIndex];

                case LIGHT:

                    if ((lightBitmaps[typeIndex] == null) && (resources != null))
                    {
                        lightBitmaps[typeIndex] = BitmapFactory.decodeResource(resources, lightIds[typeIndex]);
                    }
                    return lightBitmaps[typeIndex];

                case OUTLET:

                    if ((outletBitmaps[typeIndex] == null) && (resources != null))
                    {
                        outletBitmaps[typeIndex] = BitmapFactory.decodeResource(resources, outletIds[typeIndex]);
                    }
                    return outletBitmaps[typeIndex];

                case SWING_GATE:

                    if ((swingGateBitmaps[typeIndex] == null) && (resources != null))
                    {
                        swingGateBitmaps[typeIndex] = BitmapFactory.decodeResource(resources, swingGateIds[typeIndex]);
                    }
                    return swingGateBitmaps[typeIndex];

                default:
                    return null;
            }
        } catch (ArrayIndexOutOfBoundsException ex)
        {
            // Turns an out-of-range typeIndex into a null icon instead of an exception.
            return null;
        }
    }

    public Bitmap getHitCellIcon(int typeIndex)
    {
        if (hitBitmaps[typeIndex] == null)
        {
            Resources resources = (Resources) resourcesRef.get();

            if (resources != null)
            {
                hitBitmaps[typeIndex] = BitmapFactory.decodeResource(resources, hitIds[typeIndex]);
            }
        }
        return hitBitmaps[typeIndex];
    }

    public Bitmap getInActionCellIcon(int typeIndex)
    {
        if (inActionBitmaps[typeIndex] == null)
        {
            Resources resources = (Resources) resourcesRef.get();

            if (resources != null)
            {
                inActionBitmaps[typeIndex] = BitmapFactory.decodeResource(resources, inActionIds[typeIndex]);
            }
        }
        return inActionBitmaps[typeIndex];
    }

    public Bitmap getNewGroupCellIcon(int newGroupIndex)
    {
        if (newGroupBitmaps[newGroupIndex] == null)
        {
            Resources resources = (Resources) resourcesRef.get();

            if (resources != null)
            {
                newGroupBitmaps[newGroupIndex] = BitmapFactory.decodeResource(resources, newGroupIds[newGroupIndex]);
            }
        }
        return newGroupBitmaps[newGroupIndex];
    }

    public Bitmap getNotOperableCellIcon(int typeIndex)
    {
        if (notOperableBitmaps[typeIndex] == null)
        {
            Resources resources = (Resources) resourcesRef.get();

            if (resources != null)
            {
                notOperableBitmaps[typeIndex] = BitmapFactory.decodeResource(resources, notOperableIds[typeIndex]);
            }
        }
        return notOperableBitmaps[typeIndex];
    }

    public Bitmap getOfflineCellIcon(int typeIndex)
    {
        if (offlineBitmaps[typeIndex] == null)
        {
            Resources resources = (Resources) resourcesRef.get();

            if (resources != null)
            {
                offlineBitmaps[typeIndex] = BitmapFactory.decodeResource(resources, offlineIds[typeIndex]);
            }
        }
        return offlineBitmaps[typeIndex];
    }

    /**
     * Must run before any getter, since each one calls get() on this reference. Replacing the
     * reference leaves bitmaps that are already decoded in place.
     */
    public void setResources(Resources resources)
    {
        resourcesRef = new WeakReference(resources);
    }

    /**
     * Sorts the cell's state into an on branch or an off branch, turns the dim level into a step
     * with computeLightIconIndex, adds 5 for large cells, and writes the bitmap into
     * cellData.mDeviceIcon. A state that matches neither branch leaves the icon unchanged.
     */
    public void updateDeviceIcon(CellData cellData)
    {
        int largeOrSmallIndex = 0;
        int offset = 0;
        int anIndex = -1;

        // Sizes FOUR and FIVE_OR_MORE use entries 5 to 9; all other sizes use 0 to 4.
        boolean isLarge = (cellData.mSize == CellView.DrawingSize.FOUR) || (cellData.mSize == CellView.DrawingSize.FIVE_OR_MORE);

        // For the plain IN_ACTION state the open/on flag picks the branch, 1 for on and 0 for off;
        // every other state gives -1 and relies on the explicit checks.
        int stateIndex = cellData.getCellViewState() == CellView.State.IN_ACTION ? (cellData.isOpenOrOn() ? 1 : 0) : -1;

        // Current state means what is actually happening with respect to activity.
        if ((cellData.getCellViewState() == CellView.State.IN_ACTION_OPENING_OR_TURNING_ON) || (cellData.getCellViewState() == CellView.State.IN_ACTION_OPEN_OR_ON) ||
                (cellData.getCellViewState() == CellView.State.DEFAULT_OPEN_OR_ON) || (stateIndex == 1))
        {
            anIndex = computeLightIconIndex(cellData);

            if (isLarge)
            {
                largeOrSmallIndex = 0;
                offset = 5;
            } else
            {
                largeOrSmallIndex = 1;
                offset = 0;
            }

            // Inverts the computed value back to a level step; e.g. a light fully on at 100
            // percent gets 0 from computeLightIconIndex, then 4 - 0 = 4, or 9 when large.
            // Non-light devices always land on 4 or 9.
            anIndex = largeOrSmallIndex == 0 ? 4 - anIndex + offset : 4 - anIndex;

            if (isAuxDevice(cellData.mDeviceType))
            {
                // Aux arrays have only four entries, so they take a fixed on index: 3 for large
                // cells, 1 otherwise.
                anIndex = largeOrSmallIndex == 0 ? 3 : 1;
            }
        } else if ((cellData.getCellViewState() == CellView.State.IN_ACTION_CLOSING_OR_TURNING_OFF) ||
                (cellData.getCellViewState() == CellView.State.IN_ACTION_CLOSE_OR_OFF) ||
                (cellData.getCellViewState() == CellView.State.DEFAULT_CLOSE_OR_OFF) ||
                (cellData.getCellViewState() == CellView.State.DEFAULT) || cellData.isOffline() || (stateIndex == 0))
        {
            anIndex = computeLightIconIndex(cellData);

            if (isLarge)
            {
                largeOrSmallIndex = 0;
                offset = 5;
            } else
            {
                largeOrSmallIndex = 1;
                offset = 0;
            }

            // The off branch keeps the level step as it is, so non-light devices get 0 or 5.
            anIndex = anIndex + offset;

            // A large aux cell would get 5, past its four-entry array, so it takes 2; small aux
            // cells already get 0 here because computeLightIconIndex returns 0 for non-lights.
            if (largeOrSmallIndex == 0 && isAuxDevice(cellData.mDeviceType))
            {
                anIndex = 2;
            }
        }

        // -1 means no branch matched, so the previous icon is kept.
        if (anIndex > -1)
        {
            cellData.mDeviceIcon = getDeviceIcon(cellData.mDeviceType, anIndex);
        }
    }
}
