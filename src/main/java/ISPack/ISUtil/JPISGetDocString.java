package ISPack.ISUtil;

/**
 * The document string read from a volume block and where the next document starts.
 */
public class JPISGetDocString
{
	public String m_strDocString;
	public int m_nNextDocStart;
}
