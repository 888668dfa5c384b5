package ISPack;

import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;

import Jdts.Client.JtsConnection;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBInteger;
import Jdts.excp.JtsException;
import java.util.Vector;

/**
 * Static wrappers over JtsImgSrvr calls. Each one validates its inputs, gets a connection (a JNDI
 * lookup, a new socket, or the caller's connection), makes one call, and logs every failure before
 * rethrowing it as JPISException.
 */
public class CPISReportTxn implements JPISErrors, JPISConstants
{
/*---------------------------------------------------------------------------------------------------------------------
//Description   : This API Gets the Version of the Image Server
//Input         : swtsoc(JtsConnection)-Socket Handle
//				  szIPAddr(String)-IP Address of the machine Image Server is running
//				  sUsPort(short)-Port Number of Image Server CFW is running
//				  szCabinetName(String)-Cabinet Name
//Output        : pdbiImageServerVersion(JPDBInteger)-Image Server Version
//Return Values : None
//Throws		: JPISException
 */
public static void GetImageServerVersion_MT(
									JtsConnection swtsoc,
									String szIPAddr,
									short sUsPort,
									String szCabinetName,
									JPDBInteger pdbiImageServerVersion
								)throws JPISException
{
	JtsImgSrvr 			tisTxnSvr				=null;
	JPDBInteger	pdbiErrorCode=new JPDBInteger();;
	boolean 			bCloseConnection		=false;
	String 				szMethodName			="GetImageServerVersion_MT";
	String				szEncoding				=CImageServer.ISEncoding;
	// Step 1: Check whether the connection handles are valid or not.
	if ( swtsoc == null && szIPAddr == null)
	{
		// This check fails only when both the socket and the IP are null, so either one is enough.
		// In JNDI mode neither is used, but one must still be non-null.
		CPISGeneral.ErrorLog_MT(3,-6001,szMethodName,"Invalid Socket Handle or Connection parameters to connect to Transaction Server.",false,null);
		throw new JPISException(-6001, "Invalid Socket Handle or Connection parameters to connect to Transaction Server.");
	}


	//Step 2: Validate connection parameters.
	if ( sUsPort < 0 || sUsPort > 65535 )
	{
		// Parameter errors are logged at level 3 with -6001 before the throw. Step 1 and step 3
		// use the same code.
		CPISGeneral.ErrorLog_MT(3,-6001,szMethodName,"Invalid PortId specified for Transaction Server.",false,null); 
		throw new JPISException(-6001,"Invalid PortId : "+sUsPort+" specified for Transaction Server.");
	}


	//Step 3: Check CabinetName
	if ( szCabinetName == null )
	{
		CPISGeneral.ErrorLog_MT(3,-6001,szMethodName,"Invalid cabinet name specified.",false,null); 
		throw new JPISException(-6001,"Invalid Cabinet Name : "+szCabinetName+" specified.");
	}

	// Step 4: Get the connection with Image Server

	//Get the connection only the Image Server connection is JNDI based.
	if(CImageServer.IsJNDI)
	{
		// In JNDI mode the socket, IP and port are ignored. The connection comes from the
		// CImageServer provider settings and is always closed by this method.
		try
		{
			tisTxnSvr				= new JtsImgSrvr(szEncoding);
			tisTxnSvr.NGOConnectToServer(CImageServer.ISProviderURL,CImageServer.ISJndiContextFactory,CImageServer.ISLookupBean);
			// Set only after the connect succeeds. A failed connect throws before this line, so
			// there is nothing to close.
			bCloseConnection		= true;
		}
		catch (JtsException ex)
		{
			int nErrorId			= ex.getErrorCode();
			CPISGeneral.ErrorLog_MT(5, nErrorId, "GetImageServerVersion_MT/NGOConnectToServer", ex.errorMsg, false, null);
			throw new JPISException(nErrorId, ex.errorMsg);
		}
	}
	else
	{
		// Without a socket handle, open a local connection to the Image Server
		if (swtsoc == null)
		{
			// Without a caller handle this method opens its own socket and owns it until every
			// exit path below closes it.
			try
			{
				tisTxnSvr				= new JtsImgSrvr(szEncoding);
				tisTxnSvr.NGOConnectToServer(szIPAddr, sUsPort, 0);
				bCloseConnection		= true;
			}
			catch (JtsException ex)
			{
				int nErrorId			= ex.getErrorCode();
				CPISGeneral.ErrorLog_MT(5, nErrorId, "GetImageServerVersion_MT/NGOConnectToServer", ex.errorMsg, false, null);
				throw new JPISException(nErrorId, ex.errorMsg);
			}
		} 
		else
		{
			// This wraps the caller's connection. bCloseConnection stays false, so no path in this
			// method closes it.
			tisTxnSvr			= new JtsImgSrvr(swtsoc, szEncoding);
		}
	}

	// Step 5: Call the Transaction Server API
	try
	{
		// The version is written into the caller's pdbiImageServerVersion. The error code is
		// written into the local pdbiErrorCode.
		tisTxnSvr.NGOISGetVersion(szCabinetName,pdbiImageServerVersion,pdbiErrorCode);

		// A nonzero code means the server refused the request even though no JtsException was
		// raised. The caller gets that code and message unchanged.
		if(pdbiErrorCode.value!=0)
		{
			// Only a connection this method opened is closed. The handle passed in by the caller
			// stays open, so the caller can reuse it.
			if(bCloseConnection==true)
			{
				//Close the local connection.
				tisTxnSvr.NGOCloseConnection();
			}
			CPISGeneral.ErrorLog_MT(2, pdbiErrorCode.value, "GetImageServerVersion_MT/NGOISGetVersion", pdbiErrorCode.errorMsg, false, null);
			throw new JPISException(pdbiErrorCode.value, pdbiErrorCode.errorMsg);
		}
	}
	catch (JtsException ex)
	{
		// The close must come before the rethrow. Otherwise a connection opened here would stay
		// open on every failed call.
		if(bCloseConnection==true)
		{
			//Close the local connection.
			tisTxnSvr.NGOCloseConnection();
		}
		int nErrorId		= ex.getErrorCode();
		String szLogMsg		= ex.errorMsg;
		CPISGeneral.ErrorLog_MT(5, nErrorId, "GetImageServerVersion_MT/NGOISGetVersion", szLogMsg, false, null);
		throw new JPISException(nErrorId, szLogMsg);
	}


	//Close the local connection.
	if(bCloseConnection==true)
		tisTxnSvr.NGOCloseConnection();
}

/*---------------------------------------------------------------------------------------------------------------------
//Description   : This API Gets the List of Blocks on the Volume for Compaction
//Input         : swtSoc(Jtsconnection)-Socket Handle
//				  szIPAddr (String)-IP Address of the machine Image Server is running
//				  sPortId (short)-Port Number of Image Server CFW is running
//				  szCabinetName (String)-Cabinet Name
//				  sVolumeId (short)-VolumeId
//				  sSortKey (short)-Sort Key
//				  szStartKey (String)-Start Key For Blocks
//				  szEndKey (String)-End Key for Blocks
//				  iPageNo (int)-Page No
//				  iPageSize (int)-Page Size
//Output        : pdbiNoOfBlocks (JPDBInteger)-Number Blocks
//				  pdbiRecordsFetched(JPDBInteger) - Total No. of Records fetched
//				  porTotalRecords (JPDBInteger) -Total No. of Records of this Volume matching 
//								the criteria
//				  vVolBlocksList (Vector)-Volume List
//Return Values : None
//Throws		: JPISException
*/

public static void GetVolumeBlocksListForCompaction_MT(
						JtsConnection	swtSoc,
						String			szIPAddr,
						short			sPortId,
						String			szCabinetName,
						short			sVolumeId,
						short			sSortKey,
						String			szStartKey,
						String			szEndKey,
						int				iPageNo,
						int				iPageSize,
						JPDBInteger	    pdbiNoOfBlocks,
						JPDBInteger 	pdbiRecordsFetched,
						JPDBInteger 	porTotalRecords,
						Vector 			vVolBlocksList
			)throws JPISException
{
	
	// Same flow as GetImageServerVersion_MT. It adds output-parameter checks and a check that the
	// result count matches the vector size.
	JtsImgSrvr			jaTxnSvr					=  null;
	boolean				bCloseConnection			=  false;
	String				szMethodName				= "GetVolumeBlocksListForCompaction_MT";	
	JPDBInteger	pdbiErrorCode= new JPDBInteger();;
	String				szEncoding					= CImageServer.ISEncoding;
		
	//Step 1: Check whether the Socket Handle or the Image Server IP is set,
	//then whether the Port Parameter is valid.
	if ( swtSoc == null && szIPAddr == null )
	{
		
		CPISGeneral.ErrorLog_MT(3,-6001,szMethodName,"Invalid Socket Handle or Connection parameters to connect to Transaction Server.",false,null);
		throw new JPISException(-6001,"GetVolumeBlocksListForCompaction_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.");
	}


	if(sPortId < 0 || sPortId > 65535)
	{
		CPISGeneral.ErrorLog_MT(3,-6001,szMethodName,"Invalid PortId specified for Transaction Server.",false,null); 
		throw new JPISException(-6001,"GetVolumeBlocksListForCompaction_MT : Invalid PortId : "+sPortId+" specified for Transaction Server.");
	}


	//Step 2: Check the Parameters
	// check the parameter values passed 
	if ( szCabinetName == null )
	{
		CPISGeneral.ErrorLog_MT(3,-6001,szMethodName,"Invalid cabinetName specified",false,null);
		throw new JPISException(-6001,"GetVolumeBlocksListForCompaction_MT : Invalid cabinetName (null) specified.");
	}

	// Volume ids must be positive, so zero and negative values are rejected. The sort key, start
	// and end keys, page number and page size are passed to the server without checks.
	if ( sVolumeId <= 0)
	{	
		CPISGeneral.ErrorLog_MT(3,-6001,szMethodName,"Invalid VolumeId specified",false,null);
		throw new JPISException(-6001,"GetVolumeBlocksListForCompaction_MT : Invalid VolumeId :"+sVolumeId+" specified.");
	}


	// All four outputs are filled in by the server call. A null one fails here with -6001 before
	// any connection is made.
	if ( pdbiNoOfBlocks == null )
	{
		CPISGeneral.ErrorLog_MT(3,-6001,szMethodName,"Invalid Output Parameter For NoOfBlocks:NULL specified.",false,null);
		throw new JPISException(-6001,"GetVolumeBlocksListForCompaction_MT : Invalid NoOfBlocks : "+pdbiNoOfBlocks+" specified.");
	}


	if ( pdbiRecordsFetched == null )
	{
		CPISGeneral.ErrorLog_MT(3,-6001,szMethodName,"Invalid Output Parameter For NoOfRecordsFetched:NULL specified.",false,null);
		throw new JPISException(-6001,"GetVolumeBlocksListForCompaction_MT : Invalid NoOfBlocks : "+pdbiRecordsFetched+" specified.");
	}


	if ( porTotalRecords == null )
	{
		CPISGeneral.ErrorLog_MT(3,-6001,szMethodName,"Invalid Output Parameter For TotalNoOfRecords:NULL specified.",false,null);
		throw new JPISException(-6001,"GetVolumeBlocksListForCompaction_MT : Invalid TotalNoOfRecords : "+porTotalRecords+" specified.");
	}


	if ( vVolBlocksList == null )
	{	
		CPISGeneral.ErrorLog_MT(3,-6001,szMethodName,"Invalid Output Parameter For vVolBlocksList:NULL specified.",false,null);
		throw new JPISException(-6001,"GetVolumeBlocksListForCompaction_MT : Invalid vVolBlocksList : "+vVolBlocksList+" specified.");
	}

	//Step 3: Instantiate Transaction Server. Get the connection with Image Server
	//Get the connection only the Image Server connection is JNDI based.
	if(CImageServer.IsJNDI)
	{
		try
		{
			jaTxnSvr				= new JtsImgSrvr(szEncoding);
			jaTxnSvr.NGOConnectToServer(CImageServer.ISProviderURL,CImageServer.ISJndiContextFactory,CImageServer.ISLookupBean);
			bCloseConnection		= true;
		}
		catch (JtsException	ex)
		{
			int nErrorId			= ex.getErrorCode();
			CPISGeneral.ErrorLog_MT(5, nErrorId, "GetVolumeBlocksListForCompaction_MT/NGOConnectToServer", ex.errorMsg, false, null);
			throw new JPISException(nErrorId,"GetVolumeBlocksListForCompaction_MT/NGOConnectToServer : "+ex.errorMsg);
		}
	}
	else
	{
		if ( swtSoc == null)
		{
			try
			{
				jaTxnSvr				= new JtsImgSrvr(szEncoding);
				jaTxnSvr.NGOConnectToServer(szIPAddr, sPortId, 0);
				bCloseConnection		= true;
			}
			catch (JtsException	ex)
			{
				int nErrorId			= ex.getErrorCode();
				CPISGeneral.ErrorLog_MT(5, nErrorId, "GetVolumeBlocksListForCompaction_MT/NGOConnectToServer", ex.errorMsg, false, null);
				throw new JPISException(nErrorId, "GetVolumeBlocksListForCompaction_MT/NGOConnectToServer : "+ex.errorMsg);
			}
		}
		else
		{
			jaTxnSvr			= new JtsImgSrvr(swtSoc, szEncoding);
		}
	}

	// Step 4: call the Transaction Server API	
	try
	{
		// The server fills pdbiNoOfBlocks, pdbiRecordsFetched, porTotalRecords and the blocks into
		// vVolBlocksList. It also fills pdbiErrorCode.
		jaTxnSvr.NGOISGetVolBlockListForCompaction(
						szCabinetName,
						sVolumeId,
						sSortKey,
						szStartKey,
						szEndKey,
						iPageNo,
						iPageSize,
						pdbiNoOfBlocks,
						pdbiErrorCode,
						pdbiRecordsFetched,
						porTotalRecords,
						vVolBlocksList
		);
		// The log call passes level 2 for a server-reported error code and level 5 for a
		// JtsException. Both paths prefix the message with the method and call name.
		if(pdbiErrorCode.value != 0)
        {
			CPISGeneral.ErrorLog_MT(2, pdbiErrorCode.value, "GetVolumeBlocksListForCompaction_MT", pdbiErrorCode.errorMsg, false, null);
            String szLogMsg			= "GetVolumeBlocksListForCompaction_MT/NGOISGetVolBlocksList : "+pdbiErrorCode.errorMsg;
			// The close comes before the throw, for the same reason as in
			// GetImageServerVersion_MT.
			if(bCloseConnection)
				jaTxnSvr.NGOCloseConnection();
			throw new JPISException(pdbiErrorCode.value, szLogMsg);
        }  
	}
	catch (JtsException	ex)
	{
		int nErrorId			= ex.getErrorCode();
		CPISGeneral.ErrorLog_MT(5, nErrorId, "GetVolumeBlocksListForCompaction_MT", ex.errorMsg, false, null);
		String szLogMsg			= "GetVolumeBlocksListForCompaction_MT/NGOISGetVolBlocksList : " + ex.errorMsg;
		if(bCloseConnection)
			jaTxnSvr.NGOCloseConnection();
		throw new JPISException(nErrorId, szLogMsg);
	}
	//Step 5: Check the validity of Result Vector
	if( pdbiNoOfBlocks.value != vVolBlocksList.size())
	{	
		CPISGeneral.ErrorLog_MT(5, -6002, "GetVolumeBlocksListForCompaction_MT", "Invalid Vector returned by Transaction Server", false, null);
		String szLogMsg			= "GetVolumeBlocksListForCompaction_MT : Invalid Vector returned by Transaction Server";
		// Even on this check's failure, a connection opened here is closed before the throw.
		if(bCloseConnection)
			jaTxnSvr.NGOCloseConnection();
		throw new JPISException(-6002, szLogMsg);
	}
	//Close the local connection.
	if(bCloseConnection)
		jaTxnSvr.NGOCloseConnection();
}

/*-----------------------------------------------------------------------------------
//Description   : Gets the List of Blocks on the Volume for Compaction, with a record
//				  limit (iRecordLimit) and a sort order (cSortOrder)
//Throws		: JPISException
*/
public static void GetVolumeBlocksListForCompaction_MT(
						JtsConnection	swtSoc,
						String			szIPAddr,
						short			sPortId,
						String			szCabinetName,
						short			sVolumeId,
						short			sSortKey,
						String			szStartKey,
						String			szEndKey,
						int				iPageNo,
						int				iPageSize,
						int				iRecordLimit,
						char			cSortOrder,
						JPDBInteger	    pdbiNoOfBlocks,
						JPDBInteger 	pdbiRecordsFetched,
						JPDBInteger 	porTotalRecords,
						Vector 			vVolBlocksList
			)throws JPISException
{
	
	// This overload is identical to the one above except that it also passes iRecordLimit and
	// cSortOrder to the server. Changes to the validation or connection steps must be made in
	// both.
	JtsImgSrvr			jaTxnSvr					=  null;
	boolean				bCloseConnection			=  false;
	String				szMethodName				= "GetVolumeBlocksListForCompaction_MT";	
	JPDBInteger	pdbiErrorCode= new JPDBInteger();;
	String				szEncoding					= CImageServer.ISEncoding;
		
	//Step 1: Check whether the Socket Handle or the Image Server IP is set,
	//then whether the Port Parameter is valid.
	if ( swtSoc == null && szIPAddr == null )
	{
		
		CPISGeneral.ErrorLog_MT(3,-6001,szMethodName,"Invalid Socket Handle or Connection parameters to connect to Transaction Server.",false,null);
		throw new JPISException(-6001,"GetVolumeBlocksListForCompaction_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.");
	}


	if(sPortId < 0 || sPortId > 65535)
	{
		CPISGeneral.ErrorLog_MT(3,-6001,szMethodName,"Invalid PortId specified for Transaction Server.",false,null); 
		throw new JPISException(-6001,"GetVolumeBlocksListForCompaction_MT : Invalid PortId : "+sPortId+" specified for Transaction Server.");
	}


	//Step 2: Check the Parameters
	// check the parameter values passed 
	if ( szCabinetName == null )
	{
		CPISGeneral.ErrorLog_MT(3,-6001,szMethodName,"Invalid cabinetName specified",false,null);
		throw new JPISException(-6001,"GetVolumeBlocksListForCompaction_MT : Invalid cabinetName (null) specified.");
	}

	// Same rule as the first overload: volume ids must be positive. iRecordLimit and cSortOrder
	// are not checked here and go to the server as given.
	if ( sVolumeId <= 0)
	{	
		CPISGeneral.ErrorLog_MT(3,-6001,szMethodName,"Invalid VolumeId specified",false,null);
		throw new JPISException(-6001,"GetVolumeBlocksListForCompaction_MT : Invalid VolumeId :"+sVolumeId+" specified.");
	}


	if ( pdbiNoOfBlocks == null )
	{
		CPISGeneral.ErrorLog_MT(3,-6001,szMethodName,"Invalid Output Parameter For NoOfBlocks:NULL specified.",false,null);
		throw new JPISException(-6001,"GetVolumeBlocksListForCompaction_MT : Invalid NoOfBlocks : "+pdbiNoOfBlocks+" specified.");
	}


	if ( pdbiRecordsFetched == null )
	{
		CPISGeneral.ErrorLog_MT(3,-6001,szMethodName,"Invalid Output Parameter For NoOfRecordsFetched:NULL specified.",false,null);
		throw new JPISException(-6001,"GetVolumeBlocksListForCompaction_MT : Invalid NoOfBlocks : "+pdbiRecordsFetched+" specified.");
	}


	if ( porTotalRecords == null )
	{
		CPISGeneral.ErrorLog_MT(3,-6001,szMethodName,"Invalid Output Parameter For TotalNoOfRecords:NULL specified.",false,null);
		throw new JPISException(-6001,"GetVolumeBlocksListForCompaction_MT : Invalid TotalNoOfRecords : "+porTotalRecords+" specified.");
	}


	if ( vVolBlocksList == null )
	{	
		CPISGeneral.ErrorLog_MT(3,-6001,szMethodName,"Invalid Output Parameter For vVolBlocksList:NULL specified.",false,null);
		throw new JPISException(-6001,"GetVolumeBlocksListForCompaction_MT : Invalid vVolBlocksList : "+vVolBlocksList+" specified.");
	}

	//Step 3: Instantiate Transaction Server. Get the connection with Image Server
	//Get the connection only the Image Server connection is JNDI based.
	if(CImageServer.IsJNDI)
	{
		try
		{
			jaTxnSvr				= new JtsImgSrvr(szEncoding);
			jaTxnSvr.NGOConnectToServer(CImageServer.ISProviderURL,CImageServer.ISJndiContextFactory,CImageServer.ISLookupBean);
			bCloseConnection		= true;
		}
		catch (JtsException	ex)
		{
			int nErrorId			= ex.getErrorCode();
			CPISGeneral.ErrorLog_MT(5, nErrorId, "GetVolumeBlocksListForCompaction_MT/NGOConnectToServer", ex.errorMsg, false, null);
			throw new JPISException(nErrorId,"GetVolumeBlocksListForCompaction_MT/NGOConnectToServer : "+ex.errorMsg);
		}
	}
	else
	{
		if ( swtSoc == null)
		{
			try
			{
				jaTxnSvr				= new JtsImgSrvr(szEncoding);
				jaTxnSvr.NGOConnectToServer(szIPAddr, sPortId, 0);
				bCloseConnection		= true;
			}
			catch (JtsException	ex)
			{
				int nErrorId			= ex.getErrorCode();
				CPISGeneral.ErrorLog_MT(5, nErrorId, "GetVolumeBlocksListForCompaction_MT/NGOConnectToServer", ex.errorMsg, false, null);
				throw new JPISException(nErrorId, "GetVolumeBlocksListForCompaction_MT/NGOConnectToServer : "+ex.errorMsg);
			}
		}
		else
		{
			jaTxnSvr			= new JtsImgSrvr(swtSoc, szEncoding);
		}
	}

	// Step 4: call the Transaction Server API	
	try
	{
		// iRecordLimit and cSortOrder follow iPageSize, the same position they have in this
		// method's own parameter list.
		jaTxnSvr.NGOISGetVolBlockListForCompaction(
						szCabinetName,
						sVolumeId,
						sSortKey,
						szStartKey,
						szEndKey,
						iPageNo,
						iPageSize,
						iRecordLimit,
						cSortOrder,
						pdbiNoOfBlocks,
						pdbiErrorCode,
						pdbiRecordsFetched,
						porTotalRecords,
						vVolBlocksList
		);
		if(pdbiErrorCode.value != 0)
        {
			CPISGeneral.ErrorLog_MT(2, pdbiErrorCode.value, "GetVolumeBlocksListForCompaction_MT", pdbiErrorCode.errorMsg, false, null);
            String szLogMsg			= "GetVolumeBlocksListForCompaction_MT/NGOISGetVolBlocksList : "+pdbiErrorCode.errorMsg;
			if(bCloseConnection)
				jaTxnSvr.NGOCloseConnection();
			throw new JPISException(pdbiErrorCode.value, szLogMsg);
        }  
	}
	catch (JtsException	ex)
	{
		int nErrorId			= ex.getErrorCode();
		CPISGeneral.ErrorLog_MT(5, nErrorId, "GetVolumeBlocksListForCompaction_MT", ex.errorMsg, false, null);
		String szLogMsg			= "GetVolumeBlocksListForCompaction_MT/NGOISGetVolBlocksList : " + ex.errorMsg;
		if(bCloseConnection)
			jaTxnSvr.NGOCloseConnection();
		throw new JPISException(nErrorId, szLogMsg);
	}
	//Step 5: Check the validity of Result Vector
	if( pdbiNoOfBlocks.value != vVolBlocksList.size())
	{	
		CPISGeneral.ErrorLog_MT(5, -6002, "GetVolumeBlocksListForCompaction_MT", "Invalid Vector returned by Transaction Server", false, null);
		String szLogMsg			= "GetVolumeBlocksListForCompaction_MT : Invalid Vector returned by Transaction Server";
		if(bCloseConnection)
			jaTxnSvr.NGOCloseConnection();
		throw new JPISException(-6002, szLogMsg);
	}
	//Close the local connection.
	if(bCloseConnection)
		jaTxnSvr.NGOCloseConnection();
}

}
