package com.calnelio.gtoaccess.listener;

/**
 * Implemented by fragments that handle the back button themselves; true means it was handled.
 */
public interface OnBackPressedListener
{
    boolean onBackPressed();
}
