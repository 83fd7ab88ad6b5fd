/*
 * Shows and edits the signed-in user's profile as one list of twelve rows. The rows are section
 * headers, text fields, a birth date picker, country and state spinners, and two account rows that
 * hand control back to the host activity. The fragment reads a cached profile from UserManager
 * when created. On resume it registers a SiteListener, asks SiteManagementProtocol for a fresh
 * profile, and rebuilds the adapter rows when that profile arrives. Every committed edit goes
 * through updateField, which writes into the shared UserProfile, refreshes the cached copy and
 * sends the whole profile to the service.
 */
package app.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.calnelio.gtoaccess.fragment.BaseLoggedInFragment;
import com.calnelio.gtoaccess.listener.OnBackPressedListener;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.calnelio.gtoaccess.manager.UserManager;
import com.calnelio.gtoaccess.util.UiUtil;
import com.gtoaccess.entrematic.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import app.model.UserProfile;

import app.channel.ServiceRegistry;
import app.channel.SiteListener;
import app.channel.SiteManagementProtocol;

import androidx.core.content.ContextCompat;

public class ProfileFragment extends BaseLoggedInFragment
        implements OnBackPressedListener {

    private static final String TAG = "c";

    /**
     * Header label showing first and last name; it is set by onCreateView, by updateProfile and
     * after each name edit.
     */
    private TextView nameView;
    private ListView profileList;
    private ProfileAdapter adapter;

    /**
     * Host activity, cast in onAttach and cleared in onDetach, so the null checks drop item clicks
     * that arrive after detach.
     */
    private OnProfileActionListener listener;

    /**
     * Profile being shown and edited; the adapter changes this same object in updateField. It is
     * null until a cached profile or a service reply exists, and edits made while it is null are
     * discarded.
     */
    private UserProfile userProfile;
    /**
     * Set in onCreate; onResume uses it to request the profile and updateField uses it to send
     * changes.
     */
    private SiteManagementProtocol profileService;
    /**
     * Registered with SiteManager only between onResume and onPause. A reply may come off the main
     * thread, so the update is posted to the UI thread. It is skipped when the activity is gone or
     * finishing, because the views it would touch may no longer exist.
     */
    private SiteListener profileCallback = new SiteListener() {
        @Override
        public void userProfile(final UserProfile profile) {
            Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateProfile(profile);
                    }
                });
            } else {
                Log.d(TAG, "The activity is not there any more");
            }
        }
    };

    public static ProfileFragment newInstance() {
        return new ProfileFragment();
    }

    /**
     * Runs on the UI thread. Replaces the held profile, caches it in UserManager and rebuilds
     * every row from it. The name label is left unchanged when both names are empty; with first
     * name "Kim" and an empty last name it shows "Kim " with a trailing space.
     */
    private void updateProfile(final UserProfile profile) {
        userProfile = profile;
        UserManager.getInstance().setUserProfile(profile);
        if (!TextUtils.isEmpty(profile.getFirstName()) || !TextUtils.isEmpty(profile.getLastName())) {
            nameView.setText(profile.getFirstName() + " " + profile.getLastName());
        }
        // rebuildRows only refills the lists; notifyDataSetChanged is what makes the ListView
        // rebind its visible rows.
        adapter.rebuildRows(getContext(), profile);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the listener fails here with a ClassCastException, so
            // the mismatch shows up at attach time rather than on the first click.
            listener = (OnProfileActionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public boolean onBackPressed() {
        // Returns false without committing anything; text is written back only by the Done and
        // focus-loss handlers in the adapter.
        Log.d(TAG, "onBackPressed");
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        // Looked up once per creation; onResume and updateField both call methods on it.
        profileService = ServiceRegistry.getSmpHandler();

        if (SiteManager.getInstance().getFavoriteSite() == null) {
            SiteManager.getInstance().getSite(0);
        }

        // Find user's profile.
        userProfile = UserManager.getInstance().getUserProfile();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_profile, container, false);

        // The label is filled from the cached profile so the name appears before the service reply
        // arrives.
        nameView = (TextView) view.findViewById(R.id.lbl_my_name);
        if (userProfile != null) {
            nameView.setText(userProfile.getFirstName() + " " + userProfile.getLastName());
        }
        nameView.setVisibility(View.VISIBLE);

        profileList = (ListView) view.findViewById(R.id.lv_my_profile);
        // A null profile is allowed here: rebuildRows then gives the field rows null values and
        // the country row the default country index.
        adapter = new ProfileAdapter(getActivity(), userProfile);
        profileList.setAdapter(adapter);

        // Rows are told apart by view type, not position, so the account rows keep working if rows
        // are added above them. The email row passes 1 and the password row passes 2 to the host.
        // Header rows never reach this handler because isEnabled returns false for them, and the
        // other rows are handled by their own widgets.
        profileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "onItemClick: position = " + position);
                int rowType = adapter.getItemViewType(position);

                if (rowType == ProfileAdapter.TYPE_CHANGE_EMAIL) {
                    if (listener != null) {
                        listener.onMyProfileFragmentInteraction(1);
                    }
                } else if (rowType == ProfileAdapter.TYPE_CHANGE_PASSWORD) {
                    if (listener != null) {
                        listener.onMyProfileFragmentInteraction(2);
                    }
                }
            }
        });

        profileList.requestFocus();
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        // Unregistering before super.onPause stops profile replies from rebuilding rows while the
        // fragment is paused.
        SiteManager.getInstance().removeListener(profileCallback);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is added before the request, so the reply cannot arrive while nothing is
        // listening.
        SiteManager.getInstance().addListener(profileCallback);
        profileService.requestUserProfile(null);
    }

    /**
     * Backs the list with twelve rows whose content lives in five parallel lists filled by
     * rebuildRows; index i of each list describes row i. All rows share one item layout, and
     * getView shows or hides its parts according to the row type. For the editable rows 1 to 8
     * each TYPE_ constant equals its row position. That is why updateField can be called with
     * TYPE_COUNTRY, TYPE_STATE, TYPE_ZIP or TYPE_BIRTH_DATE as its position argument.
     */
    private class ProfileAdapter extends BaseAdapter {
        /**
         * View type ids run from 0 to 10, and getViewTypeCount must stay at 11 to cover them. Both
         * headers share type 0, and the email and password rows sit at positions 10 and 11.
         */
        public static final int TYPE_HEADER = 0;
        public static final int TYPE_FIRST_NAME = 1;
        public static final int TYPE_LAST_NAME = 2;
        public static final int TYPE_BIRTH_DATE = 3;
        public static final int TYPE_COUNTRY = 4;
        public static final int TYPE_ADDRESS = 5;
        public static final int TYPE_CITY = 6;
        public static final int TYPE_STATE = 7;
        public static final int TYPE_ZIP = 8;
        public static final int TYPE_CHANGE_EMAIL = 9;
        public static final int TYPE_CHANGE_PASSWORD = 10;

        private LayoutInflater inflater;
        /**
         * Row type per position. getCount reads the size of values, so every list must always have
         * the same length.
         */
        private List itemTypes = new ArrayList();
        /**
         * Displayed text per row. The country row holds the selected index as a string, not the
         * country name; headers and account rows hold their label.
         */
        private List values = new ArrayList();
        private List subtexts = new ArrayList();
        private List hints = new ArrayList();
        /**
         * Length limit per row, read by the LengthFilter in getView and by setFieldText; it is 0
         * on rows without a text input.
         */
        private List maxLengths = new ArrayList();
        /**
         * Country names from a string array resource; spinner positions and selectedCountryIndex
         * index into this list.
         */
        private List countries = new ArrayList(); //needed for spinner population

        private int backgroundColor;
        private int textColor;
        private int hintColor;
        private int dividerColor;

        /**
         * Set once in the constructor by UiUtil. Moving into or out of this country switches the
         * hints between state/zip and province/postal code.
         */
        private int defaultCountryIndex;
        /**
         * Current country spinner position. rebuildRows resets it from the profile's country and
         * the country spinner listener changes it.
         */
        private int selectedCountryIndex;

        /**
         * State spinner position used when there is no profile and after a country change.
         */
        private int defaultStatePosition = 0;
        private int selectedStatePosition;

        /**
         * Colours and the country list are loaded before rebuildRows runs, because rebuildRows
         * reads countries and defaultCountryIndex.
         */
        public ProfileAdapter(Context context, UserProfile profile) {
            inflater = LayoutInflater.from(context);
            dividerColor = ContextCompat.getColor(context, R.color.sub_menu_divider);
            backgroundColor = ContextCompat.getColor(context, android.R.color.transparent);
            textColor = ContextCompat.getColor(context, R.color.sub_menu_text);
            hintColor = ContextCompat.getColor(context, R.color.text_hint);

            countries = Arrays.asList(getResources().getStringArray(R.array.arr_countries));
            defaultCountryIndex = UiUtil.getDefaultCountryPosition(context, countries);

            rebuildRows(context, profile);
        }

        @Override
        public boolean isEnabled(int position) {
            // Headers return false so they neither click nor highlight; every other row is
            // enabled.
            return ((int) itemTypes.get(position) != TYPE_HEADER);
        }

        @Override
        public int getCount() {
            return values.size();
        }

        @Override
        public Object getItem(int position) {
            return values.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return (int) itemTypes.get(position);
        }

        @Override
        public int getViewTypeCount() {
            // Must be greater than every id getItemViewType returns (0 to 10), or ListView
            // recycling can index out of range.
            return 11;
        }

        /**
         * Binds one row of the shared layout. Views are recycled across row types, so each branch
         * sets visibility, background and listeners again. The text-field branch also strips the
         * watchers, error and input type that a previous zip binding may have left.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // The holder caches child views and per-view state. defaultInputType is captured at
            // inflate time so a recycled zip field can be switched back to the layout's input
            // type.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.my_profile_list_item, null);
                holder = new ViewHolder();
                holder.nameRow = (LinearLayout) convertView.findViewById(R.id.ll_name);
                holder.labelView = (TextView) convertView.findViewById(R.id.lbl_name);
                holder.subtextView = (TextView) convertView.findViewById(R.id.lbl_subtext);
                holder.inputView = (EditText) convertView.findViewById(R.id.txt_name);
                holder.defaultInputType = holder.inputView.getInputType();
                holder.indicatorView = (ImageView) convertView.findViewById(R.id.iv_indicator);
                holder.spinnerView = (Spinner) convertView.findViewById(R.id.sp_spinner);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final EditText inputView;

            final ViewHolder finalHolder = holder;
            int viewType = getItemViewType(position);

            if (viewType == TYPE_HEADER) {
                setRowVisibility(finalHolder, true, false, false, false, false);

                finalHolder.labelView.setText((String) values.get(position));
                convertView.setBackgroundColor(dividerColor);
            } else if (viewType == TYPE_BIRTH_DATE) {
                // The date appears in the label rather than in an EditText, so it can only be
                // changed through the picker; an empty value shows the hint instead.
                setFieldText(position, values, finalHolder.labelView);
                setRowVisibility(finalHolder, true, false, false, false, false);
                convertView.setBackgroundColor(backgroundColor);

                finalHolder.labelView.setClickable(true);
                finalHolder.labelView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d(TAG, "onClick: Birth Date");
                        // The picker opens on today's month and day twenty years back, and
                        // setMaxDate stops any date after now from being picked.
                        Calendar cal = Calendar.getInstance();
                        int year = cal.get(Calendar.YEAR) - 20;
                        int month = cal.get(Calendar.MONTH);
                        int day = cal.get(Calendar.DAY_OF_MONTH);

                        DatePickerDialog dpd =
                                new DatePickerDialog(new ContextThemeWrapper(getActivity(),
                                        R.style.DialogTheme), new BirthDateSetListener(), year, month, day);
                        dpd.getDatePicker().setMaxDate(System.currentTimeMillis());
                        dpd.show();
                    }
                });
            } else if (viewType == TYPE_COUNTRY) {
                setRowVisibility(finalHolder, false, false, false, false, true);
                convertView.setBackgroundColor(backgroundColor);

                // A new adapter is set on every bind so that a spinner recycled from the state row
                // gets the country list back.
                final ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getContext(),
                        R.layout.spinner_item_sub_menu, countries);
                finalHolder.spinnerView.setAdapter(spinnerArrayAdapter);
                if (values.get(position) == null) {
                    finalHolder.spinnerView.setSelection(defaultCountryIndex);
                } else {
                    finalHolder.spinnerView.setSelection(selectedCountryIndex);
                }
                // Spinners report their selection after layout, and the position check stops that
                // report, or a rebind, from writing an unchanged country. A real change saves the
                // country and sets the state to the first entry of the US or Canada list, or to
                // empty for any other country. It then clears the zip, sending each change through
                // updateField.
                finalHolder.spinnerView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        Log.d(TAG, "onItemSelected position = " + position);
                        if (position >= countries.size()) {
                            return; // Ignore positions outside the country list
                        }

                        int lastCountryIndex = selectedCountryIndex;
                        if (position != selectedCountryIndex) {
                            selectedCountryIndex = position;
                            updateField(TYPE_COUNTRY, String.valueOf(selectedCountryIndex));
                            String[] statesArray = null;
                            if (((String) countries.get(selectedCountryIndex)).equalsIgnoreCase("United States")) {
                                statesArray = getResources().getStringArray(R.array.arr_usa_states);
                            } else if (((String) countries.get(selectedCountryIndex)).equalsIgnoreCase("Canada")) {
                                statesArray = getResources().getStringArray(R.array.arr_canada_states);
                            }
                            if (statesArray != null && statesArray.length > 0) {
                                updateField(TYPE_STATE, statesArray[0]);
                            } else {
                                updateField(TYPE_STATE, "");
                            }
                            updateField(TYPE_ZIP, "");

                            if (lastCountryIndex == defaultCountryIndex || position == defaultCountryIndex) {
                                // Moving to/from the default country switches between State/Zip and Province/Postal Code
                                view.clearFocus();
                                // rebuildRows reads userProfile, whose country updateField has
                                // just set, so the hints and state position follow the new
                                // country.
                                rebuildRows(outerFragment().getContext(), userProfile);
                            }
                            // Matches the first-entry state written above, since
                            // defaultStatePosition is 0.
                            selectedStatePosition = defaultStatePosition;
                            notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {}
                });
            } else if (viewType == TYPE_STATE) {
                setRowVisibility(finalHolder, false, false, false, false, true);
                convertView.setBackgroundColor(backgroundColor);

                String [] spinnerValues = null;
                // Only country indexes 0 and 1 have a state list. For any other index the spinner
                // is hidden and its listener removed, so a recycled spinner cannot write a stale
                // state, and the row is returned with nothing visible.
                if (selectedCountryIndex == 0) {  // Canada
                    spinnerValues = getResources().getStringArray(R.array.arr_canada_states);
                } else if (selectedCountryIndex == 1) {  // United States
                    spinnerValues = getResources().getStringArray(R.array.arr_usa_states);
                }
                if (spinnerValues == null) {
                    finalHolder.spinnerView.setOnItemSelectedListener(null);
                    finalHolder.spinnerView.setVisibility(View.GONE);
                    return convertView;
                }

                final ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getContext(),
                        R.layout.spinner_item_sub_menu, spinnerValues);
                finalHolder.spinnerView.setAdapter(spinnerArrayAdapter);
                // The saved position is restored only when the row has a state value.
                if (values.get(position) != null) {
                    finalHolder.spinnerView.setSelection(selectedStatePosition);
                }

                // As with countries, the position check filters out the spinner's own initial
                // report. A change stores the chosen name, then rebuilds the rows so that
                // selectedStatePosition and the row values are recomputed from the profile.
                finalHolder.spinnerView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        Log.d(TAG, "onItemSelected position = " + position);

                        if (position != selectedStatePosition) {
                            selectedStatePosition = position;
                            updateField(TYPE_STATE, spinnerArrayAdapter.getItem(position));

                            view.clearFocus();
                            rebuildRows(outerFragment().getContext(), userProfile);
                            notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {}
                });
            } else if (viewType == TYPE_CHANGE_EMAIL) {
                // The email row shows a subtext built by rebuildRows from the profile's email, or
                // the email hint when there is no profile. It also zeroes the label's top and
                // bottom padding, which the password row keeps.
                finalHolder.labelView.setText((String) values.get(position));
                setFieldText(position, subtexts, finalHolder.subtextView);

                setRowVisibility(finalHolder, true, true, false, true, false);
                finalHolder.labelView.setPadding(finalHolder.labelView.getPaddingLeft(), 0,
                        finalHolder.labelView.getPaddingRight(), 0);
                convertView.setBackgroundColor(backgroundColor);
            } else if (viewType == TYPE_CHANGE_PASSWORD) {
                finalHolder.labelView.setText((String) values.get(position));
                setRowVisibility(finalHolder, true, false, false, true, false);
                convertView.setBackgroundColor(backgroundColor);
            } else {
                // Covers the first name, last name, address, city and zip rows. The old zip
                // watcher, error and input type are removed first because this EditText may have
                // been bound to the zip row before.
                if (finalHolder.zipWatcher != null) {
                    finalHolder.inputView.removeTextChangedListener(finalHolder.zipWatcher);
                    finalHolder.zipWatcher = null;
                }
                finalHolder.inputView.setError(null);
                if (finalHolder.inputView.getInputType() != finalHolder.defaultInputType) {
                    finalHolder.inputView.setInputType(finalHolder.defaultInputType);
                }
                setFieldText(position, values, finalHolder.inputView);
                setRowVisibility(finalHolder, false, false, true, false, false);
                convertView.setBackgroundColor(backgroundColor);

                inputView = finalHolder.inputView;

                // Each bind replaces the hint watcher instead of adding another one, so a recycled
                // field never carries watchers for several positions.
                if (finalHolder.hintWatcher != null) {
                    inputView.removeTextChangedListener(finalHolder.hintWatcher);
                }
                finalHolder.hintWatcher = new HintResetWatcher(inputView, position);
                inputView.addTextChangedListener(finalHolder.hintWatcher);
                // The listeners below read the row position from this tag when they fire, instead
                // of capturing it when they are created.
                inputView.setTag(position);
                Log.d(TAG, "Setting limit: " + position + " to: " + maxLengths.get(position));
                // setFilters replaces all existing filters, so any zip filters from an earlier
                // bind are dropped here; the first name row, for example, gets a 50 character
                // limit.
                inputView.setFilters(new InputFilter[] { new InputFilter.LengthFilter((int) maxLengths.get(position))});

                // Done commits the trimmed text only when it differs from the stored value. An
                // empty first or last name puts the old text back and leaves the keyboard up; any
                // other change goes through updateField and refreshes the header name. Returning
                // false leaves the action to the default handling as well.
                inputView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        String newText;

                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            newText = v.getText().toString().trim();
                            int updatePosition = (int) v.getTag();
                            String oldText = (String) values.get(updatePosition);
                            if (!newText.equals(oldText)) {
                                int type = (int) itemTypes.get(updatePosition);
                                if ((type == TYPE_FIRST_NAME || type == TYPE_LAST_NAME) &&
                                        TextUtils.isEmpty(newText)) {
                                    // Reset the previous field value (no empty names)
                                    v.setText(oldText);
                                } else {
                                    updateField(updatePosition, newText);
                                    if (userProfile != null) {
                                        nameView.setText(userProfile.getFirstName() + " " +
                                                userProfile.getLastName());
                                    }

                                    UiUtil.hideKeyboard(getContext());
                                    v.clearFocus();
                                }
                            } else {
                                UiUtil.hideKeyboard(getContext());
                                v.clearFocus();
                            }
                        }
                        return false;
                    }
                });
                // Losing focus commits the same way as Done, so a value typed without pressing
                // Done is still saved; leaving City as "  abc " stores "abc".
                inputView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        String newText;
                        if (!hasFocus) {
                            newText = ((EditText) v).getText().toString().trim();
                            int updatePosition = (Integer) v.getTag();
                            String oldText = (String) values.get(updatePosition);
                            if (!newText.equals(oldText)) {
                                int type = (Integer) itemTypes.get(updatePosition);
                                if ((type == TYPE_FIRST_NAME || type == TYPE_LAST_NAME) &&
                                        TextUtils.isEmpty(newText)) {
                                    // Reset the previous field value (no empty names)
                                    ((EditText)v).setText(oldText);
                                } else {
                                    updateField(updatePosition, newText);
                                    if (userProfile != null) {
                                        nameView.setText(userProfile.getFirstName() + " " +
                                                userProfile.getLastName());
                                    }
                                }
                            }
                        }
                    }
                });

                // Zip handling depends on the profile's stored country, not on the spinner, so it
                // follows the last saved country. An empty country is treated like United States.
                if (viewType == TYPE_ZIP && userProfile != null) {
                    if (userProfile.getCountry().equalsIgnoreCase("")
                            || userProfile.getCountry().equalsIgnoreCase("United States")) {
                        InputFilter[] filterZipUS = new InputFilter[2];
                        filterZipUS[0] = new InputFilter.LengthFilter(5);
                        // Returning "" drops the whole inserted chunk if any character in it is
                        // not a digit, and null keeps it; pasting "12a45" inserts nothing, while
                        // typing "1" passes.
                        filterZipUS[1] = new InputFilter() {
                            @Override
                            public CharSequence filter(CharSequence source, int start, int end,
                                                       Spanned dest, int dstart, int dend) {
                                for (int i = start; i < end; i++) {
                                    if (!Character.isDigit(source.charAt(i))) {
                                        return "";
                                    }
                                }
                                return null;
                            }
                        };

                        inputView.setFilters(filterZipUS);
                        inputView.setInputType(InputType.TYPE_CLASS_NUMBER);
                        // Shows an error while the field holds 1 to 4 digits and clears it when
                        // the field is empty or has exactly 5; updateField stores "" for any US
                        // zip whose length is not 5.
                        finalHolder.zipWatcher = new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                if (s.length() > 0 && s.length() != 5) {
                                    inputView.setError(getString(R.string.val_err_usa_zip));
                                } else {
                                    inputView.setError(null);
                                }
                            }

                            @Override
                            public void afterTextChanged(Editable s) {}
                        };
                        inputView.addTextChangedListener(finalHolder.zipWatcher);
                   } else if (userProfile.getCountry().equalsIgnoreCase("Canada")) {
                        InputFilter[] filterZipCan = new InputFilter[3];
                        filterZipCan[0] = new InputFilter.LengthFilter(6);
                        // AllCaps runs before the character check, so "a1b" becomes "A1B" and
                        // passes, while any space or punctuation rejects the whole insertion.
                        filterZipCan[1] = new InputFilter.AllCaps();
                        filterZipCan[2] = new InputFilter() {
                            @Override
                            public CharSequence filter(CharSequence source, int start, int end,
                                                       Spanned dest, int dstart, int dend) {
                                for (int i = start; i < end; i++) {
                                    if (!Character.isDigit(source.charAt(i))
                                            && !Character.isAlphabetic(source.charAt(i))) {
                                        return "";
                                    }
                                }
                                return null;
                            }
                        };

                        inputView.setFilters(filterZipCan);
                        inputView.setInputType(InputType.TYPE_CLASS_TEXT);
                        // Same error rule as the US case, with a length of 6.
                        finalHolder.zipWatcher = new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                if (s.length() > 0 && s.length() != 6) {
                                    inputView.setError(getString(R.string.val_err_canada_zip));
                                } else {
                                    inputView.setError(null);
                                }
                            }

                            @Override
                            public void afterTextChanged(Editable s) {}
                        };
                        inputView.addTextChangedListener(finalHolder.zipWatcher);
                    }
                    // Setting the text again after the new filters and watcher are attached runs
                    // the stored value through them, so the error state matches it as soon as the
                    // row appears.
                    inputView.setText((String)values.get(position));
                }
            }
            return convertView;
        }

        /**
         * Each of the five parts is set on every call, so a recycled row never keeps visibility
         * left over from its previous type. The label and its container are always shown or hidden
         * together.
         */
        private void setRowVisibility(ViewHolder holder, boolean setNameRow, boolean setSubText,
                                      boolean setInputField, boolean setIndicator, boolean setSpinner) {
            if (setNameRow) {
                holder.nameRow.setVisibility(View.VISIBLE);
                holder.labelView.setVisibility(View.VISIBLE);
            } else {
                holder.labelView.setVisibility(View.GONE);
                holder.nameRow.setVisibility(View.GONE);
            }
            if (setSubText) {
                holder.subtextView.setVisibility(View.VISIBLE);
            } else {
                holder.subtextView.setVisibility(View.GONE);
            }
            if (setInputField) {
                holder.inputView.setVisibility(View.VISIBLE);
            } else {
                holder.inputView.setVisibility(View.GONE);
            }
            if (setIndicator) {
                holder.indicatorView.setVisibility(View.VISIBLE);
            } else {
                holder.indicatorView.setVisibility(View.INVISIBLE);  // Set to INVISIBLE to retain row formatting
            }
            if (setSpinner) {
                holder.spinnerView.setVisibility(View.VISIBLE);
            } else {
                holder.spinnerView.setVisibility(View.GONE);
            }
        }

        /**
         * An empty or null value shows the row's hint in the hint colour instead of text.
         * Otherwise the text is set and, on an EditText, the cursor moves to the end unless the
         * value has already reached the row's maximum length.
         */
        private void setFieldText(int i, List fieldValues, TextView target) {
            if (TextUtils.isEmpty((String)fieldValues.get(i))) {
                target.setHint((String) hints.get(i));
                target.setHintTextColor(hintColor);
            } else {
                target.setText((String) fieldValues.get(i));
                target.setTextColor(textColor);

                if (target instanceof EditText) {
                    if (((String) fieldValues.get(i)).length() < (int) maxLengths.get(i)) {
                        ((EditText) target).setSelection(target.getText().length());
                    }
                }
            }
        }

        /**
         * Takes a row position, not a type, and the edit is dropped when there is no profile. It
         * writes the field into userProfile, mirrors it into values, rebuilds the full name,
         * caches the profile and sends the whole profile to the service, so each committed edit
         * makes one update call.
         */
        private void updateField(int i, String newField) {
            Log.d(TAG, "updateUserProfile: position: " + i + " text: '" + newField + "'");

            if (userProfile == null) {
                Log.d(TAG, "updateUserProfile: discarding edit as mUserProfile is null");
                return;
            }

            switch ((int) itemTypes.get(i)) {
                case TYPE_FIRST_NAME:
                    userProfile.setFirstName(newField);
                    break;
                case TYPE_LAST_NAME:
                    userProfile.setLastName(newField);
                    break;
                case TYPE_BIRTH_DATE:
                    userProfile.setBirthDate(newField);
                    break;
                case TYPE_COUNTRY:
                    // The country row passes its spinner index as a string, so "1" becomes
                    // countries.get(1); a non-numeric string would throw NumberFormatException.
                    userProfile.setCountry((String) countries.get(Integer.parseInt(newField)));
                    break;
                case TYPE_ADDRESS:
                    userProfile.setAddress(newField);
                    break;
                case TYPE_CITY:
                    userProfile.setCity(newField);
                    break;
                case TYPE_STATE:
                    userProfile.setState(newField);
                    break;
                case TYPE_ZIP:
                    // A zip whose length does not fit the current country is stored as empty
                    // rather than rejected; "1234" for United States or "A1B2C" for Canada both
                    // become "", while other countries keep any text. The cleared value also goes
                    // into values below, so the field shows the hint on its next bind.
                    if (userProfile.getCountry().equalsIgnoreCase("United States")
                            && newField.length() != 5) {
                        newField = "";
                        userProfile.setZip("");
                    } else if (userProfile.getCountry().equalsIgnoreCase("Canada")
                            && newField.length() != 6) {
                        newField = "";
                        userProfile.setZip("");
                    } else {
                        userProfile.setZip(newField);
                    }
                    break;
            }
            // Keeps the displayed value in step with the profile, so the Done and focus handlers
            // compare against the saved text.
            values.set(i, newField);

            String fname;
            String lname;
            fname = userProfile.getFirstName();
            lname = userProfile.getLastName();
            // Builds the full name from the non-empty parts with one space between them; "Kim" and
            // "" give "Kim", and "" and "Lee" give "Lee". When both are empty the stored full name
            // is left unchanged.
            String fullName = "";
            if (!fname.isEmpty()) {
                fullName += fname;
                if (!lname.isEmpty()) {
                    fullName += " ";
                }
            }
            if (!lname.isEmpty()) {
                fullName += lname;
            }
            if (!fullName.isEmpty()) {
                userProfile.setFullName(fullName);
            }

            UserManager.getInstance().setUserProfile(userProfile);

            profileService.updateUserProfile(userProfile);
        }

        /**
         * Restores the row's hint and hint colour whenever the field is emptied, since
         * setFieldText sets them only while binding. Its position is fixed at creation, which is
         * why getView replaces it on every bind.
         */
        private class HintResetWatcher implements TextWatcher {
            private EditText inputView;
            private int position;

            private HintResetWatcher(EditText view, int position) {
                this.inputView = view;
                this.position = position;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(s.toString())) {
                    inputView.setHint((String) hints.get(position));
                    inputView.setHintTextColor(hintColor);
                }
            }
        }

        /**
         * DatePicker months are zero-based, so the stored text is month+1/day/year without
         * padding; month 0 and day 5 give "1/5/" followed by the year.
         */
        class BirthDateSetListener implements DatePickerDialog.OnDateSetListener {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                Log.d(TAG, "onDateSet - year:" + year + " month:" + (month + 1) +
                        " day:" + day);
                String newField = String.valueOf((month + 1) + "/"
                        + day + "/" + year);
                updateField(TYPE_BIRTH_DATE, newField);
                // Makes the label show the new value, which updateField has already written into
                // values.
                notifyDataSetChanged();
            }
        }

        /**
         * Clears and refills the five lists in display order, appending exactly one entry to each
         * list per row so their indexes stay aligned. The order here defines the row positions
         * that the TYPE_ constants rely on. It also recomputes selectedCountryIndex and
         * selectedStatePosition from the profile; with a null profile the field rows get null
         * values and the country row gets the default index.
         */
        void rebuildRows(Context context,
                         UserProfile profile) {
            itemTypes.clear();
            values.clear();
            subtexts.clear();
            hints.clear();
            maxLengths.clear();

            itemTypes.add(TYPE_HEADER);
            values.add(context.getString(R.string.my_profile_info));
            subtexts.add(null);
            hints.add(null);
            maxLengths.add(0);

            itemTypes.add(TYPE_FIRST_NAME);
            if (profile == null) {
                values.add(null);
            } else {
                values.add(profile.getFirstName());
            }
            subtexts.add(null);
            hints.add(context.getString(R.string.first_name));
            maxLengths.add(50);

            itemTypes.add(TYPE_LAST_NAME);
            if (profile == null) {
                values.add(null);
            } else {
                values.add(profile.getLastName());
            }
            subtexts.add(null);
            hints.add(context.getString(R.string.last_name));
            maxLengths.add(50);

            itemTypes.add(TYPE_BIRTH_DATE);
            if (profile == null) {
                values.add(null);
            } else {
                values.add(profile.getBirthDate());
            }
            subtexts.add(null);
            hints.add(context.getString(R.string.birth_date));
            maxLengths.add(20);

            itemTypes.add(TYPE_COUNTRY);
            if (profile == null) {
                selectedCountryIndex = defaultCountryIndex;
            } else {
                // UiUtil maps the profile's country name to a list position and is given
                // defaultCountryIndex as its fallback argument.
                selectedCountryIndex = UiUtil.getCountryPosition(context, profile.getCountry(), countries,
                        defaultCountryIndex);
            }
            values.add(String.valueOf(selectedCountryIndex));
            subtexts.add(null);
            hints.add(null);
            maxLengths.add(0);

            itemTypes.add(TYPE_ADDRESS);
            if (profile == null) {
                values.add(null);
            } else {
                values.add(profile.getAddress());
            }
            subtexts.add(null);
            hints.add(context.getString(R.string.address));
            maxLengths.add(100);

            itemTypes.add(TYPE_CITY);
            if (profile == null) {
                values.add(null);
            } else {
                values.add(profile.getCity());
            }
            subtexts.add(null);
            hints.add(context.getString(R.string.city));
            maxLengths.add(50);

            itemTypes.add(TYPE_STATE);
            if (profile == null) {
                selectedStatePosition = defaultStatePosition;
                values.add(null);
                subtexts.add(null);
            } else {
                String stateName = profile.getState();

                // First Check for Canada values
                Resources res = getResources();
                String[] arrayContents;
                // Any country other than Canada is looked up in the US state array.
                arrayContents= profile.getCountry().equalsIgnoreCase("Canada") ?
                        res.getStringArray(R.array.arr_canada_states) :
                        res.getStringArray(R.array.arr_usa_states);

                selectedStatePosition = UiUtil.getStatePosition(stateName, arrayContents, defaultStatePosition);

                values.add(stateName);
                subtexts.add(null);
            }

            // Hints follow the selected country: the default country gets state and zip code
            // wording, and any other country gets province and postal code.
            if (selectedCountryIndex == defaultCountryIndex) {
                hints.add(context.getString(R.string.state));
            } else {
                hints.add(context.getString(R.string.province));
            }
            maxLengths.add(50);

            itemTypes.add(TYPE_ZIP);
            if (profile == null) {
                values.add(null);
            } else {
                values.add(profile.getZip());
            }
            subtexts.add(null);

            if (selectedCountryIndex == defaultCountryIndex) {
                hints.add(context.getString(R.string.zip_code));
            } else {
                hints.add(context.getString(R.string.postal_code));
            }
            maxLengths.add(20);

            itemTypes.add(TYPE_HEADER);
            values.add(context.getString(R.string.account));
            subtexts.add(null);
            hints.add(null);
            maxLengths.add(0);

            itemTypes.add(TYPE_CHANGE_EMAIL);
            values.add(context.getString(R.string.change_email));
            // The email subtext is built only when a profile exists; without one, setFieldText
            // shows the email hint in its place.
            if (profile != null) {
                String accountText = context.getString(R.string.account_with_email, profile.getEmail());
                subtexts.add(accountText);
            } else {
                subtexts.add(null);
            }
            hints.add(context.getString(R.string.hint_email_address));
            maxLengths.add(0);

            itemTypes.add(TYPE_CHANGE_PASSWORD);
            values.add(context.getString(R.string.change_password));
            subtexts.add(null);
            hints.add(null);
            maxLengths.add(0);
        }

        /**
         * One holder per inflated row view, stored as the view's tag. The watcher fields let
         * getView detach the listeners a previous binding added before attaching new ones.
         */
        class ViewHolder {
            LinearLayout nameRow;
            TextView labelView;
            TextView subtextView;
            EditText inputView;
            ImageView indicatorView;
            Spinner spinnerView;
            TextWatcher hintWatcher;
            TextWatcher zipWatcher;
            int defaultInputType;
        }

        /**
         * Lets the anonymous listeners inside the adapter reach the enclosing fragment, where a
         * bare this would mean the listener itself.
         */
        final ProfileFragment outerFragment() {
            return ProfileFragment.this;
        }

    } // End of class ProfileAdapter

    /**
     * Implemented by the host activity; it receives 1 from the email row and 2 from the password
     * row.
     */
    public interface OnProfileActionListener {
        void onMyProfileFragmentInteraction(int newFragment);
    }

}
