package app.model;

/**
 * A meter of a site. Record (MDev-n): guid, name, special 1/0.
 */
public class MeterDevice extends NamedEntity
{
    private boolean special;

    MeterDevice(String[] fields) throws SiteException
    {
        super(fields);
        special = fields.length > 2 && fields[2].equals("1");
    }

    public boolean isSpecial() { return special; }

    String[] toRecord(String[] output)
    {
        output = super.toRecord(padRecord(output, 3));
        output[2] = special ? "1" : "0";
        return output;
    }
}
