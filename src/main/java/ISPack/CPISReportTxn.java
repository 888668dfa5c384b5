/*
 * Static helpers that read and update volume, site, block, report and replication data through the
 * transaction server. Each method checks its arguments, makes one or a few JtsImgSrvr calls, and
 * turns any failure into a JPISException. Methods without the _MT suffix run on the shared
 * CImageServer.JtsIsrvr connection, test its status first, log with CPISGeneral.ErrorLog and
 * mostly throw the shared CImageServer.oExcep object. The _MT methods take a caller connection or
 * a host and port, or open a JNDI connection when CImageServer.IsJNDI is set; they close only a
 * connection they opened themselves and throw a new JPISException carrying the code and message.
 * Most list calls compare the count the server reports with the size of the filled Vector and fail
 * with -6002 when they differ, and GetReplicationReport_MT also derives per-site, per-volume and
 * overall totals from raw server rows.
 */
package ISPack;

import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;
import Jdts.DataObject.JPDBChar;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;
import java.util.Vector;
import Jdts.Client.JtsConnection;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBISReplicate;
import Jdts.DataObject.JPDBISReplicateDoc;
import Jdts.DataObject.JPDBISVolReplica;
import Jdts.DataObject.JPDBISVolume;
import Jdts.DataObject.JPDBLong;
import NSMS.CSMSRqstr;
import NSMS.SMSVolumeInfo;
import Jdts.DataObject.JPDBFragment;
import Jdts.DataObject.JPDBISIdPath;
import NSMS.SMSFileInfo;
import java.util.Enumeration;
import java.util.HashMap;

/**
 * Implementing JPISErrors and JPISConstants only brings their members into scope; the class has no
 * instance state, and every method is static.
 */
public class CPISReportTxn implements JPISErrors, JPISConstants
{

	/**
	 * The private constructor means the class is never instantiated; callers use the static
	 * methods directly.
	 */
	private  CPISReportTxn()
	{
	}

	/**
	 * Fills vpVolInfo with the volumes of cabinet szCab and writes their number into pnCount,
	 * using NGOISGetVolumesList on the shared connection. The steps run in a fixed order: argument
	 * checks, connection check, server call, status check, count check. The first step that fails
	 * logs and throws, so only that first problem is reported.
	 */
	protected static void GetVolumesList(String szCab, JPDBInteger pnCount, 
								         Vector vpVolInfo)throws JPISException
	{
  		if( szCab == null )
  		{
			// Argument errors are logged at level 3 with code -6001, the same pair used by the
			// other argument checks on the shared connection. Server status failures use level 2
			// and transport exceptions use level 5.
			CPISGeneral.ErrorLog(3,-6001,"GetVolumesList",
								 "Invalid cabinetName specified");
			// The thrown object is the static CImageServer.oExcep, never a new exception, so every
			// failure here hands the caller the same instance. This method does not set a code or
			// message on it.
			throw CImageServer.oExcep;
		}
  		if( vpVolInfo == null)
  		{
			CPISGeneral.ErrorLog(3,-6001,"GetVolumesList",
								 "Invalid Output Parameter For Volume List:NULL specified" );
			throw CImageServer.oExcep;
		}
		// The connection flag is tested only after the arguments pass. A null cabinet is therefore
		// reported as -6001 even when the server is unreachable, and -6003 appears only for
		// otherwise valid calls.
		if( ! CImageServer.JtsIsrvr.getConnectionStatus())
		{
			CPISGeneral.ErrorLog(3,-6003,"GetVolumesList",
								 "No connection with Transaction Server");
			throw CImageServer.oExcep;
		}
		
		// pnErr is a local status holder that the server call fills with a code and message. Zero
		// means success; any other value is logged at level 2 with the server's own code and text.
		JPDBInteger 	pnErr = new JPDBInteger();

		try
		{
			// The server call writes the count into pnCount and the volume rows into the caller's
			// vector. The vector is not cleared here first, so its contents after the call depend
			// on what it held before and on what the server adds.
			CImageServer.JtsIsrvr.NGOISGetVolumesList( szCab, pnCount, pnErr, vpVolInfo );
			if (pnErr.value != 0 ) 
			{
				CPISGeneral.ErrorLog(2, pnErr.value,
									"GetVolumesList", pnErr.errorMsg );
				throw CImageServer.oExcep;
			}
		}
		catch (JtsException e) 
		{
			// A JtsException from the call is logged at level 5 with the exception's own error
			// code and message, then replaced by the shared exception object. The JtsException
			// itself is not chained, so its stack trace does not reach the caller.
			CPISGeneral.ErrorLog(5, e.getErrorCode( ),
						        "GetVolumesList", e.errorMsg);
			throw CImageServer.oExcep;
		}

		// The count check rejects a reply whose stated count does not match the delivered rows.
		// For example, pnCount 3 with a two-element vector is logged as -6002 and thrown even
		// though the server status was 0; pnCount 0 with an empty vector passes.
		if( pnCount.value != vpVolInfo.size( ) )
  		{
			CPISGeneral.ErrorLog(5, -6002,"GetVolumesList",
								 "Invalid Vector returned by Transaction Server");
			throw CImageServer.oExcep;
		}
	}

	/**
	 * Fills vpSitesInfo with the sites that hold volume sVolId and writes their number into
	 * pnCount. The volume id must be positive, which for a short parameter means 1 to 32767.
	 */
	protected static void GetSitesForVolume(String szCab, short sVolId, 
	                                        JPDBInteger pnCount,
                                            Vector vpSitesInfo )throws JPISException
	{
		JPDBInteger 	pnErr = new JPDBInteger();

  		if( szCab == null )
  		{
			CPISGeneral.ErrorLog(3,-6001,"GetSitesForVolume",
								 "Invalid cabinetName specified");
			throw CImageServer.oExcep;
		}
		// Volume id 0 and negative ids are refused before any connection test, so they never reach
		// the server.
		if( sVolId<= 0 )
		{
			CPISGeneral.ErrorLog(3,-6001,"GetSitesForVolume",
								 "Invalid VolumeId specified");
			throw CImageServer.oExcep;
		}
  		if( pnCount== null )
  		{
			CPISGeneral.ErrorLog(3,-6001,"GetSitesForVolume",
								 "Invalid Output Parameter for No Of Sites:NULL specified");
			throw CImageServer.oExcep;
		}
  		if( vpSitesInfo == null )
  		{
			CPISGeneral.ErrorLog(3,-6001,"GetSitesForVolume",
								 "Invalid Output Parameter For Site Info List:NULL specified");
			throw CImageServer.oExcep;
		}
		// pnCount is preset to -1 once it is known to be non-null. If the connection check fails
		// next, the caller finds -1 in it instead of a stale count from an earlier call.
		pnCount.value = -1;

		if( ! CImageServer.JtsIsrvr.getConnectionStatus())
		{
			CPISGeneral.ErrorLog(3,-6003,"GetSitesForVolume",
								 "No connection with Transaction Server");
			throw CImageServer.oExcep;
		}
		try
		{
			// The volume id goes to the server as given, together with the caller's count holder,
			// the local status holder and the caller's vector.
			CImageServer.JtsIsrvr.NGOISGetSitesForVolume(szCab,sVolId,pnCount,pnErr,vpSitesInfo);
			if (pnErr.value != 0 ) 
			{
				CPISGeneral.ErrorLog(2, pnErr.value,
								    "GetSitesForVolume", pnErr.errorMsg );
				throw CImageServer.oExcep;
			}
		}
		catch (JtsException e) 
		{
			CPISGeneral.ErrorLog(5, e.getErrorCode( ),
								"GetSitesForVolume", e.errorMsg);
			throw CImageServer.oExcep;
		}

		// As in GetVolumesList, the site count must equal the vector size exactly. For example,
		// two sites reported with three vector elements fail with -6002.
		if( pnCount.value != vpSitesInfo.size( ) )
  		{
			CPISGeneral.ErrorLog(5, -6002,"GetSitesForVolume",
								 "Invalid Vector returned by Transaction Server");
			throw CImageServer.oExcep;
		}
	}

	/**
	 * Lists every site of cabinet szCabName into sites and writes their number into pnCount. This
	 * overload sends no replication type; the four-argument overload forwards one.
	 */
	protected static void GetSitesList(String szCabName, JPDBInteger pnCount,
                                       Vector sites )throws JPISException
	{
		JPDBInteger 	pnErr = new JPDBInteger();

  		if( szCabName == null )
  		{
			CPISGeneral.ErrorLog(3,-6001,"GetSitesList",
								 "Invalid cabinetName specified");
			throw CImageServer.oExcep;
		}
  		if( pnCount== null )
  		{
			CPISGeneral.ErrorLog(3,-6001,"GetSitesList",
								 "Invalid Output Parameter for No of Sites :NULL specified");
			throw CImageServer.oExcep;
		}
  		if( sites == null )
  		{
			CPISGeneral.ErrorLog(3,-6001,"GetSitesList",
								 "Invalid Output Parameter for Site List :NULL specified");
			throw CImageServer.oExcep;
		}
		// Preset to -1 for the same reason as in GetSitesForVolume: a connection failure right
		// after leaves -1 rather than whatever the caller's holder held.
		pnCount.value = -1;

		if( ! CImageServer.JtsIsrvr.getConnectionStatus())
		{
			CPISGeneral.ErrorLog(3,-6003,"GetSitesList",
								 "No connection with Transaction Server");
			throw CImageServer.oExcep;
		}
		try
		{
			// The three-argument NGOISGetSitesList is used here, so the server applies no
			// replication type supplied by this method.
			CImageServer.JtsIsrvr.NGOISGetSitesList( szCabName, pnCount, pnErr, sites );
			if (pnErr.value != 0 ) 
			{
				CPISGeneral.ErrorLog(2, pnErr.value,
								    "GetSitesList", pnErr.errorMsg );
				throw CImageServer.oExcep;
			}
		}
		catch (JtsException e) 
		{
			CPISGeneral.ErrorLog(5, e.getErrorCode( ),
								"GetSitesList", e.errorMsg);
			throw CImageServer.oExcep;
		}

		if( pnCount.value != sites.size( ) )
  		{
			CPISGeneral.ErrorLog(5, -6002,"GetSitesList",
								 "Invalid Vector returned by Transaction Server");
			throw CImageServer.oExcep;
		}
	}

	/**
	 * Same checks, preset and count test as the three-argument GetSitesList. The only difference
	 * is replicationType, which is forwarded unchecked, so any int value is accepted here.
	 */
	protected static void GetSitesList(String szCabName, JPDBInteger pnCount,
                                       Vector sites,
                                       int replicationType )throws JPISException
	{
		JPDBInteger 	pnErr = new JPDBInteger();

  		if( szCabName == null )
  		{
			CPISGeneral.ErrorLog(3,-6001,"GetSitesList",
								 "Invalid cabinetName specified");
			throw CImageServer.oExcep;
		}
  		if( pnCount== null )
  		{
			CPISGeneral.ErrorLog(3,-6001,"GetSitesList",
								 "Invalid Output Parameter for No of Sites :NULL specified");
			throw CImageServer.oExcep;
		}
  		if( sites == null )
  		{
			CPISGeneral.ErrorLog(3,-6001,"GetSitesList",
								 "Invalid Output Parameter for Site List :NULL specified");
			throw CImageServer.oExcep;
		}
		pnCount.value = -1;

		if( ! CImageServer.JtsIsrvr.getConnectionStatus())
		{
			CPISGeneral.ErrorLog(3,-6003,"GetSitesList",
								 "No connection with Transaction Server");
			throw CImageServer.oExcep;
		}
		try
		{
			// replicationType is passed as the last server argument, after the site vector.
			CImageServer.JtsIsrvr.NGOISGetSitesList( szCabName, pnCount, pnErr, sites, replicationType );
			if (pnErr.value != 0 ) 
			{
				CPISGeneral.ErrorLog(2, pnErr.value,
								    "GetSitesList", pnErr.errorMsg );
				throw CImageServer.oExcep;
			}
		}
		catch (JtsException e) 
		{
			CPISGeneral.ErrorLog(5, e.getErrorCode( ),
								"GetSitesList", e.errorMsg);
			throw CImageServer.oExcep;
		}

		if( pnCount.value != sites.size( ) )
  		{
			CPISGeneral.ErrorLog(5, -6002,"GetSitesList",
								 "Invalid Vector returned by Transaction Server");
			throw CImageServer.oExcep;
		}
	}

	/**
	 * Reads the attributes of volume sVolId into six caller holders: home site id, site name,
	 * volume name, block size, replication type and default path. Each holder must be non-null.
	 * They are checked in declaration order, and the first null one is logged and thrown.
	 */
	protected static void GetVolumeAttributes(String szCab, short sVolId, 
										      JPDBShort psHomeSiteId,
								 		      JPDBString pszSiteName,
											 JPDBString pszVolName, 
											 JPDBShort psVolBlkSize,
											 JPDBChar pcRepType,
											 JPDBString pszDefPath)throws JPISException
	{
		JPDBInteger 	pnErr = new JPDBInteger();

  		if( szCab == null )
  		{
			CPISGeneral.ErrorLog(3,-6001,
								"GetVolumeAttributes","Invalid cabinetName specified");
			throw CImageServer.oExcep;
		}
 		if( sVolId <= 0 )
  		{
			CPISGeneral.ErrorLog(3,-6001,
							"GetVolumeAttributes","Invalid VolumeId specified");
			throw CImageServer.oExcep;
		}
 		if( psHomeSiteId == null )
  		{
			CPISGeneral.ErrorLog(3,-6001,
						"GetVolumeAttributes","Invalid Output Parameter for Home Site:NULL specified");
			throw CImageServer.oExcep;
		}
 		if( pszSiteName == null )
  		{
			CPISGeneral.ErrorLog(3,-6001,
						"GetVolumeAttributes","Invalid Output Parameter for Site Name :NULL specified");
			throw CImageServer.oExcep;
		}
 		if( pszVolName == null )
  		{
			CPISGeneral.ErrorLog(3,-6001,
						"GetVolumeAttributes","Invalid Output Parameter for Volume Name:NULL specified");
			throw CImageServer.oExcep;
		}
 		if( psVolBlkSize == null )
  		{
			CPISGeneral.ErrorLog(3,-6001,
						"GetVolumeAttributes","Invalid Output Parameter for Volume Block Size :NULL specified");
			throw CImageServer.oExcep;
		}
 		if( pcRepType == null )
  		{
			CPISGeneral.ErrorLog(3,-6001,
						"GetVolumeAttributes","Invalid Output Parameter for Volume Replicate Type:NULL specified");
			throw CImageServer.oExcep;
		}
 		if( pszDefPath == null )
  		{
			CPISGeneral.ErrorLog(3,-6001,
						"GetVolumeAttributes","Invalid Output Parameter for Default Volume Path :NULL specified");
			throw CImageServer.oExcep;
		}
		// No count check follows the call, because every result here is a single holder rather
		// than a list.
		if( ! CImageServer.JtsIsrvr.getConnectionStatus())
		{
			CPISGeneral.ErrorLog(3,-6003,"GetVolumeAttributes",
								 "No connection with Transaction Server");
			throw CImageServer.oExcep;
		}
		try
		{
			// Unlike the list calls, the status holder pnErr is the last argument; the server
			// writes all six holders directly, so the caller sees partial values if the status
			// turns out nonzero.
			CImageServer.JtsIsrvr.NGOISGetVolumeAttributes(szCab,sVolId,psHomeSiteId,pszSiteName,
						 		pszVolName, psVolBlkSize, pcRepType, pszDefPath, pnErr );
			if (pnErr.value != 0 ) 
			{
				CPISGeneral.ErrorLog(2, pnErr.value,
								    "GetVolumeAttributes", pnErr.errorMsg );
				throw CImageServer.oExcep;
			}
		}
		catch (JtsException e) 
		{
			CPISGeneral.ErrorLog(5, e.getErrorCode( ),
								"GetVolumeAttributes", e.errorMsg);
			throw CImageServer.oExcep;
		}
	}

	/**
	 * Returns the volume's home site, the number of documents on that home site, and one replica
	 * entry per site in vpReplicaInfo, with pnSitesCount giving the number of entries the server
	 * claims.
	 */
	protected static void GetVolumeReplicationStatus(String szCab,short sVolId, 
											      JPDBShort  psHomeSite,
								 		      		  JPDBInteger pnHomeSiteDocCount, 
								 		      		  JPDBInteger pnSitesCount,
											 Vector vpReplicaInfo)throws JPISException
	{
		JPDBInteger 	pnErr = new JPDBInteger();

  		if( szCab == null )
  		{
			CPISGeneral.ErrorLog(3,-6001,
							"GetVolumeReplicationStatus","Invalid cabinetName specified");
			throw CImageServer.oExcep;
		}
 		if( sVolId <= 0 )
  		{
			CPISGeneral.ErrorLog(3,-6001,
							"GetVolumeReplicationStatus","Invalid VolumeId specified");
			throw CImageServer.oExcep;
		}
 		if( psHomeSite == null )
  		{
			CPISGeneral.ErrorLog(3,-6001,
					"GetVolumeReplicationStatus","Invalid Output Parameter for Volume Home Site:NULL specified");
			throw CImageServer.oExcep;
		}
 		if( pnHomeSiteDocCount == null )
  		{
			CPISGeneral.ErrorLog(3,-6001,
					"GetVolumeReplicationStatus","Invalid Output Parameter for No of Documents on Home Site :NULL specified");
			throw CImageServer.oExcep;
		}
 		if( pnSitesCount == null )
  		{
			CPISGeneral.ErrorLog(3,-6001,
					"GetVolumeReplicationStatus","Invalid Output Parameter for No of Replica Sites :NULL specified");
			throw CImageServer.oExcep;
		}
 		if( vpReplicaInfo == null )
  		{
			CPISGeneral.ErrorLog(3,-6001,
					"GetVolumeReplicationStatus","Invalid Output Parameter for Replica Info List:NULL specified");
			throw CImageServer.oExcep;
		}
		// All four output holders and the vector are checked before the connection, so a null
		// output is reported as -6001 even while disconnected.
		if( ! CImageServer.JtsIsrvr.getConnectionStatus())
		{
			CPISGeneral.ErrorLog(3,-6003,"GetVolumeReplicationStatus",
								 "No connection with Transaction Server");
			throw CImageServer.oExcep;
		}
		try
		{
			// pnHomeSiteDocCount is filled but not checked against anything; only pnSitesCount is
			// compared with the vector afterwards.
			CImageServer.JtsIsrvr.NGOISGetVolumeReplicationStatus(szCab, sVolId, psHomeSite,
									 pnHomeSiteDocCount, pnSitesCount,pnErr, vpReplicaInfo );
			if (pnErr.value != 0 ) 
			{
				CPISGeneral.ErrorLog(2, pnErr.value,
								"GetVolumeReplicationStatus", pnErr.errorMsg );
				throw CImageServer.oExcep;
			}
		}
		catch (JtsException e) 
		{
			CPISGeneral.ErrorLog(5, e.getErrorCode( ),
								"GetVolumeReplicationStatus", e.errorMsg);
			throw CImageServer.oExcep;
		}
		// The count compared is the replica site count, not the home document count. For example,
		// two replica sites must arrive with exactly two vector elements, whatever the home site
		// document count.
		if( pnSitesCount.value != vpReplicaInfo.size( ) )
  		{
			CPISGeneral.ErrorLog(5, -6002,
								"GetVolumeReplicationStatus",
								 "Invalid Vector returned by Transaction Server");
			throw CImageServer.oExcep;
		}
	}

	/**
	 * Looks up the numeric id of a volume by its name within the cabinet and writes it into
	 * psVolId.
	 */
	protected static void GetVolumeIdFromName(String szCab,String szVolName, 
											  JPDBShort psVolId )throws JPISException
	{
		JPDBInteger 	pnErr = new JPDBInteger();

  		if( szCab == null )
  		{
			CPISGeneral.ErrorLog(3,-6001,
					"GetVolumeIdFromName","Invalid cabinetName specified");
			throw CImageServer.oExcep;
		}
		// Names longer than 35 characters are refused before any server call. A 35-character name
		// is sent; a 36-character name fails with -6001. An empty name passes this check and is
		// left to the server.
		if( szVolName==null || szVolName.length() > 35)
		{
			CPISGeneral.ErrorLog(3,-6001,
					"GetVolumeIdFromName","Invalid VolumeName specified");
			throw CImageServer.oExcep;
		}
  		if( psVolId == null )
  		{
			CPISGeneral.ErrorLog(3,-6001,
					"GetVolumeIdFromName","Invalid Output Parameter for Volume Id:NULL specified");
			throw CImageServer.oExcep;
		}
		if( ! CImageServer.JtsIsrvr.getConnectionStatus())
		{
			CPISGeneral.ErrorLog(3,-6003,"GetVolumeIdFromName",
								 "No connection with Transaction Server");
			throw CImageServer.oExcep;
		}
		try
		{
			// The result is a single id, so no count check follows. A name the server cannot
			// resolve shows up only as a nonzero status in pnErr.
			CImageServer.JtsIsrvr.NGOISGetVolumeId( szCab, szVolName, psVolId, pnErr );
			if (pnErr.value != 0 ) 
			{
				CPISGeneral.ErrorLog(2, pnErr.value,
								    "GetVolumeIdFromName", pnErr.errorMsg );
				throw CImageServer.oExcep;
			}
		}
		catch (JtsException e) 
		{
			CPISGeneral.ErrorLog(5, e.getErrorCode( ),
								"GetVolumeIdFromName", e.errorMsg);
			throw CImageServer.oExcep;
		}
	}

	/**
	 * Asks the server for a document sum of kind sReportType on volume sVolId and writes it into
	 * pnDocSum. sReportType is passed on without any range check.
	 */
	protected static void GetDataReport( String szCab,short sVolId, short sReportType,
										 JPDBInteger pnDocSum )throws JPISException
	{
		JPDBInteger 	pnErr = new JPDBInteger();

  		if( szCab == null )
  		{
			CPISGeneral.ErrorLog(3,-6001,
					"GetDataReport","Invalid cabinetName specified");
			throw CImageServer.oExcep;
		}
  		if( pnDocSum == null )
  		{
			CPISGeneral.ErrorLog(3,-6001,
					"GetDataReport","Invalid Output Parameter for Doc Sum:NULL specified");
			throw CImageServer.oExcep;
		}
		// Here the output holder is checked before the volume id. A call with both a null pnDocSum
		// and volume 0 is therefore logged as the null output, not as the bad volume.
		if( sVolId <= 0 )
		{
			CPISGeneral.ErrorLog(3,-6001,
					"GetDataReport","Invalid VolumeId specified");
			throw CImageServer.oExcep;
		}
		if( ! CImageServer.JtsIsrvr.getConnectionStatus())
		{
			CPISGeneral.ErrorLog(3,-6003,"GetDataReport",
								 "No connection with Transaction Server");
			throw CImageServer.oExcep;
		}
		try
		{
			CImageServer.JtsIsrvr.NGOISGetDataReport( szCab, sVolId, sReportType, pnDocSum, pnErr );
			if (pnErr.value != 0 ) 
			{
				CPISGeneral.ErrorLog(2, pnErr.value,
								    "GetDataReport", pnErr.errorMsg );
				throw CImageServer.oExcep;
			}
		}
		catch (JtsException e) 
		{
			CPISGeneral.ErrorLog(5, e.getErrorCode( ),
								"GetDataReport", e.errorMsg);
			throw CImageServer.oExcep;
		}
	}

	/**
	 * Same as GetDataReport but limited to the range szFromDate to szToDate. The two dates are not
	 * parsed, compared or null-checked here, so their format and order are left to the server.
	 */
	protected static void GetPeriodicDataReport( String szCab, short  nVolId, short nReportType, 
								               String  szFromDate,String szToDate,JPDBInteger pnDocSum)throws JPISException
	{
		JPDBInteger 	pnErr = new JPDBInteger();

  		if( szCab == null )
  		{
			CPISGeneral.ErrorLog(3,-6001,
					"GetPeriodicDataReport","Invalid cabinetName specified");
			throw CImageServer.oExcep;
		}

		// This method checks the volume id before the output holder, the reverse of the order in
		// GetDataReport.
		if( nVolId <= 0 )
		{
  			CPISGeneral.ErrorLog(3,-6001,
					"GetPeriodicDataReport","Invalid VolumeId specified");
			throw CImageServer.oExcep;
		}
  		if( pnDocSum == null )
  		{
			CPISGeneral.ErrorLog(3,-6001,
					"GetPeriodicDataReport","Invalid Output Parameter for Doc Sum:NULL specified");
			throw CImageServer.oExcep;
		}
		if( ! CImageServer.JtsIsrvr.getConnectionStatus())
		{
			CPISGeneral.ErrorLog(3,-6003,"GetPeriodicDataReport",
								 "No connection with Transaction Server");
			throw CImageServer.oExcep;
		}
		try
		{
			// The dates are passed as the fourth and fifth arguments, between the report type and
			// the sum holder.
			CImageServer.JtsIsrvr.NGOISGetPeriodicDataReport( szCab, nVolId, nReportType, szFromDate, szToDate,
												pnDocSum, pnErr );
			if (pnErr.value != 0 ) 
			{
				CPISGeneral.ErrorLog(2, pnErr.value,
								    "GetPeriodicDataReport", pnErr.errorMsg );
				throw CImageServer.oExcep;
			}
		}
		catch (JtsException e) 
		{
			CPISGeneral.ErrorLog(5, e.getErrorCode( ),
								"GetPeriodicDataReport", e.errorMsg);
			throw CImageServer.oExcep;
		}
	}

	/**
	 * Gets the size of one document, identified by the volume id and document index held in
	 * pIsIndex, and writes it into pnSize.
	 */
	protected static void GetDocSize(String szCab,JPISIsIndex pIsIndex, 
									 JPDBInteger pnSize)throws JPISException
	{
		JPDBInteger 	pnErr = new JPDBInteger();

  		if( szCab == null )
  		{
			CPISGeneral.ErrorLog(3,-6001,
					"GetDocSize","Invalid cabinetName specified");
			throw CImageServer.oExcep;
		}
		if( pIsIndex == null )
		{
  			CPISGeneral.ErrorLog(3,-6001,
					"GetDocSize","Invalid IsIndex specified");
			throw CImageServer.oExcep;
		}
  		if( pnSize == null )
  		{
			CPISGeneral.ErrorLog(3,-6001,
					"GetDocSize","Invalid Output Parameter for Doc Size:NULL specified");
			throw CImageServer.oExcep;
		}
		if( ! CImageServer.JtsIsrvr.getConnectionStatus())
		{
			CPISGeneral.ErrorLog(3,-6003,"GetDocSize",
								 "No connection with Transaction Server");
			throw CImageServer.oExcep;
		}
		try
		{
			// Only the fields m_sVolumeId and m_nDocIndex of the index are sent. The volume id
			// inside the index is not checked for being positive, unlike the separate volume
			// parameters of the other methods.
			CImageServer.JtsIsrvr.NGOISGetDocSize(szCab, pIsIndex.m_sVolumeId, pIsIndex.m_nDocIndex,
									 pnSize, pnErr);
			if (pnErr.value != 0 ) 
			{
				CPISGeneral.ErrorLog(2, pnErr.value,
								    "GetDocSize", pnErr.errorMsg );
				throw CImageServer.oExcep;
			}
		}
		catch (JtsException e) 
		{
			CPISGeneral.ErrorLog(5, e.getErrorCode( ),
								"GetDocSize", e.errorMsg);
			throw CImageServer.oExcep;
		}
	}

	/**
	 * Fills vpBlocks and pnCount with the blocks of volume sVolId. sStartIndex goes to the server
	 * unchecked. pnCount is not preset to -1 here, so after a failure it may still hold the
	 * caller's old value.
	 */
	protected static void GetVolumeBlocksList(String szCab,short sVolId, short sStartIndex,
                                       JPDBInteger pnCount,Vector vpBlocks )
      throws JPISException
	{
		// The status holder is local, so after a server error the caller learns of it only through
		// the log entry and the thrown shared exception, not through a returned code.
		JPDBInteger 	pnErr = new JPDBInteger();

  		if( szCab == null )
  		{
			CPISGeneral.ErrorLog(3,-6001,
				"GetVolumeBlocksList","Invalid cabinetName specified");
			throw CImageServer.oExcep;
		}
		if( sVolId <= 0 )
		{
  			CPISGeneral.ErrorLog(3,-6001,
					"GetVolumeBlocksList","Invalid VolumeId specified");
			throw CImageServer.oExcep;
		}
  		if( pnCount == null )
  		{
			CPISGeneral.ErrorLog(3,-6001,
					"GetVolumeBlocksList","Invalid Output Parameter for No of Blocks:NULL specified");
			throw CImageServer.oExcep;
		}
  		if( vpBlocks == null )
  		{
			CPISGeneral.ErrorLog(3,-6001,
					"GetVolumeBlocksList","Invalid Output Parameter for Volume Block List:NULL specified");
			throw CImageServer.oExcep;
		}
		if( ! CImageServer.JtsIsrvr.getConnectionStatus())
		{
			CPISGeneral.ErrorLog(3,-6003,"GetVolumeBlocksList",
								 "No connection with Transaction Server");
			throw CImageServer.oExcep;
		}
		try
		{
			// sStartIndex is forwarded unchanged as the third server argument, and no bound on it
			// is checked before the call.
			CImageServer.JtsIsrvr.NGOISGetVolBlocksList( szCab, sVolId, sStartIndex, pnCount, pnErr, vpBlocks );
			if (pnErr.value != 0 ) 
			{
				CPISGeneral.ErrorLog(2, pnErr.value,
								    "GetVolumeBlocksList", pnErr.errorMsg );
				throw CImageServer.oExcep;
			}
		}
		catch (JtsException e) 
		{
			CPISGeneral.ErrorLog(5, e.getErrorCode( ),
								"GetVolumeBlocksList", e.errorMsg);
			throw CImageServer.oExcep;
		}
		// The size check is the only check on the reply; the individual block entries in vpBlocks
		// are not inspected.
		if( pnCount.value != vpBlocks.size( ) )
  		{
			CPISGeneral.ErrorLog(5, -6002,"GetVolumeBlocksList",
								 "Invalid Vector returned by Transaction Server");
			throw CImageServer.oExcep;
		}
	}

// Static helpers that validate arguments, call the transaction server for volume block, SMS label
// and document replication data, and convert server failures into JPISException.

protected static void GetVolumeBlocksList(String cabinetName, 
						   short volumeId,
						   short siteId,
						   JPDBInteger noOfBlocks,
						   Vector blockList,
						   int blockId) throws JPISException
{
	// This overload takes a site id and a block id after the volume id and forwards both,
	// unchecked, to the seven-argument NGOISGetVolBlocksList. The null, connection, status and
	// count rules are the same as in the overload above.
	JPDBInteger status=new JPDBInteger();

	
	// validate the arguments
	if(cabinetName==null)
	{
		CPISGeneral.ErrorLog(3,-6001,"GetVolumeBlocksList","Invalid cabinetName specified");
		throw CImageServer.oExcep;
	}
	// Only the volume id is range-checked. siteId and blockId may be zero or negative and still
	// reach the server.
	if(volumeId<=0)
	{
		CPISGeneral.ErrorLog(3,-6001,"GetVolumeBlocksList","Invalid VolumeId specified");
		throw CImageServer.oExcep;
	}
	
	if(noOfBlocks==null)
	{
		CPISGeneral.ErrorLog(3,-6001,"GetVolumeBlocksList","Invalid Output Parameter for No of Blocks:NULL specified");
		throw CImageServer.oExcep;
	}
	if(blockList==null)
	{
		CPISGeneral.ErrorLog(3,-6001,"GetVolumeBlocksList","Invalid Output Parameter for Volume Block List:NULL specified");
		throw CImageServer.oExcep;
	}
	//Check the connection
	if(!CImageServer.JtsIsrvr.getConnectionStatus())
	{
		CPISGeneral.ErrorLog(3,-6003,"GetVolumeBlocksList","No connection with Transaction Server");
		throw CImageServer.oExcep;
	}
	
	//Call the Server function to get the list
	try
	{
		// The same seven-argument server call is made by GetMissFileList_MT with a fixed last
		// value of 1; here the caller picks blockId.
		CImageServer.JtsIsrvr.NGOISGetVolBlocksList(cabinetName,volumeId,siteId,noOfBlocks,status,blockList,blockId);
		if(status.value!=0)
		{
			CPISGeneral.ErrorLog(2,status.value,"GetVolumeBlocksList",status.errorMsg);
			throw CImageServer.oExcep;
		}
	}
	catch(JtsException e)
	{
		CPISGeneral.ErrorLog(5,e.getErrorCode(),"GetVolumeBlocksList",e.errorMsg);
		throw CImageServer.oExcep;
	}	
	// Example: noOfBlocks 4 with four vector entries passes, and noOfBlocks 4 with five entries
	// fails with -6002.
	if(noOfBlocks.value!=blockList.size())
	{
		CPISGeneral.ErrorLog(5,-6002,"GetVolumeBlocksList","Invalid Vector returned by Transaction Server");
		throw CImageServer.oExcep;
	}
}

/**
 * Gets the SMS labels for the volumes on site siteId. The site is first resolved on the
 * transaction server through NGOISCheckSite; its name and type are then passed to
 * CPISIOInterface.ISGetSMSLabels, which fills noOfVolumes and smsLabels.
 */
protected static void GetSMSLabels(String cabinetName, short siteId,JPDBShort noOfVolumes,Vector smsLabels) throws JPISException
{
	// validate the arguments
	if(cabinetName==null)
	{
		CPISGeneral.ErrorLog(3,-6001,"GetSMSLabels","Invalid cabinetName specified");
		throw CImageServer.oExcep;
	}
	// Site ids must be at least 1. With a short parameter that allows 1 to 32767.
	if(siteId<=0)
	{
		CPISGeneral.ErrorLog(3,-6001,"GetSMSLabels","Invalid SiteId specified");
		throw CImageServer.oExcep;
	}
	
	if(noOfVolumes==null)
	{
		CPISGeneral.ErrorLog(3,-6001,"GetSMSLabels","Invalid Output Parameter for No of Volumes:NULL specified");
		throw CImageServer.oExcep;
	}
	if(smsLabels==null)
	{
		CPISGeneral.ErrorLog(3,-6001,"GetSMSLabels","Invalid Output Parameter for SMS Label List:NULL specified");

		throw CImageServer.oExcep;
	}
	//Check the connection
	if(!CImageServer.JtsIsrvr.getConnectionStatus())
	{
		CPISGeneral.ErrorLog(3,-6003,"GetSMSLabels","No connection with Transaction Server");
		throw CImageServer.oExcep;
	}
	// When CPISGeneral.ValidateSMS returns false, the shared exception is thrown without a log
	// entry from this method and before the site is looked up on the server.
	if(!CPISGeneral.ValidateSMS())
		throw CImageServer.oExcep;
	//Check the site
	JPDBString siteName=new JPDBString();
	// siteName and siteType are filled by NGOISCheckSite and exist only to feed the label lookup;
	// status is local and is read only for its code and message.
	JPDBShort siteType=new JPDBShort();
	JPDBInteger status=new JPDBInteger();

	try
	{
		// A site the server does not accept shows up as a nonzero status, which is logged at level
		// 2 and stops the method before any SMS work.
		CImageServer.JtsIsrvr.NGOISCheckSite(cabinetName,siteId,siteName,siteType,status);
		if(status.value!=0)
		{
			CPISGeneral.ErrorLog(2,status.value,"GetSMSLabels",status.errorMsg);
			throw CImageServer.oExcep;
		}
	}
	catch(JtsException e)
	{
		CPISGeneral.ErrorLog(5,e.getErrorCode(),"GetSMSLabels",e.errorMsg);
		throw CImageServer.oExcep;
	}
	
	try
	{
		// The label lookup goes through CPISIOInterface, not the transaction server, and no count
		// check against smsLabels follows. noOfVolumes is a short holder here, unlike the int
		// counts used by the other list methods.
		CPISIOInterface.ISGetSMSLabels(siteId,siteName.value,siteType.value,noOfVolumes,smsLabels);
	}
	catch(JPISException e)
	{
		// A JPISException from the label lookup is rethrown as the same object with no extra
		// logging, which has the same effect as letting it propagate.
		throw e;
	}
}


/**
 * Asks the server to delete every document listed in documentList from the cabinet.
 */
protected static void DeleteDocumentList(String cabinetName,int noOfDocuments,Vector documentList) throws JPISException
{
	////Validate The parameters
	if(documentList==null)
	{
		CPISGeneral.ErrorLog(3,-6001,"DeleteDocumentList","Invalid list specified");
		throw CImageServer.oExcep;
	}
	//Check the connection
	if(!CImageServer.JtsIsrvr.getConnectionStatus())
	{
		// The connection is tested before the count, so when the server is unreachable and the
		// count is also wrong, the caller gets -6003.
		CPISGeneral.ErrorLog(3,-6003,"DeleteDocumentList","No connection with Transaction Server");
		throw CImageServer.oExcep;
	}
	// noOfDocuments is a cross-check on the caller's own list. For example, 5 with a four-element
	// list fails with -6001, and nothing is sent to the server.
	if(noOfDocuments!=documentList.size())
	{
		CPISGeneral.ErrorLog(3,-6001,"DeleteDocumentList","NoOfDocuments and list size do not match");
		throw CImageServer.oExcep;
	}
	
	try
	{
		// The delete call takes no status holder, so only a JtsException signals failure here.
		CImageServer.JtsIsrvr.NGOISDeleteDocumentList(cabinetName,documentList);
	}
	catch(JtsException e)
	{
		CPISGeneral.ErrorLog(5,e.getErrorCode(),"DeleteDocumentList",e.errorMsg);
		throw CImageServer.oExcep;
	}
}

/**
 * Gets the blocks of volume volumeId that the server lists for replication to replicaSite. Two
 * server calls run in order, because the block query needs the volume's home site id, which only
 * the attribute call provides.
 */
public static void GetVolumeBlocksListForReplication(String cabinetName, short volumeId,
													 short replicaSite,JPDBInteger noOfBlocks,
													 Vector blockList) throws JPISException
{
	JPDBInteger status=new JPDBInteger();
	//Validate the parameters
	if(cabinetName==null)
	{
		CPISGeneral.ErrorLog(3,-6001,"GetVolumeBlocksListForReplication","Invalid cabinetName specified");

		throw CImageServer.oExcep;
	}
	if(volumeId<=0)
	{
		CPISGeneral.ErrorLog(3,-6001,"GetVolumeBlocksListForReplication","Invalid VolumeId specified");

		throw CImageServer.oExcep;
	}
	
	if(noOfBlocks==null)
	{
		CPISGeneral.ErrorLog(3,-6001,"GetVolumeBlocksListForReplication","Invalid Output Parameter for No of Blocks:NULL specified");
		throw CImageServer.oExcep;
	}
	if(blockList==null)
	{
		CPISGeneral.ErrorLog(3,-6001,"GetVolumeBlocksListForReplication","Invalid Output Parameter for Volume Block List:NULL specified");
		throw CImageServer.oExcep;
	}
	//Check the connection
	if(!CImageServer.JtsIsrvr.getConnectionStatus())
	{
		CPISGeneral.ErrorLog(3,-6003,"GetVolumeBlocksListForReplication","No connection with Transaction Server");

		throw CImageServer.oExcep;
	}
	//Get volume attributes
	JPDBString homeSiteName=new JPDBString();
	// Of these holders only homeSiteId is read after the attribute call. The others are needed
	// because NGOISGetVolumeAttributes requires them, and they are discarded when the method
	// returns.
	JPDBString defaultVolumePath=new JPDBString();
	
	JPDBString volumeName=new JPDBString();
	JPDBShort volumeBlockSize=new JPDBShort();
	JPDBChar replicateType=new JPDBChar();
	JPDBShort homeSiteId=new JPDBShort();
	
	//Extract the volume attributes
	try
	{
		CImageServer.JtsIsrvr.NGOISGetVolumeAttributes(cabinetName, volumeId, homeSiteId, homeSiteName, volumeName, volumeBlockSize, replicateType, defaultVolumePath, status);
		if(status.value!=0)
		{
			CPISGeneral.ErrorLog(2,status.value,"GetVolumeBlocksListForReplication/NGOISGetVolumeAttributes",status.errorMsg);
			// On every failure of either server call, the replication log is closed through
			// CPISGeneral.CloseReplicationLog after the error is logged and before the shared
			// exception is thrown.
			CPISGeneral.CloseReplicationLog();
			throw CImageServer.oExcep;
		}
	}
	catch(JtsException e)
	{
		CPISGeneral.ErrorLog(5,e.getErrorCode(),"GetVolumeBlocksListForReplication/NGOISGetVolumeAttributes",e.errorMsg);
		CPISGeneral.CloseReplicationLog();
		throw CImageServer.oExcep;
	}
	try
	{
		// The home site from the first call and the caller's replicaSite are both sent.
		// replicaSite is not range-checked in this method.
		CImageServer.JtsIsrvr.NGOISGetVolBlockListForReplication(cabinetName,volumeId,homeSiteId.value,replicaSite,noOfBlocks,status,blockList);
		if(status.value!=0)
		{
			CPISGeneral.ErrorLog(2,status.value,"GetVolumeBlocksListForReplication/NGOISGetVolBlockListForReplication",status.errorMsg);
			CPISGeneral.CloseReplicationLog();
			throw CImageServer.oExcep;
		}
	}
	catch(JtsException e)
	{
		CPISGeneral.ErrorLog(5,e.getErrorCode(),"GetVolumeBlocksListForReplication/NGOISGetVolBlockListForReplication",e.errorMsg);
		CPISGeneral.CloseReplicationLog();
		throw CImageServer.oExcep;
	}
			
	// The block count must match the vector size, as in the other list methods.
	if(noOfBlocks.value!=blockList.size())
	{
		CPISGeneral.ErrorLog(5,-6002,"GetVolumeBlocksListForReplication","Invalid Vector returned by Transaction Server");
		throw CImageServer.oExcep;
	}
}

/**
 * Asks the server to prepare one volume block for replication to replicaSite. The results come
 * back through the holder arguments: volume name, block size, replication type, new block id,
 * counts of documents replicated and still to replicate, replica path, replica site address and
 * port, volume home site, status, the document list and a create-block flag.
 */
public static void GetDocListForRepForVolumeBlock(String cabinetName, short volumeId,
													 short replicaSite, int volumeBlockId,
													 int noOfDocuments,JPDBShort volumeBlockSize,
													 JPDBString volumeName, JPDBChar replicateType, 
													 JPDBInteger newVolumeBlockId, 
													 JPDBInteger docsReplicated,JPDBInteger docsToReplicate,
													 JPDBString replicatePath, JPDBString replicaSiteAddress,
													 JPDBShort replicaSitePortId,JPDBShort volumeHomeSiteId,
													 JPDBInteger status, Vector documentList,
													 JPDBShort createBlockFlag) throws JPISException
{
	//Validate the parameters
	if(cabinetName==null)
	{
		CPISGeneral.ErrorLog(3,-6001,"GetDocListForRepForVolumeBlock","Invalid cabinetName specified");
		throw CImageServer.oExcep;
	}
	if(volumeId<=0)
	{
		CPISGeneral.ErrorLog(3,-6001,"GetDocListForRepForVolumeBlock","Invalid VolumeId specified");
		throw CImageServer.oExcep;
	}
	if(replicaSite<=0)
	{
		CPISGeneral.ErrorLog(3,-6001,"GetDocListForRepForVolumeBlock","Invalid ReplicaSite specified");
		throw CImageServer.oExcep;
	}
	// Block id 0 is accepted; only negative block ids are refused, whereas volume and replica site
	// ids must be at least 1.
	if(volumeBlockId<0)
	{
		CPISGeneral.ErrorLog(3, -6001,"GetDocListForRepForVolumeBlock","Invalid Volume BlockId specified");
		throw CImageServer.oExcep;
	}
	if(volumeBlockSize==null)
	{
		CPISGeneral.ErrorLog(3,-6001,"GetDocListForRepForVolumeBlock","Invalid Output Parameter for Volume Block Size:NULL specified");
		throw CImageServer.oExcep;
	}
	if(volumeName==null)
	{
		CPISGeneral.ErrorLog(3,-6001,"GetDocListForRepForVolumeBlock","Invalid Output Parameter for Volume Name:NULL specified");
		throw CImageServer.oExcep;
	}
	if(replicateType==null)
	{
		CPISGeneral.ErrorLog(3,-6001,"GetDocListForRepForVolumeBlock","Invalid Output Parameter for Volume Replicate Type:NULL specified");

		throw CImageServer.oExcep;
	}
	if(newVolumeBlockId==null)
	{
		CPISGeneral.ErrorLog(3, -6001, "GetDocListForRepForVolumeBlock","Invalid Output Parameter for New Volume Block Id:NULL specified");
		throw CImageServer.oExcep;
	}
	if(docsReplicated==null)
	{
		CPISGeneral.ErrorLog(3,-6001,"GetDocListForRepForVolumeBlock","Invalid Output Parameter for No of Documents Replicated:NULL specified");
		throw CImageServer.oExcep;
	}
	if(docsToReplicate==null)
	{
		CPISGeneral.ErrorLog(3,-6001,"GetDocListForRepForVolumeBlock","Invalid Output Parameter for No of Documents to Replicate:NULL specified");
		throw CImageServer.oExcep;
	}
	if(replicatePath==null)
	{
		CPISGeneral.ErrorLog(3,-6001,"GetDocListForRepForVolumeBlock","Invalid Output Parameter for Volume Block Replicate Path:NULL specified");
		throw CImageServer.oExcep;
	}
	if(replicaSiteAddress==null)
	{
		CPISGeneral.ErrorLog(3,-6001,"GetDocListForRepForVolumeBlock","Invalid Output Parameter for Replica Site Address:NULL specified");
		throw CImageServer.oExcep;
	}
	if(replicaSitePortId==null)
	{
		CPISGeneral.ErrorLog(3,-6001,"GetDocListForRepForVolumeBlock","Invalid Output Parameter for Replica Site Port Id:NULL specified");
		throw CImageServer.oExcep;
	}
	if(volumeHomeSiteId==null)
	{
		CPISGeneral.ErrorLog(3,-6001,"GetDocListForRepForVolumeBlock","Invalid Output Parameter for Volume Home Site Id:NULL specified");
		throw CImageServer.oExcep;
	}
	if(status==null)
	{
		// status is a caller holder, not a local one. The server's code and message therefore stay
		// visible to the caller after the call, including when it fails.
		CPISGeneral.ErrorLog(3,-6001,"GetDocListForRepForVolumeBlock","Invalid Output Parameter for Status:NULL specified");

		throw CImageServer.oExcep;
	}
	if(documentList==null)
	{
		CPISGeneral.ErrorLog(3,-6001,"GetDocListForRepForVolumeBlock","Invalid Output Parameter for Document List:NULL specified");
		throw CImageServer.oExcep;
	}
	if(createBlockFlag==null)
	{
		CPISGeneral.ErrorLog(3,-6001,"GetDocListForRepForVolumeBlock","Invalid Output Parameter for Create Volume Block Flag:NULL specified");
		throw CImageServer.oExcep;
	}
	//Check the connection
	if(!CImageServer.JtsIsrvr.getConnectionStatus())
	{
		CPISGeneral.ErrorLog(3,-6003,"GetDocListForRepForVolumeBlock","No connection with Transaction Server");
		throw CImageServer.oExcep;
	}
	//Validate the ClientSite
	if(CImageServer.oClientSite.getClientSite()<=0)
	{
		// The client site recorded in CImageServer.oClientSite must be positive. Otherwise -6013
		// is logged and thrown, the only use of that code in this class.
		CPISGeneral.ErrorLog(3,-6013,"GetDocListForRepForVolumeBlock","Invalid Client Site");
		throw CImageServer.oExcep;
	}
	
	//Validate the SMS
	if(!CPISGeneral.ValidateSMS())
		throw CImageServer.oExcep;
	
	// SMS validation comes after the client site check; its failure throws the shared exception
	// with no log line from this method. noOfDocsFound and resultFlag are filled by the server
	// call but never read afterwards.
	JPDBInteger noOfDocsFound = new JPDBInteger();
	JPDBShort resultFlag = new JPDBShort();
	try
	{
		// noOfDocuments and the constant (short)1 are passed as given. createBlockFlag is the last
		// argument, and the server writes the caller's holder directly.
		CImageServer.JtsIsrvr.NGOISReplicateVolBlock(cabinetName,volumeId, volumeBlockId, replicaSite, noOfDocuments, (short)1, volumeName,volumeBlockSize, replicateType, newVolumeBlockId, docsReplicated, docsToReplicate, replicatePath, replicaSiteAddress, replicaSitePortId, volumeHomeSiteId, status, documentList, noOfDocsFound, resultFlag, createBlockFlag);
		if(status.value!=0)
		{
			CPISGeneral.ErrorLog(2,status.value,"GetDocListForRepForVolumeBlock/NGOISReplicateVolBlock",status.errorMsg);
			throw CImageServer.oExcep;
		}
	}
	catch(JtsException e)
	{
		CPISGeneral.ErrorLog(5,e.getErrorCode(),"GetDocListForRepForVolumeBlock/NGOISReplicateVolBlock",e.errorMsg);
		throw CImageServer.oExcep;
	}
	
	// The document list is compared with docsToReplicate, not with noOfDocuments or
	// docsReplicated. For example, docsToReplicate 7 must come with exactly seven list entries, or
	// -6002 is thrown.
	if(docsToReplicate.value!=documentList.size())
	{
		CPISGeneral.ErrorLog(5,-6002,"GetDocListForRepForVolumeBlock","Invalid Vector returned by Transactioon Server");
		throw CImageServer.oExcep;
	}
	
}

/**
 * Counterpart of GetVolumeBlocksListForReplication that does not use the shared connection. It
 * obtains its own JtsImgSrvr, runs the same two calls, closes an owned connection on every exit,
 * and throws new JPISException objects. It does not touch the replication log.
 */
public static void GetVolumeBlocksListForReplication_MT(JtsConnection jtsSocketHandle,
			String serverName,short portId,String cabinetName, short volumeId,short replicaSite,JPDBInteger noOfBlocks,Vector blockList) throws JPISException
{
	
	JPDBInteger status=new JPDBInteger();
	
	// errMsg holds the text for the thrown exception, which may be longer than the text given to
	// the log.
	String errMsg = null;
	// bConnected becomes true only when this method opened the connection itself, and it is the
	// only guard on every close below.
	boolean bConnected=false;
	JtsImgSrvr imgServerHandle = null;
	String clientEncoding = CImageServer.ISEncoding;
	
	// sessionID is only ever set to null in this method and is passed to ErrorLog_MT as it is.
	String sessionID = null;
	
	//Validate the parameters
	if(jtsSocketHandle==null && serverName == null)
	{
		// A caller must supply either an open connection or a server name. With both null there is
		// no way to reach the server, so the call stops here.
		CPISGeneral.ErrorLog_MT(3,-6001,"GetVolumeBlocksListForReplication_MT","Invalid Socket Handle or Connection parameters to connect to Transaction Server.",bConnected,sessionID);
		errMsg = "Invalid Socket Handle or Connection parameters to connect to Transaction Server.";
		throw new JPISException(-6001,errMsg);
	}
	// Negative port values are refused even when an existing connection is supplied and the port
	// would not be used.
	if(portId < 0 || portId > 65535)
	{
		CPISGeneral.ErrorLog_MT(3,-6001,"GetVolumeBlocksListForReplication_MT","Invalid PortId specified for Transaction Server.",bConnected,sessionID);
		errMsg = "Invalid PortId : " + portId + " specified for Transaction Server.";
		throw new JPISException(-6001,errMsg);		
	}
	if(cabinetName==null)
	{
		CPISGeneral.ErrorLog_MT(3,-6001,"GetVolumeBlocksListForReplication_MT","Invalid cabinet name specified.",bConnected,sessionID);
		// The message embeds cabinetName, which is null on this path, so the text reads with the
		// word null in place of the name.
		errMsg = "Invalid Cabinet Name : "+cabinetName+" specified.";
		throw new JPISException(-6001,errMsg);
	}
	if(volumeId<=0)
	{
		CPISGeneral.ErrorLog_MT(3,-6001,"GetVolumeBlocksListForReplication_MT","Invalid VolumeId specified.",bConnected,sessionID);
		errMsg = "Invalid VolumeId : " +volumeId+ " specified.";
		throw new JPISException(-6001,errMsg);
	}
	if(replicaSite<=0)
	{
		CPISGeneral.ErrorLog_MT(3,-6001,"GetVolumeBlocksListForReplication_MT","Invalid ReplicaSite specified.",bConnected,sessionID);
		errMsg = "Invalid ReplicaSite : " + replicaSite + " specified.";
		throw new JPISException(-6001,errMsg);
	}
	if(noOfBlocks==null)
	{
		CPISGeneral.ErrorLog_MT(3,-6001,"GetVolumeBlocksListForReplication_MT","Invalid Output Parameter for No of Volume Blocks:NULL specified",bConnected,sessionID);
		errMsg = "Invalid Output Parameter for No of Volume Blocks:NULL specified";
		throw new JPISException(-6001,errMsg);
	}
	if(blockList==null)
	{
		CPISGeneral.ErrorLog_MT(3,-6001,"GetVolumeBlocksListForReplication_MT","Invalid Output Parameter for Volume Block List:NULL specified",bConnected,sessionID);
		errMsg = "Invalid Output Parameter for Volume Block List:NULL specified.";
		throw new JPISException(-6001,errMsg);
	}
	
	// When IsJNDI is set, a new JNDI connection is opened even if jtsSocketHandle was supplied, so
	// the caller's handle is ignored in that mode and the new connection is owned and closed here.
	if(CImageServer.IsJNDI) 
	{
		try
		{
			//Allocate and create connection with JNDI server.
			imgServerHandle = new JtsImgSrvr(clientEncoding);
			imgServerHandle.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory,CImageServer.ISLookupBean);
			bConnected = true;
		}
		catch(JtsException e)
		{
			// A failed connect throws before any connection exists, so there is nothing to close.
			// The server's code and message are passed on unchanged.
			sessionID = null;
			int errCode = e.getErrorCode();
			errMsg = e.errorMsg;
			CPISGeneral.ErrorLog_MT(5,errCode,"GetVolumeBlocksListForReplication_MT",errMsg,bConnected,sessionID);
			throw new JPISException(errCode,errMsg);
		}
	}
	else
	{
		//if jtsSocketHandle is NULL then create connection to transaction server.
		if(jtsSocketHandle  == null)
		{
			
			try
			{
				// Without a caller handle, a socket connection is opened to serverName and portId,
				// with 0 as the third argument, the value every socket connect in this class
				// passes.
				imgServerHandle = new JtsImgSrvr(clientEncoding);
				//connect to transaction server.
				imgServerHandle.NGOConnectToServer(serverName,portId,0);
				bConnected = true; //connected now.
			}
			catch(JtsException e)
			{
				sessionID = null;
				int errCode = e.getErrorCode();
				errMsg = e.errorMsg;
				CPISGeneral.ErrorLog_MT(5,errCode,"GetVolumeBlocksListForReplication_MT",errMsg,bConnected,sessionID);
				throw new JPISException(errCode,errMsg);
			}
		}
		else
		{
			// Wrapping the caller's connection leaves bConnected false, so this method never
			// closes that connection; the caller keeps ownership.
			imgServerHandle = new JtsImgSrvr(jtsSocketHandle,clientEncoding);
		}
	}
	
	
	//Get volume attributes
	JPDBString homeSiteName=new JPDBString();
	JPDBString defaultVolumePath=new JPDBString();
	
	JPDBString volumeName=new JPDBString();
	JPDBShort volumeBlockSize=new JPDBShort();
	JPDBChar replicateType=new JPDBChar();
	JPDBShort homeSiteId=new JPDBShort();
	
	//Extract the volume attributes
	try
	{
		// As in the shared-connection version, the attribute call is made only to learn the home
		// site id; the other holders are discarded.
		imgServerHandle.NGOISGetVolumeAttributes(cabinetName, volumeId, homeSiteId, homeSiteName, volumeName, volumeBlockSize, replicateType, defaultVolumePath, status);
		if(status.value!=0)
		{
			// The owned connection is closed before logging. The log call receives false for its
			// connection argument whatever bConnected held.
			if(bConnected)
				imgServerHandle.NGOCloseConnection();
			CPISGeneral.ErrorLog_MT(2,status.value,"GetVolumeBlocksListForReplication_MT /NGOISGetVolumeAttributes",status.errorMsg,false,sessionID);
			errMsg = status.errorMsg;
			throw new JPISException(status.value,errMsg);
		}
	}
	catch(JtsException e)
	{
		if(bConnected)//close connection with the transaction server.
			imgServerHandle.NGOCloseConnection();
		int errCode = e.getErrorCode();
		CPISGeneral.ErrorLog_MT(5,errCode,"GetVolumeBlocksListForReplication_MT"+"/NGOISGetVolumeAttributes",e.errorMsg,false,sessionID);
		errMsg = e.errorMsg;
		throw new JPISException(errCode,errMsg);
	}
	
		
	try
	{
		// The block query uses the home site found above and the validated replicaSite. A nonzero
		// status throws with the server's code and message.
		imgServerHandle.NGOISGetVolBlockListForReplication(cabinetName,volumeId,homeSiteId.value,replicaSite,noOfBlocks,status,blockList);
		if(status.value!=0)
		{
			if(bConnected)//close connection with the transaction server.
				imgServerHandle.NGOCloseConnection();
			CPISGeneral.ErrorLog_MT(2,status.value,"GetVolumeBlocksListForReplication_MT /NGOISGetVolBlockListForReplication",status.errorMsg,false,sessionID);
			errMsg = "GetVolumeBlocksListForReplication_MT /NGOISGetVolBlockListForReplication : "+status.errorMsg;
			throw new JPISException(status.value,status.errorMsg);
		}
	}
	catch(JtsException e)
	{
		if(bConnected)//close connection with the transaction server.
			imgServerHandle.NGOCloseConnection();
		int errCode = e.getErrorCode();
		CPISGeneral.ErrorLog_MT(5,errCode,"GetVolumeBlocksListForReplication_MT"+"/NGOISGetVolBlockListForReplication",e.errorMsg,false,sessionID);
		errMsg = e.errorMsg;
		throw new JPISException(errCode,errMsg);
	}
			
	// A count mismatch also closes an owned connection before throwing -6002. Together with the
	// close below, an owned connection is released on every exit after it was opened.
	if(noOfBlocks.value!=blockList.size())
	{
		if(bConnected)//close connection with the transaction server.
			imgServerHandle.NGOCloseConnection();
		CPISGeneral.ErrorLog_MT(2,-6002,"GetVolumeBlocksListForReplication_MT","Invalid Vector returned by Transaction Server",false,sessionID);
		throw new JPISException(-6002,"Invalid Vector returned by Transaction Server");
	}
	
	if(bConnected)//close connection with the transaction server.
		imgServerHandle.NGOCloseConnection();
	
}



    /**
     * Per-call version of GetDocListForRepForVolumeBlock. It takes the same inputs and holders
     * plus a connection or host and port. It has no client-site or SMS checks; after connecting it
     * goes straight to NGOISReplicateVolBlock.
     */
    static public void GetDocListForRepForVolumeBlock_MT(JtsConnection jtsConnection, java.lang.String serverName, short portId, java.lang.String sCabinetName, short volumeId, short repSite, int iVolumeBlockId, int noOfDocuments, JPDBShort repVolumeBlkSize, JPDBString repVolName, JPDBChar repType, JPDBInteger newVolBlockId, JPDBInteger noOfDocsReplicated, JPDBInteger noOfDocsToReplicate, JPDBString replBlkPath, JPDBString repSiteAddress, JPDBShort repSitePortId, JPDBShort volHomeSiteId, JPDBInteger status, java.util.Vector docIndexList, JPDBShort createBlockFlag) throws JPISException {
        JtsImgSrvr imgServer = null;
        boolean connected = false;
        String encodingScheme = CImageServer.ISEncoding;



        //Parameter Validation
        if ((jtsConnection == null) && (serverName == null)) {
            CPISGeneral.ErrorLog_MT(3, -6001, "GetDocListForRepForVolumeBlock_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null);
            throw new JPISException(-6001, "Invalid Socket Handle or Connection parameters to connect to Transaction Server.");
        }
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

        // Block id 0 passes and negative ids fail, matching the shared-connection version.
        if (iVolumeBlockId < 0) {
            CPISGeneral.ErrorLog_MT(3, -6001, "GetDocListForRepForVolumeBlock_MT", "Invalid Volume BlockId specified.", false, null);
            throw new JPISException(-6001, "Invalid Volume BlockId : " + iVolumeBlockId + " specified.");
        }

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

        if (createBlockFlag == null) {
            CPISGeneral.ErrorLog_MT(3, -6001, "GetDocListForRepForVolumeBlock_MT", "Invalid Output Parameter for Create Volume Block Flag:NULL specified", false, null);
            throw new JPISException(-6001, "Invalid Output Parameter for Create Volume Block Flag:NULL specified.");
        }

        // JNDI takes priority over a supplied jtsConnection, and only the connections opened in
        // the first two branches set connected.
        if (CImageServer.IsJNDI == true) {
            //Open connection to Server
            try {
                imgServer = new JtsImgSrvr(encodingScheme);
                imgServer.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean);
                connected = true;
            } catch (JtsException e1) {
                int err_no = e1.getErrorCode();
                CPISGeneral.ErrorLog_MT(5, err_no, "GetDocListForRepForVolumeBlock_MT", e1.errorMsg, false, null);
                throw new JPISException(err_no, e1.errorMsg);
            }
        } else {
            if (jtsConnection == null) {
                try {
                    imgServer = new JtsImgSrvr(encodingScheme);
                    imgServer.NGOConnectToServer(serverName, portId, 0);
                    connected = true;
                } catch (JtsException e1) {
                    int err_no = e1.getErrorCode();
                    CPISGeneral.ErrorLog_MT(5, err_no, "GetDocListForRepForVolumeBlock_MT", e1.errorMsg, false, null);
                    throw new JPISException(err_no, e1.errorMsg);
                }
            } else {
                // Wrapping jtsConnection leaves connected false, so none of the closes below run
                // for the caller's connection.
                imgServer = new JtsImgSrvr(jtsConnection, encodingScheme);
            }
        }
        // The server fills both of these holders, but neither is returned or read.
        JPDBInteger noOfDocsFound = new JPDBInteger();
        JPDBShort createRep = new JPDBShort();


        try {

            // createRep sits where the shared version passes resultFlag, and the constant (short)1
            // is in the same position as there. All the caller holders are written by the server
            // directly.
            imgServer.NGOISReplicateVolBlock(sCabinetName, volumeId, iVolumeBlockId, repSite, noOfDocuments, (short) 1,
            repVolName, repVolumeBlkSize, repType, newVolBlockId, noOfDocsReplicated, noOfDocsToReplicate, replBlkPath, repSiteAddress, repSitePortId, volHomeSiteId, status, docIndexList, noOfDocsFound, createRep, createBlockFlag);

            // A nonzero status closes an owned connection first, then logs at level 2 and throws
            // with the server's code and message.
            if (status.value != 0) {
                if (connected) {
                    imgServer.NGOCloseConnection();
                }
                CPISGeneral.ErrorLog_MT(2, status.value, "GetDocListForRepForVolumeBlock_MT" + "/" + "NGOISReplicateVolBlock", status.errorMsg, false, null);
                throw new JPISException(status.value, status.errorMsg);
            }
        } catch (JtsException e1) {
            if (connected) {
                imgServer.NGOCloseConnection();
            }
            int err_no = e1.getErrorCode();
            CPISGeneral.ErrorLog_MT(5, err_no, "GetDocListForRepForVolumeBlock_MT" + "/" + "NGOISReplicateVolBlock", e1.errorMsg, false, null);
            throw new JPISException(err_no, e1.errorMsg);
        }

        // As in the shared version, docsToReplicate and not noOfDocuments is checked against the
        // list: a count of 3 with a three-entry list passes, and any other size fails with -6002.
        if (noOfDocsToReplicate.value != docIndexList.size()) {
            if (connected) {
                imgServer.NGOCloseConnection();
            }
            CPISGeneral.ErrorLog_MT(2, -6002, "GetDocListForRepForVolumeBlock_MT", "Invalid Vector returned by Transaction Server", false, null);
            throw new JPISException(-6002, "Invalid Vector returned by Transaction Server");
        }

        if (connected) {
            imgServer.NGOCloseConnection();
        }
        return;

    }

    /**
     * Per-call version of GetSitesForVolume. Exception messages carry the method and the failing
     * server call as a prefix, for example GetSitesForVolume_MT/NGOISGetSitesForVolume followed by
     * the server's text.
     */
    static public void GetSitesForVolume_MT(JtsConnection jtsConnection, java.lang.String serverName, short portId, java.lang.String sCabinetName, short volumeId, JPDBInteger nosites, java.util.Vector vSiteInfoList) throws JPISException {
        JPDBInteger status = new JPDBInteger();

        JtsImgSrvr imgServer = null;
        boolean connected = false;
        String encodingScheme = CImageServer.ISEncoding;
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
            // Concatenating the null holder puts the word null into the message text.
            throw new JPISException(-6001, "GetSitesForVolume_MT : Invalid NoOfSitesFnd : " + nosites + " specified.");
        }

        if (vSiteInfoList == null) {
            CPISGeneral.ErrorLog_MT(3, -6001, "GetSitesForVolume_MT", "Invalid Output Parameter For vSiteInfoList:NULL specified.", false, null);
            throw new JPISException(-6001, "GetSitesForVolume_MT : Invalid vSiteInfoList : " + vSiteInfoList + " specified.");
        }
        // The -1 preset happens after validation but before connecting, so a connect failure
        // leaves -1 in nosites.
        nosites.value = -1;
        if (CImageServer.IsJNDI == true) {
            //Open connection to Server
            try {
                imgServer = new JtsImgSrvr(encodingScheme);
                imgServer.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean);
                connected = true;
            } catch (JtsException e1) {
                int err_no = e1.getErrorCode();
                CPISGeneral.ErrorLog_MT(5, err_no, "GetSitesForVolume_MT" + "/" + "NGOConnectToServer", e1.errorMsg, false, null);
                throw new JPISException(err_no, "GetSitesForVolume_MT" + "/" + "NGOConnectToServer : " + e1.errorMsg);
            }
        } else {
            if (jtsConnection == null) {
                try {
                    imgServer = new JtsImgSrvr(encodingScheme);
                    imgServer.NGOConnectToServer(serverName, portId, 0);
                    connected = true;
                } catch (JtsException e1) {
                    int err_no = e1.getErrorCode();
                    CPISGeneral.ErrorLog_MT(5, err_no, "GetSitesForVolume_MT" + "/" + "NGOConnectToServer", e1.errorMsg, false, null);
                    throw new JPISException(err_no, "GetSitesForVolume_MT" + "/" + "NGOConnectToServer : " + e1.errorMsg);
                }
            } else {
                imgServer = new JtsImgSrvr(jtsConnection, encodingScheme);
            }
        }

        try {
            // A status failure closes an owned connection, then logs and throws. The exception
            // path below closes first and then logs, with the same prefixed text in both the log
            // and the exception.
            imgServer.NGOISGetSitesForVolume(sCabinetName, volumeId, nosites, status, vSiteInfoList);
            if (status.value != 0) {
                if (connected) {
                    imgServer.NGOCloseConnection();
                }
                CPISGeneral.ErrorLog_MT(2, status.value, "GetSitesForVolume_MT" + "/" + "NGOISGetSitesForVolume", status.errorMsg, false, null);
                throw new JPISException(status.value, "GetSitesForVolume_MT" + "/" + "NGOISGetSitesForVolume: " + status.errorMsg);
            }
        } catch (JtsException e1) {

            if (connected) {
                imgServer.NGOCloseConnection();
            }
            int err_no = e1.getErrorCode();
            CPISGeneral.ErrorLog_MT(5, err_no, "GetSitesForVolume_MT" + "/" + "NGOISGetSitesForVolume", "GetSitesForVolume_MT" + "/" + "NGOISGetSitesForVolume: " + e1.errorMsg, false, null);
            throw new JPISException(err_no, "GetSitesForVolume_MT" + "/" + "NGOISGetSitesForVolume: " + e1.errorMsg);
        }

        // Example: nosites 2 with two vector elements passes; nosites 2 with an empty vector
        // closes an owned connection and throws -6002.
        if (nosites.value != vSiteInfoList.size()) {
            if (connected) {
                imgServer.NGOCloseConnection();
            }
            CPISGeneral.ErrorLog_MT(5, -6002, "GetSitesForVolume_MT" + "/" + "NGOISGetSitesForVolume", "GetSitesForVolume_MT" + "/" + "NGOISGetSitesForVolume: Invalid Vector returned by Transaction Server", false, null);
            throw new JPISException(-6002, "GetSitesForVolume_MT" + "/" + "NGOISGetSitesForVolume: Invalid Vector returned by Transaction Server");
        }
        if (connected) {
            imgServer.NGOCloseConnection();
        }
        return;

    }

    /**
     * Fetches the site list of a cabinet into vSiteList and its count into nosites. replicationType is
     * passed unchanged to the server call. On success, nosites.value equals vSiteList.size().
     */
    static public void GetSitesList_MT(JtsConnection jtsConnection, java.lang.String serverName, short portId, java.lang.String sCabinetName, JPDBInteger nosites, java.util.Vector vSiteList, int replicationType) throws JPISException {
        // Follows GetSitesForVolume_MT for connection choice, ownership and the -1 preset. Only
        // the two null-output messages carry a method prefix; the other messages pass the plain
        // text.
        JPDBInteger status = new JPDBInteger();
        JtsImgSrvr imgServer = null;
        boolean connected = false;
        String encodingScheme = CImageServer.ISEncoding;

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
        // Preset before connecting, so a failed connect leaves -1 in nosites for the caller to
        // see.
        nosites.value = -1;
        if (CImageServer.IsJNDI == true) {
            //Open connection to Server
            try {
                imgServer = new JtsImgSrvr(encodingScheme);
                imgServer.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean);
                connected = true;
            } catch (JtsException e1) {
                int err_no = e1.getErrorCode();
                CPISGeneral.ErrorLog_MT(5, err_no, "GetSitesList_MT" + "/" + "NGOConnectToServer", e1.errorMsg, false, null);
                throw new JPISException(err_no, e1.errorMsg);
            }
        } else {
            if (jtsConnection == null) {
                try {
                    imgServer = new JtsImgSrvr(encodingScheme);
                    imgServer.NGOConnectToServer(serverName, portId, 0);
                    connected = true;
                } catch (JtsException e1) {
                    int err_no = e1.getErrorCode();
                    CPISGeneral.ErrorLog_MT(5, err_no, "GetSitesList_MT" + "/" + "NGOConnectToServer", e1.errorMsg, false, null);
                    throw new JPISException(err_no, e1.errorMsg);
                }
            } else {
                imgServer = new JtsImgSrvr(jtsConnection, encodingScheme);
            }
        }

        try {
            // The five-argument NGOISGetSitesList is used, matching the four-argument GetSitesList
            // on the shared connection.
            imgServer.NGOISGetSitesList(sCabinetName, nosites, status, vSiteList, replicationType);
            if (status.value != 0) {
                if (connected) {
                    imgServer.NGOCloseConnection();
                }
                CPISGeneral.ErrorLog_MT(2, status.value, "GetSitesList_MT" + "/" + "NGOISGetSitesList", status.errorMsg, false, null);
                throw new JPISException(status.value, status.errorMsg);
            }
        } catch (JtsException e1) {

            if (connected) {
                imgServer.NGOCloseConnection();
            }
            int err_no = e1.getErrorCode();
            CPISGeneral.ErrorLog_MT(5, err_no, "GetSitesList_MT" + "/" + "NGOISGetSitesList", e1.errorMsg, false, null);
            throw new JPISException(err_no, e1.errorMsg);
        }
        // Example: nosites 4 with four list entries passes; any other size closes an owned
        // connection and throws -6002.
        if (nosites.value != vSiteList.size()) {
            if (connected) {
                imgServer.NGOCloseConnection();
            }
            CPISGeneral.ErrorLog_MT(5, -6002, "GetSitesList_MT" + "/" + "NGOISGetSitesList", "Invalid Vector returned by Transaction Server", false, null);
            throw new JPISException(-6002, "Invalid Vector returned by Transaction Server");
        }
        if (connected) {
            imgServer.NGOCloseConnection();
        }
        return;
    }


//Class for reports application
	//Queries the details of the specified volume 
	public static void GetVolumeAttributes_MT(JtsConnection theConn,String socketName, short portId, String cabinetName, short volId, JPDBShort iPhysicalSiteId, JPDBString opPhysicalSiteName, JPDBString opVolumeName, JPDBShort iVolumeBlockSize, JPDBChar iRepType, JPDBString opDefaultVolume) throws JPISException {
		//Variable declaration
		JtsImgSrvr connobj=null;
		// Per-call version of GetVolumeAttributes. The null checks of the six holders form an
		// else-if chain, but since each branch throws, this acts the same as separate checks and
		// reports only the first null holder.
		JPDBInteger error=new JPDBInteger();	
		boolean Connected = false;
		String encoding = CImageServer.ISEncoding;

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
		if (volId <= 0) {
			CPISGeneral.ErrorLog_MT(3,-6001,"GetVolumeAttributes_MT","Invalid VolumeId specified.", false, null);
			throw new JPISException(-6001,"Invalid VolumeId : "+volId+" specified.");
		}
		
		//Parameter validation
		if (iPhysicalSiteId == null) {
			// The message concatenates the null holder, so it reads with the word null after the
			// parameter name.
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
		
		// JNDI takes priority over theConn. Connected is set only after a successful connect, and
		// it alone decides whether this method closes the connection.
		if(CImageServer.IsJNDI==true){
			try{
				connobj = new JtsImgSrvr(encoding);
				connobj.NGOConnectToServer(CImageServer.ISProviderURL,CImageServer.ISJndiContextFactory,CImageServer.ISLookupBean);
				Connected = true;
			}
			//Exception handling
			catch (JtsException eexception) {
				int EDMSErrNo = eexception.getErrorCode();				   
				CPISGeneral.ErrorLog_MT(5,EDMSErrNo,"GetVolumeAttributes_MT/NGOConnectToServer",eexception.errorMsg, false, null);
				throw new JPISException(EDMSErrNo,eexception.errorMsg);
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
					int EDMSErrNo = eexception.getErrorCode();				   
					CPISGeneral.ErrorLog_MT(5,EDMSErrNo,"GetVolumeAttributes_MT/NGOConnectToServer",eexception.errorMsg, false, null);
					throw new JPISException(EDMSErrNo,eexception.errorMsg);
				}
			}
			else{
				// Wrapping theConn leaves Connected false, so the caller's connection stays open
				// whatever happens below.
				connobj = new JtsImgSrvr(theConn,encoding);
			}
		}	

		// error is the local status holder. A nonzero value closes an owned connection, logs at
		// level 2 and throws the server's code and message. No count check follows, because all
		// the results are single holders.
		try{
			//Calls function in transaction server
			connobj.NGOISGetVolumeAttributes(cabinetName,volId,iPhysicalSiteId,opPhysicalSiteName,opVolumeName,iVolumeBlockSize,iRepType,opDefaultVolume,error);
			//IF ERROR IN QUERYING
			if(error.value!=0){
				//Close the connection if the current thread had created it
				if(Connected){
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
			int errorCode=eexception.getErrorCode();
			String errorMsg=eexception.errorMsg;
			CPISGeneral.ErrorLog_MT(5,errorCode,"GetVolumeAttributes_MT/NGOISGetVolumeAttributes",errorMsg, false, null);
			throw new JPISException(errorCode,errorMsg);			
		}

		//Close the connection if the current thread had created it
		if(Connected){
			// Reached only after a zero status, so the holders now hold the server's values.
			connobj.NGOCloseConnection();
		}
	}
	
	//Queries the list of volumes for the specified cabinet (All the volumes irrespective of the sites on which they exist)
	public static void GetVolumesList_MT(JtsConnection theConn,String socketName,short portId,String cabinetName,JPDBInteger oNoOfVolumes,Vector vVolumeList) throws JPISException{
		//Variable declaration
		JtsImgSrvr connobj=null;		
		// Per-call version of GetVolumesList. The status holder starts as null and is created
		// inside the try, just before the server call.
		boolean Connected=false;
		JPDBInteger error=null;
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
		
		if (oNoOfVolumes == null) {
			CPISGeneral.ErrorLog_MT(3,-6001,"GetVolumesList_MT","Invalid Output Parameter For oNoOfVolumes:NULL specified.", false, null);
			throw new JPISException(-6001,"GetVolumesList_MT : Invalid oNoOfVolumes : "+oNoOfVolumes+" specified.");
		}
		
		if (vVolumeList == null) {
			CPISGeneral.ErrorLog_MT(3,-6001,"GetVolumesList_MT","Invalid Output Parameter For vVolumeList:NULL specified.", false, null);
			throw new JPISException(-6001,"GetVolumesList_MT : Invalid vVolumeList : "+vVolumeList+" specified.");
		}
		
		// Connection choice follows the other _MT methods: JNDI first, then a socket to socketName
		// and portId when theConn is null, otherwise the wrapped theConn.
		if(CImageServer.IsJNDI==true){
			try{
				connobj = new JtsImgSrvr(encoding);
				connobj.NGOConnectToServer(CImageServer.ISProviderURL,CImageServer.ISJndiContextFactory,CImageServer.ISLookupBean);
				Connected = true;
			}
			//Exception handling
			catch (JtsException eexception) {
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
				// This method logs before closing an owned connection, the reverse of
				// GetVolumeAttributes_MT. Both orders end with the connection closed and the
				// exception thrown.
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
			int errorCode=eexception.getErrorCode();
			CPISGeneral.ErrorLog_MT(5,errorCode,"GetVolumesList_MT",eexception.errorMsg, false, null);
			//Close the connection if the current thread had created it
			if(Connected){
				connobj.NGOCloseConnection();
			}	
			throw new JPISException(errorCode,"GetVolumesList_MT/NGOISGetVolumesList : "+eexception.errorMsg);			
		}		
		//Checks if the number of volumes actually retrieved from server is equal to the number specified by the server.
		//Closes the connection if the number is not the same.
		if(oNoOfVolumes.value!=vVolumeList.size()){
			// Example: oNoOfVolumes 5 with five list entries passes; five with six entries logs
			// -6002, closes an owned connection and throws.
			CPISGeneral.ErrorLog_MT(5,-6002,"GetVolumesList_MT","Invalid Vector returned by Transaction Server", false, null);
			if(Connected){
				connobj.NGOCloseConnection();
			}	
			throw new JPISException(-6002,"GetVolumesList_MT : Invalid Vector returned by Transaction Server");
		}
		//Close the connection if the current thread had created it
		if(Connected){
			connobj.NGOCloseConnection();
		}
	}
	
	//Queries replication status for all the sites on which the volume and metadata exist
	public static void GetVolumeReplicationStatus_MT(JtsConnection theConn,String socketName,short portId,String cabinetName,short volId,JPDBShort volHomeSite,JPDBInteger NoOfDocsOnHomeSite,JPDBInteger oNoOfRepSites,Vector vReplicaStatList) throws JPISException{		
		//Variable Declaration
		JtsImgSrvr connobj= null;
		// Per-call version of GetVolumeReplicationStatus. It returns the home site, the home site
		// document count and one replica status entry per site, checked against oNoOfRepSites.
		JPDBInteger error=new JPDBInteger();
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
		if (cabinetName == null) {
			CPISGeneral.ErrorLog_MT(3,-6001,"GetVolumeReplicationStatus_MT","Invalid cabinetName specified", false, null);
			throw new JPISException(-6001,"GetVolumeReplicationStatus_MT : Invalid Cabinet Name (null) specified.");
		}
		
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
		
		// A new JNDI connection overrides theConn when IsJNDI is set, and is owned and closed
		// here.
		if(CImageServer.IsJNDI==true){
			try{
				connobj = new JtsImgSrvr(encoding);
				connobj.NGOConnectToServer(CImageServer.ISProviderURL,CImageServer.ISJndiContextFactory,CImageServer.ISLookupBean);
				Connected = true;
			}
			//Exception handling
			catch (JtsException eexception) {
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
					int EDMSErrNo = eexception.getErrorCode();				   
					CPISGeneral.ErrorLog_MT(5,EDMSErrNo,"GetVolumeReplicationStatus_MT/NGOConnectToServer",eexception.errorMsg, false, null);
					throw new JPISException(EDMSErrNo,"GetVolumeReplicationStatus_MT/NGOConnectToServer : "+eexception.errorMsg);
				}
			}
			else{
				connobj = new JtsImgSrvr(theConn,encoding);
			}
		}			

		try{			
			//Calls function in transaction server
			connobj.NGOISGetVolumeReplicationStatus(cabinetName,volId,volHomeSite,NoOfDocsOnHomeSite,oNoOfRepSites,error,vReplicaStatList);
			//IF ERROR IN QUERYING
			if(error.value!=0){				
				//Close the connection if the current thread had created it
				CPISGeneral.ErrorLog_MT(2,error.value,"GetVolumeReplicationStatus_MT",error.errorMsg, false, null);
				// The status is logged before an owned connection is closed, and the thrown
				// message names both the method and the server call.
				if(Connected){
					connobj.NGOCloseConnection();				
				}
				throw new JPISException(error.value,"GetVolumeReplicationStatus_MT/NGOISGetVolumeReplicationStatus : "+error.errorMsg);
			}
		}

		catch(JtsException eexception){
			//Exception handling
			int errorCode=eexception.getErrorCode();
			String errorMsg=eexception.errorMsg;
			CPISGeneral.ErrorLog_MT(5,errorCode,"GetVolumeReplicationStatus_MT",errorMsg, false, null);
			//Close the connection if the current thread had created it
			if(Connected){
				connobj.NGOCloseConnection();
			}
			throw new JPISException(errorCode,"GetVolumeReplicationStatus_MT/NGOISGetVolumeReplicationStatus : "+errorMsg);			
		}
		//Checks if the number of Replication sites actually retrieved from server is equal to the number specified by the server.
		//Closes the connection if the number is not the same.
		if(oNoOfRepSites.value!=vReplicaStatList.size()){
			// Only oNoOfRepSites is compared with the vector; NoOfDocsOnHomeSite is returned as
			// the server wrote it.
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

/**
 * The <code>CPISReportTxn</code> Class has the API's to do an Image Transaction.   
 *  Transaction Occurs on an isIndex.An isIndex is a combination of the DocIndex and the VolumeId.
 *  
 */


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
    // tnRetVal is the server status holder. blnTcpConnectionOpened is the ownership flag and is
    // set after a JNDI connect as well as after a socket connect.
    JPDBInteger tnRetVal=new JPDBInteger();
    JtsImgSrvr tSrvr=null;
    boolean blnTcpConnectionOpened=false;
    String ErrorMsg=null;
    int nErrCode;
    String encoding=CImageServer.ISEncoding;

    // Either an open connection or a host is required; the message is built once in ErrorMsg and
    // reused for the log, with a method prefix added for the exception.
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

    if((port <0) ||
       (port >65535)) {
      // Invalid Port Id to connect to the Socket
      ErrorMsg="Invalid PortId specified for Transaction Server.";
      CPISGeneral.ErrorLog_MT(3,
                              -6001,
                              "GetVolumeIdFromName_MT",
                              ErrorMsg,
                              false,
                              null);
      throw new JPISException(-6001,
                              "GetVolumeIdFromName_MT : Invalid PortId : "+port+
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
      // The same 35-character limit as GetVolumeIdFromName: a 36-character name fails here with
      // -6001, and the message quotes the name.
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

      throw new JPISException(-6001,
                              "GetVolumeIdFromName_MT: Invalid VolumeId"+
                              " : "+VolumeIdOut+
                              " specified.");
    }


    if(CImageServer.IsJNDI==true) {
      try{
          tSrvr=new JtsImgSrvr(encoding);
          tSrvr.NGOConnectToServer(CImageServer.ISProviderURL,
                                   CImageServer.ISJndiContextFactory,
                                   CImageServer.ISLookupBean);
          blnTcpConnectionOpened=true;
      } catch(JtsException je){
        // tSrvr is reset to null on a failed connect; the method throws straight after, so that
        // value is not used again.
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
            // The caller's tConn is wrapped without setting the flag, so none of the closes below
            // apply to it.
            tSrvr = new JtsImgSrvr(tConn,encoding);
          }
    }

    try {
      // VolumeIdOut is written by the server directly. The status is checked next, and a nonzero
      // value closes an owned connection before the exception is thrown.
      tSrvr.NGOISGetVolumeId(CabinetName, VolumeName,VolumeIdOut,tnRetVal);

      if (tnRetVal.value != 0) {
        nErrCode=tnRetVal.value;
        CPISGeneral.ErrorLog_MT(2,
                            nErrCode,
                            "GetVolumeIdFromName_MT",
                            tnRetVal.errorMsg,
                            false,
                            null);

        ErrorMsg="GetVolumeIdFromName_MT/NGOISGetVolumeId : "+tnRetVal.errorMsg;
        if(blnTcpConnectionOpened==true) {
          tSrvr.NGOCloseConnection();
        }
        throw new JPISException(nErrCode,ErrorMsg);
      }
    } catch(JtsException e){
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
    // Closes an owned connection on success; a wrapped caller connection is left open.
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
    // Per-call version of GetDataReport. The checks run in this order: connection parameters,
    // port, cabinet, volume id, then DocSum. ReportType is forwarded unchecked.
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

    if((port <0) ||
       (port >65535)) {
      // Invalid Port Id to connect to the Socket
      ErrorMsg="Invalid PortId specified for Transaction Server.";
      CPISGeneral.ErrorLog_MT(3,
                              -6001,
                              "GetDataReport_MT",
                              ErrorMsg,
                              false,
                              null);
      throw new JPISException(-6001,
                              "GetDataReport_MT : Invalid PortId : "+port+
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
    // Volume ids must be at least 1; the message quotes the rejected id.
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

    // JNDI takes priority over tConn; only the connections opened in the first two branches are
    // owned here.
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
      // DocSum is written by the server directly. On a nonzero status, the log names the server
      // call and the exception message has the same prefix.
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
   // An owned connection is closed after a successful report; the caller's connection stays open.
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
    // Per-call version of GetPeriodicDataReport. StartDate and EndDate are forwarded without
    // parsing or null checks, so their format and order are left to the server.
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

    if((port <0) ||
       (port >65535)) {
      // Invalid Port Id to connect to the Socket
      ErrorMsg="Invalid PortId specified for Transaction Server.";
      CPISGeneral.ErrorLog_MT(3,
                              -6001,
                              "GetPeriodicDataReport_MT",
                              ErrorMsg,
                              false,
                              null);
      throw new JPISException(-6001,
                              "GetPeriodicDataReport_MT : Invalid PortId : "+port+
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
      // As in GetDataReport_MT, the volume id is checked after the cabinet and before DocSum.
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

    // The same three-way connection choice as the other _MT methods, with the same ownership flag.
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
      // The two dates sit between the report type and the sum holder in the argument list, as in
      // the shared version.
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
    // Closing only when the flag is set leaves a caller-supplied connection usable after the
    // report.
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
    // Per-call version of GetDocSize. The document comes from the m_sVolumeId and m_nDocIndex
    // fields of ISIndex, and DocSize receives its size.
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

    if((port <0) ||
       (port >65535)) {
      // Invalid Port Id to connect to the Socket
      ErrorMsg="Invalid PortId specified for Transaction Server.";
      CPISGeneral.ErrorLog_MT(3,
                              -6001,
                              "GetDocSize_MT",
                              ErrorMsg,
                              false,
                              null);
      throw new JPISException(-6001,
                              "GetDocSize_MT : Invalid PortId : "+port+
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

   // JNDI first, then a socket to host and port, otherwise the wrapped tConn.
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

      // Only the index's volume id and document index are sent; the volume id inside ISIndex is
      // not range-checked here.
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
    // Closes an owned connection after a zero status; DocSize then holds the server's value.
    if(blnTcpConnectionOpened==true) {
      tSrvr.NGOCloseConnection();
    }
  }

	public static void GetVolumeBlocksList_MT(JtsConnection vptsHandle,
										String vpJnipsvrHost,
										short vJnipsvrPort,
										String VpCabName,
										short vVolumeId,
										short vStartIndex,
										JPDBInteger vpNoOfBlocks,
										java.util.Vector vVolBlocksList)	/* Out Param */
		throws JPISException
	{
		// vtsHandle is typed JtsConnection but is only ever assigned a JtsImgSrvr, which is why
		// every server call below casts it back to JtsImgSrvr.
		JPDBInteger vStatusObj=new JPDBInteger();
		// vOpen_New_Connection is 1 only when this method opened the connection and 0 when it
		// wraps vptsHandle. Every close is guarded by it being nonzero.
		int vOpen_New_Connection=0;
		JtsConnection vtsHandle=null;
		String vEncoding=CImageServer.ISEncoding;

		if (vptsHandle == null && vpJnipsvrHost == null)
		{
			CPISGeneral.ErrorLog_MT(3, -6001, 
								"GetVolumeBlocksList_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
								false, null);
			throw new JPISException(-6001,
										"GetVolumeBlocksList_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.");
		}
		if (vJnipsvrPort<0 || vJnipsvrPort>65535)
		{
			CPISGeneral.ErrorLog_MT(3, -6001, 
								"GetVolumeBlocksList_MT", "Invalid PortId specified for Transaction Server.",
								false, null);
			throw new JPISException(-6001,
										"GetVolumeBlocksList_MT : Invalid PortId : "+
										vJnipsvrPort+" specified for Transaction Server.");
		}
		if (VpCabName==null)
		{
			CPISGeneral.ErrorLog_MT(3, -6001, 
									"GetVolumeBlocksList_MT", "Invalid cabinetName specified",
										false, null);
			throw new JPISException(-6001,
										"GetVolumeBlocksList_MT : Invalid cabinetName (null) specified.");
		}
		// vStartIndex is not checked, but the volume id must be at least 1.
		if (vVolumeId<=0)
		{
			CPISGeneral.ErrorLog_MT(3, -6001, 
									"GetVolumeBlocksList_MT", "Invalid VolumeId specified",
										false, null);
			throw new JPISException(-6001,
										"GetVolumeBlocksList_MT : Invalid VolumeId :"+
										vVolumeId+" specified.");
		}
		if (vpNoOfBlocks==null)
		{
			CPISGeneral.ErrorLog_MT(3, -6001, 
									"GetVolumeBlocksList_MT", "Invalid Output Parameter For NoOfBlocks:NULL specified.",
										false, null);
			throw new JPISException(-6001,
										"GetVolumeBlocksList_MT : Invalid NoOfBlocks : "+
										vpNoOfBlocks+" specified.");
		}
		if (vVolBlocksList==null)
		{
			CPISGeneral.ErrorLog_MT(3, -6001, 
									"GetVolumeBlocksList_MT", "Invalid Output Parameter For vVolBlocksList:NULL specified.",
										false, null);
			throw new JPISException(-6001,
										"GetVolumeBlocksList_MT : Invalid vVolBlocksList : "+
										vVolBlocksList+" specified.");
		}
		
		// Connect through JNDI, open a new socket connection, or reuse the caller's connection
		if(CImageServer.IsJNDI){
			try
			{
				vtsHandle = new JtsImgSrvr(vEncoding);
				((JtsImgSrvr)vtsHandle).NGOConnectToServer(CImageServer.ISProviderURL,
															CImageServer.ISJndiContextFactory,
															CImageServer.ISLookupBean);
				vOpen_New_Connection=1;
			}
			catch(JtsException vje)
			{
				int vErrorNo=vje.getErrorCode();

				CPISGeneral.ErrorLog_MT(5, vErrorNo,
										"GetVolumeBlocksList_MT/NGOConnectToServer", vje.errorMsg,
										false, null);
				throw new JPISException(vErrorNo,
										"GetVolumeBlocksList_MT/NGOConnectToServer : "+vje.errorMsg);
			}
		}
		else if(vptsHandle==null)
		{
			try
			{
				vtsHandle = new JtsImgSrvr(vEncoding);
				((JtsImgSrvr)vtsHandle).NGOConnectToServer(vpJnipsvrHost,
															vJnipsvrPort,
															0);
				vOpen_New_Connection=1;
			}
			catch(JtsException vje)
			{
				int vErrorNo=vje.getErrorCode();

				CPISGeneral.ErrorLog_MT(5, vErrorNo,
										"GetVolumeBlocksList_MT/NGOConnectToServer", vje.errorMsg,
										false, null);
				throw new JPISException(vErrorNo,
										"GetVolumeBlocksList_MT/NGOConnectToServer : "+vje.errorMsg);
			}
		}
		else
		{
			// Wrapping vptsHandle leaves vOpen_New_Connection at 0, so the caller's connection is
			// never closed here.
			vtsHandle = new JtsImgSrvr(vptsHandle, vEncoding);
		}
		
		try
		{
			((JtsImgSrvr)vtsHandle).NGOISGetVolBlocksList(VpCabName,
														vVolumeId,
														vStartIndex,
														vpNoOfBlocks,
														vStatusObj,
														vVolBlocksList);

			// A nonzero status is logged at level 2 before an owned connection is closed; the
			// exception message joins the method and call names with the server's text.
			if (vStatusObj.value!=0)
			{
				CPISGeneral.ErrorLog_MT(2, vStatusObj.value, "GetVolumeBlocksList_MT",
											vStatusObj.errorMsg, false, null);
				String methodName="GetVolumeBlocksList_MT/NGOISGetVolBlocksList";

				if (vOpen_New_Connection!=0)
					((JtsImgSrvr)vtsHandle).NGOCloseConnection();
				throw new JPISException(vStatusObj.value, methodName+" : "+vStatusObj.errorMsg);
			}
		}
		catch(JtsException vje)
		{
			int		vErrorNo=vje.getErrorCode();

			CPISGeneral.ErrorLog_MT(5,vErrorNo, "GetVolumeBlocksList_MT", 
										vje.errorMsg,false, null);
			String methodName="GetVolumeBlocksList_MT/NGOISGetVolBlocksList";

			if (vOpen_New_Connection!=0)
				((JtsImgSrvr)vtsHandle).NGOCloseConnection();
			throw new JPISException(vErrorNo, methodName+" : "+vje.errorMsg);
		}
		// Example: vpNoOfBlocks 10 with ten list entries passes; ten with nine entries logs -6002,
		// closes an owned connection and throws.
		if (vpNoOfBlocks.value!=vVolBlocksList.size())
		{
			CPISGeneral.ErrorLog_MT(5,-6002, "GetVolumeBlocksList_MT", 
										"Invalid Vector returned by Transaction Server",false, null);
			String errString = "GetVolumeBlocksList_MT : Invalid Vector returned by Transaction Server";
			
			if (vOpen_New_Connection!=0)
				((JtsImgSrvr)vtsHandle).NGOCloseConnection();
			throw new JPISException(-6002, errString);
		}
		
		if (vOpen_New_Connection!=0)
			((JtsImgSrvr)vtsHandle).NGOCloseConnection();

		return;
	}// GetVolumeBlocksList_MT(JtsConnection vptsHandle,.... )ends

	/**
	 * Sorted and paged variant of GetVolumeBlocksList_MT.
	 */
	public static void GetVolumeBlocksList_MT(JtsConnection vptsHandle,
			String vpJnipsvrHost,
			short vJnipsvrPort,
			String VpCabName,
			short vVolumeId,
			short vStartIndex,
			String sortField,
			String sortOrder,
			int pageStart,
			int pageSize,
			JPDBInteger vpNoOfBlocks,
			JPDBInteger noOfRecordsFetched,
			JPDBInteger totalNoOfRecords,
			java.util.Vector vVolBlocksList,
			int vFlags)	/* Out Param: vVolBlocksList */
			throws JPISException
	{
		// Besides vStartIndex, this variant forwards sortField, sortOrder, pageStart, pageSize and
		// vFlags unchecked. The server fills noOfRecordsFetched and totalNoOfRecords, which are
		// only null-checked beforehand.
		JPDBInteger vStatusObj=new JPDBInteger();
		int vOpen_New_Connection=0;
		JtsConnection vtsHandle=null;
		String vEncoding=CImageServer.ISEncoding;

		if (vptsHandle == null && vpJnipsvrHost == null)
		{
			CPISGeneral.ErrorLog_MT(3, -6001, 
					"GetVolumeBlocksList_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
					false, null);
			throw new JPISException(-6001,
					"GetVolumeBlocksList_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.");
		}
		if (vJnipsvrPort<0 || vJnipsvrPort>65535)
		{
			CPISGeneral.ErrorLog_MT(3, -6001, 
					"GetVolumeBlocksList_MT", "Invalid PortId specified for Transaction Server.",
					false, null);
			throw new JPISException(-6001,
					"GetVolumeBlocksList_MT : Invalid PortId : "+
					vJnipsvrPort+" specified for Transaction Server.");
		}
		if (VpCabName==null)
		{
			CPISGeneral.ErrorLog_MT(3, -6001, 
					"GetVolumeBlocksList_MT", "Invalid cabinetName specified",
					false, null);
			throw new JPISException(-6001,
					"GetVolumeBlocksList_MT : Invalid cabinetName (null) specified.");
		}
		if (vVolumeId<=0)
		{
			CPISGeneral.ErrorLog_MT(3, -6001, 
					"GetVolumeBlocksList_MT", "Invalid VolumeId specified",
					false, null);
			throw new JPISException(-6001,
					"GetVolumeBlocksList_MT : Invalid VolumeId :"+
					vVolumeId+" specified.");
		}
		if (vpNoOfBlocks==null)
		{
			CPISGeneral.ErrorLog_MT(3, -6001, 
					"GetVolumeBlocksList_MT", "Invalid Output Parameter For NoOfBlocks:NULL specified.",
					false, null);
			throw new JPISException(-6001,
					"GetVolumeBlocksList_MT : Invalid NoOfBlocks : "+
					vpNoOfBlocks+" specified.");
		}
		// Both paging outputs must be non-null holders even when the caller does not need them.
		if (noOfRecordsFetched==null)
		{
			CPISGeneral.ErrorLog_MT(3, -6001, 
					"GetVolumeBlocksList_MT", "Invalid Output Parameter For NoOfRecordsFetched:NULL specified.",
					false, null);
			throw new JPISException(-6001,
					"GetVolumeBlocksList_MT : Invalid NoOfRecordsFetched : "+
					noOfRecordsFetched+" specified.");
		}		
		if (totalNoOfRecords==null)
		{
			CPISGeneral.ErrorLog_MT(3, -6001, 
					"GetVolumeBlocksList_MT", "Invalid Output Parameter For TotalNoOfRecords:NULL specified.",
					false, null);
			throw new JPISException(-6001,
					"GetVolumeBlocksList_MT : Invalid TotalNoOfRecords : "+
					totalNoOfRecords+" specified.");
		}
		if (vVolBlocksList==null)
		{
			CPISGeneral.ErrorLog_MT(3, -6001, 
					"GetVolumeBlocksList_MT", "Invalid Output Parameter For vVolBlocksList:NULL specified.",
					false, null);
			throw new JPISException(-6001,
					"GetVolumeBlocksList_MT : Invalid vVolBlocksList : "+
					vVolBlocksList+" specified.");
		}

		// Connect through JNDI, open a new socket connection, or reuse the caller's connection
		if(CImageServer.IsJNDI){
			try
			{
				vtsHandle = new JtsImgSrvr(vEncoding);
				((JtsImgSrvr)vtsHandle).NGOConnectToServer(CImageServer.ISProviderURL,
						CImageServer.ISJndiContextFactory,
						CImageServer.ISLookupBean);
				vOpen_New_Connection=1;
			}
			catch(JtsException vje)
			{
				int vErrorNo=vje.getErrorCode();

				CPISGeneral.ErrorLog_MT(5, vErrorNo,
						"GetVolumeBlocksList_MT/NGOConnectToServer", vje.errorMsg,
						false, null);
				throw new JPISException(vErrorNo,
						"GetVolumeBlocksList_MT/NGOConnectToServer : "+vje.errorMsg);
			}
		}
		else if(vptsHandle==null)
		{
			try
			{
				vtsHandle = new JtsImgSrvr(vEncoding);
				((JtsImgSrvr)vtsHandle).NGOConnectToServer(vpJnipsvrHost,
						vJnipsvrPort,
						0);
				vOpen_New_Connection=1;
			}
			catch(JtsException vje)
			{
				int vErrorNo=vje.getErrorCode();

				CPISGeneral.ErrorLog_MT(5, vErrorNo,
						"GetVolumeBlocksList_MT/NGOConnectToServer", vje.errorMsg,
						false, null);
				throw new JPISException(vErrorNo,
						"GetVolumeBlocksList_MT/NGOConnectToServer : "+vje.errorMsg);
			}
		}
		else
		{
			vtsHandle = new JtsImgSrvr(vptsHandle, vEncoding);
		}

		// The thirteen-argument NGOISGetVolBlocksList is used, with the status holder between the
		// block count and the two paging counts.
		try
		{
			((JtsImgSrvr)vtsHandle).NGOISGetVolBlocksList(VpCabName,
					vVolumeId,
					vStartIndex,
					sortField,
					sortOrder,
					pageStart,
					pageSize,
					vpNoOfBlocks,
					vStatusObj,
					noOfRecordsFetched,
					totalNoOfRecords,
					vVolBlocksList,
					vFlags);

			if (vStatusObj.value!=0)
			{
				CPISGeneral.ErrorLog_MT(2, vStatusObj.value, "GetVolumeBlocksList_MT",
						vStatusObj.errorMsg, false, null);
				String methodName="GetVolumeBlocksList_MT/NGOISGetVolBlocksList";

				if (vOpen_New_Connection!=0)
					((JtsImgSrvr)vtsHandle).NGOCloseConnection();
				throw new JPISException(vStatusObj.value, methodName+" : "+vStatusObj.errorMsg);
			}
		}
		catch(JtsException vje)
		{
			int		vErrorNo=vje.getErrorCode();

			CPISGeneral.ErrorLog_MT(5,vErrorNo, "GetVolumeBlocksList_MT", 
					vje.errorMsg,false, null);
			String methodName="GetVolumeBlocksList_MT/NGOISGetVolBlocksList";

			if (vOpen_New_Connection!=0)
				((JtsImgSrvr)vtsHandle).NGOCloseConnection();
			throw new JPISException(vErrorNo, methodName+" : "+vje.errorMsg);
		}
		// The size check still compares vpNoOfBlocks with the vector; noOfRecordsFetched and
		// totalNoOfRecords are returned as the server wrote them.
		if (vpNoOfBlocks.value!=vVolBlocksList.size())
		{
			CPISGeneral.ErrorLog_MT(5,-6002, "GetVolumeBlocksList_MT", 
					"Invalid Vector returned by Transaction Server",false, null);
			String errString = "GetVolumeBlocksList_MT : Invalid Vector returned by Transaction Server";

			if (vOpen_New_Connection!=0)
				((JtsImgSrvr)vtsHandle).NGOCloseConnection();
			throw new JPISException(-6002, errString);
		}

		if (vOpen_New_Connection!=0)
			((JtsImgSrvr)vtsHandle).NGOCloseConnection();

		return;
	}// GetVolumeBlocksList_MT(JtsConnection vptsHandle,.... )ends




	public static void GetSMSLabels_MT(JtsConnection vptsHandle,
									String vpJnipsvrHost,
									short vJnipsvrPort,
									String vpCabName,
									short vSiteId,
									JPDBShort vpNoOfVol,
									java.util.Vector vVolList)		/* Out Param */
		throws JPISException
	{
		// Per-call version of GetSMSLabels. It resolves the site with NGOISCheckSite and then asks
		// CPISIOInterface.ISGetSMSLabels_MT for the labels. It does not call
		// CPISGeneral.ValidateSMS first.
		String	vMethodName;
		int vOpen_New_Connection=0;
		JtsConnection vtsHandle=null;
		String vEncoding=CImageServer.ISEncoding;

		if (vptsHandle == null && vpJnipsvrHost == null)
		{
			CPISGeneral.ErrorLog_MT(3, -6001, 
								"GetSMSLabels_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
								false, null);
			throw new JPISException(-6001,
										"GetSMSLabels_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.");
		}
		if (vJnipsvrPort<0 || vJnipsvrPort>65535)
		{
			CPISGeneral.ErrorLog_MT(3, -6001, 
								"GetSMSLabels_MT", "Invalid PortId specified for Transaction Server.",
								false, null);
			throw new JPISException(-6001,
										"GetSMSLabels_MT : Invalid PortId : "+
										vJnipsvrPort+" specified for Transaction Server.");
		}
		if (vpCabName==null)
		{
			CPISGeneral.ErrorLog_MT(3, -6001, 
									"GetSMSLabels_MT", "Invalid cabinet Name specified",
										false, null);
			throw new JPISException(-6001,
										"GetSMSLabels_MT : Invalid cabinet Name (null) specified.");
		}
		// Site ids must be at least 1; the message quotes the rejected id.
		if (vSiteId<=0)
		{
			CPISGeneral.ErrorLog_MT(3, -6001, 
									"GetSMSLabels_MT", "Invalid SiteId specified",
										false, null);
			throw new JPISException(-6001,
										"GetSMSLabels_MT : Invalid SiteId :"+
										vSiteId+" specified.");
		}
		if (vpNoOfVol==null)
		{
			CPISGeneral.ErrorLog_MT(3, -6001, 
									"GetSMSLabels_MT", "Invalid Output Parameter For NoOfVol:NULL specified.",
										false, null);
			throw new JPISException(-6001,
										"GetSMSLabels_MT : Invalid NoOfVol : "+
										vpNoOfVol+" specified.");
		}
		if (vVolList==null)
		{
			CPISGeneral.ErrorLog_MT(3, -6001, 
									"GetSMSLabels_MT", "Invalid Output Parameter For VolList:NULL specified.",
										false, null);
			throw new JPISException(-6001,
										"GetSMSLabels_MT : Invalid VolList : "+
										vVolList+" specified.");
		}

		// Connect through JNDI, open a new socket connection, or reuse the caller's connection
		if(CImageServer.IsJNDI){
			try
			{
				vtsHandle = new JtsImgSrvr(vEncoding);
				((JtsImgSrvr)vtsHandle).NGOConnectToServer(CImageServer.ISProviderURL,
															CImageServer.ISJndiContextFactory,
															CImageServer.ISLookupBean);
				vOpen_New_Connection=1;
			}
			catch(JtsException vje)
			{
				int vErrorNo=vje.getErrorCode();

				CPISGeneral.ErrorLog_MT(5, vErrorNo,
										"GetSMSLabels_MT/NGOConnectToServer", vje.errorMsg,
										false, null);
				throw new JPISException(vErrorNo,
										"GetSMSLabels_MT/NGOConnectToServer : "+vje.errorMsg);
			}
		}
		else if(vptsHandle==null)
		{
			try
			{
				vtsHandle = new JtsImgSrvr(vEncoding);
				((JtsImgSrvr)vtsHandle).NGOConnectToServer(vpJnipsvrHost,
														vJnipsvrPort,
														0);
				vOpen_New_Connection=1;
			}
			catch(JtsException vje)
			{
				int vErrorNo=vje.getErrorCode();

				CPISGeneral.ErrorLog_MT(5, vErrorNo,
										"GetSMSLabels_MT/NGOConnectToServer", vje.errorMsg,
										false, null);
				throw new JPISException(vErrorNo,
										"GetSMSLabels_MT/NGOConnectToServer : "+vje.errorMsg);
			}
		}
		else
		{
			// The caller's handle is wrapped without setting the flag, so neither the site check
			// nor the label lookup will close it.
			vtsHandle=new JtsImgSrvr(vptsHandle, vEncoding);
		}

		// These three holders receive the site's label, type and status from NGOISCheckSite; the
		// label and type then feed the SMS lookup.
		JPDBString vpSiteLabel=new JPDBString();
		JPDBShort  vpSiteType=new JPDBShort();
		JPDBInteger vpStatus=new JPDBInteger();

		try
		{
			((JtsImgSrvr)vtsHandle).NGOISCheckSite(vpCabName, 
												vSiteId,
												vpSiteLabel, 
												vpSiteType,
												vpStatus);
			// A nonzero site status closes an owned connection after logging, so no SMS work
			// happens for an unknown site.
			if (vpStatus.value!=0)
			{
				CPISGeneral.ErrorLog_MT(2, vpStatus.value, "GetSMSLabels_MT",
											vpStatus.errorMsg, false, null);
				vMethodName="GetSMSLabels_MT/NGOISCheckSite";

				if (vOpen_New_Connection!=0)
					((JtsImgSrvr)vtsHandle).NGOCloseConnection();
				throw new JPISException(vpStatus.value, vMethodName+" : "+vpStatus.errorMsg);
			}
		}
		catch(JtsException vje)
		{
			int		vErrorNo;

			vErrorNo=vje.getErrorCode();
			CPISGeneral.ErrorLog_MT(5,vErrorNo, "GetSMSLabels_MT", 
										vje.errorMsg,false, null);
			vMethodName="GetSMSLabels_MT/NGOISCheckSite";

			if (vOpen_New_Connection!=0)
				((JtsImgSrvr)vtsHandle).NGOCloseConnection();
			throw new JPISException(vErrorNo, vMethodName+" : "+vje.errorMsg);
		}
		try
		{
			// The transaction connection stays open during the SMS lookup and is closed only
			// afterwards, whether the lookup succeeds or throws.
			CPISIOInterface.ISGetSMSLabels_MT(vSiteId, vpSiteLabel.value,
											vpSiteType.value, vpNoOfVol,
											vVolList);
		}
		catch (JPISException jpisEx)
		{
			if (vOpen_New_Connection!=0)
				((JtsImgSrvr)vtsHandle).NGOCloseConnection();
				
			// The lookup's own JPISException is rethrown unchanged after the close; no extra log
			// entry is made here.
			throw jpisEx;
		}
		
		if (vOpen_New_Connection!=0)
			((JtsImgSrvr)vtsHandle).NGOCloseConnection();

		return;
	}// GetSMSLabels_MT(JtsConnection vptsHandle,... )ends

	
	public static void DeleteDocumentList_MT(JtsConnection vptsHandle,
											String vpJnipsvrHost,
											short vJnipsvrPort,											
											String vpCabName,
											int vNoOfDocuments,
											java.util.Vector vpiDocList)
		throws JPISException
	{
		// Per-call version of DeleteDocumentList. The count check runs before any connection is
		// made, whereas DeleteDocumentList tests the connection first. vpCabName is forwarded as
		// given.
		int vOpen_New_Connection=0;
		JtsConnection vtsHandle=null;
		String vEncoding = CImageServer.ISEncoding;
	
		if (vptsHandle == null && vpJnipsvrHost == null)
		{          
			CPISGeneral.ErrorLog_MT(3, -6001, 
								"DeleteDocumentList_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
								false, null);		   
			throw new JPISException(-6001,
										"DeleteDocumentList_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.");
		}
		if (vJnipsvrPort<0 || vJnipsvrPort>65535)
		{          
			CPISGeneral.ErrorLog_MT(3, -6001, 
								"DeleteDocumentList_MT", "Invalid PortId specified for Transaction Server.",
								false, null);		   
			throw new JPISException(-6001,
										"DeleteDocumentList_MT : Invalid PortId : "+
										vJnipsvrPort+" specified for Transaction Server.");
		}
		if (vpiDocList==null)
		{          
			CPISGeneral.ErrorLog_MT(3, -6001, 
									"DeleteDocumentList_MT", "Invalid list specified",
										false, null);		   
			throw new JPISException(-6001,
										"DeleteDocumentList_MT : Invalid list (null) specified.");
		}
		// Example: vNoOfDocuments 3 with a three-element list passes; 3 with two elements fails
		// with -6001 before connecting.
		if (vNoOfDocuments!=vpiDocList.size())
		{          
			CPISGeneral.ErrorLog_MT(3, -6001, 
									"DeleteDocumentList_MT", "NoOfDocuments and list size do not match",
										false, null);		   
			throw new JPISException(-6001,
										"DeleteDocumentList_MT : NoOfDocuments and list size do not match.");
		}

		// Connect through JNDI, open a new socket connection, or reuse the caller's connection
		if(CImageServer.IsJNDI){
			// JNDI takes priority over vptsHandle, and only the first two branches set the
			// ownership flag.
			try
			{	
				vtsHandle = new JtsImgSrvr(vEncoding);
				((JtsImgSrvr)vtsHandle).NGOConnectToServer(CImageServer.ISProviderURL,
															CImageServer.ISJndiContextFactory,
															CImageServer.ISLookupBean);	
				vOpen_New_Connection=1;
			}
			catch(JtsException vje) 
			{
				int vErrorNo=vje.getErrorCode();

				CPISGeneral.ErrorLog_MT(5, vErrorNo,
										"DeleteDocumentList_MT/NGOConnectToServer", vje.errorMsg, 
										false, null);		   
				throw new JPISException(vErrorNo, 
										"DeleteDocumentList_MT/NGOConnectToServer : "+vje.errorMsg);
			}			
		}	
		else if(vptsHandle==null)
		{
	
			try
			{	
				vtsHandle = new JtsImgSrvr(vEncoding);
				((JtsImgSrvr)vtsHandle).NGOConnectToServer(vpJnipsvrHost,
														vJnipsvrPort,
														0);
				vOpen_New_Connection=1;
			}
			catch(JtsException vje) 
			{
				int vErrorNo=vje.getErrorCode();

				CPISGeneral.ErrorLog_MT(5, vErrorNo,
										"DeleteDocumentList_MT/NGOConnectToServer", vje.errorMsg, 
										false, null);		   
				throw new JPISException(vErrorNo, 
										"DeleteDocumentList_MT/NGOConnectToServer : "+vje.errorMsg);
			}			
		}
		else
		{		
			vtsHandle = new JtsImgSrvr(vptsHandle, vEncoding);	
		} 
		 	
		// The delete call has no status holder, so only a JtsException reports failure; success
		// needs nothing more than the close below.
		try 
		{
			((JtsImgSrvr)vtsHandle).NGOISDeleteDocumentList(vpCabName,
													vpiDocList);
		}
		catch(JtsException vje) 
		{
			int vErrorNo=vje.getErrorCode();

			CPISGeneral.ErrorLog_MT(5, vErrorNo, "DeleteDocumentList_MT" , vje.errorMsg, 
									false, null);			
			String errString = "DeleteDocumentList_MT/NGOISDeleteDocumentList : "+vje.errorMsg;
					
			if (vOpen_New_Connection!=0)
				((JtsImgSrvr)vtsHandle).NGOCloseConnection();
			throw new JPISException(vErrorNo, errString);			
		}//end catch
				
		if (vOpen_New_Connection != 0) 
			((JtsImgSrvr)vtsHandle).NGOCloseConnection();
		
		return;		
	}// DeleteDocumentList_MT(JtsConnection vptsHandle,... ) ends

    /**
     * Builds a replication report from one server call that returns volume, replica and per-site
     * document rows. For each volume it derives per-site rows of documents still to replicate,
     * per-site rows taken from arrVolumeRepBwDat, and per-volume and overall totals of both, all
     * written into the caller's vectors and holders.
     */
    public static void GetReplicationReport_MT(JtsConnection jtsConn, String jtsServerName, short JTSPortId, String strCabinetName, String strVolume,
                                               String strSite, JPDBInteger nDocsForRep, Vector arrDocsForRepPerVol, 
                                               Vector arrDocsForRepPerVolPerSite,JPDBLong nDocsForRepSize, 
                                               JPDBInteger nDocsRepBwDat,Vector arrDocsRepPerVolBwDat, 
                                               Vector arrDocsRepPerVolPerSiteBwDat,JPDBLong nDocsRepBwDatSize)
    throws JPISException
    {
        JtsImgSrvr imgSrv = null;
        boolean bCloseConnection = false;
        String mEncoding = CImageServer.ISEncoding;

        if(jtsConn==null && jtsServerName==null)
        {
            String strMsg = "Invalid Socket Handle or Connection parameters to connect to Transaction Server." ;
            CPISGeneral.ErrorLog_MT(3, 
                                 -6001, 
                                 "GetReplicationReport_MT ",
                                 strMsg,
                                 false, null);

            throw new JPISException(-6001,strMsg);
        }

        if(JTSPortId < 0 || JTSPortId > 65535)
        {
            // The thrown message quotes the port, while the log gets a fixed text without it.
            String strMsg = "Invalid PortId"+" : "+JTSPortId + " specified for Transaction Server.";
            CPISGeneral.ErrorLog_MT(3, 
                                 -6001, 
                                 "GetReplicationReport_MT ",
                                 "Invalid PortId specified for Transaction Server.",
                                 false, null);
            throw new JPISException(-6001,strMsg);
        }

        if(strCabinetName==null)
        {
            String strMsg = "Invalid cabinet Name";
            CPISGeneral.ErrorLog_MT(3, 
                                 -6001, 
                                 "GetReplicationReport_MT ",
                                 "Invalid cabinet Name specified",
                                 false, null);
            // The message gains a suffix only after logging, so the log and the exception carry
            // different texts.
            strMsg = strMsg + " (null) specified.";
            throw new JPISException(-6001,strMsg);

        }
        if(nDocsForRep==null)
        {
            // The eight output checks each log a short text and throw a message that concatenates
            // the null holder, so it reads with the word null.
            String strMsg = "GetReplicationReport_MT : Invalid DocsForRep";
            CPISGeneral.ErrorLog_MT(3, 
                                 -6001, 
                                 "GetReplicationReport_MT",
                                 "Invalid Output Parameter For DocsForRep:NULL specified.",
                                 false, null);
            strMsg = strMsg + " : "+nDocsForRep+ " specified.";
            throw new JPISException(-6001,strMsg);
        }
        if(arrDocsForRepPerVol==null)
        {
            String strMsg = "GetReplicationReport_MT : Invalid DocsForRepPerVol";
            CPISGeneral.ErrorLog_MT(3, 
                                 -6001, 
                                 "GetReplicationReport_MT",
                                 "Invalid Output Parameter For DocsForRepPerVol:NULL specified.",
                                 false, null);
            strMsg = strMsg + " : "+arrDocsForRepPerVol+ " specified.";
            throw new JPISException(-6001,strMsg);
        }
        if(arrDocsForRepPerVolPerSite==null)
        {
            String strMsg = "GetReplicationReport_MT : Invalid DocsForRepPerVolPerSite";
            CPISGeneral.ErrorLog_MT(3, 
                                 -6001, 
                                 "GetReplicationReport_MT",
                                 "Invalid Output Parameter For DocsForRepPerVolPerSite:NULL specified.",
                                 false, null);
            strMsg = strMsg + " : "+arrDocsForRepPerVolPerSite+ " specified.";
            throw new JPISException(-6001,strMsg);
        }
        if(nDocsForRepSize==null)
        {
            String strMsg = "GetReplicationReport_MT : Invalid DocsForRepSize";
            CPISGeneral.ErrorLog_MT(3, 
                                 -6001, 
                                 "GetReplicationReport_MT",
                                 "Invalid Output Parameter For DocsForRepSize:NULL specified.",
                                 false, null);
            strMsg = strMsg + " : "+nDocsForRepSize+ " specified.";
            throw new JPISException(-6001,strMsg);
        }
        if(nDocsRepBwDat==null)
        {
            String strMsg = "GetReplicationReport_MT : Invalid DocsRepBwDat";
            CPISGeneral.ErrorLog_MT(3, 
                                 -6001, 
                                 "GetReplicationReport_MT",
                                 "Invalid Output Parameter For DocsRepBwDat:NULL specified.",
                                 false, null);
            strMsg = strMsg + " : "+nDocsRepBwDat+ " specified.";
            throw new JPISException(-6001,strMsg);
        }
        if(arrDocsRepPerVolBwDat==null)
        {
            String strMsg = "GetReplicationReport_MT : Invalid DocsRepPerVolBwDat";
            CPISGeneral.ErrorLog_MT(3, 
                                 -6001, 
                                 "GetReplicationReport_MT",
                                 "Invalid Output Parameter For DocsRepPerVolBwDat:NULL specified.",
                                 false, null);
            strMsg = strMsg + " : "+arrDocsRepPerVolBwDat+ " specified.";
            throw new JPISException(-6001,strMsg);
        }
        if(arrDocsRepPerVolPerSiteBwDat==null)
        {
            String strMsg = "GetReplicationReport_MT : Invalid DocsRepPerVolPerSiteBwDat";
            CPISGeneral.ErrorLog_MT(3, 
                                 -6001, 
                                 "GetReplicationReport_MT",
                                 "Invalid Output Parameter For DocsRepPerVolPerSiteBwDat:NULL specified.",
                                 false, null);
            strMsg = strMsg + " : "+arrDocsRepPerVolPerSiteBwDat+ " specified.";
            throw new JPISException(-6001,strMsg);
        }
        if(nDocsRepBwDatSize==null)
        {
            String strMsg = "GetReplicationReport_MT : Invalid DocsRepBwDatSize";
            CPISGeneral.ErrorLog_MT(3, 
                                 -6001, 
                                 "GetReplicationReport_MT",
                                 "Invalid Output Parameter For DocsRepBwDatSize:NULL specified.",
                                 false, null);
            strMsg = strMsg + " : "+nDocsRepBwDatSize+ " specified.";
            throw new JPISException(-6001,strMsg);
        }
 
        // JNDI configuration takes priority over a supplied jtsConn. bCloseConnection is set only when this
        // method opened the connection, and it alone decides whether the connection is closed
        // later.
        if(CImageServer.IsJNDI)
        {
            try
            {
                imgSrv = new JtsImgSrvr(mEncoding);
                imgSrv.NGOConnectToServer(CImageServer.ISProviderURL,CImageServer.ISJndiContextFactory,
                                                CImageServer.ISLookupBean);
                bCloseConnection = true;
            }
            catch(JtsException jtsEx)
            {
              CPISGeneral.ErrorLog_MT(5, 
                                       jtsEx.getErrorCode(), 
                                       "GetReplicationReport_MT /NGOConnectToServer",
                                       jtsEx.errorMsg,
                                       false, null);
              throw new JPISException(jtsEx.getErrorCode(),jtsEx.errorMsg);
            }
        }
        else if(jtsConn==null)
        {
            try
            {
                imgSrv = new JtsImgSrvr(mEncoding);
                imgSrv.NGOConnectToServer(jtsServerName, JTSPortId, 0);
                bCloseConnection = true;
            }
            catch(JtsException jtsEx)
            {
              CPISGeneral.ErrorLog_MT(5, 
                                       jtsEx.getErrorCode(), 
                                       "GetReplicationReport_MT /NGOConnectToServer",
                                       jtsEx.errorMsg,
                                       false, null);
              throw new JPISException(jtsEx.getErrorCode(), jtsEx.errorMsg);
            }
        }
        else
        {
            // This wraps the caller's connection. bCloseConnection stays false, so the connection stays open
            // on both success and failure.
            imgSrv = new JtsImgSrvr(jtsConn, mEncoding);
        }
        // Scratch vectors for the server's reply. The casts below require arrVolume to hold
        // JPDBISVolume rows, arrVolReplica JPDBISVolReplica rows, and arrReplicatedObj and
        // arrVolumeRepBwDat JPDBISReplicateDoc rows.
        JPDBInteger volcount = new JPDBInteger();
        Vector arrVolume = new Vector();
        Vector arrVolReplica  = new Vector();
        Vector arrReplicatedObj  = new Vector();
        Vector arrVolumeRepBwDat  = new Vector();
        try
        {
          // Running sums across all volumes. The size sums are long while the document counts are
          // int.
          int vTmpDocsForRepCount = 0;
          long vTmpDocsForRepSize = 0;
          int vTmpDocsRepBwDatCount = 0;
          long vTmpDocsRepBwDatSize = 0;
          int totalDocsForRepCount = 0;
          long totalDocsForRepSize = 0;
          int totalDocsRepBwDatCount = 0;
          long totalDocsRepBwDatSize = 0;

          // This first JPDBISVolume is a placeholder that the loop replaces with each element of
          // arrVolume.
          JPDBISVolume objVolume = new JPDBISVolume();
          // strVolume and strSite go to the server unchecked and may be null. The call has no
          // status holder, so only a JtsException reports failure. An empty arrVolume yields zero
          // totals and no rows.
          imgSrv.NGOISReplicationReport(strCabinetName,strVolume,strSite,arrVolume,arrVolReplica,arrReplicatedObj,arrVolumeRepBwDat);
          // Loop prepared for downloaded volume.
     
          for (int i=0; i< arrVolume.size(); i++)
          {
               // The per-volume sums restart for every volume.
               int tmpVolumeLevelDocs = 0;
               long tmpVolumeLevelDocSizes = 0;
               objVolume = (JPDBISVolume) arrVolume.elementAt(i);
               short VolumeId = objVolume.m_nVolumeId;
               short VolHomeSite = objVolume.m_nHomeSite;
    // Now for each volume we wil search through the arrReplicatedObj vector for each site. A separate element
    // of JPDBISReplicateDoc will be created for each site and pushed into arrDocsForRepPerVolPerSite
    // for each volume & site the count of docs to replicate and their size is calculated by taking the
    // total number of documents on that volume in home site and subtracting the ones replicated for
    // that volume in that site.
               boolean tmpVolumeFlag = false;
               JPDBISReplicateDoc objRepDocTmp = new JPDBISReplicateDoc();
               int tmpHomeSiteDocCount = 0;
               long tmpHomeSiteDocSize = 0;
               // Finds the home site's own row for this volume; the first match wins. With no such
               // row the home count and size stay 0, and every replica row below then comes out
               // zero or negative.
               for(int k=0; k<arrReplicatedObj.size();k++)
               {
                      objRepDocTmp = (JPDBISReplicateDoc)arrReplicatedObj.elementAt(k);
                      if((objRepDocTmp.m_nVolumeId == VolumeId) && (objRepDocTmp.m_nSiteId == VolHomeSite))
                      {
                           tmpHomeSiteDocCount = objRepDocTmp.m_nDocsReplicated;
                           tmpHomeSiteDocSize = objRepDocTmp.m_nSumDocSize;
                           break;
                      }
                }
                for(int k=0; k<arrReplicatedObj.size();k++)
                {
                    objRepDocTmp = (JPDBISReplicateDoc)arrReplicatedObj.elementAt(k);
                    JPDBISReplicateDoc objRepDocTmpPerVolPerSite = new JPDBISReplicateDoc();
                    if((objRepDocTmp.m_nVolumeId == VolumeId) && (objRepDocTmp.m_nSiteId != VolHomeSite) )
                    {
                        tmpVolumeFlag = true;
                        // Example: the home site shows 10 documents of 500 units and a replica
                        // site's row shows 6 documents of 300, so that site is reported with 4
                        // documents of 200 still to replicate. Nothing clamps the result, so a
                        // replica row larger than the home row gives a negative count.
                        vTmpDocsForRepCount = tmpHomeSiteDocCount - objRepDocTmp.m_nDocsReplicated;
                        vTmpDocsForRepSize = tmpHomeSiteDocSize - objRepDocTmp.m_nSumDocSize;
                        objRepDocTmpPerVolPerSite.m_nVolumeId = VolumeId; 
                        objRepDocTmpPerVolPerSite.m_nSiteId = objRepDocTmp.m_nSiteId;
                        objRepDocTmpPerVolPerSite.m_nDocsReplicated = vTmpDocsForRepCount;
                        objRepDocTmpPerVolPerSite.m_nSumDocSize = vTmpDocsForRepSize; 
                      // pushing the respective element of JPDBISReplicateDoc to arrDocsForRepPerVolPerSite Vector 
                        arrDocsForRepPerVolPerSite.addElement(objRepDocTmpPerVolPerSite);
                        // The same figures are added into the volume's sums, which later become
                        // its per-volume row and feed the overall totals.
                        tmpVolumeLevelDocs += vTmpDocsForRepCount;
                        tmpVolumeLevelDocSizes += vTmpDocsForRepSize;
                    }
                }
    // Now search for the volume replica info in arrVolReplica for that volume search arrReplicatedObj if there
    // no element of JPDBISReplicateDoc exist with replica ID of that volume, then there no docs for
    // that volume in that site. Full copy of the whole volume would need replication. Create a new element
    // of JPDBISReplicateDoc and push it to arrDocsForRepPerVolPerSite Vector as mentioned above.
                // A replica counts as already reported when some row in arrReplicatedObj has this
                // volume and a site id equal to the replica's m_nId. Otherwise it gets a row
                // carrying the full home-site count and size.
                JPDBISVolReplica objTmpVolReplica = new JPDBISVolReplica();
                // Each replica of this volume is looked up in arrReplicatedObj by site id, so the
                // cost grows with replicas times rows for every volume.
                for(int z=0;z<arrVolReplica.size();z++)
                {
                   objTmpVolReplica = (JPDBISVolReplica)arrVolReplica.elementAt(z);
                   boolean bReplicaReported = false;
                   for(int x=0;x<arrReplicatedObj.size();x++)
                   {
                        objRepDocTmp = (JPDBISReplicateDoc)arrReplicatedObj.elementAt(x);
                        // The volume test on the replica does not depend on x, yet it is checked
                        // inside the loop. A replica of another volume never sets bReplicaReported and is then
                        // skipped below.
                        if((objTmpVolReplica.m_nVolumeId == VolumeId) && (objTmpVolReplica.m_nId == objRepDocTmp.m_nSiteId) && (objRepDocTmp.m_nVolumeId == VolumeId))
                        {
                          bReplicaReported = true;
                          break;
                        }
                   }
                   JPDBISReplicateDoc objNewDocForRepPerVolPerSite = new JPDBISReplicateDoc();
                   if (bReplicaReported== false && objTmpVolReplica.m_nVolumeId == VolumeId)
                   {
                        tmpVolumeFlag= true;
                        // Example: with home figures of 10 documents and 500 units, a replica site
                        // that has no row at all is reported as needing all 10 documents and 500
                        // units.
                        int vDocForRepCount = tmpHomeSiteDocCount;
                        long vDocForRepSize = tmpHomeSiteDocSize;
                        objNewDocForRepPerVolPerSite.m_nVolumeId = VolumeId;
                        objNewDocForRepPerVolPerSite.m_nSiteId = objTmpVolReplica.m_nId;
                        objNewDocForRepPerVolPerSite.m_nDocsReplicated = vDocForRepCount; 
                        objNewDocForRepPerVolPerSite.m_nSumDocSize = vDocForRepSize;
                        arrDocsForRepPerVolPerSite.addElement(objNewDocForRepPerVolPerSite);
                        tmpVolumeLevelDocs += vDocForRepCount;
                        tmpVolumeLevelDocSizes += vDocForRepSize;
                     }
                }
          // per volume totals of the docs still to be replicated
                if (tmpVolumeFlag == true)
                {
                   JPDBISReplicate objVolumeTmp = new JPDBISReplicate();
                   // The per-volume row is a JPDBISReplicate whose m_nSiteId field receives the
                   // volume id, so readers of arrDocsForRepPerVol find the volume id in that
                   // field.
                   objVolumeTmp.m_nSiteId = VolumeId;
                   objVolumeTmp.m_nDocsReplicated = tmpVolumeLevelDocs;
                   objVolumeTmp.m_nSumDocSize = tmpVolumeLevelDocSizes;
                   arrDocsForRepPerVol.addElement(objVolumeTmp);
                }
                // The sums are added even when no row was produced; they are then 0, so the totals
                // do not change.
                totalDocsForRepCount += tmpVolumeLevelDocs;
                totalDocsForRepSize += tmpVolumeLevelDocSizes;

                // The same two accumulators are reused for the second set of figures, taken from
                // arrVolumeRepBwDat.
                tmpVolumeLevelDocs = 0;
                tmpVolumeLevelDocSizes=0;
                for(int k=0; k<arrVolumeRepBwDat.size();k++)
                {
                    objRepDocTmp = (JPDBISReplicateDoc)arrVolumeRepBwDat.elementAt(k);
                    JPDBISReplicateDoc objRepDocTmpPerVolPerSite = new JPDBISReplicateDoc();
                    if(objRepDocTmp.m_nVolumeId == VolumeId && objRepDocTmp.m_nSiteId != VolHomeSite)
                    {
                        tmpVolumeFlag = true;
                        // Unlike the first pass, these rows copy the server's count and size as
                        // they are, with no subtraction from the home figures.
                        vTmpDocsRepBwDatCount = objRepDocTmp.m_nDocsReplicated;
                        vTmpDocsRepBwDatSize = objRepDocTmp.m_nSumDocSize;

                        objRepDocTmpPerVolPerSite.m_nVolumeId = VolumeId; 
                        objRepDocTmpPerVolPerSite.m_nSiteId = objRepDocTmp.m_nSiteId;
                        objRepDocTmpPerVolPerSite.m_nDocsReplicated = vTmpDocsRepBwDatCount;
                        objRepDocTmpPerVolPerSite.m_nSumDocSize = vTmpDocsRepBwDatSize; 
                        arrDocsRepPerVolPerSiteBwDat.addElement(objRepDocTmpPerVolPerSite);
                        tmpVolumeLevelDocs += vTmpDocsRepBwDatCount;
                        tmpVolumeLevelDocSizes += vTmpDocsRepBwDatSize;
                    }
                }

                for(int z=0;z<arrVolReplica.size();z++)
                {
                  objTmpVolReplica = (JPDBISVolReplica)arrVolReplica.elementAt(z);
                  boolean bReplicaReported = false;
                  for(int x=0;x<arrVolumeRepBwDat.size();x++)
                  {
                      // The same replica matching as in the first pass, but against
                      // arrVolumeRepBwDat; an unmatched replica of this volume gets a row of
                      // zeros.
                      objRepDocTmp = (JPDBISReplicateDoc)arrVolumeRepBwDat.elementAt(x);
                      if((objTmpVolReplica.m_nVolumeId == VolumeId) && (objTmpVolReplica.m_nId == objRepDocTmp.m_nSiteId) && (objRepDocTmp.m_nVolumeId == VolumeId))
                      {
                        bReplicaReported = true;
                        break;
                      }
                   }
                   JPDBISReplicateDoc objNewDocForRepPerVolPerSite = new JPDBISReplicateDoc();
                   if (bReplicaReported== false && objTmpVolReplica.m_nVolumeId == VolumeId)
                   {
    // Sites without an entry for this volume are reported with zero docs and zero size.
                        tmpVolumeFlag = true;
                        vTmpDocsRepBwDatCount = 0;
                        vTmpDocsRepBwDatSize = 0;
                        objNewDocForRepPerVolPerSite.m_nVolumeId = VolumeId;
                        objNewDocForRepPerVolPerSite.m_nSiteId = objTmpVolReplica.m_nId;
                        objNewDocForRepPerVolPerSite.m_nDocsReplicated = vTmpDocsRepBwDatCount;
                        objNewDocForRepPerVolPerSite.m_nSumDocSize = vTmpDocsRepBwDatSize;
                        arrDocsRepPerVolPerSiteBwDat.addElement(objNewDocForRepPerVolPerSite);
                        tmpVolumeLevelDocs += vTmpDocsRepBwDatCount;
                        tmpVolumeLevelDocSizes += vTmpDocsRepBwDatSize;
                    }
               }

               // tmpVolumeFlag is not cleared after the first pass, so a volume that produced any
               // row there also gets a row in arrDocsRepPerVolBwDat, possibly with totals of 0.
               if (tmpVolumeFlag == true)
               {
                   JPDBISReplicate objVolumeTmp = new JPDBISReplicate();
                   objVolumeTmp.m_nSiteId = VolumeId;
                   objVolumeTmp.m_nDocsReplicated = tmpVolumeLevelDocs;
                   objVolumeTmp.m_nSumDocSize = tmpVolumeLevelDocSizes;
                   arrDocsRepPerVolBwDat.addElement(objVolumeTmp);
               }
               totalDocsRepBwDatCount += tmpVolumeLevelDocs;
               totalDocsRepBwDatSize += tmpVolumeLevelDocSizes;
          }
            // The four scalar outputs are written only after every volume has been processed. The
            // only call that throws JtsException runs before the loop, so on that failure no rows
            // are appended and the scalars keep the caller's values. The output vectors are not
            // cleared first, so new rows follow any existing ones.
            nDocsForRep.value = totalDocsForRepCount;
            nDocsRepBwDat.value = totalDocsRepBwDatCount;
            nDocsForRepSize.value = totalDocsForRepSize;
            nDocsRepBwDatSize.value = totalDocsRepBwDatSize;
            }
                   
            catch(JtsException jtsEx)
            {
                CPISGeneral.ErrorLog_MT(5, 
                                         jtsEx.getErrorCode(), 
                                         "GetReplicationReport_MT ",
                                         jtsEx.errorMsg,
                                         false, null);
                // On failure an owned connection is closed before the new exception is thrown, and
                // the server's code and message are kept.
                if (bCloseConnection == true)
                    imgSrv.NGOCloseConnection();

               throw new JPISException(jtsEx.getErrorCode(),jtsEx.errorMsg);
            }
        if(bCloseConnection == true)
            imgSrv.NGOCloseConnection();
    }

    /**
     * Fetches the locked volume block list for a cabinet. nNoOfVolBlks and arrLockedVolBlocks are filled by the
     * server call. Argument checks, connection choice and close rules are the same as in
     * GetReplicationReport_MT.
     */
    public static void GetLockedVolBlockList_MT(JtsConnection jtsConn, String jtsServerName, short JTSPortId, String strCabinetName,
                                                JPDBInteger nNoOfVolBlks, Vector arrLockedVolBlocks)
    throws JPISException
    {
        // Unlike most list methods here, this one has no status holder and no check that
        // nNoOfVolBlks matches the size of arrLockedVolBlocks.
        JtsImgSrvr imgSrv = null;
        boolean bCloseConnection = false;
        String mEncoding = CImageServer.ISEncoding;

        if(jtsConn==null && jtsServerName==null)
        {
            String strMsg = "Invalid Socket Handle or Connection parameters to connect to Transaction Server." ;
            CPISGeneral.ErrorLog_MT(3, 
                                 -6001, 
                                 "GetLockedVolBlockList_MT ",
                                 strMsg,
                                 false, null);
            throw new JPISException(-6001,strMsg);
        }

        if(JTSPortId < 0 || JTSPortId > 65535)
        {
            // The thrown message quotes the port, while the log gets a fixed text.
            String strMsg = "Invalid PortId"+" : "+JTSPortId + " specified for Transaction Server.";
            CPISGeneral.ErrorLog_MT(3, 
                                 -6001, 
                                 "GetLockedVolBlockList_MT ",
                                 "Invalid PortId specified for Transaction Server.",
                                 false, null);
            throw new JPISException(-6001,strMsg);
        }

        if(strCabinetName==null)
        {
            String strMsg = "Invalid cabinet Name";
            CPISGeneral.ErrorLog_MT(3, 
                                 -6001, 
                                 "GetLockedVolBlockList_MT ",
                                 "Invalid cabinet Name specified",
                                 false, null);
            strMsg = strMsg + " (null) specified.";
            throw new JPISException(-6001,strMsg);
        }

        if(nNoOfVolBlks==null)
        {
            String strMsg = "GetLockedVolBlockList_MT : Invalid NoOfVolBlks";
            CPISGeneral.ErrorLog_MT(3, 
                                 -6001, 
                                 "GetLockedVolBlockList_MT",
                                 "Invalid Output Parameter For NoOfVolBlks:NULL specified.",
                                 false, null);
            strMsg = strMsg + " : "+nNoOfVolBlks+ " specified.";
            throw new JPISException(-6001,strMsg);
        }

        if(arrLockedVolBlocks==null)
        {
            String strMsg = "GetLockedVolBlockList_MT : Invalid Result";
            CPISGeneral.ErrorLog_MT(3, 
                                 -6001, 
                                 "GetLockedVolBlockList_MT",
                                 "Invalid Output Parameter For Result:NULL specified.",
                                 false, null);
            strMsg = strMsg + " : "+arrLockedVolBlocks+ " specified.";
            throw new JPISException(-6001,strMsg);
        }
 
        // JNDI configuration takes priority over a supplied jtsConn. bCloseConnection records whether this
        // method owns the connection.
        if(CImageServer.IsJNDI)
        {
            // A failed connect throws before the ownership flag is set, so nothing needs closing.
            try
            {
                imgSrv = new JtsImgSrvr(mEncoding);
                imgSrv.NGOConnectToServer(CImageServer.ISProviderURL,CImageServer.ISJndiContextFactory,
                                                CImageServer.ISLookupBean);
                bCloseConnection = true;
            }
            catch(JtsException jtsEx)
            {
              CPISGeneral.ErrorLog_MT(5, 
                                       jtsEx.getErrorCode(), 
                                       "GetLockedVolBlockList_MT /NGOConnectToServer",
                                       jtsEx.errorMsg,
                                       false, null);
              throw new JPISException(jtsEx.getErrorCode(),jtsEx.errorMsg);
            }
        }
        else if(jtsConn==null)
        {
            try
            {
                imgSrv = new JtsImgSrvr(mEncoding);
                imgSrv.NGOConnectToServer(jtsServerName, JTSPortId, 0);
                bCloseConnection = true;
            }
            catch(JtsException jtsEx)
            {
                CPISGeneral.ErrorLog_MT(5, 
                                         jtsEx.getErrorCode(), 
                                         "GetLockedVolBlockList_MT /NGOConnectToServer",
                                         jtsEx.errorMsg,
                                         false, null);
                throw new JPISException(jtsEx.getErrorCode(),jtsEx.errorMsg);
            }
        }
        else
        {
           imgSrv = new JtsImgSrvr(jtsConn, mEncoding);
        }

        try
        {
            // Whatever the server writes into nNoOfVolBlks and arrLockedVolBlocks is left as is, including on
            // failure. arrLockedVolBlocks is not cleared first.
            imgSrv.NGOISGetLockedVolBlockList(strCabinetName, nNoOfVolBlks, arrLockedVolBlocks);
        }
        catch(JtsException jtsEx)
        {
            // A JtsException is logged at level 5; an owned connection is closed before the new
            // exception carries the same code and message.
            CPISGeneral.ErrorLog_MT(5, 
                                     jtsEx.getErrorCode(), 
                                     "GetLockedVolBlockList_MT ",
                                     jtsEx.errorMsg,
                                     false, null);
            if (bCloseConnection == true)
            {
                imgSrv.NGOCloseConnection();
            }
            throw new JPISException(jtsEx.getErrorCode(),jtsEx.errorMsg);
        }
      
        // Reached only when the server call did not throw; a caller-supplied connection stays
        // open.
        if(bCloseConnection == true)
        {
            imgSrv.NGOCloseConnection();
        }
    }


/*
 * Static helpers that fetch document images and site attributes from the
 * transaction server, either over an existing connection or a new one.
 */
					/**
					*	internal function for remote access of images
					*	This requires a socket connection to the TXN server from outside
					*	Connects to the transaction server to get the backup medium Information.
					*
					*
					* 	@param		connection		Jts Connection Used for Image Server.
					*	@param		host			TXN server Host Name
					*	@param		port			TXN server Host Port
					*	@param		cabinet			Name of the Cabinet
					*	@param		index			IsIndex & volume id of the document for which
					*				the medium info is to be obtained.
					*	@param		volBlockPath	Backup Medium for the document.
					*	@param		imgFilename		Name of the image file.
					*	@param		docSize			Size of the Document.
					*	@param		docOffset		starting offset of the document in File.
					*
					*	@exception	JPISException	Thrown if any error occurs.
					*
					*/
	public static void GetDocForRemoteAccess_MT(JtsConnection connection, String host, short port, String cabinet, JPISIsIndex index, JPDBString volBlockPath, JPDBString imgFilename, JPDBInteger docSize, JPDBInteger docOffset)
								throws JPISException
	{
		// bCloseConnection is set only when this method opens its own connection. Every exit after that point
		// closes the connection only when bCloseConnection is true, so a connection passed in by the caller is
		// never closed here.
		JtsImgSrvr			ngoConnection = null;
		boolean bCloseConnection = false;
		// recordStatus is created just before the server call. The null assignments in the connect
		// catch blocks have no later effect, because the method throws right after them.
		JPDBInteger			recordStatus = null;
						
		
		String sEncoding=CImageServer.ISEncoding;
		
		// All argument checks run before any connection exists, so none of these failures needs a
		// close.
		if((connection == null) && (host == null))  {
			CPISGeneral.ErrorLog_MT(3,-6001, "GetDocForRemoteAccess_MT","Invalid Socket Handle or Connection parameters to connect to Transaction Server.",false,null);
			throw(new JPISException(-6001,"GetDocForRemoteAccess_MT: Invalid Socket Handle or Connection parameters to connect to Transaction Server."));
		}
		if((port < 0) || (port >65535)) {
			CPISGeneral.ErrorLog_MT(3,-6001,"GetDocForRemoteAccess_MT","Invalid PortId specified for Transaction Server.",false,null);
			throw(new JPISException(-6001,"GetDocForRemoteAccess_MT: Invalid PortId : " + port + " specified for Transaction Server."));
		}
		if(cabinet == null) {
			CPISGeneral.ErrorLog_MT(3,-6001,"GetDocForRemoteAccess_MT","Invalid cabinet Name specified",false,null);
			throw(new JPISException(-6001,"GetDocForRemoteAccess_MT: Invalid cabinet Name (null) specified."));
		}

		if(index == null) {
			CPISGeneral.ErrorLog_MT(3,-6001,"GetDocForRemoteAccess_MT","Invalid Parameter For IsIndex:NULL specified.",false,null);
			throw(new JPISException(-6001,"GetDocForRemoteAccess_MT: Invalid IsIndex : " + index + " specified."));
		}
		
		if(volBlockPath == null) {
			CPISGeneral.ErrorLog_MT(3,-6001,"GetDocForRemoteAccess_MT","Invalid Output Parameter For VolBlockPath:NULL specified.",false,null);
			throw(new JPISException(-6001,"GetDocForRemoteAccess_MT: Invalid VolBlockPath : " + volBlockPath + " specified."));
		}

		if(imgFilename == null) {
			CPISGeneral.ErrorLog_MT(3,-6001,"GetDocForRemoteAccess_MT","Invalid Output Parameter For ImgFilename:NULL specified.",false,null);
			throw(new JPISException(-6001,"GetDocForRemoteAccess_MT : Invalid ImgFilename : " + imgFilename + " specified."));
		}
		
		if(docSize == null) {
			CPISGeneral.ErrorLog_MT(3,-6001,"GetDocForRemoteAccess_MT","Invalid Output Parameter For DocSize:NULL specified.",false,null);
			throw(new JPISException(-6001,"GetDocForRemoteAccess_MT : Invalid DocSize : " + docSize + " specified."));
		}

		if(docOffset == null) {
			CPISGeneral.ErrorLog_MT(3,-6001,"GetDocForRemoteAccess_MT","Invalid Output Parameter For DocOffset:NULL specified.",false,null);
			throw(new JPISException(-6001,"GetDocForRemoteAccess_MT : Invalid DocOffset : " + docOffset + " specified."));
		}

		// JNDI takes priority over a supplied connection; the new connection is owned and closed
		// on every exit below.
		if(CImageServer.IsJNDI){
			
			try
			{
   			/*
   			* This section is for connect via JNDI to an EJB 
   			*/ 
   			ngoConnection = new JtsImgSrvr(sEncoding);
   			ngoConnection.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean);
   			bCloseConnection = true;
   		}
   		catch(JtsException ex)
   		{
      		recordStatus = null;
      		int vNgoErrCode = ex.getErrorCode();
      		CPISGeneral.ErrorLog_MT(5,vNgoErrCode,"GetDocForRemoteAccess_MT/NGOConnectToServer", ex.errorMsg,false,null);
      		throw(new JPISException(vNgoErrCode,"GetDocForRemoteAccess_MT/NGOConnectToServer : " + ex.errorMsg));
   		}
		}
		else
		{
			if(connection == null)
			{
				try
				{
					// nCrypType is 0, the same third argument used for every socket connect in
					// this class.
					int nCrypType = 0;
					ngoConnection = new JtsImgSrvr(sEncoding);
					ngoConnection.NGOConnectToServer(host, port, nCrypType);
					bCloseConnection = true;
				}
				catch(JtsException ex)
				{
					recordStatus = null;
					int vNgoErrCode = ex.getErrorCode();
					CPISGeneral.ErrorLog_MT(5,vNgoErrCode,"GetDocForRemoteAccess_MT/NGOConnectToServer", ex.errorMsg,false,null);
					throw(new JPISException(vNgoErrCode,ex.errorMsg) );
				}
			}
			else
			{
				// This wraps the caller's connection without setting bCloseConnection, so the caller keeps
				// ownership and must close it.
				ngoConnection = new JtsImgSrvr(connection, sEncoding);
			}
		}
		// Holders for the location data returned by NGOISGetDocument. volBlockPath, docOffset and
		// docSize come from the caller and are written by the server directly. Of the local
		// holders, only unbMrIndex, nTypeFlag, ExtFlag, mrSequence and pszData are read
		// afterwards, to build the file name.
		JPDBInteger unbLogicalBlock = new JPDBInteger();
		JPDBInteger unbMrIndex = new JPDBInteger();
		JPDBString str = new JPDBString();
		JPDBShort nTypeFlag = new JPDBShort();
		JPDBString volumeLabel = new JPDBString();
		JPDBShort volSeqNo = new JPDBShort();
		JPDBString pszData = new JPDBString();
		JPDBShort finalImage = new JPDBShort();
		JPDBShort nImgFileCode = new JPDBShort();
		JPDBShort mrSequence = new JPDBShort();
		JPDBShort ExtFlag = new JPDBShort();
		recordStatus = new JPDBInteger();
		try
		{						
			// The server is asked for document index.m_nDocIndex on volume index.m_sVolumeId; the
			// constant (short)1 and the empty string are passed as given.
			ngoConnection.NGOISGetDocument(cabinet, index.m_sVolumeId, (short)1, index.m_nDocIndex, "", unbLogicalBlock, unbMrIndex, volBlockPath, docOffset, docSize, str, nTypeFlag, volumeLabel, volSeqNo, pszData,  finalImage, nImgFileCode, mrSequence, ExtFlag, recordStatus);
			if(recordStatus.value != 0) {
				// A nonzero status is logged at level 2, an owned connection is closed, and the
				// message gains a method prefix.
				CPISGeneral.ErrorLog_MT(2,recordStatus.value,"GetDocForRemoteAccess_MT", recordStatus.errorMsg ,false,null);
				if(bCloseConnection)
					ngoConnection.NGOCloseConnection();

				throw (new JPISException (recordStatus.value, "GetDocForRemoteAccess_MT: " + recordStatus.errorMsg));
			}				
		}
		catch(JtsException ex)
		{
			int vNgoErrCode = ex.getErrorCode();
			CPISGeneral.ErrorLog_MT(5,vNgoErrCode,"GetDocForRemoteAccess_MT",ex.errorMsg ,false,null);
			if(bCloseConnection)
				ngoConnection.NGOCloseConnection();
			throw( new JPISException(vNgoErrCode,"GetDocForRemoteAccess_MT : "+ ex.errorMsg) );				
		}


		// construct fp -- file name		
		if(!(CPISGeneral.BuildImageFileName(index.m_sVolumeId,unbMrIndex.value,nTypeFlag.value, ExtFlag.value,mrSequence.value,pszData.value,imgFilename))) {
			// The image file name is built locally from the returned fields and written into
			// imgFilename. A false result from BuildImageFileName is logged with -6001 and thrown
			// after an owned connection is closed.
			CPISGeneral.ErrorLog_MT(3,-6001,"GetDocForRemoteAccess_MT","Conversion failed while building Image File name",false,null);
			if(bCloseConnection)
				ngoConnection.NGOCloseConnection();
			throw (new JPISException(-6001,"GetDocForRemoteAccess_MT: Conversion failed while building Image File name"));
		}		
		// Success closes an owned connection. The caller's holders then hold the path, offset,
		// size and built file name.
		if(bCloseConnection)
			ngoConnection.NGOCloseConnection();
		return;
	}


	/**
	*	internal function for remote access of images
	*	This requires a socket connection to the TXN server from outside
	*	Connects to the transaction server to get the backup medium Information.
	*
	*	@param		connection		Jts Connection Used for Image Server.
	*	@param		host			TXN server Host Name
	*	@param		port			TXN server Host Port
	*	@param		cabinet			Name of the Cabinet
	*	@param		index			IsIndex & volume id of the document for which
	*				the medium info is to be obtained.
	*	@param		volBlockPath	Backup Medium for the document.
	*	@param		volInfo			On return contains volume info for the volume on which the document was found.
	*	@param		imgFilename		Name of the image file.
	*	@param		docSize			Size of the Document.
	*	@param		docOffset		starting offset of the document in File.
	*
	*	@exception	JPISException	Thrown if any error occurs.
	*/
	public static void GetDocForRemoteAccess_MT(JtsConnection connection, String host, short port, String cabinet, JPISIsIndex index, JPDBString volBlockPath, JPDBString volInfo, JPDBString imgFilename, JPDBInteger docSize, JPDBInteger docOffset)
		throws JPISException
	{
		// This overload makes the same document lookup as the nine-argument one. It then uses the
		// two holders at the positions of that overload's volumeLabel and volSeqNo, here
		// smsHostname and smsPort, to reach a remote SMS server and write the complete volume
		// information into volInfo.
		JtsImgSrvr ngoConnection = null;
		// Has the same role as bCloseConnection in the other overload: only a connection opened here is closed
		// here.
		boolean connectionDefinedByUs = false;
		// recordStatus is set to a new holder only before the server call; the connect catch
		// blocks assign null and then throw.
		JPDBInteger recordStatus = null;
		
		String sEncoding = CImageServer.ISEncoding;

		if ((connection == null) && (host == null)) {
			CPISGeneral.ErrorLog_MT(3, -6001, "GetDocForRemoteAccess_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null);
			throw (new JPISException(-6001, "GetDocForRemoteAccess_MT: Invalid Socket Handle or Connection parameters to connect to Transaction Server."));
		}
		if ((port < 0) || (port > 65535)) {
			CPISGeneral.ErrorLog_MT(3, -6001, "GetDocForRemoteAccess_MT", "Invalid PortId specified for Transaction Server.", false, null);
			throw (new JPISException(-6001, "GetDocForRemoteAccess_MT: Invalid PortId : " + port + " specified for Transaction Server."));
		}
		if (cabinet == null) {
			CPISGeneral.ErrorLog_MT(3, -6001, "GetDocForRemoteAccess_MT", "Invalid cabinet Name specified", false, null);
			throw (new JPISException(-6001, "GetDocForRemoteAccess_MT: Invalid cabinet Name (null) specified."));
		}

		if (index == null) {
			CPISGeneral.ErrorLog_MT(3, -6001, "GetDocForRemoteAccess_MT", "Invalid Parameter For IsIndex:NULL specified.", false, null);
			throw (new JPISException(-6001, "GetDocForRemoteAccess_MT: Invalid IsIndex : " + index + " specified."));
		}

		if (volBlockPath == null) {
			CPISGeneral.ErrorLog_MT(3, -6001, "GetDocForRemoteAccess_MT", "Invalid Output Parameter For VolBlockPath:NULL specified.", false, null);
			throw (new JPISException(-6001, "GetDocForRemoteAccess_MT: Invalid VolBlockPath : " + volBlockPath + " specified."));
		}

		if (imgFilename == null) {
			CPISGeneral.ErrorLog_MT(3, -6001, "GetDocForRemoteAccess_MT", "Invalid Output Parameter For ImgFilename:NULL specified.", false, null);
			throw (new JPISException(-6001, "GetDocForRemoteAccess_MT : Invalid ImgFilename : " + imgFilename + " specified."));
		}

		if (docSize == null) {
			CPISGeneral.ErrorLog_MT(3, -6001, "GetDocForRemoteAccess_MT", "Invalid Output Parameter For DocSize:NULL specified.", false, null);
			throw (new JPISException(-6001, "GetDocForRemoteAccess_MT : Invalid DocSize : " + docSize + " specified."));
		}

		if (docOffset == null) {
			CPISGeneral.ErrorLog_MT(3, -6001, "GetDocForRemoteAccess_MT", "Invalid Output Parameter For DocOffset:NULL specified.", false, null);
			throw (new JPISException(-6001, "GetDocForRemoteAccess_MT : Invalid DocOffset : " + docOffset + " specified."));
		}

		// JNDI takes priority over a supplied connection; connectionDefinedByUs is set only after
		// a successful connect.
		if (CImageServer.IsJNDI) {

			try {
				/*
				* This section is for connect via JNDI to an EJB 
				*/
				ngoConnection = new JtsImgSrvr(sEncoding);
				ngoConnection.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean);
				connectionDefinedByUs = true;
			} catch (JtsException ex) {
				recordStatus = null;
				int vNgoErrCode = ex.getErrorCode();
				CPISGeneral.ErrorLog_MT(5, vNgoErrCode, "GetDocForRemoteAccess_MT/NGOConnectToServer", ex.errorMsg, false, null);
				throw (new JPISException(vNgoErrCode, "GetDocForRemoteAccess_MT/NGOConnectToServer : " + ex.errorMsg));
			}
		} else {
			if (connection == null) {
				try {
					ngoConnection = new JtsImgSrvr(sEncoding);
					ngoConnection.NGOConnectToServer(host, port, 0);
					connectionDefinedByUs = true;
				} catch (JtsException ex) {
					recordStatus = null;
					int vNgoErrCode = ex.getErrorCode();
					CPISGeneral.ErrorLog_MT(5, vNgoErrCode, "GetDocForRemoteAccess_MT/NGOConnectToServer", ex.errorMsg, false, null);
					throw (new JPISException(vNgoErrCode, ex.errorMsg));
				}
			}
			else {
				ngoConnection = new JtsImgSrvr(connection, sEncoding);
			}
		}
		JPDBInteger unbLogicalBlock = new JPDBInteger();
		JPDBInteger unbMrIndex = new JPDBInteger();
		JPDBString str = new JPDBString();
		JPDBShort nTypeFlag = new JPDBShort();
		// smsHostname and smsPort are filled by NGOISGetDocument and are the host and port used
		// for the remote SMS connection below.
		JPDBString smsHostname = new JPDBString();
		JPDBShort smsPort = new JPDBShort();
		JPDBString pszData = new JPDBString();
		JPDBShort finalImage = new JPDBShort();
		JPDBShort nImgFileCode = new JPDBShort();
		JPDBShort mrSequence = new JPDBShort();
		JPDBShort ExtFlag = new JPDBShort();
		recordStatus = new JPDBInteger();
		try {
			// The request is the same as in the other overload: volume and document index from the
			// index, the constant (short)1 and an empty string.
			ngoConnection.NGOISGetDocument(cabinet, index.m_sVolumeId, (short) 1, index.m_nDocIndex, "", unbLogicalBlock, unbMrIndex, volBlockPath, docOffset,
				docSize, str, nTypeFlag, smsHostname, smsPort, pszData, finalImage, nImgFileCode, mrSequence, ExtFlag, recordStatus);
			if (recordStatus.value != 0) {
				CPISGeneral.ErrorLog_MT(2, recordStatus.value, "GetDocForRemoteAccess_MT", recordStatus.errorMsg, false, null);
				if (connectionDefinedByUs)
					ngoConnection.NGOCloseConnection();

				throw (new JPISException(recordStatus.value, "GetDocForRemoteAccess_MT: " + recordStatus.errorMsg));
			}
		} catch (JtsException ex) {
			int vNgoErrCode = ex.getErrorCode();
			CPISGeneral.ErrorLog_MT(5, vNgoErrCode, "GetDocForRemoteAccess_MT", ex.errorMsg, false, null);
			if (connectionDefinedByUs)
				ngoConnection.NGOCloseConnection();
			throw (new JPISException(vNgoErrCode, "GetDocForRemoteAccess_MT : " + ex.errorMsg));
		}


		// construct fp -- file name		
		if (!(CPISGeneral.BuildImageFileName(index.m_sVolumeId, unbMrIndex.value, nTypeFlag.value, ExtFlag.value
			, mrSequence.value, pszData.value, imgFilename))) {
			// A file name build failure closes an owned connection and throws -6001 before any SMS
			// connection is attempted.
			CPISGeneral.ErrorLog_MT(3, -6001, "GetDocForRemoteAccess_MT", "Conversion failed while building Image File name", false, null);
			if (connectionDefinedByUs)
				ngoConnection.NGOCloseConnection();
			throw (new JPISException(-6001, "GetDocForRemoteAccess_MT: Conversion failed while building Image File name"));
		}
		// The transaction connection is released before the SMS work starts, so the SMS failures
		// below leave no transaction connection to close.
		if (connectionDefinedByUs)
			ngoConnection.NGOCloseConnection();

		//Connect to Remote SMS server using hostname and port number
		//Get volume info from it.
		SMSVolumeInfo sVolume = new SMSVolumeInfo();
		// The volume block path returned by the server becomes the label of the SMS volume to look
		// up.
		CSMSRqstr requester = new CSMSRqstr();
		sVolume.label = volBlockPath.value;


		try {
			// The catch only rethrows; if the SMS connect fails, the method ends with that
			// exception and no disconnect is attempted.
			CPISIOInterface.ISConnectToRemoteSMS_MT(requester, smsHostname.value, smsPort.value, false, null);
		}
		catch (JPISException ne) {
			throw ne;
		}

		// A nonzero return from GetCompleteVolumeInfo counts as failure. The remote error text is
		// copied from requester.m_errStr for the log, the SMS connection is closed, and the thrown
		// exception carries the return code with a fixed message. The log entry uses level 1, the
		// only use of that level in this class.
		int nRetCode = requester.GetCompleteVolumeInfo(sVolume, volInfo);
		if (nRetCode != 0) {
			String szErrorFromRemote;
			szErrorFromRemote = new String(requester.m_errStr);
			CPISIOInterface.ISDisconnectFromRemoteSMS_MT(requester, false, null);
			CPISGeneral.ErrorLog_MT(1, nRetCode, "GetDocForRemoteAccess_MT/GetCompleteVolumeInfo", szErrorFromRemote, false, null);
			throw new JPISException(nRetCode, "Error in GetDocForRemoteAccess_MT/GetCompleteVolumeInfo.");
		}

		// On success the SMS connection is closed, and volInfo holds what GetCompleteVolumeInfo
		// wrote.
		CPISIOInterface.ISDisconnectFromRemoteSMS_MT(requester, false, null);

		return;
	}
					// Check site
	public static void GetSiteAttributes_MT(JtsConnection connection, String host, short port, String cabinet, short siteId, JPDBString siteName, JPDBShort siteCode) throws JPISException {
		// Resolves siteId to its name and code through NGOISCheckSite, writing them into siteName
		// and siteCode, with the usual connection choice and ownership flag.
		JPDBInteger status = new JPDBInteger();
		JtsImgSrvr transactionConnection = null;
		boolean bCloseConnection = false;
		String sEncoding = CImageServer.ISEncoding;
		if ((connection == null) && (host == null))
		{
			CPISGeneral.ErrorLog_MT(3, -6001, "GetSiteAttributes_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null);
			throw (new JPISException(-6001, "Invalid Socket Handle or Connection parameters to connect to Transaction Server."));
		}
		if ((port < 0) || (port > 65535))
		{
			CPISGeneral.ErrorLog_MT(3, -6001, "GetSiteAttributes_MT", "Invalid PortId specified for Transaction Server.", false, null);
			throw (new JPISException(-6001, "Invalid PortId : " + port + " specified for Transaction Server."));
		}
		if (cabinet == null) {
			CPISGeneral.ErrorLog_MT(3, -6001, "GetSiteAttributes_MT", "Invalid cabinet name specified.", false, null);
			throw (new JPISException(-6001, "Invalid Cabinet Name : " + cabinet + " specified."));
		}
		// Site ids must be at least 1; both the log and the exception quote the rejected id.
		if (siteId <= 0) {
			CPISGeneral.ErrorLog_MT(3, -6001, "GetSiteAttributes_MT", "Invalid SiteId specified :" + siteId, false, null);
			throw (new JPISException(-6001, "Invalid SiteId : " + siteId + " specified."));
		}

		// JNDI takes priority over connection; bCloseConnection is set only for the connections
		// opened here.
		if (CImageServer.IsJNDI) {
			
			try {
				/*
				 * This section is for connect via JNDI to an EJB 
				 */

				transactionConnection = new JtsImgSrvr(sEncoding);
				transactionConnection.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean);
				bCloseConnection = true;

			} catch (JtsException ex) {
				// status is set to null on a failed connect, but the method throws straight after,
				// so the null is never read.
				status = null;
				int vNgoErrCode = ex.getErrorCode();
				CPISGeneral.ErrorLog_MT(5, vNgoErrCode, "GetSiteAttributes_MT/NGOConnectToServer", ex.errorMsg, false, null);
				throw (new JPISException(vNgoErrCode, ex.errorMsg));
			}
		}else{
			if (connection == null)
			{
				try {
					int nCrypType = 0;
					transactionConnection = new JtsImgSrvr(sEncoding);
					transactionConnection.NGOConnectToServer(host, port, nCrypType);
					bCloseConnection = true;
				} catch (JtsException ex) {
					status = null;
					int vNgoErrCode = ex.getErrorCode();
					CPISGeneral.ErrorLog_MT(5, vNgoErrCode, "GetSiteAttributes_MT/NGOConnectToServer", ex.errorMsg, false, null);
					throw (new JPISException(vNgoErrCode, ex.errorMsg));
				}
			}else{
				transactionConnection = new JtsImgSrvr(connection, sEncoding);
			}
		}
		try {
			// siteName and siteCode are written by the server directly. A nonzero status closes an
			// owned connection, then logs and throws with the server's code and text.
			transactionConnection.NGOISCheckSite(cabinet, siteId, siteName, siteCode, status);
			if (status.value != 0) {
				if (bCloseConnection) {
					transactionConnection.NGOCloseConnection();
				}
				CPISGeneral.ErrorLog_MT(2, status.value, "GetSiteAttributes_MT/NGOISCheckSite", status.errorMsg, false, null);
				throw (new JPISException(status.value, status.errorMsg));
			}
		} catch (JtsException ex) {
			if (bCloseConnection) {
				transactionConnection.NGOCloseConnection();
			}
			int vNgoErrCode = ex.getErrorCode();
			CPISGeneral.ErrorLog_MT(5, vNgoErrCode, "GetSiteAttributes_MT/NGOISCheckSite", ex.errorMsg, false, null);
			throw (new JPISException(vNgoErrCode, ex.errorMsg));
		}
		// Success path: an owned connection is closed, and a supplied one is left open.
		if (bCloseConnection) {
			transactionConnection.NGOCloseConnection();
		}
	}


/*---------------------------------------------------------------------------------------------------------------------
//Description   : This API Gets the Version of the Image Server
//Input         : swtsoc(JtsConnection)-Socket Handle
//				  szIPAddr(String)-IP Address of the machine Image Server is running
//				  sUsPort(short)-Port Number of Image Server CFW is running
//				  szCabinetName(String)-Cabinet Name
//Output        : pdbiImageServerVersion(JPDBInteger)-Image Server Version
//Return Values : None
//Throws		: JPISException
 */
public static void GetImageServerVersion_MT(
									JtsConnection swtsoc,
									String szIPAddr,
									short sUsPort,
									String szCabinetName,
									JPDBInteger pdbiImageServerVersion
								)throws JPISException
{
	// szMethodName is used only in the validation log entries; the connect and call failures log a
	// longer name with the server call appended.
	JtsImgSrvr 			imgSrv				=null;
	JPDBInteger	pdbiErrorCode=new JPDBInteger();;
	boolean 			bCloseConnection		=false;
	String 				szMethodName			="GetImageServerVersion_MT";
	String				szEncoding				=CImageServer.ISEncoding;
	// Step 1: Check whether the connection handles are valid or not.
	if ( swtsoc == null && szIPAddr == null)
	{
		CPISGeneral.ErrorLog_MT(3,-6001,szMethodName,"Invalid Socket Handle or Connection parameters to connect to Transaction Server.",false,null);
		throw new JPISException(-6001, "Invalid Socket Handle or Connection parameters to connect to Transaction Server.");
	}


	//Step 2: Validate connection parameters.
	if ( sUsPort < 0 || sUsPort > 65535 )
	{
		CPISGeneral.ErrorLog_MT(3,-6001,szMethodName,"Invalid PortId specified for Transaction Server.",false,null); 
		throw new JPISException(-6001,"Invalid PortId : "+sUsPort+" specified for Transaction Server.");
	}


	//Step 3: Check CabinetName
	if ( szCabinetName == null )
	{
		// The message embeds the cabinet name, which is null on this path.
		CPISGeneral.ErrorLog_MT(3,-6001,szMethodName,"Invalid cabinet name specified.",false,null); 
		throw new JPISException(-6001,"Invalid Cabinet Name : "+szCabinetName+" specified.");
	}

	// Step 4: Get the connection with Image Server

	//Get the connection only the Image Server connection is JNDI based.
	if(CImageServer.IsJNDI)
	{
		// The JNDI branch runs whenever IsJNDI is set, whether or not swtsoc was supplied, and the
		// connection it opens is owned and closed here.
		try
		{
			imgSrv				= new JtsImgSrvr(szEncoding);
			imgSrv.NGOConnectToServer(CImageServer.ISProviderURL,CImageServer.ISJndiContextFactory,CImageServer.ISLookupBean);
			bCloseConnection		= true;
		}
		catch (JtsException ex)
		{
			int nErrorId			= ex.getErrorCode();
			CPISGeneral.ErrorLog_MT(5, nErrorId, "GetImageServerVersion_MT/NGOConnectToServer", ex.errorMsg, false, null);
			throw new JPISException(nErrorId, ex.errorMsg);
		}
	}
	else
	{
		// Without a socket handle, open a local connection to the Image Server
		if (swtsoc == null)
		{
			try
			{
				imgSrv				= new JtsImgSrvr(szEncoding);
				imgSrv.NGOConnectToServer(szIPAddr, sUsPort, 0);
				bCloseConnection		= true;
			}
			catch (JtsException ex)
			{
				int nErrorId			= ex.getErrorCode();
				CPISGeneral.ErrorLog_MT(5, nErrorId, "GetImageServerVersion_MT/NGOConnectToServer", ex.errorMsg, false, null);
				throw new JPISException(nErrorId, ex.errorMsg);
			}
		} 
		else
		{
			// The supplied swtsoc is wrapped and bCloseConnection stays false, so the closes below
			// skip it.
			imgSrv			= new JtsImgSrvr(swtsoc, szEncoding);
		}
	}

	// Step 5: Call the Transaction Server API
	try
	{
		// pdbiImageServerVersion is written by the server directly. On a nonzero pdbiErrorCode the
		// exception carries the server's code and message unchanged.
		imgSrv.NGOISGetVersion(szCabinetName,pdbiImageServerVersion,pdbiErrorCode);

		if(pdbiErrorCode.value!=0)
		{
			if(bCloseConnection==true)
			{
				//Close the local connection.
				imgSrv.NGOCloseConnection();
			}
			CPISGeneral.ErrorLog_MT(2, pdbiErrorCode.value, "GetImageServerVersion_MT/NGOISGetVersion", pdbiErrorCode.errorMsg, false, null);
			throw new JPISException(pdbiErrorCode.value, pdbiErrorCode.errorMsg);
		}
	}
	catch (JtsException ex)
	{
		// A JtsException from the version call closes an owned connection first, then logs at
		// level 5 and rethrows the code and message as a JPISException.
		if(bCloseConnection==true)
		{
			//Close the local connection.
			imgSrv.NGOCloseConnection();
		}
		int nErrorId		= ex.getErrorCode();
		String szLogMsg		= ex.errorMsg;
		CPISGeneral.ErrorLog_MT(5, nErrorId, "GetImageServerVersion_MT/NGOISGetVersion", szLogMsg, false, null);
		throw new JPISException(nErrorId, szLogMsg);
	}


	//Close the local connection.
	if(bCloseConnection==true)
		imgSrv.NGOCloseConnection();
}

/*---------------------------------------------------------------------------------------------------------------------
//Description   : This API Gets the List of Blocks on the Volume for Compaction
//Input         : swtSoc(Jtsconnection)-Socket Handle
//				  szIPAddr (String)-IP Address of the machine Image Server is running
//				  sPortId (short)-Port Number of Image Server CFW is running
//				  szCabinetName (String)-Cabinet Name
//				  sVolumeId (short)-VolumeId
//				  sSortKey (short)-Sort Key
//				  szStartKey (String)-Start Key For Blocks
//				  szEndKey (String)-End Key for Blocks
//				  iPageNo (int)-Page No
//				  iPageSize (int)-Page Size
//Output        : pdbiNoOfBlocks (JPDBInteger)-Number Blocks
//				  pdbiRecordsFetched(JPDBInteger) - Total No. of Records fetched
//				  pdbiTotalRecords (JPDBInteger) -Total No. of Records of this Volume matching 
//								the criteria
//				  vVolBlocksList (Vector)-Volume List
//Return Values : None
//Throws		: JPISException
*/

public static void GetVolumeBlocksListForCompaction_MT(
						JtsConnection	swtSoc,
						String			szIPAddr,
						short			sPortId,
						String			szCabinetName,
						short			sVolumeId,
						short			sSortKey,
						String			szStartKey,
						String			szEndKey,
						int				iPageNo,
						int				iPageSize,
						JPDBInteger	    pdbiNoOfBlocks,
						JPDBInteger 	pdbiRecordsFetched,
						JPDBInteger 	pdbiTotalRecords,
						Vector 			vVolBlocksList
			)throws JPISException
{
	
	// Pages through the blocks of a volume for compaction. sSortKey, szStartKey, szEndKey, iPageNo
	// and iPageSize are forwarded unchecked. The server fills the block count, the records
	// fetched, the total matching records and the block list.
	JtsImgSrvr			imgSrv					=  null;
	boolean				bCloseConnection			=  false;
	String				szMethodName				= "GetVolumeBlocksListForCompaction_MT";	
	JPDBInteger	pdbiErrorCode= new JPDBInteger();;
	String				szEncoding					= CImageServer.ISEncoding;
		
	//Step 1: Check whether the Socket Handle or the Image Server IP is set,
	//then whether the Port Parameter is valid.
	if ( swtSoc == null && szIPAddr == null )
	{
		
		CPISGeneral.ErrorLog_MT(3,-6001,szMethodName,"Invalid Socket Handle or Connection parameters to connect to Transaction Server.",false,null);
		throw new JPISException(-6001,"GetVolumeBlocksListForCompaction_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.");
	}


	// Negative port values are refused even when swtSoc is supplied and the port would not be
	// used.
	if(sPortId < 0 || sPortId > 65535)
	{
		CPISGeneral.ErrorLog_MT(3,-6001,szMethodName,"Invalid PortId specified for Transaction Server.",false,null); 
		throw new JPISException(-6001,"GetVolumeBlocksListForCompaction_MT : Invalid PortId : "+sPortId+" specified for Transaction Server.");
	}


	//Step 2: Check the Parameters
	// check the parameter values passed 
	if ( szCabinetName == null )
	{
		CPISGeneral.ErrorLog_MT(3,-6001,szMethodName,"Invalid cabinetName specified",false,null);
		throw new JPISException(-6001,"GetVolumeBlocksListForCompaction_MT : Invalid cabinetName (null) specified.");
	}

	if ( sVolumeId <= 0)
	{	
		CPISGeneral.ErrorLog_MT(3,-6001,szMethodName,"Invalid VolumeId specified",false,null);
		throw new JPISException(-6001,"GetVolumeBlocksListForCompaction_MT : Invalid VolumeId :"+sVolumeId+" specified.");
	}


	if ( pdbiNoOfBlocks == null )
	{
		CPISGeneral.ErrorLog_MT(3,-6001,szMethodName,"Invalid Output Parameter For NoOfBlocks:NULL specified.",false,null);
		throw new JPISException(-6001,"GetVolumeBlocksListForCompaction_MT : Invalid NoOfBlocks : "+pdbiNoOfBlocks+" specified.");
	}


	// The fetched-records holder must be non-null; the thrown message reuses the NoOfBlocks
	// wording.
	if ( pdbiRecordsFetched == null )
	{
		CPISGeneral.ErrorLog_MT(3,-6001,szMethodName,"Invalid Output Parameter For NoOfRecordsFetched:NULL specified.",false,null);
		throw new JPISException(-6001,"GetVolumeBlocksListForCompaction_MT : Invalid NoOfBlocks : "+pdbiRecordsFetched+" specified.");
	}


	if ( pdbiTotalRecords == null )
	{
		CPISGeneral.ErrorLog_MT(3,-6001,szMethodName,"Invalid Output Parameter For TotalNoOfRecords:NULL specified.",false,null);
		throw new JPISException(-6001,"GetVolumeBlocksListForCompaction_MT : Invalid TotalNoOfRecords : "+pdbiTotalRecords+" specified.");
	}


	if ( vVolBlocksList == null )
	{	
		CPISGeneral.ErrorLog_MT(3,-6001,szMethodName,"Invalid Output Parameter For vVolBlocksList:NULL specified.",false,null);
		throw new JPISException(-6001,"GetVolumeBlocksListForCompaction_MT : Invalid vVolBlocksList : "+vVolBlocksList+" specified.");
	}

	//Step 3: Instantiate Transaction Server. Get the connection with Image Server
	//Get the connection only the Image Server connection is JNDI based.
	if(CImageServer.IsJNDI)
	{
		// JNDI takes priority over swtSoc, and the connection opened there sets bCloseConnection.
		try
		{
			imgSrv				= new JtsImgSrvr(szEncoding);
			imgSrv.NGOConnectToServer(CImageServer.ISProviderURL,CImageServer.ISJndiContextFactory,CImageServer.ISLookupBean);
			bCloseConnection		= true;
		}
		catch (JtsException	ex)
		{
			int nErrorId			= ex.getErrorCode();
			CPISGeneral.ErrorLog_MT(5, nErrorId, "GetVolumeBlocksListForCompaction_MT/NGOConnectToServer", ex.errorMsg, false, null);
			throw new JPISException(nErrorId,"GetVolumeBlocksListForCompaction_MT/NGOConnectToServer : "+ex.errorMsg);
		}
	}
	else
	{
		if ( swtSoc == null)
		{
			try
			{
				imgSrv				= new JtsImgSrvr(szEncoding);
				imgSrv.NGOConnectToServer(szIPAddr, sPortId, 0);
				bCloseConnection		= true;
			}
			catch (JtsException	ex)
			{
				int nErrorId			= ex.getErrorCode();
				CPISGeneral.ErrorLog_MT(5, nErrorId, "GetVolumeBlocksListForCompaction_MT/NGOConnectToServer", ex.errorMsg, false, null);
				throw new JPISException(nErrorId, "GetVolumeBlocksListForCompaction_MT/NGOConnectToServer : "+ex.errorMsg);
			}
		}
		else
		{
			imgSrv			= new JtsImgSrvr(swtSoc, szEncoding);
		}
	}

	// Step 4: call the Transaction Server API	
	try
	{
		// The server fills pdbiNoOfBlocks, pdbiRecordsFetched, pdbiTotalRecords and the blocks into
		// vVolBlocksList. It also fills pdbiErrorCode.
		imgSrv.NGOISGetVolBlockListForCompaction(
						szCabinetName,
						sVolumeId,
						sSortKey,
						szStartKey,
						szEndKey,
						iPageNo,
						iPageSize,
						pdbiNoOfBlocks,
						pdbiErrorCode,
						pdbiRecordsFetched,
						pdbiTotalRecords,
						vVolBlocksList
		);
		// A nonzero status is logged at level 2 and closes an owned connection before the
		// exception is thrown with a prefixed message.
		if(pdbiErrorCode.value != 0)
        {
			CPISGeneral.ErrorLog_MT(2, pdbiErrorCode.value, "GetVolumeBlocksListForCompaction_MT", pdbiErrorCode.errorMsg, false, null);
            String szLogMsg			= "GetVolumeBlocksListForCompaction_MT/NGOISGetVolBlocksList : "+pdbiErrorCode.errorMsg;
			if(bCloseConnection)
				imgSrv.NGOCloseConnection();
			throw new JPISException(pdbiErrorCode.value, szLogMsg);
        }  
	}
	catch (JtsException	ex)
	{
		int nErrorId			= ex.getErrorCode();
		CPISGeneral.ErrorLog_MT(5, nErrorId, "GetVolumeBlocksListForCompaction_MT", ex.errorMsg, false, null);
		String szLogMsg			= "GetVolumeBlocksListForCompaction_MT/NGOISGetVolBlocksList : " + ex.errorMsg;
		if(bCloseConnection)
			imgSrv.NGOCloseConnection();
		throw new JPISException(nErrorId, szLogMsg);
	}
	//Step 5: Check the validity of Result Vector
	if( pdbiNoOfBlocks.value != vVolBlocksList.size())
	{	
		// Only pdbiNoOfBlocks is compared with the vector. For example, 20 blocks with 20 entries
		// passes, while pdbiRecordsFetched and pdbiTotalRecords are returned as the server wrote
		// them.
		CPISGeneral.ErrorLog_MT(5, -6002, "GetVolumeBlocksListForCompaction_MT", "Invalid Vector returned by Transaction Server", false, null);
		String szLogMsg			= "GetVolumeBlocksListForCompaction_MT : Invalid Vector returned by Transaction Server";
		if(bCloseConnection)
			imgSrv.NGOCloseConnection();
		throw new JPISException(-6002, szLogMsg);
	}
	//Close the local connection.
	if(bCloseConnection)
		imgSrv.NGOCloseConnection();
}

/*-----------------------------------------------------------------------------------
//Description   : Gets the List of Blocks on the Volume for Compaction, with a record
//				  limit (iRecordLimit) and a sort order (cSortOrder)
//Throws		: JPISException
*/
public static void GetVolumeBlocksListForCompaction_MT(
						JtsConnection	swtSoc,
						String			szIPAddr,
						short			sPortId,
						String			szCabinetName,
						short			sVolumeId,
						short			sSortKey,
						String			szStartKey,
						String			szEndKey,
						int				iPageNo,
						int				iPageSize,
						int				iRecordLimit,
						char			cSortOrder,
						JPDBInteger	    pdbiNoOfBlocks,
						JPDBInteger 	pdbiRecordsFetched,
						JPDBInteger 	pdbiTotalRecords,
						Vector 			vVolBlocksList
			)throws JPISException
{
	
	// Same as the overload above, with two more values, iRecordLimit and cSortOrder, forwarded
	// unchecked to the longer NGOISGetVolBlockListForCompaction.
	JtsImgSrvr			imgSrv					=  null;
	boolean				bCloseConnection			=  false;
	String				szMethodName				= "GetVolumeBlocksListForCompaction_MT";	
	JPDBInteger	pdbiErrorCode= new JPDBInteger();;
	String				szEncoding					= CImageServer.ISEncoding;
		
	//Step 1: Check whether the Socket Handle or the Image Server IP is set,
	//then whether the Port Parameter is valid.
	if ( swtSoc == null && szIPAddr == null )
	{
		
		CPISGeneral.ErrorLog_MT(3,-6001,szMethodName,"Invalid Socket Handle or Connection parameters to connect to Transaction Server.",false,null);
		throw new JPISException(-6001,"GetVolumeBlocksListForCompaction_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.");
	}


	if(sPortId < 0 || sPortId > 65535)
	{
		CPISGeneral.ErrorLog_MT(3,-6001,szMethodName,"Invalid PortId specified for Transaction Server.",false,null); 
		throw new JPISException(-6001,"GetVolumeBlocksListForCompaction_MT : Invalid PortId : "+sPortId+" specified for Transaction Server.");
	}


	//Step 2: Check the Parameters
	// check the parameter values passed 
	if ( szCabinetName == null )
	{
		CPISGeneral.ErrorLog_MT(3,-6001,szMethodName,"Invalid cabinetName specified",false,null);
		throw new JPISException(-6001,"GetVolumeBlocksListForCompaction_MT : Invalid cabinetName (null) specified.");
	}

	// Volume ids must be at least 1; the sort, key, page and limit values are not checked.
	if ( sVolumeId <= 0)
	{	
		CPISGeneral.ErrorLog_MT(3,-6001,szMethodName,"Invalid VolumeId specified",false,null);
		throw new JPISException(-6001,"GetVolumeBlocksListForCompaction_MT : Invalid VolumeId :"+sVolumeId+" specified.");
	}


	if ( pdbiNoOfBlocks == null )
	{
		CPISGeneral.ErrorLog_MT(3,-6001,szMethodName,"Invalid Output Parameter For NoOfBlocks:NULL specified.",false,null);
		throw new JPISException(-6001,"GetVolumeBlocksListForCompaction_MT : Invalid NoOfBlocks : "+pdbiNoOfBlocks+" specified.");
	}


	if ( pdbiRecordsFetched == null )
	{
		CPISGeneral.ErrorLog_MT(3,-6001,szMethodName,"Invalid Output Parameter For NoOfRecordsFetched:NULL specified.",false,null);
		throw new JPISException(-6001,"GetVolumeBlocksListForCompaction_MT : Invalid NoOfBlocks : "+pdbiRecordsFetched+" specified.");
	}


	if ( pdbiTotalRecords == null )
	{
		CPISGeneral.ErrorLog_MT(3,-6001,szMethodName,"Invalid Output Parameter For TotalNoOfRecords:NULL specified.",false,null);
		throw new JPISException(-6001,"GetVolumeBlocksListForCompaction_MT : Invalid TotalNoOfRecords : "+pdbiTotalRecords+" specified.");
	}


	if ( vVolBlocksList == null )
	{	
		CPISGeneral.ErrorLog_MT(3,-6001,szMethodName,"Invalid Output Parameter For vVolBlocksList:NULL specified.",false,null);
		throw new JPISException(-6001,"GetVolumeBlocksListForCompaction_MT : Invalid vVolBlocksList : "+vVolBlocksList+" specified.");
	}

	//Step 3: Instantiate Transaction Server. Get the connection with Image Server
	//Get the connection only the Image Server connection is JNDI based.
	if(CImageServer.IsJNDI)
	{
		try
		{
			imgSrv				= new JtsImgSrvr(szEncoding);
			imgSrv.NGOConnectToServer(CImageServer.ISProviderURL,CImageServer.ISJndiContextFactory,CImageServer.ISLookupBean);
			bCloseConnection		= true;
		}
		catch (JtsException	ex)
		{
			int nErrorId			= ex.getErrorCode();
			CPISGeneral.ErrorLog_MT(5, nErrorId, "GetVolumeBlocksListForCompaction_MT/NGOConnectToServer", ex.errorMsg, false, null);
			throw new JPISException(nErrorId,"GetVolumeBlocksListForCompaction_MT/NGOConnectToServer : "+ex.errorMsg);
		}
	}
	else
	{
		if ( swtSoc == null)
		{
			try
			{
				imgSrv				= new JtsImgSrvr(szEncoding);
				imgSrv.NGOConnectToServer(szIPAddr, sPortId, 0);
				bCloseConnection		= true;
			}
			catch (JtsException	ex)
			{
				int nErrorId			= ex.getErrorCode();
				CPISGeneral.ErrorLog_MT(5, nErrorId, "GetVolumeBlocksListForCompaction_MT/NGOConnectToServer", ex.errorMsg, false, null);
				throw new JPISException(nErrorId, "GetVolumeBlocksListForCompaction_MT/NGOConnectToServer : "+ex.errorMsg);
			}
		}
		else
		{
			imgSrv			= new JtsImgSrvr(swtSoc, szEncoding);
		}
	}

	// Step 4: call the Transaction Server API	
	try
	{
		// iRecordLimit and cSortOrder sit between iPageSize and the block count holder in the
		// argument list.
		imgSrv.NGOISGetVolBlockListForCompaction(
						szCabinetName,
						sVolumeId,
						sSortKey,
						szStartKey,
						szEndKey,
						iPageNo,
						iPageSize,
						iRecordLimit,
						cSortOrder,
						pdbiNoOfBlocks,
						pdbiErrorCode,
						pdbiRecordsFetched,
						pdbiTotalRecords,
						vVolBlocksList
		);
		if(pdbiErrorCode.value != 0)
        {
			CPISGeneral.ErrorLog_MT(2, pdbiErrorCode.value, "GetVolumeBlocksListForCompaction_MT", pdbiErrorCode.errorMsg, false, null);
            String szLogMsg			= "GetVolumeBlocksListForCompaction_MT/NGOISGetVolBlocksList : "+pdbiErrorCode.errorMsg;
			if(bCloseConnection)
				imgSrv.NGOCloseConnection();
			throw new JPISException(pdbiErrorCode.value, szLogMsg);
        }  
	}
	catch (JtsException	ex)
	{
		int nErrorId			= ex.getErrorCode();
		CPISGeneral.ErrorLog_MT(5, nErrorId, "GetVolumeBlocksListForCompaction_MT", ex.errorMsg, false, null);
		String szLogMsg			= "GetVolumeBlocksListForCompaction_MT/NGOISGetVolBlocksList : " + ex.errorMsg;
		if(bCloseConnection)
			imgSrv.NGOCloseConnection();
		throw new JPISException(nErrorId, szLogMsg);
	}
	//Step 5: Check the validity of Result Vector
	if( pdbiNoOfBlocks.value != vVolBlocksList.size())
	{	
		// The count test is the same as in the other overload: pdbiNoOfBlocks must equal the
		// vector size, or -6002 is thrown after an owned connection is closed.
		CPISGeneral.ErrorLog_MT(5, -6002, "GetVolumeBlocksListForCompaction_MT", "Invalid Vector returned by Transaction Server", false, null);
		String szLogMsg			= "GetVolumeBlocksListForCompaction_MT : Invalid Vector returned by Transaction Server";
		if(bCloseConnection)
			imgSrv.NGOCloseConnection();
		throw new JPISException(-6002, szLogMsg);
	}
	//Close the local connection.
	if(bCloseConnection)
		imgSrv.NGOCloseConnection();
}


    
    public static void GetVolumesInfoForSite_MT ( JtsConnection connector
                                        ,String vIpAddr
                                        ,short vPort
                                        ,String vCabinetName
                                        ,short vSiteId
                                        ,JPDBInteger rTotalNoOfRecords
                                        ,Vector rVolBlocksList
                                        ) throws JPISException
    {
        // Gets volume information for one site into rVolBlocksList and the record count into
        // rTotalNoOfRecords. vSiteId is not range-checked, unlike the site ids in GetSMSLabels_MT
        // and GetIniDetails_MT.
        JPDBInteger Status = new JPDBInteger ();
        JtsImgSrvr  NGOTxn = null;
        boolean bCloseConnection = false;
        String vEncoding = CImageServer.ISEncoding;
        /*
        * Check if the Server Name & Socket IP Address are NULL 
        */
        if ((connector == null) && (vIpAddr == null))
        {
            CPISGeneral.ErrorLog_MT ( 3,
                                    -6001,
                                    "GetVolumesInfoForSite_MT",
                                    "Invalid Socket Handle or Connection parameters to connect to Transaction Server.",
                                    false,
                                    null);
            throw new JPISException (-6001,
                                    "GetVolumesInfoForSite_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server.");
        }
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
        // The cabinet name is the only input checked; the site id goes straight to the server.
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
            try
            {
                NGOTxn = new JtsImgSrvr (vEncoding);
                NGOTxn.NGOConnectToServer ( CImageServer.ISProviderURL
                                            ,CImageServer.ISJndiContextFactory
                                            ,CImageServer.ISLookupBean);
                // bCloseConnection is set only after this method has opened the connection itself. From
                // here on it marks that the method owns the connection and must close it on every
                // exit.
                bCloseConnection = true;
            }
            catch (JtsException NGOEx)
            {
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
                bCloseConnection = true;
            }
            catch (JtsException NGOEx)
            {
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
            // The caller's connection is wrapped, and bCloseConnection stays false, so no path in this
            // method closes it. Ownership stays with the caller.
            NGOTxn = new JtsImgSrvr (connector,vEncoding);
        }
        /*
        * Issue NGOIS call to Txn Server
        */
        try
        {
            // Both outputs are written by the server directly, with the status holder between the
            // site id and the count.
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
                // The exception object is created before the close and thrown after it, so closing
                // an owned connection does not affect its code or message.
                JPISException ISEx = new JPISException (Status.value, "GetVolumesInfoForSite_MT/NGOISGetVolumesInfoForSite : " + Status.errorMsg);
                if(bCloseConnection)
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
            if(bCloseConnection)
                NGOTxn.NGOCloseConnection();
            throw new JPISException(vExceptionErrCode,
                                    "GetVolumesInfoForSite_MT/NGOISGetVolumesInfoForSite : " + NGOEx.errorMsg);    
        }
        // Example: rTotalNoOfRecords 6 with six entries passes; any other size logs -6002 and
        // closes an owned connection before throwing.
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
            if(bCloseConnection)
                    NGOTxn.NGOCloseConnection();
            throw ISEx;
        }
        
        if(bCloseConnection)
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
        // Builds a list of image files that are missing from disk for one volume on one site.
        // Block ids come from the transaction server, file names are built locally, and the disk
        // check itself is left to CPISIOInterface.ISGetMissingFiles_MT.
        JtsImgSrvr  NGOTxn = null;    //Txn implementor of BOF.
        // Status is created inside the first try and reused for every block info call, so each
        // call overwrites the previous code and message.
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
        
        // The ownership flag is declared only after validation, because no connection can exist
        // before this point.
        boolean bCloseConnection = false;
        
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
                bCloseConnection = true;
            }
            catch (JtsException NGOEx)
            {
                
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
                bCloseConnection = true;
            }
            catch (JtsException NGOEx)
            {
                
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
            // Caller-owned connection. bCloseConnection stays false, so every close below is skipped.
            NGOTxn = new JtsImgSrvr (connector,encoding); 
            
        }
        
        /*
        * Get VolumeBlockList using NGOIS call
        */
        JPDBInteger TotalNoOfBlocks = new JPDBInteger ();
        // VolBlocksList is private to this method and is never returned; it only drives the
        // per-block loop below.
        Vector      VolBlocksList = new Vector ();
        try
        {
            Status = new JPDBInteger ();
            // The last argument 1 is forwarded as given to the seven-argument
            // NGOISGetVolBlocksList, the call that the six-argument GetVolumeBlocksList makes with
            // a caller-chosen value.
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
                 if(bCloseConnection)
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
            if(bCloseConnection)
                NGOTxn.NGOCloseConnection();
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
            // A count mismatch is checked before any block is visited, so the loop never reads
            // past the end of the enumeration.
            JPISException ISEx = new JPISException (-6002,
                                                    "GetMissFileList_MT/NGOISGetVolBlocksList: Invalid Vector returned by Transaction Server");
             if(bCloseConnection)
                    NGOTxn.NGOCloseConnection();
            throw ISEx;
        }
        // After the check above, TotalNoOfBlocks.value equals the vector size, so the loop reads
        // exactly as many elements as the enumeration holds.
        Enumeration VolBlocks = VolBlocksList.elements();
        Vector blockInfo = new Vector ();   //Vector of SMSFileInfo objects.This will finally have 
                                            // all the files that have to be verified for their
                                            // availability in disk.
        JPDBString BlockName = new JPDBString();
        // These holders are shared by every iteration; each NGOISGetVolBlockInfo call overwrites
        // them, and only the String values copied into each SMSFileInfo are kept.
        JPDBShort BlockAttribute = new JPDBShort();
        JPDBShort Sequence = new JPDBShort();
        JPDBShort FileType = new JPDBShort();
        JPDBString ImageFileName = new JPDBString ();
        // Example: a volume with three blocks makes three NGOISGetVolBlockInfo calls and adds
        // three SMSFileInfo entries to blockInfo, in list order.
        for(int i = 0;i < TotalNoOfBlocks.value;i++)
        {
            // A new SMSFileInfo per block, so that each entry in blockInfo keeps its own name and
            // path.
            SMSFileInfo sFileInfo = new SMSFileInfo ();
            // Each element must really be a JPDBISIdPath at run time. Any other type throws
            // ClassCastException at the casts below.
            JPDBFragment tBlockFragment = (JPDBFragment)VolBlocks.nextElement();
            // Each block's info is fetched on the same connection. The first failure closes an
            // owned connection and ends the method, and the entries collected so far are
            // discarded.
            try
            {
                /*
                * Get BlockInfo for each element in the List using NGOIS call
                */
                NGOTxn.NGOISGetVolBlockInfo ( cabinetName,
                                                volumeId,
                                                siteId,
                                                ((JPDBISIdPath)tBlockFragment).m_nId,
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
                     if(bCloseConnection)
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
               
                  if(bCloseConnection)
                    NGOTxn.NGOCloseConnection();
                throw new JPISException(vExceptionErrCode,
                                        "GetMissFileList_MT/NGOISGetVolBlockInfo : " + NGOEx.errorMsg);    
            }
             // The file name is built from the volume id, the block's m_nId, siteId, the block
             // attribute, the sequence and the block name. A false result closes an owned
             // connection and throws -6001.
             if (!CPISGeneral.BuildImageFileName(volumeId,((JPDBISIdPath)tBlockFragment).m_nId,siteId,BlockAttribute.value, Sequence.value, BlockName.value,ImageFileName))
             {
                 // CPISGeneral.BuildImageFileName() returns FALSE in case of failure !
                 CPISGeneral.ErrorLog ( 3,
                         -6001,
                         "GetMissFileList_MT/BuildImageFileName",
                         "Conversion failed while building Image File Name");
                 if(bCloseConnection)
                    NGOTxn.NGOCloseConnection();
                 throw new JPISException(-6001, "Conversion failed while building Image File name");
             }
            /*
            * Prepare the SMSFileInfo element to the Vector.
            */
            sFileInfo.pnName = ImageFileName.value;  //If the above result is Successful.
            // The path comes straight from the block's list entry and the name from the file name
            // just built.
            sFileInfo.pnPath = ((JPDBISIdPath)tBlockFragment).m_strPath; 
            blockInfo.addElement (sFileInfo);
        }
        
        // Fetch the site name and attribute to pass them on for the disk check
        JPDBString pnSiteName = new JPDBString();
        JPDBShort psiteAttribute = new JPDBShort();
        JPDBInteger pnStatus = new JPDBInteger();
        // The site check runs only after every block has been resolved, so an unknown site is
        // found only after all the per-block calls.
        try
        {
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
                 if(bCloseConnection)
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
                if(bCloseConnection)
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
            // ISGetMissingFiles_MT receives the collected name and path pairs plus the site name
            // and attribute, and fills iMissingFileCount and vFileList. The transaction connection
            // stays open until it returns.
            CPISIOInterface.ISGetMissingFiles_MT (siteId,pnSiteName.value,psiteAttribute.value,blockInfo,iMissingFileCount,vFileList);
        }
        catch (JPISException JPISEx)
        {
            if(bCloseConnection)
            NGOTxn.NGOCloseConnection();
            // The lookup's JPISException is rethrown unchanged once an owned connection has been
            // closed.
            throw JPISEx;
        }
        if(bCloseConnection)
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
        // Two steps share one connection. NGOISCheckSite resolves the site's name and attribute,
        // then CPISIOInterface.ISGetIniDetails_MT writes the site's details into vIniDetails.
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
        
        // Site ids must be at least 1; the message quotes the rejected id.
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
        // The ownership flag is declared after validation, like in GetMissFileList_MT, and set
        // only by the two connect branches.
        boolean bCloseConnection = false;
        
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
                bCloseConnection = true;
            }
            catch (JtsException NGOEx)
            {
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
                bCloseConnection = true;
            }
            catch (JtsException NGOEx)
            {
                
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
            // The supplied connector is wrapped and bCloseConnection stays false, so it survives
            // every exit below.
            NGOTxn = new JtsImgSrvr (connector,encoding);
        }
        /*
        * Check the site and fetch its name and attribute to pass them on.
        */
        JPDBString pnSiteName = new JPDBString();
        JPDBShort psiteAttribute = new JPDBShort();
        
        try
        {
            // A nonzero site status closes an owned connection and stops the method before the
            // details lookup runs.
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
                 if(bCloseConnection)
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
               if(bCloseConnection)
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
            // The details come from CPISIOInterface using the site name and attribute found above;
            // the transaction connection is closed only after this call returns or throws.
            CPISIOInterface.ISGetIniDetails_MT (siteId,pnSiteName.value,psiteAttribute.value,vIniDetails);
        }
        catch (JPISException JPISEx)
        {
            if(bCloseConnection)
            NGOTxn.NGOCloseConnection();
            throw JPISEx;
        }
        if(bCloseConnection)
            NGOTxn.NGOCloseConnection();
    }
    
    
   

    /**
     * Reads pre-compaction figures for the cabinet into two vectors and two counts. Each count
     * must match its own vector, totalCount with vecSitVolTotalSize and then freeCount with
     * vecSitVolFreeSize, checked in that order.
     */
    public static void GetPreCompactionInfo_MT(JtsConnection socketHandle, String serverName, short portId, String cabinetName, Vector vecSitVolTotalSize, Vector vecSitVolFreeSize, JPDBInteger totalCount, JPDBInteger freeCount) throws JPISException {
        JPDBInteger errCode = new JPDBInteger();
        JtsImgSrvr imgServer = null;
        // localConnect is the ownership flag: true only after this method connects, and the guard
        // on every close.
        boolean localConnect = false;
        String encoding = CImageServer.ISEncoding;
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
        // JNDI takes priority over socketHandle; the connection it opens is owned and closed here.
        if (CImageServer.IsJNDI == true) { // connect through JNDI lookup
            try {
                imgServer = new JtsImgSrvr(encoding);
                imgServer.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean);
                localConnect = true;
            } catch (JtsException jtsEx) {
                int ErrorCode = jtsEx.getErrorCode();
                CPISGeneral.ErrorLog_MT(5, ErrorCode, "GetPreCompactionInfo_MT/NGOConnectToServer", jtsEx.errorMsg, false, null);
                throw new JPISException(ErrorCode, jtsEx.errorMsg);
            }
        } else { // connect to the given server and port
            if (socketHandle == null) {
                try {
                    imgServer = new JtsImgSrvr(encoding);
                    imgServer.NGOConnectToServer(serverName, portId , 0);
                    localConnect = true;
                } catch (JtsException jtsEx) {
                    int ErrorCode = jtsEx.getErrorCode();
                    CPISGeneral.ErrorLog_MT(5, ErrorCode, "GetPreCompactionInfo_MT/NGOConnectToServer", jtsEx.errorMsg, false, null);
                    throw new JPISException(ErrorCode, jtsEx.errorMsg);
                }
            } else { // Socket connection available
                imgServer = new JtsImgSrvr(socketHandle, encoding);
            }
        }
        try { // try by using available connection
            // The status holder errCode is the second argument here, ahead of the two output
            // vectors and the two counts.
            imgServer.NGOISGetPreCompactionInfo(cabinetName, errCode, vecSitVolTotalSize, vecSitVolFreeSize, totalCount, freeCount);

            if (errCode.value != 0) {
                if (localConnect) {
                    imgServer.NGOCloseConnection();
                }
                CPISGeneral.ErrorLog_MT(2, errCode.value, "GetPreCompactionInfo_MT/NGOISPreCompactionInfo", errCode.errorMsg, false, null);
                throw new JPISException(errCode.value, errCode.errorMsg);
            }
        } catch (JtsException jtsEx) {
            if (localConnect) {
                imgServer.NGOCloseConnection();
            }
            int ErrorCode = jtsEx.getErrorCode();
            CPISGeneral.ErrorLog_MT(5, ErrorCode, "GetPreCompactionInfo_MT/NGOISPreCompactionInfo", jtsEx.errorMsg, false, null);
            throw new JPISException(ErrorCode, jtsEx.errorMsg);
        }

        // Example: totalCount 3 with a three-element total vector but freeCount 2 with a
        // one-element free vector passes the first check and fails the second with -6002.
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
        if (localConnect) {
            imgServer.NGOCloseConnection();
        }
    }

    /**
     * Fetches audit records of kind auditType with auditFlags between startDate and endDate into
     * vReport. Those four inputs are forwarded unchecked, and the dates may be null.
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
        // JNDI takes priority over socketHandle; localConnect is set only for the connections
        // opened here.
        if (CImageServer.IsJNDI == true) { // connect through JNDI lookup
            try {
                imgServer = new JtsImgSrvr(encoding);
                imgServer.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean);
                localConnect = true;
            } catch (JtsException jtsEx) {
                int ErrorCode = jtsEx.getErrorCode();
                CPISGeneral.ErrorLog_MT(5, ErrorCode, "FetchAuditReport_MT/NGOConnectToServer", jtsEx.errorMsg, false, null);
                throw new JPISException(ErrorCode, "FetchAuditReport_MT/NGOConnectToServer : " + jtsEx.errorMsg);
            }
        } else { // connect to the given server and port
            if (socketHandle == null) {
                try {
                    imgServer = new JtsImgSrvr(encoding);
                    imgServer.NGOConnectToServer(serverName, portId, 0);
                    localConnect = true;
                } catch (JtsException jtsEx) {
                    int ErrorCode = jtsEx.getErrorCode();
                    CPISGeneral.ErrorLog_MT(5, ErrorCode, "FetchAuditReport_MT/NGOConnectToServer", jtsEx.errorMsg, false, null);
                    throw new JPISException(ErrorCode, "FetchAuditReport_MT/NGOConnectToServer : " + jtsEx.errorMsg);
                }
            } else { // Socket connection available
                imgServer = new JtsImgSrvr(socketHandle, encoding);
            }
        }

        try { // try by using available connection
            // noOfRecords and vReport are written by the server directly, with the status holder
            // between the dates and the count.
            imgServer.NGOISFetchAuditReport(cabinetName, auditType, auditFlags, startDate, endDate, errCode, noOfRecords, vReport);

            // A nonzero status is logged at level 2 before an owned connection is closed; the
            // exception message names the method and the server call.
            if (errCode.value != 0) {
                CPISGeneral.ErrorLog_MT(2, errCode.value, "FetchAuditReport_MT", errCode.errorMsg, false, null);
                String strMessage = "FetchAuditReport_MT/NGOISFetchAuditReport : " + errCode.errorMsg;
                if (localConnect) {
                    imgServer.NGOCloseConnection();
                }
                throw new JPISException(errCode.value, strMessage);
            }

        } catch (JtsException jtsEx) {
            int ErrorCode = jtsEx.getErrorCode();
            CPISGeneral.ErrorLog_MT(5, ErrorCode, "FetchAuditReport_MT", jtsEx.errorMsg, false, null);
            String strMessage = "FetchAuditReport_MT/NGOISFetchAuditReport : " + jtsEx.errorMsg;
            if (localConnect) {
                imgServer.NGOCloseConnection();
            }
            throw new JPISException(ErrorCode, strMessage);
        }
        // Example: noOfRecords 12 with twelve report entries passes; any other size logs -6002,
        // closes an owned connection and throws.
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
