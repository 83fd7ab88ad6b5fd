/*
 * Takes over a login wait that ran long. onCreate registers its own channel listener, and the
 * first of welcome, goodbye, the cancel button or a dialog cancel becomes a single callback to the
 * host activity. Channel events are posted to a main-looper handler, so report and the host
 * callback run on the UI thread. The user name, password and remember flag come from the arguments
 * and go back to the host unchanged, with the welcomed site lists on success.
 */
package com.calnelio.gtoaccess.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;

import com.calnelio.gtoaccess.manager.AppChannelManager;
import com.gtoaccess.entrematic.R;

import java.util.List;

import app.channel.CloudEventAdapter;

/**
 * Shown when the backend has not welcomed the login in time. It keeps waiting for the welcome and
 * reports the late result, or a failure on goodbye or cancel, to the host.
 */
public class TardyLoginDialogFragment extends DialogFragment
{
    public interface OnFragmentInteractionListener
    {
        void onTardyLoginDialogFragmentInteraction(boolean loginSuccess, String userName, String password, boolean remember, List<String> deviceIds, List<String> deviceNames, List<Long> completedItems);
    }

    private OnFragmentInteractionListener listener;
    private String userName;
    private String password;
    private boolean remember;
    /**
     * Channel callbacks post through this handler so that report never runs on the channel's own
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final CloudEventAdapter channelListener = new CloudEventAdapter()
    {
        @Override
        public void userWelcomedToBackend(String email, String userId, boolean confirmed, final List siteIds, final List siteNames, final List siteOrderIds)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The welcome's site ids, names and order ids are passed on raw. The host
                    // receives them as typed lists, with nulls on failure.
                    report(true, siteIds, siteNames, siteOrderIds);
                }
            });
        }

        @Override
        public void goodbye(DisconnectReason reason)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    report(false, null, null, null);
                }
            });
        }
    };

    public TardyLoginDialogFragment() {}

    public static TardyLoginDialogFragment newInstance(String userName, String password, boolean remember)
    {
        TardyLoginDialogFragment fragment = new TardyLoginDialogFragment();
        Bundle args = new Bundle();
        args.putString("user_name", userName);
        args.putString("password", password);
        args.putBoolean("remember", remember);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The host activity must implement the listener, or this cast throws ClassCastException on
        // attach.
        listener = (OnFragmentInteractionListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The fragment must be built through newInstance, because these reads need the arguments
        // bundle it sets.
        userName = getArguments().getString("user_name");
        password = getArguments().getString("password");
        remember = getArguments().getBoolean("remember");
        // false: a goodbye while waiting is answered here, not by the default return to welcome.
        AppChannelManager.getInstance().addListener(channelListener, false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.tardy_login_title)
                .setMessage(R.string.tardy_login_message)
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        report(false, null, null, null);
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        super.onCancel(dialog);
        // Back or a touch outside cancels the dialog, and that is reported like the cancel button.
        report(false, null, null, null);
    }

    @Override
    public void onDestroy()
    {
        // Also unregisters when the fragment is destroyed without ever reporting, so the channel
        // keeps no listener for a dead dialog.
        AppChannelManager.getInstance().removeListener(channelListener);
        super.onDestroy();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Once detached there is no host, so a later report only unregisters and returns.
        listener = null;
    }

    /**
     * Reports once: the listener is dropped before the host is told.
     */
    private void report(boolean loginSuccess, List siteIds, List siteNames, List siteOrderIds)
    {
        // Unregistering first stops further channel events from queuing more reports.
        AppChannelManager.getInstance().removeListener(channelListener);
        OnFragmentInteractionListener host = listener;
        listener = null;
        // The first call takes the host and clears the field, so any later call from the other
        // trigger paths returns here.
        if (host == null)
            return;
        // The dialog is dismissed before the host is told, so the host can show its next screen.
        // State loss is allowed, so a report arriving while the host's state is saved does not
        // throw.
        dismissAllowingStateLoss();
        host.onTardyLoginDialogFragmentInteraction(loginSuccess, userName, password, remember, siteIds, siteNames, siteOrderIds);
    }
}
