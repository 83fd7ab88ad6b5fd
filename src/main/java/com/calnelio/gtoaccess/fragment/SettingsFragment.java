/*
 * Shows two switches that read and write tutorial flags kept by GtoApplication: one for the
 * add-device tutorial and one, with the overlay id, that drives both the create-site and device
 * first-time flags. Each switch is set from the stored value before its listener is attached, and
 * every toggle is saved at once.
 */
package com.calnelio.gtoaccess.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.calnelio.gtoaccess.application.GtoApplication;
import com.gtoaccess.entrematic.R;

public class SettingsFragment extends Fragment {

    private static final String logTag = "SettingsFragment";

    public SettingsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create an instance of
     * this fragment.
     *
     * @return A new instance of fragment SettingsFragment.
     */
    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        SwitchCompat addDeviceCB = (SwitchCompat) rootView.findViewById(R.id.cb_add_device);
        // Set before attaching the listener, so showing the stored value does not write it back.
        addDeviceCB.setChecked(GtoApplication.getAddDeviceTutorial());
        addDeviceCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                Log.d(logTag, "onCheckedChanged: isChecked = " + isChecked);
                GtoApplication.saveAddDeviceTutorial(isChecked);
            }

        });
        SwitchCompat overlayCB = (SwitchCompat) rootView.findViewById(R.id.cb_overlay);
        // The initial state comes from the create-site flag only, while a toggle writes the same
        // value to both the create-site and device flags, so the two match after any change made
        // here.
        overlayCB.setChecked(GtoApplication.getFteCreateSite());
        overlayCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                Log.d(logTag, "onCheckedChanged: isChecked = " + isChecked);
                GtoApplication.saveFteCreateSite(isChecked);
                GtoApplication.saveFteDevice(isChecked);
            }

        });
        return rootView;
    }

}
