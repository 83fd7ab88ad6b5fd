/*
 * Shows an installer's name, phone and email and a model number for one device, and lets the user
 * dial the phone or email the address. The site and device ids come from the arguments written by
 * newInstance and read in onCreate. The views are bound in onCreateView, where the contact rows
 * and their text views share one click listener that decides by view id. onViewCreated looks up a
 * Firestore instance on a named Firebase app.
 */
package com.calnelio.gtoaccess.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;

import com.google.firebase.firestore.FirebaseFirestore;
import com.gtoaccess.entrematic.R;

import com.google.firebase.FirebaseApp;

public class ViewInstallerInfoFragment extends BaseLoggedInFragment {

    private String siteId;
    private String deviceId;

    private AppCompatEditText installerNameField;
    private AppCompatTextView installerPhoneView;
    private AppCompatTextView installerEmailView;
    private AppCompatEditText modelNumberField;

    private ProgressBar loadingProgressBar;

    public static ViewInstallerInfoFragment newInstance(String siteId, String deviceId) {
        ViewInstallerInfoFragment fragment = new ViewInstallerInfoFragment();
        Bundle args = new Bundle();
        // These keys must match the ones onCreate reads; without arguments both ids stay null.
        args.putString("site_id", siteId);
        args.putString("device_id", deviceId);
        fragment.setArguments(args);
        return fragment;
    }

    public ViewInstallerInfoFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            siteId = args.getString("site_id");
            deviceId = args.getString("device_id");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_view_installer_info, container, false);

        installerNameField = rootView.findViewById(R.id.installer_name);

        installerPhoneView = (AppCompatTextView) rootView.findViewById(R.id.installer_phone);
        installerEmailView = (AppCompatTextView) rootView.findViewById(R.id.installer_email);

        modelNumberField = (AppCompatEditText) rootView.findViewById(R.id.model_number);

        loadingProgressBar = rootView.findViewById(R.id.pb_loading);

        // The row and its text view share one listener, so a tap on either does the same thing.
        rootView.findViewById(R.id.lay_phone).setOnClickListener(contactClickListener);
        rootView.findViewById(R.id.lay_email).setOnClickListener(contactClickListener);

        installerPhoneView.setOnClickListener(contactClickListener);
        installerEmailView.setOnClickListener(contactClickListener);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // FirebaseApp.getInstance with a name throws IllegalStateException when no app of that
        // name has been initialized, so that app must be set up before this view is created.
        FirebaseFirestore.getInstance(FirebaseApp.getInstance("gdo-data-app"));

    }

    /**
     * Chooses the action from the tapped view's id; when the matching text is empty it returns
     * without starting anything.
     */
    View.OnClickListener contactClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent;

            switch (v.getId()) {

                case R.id.installer_phone:
                case R.id.lay_phone:
                    if (TextUtils.isEmpty(installerPhoneView.getText().toString())) {
                        return;
                    }
                    // ACTION_DIAL only opens the dialer with the number filled in; the user still
                    // places the call.
                    intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + installerPhoneView.getText().toString()));
                    startActivity(intent);
                    break;

                case R.id.installer_email:
                case R.id.lay_email:
                    if (TextUtils.isEmpty(installerEmailView.getText().toString())) {
                        return;
                    }
                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    // EXTRA_EMAIL takes an array of recipients, here just the one shown address.
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{installerEmailView.getText().toString()});
                    // resolveActivity returns null when no installed app handles the send intent,
                    // and then a toast is shown instead of the chooser.
                    if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                        startActivity(Intent.createChooser(intent, "Choose email client"));
                    } else {
                        Toast.makeText(getContext(), "Email is not configured", Toast.LENGTH_SHORT).show();
                    }
                    break;

            }
        }

    };

}
