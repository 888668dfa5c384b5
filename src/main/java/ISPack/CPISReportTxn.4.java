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
import java.util.Vector;

//Class for reports application
public class CPISReportTxn implements JPISErrors,JPISConstants {
	//Queries the details of the specified volume 
	public static void GetVolumeAttributes_MT(JtsConnection theConn,String socketName, short portId, String cabinetName, short volId, JPDBShort iPhysicalSiteId, JPDBString opPhysicalSiteName, JPDBString opVolumeName, JPDBShort iVolumeBlockSize, JPDBChar iRepType, JPDBString opDefaultVolume) throws JPISException {
		//Variable declaration
		JtsImgSrvr connobj=null;
		// After the server call, this holder is read for its status. A non-zero value is a
		// server-side failure that arrives without any JtsException, so both kinds of failure are
		// handled.
		JPDBInteger error=new JPDBInteger();	
		JtsException eException=null;
		boolean Connected = false;
		String targetAddress=null;
		// The encoding is read once from CImageServer.ISEncoding and passed to whichever
		// JtsImgSrvr this call builds, whether new or wrapped.
		String encoding = CImageServer.ISEncoding;

		// This check runs before the JNDI branch, so one of theConn or socketName must be non-null
		// even though JNDI mode uses neither of them.
		if((theConn==null) && (socketName==null)){
			CPISGeneral.ErrorLog_MT(3,-6001,"GetVolumeAttributes_MT","Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null);
			throw new JPISException(-6001,"Invalid Socket Handle or Connection parameters to connect to Transaction Server.");
		}
		//Address validation
		if ((portId < 0) || (portId > 65535)) {
			CPISGeneral.ErrorLog_MT(3,-6001,"GetVolumeAttributes_MT","Invalid PortId specified for Transaction Server.", false, null);
			throw new JPISException(-6001,"Invalid PortId : "+portId+" specified for Transaction Server.");
		}

		//Parameter validation
		if (cabinetName == null) {
			CPISGeneral.ErrorLog_MT(3,-6001,"GetVolumeAttributes_MT","Invalid cabinet name specified.", false, null);
			throw new JPISException(-6001,"Invalid Cabinet Name : "+cabinetName+" specified.");
		}
		// Volume ids must be positive. Zero and negative values are rejected with -6001 before any
		// connection is made.
		if (volId <= 0) {
			CPISGeneral.ErrorLog_MT(3,-6001,"GetVolumeAttributes_MT","Invalid VolumeId specified.", false, null);
			throw new JPISException(-6001,"Invalid VolumeId : "+volId+" specified.");
		}
		
		//Parameter validation
		if (iPhysicalSiteId == null) {
			// The output holders are checked as one else-if chain. Only the first null holder
			// found is logged and thrown, always with code -6001.
			CPISGeneral.ErrorLog_MT(3,-6001,"GetVolumeAttributes_MT","Invalid Output Parameter For HomeSite:NULL specified.", false, null);
			throw new JPISException(-6001,"GetVolumeAttributes_MT : Invalid HomeSite : "+iPhysicalSiteId+" specified.");
		}
		
		//Parameter validation
		else if (opPhysicalSiteName == null) {
			CPISGeneral.ErrorLog_MT(3,-6001,"GetVolumeAttributes_MT","Invalid Output Parameter For SiteName:NULL specified.", false, null);
			throw new JPISException(-6001,"GetVolumeAttributes_MT : Invalid SiteName : "+opPhysicalSiteName+" specified.");
		}
		
		//Parameter validation
		else if (opVolumeName == null) {
			CPISGeneral.ErrorLog_MT(3,-6001,"GetVolumeAttributes_MT","Invalid Output Parameter For VolumeName:NULL specified.", false, null);
			throw new JPISException(-6001,"GetVolumeAttributes_MT : Invalid VolumeName : "+opVolumeName+" specified.");
		}
		
		else if (iVolumeBlockSize == null) {
			CPISGeneral.ErrorLog_MT(3,-6001,"GetVolumeAttributes_MT","Invalid Output Parameter For VolBlockSizee:NULL specified.", false, null);
			throw new JPISException(-6001,"GetVolumeAttributes_MT : Invalid VolBlockSize : "+iVolumeBlockSize+" specified.");
		}
		
		//Parameter validation
		else if (iRepType==null) {
			CPISGeneral.ErrorLog_MT(3,-6001,"GetVolumeAttributes_MT","Invalid Output Parameter For RepType:NULL specified.", false, null);
			throw new JPISException(-6001,"GetVolumeAttributes_MT : Invalid RepType : "+iRepType+" specified.");
		}
		
		//Parameter validation
		else if(opDefaultVolume==null){
			CPISGeneral.ErrorLog_MT(3,-6001,"GetVolumeAttributes_MT","Invalid Output Parameter For DefVolumePath:NULL specified.", false, null);
			throw new JPISException(-6001,"GetVolumeAttributes_MT : Invalid DefVolumePath : "+opDefaultVolume+" specified.");
		}
		
		// All argument checks come before this point, so a rejected call never opens a connection
		// that would need closing.
		if(CImageServer.IsJNDI==true){
			try{
				// In JNDI mode a new connection is always opened from the CImageServer lookup
				// settings, even when the caller passed theConn. That connection belongs to this
				// call and is closed on every exit.
				connobj = new JtsImgSrvr(encoding);
				connobj.NGOConnectToServer(CImageServer.ISProviderURL,CImageServer.ISJndiContextFactory,CImageServer.ISLookupBean);
				// Connected is set only after the connect call returns. A failed connect therefore
				// throws with nothing to close, and from here on Connected decides whether each
				// exit path closes the connection.
				Connected = true;
			}
			//Exception handling
			catch (JtsException eexception) {
				eException = null;		
				int EDMSErrNo = eexception.getErrorCode();				   
				CPISGeneral.ErrorLog_MT(5,EDMSErrNo,"GetVolumeAttributes_MT/NGOConnectToServer",eexception.errorMsg, false, null);
				throw new JPISException(EDMSErrNo,eexception.errorMsg);
			}
		}		
		else {
			if(theConn==null){
				try{
					connobj = new JtsImgSrvr(encoding);
					// In socket mode the connection uses socketName and portId.
					connobj.NGOConnectToServer(socketName,portId,0);	
					Connected = true;
				}
				//Exception handling
				catch (JtsException eexception) {
					eException = null;		  
					int EDMSErrNo = eexception.getErrorCode();				   
					CPISGeneral.ErrorLog_MT(5,EDMSErrNo,"GetVolumeAttributes_MT/NGOConnectToServer",eexception.errorMsg, false, null);
					throw new JPISException(EDMSErrNo,eexception.errorMsg);
				}
			}
			else{
				// The caller's connection is only wrapped here and Connected stays false, so this
				// method never closes it. The caller owns it and must close it.
				connobj = new JtsImgSrvr(theConn,encoding);
			}
		}	

		try{
			//Calls function in transaction server
			connobj.NGOISGetVolumeAttributes(cabinetName,volId,iPhysicalSiteId,opPhysicalSiteName,opVolumeName,iVolumeBlockSize,iRepType,opDefaultVolume,error);
			//IF ERROR IN QUERYING
			if(error.value!=0){
				//Close the connection if the current thread had created it
				if(Connected){
					// The connection is closed before throwing because the throw leaves the method
					// before the close at the end.
					connobj.NGOCloseConnection();				
				}
				CPISGeneral.ErrorLog_MT(2,error.value,"GetVolumeAttributes_MT/NGOISGetVolumeAttributes",error.errorMsg, false, null);
				throw new JPISException(error.value,error.errorMsg);
			}
		}

		catch(JtsException eexception){
			//Close the connection if the current thread had created it
			if(Connected){
				connobj.NGOCloseConnection();
			}
			//Exception handling
			int erroCode=eexception.getErrorCode();
			String errorMsg=eexception.errorMsg;
			CPISGeneral.ErrorLog_MT(5,erroCode,"GetVolumeAttributes_MT/NGOISGetVolumeAttributes",errorMsg, false, null);
			// The server error code is passed on unchanged. A caller can therefore tell server
			// failures apart from the -6001 and -6002 codes raised in this class.
			throw new JPISException(erroCode,errorMsg);			
		}

		//Close the connection if the current thread had created it
		if(Connected){
			// This is the success path. Each exit closes the connection at most once, and only
			// when this call opened it.
			connobj.NGOCloseConnection();
		}
	}
	
	//Queries the list of volumes for the specified cabinet (All the volumes irrespective of the sites on which they exist)
	public static void GetVolumesList_MT(JtsConnection theConn,String socketName,short portId,String cabinetName,JPDBInteger oNoOfVolumes,Vector vVolumeList) throws JPISException{
		//Variable declaration
		JtsImgSrvr connobj=null;		
		JtsException eException=null;
		boolean Connected=false;
		JPDBInteger error=null;
		String targetAddress=null;
		String encoding = CImageServer.ISEncoding;

		if((theConn==null) && (socketName==null)){
			CPISGeneral.ErrorLog_MT(3,-6001,"GetVolumesList_MT","Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null);
			throw new JPISException(-6001,"GetVolumesList_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.");
		}
		//Address validation
		if ((portId < 0) || (portId > 65535)) {
			CPISGeneral.ErrorLog_MT(3,-6001,"GetVolumesList_MT","Invalid PortId specified for Transaction Server.", false, null);
			throw new JPISException(-6001,"GetVolumesList_MT : Invalid PortId : "+portId+" specified for Transaction Server.");
		}
		
		//Parameter validation
		if (cabinetName == null) {
			CPISGeneral.ErrorLog_MT(3,-6001,"GetVolumesList_MT","Invalid cabinetName specified", false, null);
			throw new JPISException(-6001,"GetVolumesList_MT : Invalid cabinetName (null) specified.");
		}
		
		// Each output holder is checked separately here. The first null one stops the call with
		// -6001 before connecting.
		if (oNoOfVolumes == null) {
			CPISGeneral.ErrorLog_MT(3,-6001,"GetVolumesList_MT","Invalid Output Parameter For oNoOfVolumes:NULL specified.", false, null);
			throw new JPISException(-6001,"GetVolumesList_MT : Invalid oNoOfVolumes : "+oNoOfVolumes+" specified.");
		}
		
		if (vVolumeList == null) {
			CPISGeneral.ErrorLog_MT(3,-6001,"GetVolumesList_MT","Invalid Output Parameter For vVolumeList:NULL specified.", false, null);
			throw new JPISException(-6001,"GetVolumesList_MT : Invalid vVolumeList : "+vVolumeList+" specified.");
		}
		
		if(CImageServer.IsJNDI==true){
			try{
				connobj = new JtsImgSrvr(encoding);
				connobj.NGOConnectToServer(CImageServer.ISProviderURL,CImageServer.ISJndiContextFactory,CImageServer.ISLookupBean);
				Connected = true;
			}
			//Exception handling
			catch (JtsException eexception) {
				eException = null;		  
				int EDMSErrNo = eexception.getErrorCode();				   
				CPISGeneral.ErrorLog_MT(5,EDMSErrNo,"GetVolumesList_MT/NGOConnectToServer",eexception.errorMsg, false, null);
				throw new JPISException(EDMSErrNo,"GetVolumesList_MT/NGOConnectToServer : "+eexception.errorMsg);
			}
		}		
		else {
			if(theConn==null){
				try{
					connobj = new JtsImgSrvr(encoding);
					connobj.NGOConnectToServer(socketName,portId,0);	
					Connected = true;
				}
				//Exception handling
				catch (JtsException eexception) {
					eException = null;		  
					int EDMSErrNo = eexception.getErrorCode();				   
					CPISGeneral.ErrorLog_MT(5,EDMSErrNo,"GetVolumesList_MT/NGOConnectToServer",eexception.errorMsg, false, null);
					throw new JPISException(EDMSErrNo,"GetVolumesList_MT/NGOConnectToServer : "+eexception.errorMsg);
				}
			}
			else{
				connobj = new JtsImgSrvr(theConn,encoding);
			}
		}	
		
		try{
			//Calls function in transaction server
			error=new JPDBInteger();			
			connobj.NGOISGetVolumesList(cabinetName,oNoOfVolumes,error,vVolumeList);
			//IF ERROR IN QUERYING
			if(error.value!=0){				
				// Server status failures are logged at level 2, argument errors at level 3 and
				// JtsException failures at level 5. The error code logged is the one placed in the
				// thrown JPISException.
				CPISGeneral.ErrorLog_MT(2,error.value,"GetVolumesList_MT",error.errorMsg, false, null);
				//Close the connection if the current thread had created it
				if(Connected){
					connobj.NGOCloseConnection();
				}
				
				throw new JPISException(error.value,"GetVolumesList_MT/NGOISGetVolumesList : "+error.errorMsg);
			}
		}	

		catch(JtsException eexception){	
			//Exception handling
			int erroCode=eexception.getErrorCode();
			CPISGeneral.ErrorLog_MT(5,erroCode,"GetVolumesList_MT",eexception.errorMsg, false, null);
			//Close the connection if the current thread had created it
			if(Connected){
				connobj.NGOCloseConnection();
			}	
			throw new JPISException(erroCode,"GetVolumesList_MT/NGOISGetVolumesList : "+eexception.errorMsg);			
		}		
		//Checks if the number of volumes actually retrieved from server is equal to the number specified by the server.
		//Closes the connection if the number is not the same.
		if(oNoOfVolumes.value!=vVolumeList.size()){
			CPISGeneral.ErrorLog_MT(5,-6002,"GetVolumesList_MT","Invalid Vector returned by Transaction Server", false, null);
			if(Connected){
				connobj.NGOCloseConnection();
			}	
			throw new JPISException(-6002,"GetVolumesList_MT : Invalid Vector returned by Transaction Server");
		}
		//Close the connection if the current thread had created it
		if(Connected){
			// This is the success path. The vector and count holders keep whatever the server call
			// wrote into them.
			connobj.NGOCloseConnection();
		}
	}
	
	//Queries replication status for all the sites on which the volume and metadata exist
	public static void GetVolumeReplicationStatus_MT(JtsConnection theConn,String socketName,short portId,String cabinetId,short volId,JPDBShort volHomeSite,JPDBInteger NoOfDocsOnHomeSite,JPDBInteger oNoOfRepSites,Vector vReplicaStatList) throws JPISException{		
		//Variable Declaration
		JtsImgSrvr connobj= null;
		JtsException eException=null;	
		JPDBInteger error=new JPDBInteger();
		String targetAddress=null;		
		boolean Connected=false;
		String encoding = CImageServer.ISEncoding;

		if((theConn==null) && (socketName==null)){
			CPISGeneral.ErrorLog_MT(3,-6001,"GetVolumeReplicationStatus_MT","Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null);
			throw new JPISException(-6001,"GetVolumeReplicationStatus_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.");
		}
		//Address validation
		if ((portId < 0) || (portId > 65535)) {
			CPISGeneral.ErrorLog_MT(3,-6001,"GetVolumeReplicationStatus_MT","Invalid PortId specified for Transaction Server.", false, null);
			throw new JPISException(-6001,"GetVolumeReplicationStatus_MT : Invalid PortId : "+portId+" specified for Transaction Server.");
		}
		//Parameter validation
		if (cabinetId == null) {
			CPISGeneral.ErrorLog_MT(3,-6001,"GetVolumeReplicationStatus_MT","Invalid cabinetName specified", false, null);
			throw new JPISException(-6001,"GetVolumeReplicationStatus_MT : Invalid Cabinet Name (null) specified.");
		}
		
		// Volume ids must be positive, as in GetVolumeAttributes_MT. Zero or a negative value
		// fails with -6001.
		if (volId <= 0) {
			CPISGeneral.ErrorLog_MT(3,-6001,"GetVolumeReplicationStatus_MT","Invalid VolumeId specified", false, null);
			throw new JPISException(-6001,"GetVolumeReplicationStatus_MT : Invalid VolumeId : "+volId+" specified.");
		}
		
		//Parameter validation
		if (volHomeSite==null) {
			CPISGeneral.ErrorLog_MT(3,-6001,"GetVolumeReplicationStatus_MT","Invalid Output Parameter For VolHomeSite:NULL specified.", false, null);
			throw new JPISException(-6001,"GetVolumeReplicationStatus_MT : Invalid VolHomeSite : "+volHomeSite+" specified.");
		}
		
		else if (NoOfDocsOnHomeSite==null) {
			CPISGeneral.ErrorLog_MT(3,-6001,"GetVolumeReplicationStatus_MT","Invalid Output Parameter For NoOfDocsOnHomeSite:NULL specified.", false, null);
			throw new JPISException(-6001,"GetVolumeReplicationStatus_MT : Invalid NoOfDocsOnHomeSite : "+NoOfDocsOnHomeSite+" specified.");
		}
		
		//Parameter validation
		else if (oNoOfRepSites==null) {
			CPISGeneral.ErrorLog_MT(3,-6001,"GetVolumeReplicationStatus_MT","Invalid Output Parameter For NoOfRepSites:NULL specified.", false, null);
			throw new JPISException(-6001,"GetVolumeReplicationStatus_MT : Invalid NoOfRepSites : "+oNoOfRepSites+" specified.");
		}
		
		//Parameter validation
		else if (vReplicaStatList==null) {
			CPISGeneral.ErrorLog_MT(3,-6001,"GetVolumeReplicationStatus_MT","Invalid Output Parameter For vReplicaStatList:NULL specified.", false, null);
			throw new JPISException(-6001,"GetVolumeReplicationStatus_MT : Invalid vReplicaStatList : "+vReplicaStatList+" specified.");
		}
		
		if(CImageServer.IsJNDI==true){
			try{
				connobj = new JtsImgSrvr(encoding);
				connobj.NGOConnectToServer(CImageServer.ISProviderURL,CImageServer.ISJndiContextFactory,CImageServer.ISLookupBean);
				Connected = true;
			}
			//Exception handling
			catch (JtsException eexception) {
				eException = null;		 
				int EDMSErrNo = eexception.getErrorCode();				   
				CPISGeneral.ErrorLog_MT(5,EDMSErrNo,"GetVolumeReplicationStatus_MT/NGOConnectToServer",eexception.errorMsg, false, null);
				throw new JPISException(EDMSErrNo,"GetVolumeReplicationStatus_MT/NGOConnectToServer : "+eexception.errorMsg);
			}
		}		
		else {
			if(theConn==null){
				try{
					connobj = new JtsImgSrvr(encoding);
					connobj.NGOConnectToServer(socketName,portId,0);	
					Connected = true;
				}
				//Exception handling
				catch (JtsException eexception) {
					eException = null;		  
					int EDMSErrNo = eexception.getErrorCode();				   
					CPISGeneral.ErrorLog_MT(5,EDMSErrNo,"GetVolumeReplicationStatus_MT/NGOConnectToServer",eexception.errorMsg, false, null);
					throw new JPISException(EDMSErrNo,"GetVolumeReplicationStatus_MT/NGOConnectToServer : "+eexception.errorMsg);
				}
			}
			else{
				// The caller's connection is wrapped without being closed here, because Connected
				// stays false on this path.
				connobj = new JtsImgSrvr(theConn,encoding);
			}
		}			

		try{			
			//Calls function in transaction server
			connobj.NGOISGetVolumeReplicationStatus(cabinetId,volId,volHomeSite,NoOfDocsOnHomeSite,oNoOfRepSites,error,vReplicaStatList);
			//IF ERROR IN QUERYING
			if(error.value!=0){				
				//Close the connection if the current thread had created it
				CPISGeneral.ErrorLog_MT(2,error.value,"GetVolumeReplicationStatus_MT",error.errorMsg, false, null);
				// The failure is logged before the close, so the log entry is written even if
				// closing fails.
				if(Connected){
					connobj.NGOCloseConnection();				
				}
				throw new JPISException(error.value,"GetVolumeReplicationStatus_MT/NGOISGetVolumeReplicationStatus : "+error.errorMsg);
			}
		}

		catch(JtsException eexception){
			//Exception handling
			int erroCode=eexception.getErrorCode();
			String errorMsg=eexception.errorMsg;
			CPISGeneral.ErrorLog_MT(5,erroCode,"GetVolumeReplicationStatus_MT",errorMsg, false, null);
			//Close the connection if the current thread had created it
			if(Connected){
				connobj.NGOCloseConnection();
			}
			throw new JPISException(erroCode,"GetVolumeReplicationStatus_MT/NGOISGetVolumeReplicationStatus : "+errorMsg);			
		}
		//Checks if the number of Replication sites actually retrieved from server is equal to the number specified by the server.
		//Closes the connection if the number is not the same.
		if(oNoOfRepSites.value!=vReplicaStatList.size()){
			CPISGeneral.ErrorLog_MT(5,-6002,"GetVolumeReplicationStatus","Invalid Vector returned by Transaction Server", false, null);
			if(Connected){
				connobj.NGOCloseConnection();
			}
			throw new JPISException(-6002,"GetVolumeReplicationStatus_MT : Invalid Vector returned by Transaction Server");
		}
		
		//Close the connection if the current thread had created it
		if(Connected){
			connobj.NGOCloseConnection();
		}
	
	}
}
//End of Class
