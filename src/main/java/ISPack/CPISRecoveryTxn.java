/*
 * Recovers a site or a volume block by reading recovery data through CPISIOInterface and reporting
 * it to the transaction server through JtsImgSrvr NGO calls. RecoverSite and RecoverVolBlock use
 * the shared connection in CImageServer.JtsIsrvr. On failure they log through CPISGeneral.ErrorLog
 * and throw the shared CImageServer.oExcep. The _MT variants build their own JtsImgSrvr for each
 * call and throw new JPISException objects carrying the code and message. They close a connection
 * they opened on each exit. Every method checks its arguments first, then reads recovery data,
 * then reports it; volume-block recovery can also send the document string in comma-ended chunks
 * of up to 255 chars.
 */
package ISPack;

import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISFileParams;
import ISPack.ISUtil.JPISGetDocString;
import ISPack.ISUtil.JPISRecoverSite;
import ISPack.ISUtil.JPISRecoverVolBlock;

import Jdts.Client.JtsConnection;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;

/**
 * Has only static methods and a private constructor, so callers use the methods directly and no
 * instance is made.
 */
public class CPISRecoveryTxn implements JPISErrors, JPISConstants
{
	/**
	 * Private so the class is reached only through its static methods.
	 */
	private CPISRecoveryTxn()
	{   }
	
	/**
	 * Checks the arguments and the shared connection, then lets ISRecoverSite fill a
	 * JPISRecoverSite from siteNo, siteAddress and portNo. The site id, trimmed address, port id
	 * and trimmed name it returns go to NGOISRecoverSite. siteName is an output holder written
	 * only after the server reports success, so on any exception it keeps its old value.
	 */
	protected static void RecoverSite(String cabinetName,short siteNo,String siteAddress,short portNo,JPDBString siteName) throws JPISException
	{
		if(cabinetName==null)
		{
			// Each argument check logs code -6001 under the method name and throws the shared
			// exception; the first failing check wins.
			CPISGeneral.ErrorLog(3,-6001,"RecoverSite","Invalid cabinetName specified");
			throw CImageServer.oExcep;
		}
		if(siteNo<=0)
		{
			CPISGeneral.ErrorLog(3,-6001,"RecoverSite","Invalid SiteId specified");
			throw CImageServer.oExcep;
		}
		// The address may be at most 49 chars: 49 passes and 50 is rejected. An empty string
		// passes this check.
		if(siteAddress==null||siteAddress.length()>49)
		{
			CPISGeneral.ErrorLog(3,-6001,"RecoverSite","Invalid SiteAddress specified");
			throw CImageServer.oExcep;
		}
		if(portNo<0||portNo>65535)
		{
			CPISGeneral.ErrorLog(3,-6001,"RecoverSite","Invalid PortId specified");
			throw CImageServer.oExcep;
		}
		if(siteName==null)
		{
			CPISGeneral.ErrorLog(3,-6001,"RecoverSite","Invalid Output Parameter For SiteName:NULL specified");
			throw CImageServer.oExcep;
		}
		// Tested after the argument checks, so a bad argument is reported as -6001 even when the
		// server is not connected.
		if(CImageServer.JtsIsrvr.getConnectionStatus()==false)
		{
			CPISGeneral.ErrorLog(3,-6003,"RecoverSite","No connection with Transaction Server");
			throw CImageServer.oExcep;
		}
		JPISRecoverSite oRecoverSite =new JPISRecoverSite();
		try
		{
			// Reads the site's recovery record into oRecoverSite; a JPISException from it is
			// rethrown unchanged, with no extra log call here.
			CPISIOInterface.ISRecoverSite(siteNo,siteAddress,portNo,oRecoverSite);
		}catch(JPISException e)
		{
			throw e;
		}
		// Out holder for the server call: the code treats value 0 as success and logs any other
		// value together with errorMsg.
		JPDBInteger result = new JPDBInteger();
		//call NGO
		try
			{
				CImageServer.JtsIsrvr.NGOISRecoverSite( cabinetName,
														oRecoverSite.m_sSiteId,
														(oRecoverSite.m_strSiteAddress.trim()),
														oRecoverSite.m_sPortId,
														(oRecoverSite.m_strSiteName.trim()),
														result);
				if(result.value!=0)
				   {
						CPISGeneral.ErrorLog(2,result.value,"RecoverSite",result.errorMsg);
					    throw CImageServer.oExcep;
				   }
			}catch(JtsException e)
				{	
					// A JtsException is logged with its own code and message and then replaced by
					// the shared exception, so callers get oExcep in both failure cases.
					CPISGeneral.ErrorLog (5,e.getErrorCode(),"RecoverSite",e.getMessage());
					throw CImageServer.oExcep;
				}
		
		// Copies the untrimmed name from the record, while the server was given the trimmed one;
		// "A   " is sent as "A" but returned as "A   ".
		siteName.value = new String(oRecoverSite.m_strSiteName);	
		return;
	}//RecoverSite

	/**
	 * Reads the volume and block data for the document at docPath and fetches the block's document
	 * string. It registers the volume block with NGOISRecoverVolBlock and, when moreDoc is set,
	 * sends the string in chunks through NGOISRecoverDoc. Registration comes before any chunk and
	 * carries m_nNextDocStart from the string just read.
	 */
	protected static void RecoverVolBlock(String cabinetname,String docPath) throws JPISException
	{
		if(cabinetname==null)
		{
			CPISGeneral.ErrorLog(3,-6001,"RecoverVolBlock","Invalid cabinetName specified");
			throw CImageServer.oExcep;
		}
		// docPath must be longer than 4 chars and start with "SMS:" in any case, so "sms:a"
		// passes. "SMS:" alone fails the length test first, which also keeps substring(0,4) in
		// range.
		if(docPath==null||docPath.length()<=4||!(docPath.substring(0,4).equalsIgnoreCase("SMS:")))
		{
			CPISGeneral.ErrorLog(3,-6001,"RecoverVolBlock","Invalid FileName specified");
			throw CImageServer.oExcep;
		}
		if(CImageServer.JtsIsrvr.getConnectionStatus()==false)
		{
			CPISGeneral.ErrorLog(3,-6003,"RecoverVolBlock","No connection with Transaction Server");
			throw CImageServer.oExcep;
		}
		// ValidateSMS must return true before any I/O; on false the shared exception is thrown
		// with no log call here.
		if (!CPISGeneral.ValidateSMS())
			throw CImageServer.oExcep;

		JPISRecoverVolBlock oRecoverVolBlock = new JPISRecoverVolBlock();
		JPISFileParams oFileParams = new JPISFileParams();
		JPDBString volPath = new JPDBString();//this may be returned by the function
		JPDBString DocKey = new JPDBString();

		// The volume id, site id, block id, document start and file size later read from
		// oFileParams come from this call, along with the document key and volume path. It is not
		// wrapped, so its JPISException propagates unchanged.
		CPISIOInterface.ISRecoverVolBlock(docPath,oRecoverVolBlock,oFileParams,DocKey,volPath);
		
		JPISGetDocString oDocStr = new JPISGetDocString();
		JPDBShort moreDoc = new JPDBShort();
		// Reads the document string for DocKey in volPath, starting at m_nDocStart for
		// m_nFileSize; a nonzero moreDoc is what later triggers chunked sending.
		try
		{	CPISIOInterface.ISGetDocString(DocKey.value,volPath.value,oFileParams.m_nDocStart,oFileParams.m_nFileSize,oDocStr,moreDoc);
		}catch(JPISException e)
		{
			throw e;
		}
		JPDBInteger result = new JPDBInteger();
		//call NGO

		try
		{
			// Registers the volume block with the trimmed names and paths, home site, replicate
			// type, block size and ids, plus the next document start.
			CImageServer.JtsIsrvr.NGOISRecoverVolBlock( cabinetname,oFileParams.m_sVolumeId,
											(oRecoverVolBlock.m_strVolumeName.trim()),oRecoverVolBlock.m_sHomeSite,
											(oRecoverVolBlock.m_strDefVolumePath.trim()),oRecoverVolBlock.m_cReplicateType,
											oFileParams.m_sSiteId,oRecoverVolBlock.m_sVolBlockSize,
											(oRecoverVolBlock.m_strVolBlockPath.trim()),oFileParams.m_sVolBlockId,
											oDocStr.m_nNextDocStart, result);
			if(result.value!=0)
				{
					CPISGeneral.ErrorLog(2,result.value,"RecoverVolBlock",result.errorMsg);
					throw CImageServer.oExcep;
				}
				
		}catch(JtsException e)
				{
					CPISGeneral.ErrorLog (5,e.getErrorCode(),"RecoverVolBlock",e.getMessage());
					throw CImageServer.oExcep;
				}
		
			int nChunkIndex = 0;
			String[] DocChunkList;
						
			// With moreDoc zero nothing beyond the block registration is sent, even if the
			// document string is not empty.
			if(moreDoc.value!=0)
			{
				String strComma = new Character(',').toString();
				String strChunk = new String(); 
				int nStart = 0;
				int nEnd = 255;
				int nLen = oDocStr.m_strDocString.length();
				// nChunkIndex ends up as the count of comma-cut chunks. Any tail goes into that
				// same slot without a further increment. Example: a 600-char string cut after 250
				// and 240 chars leaves nChunkIndex 2, with the 110-char tail in slot 2. Cut chunks
				// can be shorter than 255 chars, so the slots are counted per two chars (one entry
				// and its comma at least), not per 255.
				DocChunkList = new String[nLen/2+1];
				// split the document string into chunks of at most 255 chars, each ending at a comma
				while(nLen>255)
				{
					// Takes a window from nStart; the loop runs only while more than 255 chars
					// remain, so the window is always a full 255 chars.
					DocChunkList[nChunkIndex]=oDocStr.m_strDocString.substring(nStart,nEnd);
					
					strChunk = DocChunkList[nChunkIndex];
					// nEnd becomes the window length up to and including its last comma, so the
					// chunk ends on a comma and the next window starts right after it. Example: a
					// window over 0..255 whose last comma is at 249 keeps 250 chars. nStart
					// becomes 250, nEnd becomes 505 and nLen drops by 250.
					nEnd = strChunk.lastIndexOf(strComma)+1;//index of comma +1
					DocChunkList[nChunkIndex] = DocChunkList[nChunkIndex].substring(0,nEnd);
					strChunk = DocChunkList[nChunkIndex];
					int nIndChange = strChunk.length();
					nStart +=nIndChange;
					nEnd = nStart+255;
					nLen -=nIndChange;
					++nChunkIndex;
				}//while

				if(nLen>0)
				{
					DocChunkList[nChunkIndex] = oDocStr.m_strDocString.substring(nStart,nStart+nLen);
				}					
				// i moves two slots per call while nChunkIndex counts down by two. With 2 cut
				// chunks and a tail, one call sends slots 0 and 1, nChunkIndex reaches 0, and the
				// call below sends slot 2 with an empty second part. With 1 cut chunk and a tail,
				// one call sends slots 0 and 1, nChunkIndex reaches -1, and the single-chunk call
				// is skipped.
				int i=0;
				// send the chunks two at a time
				while(nChunkIndex>0)
				{
					try{
							// Both slots of a pair go in one call, with the home site from the
							// volume-block record and the volume, site and block ids from the file
							// parameters.
							CImageServer.JtsIsrvr.NGOISRecoverDoc(cabinetname,oFileParams.m_sVolumeId,
							oRecoverVolBlock.m_sHomeSite,oFileParams.m_sSiteId,
							oFileParams.m_sVolBlockId,DocChunkList[i],DocChunkList[i+1], result);
							if(result.value!=0)
							{
								CPISGeneral.ErrorLog(2,result.value,"RecoverVolBlock",result.errorMsg);
								throw CImageServer.oExcep;
							}
					}catch(JtsException e)
							{
								CPISGeneral.ErrorLog (5,e.getErrorCode(),"RecoverVolBlock",e.getMessage());
								throw CImageServer.oExcep;
							}
					i+=2;
					nChunkIndex -=2;
				}
				// Reached with nChunkIndex 0 when the cut count was even. That includes 0 for a
				// string of 1 to 255 chars, where slot 0 holds the whole string.
				if(nChunkIndex>=0)
				{//send last chunk
					try
						{
							CImageServer.JtsIsrvr.NGOISRecoverDoc(cabinetname,oFileParams.m_sVolumeId,
							oRecoverVolBlock.m_sHomeSite,oFileParams.m_sSiteId,
							oFileParams.m_sVolBlockId,DocChunkList[i],"", result);
							if(result.value!=0)
							{
								CPISGeneral.ErrorLog(2,result.value,"RecoverVolBlock",result.errorMsg);
								throw CImageServer.oExcep;
							}
					}catch(JtsException e)
							{
								CPISGeneral.ErrorLog (5,e.getErrorCode(),"RecoverVolBlock",e.getMessage());
								throw CImageServer.oExcep;
							}
				}
			}//if more doc
		return;
	}//RecoverVol Block
	/**
	 * Does the same site recovery as RecoverSite, but on a connection chosen per call. With
	 * CImageServer.IsJNDI set it uses a JNDI lookup; otherwise it opens a socket to hostName and
	 * portNo when no managed connection is given, or wraps the caller's JtsManagedConn. Failures
	 * are logged with ErrorLog_MT and thrown as new JPISException objects with the code and
	 * message.
	 */
	public static void RecoverSite_MT(JtsConnection JtsManagedConn,String hostName, short portNo,String cabinetName, short siteNo,String siteAddress,JPDBString siteName) throws JPISException
	{
		JtsImgSrvr JtsIsrvr = null;
		boolean bCloseConnection=false;
		int ngoErrorCode;
		String strNGOErrMsg;

		// Every JtsImgSrvr built in this method takes its encoding from the shared
		// CImageServer.ISEncoding.
		String encodingName = CImageServer.ISEncoding;
		
		// Either a managed connection or a host name must be given; the check applies even when
		// the JNDI path will ignore both.
		if((JtsManagedConn==null)&&(hostName==null))
		{ 
			CPISGeneral.ErrorLog_MT (3, -6001,"RecoverSite_MT",
				"Invalid Socket Handle or Connection parameters to connect to Transaction Server.",false, null);
			throw new JPISException(-6001,
				"RecoverSite_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.");
		}
		if((portNo<0 || portNo >65535 ))
		{
			CPISGeneral.ErrorLog_MT (3, -6001,"RecoverSite_MT",
				"Invalid PortId specified for Transaction Server.",false, null);
			String errMsg = "RecoverSite_MT: Invalid Invalid PortId : " + portNo
				+" specified for Transaction Server.";
			throw new JPISException(-6001,errMsg);
		}
		if(cabinetName==null)
		{
			CPISGeneral.ErrorLog_MT (3, -6001,"RecoverSite_MT",
				"Invalid cabinet name specified.", false, null);
			// cabinetName is null here, so the message reads "Invalid Cabinet Name : null
			// specified".
			String errMsg = "RecoverSite_MT : Invalid Cabinet Name : "+cabinetName+" specified.";
			throw new JPISException(-6001,errMsg);
		}
		if(siteNo <= 0)
		{
			CPISGeneral.ErrorLog_MT (3, -6001,
				"RecoverSite_MT","Invalid SiteId specified.", false, null);
			String errMsg = "RecoverSite_MT : Invalid SiteId : " + siteNo +" specified.";
			throw new JPISException(-6001,errMsg);
		}
		if(siteAddress==null||siteAddress.length()>49)
		{
			CPISGeneral.ErrorLog_MT (3, -6001,
				"RecoverSite_MT","Invalid SiteAddress specified.", false, null);
			String errMsg = "RecoverSite_MT : Invalid SiteAddress : "+siteAddress+" specified.";
			throw new JPISException(-6001,errMsg);
		}

		if(portNo<0||portNo>65535)
		{
			CPISGeneral.ErrorLog_MT (3, -6001,
				"RecoverSite_MT","Invalid PortId specified.", false, null);
			String errMsg = "RecoverSite_MT : Invalid PortId : "+portNo+" specified.";
			throw new JPISException(-6001,errMsg);
		}

		if(siteName==null)
		{
			CPISGeneral.ErrorLog_MT (3, -6001,"RecoverSite",
				"Invalid Output Parameter For SiteName:NULL specified",false, null);
			throw new JPISException(-6001,
				"RecoverSite_MT : Invalid Output Parameter For SiteName:NULL specified");
		}
		
		// With IsJNDI set, a new connection is always opened through the lookup, even when
		// JtsManagedConn is given. bCloseConnection is true only when this method opened the connection
		// itself. A caller's managed connection leaves it false and is never closed here.
		if (CImageServer.IsJNDI)
		{
		   try
		   {
			  JtsIsrvr = new JtsImgSrvr(encodingName);
			  // The lookup uses the shared provider URL, context factory and bean name, not
			  // hostName or portNo.
			  JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,CImageServer.ISJndiContextFactory,CImageServer.ISLookupBean);
			  bCloseConnection = true;
			}
		   catch (JtsException jtse)
			{
			   ngoErrorCode = jtse.getErrorCode();
                           CPISGeneral.ErrorLog_MT
                                        (5, ngoErrorCode,
                                        "RecoverSite_MT/NGOConnectToServer",
                                         jtse.errorMsg, false, null);
                           String errMsg = "RecoverSite_MT/NGOConnectToServer : " + jtse.errorMsg;
                           throw new JPISException(ngoErrorCode, errMsg); 
			}
		     
			
		}
                else
		{
		 if(JtsManagedConn==null)
		  {
			try
                        {
                          JtsIsrvr = new JtsImgSrvr(encodingName);
                          JtsIsrvr.NGOConnectToServer(hostName,(int)portNo,0);
                          bCloseConnection=true;
                        }
                        catch (JtsException jtse)
                        {
                          ngoErrorCode = jtse.getErrorCode();
                          CPISGeneral.ErrorLog_MT
                                        (5, ngoErrorCode,
                                        "RecoverSite_MT/NGOConnectToServer",
                                         jtse.errorMsg, false, null);
                          String errMsg = "RecoverSite_MT/NGOConnectToServer : " + jtse.errorMsg;
                          throw new JPISException(ngoErrorCode, errMsg);
                        }
		  }
		  else
		  {
				JtsIsrvr = new JtsImgSrvr(JtsManagedConn,encodingName);
		  }
	}		  
		JPISRecoverSite oRecoverSite =new JPISRecoverSite();
		
		try
		{
			// portNo is passed here as the site's port; on the host path above the same value was
			// also the server port.
			CPISIOInterface.ISRecoverSite_MT(siteNo,siteAddress,portNo,oRecoverSite);
		}catch(JPISException e)
		{
			// Every exit after this point must close the connection when bCloseConnection is true, or a
			// connection opened here stays open.
			if(bCloseConnection==true)
			{
			  JtsIsrvr.NGOCloseConnection();
			}
			throw e;
		}
		
		JPDBInteger result = new JPDBInteger();
		//call NGO
		
		try
			{
				JtsIsrvr.NGOISRecoverSite(cabinetName,
							  oRecoverSite.m_sSiteId,
							  oRecoverSite.m_strSiteAddress.trim(),
							  oRecoverSite.m_sPortId,
							  oRecoverSite.m_strSiteName.trim(),
							  result);
			// A nonzero result closes an owned connection before the new exception is thrown with
			// the server's code and errorMsg.
			if(result.value!=0)
			{
				strNGOErrMsg = "RecoverSite_MT/NGOISRecoverSite : " + result.errorMsg;
				CPISGeneral.ErrorLog_MT(2,result.value,"RecoverSite_MT/NGOISRecoverSite",
							result.errorMsg,false,null);
				if(bCloseConnection==true)
				{
					JtsIsrvr.NGOCloseConnection();
				}

				throw new JPISException(result.value,result.errorMsg);
			}
			
			}catch(JtsException e)
			{
				ngoErrorCode = e.getErrorCode();
				CPISGeneral.ErrorLog_MT(5,ngoErrorCode,"RecoverSite_MT/NGOISRecoverSite",
											e.errorMsg,false,null);
				strNGOErrMsg = "RecoverSite_MT/NGOISRecoverSite : " + e.errorMsg;
				if(bCloseConnection==true)
				{
					JtsIsrvr.NGOCloseConnection();
				}

				throw new JPISException(ngoErrorCode,strNGOErrMsg);
			}
		
		// Set only on success and before the connection is closed.
		siteName.value = new String(oRecoverSite.m_strSiteName);	
		if(bCloseConnection==true)
		{
			JtsIsrvr.NGOCloseConnection();
		}
		return;
	}//RecoverSite	
	/**
	 * Runs volume-block recovery on a connection chosen per call, as in RecoverSite_MT. It first
	 * asks NGOISCheckSite for the host and port of siteNo, and both site reads go to that host and
	 * port. The rest follows RecoverVolBlock: register the block, then send the document string in
	 * comma-ended chunks when more documents follow. An owned connection is closed on each exit.
	 */
	public static void RecoverVolBlock_MT(JtsConnection JtsManagedConn,String hostName, short portNo,String cabinetName, String imagePath,short siteNo) throws JPISException
	{
		
        int ngoErrorCode;
		String strNGOErrMsg;	

		
       String encodingName = CImageServer.ISEncoding;
	JtsImgSrvr JtsIsrvr = null;
	boolean bCloseConnection=false;


		if((JtsManagedConn==null)&&(hostName==null))
		{ 
			CPISGeneral.ErrorLog_MT (3, -6001,"RecoverVolBlock_MT",
				"Invalid Socket Handle or Connection parameters to connect to Transaction Server.",false, null);
			throw new JPISException(-6001,
				"RecoverVolBlock_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.");
		}
		if((portNo<0 || portNo >65535 ))
		{
			CPISGeneral.ErrorLog_MT (3, -6001,"RecoverVolBlock_MT",
				"Invalid PortId specified for Transaction Server.",false, null);
			String errMsg = "RecoverVolBlock_MT: Invalid Invalid PortId : " + portNo
				+" specified for Transaction Server.";
			throw new JPISException(-6001,errMsg);
		}
		if(cabinetName==null)
		{
			CPISGeneral.ErrorLog_MT (3, -6001,"RecoverVolBlock_MT",
				"Invalid cabinet name specified.", false, null);
			String errMsg = "RecoverVolBlock_MT : Invalid Cabinet Name : "+cabinetName+" specified.";
			throw new JPISException(-6001,errMsg);
		}

		// Same "SMS:" prefix and length rule as RecoverVolBlock.
		if(imagePath==null||imagePath.length()<=4||!(imagePath.substring(0,4).equalsIgnoreCase("SMS:")))
		{
			CPISGeneral.ErrorLog_MT (3, -6001,"RecoverVolBlock_MT",
				"Invalid FileName specified.", false, null);
			String errMsg = "RecoverVolBlock_MT : Invalid FileName : "+imagePath+" specified.";
			throw new JPISException(-6001,errMsg);
		}
			if(siteNo<=0)
		{
			CPISGeneral.ErrorLog_MT (3, -6001,"RecoverVolBlock_MT",
				"Invalid SiteId specified.", false, null);

			String errMsg = "RecoverVolBlock_MT : Invalid SiteId : "+siteNo+" specified.";
			throw new JPISException(-6001,errMsg);
		}
		// Connection choice and ownership mirror RecoverSite_MT.
		if (CImageServer.IsJNDI)
		{
		 try
		  {
			
				JtsIsrvr = new JtsImgSrvr(encodingName);
				JtsIsrvr.NGOConnectToServer(CImageServer.ISProviderURL,CImageServer.ISJndiContextFactory,CImageServer.ISLookupBean);
				bCloseConnection = true;
		  }
		  catch (JtsException jtse)
		  {
				ngoErrorCode = jtse.getErrorCode();
				CPISGeneral.ErrorLog_MT
                                        (5, ngoErrorCode,
                                        "ChangeSiteProperty_MT/NGOConnectToServer",
                                         jtse.errorMsg, false, null);
				String errMsg = "ChangeSiteProperty_MT/NGOConnectToServer : " + jtse.errorMsg;
				throw new JPISException(ngoErrorCode, errMsg);
		  }
		}
                else
		{
		   if(JtsManagedConn==null)
		   {

			try
                        {
                                JtsIsrvr = new JtsImgSrvr(encodingName);
                                JtsIsrvr.NGOConnectToServer(hostName,(int)portNo,0);
                                bCloseConnection = true;
                        }
                       catch (JtsException jtse)
                        {
                                ngoErrorCode = jtse.getErrorCode();
                                CPISGeneral.ErrorLog_MT
                                        (5, ngoErrorCode,
                                        "ChangeSiteProperty_MT/NGOConnectToServer",
                                        jtse.errorMsg, false, null);
                                String errMsg = "ChangeSiteProperty_MT/NGOConnectToServer : " + jtse.errorMsg;
                                throw new JPISException(ngoErrorCode, errMsg);
                        }

	   }	
	   else
	   {
      
                JtsIsrvr = new JtsImgSrvr(JtsManagedConn,encodingName);
	   }

	}

		// Filled by NGOISCheckSite and used as the address for both site reads below.
		JPDBString siteHost = new JPDBString();
		JPDBShort sitePort = new JPDBShort();
		JPDBInteger result = new JPDBInteger();
		
		try
		{
			// Runs before any site I/O, so a nonzero result stops the method before anything is
			// read or registered.
			JtsIsrvr.NGOISCheckSite(cabinetName,siteNo,siteHost,sitePort,result);
			if(result.value!=0)
			{
				strNGOErrMsg = "RecoverVolBlock_MT/NGOISCheckSite : " + result.errorMsg;
				CPISGeneral.ErrorLog_MT(2,result.value,"RecoverVolBlock_MT/NGOISCheckSite",
							result.errorMsg,false,null);
				if(bCloseConnection == true)
			        {
                                   JtsIsrvr.NGOCloseConnection();
			        }

				throw new JPISException(result.value,result.errorMsg);
			}
			}catch(JtsException e)
			{
				ngoErrorCode = e.getErrorCode();
				CPISGeneral.ErrorLog_MT(5,ngoErrorCode,"RecoverVolBlock_MT/NGOISCheckSite",
											e.errorMsg,false,null);
			if(bCloseConnection == true)
			{
			   JtsIsrvr.NGOCloseConnection();
			}

				strNGOErrMsg = "RecoverVolBlock_MT/NGOISCheckSite : " + e.errorMsg;
				throw new JPISException(ngoErrorCode,strNGOErrMsg);
			}
		
		JPISRecoverVolBlock oRecoverVolBlock = new JPISRecoverVolBlock();
		JPISFileParams oFileParams = new JPISFileParams();
		JPDBString volPath = new JPDBString();//this may be returned by the function
		JPDBString docKey = new JPDBString();
		
		try
		{
			// This variant makes no ValidateSMS call; the site address comes from the check above,
			// and failures close an owned connection before rethrowing.
			CPISIOInterface.ISRecoverVolBlock_MT(imagePath,siteHost.value,sitePort.value,
							     oRecoverVolBlock,oFileParams,docKey,volPath);

		}catch(JPISException e)
		{
			if(bCloseConnection==true)
			{
			JtsIsrvr.NGOCloseConnection();
			}

			throw e;
		}
		
		JPISGetDocString oDocStr = new JPISGetDocString();
		JPDBShort moreDoc = new JPDBShort();
		try
		{
			// Reads the document string from the site's host and port, starting at m_nDocStart for
			// m_nFileSize.
			CPISIOInterface.ISGetDocString_MT(siteHost.value,sitePort.value,docKey.value,volPath.value,oFileParams.m_nDocStart,oFileParams.m_nFileSize,oDocStr,moreDoc);
		}catch(JPISException e)
		{	
			if(bCloseConnection==true)
			{
			JtsIsrvr.NGOCloseConnection();
			}
			
			throw e;
		}
		
		//call NGO
		
		try
		{

		// Registers the block on the selected connection with the same fields as RecoverVolBlock.
		JtsIsrvr.NGOISRecoverVolBlock(cabinetName,oFileParams.m_sVolumeId,(oRecoverVolBlock.m_strVolumeName.trim()),
						oRecoverVolBlock.m_sHomeSite,
						oRecoverVolBlock.m_strDefVolumePath.trim(),oRecoverVolBlock.m_cReplicateType,
						oFileParams.m_sSiteId,oRecoverVolBlock.m_sVolBlockSize,
						oRecoverVolBlock.m_strVolBlockPath.trim(),oFileParams.m_sVolBlockId,
						oDocStr.m_nNextDocStart,result);

		if(result.value!=0)
		{
			CPISGeneral.ErrorLog_MT(2,result.value,
				"RecoverVolBlock_MT /NGOISRecoverVolBlock",
				result.errorMsg,false,null);
			strNGOErrMsg = "RecoverVolBlock_MT /NGOISRecoverVolBlock : " + result.errorMsg;
			if(bCloseConnection==true)
			{
				JtsIsrvr.NGOCloseConnection();
			}

			throw new JPISException(result.value,result.errorMsg);
		}
		
		}catch (JtsException e)
                {
		   if(bCloseConnection == true)
                   {
                    	 JtsIsrvr.NGOCloseConnection();
                    }
                   ngoErrorCode = e.getErrorCode();
                   CPISGeneral.ErrorLog_MT(5,ngoErrorCode,
			"RecoverVolBlock_MT/NGOISRecoverVolBlock",
				      e.errorMsg,false,null);
                   strNGOErrMsg = "RecoverVolBlock_MT/NGOISRecoverVolBlock : " + e.errorMsg;

		
		   throw new JPISException(ngoErrorCode,strNGOErrMsg);
                }

			// Chunking and pairing below work as in RecoverVolBlock; the trace there applies
			// unchanged.
			int nChunkIndex = 0;
			String[] DocChunkList;
			
			if(moreDoc.value!=0)
			{	
				String strComma = new Character(',').toString();
				String strChunk = new String(); 
				int nStart = 0;
				int nEnd = 255;
				int nLen = oDocStr.m_strDocString.length();
				DocChunkList = new String[nLen/2+1];
				// split the document string into chunks of at most 255 chars, each ending at a comma
				while(nLen>255)
				{
					DocChunkList[nChunkIndex]=oDocStr.m_strDocString.substring(nStart,nEnd);
					
					strChunk = DocChunkList[nChunkIndex];
					nEnd = strChunk.lastIndexOf(strComma)+1;//index of comma +1
					DocChunkList[nChunkIndex] = DocChunkList[nChunkIndex].substring(0,nEnd);
					strChunk = DocChunkList[nChunkIndex];
					int nIndChange = strChunk.length();
					nStart +=nIndChange;
					nEnd = nStart+255;
					nLen -=nIndChange;
					++nChunkIndex;
				}
				if(nLen>0)
				{
					DocChunkList[nChunkIndex] = oDocStr.m_strDocString.substring(nStart,nStart+nLen);
				}					
				int i=0;
				// send the chunks two at a time
				while(nChunkIndex>0)
				{
					try{

						JtsIsrvr.NGOISRecoverDoc(cabinetName,
							oFileParams.m_sVolumeId,
							oRecoverVolBlock.m_sHomeSite,
							oFileParams.m_sSiteId,
							oFileParams.m_sVolBlockId,
							DocChunkList[i],
							DocChunkList[i+1],
							result);

						if(result.value!=0)
		 				{
							// Both failure paths of a chunk call close an owned connection before
							// throwing.
							if(bCloseConnection == true)
		  					{
		    						JtsIsrvr.NGOCloseConnection();
		  					}

					CPISGeneral.ErrorLog_MT(2,result.value,
						"RecoverVolBlock_MT /NGOISRecoverDoc",
						result.errorMsg,false,null);
					strNGOErrMsg = "RecoverVolBlock_MT /NGOISRecoverDoc : " + result.errorMsg;
					throw new JPISException(result.value,result.errorMsg);

						}


					}catch (JtsException e)
    					{
       					if(bCloseConnection == true)
					{
                 			JtsIsrvr.NGOCloseConnection();
    					}
    					ngoErrorCode = e.getErrorCode();
    					CPISGeneral.ErrorLog_MT(5,ngoErrorCode,
							"RecoverVolBlock_MT/NGOISRecoverDoc",
							e.errorMsg,false,null);
    					strNGOErrMsg = "RecoverVolBlock_MT/NGOISRecoverDoc : " + e.errorMsg;
    					throw new JPISException(ngoErrorCode,strNGOErrMsg);
    		

					}
	
					i+=2;
					nChunkIndex -=2;
				}
				// Sends slot i alone with an empty second part when the cut count was even.
				if(nChunkIndex>=0)
				{
					//send last chunk
					try
					{
						JtsIsrvr.NGOISRecoverDoc(cabinetName,
									 oFileParams.m_sVolumeId,
									 oRecoverVolBlock.m_sHomeSite,
									 oFileParams.m_sSiteId,
									 oFileParams.m_sVolBlockId,
									 DocChunkList[i],
									 "",
									 result);
						if(result.value!=0)
		 				{
							if(bCloseConnection == true)
		  					{
		    						JtsIsrvr.NGOCloseConnection();
		  					}

						CPISGeneral.ErrorLog_MT(2,result.value,
							"RecoverVolBlock_MT /NGOISRecoverDoc",result.errorMsg,false,null);
							strNGOErrMsg = "RecoverVolBlock_MT /NGOISRecoverDoc: " + result.errorMsg;
						 throw new JPISException(result.value,result.errorMsg);

						}

     					}catch (JtsException e)
    					{
       					if(bCloseConnection == true)
					{
                 			JtsIsrvr.NGOCloseConnection();
    					}
    					ngoErrorCode = e.getErrorCode();
    					CPISGeneral.ErrorLog_MT(5,ngoErrorCode,
							"RecoverVolBlock_MT/NGOISRecoverDoc",e.errorMsg,false,null);
    					strNGOErrMsg = "RecoverVolBlock_MT/NGOISRecoverDoc : " + e.errorMsg;
    					throw new JPISException(ngoErrorCode,strNGOErrMsg);
    		

    					}

				}
					
			}//if more doc
			// Reached only on success; an owned connection is closed here and a managed one is
			// left open.
			if(bCloseConnection==true)
			{
		    		JtsIsrvr.NGOCloseConnection();
			}

		return;
	}
	
}
