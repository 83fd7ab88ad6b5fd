/*
 * Builds a message-only alert whose OK button just closes it; nothing is reported back, so a
 * caller only has to show it.
 */
package com.calnelio.gtoaccess.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.gtoaccess.entrematic.R;

/**
 * Information-only dialog telling that UL lockout blocks operating the device. No listener.
 */
public class UlLockoutDialogFragment extends DialogFragment
{
    public UlLockoutDialogFragment() {}

    public static UlLockoutDialogFragment newInstance()
    {
        return new UlLockoutDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.ul_lockout_enabled)
                .setPositiveButton(R.string.button_ok, null)
                .create();
    }
}
