// Stand-in for the maker's Transaction Server client library (Jdts), which no registry serves.
package Jdts.DataObject;

/**
 * A replication report row per volume and site.
 */
public class JPDBISReplicateDoc
{
	public int m_nVolumeId;
	public int m_nSiteId;
	public int m_nDocsReplicated;
	public long m_nSumDocSize;
}
