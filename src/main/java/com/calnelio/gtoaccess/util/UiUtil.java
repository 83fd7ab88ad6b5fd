/*
 * Static helpers for form screens and user feedback. The country list is read from a string-array
 * resource into a resizable copy. Country and state names are found by a case-insensitive linear
 * search, which returns the list index or the caller's fallback. The keyboard helpers use the
 * context's InputMethodManager. Toasts are posted to the main looper with the application context,
 * so any thread can raise one. Vibration uses the application's vibrator service when that service
 * exists.
 */
package com.calnelio.gtoaccess.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.calnelio.gtoaccess.application.GtoApplication;
import com.gtoaccess.entrematic.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Small user-interface helpers: keyboard, toast, vibration and the country/state lists.
 */
public class UiUtil
{
    /** The default country; it gets "state" and "zip code" hints. */
    private static final String DEFAULT_COUNTRY = "United States";

    public static List<String> getCountries(Context context)
    {
        // Copied into a new ArrayList because the view from Arrays.asList is fixed-size, while the
        // copy can grow and shrink.
        return new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.arr_countries)));
    }

    public static int getDefaultCountryPosition(Context context, List countries)
    {
        // Falls back to index 0, so a list without the default country selects its first entry.
        return getCountryPosition(context, DEFAULT_COUNTRY, countries, 0);
    }

    /**
     * Position of the country in the list, ignoring case, or fallback when it is not there.
     */
    public static int getCountryPosition(Context context, String country, List countries, int fallback)
    {
        for (int i = 0; i < countries.size(); i++)
        {
            // Each entry is cast to String, so a list holding other types throws
            // ClassCastException; with repeated names the first match wins.
            if (((String) countries.get(i)).equalsIgnoreCase(country))
            {
                return i;
            }
        }
        return fallback;
    }

    public static int getStatePosition(String stateName, String[] states, int fallback)
    {
        for (int i = 0; i < states.length; i++)
        {
            // The first case-insensitive match wins; an empty array returns the fallback.
            if (states[i].equalsIgnoreCase(stateName))
            {
                return i;
            }
        }
        return fallback;
    }

    /**
     * Hides the soft keyboard of the activity's focused view; other contexts have no window.
     */
    public static void hideKeyboard(Context context)
    {
        if (context instanceof Activity)
        {
            View view = ((Activity) context).getCurrentFocus();

            // With nothing focused, the decor view still carries the activity's window token, so
            // the keyboard can be hidden anyway.
            if (view == null)
            {
                view = ((Activity) context).getWindow().getDecorView();
            }
            hideKeyboard(context, view);
        }
    }

    public static void hideKeyboard(Context context, View view)
    {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flag 0 hides the keyboard whether it was shown implicitly or explicitly.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboard(Context context, View view)
    {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT is a request the input method may decline, for example when the view does
        // not have input focus.
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Shows a short toast from any thread.
     */
    public static void postToast(final String text)
    {
        // Each call builds a new Handler on the main looper; the text reaches the runnable as a
        // captured final variable.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(GtoApplication.getAppContext(), text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void vibrate(long milliseconds)
    {
        Vibrator vibrator = (Vibrator) GtoApplication.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);

        if (vibrator != null)
        {
            vibrator.vibrate(milliseconds);
        }
    }
}
