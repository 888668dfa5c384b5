/*
 * The I/O layer between the transaction classes and an SMS, through NSMS.CSMSRqstr: it writes a
 * document's bytes into a volume block, reads a document, a byte range or pages back into a file or
 * a stream, creates and deletes volume blocks, copies a document to a replica site, registers and
 * recovers sites and volume blocks, and reads labels, missing files and the SMS settings.
 * A volume block is the file <block path>/<name> on its SMS, name from CPISGeneral.BuildImageFileName.
 * Beside it the SMS keeps <name>.inf: the block's volume details and the documents written into it
 * (index:offset:size), from which a volume block is recovered.
 */
package ISPack;

import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISFileParams;
import ISPack.ISUtil.JPISGetDocString;
import ISPack.ISUtil.JPISIsIndex;
import ISPack.ISUtil.JPISRecoverDoc;
import ISPack.ISUtil.JPISRecoverSite;
import ISPack.ISUtil.JPISRecoverVolBlock;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import NSMS.CSMSRqstr;
import NSMS.SMSFileInfo;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Each public method picks a connection and a Log, then hands the work to a private helper. The
 * connection is the shared CImageServer.hSMS, one the caller owns and keeps open, or a new one
 * opened to host:port by Open and disconnected in a finally block, so it closes even when the
 * helper throws.
 */
public class CPISIOInterface
{
	/**
	 * Suffix of the properties file kept beside each block; ReadInfo, WriteInfo and the delete all
	 * use name + INFO.
	 */
	private static final String INFO = ".inf";
	// The .inf files are read and rewritten one call at a time.
	private static final Object oInfoLock = new Object();

	/**
	 * How a call reports a failure: a shared-connection form through ErrorLog, which fills the
	 * shared CImageServer.oExcep that it throws; an _MT form through ErrorLog_MT (to its trace file
	 * when tracing) and a new JPISException.
	 */
	private static class Log
	{
		/**
		 * Chooses the form: false sends failures through ErrorLog and the shared exception, true
		 * through ErrorLog_MT and a new exception.
		 */
		boolean mt;
		/**
		 * Used only with mt; when true and file is open, ErrorLog_MT writes to file rather than
		 * the log file.
		 */
		boolean trace;
		RandomAccessFile file;

		Log(boolean mt, boolean trace, RandomAccessFile file)
		{
			this.mt = mt;
			this.trace = trace;
			this.file = file;
		}

		/**
		 * Logs and returns the exception rather than throwing it, so every caller writes throw
		 * log.Fail(...), ending its path there.
		 */
		JPISException Fail(int level, int code, String api, String msg)
		{
			if(!mt)
			{
				CPISGeneral.ErrorLog(level, code, api, msg);
				// The same shared object on every shared-form failure, holding the code and
				// message that ErrorLog just stored.
				return CImageServer.oExcep;
			}
			CPISGeneral.ErrorLog_MT(level, code, api, msg, trace, file);
			// A new object per failure, so concurrent _MT calls never see each other's code or
			// message.
			return new JPISException(code, api + " : " + msg);
		}
	}

	/**
	 * Presets without trace; the _MT methods that take trace and file build their own Log instead,
	 * so failures through MT go to the log file.
	 */
	private static final Log SHARED = new Log(false, false, null);
	private static final Log MT = new Log(true, false, null);

	/**
	 * Only ISCreateIntermediateVolBlock1 is an instance method; every other member is static.
	 */
	public CPISIOInterface()
	{
	}

	/* ---- connections ---- */

	/**
	 * Connects the shared SMS connection CImageServer.hSMS, replacing an earlier one.
	 */
	public static void ISConnectToSMS(String host, short port) throws JPISException
	{
		// The new connection is opened before the old one is dropped, so a failed connect throws
		// and leaves the previous hSMS in place.
		CSMSRqstr r = Open(host, port, "ISConnectToSMS", SHARED);
		if(CImageServer.hSMS != null)
			CImageServer.hSMS.Disconnect();
		CImageServer.hSMS = r;
	}

	public static void ISDisconnectFromSMS() throws JPISException
	{
		CSMSRqstr r = CImageServer.hSMS;
		if(r == null)
			throw SHARED.Fail(3, -6017, "ISDisconnectFromSMS", "Already disconnected from SMS");
		// If Disconnect fails, Check throws before hSMS is cleared, so the connection stays
		// recorded.
		Check(r, r.Disconnect(), "ISDisconnectFromSMS", SHARED);
		CImageServer.hSMS = null;
	}

	public static void ISConnectToRemoteSMS(CSMSRqstr rqstr, String host, short port) throws JPISException
	{
		// rqstr belongs to the caller, which must have created it; this method neither creates nor
		// keeps it.
		Check(rqstr, rqstr.Connect(host, port), "ISConnectToRemoteSMS", SHARED);
	}

	public static void ISConnectToRemoteSMS_MT(CSMSRqstr rqstr, String host, int port, boolean trace, RandomAccessFile file) throws JPISException
	{
		// As ISConnectToRemoteSMS, but failures go to the caller's trace file when trace is on.
		Check(rqstr, rqstr.Connect(host, port), "ISConnectToRemoteSMS_MT", new Log(true, trace, file));
	}

	public static void ISDisconnectFromRemoteSMS(CSMSRqstr rqstr) throws JPISException
	{
		Check(rqstr, rqstr.Disconnect(), "ISDisconnectFromRemoteSMS", SHARED);
	}

	public static void ISDisconnectFromRemoteSMS_MT(CSMSRqstr rqstr, boolean trace, RandomAccessFile file) throws JPISException
	{
		Check(rqstr, rqstr.Disconnect(), "ISDisconnectFromRemoteSMS_MT", new Log(true, trace, file));
	}

	/* ---- adding and copying documents ---- */

	/**
	 * Writes the bytes of fileName into block blockId of the home site's SMS at offset.
	 */
	public static void ISAddDoc_MT(short volumeId, short homeSite, int blockId, String blockPath, JPISRecoverDoc doc,
		JPDBRecoverDocData recoverData, String fileName, int offset, String host, short port, String version) throws JPISException
	{
		// The whole file is read into memory before any connection is made, so a missing file
		// fails with -6004 without touching the SMS.
		byte[] data = ReadLocal(fileName, "ISAddDoc_MT", MT);
		CSMSRqstr r = Open(host, port, "ISAddDoc_MT", MT);
		try
		{
			// true marks the home site: WriteDoc sets HomeSite in the .inf only on the first such
			// write to the block.
			WriteDoc(r, volumeId, homeSite, true, blockId, blockPath, offset, data, doc.m_nDocIndex, "ISAddDoc_MT", MT);
		}
		finally
		{
			r.Disconnect();
		}
	}

	/**
	 * Copies the work file that ReplicateDocument filled to the replica site's SMS at host:port.
	 */
	public static void ISReplicateDoc(JPISIsIndex index, short replicaSite, int blockId, String blockPath, int offset, int size,
		String host, short port, JPISRecoverDoc doc, JPDBRecoverDocData recoverData, String version, String cabinet) throws JPISException
	{
		// The work file's name is built from cabinet, volume, document and replica site; it must
		// already exist, else -6004.
		byte[] data = ReadLocal(WorkFile(cabinet, index, replicaSite), "ISReplicateDoc", SHARED);
		CSMSRqstr r = Open(host, port, "ISReplicateDoc", SHARED);
		try
		{
			// false leaves the block's HomeSite entry as it is.
			WriteDoc(r, index.m_sVolumeId, replicaSite, false, blockId, blockPath, offset, data, index.m_nDocIndex, "ISReplicateDoc", SHARED);
		}
		finally
		{
			r.Disconnect();
		}
	}

	public static void ISReplicateDocWithConnection(JPISIsIndex index, short replicaSite, int blockId, String blockPath, int offset, int size,
		CSMSRqstr rqstr, JPISRecoverDoc doc, JPDBRecoverDocData recoverData, String version, String cabinet) throws JPISException
	{
		// Uses the caller's connection, which it neither opens nor closes.
		byte[] data = ReadLocal(WorkFile(cabinet, index, replicaSite), "ISReplicateDocWithConnection", SHARED);
		WriteDoc(rqstr, index.m_sVolumeId, replicaSite, false, blockId, blockPath, offset, data, index.m_nDocIndex, "ISReplicateDocWithConnection", SHARED);
	}

	public static void ISReplicateDoc_MT(JPISIsIndex index, short replicaSite, int blockId, String blockPath, int offset, int size,
		CSMSRqstr rqstr, JPISRecoverDoc doc, JPDBRecoverDocData recoverData, String version, String cabinet,
		boolean trace, RandomAccessFile file) throws JPISException
	{
		// One Log for both steps, so the read and the write report to the same trace file.
		Log log = new Log(true, trace, file);
		byte[] data = ReadLocal(WorkFile(cabinet, index, replicaSite), "ISReplicateDoc_MT", log);
		WriteDoc(rqstr, index.m_sVolumeId, replicaSite, false, blockId, blockPath, offset, data, index.m_nDocIndex, "ISReplicateDoc_MT", log);
	}

	/* ---- volume blocks ---- */

	public static void ISCreateIntermediateVolBlock_MT(short volumeId, short siteId, JPISRecoverVolBlock block, String host, short port,
		int blockId, String version) throws JPISException
	{
		CSMSRqstr r = Open(host, port, "ISCreateIntermediateVolBlock_MT", MT);
		try
		{
			// CreateBlock takes the block's path from block.m_strVolBlockPath, not from a
			// parameter.
			CreateBlock(r, volumeId, siteId, block, blockId, "ISCreateIntermediateVolBlock_MT", MT);
		}
		finally
		{
			r.Disconnect();
		}
	}

	public void ISCreateIntermediateVolBlock1(short volumeId, short siteId, JPISRecoverVolBlock block, String host, short port,
		int blockId, String version) throws JPISException
	{
		CSMSRqstr r = Open(host, port, "ISCreateIntermediateVolBlock1", SHARED);
		try
		{
			CreateBlock(r, volumeId, siteId, block, blockId, "ISCreateIntermediateVolBlock1", SHARED);
		}
		finally
		{
			r.Disconnect();
		}
	}

	public static void ISCreateIntermediateVolBlock1_MT(short volumeId, short siteId, JPISRecoverVolBlock block, CSMSRqstr rqstr,
		Object unused, short flag, int blockId, String version, boolean trace, RandomAccessFile file) throws JPISException
	{
		// Works on the caller's connection, left open for the caller to close.
		CreateBlock(rqstr, volumeId, siteId, block, blockId, "ISCreateIntermediateVolBlock1_MT", new Log(true, trace, file));
	}

	/**
	 * Deletes a volume block (and its .inf) from the SMS at host:port.
	 */
	public static void ISDeleteVolBlock_MT(short volumeId, short siteId, int blockId, String blockPath, String host, short port,
		short attribute, short sequence, String version) throws JPISException
	{
		// The name is built before connecting, so a volume id below 1 or a negative block id fails
		// with -6001 without opening a connection.
		String name = Name(volumeId, blockId, "ISDeleteVolBlock_MT", MT);
		CSMSRqstr r = Open(host, port, "ISDeleteVolBlock_MT", MT);
		try
		{
			// Held so that no WriteDoc, CreateBlock or .inf read in this process runs between the
			// two deletions.
			synchronized(oInfoLock)
			{
				// Only the block deletion is checked; the result for the .inf is not, so the call
				// succeeds whether or not a .inf existed.
				Check(r, r.DeleteFile(blockPath, name), "ISDeleteVolBlock_MT", MT);
				r.DeleteFile(blockPath, name + INFO);
			}
		}
		finally
		{
			r.Disconnect();
		}
	}

	/* ---- reading documents ---- */

	/**
	 * Reads size bytes at offset of a block of the client site's SMS (the shared connection)
	 * into fileName.
	 */
	public static void ISGetDocInFile(JPISIsIndex index, short siteId, int blockId, String blockPath, int size, int offset,
		String fileName, short attribute, short sequence, String volumeName) throws JPISException
	{
		// hSMS may be null here; ReadDoc then fails with -6017 before reading.
		byte[] data = ReadDoc(CImageServer.hSMS, index.m_sVolumeId, blockId, blockPath, size, offset, "ISGetDocInFile", SHARED);
		// The local file is written only after the whole read succeeded, so a failed read leaves
		// no new file.
		WriteLocal(fileName, data, "ISGetDocInFile", SHARED);
	}

	/**
	 * As ISGetDocInFile, through the caller's SMS connection.
	 */
	public static void ISGetDocInFile_MT(JPISIsIndex index, short siteId, int blockId, String blockPath, int size, int offset,
		String fileName, short attribute, short sequence, String volumeName, CSMSRqstr rqstr, boolean trace, RandomAccessFile file) throws JPISException
	{
		Log log = new Log(true, trace, file);
		byte[] data = ReadDoc(rqstr, index.m_sVolumeId, blockId, blockPath, size, offset, "ISGetDocInFile_MT", log);
		WriteLocal(fileName, data, "ISGetDocInFile_MT", log);
	}

	/**
	 * Reads size bytes at offset of a block of the SMS at host:port into fileName.
	 */
	public static void ISGetRemoteDocInFile(JPISIsIndex index, short siteId, String host, short port, int blockId, String blockPath,
		int size, int offset, String fileName, short attribute, short sequence, String volumeName) throws JPISException
	{
		byte[] data = ReadRemote(host, port, index.m_sVolumeId, blockId, blockPath, size, offset, "ISGetRemoteDocInFile", SHARED);
		WriteLocal(fileName, data, "ISGetRemoteDocInFile", SHARED);
	}

	public static void ISGetRemoteDocInFile_MT(JPISIsIndex index, short siteId, String host, short port, int blockId, String blockPath,
		int size, int offset, String fileName, short attribute, short sequence, String volumeName) throws JPISException
	{
		byte[] data = ReadRemote(host, port, index.m_sVolumeId, blockId, blockPath, size, offset, "ISGetRemoteDocInFile_MT", MT);
		WriteLocal(fileName, data, "ISGetRemoteDocInFile_MT", MT);
	}

	/**
	 * The stream overload: it writes and flushes but leaves out open for the caller.
	 */
	public static void ISGetRemoteDocInFile_MT(JPISIsIndex index, short siteId, String host, short port, int blockId, String blockPath,
		int size, int offset, OutputStream out, short attribute, short sequence, String volumeName) throws JPISException
	{
		byte[] data = ReadRemote(host, port, index.m_sVolumeId, blockId, blockPath, size, offset, "ISGetRemoteDocInFile_MT", MT);
		try
		{
			out.write(data);
			out.flush();
		}
		catch(IOException e)
		{
			throw MT.Fail(4, -7000, "ISGetRemoteDocInFile_MT", "Cannot write the document to the stream: " + e.getMessage());
		}
	}

	/**
	 * Writes page pageId of the document (size bytes at offset of a block of the SMS at
	 * host:port) into out.
	 */
	public static void ISGetPage(JPISIsIndex index, short siteId, String host, short port, int blockId, String blockPath,
		int size, int offset, int pageId, ByteArrayOutputStream out, short attribute, short sequence, String volumeName) throws JPISException
	{
		byte[] data = ReadRemote(host, port, index.m_sVolumeId, blockId, blockPath, size, offset, "ISGetPage", SHARED);
		// The same page as start and end gives exactly that one page.
		Pages(data, pageId, pageId, out, "ISGetPage", SHARED);
	}

	public static void ISGetPage_MT(JPISIsIndex index, short siteId, String host, short port, int blockId, String blockPath,
		int size, int offset, int pageId, ByteArrayOutputStream out, short attribute, short sequence, String volumeName) throws JPISException
	{
		byte[] data = ReadRemote(host, port, index.m_sVolumeId, blockId, blockPath, size, offset, "ISGetPage_MT", MT);
		Pages(data, pageId, pageId, out, "ISGetPage_MT", MT);
	}

	/**
	 * Writes pages startPage to endPage of the document into out.
	 */
	public static void ISGetPage_MT(JPISIsIndex index, short siteId, String host, short port, int blockId, String blockPath,
		int size, int offset, int startPage, int endPage, ByteArrayOutputStream out, short attribute, short sequence, String volumeName) throws JPISException
	{
		byte[] data = ReadRemote(host, port, index.m_sVolumeId, blockId, blockPath, size, offset, "ISGetPage_MT", MT);
		// Pages from startPage to endPage come out together, with the form feeds between them
		// kept.
		Pages(data, startPage, endPage, out, "ISGetPage_MT", MT);
	}

	/* ---- sites ---- */

	public static void ISRegisterSite(JPISRecoverSite site, CSMSRqstr rqstr) throws JPISException
	{
		// The site fields go to the SMS as they are in site; a nonzero return fails with the SMS's
		// own code.
		Check(rqstr, rqstr.RegisterSite(site.m_sSiteId, site.m_strSiteName, site.m_strSiteAddress, site.m_sPortId), "ISRegisterSite", SHARED);
	}

	public static void ISRegisterSite_MT(JPISRecoverSite site, CSMSRqstr rqstr) throws JPISException
	{
		Check(rqstr, rqstr.RegisterSite(site.m_sSiteId, site.m_strSiteName, site.m_strSiteAddress, site.m_sPortId), "ISRegisterSite_MT", MT);
	}

	/**
	 * Reads back the record of site siteId from the SMS at address:port.
	 */
	public static void ISRecoverSite(short siteId, String address, short port, JPISRecoverSite site) throws JPISException
	{
		RecoverSite(siteId, address, port, site, "ISRecoverSite", SHARED);
	}

	public static void ISRecoverSite_MT(short siteId, String address, short port, JPISRecoverSite site) throws JPISException
	{
		RecoverSite(siteId, address, port, site, "ISRecoverSite_MT", MT);
	}

	/* ---- recovering volume blocks ---- */

	/**
	 * Reads the details of the volume block docPath ("SMS:<block path>/<name>") of the client
	 * site's SMS; docKey and volPath get the block's name and path for ISGetDocString.
	 */
	public static void ISRecoverVolBlock(String docPath, JPISRecoverVolBlock block, JPISFileParams params, JPDBString docKey,
		JPDBString volPath) throws JPISException
	{
		RecoverVolBlock(CImageServer.hSMS, docPath, block, params, docKey, volPath, "ISRecoverVolBlock", SHARED);
	}

	/**
	 * As ISRecoverVolBlock, on the SMS at host:port (the site's address and port).
	 */
	public static void ISRecoverVolBlock_MT(String docPath, String host, short port, JPISRecoverVolBlock block, JPISFileParams params,
		JPDBString docKey, JPDBString volPath) throws JPISException
	{
		CSMSRqstr r = Open(host, port, "ISRecoverVolBlock_MT", MT);
		try
		{
			RecoverVolBlock(r, docPath, block, params, docKey, volPath, "ISRecoverVolBlock_MT", MT);
		}
		finally
		{
			r.Disconnect();
		}
	}

	/**
	 * The documents written into block docKey at volPath from start within size bytes, as
	 * "index:offset:size," entries; moreDoc gets their number and m_nNextDocStart the end of
	 * the last one.
	 */
	public static void ISGetDocString(String docKey, String volPath, int start, int size, JPISGetDocString docString,
		JPDBShort moreDoc) throws JPISException
	{
		DocString(CImageServer.hSMS, docKey, volPath, start, size, docString, moreDoc, "ISGetDocString", SHARED);
	}

	public static void ISGetDocString_MT(String host, short port, String docKey, String volPath, int start, int size,
		JPISGetDocString docString, JPDBShort moreDoc) throws JPISException
	{
		CSMSRqstr r = Open(host, port, "ISGetDocString_MT", MT);
		try
		{
			DocString(r, docKey, volPath, start, size, docString, moreDoc, "ISGetDocString_MT", MT);
		}
		finally
		{
			r.Disconnect();
		}
	}

	/* ---- reports ---- */

	/**
	 * The volume labels of the SMS at host:port into labels, their number into count.
	 */
	public static void ISGetSMSLabels(short siteId, String host, short port, JPDBShort count, Vector labels) throws JPISException
	{
		Labels(host, port, count, labels, "ISGetSMSLabels", SHARED);
	}

	public static void ISGetSMSLabels_MT(short siteId, String host, short port, JPDBShort count, Vector labels) throws JPISException
	{
		Labels(host, port, count, labels, "ISGetSMSLabels_MT", MT);
	}

	/**
	 * Puts into missing (file name to block path) the files of blocks (SMSFileInfo) that the SMS
	 * at host:port does not hold, and their number into count.
	 */
	public static void ISGetMissingFiles_MT(short siteId, String host, short port, Vector blocks, JPDBShort count, HashMap missing) throws JPISException
	{
		CSMSRqstr r = Open(host, port, "ISGetMissingFiles_MT", MT);
		try
		{
			// Listings cached by path, so each directory is listed once per call however many
			// blocks share it.
			Hashtable lists = new Hashtable();
			short n = 0;
			for(int i = 0; i < blocks.size(); i++)
			{
				SMSFileInfo f = (SMSFileInfo)blocks.elementAt(i);
				// A null path is listed as the empty path.
				String path = f.pnPath == null ? "" : f.pnPath;
				Vector names = (Vector)lists.get(path);
				if(names == null)
				{
					names = new Vector();
					Check(r, r.ListFiles(path, names), "ISGetMissingFiles_MT", MT);
					lists.put(path, names);
				}
				// A file counts as missing when its name is absent from the listing of its own
				// path; found files are not put in missing.
				if(!names.contains(f.pnName))
				{
					missing.put(f.pnName, path);
					n++;
				}
			}
			// count is set only when every listing succeeded; a failing ListFiles throws with
			// count unchanged, though missing may already hold entries.
			count.value = n;
		}
		finally
		{
			r.Disconnect();
		}
	}

	/**
	 * The settings of the SMS at host:port, as text.
	 */
	public static void ISGetIniDetails_MT(short siteId, String host, short port, JPDBString details) throws JPISException
	{
		CSMSRqstr r = Open(host, port, "ISGetIniDetails_MT", MT);
		try
		{
			Check(r, r.GetIniDetails(details), "ISGetIniDetails_MT", MT);
		}
		finally
		{
			r.Disconnect();
		}
	}

	/* ---- helpers ---- */

	private static CSMSRqstr Open(String host, int port, String api, Log log) throws JPISException
	{
		// A new requester per call; whoever calls Open must Disconnect it, as the callers here do
		// in finally.
		CSMSRqstr r = new CSMSRqstr();
		Check(r, r.Connect(host, port), api, log);
		return r;
	}

	/**
	 * A zero return is success; any other value becomes the exception's code, with the requester's
	 * m_errStr as its message.
	 */
	private static void Check(CSMSRqstr r, int ret, String api, Log log) throws JPISException
	{
		if(ret != 0)
			throw log.Fail(1, ret, api, r.m_errStr);
	}

	private static void Connected(CSMSRqstr r, String api, Log log) throws JPISException
	{
		// -6017 is the same code ValidateSMS logs for a missing shared connection.
		if(r == null)
			throw log.Fail(3, -6017, api, "No connection with SMS");
	}

	// The file name of a volume block.
	private static String Name(short volumeId, int blockId, String api, Log log) throws JPISException
	{
		// Example: volume 1, block 0 gives 1_0.blk; volume 0 or block -1 makes BuildImageFileName
		// answer false and the call fails with -6001.
		JPDBString name = new JPDBString();
		if(!CPISGeneral.BuildImageFileName(volumeId, blockId, (short)0, (short)0, (short)0, "", name))
			throw log.Fail(3, -6001, api, "Conversion failed while building Image File name for volume " + volumeId + " block " + blockId);
		return name.value;
	}

	// The work file of a replication: the name ReplicateDocument gave it.
	private static String WorkFile(String cabinet, JPISIsIndex index, short replicaSite)
	{
		// Example: cabinet ISCAB, volume 1, document 5, replica site 2 gives
		// C:\WorkFile_ISCAB_1_5_2.
		return "C:\\WorkFile_" + cabinet + "_" + index.m_sVolumeId + "_" + index.m_nDocIndex + "_" + replicaSite;
	}

	private static byte[] ReadLocal(String fileName, String api, Log log) throws JPISException
	{
		File f = new File(fileName);
		// isFile is false for a missing path and for a directory; both fail with -6004.
		if(!f.isFile())
			throw log.Fail(4, -6004, api, "Specified file " + fileName + " not found.");
		// Sized from the file's length before reading; readFully throws, and the call fails with
		// -7000, if the file holds fewer bytes by then.
		byte[] data = new byte[(int)f.length()];
		try
		{
			RandomAccessFile in = new RandomAccessFile(f, "r");
			try
			{
				in.readFully(data);
			}
			finally
			{
				in.close();
			}
		}
		catch(IOException e)
		{
			throw log.Fail(4, -7000, api, "Cannot read " + fileName + ": " + e.getMessage());
		}
		return data;
	}

	private static void WriteLocal(String fileName, byte[] data, String api, Log log) throws JPISException
	{
		try
		{
			// FileOutputStream replaces any existing file of that name; close runs even when write
			// fails.
			FileOutputStream out = new FileOutputStream(fileName);
			try
			{
				out.write(data);
			}
			finally
			{
				out.close();
			}
		}
		catch(IOException e)
		{
			throw log.Fail(4, -7000, api, "Cannot write " + fileName + ": " + e.getMessage());
		}
	}

	private static byte[] ReadDoc(CSMSRqstr r, short volumeId, int blockId, String blockPath, int size, int offset, String api, Log log) throws JPISException
	{
		// The connection is checked before the size, so a null requester reports -6017 whatever
		// the size.
		Connected(r, api, log);
		// Size 0 passes and gives ReadFile an empty array.
		if(size < 0)
			throw log.Fail(3, -6001, api, "Invalid size " + size);
		byte[] data = new byte[size];
		Check(r, r.ReadFile(blockPath, Name(volumeId, blockId, api, log), offset, data, size), api, log);
		return data;
	}

	private static byte[] ReadRemote(String host, short port, short volumeId, int blockId, String blockPath, int size, int offset, String api, Log log) throws JPISException
	{
		// The connection lives only for this one read; the finally disconnects it on success and
		// on failure.
		CSMSRqstr r = Open(host, port, api, log);
		try
		{
			return ReadDoc(r, volumeId, blockId, blockPath, size, offset, api, log);
		}
		finally
		{
			r.Disconnect();
		}
	}

	/**
	 * Writes pages startPage to endPage of doc into out. A page ends at a form feed (0x0C) or at
	 * the end; a form feed at the very end closes the last page. Pages count from 1.
	 */
	private static void Pages(byte[] doc, int startPage, int endPage, ByteArrayOutputStream out, String api, Log log) throws JPISException
	{
		// Page numbers start at 1; a range that is empty or starts below 1 fails with -6001 before
		// scanning.
		if(startPage <= 0 || endPage < startPage)
			throw log.Fail(3, -6001, api, "Invalid pages " + startPage + " to " + endPage);
		// page is the number of the page that ends at the next form feed or at the end, from is
		// where that page starts, and begin is where startPage started.
		int page = 1;
		int from = 0;
		int begin = 0;
		// i runs to doc.length inclusive, so the end of the data closes the last page as a form
		// feed would.
		for(int i = 0; i <= doc.length; i++)
		{
			if(i < doc.length && doc[i] != 0x0C)
				continue;
			// A form feed as the last byte already closed the final page, so the empty rest is no
			// page: for A followed by a form feed, page 2 is refused with a count of 1. An empty
			// document still has one empty page 1, since page is still 1 there.
			if(i == doc.length && from == i && page > 1)
				break;
			if(page == startPage)
				begin = from;
			if(page == endPage)
			{
				// Writes from the start of startPage to the end of endPage, leaving out endPage's
				// own form feed. Example: A, form feed, B with pages 1 to 2 gives all three bytes;
				// page 2 alone gives B.
				out.write(doc, begin, i - begin);
				return;
			}
			page++;
			from = i + 1;
		}
		// Reached when endPage is past the last page; page - 1 is then the document's page count,
		// 2 for A, form feed, B.
		throw log.Fail(3, -6001, api, "Page " + endPage + " requested, the document has " + (page - 1) + " page(s)");
	}

	private static String Str(String s)
	{
		return s == null ? "" : s;
	}

	private static Properties ReadInfo(CSMSRqstr r, String blockPath, String name, String api, Log log) throws JPISException
	{
		Properties info = new Properties();
		JPDBInteger size = new JPDBInteger();
		// A .inf whose size cannot be read gives empty properties rather than a failure; callers
		// that need a block test VolumeId, while WriteDoc just starts a new set.
		if(r.GetFileSize(blockPath, name + INFO, size) != 0)
			return info;
		byte[] data = new byte[size.value];
		Check(r, r.ReadFile(blockPath, name + INFO, 0, data, size.value), api, log);
		try
		{
			// Properties.load reads the bytes as ISO 8859-1 with the usual escapes, matching what
			// store writes in WriteInfo.
			info.load(new ByteArrayInputStream(data));
		}
		catch(IOException e)
		{
			throw log.Fail(1, -7000, api, "Cannot read " + name + INFO + ": " + e.getMessage());
		}
		return info;
	}

	private static void WriteInfo(CSMSRqstr r, String blockPath, String name, Properties info, String api, Log log) throws JPISException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			info.store(out, "Volume block " + name);
		}
		catch(IOException e)
		{
			throw log.Fail(1, -7000, api, "Cannot write " + name + INFO + ": " + e.getMessage());
		}
		// The whole .inf is written again at offset 0 each time, after CreateFile for its name.
		Check(r, r.CreateFile(blockPath, name + INFO), api, log);
		Check(r, r.WriteFile(blockPath, name + INFO, 0, out.toByteArray(), out.size()), api, log);
	}

	// Writes a document into a block and adds it to the block's documents.
	private static void WriteDoc(CSMSRqstr r, short volumeId, short siteId, boolean homeSite, int blockId, String blockPath, int offset,
		byte[] data, int docIndex, String api, Log log) throws JPISException
	{
		Connected(r, api, log);
		String name = Name(volumeId, blockId, api, log);
		// The block write and the .inf read-modify-write run under one lock, so two writes in this
		// process cannot lose each other's Docs entries.
		synchronized(oInfoLock)
		{
			// The bytes are written first; if the .inf update then fails, they stay in the block
			// without an entry.
			Check(r, r.WriteFile(blockPath, name, offset, data, data.length), api, log);
			Properties info = ReadInfo(r, blockPath, name, api, log);
			// VolumeId, BlockId and SiteId are overwritten on each write, so the last writer's
			// site id is the one kept.
			info.setProperty("VolumeId", String.valueOf(volumeId));
			info.setProperty("BlockId", String.valueOf(blockId));
			info.setProperty("SiteId", String.valueOf(siteId));
			if(homeSite && info.getProperty("HomeSite") == null)
				info.setProperty("HomeSite", String.valueOf(siteId));
			// A document written again replaces its earlier entry.
			StringBuffer docs = new StringBuffer();
			StringTokenizer t = new StringTokenizer(info.getProperty("Docs", ""), ",");
			while(t.hasMoreTokens())
			{
				String doc = t.nextToken();
				// The colon keeps doc 15 from matching doc 5. Example: Docs 3:0:120,5:120:40, with
				// doc 5 written again at 160 with 50 bytes gives 3:0:120,5:160:50,.
				if(!doc.startsWith(docIndex + ":"))
					docs.append(doc).append(',');
			}
			// The new entry always goes last, so Docs lists entries in the order of their latest
			// write, not by offset.
			docs.append(docIndex).append(':').append(offset).append(':').append(data.length).append(',');
			info.setProperty("Docs", docs.toString());
			WriteInfo(r, blockPath, name, info, api, log);
		}
	}

	// Creates an empty volume block with its details.
	private static void CreateBlock(CSMSRqstr r, short volumeId, short siteId, JPISRecoverVolBlock block, int blockId, String api, Log log) throws JPISException
	{
		Connected(r, api, log);
		String name = Name(volumeId, blockId, api, log);
		// A null path in block becomes the empty path, and the block and its .inf are created
		// there.
		String path = Str(block.m_strVolBlockPath);
		Properties info = new Properties();
		info.setProperty("VolumeId", String.valueOf(volumeId));
		info.setProperty("BlockId", String.valueOf(blockId));
		info.setProperty("SiteId", String.valueOf(siteId));
		info.setProperty("VolumeName", Str(block.m_strVolumeName));
		// Each volume detail is saved here because RecoverVolBlock rebuilds the
		// JPISRecoverVolBlock from these entries.
		info.setProperty("HomeSite", String.valueOf(block.m_sHomeSite));
		info.setProperty("DefVolumePath", Str(block.m_strDefVolumePath));
		info.setProperty("ReplicateType", String.valueOf(block.m_cReplicateType));
		info.setProperty("VolBlockSize", String.valueOf(block.m_sVolBlockSize));
		info.setProperty("VolBlockPath", path);
		// An empty Docs list; WriteDoc appends one entry per document written.
		info.setProperty("Docs", "");
		synchronized(oInfoLock)
		{
			// If CreateFile fails no .inf is written; if WriteInfo fails the block file exists
			// without one.
			Check(r, r.CreateFile(path, name), api, log);
			WriteInfo(r, path, name, info, api, log);
		}
	}

	private static void RecoverSite(short siteId, String address, short port, JPISRecoverSite site, String api, Log log) throws JPISException
	{
		JPDBString name = new JPDBString();
		JPDBString siteAddress = new JPDBString();
		JPDBShort sitePort = new JPDBShort();
		CSMSRqstr r = Open(address, port, api, log);
		try
		{
			Check(r, r.GetSiteInfo(siteId, name, siteAddress, sitePort), api, log);
		}
		finally
		{
			r.Disconnect();
		}
		// site is filled only after GetSiteInfo succeeded, so a failure leaves it as it was.
		site.m_sSiteId = siteId;
		site.m_strSiteName = name.value;
		site.m_strSiteAddress = siteAddress.value;
		site.m_sPortId = sitePort.value;
	}

	private static void RecoverVolBlock(CSMSRqstr r, String docPath, JPISRecoverVolBlock block, JPISFileParams params, JPDBString docKey,
		JPDBString volPath, String api, Log log) throws JPISException
	{
		Connected(r, api, log);
		// Drops the four-character SMS: prefix and splits at the last / or \. Example:
		// SMS:/data/vol/1_0.blk gives path /data/vol and name 1_0.blk; a name with no separator
		// gets the empty path.
		String file = docPath.substring(4);
		int slash = Math.max(file.lastIndexOf('/'), file.lastIndexOf('\\'));
		String path = slash < 0 ? "" : file.substring(0, slash);
		String name = file.substring(slash + 1);
		JPDBInteger size = new JPDBInteger();
		Properties info;
		synchronized(oInfoLock)
		{
			// The block itself must exist, since its size is read, as well as its .inf; a missing
			// .inf gives empty properties and the -6001 below.
			Check(r, r.GetFileSize(path, name, size), api, log);
			info = ReadInfo(r, path, name, api, log);
		}
		if(info.getProperty("VolumeId") == null)
			throw log.Fail(3, -6001, api, file + " is not a volume block of this SMS");
		String type = info.getProperty("ReplicateType", "");
		block.m_strVolumeName = info.getProperty("VolumeName", "");
		block.m_sHomeSite = Short.parseShort(info.getProperty("HomeSite", "0"));
		// Without DefVolumePath or VolBlockPath entries the path parsed from docPath is used.
		block.m_strDefVolumePath = info.getProperty("DefVolumePath", path);
		// The first character of ReplicateType, or a space when the entry is empty or absent.
		block.m_cReplicateType = type.length() > 0 ? type.charAt(0) : ' ';
		block.m_sVolBlockSize = Short.parseShort(info.getProperty("VolBlockSize", "0"));
		block.m_strVolBlockPath = info.getProperty("VolBlockPath", path);
		params.m_sSiteId = Short.parseShort(info.getProperty("SiteId"));
		params.m_sVolumeId = Short.parseShort(info.getProperty("VolumeId"));
		params.m_sVolBlockId = Short.parseShort(info.getProperty("BlockId"));
		// Listing starts at the block's beginning; m_nFileSize is the block's size in bytes as the
		// SMS reports it, not taken from the .inf.
		params.m_nDocStart = 0;
		params.m_nFileSize = size.value;
		// docKey and volPath are the name and path that ISGetDocString takes.
		docKey.value = name;
		volPath.value = path;
	}

	private static void DocString(CSMSRqstr r, String name, String path, int start, int size, JPISGetDocString docString,
		JPDBShort moreDoc, String api, Log log) throws JPISException
	{
		Connected(r, api, log);
		Properties info;
		synchronized(oInfoLock)
		{
			info = ReadInfo(r, path, name, api, log);
		}
		if(info.getProperty("VolumeId") == null)
			throw log.Fail(3, -6001, api, path + "/" + name + " is not a volume block of this SMS");
		StringBuffer docs = new StringBuffer();
		// next starts at start, so with no entries in range m_nNextDocStart equals start.
		int next = start;
		short count = 0;
		StringTokenizer t = new StringTokenizer(info.getProperty("Docs", ""), ",");
		while(t.hasMoreTokens())
		{
			String doc = t.nextToken();
			String[] f = doc.split(":");
			int offset = Integer.parseInt(f[1]);
			int length = Integer.parseInt(f[2]);
			// An entry is kept when its offset lies in [start, start + size), whatever its length.
			// Example: Docs 3:0:120,5:120:40,9:160:10, with start 0 and size 150 keeps 3 and 5,
			// count 2, next max(0, 120, 160) = 160; start 160 then gives 9.
			if(offset < start || offset >= start + size)
				continue;
			docs.append(doc).append(',');
			next = Math.max(next, offset + length);
			count++;
		}
		docString.m_strDocString = docs.toString();
		docString.m_nNextDocStart = next;
		moreDoc.value = count;
	}

	private static void Labels(String host, short port, JPDBShort count, Vector labels, String api, Log log) throws JPISException
	{
		CSMSRqstr r = Open(host, port, api, log);
		try
		{
			// labels may already hold entries; count is only those this call added.
			int before = labels.size();
			Check(r, r.GetVolumeLabels(labels), api, log);
			count.value = (short)(labels.size() - before);
		}
		finally
		{
			r.Disconnect();
		}
	}
}
