/*
 * Keeps the profile as eleven strings in a fixed order, which the getters and setters index 0 to
 * 10. The Clock field helpers convert it to and from one text. decode requires a non-empty first
 * field, the e-mail, and copies as many fields as both arrays hold; encode always writes all
 * eleven.
 */
package app.model;

/**
 * The logged-in user's profile. "Profile" header (encode/decode): one record of e-mail, first
 * name, last name, full name, birth date, country, address, city, state, zip, role. Missing
 * fields read as "", so no getter returns null.
 */
public class UserProfile
{
    private final String[] values = { "", "", "", "", "", "", "", "", "", "", "" };

    public static UserProfile decode(String text) throws SiteException
    {
        String[] fields = Clock.splitFields(text);
        // Decoding fails on a null split result or an empty e-mail; any later field may be
        // missing.
        if (fields == null || fields[0].length() == 0) throw new SiteException("Missing profile e-mail");
        UserProfile p = new UserProfile();
        // Fields beyond eleven are dropped, and missing ones keep "". For example, a three-field
        // text sets only the e-mail, first name and last name.
        for (int i = 0; i < p.values.length && i < fields.length; i++) p.values[i] = fields[i];
        return p;
    }

    public String encode()                     { return Clock.joinFields(values); }

    /**
     * Null becomes "", so encode and the getters never see null here.
     */
    private void set(int i, String s)          { values[i] = s == null ? "" : s; }

    public String getEmail()                   { return values[0]; }
    public void setEmail(String s)             { set(0, s); }
    public String getFirstName()               { return values[1]; }
    public void setFirstName(String s)         { set(1, s); }
    public String getLastName()                { return values[2]; }
    public void setLastName(String s)          { set(2, s); }
    public void setFullName(String s)          { set(3, s); }
    public String getBirthDate()               { return values[4]; }
    public void setBirthDate(String s)         { set(4, s); }
    public String getCountry()                 { return values[5]; }
    public void setCountry(String s)           { set(5, s); }
    public String getAddress()                 { return values[6]; }
    public void setAddress(String s)           { set(6, s); }
    public String getCity()                    { return values[7]; }
    public void setCity(String s)              { set(7, s); }
    public String getState()                   { return values[8]; }
    public void setState(String s)             { set(8, s); }
    public String getZip()                     { return values[9]; }
    public void setZip(String s)               { set(9, s); }
    public String getRole()                    { return values[10]; }
}
