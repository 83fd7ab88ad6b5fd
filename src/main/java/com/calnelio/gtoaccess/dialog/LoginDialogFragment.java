/*
 * Shows one of two login error alerts chosen by an integer passed to newInstance. A value of 1
 * means too many attempts and gets a single OK button. A value of 2 means a locked account and
 * gets OK plus a button that opens the configured password-reset page. onCreate reads the state
 * from the arguments, onCreateDialog picks the content, and onStart recolors the buttons and
 * message after the dialog is shown.
 */
package com.calnelio.gtoaccess.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.gtoaccess.entrematic.R;

import androidx.core.content.ContextCompat;

import config.AppConfig;

public class LoginDialogFragment extends DialogFragment
{
    private AlertDialog dialog;
    /**
     * Stays 0 when no arguments were set, which matches neither branch in onCreateDialog.
     */
    private int errorState;

    public LoginDialogFragment()
    {
    }

    public static LoginDialogFragment newInstance(int errorState)
    {
        LoginDialogFragment fragment = new LoginDialogFragment();
        Bundle args = new Bundle();
        args.putInt("login_error_state", errorState);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if(getArguments() != null)
        {
            errorState = getArguments().getInt("login_error_state");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle args)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Any value other than 1 or 2 leaves the builder without a message, title or buttons.
        if(errorState == 1)
        {
            builder.setMessage(R.string.excessive_attempts_alert)
                   .setTitle(R.string.login_title_excessive_attempts)
                   .setPositiveButton(R.string.button_ok,
                       new DialogInterface.OnClickListener()
                       {
                           public void onClick(DialogInterface dialog, int id)
                           {
                               LoginDialogFragment.this.getDialog().dismiss();
                           }
                       });
        }
        else
        if(errorState == 2)
        {
            builder.setMessage(R.string.locked_account_alert)
                   .setTitle(R.string.login_title_locked_account)
                   .setPositiveButton(R.string.reset_password,
                       new DialogInterface.OnClickListener()
                       {
                           public void onClick(DialogInterface dialog, int id)
                           {
                               LoginDialogFragment.this.getDialog().dismiss();
                               // Dismisses first, then hands the reset address from AppConfig to
                               // whatever activity handles ACTION_VIEW for that URI.
                               startActivity(new Intent(Intent.ACTION_VIEW,
                                   Uri.parse(AppConfig.getInstance().resetPasswordUrl)));
                           }
                       })
                   .setNegativeButton(R.string.button_ok, new DialogInterface.OnClickListener()
                   {
                       public void onClick(DialogInterface dialog, int id)
                       {
                           LoginDialogFragment.this.getDialog().dismiss();
                       }
                   });
        }

        dialog = builder.create();
        return dialog;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        if(dialog != null)
        {
            int textColor = ContextCompat.getColor(getContext(), R.color.modal_button_text);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(textColor);

            // Only state 2 adds a negative button; for state 1 getButton returns null, hence the
            // check below.
            TextView button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);

            if(button != null)
                button.setTextColor(ContextCompat.getColor(getContext(), R.color.modal_button_text));

            TextView title = (TextView)dialog.findViewById(android.R.id.message);

            // The framework medium appearance is applied before the color so the explicit color
            // set next is the one that stays.
            title.setTextAppearance(android.R.style.TextAppearance_Medium);

            title.setTextColor(ContextCompat.getColor(getContext(), R.color.modal_text));
        }
    }
}
