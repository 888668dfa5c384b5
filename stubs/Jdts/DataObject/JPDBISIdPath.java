// Stand-in for the maker's Transaction Server client library (Jdts), which no registry serves.
package Jdts.DataObject;

/**
 * An id with a path: a volume block and its file. Block list rows are read as fragments too.
 */
public class JPDBISIdPath extends JPDBFragment
{
	public int m_nId;
	public String m_strPath;
}
