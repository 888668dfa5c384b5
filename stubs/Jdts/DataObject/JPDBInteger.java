// Stand-in for the maker's Transaction Server client library (Jdts), which no registry serves.
package Jdts.DataObject;

/**
 * An int that a Transaction Server call fills; as a status, nonzero with errorMsg on failure.
 */
public class JPDBInteger
{
	public int value;
	public String errorMsg;
}
