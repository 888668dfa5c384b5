package ISPack;

import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;

import Jdts.Client.JtsConnection;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.excp.JtsException;

/**
 * The <code>CPISReportTxn</code> Class has the API's to do an Image Transaction.   
 *  Transaction Occurs on an isIndex.An isIndex is a combination of the DocIndex and the VolumeId.
 *  
 */

public class CPISReportTxn implements JPISErrors, JPISConstants {


  /**
   * The <code>GetVolumeIdFromName_MT</code> method gets the VolumeId of the specified
   * Volume Name if it exists in the Specified Cabinet.
   * @param  JtsConnection tConn Open Connection to Transaction server.
   * @param  String host   Host Name of Transaction server.
   * @param  short port    Port Number of Transaction server.
   * @param  String CabinetName Cabinet Name in which specified volume exists.
   * @param  String VolumeName VolumeName in which specified DocIndex exists.
   * @param  JPDBShort VolumeIdOut The Volume Id of the specified VolumeName.
   * @exception  JPISException
   */
  public static void GetVolumeIdFromName_MT(JtsConnection tConn,
                                            String host,
                                            short port,
                                            String CabinetName,
                                            String VolumeName,
                                            JPDBShort VolumeIdOut) throws JPISException {
    // Validation failures are logged and thrown with code -6001 before any connection is made. A
    // nonzero tnRetVal.value, or the code of a JtsException from the server, is passed on
    // unchanged as the JPISException code. VolumeIdOut holds a usable result only when the method
    // returns normally.
    JPDBInteger tnRetVal=new JPDBInteger();
    JtsImgSrvr tSrvr=null;
    boolean blnTcpConnectionOpened=false;
    String ErrorMsg=null;
    int nErrCode;
    String encoding=CImageServer.ISEncoding;

    // Either an open connection or a host is required; a host alone is enough because a new
    // connection is then opened from host and port. The check also runs in JNDI mode, where
    // neither value is used.
    if((tConn==null) && (host==null)) {
      ErrorMsg="Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
      CPISGeneral.ErrorLog_MT(3,
                              -6001,
                              "GetVolumeIdFromName_MT",
                              ErrorMsg,
                              false,
                              null);

      throw new JPISException(-6001,
                              "GetVolumeIdFromName_MT : "+ErrorMsg);
    }

    // port is a short, so it can only range from -32768 to 32767 and the test against 65535 can
    // never hold. In effect only negative values such as -1 are rejected. This check runs even in
    // JNDI mode, where port is not used.
    if(((int)port <0) ||
       ((int)port >65535)) {
      // Invalid Port Id to connect to the Socket
      ErrorMsg="Invalid PortId specified for Transaction Server.";
      CPISGeneral.ErrorLog_MT(3,
                              -6001,
                              "GetVolumeIdFromName_MT",
                              ErrorMsg,
                              false,
                              null);
      throw new JPISException(-6001,
                              "GetVolumeIdFromName_MT : Invalid PortId : "+(int)port+
                              " specified for Transaction Server.");
    }

    // If CabinetName is (null) throw an Exception.
    if(CabinetName==null) {
      ErrorMsg="Invalid cabinetName specified";

      CPISGeneral.ErrorLog_MT(3,
                              -6001,
                              "GetVolumeIdFromName_MT",
                              ErrorMsg,
                              false,
                              null);

      throw new JPISException(-6001,
                              "GetVolumeIdFromName_MT : Invalid cabinetName (null) specified.");
    }

    // If VolumeName is (null) or too long throw an Exception.
    if((VolumeName==null) || (VolumeName.length()>35)) {
      // Names of 36 or more characters are rejected. An empty name is not rejected here.
      ErrorMsg="Invalid VolumeName specified";

      CPISGeneral.ErrorLog_MT(3,
                              -6001,
                              "GetVolumeIdFromName_MT",
                              ErrorMsg,
                              false,
                              null);

      throw new JPISException(-6001,
                              "GetVolumeIdFromName_MT : Invalid VolumeName :"+VolumeName+ " specified.");
    }

    // If VolumeIdOut is (null) throw an Exception.
    if(VolumeIdOut==null) {

      ErrorMsg="Invalid Output Parameter For VolumeId";
      ErrorMsg+=":NULL specified.";
      CPISGeneral.ErrorLog_MT(3,
                              -6001,
                              "GetVolumeIdFromName_MT",
                              ErrorMsg,
                              false,
                              null);

      // VolumeIdOut is null at this point, so string concatenation puts the text "null" into the
      // message.
      throw new JPISException(-6001,
                              "GetVolumeIdFromName_MT: Invalid VolumeId"+
                              " : "+VolumeIdOut+
                              " specified.");
    }


    // In JNDI mode tConn, host and port are all ignored. A fresh connection is always opened from
    // the CImageServer settings, so a caller's open connection is never reused on this path.
    if(CImageServer.IsJNDI==true) {
      try{
          tSrvr=new JtsImgSrvr(encoding);
          tSrvr.NGOConnectToServer(CImageServer.ISProviderURL,
                                   CImageServer.ISJndiContextFactory,
                                   CImageServer.ISLookupBean);
          // Marks the connection as owned by this method. Only owned connections are closed below;
          // a caller-supplied tConn is left open for the caller to manage.
          blnTcpConnectionOpened=true;
      } catch(JtsException je){
        // tSrvr is dropped and no close is attempted, because blnTcpConnectionOpened was never set
        // for this failed connection.
        tSrvr=null;
        nErrCode=je.getErrorCode();
        CPISGeneral.ErrorLog_MT(5,
                            nErrCode,
                            "GetVolumeIdFromName_MT/NGOConnectToServer",
                            je.errorMsg,
                            false,
                            null);

        ErrorMsg="GetVolumeIdFromName_MT/NGOConnectToServer : "+je.errorMsg;
        throw new JPISException(nErrCode,ErrorMsg);
      }
    }else{
          if(tConn==null) {
            try {
                tSrvr=new JtsImgSrvr(encoding);
                tSrvr.NGOConnectToServer(host, port,0);
                blnTcpConnectionOpened=true;
            } catch(JtsException je ) {
              tSrvr=null;
              nErrCode=je.getErrorCode();
              CPISGeneral.ErrorLog_MT(5,
                                  nErrCode,
                                  "GetVolumeIdFromName_MT/NGOConnectToServer",
                                  je.errorMsg,
                                  false,
                                  null);

              ErrorMsg="GetVolumeIdFromName_MT/NGOConnectToServer : "+je.errorMsg;
              throw new JPISException(nErrCode,ErrorMsg);
            }
          } else {
            // Wraps the caller's connection without setting blnTcpConnectionOpened, so none of the
            // close calls below ever touch it.
            tSrvr = new JtsImgSrvr(tConn,encoding);
          }
    }

    try {
      tSrvr.NGOISGetVolumeId(CabinetName, VolumeName,VolumeIdOut,tnRetVal);

      // The server reports failure through tnRetVal rather than by exception. Its nonzero value
      // becomes the error code of the thrown JPISException, and its errorMsg is carried into the
      // message.
      if (tnRetVal.value != 0) {
        nErrCode=tnRetVal.value;
        CPISGeneral.ErrorLog_MT(2,
                            nErrCode,
                            "GetVolumeIdFromName_MT",
                            tnRetVal.errorMsg,
                            false,
                            null);

        ErrorMsg="GetVolumeIdFromName_MT/NGOISGetVolumeId : "+tnRetVal.errorMsg;
        // Close before throwing, because once the exception leaves this method nothing else holds
        // the owned connection and it would stay open.
        if(blnTcpConnectionOpened==true) {
          tSrvr.NGOCloseConnection();
        }
        throw new JPISException(nErrCode,ErrorMsg);
      }
    } catch(JtsException e){
        // A JtsException from the server call keeps its own error code. The owned connection is
        // closed first, as on the nonzero-return path.
        nErrCode=e.getErrorCode();

        CPISGeneral.ErrorLog_MT(5,
                            nErrCode,
                            "GetVolumeIdFromName_MT",
                            e.errorMsg,
                            false,
                            null);

        ErrorMsg="GetVolumeIdFromName_MT/NGOISGetVolumeId : "+e.errorMsg;
        if(blnTcpConnectionOpened==true) {
          tSrvr.NGOCloseConnection();
        }
        throw new JPISException(nErrCode,ErrorMsg);
    }
    // Reached only when the server returned 0. The connection is closed here only if this method
    // opened it.
    if(blnTcpConnectionOpened==true) {
      tSrvr.NGOCloseConnection();
    }
  }

  /**
   * The <code>GetDataReport_MT</code> method gets the Data Report of the specified
   * VolumeId in the Specified Cabinet.It stores the Data Report in the given JPDBInteger.
   * @param  JtsConnection tConn Open Connection to Transaction server.
   * @param  String host   Host Name of Transaction server.
   * @param  short port    Port Number of Transaction server.
   * @param  String CabinetName Cabinet Name in which specified volume exists.
   * @param  short VolumeId The Volume Id of the specified VolumeName.
   * @param  short ReportType Type of the report.
   * @param  JPDBInteger DocSum The data report of the specified Volume.
   * @exception  JPISException
   */
  public static void GetDataReport_MT( JtsConnection tConn,
                                        String host,
                                        short port,
                                        String CabinetName,
                                        short VolumeId,
                                        short ReportType,
                                        JPDBInteger DocSum
                                        ) throws JPISException {
    // Follows the same validation, connection and close rules as GetVolumeIdFromName_MT.
    // ReportType is passed to the server without any check. DocSum holds the report value only
    // when the method returns normally.
    JPDBInteger tnRetVal=new JPDBInteger();
    JtsImgSrvr tSrvr=null;
    boolean blnTcpConnectionOpened=false;
    String ErrorMsg=null;
    int nErrCode;
    String encoding=CImageServer.ISEncoding;

    if((tConn==null) && (host==null)) {
      ErrorMsg="Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
      CPISGeneral.ErrorLog_MT(3,
                              -6001,
                              "GetDataReport_MT",
                              ErrorMsg,
                              false,
                              null);

      throw new JPISException(-6001,
                              "GetDataReport_MT : "+ErrorMsg);
    }

    if(((int)port <0) ||
       ((int)port >65535)) {
      // Invalid Port Id to connect to the Socket
      ErrorMsg="Invalid PortId specified for Transaction Server.";
      CPISGeneral.ErrorLog_MT(3,
                              -6001,
                              "GetDataReport_MT",
                              ErrorMsg,
                              false,
                              null);
      throw new JPISException(-6001,
                              "GetDataReport_MT : Invalid PortId : "+(int)port+
                              " specified for Transaction Server.");
    }

    // If CabinetName is (null) throw an Exception.
    if(CabinetName==null) {
      ErrorMsg="Invalid cabinetName specified";

      CPISGeneral.ErrorLog_MT(3,
                              -6001,
                              "GetDataReport_MT",
                              ErrorMsg,
                              false,
                              null);

      throw new JPISException(-6001,
                              "GetDataReport_MT : Invalid Cabinet Name (null) Specified.");
    }
    // Volume ids must be positive, so 0 and negative values such as -1 are rejected before any
    // connection is opened.
    if(VolumeId<=0) {
      ErrorMsg="Invalid VolumeId specified";

      CPISGeneral.ErrorLog_MT(3,
                              -6001,
                              "GetDataReport_MT",
                              ErrorMsg,
                              false,
                              null);

      throw new JPISException(-6001,
                              "GetDataReport_MT : Invalid VolumeId :"+VolumeId+ "specified Specified.");
    }

    // If DocSum is (null) throw an Exception.
    if(DocSum==null) {

      ErrorMsg="Invalid Output Parameter For DocSum";
      ErrorMsg+=":NULL specified.";
      CPISGeneral.ErrorLog_MT(3,
                              -6001,
                              "GetDataReport_MT",
                              ErrorMsg,
                              false,
                              null);

      throw new JPISException(-6001,
                              "GetDataReport_MT: Invalid DocSum"+
                              " : "+DocSum+
                              " specified.");
    }

    // The connection choice matches GetVolumeIdFromName_MT: JNDI settings first, then a new socket
    // from host and port, then the caller's tConn.
    if(CImageServer.IsJNDI==true) {
          try{
              tSrvr=new JtsImgSrvr(encoding);
              tSrvr.NGOConnectToServer(CImageServer.ISProviderURL,
                                       CImageServer.ISJndiContextFactory,
                                       CImageServer.ISLookupBean);
              blnTcpConnectionOpened=true;
          } catch(JtsException je){
            tSrvr=null;
            nErrCode=je.getErrorCode();
            CPISGeneral.ErrorLog_MT(5,
                                nErrCode,
                                "GetDataReport_MT/NGOConnectToServer",
                                je.errorMsg,
                                false,
                                null);

            ErrorMsg="GetDataReport_MT/NGOConnectToServer : "+je.errorMsg;
            throw new JPISException(nErrCode,ErrorMsg);
          }
    }else {
          if(tConn==null) {
            try {
                tSrvr=new JtsImgSrvr(encoding);
                tSrvr.NGOConnectToServer(host, port,0);
                blnTcpConnectionOpened=true;
            } catch(JtsException je ) {
              tSrvr=null;
              nErrCode=je.getErrorCode();
              CPISGeneral.ErrorLog_MT(5,
                                  nErrCode,
                                  "GetDataReport_MT/NGOConnectToServer",
                                  je.errorMsg,
                                  false,
                                  null);

              ErrorMsg="GetDataReport_MT/NGOConnectToServer : "+je.errorMsg;
              throw new JPISException(nErrCode,ErrorMsg);
            }
          } else {
            tSrvr = new JtsImgSrvr(tConn,encoding);
          }
    }

    try {
      // The server's failure code and message are propagated below exactly as in
      // GetVolumeIdFromName_MT.
      tSrvr.NGOISGetDataReport(CabinetName,VolumeId,ReportType, DocSum,tnRetVal);
      if (tnRetVal.value != 0) {
        nErrCode=tnRetVal.value;
        CPISGeneral.ErrorLog_MT(2,
                            nErrCode,
                            "GetDataReport_MT/NGOISGetDataReport",
                            tnRetVal.errorMsg,
                            false,
                            null);
        ErrorMsg="GetDataReport_MT/NGOISGetDataReport : "+tnRetVal.errorMsg;
        if(blnTcpConnectionOpened==true) {
          tSrvr.NGOCloseConnection();
        }
        throw new JPISException(nErrCode,ErrorMsg);
      }
    } catch(JtsException e){
        nErrCode=e.getErrorCode();

        CPISGeneral.ErrorLog_MT(5,
                            nErrCode,
                            "GetDataReport_MT",
                            e.errorMsg,
                            false,
                            null);

        ErrorMsg="GetDataReport_MT/NGOISGetDataReport : "+e.errorMsg;
        if(blnTcpConnectionOpened==true) {
          tSrvr.NGOCloseConnection();
        }
        throw new JPISException(nErrCode,ErrorMsg);
    }
   // Success path. Only a connection opened by this method is closed; a caller's tConn stays open.
   if(blnTcpConnectionOpened==true) {
      tSrvr.NGOCloseConnection();
    }
  }

  /**
   * The <code>GetPeriodicDataReport_MT</code> method gets the Data Report of the specified
   * VolumeId in the Specified Cabinet.It stores the Data Report in the given JPDBInteger.
   * @param  JtsConnection tConn Open Connection to Transaction server.
   * @param  String host   Host Name of Transaction server.
   * @param  short port    Port Number of Transaction server.
   * @param  String CabinetName Cabinet Name in which specified volume exists.
   * @param  short VolumeId The Volume Id of the specified VolumeName.
   * @param  short ReportType Type of the report.
   * @param  String StartDate The specified start Date.
   * @param  String EndDate The specified end Date.
   * @param  JPDBInteger DocSum The data report of the specified Volume.
   * @exception  JPISException
   */
  public static void GetPeriodicDataReport_MT( JtsConnection tConn,
                                        String host,
                                        short port,
                                        String CabinetName,
                                        short VolumeId,
                                        short ReportType,
                                        String StartDate,
                                        String EndDate,
                                        JPDBInteger DocSum
                                        ) throws JPISException {
    // Follows the same rules as GetDataReport_MT, with StartDate and EndDate added. Neither date
    // is checked here, so null or any text is passed through as given.
    JPDBInteger tnRetVal=new JPDBInteger();
    JtsImgSrvr tSrvr=null;
    boolean blnTcpConnectionOpened=false;
    String ErrorMsg=null;
    int nErrCode;
    String encoding=CImageServer.ISEncoding;

    if((tConn==null) && (host==null)) {
      ErrorMsg="Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
      CPISGeneral.ErrorLog_MT(3,
                              -6001,
                              "GetPeriodicDataReport_MT",
                              ErrorMsg,
                              false,
                              null);

      throw new JPISException(-6001,
                              "GetPeriodicDataReport_MT : "+ErrorMsg);
    }

    if(((int)port <0) ||
       ((int)port >65535)) {
      // Invalid Port Id to connect to the Socket
      ErrorMsg="Invalid PortId specified for Transaction Server.";
      CPISGeneral.ErrorLog_MT(3,
                              -6001,
                              "GetPeriodicDataReport_MT",
                              ErrorMsg,
                              false,
                              null);
      throw new JPISException(-6001,
                              "GetPeriodicDataReport_MT : Invalid PortId : "+(int)port+
                              " specified for Transaction Server.");
    }

    // If CabinetName is (null) throw an Exception.
    if(CabinetName==null) {
      ErrorMsg="Invalid cabinetName specified";

      CPISGeneral.ErrorLog_MT(3,
                              -6001,
                              "GetPeriodicDataReport_MT",
                              ErrorMsg,
                              false,
                              null);

      throw new JPISException(-6001,
                              "GetPeriodicDataReport_MT : Invalid cabinetName (null) specified.");
    }

    // Check for the Volume Id.
    if(VolumeId<=0) {
      ErrorMsg="Invalid VolumeId specified";

      CPISGeneral.ErrorLog_MT(3,
                              -6001,
                              "GetPeriodicDataReport_MT",
                              ErrorMsg,
                              false,
                              null);

      throw new JPISException(-6001,
                              "GetPeriodicDataReport_MT : Invalid VolumeId :"+VolumeId+ " specified.");
    }

    // If DocSum is (null) throw an Exception.
    if(DocSum==null) {

      ErrorMsg="Invalid Output Parameter For DocSum";
      ErrorMsg+=":NULL specified.";
      CPISGeneral.ErrorLog_MT(3,
                              -6001,
                              "GetPeriodicDataReport_MT",
                              ErrorMsg,
                              false,
                              null);

      throw new JPISException(-6001,
                              "GetPeriodicDataReport_MT: Invalid DocSum"+
                              " : "+DocSum+
                              " specified.");
    }

    // In JNDI mode the caller's tConn and host are not used, and a new connection is opened and
    // later closed by this method.
    if(CImageServer.IsJNDI==true) {
        try{
            tSrvr=new JtsImgSrvr(encoding);
            tSrvr.NGOConnectToServer(CImageServer.ISProviderURL,
                                     CImageServer.ISJndiContextFactory,
                                     CImageServer.ISLookupBean);
            blnTcpConnectionOpened=true;
        } catch(JtsException je){
          tSrvr=null;
          nErrCode=je.getErrorCode();
          CPISGeneral.ErrorLog_MT(5,
                              nErrCode,
                              "GetPeriodicDataReport_MT/NGOConnectToServer",
                              je.errorMsg,
                              false,
                              null);
          ErrorMsg="GetPeriodicDataReport_MT/NGOConnectToServer : "+je.errorMsg;
          throw new JPISException(nErrCode,ErrorMsg);
        }
    }else {
      if(tConn==null) {
          try {
              tSrvr=new JtsImgSrvr(encoding);
              tSrvr.NGOConnectToServer(host, port,0);
              blnTcpConnectionOpened=true;
          } catch(JtsException je ) {
            tSrvr=null;
            nErrCode=je.getErrorCode();
            CPISGeneral.ErrorLog_MT(5,
                                nErrCode,
                                "GetPeriodicDataReport_MT/NGOConnectToServer",
                                je.errorMsg,
                                false,
                                null);
            ErrorMsg="GetPeriodicDataReport_MT/NGOConnectToServer : "+je.errorMsg;
            throw new JPISException(nErrCode,ErrorMsg);
          }
      } else {
        tSrvr = new JtsImgSrvr(tConn,encoding);
      }
    }

    try {
      // StartDate and EndDate go to the server in the form given. No format check, and no check
      // that StartDate precedes EndDate, is made before the call.
      tSrvr.NGOISGetPeriodicDataReport(CabinetName,
                                         VolumeId,
                                         ReportType,
                                         StartDate,
                                         EndDate,
                                         DocSum,
                                         tnRetVal);
      if (tnRetVal.value != 0) {
        nErrCode=tnRetVal.value;
        CPISGeneral.ErrorLog_MT(2,
                            nErrCode,
                            "GetPeriodicDataReport_MT",
                            tnRetVal.errorMsg,
                            false,
                            null);
        ErrorMsg="GetPeriodicDataReport_MT/NGOISGetPeriodicDataReport : "+tnRetVal.errorMsg;
        if(blnTcpConnectionOpened==true) {
          tSrvr.NGOCloseConnection();
        }
        throw new JPISException(nErrCode,ErrorMsg);
      }
    } catch(JtsException e){
        nErrCode=e.getErrorCode();

        CPISGeneral.ErrorLog_MT(5,
                            nErrCode,
                            "GetPeriodicDataReport_MT",
                            e.errorMsg,
                            false,
                            null);
        ErrorMsg="GetPeriodicDataReport_MT/NGOISGetPeriodicDataReport : "+e.errorMsg;
        if(blnTcpConnectionOpened==true) {
          tSrvr.NGOCloseConnection();
        }
        throw new JPISException(nErrCode,ErrorMsg);
    }
    // Success path. Close the connection only when this method opened it.
    if(blnTcpConnectionOpened==true) {
      tSrvr.NGOCloseConnection();
    }
  }

   /**
   * The <code>GetDocSize_MT</code> method gets the size of the ISIndex Passed.
   * @param  JtsConnection tConn Open Connection to Transaction server.
   * @param  String host   Host Name of Transaction server.
   * @param  short port    Port Number of Transaction server.
   * @param  String CabinetName Cabinet Name in which specified volume exists.
   * @param  JPISIsIndex ISIndex The Document Index
   * @param  JPDBInteger DocSize The size of the document specified by the ISIndex
   * @exception  JPISException
   */

  public static void GetDocSize_MT(JtsConnection tConn,
                                    String host,
                                    short port,
                                    String CabinetName,
                                    JPISIsIndex ISIndex,
                                    JPDBInteger DocSize) throws JPISException {
    // ISIndex carries both the volume id and the document index. Only the object itself is checked
    // for null, not its fields. DocSize is filled only when the method returns normally.
    JPDBInteger tnRetVal=new JPDBInteger();
    JtsImgSrvr tSrvr=null;
    boolean blnTcpConnectionOpened=false;
    String ErrorMsg=null;
    int nErrCode;
    String encoding=CImageServer.ISEncoding;

    if((tConn==null) && (host==null)) {
      ErrorMsg="Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
      CPISGeneral.ErrorLog_MT(3,
                              -6001,
                              "GetDocSize_MT",
                              ErrorMsg,
                              false,
                              null);

      throw new JPISException(-6001,
                              "GetDocSize_MT : "+ErrorMsg);
    }

    if(((int)port <0) ||
       ((int)port >65535)) {
      // Invalid Port Id to connect to the Socket
      ErrorMsg="Invalid PortId specified for Transaction Server.";
      CPISGeneral.ErrorLog_MT(3,
                              -6001,
                              "GetDocSize_MT",
                              ErrorMsg,
                              false,
                              null);
      throw new JPISException(-6001,
                              "GetDocSize_MT : Invalid PortId : "+(int)port+
                              " specified for Transaction Server.");
    }

    // If CabinetName is (null) throw an Exception.
    if(CabinetName==null) {
      ErrorMsg="Invalid cabinetName specified";
      CPISGeneral.ErrorLog_MT(3,
                              -6001,
                              "GetDocSize_MT",
                              ErrorMsg,
                              false,
                              null);

      throw new JPISException(-6001,
                              "GetDocSize_MT : Invalid Cabinet Name (null) Specified.");
    }

    // If ISIndex is (null) throw an Exception.
    if(ISIndex==null) {

      ErrorMsg="Invalid IsIndex specified";
      CPISGeneral.ErrorLog_MT(3,
                              -6001,
                              "GetDocSize_MT",
                              ErrorMsg,
                              false,
                              null);

      throw new JPISException(-6001,
                              "GetDocSize_MT : Invalid IsIndex (null) Specified.");
    }
    // If DocSize is (null) throw an Exception.
    if(DocSize==null) {

      ErrorMsg="Invalid Output Parameter For DocSize";
      ErrorMsg+=":NULL specified.";
      CPISGeneral.ErrorLog_MT(3,
                              -6001,
                              "GetDocSize_MT",
                              ErrorMsg,
                              false,
                              null);

      throw new JPISException(-6001,
                              "GetDocSize_MT: Invalid DocSize"+
                              " : "+DocSize+
                              " specified.");
    }

   // The same connection rules apply as in the other methods. In JNDI mode tConn, host and port
   // are ignored, and the connection opened here is owned and closed by this method.
   if(CImageServer.IsJNDI==true) {
        try{
            tSrvr=new JtsImgSrvr(encoding);
            tSrvr.NGOConnectToServer(CImageServer.ISProviderURL,
                                     CImageServer.ISJndiContextFactory,
                                     CImageServer.ISLookupBean);
            blnTcpConnectionOpened=true;
        } catch(JtsException je){
          tSrvr=null;
          nErrCode=je.getErrorCode();
          CPISGeneral.ErrorLog_MT(5,
                              nErrCode,
                              "GetDocSize_MT/NGOConnectToServer",
                              je.errorMsg,
                              false,
                              null);

          ErrorMsg="GetDocSize_MT/NGOConnectToServer : "+je.errorMsg;
          throw new JPISException(nErrCode,ErrorMsg);
        }
   }else {
        if(tConn==null) {
          try {
              tSrvr=new JtsImgSrvr(encoding);
              tSrvr.NGOConnectToServer(host, port,0);
              blnTcpConnectionOpened=true;
          } catch(JtsException je ) {
            tSrvr=null;
            nErrCode=je.getErrorCode();
            CPISGeneral.ErrorLog_MT(5,
                                nErrCode,
                                "GetDocSize_MT/NGOConnectToServer",
                                je.errorMsg,
                                false,
                                null);

            ErrorMsg="GetDocSize_MT/NGOConnectToServer : "+je.errorMsg;
            throw new JPISException(nErrCode,ErrorMsg);
          }
        } else {
          tSrvr = new JtsImgSrvr(tConn,encoding);
        }
   }
    try {

      // m_sVolumeId and m_nDocIndex are read from ISIndex without range checks, unlike VolumeId in
      // the report methods, which must be positive.
      tSrvr.NGOISGetDocSize(CabinetName,ISIndex.m_sVolumeId,ISIndex.m_nDocIndex,DocSize,tnRetVal);

      if (tnRetVal.value != 0) {
        nErrCode=tnRetVal.value;
        CPISGeneral.ErrorLog_MT(2,
                            nErrCode,
                            "GetDocSize_MT",
                            tnRetVal.errorMsg,
                            false,
                            null);

        ErrorMsg="GetDocSize_MT/NGOISGetDocSize : "+tnRetVal.errorMsg;
        if(blnTcpConnectionOpened==true) {
          tSrvr.NGOCloseConnection();
        }
        throw new JPISException(nErrCode,ErrorMsg);
      }
    } catch(JtsException e){
        nErrCode=e.getErrorCode();

        CPISGeneral.ErrorLog_MT(5,
                            nErrCode,
                            "GetDocSize_MT",
                            e.errorMsg,
                            false,
                            null);

        ErrorMsg="GetDocSize_MT/NGOISGetDocSize : "+e.errorMsg;
        if(blnTcpConnectionOpened==true) {
          tSrvr.NGOCloseConnection();
        }
        throw new JPISException(nErrCode,ErrorMsg);
    }
    // Success path. A caller-supplied tConn is never closed here; only the connection this method
    // opened is.
    if(blnTcpConnectionOpened==true) {
      tSrvr.NGOCloseConnection();
    }
  }
}
