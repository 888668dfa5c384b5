/*
 * Fetches a stored document in two steps: it asks the transaction server, through
 * JtsImgSrvr.NGOISGetDocument, where the document lives and how long it is, then has
 * CPISIOInterface stream either the whole document or one page from that location. Both methods
 * follow the same order: check arguments, get a server handle (JNDI lookup, a new socket, or the
 * caller's connection), query the location, and pick either the SMS address from the ini settings
 * or the address in the server reply. A handle is closed only if the method opened it. Stage
 * timestamps go into static fields and are logged when CImageServer.ISPACKTIMELOG is set.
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

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

/**
 * Holds no per-call state of its own; each call builds its own handle and holder objects, and only
 * the static timing fields are shared between calls.
 */
public class CPISDocumentTxn implements JPISErrors, JPISConstants {
  
    /**
     * time1 is the start, time2 is after argument checks, time3 is after this code opens a
     * connection, time4 is after the ini lookup, time5 is after the transfer and endtime is before
     * the close. They are static, so every call to either method overwrites them. time3 keeps its
     * previous value when a caller-supplied Connection is used.
     */
    public static long time1=0, time2=0, time3=0, time4=0, time5=0, endtime=0; 
 
    /**
     * Writes the whole document identified by m_sVolumeId and m_nDocIndex to outputstream and
     * stores the site name from the server reply in output_siteName. Bad arguments raise
     * JPISException -6001; connection, lookup or transfer failures raise the server's or lower
     * layer's error code.
     */
    public static void GetDocInFile_MT(JtsConnection Connection, String srvrIP,
				       short srvrPort, String cabinetName,
				       short siteId, short m_sVolumeId,
                                       int m_nDocIndex, String caller,
                                       OutputStream outputstream, 
                                       JPDBString output_siteName) 
			throws JPISException {
		time1 = System.currentTimeMillis();
		JtsImgSrvr transhandle = null;
		JPISIsIndex isindex = new JPISIsIndex();
		boolean jtsopenedbyme = false;
		CPISGeneral gen = null;
		String encoding = CImageServer.ISEncoding;

		String errormsg = "GetDocInFile_MT :";
		// A connection or a server IP must be given, even when IsJNDI is set and neither one is
		// used.
		if( (Connection == null) && (srvrIP == null) ) {
			CPISGeneral.ErrorLog_MT(3, -6001,
			        "GetDocInFile_MT","Invalid Socket Handle or Connection parameters to connect to Transaction Server." , 
                                false, null);
			throw new JPISException(-6001,errormsg +
					" Invalid Socket Handle or Connection parameters to connect to Transaction Server.");
		}
		if( (srvrPort < 0) || (srvrPort > 0xFFFF) ) {
			CPISGeneral.ErrorLog_MT(3, -6001,
			        "GetDocInFile_MT","Invalid PortId specified." , false,	null);
			errormsg = errormsg +  " Invalid PortId : " + srvrPort + " specified.";
			throw new JPISException(-6001, errormsg);
		}
		if (cabinetName == null) {
			CPISGeneral.ErrorLog_MT(3, -6001,
					"GetDocInFile_MT","Invalid cabinet name specified." , false, null);
			errormsg = errormsg +  " Invalid cabinetName : " + cabinetName + " specified." ;
			throw new JPISException(-6001, errormsg);
		}
		// Volume and site ids must be positive, but DocIndex 0 is accepted because the check
		// further down rejects only negative values.
		if ( m_sVolumeId <= 0 ) {
			CPISGeneral.ErrorLog_MT(3, -6001,
					"GetDocInFile_MT","Invalid VolumeId specified." , false, null);
			errormsg = errormsg +  " Invalid VolumeId : " + m_sVolumeId + " specified." ;
			throw new JPISException(-6001, errormsg);
		}
		if ( siteId <= 0 ) {
			CPISGeneral.ErrorLog_MT(3, -6001,
					"GetDocInFile_MT","Invalid SiteId specified." , false, null);
			errormsg = errormsg +  " Invalid SiteId : " + siteId + " specified." ;
			throw new JPISException(-6001, errormsg);
		}
		// A null caller is sent to the server as an empty string instead of being rejected.
		if (caller == null) {
			caller = new String("");
		}
		if ( m_nDocIndex < 0 ) {
			CPISGeneral.ErrorLog_MT(3, -6001,
					"GetDocInFile_MT","Invalid DocIndex specified." , false, null);
			errormsg = errormsg +  " Invalid DocIndex : " + m_nDocIndex + " specified." ;
			throw new JPISException(-6001, errormsg);
		}

		// output_siteName is a holder that NGOISGetDocument fills, so the caller must allocate it
		// before the request.
		if ( output_siteName == null ) {
			CPISGeneral.ErrorLog_MT(3, -6001,
					"GetDocInFile_MT","Invalid Output Parameter For SiteName:NULL specified." , false, null);
			errormsg = errormsg +  " Invalid Output Parameter For SiteName: " + output_siteName + "specified ." ;
			throw new JPISException(-6001, errormsg);
		}

                time2 = System.currentTimeMillis();
		// Order of handle choice: a JNDI lookup takes priority over both Connection and srvrIP.
		// Otherwise a null Connection means a socket is opened to srvrIP:srvrPort. jtsopenedbyme
		// records ownership so that only handles opened here are ever closed.
		if (CImageServer.IsJNDI == true) {
			try {
				transhandle = new JtsImgSrvr(encoding);
				transhandle.NGOConnectToServer(CImageServer.ISProviderURL,
						CImageServer.ISJndiContextFactory,
                                                CImageServer.ISLookupBean);
				jtsopenedbyme = true;
			} catch (JtsException ts) {
				transhandle = null;
			        int errcode = ts.getErrorCode();
				CPISGeneral.ErrorLog_MT(5, errcode, 
							"GetDocInFile_MT", ts.errorMsg, false, null);
			        errormsg += " " + ts.errorMsg;
			        throw new JPISException (errcode,errormsg);
			}
                        time3 = System.currentTimeMillis();
		} else {
			if (Connection == null) {
				try {
					transhandle = new JtsImgSrvr(encoding);
					transhandle.NGOConnectToServer(srvrIP, srvrPort, 0);
					jtsopenedbyme = true;
				} catch (JtsException ts) {
					transhandle = null;
					int errcode = ts.getErrorCode();
				        CPISGeneral.ErrorLog_MT(5, errcode, 
							"GetDocInFile_MT", ts.errorMsg, false, null);
					errormsg += " " + ts.errorMsg;
					throw new JPISException (errcode,errormsg);
				}
				time3 = System.currentTimeMillis();
			} else {
				// Wraps the caller's connection. jtsopenedbyme stays false, so this method never
				// closes that connection.
				transhandle = new JtsImgSrvr(Connection, encoding);
			}
		}

		
		// for NGOISGetDoc
		JPDBInteger iNextDocIndex = new JPDBInteger();
		// These holders are filled by NGOISGetDocument. Their .value fields supply the location,
		// flags, buffer and length arguments of the transfer call below.
		JPDBInteger iFSFlagout = new JPDBInteger();
		JPDBString Buf = new JPDBString();
		JPDBInteger nFileLength = new JPDBInteger();
		JPDBInteger nBufLengthRCVD = new JPDBInteger();
		JPDBInteger jErrCode = new JPDBInteger();
		JPDBShort smsPortId = new JPDBShort();
		JPDBShort isPortId = new JPDBShort();
		JPDBString serverIP= new JPDBString();

		// isindex carries the volume and document index to the transfer layer.
		isindex.m_sVolumeId = m_sVolumeId;
		isindex.m_nDocIndex = m_nDocIndex;
		// for NGOISGetDoc
		JPDBString Page_IP = new JPDBString();
		JPDBShort Is_Server_Num = new JPDBShort();
		JPDBShort Is_Version = new JPDBShort();
		JPDBShort smsServerNum = new JPDBShort();
		JPDBShort smsVersion = new JPDBShort();

		// The location query can fail in two ways: it can throw JtsException or return a nonzero
		// jErrCode. Both paths close an owned handle and then raise JPISException with the same
		// code.
		try {
			transhandle.NGOISGetDocument(cabinetName,m_sVolumeId,siteId,
						m_nDocIndex, caller, iNextDocIndex, iFSFlagout,
                                                Buf,nFileLength,nBufLengthRCVD, 
                                                output_siteName, smsPortId,
						serverIP, isPortId, Page_IP, Is_Server_Num,
						Is_Version, smsServerNum, smsVersion, jErrCode);
			if( jErrCode.value != 0 ) {
				CPISGeneral.ErrorLog_MT(2, jErrCode.value, 
							"GetDocInFile_MT", jErrCode.errorMsg,
							false, null);
				errormsg += " " + jErrCode.errorMsg;
				if (jtsopenedbyme) {
					transhandle.NGOCloseConnection();
				}
				throw new JPISException (jErrCode.value,errormsg);
			}
		} catch (JtsException ts) {
		        int errcode = ts.getErrorCode();
			CPISGeneral.ErrorLog_MT(5, errcode, 
						"GetDocInFile_MT",ts.errorMsg, false, null);
			if (jtsopenedbyme) {
				transhandle.NGOCloseConnection();
			}
		        errormsg += " " + ts.errorMsg;
		        throw new JPISException (errcode, errormsg);
		}

		// The length handed to the transfer is the reported file length plus Is_Server_Num. For
		// example, a length of 5000 and a value of 2 give 5002. idocIndex is taken from
		// nBufLengthRCVD, not from m_nDocIndex.
		nFileLength.value += Is_Server_Num.value;
		int idocIndex = nBufLengthRCVD.value;

		// This covers both the ini lookup and the transfer, so a JPISException from either one
		// closes an owned handle before it propagates.
		try {
		boolean parseFailed = false;
		short smsPort = 0;
		// The SMS address and port are looked up by the smsPortId from the server reply together
		// with the cabinet name.
		String smsIpAddr = CImageServer.readIniForSMS("SMSIp", smsPortId.value,
							cabinetName);
		String smsport = CImageServer.readIniForSMS("SMSPort", smsPortId.value,
							cabinetName);
		// A port string that is empty, not numeric, or outside the short range (such as "70000")
		// makes parseShort throw. parseFailed then sends the fetch to the server-supplied address.
		try {
		        smsPort = Short.parseShort(smsport);
		} catch (NumberFormatException ex){
			parseFailed = true;
		}
                time4 = System.currentTimeMillis();

		// SMS is used only when both settings are non-empty and the port parsed. For example, IP
		// set and port "7001" go to SMS; anything else uses serverIP.value and isPortId.value from
		// the reply. Both branches pass the same remaining arguments.
		if ((!smsIpAddr.equalsIgnoreCase("")) && (!smsport.equalsIgnoreCase("")) && (parseFailed == false)) {
			// This is logged at level 6 under the name RegisterConnection, not under this method's
			// name.
			CPISGeneral.ErrorLog(6, 0,"RegisterConnection","Connecting to SMS using IP:"+smsIpAddr+": Port :"+smsPort+":");

			CPISIOInterface.ISGetRemoteDocInFile_MT( 
					isindex,smsPortId.value,smsIpAddr,
					smsPort,iFSFlagout.value,	
					Buf.value,idocIndex,nFileLength.value,
					outputstream,smsVersion.value, 
					smsServerNum.value,Page_IP.value);
                        time5 = System.currentTimeMillis();
		} else {
			/* Get from IS */
			CPISIOInterface.ISGetRemoteDocInFile_MT( 
					isindex,smsPortId.value, 
					serverIP.value,isPortId.value, 
					iFSFlagout.value, Buf.value,idocIndex,
					nFileLength.value,outputstream, 
					smsVersion.value, smsServerNum.value,
					Page_IP.value);
                        time5 = System.currentTimeMillis();
		}
		} catch (JPISException jj) {
			if (jtsopenedbyme) {
				transhandle.NGOCloseConnection();
			}
			throw jj;
		}
           	// endtime is read before the connection is closed, so the logged times leave out the
           	// close.
           	endtime = System.currentTimeMillis();
		if (CImageServer.ISPACKTIMELOG == true) {
	         CPISGeneral.SMSTimeLog_MT("Time taken by DocIndex: " + m_nDocIndex, " in GetDocInFile_MT", time1, time2, time3, time4, time5, endtime);
		}
		
		// This is the close on the success path. Every failure path above runs the same close
		// before it throws.
		if ( jtsopenedbyme ) {
			transhandle.NGOCloseConnection();
		}
	}

// Function  : GetPage_MT
// Purpose   : To get a particular page of a document
// Parameters: (IN)  JtsConnection Connection
//                   Transaction Server Connection
//             (IN)  String srvrIP
//                   Ip Address of the Transaction Server
//             (IN)  short srvrPort
//                   Port Number for the Transaction Server
//             (IN)  String cabinetName
//                   Name of the Cabinet to which the document belongs
//             (IN)  short siteId
//                   Site Id of the document
//             (IN)  short m_sVolumeId
//                   VolumeId of the document
//             (IN)  int m_nDocIndex
//                   DocIndex of the document
//             (IN)  String caller
//                   user's access details
//             (IN)  int pageNum
//                   Page Number to be fetched
//             (OUT) ByteArrayOutputStream Buf
//                   Contains the page requested

	public static void GetPage_MT(JtsConnection Connection, String srvrIP,
				      short srvrPort, String cabinetName,
				      short siteId, short m_sVolumeId,
				      int m_nDocIndex, String caller,
				      int pageNum, ByteArrayOutputStream Buf)
			throws JPISException {

		// Follows GetDocInFile_MT step for step up to the location query. The differences are that
		// it requires pageNum greater than 0 and a non-null Buf, and it passes both to
		// ISGetPage_MT so that one page is written into Buf.
		time1 = System.currentTimeMillis();
		JtsImgSrvr transhandle = null;
		JPISIsIndex isindex = new JPISIsIndex();
		boolean jtsopenedbyme = false;
		CPISGeneral gen = null;
		String encoding = CImageServer.ISEncoding;

		String errormsg = "GetPage_MT :";
		// As in GetDocInFile_MT, a connection or an IP is required even in JNDI mode.
		if ((Connection == null) && (srvrIP == null)) {
			CPISGeneral
					.ErrorLog_MT(
							3,
							-6001,
							"GetPage_MT",
							"Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
					                false, null);
			throw new JPISException(-6001, errormsg
					+ " Invalid Socket"
					+ " Handle or Connection parameters to connect to"
					+ " Transaction Server.");
		}
		if ((srvrPort < 0) || (srvrPort > 0xFFFF)) {
			CPISGeneral.ErrorLog_MT(3, -6001, "GetPage_MT","Invalid PortId specified." , false, null);
			errormsg = errormsg + " Invalid PortId : " + srvrPort
					+ " specified.";
			throw new JPISException(-6001, errormsg);
		}

		if (cabinetName == null) {
			CPISGeneral.ErrorLog_MT(3, -6001,"GetPage_MT",
					"Invalid cabinet name specified.", false, null);
			errormsg = errormsg + " Invalid cabinetName : " + cabinetName
					+ " specified ";
			throw new JPISException(-6001, errormsg);
		}
		// Volume and site ids must be positive; the DocIndex check below allows 0.
		if (m_sVolumeId <= 0) {
			CPISGeneral
					.ErrorLog_MT(3, -6001, "GetPage_MT",
							"Invalid VolumeId specified.", false, null);
			errormsg = errormsg + " Invalid VolumeId : " + m_sVolumeId
					+ " specified ";
			throw new JPISException(-6001, errormsg);
		}
		if (siteId <= 0) {
			CPISGeneral.ErrorLog_MT(3, -6001, "GetPage_MT",
					"Invalid SiteId specified.", false, null);
			errormsg = errormsg + " Invalid SiteId : " + siteId
					+ " specified ";
			throw new JPISException(-6001, errormsg);
		}
		if (caller == null) {
			caller = new String("");
		}
		if (m_nDocIndex < 0) {
			CPISGeneral
					.ErrorLog_MT(3, -6001, "GetPage_MT",
							"Invalid DocIndex specified.", false, null);
			errormsg = errormsg + " Invalid DocIndex : " + m_nDocIndex
					+ " specified ";
			throw new JPISException(-6001, errormsg);
		}

		// Page 0 and negative page numbers are rejected. The message thrown here is fixed and does
		// not include the errormsg text built so far.
		if (pageNum <= 0) {
			CPISGeneral
					.ErrorLog_MT(
							3,
							-6001,
							"GetPage_MT",
							"Page number requested is not valid. It should be greater than 0",
							false, null);
			throw new JPISException(-6001,
					"GetPage_MT : Page number requested is not valid. It should be greater than 0");
		}

		// The caller must allocate Buf, because ISGetPage_MT writes the requested page into it.
		if (Buf == null) {
			CPISGeneral.ErrorLog_MT(3, -6001, "GetPage_MT",
					"Invalid Output Parameter For Buf:NULL specified." , false, null);
			errormsg = errormsg + " Invalid Output Parameter For Buf: " + Buf
					+ " specified ";
			throw new JPISException(-6001, errormsg);
		}

                time2 = System.currentTimeMillis();
		// Same handle choice as GetDocInFile_MT: JNDI first, then a new socket when Connection is
		// null, otherwise the caller's connection, which is never closed here.
		if (CImageServer.IsJNDI == true) {
			try {
				transhandle = new JtsImgSrvr(encoding);
				transhandle.NGOConnectToServer(CImageServer.ISProviderURL,
						CImageServer.ISJndiContextFactory,
                                                CImageServer.ISLookupBean);
				jtsopenedbyme = true;
			} catch (JtsException ts) {
				transhandle = null;
			        int errcode = ts.getErrorCode();
				CPISGeneral.ErrorLog_MT(5, errcode, 
								"GetPage_MT", ts.errorMsg, false, null);
			        errormsg += " " + ts.errorMsg;
			        throw new JPISException (errcode,errormsg);
			}
                        time3 = System.currentTimeMillis();
		} else {
			if (Connection == null) {
				try {
					transhandle = new JtsImgSrvr(encoding);
					transhandle.NGOConnectToServer(srvrIP, srvrPort, 0);
					jtsopenedbyme = true;
				} catch (JtsException ts) {
					transhandle = null;
					int errcode = ts.getErrorCode();
				        CPISGeneral.ErrorLog_MT(5, errcode, 
								"GetPage_MT", ts.errorMsg, false, null);
					errormsg += " " + ts.errorMsg;
					throw new JPISException (errcode,errormsg);
				}
				time3 = System.currentTimeMillis();
			} else {
				transhandle = new JtsImgSrvr(Connection, encoding);
			}
		}

		// for NGOISGetDoc
		JPDBInteger iNextDocIndex = new JPDBInteger();
		JPDBInteger iFSFlagout = new JPDBInteger();
		// Buf_copy receives the buffer field of the server reply. It is separate from the caller's
		// Buf output stream.
		JPDBString Buf_copy = new JPDBString();
		JPDBInteger nFileLength = new JPDBInteger();
		JPDBInteger nBufLengthRCVD = new JPDBInteger();
		JPDBInteger jErrCode = new JPDBInteger();
		JPDBShort smsPortId = new JPDBShort();
		JPDBShort isPortId = new JPDBShort();
		JPDBString serverIP= new JPDBString();

		// dummy variables
		JPDBString nullBuf = new JPDBString();

		isindex.m_sVolumeId = m_sVolumeId;
		isindex.m_nDocIndex = m_nDocIndex;
		// for NGOISGetDoc
		JPDBString Page_IP = new JPDBString();
		JPDBShort Is_Server_Num = new JPDBShort();
		JPDBShort Is_Version = new JPDBShort();
		JPDBShort smsServerNum = new JPDBShort();
		JPDBShort smsVersion = new JPDBShort();

		try {
			// nullBuf takes the site-name slot of the reply, and its value is discarded after the
			// call.
			transhandle.NGOISGetDocument(cabinetName,m_sVolumeId,siteId,
						m_nDocIndex, caller, iNextDocIndex,
                                                iFSFlagout, Buf_copy, nFileLength,
                                                nBufLengthRCVD, nullBuf, smsPortId, 
						serverIP, isPortId,	Page_IP, 
                                                Is_Server_Num, Is_Version, 
						smsServerNum, smsVersion, jErrCode);
			// A nonzero jErrCode closes an owned handle and becomes a JPISException carrying the
			// server's code.
			if( jErrCode.value != 0 ) {
				CPISGeneral.ErrorLog_MT(2, jErrCode.value, 
							"GetPage_MT", jErrCode.errorMsg,
							false, null);
				errormsg += " "+jErrCode.errorMsg;
				if( jtsopenedbyme == true ) {
					transhandle.NGOCloseConnection();
				}
				throw new JPISException (jErrCode.value,errormsg);
			}
		} catch (JtsException ts) {

			int errcode = ts.getErrorCode();
			CPISGeneral.ErrorLog_MT(5, errcode, 
							"GetPage_MT", ts.errorMsg, false, null);
			if (jtsopenedbyme == true) {
				transhandle.NGOCloseConnection();
			}
		        errormsg += " " + ts.errorMsg;
		        throw new JPISException (errcode,errormsg);

		}

		// Same arithmetic as in GetDocInFile_MT: the reported length plus Is_Server_Num, and the
		// received-buffer length passed as idocIndex.
		nFileLength.value += Is_Server_Num.value;
		int idocIndex = nBufLengthRCVD.value;

		try {
		// for SMSConnection
		short smsPort = 0;
		boolean parseFailed = false;
		String smsIpAddr = CImageServer.readIniForSMS("SMSIp", smsPortId.value,
							cabinetName);
		String smsport = CImageServer.readIniForSMS("SMSPort", smsPortId.value,
							cabinetName);
		try {
		        // An empty or out-of-range port string fails to parse and makes the fetch use the
		        // server-supplied address instead of SMS.
		        smsPort = Short.parseShort(smsport);
		} catch (NumberFormatException ex){
			parseFailed = true;
		}
                time4 = System.currentTimeMillis();

		// SMS is used only with a non-empty IP, a non-empty port and a successful parse. Both
		// branches pass pageNum and Buf through unchanged.
		if ((!smsIpAddr.equalsIgnoreCase("")) && (!smsport.equalsIgnoreCase("")) && (parseFailed == false)) {

			CPISGeneral.ErrorLog(6, 0,"RegisterConnection","Connecting to SMS using IP:"+smsIpAddr+": Port :"+smsPort+":");

			// Get From SMS
			CPISIOInterface.ISGetPage_MT(isindex,smsPortId.value,smsIpAddr,				
					     smsPort,iFSFlagout.value,	
					     Buf_copy.value,idocIndex,nFileLength.value,
                                             pageNum,Buf,smsVersion.value,
					     smsServerNum.value,Page_IP.value);
                        time5 = System.currentTimeMillis();

		} else {
			// Get From IS
			CPISIOInterface.ISGetPage_MT( isindex,smsPortId.value, 
					serverIP.value,isPortId.value,iFSFlagout.value, 
					Buf_copy.value,idocIndex,nFileLength.value,pageNum,
                                        Buf,smsVersion.value,smsServerNum.value, 
					Page_IP.value);

                        time5 = System.currentTimeMillis();
		}
		} catch (JPISException jj) {
			if (jtsopenedbyme == true) {
			transhandle.NGOCloseConnection();
			}
		throw jj;
		}
         	// The timing is recorded before the close, matching GetDocInFile_MT.
         	endtime = System.currentTimeMillis();
                if (CImageServer.ISPACKTIMELOG == true) {
	                CPISGeneral.SMSTimeLog_MT("Time taken by DocIndex: "+ m_nDocIndex, " in GetPage_MT", time1, time2, time3, time4, time5, endtime);
		}
		// This close runs only on success; the failure paths above have already closed an owned
		// handle.
		if (jtsopenedbyme == true) {
			transhandle.NGOCloseConnection();
		}
	}

}
