/*
 * Edits the installer details of the owner's garage in InstallerInformationActivity and checks
 * that going back sends them in the site configuration, both on a fresh screen and on one
 * recreated first. garagePicked signs in and waits for the garage to reach SiteManager, then
 * builds the screen and clicks the garage row. backSaves goes back and waits until the site holds
 * a newer configuration with the expected installer name. The session is ended after each test.
 */
package com.calnelio.gtoaccess.activity;

import static com.calnelio.gtoaccess.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.calnelio.gtoaccess.manager.SiteManager;
import com.calnelio.gtoaccess.model.Site;
import com.gtoaccess.entrematic.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.channel.ServiceRegistry;
import app.model.Device;
import app.model.SiteConfiguration;

/** Installer information of a device, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class InstallerJobsTest {
    /**
     * Device id of the garage on the owner's site.
     */
    static final String GARAGE = "E4182AA7-5F15-4931-A8E8-6A93421877C9";

    @After
    public void logOut() {
        ServiceRegistry.getCmpHandler().logoutUser();
    }

    /** The owner's installer screen, with the garage picked from its device list. */
    private static ActivityController<InstallerInformationActivity> garagePicked() throws Exception {
        startRemembered(OWNER, OWNER_PASSWORD, OWNER_ID);
        // Waits for the login's site data to hold the garage before the screen is built.
        waitFor(() -> SiteManager.getInstance().getHomeDevice(GARAGE) != null);
        ActivityController<InstallerInformationActivity> controller = Robolectric.buildActivity(InstallerInformationActivity.class).setup();
        ListView devices = controller.get().findViewById(R.id.lv_list);
        waitFor(() -> shows(devices, "Garage"));
        // Clicks each row showing "Garage"; performItemClick runs the list's item listener with
        // that row's position.
        for (int i = 0; i < devices.getChildCount(); i++)
            if (shows(devices.getChildAt(i), "Garage")) devices.performItemClick(devices.getChildAt(i), i, 0);
        // Runs the work the click posted, so the fields are filled before the controller is
        // returned.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Goes back from the screen and waits for the configuration that holds the installer's name. */
    private static Site backSaves(InstallerInformationActivity screen, String installerName) throws Exception {
        Site site = SiteManager.getInstance().getSiteFromDeviceId(GARAGE);
        // The configuration held before going back.
        SiteConfiguration sent = site.getSiteConfiguration();
        screen.onBackPressed();
        // The identity check ends the wait only on a configuration received after back, and not on
        // the one held before it.
        waitFor(() -> site.getSiteConfiguration() != sent
                && installerName.equals(site.getSiteConfiguration().findDeviceByName(GARAGE).getInstallerName()));
        return site;
    }

    @Test
    public void theInstallerOfADeviceIsEditedAndSavedOnBack() throws Exception {
        InstallerInformationActivity screen = garagePicked().get();

        EditText name = screen.findViewById(R.id.installer_name), phone = screen.findViewById(R.id.installer_phone);
        // The fields start filled from the garage's stored installer data.
        assertEquals("Acme Installers", name.getText().toString());
        assertEquals("555-0100", phone.getText().toString());
        // Typed with a trailing space; backSaves waits for "Best Gates", so the saved name is
        // trimmed.
        name.setText("Best Gates ");
        ((EditText) screen.findViewById(R.id.model_number)).setText("GDO-700");
        Site site = backSaves(screen, "Best Gates");
        Device saved = site.getSiteConfiguration().findDeviceByName(GARAGE);
        assertEquals("GDO-700", saved.getModelNumber());
        // The phone number, which was left alone, must be kept unchanged.
        assertEquals("555-0100", saved.getInstallerPhoneNumber());
    }

    @Test
    public void editsMadeAfterTheScreenIsRecreatedAreSavedOnBack() throws Exception {
        // Turned, then edited.
        InstallerInformationActivity screen = garagePicked().recreate().get();
        ((EditText) screen.findViewById(R.id.installer_name)).setText("Best Gates");
        backSaves(screen, "Best Gates");
    }
}
