/*
 * Adds one local file as a document to an image-server cabinet volume and replicates it to the
 * volume's other sites. It checks the inputs and file size, then gets a server connection in one
 * of three ways. It registers the document with the transaction server, creating intermediate
 * volume blocks through CPISIOInterface while the server keeps asking for one. It then writes the
 * file data, fills the caller's index, and for non-local volumes runs one CPISReplication thread
 * per site and waits for all of them. Shared state is the static CImageServer settings and its
 * retry counter CImageServer.count.
 */
package ISPack;

import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISBoolean;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISDocRepStat;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;
import ISPack.ISUtil.JPISRecoverDoc;
import ISPack.ISUtil.JPISRecoverVolBlock;

import Jdts.Client.JtsConnection;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBChar;
import Jdts.DataObject.JPDBISSite;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;
import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Has only static members, so AddDocument_MT is called without an instance.
 */
public class CPISDocumentTxn implements JPISErrors, JPISConstants
{

	/**
	 * Needs iConnObj or host. outIsIndex receives the volume id and new document index only on
	 * success. recoveryParams is passed on to the IO and replication layers, and extData to the
	 * transaction-server calls. Local checks fail with -6001, -6004 or -7000; server failures keep
	 * the server's own code.
	 */
	public static void AddDocument_MT (JtsConnection iConnObj, String host, short port, String cabinetName,
			short m_sVolumeId, String fileName, JPDBRecoverDocData recoveryParams, String m_strDocDesc, JPISIsIndex outIsIndex, String extData)
			throws JPISException {
		JPISRecoverVolBlock recoveryVolparams;
		JPISRecoverDoc recoveryDocparams;
		JPDBISSite[] jpdbiss = null;
		Vector sites = new Vector ();
		// Set to 1 only when this method opened the connection itself. Every NGOCloseConnection is
		// guarded by it, so a caller-supplied iConnObj is never closed here.
		int nConCreated = 0;
		// Filled by PrepareSitesForVolume and looked up by a Short volume id to get the Vector of
		// replica sites.
		Hashtable mapOfSitesAndVolumes = new Hashtable ();
		String decodeType=CImageServer.ISEncoding;

		// Passes if either a connection or a host is given. On the JNDI path neither is actually
		// used.
		if ((iConnObj == null) && (host == null)) {
			CPISGeneral.ErrorLog_MT (3, -6001,
					"AddDocument_MT",
					"Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
					false, null);

			throw new JPISException (
				-6001,
				"AddDocument_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.");
		}

		// A short holds at most 32767, so in practice only negative port numbers are rejected
		// here.
		if (port < 0 || port > 65535) {
			CPISGeneral.ErrorLog_MT (3, -6001,
					"AddDocument_MT", "Invalid PortId specified.", false, null);

			String strMessage = "AddDocument_MT : Invalid PortId : " + port
					+ " specified.";

			throw new JPISException (-6001, strMessage);
		}

		if (cabinetName == null) {
			CPISGeneral.ErrorLog_MT (3, -6001,
					"AddDocument_MT", "Invalid cabinet name specified.",
					false, null);
			String strMessage = "AddDocument_MT : Invalid Cabinet Name : "
					+ cabinetName + " specified.";
			throw new JPISException (-6001, strMessage);
		}

		// Volume ids must be positive, so 0 is rejected as well as negatives.
		if (m_sVolumeId <= 0) {
			CPISGeneral.ErrorLog_MT (3, -6001,
					"AddDocument_MT", "Invalid VolumeId specified.", false, null);
			String strMessage = "AddDocument_MT : Invalid Volume ID : "
					+ m_sVolumeId + " specified.";
			throw new JPISException (-6001, strMessage);
		}

		/* If document description is null, default it to an empty string. */
		if (m_strDocDesc == null) {
			m_strDocDesc = new String ("");
		}

		if (fileName == null) {
			CPISGeneral.ErrorLog_MT (3, -6001,
					"AddDocument_MT", "Invalid Filename specified.", false, null);
			String strMessage = "AddDocument_MT : Invalid File Name : "
					+ fileName + " specified.";
			throw new JPISException (-6001, strMessage);
		}

		if (outIsIndex == null) {
			CPISGeneral.ErrorLog_MT (3, -6001,
					"AddDocument_MT",
					"Invalid Output Parameter For NewIsIndex:NULL specified.",
					false, null);
			String strMessage = "AddDocument_MT : Invalid Output Parameter For NewIsIndex : "
					+ outIsIndex + " specified.";
			throw new JPISException (-6001, strMessage);
		}

		// The byte size is sent to every registration call and stored in the recovery record.
		int nDocSize = 0;
		/* Get Document Size */
		try {
			File f = new File (fileName);

			if (!f.isFile ()) {
				CPISGeneral.ErrorLog_MT (4, -6004,
						"AddDocument_MT", "Specified file " + fileName + " not found.",
						false, null);
				String errMessage = "AddDocument_MT : Specified File : "
						+ fileName + " not found.";
				throw new JPISException (-6004, errMessage);
			}

			nDocSize = (int) f.length ();

			// An empty file is refused with -7000, the same code used for a SecurityException
			// below.
			if (nDocSize == 0) {
				CPISGeneral.ErrorLog_MT (4, -7000,
						"AddDocument_MT",
						"Unable to find the size of source file." + fileName, false, null);
				String errMessage = "AddDocument_MT : Unable to find the size of source file : "
						+ fileName;
				throw new JPISException (-7000, errMessage);
			}
		} catch (NullPointerException e) {
			CPISGeneral.ErrorLog_MT (3, -6001,
					"AddDocument_MT", "FileName cannot be NULL.", false, null);
			throw new JPISException (-6001,
			"AddDocument_MT : FileName cannot be NULL.");

		} catch (SecurityException e) {
			String strName = e.getMessage ();
			CPISGeneral.ErrorLog_MT (4, -7000,
					"AddDocument_MT", strName, false, null);
			String strMessage = "AddDocument_MT : " + strName;
			throw new JPISException (-7000, strMessage);
		}

		JtsImgSrvr iJtsImgSrvr = null;

		// The JNDI path uses only the CImageServer provider settings. Otherwise a new socket is
		// opened to host:port when there is no iConnObj, or the caller's connection is wrapped and
		// nConCreated stays 0.
		if (CImageServer.IsJNDI) {
			try {
				iJtsImgSrvr=new JtsImgSrvr(decodeType);

				iJtsImgSrvr.NGOConnectToServer (CImageServer.ISProviderURL,
						CImageServer.ISJndiContextFactory,
						CImageServer.ISLookupBean);

				nConCreated = 1;
			} catch (JtsException e) {
				int err = e.getErrorCode ();
				CPISGeneral.ErrorLog_MT (5, err, "AddDocument_MT", e.errorMsg,
						false, null);
				String strMessage = "AddDocument_MT : " + e.errorMsg;
				throw new JPISException (err, strMessage);
			}
		} else {
			if (iConnObj == null) {
				try {
					iJtsImgSrvr=new JtsImgSrvr(decodeType);

					iJtsImgSrvr.NGOConnectToServer (host, port,
							0);
					nConCreated = 1;
				} catch (JtsException e) {
					int err = e.getErrorCode ();
					CPISGeneral.ErrorLog_MT (5, err, "AddDocument_MT",
							e.errorMsg, false, null);
					String strMessage = "AddDocument_MT : " + e.errorMsg;
					throw new JPISException (err, strMessage);
				}
			} else {
				iJtsImgSrvr = new JtsImgSrvr (iConnObj,decodeType);
			}

		}

		recoveryVolparams = new JPISRecoverVolBlock ();
		recoveryDocparams = new JPISRecoverDoc ();
		// The same version string is passed to every CPISIOInterface call in this method.
		String version = new String ("4.0");
		// These out-parameter holders are written by NGOISAddDocument: the document index, block
		// location, replication type, home site and IO server address. Later calls reuse them and
		// overwrite their values.
		JPDBInteger status = new JPDBInteger ();
		JPDBInteger DocIndex = new JPDBInteger ();
		JPDBInteger VolBlockId = new JPDBInteger ();
		JPDBString VolBlockPath = new JPDBString ();
		JPDBInteger DocRef = new JPDBInteger ();
		JPDBString VolumeName = new JPDBString ();
		JPDBShort VolumeBlockSize = new JPDBShort ();
		JPDBChar ReplicateType = new JPDBChar ();

		JPDBShort HomeSite = new JPDBShort ();

		JPDBString VolumePath = new JPDBString ();
		JPDBShort PortId = new JPDBShort ();
		try {
			// A JtsException here is a call failure. A server-side refusal comes back in status
			// instead.
			iJtsImgSrvr.NGOISAddDocument (cabinetName, m_sVolumeId, nDocSize,
					m_strDocDesc, DocIndex, VolBlockId, VolBlockPath, DocRef,
					VolumeName, VolumeBlockSize, ReplicateType, HomeSite,
					VolumePath, PortId, status, extData);

		} catch (JtsException e) {
			int err = e.getErrorCode ();
			CPISGeneral.ErrorLog_MT (5, err, "AddDocument_MT/NGOISAddDocument",
					e.errorMsg, false, null);
			String strMessage = "AddDocument_MT/NGOISAddDocument : "
					+ e.errorMsg;

			if (nConCreated != 0)
				iJtsImgSrvr.NGOCloseConnection ();

			throw new JPISException (err, strMessage);

		}

		// 60040: a new volume block has to be created before the document can be added
		if ((status.value != 0) && (status.value != 60040)) {
			// Any other nonzero status is logged with the server's message, the connection is
			// released, and the code becomes the exception code.
			CPISGeneral.ErrorLog_MT (2, status.value,
					"AddDocument_MT/NGOISAddDocument", status.errorMsg,
					false, null);

			if (nConCreated != 0)
				iJtsImgSrvr.NGOCloseConnection ();

			String strMessage = "AddDocument_MT/NGOISAddDocument : "
					+ status.errorMsg;
			throw new JPISException (status.value, strMessage);
		}
		// Volume block on which the document is created
		int iIntermediateVolumeId= VolBlockId.value;

		// Each pass creates a block through the IO layer and then asks the server again, naming
		// that block. Another 60040 reply starts one more pass.
		if (status.value == 60040) {
			do {

				// The block description is rebuilt from the latest server values, so each pass
				// describes the block the server last asked for.
				recoveryVolparams.m_sHomeSite = HomeSite.value;
				recoveryVolparams.m_strDefVolumePath = VolBlockPath.value;
				recoveryVolparams.m_strVolumeName = VolumeName.value;
				recoveryVolparams.m_sVolBlockSize = VolumeBlockSize.value;
				recoveryVolparams.m_cReplicateType = ReplicateType.value;
				recoveryVolparams.m_strVolBlockPath = VolBlockPath.value;
				short nPortId = 0;

				String strSMSIp = "";
				String strSMSPort = "";
				boolean errorFlag = false;
				try {
					// The per-site SMS address from the ini settings is used only if the IP and
					// port are both non-empty and the port parses as a short. Otherwise the
					// server-returned VolumePath and PortId are used. For example, SMSPort "abc"
					// sets errorFlag and falls back to the server's address.
					strSMSIp = CImageServer.readIniForSMS ("SMSIp", HomeSite.value, cabinetName);
					strSMSPort = CImageServer.readIniForSMS ("SMSPort", HomeSite.value, cabinetName);

					try {
						nPortId = Short.parseShort (strSMSPort);
					} catch (NumberFormatException nfe) {
						errorFlag = true;
					}

					if (!(strSMSIp.equalsIgnoreCase ("")) && !(strSMSPort.equalsIgnoreCase("")) && !errorFlag) {
						CPISGeneral.ErrorLog (6, 0, "RegisterConnection",
							"Connecting to SMS using IP:" + strSMSIp + ": Port :" + nPortId + ":");

						CPISIOInterface.ISCreateIntermediateVolBlock_MT (m_sVolumeId,
							HomeSite.value, // Site Id
							recoveryVolparams, strSMSIp, nPortId,VolBlockId.value, version);
					} else {

						CPISIOInterface.ISCreateIntermediateVolBlock_MT (m_sVolumeId,
							HomeSite.value, // Site Id
							recoveryVolparams, VolumePath.value, PortId.value,VolBlockId.value, version);
					}
				} catch (JPISException jpisE) {

					// On failure the whole method is re-run recursively. The retries are bounded
					// by the static CImageServer.count, which all callers share and which is reset
					// to 0 only after registration succeeds. The nested call fills outIsIndex
					// itself.
					if ((jpisE.m_nError == -10156)
						|| (jpisE.m_strMsg == jpisE.m_strMsg))
						if (CImageServer.count < 5) {
							CImageServer.count++;
							AddDocument_MT (iConnObj, host, port, cabinetName, m_sVolumeId,
								fileName, recoveryParams, m_strDocDesc, outIsIndex, extData);
						}

					if (nConCreated != 0)
						iJtsImgSrvr.NGOCloseConnection ();

					// A count still under 5 means the nested attempt returned normally, so this
					// call returns without error. Otherwise the creation failure is rethrown.
					if (CImageServer.count < 5)
						return;
					else {
						throw jpisE;
					}
				}

					// iIntermediateVolumeId keeps the id of the block just created for the retry,
					// the data write and any cleanup. A fresh holder receives whatever block id
					// the server returns next.
					iIntermediateVolumeId=VolBlockId.value;
					VolBlockId = new JPDBInteger ();
					try {
						// Registers the document again on the intermediate block. It can set
						// status to 60040 again, which sends control back through the loop.
						iJtsImgSrvr.NGOISAddDocWithVolBlockCreation (cabinetName, m_sVolumeId,
								nDocSize, m_strDocDesc, iIntermediateVolumeId, DocIndex,
								VolBlockId, VolBlockPath, DocRef, VolumeName, VolumeBlockSize,
								ReplicateType, HomeSite, VolumePath, PortId, status, extData);
						// An ordinary server refusal closes the connection and throws directly.
						// The catch below handles only JtsException.
						if ((status.value != 0) && (status.value != 60040)) {
							CPISGeneral.ErrorLog_MT (2, status.value,
								"AddDocument_MT/NGOISAddDocWithVolBlockCreation", status.errorMsg, false, null);

							if (nConCreated != 0)
								iJtsImgSrvr.NGOCloseConnection ();

								String strMessage = "AddDocument_MT/NGOISAddDocWithVolBlockCreation : "
								+ status.errorMsg;
								throw new JPISException (status.value, strMessage);
						}

					} catch (JtsException e) {
						int err = e.getErrorCode ();
						CPISGeneral.ErrorLog_MT (5, err, "AddDocument_MT/NGOISAddDocWithVolBlockCreation", e.errorMsg, false, null);

						// On a call failure, the block just created is deleted through the same
						// SMS-or-server address choice. A failed delete is only logged, so the
						// caller still sees the original error.
						try {
							if (!(strSMSIp.equalsIgnoreCase ("")) && !(strSMSPort.equalsIgnoreCase("")) && !errorFlag) {
								CPISGeneral.ErrorLog (6, 0, "RegisterConnection",
									"Connecting to SMS using IP:" + strSMSIp + ": Port :" + nPortId + ":");

								CPISIOInterface.ISDeleteVolBlock_MT ( 
									m_sVolumeId, HomeSite.value, iIntermediateVolumeId, //failed volume block
									VolBlockPath.value, strSMSIp, nPortId, (short) -1, (short) -1, version);
							} else {

								CPISIOInterface.ISDeleteVolBlock_MT (m_sVolumeId, HomeSite.value, iIntermediateVolumeId, //failed volume block
									VolBlockPath.value,	VolumePath.value,
										PortId.value, (short) -1,	(short) -1,version);
							}
						} catch (JPISException jpise) {
							CPISGeneral.ErrorLog_MT (
								1,
								jpise.m_nError,
								"AddDocument_MT/DeleteVolume_MT",
								"ISDeleteVolBlock failed for VolBlockId = "
									+ VolBlockId.value + " " + jpise.m_strMsg, false, null);
						}
						String strMessage = "AddDocument_MT/NGOISAddDocWithVolBlockCreation : "
							+ e.errorMsg;

						if (nConCreated != 0)
							iJtsImgSrvr.NGOCloseConnection ();

						throw new JPISException (err, strMessage);
					}
			} while ((status.value == 60040) );
		} // if ..

		// Registration has succeeded, so the shared retry budget is reset for later calls.
		CImageServer.count = 0;
		// The recovery record gives the IO layer the index the server assigned and the byte size
		// measured earlier.
		recoveryDocparams.m_nDocIndex = DocIndex.value;
		recoveryDocparams.m_nDocSize = nDocSize;
		try {

			String strSMSIp = "";
			String strSMSPort = "";
			short nPortId = 0;
			boolean errorFlag = false;

			strSMSIp = CImageServer.readIniForSMS ("SMSIp", HomeSite.value, cabinetName);
			strSMSPort = CImageServer.readIniForSMS ("SMSPort",	HomeSite.value, cabinetName);

			try {
				nPortId = Short.parseShort (strSMSPort);
			} catch (NumberFormatException nfe) {
				errorFlag = true;
			}

			if (!(strSMSIp.equalsIgnoreCase ("")) && !(strSMSPort.equalsIgnoreCase ("")) && !errorFlag) {
				CPISGeneral.ErrorLog (6, 0, "RegisterConnection",
					"Connecting to SMS using IP:"	+ strSMSIp + ": Port :"	+ nPortId + ":");

				// Writes the file contents into the block at the home site. The address is chosen
				// the same way as for block creation.
				CPISIOInterface.ISAddDoc_MT (
					m_sVolumeId, HomeSite.value, iIntermediateVolumeId, VolBlockPath.value, recoveryDocparams, recoveryParams,
					fileName, DocRef.value, strSMSIp,nPortId,version);
			} else {
				CPISIOInterface.ISAddDoc_MT (m_sVolumeId, HomeSite.value, iIntermediateVolumeId,
					VolBlockPath.value, recoveryDocparams, recoveryParams,
					fileName, DocRef.value, VolumePath.value, PortId.value,	version);
			}
		} catch (JPISException e) {
			// If the data write fails, the registration is removed with NGOISDeleteDoc so the
			// server does not keep an index with no data. Delete problems are only logged, and the
			// write exception is rethrown.
			try {

				iJtsImgSrvr.NGOISDeleteDoc (cabinetName, m_sVolumeId,
						DocIndex.value, status);
				if (status.value != 0) {
					CPISGeneral.ErrorLog_MT (2, status.value,
							"AddDocument_MT/NGOISDeleteDoc", status.errorMsg,
							false, null);
				}

			} catch (JtsException err) {
				CPISGeneral.ErrorLog_MT (5, err.getErrorCode (),
						"AddDocument_MT/NGOISDeleteDoc", err.errorMsg, false, null);

				// continue and rethrow the original exception
			}

			if (nConCreated != 0)
				iJtsImgSrvr.NGOCloseConnection ();

			throw e;
		}

		// outIsIndex is filled only after the data write has succeeded.
		outIsIndex.m_sVolumeId = m_sVolumeId;

		outIsIndex.m_nDocIndex = DocIndex.value;

		// Local volumes need no replication
		if (ReplicateType.value == 'L') {
			// With type 'L' the method ends here with success and starts no site lookup or
			// threads.
			if (nConCreated != 0)
				iJtsImgSrvr.NGOCloseConnection ();
			return;
		}

		try {
			// Gets site entries for every volume of the cabinet into sites. The entries are then
			// grouped per volume below.
			iJtsImgSrvr.NGOISGetSitesForAllVolumes (cabinetName, sites, status);

			if (status.value != 0) {
				CPISGeneral.ErrorLog_MT (2, status.value,
						"AddDocument_MT/NGOISGetSitesForAllVolumes",
						status.errorMsg, false, null);

				if (nConCreated != 0)
					iJtsImgSrvr.NGOCloseConnection ();
				// This exception is not caught by the JtsException handler, so it leaves the
				// method directly.
				throw new JPISException (status.value, status.errorMsg);
			}

		} // try
		catch (JtsException e) {
			int err = e.getErrorCode ();

			CPISGeneral.ErrorLog_MT (5, err,
					"AddDocument_MT/NGOISGetSitesForAllVolumes", e.errorMsg,
					false, null);

			String strMessage = "AddDocument_MT/NGOISGetSitesForAllVolumes : "
					+ e.errorMsg;

			if (nConCreated != 0)
				iJtsImgSrvr.NGOCloseConnection ();
			throw new JPISException (err, strMessage);
		}

		CPISGeneral.PrepareSitesForVolume (sites, mapOfSitesAndVolumes);

		// A volume with no entry, or an empty list, has nothing to replicate and returns success.
		Vector jpdbisArray = (Vector) mapOfSitesAndVolumes.get (new Short (m_sVolumeId));

		if (jpdbisArray == null) {
			if (nConCreated != 0)
				iJtsImgSrvr.NGOCloseConnection ();

			return;
		}

		int numSites = jpdbisArray.size ();

		if (numSites == 0) {
			// No replication needs to be done
			if (nConCreated != 0)
				iJtsImgSrvr.NGOCloseConnection ();

			return;
		}

		if (jpdbisArray != null) {
			numSites = jpdbisArray.size ();
			jpdbiss = new JPDBISSite[numSites];
			jpdbisArray.copyInto (jpdbiss);
		}

		// One status per site, all starting false. Here they only carry the site ids handed to the
		// threads.
		JPISDocRepStat pDocRepStatus[] = new JPISDocRepStat[numSites];

		for (int nCtr=0; nCtr<numSites; nCtr++) {
			pDocRepStatus[nCtr] = new JPISDocRepStat ();
			pDocRepStatus[nCtr].m_sSiteId = jpdbiss[nCtr].m_nId;
			pDocRepStatus[nCtr].m_bDocStatus = false;
		}

		// Built with the full document details before any per-site thread exists. The per-site
		// constructor takes only the site id, path, port and shared error flag.
		CPISReplication myReplication = new CPISReplication(iJtsImgSrvr,cabinetName,
			m_sVolumeId, DocIndex.value,	nDocSize, HomeSite.value, m_strDocDesc,
			recoveryDocparams, recoveryParams, fileName, null, 1);

		// One flag shared by every replication thread, read after all of them have finished.
		JPISBoolean jpiserror=new JPISBoolean(false);
		for (int nCtr=0; nCtr<numSites; nCtr++) {

			// Each site gets its own thread, started at once, so the sites are replicated
			// concurrently.
			myReplication = new CPISReplication (iJtsImgSrvr, pDocRepStatus[nCtr].m_sSiteId,	jpdbiss[nCtr].m_strPath, jpdbiss[nCtr].m_nPortId,jpiserror);

			myReplication.start ();
		}

		// Polls once a second until the replication thread group reports no active threads.
		long nStopWait = 1000;

		// Wait until all replication threads have finished
		while (myReplication.replicationGroup.activeCount () != 0) {
			try {
				java.lang.Thread.sleep (nStopWait);
			} catch (Exception e) {
				e.printStackTrace ();
			}

		}

		if (nConCreated != 0) {
			iJtsImgSrvr.NGOCloseConnection ();
		}

		// Any site failure fails the whole add with -6025. The document is not removed from the
		// home site on this path.
		boolean nextSite=jpiserror.getValue ();
		if(nextSite) {
			JPISException jpise=new JPISException(-6025,"Error in document addition");
			CPISGeneral.ErrorLog_MT(3,-6025,"AddDocument_MT","Error in document addition", false, null);

			 if(nConCreated!=0) {
      			 iJtsImgSrvr.NGOCloseConnection();
   			 }

			throw jpise;
		}

		if (nConCreated != 0) {
			iJtsImgSrvr.NGOCloseConnection ();
		}

	}

}
