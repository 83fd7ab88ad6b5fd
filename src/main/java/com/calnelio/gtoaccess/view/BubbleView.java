/*
 * Draws one round device cell and animates its state changes. onDraw first checks that the cell
 * data and icons are present, recomputes geometry through updateBounds, then branches on the
 * cell's view state. In-progress states rotate the cell icon and pick an animation by device type;
 * finished-action states flash the cell icon before settling; the rest draw static icons and
 * labels, with indicator icons on top. The animations read start times set by the setters and
 * startInActionOpenOrClose, and when their time or frame count runs out they advance mCellData's
 * state, mostly refreshing icons and notifying the listener. updateCellIcon and updateDeviceIcon
 * pick bitmaps from the ImageAssets singleton by size bucket and state and store them in
 * mCellData.
 */
package com.calnelio.gtoaccess.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;

import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.manager.DeviceManager;
import com.calnelio.gtoaccess.util.ImageAssets;

import device.gate.LightDevice;
import device.gate.SubDevice;

/**
 * Keeps only per-view geometry and animation timing here; icons, view state, durations and flags
 * are read from and written to the inherited mCellData, so several views or callers holding the
 * same CellData see each other's changes.
 */
public class BubbleView extends CellView {

    private static final String TAG = "BubbleView";

    /**
     * Length in milliseconds of the flashing "complete" phase for devices other than lights;
     * lights instead end that phase when their state has moved to a default state.
     */
    public static final int COMPLETE_ANIMATION_TIME = 2750;

    // Bounds and position of icon.
    // These variables are modified by updateBounds()
    private float centerX;
    private float centerY;
    /**
     * Half the view height, cast to int before halving, so a 201 px tall view gives 100.
     */
    private int radius;
    /**
     * Square of side 2 * radius anchored at the origin, into which the cell icon is scaled.
     */
    private Rect iconBounds;
    /**
     * Rectangle for the device icon, sized as fractions of radius that depend on the device type.
     */
    private Rect deviceIconBounds;

    // Indicator icon bounds.
    private Rect topIndicatorBounds;
    private Rect bottomIndicatorBounds;
    /**
     * Points at either topIndicatorBounds or bottomIndicatorBounds, chosen by mIndicatorIconAlign.
     */
    private Rect indicatorBounds;
    /**
     * Half the side of an indicator box; boxes are 2 * indicatorSize wide.
     */
    private int indicatorSize;
    /**
     * Horizontal gap between paired indicators and vertical gap below the device icon.
     */
    private int indicatorGap;

    // Text positions, computed in updateBounds().
    private float textYUpper;
    /**
     * Lower text line is higher on screen than textYUpper: it sits 0.53 radius above centre versus
     * 0.28.
     */
    private float textYLower;

    // Animation state.
    private int frameCounter;
    /**
     * Start times below are in milliseconds from System.currentTimeMillis; 0 for completeStartTime
     * means "not started yet".
     */
    private long animationStartTime;
    /**
     * Start of the open animation, set by setAnimationStartTime or startInActionOpenOrClose.
     */
    private long openStartTime;
    /**
     * For garages this is pushed past the pulse phase so the close frames start when the pulse
     * ends.
     */
    private long closeStartTime;
    /**
     * Start of the garage pulse phase that runs before the close frames.
     */
    private long closePulseStartTime;
    /**
     * Start of the flashing complete phase; reset by the open, close and light animations when
     * they finish.
     */
    private long completeStartTime;
    /**
     * Set while a finished-action state is drawn, so the first default-state draw afterwards
     * refreshes the cell icon once.
     */
    private boolean needsIconRefresh;

    public BubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Builds the view around an existing CellData; the AttributeSet constructor above is the one
     * used by layout inflation.
     */
    public BubbleView(Context context, CellData cellData) {
        super(context, cellData);
    }

    /**
     * Flashes between the state's cell icon and the default cell icon until the action is judged
     * finished, then moves IN_ACTION_OPEN_OR_ON to DEFAULT_OPEN_OR_ON or IN_ACTION_CLOSE_OR_OFF to
     * DEFAULT_CLOSE_OR_OFF and draws the default icon. The device icon is drawn over the result in
     * both cases.
     */
    private void drawCompleteAnimation(Canvas canvas) {
        if (mCellData == null) {
            return;
        }

        long currentTime = System.currentTimeMillis();
        Bitmap defaultIcon = getDefaultCellIcon();
        // Lazily starts the timer on the first frame if no start time was given through
        // setCompleteAnimationStartTime.
        if (completeStartTime == 0) {
            completeStartTime = currentTime;
        }
        long completeAnimationTime = currentTime - completeStartTime;
        CellView.State nextState = mCellData.getCellViewState();

        boolean animationComplete;
        SubDevice dev = mCellData.getSubDeviceProxy();
        // For lights the elapsed time is measured from the device's own state change time,
        // overriding completeStartTime, and the finish test is the state itself rather than the
        // 2750 ms limit.
        if (dev != null && dev instanceof LightDevice) {
            // Both the device time and System.nanoTime are divided by 1,000,000 so the difference
            // is in milliseconds on the same clock.
            completeStartTime = dev.getStateChangeTime() / 1000000;
            currentTime = System.nanoTime() / 1000000;
            completeAnimationTime = currentTime - completeStartTime;
            if (nextState == State.DEFAULT_OPEN_OR_ON || nextState == State.DEFAULT_CLOSE_OR_OFF) {
                animationComplete = true;
            } else {
                animationComplete = false;
            }
        } else {
            // Other devices finish once COMPLETE_ANIMATION_TIME has elapsed while the state is
            // still one of the two finished-action states.
            if (nextState == State.IN_ACTION_OPEN_OR_ON || nextState == State.IN_ACTION_CLOSE_OR_OFF) {
                if (completeAnimationTime >= COMPLETE_ANIMATION_TIME) {
                    animationComplete = true;
                } else {
                    animationComplete = false;
                }
            } else {
                animationComplete = false;
            }
        }

        if (!animationComplete) {
            // Shows nothing for the first 500 ms, then a 750 ms cycle whose first 300 ms show
            // mIcon: at 1300 ms (1300 - 500) % 750 = 50 shows mIcon, at 1100 ms the remainder 600
            // shows the default icon.
            if (completeAnimationTime >= 500 && (completeAnimationTime - 500) % 750 < 300) {
                canvas.drawBitmap(mCellData.mIcon, null, iconBounds, null);
            } else {
                canvas.drawBitmap(defaultIcon, null, iconBounds, null);
            }
        } else {
            // Only the two finished-action states are mapped; for a light already in a default
            // state the state is left as is and the icon is just refreshed.
            if (nextState == State.IN_ACTION_OPEN_OR_ON) {
                mCellData.setCellViewState(State.DEFAULT_OPEN_OR_ON);
            } else if (nextState == State.IN_ACTION_CLOSE_OR_OFF) {
                mCellData.setCellViewState(State.DEFAULT_CLOSE_OR_OFF);
            }
            Log.d(TAG, "animateComplete: next state: " + mCellData.getCellViewState());
            // Refreshes mIcon for the new state before drawing, so the next onDraw takes the
            // default branch with current icons.
            updateCellIcon();
            canvas.drawBitmap(defaultIcon, null, iconBounds, null);
            // Opens the banner once when both application flags allow it, clearing IS_BANNER_SHOWN
            // so later completions skip it.
            if (GtoApplication.IS_BANNER_SHOWN && GtoApplication.APP_STATUS_PREF == 2) {
                GtoApplication.openBanner();
                GtoApplication.IS_BANNER_SHOWN = false;
            }
        }


        canvas.drawBitmap(mCellData.mDeviceIcon, null, deviceIconBounds, mPaint);
    }

    /**
     * Garage-only pre-close phase: the device icon blinks by fading alpha out and in, and once
     * mTimeClosePulse has elapsed it hands over to drawCloseAnimation, whose start time was offset
     * by the pulse length.
     */
    private void drawClosePulseAnimation(boolean isLarge, Canvas canvas) {
        long currentTime = System.currentTimeMillis();
        long animationTime = currentTime - closePulseStartTime;
        // Because startInActionOpenOrClose set closeStartTime to now plus mTimeClosePulse for
        // garages, the close animation's elapsed time starts near zero at this handover.
        if (animationTime > mCellData.mTimeClosePulse) {
            drawCloseAnimation(isLarge, canvas);
        } else {
            mCellData.mAnimationClosePulseStartTime = closePulseStartTime;
            // Icon index 9 is the first frame of the set used when isLarge is false... and 4 when
            // it is true, matching the first frame drawCloseAnimation uses.
            int type = 9;
            if (isLarge) {
                type = 4;
            }

            Bitmap bitmap = ImageAssets.getInstance().getDeviceIcon(mCellData.mDeviceType, type);

            // Splits the pulse into four equal slices; with mTimeClosePulse 2000 each slice is 500
            // ms, giving fade-out, fade-in, fade-out, fade-in.
            long interval = mCellData.mTimeClosePulse / 4;
            boolean fadeOut = true;
            // Even slices fade out and odd slices fade in.
            if ((animationTime / interval) % 2 == 0) {
                fadeOut = true;
            } else {
                fadeOut = false;
            }
            int alpha = 255;
            int mod = (int) (animationTime % interval);
            // Alpha grows with the position inside the slice: at 700 ms, slice 1 (fade in) with
            // remainder 200 gives 255 * 200 / 500 = 102; at 300 ms, slice 0 (fade out) gives 255 -
            // 153 = 102.
            alpha = 255 * mod / (int) interval;
            if (fadeOut) {
                alpha = 255 - alpha;
            }
            mIconPaint.setAlpha(alpha);

            // mIconPaint keeps this alpha after the draw; other device icon draws use mPaint or no
            // paint.
            if (canvas != null && bitmap != null && deviceIconBounds != null) {
                try {
                    canvas.drawBitmap(bitmap, null, deviceIconBounds, mIconPaint);
                }
                catch (NullPointerException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Animates a light over mTimeLight ms, either stepping through fixed frames (launch pad) or
     * through dim-level icons between the previous and target dim percent, then moves to the
     * matching IN_ACTION_* finished state and notifies the listener.
     */
    private void drawLightAnimation(boolean isLarge, boolean isOpening, Canvas canvas, int dimPercent) {
        mCellData.mAnimationStartTime = animationStartTime;
        long currentTime = System.currentTimeMillis();
        long animationTime = currentTime - animationStartTime;

        if (animationTime < mCellData.mTimeLight) {
            // Launch-pad cells step through four frames, opening upward and closing downward.
            if (mCellData.mIsLaunchPad) {
                int type = 4;
                // With mTimeLight 1000 and 600 ms elapsed, 2400 / 1000 + 1 = 3; opening with
                // isLarge false gives 8, closing gives 4 - 3 = 1 when isLarge is true or 9 - 3 = 6
                // when false.
                type = (int) animationTime * 4 / mCellData.mTimeLight + 1; // Careful with integer division
                if (isOpening) {
                    if (!isLarge) {
                        type += 5;
                    }
                } else {
                    if (isLarge) {
                        type = 4 - type;
                    }
                    else {
                        type = 9 - type;
                    }
                }
                canvas.drawBitmap(ImageAssets.getInstance().getDeviceIcon(mCellData.mDeviceType, type), null, deviceIconBounds, mPaint);
            }
            else {
                // Maps a 0-100 dim percent linearly onto icon levels 0-4 by multiplying by 4 and
                // dividing by 100, interpolating from the previous percent to the target over the
                // animation.
                int prevDimTo = mCellData.mPreviousDimPercent;
                int targetDimPercent = dimPercent;
                // From 20 to 80 percent at 500 of 1000 ms: (80 + 60 * 4 * 500 / 1000) / 100 = 200
                // / 100 = 2; opening adds 1 to give 3, and isLarge false adds 5 to give 8.
                targetDimPercent = (prevDimTo * 4 + (targetDimPercent - prevDimTo) * 4 * (int) animationTime / mCellData.mTimeLight) / 100;
                if (isOpening) {
                    targetDimPercent++;
                }
                // Caps the level at the highest icon, which the opening increment could otherwise
                // pass.
                if (targetDimPercent > 4) {
                    targetDimPercent = 4;
                }
                if (!isLarge) {
                    targetDimPercent +=5;
                }
                canvas.drawBitmap(ImageAssets.getInstance().getDeviceIcon(mCellData.mDeviceType, targetDimPercent), null, deviceIconBounds, mPaint);
            }

        } else {
            // Starting the complete timer here makes the flashing phase count from the end of this
            // animation.
            currentTime = System.currentTimeMillis();
            completeStartTime = currentTime;
            mCellData.mAnimationCompleteStartTime = currentTime;
            if (isOpening) {
                mCellData.setCellViewState(CellView.State.IN_ACTION_OPEN_OR_ON);
            } else {
                mCellData.setCellViewState(CellView.State.IN_ACTION_CLOSE_OR_OFF);
            }
            updateCellIcon();
            // Refreshes the device icon so the finished state is drawn with the new bitmap on this
            // frame.
            ImageAssets.getInstance().updateDeviceIcon(mCellData);
            canvas.drawBitmap(mCellData.mDeviceIcon, null, deviceIconBounds, mPaint);
            if (mCellViewListener != null) {
                mCellViewListener.onAnimationEnded(mCellData);
            }
        }
    }

    /**
     * Returns the icon updateCellIcon just stored; mIcon is unchanged when mSize is null.
     */
    private Bitmap getCellIcon() {
        updateCellIcon();
        return mCellData.mIcon;
    }

    /**
     * Picks the offline icon for lights and outlet-type devices; any other type gets null.
     */
    private Bitmap getConnectedDeviceDisabledIcon() {
        // There are two icons for connected devices, small and large. You
        // didn't think it was that easy, did you?
        int iconIndex = -1;
        // Below, "true" means they aren't large cell positions.
        boolean smallIcon = (mCellData.mSize != DrawingSize.FOUR && mCellData.mSize != DrawingSize.FIVE_OR_MORE);
        switch (mCellData.mDeviceType) {
            case LIGHT:
                // If they are small, set to 0, if large set to 2
                iconIndex = smallIcon ? 0 : 2;
                break;
            case OUTLET:
            case AUX_SWING:
            case AUX_DUAL_SWING:
                iconIndex = smallIcon ? 1 : 3;
                break;
            default:
                break;
        }
        if (iconIndex >= 0) {
            return ImageAssets.getInstance().getConnectedDeviceDisabledIcon(iconIndex);
        } else {
            return null;
        }
    }

    /**
     * Returns the on or off default cell icon for the current size: ZERO and ONE use index 0,
     * TWO_OR_THREE 1, FOUR 2, and anything else 3.
     */
    private Bitmap getDefaultCellIcon() {

        // A null size falls through to the largest set, index 3, as the default case does.
        if (mCellData.mSize != null) {
            switch (mCellData.mSize) {
                case ZERO:
                case ONE:
                    if (mCellData.isOpenOrOn()) {
                        return ImageAssets.getInstance().getDefaultCellIconOn(0);
                    }
                    else {
                        return ImageAssets.getInstance().getDefaultCellIcon(0);
                    }
                case TWO_OR_THREE:
                    if (mCellData.isOpenOrOn()) {
                        return ImageAssets.getInstance().getDefaultCellIconOn(1);
                    } else {
                        return ImageAssets.getInstance().getDefaultCellIcon(1);
                    }
                case FOUR:
                    if (mCellData.isOpenOrOn()) {
                        return ImageAssets.getInstance().getDefaultCellIconOn(2);
                    }
                    else {
                        return ImageAssets.getInstance().getDefaultCellIcon(2);
                    }

                default:
                    if (mCellData.isOpenOrOn()) {
                        return ImageAssets.getInstance().getDefaultCellIconOn(3);
                    }
                    else {
                        return ImageAssets.getInstance().getDefaultCellIcon(3);
                    }

            }
        }
        if (mCellData.isOpenOrOn()) {
            return ImageAssets.getInstance().getDefaultCellIconOn(3);
        } else {
            return ImageAssets.getInstance().getDefaultCellIcon(3);
        }

    }

    /**
     * Picks the offline icon for the main device types; small sizes use indexes 0-3 and large ones
     * 4-7, and other types get null.
     */
    private Bitmap getDeviceDisabledIcon() {
        // There are two icons for main devices, small and large.
        int iconIndex = -1;
        // Below, "true" means they aren't large cell positions.
        boolean smallIcon = (mCellData.mSize != DrawingSize.FOUR && mCellData.mSize != DrawingSize.FIVE_OR_MORE);
        switch (mCellData.mDeviceType) {
            case GATE:
                iconIndex = smallIcon ? 1 : 5;
                break;
            case GARAGE:
                iconIndex = smallIcon ? 0 : 4;
                break;
            case SWING_GATE:
                iconIndex = smallIcon ? 2 : 6;
                break;
            case DUAL_SWING_GATE:
                iconIndex = smallIcon ? 3 : 7;
                break;
            default:
                break;
        }
        if (iconIndex >= 0) {
            return ImageAssets.getInstance().getDeviceDisabledIcon(iconIndex);
        } else {
            return null;
        }
    }

    /**
     * mSize must be non-null here, since a switch on a null enum throws NullPointerException.
     * Small sizes show no device icon for the no-device and empty-group states; otherwise the icon
     * is refreshed into mCellData and returned.
     */
    private Bitmap getDeviceIcon() {
        switch (mCellData.mSize) {
            case ZERO:
            case ONE:
            case TWO_OR_THREE:
                CellView.State viewState = mCellData.getCellViewState();
                if ((viewState == CellView.State.NO_DEVICE_CONNECTED) || (viewState == CellView.State.EMPTY_NEW_GROUP) || (viewState == CellView.State.ENTER_EMPTY_NEW_GROUP)) {
                    return null;
                } else {
                    ImageAssets.getInstance().updateDeviceIcon(mCellData);
                    return mCellData.mDeviceIcon;
                }
            default:
                ImageAssets.getInstance().updateDeviceIcon(mCellData);
                return mCellData.mDeviceIcon;
        }
    }

    /**
     * Outlet and auxiliary swing types share the outlet's frame animation and icon geometry.
     */
    private boolean isOutletType(DeviceType deviceType) {
        if ((deviceType == DeviceType.OUTLET) || (deviceType == DeviceType.AUX_SWING) || (deviceType == DeviceType.AUX_DUAL_SWING)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Steps the device icon through four closing frames over mTimeClose ms; when time runs out it
     * starts the complete timer and, for launch-pad cells only, sets IN_ACTION_CLOSE_OR_OFF and
     * notifies the listener.
     */
    private void drawCloseAnimation(boolean isLarge, Canvas canvas) {

        mCellData.mAnimationStartTime = closeStartTime;

        long currentTime = System.currentTimeMillis();
        long animationTime = currentTime - closeStartTime;
        if (animationTime < mCellData.mTimeClose) {
            int type = 9;
            if (isLarge) {
                type = 4;
            }
            // toAdd stays 0-3 while animationTime is below mTimeClose; with mTimeClose 2000 and
            // 1100 ms elapsed it is 4400 / 2000 = 2, giving frame 7, or 2 when isLarge is true.
            int toAdd = (int) animationTime * 4 / mCellData.mTimeClose;

            type -= toAdd;

            canvas.drawBitmap(ImageAssets.getInstance().getDeviceIcon(mCellData.mDeviceType, type), null, deviceIconBounds, null);
        } else {
            currentTime = System.currentTimeMillis();
            completeStartTime = currentTime;
            mCellData.mAnimationCompleteStartTime = currentTime;
            // Non-launch-pad cells only draw the current device icon and keep their state here.
            if (!mCellData.mIsLaunchPad) {
                drawDeviceIcon(canvas);
            } else {
                mCellData.setCellViewState(CellView.State.IN_ACTION_CLOSE_OR_OFF);
                Log.d(TAG, "animateMainDeviceClose: next state: " + mCellData.getCellViewState());
                updateCellIcon();
                ImageAssets.getInstance().updateDeviceIcon(mCellData);
                // Logs a missing device icon instead of failing the draw.
                try {
                    canvas.drawBitmap(mCellData.mDeviceIcon, null, deviceIconBounds, mPaint);
                }
                catch (NullPointerException e) {
                    Log.e(TAG, e.getMessage(), e);
                }

                if (mCellViewListener != null) {
                    mCellViewListener.onAnimationEnded(mCellData);
                }

            }
        }
    }

    /**
     * Mirror of drawCloseAnimation for opening: frames rise from 0 (isLarge true) or 5 (false) by
     * 0-3 over mTimeOpen ms, then launch-pad cells move to IN_ACTION_OPEN_OR_ON and notify the
     * listener.
     */
    private void drawOpenAnimation(boolean isLarge, Canvas canvas) {
        mCellData.mAnimationStartTime = openStartTime;

        long currentTime = System.currentTimeMillis();
        long animationTime = currentTime - openStartTime;
        if (animationTime < mCellData.mTimeOpen) {
            int type;
            if (isLarge) {
                type = 0;
            } else {
                type = 5;
            }
            // With mTimeOpen 2000 and 1500 ms elapsed, 6000 / 2000 = 3, so frame 3 or 8 is drawn.
            int toAdd = (int) animationTime * 4 / mCellData.mTimeOpen;
            type += toAdd;

            canvas.drawBitmap(ImageAssets.getInstance().getDeviceIcon(mCellData.mDeviceType, type), null, deviceIconBounds, null);
        } else {
            currentTime = System.currentTimeMillis();
            completeStartTime = currentTime;
            mCellData.mAnimationCompleteStartTime = currentTime;
            if (!mCellData.mIsLaunchPad) {
                drawDeviceIcon(canvas);
            } else {
                mCellData.setCellViewState(CellView.State.IN_ACTION_OPEN_OR_ON);
                Log.d(TAG, "animateMainDeviceOpen: next state: " + mCellData.getCellViewState());
                updateCellIcon();
                ImageAssets.getInstance().updateDeviceIcon(mCellData);
                canvas.drawBitmap(mCellData.mDeviceIcon, null, deviceIconBounds, mPaint);
                if (mCellViewListener != null) {
                    mCellViewListener.onAnimationEnded(mCellData);
                }
            }

        }
    }

    /**
     * Inner function that handles animation of frames
     */
    private void drawFrameAnimation(boolean isLarge, boolean isOpening, Canvas canvas) {
        // Outlet-style devices animate by frame count, not time: two frames per direction,
        // switching after 10 frames, with the state change after 51 frames.
        int type = 0;
        Bitmap bitmap;
        if (isOpening) {
            // Frames 0-9 give 0 and later frames give 1; isLarge false shifts to 2 or 3.
            type = frameCounter / 10 > 1 ? 1 : (int) frameCounter / 10;
            if (!isLarge) {
                type += 2;
            }
            bitmap = ImageAssets.getInstance().getDeviceIcon(mCellData.mDeviceType, type);
        } else {
            // Closing runs the same frames in reverse: 1 then 0, or 3 then 2 when isLarge is
            // false.
            type = frameCounter / 10 > 1 ? 1 : (int) frameCounter / 10;
            if (isLarge) {
                type = 1 - type;
            } else {
                type = 3 - type;
            }
            bitmap = (ImageAssets.getInstance().getDeviceIcon(mCellData.mDeviceType, type));
        }
        try {
            canvas.drawBitmap(bitmap, null, deviceIconBounds, null);
        }
        catch (NullPointerException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        frameCounter++;
        // Stores the frame count in the complete-start field, so it holds a count here rather than
        // a time.
        mCellData.mAnimationCompleteStartTime = frameCounter;
        int max = 50;

        // The counter is reset to 0 so the next opening or closing starts from the first frame.
        if (frameCounter > max) {

            frameCounter = 0;
            if (isOpening) {
                mCellData.setCellViewState(CellView.State.IN_ACTION_OPEN_OR_ON);
            } else {
                mCellData.setCellViewState(CellView.State.IN_ACTION_CLOSE_OR_OFF);
            }
            updateCellIcon();
            ImageAssets.getInstance().updateDeviceIcon(mCellData);
            try {
                canvas.drawBitmap(mCellData.mDeviceIcon, null, deviceIconBounds, mPaint);
            }
            catch (NullPointerException e) {
                Log.e(TAG, e.getMessage(), e);
            }

            if (mCellViewListener != null) {
                mCellViewListener.onAnimationEnded(mCellData);
            }
        }
    }

    /**
     * Refreshes mCellData.mDeviceIcon from ImageAssets before drawing it.
     */
    private void drawDeviceIcon(Canvas canvas) {

        ImageAssets.getInstance().updateDeviceIcon(mCellData);
        canvas.drawBitmap(mCellData.mDeviceIcon, null, deviceIconBounds, mPaint);
    }


    /**
     * Draws the vacation-mode indicator (icon 0), the abnormal-operation or UL-lockout indicator
     * (icon 1), or both side by side. Any exception, such as indicatorBounds never having been
     * set, is logged and the indicators are skipped.
     */
    private void drawIndicators(Canvas canvas) {

        try {
            if (mCellData.isVacationMode() && (mCellData.isAbnormalOperation() || mCellData.isUlLockout())) {
                // Works on a copy so the shared indicatorBounds rectangle is not moved.
                Rect indicatorLeft = new Rect(indicatorBounds.left,
                indicatorBounds.top,
                indicatorBounds.right,
                indicatorBounds.bottom);
                // With size 16 and gap 5 the vacation icon sits 21 px right of the normal spot and
                // the second icon 21 px left.
                indicatorLeft.offset(indicatorSize + indicatorGap, 0);
                canvas.drawBitmap(ImageAssets.getInstance().getCellIndicatorIcon(0), null, indicatorLeft, null);
                // Moves back past the start by one step, hence the factor 2.
                indicatorLeft.offset(-2 *(indicatorSize + indicatorGap), 0);
                canvas.drawBitmap(ImageAssets.getInstance().getCellIndicatorIcon(1), null, indicatorLeft, null);
            }
            else if (mCellData.isVacationMode()) {
                canvas.drawBitmap(ImageAssets.getInstance().getCellIndicatorIcon(0), null, indicatorBounds, null);
            }
            else if (mCellData.isAbnormalOperation() || mCellData.isUlLockout()) {
                canvas.drawBitmap(ImageAssets.getInstance().getCellIndicatorIcon(1), null, indicatorBounds, null);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }


    /**
     * Recomputes all geometry from mBounds; it runs on every draw but returns early while the
     * centre and radius are unchanged. Text paint size and colour are set here too, so they only
     * change with the geometry.
     */
    private void updateBounds() {

        // Floats are compared with a tolerance rather than ==, and the radius is compared after
        // the same int truncation used below.
        if (Math.abs(centerX - mBounds.centerX()) < 0.00001f &&
                Math.abs(centerY - mBounds.centerY()) < 0.00001f &&
                radius == (int) mBounds.height() / 2) {
            return;
        }

        centerX = mBounds.centerX();
        centerY = mBounds.centerY();
        radius = (int) mBounds.height() / 2;

        // For a 200 px tall view the radius is 100 and the cell icon fills (0, 0, 200, 200).
        iconBounds = new Rect(0, 0, radius * 2, radius * 2);
        if ((mCellData.mDeviceType == DeviceType.GATE) || (mCellData.mDeviceType == DeviceType.SWING_GATE) || (mCellData.mDeviceType == DeviceType.DUAL_SWING_GATE)) {
            // Each device type has its own box as fractions of radius; at radius 100 a gate gets
            // (50, 76, 150, 126) and a light (60, 46, 140, 148) after int truncation.
            deviceIconBounds = new Rect((int) (radius * .5), (int) (radius * .76), (int) (radius * 1.5), (int) (radius * 1.26));
        } else if (mCellData.mDeviceType == DeviceType.LIGHT) {

            deviceIconBounds = new Rect((int) (radius * .605), (int) (radius * .46), (int) (radius * 1.405), (int) (radius * 1.48));
        } else if (isOutletType(mCellData.mDeviceType)) {
            deviceIconBounds = new Rect((int) (radius * .8316), (int) (radius * .66), (int) (radius * 1.1684), (int) (radius * 1.28));
        } else {
            deviceIconBounds = new Rect((int) (radius * .4925), (int) (radius * .56), (int) (radius * 1.5084), (int) (radius * 1.28));
        }

        // At centreY 100 and radius 100 these give 72 and 47, so the default text size is their 25
        // px difference.
        textYUpper = (float) (centerY - (radius * .28));
        textYLower = (float) (centerY - (radius * .53));
        // mTextSize -1 means "derive from geometry"; any other value is used as is.
        mTextPaint.setTextSize(mCellData.mTextSize == -1 ? textYUpper - textYLower : mCellData.mTextSize);
        mTextPaint.setColor(mCellData.mTextColor);

        // Indicator bounds
        indicatorGap = (indicatorSize = deviceIconBounds.width() / 6) / 3;
        // indicatorSize and indicatorGap are set on the line above, a sixth and a third of that: a
        // 100 px wide device icon gives 16 and 5. They must be set before updateIndicatorBounds
        // uses them.
        updateIndicatorBounds();
    }

    /**
     * Builds both candidate boxes, each 2 * indicatorSize wide and centred on the device icon,
     * then selects one of them.
     */
    private void updateIndicatorBounds() {
        // Top box ends at textYLower and extends 2 * indicatorSize above it; for the gate example
        // it is (84, 15, 116, 47).
        topIndicatorBounds = new Rect((int) (deviceIconBounds.centerX() - indicatorSize),
                (int) textYLower - (2 * indicatorSize),
                (int) (deviceIconBounds.centerX() + indicatorSize),
                (int) (textYLower));
        // Bottom box starts one gap below the device icon; for the gate example it is (84, 131,
        // 116, 163).
        bottomIndicatorBounds = new Rect((int) (deviceIconBounds.centerX() - indicatorSize),
                (int) (deviceIconBounds.bottom + indicatorGap),
                (int) (deviceIconBounds.centerX() + indicatorSize),
                (int) (deviceIconBounds.bottom + 2 * indicatorSize + indicatorGap));

        // 1 = top, 2 = bottom
        switch (mCellData.mIndicatorIconAlign) {
            // Alignments other than 1 and 2 leave indicatorBounds as it was, which is null if
            // never set.
            case 2:
                indicatorBounds = bottomIndicatorBounds;
                break;

            case 1:
                indicatorBounds = topIndicatorBounds;
                break;
        }
    }

    @Override
    public void initCellAndDeviceIcons() {
        // getCellIcon already stores the icon in mCellData, so this assignment sets the same
        // value.
        mCellData.mIcon = getCellIcon();
        mCellData.mDeviceIcon = getDeviceIcon();
        CellView.State status = mCellData.getCellViewState();

        // States without a device keep only these icons; updateVisualState would otherwise also
        // take hit, offline and hover into account.
        if (status != CellView.State.NO_DEVICE_CONNECTED &&
                status != CellView.State.EMPTY_NEW_GROUP &&
                status != CellView.State.ENTER_EMPTY_NEW_GROUP) {
            updateVisualState();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // All three must be set before anything is drawn, except that states that draw only the
        // cell icon and label need no device icon.
        if (mCellData == null) {
            // Each early return skips the whole frame, indicators included.
            Log.w(TAG, "mCellData is null!");
            return;
        }
        else if (mCellData.mIcon == null) {
            Log.w(TAG, "mIcon is null!");
            return;
        }
        else if (mCellData.mDeviceIcon == null
                && mCellData.getCellViewState() != CellView.State.NO_DEVICE_CONNECTED
                && mCellData.getCellViewState() != CellView.State.EMPTY_NEW_GROUP
                && mCellData.getCellViewState() != CellView.State.ENTER_EMPTY_NEW_GROUP) {
            Log.w(TAG, "mDeviceIcon is null!");
            return;
        }

        // Must come before the switch, since the draws below use the bounds, centre and text paint
        // it sets.
        updateBounds();

        CellView.State status = mCellData.getCellViewState();

        switch (status) {
            // Rotates only the cell icon by 10 degrees per frame about the centre; save and
            // restore keep the device icon upright.
            case IN_ACTION:
                mRotateDegree = (mRotateDegree + 10) % 360;
                canvas.save();
                canvas.rotate(mRotateDegree, centerX, centerY);
                canvas.drawBitmap(mCellData.mIcon, null, iconBounds, null);
                canvas.restore();

                canvas.drawBitmap(mCellData.mDeviceIcon, null, deviceIconBounds, mPaint);
                // Requests another frame so the spin continues while the state lasts.
                this.postInvalidate();
                break;
            case IN_ACTION_OPENING_OR_TURNING_ON:
            case IN_ACTION_CLOSING_OR_TURNING_OFF:
                    // Only the cell that issued the command spins; other cells showing the same
                    // action draw a still icon.
                    if (mCellData.mIsCommandInitiator) {
                        mRotateDegree = (mRotateDegree + 10) % 360;
                        canvas.save();
                        canvas.rotate(mRotateDegree, centerX, centerY);
                        canvas.drawBitmap(mCellData.mIcon, null, iconBounds, null);
                        canvas.restore();
                    } else {
                        canvas.drawBitmap(mCellData.mIcon, null, iconBounds, null);
                    }

                    // isLarge is false for FOUR and FIVE_OR_MORE and true for every other size,
                    // including null; the animations take it as given.
                    boolean isLarge = (mCellData.mSize == DrawingSize.FOUR || mCellData.mSize == DrawingSize.FIVE_OR_MORE) ? false: true;

                    // Outlet types animate by frame count, lights by dim level, garages closing
                    // run the pulse first, and everything else uses the plain open or close
                    // frames.
                    if (status == CellView.State.IN_ACTION_OPENING_OR_TURNING_ON) {
                        if (isOutletType(mCellData.mDeviceType)) {
                            drawFrameAnimation(isLarge, true, canvas);
                        } else if (mCellData.mDeviceType == DeviceType.LIGHT) {
                            drawLightAnimation(isLarge, true, canvas, mCellData.mSlideToDimPercent);
                        } else {
                            drawOpenAnimation(isLarge, canvas);
                        }
                    } else {
                        if (isOutletType(mCellData.mDeviceType)) {
                            drawFrameAnimation(isLarge, false, canvas);
                        } else if (mCellData.mDeviceType == DeviceType.LIGHT) {
                            drawLightAnimation(isLarge, false, canvas, mCellData.mSlideToDimPercent);
                        } else if (mCellData.mDeviceType == DeviceType.GARAGE) {
                            drawClosePulseAnimation(isLarge, canvas);
                        } else {
                            drawCloseAnimation(isLarge, canvas);
                        }
                    }
                    this.postInvalidate();
                break;
                case IN_ACTION_OPEN_OR_ON:
                case IN_ACTION_CLOSE_OR_OFF:
                    // Marks that the next default-state draw must refresh the icon once this phase
                    // ends.
                    needsIconRefresh = true;
                    drawCompleteAnimation(canvas);
                    this.postInvalidate();
                    break;
            // The no-device label is drawn one line below centre, the empty-group label one line
            // above.
            case NO_DEVICE_CONNECTED:
                canvas.drawBitmap(mCellData.mIcon, null, iconBounds, null);
                canvas.drawText(mCellData.label, centerX, centerY
                        + mTextPaint.getFontSpacing(), mTextPaint);
                break;
            case EMPTY_NEW_GROUP:
            case ENTER_EMPTY_NEW_GROUP:
                canvas.drawBitmap(mCellData.mIcon, null, iconBounds, null);
                canvas.drawText(mCellData.label, centerX, centerY
                        - mTextPaint.getFontSpacing(), mTextPaint);
                break;
            default:
                // Clears the flag before refreshing; updateCellIcon itself calls postInvalidate,
                // so one more frame is drawn with the new icon.
                if (needsIconRefresh) {
                    needsIconRefresh = false;
                    updateCellIcon();
                }
                try {
                    canvas.drawBitmap(mCellData.mIcon, null, iconBounds, null);
                    canvas.drawBitmap(mCellData.mDeviceIcon, null, deviceIconBounds, mPaint);
                }
                catch (Exception e) {
                    Log.e(TAG, "Exception on drawBitmap()");
                }
                break;
        }
        // Indicators are drawn last so they sit above every state's icons.
        drawIndicators(canvas);
    }

    @Override
    protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
        super.onSizeChanged(xNew, yNew, xOld, yOld);
        // updateBounds compares against the centre and height of this rectangle, so the next
        // onDraw rebuilds all geometry.
        mBounds = new RectF(0, 0, xNew, yNew);
    }

    @Override
    public void setAnimationClosePulseStartTime(long startTime) {
        this.closePulseStartTime = startTime;
    }

    /**
     * One start time drives the open, close and light animations alike; the garage pulse uses its
     * own setter.
     */
    @Override
    public void setAnimationStartTime(long startTime) {
        this.openStartTime = startTime;
        this.closeStartTime = startTime;
        this.animationStartTime = startTime;
    }

    @Override
    public void setCompleteAnimationStartTime(long startTime) {
        // Lets a caller resume the flashing phase at a given point; for lights
        // drawCompleteAnimation ignores it and uses the device's time.
        this.completeStartTime = startTime;
    }

    @Override
    public void startInAction() {
        // Only the cell icon changes when the spinning state starts; onDraw drives the rotation
        // itself.
        updateCellIcon();
    }

    /**
     * Starts all animation clocks from the current time and resets the frame counter, so the next
     * opening or closing starts from its first frame.
     */
    @Override
    public void startInActionOpenOrClose() {
        openStartTime = System.currentTimeMillis();
        if (mCellData.mDeviceType == DeviceType.GARAGE) {
            // Garage close frames are delayed by the pulse length, so drawCloseAnimation begins
            // where drawClosePulseAnimation stops.
            closeStartTime = System.currentTimeMillis() + mCellData.mTimeClosePulse;

        } else {
            closeStartTime = System.currentTimeMillis();
        }

        closePulseStartTime = System.currentTimeMillis();
        animationStartTime = System.currentTimeMillis();
        frameCounter = 0;

    }

    /**
     * Chooses mIcon by size bucket (index 0 for ZERO and ONE, 1 for TWO_OR_THREE, 2 for FOUR, 3
     * otherwise) with the same priority in every bucket: hit, hovering, not operable, in progress,
     * finished action, offline, empty group, entering empty group, then the default on or off
     * icon.
     */
    @Override
    public void updateCellIcon() {
        CellView.State status = mCellData.getCellViewState();

        // With no size nothing is chosen and no redraw is requested.
        if (mCellData.mSize == null) {
            return;
        }

        switch (mCellData.mSize) {
            case ZERO:
            case ONE:
                if (mCellData.isCellHit()) {
                    mCellData.mIcon = ImageAssets.getInstance().getHitCellIcon(0);
                    break;
                }
                else if (isHovering()) {
                    // Hovering uses new-group icon 2 in every size, the same image as
                    // ENTER_EMPTY_NEW_GROUP.
                    mCellData.mIcon = ImageAssets.getInstance().getNewGroupCellIcon(2);
                    break;
                }
                else if (!mCellData.getOperableByUser()) {
                    mCellData.mIcon = ImageAssets.getInstance().getNotOperableCellIcon(0);
                    break;
                }
                else if(status == CellView.State.IN_ACTION || status == CellView.State.IN_ACTION_OPENING_OR_TURNING_ON || status == CellView.State.IN_ACTION_CLOSING_OR_TURNING_OFF) {
                    // Cells that did not issue the command show the plain default icon during the
                    // action.
                    if (mCellData.mIsCommandInitiator) {
                        mCellData.mIcon = ImageAssets.getInstance().getInActionCellIcon(0);
                    }
                    else {
                        mCellData.mIcon = ImageAssets.getInstance().getDefaultCellIcon(0);
                    }
                     break;
                }
                else if(status == CellView.State.IN_ACTION_OPEN_OR_ON || status == CellView.State.IN_ACTION_CLOSE_OR_OFF) {
                        // Finished-action states take priority over offline, so a cell flashing
                        // its completion keeps this icon.
                        mCellData.mIcon = ImageAssets.getInstance().getCompleteCellIcon(0);
                        break;
                }
                else if (mCellData.isOffline()) {
                    mCellData.mIcon = ImageAssets.getInstance().getOfflineCellIcon(0);
                     break;
                }
                else if (status == CellView.State.EMPTY_NEW_GROUP) {
                    mCellData.mIcon = ImageAssets.getInstance().getNewGroupCellIcon(1);
                    break;
                }
                else if (status == CellView.State.ENTER_EMPTY_NEW_GROUP) {
                    mCellData.mIcon = ImageAssets.getInstance().getNewGroupCellIcon(2);
                    break;
                }
                else {
                    if (mCellData.isOpenOrOn()) {
                        mCellData.mIcon = ImageAssets.getInstance().getDefaultCellIconOn(0);
                    }
                    else {
                        mCellData.mIcon = ImageAssets.getInstance().getDefaultCellIcon(0);
                    }
                     break;
                }
            case TWO_OR_THREE:
                if (mCellData.isCellHit()) {
                    mCellData.mIcon = ImageAssets.getInstance().getHitCellIcon(1);
                    break;
                }
                else if (isHovering()) {
                    mCellData.mIcon = ImageAssets.getInstance().getNewGroupCellIcon(2);
                    break;
                }
                else if (!mCellData.getOperableByUser()) {
                    mCellData.mIcon = ImageAssets.getInstance().getNotOperableCellIcon(1);
                break;
                }
                else if(status == CellView.State.IN_ACTION || status == CellView.State.IN_ACTION_OPENING_OR_TURNING_ON || status == CellView.State.IN_ACTION_CLOSING_OR_TURNING_OFF) {
                    if (mCellData.mIsCommandInitiator) {
                        mCellData.mIcon = ImageAssets.getInstance().getInActionCellIcon(1);
                    }
                    else {
                        mCellData.mIcon = ImageAssets.getInstance().getDefaultCellIcon(1);
                    }
                break;
                }
                else if(status == CellView.State.IN_ACTION_OPEN_OR_ON || status == CellView.State.IN_ACTION_CLOSE_OR_OFF  ) {
                    mCellData.mIcon = ImageAssets.getInstance().getCompleteCellIcon(1);
                    break;
                } else if (mCellData.isOffline()) {
                    mCellData.mIcon = ImageAssets.getInstance().getOfflineCellIcon(1);
                    break;
                }
                else if (status == CellView.State.EMPTY_NEW_GROUP) {
                    mCellData.mIcon = ImageAssets.getInstance().getNewGroupCellIcon(1);
                break;
                }
                else if (status == CellView.State.ENTER_EMPTY_NEW_GROUP) {
                    mCellData.mIcon = ImageAssets.getInstance().getNewGroupCellIcon(2);
                    break;
                }
                else {
                    if (mCellData.isOpenOrOn()) {
                        mCellData.mIcon = ImageAssets.getInstance().getDefaultCellIconOn(1);
                    }
                    else {
                        mCellData.mIcon = ImageAssets.getInstance().getDefaultCellIcon(1);
                    }
                break;
                }

            case FOUR:
                if (mCellData.isCellHit()) {
                    mCellData.mIcon = ImageAssets.getInstance().getHitCellIcon(2);
                    break;
                }
                else if (isHovering()) {
                    mCellData.mIcon = ImageAssets.getInstance().getNewGroupCellIcon(2);
                    break;
                }
                else if (!mCellData.getOperableByUser()) {
                    mCellData.mIcon = ImageAssets.getInstance().getNotOperableCellIcon(2);
                    break;
                }
                else if(status == CellView.State.IN_ACTION || status == CellView.State.IN_ACTION_OPENING_OR_TURNING_ON || status == CellView.State.IN_ACTION_CLOSING_OR_TURNING_OFF) {
                    if (mCellData.mIsCommandInitiator) {
                        mCellData.mIcon = ImageAssets.getInstance().getInActionCellIcon(2);
                    }
                    else {
                        mCellData.mIcon = ImageAssets.getInstance().getDefaultCellIcon(2);
                    }
                    break;
                }
                else if(status == CellView.State.IN_ACTION_OPEN_OR_ON || status == CellView.State.IN_ACTION_CLOSE_OR_OFF) {
                    mCellData.mIcon = ImageAssets.getInstance().getCompleteCellIcon(2);
                    break;
                }
                else if (mCellData.isOffline()) {
                    mCellData.mIcon = ImageAssets.getInstance().getOfflineCellIcon(2);
                    break;
                }
                else if (status == CellView.State.EMPTY_NEW_GROUP) {
                    mCellData.mIcon = ImageAssets.getInstance().getNewGroupCellIcon(1);
                break;
                }
                else if (status == CellView.State.ENTER_EMPTY_NEW_GROUP) {
                    mCellData.mIcon = ImageAssets.getInstance().getNewGroupCellIcon(2);
                    break;
                }
                else {
                    if (mCellData.isOpenOrOn()) {
                        mCellData.mIcon = ImageAssets.getInstance().getDefaultCellIconOn(2);
                    }
                    else {
                        mCellData.mIcon = ImageAssets.getInstance().getDefaultCellIcon(2);
                    }
                    break;
                }

            default:
                if (mCellData.isCellHit()) {
                    mCellData.mIcon = ImageAssets.getInstance().getHitCellIcon(3);
                    break;
                }
                else if (isHovering()) {
                    mCellData.mIcon = ImageAssets.getInstance().getNewGroupCellIcon(2);
                    break;
                }
                else if (!mCellData.getOperableByUser()) {
                    mCellData.mIcon = ImageAssets.getInstance().getNotOperableCellIcon(3);
                    break;
                }
                else if(status == CellView.State.IN_ACTION || status == CellView.State.IN_ACTION_OPENING_OR_TURNING_ON || status == CellView.State.IN_ACTION_CLOSING_OR_TURNING_OFF) {
                    if (mCellData.mIsCommandInitiator) {
                        mCellData.mIcon = ImageAssets.getInstance().getInActionCellIcon(3);
                    }
                    else {
                        mCellData.mIcon = ImageAssets.getInstance().getDefaultCellIcon(3);
                    }
                    break;
                }
                else if(status == CellView.State.IN_ACTION_OPEN_OR_ON || status == CellView.State.IN_ACTION_CLOSE_OR_OFF) {
                    mCellData.mIcon = ImageAssets.getInstance().getCompleteCellIcon(3);
                    break;
                }
                else if (mCellData.isOffline()) {
                    mCellData.mIcon = ImageAssets.getInstance().getOfflineCellIcon(3);
                    break;
                }
                else if (status == CellView.State.EMPTY_NEW_GROUP) {
                    mCellData.mIcon = ImageAssets.getInstance().getNewGroupCellIcon(1);
                    break;
                }
                else if (status == CellView.State.ENTER_EMPTY_NEW_GROUP) {
                    mCellData.mIcon = ImageAssets.getInstance().getNewGroupCellIcon(2);
                    break;
                }
                else {
                    if (mCellData.isOpenOrOn()) {
                        mCellData.mIcon = ImageAssets.getInstance().getDefaultCellIconOn(3);
                    }
                    else {
                        mCellData.mIcon = ImageAssets.getInstance().getDefaultCellIcon(3);
                    }
                    break;
                }
        }
        // Requests a redraw so the new icon appears even when no animation is running.
        this.postInvalidate();
    }

    @Override
    public void updateDeviceIcon() {
        // A hit cell keeps its current device icon.
        if (!mCellData.isCellHit()) {
            if (mCellData.isOffline()) {
                // Offline main devices and connected devices get their disabled icons; an offline
                // device of neither kind keeps its current icon.
                if (DeviceManager.isMainDevice((mCellData.mDeviceType))) {
                    mCellData.mDeviceIcon = getDeviceDisabledIcon();
                } else if (DeviceManager.isConnectedDevice(mCellData.mDeviceType)) {
                    mCellData.mDeviceIcon = getConnectedDeviceDisabledIcon();
                }

            } else {
                // Online cells go through getDeviceIcon, which can set null for small no-device
                // and empty-group states.
                mCellData.mDeviceIcon = getDeviceIcon();
            }
        }
        this.postInvalidate();
    }

    @Override
    public void updateVisualState() {
        // Cell icon first, then device icon; the two use separate fields, so either order gives
        // the same icons.
        updateCellIcon();
        updateDeviceIcon();
    }
}
