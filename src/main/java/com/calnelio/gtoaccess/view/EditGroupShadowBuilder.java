/*
 * Builds one drag shadow that draws a cell together with its linked cells, each shifted by its
 * offset from the group's top-left corner. onProvideShadowMetrics works out the bounding box from
 * each cell's CellData and stores left and top. onDrawShadow then uses those as the origin, which
 * relies on the system asking for metrics before drawing.
 */
package com.calnelio.gtoaccess.view;

import android.graphics.Canvas;
import android.graphics.Point;
import android.util.Log;
import android.view.View;

import java.util.List;

public class EditGroupShadowBuilder extends View.DragShadowBuilder {
    List cellViews;
    int left, top;
    CellView anchor;

    public EditGroupShadowBuilder(CellView view, List<CellView> linkedViews) {
        super(view);
        this.anchor = view;
        this.cellViews = linkedViews;
    }

    /**
     * Bottom edge is the largest bottom plus cellSize; for example, bottoms 0 and 100 with
     * cellSize 80 and a smallest top of 0 give a height of 180.
     */
    private int calculateHeight() {
        int bottom = 0;
        for (Object cellView1 : cellViews) {
            CellView cellView = (CellView) cellView1;
            bottom = Math.max((int) (cellView.getCellData().bottom + cellView.getCellData().cellSize), bottom);
        }
        int height = bottom - calculateTop();
        return height;
    }

    private int calculateLeft() {
        // An empty list leaves MAX_VALUE, which is replaced by 0 so the box starts at the origin.
        int left = Integer.MAX_VALUE;
        for (Object cellView1 : cellViews) {
            CellView cellView = (CellView) cellView1;
            left = Math.min(cellView.getCellData().getLeft(), left);
        }
        if (left == Integer.MAX_VALUE) {
            left = 0;
        }
        return left;
    }

    private int calculateTop() {
        int top = Integer.MAX_VALUE;
        for (Object cellView1 : cellViews) {
            CellView cellView = (CellView) cellView1;
            top = Math.min(cellView.getCellData().getTop(), top);
        }
        if (top == Integer.MAX_VALUE) {
            top = 0;
        }
        return top;
    }

    /**
     * Right edge is the largest right plus cellSize, minus the smallest left.
     */
    private int calculateWidth() {
        int right = 0;
        for (Object cellView1 : cellViews) {
            CellView cellView = (CellView) cellView1;
            right = Math.max((int) (cellView.getCellData().right + cellView.getCellData().cellSize), right);
        }
        int width = right - calculateLeft();
        return width;
    }

    @Override
    public void onDrawShadow(Canvas canvas) {
        Log.d("EditGroupShadowBuilder", "onDrawShadow:  left is " + left + " top is " + top);
        for (Object cellObj : cellViews) {
            CellView cellView = (CellView) cellObj;
            CellData cellData = cellView.getCellData();
            Log.d("EditGroupShadowBuilder", "onDrawShadow:  " + cellData.mFriendlyName +
                    "left " + cellData.getLeft() + " top " + cellData.getTop());
            canvas.save();
            // Shifts the canvas so each cell lands at its offset from the shared top-left corner,
            // and restore undoes the shift before the next cell.
            canvas.translate(cellView.getCellData().getLeft() - left, cellView.getCellData().getTop() - top);
            cellView.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public void onProvideShadowMetrics(Point l, Point t) {
        // The size is the group's bounding box, and the touch point is the anchor's right and
        // bottom values measured from the box origin.
        if (this.getView() != null) {
            top = calculateTop();
            left = calculateLeft();
            int width = calculateWidth();
            int height = calculateHeight();
            // Sets the size parameter's width and height values.
            l.set(width, height);
            // Sets the touch point's position relative to the shadow
            t.set((int) anchor.getCellData().right - left, (int) anchor.getCellData().bottom - top);
        }
    }
}
