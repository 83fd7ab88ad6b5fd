/*
 * Turns one history event report into display strings for a notification: a formatted time, a
 * source label, a possessive naming the sending device, a description of what happened and an
 * initiator phrase. getHumanReadableEventReport is the public entry point. For category "ACP" with
 * subcategory "1.0" it hands off to buildReport, which maps er.value to a source label,
 * er.eventType to an initiator, and each space-separated token of er.source to an action phrase.
 * Any other report is passed through mostly raw. Both paths format the time with formatEventTime,
 * and the Site supplies user and home-device names.
 */
package com.calnelio.gtoaccess.notification;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import com.calnelio.gtoaccess.model.Site;
import com.gtoaccess.entrematic.R;

import java.util.Date;

import app.model.DeviceId;
import app.model.NamedEntity;

import app.channel.AcpHandler;
import app.channel.HistoryService;

/**
 * Decodes a received ACP 1.0 event report into human-readable forms
 */
public class HumanReadableEventReport
{
    /**
     * Output fields are filled by the static builders below; eventTime is already localised text,
     * not a timestamp.
     */
    public String eventTime; // formatted
    public String whatHappened;
    /**
     * Empty when the sending device is not found in the site, so callers can prepend it
     * unconditionally.
     */
    public String devicePossessive;
    public String eventSource;
    /**
     * After buildReport this is either the localised "by ..." phrase or an empty string, depending
     * on whether any source token marked the event as attributable.
     */
    public String initiator;

    /**
     * Uses the device's locale time format. If the event is not on today's date, the locale date
     * is added on a second line, so the result is one line for today and two lines otherwise.
     */
    private static String formatEventTime(Context context, Date eventTime)
    {
        long time = eventTime.getTime();
        String formattedCustomString;
        if (DateUtils.isToday(time))
        {
            formattedCustomString = DateFormat.getTimeFormat(context).format(time);
        }
        else
        {
            formattedCustomString = DateFormat.getTimeFormat(context).format(time) + "\n" + DateFormat.getDateFormat(context).format(time);
        }
        return formattedCustomString;
    }

    /**
     * Build an event report based on an HistoryService.EventReport, given device, value and source fields.
     *
     * @return a new HumanReadableEventReport decoded from the specified EventReport
     */
    private static HumanReadableEventReport buildReport(Context context, Site site, HistoryService.EventReport er)
    {
        HumanReadableEventReport report = new HumanReadableEventReport();

        // Determine event source; we generalize the technical device name.
        boolean isLightSource = false;
        String devices = er.value;
        // Starts empty, so a value other than the four known device kinds gives an empty source
        // label; only a null value gets the unknown label.
        report.eventSource = "";
        if (devices == null)
        {
            report.eventSource = context.getString(R.string.event_source_unknown);
        }
        else if (devices.equals("GDO"))
        {
            report.eventSource = context.getString(R.string.event_source_gdo);
        }
        else if (devices.equals("Light"))
        {
            report.eventSource = context.getString(R.string.event_source_light);
            // Remembered for the "E.OFF" case, where a light switched off by a remote suppresses
            // the initiator.
            isLightSource = true;
        }
        else if (devices.equals("DSwing"))
        {
            report.eventSource = context.getString(R.string.event_source_gate);
        }
        else if (devices.equals("Aux"))
        {
            report.eventSource = context.getString(R.string.event_source_aux_outlet);
        }

        // Set both by a literal "remote" event type and by a parsed id of the RemoteControl type.
        boolean isRemoteInitiator = false;

        // Determine the event initiator, based on the eventType & site's user data
        report.initiator = context.getString(R.string.event_initiator_unknown);
        DeviceId did = DeviceId.parse(er.eventType, DeviceId.DeviceIdType.User);
        // A null parse result means eventType is not an id; only the literal strings "button" and
        // "remote" are recognised then, and anything else keeps the unknown label.
        if (did == null) // initiator is not a parseable device id
        {
            if (er.eventType.equals("button"))
            {
                report.initiator = context.getString(R.string.event_initiator_button);
            }
            else if (er.eventType.equals("remote"))
            {
                isRemoteInitiator = true;
                report.initiator = context.getString(R.string.event_initiator_remote);
            }
        }
        else // Command initiated by a user, a physical control or a remote control
        {
            // No default branch, so any other id type leaves the unknown initiator label in place.
            switch (did.getType())
            {
                case User:
                    // The user is looked up by the parsed id ("U/<id>" or a bare id). A user missing
                    // from the site keeps the unknown label.
                    NamedEntity u = site.getUser(did.getId());
                    if (u != null)
                    {
                        report.initiator = u.getName();
                    }
                    break;
                case PhysicalControl:
                    report.initiator = context.getString(R.string.event_initiator_button);
                    break;
                case RemoteControl:
                    isRemoteInitiator = true;
                    report.initiator = context.getString(R.string.event_initiator_remote);
                    break;
            }
        }


        StringBuilder msg = new StringBuilder(100);
        //
        // Poor man's possessive can help form a more correct syntax for the message.
        //
        // Note - A language such as French would need something different.
        //
        // The poor-man's possessive is simply the possessive, where if it
        // already ends in s, then no s is added after the apostrophe, or else add apostrophe s.
        //
        NamedEntity d = site.getHomeDevice(er.sendingDeviceId);
        // Example: a device named "Garage" with a GDO source gives "Garage's <gdo label> ", while
        // "Doors" gives "Doors' <label> ". The trailing space lets the action text follow
        // directly.
        if (d != null)
        {
            String dname = d.getName();
            msg.append(dname);
            msg.append('\'');
            if (!(dname.endsWith("s") || dname.endsWith("S")))
            {
                msg.append('s');
            }
            msg.append(' ');
            msg.append(report.eventSource);
            msg.append(' ');
        }
        report.devicePossessive = msg.toString();


        //
        // Here we process the possibly multi-word source info
        //
        msg = new StringBuilder(100);
        // Only tokens that describe an action someone could have caused set this flag; it decides
        // at the end whether the initiator is shown.
        boolean byReported = false;
        // Splits on single spaces; doubled spaces produce empty tokens, which match no case and
        // add nothing.
        String [] toks = er.source.split(" ");
        for (String tok : toks)
        {
            // Records where this token's text will start, so a separator can be added only if this
            // token appended something.
            int mark = msg.length();

            switch (tok)
            {
                case "E.OPEN":
                    byReported = true;
                    msg.append(context.getString(R.string.event_action_opened));
                    break;
                case "E.CLOSE":
                    byReported = true;
                    msg.append(context.getString(R.string.event_action_closed));
                    break;
                case "E.OBSTR":
                    // A negative LastObs_I value from er.extra means the obstruction cleared; zero
                    // or above reports the door as obstructed.
                    if (((Integer) AcpHandler.StatusKey.extractValue(er.extra, AcpHandler.StatusKey.LastObs_I)).intValue() < 0)
                        msg.append(context.getString(R.string.event_action_obstruction_cleared));
                    else
                        msg.append(context.getString(R.string.event_action_door_obstructed));
                    break;
                case "E.BEAMUBLK":
                    msg.append(context.getString(R.string.event_action_beam_unblocked));
                    break;
                case "E.BEAMBLK":
                    msg.append(context.getString(R.string.event_action_beam_blocked));
                    break;
                case "E.CLSWRNON":
                    byReported = true;
                    msg.append(context.getString(R.string.event_action_close_warning_started));
                    break;
                case "E.CLSWRNOFF":
                    byReported = true;
                    msg.append(context.getString(R.string.event_action_close_warning_ended));
                    break;
                case "E.VMODE_ENABLED":
                    byReported = true;
                    msg.append(context.getString(R.string.event_action_vacation_mode_on));
                    break;
                case "E.VMODE_DISABLED":
                    msg.append(context.getString(R.string.event_action_vacation_mode_off));
                    byReported = true;
                    break;
                case "E.BLVL":
                    int batLvl = ((Integer) AcpHandler.StatusKey.extractValue(er.extra, AcpHandler.StatusKey.BatLvl_I)).intValue();
                    // 0 is good, 1 is low and 2 is critically low
                    if (batLvl == 2)
                    {
                        msg.append(context.getString(R.string.event_action_battery_critically_low));
                    }
                    else if (batLvl == 1)
                    {
                        msg.append(context.getString(R.string.event_action_battery_level_low));
                    }
                    else
                    {
                        msg.append(context.getString(R.string.event_action_battery_level_good));
                    }
                    break;
                case "E.BCON":
                    // Condition 3 means no battery, 2 replace now, 1 replace soon; any other value
                    // is reported as good.
                    int batCond = ((Integer) AcpHandler.StatusKey.extractValue(er.extra, AcpHandler.StatusKey.BatCond_I)).intValue();
                    if (batCond == 3)
                    {
                        msg.append(context.getString(R.string.event_action_no_battery));
                    }
                    else if (batCond == 2)
                    {
                        msg.append(context.getString(R.string.event_action_replace_battery_now));
                    }
                    else if (batCond == 1)
                    {
                        msg.append(context.getString(R.string.event_action_replace_battery_soon));
                    }
                    else
                    {
                        msg.append(context.getString(R.string.event_action_battery_condition_good));
                    }
                    break;
                case "E.ACCON":
                    msg.append(context.getString(R.string.event_action_ac_connected));
                    break;
                case "E.ACDIS":
                    msg.append(context.getString(R.string.event_action_ac_disconnected));
                    break;
                case "E.BCHRG":
                    msg.append(context.getString(R.string.event_action_battery_charging));
                    break;
                case "E.BFULL":
                    msg.append(context.getString(R.string.event_action_battery_charging_complete));
                    break;
                case "C.CLOSE":
                    byReported = true;
                    msg.append(context.getString(R.string.event_action_started_closing));
                    break;
                case "C.OPEN":
                    byReported = true;
                    msg.append(context.getString(R.string.event_action_started_opening));
                    break;
                case "C.CYCLE":
                    byReported = true;
                    msg.append(context.getString(R.string.event_action_started_cycling));
                    break;
                case "C.ON":
                    byReported = true;
                    msg.append(context.getString(R.string.event_action_started_turning_on));
                    break;
                case "C.OFF":
                    byReported = true;
                    msg.append(context.getString(R.string.event_action_started_turning_off));
                    break;
                case "C.DIM":
                    byReported = true;
                    msg.append(context.getString(R.string.event_action_started_dimming));
                    break;
                // The key names are checked in the order Opening_P, Closing_P, Fault_I, and the
                // first one present wins. A fault appends its number right after the label, and if
                // no key is present nothing is added.
                case "R.STATE":
                    if (er.extra.contains(AcpHandler.StatusKey.Opening_P.name()))
                    {
                        msg.append(context.getString(R.string.event_action_opening));
                        byReported = true;
                    }
                    else if (er.extra.contains(AcpHandler.StatusKey.Closing_P.name()))
                    {
                        msg.append(context.getString(R.string.event_action_closing));
                        byReported = true;
                    }
                    else if (er.extra.contains(AcpHandler.StatusKey.Fault_I.name()))
                    {
                        int fault = ((Integer) AcpHandler.StatusKey.extractValue(er.extra, AcpHandler.StatusKey.Fault_I)).intValue();
                        msg.append(context.getString(R.string.event_action_fault_occurred));
                        msg.append(Integer.toString(fault));
                    }
                    break;
                case "E.ON":
                    // 0 reads as turned off and 100 as turned on; any other value reads as dimmed,
                    // e.g. 40 gives "<dimmed to label>40%".
                    int dimmerValue = ((Integer) AcpHandler.StatusKey.extractValue(er.extra, AcpHandler.StatusKey.On_P)).intValue();
                    if (dimmerValue == 0)
                    {
                        msg.append(context.getString(R.string.event_action_turned_off));
                    }
                    else if (dimmerValue == 100)
                    {
                        msg.append(context.getString(R.string.event_action_turned_on));
                    }
                    else
                    {
                        msg.append(context.getString(R.string.event_action_dimmed_to));
                        msg.append(Integer.toString(dimmerValue));
                        msg.append("%");
                    }
                    byReported = true;
                    break;
                case "E.OFF":
                    msg.append(context.getString(R.string.event_action_turned_off));
                    // A light turned off by remote control is not reported with an initiator
                    if (!(isLightSource && isRemoteInitiator))
                        byReported = true;
                    break;
                case "E.UOPENA":
                    msg.append(context.getString(R.string.event_action_unattended_op_enabled));
                    break;
                case "E.UOPDIS":
                    msg.append(context.getString(R.string.event_action_unattended_op_disabled));
                    break;
            }
            // Example: source "E.CLOSE C.ON" gives "<closed>, <started turning on>". An
            // unrecognised token between them adds neither text nor a separator.
            if (mark > 0 && msg.length() > mark)
                msg.insert(mark, ", ");
        }
        // No recognised token, including an empty source, falls back to the unknown action label.
        if (msg.length() == 0)
            msg.append(context.getString(R.string.event_action_unknown));

        report.whatHappened = msg.toString();
        report.eventTime = formatEventTime(context, er.eventTime);

        // The resource string is formatted with the current initiator name or label; unattributed
        // events show no initiator at all.
        if (byReported)
            report.initiator = context.getString(R.string.event_initiator_by, report.initiator);
        else
            report.initiator = "";

        return report;
    }

    /**
     * Construct a human-readable event report from the specified EventReport
     *
     * @return a new HumanReadableEventReport decoded from the specified EventReport
     */
    public static HumanReadableEventReport getHumanReadableEventReport(Context context, Site site, HistoryService.EventReport er)
    {
        // Both fields must match exactly. Any other category or version skips the token decoding.
        if (er.category.equals("ACP") && er.subcategory.equals("1.0"))
            return buildReport(context, site, er);

        // Fallback path: devicePossessive is not set, the source is the raw er.value, and the
        // initiator gets no "by" wording.
        HumanReadableEventReport report = new HumanReadableEventReport();
        report.eventTime = formatEventTime(context, er.eventTime);
        report.eventSource = er.value;
        // Shows the raw extra text followed by the raw source in parentheses.
        report.whatHappened = er.extra + " (" + er.source + ")";

        // Here eventType is used directly as a user id, without DeviceId parsing.
        NamedEntity u = site.getUser(er.eventType);
        if (u != null)
            report.initiator = u.getName();
        else
            report.initiator = context.getString(R.string.event_initiator_unknown);

        return report;
    }
}
