/*
 * Checks the arguments for copying a document between a source and a destination storage service,
 * gets a transaction-server handle, and hands the copy to the ReplicateDocument_MT overload that
 * takes a JtsImgSrvr. The handle comes from a JNDI lookup when CImageServer.IsJNDI is set.
 * Otherwise it opens a new socket connection when no Connection is given, or wraps the caller's
 * Connection. Each rejected argument is logged through CPISGeneral.ErrorLog_MT and thrown as a
 * JPISException with code -6001. A connection opened here is closed after the delegated call, both
 * on normal return and on JPISException.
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

import NSMS.CSMSRqstr;
import java.io.RandomAccessFile;

/* -------------------------------------
Class CPISDocumentTxn Declaration
------------------------------------- */

public class	CPISDocumentTxn implements JPISErrors,JPISConstants{
     /**
      * Checks run in a fixed order and the first failure throws, so only one problem is reported
      * per call. SiteName, LockBy and ProcId must be non-null holders because they are passed
      * straight to the overload.
      */
     public static void ReplicateDocument_MT(	JtsConnection Connection, 
												String HostName, short PortId,
												CSMSRqstr Source_rqstr, 
												String Source_HostName, short Source_PortId,
												CSMSRqstr Dest_rqstr, 
												String Dest_HostName, short Dest_PortId,
												String CabinetName, JPISIsIndex IsIndex, 
												short ReplicaSite, int ReplicaVersionNumber,
												boolean EnableLogs, RandomAccessFile LogHandle, JPDBString SiteName, 
												JPDBInteger LockBy, JPDBShort ProcId) 
												throws JPISException{

				JtsImgSrvr destJtsImgSrvr;

				// Set only when this method opened the connection itself, and it decides whether
				// the connection is closed at the end.
				boolean AutoConnectToServer = false;

				String ErrorMsg = null;
				
				int ErrorCode = 0;

				// At least one of an open Connection or a HostName is needed. This check still
				// runs on the JNDI path, which uses neither of them.
				if((Connection == null) &&  (HostName == null) )
				{
					ErrorMsg = "Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
					CPISGeneral.ErrorLog_MT(	3,
												ErrorCode = -6001,
												"ReplicateDocument_MT",ErrorMsg,EnableLogs, LogHandle);
					throw new JPISException(ErrorCode,ErrorMsg);
				}
                                // A short port fails this test only when it is negative, so -1 is
                                // rejected and 0 passes.
                                if(PortId < 0 || PortId > 65535)
				{
					ErrorMsg = "Invalid PortId specified for Transaction Server.";
					CPISGeneral.ErrorLog_MT(	3,
												ErrorCode = -6001,
												"ReplicateDocument_MT",ErrorMsg,EnableLogs, LogHandle);
					// The logged text is generic, while the thrown message adds the offending
					// value.
					ErrorMsg = "Invalid PortId : " + PortId + " specified for Transaction Server.";
					throw new JPISException(ErrorCode,ErrorMsg);
				}

				// The source side needs either an existing requester or a host name to reach it.
				if((Source_rqstr == null) && (Source_HostName == null))
				{
					ErrorMsg = "Invalid Socket Handle or Connection parameters to connect to Source SMS.";
					CPISGeneral.ErrorLog_MT(	3,
												ErrorCode = -6001,
												"ReplicateDocument_MT",ErrorMsg,EnableLogs, LogHandle);
					throw new JPISException(ErrorCode,ErrorMsg);
				}
                                if(Source_PortId < 0 || Source_PortId > 65535)
				{
					ErrorMsg = "Invalid PortId specified for Source SMS.";
					CPISGeneral.ErrorLog_MT(	3,
												ErrorCode = -6001,
												"ReplicateDocument_MT",ErrorMsg,EnableLogs, LogHandle);
					ErrorMsg = "Invalid PortId : " + Source_PortId + " specified for Source SMS.";
					throw new JPISException(ErrorCode,ErrorMsg);
				}

				// The destination side uses the same either-or rule as the source.
				if((Dest_rqstr == null) && (Dest_HostName == null))
				{
					ErrorMsg = "Invalid Socket Handle or Connection parameters to connect to Destination SMS.";
					CPISGeneral.ErrorLog_MT(	3,
												ErrorCode = -6001,
												"ReplicateDocument_MT",ErrorMsg,EnableLogs, LogHandle);
					throw new JPISException(ErrorCode,ErrorMsg);
				}
                                if(Dest_PortId < 0 || Dest_PortId > 65535)
				{
					ErrorMsg = "Invalid PortId specified for Destination SMS.";
					CPISGeneral.ErrorLog_MT(	3,
												ErrorCode = -6001,
												"ReplicateDocument_MT",ErrorMsg,EnableLogs, LogHandle);
					ErrorMsg = "Invalid PortId : " + Dest_PortId + " specified for Destination SMS.";
					throw new JPISException(ErrorCode,ErrorMsg);
				}

				if(CabinetName == null)
				{
					ErrorMsg = "Invalid cabinet name specified.";
					CPISGeneral.ErrorLog_MT(	3,
												ErrorCode = -6001,
												"ReplicateDocument_MT",ErrorMsg,EnableLogs, LogHandle);
					// CabinetName is null here, so string concatenation puts the literal text null
					// into the message.
					ErrorMsg = "Invalid Cabinet Name : "+CabinetName+" specified.";
					throw new JPISException(ErrorCode,ErrorMsg);
				}
				if(IsIndex == null)
				{
					ErrorMsg = "Invalid IsIndex specified.";
					CPISGeneral.ErrorLog_MT(	3,
												ErrorCode = -6001,
												"ReplicateDocument_MT",ErrorMsg,EnableLogs, LogHandle);
					ErrorMsg = "Invalid IsIndex : NULL  specified.";
					throw new JPISException(ErrorCode,ErrorMsg);
				}
				// Zero and negative site numbers are rejected, so 1 is the smallest accepted
				// value.
				if(ReplicaSite <= 0)
				{
					ErrorMsg = "Invalid ReplicaSite specified.";
					CPISGeneral.ErrorLog_MT(	3,
												ErrorCode = -6001,
												"ReplicateDocument_MT",ErrorMsg,EnableLogs, LogHandle);
					ErrorMsg = "Invalid ReplicaSite : " + ReplicaSite + " specified.";
					throw new JPISException(ErrorCode,ErrorMsg);
				}
				if(SiteName == null)
				{
					ErrorMsg = "Invalid Output Parameter For SiteName:NULL specified.";
					CPISGeneral.ErrorLog_MT(	3,
												ErrorCode = -6001,
												"ReplicateDocument_MT",ErrorMsg,EnableLogs, LogHandle);
					ErrorMsg = "Invalid Output Parameter For SiteName:NULL specified.";
					throw new JPISException(ErrorCode,ErrorMsg);
				}
				if(LockBy == null)
				{
					ErrorMsg = "Invalid Output Parameter For LockBy:NULL specified.";
					CPISGeneral.ErrorLog_MT(	3,
												ErrorCode = -6001,
												"ReplicateDocument_MT",ErrorMsg,EnableLogs, LogHandle);
					// As with CabinetName, LockBy is null here and appears as null in the text.
					ErrorMsg = "Invalid Output Parameter For LockBy: " + LockBy + " specified.";
					throw new JPISException(ErrorCode,ErrorMsg);
				}
				if(ProcId == null)
				{
					ErrorMsg = "Invalid Output Parameter For ProcId:NULL specified.";
					CPISGeneral.ErrorLog_MT(	3,
												ErrorCode = -6001,
												"ReplicateDocument_MT",ErrorMsg,EnableLogs, LogHandle);
					ErrorMsg = "Invalid Output Parameter For ProcId : " + ProcId + " specified.";
					throw new JPISException(ErrorCode,ErrorMsg);
				}

				// The JNDI settings take precedence, so a caller-supplied Connection or HostName
				// is ignored on this path.
				if(CImageServer.IsJNDI)
				{
					try
					{
						destJtsImgSrvr = new JtsImgSrvr(CImageServer.ISEncoding);
						destJtsImgSrvr.NGOConnectToServer(	CImageServer.ISProviderURL,
															CImageServer.ISJndiContextFactory,
															CImageServer.ISLookupBean);
						AutoConnectToServer = true;
					}
					catch(JtsException jtsExcp)
					{
						ErrorMsg = jtsExcp.errorMsg;
						ErrorCode = jtsExcp.getErrorCode();
						// Unlike the other branches, this log call passes false and null instead
						// of the caller's log settings, and the rethrown message gains the method
						// name as a prefix.
						CPISGeneral.ErrorLog_MT(	5,
													ErrorCode,
													"ReplicateDocument_MT",ErrorMsg,false,null);
						ErrorMsg = "ReplicateDocument_MT : " + ErrorMsg;
						throw new JPISException(ErrorCode,ErrorMsg);
					}
				}
				else if(Connection == null)
				{
					try
					{
						destJtsImgSrvr = new JtsImgSrvr(CImageServer.ISEncoding);
						// Opens a fresh socket to HostName and PortId, and this connection is
						// owned by this method.
						destJtsImgSrvr.NGOConnectToServer(HostName, PortId,0);
						AutoConnectToServer = true;
					}
					catch(JtsException jtsExcp)
					{
						ErrorMsg = jtsExcp.errorMsg;
						ErrorCode = jtsExcp.getErrorCode();
						CPISGeneral.ErrorLog_MT(	5,
													ErrorCode,
													"ReplicateDocument_MT",ErrorMsg,EnableLogs, LogHandle);
						ErrorMsg = jtsExcp.errorMsg;
						throw new JPISException(ErrorCode,ErrorMsg);
					}
				}
				else
				{
					// Wraps the caller's connection, leaving AutoConnectToServer false so the
					// caller keeps ownership and it stays open.
					destJtsImgSrvr = new JtsImgSrvr(Connection,CImageServer.ISEncoding);
				}

				try
				{
					// The source is reached through its requester or host and port, and the
					// destination through destJtsImgSrvr plus its own requester or host and port.
					// Null and zero fill the two arguments between them.
					ReplicateDocument_MT(	Source_rqstr, Source_HostName, Source_PortId, null, (short) 0,
											destJtsImgSrvr, Dest_rqstr, Dest_HostName, Dest_PortId,
											CabinetName, IsIndex, ReplicaSite, ReplicaVersionNumber,
											EnableLogs, LogHandle,SiteName, LockBy, ProcId);

				}catch(JPISException jPISException)
				{
					// Close only a connection opened here
					if(AutoConnectToServer)
						destJtsImgSrvr.NGOCloseConnection();
					// The original exception is rethrown unchanged after the cleanup above.
					throw jPISException;
				}
				// On normal return, only a connection opened here is closed.
				if(AutoConnectToServer)
					destJtsImgSrvr.NGOCloseConnection();
	}


}
