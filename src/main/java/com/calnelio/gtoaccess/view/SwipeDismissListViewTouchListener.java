/*
 * Turns raw touch events on a ListView into horizontal row swipes and taps on the uncovered
 * buttons. ACTION_DOWN finds the touched row by its bounds and records the start point.
 * ACTION_MOVE claims the gesture once it passes the touch slop more horizontally than vertically,
 * then drags the row's content within plus or minus the button width. ACTION_UP snaps a swiped row
 * open or back; on an unswiped touch, it maps a tap on an open row to the favorite or remove
 * callback. openView remembers the row last snapped open so a later touch elsewhere can close it,
 * and the scroll listener sets paused so no gesture starts during a touch scroll.
 */
package com.calnelio.gtoaccess.view;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

import com.gtoaccess.entrematic.R;

/**
 * Swipes a ListView row's content (R.id.rl_content, else the row) aside by a fraction of its width,
 * so the buttons behind it show: swiped left, the remove button on the right; swiped right, the
 * favorite button on the left. A tap on a shown button goes to the callbacks with the row's
 * adapter position and its position among the visible rows. The row stays open until resetView.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

    public interface DismissCallbacks {
        boolean canDismiss(int position);

        boolean canRemove(int position);

        void onDismiss(ListView listView, int[] reverseSortedPositions);

        void onTapFavorite(int position, int screenPosition);

        void onTapRemove(int position, int screenPosition);
    }

    private final ListView listView;
    private final DismissCallbacks callbacks;
    private final int slop;
    private final long animationTime;
    /**
     * Default 4: the buttons take a quarter of the row width, e.g. 240 px on a 960 px row.
     */
    private int fraction = 4;
    private boolean leaveButtonsAlone;
    private boolean paused;

    /**
     * Gesture state of the current touch, set on ACTION_DOWN and cleared on up or cancel.
     */
    private View downView;
    private int downPosition;
    private float downX;
    private float downY;
    /**
     * The content offset at ACTION_DOWN, so dragging a row that is already open continues from
     * where it rests instead of jumping from zero.
     */
    private float startTranslation;
    private boolean swiping;
    /**
     * Row whose content was last snapped open by a swipe; resetView clears it when that row is
     * reset.
     */
    private View openView;

    public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
        this.listView = listView;
        this.callbacks = callbacks;
        // Movement below the platform touch slop counts as a tap, not a swipe.
        slop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
        animationTime = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    /** The shown buttons take 1/fraction of the row width. */
    public void setFraction(int fraction) {
        this.fraction = fraction;
    }

    /** true: a row left open stays open when another row is touched; false: it closes. */
    public void leaveButtonsAlone(boolean leaveButtonsAlone) {
        this.leaveButtonsAlone = leaveButtonsAlone;
    }

    public void resetView(View rowView) {
        if (rowView == null)
            return;
        // A null row is ignored; otherwise the content animates back to zero.
        content(rowView).animate().translationX(0).setDuration(animationTime);
        // openView is cleared only when it is this row, so resetting another row keeps track of
        // the open one.
        if (rowView == openView)
            openView = null;
    }

    /** No swipe starts while the list scrolls under the finger. */
    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                paused = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    private View content(View rowView) {
        View content = rowView.findViewById(R.id.rl_content);
        // Rows without an R.id.rl_content child are moved as a whole.
        return content != null ? content : rowView;
    }

    private float buttonsWidth(View rowView) {
        // Float division of the row width, e.g. a 1000 px row with fraction 3 gives 333.3 px.
        return (float) rowView.getWidth() / fraction;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Raw coordinates, since rows also pass on the touches of their own views.
        int[] listOrigin = new int[2];
        listView.getLocationOnScreen(listOrigin);
        float x = event.getRawX() - listOrigin[0];
        float y = event.getRawY() - listOrigin[1];

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                if (paused)
                    return false;
                downView = null;
                swiping = false;
                // Rows are found by their laid-out bounds, which a swipe does not move.
                for (int i = 0; i < listView.getChildCount(); i++) {
                    View child = listView.getChildAt(i);
                    if (y >= child.getTop() && y < child.getBottom()) {
                        downView = child;
                        break;
                    }
                }
                // The previously open row closes even when this touch lands on no row or on a row
                // the callbacks refuse.
                if (openView != null && openView != downView && !leaveButtonsAlone)
                    resetView(openView);
                if (downView == null)
                    return false;
                downPosition = listView.getPositionForView(downView);
                // Refused rows are not tracked, so they neither swipe nor report taps.
                if (downPosition == ListView.INVALID_POSITION || !callbacks.canDismiss(downPosition)) {
                    downView = null;
                    return false;
                }
                downX = event.getRawX();
                downY = event.getRawY();
                startTranslation = content(downView).getTranslationX();
                // Returns false so the ListView still handles the press itself, for example
                // scrolling and item clicks.
                return false;
            }

            case MotionEvent.ACTION_MOVE: {
                if (downView == null || paused)
                    return false;
                float deltaX = event.getRawX() - downX;
                float deltaY = event.getRawY() - downY;
                // A swipe starts once horizontal travel exceeds the slop and the vertical travel:
                // with slop 16, dx 30 and dy 10 start one; dx 30 and dy 40 do not.
                if (!swiping && Math.abs(deltaX) > slop && Math.abs(deltaX) > Math.abs(deltaY)) {
                    swiping = true;
                    // Stops parents from intercepting the gesture, and the synthetic cancel ends
                    // the list's own press or scroll handling of it.
                    listView.requestDisallowInterceptTouchEvent(true);
                    MotionEvent cancelEvent = MotionEvent.obtain(event);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    listView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }
                if (swiping) {
                    float max = buttonsWidth(downView);
                    // Clamped to [-max, max]: with max 250 and a start offset of -250, a drag of
                    // +600 gives 350, which is clamped to 250.
                    content(downView).setTranslationX(Math.max(-max, Math.min(max, startTranslation + deltaX)));
                    // Consumes the moves while swiping, so the list does not act on them too.
                    return true;
                }
                return false;
            }

            case MotionEvent.ACTION_UP: {
                if (downView == null)
                    return false;
                View rowView = downView;
                // Cleared first so the gesture is over on every return path below.
                downView = null;
                View content = content(rowView);
                float translation = content.getTranslationX();
                float max = buttonsWidth(rowView);
                if (swiping) {
                    swiping = false;
                    // Half the button width decides: with max 250, an offset of -130 snaps open to
                    // -250, while -120 springs back to 0.
                    if (Math.abs(translation) >= max / 2) {
                        content.animate().translationX(Math.signum(translation) * max).setDuration(animationTime);
                        openView = rowView;
                        // Reports the opened row through onDismiss as a one-entry position array.
                        callbacks.onDismiss(listView, new int[] {downPosition});
                    } else {
                        resetView(rowView);
                    }
                    return true;
                }
                // Index among the rows on screen, e.g. adapter position 12 with first visible
                // position 9 gives 3.
                int screenPosition = downPosition - listView.getFirstVisiblePosition();
                // x is relative to the list, so subtracting the row's left edge gives a position
                // within the row.
                float rowX = x - rowView.getLeft();
                // Content moved left by t uncovers the strip right of width + t: with width 1000
                // and t -250, taps past 750 hit remove.
                if (translation < 0 && rowX > rowView.getWidth() + translation) {
                    if (callbacks.canRemove(downPosition))
                        callbacks.onTapRemove(downPosition, screenPosition);
                    return true;
                }
                // Content moved right uncovers a strip as wide as the translation on the left
                // edge.
                if (translation > 0 && rowX < translation) {
                    callbacks.onTapFavorite(downPosition, screenPosition);
                    return true;
                }
                // Taps on the content itself return false, so the list handles them as normal
                // clicks.
                return false;
            }

            case MotionEvent.ACTION_CANCEL: {
                if (downView != null && swiping)
                    content(downView).animate().translationX(startTranslation).setDuration(animationTime);
                downView = null;
                swiping = false;
                return false;
            }
        }
        return false;
    }
}
