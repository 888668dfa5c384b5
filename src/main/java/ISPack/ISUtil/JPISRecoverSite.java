package ISPack.ISUtil;

/**
 * A site as registered or recovered: id, name, SMS address and port.
 */
public class JPISRecoverSite
{
	public short m_sSiteId;
	public String m_strSiteName;
	public String m_strSiteAddress;
	public short m_sPortId;
}
