/*
 * Base class for record-backed entities whose first two record fields are a guid and a name.
 * Subclasses add to headerSize, read their own fields from super.headerSize() onward, and write
 * them into a padRecord array in toRecord. Equality and hash codes depend only on the guid,
 * ignoring case.
 */
package app.model;

import java.util.Locale;

/**
 *
 * Entity with name and guid header fields
 */
public abstract class NamedEntity {
    private final String guid;
    private String name = "";

    NamedEntity(String guid) {
        this.guid = guid;
    }

    /**
     * Both guid and name must be present; any further fields are left for subclasses.
     */
    NamedEntity(String[] fields) throws SiteException {
        if (fields == null) {
            throw new SiteException("Header not found");
        }

        if (fields.length < 1) {
            throw new SiteException("Missing GUID");
        }
        if (fields.length < 2) {
            throw new SiteException("Missing name");
        }
        this.guid = fields[0];
        this.name = fields[1];
    }

    // amount of leading fields (from Entity)
    int headerSize() {
        return 2;
    }

    // get output at least as long as needed
    String[] padRecord(String[] arg, int size) {
        // Reuses arg when it is long enough but clears every slot, so earlier contents are lost; a
        // longer array keeps its extra length.
        if (arg == null || arg.length < size) {
            arg = new String[size];
        }
        for (int i = 0; i < arg.length; i++) {
            arg[i] = null;
        }
        return arg;
    }

    final public String getGuid() {
        return guid;
    }

    final public String getName() {
        // A name containing '|' is cut at the first '|', and the stored name changes too; for
        // example, "Hall|x" becomes "Hall".
        if(name.contains("|")) {
            String[] opt = name.split("\\|", -1);
            name = opt[0];
        }
        return name;
    }

    final public void setName(String newName) {
        name = (newName != null ? newName : "");
    }

    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof NamedEntity)) {
            return false;
        }
        NamedEntity e = (NamedEntity) other;

        return guid.equalsIgnoreCase(e.guid);
    }

    /**
     * Writes the guid and name into the first two fields.
     */
    String[] toRecord(String[] output) {
        output = padRecord(output, 2);
        output[0] = guid;
        output[1] = name;
        return output;
    }

    public int hashCode() {
        return guid.toLowerCase(Locale.ROOT).hashCode();
    }

    public String toString() {
        return String.format("%-20s (%s)", name.length() == 0 ? "<unnamed>" : name, guid);
    }
}
