package ISPack;

import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;

import Jdts.Client.JtsConnection;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBChar;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;
import java.util.Vector;

// Static helpers that validate arguments, call the transaction server for volume block, SMS label
// and document replication data, and convert server failures into JPISException.
public class CPISReportTxn implements JPISErrors,JPISConstants
{

/**
 * Fills noOfBlocks and blockList for one volume through the shared connection. Every failure is
 * logged and then rethrows the shared CImageServer.oExcep instead of a new exception, so callers
 * get whatever that object holds.
 */
protected static void GetVolumeBlocksList(String cabinetName, 
						   short volumeId,
						   short siteId,
						   JPDBInteger noOfBlocks,
						   Vector blockList,
						   int blockId) throws JPISException
{
	// The server reports failure here with a nonzero value and errorMsg, separate from any
	// JtsException it throws.
	JPDBInteger status=new JPDBInteger();

	
	// validate the arguments
	if(cabinetName==null)
	{
		CPISGeneral.ErrorLog(3,-6001,"GetVolumeBlocksList","Invalid cabinetName specified");
		throw CImageServer.oExcep;
	}
	if(volumeId<=0)
	{
		CPISGeneral.ErrorLog(3,-6001,"GetVolumeBlocksList","Invalid VolumeId specified");
		throw CImageServer.oExcep;
	}
	
	if(noOfBlocks==null)
	{
		CPISGeneral.ErrorLog(3,-6001,"GetVolumeBlocksList","Invalid Output Parameter for No of Blocks:NULL specified");
		throw CImageServer.oExcep;
	}
	if(blockList==null)
	{
		CPISGeneral.ErrorLog(3,-6001,"GetVolumeBlocksList","Invalid Output Parameter for Volume Block List:NULL specified");
		throw CImageServer.oExcep;
	}
	//Check the connection
	if(!CImageServer.JtsIsrvr.getConnectionStatus())
	{
		CPISGeneral.ErrorLog(3,-6003,"GetVolumeBlocksList","No connection with Transaction Server");
		throw CImageServer.oExcep;
	}
	
	//Call the Server function to get the list
	try
	{
		CImageServer.JtsIsrvr.NGOISGetVolBlocksList(cabinetName,volumeId,siteId,noOfBlocks,status,blockList,blockId);
		if(status.value!=0)
		{
			CPISGeneral.ErrorLog(2,status.value,"GetVolumeBlocksList",status.errorMsg);
			throw CImageServer.oExcep;
		}
	}
	catch(JtsException e)
	{
		CPISGeneral.ErrorLog(5,e.getErrorCode(),"GetVolumeBlocksList",e.errorMsg);
		throw CImageServer.oExcep;
	}	
	// The whole vector is compared after the call, so the count the server returns must match
	// every element the vector then holds. For example, 12 reported and 11 present is rejected as
	// -6002.
	if(noOfBlocks.value!=blockList.size())
	{
		CPISGeneral.ErrorLog(5,-6002,"GetVolumeBlocksList","Invalid Vector returned by Transaction Server");
		throw CImageServer.oExcep;
	}
}

/**
 * Resolves the site through the server, then hands its name and type to the IO layer, which fills
 * noOfVolumes and smsLabels.
 */
protected static void GetSMSLabels(String cabinetName, short siteId,JPDBShort noOfVolumes,Vector smsLabels) throws JPISException
{
	// validate the arguments
	if(cabinetName==null)
	{
		CPISGeneral.ErrorLog(3,-6001,"GetSMSLabels","Invalid cabinetName specified");
		throw CImageServer.oExcep;
	}
	// Site ids start at 1; zero and negative ids are rejected.
	if(siteId<=0)
	{
		CPISGeneral.ErrorLog(3,-6001,"GetSMSLabels","Invalid SiteId specified");
		throw CImageServer.oExcep;
	}
	
	if(noOfVolumes==null)
	{
		CPISGeneral.ErrorLog(3,-6001,"GetSMSLabels","Invalid Output Parameter for No of Volumes:NULL specified");
		throw CImageServer.oExcep;
	}
	if(smsLabels==null)
	{
		CPISGeneral.ErrorLog(3,-6001,"GetSMSLabels","Invalid Output Parameter for SMS Label List:NULL specified");

		throw CImageServer.oExcep;
	}
	//Check the connection
	if(!CImageServer.JtsIsrvr.getConnectionStatus())
	{
		CPISGeneral.ErrorLog(3,-6003,"GetSMSLabels","No connection with Transaction Server");
		throw CImageServer.oExcep;
	}
	// ValidateSMS returning false throws without logging here.
	if(!CPISGeneral.ValidateSMS())
		throw CImageServer.oExcep;
	//Check the site
	JPDBString siteName=new JPDBString();
	JPDBShort siteType=new JPDBShort();
	JPDBInteger status=new JPDBInteger();

	try
	{
		// This must run before ISGetSMSLabels, because siteName and siteType are only filled by
		// this call.
		CImageServer.JtsIsrvr.NGOISCheckSite(cabinetName,siteId,siteName,siteType,status);
		if(status.value!=0)
		{
			CPISGeneral.ErrorLog(2,status.value,"GetSMSLabels",status.errorMsg);
			throw CImageServer.oExcep;
		}
	}
	catch(JtsException e)
	{
		CPISGeneral.ErrorLog(5,e.getErrorCode(),"GetSMSLabels",e.errorMsg);
		throw CImageServer.oExcep;
	}
	
	try
	{
		CPISIOInterface.ISGetSMSLabels(siteId,siteName.value,siteType.value,noOfVolumes,smsLabels);
	}
	catch(JPISException e)
	{
		throw e;
	}
}


/**
 * Only the list is null-checked. No status is read back, so only a JtsException counts as failure.
 */
protected static void DeleteDocumentList(String cabinetName,int noOfDocuments,Vector documentList) throws JPISException
{
	////Validate The parameters
	if(documentList==null)
	{
		CPISGeneral.ErrorLog(3,-6001,"DeleteDocumentList","Invalid list specified");
		throw CImageServer.oExcep;
	}
	//Check the connection
	if(!CImageServer.JtsIsrvr.getConnectionStatus())
	{
		CPISGeneral.ErrorLog(3,-6003,"DeleteDocumentList","No connection with Transaction Server");
		throw CImageServer.oExcep;
	}
	// The count must equal the list size. Zero with an empty list passes and still calls the
	// server.
	if(noOfDocuments!=documentList.size())
	{
		CPISGeneral.ErrorLog(3,-6001,"DeleteDocumentList","NoOfDocuments and list size do not match");
		throw CImageServer.oExcep;
	}
	
	try
	{
		CImageServer.JtsIsrvr.NGOISDeleteDocumentList(cabinetName,documentList);
	}
	catch(JtsException e)
	{
		CPISGeneral.ErrorLog(5,e.getErrorCode(),"DeleteDocumentList",e.errorMsg);
		throw CImageServer.oExcep;
	}
}

/**
 * Needs two server calls in order. The volume attributes supply the home site id that the block
 * list query takes.
 */
public static void GetVolumeBlocksListForReplication(String cabinetName, short volumeId,
													 short replicaSite,JPDBInteger noOfBlocks,
													 Vector blockList) throws JPISException
{
	JPDBInteger status=new JPDBInteger();
	//Validate the parameters
	if(cabinetName==null)
	{
		CPISGeneral.ErrorLog(3,-6001,"GetVolumeBlocksListForReplication","Invalid cabinetName specified");

		throw CImageServer.oExcep;
	}
	if(volumeId<=0)
	{
		CPISGeneral.ErrorLog(3,-6001,"GetVolumeBlocksListForReplication","Invalid VolumeId specified");

		throw CImageServer.oExcep;
	}
	
	if(noOfBlocks==null)
	{
		CPISGeneral.ErrorLog(3,-6001,"GetVolumeBlocksListForReplication","Invalid Output Parameter for No of Blocks:NULL specified");
		throw CImageServer.oExcep;
	}
	if(blockList==null)
	{
		CPISGeneral.ErrorLog(3,-6001,"GetVolumeBlocksListForReplication","Invalid Output Parameter for Volume Block List:NULL specified");
		throw CImageServer.oExcep;
	}
	//Check the connection
	if(!CImageServer.JtsIsrvr.getConnectionStatus())
	{
		CPISGeneral.ErrorLog(3,-6003,"GetVolumeBlocksListForReplication","No connection with Transaction Server");

		throw CImageServer.oExcep;
	}
	//Get volume attributes
	JPDBString volumeName=new JPDBString();
	JPDBString replicatePath=new JPDBString();
	
	JPDBString replicaSiteAddress=new JPDBString();
	JPDBShort volumeBlockSize=new JPDBShort();
	JPDBChar replicateType=new JPDBChar();
	JPDBShort homeSiteId=new JPDBShort();
	
	//Extract the volume attributes
	try
	{
		// Only homeSiteId is used from this call; the other outputs stay local.
		CImageServer.JtsIsrvr.NGOISGetVolumeAttributes(cabinetName, volumeId, homeSiteId, volumeName, replicaSiteAddress, volumeBlockSize, replicateType, replicatePath, status);
		if(status.value!=0)
		{
			CPISGeneral.ErrorLog(2,status.value,"GetVolumeBlocksListForReplication/NGOISGetVolumeAttributes",status.errorMsg);
			// Server failures in either call close the replication log before throwing. The size
			// mismatch at the end throws without closing it.
			CPISGeneral.CloseReplicationLog();
			throw CImageServer.oExcep;
		}
	}
	catch(JtsException e)
	{
		CPISGeneral.ErrorLog(5,e.getErrorCode(),"GetVolumeBlocksListForReplication/NGOISGetVolumeAttributes",e.errorMsg);
		CPISGeneral.CloseReplicationLog();
		throw CImageServer.oExcep;
	}
	try
	{
		CImageServer.JtsIsrvr.NGOISGetVolBlockListForReplication(cabinetName,volumeId,homeSiteId.value,replicaSite,noOfBlocks,status,blockList);
		if(status.value!=0)
		{
			CPISGeneral.ErrorLog(2,status.value,"GetVolumeBlocksListForReplication/NGOISGetVolBlockListForReplication",status.errorMsg);
			CPISGeneral.CloseReplicationLog();
			throw CImageServer.oExcep;
		}
	}
	catch(JtsException e)
	{
		CPISGeneral.ErrorLog(5,e.getErrorCode(),"GetVolumeBlocksListForReplication/NGOISGetVolBlockListForReplication",e.errorMsg);
		CPISGeneral.CloseReplicationLog();
		throw CImageServer.oExcep;
	}
			
	if(noOfBlocks.value!=blockList.size())
	{
		CPISGeneral.ErrorLog(5,-6002,"GetVolumeBlocksListForReplication","Invalid Vector returned by Transaction Server");
		throw CImageServer.oExcep;
	}
}

/**
 * Asks the server to replicate one volume block to replicaSite. All the JPDB arguments are outputs
 * the server fills, so each must be non-null.
 */
public static void GetDocListForRepForVolumeBlock(String cabinetName, short volumeId,
													 short replicaSite, int volumeBlockId,
													 int targetBlockId,JPDBShort volumeBlockSize,
													 JPDBString volumeName, JPDBChar replicateType, 
													 JPDBInteger newVolumeBlockId, 
													 JPDBInteger docsReplicated,JPDBInteger docsToReplicate,
													 JPDBString replicatePath, JPDBString replicaSiteAddress,
													 JPDBShort replicaSitePortId,JPDBShort volumeHomeSiteId,
													 JPDBInteger status, Vector documentList,
													 JPDBShort createBlockFlag) throws JPISException
{
	//Validate the parameters
	if(cabinetName==null)
	{
		CPISGeneral.ErrorLog(3,-6001,"GetDocListForRepForVolumeBlock","Invalid cabinetName specified");
		throw CImageServer.oExcep;
	}
	if(volumeId<=0)
	{
		CPISGeneral.ErrorLog(3,-6001,"GetDocListForRepForVolumeBlock","Invalid VolumeId specified");
		throw CImageServer.oExcep;
	}
	if(replicaSite<=0)
	{
		CPISGeneral.ErrorLog(3,-6001,"GetDocListForRepForVolumeBlock","Invalid ReplicaSite specified");
		throw CImageServer.oExcep;
	}
	// Block ids may be 0, unlike volume and site ids, which must be positive.
	if(volumeBlockId<0)
	{
		CPISGeneral.ErrorLog(3, -6001,"GetDocListForRepForVolumeBlock","Invalid Volume BlockId specified");
		throw CImageServer.oExcep;
	}
	if(volumeBlockSize==null)
	{
		CPISGeneral.ErrorLog(3,-6001,"GetDocListForRepForVolumeBlock","Invalid Output Parameter for Volume Block Size:NULL specified");
		throw CImageServer.oExcep;
	}
	if(volumeName==null)
	{
		CPISGeneral.ErrorLog(3,-6001,"GetDocListForRepForVolumeBlock","Invalid Output Parameter for Volume Name:NULL specified");
		throw CImageServer.oExcep;
	}
	if(replicateType==null)
	{
		CPISGeneral.ErrorLog(3,-6001,"GetDocListForRepForVolumeBlock","Invalid Output Parameter for Volume Replicate Type:NULL specified");

		throw CImageServer.oExcep;
	}
	if(newVolumeBlockId==null)
	{
		CPISGeneral.ErrorLog(3, -6001, "GetDocListForRepForVolumeBlock","Invalid Output Parameter for New Volume Block Id:NULL specified");
		throw CImageServer.oExcep;
	}
	if(docsReplicated==null)
	{
		CPISGeneral.ErrorLog(3,-6001,"GetDocListForRepForVolumeBlock","Invalid Output Parameter for No of Documents Replicated:NULL specified");
		throw CImageServer.oExcep;
	}
	if(docsToReplicate==null)
	{
		CPISGeneral.ErrorLog(3,-6001,"GetDocListForRepForVolumeBlock","Invalid Output Parameter for No of Documents to Replicate:NULL specified");
		throw CImageServer.oExcep;
	}
	if(replicatePath==null)
	{
		CPISGeneral.ErrorLog(3,-6001,"GetDocListForRepForVolumeBlock","Invalid Output Parameter for Volume Block Replicate Path:NULL specified");
		throw CImageServer.oExcep;
	}
	if(replicaSiteAddress==null)
	{
		CPISGeneral.ErrorLog(3,-6001,"GetDocListForRepForVolumeBlock","Invalid Output Parameter for Replica Site Address:NULL specified");
		throw CImageServer.oExcep;
	}
	if(replicaSitePortId==null)
	{
		CPISGeneral.ErrorLog(3,-6001,"GetDocListForRepForVolumeBlock","Invalid Output Parameter for Replica Site Port Id:NULL specified");
		throw CImageServer.oExcep;
	}
	if(volumeHomeSiteId==null)
	{
		CPISGeneral.ErrorLog(3,-6001,"GetDocListForRepForVolumeBlock","Invalid Output Parameter for Volume Home Site Id:NULL specified");
		throw CImageServer.oExcep;
	}
	// The caller supplies status and reads it back afterwards, so it must exist too.
	if(status==null)
	{
		CPISGeneral.ErrorLog(3,-6001,"GetDocListForRepForVolumeBlock","Invalid Output Parameter for Status:NULL specified");

		throw CImageServer.oExcep;
	}
	if(documentList==null)
	{
		CPISGeneral.ErrorLog(3,-6001,"GetDocListForRepForVolumeBlock","Invalid Output Parameter for Document List:NULL specified");
		throw CImageServer.oExcep;
	}
	if(createBlockFlag==null)
	{
		CPISGeneral.ErrorLog(3,-6001,"GetDocListForRepForVolumeBlock","Invalid Output Parameter for Create Volume Block Flag:NULL specified");
		throw CImageServer.oExcep;
	}
	//Check the connection
	if(!CImageServer.JtsIsrvr.getConnectionStatus())
	{
		CPISGeneral.ErrorLog(3,-6003,"GetDocListForRepForVolumeBlock","No connection with Transaction Server");
		throw CImageServer.oExcep;
	}
	//Validate the ClientSite
	if(CImageServer.oClientSite.getClientSite()<=0)
	{
		CPISGeneral.ErrorLog(3,-6013,"GetDocListForRepForVolumeBlock","Invalid Client Site");
		throw CImageServer.oExcep;
	}
	
	//Validate the SMS
	if(!CPISGeneral.ValidateSMS())
		throw CImageServer.oExcep;
	
	// These two outputs are required by the server call but dropped on return.
	JPDBInteger resultBlockId = new JPDBInteger();
	JPDBShort resultFlag = new JPDBShort();
	String lastFunctionCalled = "4.0";
	try
	{
		CImageServer.JtsIsrvr.NGOISReplicateVolBlock(cabinetName,volumeId, volumeBlockId, replicaSite, targetBlockId, (short)1, volumeName,volumeBlockSize, replicateType, newVolumeBlockId, docsReplicated, docsToReplicate, replicatePath, replicaSiteAddress, replicaSitePortId, volumeHomeSiteId, status, documentList, resultBlockId, resultFlag, createBlockFlag);
		if(status.value!=0)
		{
			CPISGeneral.ErrorLog(2,status.value,"GetDocListForRepForVolumeBlock/NGOISReplicateVolBlock",status.errorMsg);
			throw CImageServer.oExcep;
		}
	}
	catch(JtsException e)
	{
		CPISGeneral.ErrorLog(5,e.getErrorCode(),"GetDocListForRepForVolumeBlock/NGOISReplicateVolBlock",e.errorMsg);
		throw CImageServer.oExcep;
	}
	
	// Only docsToReplicate is checked against the list size. docsReplicated is returned as the
	// server set it.
	if(docsToReplicate.value!=documentList.size())
	{
		CPISGeneral.ErrorLog(5,-6002,"GetDocListForRepForVolumeBlock","Invalid Vector returned by Transactioon Server");
		throw CImageServer.oExcep;
	}
	
}

/**
 * Works on its own handle instead of the shared CImageServer connection. Failures throw a new
 * JPISException carrying the server's code and message, not the shared one.
 */
public static void GetVolumeBlocksListForReplication_MT(JtsConnection jtsSocketHandle,
			String serverName,short portId,String cabinetName, short volumeId,short replicaSite,JPDBInteger noOfBlocks,Vector blockList) throws JPISException
{
	
	JPDBInteger status=new JPDBInteger();
	
	String errMsg = null;
	// Stays true only when this method opened the connection itself. A handle passed in by the
	// caller is never closed here, so the caller keeps ownership of it.
	boolean bConnected=false;
	JtsImgSrvr imgServerHandle = null;
	String clientEncoding = CImageServer.ISEncoding;
	
	// Stays null throughout; it is only passed to the logger.
	String sessionID = null;
	
	//Validate the parameters
	if(jtsSocketHandle==null && serverName == null)
	{
		CPISGeneral.ErrorLog_MT(3,-6001,"GetVolumeBlocksListForReplication_MT","Invalid Socket Handle or Connection parameters to connect to Transaction Server.",bConnected,sessionID);
		errMsg = "Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
		throw new JPISException(-6001,errMsg);
	}
	// A short never exceeds 32767, so only the negative test can fire.
	if(portId < 0 || portId > 65535)
	{
		CPISGeneral.ErrorLog_MT(3,-6001,"GetVolumeBlocksListForReplication_MT","Invalid PortId specified for Transaction Server.",bConnected,sessionID);
		errMsg = "Invalid PortId : " + portId + " specified for Transaction Server.";
		throw new JPISException(-6001,errMsg);		
	}
	if(cabinetName==null)
	{
		CPISGeneral.ErrorLog_MT(3,-6001,"GetVolumeBlocksListForReplication_MT","Invalid cabinet name specified.",bConnected,sessionID);
		errMsg = "Invalid Cabinet Name : "+cabinetName+" specified.";
		throw new JPISException(-6001,errMsg);
	}
	if(volumeId<=0)
	{
		CPISGeneral.ErrorLog_MT(3,-6001,"GetVolumeBlocksListForReplication_MT","Invalid VolumeId specified.",bConnected,sessionID);
		errMsg = "Invalid VolumeId : " +volumeId+ " specified.";
		throw new JPISException(-6001,errMsg);
	}
	if(replicaSite<=0)
	{
		CPISGeneral.ErrorLog_MT(3,-6001,"GetVolumeBlocksListForReplication_MT","Invalid ReplicaSite specified.",bConnected,sessionID);
		errMsg = "Invalid ReplicaSite : " + replicaSite + " specified.";
		throw new JPISException(-6001,errMsg);
	}
	if(noOfBlocks==null)
	{
		CPISGeneral.ErrorLog_MT(3,-6001,"GetVolumeBlocksListForReplication_MT","Invalid Output Parameter for No of Volume Blocks:NULL specified",bConnected,sessionID);
		errMsg = "Invalid Output Parameter for No of Volume Blocks:NULL specified";
		throw new JPISException(-6001,errMsg);
	}
	if(blockList==null)
	{
		CPISGeneral.ErrorLog_MT(3,-6001,"GetVolumeBlocksListForReplication_MT","Invalid Output Parameter for Volume Block List:NULL specified",bConnected,sessionID);
		errMsg = "Invalid Output Parameter for Volume Block List:NULL specified.";
		throw new JPISException(-6001,errMsg);
	}
	
	// In JNDI mode a supplied socket handle is ignored and a new connection is always opened, so
	// bConnected is set and the connection is closed before returning.
	if(CImageServer.IsJNDI) 
	{
		try
		{
			//Allocate and create connection with JNDI server.
			imgServerHandle = new JtsImgSrvr(clientEncoding);
			imgServerHandle.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory,CImageServer.ISLookupBean);
			bConnected = true;
		}
		catch(JtsException e)
		{
			sessionID = null;
			int errCode = e.getErrorCode();
			errMsg = e.errorMsg;
			CPISGeneral.ErrorLog_MT(5,errCode,"GetVolumeBlocksListForReplication_MT",errMsg,bConnected,sessionID);
			throw new JPISException(errCode,errMsg);
		}
	}
	else
	{
		//if jtsSocketHandle is NULL then create connection to transaction server.
		if(jtsSocketHandle  == null)
		{
			
			try
			{
				imgServerHandle = new JtsImgSrvr(clientEncoding);
				//connect to transaction server.
				imgServerHandle.NGOConnectToServer(serverName,portId,0);
				bConnected = true; //connected now.
			}
			catch(JtsException e)
			{
				sessionID = null;
				int errCode = e.getErrorCode();
				errMsg = e.errorMsg;
				CPISGeneral.ErrorLog_MT(5,errCode,"GetVolumeBlocksListForReplication_MT",errMsg,bConnected,sessionID);
				throw new JPISException(errCode,errMsg);
			}
		}
		else
		{
			// The caller's socket is wrapped without connecting, so bConnected stays false.
			imgServerHandle = new JtsImgSrvr(jtsSocketHandle,clientEncoding);
		}
	}
	
	
	//Get volume attributes
	JPDBString volumeName=new JPDBString();
	JPDBString replicatePath=new JPDBString();
	
	JPDBString replicaSiteAddress=new JPDBString();
	JPDBShort volumeBlockSize=new JPDBShort();
	JPDBChar replicateType=new JPDBChar();
	JPDBShort homeSiteId=new JPDBShort();
	
	//Extract the volume attributes
	try
	{
		imgServerHandle.NGOISGetVolumeAttributes(cabinetName, volumeId, homeSiteId, volumeName, replicaSiteAddress, volumeBlockSize, replicateType, replicatePath, status);
		if(status.value!=0)
		{
			// The connection is closed before logging, and the logger is told it is not connected.
			if(bConnected)
				imgServerHandle.NGOCloseConnection();
			CPISGeneral.ErrorLog_MT(2,status.value,"GetVolumeBlocksListForReplication_MT /NGOISGetVolumeAttributes",status.errorMsg,false,sessionID);
			errMsg = status.errorMsg;
			throw new JPISException(status.value,errMsg);
		}
	}
	catch(JtsException e)
	{
		if(bConnected)//close connection with the transaction server.
			imgServerHandle.NGOCloseConnection();
		int errCode = e.getErrorCode();
		CPISGeneral.ErrorLog_MT(5,errCode,"GetVolumeBlocksListForReplication_MT"+"/NGOISGetVolumeAttributes",e.errorMsg,false,sessionID);
		errMsg = e.errorMsg;
		throw new JPISException(errCode,errMsg);
	}
	
		
	try
	{
		// homeSiteId.value is only valid after the attribute call above has succeeded.
		imgServerHandle.NGOISGetVolBlockListForReplication(cabinetName,volumeId,homeSiteId.value,replicaSite,noOfBlocks,status,blockList);
		if(status.value!=0)
		{
			if(bConnected)//close connection with the transaction server.
				imgServerHandle.NGOCloseConnection();
			CPISGeneral.ErrorLog_MT(2,status.value,"GetVolumeBlocksListForReplication_MT /NGOISGetVolBlockListForReplication",status.errorMsg,false,sessionID);
			errMsg = "GetVolumeBlocksListForReplication_MT /NGOISGetVolBlockListForReplication : "+status.errorMsg;
			throw new JPISException(status.value,status.errorMsg);
		}
	}
	catch(JtsException e)
	{
		if(bConnected)//close connection with the transaction server.
			imgServerHandle.NGOCloseConnection();
		int errCode = e.getErrorCode();
		CPISGeneral.ErrorLog_MT(5,errCode,"GetVolumeBlocksListForReplication_MT"+"/NGOISGetVolBlockListForReplication",e.errorMsg,false,sessionID);
		errMsg = e.errorMsg;
		throw new JPISException(errCode,errMsg);
	}
			
	// The count must equal the vector size, for example 5 and 5. Any mismatch closes an owned
	// connection and throws -6002.
	if(noOfBlocks.value!=blockList.size())
	{
		if(bConnected)//close connection with the transaction server.
			imgServerHandle.NGOCloseConnection();
		CPISGeneral.ErrorLog_MT(2,-6002,"GetVolumeBlocksListForReplication_MT","Invalid Vector returned by Transaction Server",false,sessionID);
		throw new JPISException(-6002,"Invalid Vector returned by Transaction Server");
	}
	
	// On success an owned connection is closed here. A caller's socket stays open.
	if(bConnected)//close connection with the transaction server.
		imgServerHandle.NGOCloseConnection();
	
}


}
