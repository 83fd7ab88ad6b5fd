/*
 * Abstract base for an on-screen cell that keeps its state in a CellData and handles touch and
 * drag-and-drop for it. Touches set or clear the cell's pressed flag and are then passed to a
 * gesture detector, which reports single, double and long taps to an OnTapListener. A long click,
 * once enabled, starts a drag: the clip carries the group and position as text, and the local
 * state is the CellData itself. Each cell the drag reaches asks its OnDropListener whether there
 * is room, then reports hover and drop back to it. Subclasses supply the icon updates, the
 * animation timing and the in-action transitions.
 */
package com.calnelio.gtoaccess.view;

import android.content.ClipData;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.calnelio.gtoaccess.application.GtoApplication;

import java.util.ArrayList;
import java.util.List;

import androidx.core.view.GestureDetectorCompat;

public abstract class CellView extends View {
    public enum DeviceType {
        GARAGE, GATE, SWING_GATE, DUAL_SWING_GATE, LIGHT, OUTLET, AUX_SWING, AUX_DUAL_SWING, UNKNOWN
    }

    public interface OnCellViewListener {
        void onAnimationEnded(CellData cellData);
    }

    public enum DrawingSize {
        ZERO,
        ONE,
        TWO_OR_THREE,
        FOUR,
        FIVE_OR_MORE
    }

    // UI states
    public enum State {
        DEFAULT, DEFAULT_OPEN_OR_ON, DEFAULT_CLOSE_OR_OFF, IN_ACTION,
        IN_ACTION_OPENING_OR_TURNING_ON, IN_ACTION_CLOSING_OR_TURNING_OFF,
        IN_ACTION_OPEN_OR_ON, IN_ACTION_CLOSE_OR_OFF, NO_DEVICE_CONNECTED,
        EMPTY_NEW_GROUP, ENTER_EMPTY_NEW_GROUP;

        /**
         * Only the plain IN_ACTION state counts here; the four IN_ACTION_ variants such as
         * IN_ACTION_OPENING_OR_TURNING_ON return false.
         */
        public boolean isInAction() {
            return this == IN_ACTION;
        }
    }

    /**
     * Callbacks a container implements for drag and drop. onHasEnoughSpace returns a drop
     * position, or a negative value when the destination group cannot take the item, and that sign
     * decides whether onUpdateHover is called.
     */
    interface OnDropListener {
        int onHasEnoughSpace(int sourceGroup, int sourcePostition, int destined_group);

        void onDrop(int Sourced_Group, int Device_ID, int Destined_Group, int destined_position);

        void onUpdateHover(int newPosition, int Group);

        void onGetLinkedViews(CellView v, List<CellView> list);
    }

    /**
     * Each callback receives this cell's CellData after its pressed flag has been cleared and its
     * icon refreshed.
     */
    public interface OnTapListener {
        void onDoubleTap(CellData cellData);

        void onLongPress(CellData cellData);

        void onSingleTap(CellData cellData);
    }

    /**
     * Runnables kept by the view so that a pending timeout can be withdrawn with removeCallbacks
     * when it is replaced or no longer wanted.
     */
    public abstract static class TimeoutForDeviceOperation implements Runnable {
    }

    public abstract static class TimeoutForDeviceState implements Runnable {
    }

    /**
     * Each gesture clears the pressed flag and refreshes the icon before it notifies, but only
     * when a tap listener is set; without one, the flag is left for onTouchEvent to clear on
     * ACTION_UP or ACTION_CANCEL.
     */
    private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            Log.d(TAG, "onDoubleTap");
            if (mOnTapListener != null) {
                mCellData.setCellHit(false);
                updateCellIcon();
                mOnTapListener.onDoubleTap(mCellData);
            }
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            Log.d(TAG, "onDown");
            // Returning true from onDown is what lets the detector keep tracking the gesture and
            // later report taps and long presses.
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            Log.d(TAG, "onLongPress");
            if (mOnTapListener != null) {
                mCellData.setCellHit(false);
                updateCellIcon();
                mOnTapListener.onLongPress(mCellData);
            }
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // The detector fires this only after the double-tap timeout passes with no second tap,
            // so a double tap never also reaches onSingleTap.
            Log.d(TAG, "onSingleTapConfirmed");
            if (mOnTapListener != null) {
                mCellData.setCellHit(false);
                updateCellIcon();
                mOnTapListener.onSingleTap(mCellData);
            }
            return true;
        }
    }

    private static final String TAG = "CellView";

    public static final int COUNT_FRAME = 4;

    public static final int INDICATOR_ICON_ALIGN_TOP = 1;
    public static final int INDICATOR_ICON_ALIGN_BOTTOM = 2;
    public static final int TIMEOUT_DEVICE_OPERATION = 40000;
    public static final int TIMEOUT_DEVICE_STATE = 20000;
    /**
     * Set on every ACTION_DRAG_STARTED; it decides the return value for ACTION_DRAG_ENDED and for
     * unlisted drag actions.
     */
    protected boolean mAcceptsDrag;
    protected RectF mBounds;
    protected CellData mCellData;
    protected OnCellViewListener mCellViewListener;
    protected boolean mDragInProgress;
    /**
     * When false, onDragEvent consumes every drag event without changing any state.
     */
    protected boolean mDraggable = true;
    protected OnDropListener mOnDropListener;
    protected OnTapListener mOnTapListener;
    protected Paint mPaint;
    protected TextPaint mTextPaint;
    protected Paint mIconPaint;
    protected int mRotateDegree;
    protected GestureDetectorCompat mGestureDetector;
    /**
     * Cleared at drag start and drag end; it is set otherwise only through setHovering.
     */
    protected boolean mHovering;
    /**
     * When false, touches skip the pressed-flag handling and the gesture detector and go to the
     * plain View handling.
     */
    protected boolean mUseGestureDetector = true;
    protected TimeoutForDeviceOperation mTimeoutForDeviceOperation;
    protected TimeoutForDeviceState mTimeoutForDeviceState;

    /**
     * The XML constructor leaves mCellData null, so setCell must run before any touch or drag
     * event, since both paths dereference it.
     */
    public CellView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }

    public CellView(Context context, CellData cellData) {
        super(context);
        mCellData = cellData;
        initPaints(context);
    }

    /**
     * The local state is the CellData handed to startDrag in enableLongClickListener. Any other
     * local state, such as the null one of a drag from another app, yields -1.
     */
    private int getSourceGroup(DragEvent event) {
        Object obj = event.getLocalState();
        Log.d(TAG, "getSourceGroup: obj is " + obj);
        if (obj != null && obj instanceof CellData) {
            int sourceGroup = ((CellData) obj).mGroup;
            Log.d(TAG, "getSourceGroup: sourceGroup is " + sourceGroup);
            return sourceGroup;
        } else {
            return -1;
        }
    }

    /**
     * Same lookup as getSourceGroup but reads the position, again with -1 when the local state is
     * not a CellData.
     */
    private int getSourcePosition(DragEvent event) {
        Object obj = event.getLocalState();
        Log.d(TAG, "getSourcePosition: obj is " + obj);
        if (obj != null && obj instanceof CellData) {
            int sourcePosition = ((CellData) obj).mPosition;
            Log.d(TAG, "getSourcePosition: sourcePosition is " + sourcePosition);
            return sourcePosition;
        } else {
            return -1;
        }
    }

    private void initPaints(Context context) {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);

        mTextPaint = new TextPaint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextAlign(Paint.Align.CENTER);

        mIconPaint = new Paint();
        mIconPaint.setAntiAlias(true);

        // Both constructors end here, so every cell gets its own detector bound to a fresh
        // TapGestureListener.
        mGestureDetector = new GestureDetectorCompat(context, new TapGestureListener());
    }

    // This method handles Drag Drop event
    private void processDrop(DragEvent event) {
        // The clip built in enableLongClickListener holds two text items: item 0 is the source
        // group and item 1 the source position. A drop with fewer items, or without a CellData
        // local state, is ignored. For example, dragging the cell at group 2, position 5 gives
        // items "2" and "5", so Sourced_Group is 2 and Device_ID is 5. Text that is not a number
        // makes parseInt throw.
        int destined_group = mCellData.mGroup;
        ClipData current_clip = event.getClipData();
        int no_of_items_dropped = current_clip.getItemCount();
        Log.d(TAG, "processDrop: count = " + no_of_items_dropped);
        if (no_of_items_dropped > 1 && event.getLocalState() instanceof CellData) {
            ClipData.Item Sourced_item = current_clip.getItemAt(0);
            int Sourced_Group = Integer.parseInt(Sourced_item.coerceToText(getContext()).toString());
            Sourced_item = current_clip.getItemAt(1);
            int Device_ID = Integer.parseInt(Sourced_item.getText().toString());
            Log.d(TAG, "Dropped item: " + Sourced_item + "  text = " + mCellData.mText);
            if (mOnDropListener != null) {
                int positionToDrop = mOnDropListener.onHasEnoughSpace(Sourced_Group, Device_ID,
                        destined_group);
                // Hover is updated only when there is room, but onDrop is called either way, so
                // the listener can receive a negative destined_position.
                if (positionToDrop >= 0) {
                    mOnDropListener.onUpdateHover(DragEvent.ACTION_DROP,
                            mCellData.mGroup);
                }
                mOnDropListener.onDrop(Sourced_Group, Device_ID, destined_group, positionToDrop);
            }
        }
    }

    /**
     * False for the two empty-new-group states: those cells react to entry and exit by switching
     * between each other rather than through hover callbacks.
     */
    public boolean applyHoverState() {
        return !((getCellData().getCellViewState() == CellView.State.ENTER_EMPTY_NEW_GROUP) || (getCellData().getCellViewState() == CellView.State.EMPTY_NEW_GROUP));
    }

    /**
     * mOnDropListener is called without a null check, so it must be set before a long click can
     * happen on this cell.
     */
    public void enableLongClickListener() {
        this.setOnLongClickListener(new OnLongClickListener() {
            public boolean onLongClick(View v) {
                Log.d(TAG, "onLongClick");
                if (v instanceof CellView) {
                    ClipData.Item item2;
                    ClipData current_drag_clip;

                    // get data to be transferred during drag action.
                    String sourcedGROUP_id = String.valueOf(mCellData.mGroup);
                    current_drag_clip = ClipData.newPlainText(
                            "Dragged from cell: ", sourcedGROUP_id);

                    String sourcedITEM_id = String.valueOf(mCellData.mPosition);

                    item2 = new ClipData.Item(sourcedITEM_id);
                    current_drag_clip.addItem(item2);

                    CellView thisView = (CellView) v;
                    ArrayList<CellView> linkedViews = new ArrayList<CellView>();
                    // The listener fills linkedViews with the cells that should move with this
                    // one, and the shadow builder draws all of them together.
                    mOnDropListener.onGetLinkedViews(thisView, linkedViews);
                    // Passing mCellData as the local state lets each receiving cell read the
                    // source group and position without parsing the clip.
                    v.startDrag(current_drag_clip, new EditGroupShadowBuilder(thisView,
                            linkedViews), mCellData, 0);
                    return true;
                }
                return false;
            }
        });
    }

    public CellData getCellData() {
        return mCellData;
    }

    // Accessors that unwrap CellData from CellView classes
    public DrawingSize getSize() {
        return mCellData.mSize;
    }

    public State getState() {
        return mCellData.getCellViewState();
    }

    public abstract void initCellAndDeviceIcons();

    public boolean isDraggable() {
        return mDraggable;
    }

    public boolean isHovering() {
        return mHovering;
    }

    /**
     * Handle on drag event. This is where you determine if a drop is allowed at
     * this location (you might want to check the content description in the
     * event, or a tag of the view, or whatever, to determine if it's a valid
     * drop). If it's supported, return true. Otherwise, return false, and
     * not even the drop event will be sent to this View. When the drop
     * event is received, you can get the actual data by accessing clip data
     * from the event.
     */

    @Override
    public boolean onDragEvent(DragEvent event) {

        // Returning true here, even for ACTION_DRAG_STARTED, keeps the view subscribed to the drag
        // while leaving its state untouched.
        if (!mDraggable)
            return true;

        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                /**
                 * callback time for ACTION_DRAG_STARTED.
                 * the intent of this callback is to determine if this View can accept
                 * the dragged data. This method can return true if it is relevant for
                 * this View to accept the data  Otherwise, return false.
                 * call getClipDescription() on the DragEvent to get
                 * the data (clip) being dragged.
                 * can't read the data itself, but you can inspect its metadata
                 */
                Log.d(TAG, "Drag started, text =" + mCellData.mText);
                // Every drag is accepted regardless of the clip's description.
                mDragInProgress = true;
                mAcceptsDrag = true;
                mHovering = false;

                // Refresh the drawing so that appropriate message is shown depending on the state of this View.
                postInvalidate();
                return (true);

            case DragEvent.ACTION_DROP:
                // Gets the item containing the dragged data and retrieve data
                Log.d(TAG, "Got a drop! cell = " + mCellData.mText);
                // A drop on an empty new group first returns it from its entered look to its plain
                // empty look, then is processed like any other drop.
                if (mCellData.getCellViewState() == State.ENTER_EMPTY_NEW_GROUP) {
                    mCellData.setCellViewState(State.EMPTY_NEW_GROUP);
                    updateCellIcon();
                }
                processDrop(event);
                return (true);

            case DragEvent.ACTION_DRAG_ENTERED:
                Log.d(TAG, "Entered cell @ " + mCellData.mText);

                // An empty new group only changes its look on entry; ordinary cells ask the
                // listener for room and light up only when the returned position is not negative.
                if (mCellData.getCellViewState() == State.EMPTY_NEW_GROUP) {
                    mCellData.setCellViewState(State.ENTER_EMPTY_NEW_GROUP);
                    updateCellIcon();
                } else if (applyHoverState()) {
                    int sourceGroup = getSourceGroup(event);
                    int sourceDevice = getSourcePosition(event);
                    int positionToDrop = -1;
                    // With no listener set, this break skips the hover callback and leads to the
                    // final return false.
                    if (null == mOnDropListener)
                        break;
                    positionToDrop = mOnDropListener.onHasEnoughSpace(sourceGroup, sourceDevice, mCellData.mGroup);
                    if (positionToDrop >= 0) {
                        mOnDropListener.onUpdateHover(DragEvent.ACTION_DRAG_ENTERED, mCellData.mGroup);
                    }
                }
                break;

            case DragEvent.ACTION_DRAG_LOCATION:
                break;

            // The system sends ACTION_DRAG_ENDED to every view that accepted ACTION_DRAG_STARTED,
            // so every cell resets its drag flags here, not only the drop target.
            case DragEvent.ACTION_DRAG_ENDED:
                // Turn off highlighting
                Log.d(TAG, "Drag ended, text = " + mCellData.mText);
                mDragInProgress = false;
                mHovering = false;
                // Cells in the empty-new-group states keep their current icon rather than being
                // redrawn as unhovered.
                if (applyHoverState()) {
                    updateCellIcon();
                }
                if (mAcceptsDrag) {
                    postInvalidate();
                    return (true);
                }
                break;

            case DragEvent.ACTION_DRAG_EXITED:
                Log.d(TAG, "Exited cell @ " + mCellData.mText);

                // Mirrors the entered case: an empty new group goes back to its plain look, and
                // other cells send an exit hover update when the listener reports room.
                if (mCellData.getCellViewState() == State.ENTER_EMPTY_NEW_GROUP) {
                    mCellData.setCellViewState(State.EMPTY_NEW_GROUP);
                    updateCellIcon();
                } else if (applyHoverState()) {
                    int sourceGroup = getSourceGroup(event);
                    int sourceDevice = getSourcePosition(event);
                    int positionToDrop = -1;
                    if (null == mOnDropListener)
                        break;
                    positionToDrop = mOnDropListener.onHasEnoughSpace(sourceGroup, sourceDevice, mCellData.mGroup);
                    if (positionToDrop >= 0) {
                        mOnDropListener.onUpdateHover(DragEvent.ACTION_DRAG_EXITED, mCellData.mGroup);
                    }
                }
                break;

            // Actions not listed above are answered with whether this cell accepted the drag at
            // its start.
            default:
                Log.d(TAG, "other drag event: " + event);
                return mAcceptsDrag;
        }

        // Reached only by the cases that break.
        return false;
    }

    /**
     * Nothing is placed here because a plain View has no children.
     */
    @Override
    protected void onLayout(boolean changeState, int left, int top, int right, int bottom) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.d(TAG, "onTouchEvent: " + event.getAction());
        if (!mUseGestureDetector) return super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Pressed feedback is shown only when a device is connected and the cell is in
                // none of the five IN_ACTION states.
                if (mCellData.getCellViewState() != State.NO_DEVICE_CONNECTED
                        && mCellData.getCellViewState() != State.IN_ACTION
                        && mCellData.getCellViewState() != State.IN_ACTION_CLOSING_OR_TURNING_OFF
                        && mCellData.getCellViewState() != State.IN_ACTION_OPENING_OR_TURNING_ON
                        && mCellData.getCellViewState() != State.IN_ACTION_CLOSE_OR_OFF
                        && mCellData.getCellViewState() != State.IN_ACTION_OPEN_OR_ON) {

                    mCellData.setCellHit(true);
                    updateCellIcon();
                    // Also raises the application-wide IS_BANNER_SHOWN flag; nothing in this view
                    // lowers it.
                    GtoApplication.IS_BANNER_SHOWN = true;
                    Log.d("GtoApplication.IS_BANNER_SHOWN = ", "GtoApplication.IS_BANNER_SHOWN = true " + mCellData.getCellViewState());
                }
                break;
            // Clearing on up or cancel removes the pressed look even when no tap is reported, for
            // example after a drag or with no tap listener set.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mCellData.isCellHit()) {
                    mCellData.setCellHit(false);
                    updateCellIcon();
                }
                break;
        }

        // Every event, including ACTION_DOWN, reaches the detector after the flag handling;
        // because onDown returns true, the view keeps getting the rest of the gesture.
        return mGestureDetector.onTouchEvent(event);
    }

    /**
     * Removes any pending post of the stored runnable from this view's queue; does nothing when
     * none is stored.
     */
    public void removeTimeoutForDeviceOperation() {
        if (mTimeoutForDeviceOperation != null) {
            removeCallbacks(mTimeoutForDeviceOperation);
        }
    }

    public void removeTimeoutForDeviceState() {
        if (mTimeoutForDeviceState != null) {
            removeCallbacks(mTimeoutForDeviceState);
        }
    }

    public abstract void setAnimationClosePulseStartTime(long time);

    public abstract void setAnimationStartTime(long startTime);

    /**
     * Swaps the backing data without refreshing icons; callers must update the visuals themselves.
     */
    public void setCell(CellData cell) {
        mCellData = cell;
    }

    public void setCellViewListener(OnCellViewListener listener) {
        mCellViewListener = listener;
    }

    public abstract void setCompleteAnimationStartTime(long startTime);

    public void setDraggable(boolean draggable) {
        mDraggable = draggable;
    }

    public void setHovering(boolean hovering) {
        mHovering = hovering;
    }

    public void setOnDropListener(OnDropListener listener) {
        mOnDropListener = listener;
    }

    public void setOnTapListener(OnTapListener listener) {
        mOnTapListener = listener;
    }

    // Accessors that delegate to CellData
    public void setSize(DrawingSize size) {
        mCellData.mSize = size;
    }

    public void setState(State state) {
        mCellData.setCellViewState(state);
    }

    /**
     * The previous timeout is withdrawn before it is replaced, so it cannot fire later; the new
     * one is only stored here, not posted.
     */
    public void setTimeoutForDeviceOperation(TimeoutForDeviceOperation timeout) {
        removeTimeoutForDeviceOperation();
        mTimeoutForDeviceOperation = timeout;
    }

    public void setTimeoutForDeviceState(TimeoutForDeviceState timeout) {
        removeTimeoutForDeviceState();
        mTimeoutForDeviceState = timeout;
    }

    public void setUseGestureDetector(boolean use) {
        mUseGestureDetector = use;
    }

    public abstract void startInAction();

    public abstract void startInActionOpenOrClose();

    public abstract void updateCellIcon();

    public abstract void updateDeviceIcon();

    public abstract void updateVisualState();
}
