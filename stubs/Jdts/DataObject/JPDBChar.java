// Stand-in for the maker's Transaction Server client library (Jdts), which no registry serves.
package Jdts.DataObject;

/**
 * A char that a Transaction Server call fills.
 */
public class JPDBChar
{
	public char value;
}
