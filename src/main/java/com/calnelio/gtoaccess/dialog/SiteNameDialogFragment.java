/*
 * Asks for a site name, either for a new site or, after setRenameListenerAndSiteName, to rename an
 * existing one. That setter must run before the dialog is built, since onCreateDialog reads
 * renameMode and initialSiteName to prefill the field, hide the explanation and pick the title;
 * its listener is also kept by onAttach instead of casting the activity. OK sends the typed text,
 * "no thanks" sends the default name to the cancelled callback, and back or an outside tap sends
 * the initial or default name through the main callback. onStart disables OK when the field starts
 * empty, and a text watcher then enables OK only for text that is not blank.
 */
package com.calnelio.gtoaccess.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.calnelio.gtoaccess.util.UiUtil;
import com.gtoaccess.entrematic.R;

import androidx.core.content.ContextCompat;

public class SiteNameDialogFragment extends DialogFragment {
    public interface OnFragmentInteractionListener {
        void onSiteNameDialogFragmentInteraction(String siteName);
        void onSiteNameDialogCancelledInteraction(String siteName);
    }

    private EditText siteNameEdit;
    private AlertDialog dialog;
    private OnFragmentInteractionListener listener;
    /**
     * Null for a new site; in that case cancelling falls back to the default name.
     */
    private String initialSiteName;
    private boolean renameMode = false;

    public static SiteNameDialogFragment newInstance() {
        return new SiteNameDialogFragment();
    }

    public SiteNameDialogFragment() {}

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A listener set by setRenameListenerAndSiteName takes priority. Because onDetach
            // clears it, a later attach falls back to requiring the activity to implement the
            // interface.
            if (listener == null) {
                listener = (OnFragmentInteractionListener) context;
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_enter_site_name, null);
        siteNameEdit = view.findViewById(R.id.txt_site_name);
        if (initialSiteName != null) {
            siteNameEdit.setText(initialSiteName);
        }
        // Rename mode hides the explanatory line and, below, switches the title.
        if (renameMode) {
            view.findViewById(R.id.site_name_dialog_message).setVisibility(View.GONE);
        }
        // The watcher is added after the prefill, so setText does not trigger it; the enabled
        // state for the prefilled text comes from onStart.
        siteNameEdit.addTextChangedListener(new SiteNameDialogFragment.SiteNameTextWatcher());
        builder.setView(view)
                .setTitle(renameMode ? R.string.site_rename_title : R.string.site_name_title)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Each exit path hides the soft keyboard that the text field may have
                        // opened.
                        UiUtil.hideKeyboard(getActivity(), siteNameEdit);
                        getDialog().dismiss();
                        if (listener != null) {
                            // The text is sent as typed, without trimming.
                            listener.onSiteNameDialogFragmentInteraction(siteNameEdit.getText().toString());
                        }
                    }
                })
                .setNegativeButton(R.string.button_no_thanks, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        UiUtil.hideKeyboard(getActivity(), siteNameEdit);
                        getDialog().dismiss();
                        if (listener != null) {
                            // The cancelled callback receives the localized default name, not
                            // whatever was typed.
                            listener.onSiteNameDialogCancelledInteraction(getString(R.string.default_site_name));
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // On back press or an outside tap, rename mode keeps the existing name, and a
                    // new site gets the default name. In both cases the main callback is called,
                    // not the cancelled one.
                    public void onCancel(DialogInterface dialog) {
                        UiUtil.hideKeyboard(getActivity(), siteNameEdit);
                        getDialog().dismiss();
                        if (initialSiteName != null) {
                            listener.onSiteNameDialogFragmentInteraction(initialSiteName);
                        } else {
                            listener.onSiteNameDialogFragmentInteraction(getString(R.string.default_site_name));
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

        // Both buttons get the dialog background color every time the dialog starts.
        Button okButton = ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE);
        okButton.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.dialog_button_color));
        Button cancelButton = ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
        cancelButton.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.dialog_button_color));

        // Example: for a new site the field is empty, so OK starts disabled; in a rename with a
        // prefilled name the field is not empty, so OK stays enabled and the text colors are left
        // unchanged.
        if (dialog != null && siteNameEdit != null && TextUtils.isEmpty(siteNameEdit.getText().toString()))
        {
            int color = ContextCompat.getColor(getContext(), R.color.modal_button_text);
            okButton.setEnabled(false);
            okButton.setTextColor(color);
            cancelButton.setTextColor(color);
        }
    }

    /**
     * Must be called before the dialog is shown, because onCreateDialog reads these values only
     * once.
     */
    public void setRenameListenerAndSiteName(OnFragmentInteractionListener listener, String initialSiteName) {
        this.listener = listener;
        this.renameMode = true;
        this.initialSiteName = initialSiteName;
    }

    /**
     * An inner class, so that it can reach the enclosing dialog field to toggle OK.
     */
    private class SiteNameTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

        /**
         * Runs after every edit, including deletions, so clearing the field or leaving only spaces
         * disables OK again.
         */
        @Override
        public void afterTextChanged(Editable editable) {
            // OK is enabled only while the name holds more than spaces.
            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!TextUtils.isEmpty(editable.toString().trim()));
        }
    }
}
