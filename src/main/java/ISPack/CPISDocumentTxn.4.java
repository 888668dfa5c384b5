/*
 * Adds a local file as a new document in a cabinet volume on an image server, then copies it to
 * the volume's other sites. The method checks the arguments and the file, then opens a library
 * session. The server allocates a document index and a slot in a volume block, creating blocks
 * first where needed. The file bytes are written through CPISIOInterface, either to an SMS address
 * read from configuration or to the host and port the server returned. Per-site replication
 * threads run last. The static CImageServer.count is shared by all calls and limits the recursive
 * retries made when block creation fails; the caller gets its result through pNewIsIndex.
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
 * Holds only a static method; implementing the two interfaces makes their constants usable without
 * qualification.
 */
public class CPISDocumentTxn implements JPISErrors, JPISConstants
{

	/**
	 * Requires a non-null cabinet name, file name and pNewIsIndex, a positive nVolId, and an
	 * existing non-empty file. Failures are thrown as JPISException carrying either a local code
	 * or the code the server returned.
	 */
	public static void AddDocument_MT( String pLibraryHostName, String pUserName, String pPassword, String pszCabinetName, short nVolId, String pszFileName, JPDBRecoverDocData pRecoveryData, String pszSFRAttrs, JPISIsIndex pNewIsIndex) throws JPISException
	{
		int nRetval = 0;
		JtsImgSrvr librarySession = null;
		boolean bConnFlag = false;
		JPDBISSite[] dbVolSites = null;
		JPISDocRepStat docRepStat [] = null;
		Vector vecVolSites = new Vector();
		Vector vecDBVolIds = new Vector();
		int nSize = 0;
		JPISException ise = null;
		Hashtable hAllVolSites = new Hashtable();
		// The shared CImageServer.ISEncoding is the encoding given to the new session.
		String encoding = CImageServer.ISEncoding;

		// check for invalid parameters
		if (pszCabinetName == null)
		{
			CPISGeneral.ErrorLog_MT ( 3, -6001 , "AddDocument_MT", "Invalid cabinet name specified." ,false, null );
			String s = "AddDocument_MT : Invalid Cabinet Name : "+pszCabinetName+" specified.";
			throw new JPISException(-6001,s);
		}
		if (nVolId <= 0)
		{
			CPISGeneral.ErrorLog_MT ( 3, -6001 , "AddDocument_MT", "Invalid VolumeId specified." ,false ,  null);
			String s = "AddDocument_MT : Invalid Volume ID : "+nVolId+" specified.";
			throw new JPISException(-6001,s);
		}

		if (pszSFRAttrs == null)
		{
			// A null attribute string becomes empty, so the server calls and replication always
			// receive a non-null value.
			pszSFRAttrs = new String("");
		}
		if (pszFileName == null)
		{
			CPISGeneral.ErrorLog_MT ( 3, -6001 , "AddDocument_MT", "Invalid Filename specified." ,false,  null );
			String s = "AddDocument_MT : Invalid File Name : "+pszFileName+" specified.";
			throw new JPISException(-6001,s);
		}

		if(pNewIsIndex== null)
		{
			CPISGeneral.ErrorLog_MT ( 3, -6001 , "AddDocument_MT", "Invalid Output Parameter For NewIsIndex:NULL specified." ,false, null );
			String s = "AddDocument_MT : Invalid Output Parameter For NewIsIndex : "+pNewIsIndex+" specified.";
			throw new JPISException(-6001,s);
		}	

		File flAddFile=null;
		int nFileSize = 0;
		try
		{
			flAddFile = new File ( pszFileName );
			if ( !flAddFile.isFile () )
			{
				CPISGeneral.ErrorLog_MT( 4, -6004 , "AddDocument_MT", "Specified file " + pszFileName + " not found." , false, null );
				String s = "AddDocument_MT : Specified File : "+pszFileName+" not found.";
				throw new JPISException(-6004 ,s);
			}

			nFileSize = (int) flAddFile.length ();
			
			// File.length also returns 0 when the length cannot be read, so an empty file and an
			// unreadable one both end here with -7000.
			if(nFileSize == 0)
			{
				CPISGeneral.ErrorLog_MT ( 4, -7000, "AddDocument_MT", "Unable to find the size of source file."+pszFileName ,false, null );
				String s= "AddDocument_MT : Unable to find the size of source file : "+pszFileName;
				throw new JPISException(-7000,s);
			}
		}
		catch(NullPointerException npe)
		{
			CPISGeneral.ErrorLog_MT ( 3, -6001 , "AddDocument_MT", "FileName cannot be NULL." ,false,  null);
			throw new JPISException(-6001,"AddDocument_MT : FileName cannot be NULL.");
		}
		catch(SecurityException se)
		{
			// A SecurityException from isFile or length is logged and rethrown with its message
			// under code -7000.
			String sEx = se.getMessage();
			CPISGeneral.ErrorLog_MT ( 4, -7000, "AddDocument_MT", sEx, false, null );
			String s = "AddDocument_MT : "+sEx;
			throw new JPISException(-7000,s);
		}

		// The field is static, so this reset is seen by every JtsConnection user in the process.
		JtsConnection.clientServiceHandlerHome = null;
		try
		{
			librarySession = new JtsImgSrvr (encoding);
			librarySession.NGOConnectToServer (pLibraryHostName, pUserName, pPassword);
			// bConnFlag records that the session is open, and every later exit checks it before
			// NGOCloseConnection.
			bConnFlag = true;
		}
		catch (JtsException e)
		{
			librarySession = null;
			nRetval = e.getErrorCode();
			CPISGeneral.ErrorLog_MT (5, nRetval,"AddDocument_MT", e.errorMsg ,false, null );
			String s = "AddDocument_MT : "+e.errorMsg;
			throw new JPISException(nRetval,s);
		}

		JPISRecoverVolBlock recoverVolBlockData = new JPISRecoverVolBlock();
		JPISRecoverDoc 	recoverDoc = new JPISRecoverDoc ();
		// These holders are out-parameters that the server calls fill. Later steps read their
		// value fields, and the loop below refills them.
		JPDBInteger dbDocIndex = new JPDBInteger ();
		JPDBInteger dbRetStatus = new JPDBInteger ();
		JPDBInteger dbVolBlockId = new JPDBInteger ();
		JPDBString dbVolBlockPath = new JPDBString ();
		JPDBInteger dbOffset = new JPDBInteger ();
		JPDBString dbVolName = new JPDBString ();
		JPDBShort dbVolBlockSize = new JPDBShort ();
		JPDBChar dbReplicateType = new JPDBChar ();
		JPDBShort dbHomeSite = new JPDBShort ();
		JPDBString	dbHostIP= new JPDBString();
		JPDBShort dbPort= new JPDBShort();

		try
		{
			// The server allocates the document index and returns the block id, path, offset,
			// volume name, block size, replicate type, home site, and the host and port for I/O.
			// Only status 0 or 60040 continues; any other status closes the session and throws.
			librarySession.NGOISAddDocument( pszCabinetName, nVolId, nFileSize, pszSFRAttrs
							 , dbDocIndex, dbVolBlockId,dbVolBlockPath,dbOffset,dbVolName,dbVolBlockSize,
							dbReplicateType,dbHomeSite, dbHostIP, dbPort, dbRetStatus);
			if(dbRetStatus.value != 0 && dbRetStatus.value != 60040)
			{
				CPISGeneral.ErrorLog_MT ( 2, dbRetStatus.value, "AddDocument_MT/NGOISAddDocument", dbRetStatus.errorMsg ,false, null );
				if ( bConnFlag == true )
					librarySession.NGOCloseConnection();
				String s = "AddDocument_MT/NGOISAddDocument : "+dbRetStatus.errorMsg;
				throw new JPISException(dbRetStatus.value,s);
			}
		}
		catch ( JtsException jtse )
		{
			int ImageException = jtse.getErrorCode();
			CPISGeneral.ErrorLog_MT ( 5, ImageException, "AddDocument_MT/NGOISAddDocument", jtse.errorMsg ,false, null);
				String s= "AddDocument_MT/NGOISAddDocument : "+jtse.errorMsg;
			if ( bConnFlag == true )
				librarySession.NGOCloseConnection();
			throw new JPISException(ImageException, s);
		}

		// nVolBlockId names the block that the file is written into and that is removed on
		// cleanup; the loop below may replace it.
		int nVolBlockId = dbVolBlockId.value;

		// s1 is passed unchanged to every CPISIOInterface call.
		String s1="4.0";

		// 60040: the vol block does not exist yet and has to be created first
		if(dbRetStatus.value == 60040)
		{
			// Each pass creates the block the server reported and then asks the server again. The
			// loop repeats while the reply is still 60040, so one call can create several blocks
			// in turn.
			do
			{
				recoverVolBlockData.m_sHomeSite = dbHomeSite.value;
				// The returned block path is used both as the default volume path and as the block
				// path.
				recoverVolBlockData.m_strDefVolumePath = dbVolBlockPath.value;
				recoverVolBlockData.m_strVolumeName = dbVolName.value;
				recoverVolBlockData.m_sVolBlockSize = dbVolBlockSize.value;
				recoverVolBlockData.m_cReplicateType = dbReplicateType.value;
				recoverVolBlockData.m_strVolBlockPath = dbVolBlockPath.value;

				boolean bSMSSuccess = false;
				short sSMSPort=0;
				String sSMSServer = "";
				String sSMSIni ="";
				String sPort=""; 
					
				try
				{		
					// The SMS address and port are looked up per home site and cabinet.
					sSMSServer = CImageServer.readIniForSMS("SMSIp", dbHomeSite.value, pszCabinetName);
					sPort = CImageServer.readIniForSMS("SMSPort", dbHomeSite.value, pszCabinetName);
    					
					try
					{
						sSMSPort = Short.parseShort(sPort);
					}
					catch(NumberFormatException e)
					{
						// bSMSSuccess becomes true only when the port is not a valid short, and
						// that sends the call to the server-supplied host and port.
						bSMSSuccess = true;
					}

					// SMS is used only when both values are non-empty and the port parsed; for
					// example, SMSPort "abc" falls back to dbHostIP and dbPort.
					if(!sSMSServer.equalsIgnoreCase("") && !sPort.equalsIgnoreCase("") && bSMSSuccess == false)
					{
						CPISGeneral.ErrorLog( 6, 0, "RegisterConnection", "Connecting to SMS using IP:"+sSMSServer+": Port :"+sSMSPort+":" );
						CPISIOInterface.ISCreateIntermediateVolBlock_MT( nVolId, dbHomeSite.value, recoverVolBlockData, sSMSServer,sSMSPort, dbVolBlockId.value,s1);
					}
					else
					{
						CPISIOInterface.ISCreateIntermediateVolBlock_MT( nVolId, dbHomeSite.value, recoverVolBlockData, dbHostIP.value, dbPort.value, dbVolBlockId.value,s1);
					}
					
				}
				catch (JPISException e)
				{
					int nGetError = e.m_nError;
					String sBubbleException  = e.m_strMsg;
															
					// The condition holds for every JPISException, so any failure here is retried
					// while CImageServer.count is below 5. Each retry is a full nested
					// AddDocument_MT call with its own session.
					if ((nGetError == -10156)  || (sBubbleException == sBubbleException))
					{
						if (CImageServer.count < 5)
						{
							CImageServer.count++;
							AddDocument_MT( pLibraryHostName, pUserName,  pPassword,  pszCabinetName,  nVolId,  pszFileName,pRecoveryData,  pszSFRAttrs,  pNewIsIndex);
						}
					}

					if ( bConnFlag == true )
						librarySession.NGOCloseConnection();
					// After the nested attempts, a count of 5 rethrows the first error; otherwise
					// the method returns, and pNewIsIndex holds what the nested call stored.
					if((CImageServer.count >= 5))
						throw e;
					else
						return;
					
				}

				// The created block's id is kept for the next server call, the file write and
				// cleanup, while dbVolBlockId gets a fresh holder for the next output.
				nVolBlockId = dbVolBlockId.value;
				dbVolBlockId = new JPDBInteger ();
				
				try
				{
					// Asks for a slot again, naming the block just created.
					librarySession.NGOISAddDocWithVolBlockCreation( pszCabinetName, nVolId, nFileSize, pszSFRAttrs
						, nVolBlockId, dbDocIndex, dbVolBlockId,dbVolBlockPath,dbOffset,dbVolName,dbVolBlockSize,
						dbReplicateType,dbHomeSite, dbHostIP, dbPort, dbRetStatus);
					
					if(dbRetStatus.value != 0 && dbRetStatus.value != 60040)
					{
						CPISGeneral.ErrorLog_MT ( 2, dbRetStatus.value, "AddDocument_MT/NGOISAddDocWithVolBlockCreation", dbRetStatus.errorMsg ,false, null );
						if ( bConnFlag == true )
							librarySession.NGOCloseConnection();
						String s = "AddDocument_MT/NGOISAddDocWithVolBlockCreation : "+dbRetStatus.errorMsg;
						throw new JPISException(dbRetStatus.value,s);
					}
				}
				catch ( JtsException jtse1 )
				{
					int ImageException1 = jtse1.getErrorCode();
					
					CPISGeneral.ErrorLog_MT ( 5, ImageException1, "AddDocument_MT/NGOISAddDocWithVolBlockCreation", jtse1.errorMsg ,false, null);
					
					// remove the vol block created above before giving up
					try
					{							
						// Cleanup chooses its target the same way as creation, so the block is
						// deleted where it was made.
						if(!sSMSServer.equalsIgnoreCase("") && !sPort.equalsIgnoreCase("") && bSMSSuccess == false)
						{
							CPISGeneral.ErrorLog( 6, 0, "RegisterConnection", "Connecting to SMS using IP:"+sSMSServer+": Port :"+sSMSPort+":" );
							CPISIOInterface.ISDeleteVolBlock_MT( nVolId, dbHomeSite.value, nVolBlockId, dbVolBlockPath.value, sSMSServer, sSMSPort, ( short ) ( -1 ), ( short ) ( -1 ),s1);
						}
						else
						{
							CPISIOInterface.ISDeleteVolBlock_MT( nVolId, dbHomeSite.value, nVolBlockId, dbVolBlockPath.value, dbHostIP.value, dbPort.value, ( short ) ( -1 ), ( short ) ( -1 ),s1);
						}
					}
					catch( JPISException ise1 )
					{
						// A failed deletion is only logged; the caller still receives the error
						// from NGOISAddDocWithVolBlockCreation.
						CPISGeneral.ErrorLog_MT( 1, ise1. m_nError, "AddDocument_MT/DeleteVolume_MT", "ISDeleteVolBlock failed for VolBlockId = "+dbVolBlockId.value+" "+ise1.m_strMsg, false, null );
					}

					String s = "AddDocument_MT/NGOISAddDocWithVolBlockCreation : "+jtse1.errorMsg;
					if ( bConnFlag == true )
						librarySession.NGOCloseConnection();
					throw new JPISException(ImageException1, s);
				}
			}while (dbRetStatus.value == 60040);
		}
	
		// Once allocation succeeds the shared retry counter returns to zero, so later calls start
		// with the full budget of five.
		CImageServer.count = 0;

		// Initialise the returned data appropriately...
		recoverDoc. m_nDocIndex = dbDocIndex.value;
		recoverDoc. m_nDocSize = nFileSize;

		// Inform SMS of this allocation...
		try
		{
			

			boolean bSMSSuccess = false;
			short sSMSPort=0;
			String sSMSServer = "";
			String sPort="";

			// The SMS settings are read again because the loop may have changed dbHomeSite.
			sSMSServer = CImageServer.readIniForSMS("SMSIp", dbHomeSite.value, pszCabinetName);
			sPort = CImageServer.readIniForSMS("SMSPort", dbHomeSite.value, pszCabinetName);
					
			try
			{
				sSMSPort = Short.parseShort(sPort);
			}
			catch(NumberFormatException e)
			{
				bSMSSuccess = true;
			}

			if(!sSMSServer.equalsIgnoreCase("") && !sPort.equalsIgnoreCase("") && bSMSSuccess == false)
			{
				CPISGeneral.ErrorLog( 6, 0, "RegisterConnection", "Connecting to SMS using IP:"+sSMSServer+": Port :"+sSMSPort+":" );
				// Writes the file into block nVolBlockId at the offset the server returned.
				CPISIOInterface.ISAddDoc_MT( nVolId, dbHomeSite.value, nVolBlockId, dbVolBlockPath.value, recoverDoc, pRecoveryData, pszFileName, dbOffset.value, sSMSServer,sSMSPort, s1);
			}
			else
			{
				CPISIOInterface.ISAddDoc_MT( nVolId, dbHomeSite.value, nVolBlockId, dbVolBlockPath.value, recoverDoc, pRecoveryData, pszFileName, dbOffset.value, dbHostIP.value, dbPort.value, s1);
			}
		}
		catch (JPISException e)
		{
			// If addition to the file fails, delete the entry in the db.
			try
			{
				// If the byte write fails, the allocated entry is removed from the database.
				// Problems with that removal are only logged, so the caller sees the write error.
				librarySession.NGOISDeleteDoc( pszCabinetName, nVolId, dbDocIndex.value, dbRetStatus );

				if ( dbRetStatus.value != 0 )
				{
					CPISGeneral.ErrorLog_MT ( 2, dbRetStatus.value, "AddDocument_MT/NGOISDeleteDoc", dbRetStatus.errorMsg ,false, null );
				}
			}
			catch ( JtsException jtse )
			{
				CPISGeneral.ErrorLog_MT ( 5, jtse.getErrorCode(), "AddDocument_MT/NGOISDeleteDoc", jtse.errorMsg ,false, null);
			}

			if ( bConnFlag == true )
				librarySession.NGOCloseConnection();

			throw e;
		}

		// pNewIsIndex is filled once the write has succeeded; a later replication error is still
		// thrown after these fields are set.
		pNewIsIndex.m_sVolumeId = nVolId;
		pNewIsIndex.m_nDocIndex = dbDocIndex.value;
		// With replicate type 'L' the method ends here and no site lookup or replication happens.
		if(dbReplicateType.value == 'L')
		{
			if ( bConnFlag == true )
				librarySession.NGOCloseConnection();
			return;
		}

		try
		{

			// Fetches the sites of every volume in the cabinet into vecVolSites.
			librarySession.NGOISGetSitesForAllVolumes( pszCabinetName, vecVolSites, dbRetStatus );

			if ( dbRetStatus.value != 0 )
			{
				CPISGeneral.ErrorLog_MT ( 2, dbRetStatus.value, "AddDocument_MT/NGOISGetSitesForAllVolumes", dbRetStatus.errorMsg ,false, null );
				if ( bConnFlag == true )
					librarySession.NGOCloseConnection();
				throw new JPISException (dbRetStatus.value,dbRetStatus.errorMsg);
			}

		}
		catch ( JtsException jtse )
		{
			nRetval = jtse.getErrorCode();
			CPISGeneral.ErrorLog_MT ( 5, nRetval, "AddDocument_MT/NGOISGetSitesForAllVolumes", jtse.errorMsg ,false, null );

			String s = "AddDocument_MT/NGOISGetSitesForAllVolumes : "+jtse.errorMsg;

			if ( bConnFlag == true )
				librarySession.NGOCloseConnection();
			throw new JPISException (nRetval,s);
		}

		// Groups the sites into hAllVolSites keyed by Short volume id; the lookup with new
		// Short(nVolId) matches because Short.equals compares values.
		CPISGeneral.PrepareSitesForVolume(vecVolSites,hAllVolSites);

		Vector vecSites = null;
		vecSites = (Vector)hAllVolSites.get(new Short(nVolId));
		nSize=0;
		if(vecSites != null)
			nSize = vecSites.size();

		// if there are no sites
		if ( nSize == 0 )
		{ // there is volume w/o sites !
			// A volume without sites needs no replication, so this is a successful return.
			if ( bConnFlag == true )
				librarySession.NGOCloseConnection();
			return;
		}

		dbVolSites = new JPDBISSite[nSize];
		
		// copy the sites of this volume from the hash
		if( vecSites != null)
		{
			nSize = vecSites.size();
			dbVolSites = new JPDBISSite[nSize];
			vecSites.copyInto( dbVolSites );
		}

		// replicate to each site in its own thread
		int m;
		// One status entry per site, holding its site id and starting as false.
		docRepStat =  new JPISDocRepStat[nSize];
		for ( m=0; m < nSize; m++)
		{
			docRepStat[m] = new JPISDocRepStat();
			docRepStat[m].m_sSiteId = dbVolSites[m].m_nId;
			docRepStat[m].m_bDocStatus = false;
		}
		// Hands over the document details once, before the per-site threads are created.
		new CPISReplication(librarySession, pszCabinetName, nVolId, dbDocIndex.value, nFileSize, dbHomeSite.value, pszSFRAttrs, recoverDoc, pRecoveryData , pszFileName, null,1);

		// Every thread gets this same flag; if it is true after they finish, the call fails with
		// -6025.
		JPISBoolean strFlagForMTReplication=new JPISBoolean(false);
		
		for ( m=0; m < nSize; m++)
		{
			// Starts one thread per site with that site's id, path and port.
			new CPISReplication(librarySession, docRepStat[m].m_sSiteId, dbVolSites[m].m_strPath, dbVolSites[m].m_nPortId, strFlagForMTReplication).start();
		}
			
		// wait until all replication threads have finished
		while (CPISReplication.replicationGroup.activeCount() != 0)
		{
			try
			{
				// Polls once a second until replicationGroup reports no active threads. The group
				// is reached through the class, so threads from concurrent calls also keep this
				// loop waiting.
				Thread.sleep(1000);
			}
			catch (Exception ee)
			{ee.printStackTrace ();
			}
		}

		if ( bConnFlag == true )
			librarySession.NGOCloseConnection();
			
		// A true flag means at least one site reported a problem, and the session is already
		// closed when -6025 is thrown.
		if(strFlagForMTReplication.getValue())
		{
			ise = new JPISException(-6025,"Error in document addition");
			CPISGeneral.ErrorLog_MT ( 3, -6025, "AddDocument_MT", "Error in document addition" ,false, null );
			if ( bConnFlag == true )
				librarySession.NGOCloseConnection();
			throw ise;
		}
		else
		{
			if ( bConnFlag == true )
				librarySession.NGOCloseConnection();
			return;
		}
	}
	
}
