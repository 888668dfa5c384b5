package ISPack.ISUtil;

/**
 * Where a document lies in a volume block file.
 */
public class JPISFileParams
{
	public short m_sSiteId;
	public short m_sVolumeId;
	public short m_sVolBlockId;
	public int m_nDocStart;
	public int m_nFileSize;
}
