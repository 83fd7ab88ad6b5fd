/*
 * Closes a device automatically once it has been idle for a set delay. Per device name it keeps an
 * on/off flag, a delay in milliseconds and the current Timer; updateIdleTime stores a delay only
 * while the flag is on, and startIdleTimer restarts the countdown, after which a Close for the
 * "GDO" sub-device is sent through the ACP handler. The maps are plain HashMaps with no locking,
 * and each task runs on its own Timer thread.
 */
package com.calnelio.gtoaccess.manager;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import app.channel.AcpHandler;
import app.channel.ServiceRegistry;

/**
 * Handles the automatic events tasks
 *
 */
public class AutomaticEventsManager {

    long millisPerSecond = 1000;
    /**
     * 60 × 1000 = 60000 milliseconds.
     */
    long millisPerMinute = millisPerSecond * 60;
    private HashMap automaticEventsStatus = new HashMap<>(); //automatic events on/off status
    HashMap idleDelays = new HashMap<>(); //automatic close idle delay in milliseconds
    HashMap idleTimers = new HashMap<>(); //automatic close timer for a device

    private static abstract class InstanceHolder {
        private static final AutomaticEventsManager INSTANCE = new AutomaticEventsManager();
    }

    public static AutomaticEventsManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private AutomaticEventsManager() {
    }

    public void setAutomaticEventsStatus(final String device, boolean aeStatus) {
        automaticEventsStatus.put(device, aeStatus);
    }

    /**
     * Each call cancels the previous timer, so repeated calls push the close back: with a 300000
     * ms delay, calls at 0 s and 60 s close at 360 s. With no delay or the flag off, the old timer
     * is cancelled and none replaces it.
     */
    public void startIdleTimer(final String deviceName) {

        Timer timer = (Timer) idleTimers.get(deviceName);

        boolean automaticEventsOn = false;
        if (idleDelays.get(deviceName) != null && automaticEventsStatus.get(deviceName) != null) {
            automaticEventsOn = (boolean) automaticEventsStatus.get(deviceName);
        }

        if (timer != null) {
            timer.cancel();
        }
        if (idleDelays.get(deviceName) != null && automaticEventsStatus.get(deviceName) != null && automaticEventsOn) {
            final Timer newTimer = new Timer();
            timer = newTimer;
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    ServiceRegistry.getAcpHandler().operateDevice(deviceName, "GDO", AcpHandler.DeviceAction.Close, 2);
                    // Cancelling after the single run lets the Timer's thread end.
                    newTimer.cancel();
                }
            }, (long) idleDelays.get(deviceName));
            idleTimers.put(deviceName, timer);
        }
    }

    /**
     * Expects exactly two space-separated tokens, with a leading int in minutes; the second token
     * is ignored. Any other token count, e.g. the one-word never option, removes the delay.
     */
    public void updateIdleTime(final String newIdleDelay, final String deviceName) {
        // Example: "5 minutes" stores 5 × 60000 = 300000 ms if the flag is on; with the flag off
        // any earlier delay is left as it was.
        String idleDelayToken[] = newIdleDelay.split(" ");
        if (idleDelayToken.length == 2) {
            try {
                int delayAmount = Integer.parseInt(idleDelayToken[0]);

                boolean automaticEventsOn = false;
                if (automaticEventsStatus.get(deviceName) != null) {
                    automaticEventsOn = (boolean) automaticEventsStatus.get(deviceName);
                }

                if (automaticEventsOn) {
                    idleDelays.put(deviceName, delayAmount * millisPerMinute);
                }
            } catch (Exception e) {
                // A non-numeric first token lands here and leaves the stored delay unchanged.
                e.printStackTrace();
            }
        } else {
            // Removing the delay stops future timers from starting but does not cancel one already
            // running.
            idleDelays.remove(deviceName);
        }
    }
}
