/*
 * Keeps an ordered map from guid to level, parsed from the perms text and written back to it;
 * lookups scan the map and match guids ignoring case, so "ABC" and "abc" share one entry.
 */
package app.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Per-device access of a member or invitee, as text "&lt;deviceGuid&gt;:&lt;Invisible|Visible|Operable&gt;,..."
 * (the "Perms" header and the perms field of User-/Inv- records). A device not listed is Operable.
 */
final class Permissions
{
    private final LinkedHashMap<String, SiteMember.AccessLevel> levels = new LinkedHashMap<String, SiteMember.AccessLevel>();

    Permissions(String text)
    {
        for (String item : Clock.split(text))
        {
            // The last ':' splits the item, so a guid may itself hold colons; an item with no
            // colon, or with nothing before it, is skipped.
            int colon = item.lastIndexOf(':');
            if (colon <= 0) continue;
            try { set(item.substring(0, colon), SiteMember.AccessLevel.valueOf(item.substring(colon + 1).trim())); }
            catch (IllegalArgumentException e) { /* unknown level: entry dropped */ }
        }
    }

    SiteMember.AccessLevel get(String guid)
    {
        for (Map.Entry<String, SiteMember.AccessLevel> e : levels.entrySet())
            if (e.getKey().equalsIgnoreCase(guid)) return e.getValue();
        // A null or unlisted guid falls through to Operable.
        return SiteMember.AccessLevel.Operable;
    }

    void set(String guid, SiteMember.AccessLevel level)
    {
        for (Map.Entry<String, SiteMember.AccessLevel> e : levels.entrySet())
            if (e.getKey().equalsIgnoreCase(guid)) { e.setValue(level); return; }
        levels.put(guid == null ? "" : guid, level);
    }

    @Override
    public String toString()
    {
        String[] items = new String[levels.size()];
        int i = 0;
        for (Map.Entry<String, SiteMember.AccessLevel> e : levels.entrySet()) items[i++] = e.getKey() + ":" + e.getValue();
        // joinFields escapes any ',' inside a key, and splitting the text again when it is read
        // back undoes that.
        return Clock.joinFields(items);
    }
}
