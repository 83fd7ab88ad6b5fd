/*
 * A text field with a chevron at its right edge that opens a popup of up to three stored strings;
 * tapping one copies it into the field. setData supplies the list. refresh then shows the chevron
 * and fills in the first entry, or hides the chevron when the list is empty. Releasing a touch
 * over the chevron area toggles the popup, or opens the keyboard when there is nothing to list.
 * The field and its right drawable are looked up in onFinishInflate, after the constructor has
 * inflated the layout into this view.
 */
package com.calnelio.gtoaccess.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calnelio.gtoaccess.util.UiUtil;
import com.gtoaccess.entrematic.R;

import java.util.ArrayList;
import java.util.List;

public class DropdownListView extends LinearLayout {
    private static final String TAG = "DropdownListView";
    private Context context;
    private EditText editText;
    private Drawable chevronDrawable;
    /**
     * setData stores the caller's list itself, so later changes to that list show up the next time
     * the popup opens.
     */
    private List<String> data = new ArrayList<String>();
    /**
     * Parallel lists: index i in labels and in dividers is the same popup row. Both are filled
     * once, when the popup is first built.
     */
    private List<TextView> labels = new ArrayList<TextView>();
    private List<View> dividers = new ArrayList<View>();
    private PopupWindow popupWindow;
    private final int maxVisibleCount = 2;
    private LayoutInflater inflater;
    private OnDropListSelectedListener dropListSelectedListener;

    public interface OnDropListSelectedListener {
        void onDropListSelected();
    }

    /**
     * Returns the index of the last entry equal to the field's text, or -1 when none matches; with
     * data [a, b, a] and text "a" the result is 2.
     */
    private int getSelectedPosition() {
        int pos = -1;
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).equals(editText.getText().toString())) {
                pos = i;
            }
        }
        return pos;
    }

    public DropdownListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Children inflated here exist before onFinishInflate runs, which is where txt_name is
        // looked up.
        inflater.inflate(R.layout.dropdown_list_view, this);
    }

    /**
     * The chevron is reset to point down whenever there is at least one entry; the popup is
     * dismissed whenever it exists.
     */
    public void dismissDropdownList() {
        if (data.size() > 0) {
            editText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chevron_down_grey, 0);
        }
        if (popupWindow != null) {
            Log.d(TAG, "dismissDropdownList");
            popupWindow.dismiss();
        }
    }

    public EditText getEditText() {
        return editText;
    }

    public Editable getText() {
        return editText.getText();
    }

    /**
     * Puts the cursor after the chosen text, and notifies the listener before the popup closes and
     * the chevron turns back down.
     */
    private OnClickListener itemClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            TextView tv = ((TextView) v);
            String text = tv.getText().toString();
            editText.setText(text);
            editText.setSelection(editText.getText().length());

            if (null != dropListSelectedListener) {
                dropListSelectedListener.onDropListSelected();
            }
            dismissDropdownList();
        }
    };

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        editText = (EditText) findViewById(R.id.txt_name);
        // Index 2 of the compound drawables is the right-hand one. It is captured once, so its
        // width sets the hit area even after the chevron image is swapped.
        chevronDrawable = editText.getCompoundDrawables()[2];
        editText.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // A release counts as a chevron tap when it lands within the chevron's width
                    // of the right edge; with a field 300 px wide and a 40 px chevron, that means
                    // x of 260 or more.
                    if (chevronDrawable != null && event.getX() >= (editText.getWidth() - chevronDrawable.getBounds().width())) {
                        int index = getSelectedPosition();
                        Log.d(TAG, "onClick: Selected position = " + index +
                                "  size = " + data.size());
                        editText.requestFocus();
                        // With nothing to list, the keyboard opens; a closed popup opens; an open
                        // popup closes and the keyboard comes up instead.
                        if (data.size() == 0) {
                            UiUtil.showKeyboard(getContext(), editText);
                        } else if (popupWindow == null || !popupWindow.isShowing()) {
                            showDropdownList(index);
                        } else {
                            UiUtil.showKeyboard(getContext(), editText);
                            dismissDropdownList();
                        }
                        return true;
                    }
                }
                // Touches outside the chevron return false so the EditText handles them normally.
                return false;
            }
        });
    }

    /**
     * Overwrites whatever the user typed with the first entry when the list is not empty.
     */
    public void refresh() {
        if (data.size() > 0) {
            editText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chevron_down_grey, 0);
            editText.setText(data.get(0));
            editText.setSelection(editText.getText().length());
        } else {
            editText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

    }

    public void setData(List<String> data) {
        this.data = data;
    }

    public void setHint(int hint) {
        editText.setHint(hint);
    }

    public void setInputType(int type) {
        editText.setInputType(type);
    }

    public void setOnDropListSelectedListener(OnDropListSelectedListener listener) {
        this.dropListSelectedListener = listener;
    }

    public void showDropdownList(int selectedPosition) {
        editText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chevron_up_grey, 0);
        // The popup and its three fixed rows are built once and reused; later calls only refill
        // and resize them.
        if (popupWindow == null) {
            labels.clear();
            dividers.clear();
            View popupView = inflater.inflate(R.layout.login_email_list, null);
            TextView tv = (TextView) popupView.findViewById(R.id.lbl_first);
            tv.setOnClickListener(itemClickListener);
            labels.add(tv);
            dividers.add(popupView.findViewById(R.id.v_first_divider));

            tv = (TextView) popupView.findViewById(R.id.lbl_second);
            tv.setOnClickListener(itemClickListener);
            labels.add(tv);
            dividers.add(popupView.findViewById(R.id.v_second_divider));

            tv = (TextView) popupView.findViewById(R.id.lbl_third);
            tv.setOnClickListener(itemClickListener);
            labels.add(tv);
            dividers.add(popupView.findViewById(R.id.v_third_divider));

            popupWindow = new PopupWindow(context);
            popupWindow.setContentView(popupView);
        }

        // Capped at three because the layout provides exactly three rows.
        int size = Math.min(data.size(), 3);
        int maxSize = labels.size();

        for (int i = 0; i < size; i++) {
            TextView tv = labels.get(i);
            View divider = dividers.get(i);
            tv.setVisibility(View.VISIBLE);
            tv.setText(data.get(i));
            divider.setVisibility(View.VISIBLE);
        }

        // Rows beyond the entry count are hidden together with their dividers.
        if (size < maxSize) {
            for (int i = size; i < maxSize; i++) {
                labels.get(i).setVisibility(View.GONE);
                dividers.get(i).setVisibility(View.GONE);
            }
        }
        int popupWindowWidth = editText.getWidth();
        Resources res = context.getResources();
        // Height is rows times row height plus one divider between each pair of rows; for example,
        // 2 rows of 48 px with a 1 px divider give 96 + 1 = 97 px.
        int popupWindowHeight = (int) (res.getDimension(R.dimen.login_email_dropdown_list_height) * size);
        if (size > 0) {
            popupWindowHeight += (int) ((size - 1) * res.getDimension(R.dimen.login_email_dropdown_list_divider));
        }
        Log.d(TAG, "size = " + size + "  maxSize = " + maxSize +
                "  popupWindowWidth = " + popupWindowWidth +
                " popupWindowHeight = " + popupWindowHeight);
        popupWindow.setWidth(popupWindowWidth);
        popupWindow.setHeight(popupWindowHeight);
        popupWindow.showAsDropDown(editText);
    }
}
