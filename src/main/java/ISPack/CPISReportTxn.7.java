package ISPack;

import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;

import Jdts.Client.JtsConnection;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBISReplicate;
import Jdts.DataObject.JPDBISReplicateDoc;
import Jdts.DataObject.JPDBISVolReplica;
import Jdts.DataObject.JPDBISVolume;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBLong;
import Jdts.excp.JtsException;
import java.util.Vector;

/**
 * Static report calls against the image server. Each method opens its own server connection when
 * JNDI is configured or no jtsConn is given, and closes it only in that case; a caller's jtsConn
 * is used but never closed here.
 */
public class CPISReportTxn implements JPISErrors, JPISConstants
{
    /**
     * Fills caller-supplied holders and vectors with two replication reports per volume and site:
     * documents still to replicate, and documents replicated between dates. The vectors are
     * appended to and not cleared, so reusing them across calls mixes results. The four scalar
     * holders are overwritten only after the whole loop succeeds.
     */
    public static void GetReplicationReport_MT(JtsConnection jtsConn, String jtsServerName, short JTSPortId, String strCabinetName, String strVolume,
                                               String strSite, JPDBInteger nDocsForRep, Vector arrDocsForRepPerVol, 
                                               Vector arrDocsForRepPerVolPerSite,JPDBLong nDocsForRepSize, 
                                               JPDBInteger nDocsRepBwDat,Vector arrDocsRepPerVolBwDat, 
                                               Vector arrDocsRepPerVolPerSiteBwDat,JPDBLong nDocsRepBwDatSize)
    throws JPISException
    {
        JtsImgSrvr imgSrv = null;
        boolean bFlag = false;
        boolean connectionPooling = false;
        String mEncoding = CImageServer.ISEncoding;

        // Either a live connection or a server name is required, even on the JNDI path where
        // neither is used.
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
            String strMsg = "Invalid PortId"+" : "+JTSPortId + " specified for Transaction Server.";
            CPISGeneral.ErrorLog_MT(3, 
                                 -6001, 
                                 "GetReplicationReport_MT ",
                                 "Invalid PortId specified for Transaction Server.",
                                 false, null);
            throw new JPISException(-6001,strMsg);
        }

        // strVolume and strSite are not checked and go to the server as given, null included.
        if(strCabinetName==null)
        {
            String strMsg = "Invalid cabinet Name";
            CPISGeneral.ErrorLog_MT(3, 
                                 -6001, 
                                 "GetReplicationReport_MT ",
                                 "Invalid cabinet Name specified",
                                 false, null);
            strMsg = strMsg + " (null) specified.";
            throw new JPISException(-6001,strMsg);

        }
        // Each output holder is checked before any connection is opened, so a bad argument never
        // leaves a connection behind. The message appends the null value, e.g.
        // "GetReplicationReport_MT : Invalid DocsForRep : null specified."
        if(nDocsForRep==null)
        {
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
 
        // JNDI configuration takes priority over a supplied jtsConn. bFlag is set only when this
        // method opened the connection, and it alone decides whether the connection is closed
        // later.
        if(CImageServer.IsJNDI)
        {
            try
            {
                imgSrv = new JtsImgSrvr(mEncoding);
                imgSrv.NGOConnectToServer(CImageServer.ISProviderURL,CImageServer.ISJndiContextFactory,
                                                CImageServer.ISLookupBean);
                bFlag = true;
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
                bFlag = true;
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
            // This wraps the caller's connection. bFlag stays false, so the connection stays open
            // on both success and failure.
            imgSrv = new JtsImgSrvr(jtsConn, mEncoding);
        }
        JPDBInteger volcount = new JPDBInteger();
        Vector arrVolume = new Vector();
        Vector arrVolReplica  = new Vector();
        Vector arrReplicatedObj  = new Vector();
        Vector arrVolumeRepBwDat  = new Vector();
        try
        {
          int vTmpDocsForRepCount = 0;
          long vTmpDocsForRepSize = 0;
          int vTmpDocsRepBwDatCount = 0;
          long vTmpDocsRepBwDatSize = 0;
          int totalDocsForRepCount = 0;
          long totalDocsForRepSize = 0;
          int totalDocsRepBwDatCount = 0;
          long totalDocsRepBwDatSize = 0;

          JPDBISVolume objVolume = new JPDBISVolume();
          // This is the only server round trip. The four vectors it fills are read in memory
          // afterwards.
          imgSrv.NGOISReplicationReport(strCabinetName,strVolume,strSite,arrVolume,arrVolReplica,arrReplicatedObj,arrVolumeRepBwDat);
          // Loop prepared for downloaded volume.
     
          for (int i=0; i< arrVolume.size(); i++)
          {
               // Both totals start at zero for each volume. A volume with no matching rows adds
               // nothing to the grand totals.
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
               // This is the home-site row for the volume, the baseline every other site is
               // measured against. If no home-site row exists, both stay 0.
               int tmpHomeSiteDocCount = 0;
               long tmpHomeSiteDocSize = 0;
               for(int k=0; k<arrReplicatedObj.size();k++)
               {
                      objRepDocTmp = (JPDBISReplicateDoc)arrReplicatedObj.elementAt(k);
                      if((objRepDocTmp.m_nVolumeId == VolumeId) && (objRepDocTmp.m_nSiteId == VolHomeSite))
                      {
                           tmpHomeSiteDocCount = objRepDocTmp.m_nDocsReplicated;
                           tmpHomeSiteDocSize = objRepDocTmp.m_nSumDocSize;
                           // Only the first home-site row for the volume is used.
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
                        // Example: home site has 100 docs of 5000 bytes and site 2 has 60 docs of
                        // 3000 bytes, so site 2 still needs 40 docs of 2000 bytes.
                        vTmpDocsForRepCount = tmpHomeSiteDocCount - objRepDocTmp.m_nDocsReplicated;
                        vTmpDocsForRepSize = tmpHomeSiteDocSize - objRepDocTmp.m_nSumDocSize;
                        objRepDocTmpPerVolPerSite.m_nVolumeId = VolumeId; 
                        objRepDocTmpPerVolPerSite.m_nSiteId = objRepDocTmp.m_nSiteId;
                        objRepDocTmpPerVolPerSite.m_nDocsReplicated = vTmpDocsForRepCount;
                        objRepDocTmpPerVolPerSite.m_nSumDocSize = vTmpDocsForRepSize; 
                      // pushing the respective element of JPDBISReplicateDoc to arrDocsForRepPerVolPerSite Vector 
                        arrDocsForRepPerVolPerSite.addElement(objRepDocTmpPerVolPerSite);
                        tmpVolumeLevelDocs += vTmpDocsForRepCount;
                        tmpVolumeLevelDocSizes += vTmpDocsForRepSize;
                    }
                }
    // Now search for the volume replica info in arrVolReplica for that volume search arrReplicatedObj if there
    // no element of JPDBISReplicateDoc exist with replica ID of that volume, then there no docs for
    // that volume in that site. Full copy of the whole volume would need replication. Create a new element
    // of JPDBISReplicateDoc and push it to arrDocsForRepPerVolPerSite Vector as mentioned above.
                int vTmpReplicaId = 0;
                // A replica counts as already reported when some row in arrReplicatedObj has this
                // volume and a site id equal to the replica's m_nId. Otherwise it gets a row
                // carrying the full home-site count and size.
                JPDBISVolReplica objTmpVolReplica = new JPDBISVolReplica();
                for(int z=0;z<arrVolReplica.size();z++)
                {
                   objTmpVolReplica = (JPDBISVolReplica)arrVolReplica.elementAt(z);
                   boolean flag = false;
                   for(int x=0;x<arrReplicatedObj.size();x++)
                   {
                        objRepDocTmp = (JPDBISReplicateDoc)arrReplicatedObj.elementAt(x);
                        // The volume test on the replica does not depend on x, yet it is checked
                        // inside the loop. A replica of another volume never sets flag and is then
                        // skipped below.
                        if((objTmpVolReplica.m_nVolumeId == VolumeId) && (objTmpVolReplica.m_nId == objRepDocTmp.m_nSiteId) && (objRepDocTmp.m_nVolumeId == VolumeId))
                        {
                          flag = true;
                          break;
                        }
                   }
                   JPDBISReplicateDoc objNewDocForRepPerVolPerSite = new JPDBISReplicateDoc();
                   if (flag== false && objTmpVolReplica.m_nVolumeId == VolumeId)
                   {
                        tmpVolumeFlag= true;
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
                   // One per-volume row is added only if at least one per-site row was added for
                   // this volume.
                   JPDBISReplicate objVolumeTmp = new JPDBISReplicate();
                   // The per-volume row stores the volume id in m_nSiteId. Readers of
                   // arrDocsForRepPerVol and arrDocsRepPerVolBwDat must read it that way.
                   objVolumeTmp.m_nSiteId = VolumeId;
                   objVolumeTmp.m_nDocsReplicated = tmpVolumeLevelDocs;
                   objVolumeTmp.m_nSumDocSize = tmpVolumeLevelDocSizes;
                   arrDocsForRepPerVol.addElement(objVolumeTmp);
                }
                // These are added even when no row was emitted, in which case the values are 0.
                totalDocsForRepCount += tmpVolumeLevelDocs;
                totalDocsForRepSize += tmpVolumeLevelDocSizes;

                // The per-volume counters are reused for the between-dates report and must be
                // zeroed here, or the to-replicate numbers would leak into it. tmpVolumeFlag is
                // not cleared, so a volume that emitted to-replicate rows also gets a
                // between-dates per-volume row, with 0 totals if it has no rows of its own.
                tmpVolumeLevelDocs = 0;
                tmpVolumeLevelDocSizes=0;
                // Between-dates figures are taken directly from the server rows, without
                // subtracting from the home site. Home-site rows are excluded.
                for(int k=0; k<arrVolumeRepBwDat.size();k++)
                {
                    objRepDocTmp = (JPDBISReplicateDoc)arrVolumeRepBwDat.elementAt(k);
                    JPDBISReplicateDoc objRepDocTmpPerVolPerSite = new JPDBISReplicateDoc();
                    if(objRepDocTmp.m_nVolumeId == VolumeId && objRepDocTmp.m_nSiteId != VolHomeSite)
                    {
                        tmpVolumeFlag = true;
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

                vTmpReplicaId = 0;
                // Same replica matching as above, checked against arrVolumeRepBwDat. Unmatched
                // replicas add zero rows, so every replica site of the volume appears in
                // arrDocsRepPerVolPerSiteBwDat.
                for(int z=0;z<arrVolReplica.size();z++)
                {
                  objTmpVolReplica = (JPDBISVolReplica)arrVolReplica.elementAt(z);
                  boolean flag = false;
                  for(int x=0;x<arrVolumeRepBwDat.size();x++)
                  {
                      objRepDocTmp = (JPDBISReplicateDoc)arrVolumeRepBwDat.elementAt(x);
                      if((objTmpVolReplica.m_nVolumeId == VolumeId) && (objTmpVolReplica.m_nId == objRepDocTmp.m_nSiteId) && (objRepDocTmp.m_nVolumeId == VolumeId))
                      {
                        flag = true;
                        break;
                      }
                   }
                   JPDBISReplicateDoc objNewDocForRepPerVolPerSite = new JPDBISReplicateDoc();
                   if (flag== false && objTmpVolReplica.m_nVolumeId == VolumeId)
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

               // The condition is true whenever either report produced a row for this volume (see
               // the note on tmpVolumeFlag above).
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
            // This is reached only if the loop completed. After a server error, the holders keep
            // their old values, while the vectors may already hold rows.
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
                // A connection is closed here only if this method opened it. The server error is
                // then rethrown with its own code and message.
                if (bFlag == true)
                    imgSrv.NGOCloseConnection();

               throw new JPISException(jtsEx.getErrorCode(),jtsEx.errorMsg);
            }
        // This is the normal-path close, again only for a connection opened here.
        if(bFlag == true)
            imgSrv.NGOCloseConnection();
    }

    /**
     * Fetches the locked volume block list for a cabinet. ValInt and ArrString are filled by the
     * server call. Argument checks, connection choice and close rules are the same as in
     * GetReplicationReport_MT.
     */
    public static void GetLockedVolBlockList_MT(JtsConnection jtsConn, String jtsServerName, short JTSPortId, String strCabinetName,
                                                JPDBInteger ValInt, Vector ArrString)
    throws JPISException
    {
        JtsImgSrvr imgSrv = null;
        boolean bFlag = false;
        boolean connectionPooling = false;
        String mEncoding = CImageServer.ISEncoding;

        // Either a live connection or a server name is required, even on the JNDI path where
        // neither is used.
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

        // Both output holders must be non-null before any connection is opened. The message ends
        // with " : null specified."
        if(ValInt==null)
        {
            String strMsg = "GetLockedVolBlockList_MT : Invalid NoOfVolBlks";
            CPISGeneral.ErrorLog_MT(3, 
                                 -6001, 
                                 "GetLockedVolBlockList_MT",
                                 "Invalid Output Parameter For NoOfVolBlks:NULL specified.",
                                 false, null);
            strMsg = strMsg + " : "+ValInt+ " specified.";
            throw new JPISException(-6001,strMsg);
        }

        if(ArrString==null)
        {
            String strMsg = "GetLockedVolBlockList_MT : Invalid Result";
            CPISGeneral.ErrorLog_MT(3, 
                                 -6001, 
                                 "GetLockedVolBlockList_MT",
                                 "Invalid Output Parameter For Result:NULL specified.",
                                 false, null);
            strMsg = strMsg + " : "+ArrString+ " specified.";
            throw new JPISException(-6001,strMsg);
        }
 
        // JNDI configuration takes priority over a supplied jtsConn. bFlag records whether this
        // method owns the connection.
        if(CImageServer.IsJNDI)
        {
            try
            {
                imgSrv = new JtsImgSrvr(mEncoding);
                imgSrv.NGOConnectToServer(CImageServer.ISProviderURL,CImageServer.ISJndiContextFactory,
                                                CImageServer.ISLookupBean);
                bFlag = true;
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
                bFlag = true;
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
           // The caller's connection is borrowed and is never closed here.
           imgSrv = new JtsImgSrvr(jtsConn, mEncoding);
        }

        try
        {
            // Whatever the server writes into ValInt and ArrString is left as is, including on
            // failure. ArrString is not cleared first.
            imgSrv.NGOISGetLockedVolBlockList(strCabinetName, ValInt, ArrString);
        }
        catch(JtsException jtsEx)
        {
            CPISGeneral.ErrorLog_MT(5, 
                                     jtsEx.getErrorCode(), 
                                     "GetLockedVolBlockList_MT ",
                                     jtsEx.errorMsg,
                                     false, null);
            // A connection is closed on error only when it was opened here, so a caller's
            // connection is left untouched.
            if (bFlag == true)
            {
                imgSrv.NGOCloseConnection();
            }
            throw new JPISException(jtsEx.getErrorCode(),jtsEx.errorMsg);
        }
      
        if(bFlag == true)
        {
            imgSrv.NGOCloseConnection();
        }
    }

}
