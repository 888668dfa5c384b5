/*
 * The shared state of the shared-connection calls: the Transaction Server connection, the SMS
 * connection, the client site and the exception object that those calls throw. A caller in
 * package ISPack connects JtsIsrvr and then calls CPISRegisterTxn.RegisterConnection, which sets
 * the client site and hSMS.
 */
package ISPack;

import ISPack.ISUtil.JPISClientSite;
import ISPack.ISUtil.JPISException;
import Jdts.Client.JtsImgSrvr;
import NSMS.CSMSRqstr;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class CImageServer
{
	public static String ISEncoding = "UTF-8";
	// Unconnected until a caller in package ISPack calls NGOConnectToServer on it.
	public static JtsImgSrvr JtsIsrvr = new JtsImgSrvr(ISEncoding);
	// Set by RegisterConnection, cleared by UnRegisterConnection.
	public static CSMSRqstr hSMS;
	public static JPISClientSite oClientSite = new JPISClientSite();
	// Filled by CPISGeneral.ErrorLog with the code and message of the last failure.
	public static JPISException oExcep = new JPISException();
	// Volume id (Short) to the Vector of its other sites, set by RegisterConnection.
	public static Hashtable VolumeSites;
	public static boolean IsJNDI = false;
	public static String ISProviderURL;
	public static String ISJndiContextFactory;
	public static String ISLookupBean;
	public static Vector AppServers = new Vector();
	// Retries of AddDocument_MT after a failed block creation, counted per thread: the nested
	// retries of one add run on its thread, and concurrent adds do not share a budget.
	public static ThreadLocal<Integer> count = ThreadLocal.withInitial(() -> 0);
	public static boolean ISPACKTIMELOG = false;

	/**
	 * Reads key (SMSIp or SMSPort) for a site of a cabinet from the INI file, the file named by
	 * the system property ispack.ini or else ISPack.ini on the class path, whose entries are
	 * cabinet.siteId.key=value. Gives "" where the file has no value.
	 */
	public static String readIniForSMS(String key, short siteId, String cabinet)
	{
		Properties ini = new Properties();
		String path = System.getProperty("ispack.ini");
		try
		{
			InputStream in = path != null ? new FileInputStream(path) : CImageServer.class.getResourceAsStream("/ISPack.ini");
			if(in != null)
			{
				ini.load(in);
				in.close();
			}
		}
		catch(IOException e)
		{
			CPISGeneral.ErrorLog(4, 0, "readIniForSMS", "Cannot read the INI file: " + e.getMessage());
		}
		return ini.getProperty(cabinet + "." + siteId + "." + key, "").trim();
	}
}
