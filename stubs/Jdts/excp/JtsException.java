// Stand-in for the maker's Transaction Server client library (Jdts), which no registry serves.
package Jdts.excp;

/**
 * A failure of a Transaction Server call: its code and message.
 */
public class JtsException extends Exception
{
	public String errorMsg;
	private int errorCode;

	public JtsException(int errorCode, String errorMsg)
	{
		super(errorMsg);
		this.errorCode = errorCode;
		this.errorMsg = errorMsg;
	}

	public int getErrorCode()
	{
		return errorCode;
	}
}
