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

/**
 * Static helpers, never instantiated, that check arguments, call the Transaction Server through
 * CImageServer.JtsIsrvr and turn every failure into a logged error followed by a throw of
 * CImageServer.oExcep. Log level 3 marks bad arguments or no connection, 2 an error code the
 * server returned, and 5 a transport exception or a reply that does not add up.
 */
public class CPISReportTxn implements JPISErrors, JPISConstants
{

	private  CPISReportTxn()
	{
	}

	/**
	 * Fills vpVolInfo and pnCount with the volumes of cabinet szCab. Unlike the other list calls,
	 * pnCount is not preset to -1 here.
	 */
	protected static void GetVolumesList(String szCab, JPDBInteger pnCount, 
								         Vector vpVolInfo)throws JPISException
	{
  		if( szCab == null )
  		{
			CPISGeneral.ErrorLog(3,-6001,"GetVolumesList",
								 "Invalid cabinetName specified");
			throw CImageServer.oExcep;
		}
  		if( vpVolInfo == null)
  		{
			CPISGeneral.ErrorLog(3,-6001,"GetVolumesList",
								 "Invalid Output Parameter For Volume List:NULL specified" );
			throw CImageServer.oExcep;
		}
		// Arguments are checked before the connection, so a bad argument is reported as -6001 even
		// when the server is down.
		if( ! CImageServer.JtsIsrvr.getConnectionStatus())
		{
			CPISGeneral.ErrorLog(3,-6003,"GetVolumesList",
								 "No connection with Transaction Server");
			throw CImageServer.oExcep;
		}
		
		// A fresh error holder for each call, so a code left over from an earlier call cannot be
		// misread as a failure.
		JPDBInteger 	pnErr = new JPDBInteger();

		try
		{
			CImageServer.JtsIsrvr.NGOISGetVolumesList( szCab, pnCount, pnErr, vpVolInfo );
			// A non-zero code means the server refused the request; its own code and message are
			// logged in place of a local one.
			if (pnErr.value != 0 ) 
			{
				CPISGeneral.ErrorLog(2, pnErr.value,
									"GetVolumesList", pnErr.errorMsg );
				throw CImageServer.oExcep;
			}
		}
		catch (JtsException e) 
		{
			CPISGeneral.ErrorLog(5, e.getErrorCode( ),
						        "GetVolumesList", e.errorMsg);
			throw CImageServer.oExcep;
		}

		// Even a call that reports success is rejected when the returned count and the number of
		// vector elements differ. size() counts everything in the vector after the call, so a
		// count of 3 with 4 elements fails with -6002.
		if( pnCount.value != vpVolInfo.size( ) )
  		{
			CPISGeneral.ErrorLog(5, -6002,"GetVolumesList",
								 "Invalid Vector returned by Transaction Server");
			throw CImageServer.oExcep;
		}
	}

	/**
	 * Fills vpSitesInfo and pnCount with the sites holding volume sVolId. Volume ids must be
	 * positive.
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
		// The count reads -1 until the server fills it, so a caller that catches the exception
		// from the connection check or the server call does not mistake an old value for a result.
		pnCount.value = -1;

		if( ! CImageServer.JtsIsrvr.getConnectionStatus())
		{
			CPISGeneral.ErrorLog(3,-6003,"GetSitesForVolume",
								 "No connection with Transaction Server");
			throw CImageServer.oExcep;
		}
		try
		{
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

		if( pnCount.value != vpSitesInfo.size( ) )
  		{
			CPISGeneral.ErrorLog(5, -6002,"GetSitesForVolume",
								 "Invalid Vector returned by Transaction Server");
			throw CImageServer.oExcep;
		}
	}

	/**
	 * Fills sites and pnCount with every site of cabinet szCabName.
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
		// -1 marks the count as not yet valid; see GetSitesForVolume.
		pnCount.value = -1;

		if( ! CImageServer.JtsIsrvr.getConnectionStatus())
		{
			CPISGeneral.ErrorLog(3,-6003,"GetSitesList",
								 "No connection with Transaction Server");
			throw CImageServer.oExcep;
		}
		try
		{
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

		// Same count-versus-size rule as GetVolumesList.
		if( pnCount.value != sites.size( ) )
  		{
			CPISGeneral.ErrorLog(5, -6002,"GetSitesList",
								 "Invalid Vector returned by Transaction Server");
			throw CImageServer.oExcep;
		}
	}

	/**
	 * Same as the three-argument form, but replicationType is passed to the server unchecked to
	 * narrow the list.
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
	 * Reads the attributes of one volume into six holders. All of them must be non-null, since the
	 * server writes each one. No list comes back, so there is no count check.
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
		if( ! CImageServer.JtsIsrvr.getConnectionStatus())
		{
			CPISGeneral.ErrorLog(3,-6003,"GetVolumeAttributes",
								 "No connection with Transaction Server");
			throw CImageServer.oExcep;
		}
		try
		{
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
	 * Reads the home site, its document count and one replica entry per site. pnSitesCount must
	 * equal the number of entries in vpReplicaInfo afterwards.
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
		if( ! CImageServer.JtsIsrvr.getConnectionStatus())
		{
			CPISGeneral.ErrorLog(3,-6003,"GetVolumeReplicationStatus",
								 "No connection with Transaction Server");
			throw CImageServer.oExcep;
		}
		try
		{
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
		// The site count, not the home-site document count, is what must match the vector length.
		if( pnSitesCount.value != vpReplicaInfo.size( ) )
  		{
			CPISGeneral.ErrorLog(5, -6002,
								"GetVolumeReplicationStatus",
								 "Invalid Vector returned by Transaction Server");
			throw CImageServer.oExcep;
		}
	}

	/**
	 * Looks up the id of a volume by its name. Names longer than 35 characters are rejected before
	 * any server call: 35 passes, 36 fails. An empty name passes this check.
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
		// null is tested first so that length() is never called on it.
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
	 * Returns in pnDocSum the document total for one volume. sReportType is not checked here and
	 * goes to the server as given.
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
	 * Like GetDataReport, limited to the period from szFromDate to szToDate. Neither date is
	 * checked here, so a null date or a badly formed one reaches the server unchanged.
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
	 * Returns the size of the document named by pIsIndex. Its volume id and document index are
	 * read from the index and are not range-checked here, unlike the sVolId arguments elsewhere.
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
			// The server takes the volume id and the document index separately, not the
			// JPISIsIndex object.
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
	 * Fills vpBlocks and pnCount with the blocks of volume sVolId. sNoOfDocs goes to the server
	 * unchecked. pnCount is not preset to -1 here, so after a failure it may still hold the
	 * caller's old value.
	 */
	protected static void GetVolumeBlocksList(String szCab,short sVolId, short sNoOfDocs,
                                       JPDBInteger pnCount,Vector vpBlocks )
      throws JPISException
	{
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
			CImageServer.JtsIsrvr.NGOISGetVolBlocksList( szCab, sVolId, sNoOfDocs, pnCount, pnErr, vpBlocks );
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
		// Same count-versus-size rule as GetVolumesList.
		if( pnCount.value != vpBlocks.size( ) )
  		{
			CPISGeneral.ErrorLog(5, -6002,"GetVolumeBlocksList",
								 "Invalid Vector returned by Transaction Server");
			throw CImageServer.oExcep;
		}
	}
}
