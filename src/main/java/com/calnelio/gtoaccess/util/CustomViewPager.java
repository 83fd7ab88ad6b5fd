/*
 * A ViewPager subclass that adds no behaviour; its only constructor is the one that layout
 * inflation calls.
 */
package com.calnelio.gtoaccess.util;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The site pager of fragment_site_view_container.
 */
public class CustomViewPager extends ViewPager
{
    public CustomViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
