// Stand-in for the maker's Transaction Server client library (Jdts), which no registry serves.
package Jdts.DataObject;

/**
 * A volume block of a volume: block id and volume id.
 */
public class JPDBISVolReplica
{
	public int m_nId;
	public int m_nVolumeId;
}
