package com.calnelio.gtoaccess.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * Link mark drawn between a connected cell and its main cell; SiteViewGroup lays it out around
 * the cell data's (left, top) with half-size scale.
 */
public class LinkedIndicatorView extends View {
    private final CellData cellData;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LinkedIndicatorView(Context context, CellData cellData) {
        super(context);
        this.cellData = cellData;
        paint.setColor(cellData.mTextColor);
    }

    public CellData getCellData() {
        return cellData;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
    }
}
