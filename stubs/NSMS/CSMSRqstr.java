// Stand-in for the maker's SMS client library (NSMS), which no registry serves.
package NSMS;

import Jdts.Client.JtsConnection;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;
import java.util.Vector;

/**
 * A requester of an SMS, the storage server of a site. In process: an SMS at a host and port of
 * this machine keeps its volume blocks as files under its own folder <root>/<host>_<port>/, where
 * root is the system property nsms.root (default target/sms). A volume is a sub-folder whose name
 * is its label; the sites the SMS serves are kept in sites.properties in its folder. Every call
 * answers 0 or an error code, with the reason in m_errStr.
 */
public class CSMSRqstr
{
	public static final int SMS_NOT_CONNECTED = -1;
	public static final int SMS_REFUSED = -2;
	public static final int SMS_NOT_FOUND = -3;
	public static final int SMS_IO_ERROR = -4;

	private static final String SITES_FILE = "sites.properties";
	// File changes of all requesters of this JVM go one at a time.
	private static final Object oLock = new Object();

	public String m_errStr = "";
	private String m_strHost;
	private int m_nPort;
	// The folder of the connected SMS, null while not connected.
	private File m_oFolder;

	/**
	 * Connects to the SMS at host and port, which must be an address of this machine.
	 */
	public int Connect(String host, int port)
	{
		if(m_oFolder != null)
			return Error(SMS_REFUSED, "Already connected to SMS " + m_strHost + ":" + m_nPort);
		if(host == null || port <= 0 || port > 65535)
			return Error(SMS_REFUSED, "Invalid SMS address " + host + ":" + port);
		if(!JtsConnection.isLocal(host))
			return Error(SMS_REFUSED, "Connection refused: " + host + " is not an address of this machine");
		File folder = new File(System.getProperty("nsms.root", "target/sms"), host + "_" + port);
		if(!folder.isDirectory() && !folder.mkdirs())
			return Error(SMS_IO_ERROR, "Cannot create the SMS folder " + folder);
		m_strHost = host;
		m_nPort = port;
		m_oFolder = folder;
		m_errStr = "";
		return 0;
	}

	public int Disconnect()
	{
		if(m_oFolder == null)
			return Error(SMS_NOT_CONNECTED, "Not connected to an SMS");
		m_oFolder = null;
		return 0;
	}

	/**
	 * Creates the file name in the volume folder path, empty; an existing file is emptied.
	 */
	public int CreateFile(String path, String name)
	{
		File f = FileOf(path, name);
		if(f == null)
			return Error(SMS_NOT_CONNECTED, "Not connected to an SMS");
		synchronized(oLock)
		{
			f.getParentFile().mkdirs();
			try
			{
				new FileOutputStream(f).close();
			}
			catch(IOException e)
			{
				return Error(SMS_IO_ERROR, "Cannot create " + f + ": " + e.getMessage());
			}
		}
		return 0;
	}

	/**
	 * Writes len bytes of data at offset into the file, which is created if missing.
	 */
	public int WriteFile(String path, String name, int offset, byte[] data, int len)
	{
		File f = FileOf(path, name);
		if(f == null)
			return Error(SMS_NOT_CONNECTED, "Not connected to an SMS");
		if(offset < 0 || len < 0 || len > data.length)
			return Error(SMS_REFUSED, "Invalid offset " + offset + " or length " + len);
		synchronized(oLock)
		{
			f.getParentFile().mkdirs();
			try
			{
				RandomAccessFile raf = new RandomAccessFile(f, "rw");
				try
				{
					raf.seek(offset);
					raf.write(data, 0, len);
				}
				finally
				{
					raf.close();
				}
			}
			catch(IOException e)
			{
				return Error(SMS_IO_ERROR, "Cannot write " + f + ": " + e.getMessage());
			}
		}
		return 0;
	}

	/**
	 * Reads len bytes at offset of the file into data; the file must hold them all.
	 */
	public int ReadFile(String path, String name, int offset, byte[] data, int len)
	{
		File f = FileOf(path, name);
		if(f == null)
			return Error(SMS_NOT_CONNECTED, "Not connected to an SMS");
		if(!f.isFile())
			return Error(SMS_NOT_FOUND, "No file " + path + "/" + name + " on SMS " + m_strHost + ":" + m_nPort);
		if(offset < 0 || len < 0 || len > data.length || (long)offset + len > f.length())
			return Error(SMS_REFUSED, "Cannot read " + len + " bytes at " + offset + " of " + path + "/" + name + " (" + f.length() + " bytes)");
		try
		{
			RandomAccessFile raf = new RandomAccessFile(f, "r");
			try
			{
				raf.seek(offset);
				raf.readFully(data, 0, len);
			}
			finally
			{
				raf.close();
			}
		}
		catch(IOException e)
		{
			return Error(SMS_IO_ERROR, "Cannot read " + f + ": " + e.getMessage());
		}
		return 0;
	}

	/**
	 * Puts the size of the file into size.
	 */
	public int GetFileSize(String path, String name, JPDBInteger size)
	{
		File f = FileOf(path, name);
		if(f == null)
			return Error(SMS_NOT_CONNECTED, "Not connected to an SMS");
		if(!f.isFile())
			return Error(SMS_NOT_FOUND, "No file " + path + "/" + name + " on SMS " + m_strHost + ":" + m_nPort);
		size.value = (int)f.length();
		return 0;
	}

	public int DeleteFile(String path, String name)
	{
		File f = FileOf(path, name);
		if(f == null)
			return Error(SMS_NOT_CONNECTED, "Not connected to an SMS");
		synchronized(oLock)
		{
			if(!f.isFile())
				return Error(SMS_NOT_FOUND, "No file " + path + "/" + name + " on SMS " + m_strHost + ":" + m_nPort);
			if(!f.delete())
				return Error(SMS_IO_ERROR, "Cannot delete " + f);
		}
		return 0;
	}

	/**
	 * Adds to names the files of the volume folder path, sorted; none for a missing folder.
	 */
	public int ListFiles(String path, Vector names)
	{
		File dir = FileOf(path, null);
		if(dir == null)
			return Error(SMS_NOT_CONNECTED, "Not connected to an SMS");
		File[] files = dir.listFiles();
		if(files == null)
			return 0;
		Arrays.sort(files);
		for(int i = 0; i < files.length; i++)
			if(files[i].isFile())
				names.addElement(files[i].getName());
		return 0;
	}

	/**
	 * Adds to labels the labels of the volumes of the SMS (its sub-folders), sorted.
	 */
	public int GetVolumeLabels(Vector labels)
	{
		if(m_oFolder == null)
			return Error(SMS_NOT_CONNECTED, "Not connected to an SMS");
		File[] dirs = m_oFolder.listFiles();
		Arrays.sort(dirs);
		for(int i = 0; i < dirs.length; i++)
			if(dirs[i].isDirectory())
				labels.addElement(dirs[i].getName());
		return 0;
	}

	/**
	 * Puts into out the details of the volume info.label: label, folder, file count and bytes.
	 */
	public int GetCompleteVolumeInfo(SMSVolumeInfo info, JPDBString out)
	{
		if(m_oFolder == null)
			return Error(SMS_NOT_CONNECTED, "Not connected to an SMS");
		File dir = info.label == null ? null : new File(m_oFolder, info.label);
		if(dir == null || !dir.isDirectory())
			return Error(SMS_NOT_FOUND, "No volume " + info.label + " on SMS " + m_strHost + ":" + m_nPort);
		File[] files = dir.listFiles();
		int count = 0;
		long bytes = 0;
		for(int i = 0; i < files.length; i++)
			if(files[i].isFile())
			{
				count++;
				bytes += files[i].length();
			}
		out.value = "Label=" + info.label + ";Path=" + dir.getAbsolutePath() + ";Files=" + count + ";Bytes=" + bytes;
		return 0;
	}

	/**
	 * Records that the SMS serves the site: its id, name, address and port.
	 */
	public int RegisterSite(short siteId, String name, String address, short port)
	{
		if(m_oFolder == null)
			return Error(SMS_NOT_CONNECTED, "Not connected to an SMS");
		synchronized(oLock)
		{
			Properties sites = new Properties();
			int ret = LoadSites(sites);
			if(ret != 0)
				return ret;
			sites.setProperty(String.valueOf(siteId), name + "," + address + "," + port);
			try
			{
				FileOutputStream out = new FileOutputStream(new File(m_oFolder, SITES_FILE));
				sites.store(out, "Sites served by this SMS: id=name,address,port");
				out.close();
			}
			catch(IOException e)
			{
				return Error(SMS_IO_ERROR, "Cannot record site " + siteId + ": " + e.getMessage());
			}
		}
		return 0;
	}

	/**
	 * Reads back the record of a site the SMS serves.
	 */
	public int GetSiteInfo(short siteId, JPDBString name, JPDBString address, JPDBShort port)
	{
		if(m_oFolder == null)
			return Error(SMS_NOT_CONNECTED, "Not connected to an SMS");
		Properties sites = new Properties();
		int ret = LoadSites(sites);
		if(ret != 0)
			return ret;
		String site = sites.getProperty(String.valueOf(siteId));
		if(site == null)
			return Error(SMS_NOT_FOUND, "Site " + siteId + " is not served by SMS " + m_strHost + ":" + m_nPort);
		int a = site.lastIndexOf(',', site.lastIndexOf(',') - 1);
		int b = site.lastIndexOf(',');
		name.value = site.substring(0, a);
		address.value = site.substring(a + 1, b);
		port.value = Short.parseShort(site.substring(b + 1));
		return 0;
	}

	/**
	 * Puts into out the settings of the SMS, one key=value a line, and the sites it serves.
	 */
	public int GetIniDetails(JPDBString out)
	{
		if(m_oFolder == null)
			return Error(SMS_NOT_CONNECTED, "Not connected to an SMS");
		Properties sites = new Properties();
		int ret = LoadSites(sites);
		if(ret != 0)
			return ret;
		StringBuffer ini = new StringBuffer();
		ini.append("[SMS]\nHost=").append(m_strHost).append("\nPort=").append(m_nPort);
		ini.append("\nFolder=").append(m_oFolder.getAbsolutePath()).append("\n[Sites]\n");
		Vector ids = new Vector(sites.keySet());
		Collections.sort(ids);
		for(int i = 0; i < ids.size(); i++)
			ini.append(ids.elementAt(i)).append('=').append(sites.getProperty((String)ids.elementAt(i))).append('\n');
		out.value = ini.toString();
		return 0;
	}

	private int LoadSites(Properties sites)
	{
		File f = new File(m_oFolder, SITES_FILE);
		if(!f.isFile())
			return 0;
		try
		{
			FileInputStream in = new FileInputStream(f);
			sites.load(in);
			in.close();
		}
		catch(IOException e)
		{
			return Error(SMS_IO_ERROR, "Cannot read " + f + ": " + e.getMessage());
		}
		return 0;
	}

	// The file name in the folder path of the connected SMS, or that folder for a null name.
	private File FileOf(String path, String name)
	{
		if(m_oFolder == null)
			return null;
		File dir = (path == null || path.length() == 0) ? m_oFolder : new File(m_oFolder, path);
		return name == null ? dir : new File(dir, name);
	}

	private int Error(int code, String msg)
	{
		m_errStr = msg;
		return code;
	}
}
