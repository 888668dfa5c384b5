/*
 * Runs two static operations against an image server: asking it to salvage a document, and copying
 * a byte range of a stored document into a local file. SalvageDoc_MT checks its inputs and then
 * gets a JtsImgSrvr in one of three ways: a JNDI lookup, a fresh socket connection, or a
 * connection the caller passes in. It closes the connection only if it opened it. GetDocPartial_MT
 * takes an already connected JtsImgSrvr, reads the document's metadata through NGOISGetDocument,
 * checks the requested range and passes the computed position to
 * CPISIOInterface.ISGetDocInFile_MT. Every failure is logged with CPISGeneral.ErrorLog_MT and
 * rethrown as a JPISException carrying either the server's code or -6001.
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
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class CPISDocumentTxn implements JPISErrors,JPISConstants {

    /**
     * Either jtsConnection or jtsServerName must be non-null, but when CImageServer.IsJNDI is set
     * both are ignored for connecting and the JNDI settings held in CImageServer are used. The
     * method returns normally only when the server reports a zero transaction code.
     */
    public static void SalvageDoc_MT(JtsConnection  jtsConnection,String jtsServerName,
                                     short jtsPortID,String cabinet,JPISIsIndex isIndex)
    throws JPISException {

        JtsImgSrvr imgSrvr = null;
        // Set only when this method opens the connection itself, and every NGOCloseConnection call
        // checks it, so a caller-supplied jtsConnection is never closed here.
        boolean connected = false;
        JPDBInteger tranReturnCode = null;
        String iSEncoding = CImageServer.ISEncoding ;

        if(jtsConnection == null && jtsServerName == null) {
            CPISGeneral.ErrorLog_MT(3,-6001,
                                    "SalvageDoc_MT",
                                    "Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
                                    false,null);
           String errMsg = "SalvageDoc_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
           throw new JPISException(-6001,errMsg);
        }

        // Because jtsPortID is a short, it can never exceed 32767, so in practice this check only
        // turns away negative values.
        if((jtsPortID < 0) || (jtsPortID > (65535))) {
            CPISGeneral.ErrorLog_MT(3,-6001,
                                    "SalvageDoc_MT","Invalid PortId specified.",false,null);
            String errMsg = "SalvageDoc_MT : Invalid JtsPortId  : " + jtsPortID + " specified.";
            throw new JPISException(-6001,errMsg);
        }

        if(cabinet == null) {
            CPISGeneral.ErrorLog_MT(3,-6001,
                                    "SalvageDoc_MT","Invalid cabinetName specified",false,null);
            String errMsg = "SalvageDoc_MT : Invalid cabinetName  : " + cabinet + " specified.";
            throw new JPISException(-6001,errMsg);
        }

        if(isIndex == null) {
            CPISGeneral.ErrorLog_MT(3,-6001,
                                    "SalvageDoc_MT","Invalid IsIndex specified",false,null);
            String errMsg = "SalvageDoc_MT : Invalid IsIndex  : " + isIndex + " specified.";
            throw new JPISException(-6001,errMsg);
        }

        // The JNDI path uses provider URL, context factory and bean name from CImageServer and
        // marks the connection as owned, so it is closed on every exit below.
        if(CImageServer.IsJNDI) { //Connect to server using JNDI Look-up
            try {
                imgSrvr = new JtsImgSrvr(iSEncoding);
                imgSrvr.NGOConnectToServer(CImageServer.ISProviderURL,
                                           CImageServer.ISJndiContextFactory,
                                           CImageServer.ISLookupBean);
                connected = true;
            } catch(JtsException ex ) {
                int errCode = ex.getErrorCode();
                CPISGeneral.ErrorLog_MT(5,errCode,"SalvageDoc_MT",ex.errorMsg,false,null);
                String errMsg = "SalvageDoc_MT : " + ex.errorMsg;
                throw new JPISException(errCode,errMsg);
            }
        }
        else {
            // With no connection supplied, a socket connection to jtsServerName on jtsPortID is
            // opened and owned by this call.
            if(jtsConnection == null) {
                try {
                    imgSrvr = new JtsImgSrvr(iSEncoding);
                    imgSrvr.NGOConnectToServer(jtsServerName,jtsPortID,0);
                    connected = true;
                } catch(JtsException ex ) {
                    int errCode = ex.getErrorCode();
                    CPISGeneral.ErrorLog_MT(5,errCode,"SalvageDoc_MT",ex.errorMsg,false,null);
                    String errMsg = "SalvageDoc_MT : " + ex.errorMsg;
                    throw new JPISException(errCode,errMsg);
                }
            }
            else {
                // Wraps the caller's connection, and connected stays false, so ownership and
                // closing remain with the caller.
                imgSrvr = new JtsImgSrvr(jtsConnection,iSEncoding);
            }
        }

        // The server fills this output holder, where value 0 means success and any other value
        // comes with errorMsg.
        tranReturnCode = new JPDBInteger();

        try {
            imgSrvr.NGOISSalvageDoc(cabinet,isIndex.m_sVolumeId,isIndex.m_nDocIndex,tranReturnCode);

            // The throw below skips the close at the end of the method, so an owned connection is
            // closed here first.
            if(tranReturnCode.value != 0) {
                CPISGeneral.ErrorLog_MT(2,tranReturnCode.value,"SalvageDoc_MT",
                                tranReturnCode.errorMsg,false,null);
                String errMsg = "SalvageDoc_MT : " + tranReturnCode.errorMsg;
                if(connected)
                    imgSrvr.NGOCloseConnection();
                throw new JPISException(tranReturnCode.value,errMsg);
            }
        } catch(JtsException ex ) {
            // A transport or protocol failure during the salvage call is turned into a
            // JPISException with the server's error code, and an owned connection is closed before
            // rethrowing.
            int errCode = ex.getErrorCode();
            CPISGeneral.ErrorLog_MT(5,errCode,"SalvageDoc_MT",ex.errorMsg,false,null);
            String errMsg = "SalvageDoc_MT : " + ex.errorMsg;
            if(connected)
                imgSrvr.NGOCloseConnection();
            throw new JPISException(errCode,errMsg);
        }

        if(connected)
        imgSrvr.NGOCloseConnection();
    } //SalvageDoc_MT


    /**
     * Copies docSize bytes, starting at offset inside the stored document, into localFileName.
     * imgSrvr must already be connected by the caller and is never closed here. siteName is an
     * output holder that NGOISGetDocument fills, which is why a null one is rejected.
     */
    public static void GetDocPartial_MT(String cabinet,JPISIsIndex isIndex,String accessKey,int offset,
                                        int docSize, String localFileName,JtsImgSrvr imgSrvr,
                                        CSMSRqstr jsrvrrqstr, short documentFormat,boolean doTrace,RandomAccessFile pTranLog,
                                        JPDBString siteName )
    throws JPISException {

       if(cabinet == null) {
           CPISGeneral.ErrorLog_MT(3,-6001,
                                    "GetDocPartial_MT","Invalid cabinet name specified.",doTrace,pTranLog);
           String errMsg = "Invalid Cabinet Name : " + cabinet + " specified.";
           throw new JPISException(-6001,errMsg);
       }

       if(isIndex == null) {
           CPISGeneral.ErrorLog_MT(3,-6001,
                                   "GetDocPartial_MT","Invalid IsIndex specified.",doTrace,pTranLog);
           String errMsg = "Invalid IsIndex : NULL " + " specified." ;
           throw new JPISException(-6001,errMsg);
       }

       // A null access key becomes empty, so the next check needs only one string comparison.
       if (accessKey == null)
           accessKey = new String("");

       // A document must be named by a non-negative index or a non-empty access key; for example,
       // index -1 with key "" is rejected before any server call.
       if(isIndex.m_nDocIndex < 0 && accessKey.equals(""))
       {
           CPISGeneral.ErrorLog_MT(3,-6001,"GetDocPartial",
                                                            "No valid index passed", doTrace, pTranLog);
           throw new JPISException(-6001,"No valid index passed");
       }

       if(siteName == null) {
           CPISGeneral.ErrorLog_MT(3,-6001,
                                          "GetDocPartial_MT","Invalid Output Parameter For SiteName:NULL specified.",
                                          doTrace,pTranLog);
           String errMsg = "Invalid Output Parameter For SiteName: " + siteName + " specified.";
           throw new JPISException(-6001,errMsg);
       }

       // Make sure the local file can be created before fetching the document
       try {
           // Opening in "rw" mode creates the file if it is missing and leaves existing content
           // alone. A null localFileName makes the File constructor throw NullPointerException,
           // which becomes -6001.
           File f = new File(localFileName);
           RandomAccessFile rFile = new RandomAccessFile(f,"rw");
           rFile.close();
           rFile = null;
           f = null;
       } catch(NullPointerException ex) {
           CPISGeneral.ErrorLog_MT(3,-6001,
                                               "GetDocPartial_MT","FileName cannot be NULL.",
                                               doTrace,pTranLog);
           String errMsg = "FileName cannot be NULL.";
           throw new JPISException(-6001,errMsg);
       } catch(IOException ex ) {
           CPISGeneral.ErrorLog_MT(3,-6001,
                                               "GetDocPartial_MT",
                                               "Exception while creating the file."+ex.getMessage(),
                                               doTrace,pTranLog);
           String errMsg = "Exception while creating the file."+ex.getMessage();
           throw new JPISException(-6001,errMsg);
       }


       // These output holders are filled by NGOISGetDocument. The code below reads type, format,
       // id, checksum, offset, size, base offset, data path, encryption and storage type.
       JPDBInteger pDocType = new JPDBInteger();
       JPDBInteger pDocId = new JPDBInteger();
       JPDBString  pCheckSum = new JPDBString();
       JPDBInteger pDocOffset = new JPDBInteger();

       JPDBInteger pDocSize = new JPDBInteger();
       JPDBInteger pTranCode = new JPDBInteger();
       JPDBShort   pDocumentFormat = new JPDBShort();

       JPDBShort    pDocVersion = new JPDBShort();
       JPDBString   pCompRgnName = new JPDBString();
       JPDBString   pDataPath = new JPDBString();

       JPDBShort    pBaseOffset = new JPDBShort();
       JPDBShort    pSiteOffset = new JPDBShort();
       JPDBShort    pEncryptionType = new JPDBShort();
       JPDBShort    pStorageType = new JPDBShort();

       try {
           imgSrvr.NGOISGetDocument(cabinet,isIndex.m_sVolumeId,documentFormat,
                                   isIndex.m_nDocIndex,accessKey,
                                   pDocType,pDocId,pCheckSum,
                                   pDocOffset,pDocSize,siteName,
                                   pDocumentFormat,pCompRgnName, pDocVersion,pDataPath,
                                   pBaseOffset,pSiteOffset,pEncryptionType,pStorageType,
                                   pTranCode);
           // A non-zero transaction code is raised with the server's own code and message, and
           // imgSrvr stays open for the caller.
           if(pTranCode.value != 0) {
               CPISGeneral.ErrorLog_MT(2,pTranCode.value,"GetDocPartial_MT/NGOISGetDocument",pTranCode.errorMsg,doTrace,pTranLog);
               String errMsg = pTranCode.errorMsg;
               throw new JPISException(pTranCode.value , errMsg);
           }
       } catch(JtsException ex ) {
           int errCode = ex.getErrorCode();
           String errMsg = ex.errorMsg;
           CPISGeneral.ErrorLog_MT(5,errCode,"GetDocPartial_MT",errMsg,doTrace,pTranLog);
           throw new JPISException(errCode , errMsg);
       }

       // For document type 1, the format the server has stored replaces the documentFormat the
       // caller asked for, and that value is what the copy receives.
       if(pDocType.value==1)
           documentFormat = pDocumentFormat.value;

       // The range must fit inside the size the server reports; for example, offset 100 with
       // docSize 50 passes only if pDocSize is at least 150.
       if((offset + docSize) > pDocSize.value ) {
           CPISGeneral.ErrorLog_MT(3,-6001,"GetDocPartial_MT",
                                                "Size to be read exceeds the DocSize.",doTrace,pTranLog);
           throw new JPISException(-6001,"Size to be read exceeds the DocSize.");
       }

       // The absolute read position adds the stored document offset, the base offset and the
       // caller's offset; for example, 4096 + 2 + 100 gives 4198.
       pDocOffset.value = pDocOffset.value + (int) pBaseOffset.value + offset;

           try {
               // The copy uses the server's id, checksum, data path, storage and encryption type
               // together with the computed position, and writes into the file created earlier.
               CPISIOInterface.ISGetDocInFile_MT(isIndex,documentFormat,pDocId.value,
                                                 pCheckSum.value,docSize,pDocOffset.value,localFileName,pStorageType.value,
                                                 pEncryptionType.value,pDataPath.value,jsrvrrqstr,doTrace,pTranLog);
           }
           catch (JPISException ex) {
              // A failure in the copy reaches the caller unchanged, keeping its original code and
              // message.
              throw ex;
           }

    } //GetDocPartial_MT

} //CPISDocumentTxn
