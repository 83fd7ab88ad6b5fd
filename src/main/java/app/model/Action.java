package app.model;

/**
 * A timed automatic action of a device. Line (AAct-k): device index, active 1/0, action type
 * (0 door, 1 light, -1 none), value (1 open/on, 0 close/off, -1 none), time in ms, repeating 1/0,
 * repeat interval in minutes. "Enabled" and "active" are the same flag.
 */
public class Action
{
    private boolean active;
    private int actionType;
    private int value;
    private long time;
    private boolean repeating;
    private int repeatInterval;

    public Action(boolean active, int actionType, int value, long time, boolean repeating, int repeatInterval)
    {
        this.active = active;
        this.actionType = actionType;
        this.value = value;
        this.time = time;
        this.repeating = repeating;
        this.repeatInterval = repeatInterval;
    }

    /** Reads a line as written by toLine; missing or bad numbers give 0. */
    public Action(String[] fields)
    {
        this(field(fields, 1) == 1, (int)field(fields, 2), (int)field(fields, 3), field(fields, 4), field(fields, 5) == 1, (int)field(fields, 6));
    }

    private static long field(String[] fields, int i)
    {
        try { return Long.parseLong(fields[i].trim()); }
        catch (RuntimeException e) { return 0; }
    }

    public String toLine(int deviceIndex)
    {
        return Clock.joinFields(new String[] { "" + deviceIndex, active ? "1" : "0", "" + actionType, "" + value,
            "" + time, repeating ? "1" : "0", "" + repeatInterval });
    }

    public long getTime()                      { return time; }
    public void setTime(long time)             { this.time = time; }
    public int getActionType()                 { return actionType; }
    public void setActionType(int type)        { actionType = type; }
    public int getValue()                      { return value; }
    public void setValue(int value)            { this.value = value; }
    public boolean isActive()                  { return active; }
    public void setActive(boolean active)      { this.active = active; }
    public boolean isEnabled()                 { return active; }
    public void setEnabled(boolean enabled)    { active = enabled; }
    public void setRepeating(boolean r)        { repeating = r; }
    public void setRepeatInterval(int minutes) { repeatInterval = minutes; }
}
