/*
 * Fetches a document from an image server in two phases: a GET_DOCUMENT query to the Transaction
 * Server through JtsImgSrvr.NGOISGetDocument fills JPDB holder objects with the document's
 * description, and CPISIOInterface.ISGetRemoteDocInFile_MT then pulls the content into a file or
 * stream. The server link comes from JNDI when CImageServer.IsJNDI is set, from a new socket to
 * url and port when no connection is given, or else from the caller's connection. Only links
 * opened here are closed here, on every exit path. The third method does the transfer alone, from
 * holders a caller already filled.
 */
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
import java.io.OutputStream;

public class CPISDocumentTxn
	implements JPISErrors, JPISConstants
{
	      /**
	       * These timestamps are static and shared by every call, so they hold whatever the most
	       * recent GetDocInFile_MT wrote. They are set in order: time1 on entry, time2 after
	       * validation, time3 after opening a link (left unchanged when the caller's connection is
	       * used), time4 after reading SMS settings, time5 after the transfer, and endtime at the
	       * end.
	       */
	      public static long time1 = 0, time2 = 0, time3 = 0, time4 = 0, time5 = 0, endtime = 0; // timestamps used for the time log

/*
*
* connects to the server runs the SMS command GET_DOCUMENT and receives the
* document in the specfied file
*
* @param	 connection				: existing connection, or null to open a new one
*          url, port				: address of the Transaction Server used when no connection is given
*          cabinetName				: Name of the Cabinet on the server that is to be accessed
*          siteid : siteId where the document is located
*          VolumeId 				: "V" value of the index referred to 
*          DocIndex 				: "I" value of the index reffered to 
*          accessInfo				: access information to be verified by server
*          srvrFile					: name of the file into which the document must be stored
*          SiteName    				: Pointer to a string buffer to receive the site name
*/

		public static void GetDocInFile_MT(JtsConnection connection, String url,short port,String cabinetName,short siteid,short m_sVolumeId, int m_nDocIndex, 
		String accessInfo, String srvrFile, JPDBString SiteName) throws JPISException
	{ 
	        time1 = System.currentTimeMillis();
		JtsImgSrvr myImgSrvr = null;
		boolean created = false;
		JPISIsIndex m_IsIndex = null;
		// The same encoding is handed to every JtsImgSrvr built below, whichever way the link is
		// made.
		String s = CImageServer.ISEncoding;

					/*
			Normal  validations
		*/
		if(connection == null && url == null)
		{
			// url and port are validated even when IsJNDI is set, although that branch ignores
			// them.
			CPISGeneral.ErrorLog_MT( 3 , -6001, "GetDocInFile_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null);
			throw new JPISException(-6001,"GetDocInFile_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server."); 
		}

			
		// port is a short, so the upper bound can never be exceeded and only the negative test can
		// fire; a port above 32767 that arrives wrapped to a negative short is rejected here.
		if(port < 0 || port > 65535)
		{
			CPISGeneral.ErrorLog_MT( 3, -6001, "GetDocInFile_MT", "Invalid PortId specified." , false, null );
			String str = new StringBuffer().append("GetDocInFile_MT : Invalid PortId  : ").append(port).append("specified .").toString();
			throw new JPISException(-6001, str);
		}
			
		if(cabinetName == null)
		{
			CPISGeneral.ErrorLog_MT( 3, -6001, "GetDocInFile_MT", "Invalid cabinet name specified." , false, null );
			String str = new StringBuffer().append("GetDocInFile_MT : Invalid cabinet name  : ").append(cabinetName).append("specified .").toString();
			throw new JPISException(-6001, str);
		}
		
		// VolumeId and SiteId must be at least 1, while DocIndex below may be 0.
		if(m_sVolumeId <= 0 )
		{
			CPISGeneral.ErrorLog_MT( 3, -6001, "GetDocInFile_MT", "Invalid VolumeId specified." , false, null );
			String str = new StringBuffer().append("GetDocInFile_MT : Invalid VolumeId  : ").append(m_sVolumeId).append("specified .").toString();
			throw new JPISException(-6001, str);
		}
		if(siteid <= 0)
		{
			CPISGeneral.ErrorLog_MT( 3, -6001, "GetDocInFile_MT", "Invalid SiteId specified." , false, null );
			String str = new StringBuffer().append("GetDocInFile_MT : Invalid SiteId  : ").append(siteid).append("specified .").toString();
			throw new JPISException(-6001, str);
		}

		if(accessInfo == null)
		{
			
			// A missing accessInfo becomes an empty string, so the server call always receives a
			// non-null value.
			accessInfo = new String("");
			
		}
		if(m_nDocIndex < 0 )
		{
			CPISGeneral.ErrorLog_MT( 3, -6001, "GetDocInFile_MT", "Invalid DocIndex specified." , false, null );
			String str = new StringBuffer().append("GetDocInFile_MT : Invalid DocIndex  : ").append(m_nDocIndex).append("specified .").toString();
			throw new JPISException(-6001, str);
		}
		// SiteName is an output holder that NGOISGetDocument fills, so it must exist before the
		// call.
		if(SiteName == null)
		{
			CPISGeneral.ErrorLog_MT( 3, -6001, "GetDocInFile_MT", "Invalid Output Parameter For SiteName:NULL specified." , false, null );
			String str = new StringBuffer().append("GetDocInFile_MT : Invalid Output Parameter For SiteName: ").append(SiteName).append("specified .").toString();
			throw new JPISException(-6001, str);
		}
		  time2 = System.currentTimeMillis();

		// JNDI takes priority over a supplied connection; with IsJNDI set, a caller's connection
		// is ignored and a new link is opened.
		if (CImageServer.IsJNDI)
		{ 
			try
			{
				myImgSrvr = new JtsImgSrvr(s);
				myImgSrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean);
				// created marks that this method owns the link and must close it before every
				// return or throw below.
				created = true;
			}
			catch(JtsException e)
			{
				myImgSrvr = null;
				int iError = e.getErrorCode();
				CPISGeneral.ErrorLog_MT( 5, iError, "GetDocInFile_MT", e.errorMsg, false, null);
				String str = new StringBuffer().append("GetDocInFile_MT : ").append(e.errorMsg).toString();

				throw new JPISException(iError,str);
			}
			time3 = System.currentTimeMillis();
		}
		else if (connection == null)	
		{
			try
			{
				myImgSrvr = new JtsImgSrvr(s);
				myImgSrvr.NGOConnectToServer(url, port, 0);
				created = true;
			}
			catch(JtsException e)
			{
				myImgSrvr = null;
				int iError = e.getErrorCode();
				CPISGeneral.ErrorLog_MT( 5, iError, "GetDocInFile_MT", e.errorMsg, false, null);
				String str = new StringBuffer().append("GetDocInFile_MT : ").append(e.errorMsg).toString();

				throw new JPISException(iError,str);
			}
			time3 = System.currentTimeMillis();
		}
		else
		{
			created = false;
			// The caller's connection is wrapped, not opened, so created stays false and it is
			// never closed here.
			myImgSrvr = new JtsImgSrvr( connection, s);
		}

		// Empty holders that NGOISGetDocument fills in place; the transfer later reads their value
		// fields.
		JPDBInteger FileSize = new JPDBInteger();
		JPDBInteger NoOfPages  = new JPDBInteger();
		JPDBString FileName = new JPDBString();
		JPDBInteger offset = new JPDBInteger();
		JPDBInteger compression = new JPDBInteger();
		JPDBInteger Status = new JPDBInteger();	
		JPDBShort dest_port =  new JPDBShort();
		JPDBShort rport = new JPDBShort();
		JPDBString rip = new JPDBString();
		m_IsIndex = new JPISIsIndex();
		m_IsIndex.m_sVolumeId =  m_sVolumeId;
		m_IsIndex.m_nDocIndex =  m_nDocIndex;
		JPDBString m_sTemprPath = new JPDBString();
		JPDBShort priority = new JPDBShort();
		JPDBShort delivery_type = new JPDBShort();
		JPDBShort toForceStore =  new JPDBShort();
		JPDBShort extraFlag = new JPDBShort();

		try
		{
			// Results land in the holders by argument position, not by holder name;
			// GetDocattrib_MT passes differently named holders in the same slots.
			myImgSrvr.NGOISGetDocument( cabinetName, m_sVolumeId, siteid, 
			m_nDocIndex, accessInfo, FileSize, NoOfPages, FileName, offset, compression, SiteName, 
			dest_port, rip, rport, m_sTemprPath, priority, delivery_type, toForceStore, extraFlag, Status );
			// A nonzero status is the server's refusal: it is logged, any owned link is closed,
			// and the server's message is rethrown as a JPISException.
			if(Status.value != 0)
			{
				CPISGeneral.ErrorLog_MT( 2, Status.value, "GetDocInFile_MT", Status.errorMsg, false, null);
				if(created)
					myImgSrvr.NGOCloseConnection();
				String str = new StringBuffer().append("GetDocInFile_MT : ").append(Status.errorMsg).toString();
				 
				throw new JPISException(Status.value, str);
			}
		}
		catch(JtsException e)
		{
			int iError = e.getErrorCode();
			CPISGeneral.ErrorLog_MT( 5, iError, "GetDocInFile_MT", e.errorMsg, false, null);
			if(created)
				myImgSrvr.NGOCloseConnection();
			String str = new StringBuffer().append("GetDocInFile_MT : ").append(e.errorMsg).toString();

			throw new JPISException(iError,str);
		}
		
		// The transfer offset is the sum of two returned slots; for example, values of 1000 and 24
		// give 1024.
		offset.value += priority.value;		

		// The value returned in the compression slot is what is passed as the transfer's ngoffset
		// argument.
		int ngoffset = compression.value;
		
		try 
		{
			int iTempInt =0;
			short sTempPort=0;
			String sSMSIP=null;
			String sSMSPort=null;	
			
			// Configured SMS settings, looked up by the destination port value returned by the
			// server and by cabinet name, may override the address the server reported.
			sSMSIP=CImageServer.readIniForSMS("SMSIp", dest_port.value,cabinetName);
			sSMSPort=CImageServer.readIniForSMS("SMSPort", dest_port.value,cabinetName);	
			
			try{
				
				// A port string that does not parse as a short, such as "abc" or "70000", sets
				// iTempInt to 1 instead of failing the call.
				sTempPort=Short.parseShort(sSMSPort);
				
			}catch(NumberFormatException e1){
				// SMS port is not a valid number
		
				iTempInt=1;
			}
                        time4 = System.currentTimeMillis();
			if (sSMSIP.equalsIgnoreCase("")||sSMSPort.equalsIgnoreCase("")||iTempInt==1)  // use the address returned by the server when the SMS settings are missing or invalid
			{
				// The host and port come straight from the server's reply (rip and rport).
				CPISIOInterface.ISGetRemoteDocInFile_MT( m_IsIndex, dest_port.value, rip.value, rport.value, NoOfPages.value, FileName.value, ngoffset, offset.value, srvrFile,  extraFlag.value, toForceStore.value, m_sTemprPath.value);
			}
			else
			{
			 // The configured address is logged at level 6 before it is used.
			 CPISGeneral.ErrorLog( 6,0, "RegisterConnection" , new StringBuffer().append("Connecting to SMS using IP:").append(sSMSIP).append(": Port :").append(sTempPort).append(":").toString() );
			
			 // Only the host and port differ from the fallback call; every other argument is the
			 // same.
			 CPISIOInterface.ISGetRemoteDocInFile_MT( m_IsIndex, dest_port.value,sSMSIP, sTempPort, NoOfPages.value, FileName.value, ngoffset, offset.value, srvrFile,  extraFlag.value, toForceStore.value, m_sTemprPath.value);
			}	

                        time5 = System.currentTimeMillis();
		}
		catch(JPISException e)
		{
			// A transfer failure closes an owned link and rethrows the original exception
			// unchanged.
			if(created)
				myImgSrvr.NGOCloseConnection();
			throw e;
		}
		 endtime  = System.currentTimeMillis();
		      
		     // All six timestamps are logged only when ISPACKTIMELOG is on; with a caller-supplied
		     // connection, time3 still holds an earlier call's value.
		     if(CImageServer.ISPACKTIMELOG)
		     {
			String s_Str = new StringBuffer().append("Time taken by DocIndex: ").append(m_nDocIndex).toString();
			CPISGeneral.SMSTimeLog_MT(s_Str, " in GetDocInFile_MT",time1,time2,time3,time4,time5,endtime);			
		}
		
		// Normal exit: the link is released only when this method opened it.
		if(created)
			myImgSrvr.NGOCloseConnection();
	}

		 /*  
		  * Connects to the Transaction Server (or uses the supplied connection) and returns
		  * the description of a required document, including its site information, in the
		  * supplied output parameters.
*
* @param	connection 			: existing connection, or null to open a new one
*          url, port				: address of the Transaction Server used when no connection is given
* 		cabinetName				: Name of the Cabinet on the server that is to be accessed
*          siteid : siteId where the document is located
*          VolumeId 				: "V" value of the index referred to 
*          docIndex 				: "I" value of the index reffered to 
*          accessInfo				: access information to be verified by server
*          SiteName    				: Pointer to a string buffer to receive the site name
*          status				 	: receives the status of the transaction
*/
		public static void GetDocattrib_MT( JtsConnection connection, String url,short port, String cabinetName,short siteid,	short VolumeId, int docIndex, 
		String accessInfo, JPDBString SiteName, JPDBInteger FileSize, JPDBShort DocAttr1, JPDBShort DocAttr2,
		JPDBShort DocAttr3, JPDBShort DocAttr4, JPDBString DocAttr5, JPDBString DocAttr6, JPDBString DocAttr7, 
		JPDBShort NoOfPages, JPDBInteger offset, JPDBInteger compression,JPDBInteger status,JPDBInteger DocAttr8,JPDBShort destination_port )throws JPISException
	{
		// Same validation and connection choice as GetDocInFile_MT, without timing, and without
		// any transfer; results stay in the caller's holders.
		JtsImgSrvr myImgSrvr = null;
		boolean created = false;
		String s = CImageServer.ISEncoding;


		if(connection == null && url == null)
		{
			CPISGeneral.ErrorLog_MT( 3, -6001, "GetDocattrib_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null);
			throw new JPISException(-6001,"GetDocattrib_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server."); 
		}

		// As above, only a negative short can fail this check.
		if(port < 0 || port > 65535)
		{
			CPISGeneral.ErrorLog_MT( 3, -6001, "GetDocattrib_MT", "Invalid PortId specified." , false, null );
			String str = new StringBuffer().append("GetDocattrib_MT : Invalid PortId  : ").append(port).append("specified .").toString();
			throw new JPISException(-6001, str);
		}
		
		if(cabinetName == null)
		{
			CPISGeneral.ErrorLog_MT( 3, -6001, "GetDocattrib_MT", "Invalid cabinet name specified." , false, null );
			String str = new StringBuffer().append("GetDocattrib_MT : Invalid cabinet name  : ").append(cabinetName).append("specified .").toString();
			throw new JPISException(-6001, str);
		}
		if(VolumeId <= 0)
		{
			CPISGeneral.ErrorLog_MT( 3, -6001, "GetDocattrib_MT", "Invalid VolumeId specified." , false, null );
			String str = new StringBuffer().append("GetDocattrib_MT : Invalid VolumeId  : ").append(VolumeId).append("specified .").toString();
			throw new JPISException(-6001, str);
		}
		if(siteid <= 0)
		{
			CPISGeneral.ErrorLog_MT( 3, -6001, "GetDocattrib_MT", "Invalid SiteId specified." , false, null );
			String str = new StringBuffer().append("GetDocattrib_MT : Invalid SiteId  : ").append(siteid).append("specified .").toString();
			throw new JPISException(-6001, str);
		}
		// An empty string replaces a null accessInfo, as in GetDocInFile_MT.
		if(accessInfo == null)
		{
			
			accessInfo = new String("");
			
		}
		if(docIndex < 0)
		{
			CPISGeneral.ErrorLog_MT( 3, -6001, "GetDocattrib_MT", "Invalid DocIndex specified." , false, null );
			String str = new StringBuffer().append("GetDocattrib_MT : Invalid DocIndex  : ").append(docIndex).append("specified .").toString();
			throw new JPISException(-6001, str);
		}
		// SiteName is the only output holder checked for null here; every other holder is passed
		// to the server as supplied.
		if(SiteName == null)
		{
			CPISGeneral.ErrorLog_MT( 3, -6001, "GetDocattrib_MT", "Invalid Output Parameter For SiteName:NULL specified." , false, null );
			String str = new StringBuffer().append("GetDocattrib_MT : Invalid Output Parameter For SiteName: ").append(SiteName).append("specified .").toString();
			throw new JPISException(-6001, str);
		}
		// JPDB holders and the connection choice follow the same order of precedence as in
		// GetDocInFile_MT: JNDI, then a new socket, then the caller's connection.
		if (CImageServer.IsJNDI)
		{
			try
			{
				myImgSrvr = new JtsImgSrvr(s);
				myImgSrvr.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean);
				created = true;
			}
			catch(JtsException e)
			{
				myImgSrvr = null;
				int iError = e.getErrorCode();
				CPISGeneral.ErrorLog_MT( 5, iError, "GetDocattrib_MT", e.errorMsg, false, null);
				String str = new StringBuffer().append("GetDocattrib_MT : ").append(e.errorMsg).toString();

				throw new JPISException(iError,str);
			}
		}		
		else if (connection == null)	
		{
			try
			{
				myImgSrvr = new JtsImgSrvr(s);
				myImgSrvr.NGOConnectToServer(url, port, 0);
				created = true;
			}
			catch(JtsException e)
			{
				myImgSrvr = null;
				int iError = e.getErrorCode();
				CPISGeneral.ErrorLog_MT( 5, iError, "GetDocattrib_MT", e.errorMsg, false, null);
				String str = new StringBuffer().append("GetDocattrib_MT : ").append(e.errorMsg).toString();

				throw new JPISException(iError,str);
			}
		}
		else
		{
			created = false;
			myImgSrvr = new JtsImgSrvr( connection, s);
		}

		try
		{
			// The caller's holders are filled by position; DocAttr1 to DocAttr8 and
			// destination_port receive whatever the server returns in those slots.
			myImgSrvr.NGOISGetDocument( cabinetName, VolumeId, siteid, 
				docIndex, accessInfo, offset, FileSize, DocAttr5, 
				compression, DocAttr8, SiteName, DocAttr2, DocAttr6, DocAttr1, 
				DocAttr7, DocAttr3, DocAttr4, NoOfPages, destination_port, status );
			// A nonzero status is logged, any owned link is closed, and the exception carries the
			// status code and message.
			if(status.value != 0)
			{
				CPISGeneral.ErrorLog_MT( 2, status.value, "GetDocattrib_MT", status.errorMsg, false, null);
				if(created)
					myImgSrvr.NGOCloseConnection();
				String str = new StringBuffer().append("GetDocattrib_MT : ").append(status.errorMsg).toString();
				 
				throw new JPISException(status.value, str);
			}
		}
		catch(JtsException e)
		{
			int iError = e.getErrorCode();
			CPISGeneral.ErrorLog_MT( 5, iError, "GetDocattrib_MT", e.errorMsg, false, null);
			if(created)
				myImgSrvr.NGOCloseConnection();
			String str = new StringBuffer().append("GetDocattrib_MT : ").append(e.errorMsg).toString();

			throw new JPISException(iError,str);
		}	
		// On success the link is closed before returning, if owned, and the caller reads the
		// results from its holders.
		if(created)
			myImgSrvr.NGOCloseConnection();
	}

		 /*  
		  * This method fetches a document, described by values previously obtained from the
		  * server, and writes it to the supplied output stream.
*
* @param    VolumeId :"V" parameter of JPISIsIndex.
                  docIndex :"I" parameter of JPISIsIndex.
                  psServerFilename :stream into which the document must be written.
*
*/
	public static void GetDocInFile_MT(short VolumeId,OutputStream  psServerFilename,JPDBInteger FileSize,JPDBShort destination_port,JPDBShort rport,JPDBString FileName,
		JPDBString rip,JPDBString remoteFileName,JPDBShort remoteport_service,JPDBInteger NoOfPages,JPDBShort delivery_type,JPDBInteger offset,JPDBShort priority,int docIndex )
		throws JPISException
	{
		// No validation and no server query happen here; every value is expected to come from
		// holders that an earlier GetDocattrib_MT call filled.
		JPISIsIndex m_IsIndex = new JPISIsIndex();
		m_IsIndex.m_sVolumeId =  VolumeId;
		m_IsIndex.m_nDocIndex =  docIndex;
		// The caller's NoOfPages holder is changed in place, so reusing the same holders adds
		// delivery_type again on every call; for example, 10 plus 2 gives 12 on the first call and
		// 14 on the second.
		NoOfPages.value += delivery_type.value;
		
		// offset is passed through unchanged as the ngoffset argument.
		int ngoffset = offset.value;
	
		// Arguments follow the same positions as the first overload's transfer call, but the
		// content is written to the given stream rather than to a named file.
		CPISIOInterface.ISGetRemoteDocInFile_MT( m_IsIndex, rport.value, rip.value, destination_port.value, FileSize.value, FileName.value, ngoffset, NoOfPages.value, psServerFilename,  priority.value, remoteport_service.value, remoteFileName.value);		
	}

}// end of CPISDocumentTxn
