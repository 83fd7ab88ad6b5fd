/*
 * Checks that GeofenceReceiver, given an empty intent, schedules a job with JobScheduler and that
 * the first pending job has id 575.
 */
package com.calnelio.gtoaccess.listener;

import static org.junit.Assert.assertEquals;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GeofenceReceiverTest
{
    @Test
    public void aTransitionIsHandedToTheGeofenceJob()
    {
        Context context = RuntimeEnvironment.getApplication();

        new GeofenceReceiver().onReceive(context, new Intent());

        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(575, scheduler.getAllPendingJobs().get(0).getId());
    }
}
