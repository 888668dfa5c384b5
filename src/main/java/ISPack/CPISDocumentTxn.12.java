/*
 * Replicates one stored document from its source storage manager (SMS) to a replica site,
 * coordinating a transaction server with source and destination SMS connections.
 * ReplicateDocument_MT validates its arguments and opens whichever connections the caller did not
 * supply. It then asks the transaction server where the copy goes and, while the server answers
 * with status 60040, creates intermediate volume blocks on the destination. After that it fetches
 * the document into a work file through GetDocPartial_MT, writes it to the destination with
 * ISReplicateDoc_MT, and finalises it on the server. Every exit closes only the connections this
 * method opened, in the order transaction server, source, destination, and once fetching has
 * started it also deletes the work file.
 */
package ISPack;

import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;
import ISPack.ISUtil.JPISRecoverDoc;
import ISPack.ISUtil.JPISRecoverVolBlock;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBChar;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;

import NSMS.CSMSRqstr;
import java.io.RandomAccessFile;

public class CPISDocumentTxn implements JPISErrors, JPISConstants {

	/**
	 * Throws JPISException on any failure: -6001 for bad arguments, otherwise the server status or
	 * the SMS error code. strSite, nLockBy and nProcId are output holders and must be non-null,
	 * since the transaction server calls write nLockBy and nProcId. Connections passed in are used
	 * as they are and left open for the caller.
	 */
	public static void ReplicateDocument_MT(CSMSRqstr srcConn, String strSourceSMSIP, short sSourceSMSPort, String strTxnSrvrIP, short wTxnSrvrPortId, JtsImgSrvr txnServer, CSMSRqstr dstConn, String strDestSMSIP, short sDestSMSPort, String strCabinetName, JPISIsIndex isIndex, short sReplicaSite, int nStatusFlag, boolean traceOn, RandomAccessFile fp, JPDBString strSite, JPDBInteger nLockBy, JPDBShort nProcId) throws JPISException{

		// These flags record which connections this method opened itself, so cleanup never closes
		// a handle that belongs to the caller.
		boolean ConnectToSMS = false;
		boolean ConnectToSMS1 = false;
		boolean ConnectToTxnSrvr = false;
		// Passed as the SMS version to both destination-side calls, volume block creation and
		// document replication.
		String strSMSVersion = "4.0";

		String strTxnEncoding  = CImageServer.ISEncoding;
		String strErrString    = null;
		int nTimeTaken         = -1;
		JPDBRecoverDocData tBlock = null;


		// Do the Validations for TxnPortNo. [Port Numbers are 16 bit Unsigned Numbers]
		if( (txnServer == null) && (strTxnSrvrIP == null) ){
			// Either an existing handle or an IP address is enough; only when both are missing is
			// the error logged and thrown, with the same code -6001 that every argument check
			// below uses.
			CPISGeneral.ErrorLog_MT(3, -6001,"ReplicateDocument_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.", traceOn, fp);
			throw new JPISException(-6001,"Invalid Socket Handle or Connection parameters to connect to Transaction Server.");
		}
		if((wTxnSrvrPortId < 0) || (wTxnSrvrPortId > 0xFFFF)){
			CPISGeneral.ErrorLog_MT(3, -6001,"ReplicateDocument_MT", "Invalid PortId specified for Transaction Server.", traceOn, fp);
			throw new JPISException(-6001,"Invalid PortId : "+wTxnSrvrPortId+" specified for Transaction Server.");
		}

		// Do the Validations for SourceSMSPortNo. [Port Numbers are 16 bit Unsigned Numbers]
		if( (srcConn == null) && (strSourceSMSIP == null) ){
			CPISGeneral.ErrorLog_MT(3, -6001,"ReplicateDocument_MT", "Invalid Socket Handle or Connection parameters to connect to Source SMS.", traceOn, fp);
			throw new JPISException(-6001,"Invalid Socket Handle or Connection parameters to connect to Source SMS.");
		}
		if((sSourceSMSPort < 0) || (sSourceSMSPort > 0xFFFF)){
			CPISGeneral.ErrorLog_MT(3, -6001,"ReplicateDocument_MT", "Invalid PortId specified for Source SMS.", traceOn, fp);
			throw new JPISException(-6001,"Invalid PortId : "+sSourceSMSPort+" specified for Source SMS.");
		}

		// Do the Validations for DestinationSMSPortNo. [Port Numbers are 16 bit Unsigned Numbers]
		if( (dstConn == null) && (strDestSMSIP == null) ){
			CPISGeneral.ErrorLog_MT(3, -6001,"ReplicateDocument_MT", "Invalid Socket Handle or Connection parameters to connect to Destination SMS.", traceOn, fp);
			throw new JPISException(-6001,"Invalid Socket Handle or Connection parameters to connect to Destination SMS.");
		}
		if((sDestSMSPort < 0) || (sDestSMSPort > 0xFFFF)){
			CPISGeneral.ErrorLog_MT(3, -6001,"ReplicateDocument_MT", "Invalid PortId specified for Destination SMS.", traceOn, fp);
			throw new JPISException(-6001,"Invalid PortId : "+sDestSMSPort+" specified for Destination SMS.");
		}

		// Validations for CabinetName
		if(strCabinetName == null){
			CPISGeneral.ErrorLog_MT(3, -6001,"ReplicateDocument_MT", "Invalid cabinet name specified.", traceOn, fp);
			throw new JPISException(-6001,"Invalid Cabinet Name : "+strCabinetName+" specified.");
		}
		// Validations for isIndex
		if(isIndex == null){
			CPISGeneral.ErrorLog_MT(3, -6001,"ReplicateDocument_MT", "Invalid IsIndex specified.", traceOn, fp);
			throw new JPISException(-6001,"Invalid IsIndex : NULL  specified.");
		}
		// Validations for ReplicaSite
		if(sReplicaSite <= 0){
			CPISGeneral.ErrorLog_MT(3, -6001,"ReplicateDocument_MT", "Invalid ReplicaSite specified.", traceOn, fp);
			throw new JPISException(-6001,"Invalid ReplicaSite : "+sReplicaSite+" specified.");
		}

		
		// Validations for SiteName
		if(strSite  == null){
			CPISGeneral.ErrorLog_MT(3, -6001,"ReplicateDocument_MT", "Invalid Output Parameter For SiteName:NULL specified.", traceOn, fp);
			throw new JPISException(-6001,"Invalid Output Parameter For SiteName:NULL specified.");
		}


		// Validations for LockBy
		if(nLockBy == null){
			CPISGeneral.ErrorLog_MT(3, -6001,"ReplicateDocument_MT", "Invalid Output Parameter For LockBy:NULL specified.", traceOn, fp);
			throw new JPISException(-6001,"Invalid Output Parameter For LockBy: "+nLockBy+" specified.");
		}
		// Validations for ProcId
		if(nProcId == null){
			CPISGeneral.ErrorLog_MT(3, -6001,"ReplicateDocument_MT", "Invalid Output Parameter For ProcId:NULL specified.", traceOn, fp);
			throw new JPISException(-6001,"Invalid Output Parameter For ProcId : "+nProcId+" specified.");
		}

		/*
		* Connecting to Transaction Server.
		* TxnServer is an RmiHandle or Socket Connection Parameter.
		*/
		if(CImageServer.IsJNDI == true){	
			// In JNDI mode a new server object is always created and connected through the
			// provider URL, context factory and lookup bean. This replaces any txnServer passed
			// in, ignores the IP and port, and marks the connection for closing here.
			try{
				txnServer = new JtsImgSrvr(strTxnEncoding);
				txnServer.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean);		
				ConnectToTxnSrvr = true;
			}catch(JtsException _ex){
				JtsException _tmpEx = null;

				int nErrorCode = _ex.getErrorCode();
				CPISGeneral.ErrorLog_MT(5, nErrorCode, "ReplicateDocument_MT", _ex.errorMsg, false, null);

				strErrString   = "ReplicateDocument_MT : "+_ex.errorMsg;
				throw new JPISException(nErrorCode,strErrString);				

			}// Catch Block for Getting error on Transaction Server.

		}else{
			// In socket mode a connection is opened only when the caller gave no handle; a
			// supplied handle is reused and ConnectToTxnSrvr stays false, so it is not closed
			// here.
			if((txnServer == null) && (strTxnSrvrIP != null) && (wTxnSrvrPortId >= 0) && (wTxnSrvrPortId <= 0xFFFF)){
				try{
					txnServer = new JtsImgSrvr(strTxnEncoding);
					txnServer.NGOConnectToServer(strTxnSrvrIP, wTxnSrvrPortId, 0);
					ConnectToTxnSrvr = true;
				}catch(JtsException _ex){				
					// do error logging.
					_ex.printStackTrace();
					JtsException _tmpEx = null;

					int nErrorCode = _ex.getErrorCode();
					CPISGeneral.ErrorLog_MT(5, nErrorCode, "ReplicateDocument_MT", _ex.errorMsg, traceOn, fp);

					// Already Logged the Error no need to log again.
					strErrString = _ex.errorMsg;
					throw new JPISException(nErrorCode,strErrString);
				}// Catch Block for Getting error on Transaction Server.
			}
		}// if connection not using JNDI
		/*
		* connection established with transaction server.
		*/


		/*
		* Connecting to the Source SMS.
		*/
		if(srcConn == null){
			// The source is connected only when no handle was supplied; on failure the transaction
			// server connection opened above is closed before the SMS error code is rethrown.
			try{
				srcConn = new CSMSRqstr();
				CPISIOInterface.ISConnectToRemoteSMS_MT(srcConn, strSourceSMSIP, (int)sSourceSMSPort, traceOn, fp);
				ConnectToSMS = true;
			}catch(JPISException _ex){
				_ex.printStackTrace();
				JtsException _tmpEx = null;
				CPISGeneral.ErrorLog_MT(1, _ex.m_nError, "ReplicateDocument_MT", _ex.m_strMsg, traceOn, fp);
				strErrString   = _ex.m_strMsg;				

				//Disconnection with Transaction Server.
				if(ConnectToTxnSrvr){
					txnServer.NGOCloseConnection();
				}

				throw new JPISException(_ex.m_nError,strErrString);
			} // Catching for source SMS Connection
		}
		
		/*
		* connection established with Source Resource Manager.
		*/

		/*
		* Connecting to the Destination SMS.
		*/		
		if(dstConn == null){
			// Same pattern for the destination, except that a failure here must unwind both
			// earlier connections.
			try{
				dstConn = new CSMSRqstr();
				CPISIOInterface.ISConnectToRemoteSMS_MT(dstConn, strDestSMSIP, (int)sDestSMSPort, traceOn, fp);
				ConnectToSMS1 = true;
			}catch(JPISException _ex){
				_ex.printStackTrace();
				JtsException _tmpEx = null;
				CPISGeneral.ErrorLog_MT(1, _ex.m_nError, "ReplicateDocument_MT", _ex.m_strMsg, traceOn, fp);
				strErrString   = _ex.m_strMsg;

				// Disconnection with Transaction Server.
				if(ConnectToTxnSrvr){
					txnServer.NGOCloseConnection();				
				}

				// Disconnection with Source Resource Manager.
				if(ConnectToSMS){
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(srcConn, traceOn, fp);
				}

				throw new JPISException(_ex.m_nError,strErrString);

			} // Catching for destination SMS Connection
		}
		
		/*
		* connection established with Source and Destination SMS.
		*/


		JPDBInteger nBlockNo    = new JPDBInteger();
		JPDBString According    = new JPDBString();
		JPDBInteger nMaxBlkSize = new JPDBInteger();
		JPDBInteger nOffset     = new JPDBInteger();
		JPDBString  site        = new JPDBString();
		JPDBShort   nVolumeId   = new JPDBShort();
		JPDBString  mirrorPath  = new JPDBString();
		JPDBShort   nBlockSize  = new JPDBShort();
		JPDBChar    cVolType    = new JPDBChar();
		JPDBChar    cBackUpFlag = new JPDBChar();
		JPDBString  volPath     = new JPDBString();
		JPDBShort   nHomeSite   = new JPDBShort();
		JPDBInteger nStatus     = new JPDBInteger();

		try{
			// The server reports its result in nStatus rather than by throwing. Any nonzero status
			// other than 60040 is logged, all self-opened connections are closed, and the status
			// value becomes the exception code. That JPISException is not a JtsException, so it
			// leaves directly instead of reaching the catch below.
			txnServer.NGOISReplicateDocument(strCabinetName, isIndex.m_sVolumeId, isIndex.m_nDocIndex, sReplicaSite, (short)1, nStatusFlag, (short)1, nBlockNo,According, nOffset, nMaxBlkSize, cBackUpFlag,site, nVolumeId, mirrorPath, nBlockSize, cVolType, volPath, nHomeSite, nStatus, nLockBy, nProcId);

			// 60040: a volume block has to be created on the replica site first
			if( (nStatus.value != 0) && (nStatus.value != 60040) ){
				CPISGeneral.ErrorLog_MT(2, nStatus.value,"ReplicateDocument_MT/NGOISReplicateDocument", nStatus.errorMsg, traceOn, fp);


				strErrString  = nStatus.errorMsg;

				// Disconnection with Transction Server.
				if(ConnectToTxnSrvr){
					txnServer.NGOCloseConnection();
				}

				// Disconnection with Source Resource Manager.
				if(ConnectToSMS){
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(srcConn, traceOn, fp);
				}

				// Disconnection with Destination Resource Manager.
				if(ConnectToSMS1){
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(dstConn, traceOn, fp);
				}

				throw new JPISException(nStatus.value,strErrString);
			}

		} catch(JtsException exc){
			int nErrCode = exc.getErrorCode();

			strErrString       =  exc.errorMsg;

			CPISGeneral.ErrorLog_MT(5,nErrCode,"ReplicateDocument_MT/NGOISReplicateDocument",strErrString, traceOn, fp);

			// Disconnection with Transction Server.
			if(ConnectToTxnSrvr){
				txnServer.NGOCloseConnection();
			}

			// Disconnection with Source Resource Manager.
			if(ConnectToSMS){
				CPISIOInterface.ISDisconnectFromRemoteSMS_MT(srcConn, traceOn, fp);
			}

			// Disconnection with Destination Resource Manager.
			if(ConnectToSMS1){
				CPISIOInterface.ISDisconnectFromRemoteSMS_MT(dstConn, traceOn, fp);
			}

			throw new JPISException(nErrCode,strErrString);

		}// Catching Jts Client Exception 


		// The loop runs only if the first call returned 60040 and repeats as long as the follow-up
		// call returns 60040 again. Any other nonzero status leaves by exception, so the loop can
		// only end with status 0.
		JPISRecoverVolBlock	tVolBlock = new JPISRecoverVolBlock();
		if(nStatus.value == 60040){

			do{
				// Each pass refreshes tVolBlock from the latest server outputs, and According
				// supplies both the default volume path and the block path. nHomeSite keeps its
				// value from the first call, because the follow-up call does not return it.
				tVolBlock.m_sHomeSite      = nHomeSite.value;
				tVolBlock.m_strDefVolumePath = According.value;
				tVolBlock.m_strVolumeName  = mirrorPath.value;
				tVolBlock.m_sVolBlockSize  = nBlockSize.value;
				tVolBlock.m_cReplicateType = cVolType.value;
				tVolBlock.m_strVolBlockPath= According.value;

				try{
					new CPISIOInterface();
					// Creates the block on the destination SMS for the block number the server
					// last returned. A failure unwinds all self-opened connections and rethrows
					// the original exception unchanged.
					CPISIOInterface.ISCreateIntermediateVolBlock1_MT(isIndex.m_sVolumeId, sReplicaSite, tVolBlock, dstConn, null, (short)0, nBlockNo.value, strSMSVersion, traceOn, fp);					
				} catch(JPISException _ex) {
					// Disconnection with Transction Server.
					if(ConnectToTxnSrvr){
						txnServer.NGOCloseConnection();
					}

					// Disconnection with Source Resource Manager.
					if(ConnectToSMS){
						CPISIOInterface.ISDisconnectFromRemoteSMS_MT(srcConn, traceOn, fp);
					}

					// Disconnection with Destination Resource Manager.
					if(ConnectToSMS1){
						CPISIOInterface.ISDisconnectFromRemoteSMS_MT(dstConn, traceOn, fp);
					}

					throw _ex;
				}	
				// The follow-up call writes its block number into a fresh holder, and nBlockNo is
				// then pointed at it, so the next pass and the later write both use the latest
				// block. For example, if the first call returns block 7 with 60040, block 7 is
				// created; if the follow-up then returns block 8 with status 0, the loop ends and
				// the document is written to block 8.
				JPDBInteger  _nBlockNo = new JPDBInteger();
				try{
					txnServer.NGOISReplicateDocWithVolBlockCreation(strCabinetName, isIndex.m_sVolumeId, isIndex.m_nDocIndex, sReplicaSite, nBlockNo.value, (short)1, nStatusFlag, (short)1, _nBlockNo, According, nOffset, nMaxBlkSize, cBackUpFlag,site, nVolumeId, mirrorPath, nBlockSize, cVolType, volPath, nStatus, nLockBy, nProcId);
					nBlockNo = _nBlockNo;
					
					// As after the first call, this status check throws a JPISException, which
					// passes the JtsException catch below without being logged a second time.
					if( (nStatus.value != 0) && (nStatus.value != 60040) ){
						CPISGeneral.ErrorLog_MT(2, nStatus.value,"ReplicateDocument_MT/NGOISReplicateDocWithVolBlockCreation", nStatus.errorMsg, traceOn, fp);
						strErrString  = nStatus.errorMsg;

						// Disconnection with Transction Server.
						if(ConnectToTxnSrvr){
							txnServer.NGOCloseConnection();
						}

						// Disconnection with Source Resource Manager.
						if(ConnectToSMS){
							CPISIOInterface.ISDisconnectFromRemoteSMS_MT(srcConn, traceOn, fp);
						}

						// Disconnection with Destination Resource Manager.
						if(ConnectToSMS1){
							CPISIOInterface.ISDisconnectFromRemoteSMS_MT(dstConn, traceOn, fp);
						}

						// Already Logged the Error no need to log again.	
						throw new JPISException(nStatus.value,strErrString);		
					}

				}catch(JtsException _exp){
					int nErrCode   = _exp.getErrorCode();

					strErrString       =  _exp.errorMsg;
					CPISGeneral.ErrorLog_MT(5,nErrCode,"ReplicateDocument_MT/NGOISReplicateDocWithVolBlockCreation",strErrString, traceOn, fp);				

					// Disconnection with Transction Server.
					if(ConnectToTxnSrvr){
						txnServer.NGOCloseConnection();
					}

					// Disconnection with Source Resource Manager.
					if(ConnectToSMS){
						CPISIOInterface.ISDisconnectFromRemoteSMS_MT(srcConn, traceOn, fp);
					}

					// Disconnection with Destination Resource Manager.
					if(ConnectToSMS1){
						CPISIOInterface.ISDisconnectFromRemoteSMS_MT(dstConn, traceOn, fp);
					}

					throw new JPISException(nErrCode,strErrString);

				} // catch of Jts Exception
			} while(nStatus.value == 60040);

		}// end nStatus.value 60040


		int nSize = 965+nMaxBlkSize.value;
		
		
		// For Getting Temporary Work File Path
		String tempFilePath = new String("C:\\WorkFile"+"_"+strCabinetName+"_"+isIndex.m_sVolumeId+"_"+isIndex.m_nDocIndex+"_"+sReplicaSite);

		try{
			// The work file name combines cabinet, volume id, document index and replica site, so
			// replications that differ in any of these use distinct files. The fetch starts at
			// offset 0 with length nMaxBlkSize and uses the source connection, the home site and
			// the volume path from the server. On failure the work file is deleted before the
			// connections are unwound and the exception is rethrown.
			GetDocPartial_MT(strCabinetName, isIndex, volPath.value , 0, nMaxBlkSize.value, tempFilePath, txnServer, srcConn, nHomeSite.value, traceOn, fp, strSite);
		} catch(JPISException _ex) {
			//Delete the Temporary File			
			CPISGeneral.deleteFile(tempFilePath);

			// Disconnection with Transction Server.
			if(ConnectToTxnSrvr){
				txnServer.NGOCloseConnection();
			}

			// Disconnection with Source Resource Manager.
			if(ConnectToSMS){
				CPISIOInterface.ISDisconnectFromRemoteSMS_MT(srcConn, traceOn, fp);
			}

			// Disconnection with Destination Resource Manager.
			if(ConnectToSMS1){
				CPISIOInterface.ISDisconnectFromRemoteSMS_MT(dstConn, traceOn, fp);
			}

			throw _ex;
		}	

		
		// tBlock and tDoc identify the document to ISReplicateDoc_MT, and tDoc's size is taken
		// from the maximum block size the server returned.
		tBlock  = new JPDBRecoverDocData();

		tBlock.m_sVolumeId = isIndex.m_sVolumeId;	
		tBlock.m_nDocIndex = isIndex.m_nDocIndex ;

		JPISRecoverDoc tDoc  = new JPISRecoverDoc();
		tDoc.m_nDocIndex     = isIndex.m_nDocIndex;
		tDoc.m_nDocSize      = nMaxBlkSize.value;

		try{
			// Writes to the destination at the block number, path (According) and offset that the
			// server assigned, using the final nBlockNo left by the loop when it ran.
			CPISIOInterface.ISReplicateDoc_MT(isIndex, sReplicaSite, nBlockNo.value, According.value, nOffset.value,nMaxBlkSize.value , dstConn , tDoc, tBlock, strSMSVersion, strCabinetName, traceOn, fp);

		} catch(JPISException _ex) {
			//Delete the Temporary File
			CPISGeneral.deleteFile(tempFilePath);	

			// Disconnection with Transction Server.
			if(ConnectToTxnSrvr){
				txnServer.NGOCloseConnection();
			}

			// Disconnection with Source Resource Manager.
			if(ConnectToSMS){
				CPISIOInterface.ISDisconnectFromRemoteSMS_MT(srcConn, traceOn, fp);
			}

			// Disconnection with Destination Resource Manager.
			if(ConnectToSMS1){
				CPISIOInterface.ISDisconnectFromRemoteSMS_MT(dstConn, traceOn, fp);
			}

			throw _ex;

		} // Catch Block of CPISIOInterface.ISReplicate

		// Finalise the Document
		try {
			// Now starting with the finalisation of Document
			// finalise toDoc on Destination disk
			txnServer.NGOISFinaliseDoc(strCabinetName, isIndex.m_sVolumeId, sReplicaSite, isIndex.m_nDocIndex, cBackUpFlag.value, (short)1, nStatusFlag, (short)1, nLockBy, nProcId, nStatus);

			// Finalising uses the backup flag from the replicate call and rewrites nLockBy and
			// nProcId. A nonzero status deletes the work file and unwinds, and the JPISException
			// thrown here passes the JtsException catch below without a second log entry.
			if(nStatus.value != 0){
				CPISGeneral.ErrorLog_MT(2, nStatus.value, "ReplicateDocument_MT/NGOISFinaliseDoc", nStatus.errorMsg, traceOn, fp);
				strErrString      = nStatus.errorMsg;

					//Delete the Temporary File
					CPISGeneral.deleteFile(tempFilePath);	

					// Disconnection with Transction Server.
					if(ConnectToTxnSrvr){
						txnServer.NGOCloseConnection();
					}

					// Disconnection with Source Resource Manager.
					if(ConnectToSMS){
						CPISIOInterface.ISDisconnectFromRemoteSMS_MT(srcConn, traceOn, fp);
					}

					// Disconnection with Destination Resource Manager.
					if(ConnectToSMS1){
						CPISIOInterface.ISDisconnectFromRemoteSMS_MT(dstConn, traceOn, fp);
					}
				throw new JPISException(nStatus.value,strErrString);
			}

		}catch(JtsException exc) {

			// A transport-level failure while finalising gets the same cleanup as a bad status,
			// but takes its code from the exception itself.
			int nErrCode       = exc.getErrorCode();

			strErrString         = exc.errorMsg;
			CPISGeneral.ErrorLog_MT(5, nErrCode, "ReplicateDocument_MT/NGOISFinaliseDoc", exc.errorMsg, traceOn, fp);
			strErrString = exc.errorMsg;

			//Delete the Temporary File
			CPISGeneral.deleteFile(tempFilePath);	

			// Disconnection with Transction Server.
			if(ConnectToTxnSrvr){
				txnServer.NGOCloseConnection();
			}

			// Disconnection with Source Resource Manager.
			if(ConnectToSMS){
				CPISIOInterface.ISDisconnectFromRemoteSMS_MT(srcConn, traceOn, fp);
			}

			// Disconnection with Destination Resource Manager.
			if(ConnectToSMS1){
				CPISIOInterface.ISDisconnectFromRemoteSMS_MT(dstConn, traceOn, fp);
			}
			throw new JPISException(nErrCode,strErrString);		


		}	

		//Delete the Temporary File
		CPISGeneral.deleteFile(tempFilePath);	

		// Disconnection with Transction Server.
		if(ConnectToTxnSrvr){
			// On success the same cleanup runs as on failure: the work file is removed, then only
			// the self-opened connections are closed, in the same order.
			txnServer.NGOCloseConnection();
		}

		// Disconnection with Source Resource Manager.
		if(ConnectToSMS){
			CPISIOInterface.ISDisconnectFromRemoteSMS_MT(srcConn, traceOn, fp);
		}

		// Disconnection with Destination Resource Manager.
		if(ConnectToSMS1){
			CPISIOInterface.ISDisconnectFromRemoteSMS_MT(dstConn, traceOn, fp);
		}

	}
}
