/*
 * Informs the user they may not operate a device, with a single OK button that only closes the
 * dialog; nothing is reported back to the host. onStart, after the superclass shows the dialog,
 * recolors the button and restyles the message text.
 */
package com.calnelio.gtoaccess.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.gtoaccess.entrematic.R;

import androidx.core.content.ContextCompat;

public class NoPermissionToOperateDeviceFragment extends DialogFragment
{
    /**
     * Held so onStart can reach the shown dialog's button and message view.
     */
    private AlertDialog dialog;

    public NoPermissionToOperateDeviceFragment() {}

    public static NoPermissionToOperateDeviceFragment newInstance()
    {
        return new NoPermissionToOperateDeviceFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.dialog_no_permission_to_operate_device_text))
               .setTitle(R.string.dialog_no_permission_to_operate_device_title)
               .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
               {
                   public void onClick(DialogInterface dialog, int id)
                   {
                       NoPermissionToOperateDeviceFragment.this.getDialog().dismiss();
                   }
               });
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

            TextView title = (TextView)dialog.findViewById(android.R.id.message);
            title.setTextAppearance(R.style.TextAppearance_AppCompat_Medium);
            // Set after setTextAppearance, which can apply the style's own text color, so this
            // explicit color is the one that remains.
            title.setTextColor(ContextCompat.getColor(getContext(), R.color.modal_text));
        }
    }
}
