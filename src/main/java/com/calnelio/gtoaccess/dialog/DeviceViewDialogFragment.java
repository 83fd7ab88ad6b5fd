/*
 * Builds a confirmation dialog for removing a device from a site and reports the user's choice to
 * the hosting activity. newInstance stores the device and site names in the arguments, onCreate
 * reads them back, and onCreateDialog formats them into the message. onAttach binds the activity
 * as listener and onDetach clears it. onStart restyles the buttons and message once the dialog is
 * shown, and Remove reports true while Cancel reports false.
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

/**
 * A simple {@link DialogFragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link DeviceViewDialogFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link DeviceViewDialogFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class DeviceViewDialogFragment extends DialogFragment
{
    /**
     * Host activity, set in onAttach and nulled in onDetach, so a click after detachment reports
     * nothing.
     */
    private OnFragmentInteractionListener listener;
    /**
     * Kept so onStart can reach the shown dialog's buttons and message view.
     */
    private AlertDialog dialog;
    private String deviceName;
    private String siteName;

    public interface OnFragmentInteractionListener
    {
        void onDeviceViewDialogFragmentInteraction(boolean remove_device);
    }

    public DeviceViewDialogFragment() {}

    /**
     * The names travel in the arguments Bundle rather than fields so they survive the system
     * recreating the fragment; the device name goes under the key "removed_name".
     */
    public static DeviceViewDialogFragment newInstance(String deviceName, String siteName)
    {
        DeviceViewDialogFragment fragment = new DeviceViewDialogFragment();
        Bundle args = new Bundle();
        args.putString("removed_name", deviceName);
        args.putString("site_name", siteName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        try
        {
            // A host that does not implement the interface fails here, at attach time, rather than
            // later at a click.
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

        Bundle args = getArguments();

        // Without arguments, both names stay null.
        if(args != null)
        {
            deviceName = args.getString("removed_name");
            siteName = args.getString("site_name");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle args)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The format string receives the site name first and the device name second.
        builder.setMessage(getString(R.string.remove_device_description, siteName, deviceName))
               .setTitle(R.string.remove_device_title)
               .setPositiveButton(R.string.button_remove, new DialogInterface.OnClickListener()
               {
                   public void onClick(DialogInterface dialog, int id)
                   {
                       // Dismissal comes before the callback, so the host acts while the dialog is
                       // already closing.
                       DeviceViewDialogFragment.this.getDialog().dismiss();

                       if(listener != null)
                           listener.onDeviceViewDialogFragmentInteraction(true);
                   }
               })
               .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener()
               {
                   public void onClick(DialogInterface dialog, int id)
                   {
                       DeviceViewDialogFragment.this.getDialog().dismiss();

                       if(listener != null)
                           listener.onDeviceViewDialogFragmentInteraction(false);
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
            // The buttons and message view exist only once the dialog is shown, which
            // super.onStart does, so this styling must follow it.
            int textColor = ContextCompat.getColor(getContext(), R.color.modal_button_text);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(textColor);
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(textColor);
            TextView title = (TextView)dialog.findViewById(android.R.id.message);
            title.setTextAppearance(R.style.TextAppearance_AppCompat_Medium);
            // Set after setTextAppearance, which can apply the style's own text color, so this
            // color wins.
            title.setTextColor(ContextCompat.getColor(getContext(), R.color.modal_text));
        }
    }
}
