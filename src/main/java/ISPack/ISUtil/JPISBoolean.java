package ISPack.ISUtil;

/**
 * A boolean that a call can change for its caller.
 */
public class JPISBoolean
{
	private boolean m_bValue;

	public JPISBoolean()
	{
	}

	public JPISBoolean(boolean bValue)
	{
		m_bValue = bValue;
	}

	public boolean getValue()
	{
		return m_bValue;
	}

	public void setValue(boolean bValue)
	{
		m_bValue = bValue;
	}
}
