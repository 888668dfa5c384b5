/*
 * The thread that copies a newly added document to one other site of its volume. AddDocument_MT
 * first builds one CPISReplication with the document's details, which the copies share, and then
 * starts one per-site CPISReplication in replicationGroup for each site of the volume, waiting
 * until the group has no active thread. A copy that fails sets the shared flag to true.
 */
package ISPack;

import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISBoolean;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;
import ISPack.ISUtil.JPISRecoverDoc;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;

public class CPISReplication extends Thread
{
	public static ThreadGroup replicationGroup = new ThreadGroup("ISPack replication");

	// The document of the last AddDocument_MT, set by the 12-argument constructor and copied by
	// each per-site constructor after it.
	private static String s_strCabinet;
	private static short s_sVolumeId;
	private static int s_nDocIndex;
	private static short s_sHomeSite;
	private static int s_nReplicaOption;

	private JtsImgSrvr m_oTxnServer;
	private String m_strCabinet;
	private short m_sVolumeId;
	private int m_nDocIndex;
	private short m_sHomeSite;
	private int m_nReplicaOption;
	private short m_sSiteId;
	private String m_strSMSHost;
	private int m_nSMSPort;
	private JPISBoolean m_oError;

	public CPISReplication()
	{
	}

	/**
	 * Records the document that the per-site threads built next will copy. The size, info string,
	 * recovery data and source file are not needed: each copy is read back from the home site.
	 */
	public CPISReplication(JtsImgSrvr txnServer, String cabinet, short volumeId, int docIndex, int docSize, short homeSite,
		String docInfo, JPISRecoverDoc recoverDoc, JPDBRecoverDocData recoverData, String fileName, Object unused, int replicaOption)
	{
		synchronized(CPISReplication.class)
		{
			s_strCabinet = cabinet;
			s_sVolumeId = volumeId;
			s_nDocIndex = docIndex;
			s_sHomeSite = homeSite;
			s_nReplicaOption = replicaOption;
		}
	}

	/**
	 * A thread of replicationGroup that copies the recorded document to site siteId, whose SMS
	 * is at smsHost:smsPort.
	 */
	public CPISReplication(JtsImgSrvr txnServer, short siteId, String smsHost, int smsPort, JPISBoolean error)
	{
		super(replicationGroup, "CPISReplication site " + siteId);
		synchronized(CPISReplication.class)
		{
			m_strCabinet = s_strCabinet;
			m_sVolumeId = s_sVolumeId;
			m_nDocIndex = s_nDocIndex;
			m_sHomeSite = s_sHomeSite;
			m_nReplicaOption = s_nReplicaOption;
		}
		m_oTxnServer = txnServer;
		m_sSiteId = siteId;
		m_strSMSHost = smsHost;
		m_nSMSPort = smsPort;
		m_oError = error;
	}

	/**
	 * Copies the document from the home site's SMS to this site's SMS through
	 * CPISDocumentTxn.ReplicateDocument_MT.
	 */
	public void run()
	{
		try
		{
			// The home site's SMS: the INI entry if set, as AddDocument_MT wrote there, else the
			// site's address from the Transaction Server.
			String host = CImageServer.readIniForSMS("SMSIp", m_sHomeSite, m_strCabinet);
			String port = CImageServer.readIniForSMS("SMSPort", m_sHomeSite, m_strCabinet);
			short sPort;
			try
			{
				sPort = Short.parseShort(port);
			}
			catch(NumberFormatException e)
			{
				host = "";
				sPort = 0;
			}
			if(host.equals(""))
			{
				JPDBString siteHost = new JPDBString();
				JPDBShort sitePort = new JPDBShort();
				JPDBInteger status = new JPDBInteger();
				m_oTxnServer.NGOISCheckSite(m_strCabinet, m_sHomeSite, siteHost, sitePort, status);
				if(status.value != 0)
					throw new JPISException(status.value, "CPISReplication/NGOISCheckSite : " + status.errorMsg);
				host = siteHost.value;
				sPort = sitePort.value;
			}
			JPISIsIndex index = new JPISIsIndex();
			index.m_sVolumeId = m_sVolumeId;
			index.m_nDocIndex = m_nDocIndex;
			CPISDocumentTxn.ReplicateDocument_MT(null, host, sPort, null, (short)0, m_oTxnServer, null, m_strSMSHost, (short)m_nSMSPort,
				m_strCabinet, index, m_sSiteId, m_nReplicaOption, false, null, new JPDBString(), new JPDBInteger(), new JPDBShort());
			CPISGeneral.ReplicationLog("Volume " + m_sVolumeId + " document " + m_nDocIndex + " copied to site " + m_sSiteId);
		}
		catch(JtsException e)
		{
			CPISGeneral.ErrorLog_MT(5, e.getErrorCode(), "CPISReplication", "Site " + m_sSiteId + ": " + e.errorMsg, false, null);
			m_oError.setValue(true);
		}
		catch(JPISException e)
		{
			CPISGeneral.ErrorLog_MT(1, e.m_nError, "CPISReplication", "Site " + m_sSiteId + ": " + e.m_strMsg, false, null);
			m_oError.setValue(true);
		}
	}
}
