/*
 * Shows the sites in a RecyclerView and lets the user reorder them by long-pressing a row and
 * dragging it. An item touch listener records the latest touch point. A long click then starts a
 * platform drag whose local state is a DragInfo holding the item ID and shadow geometry. onDrag,
 * registered on the RecyclerView itself, finds the row under the pointer, waits for running item
 * animations to finish, and then moves the ID in siteIds and in SiteManager together. While a drag
 * is near an edge, the list auto-scrolls one step at a time, re-triggered from the scroll listener
 * while idle. When the drag ends, the dragged row is rebound once animations have settled at its
 * final position.
 */
package com.calnelio.gtoaccess.adapter;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.DragShadowBuilder;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calnelio.gtoaccess.manager.SiteManager;
import com.calnelio.gtoaccess.model.DragInfo;
import com.calnelio.gtoaccess.model.Site;
import com.calnelio.gtoaccess.util.FavoriteUtil;
import com.calnelio.gtoaccess.view.SiteViewGroup;
import com.gtoaccess.entrematic.R;

import java.util.List;

public class ReorderSitesRecyclerAdapter
        extends RecyclerView.Adapter<ReorderSitesRecyclerAdapter.SiteViewHolder>
        implements View.OnDragListener
{
    /**
     * Holds the views of one site row, found by ID. Starts a drag when the row is long-clicked.
     */
    class SiteViewHolder
            extends RecyclerView.ViewHolder
            implements View.OnLongClickListener
    {
        /**
         * Used to read the adapter's last recorded touch point when a drag starts, and to rebind
         * the row.
         */
        private final ReorderSitesRecyclerAdapter adapter;
        private final SiteViewGroup siteView;
        private final TextView nameLabel;
        private final ImageView favoriteImage;
        private final ImageView siteFavoriteImage;
        private final TextView siteNameLabel;

        public SiteViewHolder(View itemView, ReorderSitesRecyclerAdapter adapter)
        {
            super(itemView);
            this.adapter = adapter;

            siteView = itemView.findViewById(R.id.svg_site);
            siteNameLabel = itemView.findViewById(R.id.lbl_site_name);
            nameLabel = itemView.findViewById(R.id.lbl_name);
            siteFavoriteImage = itemView.findViewById(R.id.iv_site_favorite);
            favoriteImage = itemView.findViewById(R.id.iv_favorite);
        }

        public ImageView getFavoriteImage()
        { return favoriteImage; }

        public TextView getNameLabel()
        { return nameLabel; }

        public DragShadowBuilder createDragShadow(View view, Point touchPoint)
        { return new TouchDragShadowBuilder(view, touchPoint); }

        public ImageView getSiteFavoriteImage()
        { return siteFavoriteImage; }

        public TextView getSiteNameLabel()
        { return siteNameLabel; }

        public SiteViewGroup getSiteView()
        { return siteView; }

        /**
         * Turns the adapter's touch point, which is in RecyclerView coordinates, into an offset
         * inside this item by subtracting the item's position. For example, a touch at (120, 340)
         * on an item at (0, 300) gives the offset (120, 40), so the shadow is held where the
         * finger pressed.
         */
        public final void startDragAtTouch()
        {
            PointF touchPoint = adapter.getTouchPoint();

            int touchOffsetX = (int)(touchPoint.x - itemView.getX());
            int touchOffsetY = (int)(touchPoint.y - itemView.getY());
            DragShadowBuilder dragShadow =
                    createDragShadow(itemView, new Point(touchOffsetX, touchOffsetY));

            startDragWithShadow(dragShadow);
        }

        /**
         * Asks the shadow builder for its metrics here so the size and touch offset can be stored
         * in DragInfo. The DragInfo is passed as local state, and onDrag relies on it to recognise
         * this adapter's drags. No ClipData is passed and the flags are 0.
         */
        public final void startDragWithShadow(DragShadowBuilder dragShadow)
        {
            Point size = new Point();
            Point touchPoint = new Point();

            dragShadow.onProvideShadowMetrics(size, touchPoint);

            Log.d(TAG, "startDrag: getItemId = " + getItemId());

            itemView.startDrag(
                null, dragShadow,
                new DragInfo(getItemId(), size, touchPoint, adapter.getTouchPoint()),
                0
            );

            adapter.notifyItemChanged(getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v)
        {
            Log.d(TAG, "onLongClick");

            startDragAtTouch();

            // Returning true consumes the long click, so no other long-click handling runs.
            return true;
        }
    }

    private Activity activity;
    /**
     * Site IDs in display order: the index is the adapter position and the value is the stable
     * item ID. moveItem reorders this list in place.
     */
    private List siteIds;

    /**
     * Written on every intercepted touch event, in RecyclerView coordinates, so it holds the press
     * location by the time a long click fires.
     */
    private final PointF touchPoint = new PointF();
    /**
     * Mirrors the RecyclerView scroll state. autoScrollIfIdle does nothing unless this is idle, so
     * scroll callbacks add no step while a scroll is still in progress.
     */
    private int scrollState = RecyclerView.SCROLL_STATE_IDLE;

    private long dragItemId = RecyclerView.NO_ID;
    /**
     * The DragInfo of the drag in progress, set on each location event and cleared on drop or end.
     * While it is null, the scroll-driven auto-scroll loop stops.
     */
    private DragInfo dragInfo;

    /**
     * (MIN_VALUE, MIN_VALUE) is the marker for "no move pending". A real point means a move is
     * waiting for animations to finish. Auto-scrolling resets it, which drops the pending move
     * because the content has shifted under that point.
     */
    private final PointF lastDragPoint = new PointF(Float.MIN_VALUE, Float.MIN_VALUE);
    private static final String TAG = "ReorderSitesRecyclrAdpr";

    /**
     * One dp in pixels, truncated to int. For example, a density of 2.75 gives 2 px per
     * auto-scroll step.
     */
    private final int scrollStep =
            (int)Resources.getSystem().getDisplayMetrics().density;

    public ReorderSitesRecyclerAdapter(
        Activity activity, List<Integer> siteIds, final RecyclerView recyclerView
    )
    {
        // Stable IDs let findViewHolderForItemId locate the dragged row by its site ID after
        // positions change.
        setHasStableIds(true);

        this.activity = activity;
        this.siteIds = siteIds;

        // Drag events go to the RecyclerView, so the event coordinates in onDrag are relative to
        // it.
        recyclerView.setOnDragListener(this);

        // Remember the last touch point so a drag can start from it
        recyclerView.addOnItemTouchListener(
            new RecyclerView.OnItemTouchListener()
            {
                @Override
                public boolean onInterceptTouchEvent(
                    @NonNull RecyclerView view, @NonNull MotionEvent e)
                {
                    // Returning false means the listener only observes and never takes over the
                    // touch stream.
                    touchPoint.set(e.getX(), e.getY());
                    return false;
                }

                @Override
                public void onTouchEvent(@NonNull RecyclerView view, @NonNull MotionEvent e)
                { }

                @Override
                public void onRequestDisallowInterceptTouchEvent(boolean _disallowIntercept)
                { }
            }
        );

        recyclerView.addOnScrollListener(
            new RecyclerView.OnScrollListener()
            {
                @Override
                public void onScrollStateChanged(
                    @NonNull RecyclerView view, int newState)
                {
                    scrollState = newState;

                    // When a scroll settles, check right away whether the drag still calls for
                    // another step.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        autoScrollIfIdle(view);
                    }
                }

                @Override
                public void onScrolled(
                    @NonNull final RecyclerView view, int _dx, int _dy)
                {
                    // Check for further auto-scrolling after this scroll has been applied
                    view.post(
                        new Runnable()
                        {
                            @Override
                            public void run()
                            { autoScrollIfIdle(view); }
                        }
                    );
                }
            }
        );
    }

    private void resetLastDragPoint()
    { lastDragPoint.set(Float.MIN_VALUE, Float.MIN_VALUE); }

    private DragInfo getDragInfo()
    { return dragInfo; }

    /**
     * Returns a new PointF so callers cannot change the shared field.
     */
    private PointF getTouchPoint()
    { return new PointF(touchPoint.x, touchPoint.y); }

    /**
     * The long ID is cast back to int and passed to indexOf on the raw list, so it is boxed to an
     * Integer and matched by value in a linear search. The result is -1 if the ID is absent.
     */
    final int getPositionForItemId(long itemId)
    { return siteIds.indexOf((int)itemId); }

    /**
     * Scrolls one step on the layout manager's axis, with horizontal checked first, when DragInfo
     * says the drag point is near that edge and the list can still scroll that way. Left or up is
     * tried before right or down. Each step resets the last drag point.
     */
    private void autoScroll(RecyclerView view, DragInfo info) {

        if (view.getLayoutManager().canScrollHorizontally())
        {
            if (view.canScrollHorizontally(-1) && info.shouldScrollLeft()) {
                view.scrollBy(-scrollStep, 0);
                resetLastDragPoint();
            }
            else if (view.canScrollHorizontally(1) && info.shouldScrollRight(view.getWidth()))
            {
                view.scrollBy(scrollStep, 0);
                resetLastDragPoint();
            }
        }
        else if (view.getLayoutManager().canScrollVertically())
        {
            if (view.canScrollVertically(-1) && info.shouldScrollUp()) {
                view.scrollBy(0, -scrollStep);
                resetLastDragPoint();
            }
            else if (view.canScrollVertically(1) && info.shouldScrollDown(view.getHeight())) {
                view.scrollBy(0, scrollStep);
                resetLastDragPoint();
            }
        }
    }

    /**
     * Each scroll triggers onScrolled, which posts a call back here, so a drag held near an edge
     * keeps stepping until dragInfo is cleared or the list can no longer scroll.
     */
    private void autoScrollIfIdle(RecyclerView view) {

        if (scrollState != RecyclerView.SCROLL_STATE_IDLE)
            return;

        DragInfo info = getDragInfo();

        if (info != null)
            autoScroll(view, info);
    }

    /**
     * Removes before inserting, so toPosition indexes the list after removal. For example, moving
     * 0 to 2 in [A,B,C,D] gives [B,C,A,D]. The same indices are applied to SiteManager so both
     * orders stay matched. This method always returns true.
     */
    private boolean moveItem(int fromPosition, int toPosition)
    {
        Log.d(TAG, "moveSite: fromPosition = " + fromPosition + "  toPosition = " + toPosition);

        siteIds.add(toPosition, siteIds.remove(fromPosition));
        SiteManager.getInstance().moveSite(fromPosition, toPosition);
        return true;
    }

    @Override
    public int getItemCount()
    { return siteIds.size(); }

    /**
     * The site ID itself serves as the stable item ID.
     */
    @Override
    public long getItemId(int position)
    { return (int)siteIds.get(position); }

    @Override
    public SiteViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        Log.d(TAG, "onCreateViewHolder ");
        // Create a new view to hold a Site
        View siteView =
            LayoutInflater.from(parent.getContext()).inflate(R.layout.site_recyclerview, parent, false);

        SiteViewHolder viewHolder = new ReorderSitesRecyclerAdapter.SiteViewHolder(siteView, this);

        siteView.setOnLongClickListener(viewHolder);

        return viewHolder;
    }

    /**
     * Reads the site from SiteManager by position rather than through siteIds. This works because
     * moveItem reorders both in the same way.
     */
    @Override
    public void onBindViewHolder(final SiteViewHolder holder, int position)
    {
        int numCells;

        float sideMargin;
        Site favoriteSite;

        Site site = SiteManager.getInstance().getSite(position);

        Log.d(TAG, "onBindViewHolder:  " + position + "  name = " + site.getSiteName());

        final SiteViewGroup siteView = holder.getSiteView();

        site.initCells();

        siteView.setSiteData(site);
        siteView.initCells();

        numCells = siteView.getCellViewNumber(0);

        holder.getSiteNameLabel().setText(site.getSiteName());
        holder.getNameLabel().setText(site.getSiteName());

        // The count from getCellViewNumber(0) chooses the margin: 5 or more uses the wider side
        // margin, fewer uses the small one.
        sideMargin =
            numCells >= 5
                ? activity.getResources().getDimension(R.dimen.reorder_sites_side_margin)
                : activity.getResources().getDimension(R.dimen.reorder_sites_small_side_margin);

        // Same margin on the left and right, the standard margin on top, and no bottom padding.
        siteView.setPadding(
            (int)sideMargin,
            (int)activity.getResources().getDimension(R.dimen.margin), (int)sideMargin, 0
        );

        favoriteSite = SiteManager.getInstance().getFavoriteSite();

        // The favourite is found by comparing its order value with this row's position, not by ID.
        if (favoriteSite != null && favoriteSite.getOrder() == position) {
            holder.getSiteFavoriteImage().setImageResource(R.drawable.add_fav_view_icon_selected);
            holder.getFavoriteImage().setImageResource(R.drawable.add_fav_view_icon_selected);
        }
        else {
            holder.getSiteFavoriteImage().setImageResource(R.drawable.add_fav_view_icon);
            holder.getFavoriteImage().setImageResource(R.drawable.add_fav_view_icon);
        }

        // favorite site from the favorite image on 'Reorder Sites'
        FavoriteUtil.favoriteSiteFromReorderSites(
                this, holder.getFavoriteImage(), holder.getSiteFavoriteImage(), position);
    }

    @Override
    public boolean onDrag(View view, DragEvent dragEvent)
    {
        // Returning false for drags without a DragInfo leaves them unhandled here.
        if (!(dragEvent.getLocalState() instanceof DragInfo))
            return false;

        RecyclerView recyclerView = (RecyclerView)view;
        DragInfo dragInfo = (DragInfo)dragEvent.getLocalState();
        long itemId = dragInfo.getItemId();

        switch (dragEvent.getAction())
        {
            case DragEvent.ACTION_DRAG_STARTED:
                dragItemId = itemId;
                notifyItemChanged(
                    recyclerView.findViewHolderForItemId(itemId).getAdapterPosition());
                break;

            case DragEvent.ACTION_DRAG_LOCATION:
                // Looked up from the current list each time, because earlier moves in the same
                // drag shift the dragged item's position.
                int fromPosition = getPositionForItemId(itemId);
                float x = dragEvent.getX();
                float y = dragEvent.getY();
                View itemView = recyclerView.findChildViewUnder(dragEvent.getX(), dragEvent.getY());
                // NO_POSITION when the pointer is over no child, such as a gap, and then no move
                // is scheduled.
                int toPosition =
                        itemView != null
                            ? recyclerView.getChildViewHolder(itemView).getAdapterPosition()
                            : RecyclerView.NO_POSITION;

                Log.d(TAG, "onDrag: ACTION_DRAG_LOCATION: itemId = " + itemId + "  fromPosition = "
                      + fromPosition + "  toPosition = " + toPosition);

                if (toPosition >= 0 && fromPosition != toPosition)
                {
                    final RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();

                    // A listener is registered only when no move is pending. Later location events
                    // just update lastDragPoint, so the move uses the most recent point once
                    // animations finish.
                    boolean isInitialState =
                        lastDragPoint.equals(Float.MIN_VALUE, Float.MIN_VALUE);
                    lastDragPoint.set(x, y);

                    // move the item to the last drag point once running animations have finished
                    if (isInitialState) {
                        // isRunning calls the listener at once if no animations are running, and
                        // otherwise when they finish.
                        animator.isRunning(new RecyclerView.ItemAnimator.ItemAnimatorFinishedListener()
                        {
                            public void onAnimationsFinished() {
                                // A reset point means an auto-scroll step happened meanwhile, so
                                // the move is dropped.
                                if (lastDragPoint.equals(Float.MIN_VALUE, Float.MIN_VALUE))
                                    return;

                                // Positions are recomputed because the list may have changed since
                                // the move was scheduled.
                                int fromPosition = getPositionForItemId(itemId);
                                View itemView =
                                    recyclerView.findChildViewUnder(
                                        lastDragPoint.x, lastDragPoint.y);

                                if (itemView != null) {
                                    int toPosition =
                                        recyclerView.getChildViewHolder(itemView).getAdapterPosition();

                                    if (fromPosition != toPosition &&
                                        moveItem(fromPosition, toPosition))
                                    {
                                        // The data is changed at once, while the move notification
                                        // and the activity result are posted to run after this
                                        // callback returns.
                                        recyclerView.post(

                                            new Runnable() {
                                                public void run() {
                                                    Log.d(TAG, "notifyItemMoved: fromPosition = "
                                                          + fromPosition +
                                                          "  toPosition = " + toPosition);

                                                    notifyItemMoved(fromPosition, toPosition);
                                                    setResult(toPosition);
                                                }
                                            }
                                        );
                                    }
                                }

                                // Cleared whether or not a move happened, so the next location
                                // event can schedule another move.
                                resetLastDragPoint();
                            }
                        });
                    }
                }

                // The info is stored for autoScrollIfIdle and updated with this point, and one
                // scroll step is tried right away.
                this.dragInfo = dragInfo;
                dragInfo.setDragPoint(x, y);
                autoScroll(recyclerView, dragInfo);

                break;

            case DragEvent.ACTION_DROP:
                Log.d(TAG, "onDrag: ACTION_DROP");
                this.dragInfo = null;
                break;

            case DragEvent.ACTION_DRAG_ENDED:
            {
                // ACTION_DRAG_ENDED arrives whether or not a drop happened, so the drag state is
                // cleared here as well.
                dragItemId = RecyclerView.NO_ID;
                this.dragInfo = null;

                Log.d(TAG, "onDrag: ACTION_DRAG_ENDED");

                // refresh the dragged item once running animations have finished
                recyclerView.getItemAnimator().isRunning(
                        new DragEndListener(this, itemId, recyclerView)
                );

                break;
            }
        }

        return true;
    }

    /**
     * Returns RESULT_OK with the moved item's new position under the extra "display item
     * position". Each move overwrites the previous result.
     */
    public void setResult(int position)
    {
        Intent intent = new Intent();

        intent.putExtra("display item position", position);
        activity.setResult(Activity.RESULT_OK, intent);
    }

    /**
     * Runs after a post. It waits for animations once more and then rebinds the saved position,
     * without checking the holder again.
     */
    private static class DragEndRetry implements Runnable
    {
        public DragEndListener dragEndListener;
        public int position;

        public DragEndRetry(DragEndListener listener, int position) {
            this.dragEndListener = listener;
            this.position = position;
        }

        public void run() {
            class NotifyListener
                implements RecyclerView.ItemAnimator.ItemAnimatorFinishedListener
            {
                public DragEndRetry retry;

                public NotifyListener(DragEndRetry retry) {
                    this.retry = retry;

                }

                public void onAnimationsFinished() {
                    retry.dragEndListener.adapter.notifyItemChanged(retry.position);
                }
            }

            dragEndListener.recyclerView.getItemAnimator()
                    .isRunning(new NotifyListener(this));
        }
    }

    /**
     * Once animations finish, this rebinds the dragged row. If its holder is still at another
     * position, the rebind is deferred through DragEndRetry. With no holder on screen, it rebinds
     * at once.
     */
    private static class DragEndListener
            implements RecyclerView.ItemAnimator.ItemAnimatorFinishedListener
    {
        public ReorderSitesRecyclerAdapter adapter;
        public long itemId;
        public RecyclerView recyclerView;

        public DragEndListener(ReorderSitesRecyclerAdapter adapter, long itemId,
                               RecyclerView recyclerView)
        {
            this.adapter = adapter;
            this.itemId = itemId;
            this.recyclerView = recyclerView;

        }

        public void onAnimationsFinished()
        {
            int pos = adapter.getPositionForItemId(itemId);
            Log.d(TAG, "onDrag: ACTION_DRAG_ENDED position = " + pos);

            RecyclerView.ViewHolder currentHolder =
                    recyclerView.findViewHolderForItemId(itemId);

            // the holder is not yet at its new position: wait for the animations again
            if (currentHolder != null &&
                    currentHolder.getAdapterPosition() != pos)
            {
                recyclerView.post(new DragEndRetry(this, pos));
                return;
            }

            adapter.notifyItemChanged(pos);
        }
    }

    /**
     * Unlike the default builder, which centres the touch point, this places the touch point at
     * the given offset.
     */
    private class TouchDragShadowBuilder extends DragShadowBuilder
    {
        final Point touchOffset = new Point();

        public TouchDragShadowBuilder(View view, Point touchOffset)
        {
            super(view);
            this.touchOffset.set(touchOffset.x, touchOffset.y);
        }

        @Override public void onDrawShadow(Canvas c)
        {
            super.onDrawShadow(c);
        }

        /**
         * Reports the full view size as the shadow size. If the view is gone, it only logs and
         * leaves both points unchanged.
         */
        @Override public void onProvideShadowMetrics(Point size, Point touchPoint)
        {
            final View view = getView();

            if (view != null)
            {
                size.set(view.getWidth(), view.getHeight());
                touchPoint.set(touchOffset.x, touchOffset.y);
            }
            else {
                Log.e(TAG, "Asked for drag thumb metrics but view is null");
            }
        }
    }
}
