package ISPack;

import static org.junit.Assert.fail;

import ISPack.ISUtil.JPISException;

/**
 * For the tests: runs a library call that must fail and gives what it threw.
 */
final class Calls
{
	interface Call
	{
		void run() throws Exception;
	}

	// The JPISException that call throws; the test fails when it throws none.
	static JPISException failure(Call call) throws Exception
	{
		try
		{
			call.run();
		}
		catch(JPISException e)
		{
			return e;
		}
		fail("no JPISException");
		return null;
	}

	// The code of the JPISException that call throws.
	static int code(Call call) throws Exception
	{
		return failure(call).m_nError;
	}
}
