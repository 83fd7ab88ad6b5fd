package app.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Time stamps, argument checks and the comma lists of the message protocol.
 * <p>Time stamps (SendTime) are UTC, e.g. "2024-01-02T03:04:05.678Z"; they hold no ','.
 * <p>Records (splitFields/joinFields) and lists (split) are comma separated; a ',' or '\' inside
 * a field is written as "\," or "\\". split also trims each item and gives no item for "".
 */
public final class Clock
{
    private static final String TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    private Clock() {}

    private static SimpleDateFormat format()
    {
        SimpleDateFormat df = new SimpleDateFormat(TIME_FORMAT, Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df;
    }

    public static long currentTime()
    {
        return System.currentTimeMillis();
    }

    public static String now()
    {
        return formatDate(new Date());
    }

    public static String formatDate(Date date)
    {
        return date == null ? "" : format().format(date);
    }

    /** Returns null for null or text not in the time stamp format. */
    public static Date parse(String text)
    {
        if (text == null) return null;
        try { return format().parse(text.trim()); }
        catch (ParseException e) { return null; }
    }

    public static String formatBoolean(boolean value)
    {
        return value ? "true" : "false";
    }

    public static void requireString(String value, String name)
    {
        if (value == null || value.length() == 0) throw new IllegalArgumentException(name + " must not be empty");
    }

    public static void checkNotEmpty(String value, String name)      { requireString(value, name); }

    public static void requireObject(Object value, String name)
    {
        if (value == null) throw new IllegalArgumentException(name + " must not be null");
    }

    public static void requireNonNull(Object value, String name)     { requireObject(value, name); }
    public static void checkNotNull(Object value, String name)       { requireObject(value, name); }

    public static boolean equalStrings(String a, String b)
    {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean stringsEqual(String a, String b)           { return equalStrings(a, b); }

    /** A record's fields; null for null. */
    public static String[] splitFields(String text)
    {
        if (text == null) return null;
        List<String> fields = new ArrayList<String>();
        StringBuilder field = new StringBuilder();
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length()) field.append(text.charAt(++i));
            else if (c == ',') { fields.add(field.toString()); field.setLength(0); }
            else field.append(c);
        }
        fields.add(field.toString());
        return fields.toArray(new String[fields.size()]);
    }

    /** Joins a record; null slots (left over in a reused record array) are skipped. */
    public static String joinFields(String[] fields)
    {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String f : fields)
        {
            if (f == null) continue;
            if (!first) sb.append(',');
            first = false;
            sb.append(f.replace("\\", "\\\\").replace(",", "\\,"));
        }
        return sb.toString();
    }

    /** A comma list, items trimmed; empty for null or "". */
    public static String[] split(String text)
    {
        if (text == null || text.trim().length() == 0) return new String[0];
        String[] items = splitFields(text);
        for (int i = 0; i < items.length; i++) items[i] = items[i].trim();
        return items;
    }

    /** The "Site-" value of a WELCOME: siteId, name, stamp. */
    public static String[] splitSiteInfo(String text)
    {
        return split(text);
    }
}
