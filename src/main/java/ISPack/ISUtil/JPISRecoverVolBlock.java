package ISPack.ISUtil;

/**
 * A volume block as created or recovered on an SMS.
 */
public class JPISRecoverVolBlock
{
	public String m_strVolumeName;
	public short m_sHomeSite;
	public short m_sVolBlockSize;
	public char m_cReplicateType;
	public String m_strDefVolumePath;
	public String m_strVolBlockPath;
}
