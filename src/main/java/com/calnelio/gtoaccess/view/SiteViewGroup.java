/*
 * Lays out a site's device cells as compact clusters of up to seven cells per group, which is the
 * slot count the packing and drop checks use, and stacks the groups vertically. It scrolls them by
 * finger, by fling, and by dragging a cell near the top or bottom edge. initCells rebuilds two
 * parallel per-group lists, cellViewGroups of CellView and linkedIndicatorGroups of
 * LinkedIndicatorView, either by default packing or from saved group and position data, so
 * setSiteData must be called first. onMeasure and onSizeChanged fix the bounds and call
 * updateCellPositions, which writes each cell's centre into its CellData through positionCell;
 * onLayout then places the child views from those values. As the cells' drop listener it answers
 * onHasEnoughSpace with a free starting slot and moves a cell together with its linked cells in
 * onDrop, while the static updateCellView turns reported device status into CellView states,
 * learns operation times and saves them.
 */
package com.calnelio.gtoaccess.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EdgeEffect;
import android.widget.OverScroller;

import com.calnelio.gtoaccess.manager.DeviceManager;
import com.calnelio.gtoaccess.model.HomeDeviceLocalData;
import com.calnelio.gtoaccess.model.Site;
import com.calnelio.gtoaccess.util.DatabaseUtil;
import com.calnelio.gtoaccess.util.DeviceOrderUtil;
import com.calnelio.gtoaccess.util.ImageAssets;
import com.gtoaccess.entrematic.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import device.gate.LightDevice;

import app.channel.AcpHandler;

import androidx.core.view.GestureDetectorCompat;
import androidx.core.view.ViewCompat;

/**
 * SiteViewGroup is a custom view group of each site to hold CellView's(devices) and Link's
 *
 */
public class SiteViewGroup extends ViewGroup implements CellView.OnDropListener
{
    /**
     * Log tag shared by the static and instance methods.
     */
    private final static String TAG = SiteViewGroup.class.getSimpleName();

    /**
     * Outer list of groups, each a raw List of CellView, so every read needs a cast. The index in
     * this list is the group number that getCellView and onHasEnoughSpace compare against
     * CellData.mGroup.
     */
    private final List cellViewGroups           = new ArrayList();
    /**
     * Kept index-parallel to cellViewGroups: entry g holds the LinkedIndicatorView objects of
     * group g. Placeholder groups get no entry here, so onLayout only reads an entry while its
     * index is below this list's size, and onDrop appends one when the target group has none.
     */
    private final List linkedIndicatorGroups    = new ArrayList();

    /**
     * The rectangular area that we can draw.  This is our bounds - our padding.
     */
    private RectF bounds = new RectF();

    /**
     * Created on the constructing thread's looper and used only to repeat dragScrollRunnable.
     */
    private final Handler handler = new Handler();

    private final Context context;
    /**
     * Set in onMeasure to the height given by the parent. It sizes visibleRect on the first size
     * change and sets the scroll targets in onDrop.
     */
    private int           groupHeight;
    /**
     * Raw screen Y of the last ACTION_DOWN. Raw coordinates stay fixed while this view scrolls, so
     * the slop check in onInterceptTouchEvent measures finger travel only.
     */
    private float         downRawY;
    /**
     * Time of the last auto-scroll step. dragScrollRunnable skips its step when this is under 7 ms
     * old.
     */
    private long          lastScrollTime;
    /**
     * Latest drag Y from ACTION_DRAG_LOCATION, which dragScrollRunnable reuses so that scrolling
     * goes on while the finger rests near an edge.
     */
    private int           lastDragY;
    /**
     * Set on ACTION_UP or ACTION_CANCEL. The first onScroll that follows is swallowed and clears
     * the flag.
     */
    private boolean       skipNextScroll;
    /**
     * Scroll state variables.
     */
    private OverScroller scroller;

    /**
     * Created in initialize but only released in releaseEdgeEffects; nothing here draws them.
     */
    private EdgeEffect edgeEffectTop;
    private EdgeEffect edgeEffectBottom;
    private GestureDetectorCompat gestureDetector;

    /**
     * Scaled touch slop from ViewConfiguration. Vertical travel must exceed it before a move is
     * intercepted.
     */
    private int touchSlop;
    /**
     * Read from the styleable and copied into every cell's mIndicatorIconAlign by
     * updateDrawingSizeAndFont.
     */
    private int   indicatorIconAlign;
    /**
     * Applied only to single-cell groups; cells in larger groups get -1 instead.
     */
    private float textSize;
    private int   textColor;
    /**
     * True from the first intercepted move until ACTION_UP or ACTION_CANCEL. While it is set,
     * every ACTION_MOVE is intercepted.
     */
    private boolean isScrolling;
    /**
     * Placeholder "new group" cell. It is created once and then added and removed as edit mode
     * toggles, keeping its data between uses.
     */
    private CellView newGroupCellView;
    private Site site;

    /**
     * When true, onInterceptTouchEvent claims every event, onTouchEvent returns false, drag
     * locations cause no scrolling, and every cell is made non-draggable.
     */
    private boolean disableDrag;

    private CellView.OnTapListener tapListener;

    /**
     * Width and height of the scrollable content, copied from bounds by fillContentSize. It bounds
     * onScroll and flingScroll.
     */
    private final Point contentSize = new Point();
    /**
     * Window of content shown at once. It is set only the first time onSizeChanged sees it with
     * zero height, using groupHeight as its height.
     */
    private final Rect visibleRect = new Rect();
    /**
     * Auto-scroll loop for a drag held near an edge. Once started, it runs about every 8 ms until
     * stopDragScroll removes it.
     */
    private final Runnable dragScrollRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Skips the step when ACTION_DRAG_LOCATION or a previous run scrolled less than 7 ms
            // ago. Both paths go through autoScrollOnDrag, which stamps lastScrollTime, so they do
            // not stack two steps in one interval.
            if ((System.currentTimeMillis() - lastScrollTime) >= 7)
            {
                int currScrollY = Math.round(getScrollY());

                autoScrollOnDrag(currScrollY, lastDragY);
            }
            // Rescheduled whether or not it scrolled, so the loop ends only through
            // stopDragScroll.
            startDragScroll();
        }
    };

    private final GestureDetector.SimpleOnGestureListener gestureListener = new
            GestureDetector.SimpleOnGestureListener()
            {
                @Override
                public boolean onDown(MotionEvent event)
                {
                    // A new touch stops any running fling so that the content stays under the
                    // finger. Returning true keeps the detector reporting the rest of the gesture.
                    releaseEdgeEffects();
                    scroller.forceFinished(true);
                    ViewCompat.postInvalidateOnAnimation(SiteViewGroup.this);

                    /** return true to go on the another tap */
                    return true;
                }

                @Override
                public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX,
                        float velocityY)
                {
                    // Velocities are negated because the scroller works in scroll offsets, which
                    // move opposite to the finger.
                    flingScroll((int) -velocityX, (int) -velocityY);

                    return true;
                }

                @Override
                public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX,
                        float distanceY)
                {
                    // Drops exactly one onScroll after a gesture ended in onTouchEvent, then
                    // resumes normal handling.
                    if (skipNextScroll)
                    {
                        skipNextScroll = false;
                        return true;
                    }

                    int currentY = getScrollY();
                    // Scrolling down tests where the bottom of the visible window would land, and
                    // scrolling up tests the new top. For example, with scrollY 100, distanceY 20
                    // and visible height 500, the value 620 must stay within 0..contentSize.y. A
                    // step that would leave that range is dropped whole, not clamped.
                    float newTop = (distanceY > 0) ? currentY + distanceY + visibleRect.height() :
                            currentY + distanceY;
                    boolean inside = (newTop >= 0 && newTop <= contentSize.y);
                    if (inside)
                    {
                        scrollBy(0, (int) distanceY);
                        ViewCompat.postInvalidateOnAnimation(SiteViewGroup.this);
                    }
                    return true;
                }
            };

    /**
     * Code-only constructor. Text colour, text size, icon alignment and disableDrag keep their
     * zero or false field defaults.
     */
    public SiteViewGroup(Context context)
    {
        super(context);
        this.context = context;
        initialize();
    }

    public SiteViewGroup(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        // Attributes are read by index from the SiteViewGroup styleable. Defaults are opaque black
        // text, size 14, drag enabled and alignment 2.
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.SiteViewGroup, 0, 0
        );

        try
        {
            textColor = a.getColor(2, 0xFF000000);
            textSize = a.getDimension(0, 14f);
            disableDrag = a.getBoolean(5, false);
            indicatorIconAlign = a.getInt(4, 2);
        }
        finally
        {
            // Recycled in finally so the TypedArray is released even if a read throws.
            a.recycle();
        }
        initialize();
    }

    /**
     * Saves the layout of the site currently set with setSiteData.
     */
    public void saveHomeDeviceLocalData()
    {
        Log.d(TAG, site + " saveHomeDeviceLocalData");
        saveHomeDeviceLocalData(site);
    }

    /** use this when you know, for sure, that no CellView(s) were created/deleted/moved; that is
     * the total number & order of CellViews remain the same as they were.
     * @param cellData The cell data that was changed.
     */
    public void updateCellView(CellData cellData)
    {
        // Looks the view up by the data's mGroup and mPosition, so these must match the current
        // layout. When no view is found, the static overload returns at once on the null view.
        if (cellData == null)
            return;

        Log.d(TAG, "BEFORE updateCellView: " + cellData);
        CellView cellView = getCellView(cellData.mGroup, cellData.mPosition);
        updateCellView(cellView, site);
        Log.d(TAG, "AFTER  updateCellView: " + cellData);
    }

    /**
     * Persists every cell's layout data for the site, first into DeviceManager's cache and then
     * into the database. It does nothing until the site reports its cells initialized. Any
     * exception is logged and swallowed, so if the database write fails the cache may already hold
     * the new values.
     */
    public static void saveHomeDeviceLocalData(final Site site)
    {
        if (site == null)
        {
            Log.e(TAG, "saveHomeDeviceLocalData: site == null");
            return;
        }

        if (!site.isCellsInitialized())
        {
            Log.d(TAG, "saveHomeDeviceLocalData: " +
                    "Skipping updating database as we have not initialized site " + site.getSiteId());
            return;
        }

        try
        {
            // Built from the site's full cell data list, so hidden cells are saved too.
            List<HomeDeviceLocalData> homeDeviceLocalDataList =
                    DeviceManager.createHomeDeviceLocalData(site.getCellDataList());

            DeviceManager.getInstance().setHomeDeviceLocalData(site.getSiteId(), homeDeviceLocalDataList);
            DatabaseUtil.updateDeviceLocalData(site.getSiteId(), site.getSiteName(), homeDeviceLocalDataList);
        }
        catch (Exception e)
        {
            // errors while saving the local data are logged
            Log.e(TAG, "saveHomeDeviceLocalData: failed for site " + site.getSiteId(), e);
        }
    }

    /**
     * Maps the cell's main status to its animation state and icon. Light devices and lockouts only
     * refresh. A cell that is not yet animating can start an in-progress or complete state. A cell
     * already in progress reacts to the device's reply and may learn how long the operation took.
     * It returns early on a null view, null data or a null main state.
     */
    public static void updateCellView(CellView cellView, Site site)
    {
        if (cellView == null)
            return;

        CellData cellData = cellView.getCellData();
        if (cellData == null)
            return;

        CellView.State currCellViewState = cellData.getCellViewState();

        if (cellData.getSubDeviceProxy() instanceof LightDevice)
        {
            // For light devices, the cell counts as the command's initiator only while it waits in
            // IN_ACTION.
            cellData.mIsCommandInitiator = currCellViewState == CellView.State.IN_ACTION;
            cellData.updateCell();
            ImageAssets.getInstance().updateDeviceIcon(cellData);
            cellView.updateCellIcon();
            return;
        }

        // A lockout skips all status handling and just redraws from the current data.
        if (cellData.isUlLockout())
        {
            cellData.updateCell();
            ImageAssets.getInstance().updateDeviceIcon(cellData);
            cellView.updateCellIcon();
            return;
        }

        AcpHandler.StateValue newStateValue = cellData.getMainState();
        if (newStateValue == null)
            return;

        AcpHandler.StatusKey statusKey = newStateValue.getKey();

        // This branch covers cells that are not in any of the four in-action animation states.
        if (currCellViewState != CellView.State.IN_ACTION_OPENING_OR_TURNING_ON &&
                currCellViewState != CellView.State.IN_ACTION_CLOSING_OR_TURNING_OFF &&
                currCellViewState != CellView.State.IN_ACTION_OPEN_OR_ON &&
                currCellViewState != CellView.State.IN_ACTION_CLOSE_OR_OFF)
        {
            // Only cells whose isEventB is true react to status keys here; others go straight to
            // the checks below the switch.
            if (cellData.isEventB())
            {
                if (currCellViewState == CellView.State.IN_ACTION)
                    cellData.mIsCommandInitiator = true;
                else
                    cellData.mIsCommandInitiator = false;

                switch (statusKey)
                {
                case Opening_P:
                    currCellViewState = cellData.setCellViewState(CellView.State.IN_ACTION_OPENING_OR_TURNING_ON);
                    break;

                // A close warning stores 5000 in mTimeClosePulse; when the close completes this
                // amount is subtracted from the measured close time. Closing_P resets it to 0, so
                // nothing is subtracted.
                case CloseWarning_P:
                    cellData.mTimeClosePulse = 5000;
                    currCellViewState = cellData.setCellViewState(CellView.State.IN_ACTION_CLOSING_OR_TURNING_OFF);
                    break;

                case Closing_P:
                    cellData.mTimeClosePulse = 0;
                    currCellViewState = cellData.setCellViewState(CellView.State.IN_ACTION_CLOSING_OR_TURNING_OFF);
                    break;

                case Open_P:
                case On_P:
                    // Launch pad cells ignore the P keys, and only launch pad cells react to the B
                    // keys further down.
                    if (!cellData.mIsLaunchPad)
                    {
                        // A light sub-device maps any positive value to turning on and zero or
                        // less to turning off.
                        if (cellData.getSubDeviceTag().equalsIgnoreCase(DeviceManager.SubDeviceTag.Light.name()))
                        {
                            if (newStateValue.getIntValue() > 0)
                                currCellViewState = cellData.setCellViewState(CellView.State.IN_ACTION_OPENING_OR_TURNING_ON);
                            else
                                currCellViewState = cellData.setCellViewState(CellView.State.IN_ACTION_CLOSING_OR_TURNING_OFF);
                        }
                        else if (newStateValue.getIntValue() != cellData.mPreOpenPValue)
                        {
                            // Other devices react only when the value differs from mPreOpenPValue,
                            // and they go straight to a complete state rather than an in-progress
                            // one.
                            if (newStateValue.getIntValue() > 0)
                            {
                                Log.d(TAG, "updateCellView:  Going from Open_P and " + currCellViewState +
                                        " to new state IN_ACTION_OPEN_OR_ON");
                                currCellViewState = cellData.setCellViewState(CellView.State.IN_ACTION_OPEN_OR_ON);
                            }
                            else
                            {
                                Log.d(TAG, "updateCellView:  Going from Open_P and " + currCellViewState +
                                        " to new state IN_ACTION_CLOSE_OR_OFF");
                                currCellViewState = cellData.setCellViewState(CellView.State.IN_ACTION_CLOSE_OR_OFF);
                            }
                        }
                    }
                    break;

                case Open_B:
                case On_B:
                    if (cellData.mIsLaunchPad)
                    {
                        // For launch pads, the enabled flag of the B state picks opening or
                        // closing.
                        boolean isOpenOrOn = newStateValue.isEnabled();
                        if (isOpenOrOn)
                            currCellViewState = cellData.setCellViewState(CellView.State.IN_ACTION_OPENING_OR_TURNING_ON);
                        else
                            currCellViewState = cellData.setCellViewState(CellView.State.IN_ACTION_CLOSING_OR_TURNING_OFF);
                    }
                    break;

                default:
                    break;
                }
            }

            // Entering an in-progress state records the start time that the reply branch below
            // uses to measure the operation.
            if (currCellViewState == CellView.State.IN_ACTION_OPENING_OR_TURNING_ON ||
                    currCellViewState == CellView.State.IN_ACTION_CLOSING_OR_TURNING_OFF)
            {
                // going into action
                cellData.mOperatingStartTime = System.currentTimeMillis();
                cellView.startInActionOpenOrClose();
                cellView.startInAction();
                cellView.postInvalidate();
                return;
            }

            if (currCellViewState == CellView.State.IN_ACTION_OPEN_OR_ON ||
                    currCellViewState == CellView.State.IN_ACTION_CLOSE_OR_OFF)
            {
                // Complete states start the completion animation and refresh the icon.
                cellView.setCompleteAnimationStartTime(System.currentTimeMillis());
                ImageAssets.getInstance().updateDeviceIcon(cellData);
                cellView.updateCellIcon();
                return;
            }

            // A cell in IN_ACTION keeps waiting for the device's reply untouched; any other state
            // refreshes its data and icon.
            if (currCellViewState != CellView.State.IN_ACTION)
            {
                cellData.updateCell();
                ImageAssets.getInstance().updateDeviceIcon(cellData);
                cellView.updateCellIcon();
            }
            return;
        }

        // the cell is already in action and the device has responded
        if ((currCellViewState == CellView.State.IN_ACTION_OPENING_OR_TURNING_ON ||
                currCellViewState == CellView.State.IN_ACTION_CLOSING_OR_TURNING_OFF) &&
                statusKey != AcpHandler.StatusKey.On_B && statusKey != AcpHandler.StatusKey.On_P &&
                cellData.isEventB())
        {
            // Reply branch: the cell is opening or closing and an event-B status other than On_B
            // or On_P has arrived. operationTime stays -1 when no start time was recorded.
            long currentTime = System.currentTimeMillis();
            long operationTime = -1;
            if (cellData.mOperatingStartTime > 0)
                operationTime = currentTime - cellData.mOperatingStartTime;
            Log.d(TAG, site + " operationTime: " + operationTime);
            /** indicates if we need to update the settings*/
            boolean isOperatingTimeValid = false;

            switch (statusKey)
            {
            case Open_P:
            case On_P:
                // A time counts only when it is above 0 and below 100000 ms, so a missing start
                // time (-1) is never learned.
                isOperatingTimeValid = operationTime > 0 && operationTime < 100000;
                // A value of 100 or more means fully open. A valid time becomes mTimeOpen, capped
                // at 10000; for example, 12000 ms is stored as 10000.
                if (newStateValue.getIntValue() >= 100)
                {
                    currCellViewState = cellData.setCellViewState(CellView.State.IN_ACTION_OPEN_OR_ON);

                    if (isOperatingTimeValid)
                    {
                        if (statusKey == AcpHandler.StatusKey.Open_P)
                            cellData.mTimeOpen = (int) Math.min(operationTime, 10000L);
                        else
                            cellData.mTimeLight = (int) Math.min(operationTime, 250L);
                    }
                }
                else if (newStateValue.getIntValue() <= 0)
                {
                    // A value of 0 or less means closed. The close time is the measured time minus
                    // mTimeClosePulse, capped at 15000; for example, 9000 ms with a 5000 pulse
                    // stores 4000.
                    currCellViewState = cellData.setCellViewState(CellView.State.IN_ACTION_CLOSE_OR_OFF);

                    if (isOperatingTimeValid)
                    {
                        if (statusKey == AcpHandler.StatusKey.Open_P)
                            cellData.mTimeClose = (int) Math.min(operationTime - cellData.mTimeClosePulse, 15000L);
                        else
                            cellData.mTimeLight = (int) Math.min(operationTime, 250L);
                    }
                }
                else
                {
                    // this case is when the CellView is already in one opposite action and
                    // is recovering from the operation.
                    currCellViewState = cellData.setCellViewState(
                            cellData.isOpenOrOn() ? CellView.State.IN_ACTION_OPEN_OR_ON :
                                    CellView.State.IN_ACTION_CLOSE_OR_OFF);
                    // For a value between 0 and 100 the time is stored without the caps used
                    // above, and the close time still has the pulse subtracted.
                    if (isOperatingTimeValid)
                    {
                        if (statusKey == AcpHandler.StatusKey.Open_P)
                        {
                            if (currCellViewState == CellView.State.IN_ACTION_OPEN_OR_ON)
                                cellData.mTimeOpen = (int) (operationTime);
                            else
                                cellData.mTimeClose = (int) (operationTime - cellData.mTimeClosePulse);
                        }
                        else
                            cellData.mTimeLight = (int) (operationTime);
                    }
                }
                break;

            case Open_B:
            case On_B:
                if (newStateValue.isEnabled())
                    currCellViewState = cellData.setCellViewState(CellView.State.IN_ACTION_OPEN_OR_ON);
                else
                    currCellViewState = cellData.setCellViewState(CellView.State.IN_ACTION_CLOSE_OR_OFF);
                break;

            // A fault while moving reverses the expected end state: a cell that was opening ends
            // in the close state, and a cell that was closing ends in the open state.
            case Fault_I:
                if (currCellViewState == CellView.State.IN_ACTION_OPENING_OR_TURNING_ON)
                {
                    currCellViewState = cellData.setCellViewState(CellView.State.IN_ACTION_CLOSE_OR_OFF);
                }
                else if (currCellViewState == CellView.State.IN_ACTION_CLOSING_OR_TURNING_OFF)
                {
                    currCellViewState = cellData.setCellViewState(CellView.State.IN_ACTION_OPEN_OR_ON);
                }
                break;

            default:
                break;
            }

            if (currCellViewState == CellView.State.IN_ACTION_OPEN_OR_ON ||
                    currCellViewState == CellView.State.IN_ACTION_CLOSE_OR_OFF)
            {
                // The completion animation starts only when a complete state was reached; the icon
                // below is refreshed either way.
                cellView.setCompleteAnimationStartTime(System.currentTimeMillis());
            }
            ImageAssets.getInstance().updateDeviceIcon(cellData);
            cellView.updateCellIcon();

            if (isOperatingTimeValid)
            {
                // save data even if the cellData is hidden
                Log.d(TAG, site + " save operation time");
                // Persisting only when a valid time was learned avoids a database write on every
                // status reply.
                saveHomeDeviceLocalData(site);
            }
        }
    }

    /**
     * Recomputes the size and centre of every cell. index counts groups in list order and is
     * passed to positionCell as the group row, while cellData.mGroup is not read here.
     */
    private void updateCellPositions()
    {
        int index = 0;
        for (Object obj : cellViewGroups)
        {
            List cellViewGroup = (List) obj;
            int numCellViewsInGroup = cellViewGroup.size();
            // Spacing depends only on the group's member count; see calculateCellSpacing.
            float cellSize = calculateCellSpacing(numCellViewsInGroup);

            // Sorting by mPosition makes list order match slot order before list order is used as
            // the layout sub-position.
            sortByPosition(cellViewGroup);

            // 4 in group... reposition middle two if they are linked
            if (numCellViewsInGroup == 4)
            {
                // In a four-cell diamond, list slots 1 and 2 sit on opposite sides (right and
                // left). If slot 2's mLinkedTo equals slot 1's mPosition, both are moved to the
                // end, becoming left and bottom, which touch. Only list order changes; mPosition
                // stays as it was.
                CellView middleTopCellView = (CellView) cellViewGroup.get(1);
                CellView middleBottomCellView = (CellView) cellViewGroup.get(2);

                if (middleTopCellView != null &&
                        middleBottomCellView != null &&
                        middleTopCellView.getCellData().mPosition == middleBottomCellView.getCellData().mLinkedTo)
                {
                    // if the top one is linked to the bottom, reposition the middle two
                    Log.d(TAG, "onDataChanged:  Group of Four: reposition 1 and 2 from the middle to the end");

                    // remove them from current position
                    cellViewGroup.remove(middleTopCellView);
                    cellViewGroup.remove(middleBottomCellView);

                    // add them at the end
                    cellViewGroup.add(middleTopCellView);
                    cellViewGroup.add(middleBottomCellView);
                }
            }

            int subIndex = 0;
            for (Object obj2 : cellViewGroup)
            {
                CellView cellView = (CellView) obj2;
                CellData cellData = cellView.getCellData();

                // cellSize is the half-extent that onLayout adds on each side of the cell centre.
                cellData.cellSize = cellSize;

                // For connected devices, scale is one fifth of cellSize and is the half-extent of
                // the link indicator in onLayout.
                if (DeviceManager.isConnectedDevice(cellData.mDeviceType))
                    cellData.scale = cellSize / 5;

                positionCell(cellData, index, subIndex, numCellViewsInGroup);

                subIndex++;
            }
            index++;
        }
    }

    /**
     * Each call flips a blank child tagged "dummy view" in or out of the view tree. It is not in
     * cellViewGroups, so onLayout never positions it.
     */
    private void toggleDummyView()
    {
        View dummyView = findViewWithTag("dummy view");
        if (dummyView != null)
        {
            removeView(dummyView);
            return;
        }

        dummyView = new View(context);
        dummyView.setTag("dummy view");
        addView(dummyView);
    }

    /**
     * Lets both edge glows finish; called on touch down and before a fling.
     */
    private void releaseEdgeEffects()
    {
        edgeEffectTop.onRelease();
        edgeEffectBottom.onRelease();
    }

    /**
     * Shows or hides the placeholder group used as a drop target in edit mode. Showing appends it
     * as its own last group. Hiding removes that group only if the last group holds the
     * placeholder alone.
     */
    private void updateNewGroupCell(boolean showCell)
    {
        Log.d(TAG, site + " showNewGroupEditCellView: " + showCell);

        if (showCell)
        {
            if (newGroupCellView == null)
            {
                // Created and configured once; later shows reuse the same view and data.
                newGroupCellView = createPlaceholderCellView();
                newGroupCellView.setClickable(true);
                CellData cellData = newGroupCellView.getCellData();
                cellData.setCellViewState(CellView.State.EMPTY_NEW_GROUP);
                cellData.mText = context.getString(R.string.drag_devices);
                cellData.label = context.getString(R.string.to_new_group);
                cellData.mPosition = 0;
                cellData.mIcon = ImageAssets.getInstance().getNewGroupCellIcon(1);
                newGroupCellView.setOnDropListener(this);
                if (disableDrag)
                {
                    newGroupCellView.setDraggable(false);
                }
            }
            // The group index is set on every show because the number of groups can change between
            // shows.
            newGroupCellView.getCellData().mGroup = cellViewGroups.size();
            newGroupCellView.setTag("new empty group");

            // No matching linkedIndicatorGroups entry is added here; onDrop creates one if this
            // group becomes a drop target.
            List cellViewGroup = new ArrayList();
            cellViewGroup.add(newGroupCellView);

            cellViewGroups.add(cellViewGroup);
            // Sizes are recomputed before adding the view so that the placeholder gets
            // DrawingSize.ZERO.
            updateDrawingSizeAndFont();
            addView(newGroupCellView);
        }
        else
        {
            if (newGroupCellView != null)
            {
                // Only the last group is checked, because showing appends the placeholder at the
                // end.
                int groupIndex = cellViewGroups.size() - 1;
                if (((List) cellViewGroups.get(groupIndex)).size() == 1 &&
                        ((List) cellViewGroups.get(groupIndex)).contains(newGroupCellView))
                {
                    // remove the last empty group, if it exists
                    cellViewGroups.remove(groupIndex);
                    removeView(newGroupCellView);
                }
            }
        }
    }

    /**
     * Shows one placeholder cell for a site with no devices, in its own group. initCells takes
     * this path without wiring tap listeners, while the cell still gets this view as its drop
     * listener.
     */
    private void showNoDeviceCell()
    {
        Log.d(TAG, site + " showZeroDevice: group number: " + cellViewGroups.size());

        CellView noDevice = createPlaceholderCellView();
        noDevice.setClickable(true);
        CellData cellData = noDevice.getCellData();
        cellData.setCellViewState(CellView.State.NO_DEVICE_CONNECTED);
        cellData.mText = context.getString(R.string.no_devices);
        cellData.label = context.getString(R.string.connected);
        cellData.mIcon = ImageAssets.getInstance().getNewGroupCellIcon(0);
        noDevice.setOnDropListener(this);
        if (disableDrag)
        {
            noDevice.setDraggable(false);
        }

        List cellViewGroup = new ArrayList();
        cellViewGroup.add(noDevice);

        cellViewGroups.add(cellViewGroup);
        updateDrawingSizeAndFont();
        addView(noDevice);
    }

    /**
     * sort the members of the cellViewGroup by position
     */
    private static void sortByPosition(List cellViewGroup)
    {
        /** sort the view based on position - to ensure that the view orders are correct */
        Collections.sort(cellViewGroup, new Comparator<CellView>()
        {
            // Ascending mPosition. Collections.sort is stable, so cells with equal positions keep
            // their list order.
            @Override
            public int compare(CellView cellView, CellView cellView2)
            {
                return Integer.valueOf(cellView.getCellData().mPosition).compareTo(
                        cellView2.getCellData().mPosition);
            }
        });
    }

    private void startDragScroll()
    {
        // The first run comes 8 ms later; the runnable then reposts itself.
        handler.postDelayed(dragScrollRunnable, 8);
    }

    private void stopDragScroll()
    {
        // Removes any pending run, which ends the auto-scroll loop.
        handler.removeCallbacks(dragScrollRunnable);
    }

    /**
     * Sets the drawing size, text size and indicator icon alignment of the cell views
     * according to the number of cell views in their group.
     */
    private void updateDrawingSizeAndFont()
    {
        // The switch works on member count minus one. For example, three cells give 2 and use
        // TWO_OR_THREE. An empty group gives -1, falls to default and changes nothing because its
        // loop has no members.
        Log.d(TAG, site + " updateDrawingSizeAndFont: group number = " + cellViewGroups.size());

        for (Object obj1 : cellViewGroups)
        {
            List cellViewGroup = (List) obj1;
            int size = cellViewGroup.size() - 1;
            switch (size)
            {
            // A lone cell uses ZERO only when it is a no-device or new-group placeholder, and it
            // keeps the view's configured text size.
            case 0:
                CellView cellView = (CellView) cellViewGroup.get(0);
                CellView.State state = cellView.mCellData.getCellViewState();
                if (state == CellView.State.NO_DEVICE_CONNECTED ||
                        state == CellView.State.EMPTY_NEW_GROUP)
                    cellView.setSize(CellView.DrawingSize.ZERO);
                else
                    cellView.setSize(CellView.DrawingSize.ONE);

                cellView.getCellData().mTextSize = textSize;
                break;

            case 1:
            case 2:
                for (Object obj2 : cellViewGroup)
                {
                    cellView = (CellView) obj2;
                    cellView.setSize(CellView.DrawingSize.TWO_OR_THREE);
                    cellView.getCellData().mTextSize = -1;
                }
                break;

            case 3:
                for (Object obj2 : cellViewGroup)
                {
                    cellView = (CellView) obj2;
                    cellView.setSize(CellView.DrawingSize.FOUR);
                    cellView.getCellData().mTextSize = -1;
                }
                break;

            default:
                for (Object obj2 : cellViewGroup)
                {
                    cellView = (CellView) obj2;
                    cellView.setSize(CellView.DrawingSize.FIVE_OR_MORE);
                    cellView.getCellData().mTextSize = -1f;
                }
                break;
            }

            for (Object obj2 : cellViewGroup)
            {
                CellView cellView = (CellView) obj2;
                cellView.getCellData().mIndicatorIconAlign = indicatorIconAlign;
            }
        }
    }

    /** Get the total number of cell view groups*/
    private int getNumberOfGroups()
    {
        // Counts placeholder groups too, so each one takes a full row in layout and measuring.
        return cellViewGroups.size();
    }

    /**
     * Get the largest top of all the cell views
     */
    private int getTopOfBottomCell()
    {
        // Highest CellData.getTop() over all cells. It starts at 0, so the result is never
        // negative.
        int maxTop = 0;
        for (Object obj : cellViewGroups)
        {
            List cellViewGroup = (List) obj;
            for (Object obj2 : cellViewGroup)
            {
                CellView cellView = (CellView) obj2;
                CellData cellData = cellView.getCellData();
                if (cellData.getTop() > maxTop)
                    maxTop = cellData.getTop();
            }
        }

        return maxTop;
    }

    /**
     * Adds a new CellView item to the mCellViews list and to the view itself
     * @param cellData           CellData to be added to the site
     * @param lastGroupSize      number of cells in the last group
     */
    private void addCellViewToLast(final CellData cellData, int lastGroupSize)
    {
        // new cellData is found in devices, we need to find out which group to add it to
        // based on its position and number of devices in Groups.
        // Default to the last group

        DeviceManager.assignDefaultHomeDeviceLocalData(cellData);
        // Places a newly found device into the last group if a free run of slots fits it and its
        // linked cells, otherwise into a new group, then adds its view and, for a connected
        // device, its link indicator.
        BubbleView cellView = new BubbleView(getContext(), cellData);
        cellData.mTextColor = textColor;
        cellData.setOperableByUser(site.isDeviceOperableByUserInThisSite(cellData.getDeviceId()));

        // lastGroupSize comes from the caller, not from the live list, and seven slots is the
        // group limit.
        int lastGroupNumSpaceLeft = 7 - lastGroupSize;
        int sizeOfGroup;
        boolean haveValidLinks = TextUtils.isEmpty(cellData.mLinked);
        // The needed run is the cell plus each comma-separated index in mLinked. For example,
        // "3,4" needs 3 slots, and an empty mLinked needs 1.
        sizeOfGroup = haveValidLinks ? 1 : cellData.mLinked.split(",").length + 1;
        if (lastGroupNumSpaceLeft < sizeOfGroup)
        {
            // no enough space, add a new group at the end
            addNewGroup(cellData);
        }
        else
        {
            // find the position
            boolean foundRightPosition = false;
            int rightBeginning = -1;
            int neededSpace = sizeOfGroup;
            int lastGroup = cellViewGroups.size() - 1;
            // Scans slots 0..6 of the last group, counting consecutive free slots and resetting
            // the count at every occupied slot. For example, when 2 slots are needed and slots 0
            // and 1 are taken, the count reaches 0 at i = 3, so the start is 3 - 2 + 1 = 2.
            for (int i = 0; i < 7; i++)
            {
                if (getCellView(lastGroup, i) == null)
                {
                    --neededSpace;
                }
                else
                {
                    neededSpace = sizeOfGroup;
                }

                if (neededSpace == 0)
                {
                    rightBeginning = i - sizeOfGroup + 1;
                    foundRightPosition = true;
                    break;
                }
            }

            if (foundRightPosition)
            {
                cellData.mGroup = lastGroup;
                cellData.mPosition = rightBeginning;
            }
            else
            {
                // Free slots exist but no consecutive run is long enough, so a new group is used.
                addNewGroup(cellData);
            }
        }

        Log.d(TAG, site + " addCellViewToLast: friendlyName = " + cellData.mFriendlyName +
                "  index = " + cellData.mIndex + "  group = " + cellData.mGroup +
                "  position = " + cellData.mPosition + "  deviceType = " + cellData.mDeviceType);

        ((List) cellViewGroups.get(cellData.mGroup)).add(cellView);
        addView(cellView);

        // An indicator is made only when the main cell is in the same group and shown;
        // findCellViewByIndex matches by mIndex.
        if (DeviceManager.isConnectedDevice(cellData.mDeviceType))
        {
            CellView mainCellView = findCellViewByIndex(cellData.mLinkedTo,
                    (List) cellViewGroups.get(cellData.mGroup));

            if (mainCellView != null && mainCellView.getCellData() != null &&
                    mainCellView.getCellData().mShow)
            {
                LinkedIndicatorView cellDataIndicatorView;
                cellDataIndicatorView = new LinkedIndicatorView(context, cellData);

                Log.d(TAG, site + " addCellViewToLast: cell.mLinkedTo = " + cellData.mLinkedTo);

                ((List) linkedIndicatorGroups.get(cellData.mGroup)).add(
                        cellDataIndicatorView);
                addView(cellDataIndicatorView);
            }
        }
    }

    /**
     * Adds an empty entry to both lists so they stay index-parallel, and gives the cell position 0
     * of the new last group.
     */
    private void addNewGroup(final CellData cellData)
    {
        List cellViewGroup = new ArrayList();
        List linkedIndicatorGroup = new ArrayList();
        cellViewGroups.add(cellViewGroup);
        linkedIndicatorGroups.add(linkedIndicatorGroup);
        cellData.mGroup = cellViewGroups.size() - 1;
        cellData.mPosition = 0;
    }

    /**
     * Positions the cell and the respective cell icon
     *
     * @param cellData The CellData object to use for the position of the object.
     * @param group the index of the group
     * @param subPosition the sub-position of the cell in the group's layout
     * @param groupSize the number of members in this group
     */
    private void positionCell(CellData cellData, int group, int subPosition, int groupSize)
    {
        // The cells of a group are arranged around the horizontal center of the bounds,
        // vertically centered in the group's share of the bounds.
        int numGroups = getNumberOfGroups();
        // Each group gets an equal share of the bounds height; this local shadows the groupHeight
        // field. originX is half the bounds width because onLayout adds the padding back.
        float groupHeight = bounds.height() / numGroups;
        float originX = bounds.centerX() - bounds.left;
        // For example, a bounds height of 2000 with 2 groups gives a share of 1000, so group 1
        // starts at 1500. A three-cell group is raised by 1000 / 8 to 1375.
        float originY = (group + 0.5f) * groupHeight;

        if (groupSize == 1 && cellData.getCellViewState() == CellView.State.EMPTY_NEW_GROUP)
        {
            // The new-group placeholder sits higher, at 0.35 of the share above the centre.
            originY = (float) (originY - groupHeight * 0.35);
        }
        else
        {
            if (groupSize <= 2)
            {
                // small icon
                originY = originY - (groupHeight * 3 / 20);
            }
            else
            {
                // large icon
                originY = originY - (groupHeight / 8);
            }
        }

        // right and bottom receive the cell's centre; onLayout extends cellSize to each side of
        // it.
        float cellSize = cellData.cellSize;
        double rt2 = Math.sqrt(2);
        double rt3 = Math.sqrt(3);

        switch (groupSize)
        {
        case 0:
        case 1:
            cellData.right = originX;
            cellData.bottom = originY;
            break;

        // Two cells on a diagonal, each offset cellSize*sqrt(2)/2 on both axes. The centres end up
        // 2*cellSize apart, so the cells just touch.
        case 2:
            switch (subPosition)
            {
            case 0:
                cellData.right = originX - (float) (cellSize * rt2) / 2;
                cellData.bottom = originY - (float) (cellSize * rt2) / 2;
                break;
            case 1:
                cellData.right = originX + (float) (cellSize * rt2) / 2;
                cellData.bottom = originY + (float) (cellSize * rt2) / 2;
                break;
            }
            break;
            
        // An equilateral triangle of side 2*cellSize around the origin: apex 2*sqrt(3)/3*cellSize
        // above, base cells sqrt(3)/3*cellSize below and cellSize to each side.
        case 3:
            switch (subPosition)
            {
            case 0:
                cellData.right = originX;
                cellData.bottom = originY - (float) (cellSize * rt3) * 2 / 3;
                break;
            case 1:
                cellData.right = originX + cellSize;
                cellData.bottom = originY + (float) (cellSize * rt3) / 3;
                break;
            case 2:
                cellData.right = originX - cellSize;
                cellData.bottom = originY + (float) (cellSize * rt3) / 3;
                break;
            }
            break;
            
        // A diamond: each cell is sqrt(2)*cellSize from the origin, so neighbouring cells are
        // 2*cellSize apart.
        case 4:
            switch (subPosition)
            {
            case 0:
                cellData.right = originX;
                cellData.bottom = originY - (float) (cellSize * rt2);
                break;
            case 1:
                cellData.right = originX + (float) (cellSize * rt2);
                cellData.bottom = originY;
                break;
            case 2:
                cellData.right = originX - (float) (cellSize * rt2);
                cellData.bottom = originY;
                break;
            case 3:
                cellData.right = originX;
                cellData.bottom = originY + (float) (cellSize * rt2);
                break;
            }
            break;
            
        // A row of three at x -2, 0 and +2 times cellSize, with two cells above at x plus or minus
        // cellSize and sqrt(3)*cellSize up, like part of a hexagon.
        case 5:
            switch (subPosition)
            {
            case 0:
                cellData.right = originX + cellSize;
                cellData.bottom = originY - (float) (cellSize * rt3);
                break;
            case 1:
                cellData.right = originX + cellSize * 2;
                cellData.bottom = originY;
                break;
            case 2:
                cellData.right = originX;
                cellData.bottom = originY;
                break;
            case 3:
                cellData.right = originX - cellSize * 2;
                cellData.bottom = originY;
                break;
            case 4:
                cellData.right = originX - cellSize;
                cellData.bottom = originY - (float) (cellSize * rt3);
                break;
            }
            break;
            
        // A ring of six hexagon points at distance 2*cellSize around an empty centre.
        case 6:
            switch (subPosition)
            {
            case 0:
                cellData.right = originX + cellSize;
                cellData.bottom = originY - (float) (cellSize * rt3);
                break;
            case 1:
                cellData.right = originX + cellSize * 2;
                cellData.bottom = originY;
                break;
            case 2:
                cellData.right = originX + cellSize;
                cellData.bottom = originY + (float) (cellSize * rt3);
                break;
            case 3:
                cellData.right = originX - cellSize;
                cellData.bottom = originY + (float) (cellSize * rt3);
                break;
            case 4:
                cellData.right = originX - cellSize * 2;
                cellData.bottom = originY;
                break;
            case 5:
                cellData.right = originX - cellSize;
                cellData.bottom = originY - (float) (cellSize * rt3);
                break;
            }
            break;
        // The same ring as six with the seventh cell in the centre. Larger group sizes match no
        // case and keep their previous centre.
        case 7:
            switch (subPosition)
            {
            case 0:
                cellData.right = originX + cellSize;
                cellData.bottom = originY - (float) (cellSize * rt3);
                break;
            case 1:
                cellData.right = originX + cellSize * 2;
                cellData.bottom = originY;
                break;
            case 2:
                cellData.right = originX + cellSize;
                cellData.bottom = originY + (float) (cellSize * rt3);
                break;
            case 3:
                cellData.right = originX - cellSize;
                cellData.bottom = originY + (float) (cellSize * rt3);
                break;
            case 4:
                cellData.right = originX - cellSize * 2;
                cellData.bottom = originY;
                break;
            case 5:
                cellData.right = originX - cellSize;
                cellData.bottom = originY - (float) (cellSize * rt3);
                break;
            case 6:
                cellData.right = originX;
                cellData.bottom = originY;
                break;
            }
            break;
        }

        /** position the link indicator between the cellData just positioned and its main cell
         * in the same group
         */
        if (groupSize > 1 && DeviceManager.isConnectedDevice(cellData.mDeviceType))
        {
            CellView mainCellView =
                    findCellViewByIndex(cellData.mLinkedTo, (List) cellViewGroups.get(group));

            if (mainCellView != null)
            {
                CellData mainCellData = mainCellView.getCellData();
                cellData.left = (cellData.right + mainCellData.right) / 2;
                cellData.top = (cellData.bottom + mainCellData.bottom) / 2;
            }
        }
    }

    /**
     * Returns the cell half-extent for a group of the given size from the bounds width less the
     * padding. With width 1080 and no padding: 1 cell gives 360, 2 or 3 give 270, 4 give 216, and
     * 5 or more give about 197.7 (dividing by 2*(1+sqrt(3)), about 5.46).
     */
    private float calculateCellSpacing(int size)
    {
        switch (size)
        {
        case 0:
        case 1: // single
            return (bounds.width() - getPaddingLeft() - getPaddingRight()) / 3;

        case 2:
        case 3: // double and triple
            return (bounds.width() - getPaddingLeft() - getPaddingRight()) * 1 / 4;

        case 4: // four
            return (bounds.width() - getPaddingLeft() - getPaddingRight()) * 1 / 5;

        default:
            return (bounds.width() - getPaddingLeft() - getPaddingRight()) / (2 * (1 + (float) Math.sqrt(3)));
        }
    }

    private void fillContentSize(Point point)
    {
        // The content is exactly the bounds size, so scroll limits follow the measured height of
        // all the groups.
        int width = (int) bounds.width();
        int height = (int) bounds.height();

        point.set(width, height);
    }

    /** returns true if the position has changed. Otherwise, returns false
     * */
    private boolean autoScrollOnDrag(int currScrollY, int currY)
    {
        // Scrolls one step up when currY is in the top quarter of the visible height and one step
        // down in the bottom quarter; it returns true only when a step was taken. The step is
        // height*20/1290 in integer math: 1290 gives 20 px, and 500 gives 7.
        boolean canScroll = false;
        int scrollDistance = visibleRect.height() * 20 / 1290;

        if (currY < visibleRect.height() / 4)
        {
            if (currScrollY > 0)
            {
                scrollBy(0, -scrollDistance);
                lastScrollTime = System.currentTimeMillis();

                canScroll = true;
            }
            else
                Log.d(TAG, site + "... scroll is at top");
        }
        else if (currY > (visibleRect.height() / 4) * 3)
        {
            // The lowest scroll position is the bounds height minus the visible height; at or
            // beyond it no step is taken.
            if (currScrollY < bounds.height() - visibleRect.height())
            {
                scrollBy(0, scrollDistance);
                lastScrollTime = System.currentTimeMillis();

                canScroll = true;
            }
            else
                Log.d(TAG, site + "... scroll is at bottom");
        }
        else if (currY >= visibleRect.height() / 4 && currY <= visibleRect.height() / 4 * 3)
            Log.d(TAG, site + "... finger in the middle zone");
        else
            Log.d(TAG, site + "... else?  currY " + currY + ", scrollY " + currScrollY);

        return canScroll;
    }

    private CellData newPlaceholderData()
    {
        /** new ghost cell */
        CellData cellData = new CellData("", "", "");
        cellData.mTextColor = textColor;
        cellData.mTextSize = -1;
        return cellData;
    }

    private CellView createPlaceholderCellView()
    {
        return new BubbleView(getContext(), newPlaceholderData());
    }

    /**
     * Get view positions from the saved home device local data and create cell views.
     * @param numGroup number of group saved
     * @return whether we need to save the device local data again
     */
    private boolean createCustomCellViews(int numGroup)
    {
        // Rebuilds the layout from saved per-device data in three passes: place saved cells in
        // their saved groups, add devices with no saved data to the end, then give any cell a
        // default state. Returns true when something must be saved again. Each saved mGroup must
        // be below numGroup, or the list lookup throws.
        List<CellData> cellDataList = site.getCellDataList();
        String siteId = site.getSiteId();

        for (int i = 0; i < numGroup; ++i)
        {
            List cellViewGroup = new ArrayList();
            cellViewGroups.add(cellViewGroup);
            List linkedIndicatorGroup = new ArrayList();
            linkedIndicatorGroups.add(linkedIndicatorGroup);
        }

        // Links are assigned before any lookups so that mLinked and mLinkedTo are current for the
        // indicator checks.
        DeviceOrderUtil.assignCellLinks(cellDataList);
        // needToSave starts from whether stale saved entries were removed.
        boolean needToSave = DeviceOrderUtil.removeOutdatedHomeDeviceLocalData(siteId);

        // get position and add cells to groups first
        for (CellData cellData : cellDataList)
        {
            final HomeDeviceLocalData data =
                    DeviceManager.getInstance().getHomeDeviceLocal(siteId, cellData.getDeviceId(),
                            cellData.mTag);

            // Devices with no saved data are skipped here and handled by the second pass.
            if (data == null)
            {
                continue;
            }

            // create cellViews. Also set up the linkedIndicatorGroup list same as cellViewGroup list
            DeviceManager.assignHomeDeviceLocalData(cellData, data, false);
            cellData.mTextColor = textColor;
            cellData.setOperableByUser(site.isDeviceOperableByUserInThisSite(cellData.getDeviceId()));

            // add the new cellData to the expected group and position
            if (cellData.mShow)
            {
                // create cellViews
                CellView cellView = new BubbleView(getContext(), cellData);

                Log.v(TAG, site + " createCustomCellViews: friendlyName = " + cellData.mFriendlyName +
                        "  index = " + cellData.mIndex + "  group = " + cellData.mGroup +
                        "  position = " + cellData.mPosition +
                        "  deviceType = " + cellData.mDeviceType);

                ((List) cellViewGroups.get(cellData.mGroup)).add(cellView);
                addView(cellView);

                if (DeviceManager.isConnectedDevice(cellData.mDeviceType))
                {
                    CellView mainCellView = findCellViewByIndex(cellData.mLinkedTo,
                            (List) cellViewGroups.get(cellData.mGroup));

                    if (mainCellView != null &&
                            mainCellView.getCellData() != null &&
                            mainCellView.getCellData().mShow)
                    {
                        LinkedIndicatorView cellDataIndicatorView = new LinkedIndicatorView(context, cellData);
                        Log.d(TAG, site + " createCustomCellViews: cellData.mLinkedTo = " + cellData.mLinkedTo);

                        ((List) linkedIndicatorGroups.get(cellData.mGroup)).add(
                                cellDataIndicatorView);
                        addView(cellDataIndicatorView);
                    }
                    else
                        updateConnectedCellViewText(site, cellData);
                }
            }
            else
            {
                Log.d(TAG, site + " cellData index: " + cellData.mIndex + "  group = " +
                        cellData.mGroup + "  position = "
                        + cellData.mPosition + " is hidden.");
            }
        }

        // add new cell data.  for loop is a must here in case there are multiple
        // cell data to be added to the same group. Need to use the cellData in
        // finding space.
        for (CellData cellData : cellDataList)
        {
            // if homeDeviceLocalData == null, this is a newly discovered device
            final HomeDeviceLocalData data =
                    DeviceManager.getInstance().getHomeDeviceLocal(siteId, cellData.getDeviceId(),
                            cellData.mTag);
            if (data == null)
            {
                // new cellData is found in devices, we need to find out which group to add it to
                // based on its position and number of devices in Groups.
                // Default to the last group
                Log.d(TAG, site + " createCustomCellViews: homeDeviceLocalData is null. " +
                        "index: " + cellData.mIndex + "  add a new device to the last group or a new group.");
                // The last group size is fetched from DeviceManager for group numGroup - 1 on each
                // iteration, not from the live list.
                int lastGroupSize = DeviceManager.getInstance()
                        .getLastGroupSize(site.getSiteId(), numGroup - 1);
                addCellViewToLast(cellData, lastGroupSize);
                needToSave = true;
            }
        }

        for (CellData cellData : cellDataList)
        {
            // The third pass covers hidden and newly added cells alike, so later status updates
            // find a state and a main state.
            if (cellData.getCellViewState() == null)
            {
                cellData.setCellViewState(CellView.State.DEFAULT_CLOSE_OR_OFF);
            }
            if (cellData.getMainState() == null)
            {
                cellData.initMainState();
            }
        }

        return needToSave;
    }

    private void createDefaultCellViews()
    {
        // Packs cells into groups in list order. A cell joins the current group when that group
        // has room for the cell plus its mLinked count out of seven slots; otherwise it starts a
        // new group. An empty list returns with no groups.
        List<CellData> cellDataList = site.getCellDataList();

        if (cellDataList.size() == 0)
        {
            Log.d(TAG, site + " createDefaultCellViews: cellDataList size is 0");
            return;
        }

        DeviceOrderUtil.assignCellLinks(cellDataList);
        List cellViewGroup = new ArrayList();
        List linkedIndicatorGroup = new ArrayList();

        boolean isAddingFirstNode = true;
        for (CellData cellData : cellDataList)
        {
            Log.v(TAG, site + " createDefaultCellViews: index: " + cellData.mIndex +
                    "  deviceId: " + cellData.getDeviceId() +
                    "  linked: " + cellData.mLinked +
                    "  linked to: " + cellData.mLinkedTo);

            DeviceManager.assignDefaultHomeDeviceLocalData(cellData);
            cellData.setOperableByUser(site.isDeviceOperableByUserInThisSite(cellData.getDeviceId()));

            // The first group pair is added lazily when the first cell arrives.
            if (isAddingFirstNode)
            {
                cellViewGroups.add(cellViewGroup);
                linkedIndicatorGroups.add(linkedIndicatorGroup);
                isAddingFirstNode = false;
            }

            int sizeOfGroup;
            boolean haveValidLinks = TextUtils.isEmpty(cellData.mLinked);
            sizeOfGroup = haveValidLinks ? 1 :
                    cellData.mLinked.split(",").length + 1;

            // For example, a group holding 5 cells and a main cell with three linked indices
            // (needing 4) leads to a new group at position 0.
            int spaceLeftInGroup = 7 - cellViewGroup.size();
            boolean enoughSpace = spaceLeftInGroup >= sizeOfGroup;

            if (enoughSpace)
            {
                cellData.mGroup = cellViewGroups.size() - 1;
                // Position equals the current member count, so positions run 0, 1, 2 in insertion
                // order.
                cellData.mPosition = cellViewGroup.size(); // add to the end
            }
            else
            {
                cellViewGroup = new ArrayList();
                linkedIndicatorGroup = new ArrayList();
                cellViewGroups.add(cellViewGroup);
                linkedIndicatorGroups.add(linkedIndicatorGroup);
                cellData.mGroup = cellViewGroups.size() - 1;
                cellData.mPosition = 0; // first cell of the new group
            }

            cellData.mTextColor = textColor;

            Log.v(TAG, site + " createDefaultCellViews: friendlyName = " + cellData.mFriendlyName +
                    "  index = " + cellData.mIndex + "  group = " + cellData.mGroup +
                    "  position = " + cellData.mPosition +
                    "  deviceType = " + cellData.mDeviceType);

            CellView cellView = new BubbleView(getContext(), cellData);
            cellViewGroup.add(cellView);

            addView(cellView);

            if (DeviceManager.isConnectedDevice(cellData.mDeviceType))
            {
                // The main cell is searched only in the current group, so an indicator appears
                // only when main and connected cells were packed together.
                CellView mainCellView = findCellViewByIndex(cellData.mLinkedTo, cellViewGroup);

                if (mainCellView != null &&
                        mainCellView.getCellData() != null &&
                        mainCellView.getCellData().mShow)
                {
                    LinkedIndicatorView cellDataIndicatorView = new LinkedIndicatorView(context, cellData);
                    Log.d(TAG, site + " createDefaultCellViews: cellData.mLinkedTo = " + cellData.mLinkedTo);

                    linkedIndicatorGroup.add(cellDataIndicatorView);

                    addView(cellDataIndicatorView);
                }
            }
        }
    }

    /**
     * Update a connected Cell to have new text immediately in the application.
     *
     * @param cellData The CellData object to update the text on.
     */
    public static void updateConnectedCellViewText(Site site, CellData cellData)
    {
        // A connected cell whose main cell is hidden takes the main cell's text; otherwise,
        // including when no main cell is found, it shows its sub-device tag.
        CellData cellDataToUpdate = DeviceOrderUtil.getCellDataByIndex(cellData.mLinkedTo,
                site.getCellDataList());

        if (cellDataToUpdate != null && !cellDataToUpdate.mShow)
        {
            // update text to match hidden parent's name
            cellData.mText = cellDataToUpdate.mText;
        }
        else
        {
            // default
            cellData.mText = cellData.getSubDeviceTag();
        }
    }

    /**
     * Starts a fling from the current Y. X is bounded by 0..content width minus visible width and
     * Y by 0..content height minus visible height, with overscroll of one eighth of the visible
     * size. computeScroll applies only the Y result.
     */
    private void flingScroll(int velocityX, int velocityY)
    {
        releaseEdgeEffects();
        scroller.forceFinished(true);

        int startX = 0;
        int startY = getScrollY();
        int maxX = contentSize.x - visibleRect.width();
        int maxY = contentSize.y - visibleRect.height();
        
        scroller.fling(
                startX,
                startY,
                velocityX,
                velocityY,
                0, maxX,
                0, maxY,
                visibleRect.width() / 8,
                visibleRect.height() / 8);

        ViewCompat.postInvalidateOnAnimation(SiteViewGroup.this);
    }

    /**
     * Matches on mIndex, the value mLinkedTo refers to, not on group or position. Returns null
     * when the group has no such cell.
     */
    private static CellView findCellViewByIndex(int linkedTo, List cellViewGroup)
    {
        for (Object o: cellViewGroup)
        {
            CellView cellView = (CellView) o;
            CellData cellData = cellView.getCellData();
            if (cellData != null && cellData.mIndex == linkedTo)
                return cellView;
        }
        return null;
    }

    private LinkedIndicatorView findLinkedIndicatorView(int group, int position)
    {
        // The indicator shares the connected cell's CellData, so matching group and position finds
        // the indicator of that cell. An invalid group index throws from List.get.
        for (Object obj: (List) linkedIndicatorGroups.get(group))
        {
            LinkedIndicatorView indicatorView = (LinkedIndicatorView) obj;
            CellData cellData = indicatorView.getCellData();
            if (cellData != null && cellData.mGroup == group && cellData.mPosition == position)
                return indicatorView;
        }
        return null;
    }

    /**
     * Returns the scroll offset of the top of the given group.
     */
    private int getGroupScrollOffset(int group)
    {
        // The cast comes before the multiplication, so a truncated share is multiplied. For
        // example, height 1001 with 2 groups gives 500 for group 1.
        int numGroups = getNumberOfGroups();
        return (int) (bounds.height() / numGroups) * group;
    }

    /**
     * Sets up the gesture detector, scroller, edge effects and touch slop
     */
    private void initialize()
    {
        Log.d(TAG, "init");

        // Called by both constructors before any touch, scroll or fling code can use these
        // objects.
        Context context = getContext();
        gestureDetector = new GestureDetectorCompat(context, gestureListener);
        scroller = new OverScroller(context);
        edgeEffectTop = new EdgeEffect(context);
        edgeEffectBottom = new EdgeEffect(context);

        ViewConfiguration config = ViewConfiguration.get(context);
        touchSlop = config.getScaledTouchSlop();
    }

    @Override
    public void computeScroll()
    {
        super.computeScroll();
        boolean needsInvalidate = false;

        // While a fling runs, each frame scrolls to its Y with X fixed at 0 and asks for another
        // frame.
        if (scroller.computeScrollOffset())
        {
            scrollTo(0, scroller.getCurrY());
            needsInvalidate = true;
        }

        if (needsInvalidate)
        {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    public void enableCellViewGestureDetector(boolean enable)
    {
        // Passes the flag to every cell, including placeholder cells that are in the groups.
        for (Object obj1 : cellViewGroups)
        {
            List cellViewGroup = (List) obj1;
            for (Object obj2 : cellViewGroup)
            {
                CellView cellView = (CellView) obj2;
                cellView.setUseGestureDetector(enable);
            }
        }
    }

    public CellView getCellView(int group, int position)
    {
        // Returns the cell at a slot, or null when the slot is free; the space scans depend on
        // that null. The cell's own mGroup must also match, and an invalid group index throws from
        // List.get.
        for (Object obj: (List) cellViewGroups.get(group))
        {
            CellView cellView = (CellView) obj;
            CellData cellData = cellView.getCellData();

            if (cellData != null)
            {
                if (cellData.mGroup == group && cellData.mPosition == position)
                    return cellView;
            }
        }
        return null;
    }

    public int getCellViewNumber(int group)
    {
        // A group index past the end gives 0 rather than throwing.
        if (group < cellViewGroups.size())
            return ((List) cellViewGroups.get(group)).size();

        return 0;
    }

    /*
    * refresh the view state based on device data or properties
    * */
    public void initCells()
    {
        // All views and both lists are cleared first, so calling this again rebuilds from scratch;
        // a null site leaves the view empty.
        removeAllViews();
        cellViewGroups.clear();
        linkedIndicatorGroups.clear();

        if (site == null)
        {
            return;
        }
        String siteId = site.getSiteId();

        List<CellData> cellDataList = site.getCellDataList();
        Log.d(TAG, site + " initCells: size: " + cellDataList.size());

        // An empty or dummy site shows only the no-device placeholder and skips the listener
        // wiring below.
        if (cellDataList.size() == 0 || site.isDummySite())
        {
            showNoDeviceCell();
        }
        else
        {
            // get the numGroup and hasSetGroupAndPosition information at the beginning and
            // use them in the following method calls.
            int numGroup = DeviceManager.getInstance().getNumGroup(siteId);
            // Both values are read once up front and passed on, so the two build paths see the
            // same snapshot.
            boolean hasSetGroupAndPosition = DeviceManager.getInstance()
                    .hasSetGroupAndPosition(siteId);

            Log.d(TAG, site + " initCells: numGroup: " + numGroup +
                    " hasSetGroupAndPosition: " + hasSetGroupAndPosition);

            // Default packing is used when no group count or no saved group and position data
            // exists.
            if (numGroup <= 0 || !hasSetGroupAndPosition)
            {
                createDefaultCellViews();
            }
            else
            {
                if (createCustomCellViews(numGroup))
                {
                    saveHomeDeviceLocalData();
                }
            }

            // Emptied groups are dropped from both lists together so they stay index-parallel
            // before sizes and positions are computed.
            DeviceOrderUtil.removeEmptyGroups(cellViewGroups, linkedIndicatorGroups);

            updateDrawingSizeAndFont();

            for (Object obj1 : cellViewGroups)
            {
                List cellViewGroup = (List) obj1;

                for (Object obj2 : cellViewGroup)
                {
                    CellView cellView = (CellView) obj2;
                    // Icons are initialised only after sizes are set above.
                    cellView.initCellAndDeviceIcons();
                    cellView.setOnTapListener(tapListener);
                    cellView.setOnDropListener(this);
                    cellView.setClickable(true);
                    // Long click is enabled for every cell except the no-device placeholder.
                    if (cellView.getCellData().getCellViewState() != CellView.State
                            .NO_DEVICE_CONNECTED)
                    {
                        cellView.enableLongClickListener();
                    }

                    if (disableDrag)
                    {
                        cellView.setDraggable(false);
                    }
                }
            }
        }
    }

    public boolean isMoreThanOneCellView()
    {
        // Counts placeholder cells too, and stops at the second cell.
        int count = 0;
        for (Object obj1 : cellViewGroups)
        {
            List cellViewGroup = (List) obj1;
            count += cellViewGroup.size();
            if (count > 1)
                return true;
        }
        return false;
    }

    /**
     * Check to determine if the site has more than one GDO cell view.
     * @return true if more than 1.
     */
    public boolean isMoreThanOneGDOCellView()
    {
        // Only garage cells that the user may operate in this site count; it returns at the second
        // one.
        int gdoCount = 0;
        for (Object obj1 : cellViewGroups)
        {
            List cellViewGroup = (List) obj1;
            for (Object obj2 : cellViewGroup)
            {
                CellView cellView = (CellView) obj2;
                if (cellView.getCellData().mDeviceType == CellView.DeviceType.GARAGE &&
                        site.isDeviceOperableByUserInThisSite(cellView.getCellData().getDeviceId()))
                {
                    ++gdoCount;
                    if (gdoCount > 1)
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Check to see if more than one gate or swing gate cell view.
     * @return true if the site has more than 1 gate cell view, otherwise false.
     */
    public boolean isMoreThanOneGateCellView()
    {
        // Gate, swing gate and dual swing gate cells all count, but only when operable by the user
        // here.
        int gateCount = 0;
        for (Object obj1 : cellViewGroups)
        {
            List cellViewGroup = (List) obj1;
            for (Object obj2 : cellViewGroup)
            {
                CellView cellView = (CellView) obj2;
                CellView.DeviceType deviceType = cellView.getCellData().mDeviceType;
                if (deviceType == CellView.DeviceType.DUAL_SWING_GATE ||
                        deviceType == CellView.DeviceType.GATE ||
                        deviceType == CellView.DeviceType.SWING_GATE)
                {
                    if (site.isDeviceOperableByUserInThisSite(cellView.getCellData().getDeviceId()))
                    {
                        ++gateCount;
                        if (gateCount > 1)
                            return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Check to see if the site contains more than one light cell view.
     * @return true if there is more than one cell view, otherwise false.
     */
    public boolean isMoreThanOneLightCellView()
    {
        // Only light cells the user may operate here count; it returns at the second one.
        int lightCount = 0;
        for (Object obj1 : cellViewGroups)
        {
            List cellViewGroup = (List) obj1;
            for (Object obj2 : cellViewGroup)
            {
                CellView cellView = (CellView) obj2;
                if (cellView.getCellData().mDeviceType == CellView.DeviceType.LIGHT &&
                        site.isDeviceOperableByUserInThisSite(cellView.getCellData().getDeviceId()))
                {
                    ++lightCount;
                    if (lightCount > 1)
                        return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean onDragEvent(DragEvent event)
    {
        // The result is true only when a drag location caused a scroll step; every other action
        // returns false.
        boolean result = false;

        switch (event.getAction())
        {
            case DragEvent.ACTION_DRAG_LOCATION:
                if (disableDrag)
                    break;

                // Stored so that dragScrollRunnable keeps scrolling from this Y while the finger
                // is still.
                lastDragY = Math.round(event.getY());

                int currScrollY = Math.round(getScrollY());

                result = autoScrollOnDrag(currScrollY, lastDragY);
                break;

            // Entering stamps the time first, so the runnable's first run skips its step if it
            // comes within 7 ms.
            case DragEvent.ACTION_DRAG_ENTERED:
                // keep scrolling while the drag stays near the top or bottom edge
                lastScrollTime = System.currentTimeMillis();
                startDragScroll();
                break;

            case DragEvent.ACTION_DROP:
            case DragEvent.ACTION_DRAG_ENDED:
            case DragEvent.ACTION_DRAG_EXITED:
                Log.d(TAG, site + "... stopping drag timer " +event.getAction());
                // Drop, end and exit all stop the loop; onDrop and setGroupEditMode(false) stop it
                // as well.
                stopDragScroll();
                break;

            // Any other action type
            default:
                Log.d(TAG, site + "... other event " + event.getAction());
                break;
        }
        return result;
    }

    @Override
    public void onDrop(int sourceGroup, int sourcePosition, int targetGroup, int first)
    {
        // first is the start slot from onHasEnoughSpace, and a negative value means no fit. The
        // dragged cell moves with its whole link set: a main cell with its linked cells, a linked
        // cell with its main cell and siblings, or a lone cell by itself.
        Log.d(TAG, site + " onDrop: " +
                "sourceGroup = " + sourceGroup +
                "  sourcePosition = " + sourcePosition +
                "  targetGroup = " + targetGroup +
                "  first = " + first);

        stopDragScroll();

        if (first < 0)
        {
            // the source view was dropped onto an invalid target.  do nothing
            return;
        }

        if (sourceGroup >= cellViewGroups.size() ||
                sourceGroup >= linkedIndicatorGroups.size() ||
                targetGroup >= cellViewGroups.size())
        {
            Log.d(TAG, site + " OnDrop:  Outofbounds index: mCellViews.size() " +
                    cellViewGroups.size() + ", mLinkedIndicatorViews.size() " +
                    linkedIndicatorGroups.size());
            return;
        }

        List sourceCellViewGroup = (List) cellViewGroups.get(sourceGroup);
        List sourceLinkedIndicatorViewGroup = (List) linkedIndicatorGroups.get(sourceGroup);
        List targetCellViewGroup = (List) cellViewGroups.get(targetGroup);
        List targetLinkedIndicatorViewGroup;
        // A placeholder target group has no indicator list yet, so one is appended.
        if (targetGroup >= linkedIndicatorGroups.size())
        {
            targetLinkedIndicatorViewGroup = new ArrayList();
            linkedIndicatorGroups.add(targetLinkedIndicatorViewGroup);
        }
        else
            targetLinkedIndicatorViewGroup = (List) linkedIndicatorGroups.get(targetGroup);

        CellView mainCellView = getCellView(sourceGroup, sourcePosition);
        CellData cellData = mainCellView.getCellData();

        Log.d(TAG, site + " target first position: " + first);

        // Members are collected in order, main cell first, which fixes their consecutive target
        // slots.
        List<CellData> cellDataList = new ArrayList<>();
        List<CellView> cellViewList = new ArrayList<>();
        List<LinkedIndicatorView> linkedIndicatorViewList = new ArrayList<>();
        /** collect the cell data of the dragged cell and of all the cells linked with it
         * */
        if (!TextUtils.isEmpty(cellData.mLinked))
        {
            cellDataList.add(mainCellView.getCellData());
            for (String indexStr : Arrays.asList(cellData.mLinked.split(",")))
            {
                CellData linkedCellData =
                        DeviceOrderUtil.getCellDataByIndex(Integer.valueOf(indexStr),
                                site.getCellDataList());
                if (linkedCellData != null)
                    cellDataList.add(linkedCellData);
            }
        }
        else
        {
            int mainLinkIndex = cellData.mLinkedTo;
            if (mainLinkIndex >= 0)
            {
                CellData mainLinkedCellData =
                        DeviceOrderUtil.getCellDataByIndex(mainLinkIndex, site.getCellDataList());
                String linkedIds = mainLinkedCellData.mLinked;
                Log.d(TAG, site + " onDrop: main linked: " + linkedIds);
                cellDataList.add(mainLinkedCellData);
                for (String indexStr : Arrays.asList(linkedIds.split(",")))
                {
                    CellData linkedCellData =
                            DeviceOrderUtil.getCellDataByIndex(Integer.valueOf(indexStr),
                                    site.getCellDataList());
                    if (linkedCellData != null)
                        cellDataList.add(linkedCellData);
                }
            }
            else
                cellDataList.add(cellData);  // a device without linked cells moves alone
        }

        // remove the cells from the current group. Save them in the cellViewList
        for (CellData linkedCellData : cellDataList)
        {
            // Views are taken out of the source lists while each data still holds its old group
            // and position; getCellView and findLinkedIndicatorView look up by those, so this loop
            // must run before the reassignment below.
            CellView cellView = getCellView(linkedCellData.mGroup, linkedCellData.mPosition);
            if (cellView != null)
            {
                sourceCellViewGroup.remove(cellView);
                cellViewList.add(cellView);
            }

            LinkedIndicatorView indicatorView = findLinkedIndicatorView(linkedCellData.mGroup,
                    linkedCellData.mPosition);
            if (indicatorView != null)
            {
                sourceLinkedIndicatorViewGroup.remove(indicatorView);
                linkedIndicatorViewList.add(indicatorView);
            }
        }

        // move them all to the target. update the group and position
        for (CellData linkedCellData : cellDataList)
        {
            // Slots are assigned consecutively from first; for example, first 2 with a main cell
            // and two linked cells gives 2, 3 and 4.
            linkedCellData.mGroup = targetGroup;
            linkedCellData.mPosition = first;

            Log.d(TAG, site + " Target: " + linkedCellData.mText +
                    "  group: " + linkedCellData.mGroup +
                    "  position: " + linkedCellData.mPosition);

            ++first;
        }

        for (CellView cellView : cellViewList)
        {
            if (cellView != null)
                targetCellViewGroup.add(cellView);
        }

        for (LinkedIndicatorView linkedIndicatorView : linkedIndicatorViewList)
        {
            if (linkedIndicatorView != null)
                targetLinkedIndicatorViewGroup.add(linkedIndicatorView);
        }

        boolean dropToNewGroup = false;

        // A drop onto the trailing placeholder group removes the placeholder from that group and
        // from the view tree; it is re-added after cleanup below.
        if (targetGroup == getNumberOfGroups() - 1 && findViewWithTag("new empty group") != null)
        {
            // dropped to the last group, which was an empty group
            targetCellViewGroup.remove(newGroupCellView);
            removeView(newGroupCellView);
            dropToNewGroup = true;
        }
        else
        {
            // Otherwise the dummy child is flipped in or out of the child list.
            toggleDummyView();
        }

        // notify DeviceOrderUtil to remove empty groups in the two lists
        int lowestGroupRemoved = DeviceOrderUtil.removeEmptyGroups(cellViewGroups,
                linkedIndicatorGroups);

        // removeEmptyGroups returns the lowest removed group or a negative value. When a group
        // above the target is removed, the target moves up one row; for example, with groupHeight
        // 800, target 3 and group 1 removed, the scroll goes to 1600, but only if that is above
        // the current scroll. Otherwise it scrolls to the target row.
        if (lowestGroupRemoved >= 0 && lowestGroupRemoved < targetGroup)
        {
            int newScrollY = (targetGroup - 1) * groupHeight;
            // if newScrollY is larger than current scroll position, don't scroll
            if (newScrollY >= 0 && newScrollY < getScrollY())
                scrollTo(0, newScrollY);
        }
        else
            scrollTo(0, targetGroup * groupHeight);

        // The placeholder comes back as a new last group so another group can still be created.
        if (dropToNewGroup)
            updateNewGroupCell(true);
    }

    @Override
    public void onGetLinkedViews(CellView cellView, List<CellView> cellViewList)
    {
        // Fills the list with the views that move together with this cell, using the same link
        // rules as onDrop. Link entries whose data or view is missing are skipped, and a cell with
        // no data adds nothing.
        CellData cellData = cellView.getCellData();
        if (cellData == null)
            return;

        if (!TextUtils.isEmpty(cellData.mLinked))
        {
            cellViewList.add(cellView);
            for (String indexStr : Arrays.asList(cellData.mLinked.split(",")))
            {
                CellData linkedCellData =
                        DeviceOrderUtil.getCellDataByIndex(Integer.valueOf(indexStr),
                                site.getCellDataList());
                if (linkedCellData != null)
                {
                    CellView linkedCellView = getCellView(linkedCellData.mGroup, linkedCellData.mPosition);

                    if (linkedCellView != null)
                        cellViewList.add(linkedCellView);
                }
            }
        }
        else
        {

            int mainLinkIndex = cellData.mLinkedTo;
            if (mainLinkIndex >= 0)
            {
                CellData mainLinkedCellData =
                        DeviceOrderUtil.getCellDataByIndex(mainLinkIndex, site.getCellDataList());
                String linkedIds = mainLinkedCellData.mLinked;
                CellView linkedCellView = getCellView(mainLinkedCellData.mGroup,
                        mainLinkedCellData.mPosition);
                if (linkedCellView != null)
                    cellViewList.add(linkedCellView);

                for (String indexStr : Arrays.asList(linkedIds.split(",")))
                {
                    CellData linkedCellData =
                            DeviceOrderUtil.getCellDataByIndex(Integer.valueOf(indexStr),
                                    site.getCellDataList());
                    if (linkedCellData != null)
                    {
                        linkedCellView = getCellView(linkedCellData.mGroup, linkedCellData.mPosition);

                        if (linkedCellView != null)
                            cellViewList.add(linkedCellView);
                    }
                }
            }
            else
                cellViewList.add(cellView);
        }
    }

    @Override
    public int onHasEnoughSpace(int sourceGroup, int sourcePosition, int targetGroup)
    {
        // Returns the first slot of a free run in the target group that fits the source cell's
        // link set, or -1. It rejects negative arguments and drops into the same group.
        Log.d(TAG, site + " onHasEnoughSpace: " +
                "sourceGroup = " + sourceGroup +
                "  sourcePosition = " + sourcePosition +
                "  targetGroup = " + targetGroup);

        if (sourceGroup < 0 || sourcePosition < 0 || targetGroup < 0)
        {
            return -1;
        }

        if (sourceGroup == targetGroup)
        {
            Log.d(TAG, site + " onHasEnoughSpace: Cannot drop to the same group.");
            return -1;
        }

        boolean hasNewEmptyGroup = false;
        List cellViewGroup = (List) cellViewGroups.get(targetGroup);

        // Free slots are seven minus every site cell whose mGroup is the target, hidden cells
        // included.
        int deviceNumberLeftInLastGroup = 7;
        for (CellData cellData : site.getCellDataList())
        {
            Log.d(TAG, "name " + cellData.mText + " index " +
                    cellData.mIndex + " group " + cellData.mGroup);

            if (cellData.mGroup == targetGroup)
                --deviceNumberLeftInLastGroup;
        }

        CellData sourceCellData = getCellView(sourceGroup, sourcePosition).getCellData();
        Log.d(TAG, site + " onHasEnoughSpace: source linked: " + sourceCellData.mLinked +
                "  linked to: " + sourceCellData.mLinkedTo);

        int spaceNeedToFind = 1;
        // A main device needs room for itself plus its mLinked entries. Any other cell needs the
        // size of its main cell's set, or 1 when no main cell is found.
        boolean isMainDevice = DeviceManager.isMainDevice(sourceCellData.mDeviceType);
        if (isMainDevice)
        {
            if (!TextUtils.isEmpty(sourceCellData.mLinked))
                spaceNeedToFind = sourceCellData.mLinked.split(",").length + 1;
        }
        else
        {
            CellData mainCellData = DeviceOrderUtil.getCellDataByIndex(sourceCellData.mLinkedTo,
                    site.getCellDataList());
            if (mainCellData != null)
                spaceNeedToFind = mainCellData.mLinked.split(",").length + 1;
        }

        Log.d(TAG, site + " onHasEnoughSpace: "
                + "Needing space for " + spaceNeedToFind +
                " and we have space for " + deviceNumberLeftInLastGroup
                + " left");

        if (deviceNumberLeftInLastGroup < spaceNeedToFind)
        {
            Log.d(TAG, site + " onHasEnoughSpace: The target group doesn't have enough space.");
            return -1;
        }

        /** the following part is the same as addCellViewToLast */
        int beginningPosition = -1;
        // The placeholder group counts as empty, so the run starts at slot 0 without scanning.
        if (cellViewGroup.size() == 1 && cellViewGroup.contains(newGroupCellView))
        {
            // this is an empty last, new group to drop it to
            hasNewEmptyGroup = true;
            beginningPosition = 0;
        }

        if (!hasNewEmptyGroup)
        {
            /** The target group already has some device. Check if there are enough consecutive
             * spaces
             */
            // find the position
            int leftoverSpaceNeedToFind = spaceNeedToFind;
            // Same consecutive-slot scan as addCellViewToLast. For example, with slots 0, 1 and 3
            // taken and 2 needed, the count resets at 3 and reaches 0 at i = 5, giving start 4.
            for (int i = 0; i < 7; ++i)
            {
                if (getCellView(targetGroup, i) == null)
                {
                    --leftoverSpaceNeedToFind;
                }
                else
                {
                    leftoverSpaceNeedToFind = spaceNeedToFind;
                }

                if (leftoverSpaceNeedToFind == 0)
                {
                    beginningPosition = i - spaceNeedToFind + 1;
                    break;
                }
            }
        }

        if (beginningPosition == -1)
        {
            Log.d(TAG, site + " onHasEnoughSpace: The target group has no space.");
        }

        return beginningPosition;
    }

    @Override
    /** only intercept drag gesture for now */
    public boolean onInterceptTouchEvent(MotionEvent motionEvent)
    {
        // Claims a gesture for scrolling once vertical travel from the down point exceeds
        // touchSlop; until then children get the events. ACTION_DOWN itself is never intercepted
        // while drag is enabled.
        final int action = motionEvent.getActionMasked();

        if (disableDrag)
            return true;

        switch (action)
        {
        case MotionEvent.ACTION_DOWN:
            // get the y of the down touch without scroll offset, so we can calculate the delta
            downRawY = motionEvent.getRawY();
            return false;

        case MotionEvent.ACTION_MOVE:
            /** once the button down is intercepted, this branch should always be called */
            if (isScrolling)
            {
                return true;
            }

            float rawMoveY = motionEvent.getRawY();

            // calculate the distance
            float deltaRawY = Math.abs(rawMoveY - downRawY);
            int deltaY = (int) deltaRawY;
            if (deltaY > touchSlop)
            {
                isScrolling = true;
                return true;
            }

            break;

        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:

            // The gesture is over, so the next one must pass the slop check again.
            isScrolling = false;
            break;
        }

        return false;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // Padding is added here because positionCell works in bounds-relative coordinates.
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();

        int i = 0;
        for (Object obj1: cellViewGroups)
        {
            List group = (List) obj1;

            for (Object obj2 : group)
            {
                CellView cellView = (CellView) obj2;
                CellData cellData = cellView.getCellData();
                // A cell spans its centre plus or minus cellSize. For example, centre (540, 375)
                // with cellSize 270 and no padding gives (270, 105, 810, 645).
                cellView.layout(
                        (int) (cellData.right - cellData.cellSize + paddingLeft),
                        (int) (cellData.bottom - cellData.cellSize + paddingTop),
                        (int) (cellData.right + cellData.cellSize + paddingLeft),
                        (int) (cellData.bottom + cellData.cellSize + paddingTop));
            }

            // Placeholder groups may have no indicator list, hence the index check.
            if (i < linkedIndicatorGroups.size())
            {
                for (Object obj2 : (List) linkedIndicatorGroups.get(i))
                {
                    LinkedIndicatorView linkedIndicatorView = (LinkedIndicatorView) obj2;
                    CellData cellData = linkedIndicatorView.getCellData();
                    // An indicator spans its midpoint (left, top) plus or minus scale, the value
                    // set from cellSize for connected devices.
                    linkedIndicatorView.layout(
                            (int) (cellData.left - cellData.scale + paddingLeft),
                            (int) (cellData.top - cellData.scale + paddingTop),
                            (int) (cellData.left + cellData.scale + paddingLeft),
                            (int) (cellData.top + cellData.scale + paddingTop));
                }
            }

            ++i;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Width is at least the padding plus the suggested minimum.
        int width = Math.max(
                getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth(),
                MeasureSpec.getSize(widthMeasureSpec));
        int cellViewHeight = MeasureSpec.getSize(heightMeasureSpec);
        // Each group takes one full parent-given height, so the total grows with the group count
        // plus vertical padding.
        int height = getNumberOfGroups() * cellViewHeight +
                getPaddingTop() + getPaddingBottom();

        groupHeight = cellViewHeight;

        setMeasuredDimension(width, height);
        // Positions are recomputed with the bounds from the last size change; onSizeChanged
        // recomputes them once the new bounds exist.
        updateCellPositions();
    }

    /**
     * Sets the rect that this view can draw within.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        // Bounds are the size minus padding, moved to start at the padding corner, and the content
        // size follows them.
        super.onSizeChanged(w, h, oldw, oldh);

        float horizontalPadding = getPaddingLeft() + getPaddingRight();
        float verticalPadding = getPaddingTop() + getPaddingBottom();
        bounds = new RectF(0, 0, w - horizontalPadding, h - verticalPadding);

        // Move the bounds rect inside the padding
        bounds.offsetTo(getPaddingLeft(), getPaddingTop());

        if (visibleRect.height() <= 0)
        {
            // Set only while empty, using groupHeight from onMeasure, so later size changes keep
            // the first visible window.
            visibleRect.set((int)bounds.left, (int)bounds.top, (int)bounds.right, (int)bounds.top + groupHeight);
        }

        fillContentSize(contentSize);
        updateCellPositions();

        if (getScrollY() > getTopOfBottomCell())
        {
            // If the scroll is below the lowest cell's top, for example after groups were removed,
            // it snaps to the last group's row.
            scrollTo(getScrollX(), getGroupScrollOffset(getNumberOfGroups() - 1));
        }
    }

    /**
     * Forward the touch event to the gesture detector.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // When drag is disabled the view consumes nothing, leaving the event to the parent.
        final int action = event.getActionMasked();

        if (disableDrag)
            return false;

        if (action == MotionEvent.ACTION_UP ||
                action == MotionEvent.ACTION_CANCEL)
        {
            // Ending the gesture here also arms skipNextScroll, so the first onScroll of the next
            // gesture is ignored.
            isScrolling = false;
            skipNextScroll = true;
        }

        boolean handled = gestureDetector.onTouchEvent(event);
        if (!handled)
        {
            // Falls back to the ViewGroup default when the detector did not handle the event.
            handled = super.onTouchEvent(event);
        }

        return handled;
    }

    @Override
    public void onUpdateHover(int state, int group)
    {
        // Only cells whose applyHoverState is true change. ENTERED turns hovering on and DROP or
        // EXITED turns it off, and the icon is redrawn only when the flag actually changes. An
        // invalid group index throws.
        for (Object o : (List) cellViewGroups.get(group))
        {
            CellView cellView = (CellView) o;
            if (cellView.applyHoverState())
            {
                switch (state)
                {
                case DragEvent.ACTION_DROP:
                case DragEvent.ACTION_DRAG_EXITED:
                    if (cellView.isHovering())
                    {
                        cellView.setHovering(false);
                        cellView.updateCellIcon();
                    }
                    break;
                case DragEvent.ACTION_DRAG_ENTERED:
                    if (!cellView.isHovering())
                    {
                        cellView.setHovering(true);
                        cellView.updateCellIcon();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Requests a new layout pass
     */
    public void refresh()
    {
        // Only asks for a new layout; positions are recomputed when onMeasure runs.
        requestLayout();
    }

    public void removeDeviceOperationTimeouts()
    {
        if (cellViewGroups == null)
            return;

        // Cancels both pending timeouts on every cell, placeholders included.
        for (Object obj1: cellViewGroups)
        {
            List cellViewGroup = (List) obj1;
            for (Object obj2 : cellViewGroup)
            {
                CellView cellView = (CellView) obj2;
                cellView.removeTimeoutForDeviceState();
                cellView.removeTimeoutForDeviceOperation();
            }
        }
    }

    /**
     * Start the group edit mode. Add a new empty group cell if necessary.
     */
    public void setGroupEditMode(boolean show)
    {
        // Showing appends the placeholder group; hiding removes it if it is still alone in the
        // last group and also stops any drag auto-scroll.
        Log.d(TAG, site + " setGroupEditMode: " + show);
        updateNewGroupCell(show);
        if (!show)
        {
            stopDragScroll();
        }
    }

    public void setOnTapListener(CellView.OnTapListener tapListener)
    {
        // Stored for initCells, which hands it to each cell, so it must be set before initCells to
        // take effect.
        this.tapListener = tapListener;
    }

    public void setSiteData(Site site)
    {
        // Must be set before initCells, the layout-saving methods or any drop handling, since all
        // of them read the site.
        this.site = site;
    }

    public void updateVisualState(String deviceId)
    {
        // An empty id updates nothing. Device ids are compared case-insensitively, and every
        // matching cell is updated.
        if (TextUtils.isEmpty(deviceId))
            return;

        for (Object obj1 : cellViewGroups)
        {
            List cellViewGroup = (List) obj1;

            for (Object obj2 : cellViewGroup)
            {
                CellView cellView = (CellView) obj2;
                CellData cellData = cellView.getCellData();
                if (cellData != null && deviceId.equalsIgnoreCase(cellData.getDeviceId()))
                    cellView.updateVisualState();
            }
        }
    }
}
