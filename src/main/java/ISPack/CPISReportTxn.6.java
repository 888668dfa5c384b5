package ISPack;

import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;

import Jdts.Client.JtsConnection;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;

/**
 * Static wrappers for report and maintenance calls to the Transaction Server. Every method follows
 * the same order: validate arguments, get a connection, make the server call, then close the
 * connection only if this method opened it. Argument errors are logged at level 3 with code -6001.
 * Exceptions from the connection layer are logged at level 5, and status failures reported by the
 * server at level 2.
 */
public class CPISReportTxn implements JPISErrors,JPISConstants
{
	/**
	 * Fills vVolBlocksList and vpNoOfBlocks with the blocks of one volume, starting at
	 * vStartIndex. vStartIndex is passed to the server without any check.
	 */
	public static void GetVolumeBlocksList_MT(JtsConnection vptsHandle,
										String vpJnipsvrHost,
										short vJnipsvrPort,
										String VpCabName,
										short vVolumeId,
										short vStartIndex,
										JPDBInteger vpNoOfBlocks,
										java.util.Vector vVolBlocksList)	/* Out Param */
		throws JPISException
	{
		JPDBInteger vStatusObj=new JPDBInteger();
		int vOpen_New_Connection=0;
		JtsConnection vtsHandle=null;
		String vEncoding=CImageServer.ISEncoding;

		// A caller handle or a host is required, and only one of them. This check also runs in
		// JNDI mode, where neither one is used to connect.
		if (vptsHandle == null && vpJnipsvrHost == null)
		{
			CPISGeneral.ErrorLog_MT(3, -6001, 
								"GetVolumeBlocksList_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
								false, null);
			throw new JPISException(-6001,
										"GetVolumeBlocksList_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.");
		}
		// A short never exceeds 32767, so in practice this rejects only negative ports.
		if (vJnipsvrPort<0 || vJnipsvrPort>65535)
		{
			CPISGeneral.ErrorLog_MT(3, -6001, 
								"GetVolumeBlocksList_MT", "Invalid PortId specified for Transaction Server.",
								false, null);
			throw new JPISException(-6001,
										"GetVolumeBlocksList_MT : Invalid PortId : "+
										vJnipsvrPort+" specified for Transaction Server.");
		}
		if (VpCabName==null)
		{
			CPISGeneral.ErrorLog_MT(3, -6001, 
									"GetVolumeBlocksList_MT", "Invalid cabinetName specified",
										false, null);
			throw new JPISException(-6001,
										"GetVolumeBlocksList_MT : Invalid cabinetName (null) specified.");
		}
		if (vVolumeId<=0)
		{
			CPISGeneral.ErrorLog_MT(3, -6001, 
									"GetVolumeBlocksList_MT", "Invalid VolumeId specified",
										false, null);
			throw new JPISException(-6001,
										"GetVolumeBlocksList_MT : Invalid VolumeId :"+
										vVolumeId+" specified.");
		}
		// Both outputs are filled in place, so they must be non-null holders supplied by the
		// caller.
		if (vpNoOfBlocks==null)
		{
			CPISGeneral.ErrorLog_MT(3, -6001, 
									"GetVolumeBlocksList_MT", "Invalid Output Parameter For NoOfBlocks:NULL specified.",
										false, null);
			throw new JPISException(-6001,
										"GetVolumeBlocksList_MT : Invalid NoOfBlocks : "+
										vpNoOfBlocks+" specified.");
		}
		if (vVolBlocksList==null)
		{
			CPISGeneral.ErrorLog_MT(3, -6001, 
									"GetVolumeBlocksList_MT", "Invalid Output Parameter For vVolBlocksList:NULL specified.",
										false, null);
			throw new JPISException(-6001,
										"GetVolumeBlocksList_MT : Invalid vVolBlocksList : "+
										vVolBlocksList+" specified.");
		}
		
		// Connect through JNDI, open a new socket connection, or reuse the caller's connection
		if(CImageServer.IsJNDI){
			try
			{
				vtsHandle = new JtsImgSrvr(vEncoding);
				((JtsImgSrvr)vtsHandle).NGOConnectToServer(CImageServer.ISProviderURL,
															CImageServer.ISJndiContextFactory,
															CImageServer.ISLookupBean);
				// The flag is set only after the connect succeeds. A failed connect therefore
				// throws with nothing to close.
				vOpen_New_Connection=1;
			}
			catch(JtsException vje)
			{
				JPISException vnje=null;
				int vErrorNo=vje.getErrorCode();

				CPISGeneral.ErrorLog_MT(5, vErrorNo,
										"GetVolumeBlocksList_MT/NGOConnectToServer", vje.errorMsg,
										false, null);
				throw new JPISException(vErrorNo,
										"GetVolumeBlocksList_MT/NGOConnectToServer : "+vje.errorMsg);
			}
		}
		else if(vptsHandle==null)
		{
			try
			{
				vtsHandle = new JtsImgSrvr(vEncoding);
				((JtsImgSrvr)vtsHandle).NGOConnectToServer(vpJnipsvrHost,
															vJnipsvrPort,
															0);
				vOpen_New_Connection=1;
			}
			catch(JtsException vje)
			{
				JPISException vnje=null;
				int vErrorNo=vje.getErrorCode();

				CPISGeneral.ErrorLog_MT(5, vErrorNo,
										"GetVolumeBlocksList_MT/NGOConnectToServer", vje.errorMsg,
										false, null);
				throw new JPISException(vErrorNo,
										"GetVolumeBlocksList_MT/NGOConnectToServer : "+vje.errorMsg);
			}
		}
		else
		{
			// This wraps the caller's connection and leaves the flag at 0, so this method never
			// closes it. The connection's lifetime belongs to the caller.
			vtsHandle = new JtsImgSrvr(vptsHandle, vEncoding);
		}
		
		try
		{
			((JtsImgSrvr)vtsHandle).NGOISGetVolBlocksList(VpCabName,
														vVolumeId,
														vStartIndex,
														vpNoOfBlocks,
														vStatusObj,
														vVolBlocksList);

			// A nonzero status is a failure reported by the server. Its code and message are
			// passed on unchanged in the JPISException.
			if (vStatusObj.value!=0)
			{
				CPISGeneral.ErrorLog_MT(2, vStatusObj.value, "GetVolumeBlocksList_MT",
											vStatusObj.errorMsg, false, null);
				String methodName="GetVolumeBlocksList_MT/NGOISGetVolBlocksList";

				if (vOpen_New_Connection!=0)
					((JtsImgSrvr)vtsHandle).NGOCloseConnection();
				throw new JPISException(vStatusObj.value, methodName+" : "+vStatusObj.errorMsg);
			}
		}
		catch(JtsException vje)
		{
			int		vErrorNo=vje.getErrorCode();

			CPISGeneral.ErrorLog_MT(5,vErrorNo, "GetVolumeBlocksList_MT", 
										vje.errorMsg,false, null);
			String methodName="GetVolumeBlocksList_MT/NGOISGetVolBlocksList";

			if (vOpen_New_Connection!=0)
				((JtsImgSrvr)vtsHandle).NGOCloseConnection();
			throw new JPISException(vErrorNo, methodName+" : "+vje.errorMsg);
		}
		// The count reported by the server must equal the number of vector entries, or the call
		// fails with -6002. The output parameters have already been written by this point.
		if (vpNoOfBlocks.value!=vVolBlocksList.size())
		{
			CPISGeneral.ErrorLog_MT(5,-6002, "GetVolumeBlocksList_MT", 
										"Invalid Vector returned by Transaction Server",false, null);
			String errString = "GetVolumeBlocksList_MT : Invalid Vector returned by Transaction Server";
			
			if (vOpen_New_Connection!=0)
				((JtsImgSrvr)vtsHandle).NGOCloseConnection();
			throw new JPISException(-6002, errString);
		}
		
		// Normal path: release the connection only if this method opened it.
		if (vOpen_New_Connection!=0)
			((JtsImgSrvr)vtsHandle).NGOCloseConnection();

		return;
	}// GetVolumeBlocksList_MT(JtsConnection vptsHandle,.... )ends

	/**
	 * Sorted and paged variant of GetVolumeBlocksList_MT.
	 */
	public static void GetVolumeBlocksList_MT(JtsConnection vptsHandle,
			String vpJnipsvrHost,
			short vJnipsvrPort,
			String VpCabName,
			short vVolumeId,
			short vStartIndex,
			String sortField,
			String sortOrder,
			int pageStart,
			int pageSize,
			JPDBInteger vpNoOfBlocks,
			JPDBInteger noOfRecordsFetched,
			JPDBInteger totalNoOfRecords,
			java.util.Vector vVolBlocksList,
			int vFlags)	/* Out Param: vVolBlocksList */
			throws JPISException
	{
		// Same flow as the unpaged overload. sortField, sortOrder, pageStart, pageSize and vFlags
		// are passed to the server without any check.
		JPDBInteger vStatusObj=new JPDBInteger();
		int vOpen_New_Connection=0;
		JtsConnection vtsHandle=null;
		String vEncoding=CImageServer.ISEncoding;

		if (vptsHandle == null && vpJnipsvrHost == null)
		{
			CPISGeneral.ErrorLog_MT(3, -6001, 
					"GetVolumeBlocksList_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
					false, null);
			throw new JPISException(-6001,
					"GetVolumeBlocksList_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.");
		}
		if (vJnipsvrPort<0 || vJnipsvrPort>65535)
		{
			CPISGeneral.ErrorLog_MT(3, -6001, 
					"GetVolumeBlocksList_MT", "Invalid PortId specified for Transaction Server.",
					false, null);
			throw new JPISException(-6001,
					"GetVolumeBlocksList_MT : Invalid PortId : "+
					vJnipsvrPort+" specified for Transaction Server.");
		}
		if (VpCabName==null)
		{
			CPISGeneral.ErrorLog_MT(3, -6001, 
					"GetVolumeBlocksList_MT", "Invalid cabinetName specified",
					false, null);
			throw new JPISException(-6001,
					"GetVolumeBlocksList_MT : Invalid cabinetName (null) specified.");
		}
		if (vVolumeId<=0)
		{
			CPISGeneral.ErrorLog_MT(3, -6001, 
					"GetVolumeBlocksList_MT", "Invalid VolumeId specified",
					false, null);
			throw new JPISException(-6001,
					"GetVolumeBlocksList_MT : Invalid VolumeId :"+
					vVolumeId+" specified.");
		}
		if (vpNoOfBlocks==null)
		{
			CPISGeneral.ErrorLog_MT(3, -6001, 
					"GetVolumeBlocksList_MT", "Invalid Output Parameter For NoOfBlocks:NULL specified.",
					false, null);
			throw new JPISException(-6001,
					"GetVolumeBlocksList_MT : Invalid NoOfBlocks : "+
					vpNoOfBlocks+" specified.");
		}
		// noOfRecordsFetched and totalNoOfRecords are extra outputs filled by the paged call, so
		// they must also be non-null.
		if (noOfRecordsFetched==null)
		{
			CPISGeneral.ErrorLog_MT(3, -6001, 
					"GetVolumeBlocksList_MT", "Invalid Output Parameter For NoOfRecordsFetched:NULL specified.",
					false, null);
			throw new JPISException(-6001,
					"GetVolumeBlocksList_MT : Invalid NoOfRecordsFetched : "+
					noOfRecordsFetched+" specified.");
		}		
		if (totalNoOfRecords==null)
		{
			CPISGeneral.ErrorLog_MT(3, -6001, 
					"GetVolumeBlocksList_MT", "Invalid Output Parameter For TotalNoOfRecords:NULL specified.",
					false, null);
			throw new JPISException(-6001,
					"GetVolumeBlocksList_MT : Invalid TotalNoOfRecords : "+
					totalNoOfRecords+" specified.");
		}
		if (vVolBlocksList==null)
		{
			CPISGeneral.ErrorLog_MT(3, -6001, 
					"GetVolumeBlocksList_MT", "Invalid Output Parameter For vVolBlocksList:NULL specified.",
					false, null);
			throw new JPISException(-6001,
					"GetVolumeBlocksList_MT : Invalid vVolBlocksList : "+
					vVolBlocksList+" specified.");
		}

		// Connect through JNDI, open a new socket connection, or reuse the caller's connection
		if(CImageServer.IsJNDI){
			try
			{
				vtsHandle = new JtsImgSrvr(vEncoding);
				((JtsImgSrvr)vtsHandle).NGOConnectToServer(CImageServer.ISProviderURL,
						CImageServer.ISJndiContextFactory,
						CImageServer.ISLookupBean);
				vOpen_New_Connection=1;
			}
			catch(JtsException vje)
			{
				JPISException vnje=null;
				int vErrorNo=vje.getErrorCode();

				CPISGeneral.ErrorLog_MT(5, vErrorNo,
						"GetVolumeBlocksList_MT/NGOConnectToServer", vje.errorMsg,
						false, null);
				throw new JPISException(vErrorNo,
						"GetVolumeBlocksList_MT/NGOConnectToServer : "+vje.errorMsg);
			}
		}
		else if(vptsHandle==null)
		{
			try
			{
				vtsHandle = new JtsImgSrvr(vEncoding);
				((JtsImgSrvr)vtsHandle).NGOConnectToServer(vpJnipsvrHost,
						vJnipsvrPort,
						0);
				vOpen_New_Connection=1;
			}
			catch(JtsException vje)
			{
				JPISException vnje=null;
				int vErrorNo=vje.getErrorCode();

				CPISGeneral.ErrorLog_MT(5, vErrorNo,
						"GetVolumeBlocksList_MT/NGOConnectToServer", vje.errorMsg,
						false, null);
				throw new JPISException(vErrorNo,
						"GetVolumeBlocksList_MT/NGOConnectToServer : "+vje.errorMsg);
			}
		}
		else
		{
			vtsHandle = new JtsImgSrvr(vptsHandle, vEncoding);
		}

		try
		{
			((JtsImgSrvr)vtsHandle).NGOISGetVolBlocksList(VpCabName,
					vVolumeId,
					vStartIndex,
					sortField,
					sortOrder,
					pageStart,
					pageSize,
					vpNoOfBlocks,
					vStatusObj,
					noOfRecordsFetched,
					totalNoOfRecords,
					vVolBlocksList,
					vFlags);

			if (vStatusObj.value!=0)
			{
				CPISGeneral.ErrorLog_MT(2, vStatusObj.value, "GetVolumeBlocksList_MT",
						vStatusObj.errorMsg, false, null);
				String methodName="GetVolumeBlocksList_MT/NGOISGetVolBlocksList";

				if (vOpen_New_Connection!=0)
					((JtsImgSrvr)vtsHandle).NGOCloseConnection();
				throw new JPISException(vStatusObj.value, methodName+" : "+vStatusObj.errorMsg);
			}
		}
		catch(JtsException vje)
		{
			int		vErrorNo=vje.getErrorCode();

			CPISGeneral.ErrorLog_MT(5,vErrorNo, "GetVolumeBlocksList_MT", 
					vje.errorMsg,false, null);
			String methodName="GetVolumeBlocksList_MT/NGOISGetVolBlocksList";

			if (vOpen_New_Connection!=0)
				((JtsImgSrvr)vtsHandle).NGOCloseConnection();
			throw new JPISException(vErrorNo, methodName+" : "+vje.errorMsg);
		}
		// Consistency is still checked against vpNoOfBlocks, not against noOfRecordsFetched.
		if (vpNoOfBlocks.value!=vVolBlocksList.size())
		{
			CPISGeneral.ErrorLog_MT(5,-6002, "GetVolumeBlocksList_MT", 
					"Invalid Vector returned by Transaction Server",false, null);
			String errString = "GetVolumeBlocksList_MT : Invalid Vector returned by Transaction Server";

			if (vOpen_New_Connection!=0)
				((JtsImgSrvr)vtsHandle).NGOCloseConnection();
			throw new JPISException(-6002, errString);
		}

		if (vOpen_New_Connection!=0)
			((JtsImgSrvr)vtsHandle).NGOCloseConnection();

		return;
	}// GetVolumeBlocksList_MT(JtsConnection vptsHandle,.... )ends




	/**
	 * Lists the volume labels for one site. The server resolves the site's label and type first,
	 * then CPISIOInterface builds vVolList and vpNoOfVol from them.
	 */
	public static void GetSMSLabels_MT(JtsConnection vptsHandle,
									String vpJnipsvrHost,
									short vJnipsvrPort,
									String vpCabName,
									short vSiteId,
									JPDBShort vpNoOfVol,
									java.util.Vector vVolList)		/* Out Param */
		throws JPISException
	{
		String	vMethodName;
		int vOpen_New_Connection=0;
		JtsConnection vtsHandle=null;
		String vEncoding=CImageServer.ISEncoding;
		JPISException vnje=null;

		if (vptsHandle == null && vpJnipsvrHost == null)
		{
			CPISGeneral.ErrorLog_MT(3, -6001, 
								"GetSMSLabels_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
								false, null);
			throw new JPISException(-6001,
										"GetSMSLabels_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.");
		}
		if (vJnipsvrPort<0 || vJnipsvrPort>65535)
		{
			CPISGeneral.ErrorLog_MT(3, -6001, 
								"GetSMSLabels_MT", "Invalid PortId specified for Transaction Server.",
								false, null);
			throw new JPISException(-6001,
										"GetSMSLabels_MT : Invalid PortId : "+
										vJnipsvrPort+" specified for Transaction Server.");
		}
		if (vpCabName==null)
		{
			CPISGeneral.ErrorLog_MT(3, -6001, 
									"GetSMSLabels_MT", "Invalid cabinet Name specified",
										false, null);
			throw new JPISException(-6001,
										"GetSMSLabels_MT : Invalid cabinet Name (null) specified.");
		}
		// Site ids must be positive, for example 1 or more. Zero and negative values are rejected
		// before any connection is made.
		if (vSiteId<=0)
		{
			CPISGeneral.ErrorLog_MT(3, -6001, 
									"GetSMSLabels_MT", "Invalid SiteId specified",
										false, null);
			throw new JPISException(-6001,
										"GetSMSLabels_MT : Invalid SiteId :"+
										vSiteId+" specified.");
		}
		if (vpNoOfVol==null)
		{
			CPISGeneral.ErrorLog_MT(3, -6001, 
									"GetSMSLabels_MT", "Invalid Output Parameter For NoOfVol:NULL specified.",
										false, null);
			throw new JPISException(-6001,
										"GetSMSLabels_MT : Invalid NoOfVol : "+
										vpNoOfVol+" specified.");
		}
		if (vVolList==null)
		{
			CPISGeneral.ErrorLog_MT(3, -6001, 
									"GetSMSLabels_MT", "Invalid Output Parameter For VolList:NULL specified.",
										false, null);
			throw new JPISException(-6001,
										"GetSMSLabels_MT : Invalid VolList : "+
										vVolList+" specified.");
		}

		// Connect through JNDI, open a new socket connection, or reuse the caller's connection
		if(CImageServer.IsJNDI){
			try
			{
				vtsHandle = new JtsImgSrvr(vEncoding);
				((JtsImgSrvr)vtsHandle).NGOConnectToServer(CImageServer.ISProviderURL,
															CImageServer.ISJndiContextFactory,
															CImageServer.ISLookupBean);
				vOpen_New_Connection=1;
			}
			catch(JtsException vje)
			{
				int vErrorNo=vje.getErrorCode();

				CPISGeneral.ErrorLog_MT(5, vErrorNo,
										"GetSMSLabels_MT/NGOConnectToServer", vje.errorMsg,
										false, null);
				throw new JPISException(vErrorNo,
										"GetSMSLabels_MT/NGOConnectToServer : "+vje.errorMsg);
			}
		}
		else if(vptsHandle==null)
		{
			try
			{
				vtsHandle = new JtsImgSrvr(vEncoding);
				((JtsImgSrvr)vtsHandle).NGOConnectToServer(vpJnipsvrHost,
														vJnipsvrPort,
														0);
				vOpen_New_Connection=1;
			}
			catch(JtsException vje)
			{
				int vErrorNo=vje.getErrorCode();

				CPISGeneral.ErrorLog_MT(5, vErrorNo,
										"GetSMSLabels_MT/NGOConnectToServer", vje.errorMsg,
										false, null);
				throw new JPISException(vErrorNo,
										"GetSMSLabels_MT/NGOConnectToServer : "+vje.errorMsg);
			}
		}
		else
		{
			vtsHandle=new JtsImgSrvr(vptsHandle, vEncoding);
		}

		// These holders are outputs of NGOISCheckSite and become inputs to the second step.
		JPDBString vpSiteLabel=new JPDBString();
		JPDBShort  vpSiteType=new JPDBShort();
		JPDBInteger vpStatus=new JPDBInteger();

		try
		{
			((JtsImgSrvr)vtsHandle).NGOISCheckSite(vpCabName, 
												vSiteId,
												vpSiteLabel, 
												vpSiteType,
												vpStatus);
			if (vpStatus.value!=0)
			{
				CPISGeneral.ErrorLog_MT(2, vpStatus.value, "GetSMSLabels_MT",
											vpStatus.errorMsg, false, null);
				vMethodName="GetSMSLabels_MT/NGOISCheckSite";

				if (vOpen_New_Connection!=0)
					((JtsImgSrvr)vtsHandle).NGOCloseConnection();
				throw new JPISException(vpStatus.value, vMethodName+" : "+vpStatus.errorMsg);
			}
		}
		catch(JtsException vje)
		{
			int		vErrorNo;

			vErrorNo=vje.getErrorCode();
			CPISGeneral.ErrorLog_MT(5,vErrorNo, "GetSMSLabels_MT", 
										vje.errorMsg,false, null);
			vMethodName="GetSMSLabels_MT/NGOISCheckSite";

			if (vOpen_New_Connection!=0)
				((JtsImgSrvr)vtsHandle).NGOCloseConnection();
			throw new JPISException(vErrorNo, vMethodName+" : "+vje.errorMsg);
		}
		// This step takes only values already fetched from the server. The connection stays open
		// during it and is closed afterwards on both paths.
		try
		{
			CPISIOInterface.ISGetSMSLabels_MT(vSiteId, vpSiteLabel.value,
											vpSiteType.value, vpNoOfVol,
											vVolList);
		}
		catch (JPISException jpisEx)
		{
			// Close a connection opened here before rethrowing, so a failure in this step does not
			// leak it. The exception is rethrown unchanged.
			if (vOpen_New_Connection!=0)
				((JtsImgSrvr)vtsHandle).NGOCloseConnection();
				
			throw jpisEx;
		}
		
		if (vOpen_New_Connection!=0)
			((JtsImgSrvr)vtsHandle).NGOCloseConnection();

		return;
	}// GetSMSLabels_MT(JtsConnection vptsHandle,... )ends

	
	/**
	 * Deletes the documents in vpiDocList from the cabinet in one server call. There is no status
	 * holder, so a failure is seen only as a JtsException.
	 */
	public static void DeleteDocumentList_MT(JtsConnection vptsHandle,
											String vpJnipsvrHost,
											short vJnipsvrPort,											
											String vpCabName,
											int vNoOfDocuments,
											java.util.Vector vpiDocList)
		throws JPISException
	{
		int vOpen_New_Connection=0;
		JtsConnection vtsHandle=null;
		String vEncoding = CImageServer.ISEncoding;
		JPISException vnje=null;
	
		if (vptsHandle == null && vpJnipsvrHost == null)
		{          
			CPISGeneral.ErrorLog_MT(3, -6001, 
								"DeleteDocumentList_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
								false, null);		   
			throw new JPISException(-6001,
										"DeleteDocumentList_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.");
		}
		if (vJnipsvrPort<0 || vJnipsvrPort>65535)
		{          
			CPISGeneral.ErrorLog_MT(3, -6001, 
								"DeleteDocumentList_MT", "Invalid PortId specified for Transaction Server.",
								false, null);		   
			throw new JPISException(-6001,
										"DeleteDocumentList_MT : Invalid PortId : "+
										vJnipsvrPort+" specified for Transaction Server.");
		}
		if (vpiDocList==null)
		{          
			CPISGeneral.ErrorLog_MT(3, -6001, 
									"DeleteDocumentList_MT", "Invalid list specified",
										false, null);		   
			throw new JPISException(-6001,
										"DeleteDocumentList_MT : Invalid list (null) specified.");
		}
		// The declared count must match the list exactly. An empty list with a count of 0 passes,
		// and a connection is still opened and the server still called.
		if (vNoOfDocuments!=vpiDocList.size())
		{          
			CPISGeneral.ErrorLog_MT(3, -6001, 
									"DeleteDocumentList_MT", "NoOfDocuments and list size do not match",
										false, null);		   
			throw new JPISException(-6001,
										"DeleteDocumentList_MT : NoOfDocuments and list size do not match.");
		}

		// Connect through JNDI, open a new socket connection, or reuse the caller's connection
		if(CImageServer.IsJNDI){
			try
			{	
				vtsHandle = new JtsImgSrvr(vEncoding);
				((JtsImgSrvr)vtsHandle).NGOConnectToServer(CImageServer.ISProviderURL,
															CImageServer.ISJndiContextFactory,
															CImageServer.ISLookupBean);	
				vOpen_New_Connection=1;
			}
			catch(JtsException vje) 
			{
				int vErrorNo=vje.getErrorCode();

				CPISGeneral.ErrorLog_MT(5, vErrorNo,
										"DeleteDocumentList_MT/NGOConnectToServer", vje.errorMsg, 
										false, null);		   
				throw new JPISException(vErrorNo, 
										"DeleteDocumentList_MT/NGOConnectToServer : "+vje.errorMsg);
			}			
		}	
		else if(vptsHandle==null)
		{
	
			try
			{	
				vtsHandle = new JtsImgSrvr(vEncoding);
				((JtsImgSrvr)vtsHandle).NGOConnectToServer(vpJnipsvrHost,
														vJnipsvrPort,
														0);
				vOpen_New_Connection=1;
			}
			catch(JtsException vje) 
			{
				int vErrorNo=vje.getErrorCode();

				CPISGeneral.ErrorLog_MT(5, vErrorNo,
										"DeleteDocumentList_MT/NGOConnectToServer", vje.errorMsg, 
										false, null);		   
				throw new JPISException(vErrorNo, 
										"DeleteDocumentList_MT/NGOConnectToServer : "+vje.errorMsg);
			}			
		}
		else
		{		
			vtsHandle = new JtsImgSrvr(vptsHandle, vEncoding);	
		} 
		 	
		try 
		{
			((JtsImgSrvr)vtsHandle).NGOISDeleteDocumentList(vpCabName,
													vpiDocList);
		}
		catch(JtsException vje) 
		{
			int vErrorNo=vje.getErrorCode();

			CPISGeneral.ErrorLog_MT(5, vErrorNo, "DeleteDocumentList_MT" , vje.errorMsg, 
									false, null);			
			String errString = "DeleteDocumentList_MT/NGOISDeleteDocumentList : "+vje.errorMsg;
					
			// Close before throwing so that an opened connection is not left open after a failed
			// delete.
			if (vOpen_New_Connection!=0)
				((JtsImgSrvr)vtsHandle).NGOCloseConnection();
			throw new JPISException(vErrorNo, errString);			
		}//end catch
				
		if (vOpen_New_Connection != 0) 
			((JtsImgSrvr)vtsHandle).NGOCloseConnection();
		
		return;		
	}// DeleteDocumentList_MT(JtsConnection vptsHandle,... ) ends
}	// CPISReportTxn ends
