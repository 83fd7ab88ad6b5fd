/*
 * Checked exception that reports a missing or invalid field in a site record.
 */
package app.model;

public class SiteException
        extends Exception
{
    public SiteException(String msg)
    {
        super(msg);
    }
}
