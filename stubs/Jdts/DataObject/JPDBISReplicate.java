// Stand-in for the maker's Transaction Server client library (Jdts), which no registry serves.
package Jdts.DataObject;

/**
 * A replication report row: a site, the documents copied to it and their total size.
 */
public class JPDBISReplicate
{
	public int m_nSiteId;
	public int m_nDocsReplicated;
	public long m_nSumDocSize;
}
