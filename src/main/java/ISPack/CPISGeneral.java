/*
 * Logging and small shared helpers of the transaction classes: the library's log file, the trace
 * files of the _MT calls, the SMS check of the shared-connection calls, the grouping of sites by
 * volume and the names of volume block files.
 */
package ISPack;

import Jdts.DataObject.JPDBISSite;
import Jdts.DataObject.JPDBISVolume;
import Jdts.DataObject.JPDBString;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class CPISGeneral
{
	// The replication log, opened by the first ReplicationLog line and closed by CloseReplicationLog.
	private static RandomAccessFile oReplicationLog;

	/**
	 * Appends a line to the library's log file (the system property ispack.log, else ISPack.log)
	 * and, for a nonzero code, leaves code and message in CImageServer.oExcep, which the
	 * shared-connection calls throw next.
	 */
	public static void ErrorLog(int level, int code, String api, String msg)
	{
		if(code != 0)
		{
			CImageServer.oExcep.m_nError = code;
			CImageServer.oExcep.m_strMsg = api + " : " + msg;
		}
		WriteLog(level + " " + code + " " + api + " : " + msg);
	}

	/**
	 * Writes the line to the trace file when trace is on and file is an open trace file, else to
	 * the log file. file is a RandomAccessFile, or null, or a session id that only names the caller.
	 */
	public static void ErrorLog_MT(int level, int code, String api, String msg, boolean trace, Object file)
	{
		String line = level + " " + code + " " + api + " : " + msg;
		if(trace && file instanceof RandomAccessFile)
		{
			try
			{
				synchronized(file)
				{
					((RandomAccessFile)file).writeBytes(new Date() + " " + line + "\n");
				}
				return;
			}
			catch(IOException e)
			{
				line = line + " (trace file: " + e.getMessage() + ")";
			}
		}
		WriteLog(line);
	}

	private static synchronized void WriteLog(String line)
	{
		try
		{
			FileWriter log = new FileWriter(System.getProperty("ispack.log", "ISPack.log"), true);
			log.write(new Date() + " " + line + "\n");
			log.close();
		}
		catch(IOException e)
		{
			System.err.println(line);
		}
	}

	/**
	 * True when the shared SMS connection is up; else logs -6017 and answers false.
	 */
	public static boolean ValidateSMS()
	{
		if(CImageServer.hSMS == null)
		{
			ErrorLog(3, -6017, "ValidateSMS", "No connection with SMS");
			return false;
		}
		return true;
	}

	/**
	 * Groups the rows of NGOISGetSitesForAllVolumes into CImageServer.VolumeSites.
	 */
	public static void PrepareSitesForVolume(Vector rows)
	{
		CImageServer.VolumeSites = new Hashtable();
		PrepareSitesForVolume(rows, CImageServer.VolumeSites);
	}

	/**
	 * Groups the rows of NGOISGetSitesForAllVolumes, each JPDBISVolume followed by the JPDBISSite
	 * rows of its other sites, into volumeSites: a Short volume id to a Vector of JPDBISSite.
	 */
	public static void PrepareSitesForVolume(Vector rows, Hashtable volumeSites)
	{
		Vector sites = null;
		for(int i = 0; i < rows.size(); i++)
		{
			Object row = rows.elementAt(i);
			if(row instanceof JPDBISVolume)
			{
				sites = new Vector();
				volumeSites.put(new Short(((JPDBISVolume)row).m_nVolumeId), sites);
			}
			else if(row instanceof JPDBISSite && sites != null)
				sites.addElement(row);
		}
	}

	/**
	 * The file name of a volume block on its SMS: volumeId_blockId.blk. False for a volume id
	 * below 1 or a negative block id.
	 */
	public static boolean BuildImageFileName(short volumeId, int blockId, short siteId, short attribute, short sequence, String blockName, JPDBString fileName)
	{
		if(volumeId <= 0 || blockId < 0)
			return false;
		fileName.value = volumeId + "_" + blockId + ".blk";
		return true;
	}

	public static void deleteFile(String path)
	{
		new File(path).delete();
	}

	/**
	 * Logs how long each stage of a call took: checks, connect, SMS settings, transfer, close.
	 */
	public static void SMSTimeLog_MT(String what, String api, long time1, long time2, long time3, long time4, long time5, long endtime)
	{
		WriteLog(what + api + ": checks " + (time2 - time1) + " ms, connect " + (time3 - time2) + " ms, settings "
			+ (time4 - time3) + " ms, transfer " + (time5 - time4) + " ms, total " + (endtime - time1) + " ms");
	}

	/**
	 * Appends a line to the replication log (the system property ispack.replicationlog, else
	 * ISPackReplication.log), opening it first if needed.
	 */
	public static synchronized void ReplicationLog(String line)
	{
		try
		{
			if(oReplicationLog == null)
			{
				oReplicationLog = new RandomAccessFile(System.getProperty("ispack.replicationlog", "ISPackReplication.log"), "rw");
				oReplicationLog.seek(oReplicationLog.length());
			}
			oReplicationLog.writeBytes(new Date() + " " + line + "\n");
		}
		catch(IOException e)
		{
			WriteLog("ReplicationLog : " + e.getMessage());
		}
	}

	public static synchronized void CloseReplicationLog()
	{
		try
		{
			if(oReplicationLog != null)
				oReplicationLog.close();
		}
		catch(IOException e)
		{
			WriteLog("CloseReplicationLog : " + e.getMessage());
		}
		oReplicationLog = null;
	}
}
