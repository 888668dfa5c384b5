/*
 * Stores one source file as a new document in an image server volume, then copies it to the
 * volume's other sites. AddDocument_MT first checks every argument and the file size, then opens
 * or wraps a JtsImgSrvr connection and asks the server to reserve space with NGOISAddDocument.
 * While the server answers 60040, it creates an intermediate volume block through CPISIOInterface
 * and asks again with NGOISAddDocWithVolBlockCreation. It then writes the file bytes with
 * ISAddDoc_MT, deleting the server's record if that write fails, and fills oNewIsIndex. Unless the
 * replicate type is 'L', it starts one CPISReplication thread per site and waits for all of them.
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
  * Holds static transaction entry points; implementing JPISErrors and JPISConstants brings the
  * constants those interfaces declare into scope without qualification.
  */
 public class CPISDocumentTxn implements JPISErrors, JPISConstants
{
	
	/*------------------------------------------------------------------------------*
	**						Functions for MultiThreaded Usage						*
	*------------------------------------------------------------------------------*/
	
	public static void AddDocument_MT(JtsConnection oSocketHandle, String strIPAddress, short portNo, String strCabinetName,
		short sVolumeId, String strSrcFileName, JPDBRecoverDocData oRecoverData, String strIndexData,JPISIsIndex oNewIsIndex,
		JPDBInteger oVolBlockId, JPDBString oVolBlockPath, JPDBInteger oDocOffset, JPDBString oVolumeName,
		JPDBShort oVolBlockSize, JPDBChar oReplicateType, JPDBShort oHomeSite, JPDBString oHomeAdd, JPDBShort oHomePort) throws JPISException
	{
		// Every argument is checked before any network work, so a bad call fails with -6001 and
		// opens no connection. The holders oVolBlockId through oHomePort are output slots that the
		// server calls overwrite and that later steps read back.
		int nDocSize = 0;
		// Set to 1 only when this method opens its own connection. Each exit path then closes it,
		// while a connection wrapped from a caller-supplied oSocketHandle is never closed here.
		int isJTS=0;
		JtsImgSrvr oClientSocketObj = null;
		// Filled later by PrepareSitesForVolume and looked up by the Short volume id to find the
		// sites that receive copies.
		Hashtable oSitesForVolume = new Hashtable();
		// The encoding flag is passed to every JtsImgSrvr constructor below.
		String strNGOSFlag=CImageServer.ISEncoding;
		// Either an existing handle or an address is enough. The call is refused only when both
		// are null, even though the JNDI branch below uses neither.
		if((oSocketHandle == null) && (strIPAddress == null))
		{
			String strErrorMsg = "Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
			CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", strErrorMsg, false, null);
			throw new JPISException(-6001, "AddDocument_MT : " + strErrorMsg);
		}
		// Rejects negative port numbers such as -1 before any connection attempt.
		if(portNo < 0 || portNo > 65535)
		{
			CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid PortId specified.", false, null);
			throw new JPISException(-6001, "AddDocument_MT : Invalid PortId : " + portNo + " specified.");
		}
		if(strCabinetName == null)
		{
			CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid cabinet name specified.", false, null);
			throw new JPISException(-6001, "AddDocument_MT : Invalid Cabinet Name : " + strCabinetName + " specified.");	
		}

		// Volume ids must be positive, so 0 and any negative short are refused.
		if(sVolumeId <= 0)
		{
			CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid VolumeId specified.", false, null);
			throw new JPISException(-6001, "AddDocument_MT : Invalid Volume ID : " + sVolumeId + " specified.");	
		}
		
		// Missing index data is sent to the server as an empty string rather than treated as an
		// error.
		if(strIndexData == null)
			strIndexData = new String("");

		if(strSrcFileName == null)
		{
			CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid Filename specified.", false, null);
			throw new JPISException(-6001, "AddDocument_MT : Invalid File Name : " + strSrcFileName + " specified.");	
		}

		// The server calls below write into these holders, so a null one would fail
		// mid-transaction; each message prints null for the offending argument.
		if(oNewIsIndex == null)
		{
			CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid Output Parameter For NewIsIndex:NULL specified.", false, null);
			throw new JPISException(-6001, "AddDocument_MT : Invalid Output Parameter For NewIsIndex : " + oNewIsIndex + " specified.");	
		}
		if(oVolBlockId == null)
		{
			CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid Output Parameter For oVolBlockId:NULL specified.", false, null);
			throw new JPISException(-6001, "AddDocument_MT : Invalid Output Parameter For oVolBlockId : " + oVolBlockId + " specified.");
		}

		if(oVolBlockPath == null)
		{
			CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid Output Parameter For oVolBlockPath:NULL specified.", false, null);
			throw new JPISException(-6001, "AddDocument_MT : Invalid Output Parameter For oVolBlockPath : " + oVolBlockPath + " specified.");
		}
		if(oDocOffset == null)
		{
			CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid Output Parameter For oDocOffset:NULL specified.", false, null);
			throw new JPISException(-6001, "AddDocument_MT : Invalid Output Parameter For oDocOffset : " + oDocOffset + " specified.");
		}
		if(oVolumeName == null)
		{
			CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid Output Parameter For oVolumeName:NULL specified.", false, null);
			throw new JPISException(-6001, "AddDocument_MT : Invalid Output Parameter For oVolumeName : " + oVolumeName + " specified.");
		}
		if(oVolBlockSize == null)
		{
			CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid Output Parameter For oVolBlockSize:NULL specified.", false, null);
			throw new JPISException(-6001, "AddDocument_MT : Invalid Output Parameter For oVolBlockSize : " + oVolBlockSize + " specified.");
		}
		if(oReplicateType == null)
		{
			CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid Output Parameter For oReplicateType:NULL specified.", false, null);
			throw new JPISException(-6001, "AddDocument_MT : Invalid Output Parameter For oReplicateType : " + oReplicateType + " specified.");
		}
		if(oHomeSite == null)
		{
			CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid Output Parameter For oHomeSite:NULL specified.", false, null);
			throw new JPISException(-6001, "AddDocument_MT : Invalid Output Parameter For oHomeSite : " + oHomeSite + " specified.");
		}
		if(oHomeAdd == null)
		{
			CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid Output Parameter For oHomeAdd:NULL specified.", false, null);
			throw new JPISException(-6001, "AddDocument_MT : Invalid Output Parameter For oHomeAdd : " + oHomeAdd + " specified.");
		}
		if(oHomePort == null)
		{
			CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid Output Parameter For oHomePort:NULL specified.", false, null);
			throw new JPISException(-6001, "AddDocument_MT : Invalid Output Parameter For oHomePort : " + oHomePort + " specified.");
		}
		//  Get the Size Of File.
		try
		{
			// A path that is a directory or does not exist gives -6004. An existing file of length
			// zero gives -7000.
			File iFile = new File(strSrcFileName);
			if(iFile.isFile())
			{
				// File.length returns a long, and the cast keeps only lengths up to
				// Integer.MAX_VALUE as they are.
				nDocSize = (int)iFile.length();
				if(nDocSize == 0)
				{
					CPISGeneral.ErrorLog_MT(4, -7000, "AddDocument_MT", "Unable to find the size of source file." + strSrcFileName, false, null);
					throw new JPISException(-7000, "AddDocument_MT : Unable to find the size of source file : " + strSrcFileName);
				}
			}
			else
			{
				CPISGeneral.ErrorLog_MT(4, -6004, "AddDocument_MT", "Specified file " + strSrcFileName + " not found.", false, null);
				throw new JPISException(-6004, "AddDocument_MT : Specified File : " + strSrcFileName + " not found.");
			}
		}
		catch(NullPointerException e)
		{
			CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "FileName cannot be NULL.", false, null);
			throw new JPISException(-6001, "AddDocument_MT : FileName cannot be NULL.");
		}
		catch(SecurityException e)
		{
			// A SecurityException raised while checking the file is reported as -7000 with its own
			// message.
			String strErrorMsg = e.getMessage();
			CPISGeneral.ErrorLog_MT(4, -7000, "AddDocument_MT", strErrorMsg, false, null);
			throw new JPISException(-7000, "AddDocument_MT : " + strErrorMsg);
		}
		// With JNDI configured, a new connection is always opened from the CImageServer provider
		// URL, context factory and lookup bean. Both oSocketHandle and strIPAddress are ignored on
		// this path.
		if(CImageServer.IsJNDI)
		{
			try
			{
				oClientSocketObj = new JtsImgSrvr(strNGOSFlag);
				oClientSocketObj.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory,
						CImageServer.ISLookupBean);
				isJTS=1;
			}
			catch(JtsException e)
			{
				oClientSocketObj = null;
				int nErrorId = e.getErrorCode();
				CPISGeneral.ErrorLog_MT(5, nErrorId, "AddDocument_MT", e.errorMsg, false, null);
				throw new JPISException(nErrorId, "AddDocument_MT : " + e.errorMsg);
			}
		}
		else
		{
		    //  Connect to the ImageServer.
			if(oSocketHandle == null)
			{
				try
				{
				
					// With no handle passed, a direct connection to strIPAddress on portNo is
					// opened and owned by this call.
					oClientSocketObj = new JtsImgSrvr(strNGOSFlag);
					oClientSocketObj.NGOConnectToServer(strIPAddress, portNo,0); // connect to server
					isJTS=1;
				}
				catch(JtsException e)
				{
					oClientSocketObj = null;
					int nErrorId = e.getErrorCode();
					CPISGeneral.ErrorLog_MT(5, nErrorId, "AddDocument_MT", e.errorMsg, false, null);
					throw new JPISException(nErrorId, "AddDocument_MT : " + e.errorMsg);
				}
			}
			else
				oClientSocketObj = new JtsImgSrvr(oSocketHandle,strNGOSFlag); 
		}
		// oRecoverVolBlock describes a block to be created and oRecoverDoc the document's index
		// and size; both are handed to CPISIOInterface.
		JPISRecoverVolBlock oRecoverVolBlock = new JPISRecoverVolBlock();
		JPISRecoverDoc oRecoverDoc = new JPISRecoverDoc();

		JPDBInteger oResult= new JPDBInteger();
		JPDBInteger oDocIndex = new JPDBInteger();
		
		//	Inform Image Server about this ADD process.
		try
		{
			// The server assigns oDocIndex and fills the block id, path, offset, volume and
			// home-site holders. oResult carries the status: 0 means the chosen block has room,
			// and any other code except 60040 aborts.
			oClientSocketObj.NGOISAddDocument(strCabinetName, sVolumeId, nDocSize, strIndexData, oDocIndex, oVolBlockId,
								   oVolBlockPath, oDocOffset,oVolumeName, oVolBlockSize, oReplicateType, oHomeSite,
								   oHomeAdd, oHomePort, oResult);
			// check for ack from ImageServer; 60040 means a new volume block has to be created.
			if(oResult.value != 0 && oResult.value != 60040)
			{
				CPISGeneral.ErrorLog_MT(2, oResult.value, "AddDocument_MT/NGOISAddDocument", oResult.errorMsg, false, null);
				// An owned connection is closed before the status is thrown, so a failed call
				// leaves no socket open.
				if(isJTS==1)
						oClientSocketObj.NGOCloseConnection();
				throw new JPISException(oResult.value, "AddDocument_MT/NGOISAddDocument : " + oResult.errorMsg);
			}

		}
		catch(JtsException e)
		{
			// Transport failures keep the Jts error code, and an owned connection is closed before
			// the rethrow.
			int nErrorId = e.getErrorCode();
			CPISGeneral.ErrorLog_MT(5, nErrorId, "AddDocument_MT/NGOISAddDocument", e.errorMsg, false, null);
			String errorMsg = "AddDocument_MT/NGOISAddDocument : " + e.errorMsg;
			if(isJTS==1)					
				oClientSocketObj.NGOCloseConnection();
			throw new JPISException(nErrorId, errorMsg);
		}

		//	New Volume Creation.

		int nVolBlockId = oVolBlockId.value;
		// This fixed type string is passed unchanged to every CPISIOInterface call below.
		String strDocumentType = "4.0";
		// Each pass creates the block the server named, then asks the server again. A 0 answer
		// ends the loop, 60040 repeats it, and any other code throws.
		if (oResult.value == 60040)
		{
			do
			{
				String strSMSIP = "";
				String strSMSPort = "";
				boolean isPortErr=false;
				short sSMSPort=0;
				// Copies the server's latest answers into the block description before the block
				// is created.
				oRecoverVolBlock.m_sHomeSite = oHomeSite.value;
				oRecoverVolBlock.m_strDefVolumePath = oVolBlockPath.value;
				oRecoverVolBlock.m_strVolumeName = oVolumeName.value;
				oRecoverVolBlock.m_sVolBlockSize = oVolBlockSize.value;
				oRecoverVolBlock.m_cReplicateType = oReplicateType.value;
				oRecoverVolBlock.m_strVolBlockPath = oVolBlockPath.value;
				try
				{
					// An SMS address configured for this home site and cabinet takes precedence.
					// If the IP or port is empty, or the port does not parse as a short (for
					// example 70000), the home address and port returned by the server are used.
					strSMSIP = CImageServer.readIniForSMS("SMSIp",oHomeSite.value,strCabinetName);
					strSMSPort = CImageServer.readIniForSMS("SMSPort",oHomeSite.value,strCabinetName);
					try
					{
						sSMSPort = Short.parseShort(strSMSPort);
					}
					catch(NumberFormatException e)
					{
						isPortErr=true;
					}
					if (!strSMSIP.equalsIgnoreCase("") && !strSMSPort.equalsIgnoreCase("") && isPortErr==false)
					{
						CPISGeneral.ErrorLog(6, 0, "RegisterConnection", "Connecting to SMS using IP:" + strSMSIP + ": Port :" + sSMSPort + ":");
						CPISIOInterface.ISCreateIntermediateVolBlock_MT(sVolumeId, oHomeSite.value, oRecoverVolBlock, strSMSIP,sSMSPort,oVolBlockId.value,strDocumentType);
					}
					else
					  CPISIOInterface.ISCreateIntermediateVolBlock_MT(sVolumeId, oHomeSite.value, oRecoverVolBlock, oHomeAdd.value,oHomePort.value,oVolBlockId.value,strDocumentType);
				}
				catch(JPISException exp)
				{
			         // When block creation fails and the shared CImageServer.count is below 5, the
			         // counter is incremented and another AddDocument_MT overload is called. After
			         // that call, an owned connection is closed; the exception is rethrown only
			         // once the counter has reached 5, otherwise this call returns normally.
			         if((exp.m_nError == -10156 || (exp.m_strMsg == exp.m_strMsg)) && CImageServer.count <5)
				        {
							   CImageServer.count ++;
							  AddDocument_MT(oSocketHandle,strIPAddress,portNo,strCabinetName,sVolumeId,strSrcFileName,oRecoverData,strIndexData,oNewIsIndex);      				        
						}
					if(isJTS==1)
							oClientSocketObj.NGOCloseConnection();
					if(CImageServer.count >= 5)
						throw exp;
					else
						return;						
				}


				// Keeps the block just created as the input id for the next request. A fresh
				// holder receives the id the server returns, so a later pass sees only the new
				// answer.
				nVolBlockId = oVolBlockId.value;
				oVolBlockId = new JPDBInteger();

				// Now inform Image Server.........
				try
				{
					// Registers the document against the newly created block. Another 60040 answer
					// makes the loop create one more block using the updated holders.
					oClientSocketObj.NGOISAddDocWithVolBlockCreation(strCabinetName, sVolumeId, nDocSize, strIndexData,
									nVolBlockId, oDocIndex, oVolBlockId, oVolBlockPath, oDocOffset, oVolumeName,
									oVolBlockSize, oReplicateType, oHomeSite, oHomeAdd, oHomePort, oResult);

					// check for ack from ImageServer.
					if(oResult.value != 0 && oResult.value != 60040)
					{
						CPISGeneral.ErrorLog_MT(2, oResult.value, "AddDocument_MT/NGOISAddDocWithVolBlockCreation", oResult.errorMsg, false, null);
						if(isJTS==1)					
							oClientSocketObj.NGOCloseConnection();
						throw new JPISException(oResult.value, "AddDocument_MT/NGOISAddDocWithVolBlockCreation : " + oResult.errorMsg);
					}
				}
				catch(JtsException e)
				{
					int nErrorId = e.getErrorCode();
					CPISGeneral.ErrorLog_MT(5, nErrorId, "AddDocument_MT/NGOISAddDocWithVolBlockCreation", e.errorMsg, false, null);

					//	The volume block which has just been created has to be deleted.
					try
					{
						// Rolls back the block just created, using the same SMS-or-home route
						// chosen for its creation. A failed delete is only logged, so the caller
						// still receives the original Jts error.
						if (!strSMSIP.equalsIgnoreCase("") && !strSMSPort.equalsIgnoreCase("") && isPortErr==false)
						{
							CPISGeneral.ErrorLog(6, 0, "RegisterConnection", "Connecting to SMS using IP:" + strSMSIP + ": Port :" + sSMSPort + ":");
							CPISIOInterface.ISDeleteVolBlock_MT(sVolumeId, oHomeSite.value, nVolBlockId, oVolBlockPath.value, strSMSIP,sSMSPort,(short)-1,(short)-1,strDocumentType);
						}	
						else
						CPISIOInterface.ISDeleteVolBlock_MT(sVolumeId, oHomeSite.value, nVolBlockId, oVolBlockPath.value, oHomeAdd.value,oHomePort.value,(short)-1,(short)-1,strDocumentType);
					}
					catch(JPISException exp)
					{
						//  If the deletion fails, it is only logged.
						CPISGeneral.ErrorLog_MT(1, exp.m_nError, "AddDocument_MT/DeleteVolume_MT", "ISDeleteVolBlock failed for VolBlockId = " + oVolBlockId.value + " " + exp.m_strMsg, false, null);
					}

					String errorMsg = "AddDocument_MT/NGOISAddDocWithVolBlockCreation : " + e.errorMsg;
					if(isJTS==1)					
						oClientSocketObj.NGOCloseConnection();
					throw new JPISException(nErrorId, errorMsg);
				}
			}while(oResult.value == 60040);

		}
		// Space is now reserved, so the shared retry counter is reset for later calls.
		CImageServer.count = 0;
		// The server-assigned index and the measured size tell the write step which document it is
		// storing.
		oRecoverDoc.m_nDocIndex = oDocIndex.value;
		oRecoverDoc.m_nDocSize = nDocSize;

		// 	copy the file to the destination site.
		try
		{
			// The SMS lookup is repeated here because the loop's values were local to it, and
			// oHomeSite may have been overwritten by the server during the loop.
			String strSMSIP = "";
			String strSMSPort = "";
			boolean isPortErr=false;
			short sSMSPort=0;
			strSMSIP = CImageServer.readIniForSMS("SMSIp",oHomeSite.value,strCabinetName);
			strSMSPort = CImageServer.readIniForSMS("SMSPort",oHomeSite.value,strCabinetName);
			try
			{
				sSMSPort = Short.parseShort(strSMSPort);
			}
			catch(NumberFormatException e)
			{
				isPortErr=true;
			}
			if (!strSMSIP.equalsIgnoreCase("") && !strSMSPort.equalsIgnoreCase("") && isPortErr==false)
			{
				CPISGeneral.ErrorLog(6, 0, "RegisterConnection", "Connecting to SMS using IP:" + strSMSIP + ": Port :" + sSMSPort + ":");
				// Writes the file bytes at oDocOffset inside block nVolBlockId. This is the step
				// that actually stores the data.
				CPISIOInterface.ISAddDoc_MT(sVolumeId, oHomeSite.value, nVolBlockId, oVolBlockPath.value,oRecoverDoc, oRecoverData,
								strSrcFileName, oDocOffset.value, strSMSIP,sSMSPort,strDocumentType);
			}
			else
			CPISIOInterface.ISAddDoc_MT(sVolumeId, oHomeSite.value, nVolBlockId, oVolBlockPath.value,oRecoverDoc, oRecoverData,
							strSrcFileName, oDocOffset.value, oHomeAdd.value,oHomePort.value,strDocumentType);
		}
		catch(JPISException e)
		{
			//	Error here. Delete it from the database also.

			try
			{
				// If the write fails, the document record the server created is deleted so its
				// index does not point at missing data. Delete failures are only logged, and the
				// write's exception is rethrown.
				oClientSocketObj.NGOISDeleteDoc(strCabinetName, sVolumeId, oDocIndex.value, oResult);
				if(oResult.value != 0)
					CPISGeneral.ErrorLog_MT(2, oResult.value, "AddDocument_MT/NGOISDeleteDoc", oResult.errorMsg, false, null);
			}
			catch(JtsException ex)
			{
				int nErrorId = ex.getErrorCode();
				CPISGeneral.ErrorLog_MT(5, nErrorId, "AddDocument_MT/NGOISDeleteDoc", ex.errorMsg, false, null);
			}
			if(isJTS==1)					
				oClientSocketObj.NGOCloseConnection();
			throw e;
		}
		// oNewIsIndex is filled only after the bytes are stored, so a caller receives a volume and
		// index pair only for a written document.
		oNewIsIndex.m_sVolumeId = sVolumeId;
		oNewIsIndex.m_nDocIndex = oDocIndex.value;
		// Replicate type 'L' ends the transaction here: the document stays at its home site only.
		if(oReplicateType.value == 'L')
		{
			if(isJTS==1)					
				oClientSocketObj.NGOCloseConnection();
			return;
		}

		Vector oVolSiteList = new Vector();
		//	get the sites of all the volumes of the cabinet
		JPISDocRepStat oUnreplicatedSites[]=null;
		try
		{
			// Fetches site rows for every volume of the cabinet. PrepareSitesForVolume then groups
			// them into oSitesForVolume, keyed by volume id.
			oClientSocketObj.NGOISGetSitesForAllVolumes(strCabinetName,oVolSiteList,oResult);
			if(oResult.value != 0)
			{
				CPISGeneral.ErrorLog_MT(2, oResult.value, "AddDocument_MT/NGOISGetSitesForAllVolumes", oResult.errorMsg, false, null);
				if(isJTS==1)					
					oClientSocketObj.NGOCloseConnection();
				throw new JPISException(oResult.value, oResult.errorMsg);
			}
		}
		catch(JtsException e)
		{
			int nErrorId = e.getErrorCode();
			CPISGeneral.ErrorLog_MT(5, nErrorId, "AddDocument_MT/NGOISGetSitesForAllVolumes", e.errorMsg, false, null);
			String errorMsg = "AddDocument_MT/NGOISGetSitesForAllVolumes : " + e.errorMsg;
			if(isJTS==1)					
				oClientSocketObj.NGOCloseConnection();
			throw new JPISException(nErrorId, errorMsg);
		}

		CPISGeneral.PrepareSitesForVolume(oVolSiteList, oSitesForVolume);	

		// If this volume has no site entries, there is nothing to replicate, and the method
		// returns normally.
		Vector oSiteInfoList = (Vector)oSitesForVolume.get(new Short(sVolumeId));
		if(oSiteInfoList == null || oSiteInfoList.size() == 0x00)
		{
			if(isJTS==1)					
				oClientSocketObj.NGOCloseConnection();
			return;
		}
				
		//	for all the sites.... have to do the following...
		int nLoop = 0;
		
		int nSites = 0;
		if(oSiteInfoList != null)
			nSites =  oSiteInfoList.size();

		// Turns the site vector into an array, so site i's id, path and port line up with
		// oUnreplicatedSites[i].
		JPDBISSite oDBSites[] = new JPDBISSite[nSites];
		if(oSiteInfoList != null)
		{
			nSites =  oSiteInfoList.size();
			oDBSites = new JPDBISSite[nSites];
			oSiteInfoList.copyInto(oDBSites);
		}
				
		// Each site starts marked as not yet holding the document.
		oUnreplicatedSites = new JPISDocRepStat[nSites];
		for(nLoop = 0; nLoop < nSites; nLoop++)
		{
			oUnreplicatedSites[nLoop] = new JPISDocRepStat();
			oUnreplicatedSites[nLoop].m_sSiteId = oDBSites[nLoop].m_nId;
			oUnreplicatedSites[nLoop].m_bDocStatus = false;
		}
				
		CPISReplication oReplicaObj = new CPISReplication(oClientSocketObj, strCabinetName, 
						sVolumeId, oDocIndex.value, nDocSize, oHomeSite.value,strIndexData,oRecoverDoc,oRecoverData,strSrcFileName, null,1);
		// One flag object is passed to every replication thread and read only after all of them
		// have finished.
		JPISBoolean oError = new JPISBoolean(false);
	
		for(nLoop = 0; nLoop < nSites; nLoop++)
		{
			// Each thread gets the shared connection, the site's id, path and port, and the shared
			// error flag. The threads run concurrently.
			oReplicaObj = new CPISReplication(oClientSocketObj, oUnreplicatedSites[nLoop].m_sSiteId,
								   oDBSites[nLoop].m_strPath, oDBSites[nLoop].m_nPortId, oError);
			oReplicaObj.start();
		} // for nLoop < nSites (oUnreplicatedSites)
		
		// wait for all the replication threads to finish
		while(CPISReplication.replicationGroup.activeCount() != 0)
		{
			try
			{		
				// Polls once a second until CPISReplication.replicationGroup has no active
				// threads. The group is reached through the class, so threads from other
				// concurrent calls also extend this wait.
				Thread.sleep(1000);
			}
			catch(Exception e)
			{
					e.printStackTrace();
			}
		}				
		if(isJTS==1)					
			oClientSocketObj.NGOCloseConnection();
		// A set flag becomes -6025 even though the document is already stored at its home site and
		// the bytes are not removed.
		if(oError.getValue())
		{
			JPISException e = new JPISException(-6025, "Error in document addition");
			CPISGeneral.ErrorLog_MT(3, -6025, "AddDocument_MT", "Error in document addition", false, null);
			if(isJTS==1)					
				oClientSocketObj.NGOCloseConnection();
			throw e;
		}
		if(isJTS==1)					
			oClientSocketObj.NGOCloseConnection();

	}
 }
