/*
 * Adds one file as a document to an image-server volume and reports where it was stored. The
 * arguments are checked first. A JtsImgSrvr is then taken from the caller's connection, opened
 * straight to the transaction server, or opened through JNDI or an application server. The
 * document is registered, and volume blocks are created for as long as the server replies with
 * 60040. The bytes are written through CPISIOInterface, and the result is put into the caller's
 * JPISIsIndex. Unless the replicate type is 'L', one CPISReplication thread per site copies the
 * document, and the method waits for all of them. The static retry counter CImageServer.count is
 * shared between calls, and the bCreatedConnection flag decides whether this method closes the
 * connection.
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
 * Has only a static method, so it is never instantiated; the two interfaces are implemented
 * alongside it.
 */
public class CPISDocumentTxn implements JPISErrors , JPISConstants
{

	/* AddDocument_MT - Inserts the document in the Volume specified.
		If the server asks for a new volume block, a new volblock is created 
		on the volume specified and the document is then added to that volblock.
		Unless the volume is local only, the document is then replicated on the other sites of the volume.

		Parameters	:  [in]	connection		 : Socket Handle 
					   [in] serverName	     : This Image server name.
					   [in] portId		     : This Image server port Id.
					   [in] cabinetName      : CabinetName.
					   [in] m_sVolumeId      : VolumeId in which the Document is to be added.
					   [in] fileName		 : Source FileName to be added to the document.(Should be a Valid filename.)
					   [in] data			 : Ptr to RecoverDocData
					   [in] docName          : Document Name.
					   [in] serverType       : "JTS", empty or null to use the Transaction Server directly,
					                           otherwise the connection goes through the application server.
					   [out] index			 : Ptr to ISIsIndex class which will hold the virtual address.

		Throws		: JPISException holding the error code and message if the document could not be added. */ 
	public static void  AddDocument_MT
		(JtsConnection connection,String serverName,short portId, String cabinetName, 
		 short m_sVolumeId, String fileName,JPDBRecoverDocData data,String docName,String serverType,
		 JPISIsIndex index)
  		//JPISException    [out]   An Object of JPISException class that contains error code and error message.
  		throws JPISException  
	{
		// Set from File.length() narrowed to int, and sent to the server and the I/O layer as the
		// document size.
		int nSize        = 0;       // To store the size of source file.
		int nErrorCode   = 0;       //To store the Error Code.
		// Stays -1 until the volume's site list is known, then holds the number of sites to
		// replicate to.
		int n = -1;                 
		// Filled by NGOISGetSitesForAllVolumes with the sites of every volume in the cabinet;
		// sitesToWriteTo is later replaced by this volume's own Vector.
		Vector sites       = new Vector();      // Vector of Sites for AllVolumes.
		Vector sitesToWriteTo       = new Vector();      // Vector of Sites for the volume.
		JtsImgSrvr oJtsImgSrvr = null;  //Handle to the Transaction Server.
		// True only when this method opened the connection itself. Every exit closes the
		// connection only in that case, so a connection passed in by the caller is left open.
		boolean bCreatedConnection = false;   //Flag to indicate if the connection is created.


		Object  assoc    = null;
		// Keyed by Short volume id and filled by PrepareSitesForVolume; each value is cast to a
		// Vector whose elements are copied into a JPDBISSite array.
		Hashtable siteHash = new Hashtable();

		String encoding;

		// The same encoding is passed to every JtsImgSrvr constructor below.
		encoding = CImageServer.ISEncoding;

		// Step 0 :: Arguments checking.		

		if( connection == null && serverName == null)
		{
			// Either a live connection or a server name is enough; a call is rejected only when
			// both are missing. Each check logs through ErrorLog_MT and throws -6001, and nothing
			// needs closing yet.
			CPISGeneral.ErrorLog_MT(3,-6001,"AddDocument_MT",
									"Invalid Socket Handle or Connection parameters to connect to Transaction Server.",false,null);

			throw  new JPISException(-6001, "AddDocument_MT : Invalid Socket Handle " +
										"or Connection parameters to connect to Transaction Server.");
		}

		// Negative port ids are rejected.
		if((portId < 0 || portId > 65535))
		{
			CPISGeneral.ErrorLog_MT(3,-6001,"AddDocument_MT",
									"Invalid PortId specified.",false,null);
			 
			throw  new JPISException(-6001, "AddDocument_MT : Invalid PortId : " + 
											portId + " specified.") ;
		}		

		if( cabinetName == null )
		{
			CPISGeneral.ErrorLog_MT(3,-6001,"AddDocument_MT",
									"Invalid cabinet name specified.",false,null);
			 
			throw  new JPISException(-6001, "AddDocument_MT : Invalid Cabinet Name : " +
										cabinetName + " specified." );
		}		

		// Volume ids must be positive, so 0 is rejected.
		if( m_sVolumeId <= 0)
		{
			CPISGeneral.ErrorLog_MT(3,-6001,"AddDocument_MT",
									"Invalid VolumeId specified.",false,null);
			 
			throw  new JPISException(-6001, "AddDocument_MT : Invalid Volume ID : " + 
										m_sVolumeId + " specified.");
		}	

		if( docName == null )
		{
			// A null document name is not rejected; it is sent to the server as an empty string.
			docName = new String("");
		}


		if( fileName == null )
		{
			CPISGeneral.ErrorLog_MT(3,-6001,"AddDocument_MT",
									"Invalid Filename specified.",false,null);
			 
			throw  new JPISException(-6001, "AddDocument_MT : Invalid File Name : " + 
										fileName + " specified.");
		}		

		if( index == null )
		{
			CPISGeneral.ErrorLog_MT(3,-6001,"AddDocument_MT",
									"Invalid Output Parameter For NewIsIndex:NULL specified.",false,null);
			throw  new JPISException(-6001, "AddDocument_MT : Invalid Output Parameter For NewIsIndex : " 
										+ index + " specified.");
		}		

		try
		{
			File oFile = new File(fileName) ;		// Create a File Object.
			
			// A directory or a missing path gives -6004. A regular file of length 0 gives -7000,
			// because nSize would be 0.
			if( oFile.isFile() == true )
			{
				nSize = (int)oFile.length();                // Get the source file size.
	
				if( nSize == 0 )
				{
					CPISGeneral.ErrorLog_MT(4,-7000,"AddDocument_MT",
											"Unable to find the size of source file."+fileName,false,null);
					throw  new JPISException(-7000, "AddDocument_MT : " +
												"Unable to find the size of source file : " + fileName);
		
				}
			}
			else
			{
				CPISGeneral.ErrorLog_MT(4,-6004,"AddDocument_MT",
										"Specified file "+fileName+" not found.",false,null);
				throw  new JPISException(-6004,"AddDocument_MT : Specified File : " +
											fileName + " not found.") ;
			}
		}
		catch (java.lang.NullPointerException e)
		{
			CPISGeneral.ErrorLog_MT(3,-6001,"AddDocument_MT",
									"FileName cannot be NULL.", false,null);
			 
			throw  new JPISException(-6001, "AddDocument_MT : FileName cannot be NULL.") ;
		}
		catch (java.lang.SecurityException se)
		{
			// Raised by isFile or length when read access to the path is denied; the message is
			// passed on unchanged with code -7000.
			String sErrorMessage = se.getMessage();
			CPISGeneral.ErrorLog_MT(4,-7000,"AddDocument_MT",
									sErrorMessage,false,null);
			throw  new JPISException(-7000, "AddDocument_MT : " + sErrorMessage);
		}



			// null, "JTS" and "" (in any letter case) all pick the direct transaction-server path;
			// any other value uses the application-server branch.
			if((serverType == null || serverType.equalsIgnoreCase("JTS") || serverType.equalsIgnoreCase("")))
			{
				if (connection == null)
				{
					// Step 1 :: Connect to the Transaction Server.
					try
					{
						// Opens a new connection to serverName:portId only because the caller
						// supplied none.
						oJtsImgSrvr = new JtsImgSrvr(encoding);
						oJtsImgSrvr.NGOConnectToServer(serverName,portId,0) ;
						bCreatedConnection = true; 
					}
					catch(JtsException e)
					{
						oJtsImgSrvr  = null ;
		
						nErrorCode = e.getErrorCode() ;
		
						//Write to error file.
						CPISGeneral.ErrorLog_MT(5,nErrorCode,"AddDocument_MT",
												e.errorMsg, false,null);
						throw  new JPISException(nErrorCode, "AddDocument_MT : "+e.errorMsg) ;
					}
				}
				else
				{
					// Wraps the caller's connection; bCreatedConnection stays false, so this
					// method never closes it.
					oJtsImgSrvr = new JtsImgSrvr(connection, encoding); 
				}
			}


			else 
			{
				if (CImageServer.AppServers.isEmpty())
				{ 

					// With no application servers listed, the connection is made through the
					// configured JNDI provider URL, context factory and lookup bean.
					if(CImageServer.IsJNDI)
					{
						try
						{		
							oJtsImgSrvr = new JtsImgSrvr(encoding);
							oJtsImgSrvr.NGOConnectToServer(CImageServer.ISProviderURL,CImageServer.ISJndiContextFactory,CImageServer.ISLookupBean); 
							bCreatedConnection = true;
						}
						catch(JtsException e)
						{
							oJtsImgSrvr  = null ;
							nErrorCode = e.getErrorCode() ;
			
							//Write to error file.
							CPISGeneral.ErrorLog_MT(5,nErrorCode,"AddDocument_MT",
													e.errorMsg, false,null);
							throw  new JPISException(nErrorCode, "AddDocument_MT : "+e.errorMsg) ;
						} 
					}

				}

				else
				{

					try 
					{
						oJtsImgSrvr = new JtsImgSrvr(encoding);
						// With application servers listed, the connection is made by server name
						// alone.
						oJtsImgSrvr.NGOConnectToServer(serverName); 
						bCreatedConnection = true;
					}
					catch(JtsException e)
					{
						oJtsImgSrvr  = null ;
						nErrorCode = e.getErrorCode() ;
		
						//Write to error file.
						CPISGeneral.ErrorLog_MT(5,nErrorCode,"AddDocument_MT",
												e.errorMsg, false,null);
						throw  new JPISException(nErrorCode, "AddDocument_MT : "+e.errorMsg) ;
					}
				}

			}

        
		// Step 2 :: Insert the Document in the specified Volume. 

		JPISRecoverVolBlock volBlock = new JPISRecoverVolBlock();
		JPISRecoverDoc recoverDoc = new JPISRecoverDoc();
					
		// Out-holders filled by the server call: message status, document index, volume block,
		// default volume path and id, volume name, block size, replicate type, home site id,
		// address and port.
		JPDBInteger msgID = new JPDBInteger();
		JPDBInteger mdocIndex = new JPDBInteger();
		JPDBInteger mvolBlockId = new JPDBInteger();
		JPDBString   mdefVolumePath = new JPDBString();
		JPDBInteger   mdefVolumeId = new JPDBInteger();
		JPDBString  mvolumeName = new JPDBString();
		JPDBShort  mvolBlockSize = new JPDBShort();
		JPDBChar  mreplicateType = new JPDBChar();
		JPDBShort msiteId = new JPDBShort();
		JPDBString   msiteAddress = new JPDBString();
		JPDBShort   mportId = new JPDBShort();

		try{

	
		// Registers a document of nSize bytes; the reply says which volume block and site the
		// bytes must go to.
		oJtsImgSrvr.NGOISAddDocument(cabinetName,m_sVolumeId,nSize,docName,mdocIndex,mvolBlockId,
										mdefVolumePath,mdefVolumeId,mvolumeName,
										mvolBlockSize,mreplicateType,msiteId,msiteAddress ,mportId,msgID);



		// 0 and 60040 are both accepted here, and 60040 leads into the volume-block loop below.
		// Any other code closes an owned connection and is thrown with the server's own code and
		// message.
		if(msgID.value == 0 || msgID.value == 60040)
		{
			/* Do Nothing. */
		}
		else
		{
			CPISGeneral.ErrorLog_MT(2,msgID.value,"AddDocument_MT/NGOISAddDocument",
									msgID.errorMsg, false,null);
			if(bCreatedConnection == true)
			{
				oJtsImgSrvr.NGOCloseConnection() ;
			}
			throw new JPISException(msgID.value, "AddDocument_MT/NGOISAddDocument : "+msgID.errorMsg) ;
		}

		}
		catch(JtsException e)
		{
			// A transport failure is cleaned up the same way, but the code comes from the
			// JtsException.
			nErrorCode = e.getErrorCode() ;

			//Write to the Error File.
			CPISGeneral.ErrorLog_MT(5,nErrorCode,"AddDocument_MT/NGOISAddDocument",
									e.errorMsg, false,null);
			if(bCreatedConnection == true)
			{
				oJtsImgSrvr.NGOCloseConnection() ;
			}
			throw  new JPISException(nErrorCode, "AddDocument_MT/NGOISAddDocument : "+e.errorMsg) ;

		}	

		// Volume block the document is written to.
		int volBlockId = mvolBlockId.value;
		// Passed unchanged to every CPISIOInterface call in this method.
		String vb = "4.0";
		
		
		/* Step 3 :: Fill JPISRecoverVolBlock and create a new volume block as long as the server asks for one. */
		while(msgID.value == 60040)
		{	
			// Filled from the most recent server reply. The block path is set to the default
			// volume path.
			volBlock.m_sHomeSite = msiteId.value;
			volBlock.m_strDefVolumePath = mdefVolumePath.value;
			volBlock.m_strVolumeName    = mvolumeName.value;
			volBlock.m_sVolBlockSize    = mvolBlockSize.value;
			volBlock.m_cReplicateType   = mreplicateType.value;
			volBlock.m_strVolBlockPath  = mdefVolumePath.value;
			
			
			boolean isError=false;
			short registeredPort=0;
			String registeredIP="";
			String registeredPortst="";
		try
		{
			

			// An SMS address per site and cabinet takes priority when present. If the IP or port
			// is empty, or the port does not parse as a short, the site address and port from the
			// server are used instead; for example, "70000" is above 32767, so parseShort fails
			// and isError is set.
			registeredIP=CImageServer.readIniForSMS("SMSIp",msiteId.value,cabinetName);
			registeredPortst=CImageServer.readIniForSMS("SMSPort",msiteId.value,cabinetName);
		
			try
			{
				registeredPort=Short.parseShort(registeredPortst);
			}
			catch(NumberFormatException nfe)
			{
				isError=true;
			}
			
			if(registeredIP.equalsIgnoreCase("") || registeredPortst.equalsIgnoreCase("") || isError==true)
			{
				CPISIOInterface.ISCreateIntermediateVolBlock_MT(m_sVolumeId,msiteId.value,volBlock,msiteAddress.value,mportId.value,mvolBlockId.value,vb);
			}
			else
			{
				CPISGeneral.ErrorLog(6,0,"RegisterConnection","Connecting to SMS using IP:"+registeredIP+": Port :"+registeredPort+":");
				CPISIOInterface.ISCreateIntermediateVolBlock_MT(m_sVolumeId,msiteId.value,volBlock,registeredIP,registeredPort,mvolBlockId.value,vb);
			}
		}
		catch(JPISException e)
		{
			// While CImageServer.count is below 5, it is incremented and the whole add is retried
			// by calling this method again with the same arguments. A successful nested call
			// resets count to 0 at the end of its loop, so this level then closes its own
			// connection and returns. Once count reaches 5, the innermost call rethrows, and that
			// exception passes up through the outer calls.
			if((e.m_nError==-10156) || (e.m_strMsg==e.m_strMsg))
			{
				
				if (CImageServer.count < 5)
				{
					CImageServer.count++;
						
					AddDocument_MT
					( connection, serverName,portId, cabinetName , m_sVolumeId , 
							  fileName,data,docName,serverType,index);

						
					}
			}
				
				if(bCreatedConnection == true)
				{
					oJtsImgSrvr.NGOCloseConnection() ;
				}

			if(CImageServer.count < 5)
			{
				return;
			}
			else
			{
				throw  e ;
			}
		}
			

		// Remembers the block just created. A fresh holder then receives the block id from the
		// next reply.
		volBlockId = mvolBlockId.value;
		mvolBlockId = new JPDBInteger();
			
		try{

			// Tries the add again, naming the new block. Another 60040 repeats the loop with one
			// more block, and 0 ends the loop.
			oJtsImgSrvr.NGOISAddDocWithVolBlockCreation(cabinetName,m_sVolumeId,nSize,docName,volBlockId,mdocIndex,mvolBlockId,
																mdefVolumePath,mdefVolumeId,mvolumeName,
																mvolBlockSize,mreplicateType,msiteId,msiteAddress ,
																mportId,msgID);
		
			if(msgID.value == 0 || msgID.value == 60040)
			{
				/* Do Nothing. */
			}
			else
			{
				CPISGeneral.ErrorLog_MT(2,msgID.value,"AddDocument_MT/NGOISAddDocWithVolBlockCreation",
										msgID.errorMsg, false,null);
				if(bCreatedConnection == true)
				{
					oJtsImgSrvr.NGOCloseConnection() ;
				}
				throw new JPISException(msgID.value, "AddDocument_MT/NGOISAddDocWithVolBlockCreation : "+msgID.errorMsg) ;
			}
		}
		catch(JtsException e)
		{
			// On a transport failure, the block just created is removed, using the same address
			// choice that created it. A failed removal is only logged, so the caller still sees
			// the original error.
			nErrorCode = e.getErrorCode() ;

			//Write to the Error File.
			CPISGeneral.ErrorLog_MT(5,nErrorCode,"AddDocument_MT/NGOISAddDocWithVolBlockCreation",
									e.errorMsg, false,null);

			//Delete the Volume Block.
			try
			{
				if(registeredIP.equalsIgnoreCase("") || registeredPortst.equalsIgnoreCase("") || isError==true)
				{
					CPISIOInterface.ISDeleteVolBlock_MT(m_sVolumeId,msiteId.value,volBlockId,
							mdefVolumePath.value,msiteAddress.value,mportId.value,(short)-1,(short)-1,vb);
				}
				else
				{
					CPISGeneral.ErrorLog(6,0,"RegisterConnection","Connecting to SMS using IP:"+registeredIP+": Port :"+registeredPort+":");
					CPISIOInterface.ISDeleteVolBlock_MT(m_sVolumeId,msiteId.value,volBlockId,
							mdefVolumePath.value,registeredIP,registeredPort,(short)-1,(short)-1,vb);
				}
			}
			catch(JPISException pe )
			{
				CPISGeneral.ErrorLog_MT(1,pe.m_nError,"AddDocument_MT/DeleteVolume_MT",
										"ISDeleteVolBlock failed for VolBlockId = "+ mvolBlockId.value+
										" " + pe.m_strMsg,false,null);
			}

			if(bCreatedConnection == true)
			{
				oJtsImgSrvr.NGOCloseConnection() ;
			}
			throw  new JPISException(nErrorCode, "AddDocument_MT/NGOISAddDocWithVolBlockCreation : "+e.errorMsg) ;
		}
	}	
		
		// Reached only after the server accepts the document, so later calls start again with the
		// full five retries.
		CImageServer.count = 0;
        
        // recoverDoc carries the index and size into the write below and into replication.
        recoverDoc.m_nDocIndex = mdocIndex.value;
		recoverDoc.m_nDocSize  = nSize;

        
		/*Step 6 :: Call the CPISIOInterface method to store the document on the volume. */
		try
		{

			// The SMS lookup is repeated because each server reply in the loop can change msiteId.
			boolean isError=false;
			short registeredPort=0;
			String registeredIP="";
		
			registeredIP=CImageServer.readIniForSMS("SMSIp",msiteId.value,cabinetName);
			String registeredPortst=CImageServer.readIniForSMS("SMSPort",msiteId.value,cabinetName);
							
			try
			{
				registeredPort=Short.parseShort(registeredPortst);
			}
			catch(NumberFormatException nfe)
			{
				isError=true;
			}
				
			if(registeredIP.equalsIgnoreCase("") || registeredPortst.equalsIgnoreCase("") || isError==true)
			{
				// Writes the file into volBlockId, which is either the block from the first reply
				// or the last block created in the loop.
				CPISIOInterface.ISAddDoc_MT(m_sVolumeId,msiteId.value,volBlockId,mdefVolumePath.value,
												 recoverDoc,data,fileName,mdefVolumeId.value,msiteAddress.value,mportId.value,vb);	
			}
			else
			{
				CPISGeneral.ErrorLog(6,0,"RegisterConnection","Connecting to SMS using IP:"+registeredIP+": Port :"+registeredPort+":");
				CPISIOInterface.ISAddDoc_MT(m_sVolumeId,msiteId.value,volBlockId,mdefVolumePath.value,
												 recoverDoc,data,fileName,mdefVolumeId.value,registeredIP,registeredPort,vb);	
			}
			
		}	
		catch(JPISException e)
		{
			//Delete The Document from the DataBase.
			try
			{
				// If the write fails, the document record is removed from the server so that no
				// index is left pointing at missing data. Failures of this removal are only
				// logged, and the original JPISException is rethrown.
				oJtsImgSrvr.NGOISDeleteDoc(cabinetName,m_sVolumeId,mdocIndex.value,msgID);
				if(msgID.value != 0)
				{
					CPISGeneral.ErrorLog_MT(2,msgID.value,"AddDocument_MT/NGOISDeleteDoc",
											msgID.errorMsg, false,null);
				}
				else
				{
					/* Do Nothing. */
				}
			}
			catch(JtsException jse)
			{	
				nErrorCode = jse.getErrorCode() ;
	
				//Write to the Error File.
				CPISGeneral.ErrorLog_MT(5,nErrorCode,"AddDocument_MT/NGOISDeleteDoc",
										jse.errorMsg, false,null);
			}


			//Close the Connection.
			if( bCreatedConnection == true )
			{
				oJtsImgSrvr.NGOCloseConnection() ;
			}		
			
			throw e;
		}

		
		// The output index is set only after the bytes are stored at the home site.
		index.m_sVolumeId = m_sVolumeId;
		index.m_nDocIndex = mdocIndex.value;

		// 'L' marks a local-only volume, so no replication is done.
		if(mreplicateType.value == 'L')
		{
			//CLose the Connection.
			if(bCreatedConnection == true)
			{
				oJtsImgSrvr.NGOCloseConnection() ;
			}
			
			return;
		}

		try
		{			
			// Fetches the site lists of every volume in the cabinet; they are grouped by volume id
			// just below.
			oJtsImgSrvr.NGOISGetSitesForAllVolumes(cabinetName,sites,msgID); 
			if(msgID.value != 0)
			{
				CPISGeneral.ErrorLog_MT(2,msgID.value,"AddDocument_MT/NGOISGetSitesForAllVolumes",
										msgID.errorMsg, false,null);


				if(bCreatedConnection == true)
				{
					oJtsImgSrvr.NGOCloseConnection() ;
				}

				throw new JPISException(msgID.value, msgID.errorMsg );
				
			}
				
		}
		catch(JtsException jse)
		{
			nErrorCode = jse.getErrorCode() ;

			//Write to the Error File.
			CPISGeneral.ErrorLog_MT(5,nErrorCode,"AddDocument_MT/NGOISGetSitesForAllVolumes",
									jse.errorMsg, false,null);

			
			if(bCreatedConnection == true)
			{
				oJtsImgSrvr.NGOCloseConnection() ;
			}

			throw  new JPISException(nErrorCode, "AddDocument_MT/NGOISGetSitesForAllVolumes : "+jse.errorMsg);
		}
				
		//Group the sites according to the respective volumes.
		CPISGeneral.PrepareSitesForVolume(sites, siteHash);

		JPDBISSite [] sitesList = null;
		
		// The key must be a Short, because a Short key never equals an Integer in Hashtable
		// lookups.
		assoc = siteHash.get(new Short(m_sVolumeId));
		if(	assoc != null )
		{		
			//Replicate the document on other sites.
			sitesToWriteTo = (Vector)assoc;

			n = sitesToWriteTo.size();
			if( n != 0 )
			{
				sitesList = new JPDBISSite[n];
				
				if(	sitesToWriteTo != null)
				{
					n = sitesToWriteTo.size();
					sitesList = new JPDBISSite[n];
					sitesToWriteTo.copyInto( sitesList);
				}

				// One status entry per site, each starting as not yet written.
				JPISDocRepStat docRepStatusList[] = new JPISDocRepStat[n];
		
				for(int i = 0; i < n ; i++)
				{		
					docRepStatusList[i] = new JPISDocRepStat();
					docRepStatusList[i].m_sSiteId = sitesList[i].m_nId;
					docRepStatusList[i].m_bDocStatus = false;
				}

				//Create an instance of CPISReplication class for the added document.
				CPISReplication RepProcess = new CPISReplication(oJtsImgSrvr, cabinetName,
					m_sVolumeId, mdocIndex.value,nSize,msiteId.value, docName,recoverDoc,data,fileName,null,1);
				
				// One flag shared by all replication threads; it is read only after every thread
				// has finished.
				JPISBoolean error = new JPISBoolean(false);
				for(int i = 0; i < n ; i++)
				{			
					//Start a CPISReplication thread for each site of the volume.
					CPISReplication process = new CPISReplication(oJtsImgSrvr, 
															docRepStatusList[i].m_sSiteId,                 
															sitesList[i].m_strPath, sitesList[i].m_nPortId, error);
					// Every thread shares the same oJtsImgSrvr and is started at once, without
					// waiting.
					process.start() ;
				}

				//Wait for all the threads to finish up their execution.			
				while(CPISReplication.replicationGroup.activeCount() != 0)
				{
					try
					{
						// Polls once per second until replicationGroup reports no active threads.
						// The group is static, so threads started by other concurrent calls also
						// hold up this wait.
						Thread.sleep(1000L);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}

				//CLose the Connection.
				if(bCreatedConnection == true)
				{
					oJtsImgSrvr.NGOCloseConnection() ;
				}

				// A failure at any site fails the whole add with -6025, even though the document
				// is already stored at its home site and the index has been filled in.
				if( error.getValue() )
				{
					JPISException pe = new JPISException(-6025,"Error in document addition");
					
					CPISGeneral.ErrorLog_MT(3,-6025,"AddDocument_MT",
											"Error in document addition",false,null);

					//CLose the Connection.
					if(bCreatedConnection == true)
					{
						oJtsImgSrvr.NGOCloseConnection() ;
					}


					throw pe;
				}
				else
				{
					/* Do nothing. */ 
				}

			}
			//CLose the Connection.
			if(bCreatedConnection == true)
			{
				// Closes the connection after replication succeeds, or when the volume's site list
				// is empty.
				oJtsImgSrvr.NGOCloseConnection() ;
			}
		}
		else
		{
			//CLose the Connection.
			if(bCreatedConnection == true)
			{
				// The volume has no entry in the site map, so there is nothing to replicate.
				oJtsImgSrvr.NGOCloseConnection() ;
			}
		}
	}

	
}
