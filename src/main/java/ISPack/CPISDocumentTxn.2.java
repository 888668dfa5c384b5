/*
 * Reads one page of a stored document and copies a document to a replica site, by pairing calls to
 * the transaction server (CImageServer.JtsIsrvr) with storage I/O through CPISIOInterface. Each
 * method first checks its arguments and then the shared state: the server connection, a positive
 * client site and CPISGeneral.ValidateSMS. Only then does it make a remote call, and every failure
 * is logged through CPISGeneral.ErrorLog before the exception held in CImageServer.oExcep is
 * thrown. GetPage asks the server where the document lives, then reads the page through the SMS
 * address from the INI file for the chosen site, or else through the address the server returned.
 * Both replication methods run the same sequence: start replication, create intermediate volume
 * blocks while the server answers 60040, copy the document into a local work file, send it to the
 * replica, then finalise with the server. They differ only in how they reach the replica: an open
 * CSMSRqstr, or the IP and port the server returned.
 */
package ISPack;

import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;
import ISPack.ISUtil.JPISRecoverDoc;
import ISPack.ISUtil.JPISRecoverVolBlock;
import Jdts.DataObject.JPDBChar;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;

import NSMS.CSMSRqstr;

import java.io.ByteArrayOutputStream;

public class CPISDocumentTxn implements JPISErrors, JPISConstants
{


	
	
	
	/**
	 * Retrieves the specified page of the document from wherever it is located and writes it to the output buffer.
	 */

	
	protected static void GetPage(String cabinetName, JPISIsIndex index, String docKeyText, int pageID,ByteArrayOutputStream outputBuffer) throws JPISException
	{
		// Each failed check logs a severity, a code, the method name and a message, then throws
		// the shared CImageServer.oExcep; the caller gets no detail beyond what was logged.
		if(cabinetName == null) 
		{
			CPISGeneral.ErrorLog(3, -6001, "GetPage", "Invalid cabinetName specified");
			throw CImageServer.oExcep;
		}
		
		if(index == null) 
		{
			CPISGeneral.ErrorLog(3, -6001, "GetPage", "Invalid IsIndex specified");
			throw CImageServer.oExcep;
		}
		
		/*
		 * If Docindex is less than zero and DocKeyText is Empty, function has no information regarding document whose page is to be got.
		 */
		if(docKeyText == null )
			docKeyText = new String("");

		// The document may be named by index or by key text, and the call is rejected only when
		// both are missing. Example: m_nDocIndex -1 with key "" fails here, while m_nDocIndex -1
		// with a non-empty key goes on to the server.
		if(index.m_nDocIndex < 0 && docKeyText.equals(""))
		{
			CPISGeneral.ErrorLog(3, -6001, "GetPage", "No valid index passed");
			throw CImageServer.oExcep;
		}
		
		// Pages are counted from 1, so 0 and negative numbers are rejected.
		if( pageID <= 0 ) 
		{
			CPISGeneral.ErrorLog(3, -6001, "GetPage", "Page number requested is not valid. It should be greater than 0");
			throw CImageServer.oExcep;
		}
			
		if(outputBuffer == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "GetPage", "Invalid Output Parameter For Buf:NULL specified");
			throw CImageServer.oExcep;
		}

		// State checks run after the argument checks and before any remote call. The client site
		// must be positive because it is sent to the server and keys the INI lookup below.
		if(!CImageServer.JtsIsrvr.getConnectionStatus() )
		{
			CPISGeneral.ErrorLog(3,-6003, "GetPage", "No connection with Transaction Server");
			throw CImageServer.oExcep;
		}

		short clientSite = CImageServer.oClientSite.getClientSite();
		if(clientSite <= 0) 
		{
			CPISGeneral.ErrorLog(3, -6013, "GetPage", "Invalid Client Site");
			throw CImageServer.oExcep;
		}

		// A false result from ValidateSMS throws without a log entry from this method.
		if(!CPISGeneral.ValidateSMS()) 
			throw CImageServer.oExcep;

// These holders are output parameters: NGOISGetDocument fills their value fields and the rest of
// the method reads only those fields.
JPDBInteger nyDocFlags        = new JPDBInteger();
JPDBInteger nyActDocFlags     = new JPDBInteger(); 
JPDBString  ydDocName         = new JPDBString();          
JPDBInteger  ynDocLen      	  = new JPDBInteger();    
JPDBInteger  ynNumPages    	  = new JPDBInteger();    
JPDBInteger nyErrorCode1      = new JPDBInteger();
JPDBShort ysSiteId            = new JPDBShort();
JPDBShort ysPort 		      = new JPDBShort();
JPDBString ydIp               = new JPDBString();
JPDBString ydDocPath          = new JPDBString();
JPDBString	ydFilePath        = new JPDBString();
JPDBShort   ysPageOffset      = new JPDBShort();
JPDBShort   ysSinglePageLen   = new JPDBShort(); 
JPDBShort   ysPageCode        = new JPDBShort();
JPDBShort   ysPageSpan        = new JPDBShort();
                 
	try
	{
		
		// One server call fills the flags, name, length, page count, paths, the site, IP and port
		// that hold the document, and the page offset, length, code and span, with its own status
		// in nyErrorCode1.
		CImageServer.JtsIsrvr.NGOISGetDocument(cabinetName,index.m_sVolumeId,clientSite,index.m_nDocIndex,docKeyText,
							nyDocFlags,nyActDocFlags,ydDocName,ynDocLen,ynNumPages,ydDocPath,ysSiteId,ydIp,ysPort,ydFilePath,
							ysPageOffset,ysSinglePageLen,ysPageCode,ysPageSpan,nyErrorCode1);
	
		// A server-side failure arrives as a nonzero status and is logged at severity 2. A
		// transport failure arrives as JtsException and is logged at severity 5 below.
		if(nyErrorCode1.value != 0) 
		{
			CPISGeneral.ErrorLog(2, nyErrorCode1.value, "GetPage", nyErrorCode1.errorMsg);
			throw CImageServer.oExcep;
		} 
	}
	catch(JtsException e)
	{
		CPISGeneral.ErrorLog(5, e.getErrorCode(),"GetPage", e.errorMsg);
		throw CImageServer.oExcep;
	}   	
	// A zero nyDocFlags means the page is read through the client site's SMS. Any other value uses
	// the site the server returned in ysSiteId. Apart from the site, the two branches are the
	// same.
	if( nyDocFlags.value == 0)
	{   
		// The length passed on is the document length plus the page offset. Example: length 5000
		// and offset 200 give 5200.
		ynDocLen.value = ynDocLen.value  + ysPageOffset.value;
		int numPages = ynNumPages.value;

		//Initialize the local Variables
		boolean smsError = false;
		short sPort = 0;
			
		//Read IP and Port of the SMS from the INI file

		String hostIP = CImageServer.readIniForSMS("SMSIp",clientSite,cabinetName);
		String port = CImageServer.readIniForSMS("SMSPort",clientSite,cabinetName);
	
		//Convert Port String to Short Value
		try
		{
			// A port that is not numeric or lies outside -32768..32767 throws
			// NumberFormatException, which only sets the fallback flag. Example: "40000" fails to
			// parse, so the server's address is used even though an INI IP is set.
			sPort = Short.parseShort(port);
		}
		catch(NumberFormatException ex)
		{
			smsError = true;
		}
        
		if ( (!hostIP.equalsIgnoreCase(""))  && (!port.equalsIgnoreCase("")) && smsError == false  )
		{
		
			// Only the INI path logs the address, at severity 6, under the name
			// "RegisterConnection".
			CPISGeneral.ErrorLog(6, 0, "RegisterConnection", "Connecting to SMS using IP:"+hostIP+": Port :"+ sPort+":");

			try 
			{
				// ISGetPage gets the client site, the actual flags, the name, the page count, the
				// adjusted length and the page span and code, and writes the page into
				// outputBuffer.
				CPISIOInterface.ISGetPage(index,clientSite,hostIP,sPort,nyActDocFlags.value,ydDocName.value,numPages,ynDocLen.value,pageID,outputBuffer,ysPageSpan.value,ysPageCode.value,ydFilePath.value);
			}
			catch(JPISException e)
			{
				// A JPISException from ISGetPage reaches the caller unchanged, not replaced by
				// oExcep.
				throw e;
			}
		}
		else
		{
			//Fall back to the IP and Port returned by the Transaction Server
			try 
			{
				// With no usable INI entry, the IP and port from NGOISGetDocument are used.
				CPISIOInterface.ISGetPage(index,clientSite,ydIp.value,ysPort.value,nyActDocFlags.value,ydDocName.value,numPages,ynDocLen.value,pageID,outputBuffer,ysPageSpan.value,ysPageCode.value,ydFilePath.value);
			}
			catch(JPISException e)
			{
				throw e;
			}
		}
	}		
    else  
	{
		//Use the SMS of the site returned for the document
		ynDocLen.value = ynDocLen.value  + ysPageOffset.value;
		int numPages = ynNumPages.value;
                                               
		//Initialize the local Variables
		boolean smsError = false;
		short sPort = 0;
				
		//Read IP and Port of the SMS from the INI file
			
		String hostIP = CImageServer.readIniForSMS("SMSIp",ysSiteId.value,cabinetName);
		String port = CImageServer.readIniForSMS("SMSPort",ysSiteId.value,cabinetName);
		
		//Convert Port String to Short Value
		try
		{
			sPort = Short.parseShort(port);
		}
		catch(NumberFormatException ex)
		{
			smsError = true;
		}
		                    
		if ( (!hostIP.equalsIgnoreCase("")) && (!port.equalsIgnoreCase(""))&& smsError == false)
		{
			CPISGeneral.ErrorLog(6, 0, "RegisterConnection", "Connecting to SMS using IP:"+hostIP+": Port :"+ sPort+":");

			try 
			{
				// ysSiteId, not the client site, is the site argument on both paths of this
				// branch.
				CPISIOInterface.ISGetPage(index,ysSiteId.value,hostIP,sPort,nyActDocFlags.value,ydDocName.value,numPages,ynDocLen.value,pageID,outputBuffer,ysPageSpan.value,ysPageCode.value,ydFilePath.value);
          	}
			catch(JPISException e)
			{
				throw e;
			}
		}
		else
		{
			//Fall back to the IP and Port returned by the Transaction Server
			try 
			{
				CPISIOInterface.ISGetPage(index,ysSiteId.value,ydIp.value,ysPort.value,nyActDocFlags.value,ydDocName.value,numPages,ynDocLen.value,pageID,outputBuffer,ysPageSpan.value,ysPageCode.value,ydFilePath.value);
			}
			catch(JPISException e)
			{
				throw e;
			} 

		}
	}
	}

	/**
	 * Replicates the specified document from the local site to a replica site
	 * <BR>Also this API creates a Volume Block if necessary
	 *
	 * @param   cabinetName, name of the cabinet
	 * @param   index, doc index
	 * @param   replicaSite, replica site
	 * @param   replicaRequester, SMSRequester of replica site
	 * @param   replicaOption, replication option
	 * @param	siteName, site from where doc came
	 * @param   lockBy, locked by this
	 * @param   procId, procid
	 *
	 */
	public static void ReplicateDocumentWithConnection(String cabinetName, JPISIsIndex index,
											  short replicaSite,CSMSRqstr replicaRequester, int replicaOption,
											  JPDBString siteName, JPDBInteger lockBy, JPDBShort procId) throws JPISException
	{
		int remoteReplicated = -1;
           
		if(cabinetName == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "ReplicateDocumentWithConnection", "Invalid cabinetName specified");
			throw CImageServer.oExcep;
		} 

		if(index == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "ReplicateDocumentWithConnection", "Invalid IsIndex specified");
			throw CImageServer.oExcep;
		}
			
		// The replica site must be positive before any state check or remote call.
		if(replicaSite <= 0)
		{
			CPISGeneral.ErrorLog(3,-6001, "ReplicateDocumentWithConnection", "Invalid ReplicaSite specified");
			throw CImageServer.oExcep;
		}
	
		// The caller must supply siteName, lockBy and procId holders. lockBy and procId go to
		// every server call, and siteName goes to GetDocPartial.
		if(siteName == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "ReplicateDocumentWithConnection", "Invalid Output Parameter For SiteName:NULL specified");
			throw CImageServer.oExcep;
		}

		if(lockBy == null || procId == null)
		{
			// When lockBy is null the message names LockBy, otherwise ProcId, even if both are
			// null.
			CPISGeneral.ErrorLog(3, -6001, "ReplicateDocumentWithConnection", "Invalid Output Parameter For "+(lockBy==null ? "LockBy":"ProcId")+":NULL specified");
			throw CImageServer.oExcep;
		}

		if(!CImageServer.JtsIsrvr.getConnectionStatus())
		{
			CPISGeneral.ErrorLog(3,-6003, "ReplicateDocumentWithConnection", "No connection with Transaction Server");
			throw CImageServer.oExcep;
		}
	
		if(CImageServer.oClientSite.getClientSite() <= 0 )
		{
			CPISGeneral.ErrorLog(3,-6013, "ReplicateDocumentWithConnection", "Invalid Client Site");
			throw CImageServer.oExcep;
		}

		if(!CPISGeneral.ValidateSMS())
			throw CImageServer.oExcep;

		// This variant needs an open requester for the replica site's SMS. It is checked after the
		// shared state checks and logged at severity 1 with code -6017.
		if(replicaRequester == null)
		{
			CPISGeneral.ErrorLog(1, -6017, "ReplicateDocumentWithConnection", "No connection with ReplicaSite SMS");
			throw CImageServer.oExcep;
		}	

// Output holders for NGOISReplicateDocument. The volume-block loop sends them to
// NGOISReplicateDocWithVolBlockCreation, which refills them on each pass.
JPDBInteger nyAStartNew  				= new JPDBInteger();
JPDBInteger nynewdocindex 				= new JPDBInteger();
JPDBString ydnewvolpathsite                = new JPDBString();
JPDBInteger ynnodocs        =  new JPDBInteger();
JPDBInteger ynnewdocsize       =  new JPDBInteger();
JPDBString ydreplicasitip     = new JPDBString();
JPDBShort ysreplicasiport   = new JPDBShort ();
JPDBString ydvolname         = new JPDBString();
JPDBShort ysvolblocksize 	= new JPDBShort();
JPDBChar ycpastereplicatetype   		 = new JPDBChar();
JPDBChar ycDocType   		 = new JPDBChar();
JPDBString ydDocKeyString = new JPDBString();
JPDBShort ysHomeSite  = new JPDBShort();

	try
	{
		// Starts replication of the source volume and document to replicaSite, passing (short)1 in
		// two fixed positions. The server fills the holders that follow, with its status in
		// nyAStartNew.
		CImageServer.JtsIsrvr.NGOISReplicateDocument(cabinetName,index.m_sVolumeId,index.m_nDocIndex, replicaSite, (short)1, replicaOption,
													(short)1, nynewdocindex, ydnewvolpathsite, ynnodocs, ynnewdocsize, ycDocType,
													ydreplicasitip, ysreplicasiport, ydvolname, ysvolblocksize,
													ycpastereplicatetype, ydDocKeyString, ysHomeSite, nyAStartNew,lockBy,procId);

		// Status 0 goes straight on to copying. Status 60040 is also accepted and leads into the
		// volume-block loop. Any other status is logged and thrown.
		if(nyAStartNew.value == 0) 
		{
			// successful replication
		} 
		else
		{
			if(nyAStartNew.value != 60040) 
			{
				CPISGeneral.ErrorLog(2, nyAStartNew.value, "ReplicateDocumentWithConnection/NGOISReplicateDocument", nyAStartNew.errorMsg);
				throw CImageServer.oExcep;
			} 
		}
	}
	catch(JtsException e)
	{
		CPISGeneral.ErrorLog(5, e.getErrorCode(), "ReplicateDocumentWithConnection/NGOISReplicateDocument", e.errorMsg);
		throw CImageServer.oExcep;
	}
	

	//Create volume blocks as long as the server answers 60040
	String interfaceVersion = "4.0";
	int newdocindex = nynewdocindex.value;
	JPISRecoverVolBlock oRecVolBlk = new JPISRecoverVolBlock();

	// Each pass copies the latest volume details from the server into oRecVolBlk, creates a block
	// at the replica, then asks the server again. The loop ends when the status is 0 and throws on
	// any status other than 0 or 60040.
	if (nyAStartNew.value == 60040)
	{
		do
		{
			oRecVolBlk.m_sHomeSite =  ysHomeSite.value;
			oRecVolBlk.m_strDefVolumePath =  ydnewvolpathsite.value;
			oRecVolBlk.m_strVolumeName =  ydvolname.value;
			oRecVolBlk.m_sVolBlockSize =  ysvolblocksize.value;
			oRecVolBlk.m_cReplicateType =  ycpastereplicatetype.value;   //it is character
			// Both the default volume path and the block path take the same ydnewvolpathsite
			// value.
			oRecVolBlk.m_strVolBlockPath = ydnewvolpathsite.value;

			try
			{
				// The block is created through the replica IP and port from the server, with
				// interface version "4.0". Any JPISException is rethrown unchanged.
				new CPISIOInterface().ISCreateIntermediateVolBlock1(index.m_sVolumeId, replicaSite,oRecVolBlk,ydreplicasitip.value,ysreplicasiport.value,nynewdocindex.value,interfaceVersion);
			}
			catch(JPISException e)
			{
				throw e;
			}

			// The current new document index is sent as input, and a fresh holder receives the
			// next one, so the sent and received values are kept in separate objects.
			int newDocIndex = nynewdocindex.value; 
			nynewdocindex = new JPDBInteger();

			try
			{
				CImageServer.JtsIsrvr.NGOISReplicateDocWithVolBlockCreation(cabinetName,index.m_sVolumeId,index.m_nDocIndex,replicaSite,newDocIndex,(short)1, replicaOption,
															  (short)1, nynewdocindex, ydnewvolpathsite, ynnodocs, ynnewdocsize,ycDocType, ydreplicasitip,ysreplicasiport, ydvolname, ysvolblocksize, ycpastereplicatetype, ydDocKeyString, nyAStartNew,lockBy,procId);
              
				if(nyAStartNew.value == 0) 
				{
					// successful replication
				} 
				else
				{
					// Status 0 ends the loop, 60040 repeats it, and anything else is logged and
					// thrown.
					if(nyAStartNew.value != 60040) 
					{
						CPISGeneral.ErrorLog(2, nyAStartNew.value, "ReplicateDocumentWithConnection/NGOISReplicateDocWithVolBlockCreation", nyAStartNew.errorMsg);
						throw CImageServer.oExcep;
					} 
				}
			}
			catch(JtsException e)
			{
				CPISGeneral.ErrorLog(5, e.getErrorCode(), "ReplicateDocumentWithConnection/NGOISReplicateDocWithVolBlockCreation", e.errorMsg);
				throw CImageServer.oExcep;
			}
		}while(nyAStartNew.value == 60040);
	}

	//First get the document onto the local drive,
	//then transfer it to the replica site.

	int fileLen = ynnewdocsize.value + 965;
	// The work-file name joins cabinet, volume id, document index and replica site. Example:
	// cabinet "cab", volume 3, document 17, site 2 gives WorkFile_cab_3_17_2. Replications that
	// differ in any of these use different files.
	String strDocPath = new String ("C:\\WorkFile_"+cabinetName+"_"+index.m_sVolumeId+"_"+index.m_nDocIndex+"_"+replicaSite);

	try
	{
		// Copies the document into the work file, using the key and size from the last server
		// reply. On failure the work file is deleted and oExcep replaces the original exception.
		GetDocPartial(cabinetName, index, ydDocKeyString.value, 0, ynnewdocsize.value, strDocPath, siteName);
	}
	catch(JPISException e)
	{
		CPISGeneral.deleteFile(strDocPath);
		throw CImageServer.oExcep;
	} 

	//Doc retrieved and is in the work file
	JPDBRecoverDocData oRecoverData = new JPDBRecoverDocData();
	oRecoverData.m_sVolumeId = index.m_sVolumeId;
	oRecoverData.m_nDocIndex = index.m_nDocIndex;

	JPISRecoverDoc oRecDoc = new JPISRecoverDoc();
	oRecDoc.m_nDocIndex = index.m_nDocIndex;
	oRecDoc.m_nDocSize = ynnewdocsize.value;

	try
	{
		// The document is sent through the caller's requester for the replica site, using the new
		// index, path, document count and size from the last server reply.
		CPISIOInterface.ISReplicateDocWithConnection(index,replicaSite,nynewdocindex.value, ydnewvolpathsite.value, ynnodocs.value, ynnewdocsize.value, replicaRequester, oRecDoc, oRecoverData,interfaceVersion, cabinetName);
	}
	catch(JPISException e)
	{
		CPISGeneral.deleteFile(strDocPath);
		throw CImageServer.oExcep;
	}

	try
	{
		// Finalising commits the replication on the server, again with the fixed (short)1 values
		// and the same lockBy and procId. Only status 0 counts as success.
		CImageServer.JtsIsrvr.NGOISFinaliseDoc( cabinetName, index.m_sVolumeId,replicaSite,index.m_nDocIndex,ycDocType.value,(short)1,replicaOption,(short)1, lockBy, procId, nyAStartNew);

		if(nyAStartNew.value != 0) 
		{
			CPISGeneral.ErrorLog(2, nyAStartNew.value, "ReplicateDocumentWithConnection/NGOISFinaliseDoc", nyAStartNew.errorMsg);
			// The work file is deleted before each throw, so a failed finalise leaves no local
			// copy.
			CPISGeneral.deleteFile(strDocPath);
			throw CImageServer.oExcep;
		} 
		
	}
	catch(JtsException e)
	{
		CPISGeneral.ErrorLog(5, e.getErrorCode(), "ReplicateDocumentWithConnection/NGOISFinaliseDoc", e.errorMsg);
		CPISGeneral.deleteFile(strDocPath);
		throw CImageServer.oExcep;
	}

    // Once the work-file path is built, every exit shown in this method deletes the file,
    // including the successful one.
    CPISGeneral.deleteFile(strDocPath);
	}

	/**
	 * Replicates the specified document from the local site to a replica site
	 * <BR>Also this API creates a Volume Block if necessary
	 *
	 * @param   cabinetName, name of the cabinet
	 * @param   index, doc index
	 * @param   replicaSite, replica site
	 * @param   replicaOption, replication option
	 * @param	siteName, site from where doc came
	 * @param   lockBy, locked by this
	 * @param   procId, procid
	 *
	 */

	public static void ReplicateDocument(String cabinetName, JPISIsIndex index,short replicaSite,int replicaOption,JPDBString siteName, JPDBInteger lockBy, JPDBShort procId) throws JPISException
	{
		int remoteReplicated = -1;
           
		if(cabinetName == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "ReplicateDocument", "Invalid cabinetName specified");
			throw CImageServer.oExcep;
		} 

		if(index == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "ReplicateDocument", "Invalid IsIndex specified");
			throw CImageServer.oExcep;
		}
			
		if(replicaSite <= 0)
		{
			CPISGeneral.ErrorLog(3,-6001, "ReplicateDocument", "Invalid ReplicaSite specified");
			throw CImageServer.oExcep;
		}
	
		if(siteName == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "ReplicateDocument", "Invalid Output Parameter For SiteName:NULL specified");
			throw CImageServer.oExcep;
		}

		// The same output-holder check as the requester variant. This method takes no requester,
		// so it has no -6017 check.
		if(lockBy == null || procId == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "ReplicateDocument", "Invalid Output Parameter For "+(lockBy==null ? "LockBy":"ProcId")+":NULL specified");
			throw CImageServer.oExcep;
		}

		// Apart from the method name and message, these checks match
		// ReplicateDocumentWithConnection.
		if(!CImageServer.JtsIsrvr.getConnectionStatus())
		{
			CPISGeneral.ErrorLog(3,-6003, "ReplicateDocument", "No connection with JTS");
			throw CImageServer.oExcep;
		}
	
		if(CImageServer.oClientSite.getClientSite() <= 0 )
		{
			CPISGeneral.ErrorLog(3,-6013, "ReplicateDocument", "Invalid Client Site");
			throw CImageServer.oExcep;
		}

		if(!CPISGeneral.ValidateSMS())
			throw CImageServer.oExcep;


JPDBInteger nyAStartNew  				= new JPDBInteger();
JPDBInteger nynewdocindex 				= new JPDBInteger();
JPDBString ydnewvolpathsite                = new JPDBString();
JPDBInteger ynnodocs        =  new JPDBInteger();
JPDBInteger ynnewdocsize       =  new JPDBInteger();
JPDBString ydreplicasitip     = new JPDBString();
JPDBShort ysreplicasiport   = new JPDBShort ();
JPDBString ydvolname         = new JPDBString();
JPDBShort ysvolblocksize 	= new JPDBShort();
JPDBChar ycpastereplicatetype   		 = new JPDBChar();
JPDBChar ycDocType   		 = new JPDBChar();
JPDBString ydDocKeyString = new JPDBString();
JPDBShort ysHomeSite  = new JPDBShort();

	try
	{
		// The same start call as the requester variant. Status 0 and 60040 are accepted, and other
		// statuses are logged and thrown.
		CImageServer.JtsIsrvr.NGOISReplicateDocument(cabinetName,index.m_sVolumeId,index.m_nDocIndex,replicaSite, (short)1, replicaOption,
													(short)1, nynewdocindex, ydnewvolpathsite, ynnodocs, ynnewdocsize, ycDocType,
													ydreplicasitip, ysreplicasiport, ydvolname, ysvolblocksize,
													ycpastereplicatetype, ydDocKeyString, ysHomeSite, nyAStartNew,lockBy,procId);

		if(nyAStartNew.value == 0) 
		{
			// successful replication
		} 
		else
		{
			if(nyAStartNew.value != 60040) 
			{
				CPISGeneral.ErrorLog(2, nyAStartNew.value, "ReplicateDocument/NGOISReplicateDocument", nyAStartNew.errorMsg);
				throw CImageServer.oExcep;
			} 
		}
	}
	catch(JtsException e)
	{
		CPISGeneral.ErrorLog(5, e.getErrorCode(), "ReplicateDocument/NGOISReplicateDocument", e.errorMsg);
		throw CImageServer.oExcep;
	}
	

	//Create volume blocks as long as the server answers 60040
	String interfaceVersion = "4.0";
	int newdocindex = nynewdocindex.value;
	JPISRecoverVolBlock oRecVolBlk = new JPISRecoverVolBlock();

	// Repeats the block-creation loop: while the server answers 60040, a block is created at the
	// replica and replication is requested again with the previous new index.
	if (nyAStartNew.value == 60040)
	{
		do
		{
			oRecVolBlk.m_sHomeSite =  ysHomeSite.value;
			oRecVolBlk.m_strDefVolumePath =  ydnewvolpathsite.value;
			oRecVolBlk.m_strVolumeName =  ydvolname.value;
			oRecVolBlk.m_sVolBlockSize =  ysvolblocksize.value;
			oRecVolBlk.m_cReplicateType =  ycpastereplicatetype.value;   //it is character
			oRecVolBlk.m_strVolBlockPath = ydnewvolpathsite.value;

			try
			{
				new CPISIOInterface().ISCreateIntermediateVolBlock1(index.m_sVolumeId, replicaSite,oRecVolBlk,ydreplicasitip.value,ysreplicasiport.value,nynewdocindex.value,interfaceVersion);
			}
			catch(JPISException e)
			{
				throw e;
			}

			int newDocIndex = nynewdocindex.value; 
			// A fresh holder receives the next index, while the previous value is sent as input.
			nynewdocindex = new JPDBInteger();

			try
			{
				CImageServer.JtsIsrvr.NGOISReplicateDocWithVolBlockCreation(cabinetName,index.m_sVolumeId,index.m_nDocIndex,replicaSite,newDocIndex,(short)1, replicaOption,
															  (short)1, nynewdocindex, ydnewvolpathsite, ynnodocs, ynnewdocsize,ycDocType, ydreplicasitip,ysreplicasiport, ydvolname, ysvolblocksize, ycpastereplicatetype, ydDocKeyString, nyAStartNew,lockBy,procId);
              
				if(nyAStartNew.value == 0) 
				{
					// successful replication
				} 
				else
				{
					if(nyAStartNew.value != 60040) 
					{
						CPISGeneral.ErrorLog(2, nyAStartNew.value, "ReplicateDocument/NGOISReplicateDocWithVolBlockCreation", nyAStartNew.errorMsg);
						throw CImageServer.oExcep;
					} 
				}
			}
			catch(JtsException e)
			{
				CPISGeneral.ErrorLog(5, e.getErrorCode(), "ReplicateDocument/NGOISReplicateDocWithVolBlockCreation", e.errorMsg);
				throw CImageServer.oExcep;
			}
		}while(nyAStartNew.value == 60040);
	}

	//First get the document onto the local drive,
	//then transfer it to the replica site.

	int fileLen = ynnewdocsize.value + 965;
	// The same work-file naming as the requester variant, so both variants use the same file for
	// the same cabinet, volume, document and replica site.
	String strDocPath = new String ("C:\\WorkFile_"+cabinetName+"_"+index.m_sVolumeId+"_"+index.m_nDocIndex+"_"+replicaSite);

	try
	{
		// On failure the work file is deleted and oExcep is thrown in place of the original
		// exception.
		GetDocPartial(cabinetName, index, ydDocKeyString.value, 0, ynnewdocsize.value, strDocPath, siteName);
	}
	catch(JPISException e)
	{
		CPISGeneral.deleteFile(strDocPath);
		throw CImageServer.oExcep;
	} 

	//Doc retrieved and is in the work file
	JPDBRecoverDocData oRecoverData = new JPDBRecoverDocData();
	oRecoverData.m_sVolumeId = index.m_sVolumeId;
	oRecoverData.m_nDocIndex = index.m_nDocIndex;

	JPISRecoverDoc oRecDoc = new JPISRecoverDoc();
	oRecDoc.m_nDocIndex = index.m_nDocIndex;
	oRecDoc.m_nDocSize = ynnewdocsize.value;

	try
	{
		  // With no requester, the transfer goes through the replica IP and port from the last
		  // server reply, which the volume-block loop may have refreshed.
		  CPISIOInterface.ISReplicateDoc(index,replicaSite,nynewdocindex.value, ydnewvolpathsite.value, ynnodocs.value, ynnewdocsize.value, ydreplicasitip.value, ysreplicasiport.value, oRecDoc, oRecoverData,interfaceVersion,cabinetName);
	}
	catch(JPISException e)
	{
		CPISGeneral.deleteFile(strDocPath);
		throw CImageServer.oExcep;
	}

     	try
		{
			// Only status 0 counts as success. Both failure paths delete the work file before
			// throwing.
			CImageServer.JtsIsrvr.NGOISFinaliseDoc( cabinetName, index.m_sVolumeId,replicaSite,index.m_nDocIndex,ycDocType.value,(short)1,replicaOption,(short)1, lockBy, procId, nyAStartNew);

			if(nyAStartNew.value != 0) 
			{
				CPISGeneral.ErrorLog(2, nyAStartNew.value, "ReplicateDocument/NGOISFinaliseDoc", nyAStartNew.errorMsg);
				CPISGeneral.deleteFile(strDocPath);
				throw CImageServer.oExcep;
			} 

		}
		catch(JtsException e)
		{
			CPISGeneral.ErrorLog(5, e.getErrorCode(), "ReplicateDocument/NGOISFinaliseDoc", e.errorMsg);
			CPISGeneral.deleteFile(strDocPath);
			throw CImageServer.oExcep;
		}

       // A successful run also deletes the work file, so no local copy remains after the method
       // returns.
       CPISGeneral.deleteFile(strDocPath);
	}

	
	
	
}
