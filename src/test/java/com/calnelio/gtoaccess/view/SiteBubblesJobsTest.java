/*
 * Checks that the drag shadow for a bubble in group edit spans that bubble and the bubbles linked
 * to it, with the touch point at the dragged bubble's centre.
 */
package com.calnelio.gtoaccess.view;

import static org.junit.Assert.assertEquals;

import android.graphics.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** Bubbles of the site page in group edit. */
@RunWith(RobolectricTestRunner.class)
public class SiteBubblesJobsTest {

    /**
     * The cell's right and bottom serve as the bubble's centre and cellSize as half its side:
     * centre 100 with half size 50 gives edges at 50 and 150.
     */
    static BubbleView bubble(String tag, float centreX, float centreY, float halfSize) {
        CellData cell = new CellData("E4182AA7-5F15-4931-A8E8-6A93421877C9", "1", tag);
        cell.right = centreX;
        cell.bottom = centreY;
        cell.cellSize = halfSize;
        return new BubbleView(RuntimeEnvironment.getApplication(), cell);
    }

    @Test
    public void theDragShadowCoversTheDraggedBubbleAndItsLinkedOnes() {
        BubbleView door = bubble("GDO", 100, 100, 50), light = bubble("Light", 250, 110, 40);
        Point size = new Point(), touch = new Point();

        new EditGroupShadowBuilder(door, Arrays.asList(door, light)).onProvideShadowMetrics(size, touch);

        // From the door's left and top edges (50, 50) to the light's right and bottom (290, 150).
        assertEquals(new Point(240, 100), size);
        // The door's centre (100, 100) less the box's corner (50, 50).
        assertEquals(new Point(50, 50), touch);
    }
}
