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
import ISPack.ISUtil.JPISRecoverDoc;
import ISPack.ISUtil.JPISRecoverVolBlock;
import Jdts.DataObject.JPDBChar;
import java.io.ByteArrayOutputStream;
import ISPack.ISUtil.JPISBoolean;
import ISPack.ISUtil.JPISDocRepStat;
import Jdts.Client.JtsConnection;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBISSite;
import java.util.Hashtable;
import java.io.OutputStream;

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
   * document is found by oISIndex.m_nDocIndex or by DocNam. oSiteName is handed to the lookup
   * as an output holder and must be non-null.
   */
  protected static void GetDocPartial(String cabinetName,JPISIsIndex oISIndex,String DocNam,int nOffset, int nSize, String FileName, JPDBString oSiteName)throws JPISException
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
    if(oSiteName==null){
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
    JPDBString   oUpdAttribWrtMode      = new JPDBString();
    JPDBShort    headerSize             = new JPDBShort();
    JPDBShort    extra                  = new JPDBShort();
    JPDBShort    nMimeType              = new JPDBShort();
    JPDBShort    nFileType              = new JPDBShort();

    try{
      // Looks the document up by volume id, client site and index or name. A non-zero errorCode
      // afterwards means the lookup failed even though no exception was thrown.
      CImageServer.JtsIsrvr.NGOISGetDocument(cabinetName,oISIndex.m_sVolumeId,RetClientSite,oISIndex.m_nDocIndex,
						       DocNam,oDocLocation,oUpdateVolIndex,oUpdateVolSegName,oUpdDocOffset,
						       oUpdDocSize,oSiteName,oUpdateVolRemoteSiteId,oRemoteIpAddress,
						       oUpdateVolRemotePort,oUpdAttribWrtMode,headerSize,extra,nMimeType,nFileType,errorCode);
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
                                       oUpdDocOffset.value,FileName,nFileType.value,nMimeType.value,oUpdAttribWrtMode.value);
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
                                             oUpdAttribWrtMode.value);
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
 protected static void GetDocInFile(String cabinetName,JPISIsIndex oISIndex,String DocNam,String FileName, JPDBString oSiteName)throws JPISException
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
    if(oSiteName==null){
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
    JPDBString   oUpdAttribWrtMode      = new JPDBString();
    JPDBShort    headerSize             = new JPDBShort();
    JPDBShort    extra                  = new JPDBShort();
    JPDBShort    nMimeType              = new JPDBShort();
    JPDBShort    nFileType              = new JPDBShort();

    try{
      CImageServer.JtsIsrvr.NGOISGetDocument(cabinetName,oISIndex.m_sVolumeId,RetClientSite,oISIndex.m_nDocIndex,DocNam,oDocLocation,oUpdateVolIndex,oUpdateVolSegName,oUpdDocOffset,oUpdDocSize,oSiteName,oUpdateVolRemoteSiteId,oRemoteIpAddress,oUpdateVolRemotePort,oUpdAttribWrtMode,headerSize,extra,nMimeType,nFileType,errorCode);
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
        CPISIOInterface.ISGetDocInFile(oISIndex,RetClientSite,oUpdateVolIndex.value,oUpdateVolSegName.value,doc_size,oUpdDocOffset.value,FileName,nFileType.value,nMimeType.value,oUpdAttribWrtMode.value);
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
                           FileName,nFileType.value,nMimeType.value,oUpdAttribWrtMode.value);
        } else {
          // Fallback: reads from the remote site exactly as the lookup reported it.
          CPISIOInterface.ISGetRemoteDocInFile(oISIndex,oUpdateVolRemoteSiteId.value,oRemoteIpAddress.value,
                           oUpdateVolRemotePort.value,oUpdateVolIndex.value,oUpdateVolSegName.value,doc_size,
                           oUpdDocOffset.value,FileName,nFileType.value,nMimeType.value,oUpdAttribWrtMode.value);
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


/*
 * Reads one page of a stored document and copies a document to a replica site, by pairing calls to
 * the transaction server (CImageServer.JtsIsrvr) with storage I/O through CPISIOInterface. Each
 * method first checks its arguments and then the shared state: the server connection, a positive
 * client site and CPISGeneral.ValidateSMS. Only then does it make a remote call, and every failure
 * is logged through CPISGeneral.ErrorLog before the exception held in CImageServer.oExcep is
 * thrown. GetPage asks the server where the document lives, then reads the page through the SMS
 * address from the INI file for the chosen site, or else through the address the server returned.
 * Both replication methods run the same sequence: start replication, create intermediate volume
 * blocks while the server answers 60040, copy the document into a local work file, send it to the
 * replica, then finalise with the server. They differ only in how they reach the replica: an open
 * CSMSRqstr, or the IP and port the server returned.
 */


	
	
	
	/**
	 * Retrieves the specified page of the document from wherever it is located and writes it to the output buffer.
	 */

	
	protected static void GetPage(String cabinetName, JPISIsIndex index, String docKeyText, int pageID,ByteArrayOutputStream outputBuffer) throws JPISException
	{
		// Each failed check logs a severity, a code, the method name and a message, then throws
		// the shared CImageServer.oExcep; the caller gets no detail beyond what was logged.
		if(cabinetName == null) 
		{
			CPISGeneral.ErrorLog(3, -6001, "GetPage", "Invalid cabinetName specified");
			throw CImageServer.oExcep;
		}
		
		if(index == null) 
		{
			CPISGeneral.ErrorLog(3, -6001, "GetPage", "Invalid IsIndex specified");
			throw CImageServer.oExcep;
		}
		
		/*
		 * If Docindex is less than zero and DocKeyText is Empty, function has no information regarding document whose page is to be got.
		 */
		if(docKeyText == null )
			docKeyText = new String("");

		// The document may be named by index or by key text, and the call is rejected only when
		// both are missing. Example: m_nDocIndex -1 with key "" fails here, while m_nDocIndex -1
		// with a non-empty key goes on to the server.
		if(index.m_nDocIndex < 0 && docKeyText.equals(""))
		{
			CPISGeneral.ErrorLog(3, -6001, "GetPage", "No valid index passed");
			throw CImageServer.oExcep;
		}
		
		// Pages are counted from 1, so 0 and negative numbers are rejected.
		if( pageID <= 0 ) 
		{
			CPISGeneral.ErrorLog(3, -6001, "GetPage", "Page number requested is not valid. It should be greater than 0");
			throw CImageServer.oExcep;
		}
			
		if(outputBuffer == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "GetPage", "Invalid Output Parameter For Buf:NULL specified");
			throw CImageServer.oExcep;
		}

		// State checks run after the argument checks and before any remote call. The client site
		// must be positive because it is sent to the server and keys the INI lookup below.
		if(!CImageServer.JtsIsrvr.getConnectionStatus() )
		{
			CPISGeneral.ErrorLog(3,-6003, "GetPage", "No connection with Transaction Server");
			throw CImageServer.oExcep;
		}

		short clientSite = CImageServer.oClientSite.getClientSite();
		if(clientSite <= 0) 
		{
			CPISGeneral.ErrorLog(3, -6013, "GetPage", "Invalid Client Site");
			throw CImageServer.oExcep;
		}

		// A false result from ValidateSMS throws without a log entry from this method.
		if(!CPISGeneral.ValidateSMS()) 
			throw CImageServer.oExcep;

// These holders are output parameters: NGOISGetDocument fills their value fields and the rest of
// the method reads only those fields.
JPDBInteger nyDocFlags        = new JPDBInteger();
JPDBInteger nyActDocFlags     = new JPDBInteger(); 
JPDBString  ydDocName         = new JPDBString();          
JPDBInteger  ynDocLen      	  = new JPDBInteger();    
JPDBInteger  ynNumPages    	  = new JPDBInteger();    
JPDBInteger nyErrorCode1      = new JPDBInteger();
JPDBShort ysSiteId            = new JPDBShort();
JPDBShort ysPort 		      = new JPDBShort();
JPDBString ydIp               = new JPDBString();
JPDBString ydDocPath          = new JPDBString();
JPDBString	ydFilePath        = new JPDBString();
JPDBShort   ysPageOffset      = new JPDBShort();
JPDBShort   ysSinglePageLen   = new JPDBShort(); 
JPDBShort   ysPageCode        = new JPDBShort();
JPDBShort   ysPageSpan        = new JPDBShort();
                 
	try
	{
		
		// One server call fills the flags, name, length, page count, paths, the site, IP and port
		// that hold the document, and the page offset, length, code and span, with its own status
		// in nyErrorCode1.
		CImageServer.JtsIsrvr.NGOISGetDocument(cabinetName,index.m_sVolumeId,clientSite,index.m_nDocIndex,docKeyText,
							nyDocFlags,nyActDocFlags,ydDocName,ynDocLen,ynNumPages,ydDocPath,ysSiteId,ydIp,ysPort,ydFilePath,
							ysPageOffset,ysSinglePageLen,ysPageCode,ysPageSpan,nyErrorCode1);
	
		// A server-side failure arrives as a nonzero status and is logged at severity 2. A
		// transport failure arrives as JtsException and is logged at severity 5 below.
		if(nyErrorCode1.value != 0) 
		{
			CPISGeneral.ErrorLog(2, nyErrorCode1.value, "GetPage", nyErrorCode1.errorMsg);
			throw CImageServer.oExcep;
		} 
	}
	catch(JtsException e)
	{
		CPISGeneral.ErrorLog(5, e.getErrorCode(),"GetPage", e.errorMsg);
		throw CImageServer.oExcep;
	}   	
	// A zero nyDocFlags means the page is read through the client site's SMS. Any other value uses
	// the site the server returned in ysSiteId. Apart from the site, the two branches are the
	// same.
	if( nyDocFlags.value == 0)
	{   
		// The length passed on is the document length plus the page offset. Example: length 5000
		// and offset 200 give 5200.
		ynDocLen.value = ynDocLen.value  + ysPageOffset.value;
		int numPages = ynNumPages.value;

		//Initialize the local Variables
		boolean smsError = false;
		short sPort = 0;
			
		//Read IP and Port of the SMS from the INI file

		String hostIP = CImageServer.readIniForSMS("SMSIp",clientSite,cabinetName);
		String port = CImageServer.readIniForSMS("SMSPort",clientSite,cabinetName);
	
		//Convert Port String to Short Value
		try
		{
			// A port that is not numeric or lies outside -32768..32767 throws
			// NumberFormatException, which only sets the fallback flag. Example: "40000" fails to
			// parse, so the server's address is used even though an INI IP is set.
			sPort = Short.parseShort(port);
		}
		catch(NumberFormatException ex)
		{
			smsError = true;
		}
        
		if ( (!hostIP.equalsIgnoreCase(""))  && (!port.equalsIgnoreCase("")) && smsError == false  )
		{
		
			// Only the INI path logs the address, at severity 6, under the name
			// "RegisterConnection".
			CPISGeneral.ErrorLog(6, 0, "RegisterConnection", "Connecting to SMS using IP:"+hostIP+": Port :"+ sPort+":");

			try 
			{
				// ISGetPage gets the client site, the actual flags, the name, the page count, the
				// adjusted length and the page span and code, and writes the page into
				// outputBuffer.
				CPISIOInterface.ISGetPage(index,clientSite,hostIP,sPort,nyActDocFlags.value,ydDocName.value,numPages,ynDocLen.value,pageID,outputBuffer,ysPageSpan.value,ysPageCode.value,ydFilePath.value);
			}
			catch(JPISException e)
			{
				// A JPISException from ISGetPage reaches the caller unchanged, not replaced by
				// oExcep.
				throw e;
			}
		}
		else
		{
			//Fall back to the IP and Port returned by the Transaction Server
			try 
			{
				// With no usable INI entry, the IP and port from NGOISGetDocument are used.
				CPISIOInterface.ISGetPage(index,clientSite,ydIp.value,ysPort.value,nyActDocFlags.value,ydDocName.value,numPages,ynDocLen.value,pageID,outputBuffer,ysPageSpan.value,ysPageCode.value,ydFilePath.value);
			}
			catch(JPISException e)
			{
				throw e;
			}
		}
	}		
    else  
	{
		//Use the SMS of the site returned for the document
		ynDocLen.value = ynDocLen.value  + ysPageOffset.value;
		int numPages = ynNumPages.value;
                                               
		//Initialize the local Variables
		boolean smsError = false;
		short sPort = 0;
				
		//Read IP and Port of the SMS from the INI file
			
		String hostIP = CImageServer.readIniForSMS("SMSIp",ysSiteId.value,cabinetName);
		String port = CImageServer.readIniForSMS("SMSPort",ysSiteId.value,cabinetName);
		
		//Convert Port String to Short Value
		try
		{
			sPort = Short.parseShort(port);
		}
		catch(NumberFormatException ex)
		{
			smsError = true;
		}
		                    
		if ( (!hostIP.equalsIgnoreCase("")) && (!port.equalsIgnoreCase(""))&& smsError == false)
		{
			CPISGeneral.ErrorLog(6, 0, "RegisterConnection", "Connecting to SMS using IP:"+hostIP+": Port :"+ sPort+":");

			try 
			{
				// ysSiteId, not the client site, is the site argument on both paths of this
				// branch.
				CPISIOInterface.ISGetPage(index,ysSiteId.value,hostIP,sPort,nyActDocFlags.value,ydDocName.value,numPages,ynDocLen.value,pageID,outputBuffer,ysPageSpan.value,ysPageCode.value,ydFilePath.value);
          	}
			catch(JPISException e)
			{
				throw e;
			}
		}
		else
		{
			//Fall back to the IP and Port returned by the Transaction Server
			try 
			{
				CPISIOInterface.ISGetPage(index,ysSiteId.value,ydIp.value,ysPort.value,nyActDocFlags.value,ydDocName.value,numPages,ynDocLen.value,pageID,outputBuffer,ysPageSpan.value,ysPageCode.value,ydFilePath.value);
			}
			catch(JPISException e)
			{
				throw e;
			} 

		}
	}
	}

	/**
	 * Replicates the specified document from the local site to a replica site
	 * <BR>Also this API creates a Volume Block if necessary
	 *
	 * @param   cabinetName, name of the cabinet
	 * @param   index, doc index
	 * @param   replicaSite, replica site
	 * @param   replicaRequester, SMSRequester of replica site
	 * @param   replicaOption, replication option
	 * @param	siteName, site from where doc came
	 * @param   lockBy, locked by this
	 * @param   procId, procid
	 *
	 */
	public static void ReplicateDocumentWithConnection(String cabinetName, JPISIsIndex index,
											  short replicaSite,CSMSRqstr replicaRequester, int replicaOption,
											  JPDBString siteName, JPDBInteger lockBy, JPDBShort procId) throws JPISException
	{
           
		if(cabinetName == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "ReplicateDocumentWithConnection", "Invalid cabinetName specified");
			throw CImageServer.oExcep;
		} 

		if(index == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "ReplicateDocumentWithConnection", "Invalid IsIndex specified");
			throw CImageServer.oExcep;
		}
			
		// The replica site must be positive before any state check or remote call.
		if(replicaSite <= 0)
		{
			CPISGeneral.ErrorLog(3,-6001, "ReplicateDocumentWithConnection", "Invalid ReplicaSite specified");
			throw CImageServer.oExcep;
		}
	
		// The caller must supply siteName, lockBy and procId holders. lockBy and procId go to
		// every server call, and siteName goes to GetDocPartial.
		if(siteName == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "ReplicateDocumentWithConnection", "Invalid Output Parameter For SiteName:NULL specified");
			throw CImageServer.oExcep;
		}

		if(lockBy == null || procId == null)
		{
			// When lockBy is null the message names LockBy, otherwise ProcId, even if both are
			// null.
			CPISGeneral.ErrorLog(3, -6001, "ReplicateDocumentWithConnection", "Invalid Output Parameter For "+(lockBy==null ? "LockBy":"ProcId")+":NULL specified");
			throw CImageServer.oExcep;
		}

		if(!CImageServer.JtsIsrvr.getConnectionStatus())
		{
			CPISGeneral.ErrorLog(3,-6003, "ReplicateDocumentWithConnection", "No connection with Transaction Server");
			throw CImageServer.oExcep;
		}
	
		if(CImageServer.oClientSite.getClientSite() <= 0 )
		{
			CPISGeneral.ErrorLog(3,-6013, "ReplicateDocumentWithConnection", "Invalid Client Site");
			throw CImageServer.oExcep;
		}

		if(!CPISGeneral.ValidateSMS())
			throw CImageServer.oExcep;

		// This variant needs an open requester for the replica site's SMS. It is checked after the
		// shared state checks and logged at severity 1 with code -6017.
		if(replicaRequester == null)
		{
			CPISGeneral.ErrorLog(1, -6017, "ReplicateDocumentWithConnection", "No connection with ReplicaSite SMS");
			throw CImageServer.oExcep;
		}	

// Output holders for NGOISReplicateDocument. The volume-block loop sends them to
// NGOISReplicateDocWithVolBlockCreation, which refills them on each pass.
JPDBInteger nyStatus  				= new JPDBInteger();
JPDBInteger nynewdocindex 				= new JPDBInteger();
JPDBString ydnewvolpathsite                = new JPDBString();
JPDBInteger ynnodocs        =  new JPDBInteger();
JPDBInteger ynnewdocsize       =  new JPDBInteger();
JPDBString ydreplicasiteip     = new JPDBString();
JPDBShort ysreplicasiteport   = new JPDBShort ();
JPDBString ydvolname         = new JPDBString();
JPDBShort ysvolblocksize 	= new JPDBShort();
JPDBChar ycreplicatetype   		 = new JPDBChar();
JPDBChar ycDocType   		 = new JPDBChar();
JPDBString ydDocKeyString = new JPDBString();
JPDBShort ysHomeSite  = new JPDBShort();

	try
	{
		// Starts replication of the source volume and document to replicaSite, passing (short)1 in
		// two fixed positions. The server fills the holders that follow, with its status in
		// nyStatus.
		CImageServer.JtsIsrvr.NGOISReplicateDocument(cabinetName,index.m_sVolumeId,index.m_nDocIndex, replicaSite, (short)1, replicaOption,
													(short)1, nynewdocindex, ydnewvolpathsite, ynnodocs, ynnewdocsize, ycDocType,
													ydreplicasiteip, ysreplicasiteport, ydvolname, ysvolblocksize,
													ycreplicatetype, ydDocKeyString, ysHomeSite, nyStatus,lockBy,procId);

		// Status 0 goes straight on to copying. Status 60040 is also accepted and leads into the
		// volume-block loop. Any other status is logged and thrown.
		if(nyStatus.value == 0) 
		{
			// successful replication
		} 
		else
		{
			if(nyStatus.value != 60040) 
			{
				CPISGeneral.ErrorLog(2, nyStatus.value, "ReplicateDocumentWithConnection/NGOISReplicateDocument", nyStatus.errorMsg);
				throw CImageServer.oExcep;
			} 
		}
	}
	catch(JtsException e)
	{
		CPISGeneral.ErrorLog(5, e.getErrorCode(), "ReplicateDocumentWithConnection/NGOISReplicateDocument", e.errorMsg);
		throw CImageServer.oExcep;
	}
	

	//Create volume blocks as long as the server answers 60040
	String interfaceVersion = "4.0";
	JPISRecoverVolBlock oRecVolBlk = new JPISRecoverVolBlock();

	// Each pass copies the latest volume details from the server into oRecVolBlk, creates a block
	// at the replica, then asks the server again. The loop ends when the status is 0 and throws on
	// any status other than 0 or 60040.
	if (nyStatus.value == 60040)
	{
		do
		{
			oRecVolBlk.m_sHomeSite =  ysHomeSite.value;
			oRecVolBlk.m_strDefVolumePath =  ydnewvolpathsite.value;
			oRecVolBlk.m_strVolumeName =  ydvolname.value;
			oRecVolBlk.m_sVolBlockSize =  ysvolblocksize.value;
			oRecVolBlk.m_cReplicateType =  ycreplicatetype.value;   //it is character
			// Both the default volume path and the block path take the same ydnewvolpathsite
			// value.
			oRecVolBlk.m_strVolBlockPath = ydnewvolpathsite.value;

			try
			{
				// The block is created through the replica IP and port from the server, with
				// interface version "4.0". Any JPISException is rethrown unchanged.
				new CPISIOInterface().ISCreateIntermediateVolBlock1(index.m_sVolumeId, replicaSite,oRecVolBlk,ydreplicasiteip.value,ysreplicasiteport.value,nynewdocindex.value,interfaceVersion);
			}
			catch(JPISException e)
			{
				throw e;
			}

			// The current new document index is sent as input, and a fresh holder receives the
			// next one, so the sent and received values are kept in separate objects.
			int newDocIndex = nynewdocindex.value; 
			nynewdocindex = new JPDBInteger();

			try
			{
				CImageServer.JtsIsrvr.NGOISReplicateDocWithVolBlockCreation(cabinetName,index.m_sVolumeId,index.m_nDocIndex,replicaSite,newDocIndex,(short)1, replicaOption,
															  (short)1, nynewdocindex, ydnewvolpathsite, ynnodocs, ynnewdocsize,ycDocType, ydreplicasiteip,ysreplicasiteport, ydvolname, ysvolblocksize, ycreplicatetype, ydDocKeyString, nyStatus,lockBy,procId);
              
				if(nyStatus.value == 0) 
				{
					// successful replication
				} 
				else
				{
					// Status 0 ends the loop, 60040 repeats it, and anything else is logged and
					// thrown.
					if(nyStatus.value != 60040) 
					{
						CPISGeneral.ErrorLog(2, nyStatus.value, "ReplicateDocumentWithConnection/NGOISReplicateDocWithVolBlockCreation", nyStatus.errorMsg);
						throw CImageServer.oExcep;
					} 
				}
			}
			catch(JtsException e)
			{
				CPISGeneral.ErrorLog(5, e.getErrorCode(), "ReplicateDocumentWithConnection/NGOISReplicateDocWithVolBlockCreation", e.errorMsg);
				throw CImageServer.oExcep;
			}
		}while(nyStatus.value == 60040);
	}

	//First get the document onto the local drive,
	//then transfer it to the replica site.

	// The work-file name joins cabinet, volume id, document index and replica site. Example:
	// cabinet "cab", volume 3, document 17, site 2 gives WorkFile_cab_3_17_2. Replications that
	// differ in any of these use different files.
	String strDocPath = new String ("C:\\WorkFile_"+cabinetName+"_"+index.m_sVolumeId+"_"+index.m_nDocIndex+"_"+replicaSite);

	try
	{
		// Copies the document into the work file, using the key and size from the last server
		// reply. On failure the work file is deleted and oExcep replaces the original exception.
		GetDocPartial(cabinetName, index, ydDocKeyString.value, 0, ynnewdocsize.value, strDocPath, siteName);
	}
	catch(JPISException e)
	{
		CPISGeneral.deleteFile(strDocPath);
		throw CImageServer.oExcep;
	} 

	//Doc retrieved and is in the work file
	JPDBRecoverDocData oRecoverData = new JPDBRecoverDocData();
	oRecoverData.m_sVolumeId = index.m_sVolumeId;
	oRecoverData.m_nDocIndex = index.m_nDocIndex;

	JPISRecoverDoc oRecDoc = new JPISRecoverDoc();
	oRecDoc.m_nDocIndex = index.m_nDocIndex;
	oRecDoc.m_nDocSize = ynnewdocsize.value;

	try
	{
		// The document is sent through the caller's requester for the replica site, using the new
		// index, path, document count and size from the last server reply.
		CPISIOInterface.ISReplicateDocWithConnection(index,replicaSite,nynewdocindex.value, ydnewvolpathsite.value, ynnodocs.value, ynnewdocsize.value, replicaRequester, oRecDoc, oRecoverData,interfaceVersion, cabinetName);
	}
	catch(JPISException e)
	{
		CPISGeneral.deleteFile(strDocPath);
		throw CImageServer.oExcep;
	}

	try
	{
		// Finalising commits the replication on the server, again with the fixed (short)1 values
		// and the same lockBy and procId. Only status 0 counts as success.
		CImageServer.JtsIsrvr.NGOISFinaliseDoc( cabinetName, index.m_sVolumeId,replicaSite,index.m_nDocIndex,ycDocType.value,(short)1,replicaOption,(short)1, lockBy, procId, nyStatus);

		if(nyStatus.value != 0) 
		{
			CPISGeneral.ErrorLog(2, nyStatus.value, "ReplicateDocumentWithConnection/NGOISFinaliseDoc", nyStatus.errorMsg);
			// The work file is deleted before each throw, so a failed finalise leaves no local
			// copy.
			CPISGeneral.deleteFile(strDocPath);
			throw CImageServer.oExcep;
		} 
		
	}
	catch(JtsException e)
	{
		CPISGeneral.ErrorLog(5, e.getErrorCode(), "ReplicateDocumentWithConnection/NGOISFinaliseDoc", e.errorMsg);
		CPISGeneral.deleteFile(strDocPath);
		throw CImageServer.oExcep;
	}

    // Once the work-file path is built, every exit shown in this method deletes the file,
    // including the successful one.
    CPISGeneral.deleteFile(strDocPath);
	}

	/**
	 * Replicates the specified document from the local site to a replica site
	 * <BR>Also this API creates a Volume Block if necessary
	 *
	 * @param   cabinetName, name of the cabinet
	 * @param   index, doc index
	 * @param   replicaSite, replica site
	 * @param   replicaOption, replication option
	 * @param	siteName, site from where doc came
	 * @param   lockBy, locked by this
	 * @param   procId, procid
	 *
	 */

	public static void ReplicateDocument(String cabinetName, JPISIsIndex index,short replicaSite,int replicaOption,JPDBString siteName, JPDBInteger lockBy, JPDBShort procId) throws JPISException
	{
           
		if(cabinetName == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "ReplicateDocument", "Invalid cabinetName specified");
			throw CImageServer.oExcep;
		} 

		if(index == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "ReplicateDocument", "Invalid IsIndex specified");
			throw CImageServer.oExcep;
		}
			
		if(replicaSite <= 0)
		{
			CPISGeneral.ErrorLog(3,-6001, "ReplicateDocument", "Invalid ReplicaSite specified");
			throw CImageServer.oExcep;
		}
	
		if(siteName == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "ReplicateDocument", "Invalid Output Parameter For SiteName:NULL specified");
			throw CImageServer.oExcep;
		}

		// The same output-holder check as the requester variant. This method takes no requester,
		// so it has no -6017 check.
		if(lockBy == null || procId == null)
		{
			CPISGeneral.ErrorLog(3, -6001, "ReplicateDocument", "Invalid Output Parameter For "+(lockBy==null ? "LockBy":"ProcId")+":NULL specified");
			throw CImageServer.oExcep;
		}

		// Apart from the method name and message, these checks match
		// ReplicateDocumentWithConnection.
		if(!CImageServer.JtsIsrvr.getConnectionStatus())
		{
			CPISGeneral.ErrorLog(3,-6003, "ReplicateDocument", "No connection with JTS");
			throw CImageServer.oExcep;
		}
	
		if(CImageServer.oClientSite.getClientSite() <= 0 )
		{
			CPISGeneral.ErrorLog(3,-6013, "ReplicateDocument", "Invalid Client Site");
			throw CImageServer.oExcep;
		}

		if(!CPISGeneral.ValidateSMS())
			throw CImageServer.oExcep;


JPDBInteger nyStatus  				= new JPDBInteger();
JPDBInteger nynewdocindex 				= new JPDBInteger();
JPDBString ydnewvolpathsite                = new JPDBString();
JPDBInteger ynnodocs        =  new JPDBInteger();
JPDBInteger ynnewdocsize       =  new JPDBInteger();
JPDBString ydreplicasiteip     = new JPDBString();
JPDBShort ysreplicasiteport   = new JPDBShort ();
JPDBString ydvolname         = new JPDBString();
JPDBShort ysvolblocksize 	= new JPDBShort();
JPDBChar ycreplicatetype   		 = new JPDBChar();
JPDBChar ycDocType   		 = new JPDBChar();
JPDBString ydDocKeyString = new JPDBString();
JPDBShort ysHomeSite  = new JPDBShort();

	try
	{
		// The same start call as the requester variant. Status 0 and 60040 are accepted, and other
		// statuses are logged and thrown.
		CImageServer.JtsIsrvr.NGOISReplicateDocument(cabinetName,index.m_sVolumeId,index.m_nDocIndex,replicaSite, (short)1, replicaOption,
													(short)1, nynewdocindex, ydnewvolpathsite, ynnodocs, ynnewdocsize, ycDocType,
													ydreplicasiteip, ysreplicasiteport, ydvolname, ysvolblocksize,
													ycreplicatetype, ydDocKeyString, ysHomeSite, nyStatus,lockBy,procId);

		if(nyStatus.value == 0) 
		{
			// successful replication
		} 
		else
		{
			if(nyStatus.value != 60040) 
			{
				CPISGeneral.ErrorLog(2, nyStatus.value, "ReplicateDocument/NGOISReplicateDocument", nyStatus.errorMsg);
				throw CImageServer.oExcep;
			} 
		}
	}
	catch(JtsException e)
	{
		CPISGeneral.ErrorLog(5, e.getErrorCode(), "ReplicateDocument/NGOISReplicateDocument", e.errorMsg);
		throw CImageServer.oExcep;
	}
	

	//Create volume blocks as long as the server answers 60040
	String interfaceVersion = "4.0";
	JPISRecoverVolBlock oRecVolBlk = new JPISRecoverVolBlock();

	// Repeats the block-creation loop: while the server answers 60040, a block is created at the
	// replica and replication is requested again with the previous new index.
	if (nyStatus.value == 60040)
	{
		do
		{
			oRecVolBlk.m_sHomeSite =  ysHomeSite.value;
			oRecVolBlk.m_strDefVolumePath =  ydnewvolpathsite.value;
			oRecVolBlk.m_strVolumeName =  ydvolname.value;
			oRecVolBlk.m_sVolBlockSize =  ysvolblocksize.value;
			oRecVolBlk.m_cReplicateType =  ycreplicatetype.value;   //it is character
			oRecVolBlk.m_strVolBlockPath = ydnewvolpathsite.value;

			try
			{
				new CPISIOInterface().ISCreateIntermediateVolBlock1(index.m_sVolumeId, replicaSite,oRecVolBlk,ydreplicasiteip.value,ysreplicasiteport.value,nynewdocindex.value,interfaceVersion);
			}
			catch(JPISException e)
			{
				throw e;
			}

			int newDocIndex = nynewdocindex.value; 
			// A fresh holder receives the next index, while the previous value is sent as input.
			nynewdocindex = new JPDBInteger();

			try
			{
				CImageServer.JtsIsrvr.NGOISReplicateDocWithVolBlockCreation(cabinetName,index.m_sVolumeId,index.m_nDocIndex,replicaSite,newDocIndex,(short)1, replicaOption,
															  (short)1, nynewdocindex, ydnewvolpathsite, ynnodocs, ynnewdocsize,ycDocType, ydreplicasiteip,ysreplicasiteport, ydvolname, ysvolblocksize, ycreplicatetype, ydDocKeyString, nyStatus,lockBy,procId);
              
				if(nyStatus.value == 0) 
				{
					// successful replication
				} 
				else
				{
					if(nyStatus.value != 60040) 
					{
						CPISGeneral.ErrorLog(2, nyStatus.value, "ReplicateDocument/NGOISReplicateDocWithVolBlockCreation", nyStatus.errorMsg);
						throw CImageServer.oExcep;
					} 
				}
			}
			catch(JtsException e)
			{
				CPISGeneral.ErrorLog(5, e.getErrorCode(), "ReplicateDocument/NGOISReplicateDocWithVolBlockCreation", e.errorMsg);
				throw CImageServer.oExcep;
			}
		}while(nyStatus.value == 60040);
	}

	//First get the document onto the local drive,
	//then transfer it to the replica site.

	// The same work-file naming as the requester variant, so both variants use the same file for
	// the same cabinet, volume, document and replica site.
	String strDocPath = new String ("C:\\WorkFile_"+cabinetName+"_"+index.m_sVolumeId+"_"+index.m_nDocIndex+"_"+replicaSite);

	try
	{
		// On failure the work file is deleted and oExcep is thrown in place of the original
		// exception.
		GetDocPartial(cabinetName, index, ydDocKeyString.value, 0, ynnewdocsize.value, strDocPath, siteName);
	}
	catch(JPISException e)
	{
		CPISGeneral.deleteFile(strDocPath);
		throw CImageServer.oExcep;
	} 

	//Doc retrieved and is in the work file
	JPDBRecoverDocData oRecoverData = new JPDBRecoverDocData();
	oRecoverData.m_sVolumeId = index.m_sVolumeId;
	oRecoverData.m_nDocIndex = index.m_nDocIndex;

	JPISRecoverDoc oRecDoc = new JPISRecoverDoc();
	oRecDoc.m_nDocIndex = index.m_nDocIndex;
	oRecDoc.m_nDocSize = ynnewdocsize.value;

	try
	{
		  // With no requester, the transfer goes through the replica IP and port from the last
		  // server reply, which the volume-block loop may have refreshed.
		  CPISIOInterface.ISReplicateDoc(index,replicaSite,nynewdocindex.value, ydnewvolpathsite.value, ynnodocs.value, ynnewdocsize.value, ydreplicasiteip.value, ysreplicasiteport.value, oRecDoc, oRecoverData,interfaceVersion,cabinetName);
	}
	catch(JPISException e)
	{
		CPISGeneral.deleteFile(strDocPath);
		throw CImageServer.oExcep;
	}

     	try
		{
			// Only status 0 counts as success. Both failure paths delete the work file before
			// throwing.
			CImageServer.JtsIsrvr.NGOISFinaliseDoc( cabinetName, index.m_sVolumeId,replicaSite,index.m_nDocIndex,ycDocType.value,(short)1,replicaOption,(short)1, lockBy, procId, nyStatus);

			if(nyStatus.value != 0) 
			{
				CPISGeneral.ErrorLog(2, nyStatus.value, "ReplicateDocument/NGOISFinaliseDoc", nyStatus.errorMsg);
				CPISGeneral.deleteFile(strDocPath);
				throw CImageServer.oExcep;
			} 

		}
		catch(JtsException e)
		{
			CPISGeneral.ErrorLog(5, e.getErrorCode(), "ReplicateDocument/NGOISFinaliseDoc", e.errorMsg);
			CPISGeneral.deleteFile(strDocPath);
			throw CImageServer.oExcep;
		}

       // A successful run also deletes the work file, so no local copy remains after the method
       // returns.
       CPISGeneral.deleteFile(strDocPath);
	}

	
	
	

/*
 * Adds one file as a document to a cabinet volume. It validates the arguments and the source file,
 * obtains a transaction-server connection, registers the document, writes the file to the storage
 * server of the volume's home site, and then replicates it to the volume's other sites. When
 * registration reports a full volume block, it loops: it creates an intermediate block on the
 * storage server and registers again until a block accepts the document. Each failure after
 * registration undoes what it can and closes the connection only if this method opened it.
 */
/**
 * Has no instance state; the encoding, the JNDI settings and the retry counter are read from
 * static fields of CImageServer, and replication threads are tracked through the static group on
 * CPISReplication.
 */
		/**
		 * On success it fills r_objIsIndex with the volume id and the new document index. Every
		 * failure surfaces as a JPISException carrying the server or local error code, and it is
		 * logged through CPISGeneral.ErrorLog_MT before being thrown.
		 */
		public static void AddDocument_MT(JtsConnection r_objTransSrvrConn, String r_strHostName,
				short r_nPortId, String r_strCabinetName, short m_sVolumeId, String r_strFileName, JPDBRecoverDocData r_objRecoverDocData,
				String r_strDocInfo, JPISIsIndex r_objIsIndex) throws JPISException 
	{
		
		// nNumSites starts at -1 but is always overwritten from the site vector before any array
		// is sized with it.
		int nNumSites = -1;
		int nSiteCount;
		Vector vHost = new Vector();
		CPISReplication objReplication;
		Object objCreateReplication = null;
		boolean bConnectionCreated = false;
		// Filled by PrepareSitesForVolume with one entry per volume of the cabinet, each holding a
		// Vector of site descriptors.
		Hashtable htVolSitesMap = new Hashtable();
		String serverEncoding = CImageServer.ISEncoding;

	// Fails only when both are null, so either a live connection or a host name is enough to
	// continue.
	if( r_objTransSrvrConn == null && r_strHostName == null )
	{
		 String msg = "Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
		 CPISGeneral.ErrorLog_MT(3,-6001, "AddDocument_MT", msg, false, null);
 		 throw new JPISException(-6001,"AddDocument_MT : " + msg);
	}

	// r_nPortId is a short, so in practice only negative values are rejected here.
	if( r_nPortId < 0 || r_nPortId > 65535)
	{
		String msg = "Invalid PortId specified.";
		CPISGeneral.ErrorLog_MT(3,-6001, "AddDocument_MT", msg, false, null);
		msg = "AddDocument_MT : Invalid PortId : " + r_nPortId + " specified.";
		throw new JPISException(-6001,msg);
	} 

	if( r_strCabinetName == null )
	{
		String msg = "Invalid cabinet name specified.";
		CPISGeneral.ErrorLog_MT(3,-6001, "AddDocument_MT", msg, false, null);
		msg = "AddDocument_MT : Invalid Cabinet Name : " + r_strCabinetName + " specified.";
		throw new JPISException(-6001,msg);
	}

	if( m_sVolumeId <= 0 )
	{
		String msg = "Invalid VolumeId specified.";
		CPISGeneral.ErrorLog_MT(3,-6001, "AddDocument_MT", msg, false, null);
		msg = "AddDocument_MT : Invalid Volume ID : " + m_sVolumeId + " specified.";
		throw new JPISException(-6001,msg);
	}	
	// A null description becomes an empty string, so the registration and replication calls always
	// receive a non-null value.
	if(r_strDocInfo == null)
		r_strDocInfo = new String("");

	if( r_strFileName == null )
	{
		String msg = "Invalid Filename specified.";
		CPISGeneral.ErrorLog_MT(3,-6001, "AddDocument_MT", msg, false, null);
		msg = "AddDocument_MT : Invalid File Name : " + r_strFileName + " specified.";
		throw new JPISException(-6001,msg);
	}

	if( r_objIsIndex == null )
	{
		String msg = "Invalid Output Parameter For NewIsIndex:NULL specified.";
		CPISGeneral.ErrorLog_MT(3,-6001, "AddDocument_MT", msg, false, null);
		msg = "AddDocument_MT : Invalid Output Parameter For NewIsIndex : " + r_objIsIndex +" specified.";
		throw new JPISException(-6001,msg);
	}

	int m_nDocSize;
	try
	{
	File src = new File(r_strFileName);
	if( !src.isFile() )
	{
		String msg = "Specified file " + r_strFileName + " not found.";
		CPISGeneral.ErrorLog_MT(4,-6004, "AddDocument_MT", msg, false, null);
		msg = "AddDocument_MT : Specified File : " + r_strFileName + " not found.";
		throw new JPISException(-6004, msg);
	}
	// A zero-length result, or a size of 2 GB or more that the int cannot hold, is reported as
	// -7000, the same code used for the security failure below, so callers cannot tell them apart
	// by code alone.
	m_nDocSize = (int)src.length();
	if( m_nDocSize == 0 || m_nDocSize != src.length() )
	{
		String msg = "Unable to find the size of source file." + r_strFileName;
		CPISGeneral.ErrorLog_MT(4,-7000, "AddDocument_MT", msg, false, null);
		msg = "AddDocument_MT : Unable to find the size of source file : " + r_strFileName;
		throw new JPISException(-7000, msg);
	} 
	} // try
	catch( NullPointerException jpe )
	{
		String msg = "FileName cannot be NULL.";
		CPISGeneral.ErrorLog_MT(3,-6001, "AddDocument_MT", msg, false, null);
 		throw new JPISException(-6001,"AddDocument_MT : " + msg); 
	}
	catch( SecurityException jsecE)
	{

		// isFile and length can throw SecurityException when access is denied. Its message is
		// passed through under -7000.
		String msg = jsecE.getMessage();
		CPISGeneral.ErrorLog_MT(4,-7000,"AddDocument_MT", msg, false, null);
		msg = "AddDocument_MT : " + msg;
 		throw new JPISException(-7000, msg);
	}	
	
	int nReturnCode = 0;
	JtsImgSrvr objImageTSConnection;
	// JNDI mode is checked first, so when IsJNDI is set a connection passed by the caller is not
	// used, and a fresh one is opened here.
	if( CImageServer.IsJNDI )
	{
		try
		{
			objImageTSConnection = new JtsImgSrvr(serverEncoding);
			objImageTSConnection.NGOConnectToServer( CImageServer.ISProviderURL ,
			CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean);
			// bConnectionCreated records ownership: only a connection opened by this method is
			// closed by it. A caller's connection is wrapped at the else branch and left open on
			// every path.
			bConnectionCreated = true;
		}
		catch( JtsException objJtsE )
		{
			
	    		nReturnCode = objJtsE.getErrorCode();
	    		String msg = objJtsE.errorMsg;
			CPISGeneral.ErrorLog_MT(5,nReturnCode, "AddDocument_MT", msg, false, null);
			msg = "AddDocument_MT : " + msg;
 			throw new JPISException(nReturnCode, msg);	
		}
	}
	else if( r_objTransSrvrConn == null )
	{
			try
			{
				objImageTSConnection = new JtsImgSrvr(serverEncoding);
				objImageTSConnection.NGOConnectToServer( r_strHostName ,
				r_nPortId, 0 );
				bConnectionCreated = true;
			}
			catch( JtsException objJtsE )
			{
	    			nReturnCode = objJtsE.getErrorCode();
	    			String msg = objJtsE.errorMsg;
				CPISGeneral.ErrorLog_MT(5,nReturnCode, "AddDocument_MT", msg, false, null);
				msg = "AddDocument_MT : " + msg;
 				throw new JPISException(nReturnCode, msg);	
			}
	}
	else
	{
		objImageTSConnection = new JtsImgSrvr(r_objTransSrvrConn, serverEncoding);
	}

	JPISRecoverVolBlock objVolBlockInfo = new JPISRecoverVolBlock();
	JPISRecoverDoc objRecoverDoc = new JPISRecoverDoc();
	// Output holders filled by the registration call: the document index and number, the target
	// block id and path, the volume name, the block size, the replicate flag, the home site, and
	// the storage server host and port.
	JPDBInteger nIretval = new JPDBInteger();
	JPDBInteger nDocumentIndex = new JPDBInteger();
	JPDBInteger nVolBlockId = new JPDBInteger();
	JPDBString  strDefVolumePath	= new JPDBString();
	JPDBInteger nDocOffset= new JPDBInteger();
	JPDBString  strVolumeName = new JPDBString();
	JPDBShort 	VolBlockSize = new JPDBShort();
	JPDBChar 	oReplicateFlag = new JPDBChar();
	JPDBShort 	sHomeSiteId = new JPDBShort();
	JPDBString strHostName = new JPDBString();
	JPDBShort sPortId = new JPDBShort();

        /* Register the new document with the transaction server */
	
	try
	{
		objImageTSConnection.NGOISAddDocument( r_strCabinetName, m_sVolumeId, 
       			m_nDocSize, r_strDocInfo, nDocumentIndex, nVolBlockId, strDefVolumePath,
				nDocOffset, strVolumeName, VolBlockSize, oReplicateFlag,
				sHomeSiteId, strHostName, sPortId, nIretval );

	// 60040: the volume block is full and a new one has to be created
	if( nIretval.value != 0 && nIretval.value != 60040 )
	{
		 // Write the error in trace here
		 CPISGeneral.ErrorLog_MT(2,nIretval.value, "AddDocument_MT/NGOISAddDocument",nIretval.errorMsg, false, null);
		 if( bConnectionCreated == true )
		 {
			objImageTSConnection.NGOCloseConnection();
		 }
		 String msg = "AddDocument_MT/NGOISAddDocument : " + nIretval.errorMsg;
		 throw new JPISException(nIretval.value, msg);
	}
	}
	catch(JtsException objJtsE)
	{
	    	nReturnCode = objJtsE.getErrorCode();
	   	// Write the error in trace here
		CPISGeneral.ErrorLog_MT(5,nReturnCode, "AddDocument_MT/NGOISAddDocument", objJtsE.errorMsg, false, null);
		String msg = "AddDocument_MT/NGOISAddDocument : " + objJtsE.errorMsg;
		if( bConnectionCreated == true )
		{
			objImageTSConnection.NGOCloseConnection();
		}
		throw new JPISException(nReturnCode, msg);
	}
	
	// nCreatedVolBlockId tracks the block the document finally lands in. It keeps the first
	// registration's value unless the full-block loop replaces it.
	int nCreatedVolBlockId = nVolBlockId.value ;
	 short nIsPortNumber = 0 ;		
	 boolean bPortError = false ; 
	 // The version string is passed to every storage-server call in the loop below.
	 String Version = "4.0" ;
	 String sIpAddress = "" , sPortNumber = "" ;
	if( nIretval.value == 60040)
	{
		// Each pass copies the block details returned by the last registration, creates an
		// intermediate block on the home site's storage server, then registers against it. The
		// loop repeats as long as the server still answers that the block is full.
		do{
			objVolBlockInfo.m_sHomeSite = sHomeSiteId.value;
			objVolBlockInfo.m_strDefVolumePath = strDefVolumePath.value;
			objVolBlockInfo.m_strVolumeName = strVolumeName.value;
			objVolBlockInfo.m_sVolBlockSize = VolBlockSize.value;
			objVolBlockInfo.m_cReplicateType = oReplicateFlag.value;
			objVolBlockInfo.m_strVolBlockPath = strDefVolumePath.value;
			bPortError = false ;
			nIsPortNumber = 0 ;
		
			try
			{
				// A per-site, per-cabinet SMS address from the ini settings takes priority. It is
				// used only when both the IP and the port are non-empty and the port parses as a
				// short; for example, "70000" exceeds 32767, so bPortError becomes true and the host and
				// port returned by the transaction server are used instead.
				sIpAddress = CImageServer.readIniForSMS("SMSIp",sHomeSiteId.value,r_strCabinetName);
				sPortNumber = CImageServer.readIniForSMS("SMSPort",sHomeSiteId.value,r_strCabinetName);
				try
				{
					nIsPortNumber = Short.parseShort(sPortNumber) ;
				}
				catch( NumberFormatException nfe )
				{
					bPortError = true ;
				}

				if(!sIpAddress.equalsIgnoreCase("") && !sPortNumber.equalsIgnoreCase("") && bPortError == false)
				{
					CPISGeneral.ErrorLog(6,0,"RegisterConnection", "Connecting to SMS using IP:"+sIpAddress+": Port :"+nIsPortNumber+":");
					CPISIOInterface.ISCreateIntermediateVolBlock_MT( m_sVolumeId, sHomeSiteId.value, 
						objVolBlockInfo, sIpAddress, nIsPortNumber, nVolBlockId.value,Version);
				}
				else
				{
					CPISIOInterface.ISCreateIntermediateVolBlock_MT( m_sVolumeId, sHomeSiteId.value, 
						objVolBlockInfo, strHostName.value, sPortId.value, nVolBlockId.value,Version);
				}

			}
			catch(JPISException JPISE)
			{
				// This level closes its own connection first. Only -10156 is retried: the whole
				// add is re-run, nested, while this thread's count is below 5, and the count is
				// back at 0 once the nested add ends either way. Any other error is rethrown.
				if( bConnectionCreated == true )
				{
					objImageTSConnection.NGOCloseConnection();
				}
				if(JPISE.m_nError == -10156)
				{
					if(CImageServer.count.get()<5)
					{
						CImageServer.count.set(CImageServer.count.get() + 1);
						try
						{
						AddDocument_MT(r_objTransSrvrConn, r_strHostName,
				      r_nPortId, r_strCabinetName, m_sVolumeId, r_strFileName, r_objRecoverDocData,
				      r_strDocInfo, r_objIsIndex);
						}
						finally
						{
							CImageServer.count.set(0);
						}
						return ;
					}
				}
				throw JPISE;
			}
	
			// Keeps the id of the block just created and gives the next registration a fresh
			// holder, so the block id it returns does not overwrite the one kept here.
			nCreatedVolBlockId = nVolBlockId.value;
			nVolBlockId = new JPDBInteger();
			
			try
			{
					objImageTSConnection.NGOISAddDocWithVolBlockCreation( r_strCabinetName, m_sVolumeId, 
							m_nDocSize, r_strDocInfo, nCreatedVolBlockId, nDocumentIndex, nVolBlockId, strDefVolumePath,
							nDocOffset, strVolumeName, VolBlockSize, oReplicateFlag,
							sHomeSiteId, strHostName, sPortId, nIretval );

							if( nIretval.value != 0 && nIretval.value != 60040 )
							{
								 // Write the error in trace here
								 CPISGeneral.ErrorLog_MT(2,nIretval.value, "AddDocument_MT/NGOISAddDocWithVolBlockCreation",nIretval.errorMsg, false, null);
							 
								 if( bConnectionCreated == true )
								 {
									objImageTSConnection.NGOCloseConnection();
								 }
								 String msg = "AddDocument_MT/NGOISAddDocWithVolBlockCreation : " + nIretval.errorMsg;
								 throw new JPISException(nIretval.value, msg);
							} 

							}
							catch(JtsException objJtsE)
							{
								nReturnCode = objJtsE.getErrorCode();
								// Write the error in trace here
								CPISGeneral.ErrorLog_MT(5,nReturnCode, "AddDocument_MT/NGOISAddDocWithVolBlockCreation", objJtsE.errorMsg, false, null);
								// if adding the document fails, the volume block created on that sms is deleted
								try
								{
									// Uses the same IP-or-fallback choice as block creation, so
									// the delete goes to the storage server that created the
									// block.
									if(!sIpAddress.equalsIgnoreCase("") && !sPortNumber.equalsIgnoreCase("") && bPortError == false)
									{
										CPISGeneral.ErrorLog(6,0,"RegisterConnection", "Connecting to SMS using IP:"+sIpAddress+": Port :"+nIsPortNumber+":");
										CPISIOInterface.ISDeleteVolBlock_MT(m_sVolumeId,sHomeSiteId.value,nCreatedVolBlockId,strDefVolumePath.value,sIpAddress,nIsPortNumber,(short)-1,(short) -1, Version);
									}
									else
									{
										CPISIOInterface.ISDeleteVolBlock_MT(m_sVolumeId,sHomeSiteId.value,nCreatedVolBlockId,strDefVolumePath.value,strHostName.value,sPortId.value,(short)-1,(short) -1, Version);
									}
								}
								catch( JPISException objVE)
								{
									// A failed block delete is only logged; the registration error
									// is what gets thrown.
									CPISGeneral.ErrorLog_MT(1,objVE.m_nError, "AddDocument_MT/DeleteVolume_MT",
									"ISDeleteVolBlock failed for VolBlockId = " + nCreatedVolBlockId + " " + objVE.m_strMsg, false, null);
								}
								String msg = "AddDocument_MT/NGOISAddDocWithVolBlockCreation : " + objJtsE.errorMsg;
								if( bConnectionCreated == true )
								{
									objImageTSConnection.NGOCloseConnection();
								}
							throw new JPISException(nReturnCode, msg);
							}
	}while( nIretval.value == 60040);
	}
	// Reached only after registration succeeded, so this thread's retry counter starts from zero
	// for the next call.
	CImageServer.count.set(0);
	// objRecoverDoc carries the document index and size to the storage write and later to
	// replication.
	objRecoverDoc.m_nDocIndex = nDocumentIndex.value;
	objRecoverDoc.m_nDocSize = m_nDocSize;
	String ISWhichServer = "4.0" ;

	/* Send the document to the storage server of its home site */
	 
	try
	{   bPortError = false ;
		nIsPortNumber = 0 ;
		sIpAddress = CImageServer.readIniForSMS("SMSIp",sHomeSiteId.value,r_strCabinetName);
		sPortNumber = CImageServer.readIniForSMS("SMSPort",sHomeSiteId.value,r_strCabinetName);
		try
		{
			nIsPortNumber = Short.parseShort(sPortNumber) ;
		}
		catch( NumberFormatException nfe )
		{
			bPortError = true ;
		}
		if(!sIpAddress.equalsIgnoreCase("") && !sPortNumber.equalsIgnoreCase("") && bPortError == false)
		{
			CPISGeneral.ErrorLog(6,0,"RegisterConnection", "Connecting to SMS using IP:"+sIpAddress+": Port :"+nIsPortNumber+":");
			// Writes the file into block nCreatedVolBlockId at the returned path. The server
			// address is chosen the same way as during block creation.
			CPISIOInterface.ISAddDoc_MT( m_sVolumeId, sHomeSiteId.value,
							 					nCreatedVolBlockId, strDefVolumePath.value,
							     				objRecoverDoc, r_objRecoverDocData, r_strFileName,
							     				nDocOffset.value, sIpAddress, nIsPortNumber , ISWhichServer );
		}
		else
		{
			CPISIOInterface.ISAddDoc_MT( m_sVolumeId, sHomeSiteId.value,
							 					nCreatedVolBlockId, strDefVolumePath.value,
							     				objRecoverDoc, r_objRecoverDocData, r_strFileName,
							     				nDocOffset.value, strHostName.value, sPortId.value, ISWhichServer );
		}
	} // try
	catch( JPISException jpe )
	{
		// delete the document info from vol block
		try
		{
			// Rolls back the registration so the transaction server holds no entry without a
			// stored file. Failures of the rollback are logged, and the storage error is rethrown
			// unchanged.
			objImageTSConnection.NGOISDeleteDoc( r_strCabinetName, m_sVolumeId, nDocumentIndex.value, nIretval );
			if (nIretval.value != 0)
			{
 	   			CPISGeneral.ErrorLog_MT(2,nIretval.value, "AddDocument_MT/NGOISDeleteDoc",nIretval.errorMsg, false, null);
			}
		}
		catch( JtsException je )
	   	{
		     CPISGeneral.ErrorLog_MT(5,je.getErrorCode(), "AddDocument_MT/NGOISDeleteDoc", je.errorMsg, false, null);
		}
		if( bConnectionCreated == true )
		{
			objImageTSConnection.NGOCloseConnection();
		}		
		throw jpe;
	}
	
	// the document is added to the specified volume; replicate it to
	// the other sites of the volume
	
	r_objIsIndex.m_sVolumeId = m_sVolumeId;
	r_objIsIndex.m_nDocIndex = nDocumentIndex.value;

	// With replicate flag 'L' the home-site copy is final, and the site lookup and replication are
	// skipped.
	if(oReplicateFlag.value == 'L')
	{
		if( bConnectionCreated == true )
			objImageTSConnection.NGOCloseConnection();
		return;
	}

	
	 
	 try
	{
		// get the sites of all volumes of the cabinet
		objImageTSConnection.NGOISGetSitesForAllVolumes(r_strCabinetName,vHost,nIretval);
		if( nIretval.value != 0 )
		{
			 CPISGeneral.ErrorLog_MT(2,nIretval.value, "AddDocument_MT/NGOISGetSitesForAllVolumes",nIretval.errorMsg, false, null);
			 if( bConnectionCreated == true )
			 {
				objImageTSConnection.NGOCloseConnection();
			 }
			 throw new JPISException(nIretval.value, nIretval.errorMsg);
		}
	}
	catch( JtsException objJtsE )
	{
	    	nReturnCode = objJtsE.getErrorCode();
		CPISGeneral.ErrorLog_MT(5,nReturnCode, "AddDocument_MT/NGOISGetSitesForAllVolumes", objJtsE.errorMsg, false, null);
	    	String msg = "AddDocument_MT/NGOISGetSitesForAllVolumes : " + objJtsE.errorMsg;
		if( bConnectionCreated == true )
		{
			objImageTSConnection.NGOCloseConnection();
		}
		throw new JPISException(nReturnCode, msg);
	}

	/* map every volume to its sites and pick the sites of this volume */
	
	CPISGeneral.PrepareSitesForVolume(vHost,htVolSitesMap);
	// The map is queried with a Short key built from the volume id. A missing entry or an empty
	// vector ends the method successfully without replication.
	Vector vSites = (Vector)htVolSitesMap.get(new Short(m_sVolumeId));
	JPDBISSite[] arrSites;
	JPISDocRepStat[] arrSitesFlag;

	if( vSites == null || (nNumSites = vSites.size()) == 0 )
	{
	   if( bConnectionCreated == true )
	   {
		objImageTSConnection.NGOCloseConnection();
	   }
	   return;
	}
	
	if( vSites != null )
	{
	   nNumSites = vSites.size();
	   arrSites = new JPDBISSite[nNumSites];
	   vSites.copyInto(arrSites);
	}
	else
	{
	   arrSites = new JPDBISSite[nNumSites];
	}
		// One status record per site, in the same order as arrSites, all starting as not
		// replicated.
		arrSitesFlag = new JPISDocRepStat[nNumSites];
		
	for( int i = 0; i < nNumSites; i++ )
	{
	  arrSitesFlag[i] = new JPISDocRepStat();
	   arrSitesFlag[i].m_sSiteId = arrSites[i].m_nId;
	   arrSitesFlag[i].m_bDocStatus = false;
	}

	// Built with the full document details, the home site and the source file before any per-site
	// thread starts; the reference is cleared right after.
	objCreateReplication = new CPISReplication( objImageTSConnection, r_strCabinetName, m_sVolumeId, nDocumentIndex.value, m_nDocSize, sHomeSiteId.value, r_strDocInfo
									, objRecoverDoc, r_objRecoverDocData, r_strFileName, null, 1);
	// A single flag is shared by all site threads. After they finish, a true value is treated as a
	// replication failure.
	JPISBoolean objReplicateDocument = new JPISBoolean(false);
	objCreateReplication = null;
	for(nSiteCount = 0; nSiteCount < nNumSites; nSiteCount++)
	{
		objReplication = new CPISReplication( objImageTSConnection, arrSitesFlag[nSiteCount].m_sSiteId, arrSites[nSiteCount].m_strPath, 
												arrSites[nSiteCount].m_nPortId, objReplicateDocument );
		// Each site gets its own thread, constructed with the site id, path and port taken at the
		// same index of arrSites and arrSitesFlag.
		objReplication.start();
	}
		// wait until all replication threads have finished
		while(CPISReplication.replicationGroup.activeCount()!=0 )
	{
		try{ Thread.sleep(1000); } catch (Exception e){e.printStackTrace();}
	}
 
	// Closed before the replication outcome is checked; the flag is cleared so that the closes
	// below do not close it again.
	if( bConnectionCreated == true )
	{
		objImageTSConnection.NGOCloseConnection();
		bConnectionCreated = false;
	}

	/* Fail if the document was not replicated properly */

	if(objReplicateDocument.getValue() == true)
	{
		// The document stays registered and stored on the home site; only the error is reported to
		// the caller.
		JPISException JPIError = new JPISException(-6025, "Error in document addition");
 		CPISGeneral.ErrorLog_MT(3,-6025, "AddDocument_MT", "Error in document addition", false, null);
		if( bConnectionCreated == true )
		{
			objImageTSConnection.NGOCloseConnection();
		}
		throw JPIError;
	}
	
	if( bConnectionCreated == true )
	{
		objImageTSConnection.NGOCloseConnection();
	}
}


/*
 * Adds a local file as a new document in a cabinet volume on an image server, then copies it to
 * the volume's other sites. The method checks the arguments and the file, then opens a library
 * session. The server allocates a document index and a slot in a volume block, creating blocks
 * first where needed. The file bytes are written through CPISIOInterface, either to an SMS address
 * read from configuration or to the host and port the server returned. Per-site replication
 * threads run last. The per-thread CImageServer.count limits the recursive retries made when
 * block creation fails with -10156; the caller gets its result through pNewIsIndex.
 */
/**
 * Holds only a static method; implementing the two interfaces makes their constants usable without
 * qualification.
 */

	/**
	 * Requires a non-null cabinet name, file name and pNewIsIndex, a positive nVolId, and an
	 * existing non-empty file. Failures are thrown as JPISException carrying either a local code
	 * or the code the server returned.
	 */
	public static void AddDocument_MT( String pLibraryHostName, String pUserName, String pPassword, String pszCabinetName, short nVolId, String pszFileName, JPDBRecoverDocData pRecoveryData, String pszSFRAttrs, JPISIsIndex pNewIsIndex) throws JPISException
	{
		int nRetval = 0;
		JtsImgSrvr librarySession = null;
		boolean bConnFlag = false;
		JPDBISSite[] dbVolSites = null;
		JPISDocRepStat docRepStat [] = null;
		Vector vecVolSites = new Vector();
		Vector vecDBVolIds = new Vector();
		int nSize = 0;
		JPISException ise = null;
		Hashtable hAllVolSites = new Hashtable();
		// The shared CImageServer.ISEncoding is the encoding given to the new session.
		String encoding = CImageServer.ISEncoding;

		// check for invalid parameters
		if (pszCabinetName == null)
		{
			CPISGeneral.ErrorLog_MT ( 3, -6001 , "AddDocument_MT", "Invalid cabinet name specified." ,false, null );
			String s = "AddDocument_MT : Invalid Cabinet Name : "+pszCabinetName+" specified.";
			throw new JPISException(-6001,s);
		}
		if (nVolId <= 0)
		{
			CPISGeneral.ErrorLog_MT ( 3, -6001 , "AddDocument_MT", "Invalid VolumeId specified." ,false ,  null);
			String s = "AddDocument_MT : Invalid Volume ID : "+nVolId+" specified.";
			throw new JPISException(-6001,s);
		}

		if (pszSFRAttrs == null)
		{
			// A null attribute string becomes empty, so the server calls and replication always
			// receive a non-null value.
			pszSFRAttrs = new String("");
		}
		if (pszFileName == null)
		{
			CPISGeneral.ErrorLog_MT ( 3, -6001 , "AddDocument_MT", "Invalid Filename specified." ,false,  null );
			String s = "AddDocument_MT : Invalid File Name : "+pszFileName+" specified.";
			throw new JPISException(-6001,s);
		}

		if(pNewIsIndex== null)
		{
			CPISGeneral.ErrorLog_MT ( 3, -6001 , "AddDocument_MT", "Invalid Output Parameter For NewIsIndex:NULL specified." ,false, null );
			String s = "AddDocument_MT : Invalid Output Parameter For NewIsIndex : "+pNewIsIndex+" specified.";
			throw new JPISException(-6001,s);
		}	

		File flAddFile=null;
		int nFileSize = 0;
		try
		{
			flAddFile = new File ( pszFileName );
			if ( !flAddFile.isFile () )
			{
				CPISGeneral.ErrorLog_MT( 4, -6004 , "AddDocument_MT", "Specified file " + pszFileName + " not found." , false, null );
				String s = "AddDocument_MT : Specified File : "+pszFileName+" not found.";
				throw new JPISException(-6004 ,s);
			}

			nFileSize = (int) flAddFile.length ();
			
			// File.length also returns 0 when the length cannot be read, so an empty file and an
			// unreadable one both end here with -7000, as does one of 2 GB or more, whose size
			// the int cannot hold.
			if(nFileSize == 0 || nFileSize != flAddFile.length ())
			{
				CPISGeneral.ErrorLog_MT ( 4, -7000, "AddDocument_MT", "Unable to find the size of source file."+pszFileName ,false, null );
				String s= "AddDocument_MT : Unable to find the size of source file : "+pszFileName;
				throw new JPISException(-7000,s);
			}
		}
		catch(NullPointerException npe)
		{
			CPISGeneral.ErrorLog_MT ( 3, -6001 , "AddDocument_MT", "FileName cannot be NULL." ,false,  null);
			throw new JPISException(-6001,"AddDocument_MT : FileName cannot be NULL.");
		}
		catch(SecurityException se)
		{
			// A SecurityException from isFile or length is logged and rethrown with its message
			// under code -7000.
			String sEx = se.getMessage();
			CPISGeneral.ErrorLog_MT ( 4, -7000, "AddDocument_MT", sEx, false, null );
			String s = "AddDocument_MT : "+sEx;
			throw new JPISException(-7000,s);
		}

		// The field is static, so this reset is seen by every JtsConnection user in the process.
		JtsConnection.clientServiceHandlerHome = null;
		try
		{
			librarySession = new JtsImgSrvr (encoding);
			librarySession.NGOConnectToServer (pLibraryHostName, pUserName, pPassword);
			// bConnFlag records that the session is open, and every later exit checks it before
			// NGOCloseConnection.
			bConnFlag = true;
		}
		catch (JtsException e)
		{
			librarySession = null;
			nRetval = e.getErrorCode();
			CPISGeneral.ErrorLog_MT (5, nRetval,"AddDocument_MT", e.errorMsg ,false, null );
			String s = "AddDocument_MT : "+e.errorMsg;
			throw new JPISException(nRetval,s);
		}

		JPISRecoverVolBlock recoverVolBlockData = new JPISRecoverVolBlock();
		JPISRecoverDoc 	recoverDoc = new JPISRecoverDoc ();
		// These holders are out-parameters that the server calls fill. Later steps read their
		// value fields, and the loop below refills them.
		JPDBInteger dbDocIndex = new JPDBInteger ();
		JPDBInteger dbRetStatus = new JPDBInteger ();
		JPDBInteger dbVolBlockId = new JPDBInteger ();
		JPDBString dbVolBlockPath = new JPDBString ();
		JPDBInteger dbOffset = new JPDBInteger ();
		JPDBString dbVolName = new JPDBString ();
		JPDBShort dbVolBlockSize = new JPDBShort ();
		JPDBChar dbReplicateType = new JPDBChar ();
		JPDBShort dbHomeSite = new JPDBShort ();
		JPDBString	dbHostIP= new JPDBString();
		JPDBShort dbPort= new JPDBShort();

		try
		{
			// The server allocates the document index and returns the block id, path, offset,
			// volume name, block size, replicate type, home site, and the host and port for I/O.
			// Only status 0 or 60040 continues; any other status closes the session and throws.
			librarySession.NGOISAddDocument( pszCabinetName, nVolId, nFileSize, pszSFRAttrs
							 , dbDocIndex, dbVolBlockId,dbVolBlockPath,dbOffset,dbVolName,dbVolBlockSize,
							dbReplicateType,dbHomeSite, dbHostIP, dbPort, dbRetStatus);
			if(dbRetStatus.value != 0 && dbRetStatus.value != 60040)
			{
				CPISGeneral.ErrorLog_MT ( 2, dbRetStatus.value, "AddDocument_MT/NGOISAddDocument", dbRetStatus.errorMsg ,false, null );
				if ( bConnFlag == true )
					librarySession.NGOCloseConnection();
				String s = "AddDocument_MT/NGOISAddDocument : "+dbRetStatus.errorMsg;
				throw new JPISException(dbRetStatus.value,s);
			}
		}
		catch ( JtsException jtse )
		{
			int nImageError = jtse.getErrorCode();
			CPISGeneral.ErrorLog_MT ( 5, nImageError, "AddDocument_MT/NGOISAddDocument", jtse.errorMsg ,false, null);
				String s= "AddDocument_MT/NGOISAddDocument : "+jtse.errorMsg;
			if ( bConnFlag == true )
				librarySession.NGOCloseConnection();
			throw new JPISException(nImageError, s);
		}

		// nVolBlockId names the block that the file is written into and that is removed on
		// cleanup; the loop below may replace it.
		int nVolBlockId = dbVolBlockId.value;

		// sVersion is passed unchanged to every CPISIOInterface call.
		String sVersion="4.0";

		// 60040: the vol block does not exist yet and has to be created first
		if(dbRetStatus.value == 60040)
		{
			// Each pass creates the block the server reported and then asks the server again. The
			// loop repeats while the reply is still 60040, so one call can create several blocks
			// in turn.
			do
			{
				recoverVolBlockData.m_sHomeSite = dbHomeSite.value;
				// The returned block path is used both as the default volume path and as the block
				// path.
				recoverVolBlockData.m_strDefVolumePath = dbVolBlockPath.value;
				recoverVolBlockData.m_strVolumeName = dbVolName.value;
				recoverVolBlockData.m_sVolBlockSize = dbVolBlockSize.value;
				recoverVolBlockData.m_cReplicateType = dbReplicateType.value;
				recoverVolBlockData.m_strVolBlockPath = dbVolBlockPath.value;

				boolean bPortError = false;
				short sSMSPort=0;
				String sSMSServer = "";
				String sSMSIni ="";
				String sPort=""; 
					
				try
				{		
					// The SMS address and port are looked up per home site and cabinet.
					sSMSServer = CImageServer.readIniForSMS("SMSIp", dbHomeSite.value, pszCabinetName);
					sPort = CImageServer.readIniForSMS("SMSPort", dbHomeSite.value, pszCabinetName);
    					
					try
					{
						sSMSPort = Short.parseShort(sPort);
					}
					catch(NumberFormatException e)
					{
						// bPortError becomes true only when the port is not a valid short, and
						// that sends the call to the server-supplied host and port.
						bPortError = true;
					}

					// SMS is used only when both values are non-empty and the port parsed; for
					// example, SMSPort "abc" falls back to dbHostIP and dbPort.
					if(!sSMSServer.equalsIgnoreCase("") && !sPort.equalsIgnoreCase("") && bPortError == false)
					{
						CPISGeneral.ErrorLog( 6, 0, "RegisterConnection", "Connecting to SMS using IP:"+sSMSServer+": Port :"+sSMSPort+":" );
						CPISIOInterface.ISCreateIntermediateVolBlock_MT( nVolId, dbHomeSite.value, recoverVolBlockData, sSMSServer,sSMSPort, dbVolBlockId.value,sVersion);
					}
					else
					{
						CPISIOInterface.ISCreateIntermediateVolBlock_MT( nVolId, dbHomeSite.value, recoverVolBlockData, dbHostIP.value, dbPort.value, dbVolBlockId.value,sVersion);
					}
					
				}
				catch (JPISException e)
				{
					int nGetError = e.m_nError;
															
					// Only -10156 is retried, while this thread's CImageServer.count is below 5.
					// Each retry is a full nested AddDocument_MT call with its own session, made
					// after this level closed its own; the count is back at 0 once it ends.
					if ( bConnFlag == true )
						librarySession.NGOCloseConnection();
					if (nGetError == -10156)
					{
						if (CImageServer.count.get() < 5)
						{
							CImageServer.count.set(CImageServer.count.get() + 1);
							try
							{
							AddDocument_MT( pLibraryHostName, pUserName,  pPassword,  pszCabinetName,  nVolId,  pszFileName,pRecoveryData,  pszSFRAttrs,  pNewIsIndex);
							}
							finally
							{
								CImageServer.count.set(0);
							}
							// pNewIsIndex holds what the nested call stored.
							return;
						}
					}
					throw e;
					
				}

				// The created block's id is kept for the next server call, the file write and
				// cleanup, while dbVolBlockId gets a fresh holder for the next output.
				nVolBlockId = dbVolBlockId.value;
				dbVolBlockId = new JPDBInteger ();
				
				try
				{
					// Asks for a slot again, naming the block just created.
					librarySession.NGOISAddDocWithVolBlockCreation( pszCabinetName, nVolId, nFileSize, pszSFRAttrs
						, nVolBlockId, dbDocIndex, dbVolBlockId,dbVolBlockPath,dbOffset,dbVolName,dbVolBlockSize,
						dbReplicateType,dbHomeSite, dbHostIP, dbPort, dbRetStatus);
					
					if(dbRetStatus.value != 0 && dbRetStatus.value != 60040)
					{
						CPISGeneral.ErrorLog_MT ( 2, dbRetStatus.value, "AddDocument_MT/NGOISAddDocWithVolBlockCreation", dbRetStatus.errorMsg ,false, null );
						if ( bConnFlag == true )
							librarySession.NGOCloseConnection();
						String s = "AddDocument_MT/NGOISAddDocWithVolBlockCreation : "+dbRetStatus.errorMsg;
						throw new JPISException(dbRetStatus.value,s);
					}
				}
				catch ( JtsException jtse1 )
				{
					int nImageError1 = jtse1.getErrorCode();
					
					CPISGeneral.ErrorLog_MT ( 5, nImageError1, "AddDocument_MT/NGOISAddDocWithVolBlockCreation", jtse1.errorMsg ,false, null);
					
					// remove the vol block created above before giving up
					try
					{							
						// Cleanup chooses its target the same way as creation, so the block is
						// deleted where it was made.
						if(!sSMSServer.equalsIgnoreCase("") && !sPort.equalsIgnoreCase("") && bPortError == false)
						{
							CPISGeneral.ErrorLog( 6, 0, "RegisterConnection", "Connecting to SMS using IP:"+sSMSServer+": Port :"+sSMSPort+":" );
							CPISIOInterface.ISDeleteVolBlock_MT( nVolId, dbHomeSite.value, nVolBlockId, dbVolBlockPath.value, sSMSServer, sSMSPort, ( short ) ( -1 ), ( short ) ( -1 ),sVersion);
						}
						else
						{
							CPISIOInterface.ISDeleteVolBlock_MT( nVolId, dbHomeSite.value, nVolBlockId, dbVolBlockPath.value, dbHostIP.value, dbPort.value, ( short ) ( -1 ), ( short ) ( -1 ),sVersion);
						}
					}
					catch( JPISException ise1 )
					{
						// A failed deletion is only logged; the caller still receives the error
						// from NGOISAddDocWithVolBlockCreation.
						CPISGeneral.ErrorLog_MT( 1, ise1. m_nError, "AddDocument_MT/DeleteVolume_MT", "ISDeleteVolBlock failed for VolBlockId = "+nVolBlockId+" "+ise1.m_strMsg, false, null );
					}

					String s = "AddDocument_MT/NGOISAddDocWithVolBlockCreation : "+jtse1.errorMsg;
					if ( bConnFlag == true )
						librarySession.NGOCloseConnection();
					throw new JPISException(nImageError1, s);
				}
			}while (dbRetStatus.value == 60040);
		}
	
		// Once allocation succeeds this thread's retry counter returns to zero, so later calls
		// start with the full budget of five.
		CImageServer.count.set(0);

		// Initialise the returned data appropriately...
		recoverDoc. m_nDocIndex = dbDocIndex.value;
		recoverDoc. m_nDocSize = nFileSize;

		// Inform SMS of this allocation...
		try
		{
			

			boolean bPortError = false;
			short sSMSPort=0;
			String sSMSServer = "";
			String sPort="";

			// The SMS settings are read again because the loop may have changed dbHomeSite.
			sSMSServer = CImageServer.readIniForSMS("SMSIp", dbHomeSite.value, pszCabinetName);
			sPort = CImageServer.readIniForSMS("SMSPort", dbHomeSite.value, pszCabinetName);
					
			try
			{
				sSMSPort = Short.parseShort(sPort);
			}
			catch(NumberFormatException e)
			{
				bPortError = true;
			}

			if(!sSMSServer.equalsIgnoreCase("") && !sPort.equalsIgnoreCase("") && bPortError == false)
			{
				CPISGeneral.ErrorLog( 6, 0, "RegisterConnection", "Connecting to SMS using IP:"+sSMSServer+": Port :"+sSMSPort+":" );
				// Writes the file into block nVolBlockId at the offset the server returned.
				CPISIOInterface.ISAddDoc_MT( nVolId, dbHomeSite.value, nVolBlockId, dbVolBlockPath.value, recoverDoc, pRecoveryData, pszFileName, dbOffset.value, sSMSServer,sSMSPort, sVersion);
			}
			else
			{
				CPISIOInterface.ISAddDoc_MT( nVolId, dbHomeSite.value, nVolBlockId, dbVolBlockPath.value, recoverDoc, pRecoveryData, pszFileName, dbOffset.value, dbHostIP.value, dbPort.value, sVersion);
			}
		}
		catch (JPISException e)
		{
			// If addition to the file fails, delete the entry in the db.
			try
			{
				// If the byte write fails, the allocated entry is removed from the database.
				// Problems with that removal are only logged, so the caller sees the write error.
				librarySession.NGOISDeleteDoc( pszCabinetName, nVolId, dbDocIndex.value, dbRetStatus );

				if ( dbRetStatus.value != 0 )
				{
					CPISGeneral.ErrorLog_MT ( 2, dbRetStatus.value, "AddDocument_MT/NGOISDeleteDoc", dbRetStatus.errorMsg ,false, null );
				}
			}
			catch ( JtsException jtse )
			{
				CPISGeneral.ErrorLog_MT ( 5, jtse.getErrorCode(), "AddDocument_MT/NGOISDeleteDoc", jtse.errorMsg ,false, null);
			}

			if ( bConnFlag == true )
				librarySession.NGOCloseConnection();

			throw e;
		}

		// pNewIsIndex is filled once the write has succeeded; a later replication error is still
		// thrown after these fields are set.
		pNewIsIndex.m_sVolumeId = nVolId;
		pNewIsIndex.m_nDocIndex = dbDocIndex.value;
		// With replicate type 'L' the method ends here and no site lookup or replication happens.
		if(dbReplicateType.value == 'L')
		{
			if ( bConnFlag == true )
				librarySession.NGOCloseConnection();
			return;
		}

		try
		{

			// Fetches the sites of every volume in the cabinet into vecVolSites.
			librarySession.NGOISGetSitesForAllVolumes( pszCabinetName, vecVolSites, dbRetStatus );

			if ( dbRetStatus.value != 0 )
			{
				CPISGeneral.ErrorLog_MT ( 2, dbRetStatus.value, "AddDocument_MT/NGOISGetSitesForAllVolumes", dbRetStatus.errorMsg ,false, null );
				if ( bConnFlag == true )
					librarySession.NGOCloseConnection();
				throw new JPISException (dbRetStatus.value,dbRetStatus.errorMsg);
			}

		}
		catch ( JtsException jtse )
		{
			nRetval = jtse.getErrorCode();
			CPISGeneral.ErrorLog_MT ( 5, nRetval, "AddDocument_MT/NGOISGetSitesForAllVolumes", jtse.errorMsg ,false, null );

			String s = "AddDocument_MT/NGOISGetSitesForAllVolumes : "+jtse.errorMsg;

			if ( bConnFlag == true )
				librarySession.NGOCloseConnection();
			throw new JPISException (nRetval,s);
		}

		// Groups the sites into hAllVolSites keyed by Short volume id; the lookup with new
		// Short(nVolId) matches because Short.equals compares values.
		CPISGeneral.PrepareSitesForVolume(vecVolSites,hAllVolSites);

		Vector vecSites = null;
		vecSites = (Vector)hAllVolSites.get(new Short(nVolId));
		nSize=0;
		if(vecSites != null)
			nSize = vecSites.size();

		// if there are no sites
		if ( nSize == 0 )
		{ // there is volume w/o sites !
			// A volume without sites needs no replication, so this is a successful return.
			if ( bConnFlag == true )
				librarySession.NGOCloseConnection();
			return;
		}

		dbVolSites = new JPDBISSite[nSize];
		
		// copy the sites of this volume from the hash
		if( vecSites != null)
		{
			nSize = vecSites.size();
			dbVolSites = new JPDBISSite[nSize];
			vecSites.copyInto( dbVolSites );
		}

		// replicate to each site in its own thread
		int m;
		// One status entry per site, holding its site id and starting as false.
		docRepStat =  new JPISDocRepStat[nSize];
		for ( m=0; m < nSize; m++)
		{
			docRepStat[m] = new JPISDocRepStat();
			docRepStat[m].m_sSiteId = dbVolSites[m].m_nId;
			docRepStat[m].m_bDocStatus = false;
		}
		// Hands over the document details once, before the per-site threads are created.
		new CPISReplication(librarySession, pszCabinetName, nVolId, dbDocIndex.value, nFileSize, dbHomeSite.value, pszSFRAttrs, recoverDoc, pRecoveryData , pszFileName, null,1);

		// Every thread gets this same flag; if it is true after they finish, the call fails with
		// -6025.
		JPISBoolean bReplicationFailed=new JPISBoolean(false);
		
		for ( m=0; m < nSize; m++)
		{
			// Starts one thread per site with that site's id, path and port.
			new CPISReplication(librarySession, docRepStat[m].m_sSiteId, dbVolSites[m].m_strPath, dbVolSites[m].m_nPortId, bReplicationFailed).start();
		}
			
		// wait until all replication threads have finished
		while (CPISReplication.replicationGroup.activeCount() != 0)
		{
			try
			{
				// Polls once a second until replicationGroup reports no active threads. The group
				// is reached through the class, so threads from concurrent calls also keep this
				// loop waiting.
				Thread.sleep(1000);
			}
			catch (Exception ee)
			{ee.printStackTrace ();
			}
		}

		if ( bConnFlag == true )
			librarySession.NGOCloseConnection();
		// Closed once: the closes below see the flag cleared.
		bConnFlag = false;
			
		// A true flag means at least one site reported a problem, and the session is already
		// closed when -6025 is thrown.
		if(bReplicationFailed.getValue())
		{
			ise = new JPISException(-6025,"Error in document addition");
			CPISGeneral.ErrorLog_MT ( 3, -6025, "AddDocument_MT", "Error in document addition" ,false, null );
			if ( bConnFlag == true )
				librarySession.NGOCloseConnection();
			throw ise;
		}
		else
		{
			if ( bConnFlag == true )
				librarySession.NGOCloseConnection();
			return;
		}
	}
	

/*
 * Adds one local file as a document to an image-server cabinet volume and replicates it to the
 * volume's other sites. It checks the inputs and file size, then gets a server connection in one
 * of three ways. It registers the document with the transaction server, creating intermediate
 * volume blocks through CPISIOInterface while the server keeps asking for one. It then writes the
 * file data, fills the caller's index, and for non-local volumes runs one CPISReplication thread
 * per site and waits for all of them. Shared state is the static CImageServer settings; its
 * retry counter CImageServer.count is kept per thread.
 */
/**
 * Has only static members, so AddDocument_MT is called without an instance.
 */

	/**
	 * Needs iConnObj or host. outIsIndex receives the volume id and new document index only on
	 * success. recoveryParams is passed on to the IO and replication layers, and extData to the
	 * transaction-server calls. Local checks fail with -6001, -6004 or -7000; server failures keep
	 * the server's own code.
	 */
	public static void AddDocument_MT (JtsConnection iConnObj, String host, short port, String cabinetName,
			short m_sVolumeId, String fileName, JPDBRecoverDocData recoveryParams, String m_strDocDesc, JPISIsIndex outIsIndex, String extData)
			throws JPISException {
		JPISRecoverVolBlock recoveryVolparams;
		JPISRecoverDoc recoveryDocparams;
		JPDBISSite[] jpdbiss = null;
		Vector sites = new Vector ();
		// Set to 1 only when this method opened the connection itself. Every NGOCloseConnection is
		// guarded by it, so a caller-supplied iConnObj is never closed here.
		int nConCreated = 0;
		// Filled by PrepareSitesForVolume and looked up by a Short volume id to get the Vector of
		// replica sites.
		Hashtable mapOfSitesAndVolumes = new Hashtable ();
		String decodeType=CImageServer.ISEncoding;

		// Passes if either a connection or a host is given. On the JNDI path neither is actually
		// used.
		if ((iConnObj == null) && (host == null)) {
			CPISGeneral.ErrorLog_MT (3, -6001,
					"AddDocument_MT",
					"Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
					false, null);

			throw new JPISException (
				-6001,
				"AddDocument_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.");
		}

		// A short holds at most 32767, so in practice only negative port numbers are rejected
		// here.
		if (port < 0 || port > 65535) {
			CPISGeneral.ErrorLog_MT (3, -6001,
					"AddDocument_MT", "Invalid PortId specified.", false, null);

			String strMessage = "AddDocument_MT : Invalid PortId : " + port
					+ " specified.";

			throw new JPISException (-6001, strMessage);
		}

		if (cabinetName == null) {
			CPISGeneral.ErrorLog_MT (3, -6001,
					"AddDocument_MT", "Invalid cabinet name specified.",
					false, null);
			String strMessage = "AddDocument_MT : Invalid Cabinet Name : "
					+ cabinetName + " specified.";
			throw new JPISException (-6001, strMessage);
		}

		// Volume ids must be positive, so 0 is rejected as well as negatives.
		if (m_sVolumeId <= 0) {
			CPISGeneral.ErrorLog_MT (3, -6001,
					"AddDocument_MT", "Invalid VolumeId specified.", false, null);
			String strMessage = "AddDocument_MT : Invalid Volume ID : "
					+ m_sVolumeId + " specified.";
			throw new JPISException (-6001, strMessage);
		}

		/* If document description is null, default it to an empty string. */
		if (m_strDocDesc == null) {
			m_strDocDesc = new String ("");
		}

		if (fileName == null) {
			CPISGeneral.ErrorLog_MT (3, -6001,
					"AddDocument_MT", "Invalid Filename specified.", false, null);
			String strMessage = "AddDocument_MT : Invalid File Name : "
					+ fileName + " specified.";
			throw new JPISException (-6001, strMessage);
		}

		if (outIsIndex == null) {
			CPISGeneral.ErrorLog_MT (3, -6001,
					"AddDocument_MT",
					"Invalid Output Parameter For NewIsIndex:NULL specified.",
					false, null);
			String strMessage = "AddDocument_MT : Invalid Output Parameter For NewIsIndex : "
					+ outIsIndex + " specified.";
			throw new JPISException (-6001, strMessage);
		}

		// The byte size is sent to every registration call and stored in the recovery record.
		int nDocSize = 0;
		/* Get Document Size */
		try {
			File f = new File (fileName);

			if (!f.isFile ()) {
				CPISGeneral.ErrorLog_MT (4, -6004,
						"AddDocument_MT", "Specified file " + fileName + " not found.",
						false, null);
				String errMessage = "AddDocument_MT : Specified File : "
						+ fileName + " not found.";
				throw new JPISException (-6004, errMessage);
			}

			nDocSize = (int) f.length ();

			// An empty file is refused with -7000, the same code used for a SecurityException
			// below.
			if (nDocSize == 0) {
				CPISGeneral.ErrorLog_MT (4, -7000,
						"AddDocument_MT",
						"Unable to find the size of source file." + fileName, false, null);
				String errMessage = "AddDocument_MT : Unable to find the size of source file : "
						+ fileName;
				throw new JPISException (-7000, errMessage);
			}
		} catch (NullPointerException e) {
			CPISGeneral.ErrorLog_MT (3, -6001,
					"AddDocument_MT", "FileName cannot be NULL.", false, null);
			throw new JPISException (-6001,
			"AddDocument_MT : FileName cannot be NULL.");

		} catch (SecurityException e) {
			String strName = e.getMessage ();
			CPISGeneral.ErrorLog_MT (4, -7000,
					"AddDocument_MT", strName, false, null);
			String strMessage = "AddDocument_MT : " + strName;
			throw new JPISException (-7000, strMessage);
		}

		JtsImgSrvr iJtsImgSrvr = null;

		// The JNDI path uses only the CImageServer provider settings. Otherwise a new socket is
		// opened to host:port when there is no iConnObj, or the caller's connection is wrapped and
		// nConCreated stays 0.
		if (CImageServer.IsJNDI) {
			try {
				iJtsImgSrvr=new JtsImgSrvr(decodeType);

				iJtsImgSrvr.NGOConnectToServer (CImageServer.ISProviderURL,
						CImageServer.ISJndiContextFactory,
						CImageServer.ISLookupBean);

				nConCreated = 1;
			} catch (JtsException e) {
				int err = e.getErrorCode ();
				CPISGeneral.ErrorLog_MT (5, err, "AddDocument_MT", e.errorMsg,
						false, null);
				String strMessage = "AddDocument_MT : " + e.errorMsg;
				throw new JPISException (err, strMessage);
			}
		} else {
			if (iConnObj == null) {
				try {
					iJtsImgSrvr=new JtsImgSrvr(decodeType);

					iJtsImgSrvr.NGOConnectToServer (host, port,
							0);
					nConCreated = 1;
				} catch (JtsException e) {
					int err = e.getErrorCode ();
					CPISGeneral.ErrorLog_MT (5, err, "AddDocument_MT",
							e.errorMsg, false, null);
					String strMessage = "AddDocument_MT : " + e.errorMsg;
					throw new JPISException (err, strMessage);
				}
			} else {
				iJtsImgSrvr = new JtsImgSrvr (iConnObj,decodeType);
			}

		}

		recoveryVolparams = new JPISRecoverVolBlock ();
		recoveryDocparams = new JPISRecoverDoc ();
		// The same version string is passed to every CPISIOInterface call in this method.
		String version = new String ("4.0");
		// These out-parameter holders are written by NGOISAddDocument: the document index, block
		// location, replication type, home site and IO server address. Later calls reuse them and
		// overwrite their values.
		JPDBInteger status = new JPDBInteger ();
		JPDBInteger DocIndex = new JPDBInteger ();
		JPDBInteger VolBlockId = new JPDBInteger ();
		JPDBString VolBlockPath = new JPDBString ();
		JPDBInteger DocRef = new JPDBInteger ();
		JPDBString VolumeName = new JPDBString ();
		JPDBShort VolumeBlockSize = new JPDBShort ();
		JPDBChar ReplicateType = new JPDBChar ();

		JPDBShort HomeSite = new JPDBShort ();

		JPDBString HostName = new JPDBString ();
		JPDBShort PortId = new JPDBShort ();
		try {
			// A JtsException here is a call failure. A server-side refusal comes back in status
			// instead.
			iJtsImgSrvr.NGOISAddDocument (cabinetName, m_sVolumeId, nDocSize,
					m_strDocDesc, DocIndex, VolBlockId, VolBlockPath, DocRef,
					VolumeName, VolumeBlockSize, ReplicateType, HomeSite,
					HostName, PortId, status, extData);

		} catch (JtsException e) {
			int err = e.getErrorCode ();
			CPISGeneral.ErrorLog_MT (5, err, "AddDocument_MT/NGOISAddDocument",
					e.errorMsg, false, null);
			String strMessage = "AddDocument_MT/NGOISAddDocument : "
					+ e.errorMsg;

			if (nConCreated != 0)
				iJtsImgSrvr.NGOCloseConnection ();

			throw new JPISException (err, strMessage);

		}

		// 60040: a new volume block has to be created before the document can be added
		if ((status.value != 0) && (status.value != 60040)) {
			// Any other nonzero status is logged with the server's message, the connection is
			// released, and the code becomes the exception code.
			CPISGeneral.ErrorLog_MT (2, status.value,
					"AddDocument_MT/NGOISAddDocument", status.errorMsg,
					false, null);

			if (nConCreated != 0)
				iJtsImgSrvr.NGOCloseConnection ();

			String strMessage = "AddDocument_MT/NGOISAddDocument : "
					+ status.errorMsg;
			throw new JPISException (status.value, strMessage);
		}
		// Volume block on which the document is created
		int iIntermediateVolBlockId= VolBlockId.value;

		// Each pass creates a block through the IO layer and then asks the server again, naming
		// that block. Another 60040 reply starts one more pass.
		if (status.value == 60040) {
			do {

				// The block description is rebuilt from the latest server values, so each pass
				// describes the block the server last asked for.
				recoveryVolparams.m_sHomeSite = HomeSite.value;
				recoveryVolparams.m_strDefVolumePath = VolBlockPath.value;
				recoveryVolparams.m_strVolumeName = VolumeName.value;
				recoveryVolparams.m_sVolBlockSize = VolumeBlockSize.value;
				recoveryVolparams.m_cReplicateType = ReplicateType.value;
				recoveryVolparams.m_strVolBlockPath = VolBlockPath.value;
				short nPortId = 0;

				String strSMSIp = "";
				String strSMSPort = "";
				boolean errorFlag = false;
				try {
					// The per-site SMS address from the ini settings is used only if the IP and
					// port are both non-empty and the port parses as a short. Otherwise the
					// server-returned HostName and PortId are used. For example, SMSPort "abc"
					// sets errorFlag and falls back to the server's address.
					strSMSIp = CImageServer.readIniForSMS ("SMSIp", HomeSite.value, cabinetName);
					strSMSPort = CImageServer.readIniForSMS ("SMSPort", HomeSite.value, cabinetName);

					try {
						nPortId = Short.parseShort (strSMSPort);
					} catch (NumberFormatException nfe) {
						errorFlag = true;
					}

					if (!(strSMSIp.equalsIgnoreCase ("")) && !(strSMSPort.equalsIgnoreCase("")) && !errorFlag) {
						CPISGeneral.ErrorLog (6, 0, "RegisterConnection",
							"Connecting to SMS using IP:" + strSMSIp + ": Port :" + nPortId + ":");

						CPISIOInterface.ISCreateIntermediateVolBlock_MT (m_sVolumeId,
							HomeSite.value, // Site Id
							recoveryVolparams, strSMSIp, nPortId,VolBlockId.value, version);
					} else {

						CPISIOInterface.ISCreateIntermediateVolBlock_MT (m_sVolumeId,
							HomeSite.value, // Site Id
							recoveryVolparams, HostName.value, PortId.value,VolBlockId.value, version);
					}
				} catch (JPISException jpisE) {

					// On -10156 the whole method is re-run recursively, after this level closed
					// its own connection. The retries are bounded by this thread's
					// CImageServer.count, which is back at 0 once the nested call ends. The nested
					// call fills outIsIndex itself. Any other failure is rethrown.
					if (nConCreated != 0)
						iJtsImgSrvr.NGOCloseConnection ();

					if (jpisE.m_nError == -10156)
						if (CImageServer.count.get() < 5) {
							CImageServer.count.set(CImageServer.count.get() + 1);
							try {
							AddDocument_MT (iConnObj, host, port, cabinetName, m_sVolumeId,
								fileName, recoveryParams, m_strDocDesc, outIsIndex, extData);
							} finally {
								CImageServer.count.set(0);
							}
							return;
						}

					throw jpisE;
				}

					// iIntermediateVolBlockId keeps the id of the block just created for the retry,
					// the data write and any cleanup. A fresh holder receives whatever block id
					// the server returns next.
					iIntermediateVolBlockId=VolBlockId.value;
					VolBlockId = new JPDBInteger ();
					try {
						// Registers the document again on the intermediate block. It can set
						// status to 60040 again, which sends control back through the loop.
						iJtsImgSrvr.NGOISAddDocWithVolBlockCreation (cabinetName, m_sVolumeId,
								nDocSize, m_strDocDesc, iIntermediateVolBlockId, DocIndex,
								VolBlockId, VolBlockPath, DocRef, VolumeName, VolumeBlockSize,
								ReplicateType, HomeSite, HostName, PortId, status, extData);
						// An ordinary server refusal closes the connection and throws directly.
						// The catch below handles only JtsException.
						if ((status.value != 0) && (status.value != 60040)) {
							CPISGeneral.ErrorLog_MT (2, status.value,
								"AddDocument_MT/NGOISAddDocWithVolBlockCreation", status.errorMsg, false, null);

							if (nConCreated != 0)
								iJtsImgSrvr.NGOCloseConnection ();

								String strMessage = "AddDocument_MT/NGOISAddDocWithVolBlockCreation : "
								+ status.errorMsg;
								throw new JPISException (status.value, strMessage);
						}

					} catch (JtsException e) {
						int err = e.getErrorCode ();
						CPISGeneral.ErrorLog_MT (5, err, "AddDocument_MT/NGOISAddDocWithVolBlockCreation", e.errorMsg, false, null);

						// On a call failure, the block just created is deleted through the same
						// SMS-or-server address choice. A failed delete is only logged, so the
						// caller still sees the original error.
						try {
							if (!(strSMSIp.equalsIgnoreCase ("")) && !(strSMSPort.equalsIgnoreCase("")) && !errorFlag) {
								CPISGeneral.ErrorLog (6, 0, "RegisterConnection",
									"Connecting to SMS using IP:" + strSMSIp + ": Port :" + nPortId + ":");

								CPISIOInterface.ISDeleteVolBlock_MT ( 
									m_sVolumeId, HomeSite.value, iIntermediateVolBlockId, //failed volume block
									VolBlockPath.value, strSMSIp, nPortId, (short) -1, (short) -1, version);
							} else {

								CPISIOInterface.ISDeleteVolBlock_MT (m_sVolumeId, HomeSite.value, iIntermediateVolBlockId, //failed volume block
									VolBlockPath.value,	HostName.value,
										PortId.value, (short) -1,	(short) -1,version);
							}
						} catch (JPISException jpise) {
							CPISGeneral.ErrorLog_MT (
								1,
								jpise.m_nError,
								"AddDocument_MT/DeleteVolume_MT",
								"ISDeleteVolBlock failed for VolBlockId = "
									+ iIntermediateVolBlockId + " " + jpise.m_strMsg, false, null);
						}
						String strMessage = "AddDocument_MT/NGOISAddDocWithVolBlockCreation : "
							+ e.errorMsg;

						if (nConCreated != 0)
							iJtsImgSrvr.NGOCloseConnection ();

						throw new JPISException (err, strMessage);
					}
			} while ((status.value == 60040) );
		} // if ..

		// Registration has succeeded, so this thread's retry budget is reset for later calls.
		CImageServer.count.set(0);
		// The recovery record gives the IO layer the index the server assigned and the byte size
		// measured earlier.
		recoveryDocparams.m_nDocIndex = DocIndex.value;
		recoveryDocparams.m_nDocSize = nDocSize;
		try {

			String strSMSIp = "";
			String strSMSPort = "";
			short nPortId = 0;
			boolean errorFlag = false;

			strSMSIp = CImageServer.readIniForSMS ("SMSIp", HomeSite.value, cabinetName);
			strSMSPort = CImageServer.readIniForSMS ("SMSPort",	HomeSite.value, cabinetName);

			try {
				nPortId = Short.parseShort (strSMSPort);
			} catch (NumberFormatException nfe) {
				errorFlag = true;
			}

			if (!(strSMSIp.equalsIgnoreCase ("")) && !(strSMSPort.equalsIgnoreCase ("")) && !errorFlag) {
				CPISGeneral.ErrorLog (6, 0, "RegisterConnection",
					"Connecting to SMS using IP:"	+ strSMSIp + ": Port :"	+ nPortId + ":");

				// Writes the file contents into the block at the home site. The address is chosen
				// the same way as for block creation.
				CPISIOInterface.ISAddDoc_MT (
					m_sVolumeId, HomeSite.value, iIntermediateVolBlockId, VolBlockPath.value, recoveryDocparams, recoveryParams,
					fileName, DocRef.value, strSMSIp,nPortId,version);
			} else {
				CPISIOInterface.ISAddDoc_MT (m_sVolumeId, HomeSite.value, iIntermediateVolBlockId,
					VolBlockPath.value, recoveryDocparams, recoveryParams,
					fileName, DocRef.value, HostName.value, PortId.value,	version);
			}
		} catch (JPISException e) {
			// If the data write fails, the registration is removed with NGOISDeleteDoc so the
			// server does not keep an index with no data. Delete problems are only logged, and the
			// write exception is rethrown.
			try {

				iJtsImgSrvr.NGOISDeleteDoc (cabinetName, m_sVolumeId,
						DocIndex.value, status);
				if (status.value != 0) {
					CPISGeneral.ErrorLog_MT (2, status.value,
							"AddDocument_MT/NGOISDeleteDoc", status.errorMsg,
							false, null);
				}

			} catch (JtsException err) {
				CPISGeneral.ErrorLog_MT (5, err.getErrorCode (),
						"AddDocument_MT/NGOISDeleteDoc", err.errorMsg, false, null);

				// continue and rethrow the original exception
			}

			if (nConCreated != 0)
				iJtsImgSrvr.NGOCloseConnection ();

			throw e;
		}

		// outIsIndex is filled only after the data write has succeeded.
		outIsIndex.m_sVolumeId = m_sVolumeId;

		outIsIndex.m_nDocIndex = DocIndex.value;

		// Local volumes need no replication
		if (ReplicateType.value == 'L') {
			// With type 'L' the method ends here with success and starts no site lookup or
			// threads.
			if (nConCreated != 0)
				iJtsImgSrvr.NGOCloseConnection ();
			return;
		}

		try {
			// Gets site entries for every volume of the cabinet into sites. The entries are then
			// grouped per volume below.
			iJtsImgSrvr.NGOISGetSitesForAllVolumes (cabinetName, sites, status);

			if (status.value != 0) {
				CPISGeneral.ErrorLog_MT (2, status.value,
						"AddDocument_MT/NGOISGetSitesForAllVolumes",
						status.errorMsg, false, null);

				if (nConCreated != 0)
					iJtsImgSrvr.NGOCloseConnection ();
				// This exception is not caught by the JtsException handler, so it leaves the
				// method directly.
				throw new JPISException (status.value, status.errorMsg);
			}

		} // try
		catch (JtsException e) {
			int err = e.getErrorCode ();

			CPISGeneral.ErrorLog_MT (5, err,
					"AddDocument_MT/NGOISGetSitesForAllVolumes", e.errorMsg,
					false, null);

			String strMessage = "AddDocument_MT/NGOISGetSitesForAllVolumes : "
					+ e.errorMsg;

			if (nConCreated != 0)
				iJtsImgSrvr.NGOCloseConnection ();
			throw new JPISException (err, strMessage);
		}

		CPISGeneral.PrepareSitesForVolume (sites, mapOfSitesAndVolumes);

		// A volume with no entry, or an empty list, has nothing to replicate and returns success.
		Vector jpdbisArray = (Vector) mapOfSitesAndVolumes.get (new Short (m_sVolumeId));

		if (jpdbisArray == null) {
			if (nConCreated != 0)
				iJtsImgSrvr.NGOCloseConnection ();

			return;
		}

		int numSites = jpdbisArray.size ();

		if (numSites == 0) {
			// No replication needs to be done
			if (nConCreated != 0)
				iJtsImgSrvr.NGOCloseConnection ();

			return;
		}

		if (jpdbisArray != null) {
			numSites = jpdbisArray.size ();
			jpdbiss = new JPDBISSite[numSites];
			jpdbisArray.copyInto (jpdbiss);
		}

		// One status per site, all starting false. Here they only carry the site ids handed to the
		// threads.
		JPISDocRepStat pDocRepStatus[] = new JPISDocRepStat[numSites];

		for (int nCtr=0; nCtr<numSites; nCtr++) {
			pDocRepStatus[nCtr] = new JPISDocRepStat ();
			pDocRepStatus[nCtr].m_sSiteId = jpdbiss[nCtr].m_nId;
			pDocRepStatus[nCtr].m_bDocStatus = false;
		}

		// Built with the full document details before any per-site thread exists. The per-site
		// constructor takes only the site id, path, port and shared error flag.
		CPISReplication myReplication = new CPISReplication(iJtsImgSrvr,cabinetName,
			m_sVolumeId, DocIndex.value,	nDocSize, HomeSite.value, m_strDocDesc,
			recoveryDocparams, recoveryParams, fileName, null, 1);

		// One flag shared by every replication thread, read after all of them have finished.
		JPISBoolean jpiserror=new JPISBoolean(false);
		for (int nCtr=0; nCtr<numSites; nCtr++) {

			// Each site gets its own thread, started at once, so the sites are replicated
			// concurrently.
			myReplication = new CPISReplication (iJtsImgSrvr, pDocRepStatus[nCtr].m_sSiteId,	jpdbiss[nCtr].m_strPath, jpdbiss[nCtr].m_nPortId,jpiserror);

			myReplication.start ();
		}

		// Polls once a second until the replication thread group reports no active threads.
		long nStopWait = 1000;

		// Wait until all replication threads have finished
		while (myReplication.replicationGroup.activeCount () != 0) {
			try {
				java.lang.Thread.sleep (nStopWait);
			} catch (Exception e) {
				e.printStackTrace ();
			}

		}

		if (nConCreated != 0) {
			iJtsImgSrvr.NGOCloseConnection ();
			// Closed once: the closes below see the flag cleared.
			nConCreated = 0;
		}

		// Any site failure fails the whole add with -6025. The document is not removed from the
		// home site on this path.
		if(jpiserror.getValue ()) {
			JPISException jpise=new JPISException(-6025,"Error in document addition");
			CPISGeneral.ErrorLog_MT(3,-6025,"AddDocument_MT","Error in document addition", false, null);

			 if(nConCreated!=0) {
      			 iJtsImgSrvr.NGOCloseConnection();
   			 }

			throw jpise;
		}

		if (nConCreated != 0) {
			iJtsImgSrvr.NGOCloseConnection ();
		}

	}


/*
 * Adds one file as a document to an image-server volume and reports where it was stored. The
 * arguments are checked first. A JtsImgSrvr is then taken from the caller's connection, opened
 * straight to the transaction server, or opened through JNDI or an application server. The
 * document is registered, and volume blocks are created for as long as the server replies with
 * 60040. The bytes are written through CPISIOInterface, and the result is put into the caller's
 * JPISIsIndex. Unless the replicate type is 'L', one CPISReplication thread per site copies the
 * document, and the method waits for all of them. The retry counter CImageServer.count is kept
 * per thread, and the bCreatedConnection flag decides whether this method closes the
 * connection.
 */
/**
 * Has only a static method, so it is never instantiated; the two interfaces are implemented
 * alongside it.
 */

	/* AddDocument_MT - Inserts the document in the Volume specified.
		If the server asks for a new volume block, a new volblock is created 
		on the volume specified and the document is then added to that volblock.
		Unless the volume is local only, the document is then replicated on the other sites of the volume.

		Parameters	:  [in]	connection		 : Socket Handle 
					   [in] serverName	     : This Image server name.
					   [in] portId		     : This Image server port Id.
					   [in] cabinetName      : CabinetName.
					   [in] m_sVolumeId      : VolumeId in which the Document is to be added.
					   [in] fileName		 : Source FileName to be added to the document.(Should be a Valid filename.)
					   [in] data			 : Ptr to RecoverDocData
					   [in] docName          : Document Name.
					   [in] serverType       : "JTS", empty or null to use the Transaction Server directly,
					                           otherwise the connection goes through the application server.
					   [out] index			 : Ptr to ISIsIndex class which will hold the virtual address.

		Throws		: JPISException holding the error code and message if the document could not be added. */ 
	public static void  AddDocument_MT
		(JtsConnection connection,String serverName,short portId, String cabinetName, 
		 short m_sVolumeId, String fileName,JPDBRecoverDocData data,String docName,String serverType,
		 JPISIsIndex index)
  		//JPISException    [out]   An Object of JPISException class that contains error code and error message.
  		throws JPISException  
	{
		// Set from File.length() narrowed to int, and sent to the server and the I/O layer as the
		// document size.
		int nSize        = 0;       // To store the size of source file.
		int nErrorCode   = 0;       //To store the Error Code.
		// Stays -1 until the volume's site list is known, then holds the number of sites to
		// replicate to.
		int nNumSites = -1;                 
		// Filled by NGOISGetSitesForAllVolumes with the sites of every volume in the cabinet;
		// sitesToWriteTo is later replaced by this volume's own Vector.
		Vector sites       = new Vector();      // Vector of Sites for AllVolumes.
		Vector sitesToWriteTo       = new Vector();      // Vector of Sites for the volume.
		JtsImgSrvr oJtsImgSrvr = null;  //Handle to the Transaction Server.
		// True only when this method opened the connection itself. Every exit closes the
		// connection only in that case, so a connection passed in by the caller is left open.
		boolean bCreatedConnection = false;   //Flag to indicate if the connection is created.


		Object  assoc    = null;
		// Keyed by Short volume id and filled by PrepareSitesForVolume; each value is cast to a
		// Vector whose elements are copied into a JPDBISSite array.
		Hashtable siteHash = new Hashtable();

		String encoding;

		// The same encoding is passed to every JtsImgSrvr constructor below.
		encoding = CImageServer.ISEncoding;

		// Step 0 :: Arguments checking.		

		if( connection == null && serverName == null)
		{
			// Either a live connection or a server name is enough; a call is rejected only when
			// both are missing. Each check logs through ErrorLog_MT and throws -6001, and nothing
			// needs closing yet.
			CPISGeneral.ErrorLog_MT(3,-6001,"AddDocument_MT",
									"Invalid Socket Handle or Connection parameters to connect to Transaction Server.",false,null);

			throw  new JPISException(-6001, "AddDocument_MT : Invalid Socket Handle " +
										"or Connection parameters to connect to Transaction Server.");
		}

		// Negative port ids are rejected.
		if((portId < 0 || portId > 65535))
		{
			CPISGeneral.ErrorLog_MT(3,-6001,"AddDocument_MT",
									"Invalid PortId specified.",false,null);
			 
			throw  new JPISException(-6001, "AddDocument_MT : Invalid PortId : " + 
											portId + " specified.") ;
		}		

		if( cabinetName == null )
		{
			CPISGeneral.ErrorLog_MT(3,-6001,"AddDocument_MT",
									"Invalid cabinet name specified.",false,null);
			 
			throw  new JPISException(-6001, "AddDocument_MT : Invalid Cabinet Name : " +
										cabinetName + " specified." );
		}		

		// Volume ids must be positive, so 0 is rejected.
		if( m_sVolumeId <= 0)
		{
			CPISGeneral.ErrorLog_MT(3,-6001,"AddDocument_MT",
									"Invalid VolumeId specified.",false,null);
			 
			throw  new JPISException(-6001, "AddDocument_MT : Invalid Volume ID : " + 
										m_sVolumeId + " specified.");
		}	

		if( docName == null )
		{
			// A null document name is not rejected; it is sent to the server as an empty string.
			docName = new String("");
		}


		if( fileName == null )
		{
			CPISGeneral.ErrorLog_MT(3,-6001,"AddDocument_MT",
									"Invalid Filename specified.",false,null);
			 
			throw  new JPISException(-6001, "AddDocument_MT : Invalid File Name : " + 
										fileName + " specified.");
		}		

		if( index == null )
		{
			CPISGeneral.ErrorLog_MT(3,-6001,"AddDocument_MT",
									"Invalid Output Parameter For NewIsIndex:NULL specified.",false,null);
			throw  new JPISException(-6001, "AddDocument_MT : Invalid Output Parameter For NewIsIndex : " 
										+ index + " specified.");
		}		

		try
		{
			File oFile = new File(fileName) ;		// Create a File Object.
			
			// A directory or a missing path gives -6004. A regular file of length 0 gives -7000,
			// because nSize would be 0, and so does one of 2 GB or more, which nSize cannot hold.
			if( oFile.isFile() == true )
			{
				nSize = (int)oFile.length();                // Get the source file size.
	
				if( nSize == 0 || nSize != oFile.length() )
				{
					CPISGeneral.ErrorLog_MT(4,-7000,"AddDocument_MT",
											"Unable to find the size of source file."+fileName,false,null);
					throw  new JPISException(-7000, "AddDocument_MT : " +
												"Unable to find the size of source file : " + fileName);
		
				}
			}
			else
			{
				CPISGeneral.ErrorLog_MT(4,-6004,"AddDocument_MT",
										"Specified file "+fileName+" not found.",false,null);
				throw  new JPISException(-6004,"AddDocument_MT : Specified File : " +
											fileName + " not found.") ;
			}
		}
		catch (java.lang.NullPointerException e)
		{
			CPISGeneral.ErrorLog_MT(3,-6001,"AddDocument_MT",
									"FileName cannot be NULL.", false,null);
			 
			throw  new JPISException(-6001, "AddDocument_MT : FileName cannot be NULL.") ;
		}
		catch (java.lang.SecurityException se)
		{
			// Raised by isFile or length when read access to the path is denied; the message is
			// passed on unchanged with code -7000.
			String sErrorMessage = se.getMessage();
			CPISGeneral.ErrorLog_MT(4,-7000,"AddDocument_MT",
									sErrorMessage,false,null);
			throw  new JPISException(-7000, "AddDocument_MT : " + sErrorMessage);
		}



			// null, "JTS" and "" (in any letter case) all pick the direct transaction-server path;
			// any other value uses the application-server branch.
			if((serverType == null || serverType.equalsIgnoreCase("JTS") || serverType.equalsIgnoreCase("")))
			{
				if (connection == null)
				{
					// Step 1 :: Connect to the Transaction Server.
					try
					{
						// Opens a new connection to serverName:portId only because the caller
						// supplied none.
						oJtsImgSrvr = new JtsImgSrvr(encoding);
						oJtsImgSrvr.NGOConnectToServer(serverName,portId,0) ;
						bCreatedConnection = true; 
					}
					catch(JtsException e)
					{
						oJtsImgSrvr  = null ;
		
						nErrorCode = e.getErrorCode() ;
		
						//Write to error file.
						CPISGeneral.ErrorLog_MT(5,nErrorCode,"AddDocument_MT",
												e.errorMsg, false,null);
						throw  new JPISException(nErrorCode, "AddDocument_MT : "+e.errorMsg) ;
					}
				}
				else
				{
					// Wraps the caller's connection; bCreatedConnection stays false, so this
					// method never closes it.
					oJtsImgSrvr = new JtsImgSrvr(connection, encoding); 
				}
			}


			else 
			{
				if (CImageServer.AppServers.isEmpty())
				{ 

					// With no application servers listed, the connection is made through the
					// configured JNDI provider URL, context factory and lookup bean.
					if(CImageServer.IsJNDI)
					{
						try
						{		
							oJtsImgSrvr = new JtsImgSrvr(encoding);
							oJtsImgSrvr.NGOConnectToServer(CImageServer.ISProviderURL,CImageServer.ISJndiContextFactory,CImageServer.ISLookupBean); 
							bCreatedConnection = true;
						}
						catch(JtsException e)
						{
							oJtsImgSrvr  = null ;
							nErrorCode = e.getErrorCode() ;
			
							//Write to error file.
							CPISGeneral.ErrorLog_MT(5,nErrorCode,"AddDocument_MT",
													e.errorMsg, false,null);
							throw  new JPISException(nErrorCode, "AddDocument_MT : "+e.errorMsg) ;
						} 
					}
					else
					{
						// Neither an application server nor JNDI is set up, so there is no
						// way to reach the Transaction Server.
						CPISGeneral.ErrorLog_MT(3,-6001,"AddDocument_MT",
												"Invalid Socket Handle or Connection parameters to connect to Transaction Server.",false,null);
						throw  new JPISException(-6001, "AddDocument_MT : Invalid Socket Handle " +
													"or Connection parameters to connect to Transaction Server.");
					}

				}

				else
				{

					try 
					{
						oJtsImgSrvr = new JtsImgSrvr(encoding);
						// With application servers listed, the connection is made by server name
						// alone.
						oJtsImgSrvr.NGOConnectToServer(serverName); 
						bCreatedConnection = true;
					}
					catch(JtsException e)
					{
						oJtsImgSrvr  = null ;
						nErrorCode = e.getErrorCode() ;
		
						//Write to error file.
						CPISGeneral.ErrorLog_MT(5,nErrorCode,"AddDocument_MT",
												e.errorMsg, false,null);
						throw  new JPISException(nErrorCode, "AddDocument_MT : "+e.errorMsg) ;
					}
				}

			}

        
		// Step 2 :: Insert the Document in the specified Volume. 

		JPISRecoverVolBlock volBlock = new JPISRecoverVolBlock();
		JPISRecoverDoc recoverDoc = new JPISRecoverDoc();
					
		// Out-holders filled by the server call: message status, document index, volume block,
		// default volume path and id, volume name, block size, replicate type, home site id,
		// address and port.
		JPDBInteger msgID = new JPDBInteger();
		JPDBInteger mdocIndex = new JPDBInteger();
		JPDBInteger mvolBlockId = new JPDBInteger();
		JPDBString   mdefVolumePath = new JPDBString();
		JPDBInteger   mdocOffset = new JPDBInteger();
		JPDBString  mvolumeName = new JPDBString();
		JPDBShort  mvolBlockSize = new JPDBShort();
		JPDBChar  mreplicateType = new JPDBChar();
		JPDBShort msiteId = new JPDBShort();
		JPDBString   msiteAddress = new JPDBString();
		JPDBShort   mportId = new JPDBShort();

		try{

	
		// Registers a document of nSize bytes; the reply says which volume block and site the
		// bytes must go to.
		oJtsImgSrvr.NGOISAddDocument(cabinetName,m_sVolumeId,nSize,docName,mdocIndex,mvolBlockId,
										mdefVolumePath,mdocOffset,mvolumeName,
										mvolBlockSize,mreplicateType,msiteId,msiteAddress ,mportId,msgID);



		// 0 and 60040 are both accepted here, and 60040 leads into the volume-block loop below.
		// Any other code closes an owned connection and is thrown with the server's own code and
		// message.
		if(msgID.value == 0 || msgID.value == 60040)
		{
			/* Do Nothing. */
		}
		else
		{
			CPISGeneral.ErrorLog_MT(2,msgID.value,"AddDocument_MT/NGOISAddDocument",
									msgID.errorMsg, false,null);
			if(bCreatedConnection == true)
			{
				oJtsImgSrvr.NGOCloseConnection() ;
			}
			throw new JPISException(msgID.value, "AddDocument_MT/NGOISAddDocument : "+msgID.errorMsg) ;
		}

		}
		catch(JtsException e)
		{
			// A transport failure is cleaned up the same way, but the code comes from the
			// JtsException.
			nErrorCode = e.getErrorCode() ;

			//Write to the Error File.
			CPISGeneral.ErrorLog_MT(5,nErrorCode,"AddDocument_MT/NGOISAddDocument",
									e.errorMsg, false,null);
			if(bCreatedConnection == true)
			{
				oJtsImgSrvr.NGOCloseConnection() ;
			}
			throw  new JPISException(nErrorCode, "AddDocument_MT/NGOISAddDocument : "+e.errorMsg) ;

		}	

		// Volume block the document is written to.
		int volBlockId = mvolBlockId.value;
		// Passed unchanged to every CPISIOInterface call in this method.
		String version = "4.0";
		
		
		/* Step 3 :: Fill JPISRecoverVolBlock and create a new volume block as long as the server asks for one. */
		while(msgID.value == 60040)
		{	
			// Filled from the most recent server reply. The block path is set to the default
			// volume path.
			volBlock.m_sHomeSite = msiteId.value;
			volBlock.m_strDefVolumePath = mdefVolumePath.value;
			volBlock.m_strVolumeName    = mvolumeName.value;
			volBlock.m_sVolBlockSize    = mvolBlockSize.value;
			volBlock.m_cReplicateType   = mreplicateType.value;
			volBlock.m_strVolBlockPath  = mdefVolumePath.value;
			
			
			boolean isError=false;
			short registeredPort=0;
			String registeredIP="";
			String registeredPortst="";
		try
		{
			

			// An SMS address per site and cabinet takes priority when present. If the IP or port
			// is empty, or the port does not parse as a short, the site address and port from the
			// server are used instead; for example, "70000" is above 32767, so parseShort fails
			// and isError is set.
			registeredIP=CImageServer.readIniForSMS("SMSIp",msiteId.value,cabinetName);
			registeredPortst=CImageServer.readIniForSMS("SMSPort",msiteId.value,cabinetName);
		
			try
			{
				registeredPort=Short.parseShort(registeredPortst);
			}
			catch(NumberFormatException nfe)
			{
				isError=true;
			}
			
			if(registeredIP.equalsIgnoreCase("") || registeredPortst.equalsIgnoreCase("") || isError==true)
			{
				CPISIOInterface.ISCreateIntermediateVolBlock_MT(m_sVolumeId,msiteId.value,volBlock,msiteAddress.value,mportId.value,mvolBlockId.value,version);
			}
			else
			{
				CPISGeneral.ErrorLog(6,0,"RegisterConnection","Connecting to SMS using IP:"+registeredIP+": Port :"+registeredPort+":");
				CPISIOInterface.ISCreateIntermediateVolBlock_MT(m_sVolumeId,msiteId.value,volBlock,registeredIP,registeredPort,mvolBlockId.value,version);
			}
		}
		catch(JPISException e)
		{
			// This level closes its own connection first. On -10156, while this thread's
			// CImageServer.count is below 5, it is incremented and the whole add is retried by
			// calling this method again with the same arguments; the count is back at 0 once the
			// nested call ends, and this level returns. Any other failure, or -10156 once count
			// has reached 5, is rethrown and passes up through the outer calls.
				if(bCreatedConnection == true)
				{
					oJtsImgSrvr.NGOCloseConnection() ;
				}

			if(e.m_nError==-10156)
			{
				
				if (CImageServer.count.get() < 5)
				{
					CImageServer.count.set(CImageServer.count.get() + 1);
					try
					{
					AddDocument_MT
					( connection, serverName,portId, cabinetName , m_sVolumeId , 
							  fileName,data,docName,serverType,index);
					}
					finally
					{
						CImageServer.count.set(0);
					}
					return;
					}
			}

				throw  e ;
		}
			

		// Remembers the block just created. A fresh holder then receives the block id from the
		// next reply.
		volBlockId = mvolBlockId.value;
		mvolBlockId = new JPDBInteger();
			
		try{

			// Tries the add again, naming the new block. Another 60040 repeats the loop with one
			// more block, and 0 ends the loop.
			oJtsImgSrvr.NGOISAddDocWithVolBlockCreation(cabinetName,m_sVolumeId,nSize,docName,volBlockId,mdocIndex,mvolBlockId,
																mdefVolumePath,mdocOffset,mvolumeName,
																mvolBlockSize,mreplicateType,msiteId,msiteAddress ,
																mportId,msgID);
		
			if(msgID.value == 0 || msgID.value == 60040)
			{
				/* Do Nothing. */
			}
			else
			{
				CPISGeneral.ErrorLog_MT(2,msgID.value,"AddDocument_MT/NGOISAddDocWithVolBlockCreation",
										msgID.errorMsg, false,null);
				if(bCreatedConnection == true)
				{
					oJtsImgSrvr.NGOCloseConnection() ;
				}
				throw new JPISException(msgID.value, "AddDocument_MT/NGOISAddDocWithVolBlockCreation : "+msgID.errorMsg) ;
			}
		}
		catch(JtsException e)
		{
			// On a transport failure, the block just created is removed, using the same address
			// choice that created it. A failed removal is only logged, so the caller still sees
			// the original error.
			nErrorCode = e.getErrorCode() ;

			//Write to the Error File.
			CPISGeneral.ErrorLog_MT(5,nErrorCode,"AddDocument_MT/NGOISAddDocWithVolBlockCreation",
									e.errorMsg, false,null);

			//Delete the Volume Block.
			try
			{
				if(registeredIP.equalsIgnoreCase("") || registeredPortst.equalsIgnoreCase("") || isError==true)
				{
					CPISIOInterface.ISDeleteVolBlock_MT(m_sVolumeId,msiteId.value,volBlockId,
							mdefVolumePath.value,msiteAddress.value,mportId.value,(short)-1,(short)-1,version);
				}
				else
				{
					CPISGeneral.ErrorLog(6,0,"RegisterConnection","Connecting to SMS using IP:"+registeredIP+": Port :"+registeredPort+":");
					CPISIOInterface.ISDeleteVolBlock_MT(m_sVolumeId,msiteId.value,volBlockId,
							mdefVolumePath.value,registeredIP,registeredPort,(short)-1,(short)-1,version);
				}
			}
			catch(JPISException pe )
			{
				CPISGeneral.ErrorLog_MT(1,pe.m_nError,"AddDocument_MT/DeleteVolume_MT",
										"ISDeleteVolBlock failed for VolBlockId = "+ volBlockId+
										" " + pe.m_strMsg,false,null);
			}

			if(bCreatedConnection == true)
			{
				oJtsImgSrvr.NGOCloseConnection() ;
			}
			throw  new JPISException(nErrorCode, "AddDocument_MT/NGOISAddDocWithVolBlockCreation : "+e.errorMsg) ;
		}
	}	
		
		// Reached only after the server accepts the document, so later calls on this thread start
		// again with the full five retries.
		CImageServer.count.set(0);
        
        // recoverDoc carries the index and size into the write below and into replication.
        recoverDoc.m_nDocIndex = mdocIndex.value;
		recoverDoc.m_nDocSize  = nSize;

        
		/*Step 6 :: Call the CPISIOInterface method to store the document on the volume. */
		try
		{

			// The SMS lookup is repeated because each server reply in the loop can change msiteId.
			boolean isError=false;
			short registeredPort=0;
			String registeredIP="";
		
			registeredIP=CImageServer.readIniForSMS("SMSIp",msiteId.value,cabinetName);
			String registeredPortst=CImageServer.readIniForSMS("SMSPort",msiteId.value,cabinetName);
							
			try
			{
				registeredPort=Short.parseShort(registeredPortst);
			}
			catch(NumberFormatException nfe)
			{
				isError=true;
			}
				
			if(registeredIP.equalsIgnoreCase("") || registeredPortst.equalsIgnoreCase("") || isError==true)
			{
				// Writes the file into volBlockId, which is either the block from the first reply
				// or the last block created in the loop.
				CPISIOInterface.ISAddDoc_MT(m_sVolumeId,msiteId.value,volBlockId,mdefVolumePath.value,
												 recoverDoc,data,fileName,mdocOffset.value,msiteAddress.value,mportId.value,version);	
			}
			else
			{
				CPISGeneral.ErrorLog(6,0,"RegisterConnection","Connecting to SMS using IP:"+registeredIP+": Port :"+registeredPort+":");
				CPISIOInterface.ISAddDoc_MT(m_sVolumeId,msiteId.value,volBlockId,mdefVolumePath.value,
												 recoverDoc,data,fileName,mdocOffset.value,registeredIP,registeredPort,version);	
			}
			
		}	
		catch(JPISException e)
		{
			//Delete The Document from the DataBase.
			try
			{
				// If the write fails, the document record is removed from the server so that no
				// index is left pointing at missing data. Failures of this removal are only
				// logged, and the original JPISException is rethrown.
				oJtsImgSrvr.NGOISDeleteDoc(cabinetName,m_sVolumeId,mdocIndex.value,msgID);
				if(msgID.value != 0)
				{
					CPISGeneral.ErrorLog_MT(2,msgID.value,"AddDocument_MT/NGOISDeleteDoc",
											msgID.errorMsg, false,null);
				}
				else
				{
					/* Do Nothing. */
				}
			}
			catch(JtsException jse)
			{	
				nErrorCode = jse.getErrorCode() ;
	
				//Write to the Error File.
				CPISGeneral.ErrorLog_MT(5,nErrorCode,"AddDocument_MT/NGOISDeleteDoc",
										jse.errorMsg, false,null);
			}


			//Close the Connection.
			if( bCreatedConnection == true )
			{
				oJtsImgSrvr.NGOCloseConnection() ;
			}		
			
			throw e;
		}

		
		// The output index is set only after the bytes are stored at the home site.
		index.m_sVolumeId = m_sVolumeId;
		index.m_nDocIndex = mdocIndex.value;

		// 'L' marks a local-only volume, so no replication is done.
		if(mreplicateType.value == 'L')
		{
			//CLose the Connection.
			if(bCreatedConnection == true)
			{
				oJtsImgSrvr.NGOCloseConnection() ;
			}
			
			return;
		}

		try
		{			
			// Fetches the site lists of every volume in the cabinet; they are grouped by volume id
			// just below.
			oJtsImgSrvr.NGOISGetSitesForAllVolumes(cabinetName,sites,msgID); 
			if(msgID.value != 0)
			{
				CPISGeneral.ErrorLog_MT(2,msgID.value,"AddDocument_MT/NGOISGetSitesForAllVolumes",
										msgID.errorMsg, false,null);


				if(bCreatedConnection == true)
				{
					oJtsImgSrvr.NGOCloseConnection() ;
				}

				throw new JPISException(msgID.value, msgID.errorMsg );
				
			}
				
		}
		catch(JtsException jse)
		{
			nErrorCode = jse.getErrorCode() ;

			//Write to the Error File.
			CPISGeneral.ErrorLog_MT(5,nErrorCode,"AddDocument_MT/NGOISGetSitesForAllVolumes",
									jse.errorMsg, false,null);

			
			if(bCreatedConnection == true)
			{
				oJtsImgSrvr.NGOCloseConnection() ;
			}

			throw  new JPISException(nErrorCode, "AddDocument_MT/NGOISGetSitesForAllVolumes : "+jse.errorMsg);
		}
				
		//Group the sites according to the respective volumes.
		CPISGeneral.PrepareSitesForVolume(sites, siteHash);

		JPDBISSite [] sitesList = null;
		
		// The key must be a Short, because a Short key never equals an Integer in Hashtable
		// lookups.
		assoc = siteHash.get(new Short(m_sVolumeId));
		if(	assoc != null )
		{		
			//Replicate the document on other sites.
			sitesToWriteTo = (Vector)assoc;

			nNumSites = sitesToWriteTo.size();
			if( nNumSites != 0 )
			{
				sitesList = new JPDBISSite[nNumSites];
				
				if(	sitesToWriteTo != null)
				{
					nNumSites = sitesToWriteTo.size();
					sitesList = new JPDBISSite[nNumSites];
					sitesToWriteTo.copyInto( sitesList);
				}

				// One status entry per site, each starting as not yet written.
				JPISDocRepStat docRepStatusList[] = new JPISDocRepStat[nNumSites];
		
				for(int i = 0; i < nNumSites ; i++)
				{		
					docRepStatusList[i] = new JPISDocRepStat();
					docRepStatusList[i].m_sSiteId = sitesList[i].m_nId;
					docRepStatusList[i].m_bDocStatus = false;
				}

				//Create an instance of CPISReplication class for the added document.
				CPISReplication RepProcess = new CPISReplication(oJtsImgSrvr, cabinetName,
					m_sVolumeId, mdocIndex.value,nSize,msiteId.value, docName,recoverDoc,data,fileName,null,1);
				
				// One flag shared by all replication threads; it is read only after every thread
				// has finished.
				JPISBoolean error = new JPISBoolean(false);
				for(int i = 0; i < nNumSites ; i++)
				{			
					//Start a CPISReplication thread for each site of the volume.
					CPISReplication process = new CPISReplication(oJtsImgSrvr, 
															docRepStatusList[i].m_sSiteId,                 
															sitesList[i].m_strPath, sitesList[i].m_nPortId, error);
					// Every thread shares the same oJtsImgSrvr and is started at once, without
					// waiting.
					process.start() ;
				}

				//Wait for all the threads to finish up their execution.			
				while(CPISReplication.replicationGroup.activeCount() != 0)
				{
					try
					{
						// Polls once per second until replicationGroup reports no active threads.
						// The group is static, so threads started by other concurrent calls also
						// hold up this wait.
						Thread.sleep(1000L);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}

				//CLose the Connection.
				if(bCreatedConnection == true)
				{
					oJtsImgSrvr.NGOCloseConnection() ;
					// Closed once: the closes below see the flag cleared.
					bCreatedConnection = false;
				}

				// A failure at any site fails the whole add with -6025, even though the document
				// is already stored at its home site and the index has been filled in.
				if( error.getValue() )
				{
					JPISException pe = new JPISException(-6025,"Error in document addition");
					
					CPISGeneral.ErrorLog_MT(3,-6025,"AddDocument_MT",
											"Error in document addition",false,null);

					//CLose the Connection.
					if(bCreatedConnection == true)
					{
						oJtsImgSrvr.NGOCloseConnection() ;
					}


					throw pe;
				}
				else
				{
					/* Do nothing. */ 
				}

			}
			//CLose the Connection.
			if(bCreatedConnection == true)
			{
				// Closes the connection after replication succeeds, or when the volume's site list
				// is empty.
				oJtsImgSrvr.NGOCloseConnection() ;
			}
		}
		else
		{
			//CLose the Connection.
			if(bCreatedConnection == true)
			{
				// The volume has no entry in the site map, so there is nothing to replicate.
				oJtsImgSrvr.NGOCloseConnection() ;
			}
		}
	}

	

/*
 * Stores one source file as a new document in an image server volume, then copies it to the
 * volume's other sites. AddDocument_MT first checks every argument and the file size, then opens
 * or wraps a JtsImgSrvr connection and asks the server to reserve space with NGOISAddDocument.
 * While the server answers 60040, it creates an intermediate volume block through CPISIOInterface
 * and asks again with NGOISAddDocWithVolBlockCreation. It then writes the file bytes with
 * ISAddDoc_MT, deleting the server's record if that write fails, and fills oNewIsIndex. Unless the
 * replicate type is 'L', it starts one CPISReplication thread per site and waits for all of them.
 */
 /**
  * Holds static transaction entry points; implementing JPISErrors and JPISConstants brings the
  * constants those interfaces declare into scope without qualification.
  */
	
	/*------------------------------------------------------------------------------*
	**						Functions for MultiThreaded Usage						*
	*------------------------------------------------------------------------------*/
	
	public static void AddDocument_MT(JtsConnection oSocketHandle, String strIPAddress, short portNo, String strCabinetName,
		short sVolumeId, String strSrcFileName, JPDBRecoverDocData oRecoverData, String strIndexData,JPISIsIndex oNewIsIndex,
		JPDBInteger oVolBlockId, JPDBString oVolBlockPath, JPDBInteger oDocOffset, JPDBString oVolumeName,
		JPDBShort oVolBlockSize, JPDBChar oReplicateType, JPDBShort oHomeSite, JPDBString oHomeAdd, JPDBShort oHomePort) throws JPISException
	{
		// Every argument is checked before any network work, so a bad call fails with -6001 and
		// opens no connection. The holders oVolBlockId through oHomePort are output slots that the
		// server calls overwrite and that later steps read back.
		int nDocSize = 0;
		// Set to 1 only when this method opens its own connection. Each exit path then closes it,
		// while a connection wrapped from a caller-supplied oSocketHandle is never closed here.
		int isJTS=0;
		JtsImgSrvr oClientSocketObj = null;
		// Filled later by PrepareSitesForVolume and looked up by the Short volume id to find the
		// sites that receive copies.
		Hashtable oSitesForVolume = new Hashtable();
		// The encoding flag is passed to every JtsImgSrvr constructor below.
		String strEncoding=CImageServer.ISEncoding;
		// Either an existing handle or an address is enough. The call is refused only when both
		// are null, even though the JNDI branch below uses neither.
		if((oSocketHandle == null) && (strIPAddress == null))
		{
			String strErrorMsg = "Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
			CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", strErrorMsg, false, null);
			throw new JPISException(-6001, "AddDocument_MT : " + strErrorMsg);
		}
		// Rejects negative port numbers such as -1 before any connection attempt.
		if(portNo < 0 || portNo > 65535)
		{
			CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid PortId specified.", false, null);
			throw new JPISException(-6001, "AddDocument_MT : Invalid PortId : " + portNo + " specified.");
		}
		if(strCabinetName == null)
		{
			CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid cabinet name specified.", false, null);
			throw new JPISException(-6001, "AddDocument_MT : Invalid Cabinet Name : " + strCabinetName + " specified.");	
		}

		// Volume ids must be positive, so 0 and any negative short are refused.
		if(sVolumeId <= 0)
		{
			CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid VolumeId specified.", false, null);
			throw new JPISException(-6001, "AddDocument_MT : Invalid Volume ID : " + sVolumeId + " specified.");	
		}
		
		// Missing index data is sent to the server as an empty string rather than treated as an
		// error.
		if(strIndexData == null)
			strIndexData = new String("");

		if(strSrcFileName == null)
		{
			CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid Filename specified.", false, null);
			throw new JPISException(-6001, "AddDocument_MT : Invalid File Name : " + strSrcFileName + " specified.");	
		}

		// The server calls below write into these holders, so a null one would fail
		// mid-transaction; each message prints null for the offending argument.
		if(oNewIsIndex == null)
		{
			CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid Output Parameter For NewIsIndex:NULL specified.", false, null);
			throw new JPISException(-6001, "AddDocument_MT : Invalid Output Parameter For NewIsIndex : " + oNewIsIndex + " specified.");	
		}
		if(oVolBlockId == null)
		{
			CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid Output Parameter For oVolBlockId:NULL specified.", false, null);
			throw new JPISException(-6001, "AddDocument_MT : Invalid Output Parameter For oVolBlockId : " + oVolBlockId + " specified.");
		}

		if(oVolBlockPath == null)
		{
			CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid Output Parameter For oVolBlockPath:NULL specified.", false, null);
			throw new JPISException(-6001, "AddDocument_MT : Invalid Output Parameter For oVolBlockPath : " + oVolBlockPath + " specified.");
		}
		if(oDocOffset == null)
		{
			CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid Output Parameter For oDocOffset:NULL specified.", false, null);
			throw new JPISException(-6001, "AddDocument_MT : Invalid Output Parameter For oDocOffset : " + oDocOffset + " specified.");
		}
		if(oVolumeName == null)
		{
			CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid Output Parameter For oVolumeName:NULL specified.", false, null);
			throw new JPISException(-6001, "AddDocument_MT : Invalid Output Parameter For oVolumeName : " + oVolumeName + " specified.");
		}
		if(oVolBlockSize == null)
		{
			CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid Output Parameter For oVolBlockSize:NULL specified.", false, null);
			throw new JPISException(-6001, "AddDocument_MT : Invalid Output Parameter For oVolBlockSize : " + oVolBlockSize + " specified.");
		}
		if(oReplicateType == null)
		{
			CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid Output Parameter For oReplicateType:NULL specified.", false, null);
			throw new JPISException(-6001, "AddDocument_MT : Invalid Output Parameter For oReplicateType : " + oReplicateType + " specified.");
		}
		if(oHomeSite == null)
		{
			CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid Output Parameter For oHomeSite:NULL specified.", false, null);
			throw new JPISException(-6001, "AddDocument_MT : Invalid Output Parameter For oHomeSite : " + oHomeSite + " specified.");
		}
		if(oHomeAdd == null)
		{
			CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid Output Parameter For oHomeAdd:NULL specified.", false, null);
			throw new JPISException(-6001, "AddDocument_MT : Invalid Output Parameter For oHomeAdd : " + oHomeAdd + " specified.");
		}
		if(oHomePort == null)
		{
			CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "Invalid Output Parameter For oHomePort:NULL specified.", false, null);
			throw new JPISException(-6001, "AddDocument_MT : Invalid Output Parameter For oHomePort : " + oHomePort + " specified.");
		}
		//  Get the Size Of File.
		try
		{
			// A path that is a directory or does not exist gives -6004. An existing file of length
			// zero gives -7000.
			File iFile = new File(strSrcFileName);
			if(iFile.isFile())
			{
				// File.length returns a long, and the cast keeps only lengths up to
				// Integer.MAX_VALUE as they are; a longer file is refused with -7000.
				nDocSize = (int)iFile.length();
				if(nDocSize == 0 || nDocSize != iFile.length())
				{
					CPISGeneral.ErrorLog_MT(4, -7000, "AddDocument_MT", "Unable to find the size of source file." + strSrcFileName, false, null);
					throw new JPISException(-7000, "AddDocument_MT : Unable to find the size of source file : " + strSrcFileName);
				}
			}
			else
			{
				CPISGeneral.ErrorLog_MT(4, -6004, "AddDocument_MT", "Specified file " + strSrcFileName + " not found.", false, null);
				throw new JPISException(-6004, "AddDocument_MT : Specified File : " + strSrcFileName + " not found.");
			}
		}
		catch(NullPointerException e)
		{
			CPISGeneral.ErrorLog_MT(3, -6001, "AddDocument_MT", "FileName cannot be NULL.", false, null);
			throw new JPISException(-6001, "AddDocument_MT : FileName cannot be NULL.");
		}
		catch(SecurityException e)
		{
			// A SecurityException raised while checking the file is reported as -7000 with its own
			// message.
			String strErrorMsg = e.getMessage();
			CPISGeneral.ErrorLog_MT(4, -7000, "AddDocument_MT", strErrorMsg, false, null);
			throw new JPISException(-7000, "AddDocument_MT : " + strErrorMsg);
		}
		// With JNDI configured, a new connection is always opened from the CImageServer provider
		// URL, context factory and lookup bean. Both oSocketHandle and strIPAddress are ignored on
		// this path.
		if(CImageServer.IsJNDI)
		{
			try
			{
				oClientSocketObj = new JtsImgSrvr(strEncoding);
				oClientSocketObj.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory,
						CImageServer.ISLookupBean);
				isJTS=1;
			}
			catch(JtsException e)
			{
				oClientSocketObj = null;
				int nErrorId = e.getErrorCode();
				CPISGeneral.ErrorLog_MT(5, nErrorId, "AddDocument_MT", e.errorMsg, false, null);
				throw new JPISException(nErrorId, "AddDocument_MT : " + e.errorMsg);
			}
		}
		else
		{
		    //  Connect to the ImageServer.
			if(oSocketHandle == null)
			{
				try
				{
				
					// With no handle passed, a direct connection to strIPAddress on portNo is
					// opened and owned by this call.
					oClientSocketObj = new JtsImgSrvr(strEncoding);
					oClientSocketObj.NGOConnectToServer(strIPAddress, portNo,0); // connect to server
					isJTS=1;
				}
				catch(JtsException e)
				{
					oClientSocketObj = null;
					int nErrorId = e.getErrorCode();
					CPISGeneral.ErrorLog_MT(5, nErrorId, "AddDocument_MT", e.errorMsg, false, null);
					throw new JPISException(nErrorId, "AddDocument_MT : " + e.errorMsg);
				}
			}
			else
				oClientSocketObj = new JtsImgSrvr(oSocketHandle,strEncoding); 
		}
		// oRecoverVolBlock describes a block to be created and oRecoverDoc the document's index
		// and size; both are handed to CPISIOInterface.
		JPISRecoverVolBlock oRecoverVolBlock = new JPISRecoverVolBlock();
		JPISRecoverDoc oRecoverDoc = new JPISRecoverDoc();

		JPDBInteger oResult= new JPDBInteger();
		JPDBInteger oDocIndex = new JPDBInteger();
		
		//	Inform Image Server about this ADD process.
		try
		{
			// The server assigns oDocIndex and fills the block id, path, offset, volume and
			// home-site holders. oResult carries the status: 0 means the chosen block has room,
			// and any other code except 60040 aborts.
			oClientSocketObj.NGOISAddDocument(strCabinetName, sVolumeId, nDocSize, strIndexData, oDocIndex, oVolBlockId,
								   oVolBlockPath, oDocOffset,oVolumeName, oVolBlockSize, oReplicateType, oHomeSite,
								   oHomeAdd, oHomePort, oResult);
			// check for ack from ImageServer; 60040 means a new volume block has to be created.
			if(oResult.value != 0 && oResult.value != 60040)
			{
				CPISGeneral.ErrorLog_MT(2, oResult.value, "AddDocument_MT/NGOISAddDocument", oResult.errorMsg, false, null);
				// An owned connection is closed before the status is thrown, so a failed call
				// leaves no socket open.
				if(isJTS==1)
						oClientSocketObj.NGOCloseConnection();
				throw new JPISException(oResult.value, "AddDocument_MT/NGOISAddDocument : " + oResult.errorMsg);
			}

		}
		catch(JtsException e)
		{
			// Transport failures keep the Jts error code, and an owned connection is closed before
			// the rethrow.
			int nErrorId = e.getErrorCode();
			CPISGeneral.ErrorLog_MT(5, nErrorId, "AddDocument_MT/NGOISAddDocument", e.errorMsg, false, null);
			String errorMsg = "AddDocument_MT/NGOISAddDocument : " + e.errorMsg;
			if(isJTS==1)					
				oClientSocketObj.NGOCloseConnection();
			throw new JPISException(nErrorId, errorMsg);
		}

		//	New Volume Creation.

		int nVolBlockId = oVolBlockId.value;
		// This fixed type string is passed unchanged to every CPISIOInterface call below.
		String strDocumentType = "4.0";
		// Each pass creates the block the server named, then asks the server again. A 0 answer
		// ends the loop, 60040 repeats it, and any other code throws.
		if (oResult.value == 60040)
		{
			do
			{
				String strSMSIP = "";
				String strSMSPort = "";
				boolean isPortErr=false;
				short sSMSPort=0;
				// Copies the server's latest answers into the block description before the block
				// is created.
				oRecoverVolBlock.m_sHomeSite = oHomeSite.value;
				oRecoverVolBlock.m_strDefVolumePath = oVolBlockPath.value;
				oRecoverVolBlock.m_strVolumeName = oVolumeName.value;
				oRecoverVolBlock.m_sVolBlockSize = oVolBlockSize.value;
				oRecoverVolBlock.m_cReplicateType = oReplicateType.value;
				oRecoverVolBlock.m_strVolBlockPath = oVolBlockPath.value;
				try
				{
					// An SMS address configured for this home site and cabinet takes precedence.
					// If the IP or port is empty, or the port does not parse as a short (for
					// example 70000), the home address and port returned by the server are used.
					strSMSIP = CImageServer.readIniForSMS("SMSIp",oHomeSite.value,strCabinetName);
					strSMSPort = CImageServer.readIniForSMS("SMSPort",oHomeSite.value,strCabinetName);
					try
					{
						sSMSPort = Short.parseShort(strSMSPort);
					}
					catch(NumberFormatException e)
					{
						isPortErr=true;
					}
					if (!strSMSIP.equalsIgnoreCase("") && !strSMSPort.equalsIgnoreCase("") && isPortErr==false)
					{
						CPISGeneral.ErrorLog(6, 0, "RegisterConnection", "Connecting to SMS using IP:" + strSMSIP + ": Port :" + sSMSPort + ":");
						CPISIOInterface.ISCreateIntermediateVolBlock_MT(sVolumeId, oHomeSite.value, oRecoverVolBlock, strSMSIP,sSMSPort,oVolBlockId.value,strDocumentType);
					}
					else
					  CPISIOInterface.ISCreateIntermediateVolBlock_MT(sVolumeId, oHomeSite.value, oRecoverVolBlock, oHomeAdd.value,oHomePort.value,oVolBlockId.value,strDocumentType);
				}
				catch(JPISException exp)
				{
			         // An owned connection is closed first. When block creation fails with -10156
			         // and this thread's CImageServer.count is below 5, the counter is incremented
			         // and this method is called again with the same holders, and this call returns;
			         // the count is back at 0 once the nested call ends. Otherwise the exception is
			         // rethrown.
					if(isJTS==1)
							oClientSocketObj.NGOCloseConnection();
			         if(exp.m_nError == -10156 && CImageServer.count.get() <5)
				        {
							   CImageServer.count.set(CImageServer.count.get() + 1);
							   try
							   {
							  AddDocument_MT(oSocketHandle,strIPAddress,portNo,strCabinetName,sVolumeId,strSrcFileName,oRecoverData,strIndexData,oNewIsIndex,
								oVolBlockId,oVolBlockPath,oDocOffset,oVolumeName,oVolBlockSize,oReplicateType,oHomeSite,oHomeAdd,oHomePort);
							   }
							   finally
							   {
								   CImageServer.count.set(0);
							   }
							   return;
						}
						throw exp;
				}


				// Keeps the block just created as the input id for the next request. A fresh
				// holder receives the id the server returns, so a later pass sees only the new
				// answer.
				nVolBlockId = oVolBlockId.value;
				oVolBlockId = new JPDBInteger();

				// Now inform Image Server.........
				try
				{
					// Registers the document against the newly created block. Another 60040 answer
					// makes the loop create one more block using the updated holders.
					oClientSocketObj.NGOISAddDocWithVolBlockCreation(strCabinetName, sVolumeId, nDocSize, strIndexData,
									nVolBlockId, oDocIndex, oVolBlockId, oVolBlockPath, oDocOffset, oVolumeName,
									oVolBlockSize, oReplicateType, oHomeSite, oHomeAdd, oHomePort, oResult);

					// check for ack from ImageServer.
					if(oResult.value != 0 && oResult.value != 60040)
					{
						CPISGeneral.ErrorLog_MT(2, oResult.value, "AddDocument_MT/NGOISAddDocWithVolBlockCreation", oResult.errorMsg, false, null);
						if(isJTS==1)					
							oClientSocketObj.NGOCloseConnection();
						throw new JPISException(oResult.value, "AddDocument_MT/NGOISAddDocWithVolBlockCreation : " + oResult.errorMsg);
					}
				}
				catch(JtsException e)
				{
					int nErrorId = e.getErrorCode();
					CPISGeneral.ErrorLog_MT(5, nErrorId, "AddDocument_MT/NGOISAddDocWithVolBlockCreation", e.errorMsg, false, null);

					//	The volume block which has just been created has to be deleted.
					try
					{
						// Rolls back the block just created, using the same SMS-or-home route
						// chosen for its creation. A failed delete is only logged, so the caller
						// still receives the original Jts error.
						if (!strSMSIP.equalsIgnoreCase("") && !strSMSPort.equalsIgnoreCase("") && isPortErr==false)
						{
							CPISGeneral.ErrorLog(6, 0, "RegisterConnection", "Connecting to SMS using IP:" + strSMSIP + ": Port :" + sSMSPort + ":");
							CPISIOInterface.ISDeleteVolBlock_MT(sVolumeId, oHomeSite.value, nVolBlockId, oVolBlockPath.value, strSMSIP,sSMSPort,(short)-1,(short)-1,strDocumentType);
						}	
						else
						CPISIOInterface.ISDeleteVolBlock_MT(sVolumeId, oHomeSite.value, nVolBlockId, oVolBlockPath.value, oHomeAdd.value,oHomePort.value,(short)-1,(short)-1,strDocumentType);
					}
					catch(JPISException exp)
					{
						//  If the deletion fails, it is only logged.
						CPISGeneral.ErrorLog_MT(1, exp.m_nError, "AddDocument_MT/DeleteVolume_MT", "ISDeleteVolBlock failed for VolBlockId = " + nVolBlockId + " " + exp.m_strMsg, false, null);
					}

					String errorMsg = "AddDocument_MT/NGOISAddDocWithVolBlockCreation : " + e.errorMsg;
					if(isJTS==1)					
						oClientSocketObj.NGOCloseConnection();
					throw new JPISException(nErrorId, errorMsg);
				}
			}while(oResult.value == 60040);

		}
		// Space is now reserved, so this thread's retry counter is reset for later calls.
		CImageServer.count.set(0);
		// The server-assigned index and the measured size tell the write step which document it is
		// storing.
		oRecoverDoc.m_nDocIndex = oDocIndex.value;
		oRecoverDoc.m_nDocSize = nDocSize;

		// 	copy the file to the destination site.
		try
		{
			// The SMS lookup is repeated here because the loop's values were local to it, and
			// oHomeSite may have been overwritten by the server during the loop.
			String strSMSIP = "";
			String strSMSPort = "";
			boolean isPortErr=false;
			short sSMSPort=0;
			strSMSIP = CImageServer.readIniForSMS("SMSIp",oHomeSite.value,strCabinetName);
			strSMSPort = CImageServer.readIniForSMS("SMSPort",oHomeSite.value,strCabinetName);
			try
			{
				sSMSPort = Short.parseShort(strSMSPort);
			}
			catch(NumberFormatException e)
			{
				isPortErr=true;
			}
			if (!strSMSIP.equalsIgnoreCase("") && !strSMSPort.equalsIgnoreCase("") && isPortErr==false)
			{
				CPISGeneral.ErrorLog(6, 0, "RegisterConnection", "Connecting to SMS using IP:" + strSMSIP + ": Port :" + sSMSPort + ":");
				// Writes the file bytes at oDocOffset inside block nVolBlockId. This is the step
				// that actually stores the data.
				CPISIOInterface.ISAddDoc_MT(sVolumeId, oHomeSite.value, nVolBlockId, oVolBlockPath.value,oRecoverDoc, oRecoverData,
								strSrcFileName, oDocOffset.value, strSMSIP,sSMSPort,strDocumentType);
			}
			else
			CPISIOInterface.ISAddDoc_MT(sVolumeId, oHomeSite.value, nVolBlockId, oVolBlockPath.value,oRecoverDoc, oRecoverData,
							strSrcFileName, oDocOffset.value, oHomeAdd.value,oHomePort.value,strDocumentType);
		}
		catch(JPISException e)
		{
			//	Error here. Delete it from the database also.

			try
			{
				// If the write fails, the document record the server created is deleted so its
				// index does not point at missing data. Delete failures are only logged, and the
				// write's exception is rethrown.
				oClientSocketObj.NGOISDeleteDoc(strCabinetName, sVolumeId, oDocIndex.value, oResult);
				if(oResult.value != 0)
					CPISGeneral.ErrorLog_MT(2, oResult.value, "AddDocument_MT/NGOISDeleteDoc", oResult.errorMsg, false, null);
			}
			catch(JtsException ex)
			{
				int nErrorId = ex.getErrorCode();
				CPISGeneral.ErrorLog_MT(5, nErrorId, "AddDocument_MT/NGOISDeleteDoc", ex.errorMsg, false, null);
			}
			if(isJTS==1)					
				oClientSocketObj.NGOCloseConnection();
			throw e;
		}
		// oNewIsIndex is filled only after the bytes are stored, so a caller receives a volume and
		// index pair only for a written document.
		oNewIsIndex.m_sVolumeId = sVolumeId;
		oNewIsIndex.m_nDocIndex = oDocIndex.value;
		// Replicate type 'L' ends the transaction here: the document stays at its home site only.
		if(oReplicateType.value == 'L')
		{
			if(isJTS==1)					
				oClientSocketObj.NGOCloseConnection();
			return;
		}

		Vector oVolSiteList = new Vector();
		//	get the sites of all the volumes of the cabinet
		JPISDocRepStat oUnreplicatedSites[]=null;
		try
		{
			// Fetches site rows for every volume of the cabinet. PrepareSitesForVolume then groups
			// them into oSitesForVolume, keyed by volume id.
			oClientSocketObj.NGOISGetSitesForAllVolumes(strCabinetName,oVolSiteList,oResult);
			if(oResult.value != 0)
			{
				CPISGeneral.ErrorLog_MT(2, oResult.value, "AddDocument_MT/NGOISGetSitesForAllVolumes", oResult.errorMsg, false, null);
				if(isJTS==1)					
					oClientSocketObj.NGOCloseConnection();
				throw new JPISException(oResult.value, oResult.errorMsg);
			}
		}
		catch(JtsException e)
		{
			int nErrorId = e.getErrorCode();
			CPISGeneral.ErrorLog_MT(5, nErrorId, "AddDocument_MT/NGOISGetSitesForAllVolumes", e.errorMsg, false, null);
			String errorMsg = "AddDocument_MT/NGOISGetSitesForAllVolumes : " + e.errorMsg;
			if(isJTS==1)					
				oClientSocketObj.NGOCloseConnection();
			throw new JPISException(nErrorId, errorMsg);
		}

		CPISGeneral.PrepareSitesForVolume(oVolSiteList, oSitesForVolume);	

		// If this volume has no site entries, there is nothing to replicate, and the method
		// returns normally.
		Vector oSiteInfoList = (Vector)oSitesForVolume.get(new Short(sVolumeId));
		if(oSiteInfoList == null || oSiteInfoList.size() == 0x00)
		{
			if(isJTS==1)					
				oClientSocketObj.NGOCloseConnection();
			return;
		}
				
		//	for all the sites.... have to do the following...
		int nLoop = 0;
		
		int nSites = 0;
		if(oSiteInfoList != null)
			nSites =  oSiteInfoList.size();

		// Turns the site vector into an array, so site i's id, path and port line up with
		// oUnreplicatedSites[i].
		JPDBISSite oDBSites[] = new JPDBISSite[nSites];
		if(oSiteInfoList != null)
		{
			nSites =  oSiteInfoList.size();
			oDBSites = new JPDBISSite[nSites];
			oSiteInfoList.copyInto(oDBSites);
		}
				
		// Each site starts marked as not yet holding the document.
		oUnreplicatedSites = new JPISDocRepStat[nSites];
		for(nLoop = 0; nLoop < nSites; nLoop++)
		{
			oUnreplicatedSites[nLoop] = new JPISDocRepStat();
			oUnreplicatedSites[nLoop].m_sSiteId = oDBSites[nLoop].m_nId;
			oUnreplicatedSites[nLoop].m_bDocStatus = false;
		}
				
		CPISReplication oReplicaObj = new CPISReplication(oClientSocketObj, strCabinetName, 
						sVolumeId, oDocIndex.value, nDocSize, oHomeSite.value,strIndexData,oRecoverDoc,oRecoverData,strSrcFileName, null,1);
		// One flag object is passed to every replication thread and read only after all of them
		// have finished.
		JPISBoolean oError = new JPISBoolean(false);
	
		for(nLoop = 0; nLoop < nSites; nLoop++)
		{
			// Each thread gets the shared connection, the site's id, path and port, and the shared
			// error flag. The threads run concurrently.
			oReplicaObj = new CPISReplication(oClientSocketObj, oUnreplicatedSites[nLoop].m_sSiteId,
								   oDBSites[nLoop].m_strPath, oDBSites[nLoop].m_nPortId, oError);
			oReplicaObj.start();
		} // for nLoop < nSites (oUnreplicatedSites)
		
		// wait for all the replication threads to finish
		while(CPISReplication.replicationGroup.activeCount() != 0)
		{
			try
			{		
				// Polls once a second until CPISReplication.replicationGroup has no active
				// threads. The group is reached through the class, so threads from other
				// concurrent calls also extend this wait.
				Thread.sleep(1000);
			}
			catch(Exception e)
			{
					e.printStackTrace();
			}
		}				
		if(isJTS==1)					
			oClientSocketObj.NGOCloseConnection();
		// Closed once: the closes below see the flag cleared.
		isJTS = 0;
		// A set flag becomes -6025 even though the document is already stored at its home site and
		// the bytes are not removed.
		if(oError.getValue())
		{
			JPISException e = new JPISException(-6025, "Error in document addition");
			CPISGeneral.ErrorLog_MT(3, -6025, "AddDocument_MT", "Error in document addition", false, null);
			if(isJTS==1)					
				oClientSocketObj.NGOCloseConnection();
			throw e;
		}
		if(isJTS==1)					
			oClientSocketObj.NGOCloseConnection();

	}

/*
 * Fetches a document from an image server in two phases: a GET_DOCUMENT query to the Transaction
 * Server through JtsImgSrvr.NGOISGetDocument fills JPDB holder objects with the document's
 * description, and CPISIOInterface.ISGetRemoteDocInFile_MT then pulls the content into a file or
 * stream. The server link comes from JNDI when CImageServer.IsJNDI is set, from a new socket to
 * url and port when no connection is given, or else from the caller's connection. Only links
 * opened here are closed here, on every exit path. The third method does the transfer alone, from
 * holders a caller already filled.
 */
	      /**
	       * These timestamps are static and shared by every call, so they hold whatever the most
	       * recent GetDocInFile_MT wrote. They are set in order: time1 on entry, time2 after
	       * validation, time3 after opening a link (left unchanged when the caller's connection is
	       * used), time4 after reading SMS settings, time5 after the transfer, and endtime at the
	       * end.
	       */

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
		String encoding = CImageServer.ISEncoding;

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
				myImgSrvr = new JtsImgSrvr(encoding);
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
				myImgSrvr = new JtsImgSrvr(encoding);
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
			myImgSrvr = new JtsImgSrvr( connection, encoding);
		}

		// Empty holders that NGOISGetDocument fills in place; the transfer later reads their value
		// fields.
		JPDBInteger FileSize = new JPDBInteger();
		JPDBInteger NoOfPages  = new JPDBInteger();
		JPDBString FileName = new JPDBString();
		JPDBInteger offset = new JPDBInteger();
		JPDBInteger compression = new JPDBInteger();
		JPDBInteger Status = new JPDBInteger();	
		JPDBShort smsSiteId =  new JPDBShort();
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
			smsSiteId, rip, rport, m_sTemprPath, priority, delivery_type, toForceStore, extraFlag, Status );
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
			int nPortError =0;
			short sTempPort=0;
			String sSMSIP=null;
			String sSMSPort=null;	
			
			// Configured SMS settings, looked up by the destination port value returned by the
			// server and by cabinet name, may override the address the server reported.
			sSMSIP=CImageServer.readIniForSMS("SMSIp", smsSiteId.value,cabinetName);
			sSMSPort=CImageServer.readIniForSMS("SMSPort", smsSiteId.value,cabinetName);	
			
			try{
				
				// A port string that does not parse as a short, such as "abc" or "70000", sets
				// nPortError to 1 instead of failing the call.
				sTempPort=Short.parseShort(sSMSPort);
				
			}catch(NumberFormatException e1){
				// SMS port is not a valid number
		
				nPortError=1;
			}
                        time4 = System.currentTimeMillis();
			if (sSMSIP.equalsIgnoreCase("")||sSMSPort.equalsIgnoreCase("")||nPortError==1)  // use the address returned by the server when the SMS settings are missing or invalid
			{
				// The host and port come straight from the server's reply (rip and rport).
				CPISIOInterface.ISGetRemoteDocInFile_MT( m_IsIndex, smsSiteId.value, rip.value, rport.value, NoOfPages.value, FileName.value, ngoffset, offset.value, srvrFile,  extraFlag.value, toForceStore.value, m_sTemprPath.value);
			}
			else
			{
			 // The configured address is logged at level 6 before it is used.
			 CPISGeneral.ErrorLog( 6,0, "RegisterConnection" , new StringBuffer().append("Connecting to SMS using IP:").append(sSMSIP).append(": Port :").append(sTempPort).append(":").toString() );
			
			 // Only the host and port differ from the fallback call; every other argument is the
			 // same.
			 CPISIOInterface.ISGetRemoteDocInFile_MT( m_IsIndex, smsSiteId.value,sSMSIP, sTempPort, NoOfPages.value, FileName.value, ngoffset, offset.value, srvrFile,  extraFlag.value, toForceStore.value, m_sTemprPath.value);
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
		String encoding = CImageServer.ISEncoding;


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
				myImgSrvr = new JtsImgSrvr(encoding);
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
				myImgSrvr = new JtsImgSrvr(encoding);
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
			myImgSrvr = new JtsImgSrvr( connection, encoding);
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
	public static void GetDocInFile_MT(short VolumeId,OutputStream  outputStream,JPDBInteger FileSize,JPDBShort destination_port,JPDBShort rport,JPDBString FileName,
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
		CPISIOInterface.ISGetRemoteDocInFile_MT( m_IsIndex, rport.value, rip.value, destination_port.value, FileSize.value, FileName.value, ngoffset, NoOfPages.value, outputStream,  priority.value, remoteport_service.value, remoteFileName.value);		
	}

/*
 * Fetches a stored document in two steps: it asks the transaction server, through
 * JtsImgSrvr.NGOISGetDocument, where the document lives and how long it is, then has
 * CPISIOInterface stream either the whole document or one page from that location. Both methods
 * follow the same order: check arguments, get a server handle (JNDI lookup, a new socket, or the
 * caller's connection), query the location, and pick either the SMS address from the ini settings
 * or the address in the server reply. A handle is closed only if the method opened it. Stage
 * timestamps go into static fields and are logged when CImageServer.ISPACKTIMELOG is set.
 */
/**
 * Holds no per-call state of its own; each call builds its own handle and holder objects, and only
 * the static timing fields are shared between calls.
 */
  
    /**
     * time1 is the start, time2 is after argument checks, time3 is after this code opens a
     * connection, time4 is after the ini lookup, time5 is after the transfer and endtime is before
     * the close. They are static, so every call to either method overwrites them. time3 keeps its
     * previous value when a caller-supplied Connection is used.
     */
 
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
		JPDBShort smsSiteId = new JPDBShort();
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
                                                output_siteName, smsSiteId,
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
		// example, a length of 5000 and a value of 2 give 5002. idocSize is taken from
		// nBufLengthRCVD, not from m_nDocIndex.
		nFileLength.value += Is_Server_Num.value;
		int idocSize = nBufLengthRCVD.value;

		// This covers both the ini lookup and the transfer, so a JPISException from either one
		// closes an owned handle before it propagates.
		try {
		boolean parseFailed = false;
		short smsPort = 0;
		// The SMS address and port are looked up by the smsSiteId from the server reply together
		// with the cabinet name.
		String smsIpAddr = CImageServer.readIniForSMS("SMSIp", smsSiteId.value,
							cabinetName);
		String smsport = CImageServer.readIniForSMS("SMSPort", smsSiteId.value,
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
					isindex,smsSiteId.value,smsIpAddr,
					smsPort,iFSFlagout.value,	
					Buf.value,idocSize,nFileLength.value,
					outputstream,smsVersion.value, 
					smsServerNum.value,Page_IP.value);
                        time5 = System.currentTimeMillis();
		} else {
			/* Get from IS */
			CPISIOInterface.ISGetRemoteDocInFile_MT( 
					isindex,smsSiteId.value, 
					serverIP.value,isPortId.value, 
					iFSFlagout.value, Buf.value,idocSize,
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
		JPDBShort smsSiteId = new JPDBShort();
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
                                                nBufLengthRCVD, nullBuf, smsSiteId, 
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
		// received-buffer length passed as idocSize.
		nFileLength.value += Is_Server_Num.value;
		int idocSize = nBufLengthRCVD.value;

		try {
		// for SMSConnection
		short smsPort = 0;
		boolean parseFailed = false;
		String smsIpAddr = CImageServer.readIniForSMS("SMSIp", smsSiteId.value,
							cabinetName);
		String smsport = CImageServer.readIniForSMS("SMSPort", smsSiteId.value,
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
			CPISIOInterface.ISGetPage_MT(isindex,smsSiteId.value,smsIpAddr,				
					     smsPort,iFSFlagout.value,	
					     Buf_copy.value,idocSize,nFileLength.value,
                                             pageNum,Buf,smsVersion.value,
					     smsServerNum.value,Page_IP.value);
                        time5 = System.currentTimeMillis();

		} else {
			// Get From IS
			CPISIOInterface.ISGetPage_MT( isindex,smsSiteId.value, 
					serverIP.value,isPortId.value,iFSFlagout.value, 
					Buf_copy.value,idocSize,nFileLength.value,pageNum,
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


/*
 * Fetches page ranges of stored documents and deletes documents, either locally or at a remote
 * site, by talking to a transaction server and then to a page I/O layer. Each public method first
 * checks its arguments, logging the failure and throwing JPISException with code -6001 at the
 * first bad one. It then gets a JtsImgSrvr by a JNDI lookup when CImageServer.IsJNDI is set, or
 * otherwise by wrapping the caller's JtsConnection or opening a new socket connection. A local
 * bAnotherConn flag records whether the method opened that connection itself, and only in that
 * case is the connection closed, on every error exit and at the end. The static timestamps are
 * shared by all calls and feed an optional time log.
 */
/**
 * Only static members are declared, so the class holds no per-instance state. Implementing the two
 * interfaces makes their constants usable unqualified.
 */
    // Timestamps of the GetPage_MT stages, used for the time log
    /**
     * Set once every argument check in the first GetPage_MT has passed.
     */
    /**
     * Set only when the call opens its own connection. When the caller's connection is wrapped, it
     * keeps whatever an earlier call left there.
     */
    /**
     * Set just before the choice between the SMS address and the document's own address.
     */
    /**
     * Set after the page read returns, on either address path.
     */
    /**
     * Set after the page read, before the optional time log and the closing of the connection.
     */

    /**
     * Validates the request, asks the server for the document's layout and location with
     * NGOISGetDocument, then reads pages startPage to endPage into buf through
     * CPISIOInterface.ISGetPage_MT. Nothing is returned: the pages are written into buf. Server
     * error codes are carried through unchanged in the thrown JPISException.
     */
    public static void GetPage_MT( JtsConnection JTS, java.lang.String ipAddress,
		short nPortID, java.lang.String cabinetName, short siteId,short m_sVolumeId,
		int m_nDocIndex,java.lang.String docKey,int startPage,int endPage,
                java.io.ByteArrayOutputStream  buf)
	throws JPISException
	{
		/**
		String  cabinetName,
		Input cabinetName contains the name of the cabinet to which the document 
		belongs.

		short  siteId,
		Input siteId contains the Id of the site.
		This must be greater than 0.

		short m_sVolumeId,
		Input m_sVolumeId contains the Id of the volume to which the document belongs.
		This must be greater than 0.

		int m_nDocIndex,
		Input m_nDocIndex contains the Document Index of the document.

		String docKey
		Input specifies the security key for the document.

		int startPage,
		Input startPage contains the starting page number of page returned
		This must be greater than 0.

		int endPage,
		Input endPage contains the endPage number of page which needed to be returned
		This value must be greater than or equal to startPage.

		*/
        time1 = System.currentTimeMillis();
		// Stays null until one of the connection branches below assigns it. Every later call
		// relies on that branch having succeeded.
		JtsImgSrvr objJtsIsManage = null;
	
		// Carries the volume id and document index to the I/O layer. It is filled in after the
		// connection is made.
		JPISIsIndex	 objJPISIsIndex = new JPISIsIndex();
		
		JPDBInteger outDocSize, outFileSize, outTotPageCount, outStartOffset;
		JPDBString outDocType;
		
		JPDBInteger nErrCode;

		// True only when this call opened the connection. A connection the caller passed in is
		// therefore never closed here.
		boolean bAnotherConn = false;
    	int nErrorCode = 0;

		String sEncoding = CImageServer.ISEncoding;
	
		
		// Fails only when both are null: a live connection or an address is enough. This check
		// also runs in JNDI mode, where neither value is used.
		if(JTS == null && ipAddress == null)
		{
			CPISGeneral.ErrorLog_MT(3, -6001, "GetPage_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null);
        	String cExcpStr = "GetPage_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
                throw new JPISException( -6001, cExcpStr);
           	
		}

		// A short never exceeds 32767, so only the negative test can actually reject a value. The
		// port is checked even when JTS is supplied.
		if(nPortID < 0 || nPortID > 65535)
		{
			CPISGeneral.ErrorLog_MT(3, -6001, "GetPage_MT", "Invalid PortId specified.", false, null);
			String cExcpStr = "GetPage_MT : Invalid PortId : "+nPortID+" specified.";
		    throw new JPISException( -6001, cExcpStr);
		}

		if (cabinetName == null)
		{
			CPISGeneral.ErrorLog_MT(3, -6001, "GetPage_MT", "Invalid cabinet name specified.", false, null);
			String cExcpStr = "GetPage_MT : Invalid cabinetName : "+cabinetName+" specified ";
            throw new JPISException( -6001, cExcpStr);
		}
		

		
		if( m_sVolumeId <= 0)
		{
			CPISGeneral.ErrorLog_MT(3, -6001, "GetPage_MT", "Invalid VolumeId specified.", false, null);
			String cExcpStr = "GetPage_MT : Invalid VolumeId : "+m_sVolumeId+" specified ";
            throw new JPISException( -6001, cExcpStr);
		}

		if( siteId <= 0)
		{
			CPISGeneral.ErrorLog_MT(3, -6001, "GetPage_MT", "Invalid SiteId specified.", false, null);
			String cExcpStr = "GetPage_MT : Invalid SiteId : "+siteId+" specified ";
            throw new JPISException( -6001, cExcpStr);
		}
		
		// A null key becomes an empty string, so the server call always receives a non-null key.
		if( docKey == null)
		{
			docKey = new String("");
		}

		// Index 0 is accepted here, while the volume and site ids must be strictly positive.
		if( m_nDocIndex < 0)
		{
			CPISGeneral.ErrorLog_MT(3, -6001, "GetPage_MT", "Invalid DocIndex specified.", false, null);
			String cExcpStr = "GetPage_MT : Invalid DocIndex : "+m_nDocIndex+" specified ";
            throw new JPISException( -6001, cExcpStr);
		}
		
		if( startPage <= 0 )
		{
			String sErrorString="Start Page number requested is not valid. It should be greater than 0" ;

			CPISGeneral.ErrorLog_MT(3, -6001, "GetPage_MT", sErrorString, false, null);
            String cExcpStr = "GetPage_MT : "+sErrorString ;
            throw new JPISException( -6001, cExcpStr);
		}

		if( endPage <= 0 )
		{
			String sErrorString="End Page number requested is not valid. It should be greater than 0" ;

			CPISGeneral.ErrorLog_MT(3, -6001, "GetPage_MT", sErrorString, false, null);
            String cExcpStr = "GetPage_MT : "+sErrorString ;
            throw new JPISException( -6001, cExcpStr);
		}

		// Equal pages request a single page. For example, start 3 and end 2 is rejected, while
		// start 2 and end 2 passes.
		if (startPage > endPage)
		{
			String sErrorString="Start Page can not greater than End Page" ;

			CPISGeneral.ErrorLog_MT(3, -6001, "GetPage_MT", sErrorString, false, null);
            String cExcpStr = "GetPage_MT : "+sErrorString ;
            throw new JPISException( -6001, cExcpStr);
		}
		
        if (buf == null)
		{
			CPISGeneral.ErrorLog_MT(3, -6001, "GetPage_MT", "Invalid Output Parameter For Buf:NULL specified.", false, null);
			String cExcpStr = "GetPage_MT : Invalid Output Parameter For Buf: "+buf+" specified ";
            throw new JPISException( -6001, cExcpStr);
		}

    time2 = System.currentTimeMillis();
	// In JNDI mode a new connection is always opened, and JTS, ipAddress and nPortID are ignored.
	if(CImageServer.IsJNDI) {
		try
		{
			objJtsIsManage = new JtsImgSrvr(sEncoding);
			objJtsIsManage.NGOConnectToServer(CImageServer.ISProviderURL,
		                                   CImageServer.ISJndiContextFactory,
		                                   CImageServer.ISLookupBean);
			// Set only after the connect call succeeds, so a failed connect is never followed by a
			// close.
			bAnotherConn = true;
                        time3 = System.currentTimeMillis();
		}
		catch (JtsException tse)
		{
			// The server's error code is kept as the code of the JPISException, and the log entry
			// is written at level 5.
			nErrorCode = tse.getErrorCode();

			CPISGeneral.ErrorLog_MT(5, nErrorCode, "GetPage_MT", tse.errorMsg, false, null);
			String cExcpStr = "GetPage_MT : "+tse.errorMsg;
			throw new JPISException( nErrorCode, cExcpStr);
		}
	} else {
	
		if(JTS == null)
		{
			try
			{
				objJtsIsManage = new JtsImgSrvr(sEncoding);
             			objJtsIsManage.NGOConnectToServer(ipAddress,nPortID,0);
				bAnotherConn = true;
                                time3 = System.currentTimeMillis();
			}
			catch (JtsException tse)
			{
				nErrorCode = tse.getErrorCode();
	
				CPISGeneral.ErrorLog_MT(5, nErrorCode, "GetPage_MT", tse.errorMsg, false, null);
				String cExcpStr = "GetPage_MT : "+tse.errorMsg;
			    throw new JPISException( nErrorCode, cExcpStr);
			}
		}
		else
		{
			// Reuses the caller's connection, and bAnotherConn stays false, so this method leaves
			// it open.
			objJtsIsManage = new JtsImgSrvr(JTS,sEncoding);
		}

    }
    	
		// These holders are output parameters that NGOISGetDocument fills. They must exist before
		// the call.
		outDocSize = new JPDBInteger();
		outFileSize = new JPDBInteger();
		outDocType = new JPDBString();
		outTotPageCount = new JPDBInteger();
		outStartOffset = new JPDBInteger();
		nErrCode = new JPDBInteger();
		JPDBShort siteIdOut= new JPDBShort();
		JPDBString ipOut= new JPDBString();
		JPDBShort portOut= new JPDBShort();
		JPDBString docName= new JPDBString();
		objJPISIsIndex.m_sVolumeId = m_sVolumeId;
		objJPISIsIndex.m_nDocIndex = m_nDocIndex;

		JPDBString encName= new JPDBString();
		JPDBShort secLealDoc= new JPDBShort();
		JPDBShort compressAlgo= new JPDBShort();
		JPDBShort encAlgo= new JPDBShort();
		JPDBShort chkSumAlgo= new JPDBShort();
	

        	try
        	{
	    		// Server-side failures come back through nErrCode rather than as exceptions.
	    		// Transport failures arrive as JtsException.
	    		objJtsIsManage.NGOISGetDocument(cabinetName, m_sVolumeId, siteId,
				m_nDocIndex, docKey, outDocSize,
				outFileSize, outDocType, outTotPageCount,
				outStartOffset, docName, siteIdOut, ipOut, portOut, encName,
                secLealDoc, compressAlgo,encAlgo,chkSumAlgo,nErrCode);

			// Any nonzero code aborts the request. The connection this call opened is closed
			// before the throw.
			if (nErrCode.value != 0)
			{
				CPISGeneral.ErrorLog_MT(2, nErrCode.value, "GetPage_MT", nErrCode.errorMsg, false, null);
				String cExcpStr = "GetPage_MT : "+nErrCode.errorMsg;
				
				if(bAnotherConn)
					objJtsIsManage.NGOCloseConnection();
				
            	throw new JPISException( nErrCode.value, cExcpStr);
			}
		}catch (JtsException tse)
        {
			nErrorCode = tse.getErrorCode();

			CPISGeneral.ErrorLog_MT(5, nErrorCode, "GetPage_MT", tse.errorMsg, false, null);
			String cExcpStr = "GetPage_MT : "+tse.errorMsg;
			
			if(bAnotherConn)
				objJtsIsManage.NGOCloseConnection();
			
            throw new JPISException( nErrorCode, cExcpStr);
 		}

		
		// The page count given to the I/O layer is the stored count plus secLealDoc. For example,
		// 10 pages with a value of 2 gives 12, the same adjustment the second overload makes with
		// preLoadPageCount.
		int dmlTotalPages = outTotPageCount.value;
		dmlTotalPages += secLealDoc.value;

        int dmlStartOffset = outStartOffset.value;

			//Now call SMS
			try
			{
				short dmlSMSPort = 0;
				boolean ArgValidationFailed = false;

				// Both settings are looked up by the site id the server returned (siteIdOut), not
				// by the siteId argument, together with the cabinet name.
				String smsIpAddr = CImageServer.readIniForSMS("SMSIp", siteIdOut.value, cabinetName);
				String smsPortStr = CImageServer.readIniForSMS("SMSPort", siteIdOut.value, cabinetName);
				
				
				try
				{
					// A port that is not a number or is outside the short range, for example
					// "40000", throws NumberFormatException. That sets the flag and sends the read
					// to the fallback address.
					dmlSMSPort = Short.parseShort(smsPortStr);
				}catch( NumberFormatException ne)
				{
					ArgValidationFailed = true;
				}

				time4 = System.currentTimeMillis();
				// The SMS address is used only when both settings are non-empty and the port
				// parsed. Otherwise the address and port the server returned with the document are
				// used.
				if (!smsIpAddr.equalsIgnoreCase("") && !smsPortStr.equalsIgnoreCase("") &&
					!ArgValidationFailed)
				{
					// This goes through ErrorLog rather than ErrorLog_MT, at level 6, under the
					// caller name "RegisterConnection".
					CPISGeneral.ErrorLog(6, 0, "RegisterConnection",  "Connecting to SMS using IP:" + smsIpAddr+": Port :"+dmlSMSPort+":");
					
					CPISIOInterface.ISGetPage_MT(objJPISIsIndex, siteIdOut.value,
							smsIpAddr,dmlSMSPort, outFileSize.value ,
							outDocType.value, dmlStartOffset,
							dmlTotalPages, startPage,endPage,buf,chkSumAlgo.value,
							encAlgo.value,encName.value);
				time5 = System.currentTimeMillis();
				}
				else
				{
					// No usable SMS settings: use the address returned with the document
					CPISIOInterface.ISGetPage_MT(objJPISIsIndex, siteIdOut.value,
							ipOut.value,portOut.value, outFileSize.value ,
							outDocType.value, dmlStartOffset,
							dmlTotalPages, startPage,endPage,buf,chkSumAlgo.value,
							encAlgo.value,encName.value);
				time5 = System.currentTimeMillis();
				}
			}
			catch(JPISException  ie)
			{
				// I/O failures are rethrown unchanged, keeping their code, after this call's own
				// connection is closed.
				if(bAnotherConn)
				{
					objJtsIsManage.NGOCloseConnection();
				}
                throw ie;
			}

            endtime = System.currentTimeMillis();
	    // Logs the six static timestamps only when ISPACKTIMELOG is on. time3 may be stale when
	    // the caller's connection was reused.
	    if(CImageServer.ISPACKTIMELOG){
	        CPISGeneral.SMSTimeLog_MT("Time taken by DocIndex: "+
				m_nDocIndex, " in GetPage_MT",
                    time1, time2, time3, time4, time5, endtime);
	    }
		// The normal exit closes only a connection this call opened.
		if(bAnotherConn)
		{
			objJtsIsManage.NGOCloseConnection();
		}
		return;
	}


    // Reads a page using document details the caller has already fetched
    public static void GetPage_MT( short m_sVolumeId,int m_nDocIndex,int pageNo,
                                   ByteArrayOutputStream  buf,
                                   JPDBInteger fileSize,
                                   JPDBString docType,
                                   JPDBInteger numOfPages,
                                   JPDBInteger startOffset,
                                   JPDBShort siteId, 
                                   JPDBString ipAddress, 
                                   JPDBShort port,
                                   JPDBString encName,
                                   JPDBShort preLoadPageCount,
                                   JPDBShort encAlgo,
                                   JPDBShort chkSumAlgo)
	throws JPISException
	{
		// Neither argument checks nor any server contact happen here. The caller must already hold
		// every value returned by the document query.
		JPISIsIndex objJPISIsIndex = new JPISIsIndex();

          objJPISIsIndex.m_sVolumeId = m_sVolumeId;
          objJPISIsIndex.m_nDocIndex = m_nDocIndex;

           // Added up here, so the caller's holder keeps its value for the next call with the same
           // holders.
           int nNumOfPages = numOfPages.value + preLoadPageCount.value;

            
		// Reads the single page pageNo into buf, using the address, port and layout given by the
		// caller.
		CPISIOInterface.ISGetPage_MT(objJPISIsIndex, siteId.value, ipAddress.value, 
                                            port.value, fileSize.value , docType.value,
                                             startOffset.value, nNumOfPages,
					     pageNo,buf,chkSumAlgo.value, encAlgo.value,encName.value);
	}

    /**
     * Deletes the document named by objIsIndex's volume id and document index from the given
     * cabinet. It follows the same checks and connection rules as GetPage_MT. No value is
     * returned: success means no exception was thrown.
     */
    public static void DeleteDoc_MT(JtsConnection JTS,java.lang.String ipAddress,
                                 short nPortID, java.lang.String cabinetName,JPISIsIndex objIsIndex) 
                            throws JPISException
    {
        JtsImgSrvr objJtsIsManage = null; 

        JPDBInteger nErrCode;   
	boolean bAnotherConn = false;
	int nErrorCode = 0;

	String sEncoding = CImageServer.ISEncoding;

	// Fails only when both are null, as in GetPage_MT.
	if(JTS == null && ipAddress == null)
	{
		CPISGeneral.ErrorLog_MT(3, -6001, "DeleteDoc_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null);
           	String cExcpStr = "DeleteDoc_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
               	throw new JPISException( -6001, cExcpStr);
	}

	if(nPortID < 0 || nPortID > 65535)
	{
		CPISGeneral.ErrorLog_MT(3, -6001, "DeleteDoc_MT", "Invalid PortId specified.", false, null);
		String cExcpStr = "DeleteDoc_MT : Invalid PortId  : "+nPortID+" specified.";
	        throw new JPISException( -6001, cExcpStr);
	}

	if (cabinetName == null)
	{
		CPISGeneral.ErrorLog_MT(3, -6001, "DeleteDoc_MT", "Invalid cabinetName specified", false, null);
		String cExcpStr = "DeleteDoc_MT : Invalid cabinetName  : "+cabinetName+" specified.";
           	throw new JPISException( -6001, cExcpStr);
	}

	// The index object is required because its volume id and document index identify the document
	// to delete. Their values are not checked here.
	if (objIsIndex == null)
	{
		CPISGeneral.ErrorLog_MT(3, -6001, "DeleteDoc_MT", "Invalid IsIndex specified", false, null);
		String cExcpStr = "DeleteDoc_MT : Invalid IsIndex  : "+objIsIndex+" specified.";
         	throw new JPISException( -6001, cExcpStr);
	}

        // In JNDI mode a fresh connection is always opened, whatever the caller passed.
        if(CImageServer.IsJNDI){
            try
            {
            	objJtsIsManage = new JtsImgSrvr(sEncoding);
            	objJtsIsManage.NGOConnectToServer(CImageServer.ISProviderURL,
                                                	CImageServer.ISJndiContextFactory,
                                               		CImageServer.ISLookupBean);
            	bAnotherConn = true;
            } 
            catch (JtsException tse)
            {
            	nErrorCode = tse.getErrorCode();

            	CPISGeneral.ErrorLog_MT(5, nErrorCode, "DeleteDoc_MT", tse.errorMsg, false, null);
            	String cExcpStr = "DeleteDoc_MT : "+tse.errorMsg;
            	throw new JPISException( nErrorCode, cExcpStr);
            }
        } else {
            if(JTS == null)
            {
            	try
            	{
            		objJtsIsManage = new JtsImgSrvr(sEncoding);
            		objJtsIsManage.NGOConnectToServer(ipAddress,nPortID,0);
                    	bAnotherConn = true;
            	}
            	catch (JtsException tse)
            	{
                    	nErrorCode = tse.getErrorCode();

                    	CPISGeneral.ErrorLog_MT(5, nErrorCode, "DeleteDoc_MT", tse.errorMsg, false, null);
                    	String cExcpStr = "DeleteDoc_MT : "+tse.errorMsg;
                    	throw new JPISException( nErrorCode, cExcpStr);
            	}
            }
            else
            {
            	// Wraps the caller's connection, which this method never closes.
            	objJtsIsManage = new JtsImgSrvr(JTS,sEncoding);
            }
        }
        nErrCode = new JPDBInteger();

        try
        {
            // A failure reported by the server comes back in nErrCode. A thrown JtsException means
            // a transport failure.
            objJtsIsManage.NGOISDeleteDoc(cabinetName,objIsIndex.m_sVolumeId,objIsIndex.m_nDocIndex,nErrCode);  	   

	    // A nonzero code is logged at level 2, and the connection this call opened is closed
	    // before the throw.
	    if( nErrCode.value != 0 )
	    {
		    CPISGeneral.ErrorLog_MT(2, nErrCode.value, "DeleteDoc_MT", nErrCode.errorMsg, false, null);
        	    String cExcpStr = "DeleteDoc_MT : "+nErrCode.errorMsg;

		    if(bAnotherConn)
		    {
            		objJtsIsManage.NGOCloseConnection();
		    }
            	    throw new JPISException( nErrCode.value, cExcpStr);
	    }
        }
        catch (JtsException tse)
        {
                // The exception's error code is carried into the JPISException so callers see the
                // server's code.
                nErrorCode = tse.getErrorCode();

                CPISGeneral.ErrorLog_MT(5, nErrorCode, "DeleteDoc_MT", tse.errorMsg, false, null);
                String cExcpStr = "DeleteDoc_MT : "+tse.errorMsg;

		if(bAnotherConn)
		{
                	objJtsIsManage.NGOCloseConnection();
		}
                throw new JPISException( nErrorCode, cExcpStr);
        }

	// The normal exit closes only a connection this method opened.
	if(bAnotherConn)
	{
        	objJtsIsManage.NGOCloseConnection();
	}
        return;
   }

    
    
    /**
     * Asks the server to delete the document identified by objIsIndex at the site rmtSiteid. The
     * checks, connection handling and error reporting are the same as in DeleteDoc_MT.
     */
    public static void DeleteDocFromRemoteSite_MT(JtsConnection JTS,java.lang.String ipAddress,short nPortID, java.lang.String cabinetName,JPISIsIndex objIsIndex,short rmtSiteid) 
                            throws JPISException
    {
        JtsImgSrvr objJtsIsManage = null; 

        JPDBInteger nErrCode;   
    	boolean bAnotherConn = false;
    	int nErrorCode = 0;

	String sEncoding = CImageServer.ISEncoding;

	if(JTS == null && ipAddress == null)
	{
		CPISGeneral.ErrorLog_MT(3, -6001, "DeleteDocFromRemoteSite_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null);
           	String cExcpStr = "DeleteDocFromRemoteSite_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
               	throw new JPISException( -6001, cExcpStr);
	}

	if(nPortID < 0 || nPortID > 65535)
	{
		CPISGeneral.ErrorLog_MT(3, -6001, "DeleteDocFromRemoteSite_MT", "Invalid PortId specified.", false, null);
		String cExcpStr = "DeleteDocFromRemoteSite_MT : Invalid PortId  : "+nPortID+" specified.";
	        throw new JPISException( -6001, cExcpStr);
	}

	if (cabinetName == null)
	{
		CPISGeneral.ErrorLog_MT(3, -6001, "DeleteDocFromRemoteSite_MT", "Invalid cabinetName specified", false, null);
		String cExcpStr = "DeleteDocFromRemoteSite_MT : Invalid cabinetName  : "+cabinetName+" specified.";
           	throw new JPISException( -6001, cExcpStr);
	}

	if (objIsIndex == null)
	{
		CPISGeneral.ErrorLog_MT(3, -6001, "DeleteDocFromRemoteSite_MT", "Invalid IsIndex specified", false, null);
		String cExcpStr = "DeleteDocFromRemoteSite_MT : Invalid IsIndex  : "+objIsIndex+" specified.";
         	throw new JPISException( -6001, cExcpStr);
	}

	// The remote site id must be positive, the same rule GetPage_MT applies to siteId.
	if(rmtSiteid <= 0)
	{
		CPISGeneral.ErrorLog_MT(3, -6001, "DeleteDocFromRemoteSite_MT", "Invalid SiteId specified.", false, null);
		String cExcpStr = "DeleteDocFromRemoteSite_MT : Invalid SiteId : "+rmtSiteid+" specified.";
         	throw new JPISException( -6001, cExcpStr);
	}

        // JNDI mode ignores JTS and the address and always opens and later closes its own
        // connection.
        if(CImageServer.IsJNDI){
            try
            {
            	objJtsIsManage = new JtsImgSrvr(sEncoding);
            	objJtsIsManage.NGOConnectToServer(CImageServer.ISProviderURL,
                                                	CImageServer.ISJndiContextFactory,
                                               		CImageServer.ISLookupBean);
            	bAnotherConn = true;
            } 
            catch (JtsException tse)
            {
            	nErrorCode = tse.getErrorCode();

            	CPISGeneral.ErrorLog_MT(5, nErrorCode, "DeleteDocFromRemoteSite_MT", tse.errorMsg, false, null);
            	String cExcpStr = "DeleteDocFromRemoteSite_MT : "+tse.errorMsg;
            	throw new JPISException( nErrorCode, cExcpStr);
            }
        } else {
            if(JTS == null)
            {
            	try
            	{
            		objJtsIsManage = new JtsImgSrvr(sEncoding);
            		objJtsIsManage.NGOConnectToServer(ipAddress,nPortID,0);
                    	bAnotherConn = true;
            	}
            	catch (JtsException tse)
            	{
                    	nErrorCode = tse.getErrorCode();

                    	CPISGeneral.ErrorLog_MT(5, nErrorCode, "DeleteDocFromRemoteSite_MT", tse.errorMsg, false, null);
                    	String cExcpStr = "DeleteDocFromRemoteSite_MT : "+tse.errorMsg;
                    	throw new JPISException( nErrorCode, cExcpStr);
            	}
            }
            else
            {
            	objJtsIsManage = new JtsImgSrvr(JTS,sEncoding);
            }
        }
        nErrCode = new JPDBInteger();

        try
        {
            // The target site is passed alongside the volume and index. A nonzero nErrCode means
            // the server refused or failed the delete.
            objJtsIsManage.NGOISDeleteDocFromRemoteSite(cabinetName,objIsIndex.m_sVolumeId,objIsIndex.m_nDocIndex,rmtSiteid,nErrCode);  	   

	    if( nErrCode.value != 0 )
	    {
		    CPISGeneral.ErrorLog_MT(2, nErrCode.value, "DeleteDocFromRemoteSite_MT", nErrCode.errorMsg, false, null);
        	    String cExcpStr = "DeleteDocFromRemoteSite_MT : "+nErrCode.errorMsg;

		    if(bAnotherConn)
		    {
            		objJtsIsManage.NGOCloseConnection();
		    }
            	    throw new JPISException( nErrCode.value, cExcpStr);
	    }
        }
        catch (JtsException tse)
        {
                nErrorCode = tse.getErrorCode();

                CPISGeneral.ErrorLog_MT(5, nErrorCode, "DeleteDocFromRemoteSite_MT", tse.errorMsg, false, null);
                String cExcpStr = "DeleteDocFromRemoteSite_MT : "+tse.errorMsg;

		if(bAnotherConn)
		{
                	objJtsIsManage.NGOCloseConnection();
		}
                throw new JPISException( nErrorCode, cExcpStr);
        }

	// Reached only after a zero error code. A caller-supplied connection stays open.
	if(bAnotherConn)
	{
        	objJtsIsManage.NGOCloseConnection();
	}
        return;
   }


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
       pDocOffset.value = pDocOffset.value + pBaseOffset.value + offset;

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

/*
 * Replicates one stored document from its source storage manager (SMS) to a replica site,
 * coordinating a transaction server with source and destination SMS connections.
 * ReplicateDocument_MT validates its arguments and opens whichever connections the caller did not
 * supply. It then asks the transaction server where the copy goes and, while the server answers
 * with status 60040, creates intermediate volume blocks on the destination. After that it fetches
 * the document into a work file through GetDocPartial_MT, writes it to the destination with
 * ISReplicateDoc_MT, and finalises it on the server. Every exit closes only the connections this
 * method opened, in the order transaction server, source, destination, and once fetching has
 * started it also deletes the work file.
 */

	/**
	 * Throws JPISException on any failure: -6001 for bad arguments, otherwise the server status or
	 * the SMS error code. strSite, nLockBy and nProcId are output holders and must be non-null,
	 * since the transaction server calls write nLockBy and nProcId. Connections passed in are used
	 * as they are and left open for the caller.
	 */
	public static void ReplicateDocument_MT(CSMSRqstr srcConn, String strSourceSMSIP, short sSourceSMSPort, String strTxnSrvrIP, short wTxnSrvrPortId, JtsImgSrvr txnServer, CSMSRqstr dstConn, String strDestSMSIP, short sDestSMSPort, String strCabinetName, JPISIsIndex isIndex, short sReplicaSite, int nStatusFlag, boolean traceOn, RandomAccessFile fp, JPDBString strSite, JPDBInteger nLockBy, JPDBShort nProcId) throws JPISException{

		// These flags record which connections this method opened itself, so cleanup never closes
		// a handle that belongs to the caller.
		boolean ConnectToSrcSMS = false;
		boolean ConnectToDestSMS = false;
		boolean ConnectToTxnSrvr = false;
		// Passed as the SMS version to both destination-side calls, volume block creation and
		// document replication.
		String strSMSVersion = "4.0";

		String strTxnEncoding  = CImageServer.ISEncoding;
		String strErrString    = null;
		JPDBRecoverDocData tBlock = null;


		// Do the Validations for TxnPortNo. [Port Numbers are 16 bit Unsigned Numbers]
		if( (txnServer == null) && (strTxnSrvrIP == null) ){
			// Either an existing handle or an IP address is enough; only when both are missing is
			// the error logged and thrown, with the same code -6001 that every argument check
			// below uses.
			CPISGeneral.ErrorLog_MT(3, -6001,"ReplicateDocument_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.", traceOn, fp);
			throw new JPISException(-6001,"Invalid Socket Handle or Connection parameters to connect to Transaction Server.");
		}
		if((wTxnSrvrPortId < 0) || (wTxnSrvrPortId > 0xFFFF)){
			CPISGeneral.ErrorLog_MT(3, -6001,"ReplicateDocument_MT", "Invalid PortId specified for Transaction Server.", traceOn, fp);
			throw new JPISException(-6001,"Invalid PortId : "+wTxnSrvrPortId+" specified for Transaction Server.");
		}

		// Do the Validations for SourceSMSPortNo. [Port Numbers are 16 bit Unsigned Numbers]
		if( (srcConn == null) && (strSourceSMSIP == null) ){
			CPISGeneral.ErrorLog_MT(3, -6001,"ReplicateDocument_MT", "Invalid Socket Handle or Connection parameters to connect to Source SMS.", traceOn, fp);
			throw new JPISException(-6001,"Invalid Socket Handle or Connection parameters to connect to Source SMS.");
		}
		if((sSourceSMSPort < 0) || (sSourceSMSPort > 0xFFFF)){
			CPISGeneral.ErrorLog_MT(3, -6001,"ReplicateDocument_MT", "Invalid PortId specified for Source SMS.", traceOn, fp);
			throw new JPISException(-6001,"Invalid PortId : "+sSourceSMSPort+" specified for Source SMS.");
		}

		// Do the Validations for DestinationSMSPortNo. [Port Numbers are 16 bit Unsigned Numbers]
		if( (dstConn == null) && (strDestSMSIP == null) ){
			CPISGeneral.ErrorLog_MT(3, -6001,"ReplicateDocument_MT", "Invalid Socket Handle or Connection parameters to connect to Destination SMS.", traceOn, fp);
			throw new JPISException(-6001,"Invalid Socket Handle or Connection parameters to connect to Destination SMS.");
		}
		if((sDestSMSPort < 0) || (sDestSMSPort > 0xFFFF)){
			CPISGeneral.ErrorLog_MT(3, -6001,"ReplicateDocument_MT", "Invalid PortId specified for Destination SMS.", traceOn, fp);
			throw new JPISException(-6001,"Invalid PortId : "+sDestSMSPort+" specified for Destination SMS.");
		}

		// Validations for CabinetName
		if(strCabinetName == null){
			CPISGeneral.ErrorLog_MT(3, -6001,"ReplicateDocument_MT", "Invalid cabinet name specified.", traceOn, fp);
			throw new JPISException(-6001,"Invalid Cabinet Name : "+strCabinetName+" specified.");
		}
		// Validations for isIndex
		if(isIndex == null){
			CPISGeneral.ErrorLog_MT(3, -6001,"ReplicateDocument_MT", "Invalid IsIndex specified.", traceOn, fp);
			throw new JPISException(-6001,"Invalid IsIndex : NULL  specified.");
		}
		// Validations for ReplicaSite
		if(sReplicaSite <= 0){
			CPISGeneral.ErrorLog_MT(3, -6001,"ReplicateDocument_MT", "Invalid ReplicaSite specified.", traceOn, fp);
			throw new JPISException(-6001,"Invalid ReplicaSite : "+sReplicaSite+" specified.");
		}

		
		// Validations for SiteName
		if(strSite  == null){
			CPISGeneral.ErrorLog_MT(3, -6001,"ReplicateDocument_MT", "Invalid Output Parameter For SiteName:NULL specified.", traceOn, fp);
			throw new JPISException(-6001,"Invalid Output Parameter For SiteName:NULL specified.");
		}


		// Validations for LockBy
		if(nLockBy == null){
			CPISGeneral.ErrorLog_MT(3, -6001,"ReplicateDocument_MT", "Invalid Output Parameter For LockBy:NULL specified.", traceOn, fp);
			throw new JPISException(-6001,"Invalid Output Parameter For LockBy: "+nLockBy+" specified.");
		}
		// Validations for ProcId
		if(nProcId == null){
			CPISGeneral.ErrorLog_MT(3, -6001,"ReplicateDocument_MT", "Invalid Output Parameter For ProcId:NULL specified.", traceOn, fp);
			throw new JPISException(-6001,"Invalid Output Parameter For ProcId : "+nProcId+" specified.");
		}

		/*
		* Connecting to Transaction Server.
		* TxnServer is an RmiHandle or Socket Connection Parameter.
		*/
		if(CImageServer.IsJNDI == true){	
			// In JNDI mode a new server object is always created and connected through the
			// provider URL, context factory and lookup bean. This replaces any txnServer passed
			// in, ignores the IP and port, and marks the connection for closing here.
			try{
				txnServer = new JtsImgSrvr(strTxnEncoding);
				txnServer.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean);		
				ConnectToTxnSrvr = true;
			}catch(JtsException _ex){

				int nErrorCode = _ex.getErrorCode();
				CPISGeneral.ErrorLog_MT(5, nErrorCode, "ReplicateDocument_MT", _ex.errorMsg, false, null);

				strErrString   = "ReplicateDocument_MT : "+_ex.errorMsg;
				throw new JPISException(nErrorCode,strErrString);				

			}// Catch Block for Getting error on Transaction Server.

		}else{
			// In socket mode a connection is opened only when the caller gave no handle; a
			// supplied handle is reused and ConnectToTxnSrvr stays false, so it is not closed
			// here.
			if((txnServer == null) && (strTxnSrvrIP != null) && (wTxnSrvrPortId >= 0) && (wTxnSrvrPortId <= 0xFFFF)){
				try{
					txnServer = new JtsImgSrvr(strTxnEncoding);
					txnServer.NGOConnectToServer(strTxnSrvrIP, wTxnSrvrPortId, 0);
					ConnectToTxnSrvr = true;
				}catch(JtsException _ex){				
					// do error logging.
					_ex.printStackTrace();

					int nErrorCode = _ex.getErrorCode();
					CPISGeneral.ErrorLog_MT(5, nErrorCode, "ReplicateDocument_MT", _ex.errorMsg, traceOn, fp);

					// Already Logged the Error no need to log again.
					strErrString = _ex.errorMsg;
					throw new JPISException(nErrorCode,strErrString);
				}// Catch Block for Getting error on Transaction Server.
			}
		}// if connection not using JNDI
		/*
		* connection established with transaction server.
		*/


		/*
		* Connecting to the Source SMS.
		*/
		if(srcConn == null){
			// The source is connected only when no handle was supplied; on failure the transaction
			// server connection opened above is closed before the SMS error code is rethrown.
			try{
				srcConn = new CSMSRqstr();
				CPISIOInterface.ISConnectToRemoteSMS_MT(srcConn, strSourceSMSIP, sSourceSMSPort, traceOn, fp);
				ConnectToSrcSMS = true;
			}catch(JPISException _ex){
				_ex.printStackTrace();
				CPISGeneral.ErrorLog_MT(1, _ex.m_nError, "ReplicateDocument_MT", _ex.m_strMsg, traceOn, fp);
				strErrString   = _ex.m_strMsg;				

				//Disconnection with Transaction Server.
				if(ConnectToTxnSrvr){
					txnServer.NGOCloseConnection();
				}

				throw new JPISException(_ex.m_nError,strErrString);
			} // Catching for source SMS Connection
		}
		
		/*
		* connection established with Source Resource Manager.
		*/

		/*
		* Connecting to the Destination SMS.
		*/		
		if(dstConn == null){
			// Same pattern for the destination, except that a failure here must unwind both
			// earlier connections.
			try{
				dstConn = new CSMSRqstr();
				CPISIOInterface.ISConnectToRemoteSMS_MT(dstConn, strDestSMSIP, sDestSMSPort, traceOn, fp);
				ConnectToDestSMS = true;
			}catch(JPISException _ex){
				_ex.printStackTrace();
				CPISGeneral.ErrorLog_MT(1, _ex.m_nError, "ReplicateDocument_MT", _ex.m_strMsg, traceOn, fp);
				strErrString   = _ex.m_strMsg;

				// Disconnection with Transaction Server.
				if(ConnectToTxnSrvr){
					txnServer.NGOCloseConnection();				
				}

				// Disconnection with Source Resource Manager.
				if(ConnectToSrcSMS){
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(srcConn, traceOn, fp);
				}

				throw new JPISException(_ex.m_nError,strErrString);

			} // Catching for destination SMS Connection
		}
		
		/*
		* connection established with Source and Destination SMS.
		*/


		JPDBInteger nBlockNo    = new JPDBInteger();
		JPDBString blockPath    = new JPDBString();
		JPDBInteger nDocSize = new JPDBInteger();
		JPDBInteger nOffset     = new JPDBInteger();
		JPDBString  site        = new JPDBString();
		JPDBShort   nVolumeId   = new JPDBShort();
		JPDBString  volName  = new JPDBString();
		JPDBShort   nBlockSize  = new JPDBShort();
		JPDBChar    cVolType    = new JPDBChar();
		JPDBChar    cBackUpFlag = new JPDBChar();
		JPDBString  docKey     = new JPDBString();
		JPDBShort   nHomeSite   = new JPDBShort();
		JPDBInteger nStatus     = new JPDBInteger();

		try{
			// The server reports its result in nStatus rather than by throwing. Any nonzero status
			// other than 60040 is logged, all self-opened connections are closed, and the status
			// value becomes the exception code. That JPISException is not a JtsException, so it
			// leaves directly instead of reaching the catch below.
			txnServer.NGOISReplicateDocument(strCabinetName, isIndex.m_sVolumeId, isIndex.m_nDocIndex, sReplicaSite, (short)1, nStatusFlag, (short)1, nBlockNo,blockPath, nOffset, nDocSize, cBackUpFlag,site, nVolumeId, volName, nBlockSize, cVolType, docKey, nHomeSite, nStatus, nLockBy, nProcId);

			// 60040: a volume block has to be created on the replica site first
			if( (nStatus.value != 0) && (nStatus.value != 60040) ){
				CPISGeneral.ErrorLog_MT(2, nStatus.value,"ReplicateDocument_MT/NGOISReplicateDocument", nStatus.errorMsg, traceOn, fp);


				strErrString  = nStatus.errorMsg;

				// Disconnection with Transction Server.
				if(ConnectToTxnSrvr){
					txnServer.NGOCloseConnection();
				}

				// Disconnection with Source Resource Manager.
				if(ConnectToSrcSMS){
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(srcConn, traceOn, fp);
				}

				// Disconnection with Destination Resource Manager.
				if(ConnectToDestSMS){
					CPISIOInterface.ISDisconnectFromRemoteSMS_MT(dstConn, traceOn, fp);
				}

				throw new JPISException(nStatus.value,strErrString);
			}

		} catch(JtsException exc){
			int nErrCode = exc.getErrorCode();

			strErrString       =  exc.errorMsg;

			CPISGeneral.ErrorLog_MT(5,nErrCode,"ReplicateDocument_MT/NGOISReplicateDocument",strErrString, traceOn, fp);

			// Disconnection with Transction Server.
			if(ConnectToTxnSrvr){
				txnServer.NGOCloseConnection();
			}

			// Disconnection with Source Resource Manager.
			if(ConnectToSrcSMS){
				CPISIOInterface.ISDisconnectFromRemoteSMS_MT(srcConn, traceOn, fp);
			}

			// Disconnection with Destination Resource Manager.
			if(ConnectToDestSMS){
				CPISIOInterface.ISDisconnectFromRemoteSMS_MT(dstConn, traceOn, fp);
			}

			throw new JPISException(nErrCode,strErrString);

		}// Catching Jts Client Exception 


		// The loop runs only if the first call returned 60040 and repeats as long as the follow-up
		// call returns 60040 again. Any other nonzero status leaves by exception, so the loop can
		// only end with status 0.
		JPISRecoverVolBlock	tVolBlock = new JPISRecoverVolBlock();
		if(nStatus.value == 60040){

			do{
				// Each pass refreshes tVolBlock from the latest server outputs, and blockPath
				// supplies both the default volume path and the block path. nHomeSite keeps its
				// value from the first call, because the follow-up call does not return it.
				tVolBlock.m_sHomeSite      = nHomeSite.value;
				tVolBlock.m_strDefVolumePath = blockPath.value;
				tVolBlock.m_strVolumeName  = volName.value;
				tVolBlock.m_sVolBlockSize  = nBlockSize.value;
				tVolBlock.m_cReplicateType = cVolType.value;
				tVolBlock.m_strVolBlockPath= blockPath.value;

				try{
					// Creates the block on the destination SMS for the block number the server
					// last returned. A failure unwinds all self-opened connections and rethrows
					// the original exception unchanged.
					CPISIOInterface.ISCreateIntermediateVolBlock1_MT(isIndex.m_sVolumeId, sReplicaSite, tVolBlock, dstConn, null, (short)0, nBlockNo.value, strSMSVersion, traceOn, fp);					
				} catch(JPISException _ex) {
					// Disconnection with Transction Server.
					if(ConnectToTxnSrvr){
						txnServer.NGOCloseConnection();
					}

					// Disconnection with Source Resource Manager.
					if(ConnectToSrcSMS){
						CPISIOInterface.ISDisconnectFromRemoteSMS_MT(srcConn, traceOn, fp);
					}

					// Disconnection with Destination Resource Manager.
					if(ConnectToDestSMS){
						CPISIOInterface.ISDisconnectFromRemoteSMS_MT(dstConn, traceOn, fp);
					}

					throw _ex;
				}	
				// The follow-up call writes its block number into a fresh holder, and nBlockNo is
				// then pointed at it, so the next pass and the later write both use the latest
				// block. For example, if the first call returns block 7 with 60040, block 7 is
				// created; if the follow-up then returns block 8 with status 0, the loop ends and
				// the document is written to block 8.
				JPDBInteger  _nBlockNo = new JPDBInteger();
				try{
					txnServer.NGOISReplicateDocWithVolBlockCreation(strCabinetName, isIndex.m_sVolumeId, isIndex.m_nDocIndex, sReplicaSite, nBlockNo.value, (short)1, nStatusFlag, (short)1, _nBlockNo, blockPath, nOffset, nDocSize, cBackUpFlag,site, nVolumeId, volName, nBlockSize, cVolType, docKey, nStatus, nLockBy, nProcId);
					nBlockNo = _nBlockNo;
					
					// As after the first call, this status check throws a JPISException, which
					// passes the JtsException catch below without being logged a second time.
					if( (nStatus.value != 0) && (nStatus.value != 60040) ){
						CPISGeneral.ErrorLog_MT(2, nStatus.value,"ReplicateDocument_MT/NGOISReplicateDocWithVolBlockCreation", nStatus.errorMsg, traceOn, fp);
						strErrString  = nStatus.errorMsg;

						// Disconnection with Transction Server.
						if(ConnectToTxnSrvr){
							txnServer.NGOCloseConnection();
						}

						// Disconnection with Source Resource Manager.
						if(ConnectToSrcSMS){
							CPISIOInterface.ISDisconnectFromRemoteSMS_MT(srcConn, traceOn, fp);
						}

						// Disconnection with Destination Resource Manager.
						if(ConnectToDestSMS){
							CPISIOInterface.ISDisconnectFromRemoteSMS_MT(dstConn, traceOn, fp);
						}

						// Already Logged the Error no need to log again.	
						throw new JPISException(nStatus.value,strErrString);		
					}

				}catch(JtsException _exp){
					int nErrCode   = _exp.getErrorCode();

					strErrString       =  _exp.errorMsg;
					CPISGeneral.ErrorLog_MT(5,nErrCode,"ReplicateDocument_MT/NGOISReplicateDocWithVolBlockCreation",strErrString, traceOn, fp);				

					// Disconnection with Transction Server.
					if(ConnectToTxnSrvr){
						txnServer.NGOCloseConnection();
					}

					// Disconnection with Source Resource Manager.
					if(ConnectToSrcSMS){
						CPISIOInterface.ISDisconnectFromRemoteSMS_MT(srcConn, traceOn, fp);
					}

					// Disconnection with Destination Resource Manager.
					if(ConnectToDestSMS){
						CPISIOInterface.ISDisconnectFromRemoteSMS_MT(dstConn, traceOn, fp);
					}

					throw new JPISException(nErrCode,strErrString);

				} // catch of Jts Exception
			} while(nStatus.value == 60040);

		}// end nStatus.value 60040


		
		
		// For Getting Temporary Work File Path
		String tempFilePath = new String("C:\\WorkFile"+"_"+strCabinetName+"_"+isIndex.m_sVolumeId+"_"+isIndex.m_nDocIndex+"_"+sReplicaSite);

		try{
			// The work file name combines cabinet, volume id, document index and replica site, so
			// replications that differ in any of these use distinct files. The fetch starts at
			// offset 0 with length nDocSize and uses the source connection, the home site and
			// the volume path from the server. On failure the work file is deleted before the
			// connections are unwound and the exception is rethrown.
			GetDocPartial_MT(strCabinetName, isIndex, docKey.value , 0, nDocSize.value, tempFilePath, txnServer, srcConn, nHomeSite.value, traceOn, fp, strSite);
		} catch(JPISException _ex) {
			//Delete the Temporary File			
			CPISGeneral.deleteFile(tempFilePath);

			// Disconnection with Transction Server.
			if(ConnectToTxnSrvr){
				txnServer.NGOCloseConnection();
			}

			// Disconnection with Source Resource Manager.
			if(ConnectToSrcSMS){
				CPISIOInterface.ISDisconnectFromRemoteSMS_MT(srcConn, traceOn, fp);
			}

			// Disconnection with Destination Resource Manager.
			if(ConnectToDestSMS){
				CPISIOInterface.ISDisconnectFromRemoteSMS_MT(dstConn, traceOn, fp);
			}

			throw _ex;
		}	

		
		// tBlock and tDoc identify the document to ISReplicateDoc_MT, and tDoc's size is taken
		// from the maximum block size the server returned.
		tBlock  = new JPDBRecoverDocData();

		tBlock.m_sVolumeId = isIndex.m_sVolumeId;	
		tBlock.m_nDocIndex = isIndex.m_nDocIndex ;

		JPISRecoverDoc tDoc  = new JPISRecoverDoc();
		tDoc.m_nDocIndex     = isIndex.m_nDocIndex;
		tDoc.m_nDocSize      = nDocSize.value;

		try{
			// Writes to the destination at the block number, path (blockPath) and offset that the
			// server assigned, using the final nBlockNo left by the loop when it ran.
			CPISIOInterface.ISReplicateDoc_MT(isIndex, sReplicaSite, nBlockNo.value, blockPath.value, nOffset.value,nDocSize.value , dstConn , tDoc, tBlock, strSMSVersion, strCabinetName, traceOn, fp);

		} catch(JPISException _ex) {
			//Delete the Temporary File
			CPISGeneral.deleteFile(tempFilePath);	

			// Disconnection with Transction Server.
			if(ConnectToTxnSrvr){
				txnServer.NGOCloseConnection();
			}

			// Disconnection with Source Resource Manager.
			if(ConnectToSrcSMS){
				CPISIOInterface.ISDisconnectFromRemoteSMS_MT(srcConn, traceOn, fp);
			}

			// Disconnection with Destination Resource Manager.
			if(ConnectToDestSMS){
				CPISIOInterface.ISDisconnectFromRemoteSMS_MT(dstConn, traceOn, fp);
			}

			throw _ex;

		} // Catch Block of CPISIOInterface.ISReplicate

		// Finalise the Document
		try {
			// Now starting with the finalisation of Document
			// finalise toDoc on Destination disk
			txnServer.NGOISFinaliseDoc(strCabinetName, isIndex.m_sVolumeId, sReplicaSite, isIndex.m_nDocIndex, cBackUpFlag.value, (short)1, nStatusFlag, (short)1, nLockBy, nProcId, nStatus);

			// Finalising uses the backup flag from the replicate call and rewrites nLockBy and
			// nProcId. A nonzero status deletes the work file and unwinds, and the JPISException
			// thrown here passes the JtsException catch below without a second log entry.
			if(nStatus.value != 0){
				CPISGeneral.ErrorLog_MT(2, nStatus.value, "ReplicateDocument_MT/NGOISFinaliseDoc", nStatus.errorMsg, traceOn, fp);
				strErrString      = nStatus.errorMsg;

					//Delete the Temporary File
					CPISGeneral.deleteFile(tempFilePath);	

					// Disconnection with Transction Server.
					if(ConnectToTxnSrvr){
						txnServer.NGOCloseConnection();
					}

					// Disconnection with Source Resource Manager.
					if(ConnectToSrcSMS){
						CPISIOInterface.ISDisconnectFromRemoteSMS_MT(srcConn, traceOn, fp);
					}

					// Disconnection with Destination Resource Manager.
					if(ConnectToDestSMS){
						CPISIOInterface.ISDisconnectFromRemoteSMS_MT(dstConn, traceOn, fp);
					}
				throw new JPISException(nStatus.value,strErrString);
			}

		}catch(JtsException exc) {

			// A transport-level failure while finalising gets the same cleanup as a bad status,
			// but takes its code from the exception itself.
			int nErrCode       = exc.getErrorCode();

			strErrString         = exc.errorMsg;
			CPISGeneral.ErrorLog_MT(5, nErrCode, "ReplicateDocument_MT/NGOISFinaliseDoc", exc.errorMsg, traceOn, fp);
			strErrString = exc.errorMsg;

			//Delete the Temporary File
			CPISGeneral.deleteFile(tempFilePath);	

			// Disconnection with Transction Server.
			if(ConnectToTxnSrvr){
				txnServer.NGOCloseConnection();
			}

			// Disconnection with Source Resource Manager.
			if(ConnectToSrcSMS){
				CPISIOInterface.ISDisconnectFromRemoteSMS_MT(srcConn, traceOn, fp);
			}

			// Disconnection with Destination Resource Manager.
			if(ConnectToDestSMS){
				CPISIOInterface.ISDisconnectFromRemoteSMS_MT(dstConn, traceOn, fp);
			}
			throw new JPISException(nErrCode,strErrString);		


		}	

		//Delete the Temporary File
		CPISGeneral.deleteFile(tempFilePath);	

		// Disconnection with Transction Server.
		if(ConnectToTxnSrvr){
			// On success the same cleanup runs as on failure: the work file is removed, then only
			// the self-opened connections are closed, in the same order.
			txnServer.NGOCloseConnection();
		}

		// Disconnection with Source Resource Manager.
		if(ConnectToSrcSMS){
			CPISIOInterface.ISDisconnectFromRemoteSMS_MT(srcConn, traceOn, fp);
		}

		// Disconnection with Destination Resource Manager.
		if(ConnectToDestSMS){
			CPISIOInterface.ISDisconnectFromRemoteSMS_MT(dstConn, traceOn, fp);
		}

	}

/*
 * Checks the arguments for copying a document between a source and a destination storage service,
 * gets a transaction-server handle, and hands the copy to the ReplicateDocument_MT overload that
 * takes a JtsImgSrvr. The handle comes from a JNDI lookup when CImageServer.IsJNDI is set.
 * Otherwise it opens a new socket connection when no Connection is given, or wraps the caller's
 * Connection. Each rejected argument is logged through CPISGeneral.ErrorLog_MT and thrown as a
 * JPISException with code -6001. A connection opened here is closed after the delegated call, both
 * on normal return and on JPISException.
 */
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

				JtsImgSrvr txnServer;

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
						txnServer = new JtsImgSrvr(CImageServer.ISEncoding);
						txnServer.NGOConnectToServer(	CImageServer.ISProviderURL,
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
						txnServer = new JtsImgSrvr(CImageServer.ISEncoding);
						// Opens a fresh socket to HostName and PortId, and this connection is
						// owned by this method.
						txnServer.NGOConnectToServer(HostName, PortId,0);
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
					txnServer = new JtsImgSrvr(Connection,CImageServer.ISEncoding);
				}

				try
				{
					// The source is reached through its requester or host and port, and the
					// destination through txnServer plus its own requester or host and port.
					// Null and zero fill the two arguments between them.
					ReplicateDocument_MT(	Source_rqstr, Source_HostName, Source_PortId, null, (short) 0,
											txnServer, Dest_rqstr, Dest_HostName, Dest_PortId,
											CabinetName, IsIndex, ReplicaSite, ReplicaVersionNumber,
											EnableLogs, LogHandle,SiteName, LockBy, ProcId);

				}catch(JPISException jPISException)
				{
					// Close only a connection opened here
					if(AutoConnectToServer)
						txnServer.NGOCloseConnection();
					// The original exception is rethrown unchanged after the cleanup above.
					throw jPISException;
				}
				// On normal return, only a connection opened here is closed.
				if(AutoConnectToServer)
					txnServer.NGOCloseConnection();
	}


}
