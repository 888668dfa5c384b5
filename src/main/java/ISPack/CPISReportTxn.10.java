package ISPack;

import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;

import Jdts.Client.JtsConnection;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBFragment;
import Jdts.DataObject.JPDBISIdPath;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;
import NSMS.SMSFileInfo;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

/**
 * Static helpers that run report transactions against the Transaction Server. Each method follows
 * the same pattern. It validates the arguments. It opens or wraps a server connection. It issues
 * the calls. It turns a nonzero Status or a JtsException into a logged JPISException. It closes
 * the connection only if the method opened it itself.
 */
public class CPISReportTxn  implements JPISErrors, JPISConstants
{
    
    /**
     * Fills rTotalNoOfRecords and rVolBlocksList with the volume records of one site in the
     * cabinet. It throws JPISException on bad arguments, a connection failure, a nonzero server
     * status, or a count that does not match the vector size.
     */
    public static void GetVolumesInfoForSite_MT ( JtsConnection connector
                                        ,String vIpAddr
                                        ,short vPort
                                        ,String vCabinetName
                                        ,short vSiteId
                                        ,JPDBInteger rTotalNoOfRecords
                                        ,Vector rVolBlocksList
                                        ) throws JPISException
    {
        JPDBInteger Status = new JPDBInteger ();
        JtsImgSrvr  NGOTxn = null;
        boolean IsConnected = false;
        byte [] DefaultArmProtocol = null;
        // The encoding is read once and used for whichever of the three ways the server object is
        // built below.
        String vEncoding = CImageServer.ISEncoding;
        /*
        * Check if the Server Name & Socket IP Address are NULL 
        */
        if ((connector == null) && (vIpAddr == null))
        {
            // One of connector or vIpAddr must be non-null. The check runs before the JNDI test,
            // so a JNDI caller must still pass one of them even though neither is used on that
            // path.
            CPISGeneral.ErrorLog_MT ( 3,
                                    -6001,
                                    "GetVolumesInfoForSite_MT",
                                    "Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
                                    false,
                                    null);
            throw new JPISException (-6001,
                                    "GetVolumesInfoForSite_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.");
        }
        // A negative port is rejected with -6001 before any connection is attempted.
        if ((vPort < 0)
                || (vPort > 65535))
        {
            CPISGeneral.ErrorLog_MT ( 3,
                                    -6001,
                                    "GetVolumesInfoForSite_MT",
                                    "Invalid PortId specified for Transaction Server.",
                                    false,
                                    null);
            throw new JPISException (-6001,
                                    "GetVolumesInfoForSite_MT : Invalid PortId : " + vPort + " specified for Transaction Server.");    
        }
        if (vCabinetName == null)
        {
            CPISGeneral.ErrorLog_MT ( 3,
                                    -6001,
                                    "GetVolumesInfoForSite_MT",
                                    "Invalid cabinetName specified",
                                    false,
                                    null);
            throw new JPISException (-6001,
                                    "GetVolumesInfoForSite_MT : Invalid cabinetName (null) specified.");
        }
        // Both output holders must be non-null because the server call writes into them. A null
        // holder is rejected up front with -6001.
        if (rTotalNoOfRecords == null)
        {
            CPISGeneral.ErrorLog_MT ( 3,
                                    -6001,
                                    "GetVolumesInfoForSite_MT",
                                    "Invalid Output Parameter For TotalNoOfRecords:NULL specified.",
                                    false,
                                    null);
            throw new JPISException (-6001,
                                    "GetVolumesInfoForSite_MT : Invalid TotalNoOfRecords : " + rTotalNoOfRecords + " specified.");        
        }
        if (rVolBlocksList == null)
        {
            CPISGeneral.ErrorLog_MT ( 3,
                                    -6001,
                                    "GetVolumesInfoForSite_MT",
                                    "Invalid Output Parameter For vVolBlocksList:NULL specified.",
                                    false,
                                    null);
            throw new JPISException (-6001,
                                    "GetVolumesInfoForSite_MT : Invalid vVolBlocksList : " + rVolBlocksList + " specified.");        
        }
        /*
        * Obtain the server object: through JNDI if configured, else by connecting
        * to the given address when no connection is passed, else on top of the
        * given connection (which is a connection obtained from a pool in case of
        * JavaClient/AppletClient).
        */
        if (CImageServer.IsJNDI)
        {
            // In JNDI mode a new connection is always opened from the CImageServer settings. Any
            // connector or address passed in is ignored.
            try
            {
                NGOTxn = new JtsImgSrvr (vEncoding);
                NGOTxn.NGOConnectToServer ( CImageServer.ISProviderURL
                                            ,CImageServer.ISJndiContextFactory
                                            ,CImageServer.ISLookupBean);
                // IsConnected is set only after this method has opened the connection itself. From
                // here on it marks that the method owns the connection and must close it on every
                // exit.
                IsConnected = true;
            }
            catch (JtsException NGOEx)
            {
                JtsException Ex = null;
                int vExceptionErrCode = NGOEx.getErrorCode ();
                CPISGeneral.ErrorLog_MT ( 5,
                                        vExceptionErrCode,
                                        "GetVolumesInfoForSite_MT/NGOConnectToServer",
                                        NGOEx.errorMsg,
                                        false,
                                        null);
                throw new JPISException(vExceptionErrCode,
                                        "GetVolumesInfoForSite_MT/NGOConnectToServer : " + NGOEx.errorMsg);    
            }
        }
        else if (connector == null)
        {
            try
            {
                NGOTxn = new JtsImgSrvr (vEncoding);
                NGOTxn.NGOConnectToServer ( vIpAddr,
                                            vPort,
                                            0);
                IsConnected = true;
            }
            catch (JtsException NGOEx)
            {
                JtsException Ex = null;
                int vExceptionErrCode = NGOEx.getErrorCode ();
                CPISGeneral.ErrorLog_MT ( 5,
                                        vExceptionErrCode,
                                        "GetVolumesInfoForSite_MT/NGOConnectToServer",
                                        NGOEx.errorMsg,
                                        false,
                                        null);
                throw new JPISException(vExceptionErrCode,
                                        "GetVolumesInfoForSite_MT/NGOConnectToServer : " + NGOEx.errorMsg);    
            }
                
        }
        else
        {
            // The caller's connection is wrapped, and IsConnected stays false, so no path in this
            // method closes it. Ownership stays with the caller.
            NGOTxn = new JtsImgSrvr (connector,vEncoding);
        }
        /*
        * Issue NGOIS call to Txn Server
        */
        try
        {
            // The server writes the record count and the records into the caller's holders. They
            // are already filled even if a later check throws.
            NGOTxn.NGOISGetVolumesInfoForSite ( vCabinetName
                                                ,vSiteId
                                                ,Status
                                                ,rTotalNoOfRecords
                                                ,rVolBlocksList
                                                );
            /*
            * Check the Result Code value for Status.
            */
            if (Status.value != 0)
            {
                /*
                * TXN Server has returned an errorcode.Create a exception for the
                * JPISException and return
                */
                CPISGeneral.ErrorLog_MT ( 2,
                                        Status.value,
                                        "GetVolumesInfoForSite_MT",
                                        Status.errorMsg,
                                        false,
                                        null);
                // The exception is built from Status before the connection is closed. It is thrown
                // only after the close, so an owned connection is never left open on this path.
                JPISException ISEx = new JPISException (Status.value, "GetVolumesInfoForSite_MT/NGOISGetVolumesInfoForSite : " + Status.errorMsg);
                if(IsConnected)
                    NGOTxn.NGOCloseConnection();
                throw ISEx;
            }
        }
        catch (JtsException NGOEx)
        {
            int vExceptionErrCode = NGOEx.getErrorCode ();
            CPISGeneral.ErrorLog_MT ( 5,
                                    vExceptionErrCode,
                                    "GetVolumesInfoForSite_MT",
                                    NGOEx.errorMsg,
                                    false,
                                    null);
            if(IsConnected)
                NGOTxn.NGOCloseConnection();
            throw new JPISException(vExceptionErrCode,
                                    "GetVolumesInfoForSite_MT/NGOISGetVolumesInfoForSite : " + NGOEx.errorMsg);    
        }
        // The reported count must equal the vector's full size. Elements already in the caller's
        // vector are counted too. A mismatch is reported as -6002.
        if (rTotalNoOfRecords.value != rVolBlocksList.size())
        {
            /*
            * In either case return back to the Calling Program with the error code reason
            */
            CPISGeneral.ErrorLog_MT ( 5,
                                    -6002,
                                    "GetVolumesInfoForSite_MT",
                                    "Invalid Vector returned by Transaction Server",
                                    false,
                                    null);                            
            JPISException ISEx = new JPISException (-6002,
                                                    "GetVolumesInfoForSite_MT : Invalid Vector returned by Transaction Server");
            if(IsConnected)
                    NGOTxn.NGOCloseConnection();
            throw ISEx;
        }
        
        // Normal exit. An owned connection is closed; a wrapped one is left to the caller.
        if(IsConnected)
                    NGOTxn.NGOCloseConnection();
    }
    
    /**
    * This method fetches the missing files information.
    * <li> Issues the Transaction to Txn Server for ISGetVolBlocksList.
    * <li> Obtains the VolBlocks for the Volume.
    * <li> Obtains [BlockName, FileType, BlockAttribute, Sequence] for each block.
    * <li> Fabricates the file name for Each File.
    * <li> Checks the file availability in the Disk.
    * <li> Prepares a list of missing files with the file name.
    * <li> Returns the List to the caller.
    * @param connector
    * @param vIpAddr
    * @param PortId
    * @param cabinetName
    * @param volumeId
    * @param siteId
    * @param iMissingFileCount JPDBShort for output.
    * @param vFileList       HashMap for output.Returns the list of Missing files
    *                           in the HashMap.
    * @throws JPISException
    */
    public static void GetMissFileList_MT ( JtsConnection connector
                                            ,String vIpAddr
                                            ,short PortId
                                            ,String cabinetName
                                            ,short volumeId
                                            ,short siteId
                                            ,JPDBShort iMissingFileCount
                                            ,HashMap vFileList
                                            ) throws JPISException
    {
        JtsImgSrvr  NGOTxn = null;    //Txn implementor of BOF.
        JPDBInteger Status = null;    //Status of the functional method.
        
        String encoding = CImageServer.ISEncoding; 
        
        /*
        * Check if the Server Name & Socket IP Address are NULL 
        */
        if (connector == null && vIpAddr == null)
        {
            CPISGeneral.ErrorLog_MT ( 3,
                                    -6001,
                                    "GetMissFileList_MT",
                                    "Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
                                    false,
                                    null);
            throw new JPISException (-6001,
                                    "GetMissFileList_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.");
        }
        
        if ((PortId < 0)
                || (PortId > 65535))
        {
            CPISGeneral.ErrorLog_MT ( 3,
                                    -6001,
                                    "GetMissFileList_MT",
                                    "Invalid PortId specified for Transaction Server.",
                                    false,
                                    null);
            throw new JPISException (-6001,
                                    "GetMissFileList_MT : Invalid PortId : " + PortId + " specified for Transaction Server.");    
        }
        
        if (cabinetName == null)
        {
            CPISGeneral.ErrorLog_MT ( 3,
                                    -6001,
                                    "GetMissFileList_MT",
                                    "Invalid cabinetName specified",
                                    false,
                                    null);
            throw new JPISException (-6001,
                                    "GetMissFileList_MT : Invalid cabinetName (null) specified.");
        }
        
        // volumeId must be positive; zero or a negative value gives -6001.
        if (volumeId <= 0)
        {
            CPISGeneral.ErrorLog_MT ( 3,
                                    -6001,
                                    "GetMissFileList_MT",
                                    "Invalid VolumeId specified",
                                    false,
                                    null);
            throw new JPISException (-6001,
                                    "GetMissFileList_MT : Invalid VolumeId :" + volumeId + " specified.");
        }
        
        if (iMissingFileCount == null)
        {
            CPISGeneral.ErrorLog_MT ( 3,
                                    -6001,
                                    "GetMissFileList_MT",
                                    "Invalid Output Parameter For TotalNoOfRecords:NULL specified.",
                                    false,
                                    null);
            throw new JPISException (-6001,
                                    "GetMissFileList_MT : Invalid TotalNoOfRecords : " + iMissingFileCount + " specified.");        
        }
        
        if (vFileList == null)
        {
            CPISGeneral.ErrorLog_MT ( 3,
                                    -6001,
                                    "GetMissFileList_MT",
                                    "Invalid Output Parameter For vFileList:NULL specified.",
                                    false,
                                    null);
            throw new JPISException (-6001,
                                    "GetMissFileList_MT : Invalid vFileList : " + vFileList + " specified.");        
        }
        
        boolean IsConnected = false;
        byte [] DefaultArmWithKeyProtocol = null;
        
        /*
        * Obtain the server object: through JNDI if configured, else by connecting
        * to the given address when no connection is passed, else on top of the
        * given connection (which is a connection obtained from a pool in case of
        * JavaClient/AppletClient).
        */
        if ( CImageServer.IsJNDI )
        {
            try
            {
                NGOTxn = new JtsImgSrvr (encoding);
                NGOTxn.NGOConnectToServer ( CImageServer.ISProviderURL
                                            ,CImageServer.ISJndiContextFactory
                                            ,CImageServer.ISLookupBean);
                // Same ownership rule as above: true only when this method opened the connection.
                IsConnected = true;
            }
            catch (JtsException NGOEx)
            {
                JtsException Ex = null;
                
                int vExceptionErrCode = NGOEx.getErrorCode ();
                CPISGeneral.ErrorLog_MT ( 5,
                                        vExceptionErrCode,
                                        "GetMissFileList_MT/NGOConnectToServer",
                                        NGOEx.errorMsg,
                                        false,
                                        null);
                throw new JPISException(vExceptionErrCode,
                                        "GetMissFileList_MT/NGOConnectToServer : " + NGOEx.errorMsg);    
            }
        }
        else if (connector == null)
        {
            try
            {
                NGOTxn = new JtsImgSrvr (encoding);
                NGOTxn.NGOConnectToServer ( vIpAddr,
                                            PortId,
                                            0);
                IsConnected = true;
            }
            catch (JtsException NGOEx)
            {
                JtsException Ex = null;
                
                int vExceptionErrCode = NGOEx.getErrorCode ();
                CPISGeneral.ErrorLog_MT ( 5,
                                        vExceptionErrCode,
                                        "GetMissFileList_MT/NGOConnectToServer",
                                        NGOEx.errorMsg,
                                        false,
                                        null);
                throw new JPISException(vExceptionErrCode,
                                        "GetMissFileList_MT/NGOConnectToServer : " + NGOEx.errorMsg);    
            }
                
        }
        else
        {
            // Caller-owned connection. IsConnected stays false, so every close below is skipped.
            NGOTxn = new JtsImgSrvr (connector,encoding); 
            
        }
        
        /*
        * Get VolumeBlockList using NGOIS call
        */
        JPDBInteger TotalNoOfBlocks = new JPDBInteger ();
        // A fresh local vector, so the size check below compares against only what this call
        // returned.
        Vector      VolBlocksList = new Vector ();
        try
        {
            Status = new JPDBInteger ();
            NGOTxn.NGOISGetVolBlocksList(cabinetName
                                     ,volumeId
                                     ,siteId
                                     ,TotalNoOfBlocks
                                     ,Status
                                     ,VolBlocksList
                                     ,1);
            /*
            * Check the Result Code value for Status.
            */
            if (Status.value != 0)
            {
                /*
                * TXN Server has returned an errorcode.Create a exception for the
                * JPISException and return
                */
                CPISGeneral.ErrorLog_MT ( 2,
                                        Status.value,
                                        "GetMissFileList_MT/NGOISGetVolBlocksList",
                                        Status.errorMsg,
                                        false,
                                        null);
                JPISException ISEx = new JPISException (Status.value, "GetMissFileList_MT/NGOISGetVolBlocksList: " + Status.errorMsg);
                 if(IsConnected)
                    NGOTxn.NGOCloseConnection();
                throw ISEx;
            }
        }
        catch (JtsException NGOEx)
        {
            int vExceptionErrCode = NGOEx.getErrorCode ();
            CPISGeneral.ErrorLog_MT ( 5,
                                    vExceptionErrCode,
                                    "GetMissFileList_MT",
                                    NGOEx.errorMsg,
                                    false,
                                    null);
            if(IsConnected)
                NGOTxn.NGOCloseConnection();
            // On any failure from here on, an owned connection is closed before the exception
            // leaves the method.
            throw new JPISException(vExceptionErrCode,
                                    "GetMissFileList_MT/NGOISGetVolBlocksList : " + NGOEx.errorMsg);    
        }
        
        /*
        * Get the Volume Block Information
        */
        if (TotalNoOfBlocks.value != VolBlocksList.size())
        {
            /*
            * In either case return back to the Calling Program with the error code reason
            */
            CPISGeneral.ErrorLog_MT ( 5,
                                    -6002,
                                    "GetMissFileList_MT/NGOISGetVolBlocksList",
                                    "GetMissFileList_MT/NGOISGetVolBlocksList: Invalid Vector returned by Transaction Server",
                                    false,
                                    null);                            
            JPISException ISEx = new JPISException (-6002,
                                                    "GetMissFileList_MT/NGOISGetVolBlocksList: Invalid Vector returned by Transaction Server");
             if(IsConnected)
                    NGOTxn.NGOCloseConnection();
            throw ISEx;
        }
        Enumeration VolBlocks = VolBlocksList.elements();
        Vector blockInfo = new Vector ();   //Vector of SMSFileInfo objects.This will finally have 
                                            // all the files that have to be verified for their
                                            // availability in disk.
        JPDBString BlockName = new JPDBString();
        // These holders are shared across iterations. Each NGOISGetVolBlockInfo call overwrites
        // them, so only the current block's values are read in each pass.
        JPDBShort BlockAttribute = new JPDBShort();
        JPDBShort Sequence = new JPDBShort();
        JPDBShort FileType = new JPDBShort();
        JPDBString ImageFileName = new JPDBString ();
        // For an empty volume (TotalNoOfBlocks.value is 0) the loop is skipped. The site check and
        // the disk check still run, with an empty blockInfo.
        for(int i = 0;i < TotalNoOfBlocks.value;i++)
        {
            // A new SMSFileInfo is made per block because blockInfo keeps a reference to each one.
            // Reusing one object would leave every entry holding the last block's values.
            SMSFileInfo sFileInfo = new SMSFileInfo ();
            // Each element must really be a JPDBISIdPath at run time. The cast through Object
            // compiles either way, and any other type throws ClassCastException at the casts
            // below.
            JPDBFragment tBlockFragment = (JPDBFragment)VolBlocks.nextElement();
            // The same Status holder from the block-list call is reused. It is overwritten by
            // every block-info call, so a nonzero value always refers to the current block.
            try
            {
                /*
                * Get BlockInfo for each element in the List using NGOIS call
                */
                NGOTxn.NGOISGetVolBlockInfo ( cabinetName,
                                                volumeId,
                                                siteId,
                                                ((JPDBISIdPath)(Object)tBlockFragment).m_nId,
                                                BlockName,
                                                FileType,
                                                BlockAttribute,
                                                Sequence,
                                                Status);
                /*
                * Check for Status : If != 0 then Error's
                */
               if (Status.value != 0)
                {
                    /*
                    * TXN Server has returned an errorcode.Create a exception for the
                    * JPISException and return
                    */
                    CPISGeneral.ErrorLog_MT ( 2,
                                            Status.value,
                                            "GetMissFileList_MT/NGOISGetVolBlockInfo",
                                            Status.errorMsg,
                                            false,
                                            null);
                    JPISException ISEx = new JPISException (Status.value, "GetMissFileList_MT/NGOISGetVolBlockInfo: " + Status.errorMsg);
                     if(IsConnected)
                    NGOTxn.NGOCloseConnection();
                    throw ISEx;
                }
            }
            catch (JtsException NGOEx)
            {
                int vExceptionErrCode = NGOEx.getErrorCode ();
                CPISGeneral.ErrorLog_MT ( 5,
                                        vExceptionErrCode,
                                        "GetMissFileList_MT",
                                        NGOEx.errorMsg,
                                        false,
                                        null);
               
                  if(IsConnected)
                    NGOTxn.NGOCloseConnection();
                throw new JPISException(vExceptionErrCode,
                                        "GetMissFileList_MT/NGOISGetVolBlockInfo : " + NGOEx.errorMsg);    
            }
             // The file name is derived from the volume, the block id, the site, and the block's
             // attribute, sequence and name. A false return for any one block aborts the whole
             // list with -6001, and no partial result is passed on.
             if (!CPISGeneral.BuildImageFileName(volumeId,((JPDBISIdPath)(Object)tBlockFragment).m_nId,siteId,BlockAttribute.value, Sequence.value, BlockName.value,ImageFileName))
             {
                 // CPISGeneral.BuildImageFileName() returns FALSE in case of failure !
                 CPISGeneral.ErrorLog ( 3,
                         -6001,
                         "GetMissFileList_MT/BuildImageFileName",
                         "Conversion failed while building Image File Name");
                 if(IsConnected)
                    NGOTxn.NGOCloseConnection();
                 throw new JPISException(-6001, "Conversion failed while building Image File name");
             }
            /*
            * Prepare the SMSFileInfo element to the Vector.
            */
            sFileInfo.pnName = ImageFileName.value;  //If the above result is Successful.
            // The name comes from the built file name and the directory comes from the id-path
            // fragment. The disk check uses both together.
            sFileInfo.pnPath = ((JPDBISIdPath)(Object)tBlockFragment).m_strPath; 
            blockInfo.addElement (sFileInfo);
        }
        
        // Fetch the site name and attribute to pass them on for the disk check
        JPDBString pnSiteName = new JPDBString();
        // The site's name and attribute are needed by the disk check, so the site is checked only
        // after every block has been resolved.
        JPDBShort psiteAttribute = new JPDBShort();
        JPDBInteger pnStatus = new JPDBInteger();
        try
        {
            // A nonzero status means the site check failed. The method then stops before touching
            // the disk, and vFileList is left as the caller passed it.
            NGOTxn.NGOISCheckSite ( cabinetName,            // Cabinet Name
                                            siteId,                 // Site Id
                                            pnSiteName,          // SiteName
                                            psiteAttribute,     // Site Attribute
                                            pnStatus);             // Status Value
            /*
            * Check for Status : If != 0 then Error's
            */
            if (pnStatus.value != 0)
            {
                CPISGeneral.ErrorLog_MT ( 2,
                                            pnStatus.value,
                                            "GetMissFileList_MT",
                                            pnStatus.errorMsg,
                                            false,
                                            null);
                JPISException ISEx = new JPISException (pnStatus.value, "GetMissFileList_MT/NGOISCheckSite : " + pnStatus.errorMsg);
                 if(IsConnected)
                    NGOTxn.NGOCloseConnection();
                throw ISEx;
            }
        }
        catch (JtsException NGOEx)
        {
            int vExceptionErrCode = NGOEx.getErrorCode ();
            CPISGeneral.ErrorLog_MT ( 5,
                                        vExceptionErrCode,
                                        "GetSMSLabels_MT",
                                        NGOEx.errorMsg,
                                        false,
                                        null);
                if(IsConnected)
                    NGOTxn.NGOCloseConnection();
                throw new JPISException(vExceptionErrCode,
                                        "GetSMSLabels_MT/NGOISCheckSite : " + NGOEx.errorMsg);   
        }
        /*
        * Using the List use the method ISGetMissingFiles_MT of CPISIOInterface
        * which will fill the list containing the missing file names.
        */
        try
        {
            // The disk check runs last. Every server error above therefore aborts before any file
            // is looked up. The server connection stays open during this call and is closed
            // afterwards. This call writes iMissingFileCount and vFileList.
            CPISIOInterface.ISGetMissingFiles_MT (siteId,pnSiteName.value,psiteAttribute.value,blockInfo,iMissingFileCount,vFileList);
        }
        catch (JPISException JPISEx)
        {
            if(IsConnected)
            NGOTxn.NGOCloseConnection();
            // The JPISException from the disk check is rethrown unchanged, after an owned
            // connection has been closed.
            throw JPISEx;
        }
        // Normal exit. Only a connection opened here is closed.
        if(IsConnected)
            NGOTxn.NGOCloseConnection();
    }
    /**
    * Gives the Requested Site IniDetails in a JPDBString.
    * <li> Check If Site Now Exists.
    * <li> Get IniDetails.
    * @param connector  Connection to the Transaction Server.
    * @param vIpAddr    Transaction Server's IPAddress.
    * @param PortId     Transaction Server's Port Id.
    * @param vCabinetName   Cabinet name of the specified Site.
    * @param siteId     Site Id.
    * @param vIniDetails String to Get the IniDetail String.
    * @throws JPISException.
    */
    public static void GetIniDetails_MT ( JtsConnection connector
                                            ,String vIpAddr
                                            ,short PortId
                                            ,String vCabinetName
                                            ,short siteId
                                            ,JPDBString vIniDetails
                                            ) throws JPISException
    {
        // Fills vIniDetails for one site. The server is used only to check the site. The details
        // themselves come from CPISIOInterface.
        JtsImgSrvr   NGOTxn      = null; //Driver to the API functional method of TXN Server
        JPDBInteger  pnStatus   = new JPDBInteger();
        /*
        * Check if the Server Name & Socket IP Address are NULL 
        */
        
        String encoding = CImageServer.ISEncoding;
        
        if (connector == null && vIpAddr == null)
        {
            CPISGeneral.ErrorLog_MT ( 3,
                                    -6001,
                                    "GetIniDetails_MT",
                                    "Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
                                    false,
                                    null);
            throw new JPISException (-6001,
                                    "GetIniDetails_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.");
        }
        
        if ((PortId < 0)
                || (PortId > 65535))
        {
            CPISGeneral.ErrorLog_MT ( 3,
                                    -6001,
                                    "GetIniDetails_MT",
                                    "Invalid PortId specified for Transaction Server.",
                                    false,
                                    null);
            throw new JPISException (-6001,
                                    "GetIniDetails_MT : Invalid PortId : " + PortId + " specified for Transaction Server.");    
        }
        
        if (vCabinetName == null)
        {
            CPISGeneral.ErrorLog_MT ( 3,
                                    -6001,
                                    "GetIniDetails_MT",
                                    "Invalid cabinet Name specified",
                                    false,
                                    null);
            throw new JPISException (-6001,
                                    "GetIniDetails_MT : Invalid cabinet Name (null) specified.");
        }
        
        // Unlike the other two methods, this one requires a positive siteId. Zero or a negative
        // value gives -6001.
        if (siteId <= 0)
        {
            CPISGeneral.ErrorLog_MT ( 3,
                                    -6001,
                                    "GetIniDetails_MT",
                                    "Invalid SiteId specified",
                                    false,
                                    null);
            throw new JPISException (-6001,
                                    "GetIniDetails_MT : Invalid SiteId :" + siteId + " specified.");
        }
        
        // vIniDetails must be non-null because CPISIOInterface writes the result into it.
        if (vIniDetails == null)
        {
            CPISGeneral.ErrorLog_MT ( 3,
                                    -6001,
                                    "GetIniDetails_MT",
                                    "Invalid Output Parameter For IniDetails:NULL specified.",
                                    false,
                                    null);
            throw new JPISException (-6001,
                                    "GetIniDetails_MT : Invalid IniDetails : " + vIniDetails + " specified.");        
        }
        boolean IsConnected = false;
        byte [] DefaultArmWithKeyProtocol = null;
        
        /*
        * Obtain the server object: through JNDI if configured, else by connecting
        * to the given address when no connection is passed, else on top of the
        * given connection (which is a connection obtained from a pool in case of
        * JavaClient/AppletClient).
        */
        if ( CImageServer.IsJNDI )
        {
            try
            {
                NGOTxn = new JtsImgSrvr (encoding);
                NGOTxn.NGOConnectToServer ( CImageServer.ISProviderURL
                                            ,CImageServer.ISJndiContextFactory
                                            ,CImageServer.ISLookupBean);
                // True only when this method opened the connection, so only then is it closed
                // below.
                IsConnected = true;
            }
            catch (JtsException NGOEx)
            {
                JtsException Ex = null;
                int vExceptionErrCode = NGOEx.getErrorCode ();
                CPISGeneral.ErrorLog_MT ( 5,
                                        vExceptionErrCode,
                                        "GetIniDetails_MT/NGOConnectToServer",
                                        NGOEx.errorMsg,
                                        false,
                                        null);
                throw new JPISException(vExceptionErrCode,
                                        "GetIniDetails_MT/NGOConnectToServer : " + NGOEx.errorMsg);    
            }
        }
        else
           if (connector == null)
        {
            try
            {
                NGOTxn = new JtsImgSrvr (encoding);
                NGOTxn.NGOConnectToServer ( vIpAddr,
                                            PortId,
                                            0);
                IsConnected = true;
            }
            catch (JtsException NGOEx)
            {
                JtsException Ex = null;
                
                int vExceptionErrCode = NGOEx.getErrorCode ();
                CPISGeneral.ErrorLog_MT ( 5,
                                        vExceptionErrCode,
                                        "GetIniDetails_MT/NGOConnectToServer",
                                        NGOEx.errorMsg,
                                        false,
                                        null);
                throw new JPISException(vExceptionErrCode,
                                        "GetIniDetails_MT/NGOConnectToServer : " + NGOEx.errorMsg);    
            }
                
        }
        else
        {
            // Caller-owned connection. It is never closed by this method.
            NGOTxn = new JtsImgSrvr (connector,encoding);
        }
        /*
        * Check the site and fetch its name and attribute to pass them on.
        */
        JPDBString pnSiteName = new JPDBString();
        JPDBShort psiteAttribute = new JPDBShort();
        
        try
        {
            // Confirms the site exists and fetches its name and attribute. A nonzero status aborts
            // before any ini lookup, so vIniDetails is not written.
            NGOTxn.NGOISCheckSite ( vCabinetName,            // Cabinet Name
                                            siteId,                 // Site Id
                                            pnSiteName,          // SiteName
                                            psiteAttribute,     // Site Attribute
                                            pnStatus);             // Status Value
            /*
            * Check for Status : If != 0 then Error's
            */
            if (pnStatus.value != 0)
            {
                CPISGeneral.ErrorLog_MT ( 2,
                                            pnStatus.value,
                                            "GetIniDetails_MT",
                                            pnStatus.errorMsg,
                                            false,
                                            null);
                JPISException ISEx = new JPISException (pnStatus.value, "GetIniDetails_MT/NGOISCheckSite : " + pnStatus.errorMsg);
                 if(IsConnected)
                    NGOTxn.NGOCloseConnection();
                throw ISEx;
            }
        }
        catch (JtsException NGOEx)
        {
            int vExceptionErrCode = NGOEx.getErrorCode ();
            CPISGeneral.ErrorLog_MT ( 5,
                                        vExceptionErrCode,
                                        "GetIniDetails_MT",
                                        NGOEx.errorMsg,
                                        false,
                                        null);
               if(IsConnected)
                    NGOTxn.NGOCloseConnection();
            throw new JPISException(vExceptionErrCode,
                                    "GetIniDetails_MT/NGOISCheckSite : " + NGOEx.errorMsg);    
        }
        /*
        * Using the method ISGetIniDetails_MT of CPISIOInterface
        * fetch the IniDetails of the Site.
        */
        try
        {
            // Only siteId and the site name and attribute reach this call. The server connection
            // is not used again after the site check.
            CPISIOInterface.ISGetIniDetails_MT (siteId,pnSiteName.value,psiteAttribute.value,vIniDetails);
        }
        catch (JPISException JPISEx)
        {
            if(IsConnected)
            NGOTxn.NGOCloseConnection();
            // The JPISException is passed on unchanged after an owned connection has been closed.
            throw JPISEx;
        }
        // Normal exit. Closes the connection only if it was opened here.
        if(IsConnected)
            NGOTxn.NGOCloseConnection();
    }
    
    
   
}
