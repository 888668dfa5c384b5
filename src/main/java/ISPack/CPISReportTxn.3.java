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

/**
 * Static wrappers around JtsImgSrvr transaction server calls. Each method validates its arguments,
 * opens or wraps a connection, makes one server call, and checks both the returned status and the
 * returned list size. It closes the connection only if the method opened it. Every failure is
 * logged through ErrorLog_MT and then thrown as a JPISException with the same error code.
 */
public class CPISReportTxn implements JPISErrors, JPISConstants {
    /**
     * Asks the transaction server which documents of a volume block are to be replicated to
     * repSite. It fills the output holders and docIndexList. On success, noOfDocsToReplicate
     * equals docIndexList.size(). volumeId and repSite must be positive, iVolumeBlockId must be at
     * least 0, and every output holder must be non-null.
     */
    static public void GetDocListForRepForVolumeBlock_MT(JtsConnection jtsConnection, java.lang.String serverName, short portId, java.lang.String sCabinetName, short volumeId, short repSite, int iVolumeBlockId, int noOfDocuments, JPDBShort repVolumeBlkSize, JPDBString repVolName, JPDBChar repType, JPDBInteger newVolBlockId, JPDBInteger noOfDocsReplicated, JPDBInteger noOfDocsToReplicate, JPDBString replBlkPath, JPDBString repSiteAddress, JPDBShort repSitePortId, JPDBShort volHomeSiteId, JPDBInteger status, java.util.Vector docIndexList, JPDBShort repOnline) throws JPISException {
        JtsImgSrvr objGlobals = null;
        boolean connected = false;
        String encodingScheme = CImageServer.ISEncoding;
        String apiName = null;



        //Parameter Validation
        if ((jtsConnection == null) && (serverName == null)) {
            CPISGeneral.ErrorLog_MT(3, -6001, "GetDocListForRepForVolumeBlock_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null);
            throw new JPISException(-6001, "Invalid Socket Handle or Connection parameters to connect to Transaction Server.");
        }
        // Negative port ids are rejected.
        if (portId < 0 || portId > 65535) {
            CPISGeneral.ErrorLog_MT(3, -6001, "GetDocListForRepForVolumeBlock_MT", "Invalid PortId specified for Transaction Server.", false, null);
            throw new JPISException(-6001, "Invalid PortId : " + portId + " specified for Transaction Server.");
        }

        if (sCabinetName == null) {
            CPISGeneral.ErrorLog_MT(3, -6001, "GetDocListForRepForVolumeBlock_MT", "Invalid cabinet name specified.", false, null);
            throw new JPISException(-6001, "Invalid Cabinet Name : " + sCabinetName + " specified.");
        }

        if (volumeId <= 0) {
            CPISGeneral.ErrorLog_MT(3, -6001, "GetDocListForRepForVolumeBlock_MT", "Invalid VolumeId specified.", false, null);
            throw new JPISException(-6001, "Invalid VolumeId : " + volumeId + " specified.");
        }

        if (repSite <= 0) {
            CPISGeneral.ErrorLog_MT(3, -6001, "GetDocListForRepForVolumeBlock_MT", "Invalid ReplicaSite specified.", false, null);
            throw new JPISException(-6001, "Invalid ReplicaSite : " + repSite + " specified.");
        }

        // Block id 0 is accepted, unlike volumeId and repSite, which must be positive.
        if (iVolumeBlockId < 0) {
            CPISGeneral.ErrorLog_MT(3, -6001, "GetDocListForRepForVolumeBlock_MT", "Invalid Volume BlockId specified.", false, null);
            throw new JPISException(-6001, "Invalid Volume BlockId : " + iVolumeBlockId + " specified.");
        }

        // Every output holder below must be non-null because the server call writes into it.
        // Rejecting nulls here means no half-finished call is left open.
        if (repVolumeBlkSize == null) {
            CPISGeneral.ErrorLog_MT(3, -6001, "GetDocListForRepForVolumeBlock_MT", "Invalid Output Parameter for Volume Block Size:NULL specified", false, null);
            throw new JPISException(-6001, "Invalid Output Parameter for Volume Block Size:NULL specified.");
        }
        if (repVolName == null) {
            CPISGeneral.ErrorLog_MT(3, -6001, "GetDocListForRepForVolumeBlock_MT", "Invalid Output Parameter for Volume Name:NULL specified", false, null);
            throw new JPISException(-6001, "Invalid Output Parameter for Volume Name:NULL specified.");
        }
        if (repType == null) {
            CPISGeneral.ErrorLog_MT(3, -6001, "GetDocListForRepForVolumeBlock_MT", "Invalid Output Parameter for Volume Replicate Type:NULL specified", false, null);
            throw new JPISException(-6001, "Invalid Output Parameter for Volume Replicate Type:NULL specified.");
        }
        if (newVolBlockId == null) {
            CPISGeneral.ErrorLog_MT(3, -6001, "GetDocListForRepForVolumeBlock_MT", "Invalid Output Parameter for New Volume Block Id:NULL specified", false, null);
            throw new JPISException(-6001, "Invalid Output Parameter for New Volume Block Id:NULL specified.");
        }
        if (noOfDocsReplicated == null) {
            CPISGeneral.ErrorLog_MT(3, -6001, "GetDocListForRepForVolumeBlock_MT", "Invalid Output Parameter for No of Documents Replicated:NULL specified", false, null);
            throw new JPISException(-6001, "Invalid Output Parameter for No of Documents Replicated:NULL specified.");
        }
        if (noOfDocsToReplicate == null) {
            CPISGeneral.ErrorLog_MT(3, -6001, "GetDocListForRepForVolumeBlock_MT", "Invalid Output Parameter for No of Documents to Replicate:NULL specified", false, null);
            throw new JPISException(-6001, "Invalid Output Parameter for No of Documents to Replicate:NULL specified.");
        }
        if (replBlkPath == null) {
            CPISGeneral.ErrorLog_MT(3, -6001, "GetDocListForRepForVolumeBlock_MT", "Invalid Output Parameter for Volume Block Replicate Path:NULL specified", false, null);
            throw new JPISException(-6001, "Invalid Output Parameter for Volume Block Replicate Path:NULL specified.");
        }
        if (repSiteAddress == null) {
            CPISGeneral.ErrorLog_MT(3, -6001, "GetDocListForRepForVolumeBlock_MT", "Invalid Output Parameter for Replica Site Address:NULL specified", false, null);
            throw new JPISException(-6001, "Invalid Output Parameter for Replica Site Address:NULL specified.");
        }
        if (repSitePortId == null) {
            CPISGeneral.ErrorLog_MT(3, -6001, "GetDocListForRepForVolumeBlock_MT", "Invalid Output Parameter for Replica Site Port Id:NULL specified", false, null);
            throw new JPISException(-6001, "Invalid Output Parameter for Replica Site Port Id:NULL specified.");
        }
        if (volHomeSiteId == null) {
            CPISGeneral.ErrorLog_MT(3, -6001, "GetDocListForRepForVolumeBlock_MT", "Invalid Output Parameter for Volume Home Site Id:NULL specified", false, null);
            throw new JPISException(-6001, "Invalid Output Parameter for Volume Home Site Id:NULL specified.");
        }

        if (status == null) {
            CPISGeneral.ErrorLog_MT(3, -6001, "GetDocListForRepForVolumeBlock_MT", "Invalid Output Parameter for Status:NULL specified", false, null);
            throw new JPISException(-6001, "Invalid Output Parameter for Status:NULL specified.");
        }

        if (docIndexList == null) {
            CPISGeneral.ErrorLog_MT(3, -6001, "GetDocListForRepForVolumeBlock_MT", "Invalid Output Parameter for Document List:NULL specified", false, null);
            throw new JPISException(-6001, "Invalid Output Parameter for Document List:NULL specified.");
        }

        if (repOnline == null) {
            CPISGeneral.ErrorLog_MT(3, -6001, "GetDocListForRepForVolumeBlock_MT", "Invalid Output Parameter for Create Volume Block Flag:NULL specified", false, null);
            throw new JPISException(-6001, "Invalid Output Parameter for Create Volume Block Flag:NULL specified.");
        }

        // With JNDI enabled, the connection always comes from the configured provider URL, context
        // factory and lookup bean. jtsConnection, serverName and portId are validated above but
        // ignored on this path.
        if (CImageServer.IsJNDI == true) {
            //Open connection to Server
            try {
                objGlobals = new JtsImgSrvr(encodingScheme);
                objGlobals.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean);
                connected = true;
            } catch (JtsException e1) {
                // Keeps the server's own error code and message, so callers see the original
                // failure reason.
                int err_no = e1.getErrorCode();
                CPISGeneral.ErrorLog_MT(5, err_no, "GetDocListForRepForVolumeBlock_MT", e1.errorMsg, false, null);
                throw new JPISException(err_no, e1.errorMsg);
            }
        } else {
            if (jtsConnection == null) {
                try {
                    objGlobals = new JtsImgSrvr(encodingScheme);
                    objGlobals.NGOConnectToServer(serverName, portId, 0);
                    connected = true;
                } catch (JtsException e1) {
                    int err_no = e1.getErrorCode();
                    CPISGeneral.ErrorLog_MT(5, err_no, "GetDocListForRepForVolumeBlock_MT", e1.errorMsg, false, null);
                    throw new JPISException(err_no, e1.errorMsg);
                }
            } else {
                // Wraps the caller's connection. connected stays false, so no path below closes
                // it.
                objGlobals = new JtsImgSrvr(jtsConnection, encodingScheme);
            }
        }
        // Outputs the server call requires. Their values stay local and are not passed back to the
        // caller.
        JPDBInteger noOfDocsFound = new JPDBInteger();
        JPDBShort createRep = new JPDBShort();

        apiName = "4.0";

        try {

            // Writes all output holders and docIndexList in one call. status.value of 0 means
            // success.
            objGlobals.NGOISReplicateVolBlock(sCabinetName, volumeId, iVolumeBlockId, repSite, noOfDocuments, (short) 1,
            repVolName, repVolumeBlkSize, repType, newVolBlockId, noOfDocsReplicated, noOfDocsToReplicate, replBlkPath, repSiteAddress, repSitePortId, volHomeSiteId, status, docIndexList, noOfDocsFound, createRep, repOnline);

            // The server can report failure through status without throwing, so both status and
            // JtsException must be checked. The connection is closed before throwing because
            // nothing after this point runs.
            if (status.value != 0) {
                if (connected) {
                    objGlobals.NGOCloseConnection();
                }
                CPISGeneral.ErrorLog_MT(2, status.value, "GetDocListForRepForVolumeBlock_MT" + "/" + "NGOISReplicateVolBlock", status.errorMsg, false, null);
                throw new JPISException(status.value, status.errorMsg);
            }
        } catch (JtsException e1) {
            if (connected) {
                objGlobals.NGOCloseConnection();
            }
            int err_no = e1.getErrorCode();
            CPISGeneral.ErrorLog_MT(5, err_no, "GetDocListForRepForVolumeBlock_MT" + "/" + "NGOISReplicateVolBlock", e1.errorMsg, false, null);
            throw new JPISException(err_no, e1.errorMsg);
        }

        // The server reports the count separately from the list it fills. A count that differs
        // from the list size is treated as a bad reply (-6002), even though the server status was
        // 0.
        if (noOfDocsToReplicate.value != docIndexList.size()) {
            if (connected) {
                objGlobals.NGOCloseConnection();
            }
            CPISGeneral.ErrorLog_MT(2, -6002, "GetDocListForRepForVolumeBlock_MT", "Invalid Vector returned by Transaction Server", false, null);
            throw new JPISException(-6002, "Invalid Vector returned by Transaction Server");
        }

        // Only a connection opened in this method is closed. A JtsConnection supplied by the
        // caller stays open on every path, success or failure, and remains the caller's to close.
        if (connected) {
            objGlobals.NGOCloseConnection();
        }
        return;

    }

    /**
     * Fetches the site entries for one volume into vSiteInfoList and their count into nosites. On
     * success, nosites.value equals vSiteInfoList.size(). On any failure, nosites.value is -1
     * unless the server call already wrote it.
     */
    static public void GetSitesForVolume_MT(JtsConnection jtsConnection, java.lang.String serverName, short portId, java.lang.String sCabinetName, short volumeId, JPDBInteger nosites, java.util.Vector vSiteInfoList) throws JPISException {
        JPDBInteger status = new JPDBInteger();

        JtsImgSrvr objGlobals = null;
        boolean connected = false;
        String encodingScheme = CImageServer.ISEncoding;
        String apiName = null;
        if ((jtsConnection == null) && (serverName == null)) {
            CPISGeneral.ErrorLog_MT(3, -6001, "GetSitesForVolume_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null);
            throw new JPISException(-6001, "GetSitesForVolume_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.");
        }
        //Parameter Validation
        if (portId < 0 || portId > 65535) {
            CPISGeneral.ErrorLog_MT(3, -6001, "GetSitesForVolume_MT", "Invalid PortId specified for Transaction Server.", false, null);
            throw new JPISException(-6001, "GetSitesForVolume_MT: Invalid PortId : " + portId + " specified for Transaction Server.");
        }
        if (sCabinetName == null) {
            CPISGeneral.ErrorLog_MT(3, -6001, "GetSitesForVolume_MT", "Invalid cabinet name specified.", false, null);
            throw new JPISException(-6001, "GetSitesForVolume_MT : Invalid Cabinet Name : " + sCabinetName + " specified.");
        }
        if (volumeId <= 0) {
            CPISGeneral.ErrorLog_MT(3, -6001, "GetSitesForVolume_MT", "Invalid VolumeId specified.", false, null);
            throw new JPISException(-6001, "GetSitesForVolume_MT : Invalid VolumeId : " + volumeId + " specified.");
        }
        if (nosites == null) {
            CPISGeneral.ErrorLog_MT(3, -6001, "GetSitesForVolume_MT", "Invalid Output Parameter For NoOfSitesFnd:NULL specified.", false, null);
            throw new JPISException(-6001, "GetSitesForVolume_MT : Invalid NoOfSitesFnd : " + nosites + " specified.");
        }

        if (vSiteInfoList == null) {
            CPISGeneral.ErrorLog_MT(3, -6001, "GetSitesForVolume_MT", "Invalid Output Parameter For vSiteInfoList:NULL specified.", false, null);
            throw new JPISException(-6001, "GetSitesForVolume_MT : Invalid vSiteInfoList : " + vSiteInfoList + " specified.");
        }
        // Preset before connecting, so if the connect or the server call fails, the caller sees -1
        // rather than a leftover value from an earlier call.
        nosites.value = -1;
        if (CImageServer.IsJNDI == true) {
            //Open connection to Server
            try {
                objGlobals = new JtsImgSrvr(encodingScheme);
                objGlobals.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean);
                connected = true;
            } catch (JtsException e1) {
                int err_no = e1.getErrorCode();
                CPISGeneral.ErrorLog_MT(5, err_no, "GetSitesForVolume_MT" + "/" + "NGOConnectToServer", e1.errorMsg, false, null);
                // The message is prefixed with the method and call name, so the exception alone
                // shows which step failed.
                throw new JPISException(err_no, "GetSitesForVolume_MT" + "/" + "NGOConnectToServer : " + e1.errorMsg);
            }
        } else {
            if (jtsConnection == null) {
                try {
                    objGlobals = new JtsImgSrvr(encodingScheme);
                    objGlobals.NGOConnectToServer(serverName, portId, 0);
                    connected = true;
                } catch (JtsException e1) {
                    int err_no = e1.getErrorCode();
                    CPISGeneral.ErrorLog_MT(5, err_no, "GetSitesForVolume_MT" + "/" + "NGOConnectToServer", e1.errorMsg, false, null);
                    throw new JPISException(err_no, "GetSitesForVolume_MT" + "/" + "NGOConnectToServer : " + e1.errorMsg);
                }
            } else {
                objGlobals = new JtsImgSrvr(jtsConnection, encodingScheme);
            }
        }

        try {
            // Fills nosites and vSiteInfoList. status.value of 0 means success.
            objGlobals.NGOISGetSitesForVolume(sCabinetName, volumeId, nosites, status, vSiteInfoList);
            if (status.value != 0) {
                if (connected) {
                    objGlobals.NGOCloseConnection();
                }
                CPISGeneral.ErrorLog_MT(2, status.value, "GetSitesForVolume_MT" + "/" + "NGOISGetSitesForVolume", status.errorMsg, false, null);
                throw new JPISException(status.value, "GetSitesForVolume_MT" + "/" + "NGOISGetSitesForVolume: " + status.errorMsg);
            }
        } catch (JtsException e1) {

            if (connected) {
                objGlobals.NGOCloseConnection();
            }
            int err_no = e1.getErrorCode();
            CPISGeneral.ErrorLog_MT(5, err_no, "GetSitesForVolume_MT" + "/" + "NGOISGetSitesForVolume", "GetSitesForVolume_MT" + "/" + "NGOISGetSitesForVolume: " + e1.errorMsg, false, null);
            throw new JPISException(err_no, "GetSitesForVolume_MT" + "/" + "NGOISGetSitesForVolume: " + e1.errorMsg);
        }

        // A count that disagrees with the number of returned site entries is reported as -6002.
        if (nosites.value != vSiteInfoList.size()) {
            if (connected) {
                objGlobals.NGOCloseConnection();
            }
            CPISGeneral.ErrorLog_MT(5, -6002, "GetSitesForVolume_MT" + "/" + "NGOISGetSitesForVolume", "GetSitesForVolume_MT" + "/" + "NGOISGetSitesForVolume: Invalid Vector returned by Transaction Server", false, null);
            throw new JPISException(-6002, "GetSitesForVolume_MT" + "/" + "NGOISGetSitesForVolume: Invalid Vector returned by Transaction Server");
        }
        if (connected) {
            objGlobals.NGOCloseConnection();
        }
        return;

    }

    /**
     * Fetches the site list of a cabinet into vSiteList and its count into nosites. iStatus is
     * passed unchanged to the server call. On success, nosites.value equals vSiteList.size().
     */
    static public void GetSitesList_MT(JtsConnection jtsConnection, java.lang.String serverName, short portId, java.lang.String sCabinetName, JPDBInteger nosites, java.util.Vector vSiteList, int iStatus) throws JPISException {
        JPDBInteger status = new JPDBInteger();
        JtsImgSrvr objGlobals = null;
        boolean connected = false;
        String encodingScheme = CImageServer.ISEncoding;
        String apiName = null;

        //Validate Connection Parameters
        if ((jtsConnection == null) && (serverName == null)) {
            CPISGeneral.ErrorLog_MT(3, -6001, "GetSitesList_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null);
            throw new JPISException(-6001, "Invalid Socket Handle or Connection parameters to connect to Transaction Server.");
        }

        //Validate Parameters
        if (portId < 0 || portId > 65535) {
            CPISGeneral.ErrorLog_MT(3, -6001, "GetSitesList_MT", "Invalid PortId specified for Transaction Server.", false, null);
            throw new JPISException(-6001, "Invalid PortId : " + portId + " specified for Transaction Server.");
        }
        if (sCabinetName == null) {
            CPISGeneral.ErrorLog_MT(3, -6001, "GetSitesList_MT", "Invalid cabinet name specified.", false, null);
            throw new JPISException(-6001, "Invalid Cabinet Name : " + sCabinetName + " specified.");
        }
        if (nosites == null) {
            CPISGeneral.ErrorLog_MT(3, -6001, "GetSitesList_MT", "Invalid Output Parameter For NoOfSitesFnd:NULL specified.", false, null);
            throw new JPISException(-6001, "GetSitesList_MT : Invalid NoOfSitesFnd : " + nosites + " specified.");

        }
        if (vSiteList == null) {
            CPISGeneral.ErrorLog_MT(3, -6001, "GetSitesList_MT", "Invalid Output Parameter For vSiteList:NULL specified.", false, null);
            throw new JPISException(-6001, "GetSitesList_MT : Invalid vSiteList : " + vSiteList + " specified.");
        }
        // Preset before connecting, so a failed connect or server call leaves -1 rather than a
        // leftover value.
        nosites.value = -1;
        if (CImageServer.IsJNDI == true) {
            //Open connection to Server
            try {
                objGlobals = new JtsImgSrvr(encodingScheme);
                objGlobals.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean);
                connected = true;
            } catch (JtsException e1) {
                int err_no = e1.getErrorCode();
                CPISGeneral.ErrorLog_MT(5, err_no, "GetSitesList_MT" + "/" + "NGOConnectToServer", e1.errorMsg, false, null);
                throw new JPISException(err_no, e1.errorMsg);
            }
        } else {
            if (jtsConnection == null) {
                try {
                    objGlobals = new JtsImgSrvr(encodingScheme);
                    objGlobals.NGOConnectToServer(serverName, portId, 0);
                    connected = true;
                } catch (JtsException e1) {
                    int err_no = e1.getErrorCode();
                    CPISGeneral.ErrorLog_MT(5, err_no, "GetSitesList_MT" + "/" + "NGOConnectToServer", e1.errorMsg, false, null);
                    throw new JPISException(err_no, e1.errorMsg);
                }
            } else {
                objGlobals = new JtsImgSrvr(jtsConnection, encodingScheme);
            }
        }

        try {
            // Fills nosites and vSiteList. status.value of 0 means success.
            objGlobals.NGOISGetSitesList(sCabinetName, nosites, status, vSiteList, iStatus);
            if (status.value != 0) {
                if (connected) {
                    objGlobals.NGOCloseConnection();
                }
                CPISGeneral.ErrorLog_MT(2, status.value, "GetSitesList_MT" + "/" + "NGOISGetSitesList", status.errorMsg, false, null);
                throw new JPISException(status.value, status.errorMsg);
            }
        } catch (JtsException e1) {

            if (connected) {
                objGlobals.NGOCloseConnection();
            }
            int err_no = e1.getErrorCode();
            CPISGeneral.ErrorLog_MT(5, err_no, "GetSitesList_MT" + "/" + "NGOISGetSitesList", e1.errorMsg, false, null);
            throw new JPISException(err_no, e1.errorMsg);
        }
        // A count that disagrees with the number of returned sites is reported as -6002.
        if (nosites.value != vSiteList.size()) {
            if (connected) {
                objGlobals.NGOCloseConnection();
            }
            CPISGeneral.ErrorLog_MT(5, -6002, "GetSitesList_MT" + "/" + "NGOISGetSitesList", "Invalid Vector returned by Transaction Server", false, null);
            throw new JPISException(-6002, "Invalid Vector returned by Transaction Server");
        }
        if (connected) {
            objGlobals.NGOCloseConnection();
        }
        return;
    }

}
