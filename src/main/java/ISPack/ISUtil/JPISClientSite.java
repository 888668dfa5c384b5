package ISPack.ISUtil;

/**
 * The site of this client, -100 while no connection is registered.
 */
public class JPISClientSite
{
	private short m_sClientSite = -100;

	public short getClientSite()
	{
		return m_sClientSite;
	}

	public void setClientSite(short sClientSite)
	{
		m_sClientSite = sClientSite;
	}
}
