package com.calnelio.gtoaccess.debug;

import android.content.Context;
import android.util.Log;

import com.calnelio.gtoaccess.application.GtoApplication;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

/**
 * Debug trace for background work (geofences): each line goes to logcat and is appended, with a
 * time stamp, to gto_log.txt in the app's files directory.
 */
public class GtoLog
{
    private static final String TAG = "GtoLog";
    private static final String FILE_NAME = "gto_log.txt";

    public static synchronized void writeToFile(String message)
    {
        Log.d(TAG, message);
        Context context = GtoApplication.getAppContext();

        if (context == null)
        {
            return;
        }

        try (FileWriter writer = new FileWriter(new File(context.getFilesDir(), FILE_NAME), true))
        {
            writer.write(new Date() + " " + message + "\n");
        }
        catch (IOException e)
        {
            Log.e(TAG, "writeToFile failed", e);
        }
    }
}
