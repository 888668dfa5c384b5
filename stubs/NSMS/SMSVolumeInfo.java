// Stand-in for the maker's SMS client library (NSMS), which no registry serves.
package NSMS;

/**
 * What an SMS tells of its volume: its label.
 */
public class SMSVolumeInfo
{
	public String label;
}
