/*
 * Shows a one-button notice that a site was already created, and tells the host activity when the
 * user acknowledges it. onAttach requires the activity to implement the listener, and
 * onCreateDialog builds the AlertDialog and keeps it in a field. onStart, which runs once the
 * dialog's views exist, recolors the button and the message. The OK handler dismisses first and
 * then calls back, unless onDetach has already cleared the listener.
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

public class SiteAlreadyCreatedDialogFragment extends DialogFragment {
    public interface OnFragmentInteractionListener {
        void onSiteAlreadyCreatedDialogFragmentInteraction();
    }
    private AlertDialog dialog;
    private OnFragmentInteractionListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the interface fails here at attach time, not later at
            // the moment of the click.
            listener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle SavedInstanceState) {
        super.onCreate(SavedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle SavedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The message is resolved to a String through getString, while the title is passed as a
        // resource id; the builder accepts either.
        builder.setMessage(getString(R.string.site_already_created_description))
                .setTitle(R.string.site_already_created_description_title)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The dialog is dismissed before the callback runs, so the host reacts
                        // with the notice already closing.
                        getDialog().dismiss();
                        if (listener != null) {
                            listener.onSiteAlreadyCreatedDialogFragmentInteraction();
                        }
                    }
                });
        dialog = builder.create();
        return dialog;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The button and message views are styled here, not in onCreateDialog, because the builder
        // creates them only when the dialog is set up for display.
        if (dialog != null) {
            int color = ContextCompat.getColor(getContext(), R.color.modal_button_text);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(color);
            TextView messageText = dialog.findViewById(android.R.id.message);
            messageText.setTextAppearance(R.style.TextAppearance_AppCompat_Medium);
            // The color is set after setTextAppearance, which applies the style's own text color;
            // reversing the two lines would lose modal_text.
            messageText.setTextColor(ContextCompat.getColor(getContext(), R.color.modal_text));
        }
    }

    /**
     * Creates a new instance of this fragment.
     *
     * @return  A new instance of fragment SiteAlreadyCreatedDialogFragment.
     */
    public static SiteAlreadyCreatedDialogFragment newInstance() {
        return new SiteAlreadyCreatedDialogFragment();
    }
}
