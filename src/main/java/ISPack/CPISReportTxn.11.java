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
 * Static wrappers around two image-server report calls. Each one picks a connection, runs the
 * call, checks the returned counts against the filled vectors, and logs every failure before
 * rethrowing it as a JPISException.
 */
public class CPISReportTxn implements JPISErrors, JPISConstants {
    /**
     * Fills the two caller-supplied vectors in place, and totalCount and freeCount receive the
     * counts the server reports for them. Neither count holder is checked for null here.
     */
    public static void GetPreCompactionInfo_MT(JtsConnection socketHandle, String serverName, short portId, String cabinetName, Vector vecSitVolTotalSize, Vector vecSitVolFreeSize, JPDBInteger totalCount, JPDBInteger freeCount) throws JPISException {
        JPDBInteger errCode = new JPDBInteger();
        JtsImgSrvr imgServer = null;
        // Set only when this method opened the connection itself. Only then is it closed, so a
        // caller's socketHandle stays open for further use.
        boolean localConnect = false;
        String encoding = CImageServer.ISEncoding;
        // Either a live handle or a server name is required, even though the JNDI branch below
        // uses neither.
        if (socketHandle == null && serverName == null) {
            CPISGeneral.ErrorLog_MT(3, -6001, "GetPreCompactionInfo_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null);
            throw new JPISException(-6001, "Invalid Socket Handle or Connection parameters to connect to Transaction Server.");
        }
        if (portId < 0 || portId > 65535) {
            CPISGeneral.ErrorLog_MT(3, -6001, "GetPreCompactionInfo_MT", "Invalid PortId specified for Transaction Server.", false, null);
            throw new JPISException(-6001, "Invalid PortId : " + portId + " specified for Transaction Server.");
        }
        if (cabinetName == null) {
            CPISGeneral.ErrorLog_MT(3, -6001, "GetPreCompactionInfo_MT", "Invalid cabinet name specified.", false, null);
            throw new JPISException(-6001, "Invalid Cabinet Name : " + cabinetName + " specified.");
        }
        if (vecSitVolTotalSize == null) {
            CPISGeneral.ErrorLog_MT(3, -6001, "GetPreCompactionInfo_MT", "Invalid Output Parameter For SitVolTotalSize:NULL specified.", false, null);
            throw new JPISException(-6001, "GetPreCompactionInfo_MT : Invalid SitVolTotalSize : " + vecSitVolTotalSize + " specified.");
        }
        if (vecSitVolFreeSize == null) {
            CPISGeneral.ErrorLog_MT(3, -6001, "GetPreCompactionInfo_MT", "Invalid Output Parameter For SitVolFreeSize:NULL specified.", false, null);
            throw new JPISException(-6001, "GetPreCompactionInfo_MT : Invalid SitVolFreeSize : " + vecSitVolFreeSize + " specified.");
        }
        // JNDI takes precedence. With it enabled a new connection is always opened and a supplied
        // socketHandle is ignored.
        if (CImageServer.IsJNDI == true) { // connect through JNDI lookup
            try {
                imgServer = new JtsImgSrvr(encoding);
                imgServer.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean);
                localConnect = true;
            } catch (JtsException jtcabExcp) {
                int ErrorCode = jtcabExcp.getErrorCode();
                CPISGeneral.ErrorLog_MT(5, ErrorCode, "GetPreCompactionInfo_MT/NGOConnectToServer", jtcabExcp.errorMsg, false, null);
                throw new JPISException(ErrorCode, jtcabExcp.errorMsg);
            }
        } else { // connect to the given server and port
            if (socketHandle == null) {
                try {
                    imgServer = new JtsImgSrvr(encoding);
                    imgServer.NGOConnectToServer(serverName, portId , 0);
                    localConnect = true;
                } catch (JtsException jtcabExcp) {
                    int ErrorCode = jtcabExcp.getErrorCode();
                    CPISGeneral.ErrorLog_MT(5, ErrorCode, "GetPreCompactionInfo_MT/NGOConnectToServer", jtcabExcp.errorMsg, false, null);
                    throw new JPISException(ErrorCode, jtcabExcp.errorMsg);
                }
            } else { // Socket connection available
                imgServer = new JtsImgSrvr(socketHandle, encoding);
            }
        }
        try { // try by using available connection
            // A nonzero errCode is a server-side failure reported without an exception. Both kinds
            // of failure are logged and rethrown with the server's code and message.
            imgServer.NGOISGetPreCompactionInfo(cabinetName, errCode, vecSitVolTotalSize, vecSitVolFreeSize, totalCount, freeCount);

            if (errCode.value != 0) {
                if (localConnect) {
                    imgServer.NGOCloseConnection();
                }
                CPISGeneral.ErrorLog_MT(2, errCode.value, "GetPreCompactionInfo_MT/NGOISPreCompactionInfo", errCode.errorMsg, false, null);
                throw new JPISException(errCode.value, errCode.errorMsg);
            }
        } catch (JtsException jtcabExcp) {
            if (localConnect) {
                imgServer.NGOCloseConnection();
            }
            int ErrorCode = jtcabExcp.getErrorCode();
            CPISGeneral.ErrorLog_MT(5, ErrorCode, "GetPreCompactionInfo_MT/NGOISPreCompactionInfo", jtcabExcp.errorMsg, false, null);
            throw new JPISException(ErrorCode, jtcabExcp.errorMsg);
        }

        // The server's counts must equal the number of entries in the vectors, otherwise the
        // result is rejected with -6002. The check uses the vectors' full size, so entries already
        // present before the call are counted too.
        if (totalCount.value != vecSitVolTotalSize.size()) {
            if (localConnect) {
                imgServer.NGOCloseConnection();
            }
            String strMessage = "Invalid Vector returned by Transaction Server";
            CPISGeneral.ErrorLog_MT(5, -6002, "GetPreCompactionInfo_MT/NGOISGetPreCompactionInfo", strMessage, false, null);
            throw new JPISException(-6002, strMessage);
        }
        if (freeCount.value != vecSitVolFreeSize.size()) {
            if (localConnect) {
                imgServer.NGOCloseConnection();
            }

            String strMessage = "Invalid Vector returned by Transaction Server";
            CPISGeneral.ErrorLog_MT(5, -6002, "GetPreCompactionInfo_MT/NGOISGetPreCompactionInfo", strMessage, false, null);
            throw new JPISException(-6002, strMessage);
        }
        // There is no finally block. Every exit path above closes a locally opened connection
        // itself, and any new exit must do the same.
        if (localConnect) {
            imgServer.NGOCloseConnection();
        }
    }

    /**
     * Fills vReport in place with the audit records and sets noOfRecords to the count the server
     * reports. auditType, auditFlags, startDate and endDate are passed on unchecked, so null dates
     * reach the server call as they are.
     */
    public static void FetchAuditReport_MT(JtsConnection socketHandle, String serverName, short portId, String cabinetName, short auditType, short auditFlags, String startDate, String endDate, JPDBInteger noOfRecords, Vector vReport) throws JPISException {
        JPDBInteger errCode = new JPDBInteger();
        JtsImgSrvr imgServer = null;
        boolean localConnect = false;
        String encoding = CImageServer.ISEncoding;
        if (socketHandle == null && serverName == null) {
            CPISGeneral.ErrorLog_MT(3, -6001, "FetchAuditReport_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null);
            throw new JPISException(-6001, "FetchAuditReport_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.");
        }
        if (portId < 0 || portId > 65535) {
            CPISGeneral.ErrorLog_MT(3, -6001, "FetchAuditReport_MT", "Invalid PortId specified for Transaction Server.", false, null);
            throw new JPISException(-6001, "FetchAuditReport_MT : Invalid PortId : " + portId + " specified for Transaction Server.");
        }
        if (cabinetName == null) {
            CPISGeneral.ErrorLog_MT(3, -6001, "FetchAuditReport_MT", "Invalid cabinetName specified", false, null);
            throw new JPISException(-6001, "FetchAuditReport_MT : Invalid cabinetName (null) specified.");
        }
        if (noOfRecords == null) {
            CPISGeneral.ErrorLog_MT(3, -6001, "FetchAuditReport_MT", "Invalid Output Parameter For NoOfRecords:NULL specified.", false, null);
            throw new JPISException(-6001, "FetchAuditReport_MT : Invalid NoOfRecords : " + noOfRecords + " specified.");
        }
        if (vReport == null) {
            CPISGeneral.ErrorLog_MT(3, -6001, "FetchAuditReport_MT", "Invalid Output Parameter For vReport:NULL specified.", false, null);
            throw new JPISException(-6001, "FetchAuditReport_MT : Invalid vReport : " + vReport + " specified.");
        }
        // Same connection order as GetPreCompactionInfo_MT: JNDI first, then a new connection to
        // serverName, then the caller's handle.
        if (CImageServer.IsJNDI == true) { // connect through JNDI lookup
            try {
                imgServer = new JtsImgSrvr(encoding);
                imgServer.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean);
                localConnect = true;
            } catch (JtsException jtcabExcp) {
                int ErrorCode = jtcabExcp.getErrorCode();
                CPISGeneral.ErrorLog_MT(5, ErrorCode, "FetchAuditReport_MT/NGOConnectToServer", jtcabExcp.errorMsg, false, null);
                throw new JPISException(ErrorCode, "FetchAuditReport_MT/NGOConnectToServer : " + jtcabExcp.errorMsg);
            }
        } else { // connect to the given server and port
            if (socketHandle == null) {
                try {
                    imgServer = new JtsImgSrvr(encoding);
                    imgServer.NGOConnectToServer(serverName, portId, 0);
                    localConnect = true;
                } catch (JtsException jtcabExcp) {
                    int ErrorCode = jtcabExcp.getErrorCode();
                    CPISGeneral.ErrorLog_MT(5, ErrorCode, "FetchAuditReport_MT/NGOConnectToServer", jtcabExcp.errorMsg, false, null);
                    throw new JPISException(ErrorCode, "FetchAuditReport_MT/NGOConnectToServer : " + jtcabExcp.errorMsg);
                }
            } else { // Socket connection available
                imgServer = new JtsImgSrvr(socketHandle, encoding);
            }
        }

        try { // try by using available connection
            imgServer.NGOISFetchAuditReport(cabinetName, auditType, auditFlags, startDate, endDate, errCode, noOfRecords, vReport);

            if (errCode.value != 0) {
                CPISGeneral.ErrorLog_MT(2, errCode.value, "FetchAuditReport_MT", errCode.errorMsg, false, null);
                String strMessage = "FetchAuditReport_MT/NGOISFetchAuditReport : " + errCode.errorMsg;
                if (localConnect) {
                    imgServer.NGOCloseConnection();
                }
                throw new JPISException(errCode.value, strMessage);
            }

        } catch (JtsException jtcabExcp) {
            int ErrorCode = jtcabExcp.getErrorCode();
            CPISGeneral.ErrorLog_MT(5, ErrorCode, "FetchAuditReport_MT", jtcabExcp.errorMsg, false, null);
            String strMessage = "FetchAuditReport_MT/NGOISFetchAuditReport : " + jtcabExcp.errorMsg;
            if (localConnect) {
                imgServer.NGOCloseConnection();
            }
            throw new JPISException(ErrorCode, strMessage);
        }
        // A record count that disagrees with the vector size is rejected. As above, a locally
        // opened connection is closed before throwing.
        if (noOfRecords.value != vReport.size()) {
            CPISGeneral.ErrorLog_MT(5, -6002, "FetchAuditReport_MT", "Invalid Vector returned by Transaction Server", false, null);
            String strMessage = "FetchAuditReport_MT : Invalid Vector returned by Transaction Server";
            if (localConnect) {
                imgServer.NGOCloseConnection();
            }
            throw new JPISException(-6002, strMessage);
        }
        if (localConnect)
            imgServer.NGOCloseConnection();
    }
}
