// Stand-in for the maker's Transaction Server client library (Jdts), which no registry serves.
package Jdts.DataObject;

/**
 * A volume row: its id and home site.
 */
public class JPDBISVolume
{
	public short m_nVolumeId;
	public short m_nHomeSite;
}
