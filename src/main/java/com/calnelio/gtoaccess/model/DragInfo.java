package com.calnelio.gtoaccess.model;

import android.graphics.Point;
import android.graphics.PointF;

/**
 * Local state of a row drag: the dragged item, its shadow's size and touch point, and the latest
 * drag point, from which the shadow's edges tell whether the list should scroll.
 */
public class DragInfo
{
    private final long itemId;
    private final Point shadowSize;
    private final Point shadowTouchPoint;
    private final PointF dragPoint;

    public DragInfo(long itemId, Point shadowSize, Point shadowTouchPoint, PointF touchPoint)
    {
        this.itemId = itemId;
        this.shadowSize = shadowSize;
        this.shadowTouchPoint = shadowTouchPoint;
        this.dragPoint = touchPoint;
    }

    public long getItemId()
    {
        return itemId;
    }

    public void setDragPoint(float x, float y)
    {
        dragPoint.set(x, y);
    }

    public boolean shouldScrollLeft()
    {
        return dragPoint.x - shadowTouchPoint.x < 0;
    }

    public boolean shouldScrollUp()
    {
        return dragPoint.y - shadowTouchPoint.y < 0;
    }

    public boolean shouldScrollRight(int width)
    {
        return dragPoint.x - shadowTouchPoint.x + shadowSize.x > width;
    }

    public boolean shouldScrollDown(int height)
    {
        return dragPoint.y - shadowTouchPoint.y + shadowSize.y > height;
    }
}
