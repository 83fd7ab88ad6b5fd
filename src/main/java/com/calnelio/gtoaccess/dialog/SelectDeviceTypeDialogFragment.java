/*
 * Shows a dialog where the user picks a device type for one slot, from either three gate types or
 * three auxiliary types, and reports the choice to the hosting activity. newInstance packs the
 * gate-or-auxiliary flag and the slot index into the fragment arguments. onCreate reads them back,
 * and onCreateDialog uses them to fill three rows of one shared layout with labels, icons and
 * click handlers. onAttach requires the activity to implement the listener, and onDetach clears
 * it, so a tap after detach only dismisses. Each tap sends the matching CellView.DeviceType with
 * the stored index, then closes the dialog.
 */
package com.calnelio.gtoaccess.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.calnelio.gtoaccess.view.CellView;
import com.gtoaccess.entrematic.R;

public class SelectDeviceTypeDialogFragment extends DialogFragment {
    /**
     * Callback the host activity implements. Its second argument receives the deviceIndex given to
     * newInstance, unchanged.
     */
    public interface OnFragmentInteractionListener {
        void onSelectDeviceTypeFragmentInteraction(CellView.DeviceType type, int deviceUuid);
    }

    private AlertDialog dialog;
    private OnFragmentInteractionListener listener;
    /**
     * Argument keys shared by newInstance and onCreate. If one side renames a key and the other
     * does not, onCreate falls back to defaults.
     */
    public static final String GATE_DEVICE = "gate_device";
    public static final String INDEX = "index";
    /**
     * When true, onCreateDialog offers gate types; when false, it offers auxiliary types.
     */
    private boolean isGateDevice;
    private int deviceIndex;

    public SelectDeviceTypeDialogFragment() {
        // Required empty public constructor
    }

    /**
     * Keeps the values in the arguments Bundle rather than in fields, so they survive when the
     * framework recreates the fragment through the empty constructor.
     */
    public static SelectDeviceTypeDialogFragment newInstance(boolean isGateDevice, int deviceIndex) {
        SelectDeviceTypeDialogFragment fragment = new SelectDeviceTypeDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean(GATE_DEVICE, isGateDevice);
        args.putInt(INDEX, deviceIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast makes implementing the listener a hard requirement of the host. On failure it
        // rethrows with a message that names the context.
        try {
            listener = (SelectDeviceTypeDialogFragment.OnFragmentInteractionListener) context;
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
            // The default of true applies only when the key is absent, and newInstance always
            // writes it. With no arguments at all, the fields keep their Java defaults of false
            // and 0, so the auxiliary choices show for index 0.
            isGateDevice = bundle.getBoolean(GATE_DEVICE, true);
            deviceIndex = bundle.getInt(INDEX);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The parent is null because the view is handed to the builder through setView below.
        View view = inflater.inflate(R.layout.dialog_select_device_type, null);
        TextView title = view.findViewById(R.id.lbl_select_type_title);
        // The three rows reuse one included layout, so iv_icon and lbl_name are looked up inside
        // each container; a lookup on the whole view would return the first row's views every
        // time.
        LinearLayout slidingContainer = view.findViewById(R.id.inc_sliding);
        ImageView slidingIcon = slidingContainer.findViewById(R.id.iv_icon);
        TextView slidingName = slidingContainer.findViewById(R.id.lbl_name);
        LinearLayout singleSwingContainer = view.findViewById(R.id.inc_single_swing);
        ImageView singleSwingIcon = singleSwingContainer.findViewById(R.id.iv_icon);
        TextView singleSwingName = singleSwingContainer.findViewById(R.id.lbl_name);
        LinearLayout dualSwingContainer = view.findViewById(R.id.inc_dual_swing);
        ImageView dualSwingIcon = dualSwingContainer.findViewById(R.id.iv_icon);
        TextView dualSwingName = dualSwingContainer.findViewById(R.id.lbl_name);

        // Example: newInstance(true, 2) followed by a tap on the middle icon calls the listener
        // with SWING_GATE and 2.
        if (isGateDevice) {
            title.setText(R.string.select_gate_type);
            slidingName.setText(R.string.sliding);
            slidingIcon.setImageResource(R.drawable.sliding_small_close);
            slidingIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is null after onDetach; the dialog is still dismissed in that
                    // case.
                    if (listener != null) {
                        listener.onSelectDeviceTypeFragmentInteraction(CellView.DeviceType.GATE, deviceIndex);
                    }
                    dismiss();
                }
            });
            singleSwingName.setText(R.string.single_swing);
            singleSwingIcon.setImageResource(R.drawable.swing_small_close);
            singleSwingIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onSelectDeviceTypeFragmentInteraction(CellView.DeviceType.SWING_GATE, deviceIndex);
                    }
                    dismiss();
                }
            });
            dualSwingName.setText(R.string.double_swing);
            dualSwingIcon.setImageResource(R.drawable.dswing_small_close);
            dualSwingIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onSelectDeviceTypeFragmentInteraction(CellView.DeviceType.DUAL_SWING_GATE, deviceIndex);
                    }
                    dismiss();
                }
            });
        } else {
            // In auxiliary mode the same rows carry outlet, aux2 and aux3. All three use one
            // drawable, so only the labels tell them apart.
            title.setText(R.string.select_aux_type);
            slidingName.setText(R.string.outlet);
            slidingIcon.setImageResource(R.drawable.aux_small_on);
            slidingIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onSelectDeviceTypeFragmentInteraction(CellView.DeviceType.OUTLET, deviceIndex);
                    }
                    dismiss();
                }
            });
            singleSwingName.setText(R.string.aux2);
            singleSwingIcon.setImageResource(R.drawable.aux_small_on);
            singleSwingIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onSelectDeviceTypeFragmentInteraction(CellView.DeviceType.AUX_SWING, deviceIndex);
                    }
                    dismiss();
                }
            });
            dualSwingName.setText(R.string.aux3);
            dualSwingIcon.setImageResource(R.drawable.aux_small_on);
            dualSwingIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onSelectDeviceTypeFragmentInteraction(CellView.DeviceType.AUX_DUAL_SWING, deviceIndex);
                    }
                    dismiss();
                }
            });
        }
        builder.setView(view);
        dialog = builder.create();
        return dialog;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the activity reference stops callbacks once the fragment has left its activity.
        listener = null;
    }
}
