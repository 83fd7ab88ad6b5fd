/*
 * Builds one of six site dialogs, a notice or a confirmation, chosen by an int type code.
 * newInstance writes the type, names and positions into the arguments, onCreate copies them into
 * fields, and onCreateDialog branches on the type to set title, message and buttons. The warning
 * and error types show only OK and report nothing. Removing or leaving a site confirms through the
 * one-argument callback, while removing a member or a device confirms through the three-argument
 * callback, which carries the list positions back. Cancel only dismisses, and onStart restyles
 * whatever dialog was built.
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

public class SiteMenuDialogFragment extends DialogFragment {
    /**
     * Type codes read by onCreateDialog. A value that matches none of them gives a dialog with no
     * title, message or buttons, because no branch runs.
     */
    public static final int DIALOG_REMOVE_MEMBER = 1;
    public static final int DIALOG_REMOVE_SITE_WARNING = 2;
    public static final int DIALOG_REMOVE_SITE = 3;
    public static final int DIALOG_LEAVE_SITE = 4;
    public static final int DIALOG_DELETE_SITE_ERROR = 5;
    public static final int DIALOG_REMOVE_DEVICE = 6;

    private AlertDialog dialog;
    private int dialogType;
    private String removedName;
    private String siteName;
    /**
     * position and screenPosition are never read here. They are handed back unchanged in the
     * three-argument callback so the host knows which entry to remove.
     */
    private int position;
    private int screenPosition;
    private SiteMenuDialogFragment.OnFragmentInteractionListener listener;

    public SiteMenuDialogFragment() {}

    /**
     * Full factory for member or device removal, which need the removed name and both positions.
     */
    public static SiteMenuDialogFragment newInstance(int dialogType, String removedName, String siteName, int position, int screenPosition) {
        SiteMenuDialogFragment fragment = new SiteMenuDialogFragment();
        Bundle args = new Bundle();
        args.putInt("dialog_type", dialogType);
        args.putString("removed_name", removedName);
        args.putString("site_name", siteName);
        args.putInt("position", position);
        args.putInt("screen_position", screenPosition);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Short factory for the site-level types. removedName stays null, and position and
     * screenPosition read as 0 because getInt returns 0 for a missing key.
     */
    public static SiteMenuDialogFragment newInstance(int dialogType, String siteName) {
        SiteMenuDialogFragment fragment = new SiteMenuDialogFragment();
        Bundle args = new Bundle();
        args.putInt("dialog_type", dialogType);
        args.putString("site_name", siteName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (SiteMenuDialogFragment.OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();

        if (bundle != null) {
            // A missing key yields 0, which matches no type code.
            dialogType = bundle.getInt("dialog_type");
            removedName = bundle.getString("removed_name");
            siteName = bundle.getString("site_name");
            position = bundle.getInt("position");
            screenPosition = bundle.getInt("screen_position");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String message;

        if (dialogType == DIALOG_REMOVE_SITE_WARNING || dialogType == DIALOG_DELETE_SITE_ERROR) {
            if (dialogType == DIALOG_REMOVE_SITE_WARNING) {
                // siteName fills the placeholder in the string resource; if siteName is null the
                // formatter prints "null".
                message = getString(R.string.remove_site_warning, siteName);
                builder.setTitle(R.string.remove_site_warning_title);
            } else {
                message = getString(R.string.delete_site_error, siteName);
                builder.setTitle(R.string.delete_site_error_title);
            }
            builder.setMessage(message)
                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Informational only: closing this dialog sends nothing to the host.
                            getDialog().dismiss();
                        }
                    });
        } else if (dialogType == DIALOG_REMOVE_SITE || dialogType == DIALOG_LEAVE_SITE) {
            if (dialogType == DIALOG_REMOVE_SITE) {
                message = getString(R.string.remove_site, siteName);
                builder.setTitle(R.string.remove_site_title);
            } else {
                message = getString(R.string.leave_site, siteName);
                builder.setTitle(R.string.leave_site_title);
            }
            builder.setMessage(message)
                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            getDialog().dismiss();
                            if (listener != null) {
                                // Leaving and removing a site share this one-argument callback, so
                                // the host has to remember which type it opened.
                                listener.onSiteMenuDialogFragmentInteraction(true);
                            }
                        }
                    })
                    .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            getDialog().dismiss();
                        }
                    });
        } else if (dialogType == DIALOG_REMOVE_MEMBER) {
            // removedName is passed twice, because the format arguments must follow the
            // placeholder order of the string. For example, names X and Y give the arguments (X,
            // Y, X).
            builder.setMessage(getString(R.string.remove_member_description, removedName, siteName, removedName))
                    .setTitle(R.string.remove_member_title)
                    .setPositiveButton(R.string.button_remove, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            getDialog().dismiss();
                            if (listener != null) {
                                // Positions are echoed back exactly as given to newInstance.
                                listener.onSiteMenuDialogFragmentInteraction(true, position,screenPosition);
                            }
                        }
                    })
                    .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            getDialog().dismiss();
                        }
                    });
        } else if (dialogType == DIALOG_REMOVE_DEVICE) {
            // The order here is siteName then removedName, the reverse of the member branch; it
            // has to match this string's placeholders.
            builder.setMessage(getString(R.string.remove_device_description, siteName, removedName))
                    .setTitle(R.string.remove_device_title)
                    .setPositiveButton(R.string.button_remove, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            getDialog().dismiss();
                            if (listener != null) {
                                listener.onSiteMenuDialogFragmentInteraction(true, position, screenPosition);
                            }
                        }
                    })
                    .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            getDialog().dismiss();
                        }
                    });
        }
        // Kept in a field so that onStart can restyle the same instance returned to the framework.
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
        if (dialog != null) {
            int color = ContextCompat.getColor(getContext(), R.color.modal_button_text);
            // Both buttons are recolored whatever the type, including types that were built with
            // only OK.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(color);
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(color);
            TextView messageText = dialog.findViewById(android.R.id.message);
            messageText.setTextAppearance(R.style.TextAppearance_AppCompat_Medium);
            // The color follows setTextAppearance because the appearance would otherwise set the
            // text color from its style.
            messageText.setTextColor(ContextCompat.getColor(getContext(), R.color.modal_text));
        }
    }

    /**
     * Two overloads: the site-level confirmations call the first, and member or device removal
     * calls the second.
     */
    public interface OnFragmentInteractionListener {
        void onSiteMenuDialogFragmentInteraction(boolean confirmed);
        void onSiteMenuDialogFragmentInteraction(boolean confirmed, int position, int screenPosition);
    }
}
