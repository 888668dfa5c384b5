/*
 * Fetches stored documents from the image server into local files, deletes them and salvages them,
 * by checking arguments, the transaction-server connection and the client site, then calling
 * CImageServer.JtsIsrvr and, for reads, CPISIOInterface. Every failure is logged through
 * CPISGeneral.ErrorLog and then ends in a throw, mostly of the same CImageServer.oExcep object.
 * Reads first ask NGOISGetDocument where the document lives: volume, segment, offset, size, header
 * size, and whether it is local or at a remote site. Those values are then handed to a local or a
 * remote file copy. The add, replicate and annotation entry points only log and throw error -6001.
 */
package ISPack;

import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;

import NSMS.CSMSRqstr;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

/**
 * All members are static, and the error paths share state held in CImageServer: the connection,
 * the client site and the exception object that is thrown.
 */
public class CPISDocumentTxn implements JPISErrors, JPISConstants
{
 /**
  * Private and empty, so the class is used only through its static methods.
  */
 private CPISDocumentTxn()
 {

 }

  public static long time1,time2,time3,time4,time5,endtime;

/**
 * Accepts but ignores every argument, logs error -6001 and always throws a new JPISException, so
 * out and vecPageRec are never filled.
 */
protected static void AddDoc (String cabinetName, short oCurrClientSite, String volSegmentName,
                   JPDBRecoverDocData oRecData, String oStorageType, JPISIsIndex oISIndex,
                   JPDBInteger out, Vector vecPageRec)throws JPISException
{
  CPISGeneral.ErrorLog(3,-6001,"AddDoc","This call is no longer Supported.");
  throw (new JPISException(-6001,"This call is no longer Supported."));
}

  /**
   * Same as AddDoc: buff is never read and the call always fails with -6001.
   */
  protected static void AddDocFromBuffer (String cabinetName, short oCurrClientSite, byte[] buff, JPDBRecoverDocData oRecData, String oStorageType, JPISIsIndex oISIndex, JPDBInteger out, Vector vecPageRec)throws JPISException
  {
  CPISGeneral.ErrorLog(3,-6001,"AddDocFromBuffer","This call is no longer Supported.");
  throw (new JPISException(-6001,"This call is no longer Supported."));
  }

  /**
   * Removes the document given by the index's volume id and document index. Preconditions are
   * checked in order: non-null cabinet and index, a live server connection, then a positive client
   * site. The first one that fails is logged and CImageServer.oExcep is thrown, so the server is
   * never called on bad input.
   */
  protected static void DeleteDoc(String cabinetName,JPISIsIndex oISIndex)throws JPISException
  {
    // Output holder that NGOISDeleteDoc fills; 0 means success, anything else carries the server's
    // code and message.
    JPDBInteger errorCode = new JPDBInteger();

    if(cabinetName==null) {
      CPISGeneral.ErrorLog(3,-6001,"DeleteDoc","Invalid cabinetName specified");
      throw CImageServer.oExcep;
    }
    if(oISIndex==null){
      CPISGeneral.ErrorLog(3,-6001,"DeleteDoc","Invalid IsIndex specified");
      throw CImageServer.oExcep;
    }
    if(CImageServer.JtsIsrvr.getConnectionStatus()==false){
      CPISGeneral.ErrorLog(3,-6003,"DeleteDoc","No connection with Transaction Server");
      throw CImageServer.oExcep;
    }

    //Get the Client Site
    short RetClientSite= CImageServer.oClientSite.getClientSite();
    // The client site is only checked here and is not passed to the delete call, but a value of 0
    // or below still blocks the request.
    if( RetClientSite <= 0){
      CPISGeneral.ErrorLog(3,-6013,"DeleteDoc","Invalid Client Site");
      throw CImageServer.oExcep;
    }
    try{
      CImageServer.JtsIsrvr.NGOISDeleteDoc(cabinetName,oISIndex.m_sVolumeId,oISIndex.m_nDocIndex,errorCode);
      if(errorCode.value != 0){
	CPISGeneral.ErrorLog(2,errorCode.value,"DeleteDoc",errorCode.errorMsg);
	throw CImageServer.oExcep;
      }
    }
    catch(JtsException e1){
    // Exceptions from the server call are logged at level 5 with the exception's own code. Errors
    // reported through errorCode are logged at level 2 instead. Both end in the same thrown
    // object.
    CPISGeneral.ErrorLog(5,e1.getErrorCode(),"DeleteDoc",e1.errorMsg );
    throw CImageServer.oExcep;
    }
  }

  /**
   * Mirrors DeleteDoc step for step but calls NGOISSalvageDoc; the same checks, error codes and
   * log levels apply.
   */
  protected static void SalvageDoc(String cabinetName,JPISIsIndex oISIndex)throws JPISException
  {
    JPDBInteger errorCode = new JPDBInteger();

    if(cabinetName==null) {
      CPISGeneral.ErrorLog(3,-6001,"SalvageDoc","Invalid cabinetName specified");
      throw CImageServer.oExcep;
    }
    if(oISIndex==null){
      CPISGeneral.ErrorLog(3,-6001,"SalvageDoc","Invalid IsIndex specified");
      throw CImageServer.oExcep;
    }
    if(CImageServer.JtsIsrvr.getConnectionStatus()==false){
      CPISGeneral.ErrorLog(3,-6003,"SalvageDoc","No connection with Transaction Server");
      throw CImageServer.oExcep;
    }

    //Get the Client Site
    short RetClientSite= CImageServer.oClientSite.getClientSite();
    if( RetClientSite <= 0) {
      CPISGeneral.ErrorLog(3,-6013,"SalvageDoc","Invalid Client Site");
      throw CImageServer.oExcep;
    }
    try{
      CImageServer.JtsIsrvr.NGOISSalvageDoc(cabinetName,oISIndex.m_sVolumeId,oISIndex.m_nDocIndex,errorCode);
      if(errorCode.value != 0){
	CPISGeneral.ErrorLog(2,errorCode.value,"SalvageDoc",errorCode.errorMsg);
	throw CImageServer.oExcep;
      }
    }
    catch(JtsException e1)
    {
      CPISGeneral.ErrorLog(5,e1.getErrorCode(),"SalvageDoc",e1.errorMsg );
      throw CImageServer.oExcep;
    }

  }

  /**
   * Always fails with -6001 before touching the index, so sVolSegDest is left as the caller passed
   * it.
   */
  protected static void ReplicateDoc(String cabinetName,JPISIsIndex oISIndex,short nFalseFileVolIndex,JPDBString sVolSegDest)throws JPISException
  {
  CPISGeneral.ErrorLog(3,-6001,"ReplicateDoc","This call is no longer Supported.");
  throw (new JPISException(-6001,"This call is no longer Supported."));
  }

  /**
   * Copies nSize bytes, starting nOffset bytes into the document's content, into FileName. The
   * document is found by oISIndex.m_nDocIndex or by DocNam. oUpdVolSegname is handed to the lookup
   * as an output holder and must be non-null.
   */
  protected static void GetDocPartial(String cabinetName,JPISIsIndex oISIndex,String DocNam,int nOffset, int nSize, String FileName, JPDBString oUpdVolSegname)throws JPISException
  {
    if(cabinetName==null) {
      CPISGeneral.ErrorLog(3,-6001,"GetDocPartial","Invalid cabinetName specified");
      throw CImageServer.oExcep;
    }
    if(oISIndex==null){
      CPISGeneral.ErrorLog(3,-6001,"GetDocPartial","Invalid IsIndex specified");
      throw CImageServer.oExcep;
    }
    if(DocNam==null){
      // A null name becomes empty, so the equals check below cannot throw and the server receives
      // an empty name.
      DocNam = new String("");
    }
    // At least one key is required: index -1 with an empty name is rejected, while index -1 with a
    // non-empty name passes.
    if(oISIndex.m_nDocIndex < 0 && DocNam.equals("")){
      CPISGeneral.ErrorLog(3,-6001,"GetDocPartial","No valid index passed");
      throw CImageServer.oExcep;
    }
    if(oUpdVolSegname==null){
      CPISGeneral.ErrorLog(3,-6001,"GetDocPartial","Invalid Output Parameter For SiteName:NULL specified");
      throw CImageServer.oExcep;
    }

    //Create the output file first so that an unusable file name fails early
    try {
      File fileToCreate = new File(FileName);
      // Opening in "rw" mode creates the file if it is absent and closes it at once; an existing
      // file is opened without truncation. A null FileName makes the File constructor throw
      // NullPointerException, which is caught below.
      new RandomAccessFile(fileToCreate,"rw").close();
    } catch (NullPointerException e) {
      CPISGeneral.ErrorLog(3,-6001,"GetDocPartial","FileName cannot be NULL");
      throw CImageServer.oExcep;
    } catch (IOException e) {
      e.getMessage();
      CPISGeneral.ErrorLog(4,-7000,"GetDocPartial","Exception while creating the file");
      throw CImageServer.oExcep;
    }

    // This check runs after the file step, so the output file already exists when a missing
    // connection is reported.
    if(CImageServer.JtsIsrvr.getConnectionStatus()==false){
      CPISGeneral.ErrorLog(3,-6003,"GetDocPartial","No connection with Transaction server");
      throw CImageServer.oExcep;
    }

    //Get the Client Site
    short RetClientSite= CImageServer.oClientSite.getClientSite();
    if( RetClientSite <= 0){
      CPISGeneral.ErrorLog(3,-6013,"GetDocPartial","Invalid Client Site");
      throw CImageServer.oExcep;
    }

    // Fresh holders for every value NGOISGetDocument reports. They cover where the document is
    // (location flag, volume index, segment name, offset, size) and how to reach a remote site
    // (site id, address, port). They also carry the header size, write mode, MIME type and file
    // type that the copy step takes.
    JPDBInteger  oDocLocation           = new JPDBInteger();
    JPDBInteger  oUpdateVolIndex        = new JPDBInteger();
    JPDBString   oUpdateVolSegName      = new JPDBString();
    JPDBInteger  oUpdDocOffset          = new JPDBInteger();
    JPDBInteger  oUpdDocSize            = new JPDBInteger();
    JPDBInteger  errorCode              = new JPDBInteger();
    JPDBShort    oUpdateVolRemoteSiteId = new JPDBShort();
    JPDBShort    oUpdateVolRemotePort   = new JPDBShort();
    JPDBString   oRemoteIpAddress       = new JPDBString();
    JPDBString   oUpdAtrribWrtMode      = new JPDBString();
    JPDBShort    headerSize             = new JPDBShort();
    JPDBShort    extra                  = new JPDBShort();
    JPDBShort    nMimeType              = new JPDBShort();
    JPDBShort    nFileType              = new JPDBShort();

    try{
      // Looks the document up by volume id, client site and index or name. A non-zero errorCode
      // afterwards means the lookup failed even though no exception was thrown.
      CImageServer.JtsIsrvr.NGOISGetDocument(cabinetName,oISIndex.m_sVolumeId,RetClientSite,oISIndex.m_nDocIndex,
						       DocNam,oDocLocation,oUpdateVolIndex,oUpdateVolSegName,oUpdDocOffset,
						       oUpdDocSize,oUpdVolSegname,oUpdateVolRemoteSiteId,oRemoteIpAddress,
						       oUpdateVolRemotePort,oUpdAtrribWrtMode,headerSize,extra,nMimeType,nFileType,errorCode);
      if(errorCode.value!=0) {
        CPISGeneral.ErrorLog(2,errorCode.value,"GetDocPartial",errorCode.errorMsg );
        throw CImageServer.oExcep;
      }
    }
    catch(JtsException e1)  {
      CPISGeneral.ErrorLog(5,e1.getErrorCode(),"GetDocPartial",e1.errorMsg );
      throw CImageServer.oExcep;
    }

    //A location value of 0 means the document is held locally
    if(oDocLocation.value == 0) {
      // Bounds check against the stored size. With a size of 1000, offset 900 and nSize 100 pass
      // (900 + 100 = 1000), but nSize 101 fails with -6011.
      if(nOffset + nSize > oUpdDocSize.value) {
        CPISGeneral.ErrorLog(3,-6011,"GetDocPartial","Size to be read exceeds the DocSize");
        throw CImageServer.oExcep;
      }
      // Turns the caller's content-relative offset into the position passed to the copy, by adding
      // the stored offset and the header size. Stored offset 4096, header 64 and nOffset 100 give
      // 4260.
      oUpdDocOffset.value = oUpdDocOffset.value + headerSize.value + nOffset;
      try{
        // Hands the segment, length, position, types and write mode to CPISIOInterface, which
        // writes into FileName. The catch only rethrows, so a JPISException reaches the caller
        // unchanged.
        CPISIOInterface.ISGetDocInFile(oISIndex,RetClientSite,oUpdateVolIndex.value,oUpdateVolSegName.value,nSize,
                                       oUpdDocOffset.value,FileName,nFileType.value,nMimeType.value,oUpdAtrribWrtMode.value);
      }
      catch(JPISException e) {
        throw e;
      }
    } else { //if Remote
      // Same position arithmetic as the local branch. The site id, address and port from the
      // lookup select the remote source.
      oUpdDocOffset.value = oUpdDocOffset.value + headerSize.value + nOffset;
      try{
        CPISIOInterface.ISGetRemoteDocInFile(oISIndex,oUpdateVolRemoteSiteId.value,oRemoteIpAddress.value,
                                             oUpdateVolRemotePort.value,oUpdateVolIndex.value,oUpdateVolSegName.value,
                                             nSize,oUpdDocOffset.value,FileName,nFileType.value,nMimeType.value,
                                             oUpdAtrribWrtMode.value);
      }
      catch(JPISException e) {
        throw e;
      }
    }
  }

 /**
  * Checks match GetDocPartial, except that FileName is not created first and
  * CPISGeneral.ValidateSMS must succeed before the server lookup.
  */
 protected static void GetDocInFile(String cabinetName,JPISIsIndex oISIndex,String DocNam,String FileName, JPDBString oUpdateVolSegname)throws JPISException
  {
    /*
     * How to Use this function
     * This function gets a document, local or from a remote SMS,
     * and stores it in the given file.
     */

    if(cabinetName==null) {
      CPISGeneral.ErrorLog(3,-6001,"GetDocInFile","Invalid cabinetName specified");
      throw CImageServer.oExcep;
    }
    if(oISIndex==null){
      CPISGeneral.ErrorLog(3,-6001,"GetDocInFile","Invalid IsIndex specified");
      throw CImageServer.oExcep;
    }
    if(DocNam==null){
      DocNam = new String("");
    }
    // Same rule as GetDocPartial: a negative index needs a non-empty name.
    if(oISIndex.m_nDocIndex < 0 && DocNam.equals("")){
      CPISGeneral.ErrorLog(3,-6001,"GetDocInFile","No valid index passed");
      throw CImageServer.oExcep;
    }
    if(oUpdateVolSegname==null){
      CPISGeneral.ErrorLog(3,-6001,"GetDocInFile","Invalid Output Parameter For SiteName:NULL specified");
      throw CImageServer.oExcep;
    }
    if(CImageServer.JtsIsrvr.getConnectionStatus()==false){
      CPISGeneral.ErrorLog(3,-6003,"GetDocInFile","No connection with Transaction Server");
      throw CImageServer.oExcep;
    }

    //Get the Client Site
    short RetClientSite= CImageServer.oClientSite.getClientSite();
    if( RetClientSite <= 0){
      CPISGeneral.ErrorLog(3,-6013,"GetDocInFile","Invalid Client Site");
      throw CImageServer.oExcep;
    }

    //code for SMS
    if ( !CPISGeneral.ValidateSMS()) {
      // No log entry is written here before the shared exception is thrown.
      throw CImageServer.oExcep;
    }

    JPDBInteger  oDocLocation           = new JPDBInteger();
    JPDBInteger  oUpdateVolIndex        = new JPDBInteger();
    JPDBString   oUpdateVolSegName      = new JPDBString();
    JPDBInteger  oUpdDocOffset          = new JPDBInteger();
    JPDBInteger  oUpdDocSize            = new JPDBInteger();
    JPDBInteger  errorCode              = new JPDBInteger();
    JPDBShort    oUpdateVolRemoteSiteId = new JPDBShort();
    JPDBShort    oUpdateVolRemotePort   = new JPDBShort();
    JPDBString   oRemoteIpAddress       = new JPDBString();
    JPDBString   oUpdAtrribWrtMode      = new JPDBString();
    JPDBShort    headerSize             = new JPDBShort();
    JPDBShort    extra                  = new JPDBShort();
    JPDBShort    nMimeType              = new JPDBShort();
    JPDBShort    nFileType              = new JPDBShort();

    try{
      CImageServer.JtsIsrvr.NGOISGetDocument(cabinetName,oISIndex.m_sVolumeId,RetClientSite,oISIndex.m_nDocIndex,DocNam,oDocLocation,oUpdateVolIndex,oUpdateVolSegName,oUpdDocOffset,oUpdDocSize,oUpdateVolSegname,oUpdateVolRemoteSiteId,oRemoteIpAddress,oUpdateVolRemotePort,oUpdAtrribWrtMode,headerSize,extra,nMimeType,nFileType,errorCode);
      if(errorCode.value!=0) {
        CPISGeneral.ErrorLog(2,errorCode.value,"GetDocInFile",errorCode.errorMsg);
        throw CImageServer.oExcep;
      }
    } catch(JtsException e1)  {
      CPISGeneral.ErrorLog(5,e1.getErrorCode(),"GetDocInFile",e1.errorMsg );
      throw CImageServer.oExcep;
    }

    //A location value of 0 means the document is held locally
    if(oDocLocation.value == 0) {
      // Only the header is skipped, so the copy starts at the first content byte and doc_size
      // covers the whole stored size. Offset 4096 with a 64-byte header starts at 4160.
      oUpdDocOffset.value += headerSize.value;
      int doc_size = oUpdDocSize.value;
      try{
        CPISIOInterface.ISGetDocInFile(oISIndex,RetClientSite,oUpdateVolIndex.value,oUpdateVolSegName.value,doc_size,oUpdDocOffset.value,FileName,nFileType.value,nMimeType.value,oUpdAtrribWrtMode.value);
      }
      catch(JPISException e) {
        throw e;
      }
    } else { //if Remote
      oUpdDocOffset.value += headerSize.value;
      int doc_size = oUpdDocSize.value;
      try {
        int nPortError = 0;
        short nSMSPort = 0;
        //An SMS address configured for the remote site overrides the one returned with the document
        String sSMSIp = CImageServer.readIniForSMS("SMSIp",oUpdateVolRemoteSiteId.value,cabinetName);
        String sSMSPort = CImageServer.readIniForSMS("SMSPort",oUpdateVolRemoteSiteId.value,cabinetName);
        try {
          // An empty or non-numeric port, or one outside the short range such as 70000, throws
          // NumberFormatException and sets nPortError, which forces the fallback below.
          nSMSPort = Short.parseShort(sSMSPort);
        } catch (NumberFormatException e) {
          nPortError = 1;
        }
        // The configured override is used only when the IP and port are both non-empty and the
        // port parsed; otherwise the address and port returned by NGOISGetDocument are used.
        if (!sSMSIp.equalsIgnoreCase("") && !sSMSPort.equalsIgnoreCase("") && nPortError == 0) {
          // Logged with code 0 under the name RegisterConnection, so this entry does not name
          // GetDocInFile.
          CPISGeneral.ErrorLog(6,0,"RegisterConnection","Connecting to SMS using IP:" + sSMSIp + ": Port :" + nSMSPort + ":");
          CPISIOInterface.ISGetRemoteDocInFile(oISIndex,oUpdateVolRemoteSiteId.value,sSMSIp,nSMSPort,
                           oUpdateVolIndex.value,oUpdateVolSegName.value,doc_size,oUpdDocOffset.value,
                           FileName,nFileType.value,nMimeType.value,oUpdAtrribWrtMode.value);
        } else {
          // Fallback: reads from the remote site exactly as the lookup reported it.
          CPISIOInterface.ISGetRemoteDocInFile(oISIndex,oUpdateVolRemoteSiteId.value,oRemoteIpAddress.value,
                           oUpdateVolRemotePort.value,oUpdateVolIndex.value,oUpdateVolSegName.value,doc_size,
                           oUpdDocOffset.value,FileName,nFileType.value,nMimeType.value,oUpdAtrribWrtMode.value);
        }
      } catch (JPISException e) {
        throw e;
      }
    }
  }

  protected static void AddAnnotationBuffer(String cabinetName,JPISIsIndex oISIndex, byte[] contents )throws JPISException
  {
    // contents is never read; the call always fails with -6001.
    CPISGeneral.ErrorLog(3,-6001,"AddAnnotationBuffer","This call is no longer Supported.");
    throw (new JPISException(-6001,"This call is no longer Supported."));
}

  protected static void AddDocumentFromBuffer(String cabinetName, short oCurrClientSite, byte[] buff,
						 JPDBRecoverDocData oRecData, String oStorageType,
						 JPISIsIndex oISIndex,
						 JPDBInteger out, Vector vecPageRec)throws JPISException
{

  // Identical to AddDocFromBuffer: nothing is stored and -6001 is always thrown.
  CPISGeneral.ErrorLog(3,-6001,"AddDocumentFromBuffer","This call is no longer Supported.");
  throw (new JPISException(-6001,"This call is no longer Supported."));
}




/**
 * rqstr is never used; like ReplicateDoc, the call always throws -6001.
 */
protected static void ReplicateDocWithConnection(String cabinetName,JPISIsIndex oISIndex,short nFalseFileVolIndex,CSMSRqstr rqstr, JPDBString sVolSegDest) throws JPISException
{
  CPISGeneral.ErrorLog(3,-6001,"ReplicateDocWithConnection","This call is no longer Supported.");
  throw (new JPISException(-6001,"This call is no longer Supported."));
}

/**
 * Although it is synchronized on the class, the body only logs -6001 and throws.
 */
protected static synchronized void AddDocument (String cabinetName, short oCurrClientSite, String volSegmentName,
                   JPDBRecoverDocData oRecData, String oStorageType, JPISIsIndex oISIndex,
                   JPDBInteger out, Vector vecPageRec)throws JPISException
{
  CPISGeneral.ErrorLog(3,-6001,"AddDocument","This call is no longer Supported.");
  throw (new JPISException(-6001,"This call is no longer Supported."));
}


/**
 * Public counterpart of ReplicateDoc, which also always fails with -6001.
 */
public static void ReplicateDocument(String cabinetName,JPISIsIndex oISIndex,short nFalseFileVolIndex,JPDBString sVolSegDest) throws JPISException
{
  CPISGeneral.ErrorLog(3,-6001,"ReplicateDocument","This call is no longer Supported.");
  throw (new JPISException(-6001,"This call is no longer Supported."));
}


/**
 * Public counterpart of ReplicateDocWithConnection; rqstr and sVolSegDest are untouched and -6001
 * is always thrown.
 */
public static void ReplicateDocumentWithConnection(String cabinetName,JPISIsIndex oISIndex,short nFalseFileVolIndex,CSMSRqstr rqstr,JPDBString sVolSegDest) throws JPISException
{

  CPISGeneral.ErrorLog(3,-6001,"ReplicateDocumentWithConnection","This call is no longer Supported.");
  throw (new JPISException(-6001,"This call is no longer Supported."));
}

}
