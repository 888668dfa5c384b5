package ISPack.ISUtil;

/**
 * Where a document is stored: its volume and its index in that volume.
 */
public class JPISIsIndex
{
	public short m_sVolumeId;
	public int m_nDocIndex;
}
