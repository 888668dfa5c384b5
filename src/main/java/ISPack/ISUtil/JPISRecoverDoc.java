package ISPack.ISUtil;

/**
 * A document as written into a volume block: its index and size.
 */
public class JPISRecoverDoc
{
	public int m_nDocIndex;
	public int m_nDocSize;
}
