package ISPack.ISUtil;

/**
 * The volume and index of a document, kept for its recovery.
 */
public class JPDBRecoverDocData
{
	public short m_sVolumeId;
	public int m_nDocIndex;
}
