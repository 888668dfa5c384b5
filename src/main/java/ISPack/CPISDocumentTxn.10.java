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

/**
 * Only static members are declared, so the class holds no per-instance state. Implementing the two
 * interfaces makes their constants usable unqualified.
 */
public class CPISDocumentTxn implements JPISErrors,JPISConstants
{
    // Timestamps of the GetPage_MT stages, used for the time log
    public static long time1;
    /**
     * Set once every argument check in the first GetPage_MT has passed.
     */
    public static long time2;
    /**
     * Set only when the call opens its own connection. When the caller's connection is wrapped, it
     * keeps whatever an earlier call left there.
     */
    public static long time3;
    /**
     * Set just before the choice between the SMS address and the document's own address.
     */
    public static long time4;
    /**
     * Set after the page read returns, on either address path.
     */
    public static long time5;
    /**
     * Set after the page read, before the optional time log and the closing of the connection.
     */
    public static long endtime;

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
				String SMSipPort = CImageServer.readIniForSMS("SMSIp", siteIdOut.value, cabinetName);
				String SMSipPort1 = CImageServer.readIniForSMS("SMSPort", siteIdOut.value, cabinetName);
				
				
				try
				{
					// A port that is not a number or is outside the short range, for example
					// "40000", throws NumberFormatException. That sets the flag and sends the read
					// to the fallback address.
					dmlSMSPort = Short.parseShort(SMSipPort1);
				}catch( NumberFormatException ne)
				{
					ArgValidationFailed = true;
				}

				time4 = System.currentTimeMillis();
				// The SMS address is used only when both settings are non-empty and the port
				// parsed. Otherwise the address and port the server returned with the document are
				// used.
				if (!SMSipPort.equalsIgnoreCase("") && !SMSipPort1.equalsIgnoreCase("") &&
					!ArgValidationFailed)
				{
					// This goes through ErrorLog rather than ErrorLog_MT, at level 6, under the
					// caller name "RegisterConnection".
					CPISGeneral.ErrorLog(6, 0, "RegisterConnection",  "Connecting to SMS using IP:" + SMSipPort+": Port :"+dmlSMSPort+":");
					
					CPISIOInterface.ISGetPage_MT(objJPISIsIndex, siteIdOut.value,
							SMSipPort,dmlSMSPort, outFileSize.value ,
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

           // This changes the caller's holder in place. Passing the same holder twice adds
           // preLoadPageCount twice, for example 10 becomes 12 and then 14.
           numOfPages.value += preLoadPageCount.value;

            
		// Reads the single page pageNo into buf, using the address, port and layout given by the
		// caller.
		CPISIOInterface.ISGetPage_MT(objJPISIsIndex, siteId.value, ipAddress.value, 
                                            port.value, fileSize.value , docType.value,
                                             startOffset.value, numOfPages.value,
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

}
