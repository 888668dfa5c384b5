// Stand-in for the maker's Transaction Server client library (Jdts), which no registry serves.
package Jdts.DataObject;

/**
 * A string that a Transaction Server call fills.
 */
public class JPDBString
{
	public String value;

	public JPDBString()
	{
	}

	public JPDBString(String value)
	{
		this.value = value;
	}
}
