package app.model;

/**
 * A typed id. Text form: "&lt;T&gt;/&lt;id&gt;", T one of B (Backend), H (HomeDevice), M (MobileDevice),
 * U (User), S (Site), V (Version), P (Profile), K (PhysicalControl: a wall button), R (RemoteControl), e.g. "H/1F0C...". A bare id has no type
 * (Unspecified), or the type given to the constructor. Ids (mostly UUIDs) compare ignoring case;
 * an empty or all-zero id is unset.
 */
public final class DeviceId implements Comparable<DeviceId>
{
    public enum DeviceIdType
    {
        Unspecified(""), User("U"), MobileDevice("M"), HomeDevice("H"), Backend("B"), Site("S"), Version("V"), Profile("P"), PhysicalControl("K"), RemoteControl("R");

        private final String prefix;

        DeviceIdType(String prefix) { this.prefix = prefix; }

        static DeviceIdType fromPrefix(String p)
        {
            for (DeviceIdType t : values())
                if (t != Unspecified && t.prefix.equalsIgnoreCase(p)) return t;
            return null;
        }
    }

    public static final DeviceId UNSPECIFIED = new DeviceId("");

    private final String id;
    private final DeviceIdType type;

    public DeviceId(String text)
    {
        this(text, DeviceIdType.Unspecified);
    }

    /** A typed text keeps its own type; a bare id gets the given one. */
    public DeviceId(String text, DeviceIdType defaultType)
    {
        if (text == null) text = "";
        text = text.trim();
        int slash = text.indexOf('/');
        DeviceIdType t = slash > 0 ? DeviceIdType.fromPrefix(text.substring(0, slash)) : null;
        if (t != null)
        {
            type = t;
            id = text.substring(slash + 1);
        }
        else
        {
            type = defaultType;
            id = text;
        }
    }

    public static DeviceId of(String text, DeviceIdType type)      { return new DeviceId(text, type); }
    public static DeviceId ofType(String text, DeviceIdType type)  { return new DeviceId(text, type); }

    /** Null for null, empty or malformed text (unknown type letter, or '/', ',' or blanks in the id). */
    public static DeviceId parse(String text)
    {
        return parse(text, DeviceIdType.Unspecified);
    }

    public static DeviceId parse(String text, DeviceIdType type)
    {
        if (text == null) return null;
        DeviceId d = new DeviceId(text, type);
        if (d.id.length() == 0 || !d.id.matches("[^/,\\s]+")) return null;
        return d;
    }

    public static DeviceId fromString(String text, DeviceIdType type) { return parse(text, type); }

    public String getId()            { return id; }
    public String getGuid()          { return id; }
    public DeviceIdType getType()    { return type; }
    public String getIdString()      { return toString(); }
    public String getDeviceId()      { return toString(); }
    public String toTargets()        { return toString(); }

    public boolean isUnset()
    {
        return id.replace("0", "").replace("-", "").length() == 0;
    }

    public static boolean matches(DeviceId id, String text, DeviceIdType type)
    {
        return id != null && text != null && id.equals(of(text, type));
    }

    public static boolean idMatches(DeviceId id, String text, DeviceIdType type) { return matches(id, text, type); }

    public static boolean idsMatch(String a, String b, DeviceIdType type)
    {
        return a != null && matches(of(a, type), b, type);
    }

    public static boolean sameId(String a, String b, DeviceIdType type) { return idsMatch(a, b, type); }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof DeviceId)) return false;
        DeviceId d = (DeviceId)o;
        return type == d.type && id.equalsIgnoreCase(d.id);
    }

    @Override
    public int hashCode()
    {
        return type.hashCode() * 31 + id.toUpperCase().hashCode();
    }

    @Override
    public int compareTo(DeviceId o)
    {
        int c = type.compareTo(o.type);
        return c != 0 ? c : id.compareToIgnoreCase(o.id);
    }

    @Override
    public String toString()
    {
        return type == DeviceIdType.Unspecified ? id : type.prefix + "/" + id;
    }
}
