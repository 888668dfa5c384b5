// Stand-in for the maker's Transaction Server client library (Jdts), which no registry serves.
package Jdts.DataObject;

/**
 * A short that a Transaction Server call fills.
 */
public class JPDBShort
{
	public short value;

	public JPDBShort()
	{
	}

	public JPDBShort(short value)
	{
		this.value = value;
	}
}
