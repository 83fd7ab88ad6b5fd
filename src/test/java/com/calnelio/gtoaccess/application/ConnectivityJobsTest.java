/*
 * Checks that a connectivity broadcast reporting no network becomes exactly one NoNetwork report
 * to a listener registered on the handler from ServiceRegistry.
 */
package com.calnelio.gtoaccess.application;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.channel.CloudEventAdapter;
import app.channel.ServiceRegistry;

/** A network change reaches the connection manager through ConnectivityChangeReceiver. */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityJobsTest {

    @Test
    public void aLostNetworkIsReportedToTheConnectionManager() {
        List<ServiceRegistry.NetworkType> reported = new ArrayList<>();
        // Overrides only the connectivity callback and records each reported type in order, so a
        // missing or repeated report fails the list comparison.
        CloudEventAdapter listener = new CloudEventAdapter() {
            @Override
            public void networkConnectivityChanged(ServiceRegistry.NetworkType type, String ssid) {
                reported.add(type);
            }
        };
        ServiceRegistry.getCmpHandler().addListener(listener);
        Context app = RuntimeEnvironment.getApplication();

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        // Broadcast receivers run on the main looper, so it is idled before the listener is
        // removed and the list is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // Removing the listener keeps it off the process-wide handler in later tests.
        ServiceRegistry.getCmpHandler().removeListener(listener);

        assertEquals(List.of(ServiceRegistry.NetworkType.NoNetwork), reported);
    }
}
