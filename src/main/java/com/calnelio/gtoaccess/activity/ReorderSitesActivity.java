/*
 * Shows one card per site in a horizontal RecyclerView through ReorderSitesRecyclerAdapter, which
 * receives the list of site positions and the view, and scrolls to the position passed as
 * ARG_ITEM_POSITION. With two sites or fewer, CustomLayoutManager adds equal padding on both sides
 * so the cards sit in the middle of the screen. The back button only finishes the activity.
 */
package com.calnelio.gtoaccess.activity;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calnelio.gtoaccess.adapter.ReorderSitesRecyclerAdapter;
import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.gtoaccess.entrematic.R;

import java.util.ArrayList;
import java.util.List;

public class ReorderSitesActivity extends BaseLoggedInFragmentActivity
{
    public final static int                         REQUEST_CODE_REORDER_SITES = 5;
    public final static String                      DISPLAY_ITEM_POSITION = "display item position";
    public static final String                      ARG_ITEM_POSITION = "item position";
    /**
     * Position taken from the intent extra ARG_ITEM_POSITION, defaulting to 0; it is the item
     * scrolled to on open.
     */
    private             int                         itemPosition;
    private RecyclerView recyclerView;
    /**
     * Integer indexes 0 to numSites-1, built in onCreate and handed to the adapter.
     */
    private List                                    sitePositions = new ArrayList();
    private ReorderSitesRecyclerAdapter             reorderAdapter;

    /**
     * Horizontal, non-reversed layout manager that centres content narrower than its container by
     * overriding both paddings.
     */
    public class CustomLayoutManager extends LinearLayoutManager
    {
        private int containerWidth;
        private int contentWidth;

        public CustomLayoutManager(final Context context, final int containerWidth, final int contentWidth)
        {
            super(context, LinearLayoutManager.HORIZONTAL, false);
            this.containerWidth = containerWidth;
            this.contentWidth = contentWidth;
        }

        @Override
        public int getPaddingLeft() {
            // Half of the space left over. Example: container 1080 and content 600 give round(540
            // - 300) = 240 on each side. Content wider than the container gives a negative value,
            // clamped to 0.
            int padding = Math.round(containerWidth / 2f - contentWidth / 2f);
            if (padding <= 0) {
                padding = 0;
            }
            return padding;
        }

        @Override
        public int getPaddingRight() {
            // Same as the left padding, so the content is centred.
            return getPaddingLeft();
        }
    }

    /**
     * Adds indexes in order; three sites give [0, 1, 2].
     */
    private void addAllSitePositions()
    {
        SiteManager siteManager = SiteManager.getInstance();
        int numSites = siteManager.getNumSites();
        for (int index = 0; index < numSites; index++)
        {
            sitePositions.add(Integer.valueOf(index));
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // If the activity is already finishing after the base-class onCreate, the rest of the
        // setup is skipped.
        if (this.isFinishing())
            return;

        GtoApplication.GlobalActivity = this;
        if (GtoApplication.IS_BANNER_SHOWN && GtoApplication.APP_STATUS_PREF == 2)
        {
            GtoApplication.openBanner();
            GtoApplication.IS_BANNER_SHOWN = false;
        }

        Log.d("ReorderSitesActivity", "onCreate");
        setContentView(R.layout.activity_reorder_sites);

        itemPosition = getIntent().getIntExtra(ARG_ITEM_POSITION, 0);
        // A new instance starts with an empty list, so the positions are built here on creation.
        if (sitePositions.size() == 0)
            addAllSitePositions();

        final TextView titleTextView = (TextView)findViewById(R.id.lbl_title);
        titleTextView.setText(R.string.reorder_sites);

        recyclerView = (RecyclerView) this.findViewById(R.id.rv_reorder_sites);
        recyclerView.setHasFixedSize(true);
        // With two sites or fewer, use CustomLayoutManager so that the sites are centered
        LinearLayoutManager layoutManager;
        int numSites = sitePositions.size();
        if (numSites <= 2) {
            int displayWidth = getResources().getDisplayMetrics().widthPixels;
            // Width of one card plus its margin on both sides. Example: card 300 and margin 20
            // give 340, so two sites request 680 of content.
            int itemWidth = (int)getResources().getDimension(R.dimen.cardview_width) + 2*(int)getResources().getDimension(R.dimen.reorder_sites_margin);
            layoutManager = new CustomLayoutManager(this, displayWidth, numSites*itemWidth);
        } else {
            layoutManager =
                    new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        }
        recyclerView.setLayoutManager(layoutManager);
        reorderAdapter = new ReorderSitesRecyclerAdapter(this, sitePositions, recyclerView);
        recyclerView.setAdapter(reorderAdapter);
        // Move to the item at the requested position
        recyclerView.scrollToPosition(itemPosition);

        final View backButton = findViewById(R.id.btn_back);
        backButton.setOnClickListener(new android.view.View.OnClickListener()
        {
            @Override public void onClick(final View view)
            {
                Log.d("ReorderSitesActivity", "onClick: button back");
                ReorderSitesActivity.this.finish();
            }
        });
    }

    @Override public void onDestroy()
    {
        Log.d("ReorderSitesActivity", "onDestroy");
        super.onDestroy();
    }
}
