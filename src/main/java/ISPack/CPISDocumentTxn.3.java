/*
 * Adds one file as a document to a cabinet volume. It validates the arguments and the source file,
 * obtains a transaction-server connection, registers the document, writes the file to the storage
 * server of the volume's home site, and then replicates it to the volume's other sites. When
 * registration reports a full volume block, it loops: it creates an intermediate block on the
 * storage server and registers again until a block accepts the document. Each failure after
 * registration undoes what it can and closes the connection only if this method opened it.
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
 * Has no instance state; the encoding, the JNDI settings and the retry counter are read from
 * static fields of CImageServer, and replication threads are tracked through the static group on
 * CPISReplication.
 */
public class CPISDocumentTxn implements JPISErrors, JPISConstants
{
		/**
		 * On success it fills r_objIsIndex with the volume id and the new document index. Every
		 * failure surfaces as a JPISException carrying the server or local error code, and it is
		 * logged through CPISGeneral.ErrorLog_MT before being thrown.
		 */
		public static void AddDocument_MT(JtsConnection r_objTransSrvrConn, String r_strHostName,
				short r_nPortId, String r_strCabinetName, short m_sVolumeId, String r_strFileName, JPDBRecoverDocData r_objRecoverDocData,
				String r_strDocInfo, JPISIsIndex r_objIsIndex) throws JPISException 
	{
		
		// nNumSites starts at -1 but is always overwritten from the site vector before any array
		// is sized with it.
		int nNumDocs=0, nNumSites = -1;
		int nSiteCount;
		Vector outDocIndex = new Vector();
		Vector vHost = new Vector();
		CPISReplication objReplication;
		Object objCreateReplication = null;
		boolean bConnectionCreated = false;
		Object objJtsConn = null;
		// Filled by PrepareSitesForVolume with one entry per volume of the cabinet, each holding a
		// Vector of site descriptors.
		Hashtable htVolSitesMap = new Hashtable();
		String serverEncoding = CImageServer.ISEncoding;

	// Fails only when both are null, so either a live connection or a host name is enough to
	// continue.
	if( r_objTransSrvrConn == null && r_strHostName == null )
	{
		 String msg = "Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
		 CPISGeneral.ErrorLog_MT(3,-6001, "AddDocument_MT", msg, false, null);
 		 throw new JPISException(-6001,"AddDocument_MT : " + msg);
	}

	// r_nPortId is a short, so in practice only negative values are rejected here.
	if( r_nPortId < 0 || r_nPortId > 65535)
	{
		String msg = "Invalid PortId specified.";
		CPISGeneral.ErrorLog_MT(3,-6001, "AddDocument_MT", msg, false, null);
		msg = "AddDocument_MT : Invalid PortId : " + r_nPortId + " specified.";
		throw new JPISException(-6001,msg);
	} 

	if( r_strCabinetName == null )
	{
		String msg = "Invalid cabinet name specified.";
		CPISGeneral.ErrorLog_MT(3,-6001, "AddDocument_MT", msg, false, null);
		msg = "AddDocument_MT : Invalid Cabinet Name : " + r_strCabinetName + " specified.";
		throw new JPISException(-6001,msg);
	}

	if( m_sVolumeId <= 0 )
	{
		String msg = "Invalid VolumeId specified.";
		CPISGeneral.ErrorLog_MT(3,-6001, "AddDocument_MT", msg, false, null);
		msg = "AddDocument_MT : Invalid Volume ID : " + m_sVolumeId + " specified.";
		throw new JPISException(-6001,msg);
	}	
	// A null description becomes an empty string, so the registration and replication calls always
	// receive a non-null value.
	if(r_strDocInfo == null)
		r_strDocInfo = new String("");

	if( r_strFileName == null )
	{
		String msg = "Invalid Filename specified.";
		CPISGeneral.ErrorLog_MT(3,-6001, "AddDocument_MT", msg, false, null);
		msg = "AddDocument_MT : Invalid File Name : " + r_strFileName + " specified.";
		throw new JPISException(-6001,msg);
	}

	if( r_objIsIndex == null )
	{
		String msg = "Invalid Output Parameter For NewIsIndex:NULL specified.";
		CPISGeneral.ErrorLog_MT(3,-6001, "AddDocument_MT", msg, false, null);
		msg = "AddDocument_MT : Invalid Output Parameter For NewIsIndex : " + r_objIsIndex +" specified.";
		throw new JPISException(-6001,msg);
	}

	int m_nDocSize;
	try
	{
	File src = new File(r_strFileName);
	if( !src.isFile() )
	{
		String msg = "Specified file " + r_strFileName + " not found.";
		CPISGeneral.ErrorLog_MT(4,-6004, "AddDocument_MT", msg, false, null);
		msg = "AddDocument_MT : Specified File : " + r_strFileName + " not found.";
		throw new JPISException(-6004, msg);
	}
	// A zero-length result is reported as -7000, the same code used for the security failure
	// below, so callers cannot tell the two apart by code alone.
	m_nDocSize = (int)src.length();
	if( m_nDocSize == 0 )
	{
		String msg = "Unable to find the size of source file." + r_strFileName;
		CPISGeneral.ErrorLog_MT(4,-7000, "AddDocument_MT", msg, false, null);
		msg = "AddDocument_MT : Unable to find the size of source file : " + r_strFileName;
		throw new JPISException(-7000, msg);
	} 
	} // try
	catch( NullPointerException jpe )
	{
		String msg = "FileName cannot be NULL.";
		CPISGeneral.ErrorLog_MT(3,-6001, "AddDocument_MT", msg, false, null);
 		throw new JPISException(-6001,"AddDocument_MT : " + msg); 
	}
	catch( SecurityException jsecE)
	{

		// isFile and length can throw SecurityException when access is denied. Its message is
		// passed through under -7000.
		String msg = jsecE.getMessage();
		CPISGeneral.ErrorLog_MT(4,-7000,"AddDocument_MT", msg, false, null);
		msg = "AddDocument_MT : " + msg;
 		throw new JPISException(-7000, msg);
	}	
	
	int nReturnCode = 0;
	JtsImgSrvr objImageTSConnection;
	// JNDI mode is checked first, so when IsJNDI is set a connection passed by the caller is not
	// used, and a fresh one is opened here.
	if( CImageServer.IsJNDI )
	{
		try
		{
			objImageTSConnection = ( JtsImgSrvr ) new JtsImgSrvr(serverEncoding);
			objImageTSConnection.NGOConnectToServer( CImageServer.ISProviderURL ,
			CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean);
			// bConnectionCreated records ownership: only a connection opened by this method is
			// closed by it. A caller's connection is wrapped at the else branch and left open on
			// every path.
			bConnectionCreated = true;
		}
		catch( JtsException objJtsE )
		{
			
			objJtsConn = null;
	    		nReturnCode = objJtsE.getErrorCode();
	    		String msg = objJtsE.errorMsg;
			CPISGeneral.ErrorLog_MT(5,nReturnCode, "AddDocument_MT", msg, false, null);
			msg = "AddDocument_MT : " + msg;
 			throw new JPISException(nReturnCode, msg);	
		}
	}
	else if( r_objTransSrvrConn == null )
	{
			try
			{
				objImageTSConnection = ( JtsImgSrvr ) new JtsImgSrvr(serverEncoding);
				objImageTSConnection.NGOConnectToServer( r_strHostName ,
				r_nPortId, 0 );
				bConnectionCreated = true;
			}
			catch( JtsException objJtsE )
			{
				objJtsConn = null;
	    			nReturnCode = objJtsE.getErrorCode();
	    			String msg = objJtsE.errorMsg;
				CPISGeneral.ErrorLog_MT(5,nReturnCode, "AddDocument_MT", msg, false, null);
				msg = "AddDocument_MT : " + msg;
 				throw new JPISException(nReturnCode, msg);	
			}
	}
	else
	{
		objImageTSConnection = ( JtsImgSrvr ) new JtsImgSrvr(r_objTransSrvrConn, serverEncoding);
	}

	JPISRecoverVolBlock objVolBlockInfo = new JPISRecoverVolBlock();
	JPISRecoverDoc objRecoverDoc = new JPISRecoverDoc();
	// Output holders filled by the registration call: the document index and number, the target
	// block id and path, the volume name, the block size, the replicate flag, the home site, and
	// the storage server host and port.
	JPDBInteger nIretval = new JPDBInteger();
	JPDBInteger nDocumentIndex = new JPDBInteger();
	JPDBInteger nVolBlockId = new JPDBInteger();
	JPDBString  strDefVolumePath	= new JPDBString();
	JPDBInteger nDocumentNumber= new JPDBInteger();
	JPDBString  strVolumeName = new JPDBString();
	JPDBShort 	VolBlockSize = new JPDBShort();
	JPDBChar 	oReplicateFlag = new JPDBChar();
	JPDBShort 	sHomeSiteId = new JPDBShort();
	JPDBString strHostName = new JPDBString();
	JPDBShort sPortId = new JPDBShort();

        /* Register the new document with the transaction server */
	
	try
	{
		objImageTSConnection.NGOISAddDocument( r_strCabinetName, m_sVolumeId, 
       			m_nDocSize, r_strDocInfo, nDocumentIndex, nVolBlockId, strDefVolumePath,
				nDocumentNumber, strVolumeName, VolBlockSize, oReplicateFlag,
				sHomeSiteId, strHostName, sPortId, nIretval );

	// 60040: the volume block is full and a new one has to be created
	if( nIretval.value != 0 && nIretval.value != 60040 )
	{
		 // Write the error in trace here
		 CPISGeneral.ErrorLog_MT(2,nIretval.value, "AddDocument_MT/NGOISAddDocument",nIretval.errorMsg, false, null);
		 if( bConnectionCreated == true )
		 {
			objImageTSConnection.NGOCloseConnection();
		 }
		 String msg = "AddDocument_MT/NGOISAddDocument : " + nIretval.errorMsg;
		 throw new JPISException(nIretval.value, msg);
	}
	}
	catch(JtsException objJtsE)
	{
	    	nReturnCode = objJtsE.getErrorCode();
	   	// Write the error in trace here
		CPISGeneral.ErrorLog_MT(5,nReturnCode, "AddDocument_MT/NGOISAddDocument", objJtsE.errorMsg, false, null);
		String msg = "AddDocument_MT/NGOISAddDocument : " + objJtsE.errorMsg;
		if( bConnectionCreated == true )
		{
			objImageTSConnection.NGOCloseConnection();
		}
		throw new JPISException(nReturnCode, msg);
	}
	
	// nCreatedVolBlockId tracks the block the document finally lands in. It keeps the first
	// registration's value unless the full-block loop replaces it.
	int nCreatedVolBlockId = nVolBlockId.value ;
	 short nIsPortNumber = 0 ;		
	 boolean flag = false ; 
	 // The version string is passed to every storage-server call in the loop below.
	 String Version = "4.0" ;
	 String sIpAddress = "" , sPortNumber = "" ;
	if( nIretval.value == 60040)
	{
		// Each pass copies the block details returned by the last registration, creates an
		// intermediate block on the home site's storage server, then registers against it. The
		// loop repeats as long as the server still answers that the block is full.
		do{
			objVolBlockInfo.m_sHomeSite = sHomeSiteId.value;
			objVolBlockInfo.m_strDefVolumePath = strDefVolumePath.value;
			objVolBlockInfo.m_strVolumeName = strVolumeName.value;
			objVolBlockInfo.m_sVolBlockSize = VolBlockSize.value;
			objVolBlockInfo.m_cReplicateType = oReplicateFlag.value;
			objVolBlockInfo.m_strVolBlockPath = strDefVolumePath.value;
			flag = false ;
			nIsPortNumber = 0 ;
		
			try
			{
				// A per-site, per-cabinet SMS address from the ini settings takes priority. It is
				// used only when both the IP and the port are non-empty and the port parses as a
				// short; for example, "70000" exceeds 32767, so flag becomes true and the host and
				// port returned by the transaction server are used instead.
				sIpAddress = CImageServer.readIniForSMS("SMSIp",sHomeSiteId.value,r_strCabinetName);
				sPortNumber = CImageServer.readIniForSMS("SMSPort",sHomeSiteId.value,r_strCabinetName);
				try
				{
					nIsPortNumber = Short.parseShort(sPortNumber) ;
				}
				catch( NumberFormatException nfe )
				{
					flag = true ;
				}

				if(!sIpAddress.equalsIgnoreCase("") && !sPortNumber.equalsIgnoreCase("") && flag == false)
				{
					CPISGeneral.ErrorLog(6,0,"RegisterConnection", "Connecting to SMS using IP:"+sIpAddress+": Port :"+nIsPortNumber+":");
					CPISIOInterface.ISCreateIntermediateVolBlock_MT( m_sVolumeId, sHomeSiteId.value, 
						objVolBlockInfo, sIpAddress, nIsPortNumber, nVolBlockId.value,Version);
				}
				else
				{
					CPISIOInterface.ISCreateIntermediateVolBlock_MT( m_sVolumeId, sHomeSiteId.value, 
						objVolBlockInfo, strHostName.value, sPortId.value, nVolBlockId.value,Version);
				}

			}
			catch(JPISException JPISE)
			{
				// The condition compares m_strMsg with itself, so every JPISException takes this
				// branch. The whole add is re-run recursively while the static count is below 5.
				// Afterwards this level closes its own connection and either returns normally or
				// rethrows once the count has reached 5.
				if(JPISE.m_nError == -10156 || JPISE.m_strMsg == JPISE.m_strMsg)
				{
					if(CImageServer.count<5)
					{
						CImageServer.count++;
						AddDocument_MT(r_objTransSrvrConn, r_strHostName,
				      r_nPortId, r_strCabinetName, m_sVolumeId, r_strFileName, r_objRecoverDocData,
				      r_strDocInfo, r_objIsIndex);
					}
				}
				if( bConnectionCreated == true )
				{
					objImageTSConnection.NGOCloseConnection();
				}
				if(CImageServer.count>=5)
				{
					throw JPISE;
				}
				else
				{
					return ;
				}
			}
	
			// Keeps the id of the block just created and gives the next registration a fresh
			// holder, so the block id it returns does not overwrite the one kept here.
			nCreatedVolBlockId = nVolBlockId.value;
			nVolBlockId = new JPDBInteger();
			
			try
			{
					objImageTSConnection.NGOISAddDocWithVolBlockCreation( r_strCabinetName, m_sVolumeId, 
							m_nDocSize, r_strDocInfo, nCreatedVolBlockId, nDocumentIndex, nVolBlockId, strDefVolumePath,
							nDocumentNumber, strVolumeName, VolBlockSize, oReplicateFlag,
							sHomeSiteId, strHostName, sPortId, nIretval );

							if( nIretval.value != 0 && nIretval.value != 60040 )
							{
								 // Write the error in trace here
								 CPISGeneral.ErrorLog_MT(2,nIretval.value, "AddDocument_MT/NGOISAddDocWithVolBlockCreation",nIretval.errorMsg, false, null);
							 
								 if( bConnectionCreated == true )
								 {
									objImageTSConnection.NGOCloseConnection();
								 }
								 String msg = "AddDocument_MT/NGOISAddDocWithVolBlockCreation : " + nIretval.errorMsg;
								 throw new JPISException(nIretval.value, msg);
							} 

							}
							catch(JtsException objJtsE)
							{
								nReturnCode = objJtsE.getErrorCode();
								// Write the error in trace here
								CPISGeneral.ErrorLog_MT(5,nReturnCode, "AddDocument_MT/NGOISAddDocWithVolBlockCreation", objJtsE.errorMsg, false, null);
								// if adding the document fails, the volume block created on that sms is deleted
								try
								{
									// Uses the same IP-or-fallback choice as block creation, so
									// the delete goes to the storage server that created the
									// block.
									if(!sIpAddress.equalsIgnoreCase("") && !sPortNumber.equalsIgnoreCase("") && flag == false)
									{
										CPISGeneral.ErrorLog(6,0,"RegisterConnection", "Connecting to SMS using IP:"+sIpAddress+": Port :"+nIsPortNumber+":");
										CPISIOInterface.ISDeleteVolBlock_MT(m_sVolumeId,sHomeSiteId.value,nCreatedVolBlockId,strDefVolumePath.value,sIpAddress,nIsPortNumber,(short)-1,(short) -1, Version);
									}
									else
									{
										CPISIOInterface.ISDeleteVolBlock_MT(m_sVolumeId,sHomeSiteId.value,nCreatedVolBlockId,strDefVolumePath.value,strHostName.value,sPortId.value,(short)-1,(short) -1, Version);
									}
								}
								catch( JPISException objVE)
								{
									// A failed block delete is only logged; the registration error
									// is what gets thrown.
									CPISGeneral.ErrorLog_MT(1,objVE.m_nError, "AddDocument_MT/DeleteVolume_MT",
									"ISDeleteVolBlock failed for VolBlockId = " + nVolBlockId.value + " " + objVE.m_strMsg, false, null);
								}
								String msg = "AddDocument_MT/NGOISAddDocWithVolBlockCreation : " + objJtsE.errorMsg;
								if( bConnectionCreated == true )
								{
									objImageTSConnection.NGOCloseConnection();
								}
							throw new JPISException(nReturnCode, msg);
							}
	}while( nIretval.value == 60040);
	}
	// Reached only after registration succeeded, so the shared retry counter starts from zero for
	// the next call.
	CImageServer.count=0;
	// objRecoverDoc carries the document index and size to the storage write and later to
	// replication.
	objRecoverDoc.m_nDocIndex = nDocumentIndex.value;
	objRecoverDoc.m_nDocSize = m_nDocSize;
	String ISWhichServer = "4.0" ;

	/* Send the document to the storage server of its home site */
	 
	try
	{   flag = false ;
		nIsPortNumber = 0 ;
		sIpAddress = CImageServer.readIniForSMS("SMSIp",sHomeSiteId.value,r_strCabinetName);
		sPortNumber = CImageServer.readIniForSMS("SMSPort",sHomeSiteId.value,r_strCabinetName);
		try
		{
			nIsPortNumber = Short.parseShort(sPortNumber) ;
		}
		catch( NumberFormatException nfe )
		{
			flag = true ;
		}
		if(!sIpAddress.equalsIgnoreCase("") && !sPortNumber.equalsIgnoreCase("") && flag == false)
		{
			CPISGeneral.ErrorLog(6,0,"RegisterConnection", "Connecting to SMS using IP:"+sIpAddress+": Port :"+nIsPortNumber+":");
			// Writes the file into block nCreatedVolBlockId at the returned path. The server
			// address is chosen the same way as during block creation.
			CPISIOInterface.ISAddDoc_MT( m_sVolumeId, sHomeSiteId.value,
							 					nCreatedVolBlockId, strDefVolumePath.value,
							     				objRecoverDoc, r_objRecoverDocData, r_strFileName,
							     				nDocumentNumber.value, sIpAddress, nIsPortNumber , ISWhichServer );
		}
		else
		{
			CPISIOInterface.ISAddDoc_MT( m_sVolumeId, sHomeSiteId.value,
							 					nCreatedVolBlockId, strDefVolumePath.value,
							     				objRecoverDoc, r_objRecoverDocData, r_strFileName,
							     				nDocumentNumber.value, strHostName.value, sPortId.value, ISWhichServer );
		}
	} // try
	catch( JPISException jpe )
	{
		// delete the document info from vol block
		try
		{
			// Rolls back the registration so the transaction server holds no entry without a
			// stored file. Failures of the rollback are logged, and the storage error is rethrown
			// unchanged.
			objImageTSConnection.NGOISDeleteDoc( r_strCabinetName, m_sVolumeId, nDocumentIndex.value, nIretval );
			if (nIretval.value != 0)
			{
 	   			CPISGeneral.ErrorLog_MT(2,nIretval.value, "AddDocument_MT/NGOISDeleteDoc",nIretval.errorMsg, false, null);
			}
		}
		catch( JtsException je )
	   	{
		     CPISGeneral.ErrorLog_MT(5,je.getErrorCode(), "AddDocument_MT/NGOISDeleteDoc", je.errorMsg, false, null);
		}
		if( bConnectionCreated == true )
		{
			objImageTSConnection.NGOCloseConnection();
		}		
		throw jpe;
	}
	
	// the document is added to the specified volume; replicate it to
	// the other sites of the volume
	
	r_objIsIndex.m_sVolumeId = m_sVolumeId;
	r_objIsIndex.m_nDocIndex = nDocumentIndex.value;

	// With replicate flag 'L' the home-site copy is final, and the site lookup and replication are
	// skipped.
	if(oReplicateFlag.value == 'L')
	{
		if( bConnectionCreated == true )
			objImageTSConnection.NGOCloseConnection();
		return;
	}

	
	 
	 try
	{
		// get the sites of all volumes of the cabinet
		objImageTSConnection.NGOISGetSitesForAllVolumes(r_strCabinetName,vHost,nIretval);
		if( nIretval.value != 0 )
		{
			 CPISGeneral.ErrorLog_MT(2,nIretval.value, "AddDocument_MT/NGOISGetSitesForAllVolumes",nIretval.errorMsg, false, null);
			 if( bConnectionCreated == true )
			 {
				objImageTSConnection.NGOCloseConnection();
			 }
			 throw new JPISException(nIretval.value, nIretval.errorMsg);
		}
	}
	catch( JtsException objJtsE )
	{
	    	nReturnCode = objJtsE.getErrorCode();
		CPISGeneral.ErrorLog_MT(5,nReturnCode, "AddDocument_MT/NGOISGetSitesForAllVolumes", objJtsE.errorMsg, false, null);
	    	String msg = "AddDocument_MT/NGOISGetSitesForAllVolumes : " + objJtsE.errorMsg;
		if( bConnectionCreated == true )
		{
			objImageTSConnection.NGOCloseConnection();
		}
		throw new JPISException(nReturnCode, msg);
	}

	/* map every volume to its sites and pick the sites of this volume */
	
	CPISGeneral.PrepareSitesForVolume(vHost,htVolSitesMap);
	// The map is queried with a Short key built from the volume id. A missing entry or an empty
	// vector ends the method successfully without replication.
	Vector vSites = (Vector)htVolSitesMap.get(new Short(m_sVolumeId));
	JPDBISSite[] arrSites;
	JPISDocRepStat[] arrSitesFlag;

	if( vSites == null || (nNumSites = vSites.size()) == 0 )
	{
	   if( bConnectionCreated == true )
	   {
		objImageTSConnection.NGOCloseConnection();
	   }
	   return;
	}
	
	if( vSites != null )
	{
	   nNumSites = vSites.size();
	   arrSites = new JPDBISSite[nNumSites];
	   vSites.copyInto(arrSites);
	}
	else
	{
	   arrSites = new JPDBISSite[nNumSites];
	}
		// One status record per site, in the same order as arrSites, all starting as not
		// replicated.
		arrSitesFlag = new JPISDocRepStat[nNumSites];
		
	for( int i = 0; i < nNumSites; i++ )
	{
	  arrSitesFlag[i] = new JPISDocRepStat();
	   arrSitesFlag[i].m_sSiteId = arrSites[i].m_nId;
	   arrSitesFlag[i].m_bDocStatus = false;
	}

	// Built with the full document details, the home site and the source file before any per-site
	// thread starts; the reference is cleared right after.
	objCreateReplication = new CPISReplication( objImageTSConnection, r_strCabinetName, m_sVolumeId, nDocumentIndex.value, m_nDocSize, sHomeSiteId.value, r_strDocInfo
									, objRecoverDoc, r_objRecoverDocData, r_strFileName, null, 1);
	// A single flag is shared by all site threads. After they finish, a true value is treated as a
	// replication failure.
	JPISBoolean objReplicateDocument = new JPISBoolean(false);
	objCreateReplication = null;
	for(nSiteCount = 0; nSiteCount < nNumSites; nSiteCount++)
	{
		objReplication = new CPISReplication( objImageTSConnection, arrSitesFlag[nSiteCount].m_sSiteId, arrSites[nSiteCount].m_strPath, 
												arrSites[nSiteCount].m_nPortId, objReplicateDocument );
		// Each site gets its own thread, constructed with the site id, path and port taken at the
		// same index of arrSites and arrSitesFlag.
		objReplication.start();
	}
		// wait until all replication threads have finished
		while(CPISReplication.replicationGroup.activeCount()!=0 )
	{
		try{ Thread.sleep(1000); } catch (Exception e){e.printStackTrace();}
	}
 
	// Closed before the replication outcome is checked, so the error branch below finds the
	// connection already closed.
	if( bConnectionCreated == true )
	{
		objImageTSConnection.NGOCloseConnection();
	}

	/* Fail if the document was not replicated properly */

	if(objReplicateDocument.getValue() == true)
	{
		// The document stays registered and stored on the home site; only the error is reported to
		// the caller.
		JPISException JPIError = new JPISException(-6025, "Error in document addition");
 		CPISGeneral.ErrorLog_MT(3,-6025, "AddDocument_MT", "Error in document addition", false, null);
		if( bConnectionCreated == true )
		{
			objImageTSConnection.NGOCloseConnection();
		}
		throw JPIError;
	}
	
	if( bConnectionCreated == true )
	{
		objImageTSConnection.NGOCloseConnection();
	}
}

}
