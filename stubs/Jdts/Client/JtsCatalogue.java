// Stand-in for the maker's Transaction Server client (Jdts), which no registry serves.
package Jdts.Client;

import Jdts.excp.JtsException;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The one in-process catalogue of this JVM: cabinets, sites, volumes, volume blocks and
 * documents. It is loaded from the seed file at the first connect and then changed by the calls;
 * callers lock it while they read or change it. Dates are kept as yyyy-MM-dd strings, so they
 * compare as text.
 */
final class JtsCatalogue
{
	// Status and exception codes. 60040 is the one the callers test by value.
	static final int NOT_CONNECTED = 60001;
	static final int NOT_LOCAL = 60002;
	static final int WRONG_PORT = 60003;
	static final int BAD_SEED = 60004;
	static final int UNKNOWN_CABINET = 60010;
	static final int UNKNOWN_VOLUME = 60011;
	static final int UNKNOWN_SITE = 60012;
	static final int UNKNOWN_DOC = 60013;
	static final int DOC_DELETED = 60014;
	static final int DOC_NOT_DELETED = 60015;
	static final int UNKNOWN_BLOCK = 60016;
	static final int BAD_ARGUMENT = 60017;
	static final int BAD_DATE = 60018;
	static final int SITE_IN_USE = 60019;
	static final int DUPLICATE_NAME = 60020;
	static final int NO_COPY = 60021;
	static final int ALREADY_COPIED = 60022;
	static final int NOT_REPLICA_SITE = 60023;
	static final int LOCKED = 60024;
	static final int NO_WEB_PROCESS = 60025;
	static final int BLOCK_ELSEWHERE = 60026;
	static final int BLOCK_FULL = 60040;

	/**
	 * A refused call: its status code and message.
	 */
	static class Failure extends Exception
	{
		final int code;

		Failure(int code, String msg)
		{
			super(msg);
			this.code = code;
		}
	}

	static class Cabinet
	{
		String name;
		TreeMap<Short, Site> sites = new TreeMap<Short, Site>();
		TreeMap<Short, Volume> volumes = new TreeMap<Short, Volume>();
	}

	static class Site
	{
		short id;
		String name;
		String host;
		int port;
		// The web process of the site; webHost is null when it has none.
		String webHost;
		int webPort;
	}

	static class Volume
	{
		short id;
		String name;
		short home;
		short blockKB;
		char type;
		String path;
		// The sites the volume is copied to, the home site among them.
		List<Short> sites = new ArrayList<Short>();
		TreeMap<Integer, Block> blocks = new TreeMap<Integer, Block>();
		TreeMap<Integer, Doc> docs = new TreeMap<Integer, Doc>();
		int nextBlock = 1;
		int nextDoc = 1;
	}

	static class Block
	{
		int id;
		short site;
		String path;
		// Bytes given out so far; the next document goes at this offset.
		int used;
	}

	static class Doc
	{
		int index;
		int size;
		String info;
		String added;
		// Null while the document is live.
		String deleted;
		TreeMap<Short, Copy> copies = new TreeMap<Short, Copy>();
	}

	/**
	 * Where a site keeps a document. A copy is done once written (the home copy at once, a
	 * replica at NGOISFinaliseDoc); until then lock holds the number of the replication that
	 * allocated it.
	 */
	static class Copy
	{
		short site;
		int block;
		int offset;
		boolean done;
		String date;
		int lock;
	}

	private static JtsCatalogue instance;

	int port;
	int version;
	Map<String, Cabinet> cabinets = new LinkedHashMap<String, Cabinet>();
	int lastLock;

	/**
	 * The catalogue of this JVM, loaded at the first call from the file named by the system
	 * property jdts.catalogue (default stubs/Jdts/catalogue.txt).
	 */
	static synchronized JtsCatalogue get() throws JtsException
	{
		if(instance == null)
			instance = load(System.getProperty("jdts.catalogue", "stubs/Jdts/catalogue.txt"));
		return instance;
	}

	/**
	 * Reads the seed: one keyword a line (port, version, cabinet, site, volume), # starts a
	 * comment. Sites and volumes belong to the cabinet named last before them.
	 */
	private static JtsCatalogue load(String path) throws JtsException
	{
		JtsCatalogue c = new JtsCatalogue();
		Cabinet cab = null;
		int n = 0;
		try
		{
			BufferedReader in = new BufferedReader(new FileReader(path));
			try
			{
				String line;
				while((line = in.readLine()) != null)
				{
					n++;
					line = line.trim();
					if(line.length() == 0 || line.startsWith("#"))
						continue;
					String[] w = line.split("\\s+");
					if(w[0].equals("port") && w.length == 2)
						c.port = Integer.parseInt(w[1]);
					else if(w[0].equals("version") && w.length == 2)
						c.version = Integer.parseInt(w[1]);
					else if(w[0].equals("cabinet") && w.length == 2)
					{
						cab = new Cabinet();
						cab.name = w[1];
						c.cabinets.put(cab.name, cab);
					}
					else if(w[0].equals("site") && w.length == 5 && cab != null)
					{
						Site s = new Site();
						s.id = Short.parseShort(w[1]);
						s.name = w[2];
						s.host = w[3];
						s.port = Integer.parseInt(w[4]);
						cab.sites.put(s.id, s);
					}
					else if(w[0].equals("volume") && w.length == 8 && cab != null && w[5].length() == 1)
					{
						Volume v = new Volume();
						v.id = Short.parseShort(w[1]);
						v.name = w[2];
						v.home = Short.parseShort(w[3]);
						v.blockKB = Short.parseShort(w[4]);
						v.type = w[5].charAt(0);
						v.path = w[6];
						v.sites.add(v.home);
						for(String s : w[7].split(","))
							if(!v.sites.contains(Short.valueOf(s)))
								v.sites.add(Short.valueOf(s));
						for(short s : v.sites)
							if(!cab.sites.containsKey(s))
								throw new NumberFormatException("unknown site " + s);
						cab.volumes.put(v.id, v);
					}
					else
						throw new NumberFormatException("unknown line");
				}
			}
			finally
			{
				in.close();
			}
		}
		catch(IOException e)
		{
			throw new JtsException(BAD_SEED, "Cannot read the catalogue " + path + ": " + e.getMessage());
		}
		catch(NumberFormatException e)
		{
			throw new JtsException(BAD_SEED, "Catalogue " + path + " line " + n + ": " + e.getMessage());
		}
		if(c.port <= 0)
			throw new JtsException(BAD_SEED, "Catalogue " + path + " names no port");
		return c;
	}

	Cabinet cabinet(String name) throws Failure
	{
		Cabinet cab = name == null ? null : cabinets.get(name);
		if(cab == null)
			throw new Failure(UNKNOWN_CABINET, "Unknown cabinet " + name);
		return cab;
	}

	Site site(Cabinet cab, short id) throws Failure
	{
		Site s = cab.sites.get(id);
		if(s == null)
			throw new Failure(UNKNOWN_SITE, "Unknown site " + id + " in cabinet " + cab.name);
		return s;
	}

	Volume volume(Cabinet cab, short id) throws Failure
	{
		Volume v = cab.volumes.get(id);
		if(v == null)
			throw new Failure(UNKNOWN_VOLUME, "Unknown volume " + id + " in cabinet " + cab.name);
		return v;
	}

	/**
	 * A document by index, or when index is below 0 the first live one whose info string is the
	 * non-empty key.
	 */
	Doc doc(Volume v, int index, String key) throws Failure
	{
		Doc d = null;
		if(index >= 0)
			d = v.docs.get(index);
		else if(key != null && key.length() > 0)
			for(Doc e : v.docs.values())
				if(d == null && e.deleted == null && e.info.equals(key))
					d = e;
		if(d == null)
			throw new Failure(UNKNOWN_DOC, "Unknown document " + (index >= 0 ? "" + index : key) + " in volume " + v.id);
		return d;
	}

	Doc liveDoc(Volume v, int index, String key) throws Failure
	{
		Doc d = doc(v, index, key);
		if(d.deleted != null)
			throw new Failure(DOC_DELETED, "Document " + d.index + " of volume " + v.id + " is deleted");
		return d;
	}

	Block block(Volume v, int id) throws Failure
	{
		Block b = v.blocks.get(id);
		if(b == null)
			throw new Failure(UNKNOWN_BLOCK, "Unknown volume block " + id + " of volume " + v.id);
		return b;
	}

	boolean fits(Volume v, Block b, int size)
	{
		// A document larger than a block still goes into an empty one.
		return b.used == 0 || b.used + (long)size <= v.blockKB * 1024L;
	}

	/**
	 * The open block of v at a site (the newest one there) if size bytes fit in it, else null.
	 */
	Block openBlock(Volume v, short site, int size)
	{
		Block open = null;
		for(Block b : v.blocks.values())
			if(b.site == site)
				open = b;
		return open != null && fits(v, open, size) ? open : null;
	}

	/**
	 * The block a caller has just created at a site, registered if new; null if size bytes no
	 * longer fit in it.
	 */
	Block createdBlock(Volume v, short site, int id, int size) throws Failure
	{
		if(id <= 0)
			throw new Failure(BAD_ARGUMENT, "Invalid volume block id " + id);
		Block b = v.blocks.get(id);
		if(b == null)
			b = addBlock(v, id, site, v.path, 0);
		if(b.site != site)
			throw new Failure(BLOCK_ELSEWHERE, "Volume block " + id + " of volume " + v.id + " is at site " + b.site);
		return fits(v, b, size) ? b : null;
	}

	Block addBlock(Volume v, int id, short site, String path, int used)
	{
		Block b = new Block();
		b.id = id;
		b.site = site;
		b.path = path;
		b.used = used;
		v.blocks.put(id, b);
		v.nextBlock = Math.max(v.nextBlock, id + 1);
		return b;
	}

	Copy addCopy(Doc d, Block b, boolean done)
	{
		Copy cp = new Copy();
		cp.site = b.site;
		cp.block = b.id;
		cp.offset = b.used;
		cp.done = done;
		cp.date = today();
		d.copies.put(cp.site, cp);
		b.used += d.size;
		return cp;
	}

	/**
	 * Whether a document has a written copy at a site.
	 */
	static boolean held(Doc d, short site)
	{
		Copy cp = d.copies.get(site);
		return cp != null && cp.done;
	}

	static String today()
	{
		return LocalDate.now().toString();
	}

	/**
	 * A date argument: null when null or empty, else it must read yyyy-MM-dd.
	 */
	static String date(String s) throws Failure
	{
		if(s == null || s.trim().length() == 0)
			return null;
		try
		{
			return LocalDate.parse(s.trim()).toString();
		}
		catch(DateTimeParseException e)
		{
			throw new Failure(BAD_DATE, "Invalid date " + s + ", expected yyyy-MM-dd");
		}
	}

	static boolean isDate(String s)
	{
		try
		{
			return date(s) != null;
		}
		catch(Failure f)
		{
			return false;
		}
	}

	/**
	 * Whether date d lies from from to to, both included; a null bound is open.
	 */
	static boolean within(String d, String from, String to)
	{
		return d != null && (from == null || d.compareTo(from) >= 0) && (to == null || d.compareTo(to) <= 0);
	}
}
