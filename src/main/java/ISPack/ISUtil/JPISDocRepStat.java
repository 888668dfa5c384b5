package ISPack.ISUtil;

/**
 * Whether a document has been copied to one site.
 */
public class JPISDocRepStat
{
	public short m_sSiteId;
	public boolean m_bDocStatus;
}
