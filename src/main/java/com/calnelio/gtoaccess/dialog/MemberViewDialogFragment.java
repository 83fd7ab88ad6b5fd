/*
 * Confirms removing a member from a site, with a check box asking whether to remove them from all
 * sites. The names come in through newInstance's arguments and are read in onCreate.
 * onCreateDialog inflates a custom layout, fills in its description and wires the buttons. The
 * host activity, bound in onAttach, hears about the check box only when Remove is pressed; Cancel
 * just closes the dialog without telling the host.
 */
package com.calnelio.gtoaccess.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.gtoaccess.entrematic.R;

import androidx.core.content.ContextCompat;

public class MemberViewDialogFragment extends DialogFragment
{
    /**
     * Set in onAttach from the host activity and cleared in onDetach.
     */
    private OnFragmentInteractionListener listener;
    private AlertDialog dialog;
    private String siteName;
    private String memberName;

    public interface OnFragmentInteractionListener
    {
        void onMemberViewDialogFragmentInteraction(boolean allSites);
    }

    public MemberViewDialogFragment() {}

    public static MemberViewDialogFragment newInstance(String siteName, String memberName)
    {
        var fragment = new MemberViewDialogFragment();
        var args = new Bundle();
        args.putString("site_name", siteName);
        args.putString("member_name", memberName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        
        try
        {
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

        var args = getArguments();

        if(args != null)
        {
            siteName = args.getString("site_name");
            memberName = args.getString("member_name");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        var builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.remove_member_title);
        var inflater = getActivity().getLayoutInflater();
        var view = inflater.inflate(R.layout.dialog_remove_member, null);
        var descriptionView = (TextView)view.findViewById(R.id.lbl_remove_member_description);
        // The format string receives the member name, the site name, then the member name again,
        // so the member appears twice in the description.
        descriptionView.setText(getString(R.string.remove_member_description, memberName, siteName, memberName));
        // Captured by the Remove listener and read at click time, so the box's state at the moment
        // of the press is what gets reported.
        var deleteFromAllSitesCheckBox = (CheckBox)view.findViewById(R.id.cb_remove_from_all_sites);
        builder.setView(view)
               .setPositiveButton(R.string.button_remove, new DialogInterface.OnClickListener()
               {
                   public void onClick(DialogInterface dialog, int id)
                   {
                       MemberViewDialogFragment.this.getDialog().dismiss();

                       if(listener != null)
                       {
                           // A layout lacking the check box reports false.
                           boolean allSites = deleteFromAllSitesCheckBox != null ? deleteFromAllSitesCheckBox.isChecked() : false;
                           listener.onMemberViewDialogFragmentInteraction(allSites);
                       }
                   }
               })
               .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener()
               {
                   public void onClick(DialogInterface dialog, int id)
                   {
                       MemberViewDialogFragment.this.getDialog().dismiss();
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
            // Runs after super.onStart has shown the dialog, when both buttons exist; only the
            // buttons are recolored here because the text sits in the custom layout.
            int textColor = ContextCompat.getColor(getContext(), R.color.modal_button_text);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(textColor);
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(textColor);
        }
    }
}
