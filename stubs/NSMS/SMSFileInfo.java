// Stand-in for the maker's SMS client library (NSMS), which no registry serves.
package NSMS;

/**
 * A file an SMS keeps: its name and folder.
 */
public class SMSFileInfo
{
	public String pnName;
	public String pnPath;
}
