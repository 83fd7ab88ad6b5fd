package com.calnelio.gtoaccess.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.manager.AppChannelManager;
import com.gtoaccess.entrematic.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AddDeviceActivityTest {

    @Test
    public void aDeviceRefusingTheNetworkKeepsTheScreenOpen() {
        GtoApplication.setIsLoggedIn(true);
        AddDeviceActivity activity = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();

        activity.onSelectWiFiNetworkFragmentInteraction(2, "Home", null);
        AppChannelManager.getInstance().deviceProvisioningResult(false, "");

        assertEquals(activity.getString(R.string.change_wifi_ssid_password_all_failed, "Home"), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}
