/*
 * Tells the user they lack permission for a device and asks them to confirm or cancel, passing the
 * answer to the host activity. The activity is bound as listener in onAttach and cleared in
 * onDetach. Confirm passes true and Cancel passes false to
 * onNoPermissionDialogFragmentInteraction. onStart, after the superclass has shown the dialog,
 * recolors both buttons and restyles the message text.
 */
package com.calnelio.gtoaccess.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.gtoaccess.entrematic.R;

import androidx.core.content.ContextCompat;

public class NoPermissionDialogFragment extends DialogFragment
{
    /**
     * Null before attach and after detach, in which case a click only dismisses.
     */
    private OnFragmentInteractionListener listener;
    private AlertDialog dialog;

    public interface OnFragmentInteractionListener
    {
        void onNoPermissionDialogFragmentInteraction(boolean isAdministrator);
    }

    public NoPermissionDialogFragment() {}

    /**
     * No arguments are needed because the message and title are fixed string resources.
     */
    public static NoPermissionDialogFragment newInstance() { return new NoPermissionDialogFragment(); }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        
        try
        {
            // The cast checks at attach time that the host implements the interface; on failure it
            // is rethrown with the host's description.
            listener = (OnFragmentInteractionListener) context;
        }
        catch(ClassCastException ex)
        {
            throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        var builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.no_device_permission))
               .setTitle(R.string.no_device_permission_title)
               .setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener()
               {
                   public void onClick(DialogInterface dialog, int id)
                   {
                       // Both buttons dismiss before the callback, so the host handles the answer
                       // while the dialog closes.
                       NoPermissionDialogFragment.this.getDialog().dismiss();

                       if(listener != null)
                           listener.onNoPermissionDialogFragmentInteraction(true);
                   }
               })
               .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener()
               {
                   public void onClick(DialogInterface dialog, int id)
                   {
                       NoPermissionDialogFragment.this.getDialog().dismiss();

                       if(listener != null)
                           listener.onNoPermissionDialogFragmentInteraction(false);
                   }
               });
        dialog = builder.create();
        return dialog;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        if(dialog != null)
        {
            int textColor = ContextCompat.getColor(getContext(), R.color.modal_button_text);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(textColor);
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(textColor);

            // The message view exists only once the dialog has been shown, which is why this
            // styling sits in onStart after super.onStart.
            TextView title = (TextView)dialog.findViewById(android.R.id.message);

            title.setTextAppearance(R.style.TextAppearance_AppCompat_Medium);

            title.setTextColor(ContextCompat.getColor(getContext(), R.color.modal_text));
        }
    }
}
