package com.calnelio.gtoaccess.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.calnelio.gtoaccess.adapter.DeviceListAdapter;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.calnelio.gtoaccess.model.Site;
import com.gtoaccess.entrematic.R;

import androidx.core.content.ContextCompat;

import app.model.Clock;
import app.model.Device;

import app.channel.ServiceRegistry;

/**
 * Maintenance reminder for one device. It offers to call or visit the installer, to remind later,
 * or to dismiss. setHomeDevice must be called before the dialog is created, because site and
 * device live in plain fields rather than in arguments; a recreated dialog finds them by their ids.
 */
public class MaintNotifyDialogFragment extends DialogFragment
{
    private AlertDialog dialog;
    Site site;
    Device homeDevice;

    public MaintNotifyDialogFragment() {}

    /**
     * ACTION_DIAL opens the dialer with the number filled in but does not place the call. A toast
     * is shown when no app can handle it.
     */
    private void dialPhone(String phoneNumber)
    {
        try
        {
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber)));
        }
        catch(ActivityNotFoundException ex)
        {
            Toast.makeText(getActivity(), getString(R.string.phone_error), Toast.LENGTH_LONG).show();
        }
    }

    private void openWebsite(String url)
    {
        if(!(url.startsWith("http://") || url.startsWith("https://")))
            url = "http://" + url;

        try
        {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
        catch(ActivityNotFoundException ex)
        {
            Toast.makeText(getActivity(), getString(R.string.web_error), Toast.LENGTH_LONG).show();
        }
    }

    public static MaintNotifyDialogFragment newInstance() { return new MaintNotifyDialogFragment(); }

    /**
     * The device is taken from the site's current configuration, the one that is sent.
     * When stillNeeds is true, the flag stays set and the list's maintenance display is turned
     * off. When false, the flag is cleared and the current time is recorded as the last
     * maintenance. Either way, the site configuration is then pushed to SiteManager and the SMP
     * handler.
     */
    public void clearDoesNeedMaintenance(boolean stillNeeds)
    {
        // A configuration that arrived while the dialog was open holds its own copy of the device.
        if (site.getHomeDevice(homeDevice.getGuid()) != null)
            homeDevice = site.getHomeDevice(homeDevice.getGuid());
        homeDevice.setDoesNeedMaintenance(stillNeeds);

        if(!stillNeeds)
            homeDevice.getMaintenance().setMaintenanceDate(Clock.currentTime());
        else
            DeviceListAdapter.mShowMaintenance = false;

        // Without a site configuration nothing is passed on, and the change stays only on the
        // in-memory device.
        final var ls2Site = site.getSiteConfiguration();

        if(ls2Site != null)
        {
            SiteManager.getInstance().siteConfig(ls2Site);
            ServiceRegistry.getSmpHandler().updateSiteConfig(ls2Site);
        }
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A dialog the system recreates finds its site and device again by the ids it saved.
        if(homeDevice == null && savedInstanceState != null)
        {
            site = SiteManager.getInstance().getSite(savedInstanceState.getString("site_id"));
            if(site != null)
                homeDevice = site.getHomeDevice(savedInstanceState.getString("device_id"));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString("site_id", site.getSiteId());
        outState.putString("device_id", homeDevice.getGuid());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        var activity = getActivity();
        String installerName = homeDevice.getInstallerName();
        String message;

        // An empty installer name falls back to the generic installer string, giving
        // "<maint_message> <maint_installer>.".
        if(installerName.isEmpty())
            message = activity.getString(R.string.maint_message) + " " + activity.getString(R.string.maint_installer) + ".";
        else
            message = activity.getString(R.string.maint_message) + " " + installerName + ".";

        String modelNumber = homeDevice.getModelNumber();

        // The model number is appended after a blank line only when it is non-empty.
        if(!modelNumber.isEmpty())
            message += "\n\n" + activity.getString(R.string.model_number) + ": " + modelNumber;

        final String phoneNumber = homeDevice.getInstallerPhoneNumber();
        final String website = homeDevice.getInstallerWebPage();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = activity.getLayoutInflater();
        final View content = inflater.inflate(R.layout.dialog_maint_notify, null);
        TextView dialogMessage = content.findViewById(R.id.maint_dialog_message);
        dialogMessage.setText(message);
        Button button = content.findViewById(R.id.btn_maint_call);

        // The call and website buttons are hidden when the device has no phone number or web page.
        if(phoneNumber.isEmpty())
        {
            button.setVisibility(View.GONE);
        }
        else
        {
            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    dialPhone(phoneNumber);
                }
            });
        }

        button = content.findViewById(R.id.btn_maint_web);

        if(website.isEmpty())
        {
            button.setVisibility(View.GONE);
        }
        else
        {
            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    openWebsite(website);
                }
            });
        }

        builder.setView(content)
               .setTitle(null)
               .setNeutralButton(R.string.maint_remind_later, new DialogInterface.OnClickListener()
               {
                   public void onClick(DialogInterface dialog, int id)
                   {
                       // Remind later keeps the maintenance flag set and only stops the list from
                       // showing the reminder.
                       DeviceListAdapter.mShowMaintenance = false;
                       clearDoesNeedMaintenance(true);
                       MaintNotifyDialogFragment.this.getDialog().dismiss();
                   }
               })
               .setNegativeButton(R.string.maint_dismiss, new DialogInterface.OnClickListener()
               {
                   public void onClick(DialogInterface dialog, int id)
                   {
                       // Dismiss clears the flag and stamps now as the last maintenance.
                       clearDoesNeedMaintenance(false);
                       MaintNotifyDialogFragment.this.getDialog().dismiss();
                   }
               });

        dialog = builder.create();
        return dialog;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        if(dialog != null)
        {
            int textColor = ContextCompat.getColor(getContext(), R.color.modal_button_text);
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(textColor);
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(textColor);
        }
    }

    /**
     * Must be called before the dialog is shown, because onCreateDialog reads homeDevice without a
     * null check.
     */
    public void setHomeDevice(Site site, Device homeDevice)
    {
        this.site = site;
        this.homeDevice = homeDevice;
    }
}
