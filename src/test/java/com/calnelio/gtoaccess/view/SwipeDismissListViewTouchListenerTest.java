/*
 * Drives SwipeDismissListViewTouchListener with hand-built touches on a real three-row ListView. A
 * leftward swipe of about half a row leaves that row held open a third of its width to the left. A
 * tap near the right edge of the open row then reports remove, with the row's position and its
 * on-screen position.
 */
package com.calnelio.gtoaccess.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SwipeDismissListViewTouchListenerTest {

    /**
     * Each callback is recorded as text, so one string comparison checks both which callbacks ran
     * and their arguments.
     */
    private final List<String> taps = new ArrayList<>();

    /**
     * x and y are relative to the list; its on-screen origin is added before the event is built,
     * and the event goes back to the pool once onTouch returns.
     */
    private void touch(SwipeDismissListViewTouchListener listener, ListView list, int action, float x, float y) {
        int[] origin = new int[2];
        list.getLocationOnScreen(origin);
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, origin[0] + x, origin[1] + y, 0);
        listener.onTouch(list, event);
        event.recycle();
    }

    @Test
    public void swipedRowShowsRemoveAndItsTapReportsThePositions() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ListView list = new ListView(activity);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new String[] {"a", "b", "c"}));
        activity.setContentView(list);
        // Idling the main looper lets the list lay out its rows, so that getChildAt(1) below has a
        // position and width.
        shadowOf(Looper.getMainLooper()).idle();

        SwipeDismissListViewTouchListener listener = new SwipeDismissListViewTouchListener(list,
                new SwipeDismissListViewTouchListener.DismissCallbacks() {
                    public boolean canDismiss(int position) { return true; }
                    public boolean canRemove(int position) { return true; }
                    public void onDismiss(ListView listView, int[] reverseSortedPositions) { }
                    public void onTapFavorite(int position, int screenPosition) { taps.add("favorite " + position); }
                    public void onTapRemove(int position, int screenPosition) { taps.add("remove " + position + " " + screenPosition); }
                });
        // With fraction 3, the open row rests a third of its width to the left; for example, a row
        // 300 wide ends at -100.
        listener.setFraction(3);

        View row = list.getChildAt(1);
        float y = (row.getTop() + row.getBottom()) / 2f;
        float width = row.getWidth();
        // Down ten pixels inside the right edge, move to the middle and lift: a leftward swipe of
        // about half the row.
        touch(listener, list, MotionEvent.ACTION_DOWN, width - 10, y);
        touch(listener, list, MotionEvent.ACTION_MOVE, width / 2, y);
        touch(listener, list, MotionEvent.ACTION_UP, width / 2, y);
        // One second of looper time lets anything the listener posted run out before the
        // translation is read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(-width / 3, row.getTranslationX(), 1f);

        // A tap without movement at the same point on the now open row records only "remove 1 1"
        // and no favourite tap.
        touch(listener, list, MotionEvent.ACTION_DOWN, width - 10, y);
        touch(listener, list, MotionEvent.ACTION_UP, width - 10, y);
        assertEquals("[remove 1 1]", taps.toString());
    }
}
