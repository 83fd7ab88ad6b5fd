/*
 * Serves a site's cells as list rows, each row pairing at most one garage-door cell and one light
 * cell, and shows how long ago each was last operated. init builds the wrappers list, the
 * pre-inflated mViews and the bubbleViews registry together, and every later update looks a row up
 * by device id and rebinds its view in place. After onResume, a one-minute timer requests event
 * history, and operateListener turns each reply into door and light times. The door time is cached
 * in SharedPreferences and the times are applied to the row on the UI thread. onPause must follow
 * onResume to detach the listener and stop the timer.
 */
package com.calnelio.gtoaccess.adapter;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.dialog.MaintNotifyDialogFragment;
import com.calnelio.gtoaccess.fragment.SiteViewFragment;
import com.calnelio.gtoaccess.manager.DeviceManager;
import com.calnelio.gtoaccess.model.Site;
import com.calnelio.gtoaccess.util.FavoriteUtil;
import com.calnelio.gtoaccess.view.BubbleView;
import com.calnelio.gtoaccess.view.CellData;
import com.calnelio.gtoaccess.view.CellView;
import com.calnelio.gtoaccess.view.SiteViewGroup;
import com.gtoaccess.entrematic.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.model.Device;

import app.channel.AcpHandler;
import app.channel.EventHistoryListener;
import app.channel.HistoryService;
import app.channel.ServiceRegistry;

public class DeviceListAdapter implements CellView.OnTapListener, View.OnTouchListener, ListAdapter {

  /**
   * Number of event reports asked for in each history request.
   */
  public static final int MAXIMUM_EVENT_REPORTS = 20;
  /**
   * Static, so the flag is shared by every adapter instance; init reads it when deciding whether
   * to show the maintenance icon.
   */
  public static boolean mShowMaintenance = true;
  /**
   * Created by onResume and cancelled by onPause.
   */
  private CountDownTimer timer = null;
  /**
   * The same pattern writes and parses the cached door time, so a stored value parses back to the
   * same instant; the 'Z' is a literal, so the default time zone is used both ways.
   */
  private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
  Activity activity;
  Site site;
  Resources resources;
  LayoutInflater inflater;
  /**
   * One CellDataWrapper per row; index i is meant to match view i in mViews, which
   * applyOperateTimes and refreshRowFor rely on.
   */
  List wrappers = new ArrayList();
  public List<View> mViews = new ArrayList<>();
  /**
   * Guarded by its own monitor in findBubbleView.
   */
  private final List bubbleViews = new ArrayList();
  private SiteViewFragment fragment;
  private HistoryService siteClient;

  private EventHistoryListener operateListener = new EventHistoryListener() {
    @Override
    public void onEventReports(final String siteId, final String deviceId, List eventReports) {
      Date gdoLastOpTime = null;
      Date lightLastOpTime = null;
      for (HistoryService.EventReport er : (List<HistoryService.EventReport>)eventReports) {
        Date eventTime = er.eventTime;
        String eventCategory = er.value;
        // The source is split on spaces, and any single token equal to an operate event qualifies
        // the report.
        String[] eventNames = er.source.split(" ");
        if (eventCategory.equals("GDO")) {
          if (gdoLastOpTime != null) continue;
          for (String eventName : eventNames) {
            if (eventName.equals("E.OPEN") || eventName.equals("E.CLOSE")) {
              gdoLastOpTime = eventTime;
              break;
            }
          }
        } else if (eventCategory.equals("Light")) {
          if (lightLastOpTime != null) continue;
          for (String eventName : eventNames) {
            if (eventName.equals("E.ON") || eventName.equals("E.OFF")) {
              lightLastOpTime = eventTime;
              break;
            }
          }
        }
        // Once both times are found, the remaining reports are not examined.
        if (gdoLastOpTime != null && lightLastOpTime != null) {
          break;
        }
      }
      final Date gdoTime;
      final Date lightTime;
      // A fresh door time is persisted under deviceId + "_lastOperate"; when none is found, the
      // last persisted one is used instead.
      if (gdoLastOpTime != null) {
        SharedPreferences.Editor editor = GtoApplication.getSharedPreferences().edit();
        editor.putString(deviceId + "_lastOperate", dateFormat.format(gdoLastOpTime));
        editor.apply();
        gdoTime = gdoLastOpTime;
      } else {
        // Retrieve last operate time from SharedPreferences.
        String gdoLastOpTimeStr = GtoApplication.getSharedPreferences().getString(deviceId + "_lastOperate", null);
        if (gdoLastOpTimeStr != null) {
          try {
            // A value that does not parse leaves the door time null, so the row shows an empty
            // time.
            gdoLastOpTime = dateFormat.parse(gdoLastOpTimeStr);
          } catch (ParseException e) {
            e.printStackTrace();
          }
        }
        gdoTime = gdoLastOpTime;
      }
      // The light time is not cached, so it stays null when the reply has no on/off event.
      lightTime = lightLastOpTime;

      // Row views are changed, so the update runs on the UI thread, and it is dropped once the
      // activity is finishing.
      runOnUiThreadSafe("updateTimes", new Runnable() {
        public void run() {
          applyOperateTimes(deviceId, gdoTime, lightTime);
        }
      });
    }
  };

  public DeviceListAdapter(Activity activity, SiteViewFragment fragment) {
    this.activity = activity;
    resources = activity.getResources();
    inflater = LayoutInflater.from(this.activity);
    this.fragment = fragment;
    site = fragment.mSite;
    siteClient = ServiceRegistry.getErpHandler();
    init();
  }

  /**
   * Turns an epoch-millisecond timestamp into a short age string; 0 means no time and gives "".
   * For example, an age of 40 days 5 hours gives months 1, remainder 10 days, so "1" + month
   * initial + " 10" + day initial; 400 days gives ">1" + year initial; 3 h 20 min gives hours and
   * minutes. Months are counted as 30 days and years as 365.
   */
  private String formatElapsed(long ms) {
    if (ms == 0) {
      return "";
    }

    long now = new Date().getTime();
    long diff = now - ms;

    long days = diff / (1000 * 60 * 60 * 24);
    long hours = (diff % (1000 * 60 * 60 * 24)) / (1000 * 60 * 60);
    long minutes = (diff % (1000 * 60 * 60)) / (1000 * 60);
    if (days >= 365) {
      long year = days / 365;
      return ">" + year + activity.getString(R.string.year_initial);
    }
    int months = (int)(days / 30);
    if (months >= 1) {
      return months + activity.getString(R.string.month_initial) + " " + (days % 30) + activity.getString(R.string.day_initial);
    } else if (days > 0) {
      return days + activity.getString(R.string.day_initial);
    } else if (hours > 0) {
      return hours + activity.getString(R.string.hour_initial) + " " + minutes + activity.getString(R.string.minute_initial);
    } else {
      return minutes + activity.getString(R.string.minute_initial);
    }
  }

  /**
   * Matches the device id and sub-device tag ignoring case; an empty argument returns null without
   * scanning.
   */
  private BubbleView findBubbleView(String deviceId, String subDeviceTag) {
    if (TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(subDeviceTag)) return null;
    synchronized (bubbleViews) {
      for (Object o : bubbleViews) {
        BubbleView bv = (BubbleView)o;
        if (deviceId.equalsIgnoreCase(bv.getCellData().getDeviceId())
            && subDeviceTag.equalsIgnoreCase(bv.getCellData().getSubDeviceTag())) {
          return bv;
        }
      }
      return null;
    }
  }

  /**
   * Uses the GDO cell's device id, else the light cell's. Null when the row has neither cell.
   */
  private Device getHomeDeviceAt(int pos) {
    CellDataWrapper wrapper = (CellDataWrapper)wrappers.get(pos);
    CellData gdoData = wrapper.gdoData;
    CellData lightData = wrapper.lightData;
    CellData data = gdoData != null ? gdoData : lightData;
    if (data == null) return null;
    return site.getHomeDevice(data.getDeviceId());
  }

  /**
   * Works only on door cells and does nothing without a logged-in email. With refresh true,
   * history is requested for every door cell; otherwise it is requested only for cells without a
   * time yet. The others are rebound with null times, which keeps their dates but recomputes the
   * elapsed text.
   */
  private void refreshOperateTimes(boolean refresh) {
    if (GtoApplication.getLoggedInEmail() == null) return;
    for (CellData data : site.getCellDataList()) {
      if (DeviceManager.isGdo(data.mDeviceType)) {
        if (refresh || data.lastOperateDate == null) {
          siteClient.requestHistory(site.getSiteId(), data.getDeviceId(), MAXIMUM_EVENT_REPORTS);
        } else {
          applyOperateTimes(data.getDeviceId(), null, null);
        }
      }
    }
  }

  /**
   * Returns silently when there is no activity or it is finishing.
   */
  private void runOnUiThreadSafe(String message, Runnable runnable) {
    if (activity == null || activity.isFinishing())
      return;
    activity.runOnUiThread(runnable);
  }

  /**
   * The ViewHolder is cached in the view tag, so the findViewById lookups run once per row view.
   * The row name comes from the door cell, else the light cell. A missing door cell collapses its
   * layout (GONE), while a missing light cell only hides its layout (INVISIBLE) and keeps the
   * space.
   */
  private void bindRow(View view, CellDataWrapper wrapper) {
    ViewHolder holder;
    if (view.getTag() == null) {
      holder = new ViewHolder();
      holder.nameText = (TextView) view.findViewById(R.id.txt_device_name_operate);
      holder.gdoBubble = (BubbleView) view.findViewById(R.id.bv_gdo_device);
      holder.lightBubble = (BubbleView) view.findViewById(R.id.bv_light_device);
      holder.gdoTimeText = (TextView) view.findViewById(R.id.txt_gdo_time);
      holder.lightTimeText = (TextView) view.findViewById(R.id.txt_light_time);
      holder.gdoLayout = (LinearLayout) view.findViewById(R.id.layout_gdo);
      holder.lightLayout = (LinearLayout) view.findViewById(R.id.layout_light);
      view.setTag(holder);
    } else {
      holder = (ViewHolder) view.getTag();
    }
    boolean hasGdoDevice = true;
    if (wrapper.gdoData == null) {
      hasGdoDevice = false;
      holder.gdoLayout.setVisibility(View.GONE);
    } else {
      holder.nameText.setText(wrapper.gdoData.mText);
      holder.gdoBubble.setCell(wrapper.gdoData);
      holder.gdoLayout.setVisibility(View.VISIBLE);
      if (wrapper.gdoData.isOffline()) {
        holder.gdoTimeText.setText(resources.getString(R.string.offline_status));
      } else {
        Date lastGdoOpTime = wrapper.gdoData.lastOperateDate;
        if (lastGdoOpTime != null) {
          holder.gdoTimeText.setText(formatElapsed(lastGdoOpTime.getTime()));
        } else {
          holder.gdoTimeText.setText("");
        }
      }
    }
    if (wrapper.lightData == null) {
      holder.lightLayout.setVisibility(View.INVISIBLE);
    } else {
      if (!hasGdoDevice) {
        holder.nameText.setText(wrapper.lightData.mText);
      }
      holder.lightBubble.setCell(wrapper.lightData);
      holder.lightLayout.setVisibility(View.VISIBLE);
      // Light text, offline state included, is only set once the light has an operate date;
      // otherwise the previous text stays.
      if (wrapper.lightData.lastOperateDate != null) {
        if (wrapper.lightData.isOffline()) {
          holder.lightTimeText.setText(resources.getString(R.string.offline_status));
        } else {
          holder.lightTimeText.setText(formatElapsed(wrapper.lightData.lastOperateDate.getTime()));
        }
      }
    }
  }

  /**
   * The row position is captured when the listener is created. Maint opens the maintenance dialog
   * here, and every other action is forwarded to the fragment.
   */
  private void setRowClickListener(View view, final int position, final SiteViewFragment.SelectAction action) {
    view.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if (action == SiteViewFragment.SelectAction.Maint) {
          showMaintenanceDialog(position);
        } else {
          fragment.onDeviceListSelected(position, action);
        }
      }
    });
  }

  /**
   * Does nothing when the row maps to no home device.
   */
  private void showMaintenanceDialog(int pos) {
    Device device = getHomeDeviceAt(pos);
    if (device == null) return;
    MaintNotifyDialogFragment maintNotifyDialogFragment = MaintNotifyDialogFragment.newInstance();
    maintNotifyDialogFragment.setHomeDevice(site, device);
    maintNotifyDialogFragment.show(fragment.getFragmentManager(), "tag_maint_dialog_fragment");
  }

  /**
   * Finds the first row whose door cell, or else light cell, has exactly this device id
   * (case-sensitive), and stores any non-null times on it. Null times leave existing dates
   * untouched, so a call with both null just refreshes the elapsed text.
   */
  private void applyOperateTimes(String deviceId, Date gdoButtonLastOperateTime, Date lightLastOperateTime) {
    for (int i = 0; i < wrappers.size(); i++) {
      CellDataWrapper wrapper = (CellDataWrapper)wrappers.get(i);
      CellData data = wrapper.gdoData;
      if (data == null)
        data = wrapper.lightData;
      if (data != null && data.getDeviceId().equals(deviceId)) {
        if (wrapper.gdoData != null && gdoButtonLastOperateTime != null)
          wrapper.gdoData.lastOperateDate = gdoButtonLastOperateTime;
        if (wrapper.lightData != null && lightLastOperateTime != null) {
          wrapper.lightData.lastOperateDate = lightLastOperateTime;
        }
        View view = mViews.get(i);
        bindRow(view, wrapper);
        break;
      }
    }
  }

  /**
   * Same row lookup as applyOperateTimes, but only rebinds with the current data.
   */
  private void refreshRowFor(String deviceId) {
    for (int i = 0; i < wrappers.size(); i++) {
      CellDataWrapper wrapper = (CellDataWrapper)wrappers.get(i);
      CellData data = wrapper.gdoData;
      if (data == null)
        data = wrapper.lightData;
      if (data != null && data.getDeviceId().equals(deviceId)) {
        View view = mViews.get(i);
        bindRow(view, wrapper);
        break;
      }
    }
  }

  @Override
  public boolean areAllItemsEnabled() {
    return true;
  }

  @Override
  public int getCount() {
    return wrappers.size();
  }

  @Override
  public Object getItem(int position) {
    if (position >= 0 && position < wrappers.size()) {
      return wrappers.get(position);
    }
    return null;
  }

  @Override
  public long getItemId(int position) {
    return 0;
  }

  @Override
  public int getItemViewType(int position) {
    return 0;
  }

  public List<CellDataWrapper> getItems() {
    return wrappers;
  }

  /**
   * convertView is ignored; each position always returns the view built by init.
   */
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    return mViews.get(position);
  }

  @Override
  public int getViewTypeCount() {
    return wrappers.size();
  }

  @Override
  public boolean hasStableIds() {
    return false;
  }

  /**
   * Clears all three lists first, so calling it again rebuilds the rows from the site's current
   * cells. With no cells, one placeholder view and an empty wrapper are added, so getCount returns
   * 1.
   */
  public void init() {
    wrappers.clear();
    mViews.clear();
    bubbleViews.clear();
    CellDataWrapper currWrapper = new CellDataWrapper();
    List<CellData> data = site.getCellDataList();
    if (data.size() == 0) {
      View emptyView = inflater.inflate(R.layout.dv_empty_device_list, null);
      mViews.add(emptyView);
      wrappers.add(currWrapper);
      return;
    }
    // Hidden cells (mShow false) fill no slot but still end a row. A cell with mLinked set carries
    // into the next cell's wrapper, so a linked door cell followed by a light cell makes one row
    // with both. The favorite, device and maintenance checks use the cell that ends the row.
    for (final CellData cd : data) {
      if (cd.mShow) {
        if (cd.mDeviceType == CellView.DeviceType.LIGHT) {
          currWrapper.lightData = cd;
        } else {
          currWrapper.gdoData = cd;
        }
      }
      if (cd.mLinked != null) {
        continue; // A linked cell shares its row with the next cell.
      }
      wrappers.add(currWrapper);

      View view = inflater.inflate(R.layout.dv_list_item_device_operate, null);
      if (view == null)
        continue;
      ImageView imageView = (ImageView) view.findViewById(R.id.lbl_favorite);
      if (FavoriteUtil.isFavoriteDevice(site.getSiteId(), cd.getDeviceId())) {
        imageView.setImageResource(R.drawable.add_fav_view_icon_selected_white);
      }
      mViews.add(view);
      ImageView infoView = (ImageView) view.findViewById(R.id.img_info);
      // Each click listener captures the index of the view just added.
      setRowClickListener(infoView, mViews.size() - 1, SiteViewFragment.SelectAction.Info);

      ImageView maintView = (ImageView) view.findViewById(R.id.img_maint);
      setRowClickListener(maintView, mViews.size() - 1, SiteViewFragment.SelectAction.Maint);

      LinearLayout layoutGdo = (LinearLayout) view.findViewById(R.id.layout_gdo);
      setRowClickListener(layoutGdo, mViews.size() - 1, SiteViewFragment.SelectAction.Gdo);

      LinearLayout layoutLight = (LinearLayout) view.findViewById(R.id.layout_light);
      setRowClickListener(layoutLight, mViews.size() - 1, SiteViewFragment.SelectAction.Light);

      Device device = site.getHomeDevice(cd.getDeviceId());
      boolean isOwner = false;
      // The user counts as owner when the logged-in user id equals the configuration's owner id,
      // ignoring case; with no configuration the user is not owner.
      if (site.getSiteConfiguration() != null) {
        String loginUserId = GtoApplication.getLoggedInUserId();
        String ownerId = site.getSiteConfiguration().getOwnerId();
        isOwner = loginUserId.equalsIgnoreCase(ownerId);
      }
      // The maintenance icon appears only when installer info is enabled, the device exists,
      // notification is enabled, maintenance is due, the user is owner and the static flag is set.
      if (GtoApplication.SHOW_INSTALLER_INFO
            && (device != null && device.isMaintenanceNotificationEnabled() && device.getDoesNeedMaintenance()
            && isOwner && mShowMaintenance)) {
        maintView.setVisibility(View.VISIBLE);
      } else {
        maintView.setVisibility(View.GONE);
      }
      // Bubbles get taps through the gesture detector, and the row's touch targets forward events
      // to the fragment's swipe listener. Registered bubbles are the ones updateBubbleViews and
      // updateVisualState can reach.
      if (currWrapper.gdoData != null) {
        BubbleView gdoBubbleView = (BubbleView) view.findViewById(R.id.bv_gdo_device);
        gdoBubbleView.setCell(currWrapper.gdoData);
        gdoBubbleView.setUseGestureDetector(true);
        gdoBubbleView.setClickable(false);
        gdoBubbleView.setOnTapListener(this);
        gdoBubbleView.setOnTouchListener(this);
        view.findViewById(R.id.layout_gdo).setOnTouchListener(this);
        view.findViewById(R.id.layout_light).setOnTouchListener(this);
        view.findViewById(R.id.rl_content).setOnTouchListener(this);
        view.findViewById(R.id.txt_gdo_time).setOnTouchListener(this);
        view.findViewById(R.id.txt_light_time).setOnTouchListener(this);

        bubbleViews.add(gdoBubbleView);
      }
      if (currWrapper.lightData != null) {
        BubbleView lightBubbleView = (BubbleView) view.findViewById(R.id.bv_light_device);
        lightBubbleView.setCell(currWrapper.lightData);
        lightBubbleView.setUseGestureDetector(true);
        lightBubbleView.setClickable(false);
        lightBubbleView.setOnTapListener(this);
        lightBubbleView.setOnTouchListener(this);
        view.findViewById(R.id.layout_gdo).setOnTouchListener(this);
        view.findViewById(R.id.layout_light).setOnTouchListener(this);
        view.findViewById(R.id.rl_content).setOnTouchListener(this);
        view.findViewById(R.id.txt_gdo_time).setOnTouchListener(this);
        view.findViewById(R.id.txt_light_time).setOnTouchListener(this);

        bubbleViews.add(lightBubbleView);
      }
      // The first bind fills in text and visibility, then a fresh wrapper starts the next row.
      bindRow(view, currWrapper);
      currWrapper = new CellDataWrapper();
    }
  }

  @Override
  public boolean isEmpty() {
    return wrappers.size() == 0;
  }

  @Override
  public boolean isEnabled(int position) {
    return true;
  }

  @Override
  public void onDoubleTap(final CellData cd) {
  }

  @Override
  public void onLongPress(CellData cd) {
  }

  public void onPause() {
    siteClient.removeHistoryListener(operateListener);
    if (timer != null) {
      timer.cancel();
    }
  }

  public void onResume() {
    // A countdown of Long.MAX_VALUE with a one-minute interval acts as a repeating timer, and a
    // separate request runs one second later.
    siteClient.addHistoryListener(operateListener);

    // Download all of events for last operate time when resuming
    // and refresh the download action every 1 minute.
    final long SESSION_PERIOD = 60 * 1000;
    timer = new CountDownTimer(Long.MAX_VALUE, SESSION_PERIOD) {
      @Override
      public void onTick(long millisUntilFinished) {
        refreshOperateTimes(false);
      }
      @Override
      public void onFinish() {
      }
    };
    timer.start();

    // And request history after one second.
    Handler handler = new Handler();
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        refreshOperateTimes(false);
      }
    }, 1000);
  }

  /**
   * A single tap on a bubble calls the fragment's onDoubleTap handler.
   */
  @Override
  public void onSingleTap(final CellData cd) {
    fragment.onDoubleTap(cd);
  }

  /**
   * Returning false leaves the event to the view's own handling after the swipe listener has seen
   * it.
   */
  @Override
  public boolean onTouch(View v, MotionEvent event) {
    fragment.mSwipeDismissListViewTouchListener.onTouch(v, event);
    return false;
  }

  /**
   * Observers are not kept, so no observer is notified; changes appear only through direct
   * rebinding of row views.
   */
  @Override
  public void registerDataSetObserver(DataSetObserver observer) {
  }

  @Override
  public void unregisterDataSetObserver(DataSetObserver observer) {
  }

  /**
   * Applies new state values to the matching bubble's cell, clears its pending state timeout,
   * redraws it and rebinds its row. Five seconds later, history is requested again for every door
   * cell so the new operation time can appear.
   */
  public void updateBubbleViews(String deviceId, String subDeviceTag, final List<AcpHandler.StateValue> states) {
    BubbleView bv = findBubbleView(deviceId, subDeviceTag);
    if (bv == null) {
      return;
    }

    bv.removeTimeoutForDeviceState();
    CellData cd = bv.getCellData();
    cd.applyDeviceStateUpdate(states);
    SiteViewGroup.updateCellView(bv, site);
    refreshRowFor(deviceId);

    // Download latest operate times when cell status is updated.
    Handler handler = new Handler();
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        refreshOperateTimes(true);
      }
    }, 5000);
  }

  /**
   * Redraws every registered bubble with this device id, ignoring case and whatever its sub-device
   * tag, then rebinds the row.
   */
  public void updateVisualState(String deviceId) {
    if (TextUtils.isEmpty(deviceId))
      return;

    for (Object bubbleView: bubbleViews) {
      BubbleView bubble = (BubbleView)bubbleView;
      CellData cd = bubble.getCellData();
      if (cd == null) continue;
      if (deviceId.equalsIgnoreCase(cd.getDeviceId())) {
        bubble.updateVisualState();
      }
    }
    refreshRowFor(deviceId);
  }

  /**
   * Either field may be null; the empty-site placeholder row has both null.
   */
  public class CellDataWrapper {
    public CellData gdoData;
    public CellData lightData;
  }

  private class ViewHolder {
    TextView nameText;
    BubbleView gdoBubble, lightBubble;
    TextView gdoTimeText, lightTimeText;
    LinearLayout gdoLayout, lightLayout;
  }
}
