package ISPack;

import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;

import Jdts.Client.JtsConnection;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;

import NSMS.CSMSRqstr;
import NSMS.SMSVolumeInfo;

/*
 * Static helpers that fetch document images and site attributes from the
 * transaction server, either over an existing connection or a new one.
 */
public class CPISReportTxn implements JPISErrors, JPISConstants
{
					/**
					*	internal function for remote access of images
					*	This requires a socket connection to the TXN server from outside
					*	Connects to the transaction server to get the backup medium Information.
					*
					*
					* 	@param		connection		Jts Connection Used for Image Server.
					*	@param		host			TXN server Host Name
					*	@param		port			TXN server Host Port
					*	@param		cabinet			Name of the Cabinet
					*	@param		index			IsIndex & volume id of the document for which
					*				the medium info is to be obtained.
					*	@param		volBlockPath	Backup Medium for the document.
					*	@param		imgFilename		Name of the image file.
					*	@param		docSize			Size of the Document.
					*	@param		docOffset		starting offset of the document in File.
					*
					*	@exception	JPISException	Thrown if any error occurs.
					*
					*/
	public static void GetDocForRemoteAccess_MT(JtsConnection connection, String host, short port, String cabinet, JPISIsIndex index, JPDBString volBlockPath, JPDBString imgFilename, JPDBInteger docSize, JPDBInteger docOffset)
								throws JPISException
	{
		// flag is set only when this method opens its own connection. Every exit after that point
		// closes the connection only when flag is true, so a connection passed in by the caller is
		// never closed here.
		JtsImgSrvr			ngoConnection = null;
		boolean flag = false;
		JPDBInteger			recordStatus = null;
						
		
		String sEncoding=CImageServer.ISEncoding;
		
		// The caller must pass either an open connection or a host to connect to. The JNDI path
		// further down uses neither, but this check still runs.
		if((connection == null) && (host == null))  {
			CPISGeneral.ErrorLog_MT(3,-6001, "GetDocForRemoteAccess_MT","Invalid Socket Handle or Connection parameters to connect to Transaction Server.",false,null);
			throw(new JPISException(-6001,"GetDocForRemoteAccess_MT: Invalid Socket Handle or Connection parameters to connect to Transaction Server."));
		}
		// Because port is a short, it can only hold 0 to 32767 once negative values are rejected
		// here.
		if((port < 0) || (port >65535)) {
			CPISGeneral.ErrorLog_MT(3,-6001,"GetDocForRemoteAccess_MT","Invalid PortId specified for Transaction Server.",false,null);
			throw(new JPISException(-6001,"GetDocForRemoteAccess_MT: Invalid PortId : " + port + " specified for Transaction Server."));
		}
		if(cabinet == null) {
			CPISGeneral.ErrorLog_MT(3,-6001,"GetDocForRemoteAccess_MT","Invalid cabinet Name specified",false,null);
			throw(new JPISException(-6001,"GetDocForRemoteAccess_MT: Invalid cabinet Name (null) specified."));
		}

		// index supplies both the volume id and the document index for the lookup and the file
		// name, so it must be non-null.
		if(index == null) {
			CPISGeneral.ErrorLog_MT(3,-6001,"GetDocForRemoteAccess_MT","Invalid Parameter For IsIndex:NULL specified.",false,null);
			throw(new JPISException(-6001,"GetDocForRemoteAccess_MT: Invalid IsIndex : " + index + " specified."));
		}
		
		// volBlockPath, imgFilename, docSize and docOffset are output holders that get filled in
		// below, so each must be non-null.
		if(volBlockPath == null) {
			CPISGeneral.ErrorLog_MT(3,-6001,"GetDocForRemoteAccess_MT","Invalid Output Parameter For VolBlockPath:NULL specified.",false,null);
			throw(new JPISException(-6001,"GetDocForRemoteAccess_MT: Invalid VolBlockPath : " + volBlockPath + " specified."));
		}

		if(imgFilename == null) {
			CPISGeneral.ErrorLog_MT(3,-6001,"GetDocForRemoteAccess_MT","Invalid Output Parameter For ImgFilename:NULL specified.",false,null);
			throw(new JPISException(-6001,"GetDocForRemoteAccess_MT : Invalid ImgFilename : " + imgFilename + " specified."));
		}
		
		if(docSize == null) {
			CPISGeneral.ErrorLog_MT(3,-6001,"GetDocForRemoteAccess_MT","Invalid Output Parameter For DocSize:NULL specified.",false,null);
			throw(new JPISException(-6001,"GetDocForRemoteAccess_MT : Invalid DocSize : " + docSize + " specified."));
		}

		if(docOffset == null) {
			CPISGeneral.ErrorLog_MT(3,-6001,"GetDocForRemoteAccess_MT","Invalid Output Parameter For DocOffset:NULL specified.",false,null);
			throw(new JPISException(-6001,"GetDocForRemoteAccess_MT : Invalid DocOffset : " + docOffset + " specified."));
		}

		// When JNDI is configured, the connection, host and port arguments are ignored and a new
		// connection is always opened from the CImageServer settings.
		if(CImageServer.IsJNDI){
			
			try
			{
   			/*
   			* This section is for connect via JNDI to an EJB 
   			*/ 
   			ngoConnection = new JtsImgSrvr(sEncoding);
   			ngoConnection.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean);
   			flag = true;
   		}
   		catch(JtsException ex)
   		{
      		recordStatus = null;
      		int vNgoErrCode = ex.getErrorCode();
      		CPISGeneral.ErrorLog_MT(5,vNgoErrCode,"GetDocForRemoteAccess_MT/NGOConnectToServer", ex.errorMsg,false,null);
      		throw(new JPISException(vNgoErrCode,"GetDocForRemoteAccess_MT/NGOConnectToServer : " + ex.errorMsg));
   		}
		}
		else
		{
			if(connection == null)
			{
				try
				{
					int nCrypType = 0;
					ngoConnection = new JtsImgSrvr(sEncoding);
					ngoConnection.NGOConnectToServer(host, port, nCrypType);
					flag = true;
				}
				catch(JtsException ex)
				{
					recordStatus = null;
					int vNgoErrCode = ex.getErrorCode();
					CPISGeneral.ErrorLog_MT(5,vNgoErrCode,"GetDocForRemoteAccess_MT/NGOConnectToServer", ex.errorMsg,false,null);
					throw(new JPISException(vNgoErrCode,ex.errorMsg) );
				}
			}
			else
			{
				// This wraps the caller's connection without setting flag, so the caller keeps
				// ownership and must close it.
				ngoConnection = new JtsImgSrvr(connection, sEncoding);
			}
		}
		// These holders receive the extra fields returned by NGOISGetDocument. Only unbMrIndex,
		// nTypeFlag, ExtFlag, mrSequence and pszData are used afterwards, to build the file name.
		JPDBInteger unbLogicalBlock = new JPDBInteger();
		JPDBInteger unbMrIndex = new JPDBInteger();
		JPDBString str = new JPDBString();
		JPDBShort nTypeFlag = new JPDBShort();
		JPDBString volumeLabel = new JPDBString();
		JPDBShort volSeqNo = new JPDBShort();
		JPDBString pszData = new JPDBString();
		JPDBShort finalImage = new JPDBShort();
		JPDBShort nImgFileCode = new JPDBShort();
		JPDBShort mrSequence = new JPDBShort();
		JPDBShort ExtFlag = new JPDBShort();
		recordStatus = new JPDBInteger();
		try
		{						
			// volBlockPath, docOffset and docSize are filled directly by this call.
			ngoConnection.NGOISGetDocument(cabinet, index.m_sVolumeId, (short)1, index.m_nDocIndex, "", unbLogicalBlock, unbMrIndex, volBlockPath, docOffset, docSize, str, nTypeFlag, volumeLabel, volSeqNo, pszData,  finalImage, nImgFileCode, mrSequence, ExtFlag, recordStatus);
			// The server can report a failure through recordStatus without throwing. The
			// connection is closed before throwing, so the method leaves nothing open.
			if(recordStatus.value != 0) {
				CPISGeneral.ErrorLog_MT(2,recordStatus.value,"GetDocForRemoteAccess_MT", recordStatus.errorMsg ,false,null);
				if(flag)
					ngoConnection.NGOCloseConnection();

				throw (new JPISException (recordStatus.value, "GetDocForRemoteAccess_MT: " + recordStatus.errorMsg));
			}				
		}
		catch(JtsException ex)
		{
			int vNgoErrCode = ex.getErrorCode();
			CPISGeneral.ErrorLog_MT(5,vNgoErrCode,"GetDocForRemoteAccess_MT",ex.errorMsg ,false,null);
			if(flag)
				ngoConnection.NGOCloseConnection();
			throw( new JPISException(vNgoErrCode,"GetDocForRemoteAccess_MT : "+ ex.errorMsg) );				
		}


		// construct fp -- file name		
		if(!(CPISGeneral.BuildImageFileName(index.m_sVolumeId,unbMrIndex.value,nTypeFlag.value, ExtFlag.value,mrSequence.value,pszData.value,imgFilename))) {
			CPISGeneral.ErrorLog_MT(3,-6001,"GetDocForRemoteAccess_MT","Conversion failed while building Image File name",false,null);
			if(flag)
				ngoConnection.NGOCloseConnection();
			throw (new JPISException(-6001,"GetDocForRemoteAccess_MT: Conversion failed while building Image File name"));
		}		
		// Normal exit, which releases only a connection this method opened.
		if(flag)
			ngoConnection.NGOCloseConnection();
		return;
	}


	/**
	*	internal function for remote access of images
	*	This requires a socket connection to the TXN server from outside
	*	Connects to the transaction server to get the backup medium Information.
	*
	*	@param		connection		Jts Connection Used for Image Server.
	*	@param		host			TXN server Host Name
	*	@param		port			TXN server Host Port
	*	@param		cabinet			Name of the Cabinet
	*	@param		index			IsIndex & volume id of the document for which
	*				the medium info is to be obtained.
	*	@param		volBlockPath	Backup Medium for the document.
	*	@param		volInfo			On return contains volume info for the volume on which the document was found.
	*	@param		imgFilename		Name of the image file.
	*	@param		docSize			Size of the Document.
	*	@param		docOffset		starting offset of the document in File.
	*
	*	@exception	JPISException	Thrown if any error occurs.
	*/
	public static void GetDocForRemoteAccess_MT(JtsConnection connection, String host, short port, String cabinet, JPISIsIndex index, JPDBString volBlockPath, JPDBString volInfo, JPDBString imgFilename, JPDBInteger docSize, JPDBInteger docOffset)
		throws JPISException
	{
		JtsImgSrvr ngoConnection = null;
		// Has the same role as flag in the other overload: only a connection opened here is closed
		// here.
		boolean connectionDefinedByUs = false;
		JPDBInteger recordStatus = null;
		
		String sEncoding = CImageServer.ISEncoding;

		if ((connection == null) && (host == null)) {
			CPISGeneral.ErrorLog_MT(3, -6001, "GetDocForRemoteAccess_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null);
			throw (new JPISException(-6001, "GetDocForRemoteAccess_MT: Invalid Socket Handle or Connection parameters to connect to Transaction Server."));
		}
		if ((port < 0) || (port > 65535)) {
			CPISGeneral.ErrorLog_MT(3, -6001, "GetDocForRemoteAccess_MT", "Invalid PortId specified for Transaction Server.", false, null);
			throw (new JPISException(-6001, "GetDocForRemoteAccess_MT: Invalid PortId : " + port + " specified for Transaction Server."));
		}
		if (cabinet == null) {
			CPISGeneral.ErrorLog_MT(3, -6001, "GetDocForRemoteAccess_MT", "Invalid cabinet Name specified", false, null);
			throw (new JPISException(-6001, "GetDocForRemoteAccess_MT: Invalid cabinet Name (null) specified."));
		}

		if (index == null) {
			CPISGeneral.ErrorLog_MT(3, -6001, "GetDocForRemoteAccess_MT", "Invalid Parameter For IsIndex:NULL specified.", false, null);
			throw (new JPISException(-6001, "GetDocForRemoteAccess_MT: Invalid IsIndex : " + index + " specified."));
		}

		if (volBlockPath == null) {
			CPISGeneral.ErrorLog_MT(3, -6001, "GetDocForRemoteAccess_MT", "Invalid Output Parameter For VolBlockPath:NULL specified.", false, null);
			throw (new JPISException(-6001, "GetDocForRemoteAccess_MT: Invalid VolBlockPath : " + volBlockPath + " specified."));
		}

		if (imgFilename == null) {
			CPISGeneral.ErrorLog_MT(3, -6001, "GetDocForRemoteAccess_MT", "Invalid Output Parameter For ImgFilename:NULL specified.", false, null);
			throw (new JPISException(-6001, "GetDocForRemoteAccess_MT : Invalid ImgFilename : " + imgFilename + " specified."));
		}

		if (docSize == null) {
			CPISGeneral.ErrorLog_MT(3, -6001, "GetDocForRemoteAccess_MT", "Invalid Output Parameter For DocSize:NULL specified.", false, null);
			throw (new JPISException(-6001, "GetDocForRemoteAccess_MT : Invalid DocSize : " + docSize + " specified."));
		}

		if (docOffset == null) {
			CPISGeneral.ErrorLog_MT(3, -6001, "GetDocForRemoteAccess_MT", "Invalid Output Parameter For DocOffset:NULL specified.", false, null);
			throw (new JPISException(-6001, "GetDocForRemoteAccess_MT : Invalid DocOffset : " + docOffset + " specified."));
		}

		if (CImageServer.IsJNDI) {

			try {
				/*
				* This section is for connect via JNDI to an EJB 
				*/
				ngoConnection = new JtsImgSrvr(sEncoding);
				ngoConnection.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean);
				connectionDefinedByUs = true;
			} catch (JtsException ex) {
				recordStatus = null;
				int vNgoErrCode = ex.getErrorCode();
				CPISGeneral.ErrorLog_MT(5, vNgoErrCode, "GetDocForRemoteAccess_MT/NGOConnectToServer", ex.errorMsg, false, null);
				throw (new JPISException(vNgoErrCode, "GetDocForRemoteAccess_MT/NGOConnectToServer : " + ex.errorMsg));
			}
		} else {
			if (connection == null) {
				try {
					ngoConnection = new JtsImgSrvr(sEncoding);
					ngoConnection.NGOConnectToServer(host, port, 0);
					connectionDefinedByUs = true;
				} catch (JtsException ex) {
					recordStatus = null;
					int vNgoErrCode = ex.getErrorCode();
					CPISGeneral.ErrorLog_MT(5, vNgoErrCode, "GetDocForRemoteAccess_MT/NGOConnectToServer", ex.errorMsg, false, null);
					throw (new JPISException(vNgoErrCode, ex.errorMsg));
				}
			}
			else {
				ngoConnection = new JtsImgSrvr(connection, sEncoding);
			}
		}
		JPDBInteger unbLogicalBlock = new JPDBInteger();
		JPDBInteger unbMrIndex = new JPDBInteger();
		JPDBString str = new JPDBString();
		JPDBShort nTypeFlag = new JPDBShort();
		// In this overload, smsHostname and smsPort fill the slots that the other overload uses
		// for volumeLabel and volSeqNo. They are read later to reach the remote SMS server.
		JPDBString smsHostname = new JPDBString();
		JPDBShort smsPort = new JPDBShort();
		JPDBString pszData = new JPDBString();
		JPDBShort finalImage = new JPDBShort();
		JPDBShort nImgFileCode = new JPDBShort();
		JPDBShort mrSequence = new JPDBShort();
		JPDBShort ExtFlag = new JPDBShort();
		// recordStatus gets a fresh holder here, because the call below writes its status into it.
		recordStatus = new JPDBInteger();
		try {
			ngoConnection.NGOISGetDocument(cabinet, index.m_sVolumeId, (short) 1, index.m_nDocIndex, "", unbLogicalBlock, unbMrIndex, volBlockPath, docOffset,
				docSize, str, nTypeFlag, smsHostname, smsPort, pszData, finalImage, nImgFileCode, mrSequence, ExtFlag, recordStatus);
			// A nonzero status is a server-side failure that arrives without an exception. The
			// connection is closed first, and then the status code becomes the exception code.
			if (recordStatus.value != 0) {
				CPISGeneral.ErrorLog_MT(2, recordStatus.value, "GetDocForRemoteAccess_MT", recordStatus.errorMsg, false, null);
				if (connectionDefinedByUs)
					ngoConnection.NGOCloseConnection();

				throw (new JPISException(recordStatus.value, "GetDocForRemoteAccess_MT: " + recordStatus.errorMsg));
			}
		} catch (JtsException ex) {
			int vNgoErrCode = ex.getErrorCode();
			CPISGeneral.ErrorLog_MT(5, vNgoErrCode, "GetDocForRemoteAccess_MT", ex.errorMsg, false, null);
			if (connectionDefinedByUs)
				ngoConnection.NGOCloseConnection();
			throw (new JPISException(vNgoErrCode, "GetDocForRemoteAccess_MT : " + ex.errorMsg));
		}


		// construct fp -- file name		
		if (!(CPISGeneral.BuildImageFileName(index.m_sVolumeId, unbMrIndex.value, nTypeFlag.value, ExtFlag.value
			, mrSequence.value, pszData.value, imgFilename))) {
			CPISGeneral.ErrorLog_MT(3, -6001, "GetDocForRemoteAccess_MT", "Conversion failed while building Image File name", false, null);
			if (connectionDefinedByUs)
				ngoConnection.NGOCloseConnection();
			throw (new JPISException(-6001, "GetDocForRemoteAccess_MT: Conversion failed while building Image File name"));
		}
		// The transaction server connection is closed before the SMS step, so a failure from SMS
		// cannot leave it open.
		if (connectionDefinedByUs)
			ngoConnection.NGOCloseConnection();

		//Connect to Remote SMS server using hostname and port number
		//Get volume info from it.
		SMSVolumeInfo sVolume = new SMSVolumeInfo();
		CSMSRqstr requester = new CSMSRqstr();
		// The volume is looked up by the volBlockPath value that the transaction server just
		// returned.
		sVolume.label = volBlockPath.value;


		// A failed SMS connect propagates unchanged. Nothing has been opened on the requester yet,
		// so there is nothing to disconnect.
		try {
			CPISIOInterface.ISConnectToRemoteSMS_MT(requester, smsHostname.value, smsPort.value, false, null);
		}
		catch (JPISException ne) {
			throw ne;
		}

		// GetCompleteVolumeInfo writes the volume details into volInfo and returns 0 on success.
		int nRetCode = requester.GetCompleteVolumeInfo(sVolume, volInfo);
		if (nRetCode != 0) {
			String szErrorFromRemote;
			// The remote error text is copied before disconnecting. It appears only in the log;
			// the thrown exception carries just the code and a fixed message.
			szErrorFromRemote = new String(requester.m_errStr);
			// Disconnect comes before logging and throwing, so the SMS link is released on the
			// failure path too.
			CPISIOInterface.ISDisconnectFromRemoteSMS_MT(requester, false, null);
			CPISGeneral.ErrorLog_MT(1, nRetCode, "GetDocForRemoteAccess_MT/GetCompleteVolumeInfo", szErrorFromRemote, false, null);
			throw new JPISException(nRetCode, "Error in GetDocForRemoteAccess_MT/GetCompleteVolumeInfo.");
		}

		// Normal exit, which releases the SMS link.
		CPISIOInterface.ISDisconnectFromRemoteSMS_MT(requester, false, null);

		return;
	}
					// Check site
	public static void GetSiteAttributes_MT(JtsConnection connection, String host, short port, String cabinet, short siteId, JPDBString siteName, JPDBShort siteCode) throws JPISException {
		// Looks up a site by id and fills siteName and siteCode. The rules for connecting and for
		// ownership match GetDocForRemoteAccess_MT: only a connection opened here is closed here.
		JPDBInteger status = new JPDBInteger();
		JtsImgSrvr transactionConnection = null;
		boolean flag = false;
		String sEncoding = CImageServer.ISEncoding;
		if ((connection == null) && (host == null))
		{
			CPISGeneral.ErrorLog_MT(3, -6001, "GetSiteAttributes_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null);
			throw (new JPISException(-6001, "Invalid Socket Handle or Connection parameters to connect to Transaction Server."));
		}
		if ((port < 0) || (port > 65535))
		{
			CPISGeneral.ErrorLog_MT(3, -6001, "GetSiteAttributes_MT", "Invalid PortId specified for Transaction Server.", false, null);
			throw (new JPISException(-6001, "Invalid PortId : " + port + " specified for Transaction Server."));
		}
		if (cabinet == null) {
			CPISGeneral.ErrorLog_MT(3, -6001, "GetSiteAttributes_MT", "Invalid cabinet name specified.", false, null);
			throw (new JPISException(-6001, "Invalid Cabinet Name : " + cabinet + " specified."));
		}
		// Site ids must be positive; zero and negative values are rejected before any connection
		// is made.
		if (siteId <= 0) {
			CPISGeneral.ErrorLog_MT(3, -6001, "GetSiteAttributes_MT", "Invalid SiteId specified :" + siteId, false, null);
			throw (new JPISException(-6001, "Invalid SiteId : " + siteId + " specified."));
		}

		if (CImageServer.IsJNDI) {
			
			try {
				/*
				 * This section is for connect via JNDI to an EJB 
				 */

				transactionConnection = new JtsImgSrvr(sEncoding);
				transactionConnection.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean);
				flag = true;

			} catch (JtsException ex) {
				status = null;
				int vNgoErrCode = ex.getErrorCode();
				CPISGeneral.ErrorLog_MT(5, vNgoErrCode, "GetSiteAttributes_MT/NGOConnectToServer", ex.errorMsg, false, null);
				throw (new JPISException(vNgoErrCode, ex.errorMsg));
			}
		}else{
			// Without JNDI, an existing connection is reused if given; otherwise a new one is
			// opened to host and port.
			if (connection == null)
			{
				try {
					int nCrypType = 0;
					transactionConnection = new JtsImgSrvr(sEncoding);
					transactionConnection.NGOConnectToServer(host, port, nCrypType);
					flag = true;
				} catch (JtsException ex) {
					status = null;
					int vNgoErrCode = ex.getErrorCode();
					CPISGeneral.ErrorLog_MT(5, vNgoErrCode, "GetSiteAttributes_MT/NGOConnectToServer", ex.errorMsg, false, null);
					throw (new JPISException(vNgoErrCode, ex.errorMsg));
				}
			}else{
				transactionConnection = new JtsImgSrvr(connection, sEncoding);
			}
		}
		try {
			// siteName and siteCode are written by this call. A nonzero status means the check
			// failed even though no exception was raised.
			transactionConnection.NGOISCheckSite(cabinet, siteId, siteName, siteCode, status);
			if (status.value != 0) {
				// Unlike the document lookup, this method closes the connection before logging the
				// error.
				if (flag) {
					transactionConnection.NGOCloseConnection();
				}
				CPISGeneral.ErrorLog_MT(2, status.value, "GetSiteAttributes_MT/NGOISCheckSite", status.errorMsg, false, null);
				throw (new JPISException(status.value, status.errorMsg));
			}
		} catch (JtsException ex) {
			if (flag) {
				transactionConnection.NGOCloseConnection();
			}
			int vNgoErrCode = ex.getErrorCode();
			CPISGeneral.ErrorLog_MT(5, vNgoErrCode, "GetSiteAttributes_MT/NGOISCheckSite", ex.errorMsg, false, null);
			throw (new JPISException(vNgoErrCode, ex.errorMsg));
		}
		// Normal exit, which closes only a connection opened by this method.
		if (flag) {
			transactionConnection.NGOCloseConnection();
		}
	}

	}
