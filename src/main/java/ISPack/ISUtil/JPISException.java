package ISPack.ISUtil;

/**
 * The exception of every ISPack call: an error code and its message.
 */
public class JPISException extends Exception
{
	public int m_nError;
	public String m_strMsg;

	public JPISException()
	{
	}

	public JPISException(int nError, String strMsg)
	{
		m_nError = nError;
		m_strMsg = strMsg;
	}

	public String getMessage()
	{
		return m_nError + ": " + m_strMsg;
	}
}
