// Stand-in for the maker's Transaction Server client library (Jdts), which no registry serves.
package Jdts.DataObject;

/**
 * A site row: id, SMS address, SMS port and name.
 */
public class JPDBISSite
{
	public short m_nId;
	public String m_strPath;
	public int m_nPortId;
	public String m_strName;
}
