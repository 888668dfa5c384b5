package ISPack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static ISPack.Calls.code;

import ISPack.Calls.Call;

import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;
import Jdts.Client.JtsConnection;
import Jdts.DataObject.JPDBChar;
import Jdts.DataObject.JPDBISIdPath;
import Jdts.DataObject.JPDBISReplicate;
import Jdts.DataObject.JPDBISReplicateDoc;
import Jdts.DataObject.JPDBISVolume;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBLong;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The CPISReportTxn reports on sites and volume blocks, through the
 * stand-in Transaction Server and SMS. Blocks of 64 KB: a document above that size fills a fresh
 * block of its own.
 */
public class ReportTxnSiteBlockTest
{
	/**
	 * Every _MT call below passes null as its connection, so it opens its own connection to
	 * HOST:PORT and addresses cabinet CAB.
	 */
	private static final String HOST = "127.0.0.1", CAB = "ISCAB";
	private static final short PORT = 7001;
	/**
	 * Used wherever a test needs a block that holds exactly one known document: docListForRep,
	 * missFileList and the compaction list all name blocks found through blockOf.
	 */
	private static final int BIG = 70000;

	/**
	 * JUnit gives each test a fresh folder and deletes it afterwards, so the source files that add
	 * writes need no cleanup.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();


	/**
	 * Fills n bytes with a repeating a to z pattern; for example, bytes(28) is
	 * "abcdefghijklmnopqrstuvwxyzab". This lets a test compare bytes read back from a block file
	 * with bytes(n).
	 */
	private static byte[] bytes(int n)
	{
		byte[] b = new byte[n];
		for(int i = 0; i < n; i++)
			b[i] = (byte)('a' + i % 26);
		return b;
	}

	// Adds a document of n bytes to a volume, as a user does.
	private JPISIsIndex add(short volume, int n) throws Exception
	{
		File f = tmp.newFile();
		Files.write(f.toPath(), bytes(n));
		JPISIsIndex index = new JPISIsIndex();
		// The label built from System.nanoTime differs on each call, so repeated adds within one
		// run are not confused with one another.
		CPISDocumentTxn.AddDocument_MT(null, HOST, PORT, CAB, volume, f.getPath(), new JPDBRecoverDocData(), "t4-" + System.nanoTime(), index);
		return index;
	}

	// The block file of a document as site 1 sees it (GetDocForRemoteAccess_MT): [path, name].
	private static String[] where(JPISIsIndex index) throws Exception
	{
		JPDBString path = new JPDBString(), name = new JPDBString();
		CPISReportTxn.GetDocForRemoteAccess_MT(null, HOST, PORT, CAB, index, path, name, new JPDBInteger(), new JPDBInteger());
		return new String[] {path.value, name.value};
	}

	/**
	 * Takes the digits between the first '_' and the first '.' of the block file name; a name such
	 * as "3_17.x" gives block 17.
	 */
	private static int blockOf(JPISIsIndex index) throws Exception
	{
		String name = where(index)[1];
		return Integer.parseInt(name.substring(name.indexOf('_') + 1, name.indexOf('.')));
	}

	private static File smsFile(int site, String path, String name)
	{
		return new File(System.getProperty("nsms.root", "target/sms"), HOST + "_" + (5000 + site) + "/" + path + "/" + name);
	}

	/**
	 * Collects the JPDBInteger values into a set, so duplicates collapse and order is lost;
	 * callers therefore compare it only with one-element lists.
	 */
	private static Set<Integer> indices(Vector rows)
	{
		Set<Integer> s = new HashSet<Integer>();
		for(Object r : rows)
			s.add(((JPDBInteger)r).value);
		return s;
	}

	// The documents of a home block still to copy to a replica site, _MT and shared form.
	@Test
	public void docListForRepForVolumeBlock() throws Exception
	{
		JPISIsIndex doc = add((short)1, BIG);
		int block = blockOf(doc);
		JPDBShort size = new JPDBShort(), smsPort = new JPDBShort(), home = new JPDBShort(), create = new JPDBShort();
		JPDBString name = new JPDBString(), path = new JPDBString(), smsHost = new JPDBString();
		JPDBChar type = new JPDBChar();
		JPDBInteger newBlock = new JPDBInteger(), done = new JPDBInteger(), todo = new JPDBInteger(), status = new JPDBInteger();
		Vector docs = new Vector();
		// Replica site 3 already holds the new document, so the block reports it as done and
		// nothing remains to copy.
		CPISReportTxn.GetDocListForRepForVolumeBlock_MT(null, HOST, PORT, CAB, (short)1, (short)3, block, 0, size, name, type, newBlock, done, todo, path, smsHost, smsPort, home, status, docs, create);
		assertEquals(1, done.value);
		assertEquals(0, todo.value);
		assertTrue(docs.isEmpty());

		// Dropping the copy at site 3 is what makes the document pending for that replica.
		CPISDocumentTxn.DeleteDocFromRemoteSite_MT(null, HOST, PORT, CAB, doc, (short)3);
		CPISReportTxn.GetDocListForRepForVolumeBlock_MT(null, HOST, PORT, CAB, (short)1, (short)3, block, 0, size, name, type, newBlock, done, todo, path, smsHost, smsPort, home, status, docs, create);
		assertEquals(0, done.value);
		assertEquals(1, todo.value);
		assertEquals(Arrays.asList(doc.m_nDocIndex), new Vector<Integer>(indices(docs)));
		assertEquals("VOL1", name.value);
		// A size of 64 is the block size in KB; type 'R' and SMS port 5003 describe the replica
		// site 3, and home is volume 1's home site.
		assertEquals(64, size.value);
		assertEquals('R', type.value);
		assertEquals(HOST, smsHost.value);
		assertEquals(5003, smsPort.value);
		assertEquals(1, home.value);

		// A fresh Vector, so the asserts that follow reflect only the shared call's rows.
		docs = new Vector();
		// The nested finally blocks undo registration, then the connection, even if the shared
		// call throws, so later tests start without a shared connection.
		CImageServer.JtsIsrvr.NGOConnectToServer(HOST, PORT, 0);
		try
		{
			CPISRegisterTxn.RegisterConnection(CAB, (short)1);
			try
			{
				CPISReportTxn.GetDocListForRepForVolumeBlock(CAB, (short)1, (short)3, block, 0, size, name, type, newBlock, done, todo, path, smsHost, smsPort, home, status, docs, create);
			}
			finally
			{
				CPISRegisterTxn.UnRegisterConnection();
			}
		}
		finally
		{
			CImageServer.JtsIsrvr.NGOCloseConnection();
		}
		assertEquals(1, todo.value);
		assertEquals(Arrays.asList(doc.m_nDocIndex), new Vector<Integer>(indices(docs)));
		assertEquals("VOL1", name.value);
	}

	// The volumes kept at a site.
	@Test
	public void volumesInfoForSite() throws Exception
	{
		JPDBInteger total = new JPDBInteger();
		Vector rows = new Vector();
		// total is checked against the row count, and each row maps a volume to its home site.
		// Site 2 keeps volumes 1 and 2 but not volume 3.
		CPISReportTxn.GetVolumesInfoForSite_MT(null, HOST, PORT, CAB, (short)2, total, rows);
		assertEquals(rows.size(), total.value);
		HashMap<Short, Short> homes = new HashMap<Short, Short>();
		for(Object r : rows)
			homes.put(((JPDBISVolume)r).m_nVolumeId, ((JPDBISVolume)r).m_nHomeSite);
		assertEquals(Short.valueOf((short)1), homes.get((short)1));
		assertEquals(Short.valueOf((short)2), homes.get((short)2));
		assertFalse(homes.containsKey((short)3));
	}

	// A block file gone from the SMS folder is reported missing, and only then.
	@Test
	public void missFileList() throws Exception
	{
		String[] at = where(add((short)3, BIG));
		// The file is moved aside rather than deleted so that the finally block can put it back
		// for the other tests.
		File file = smsFile(1, at[0], at[1]), away = new File(file.getPath() + ".away");
		assertTrue(file.isFile());
		HashMap missing = new HashMap();
		JPDBShort count = new JPDBShort();
		// The first call, made while the file is present, must not list it. The same map is then
		// reused for the second call.
		CPISReportTxn.GetMissFileList_MT(null, HOST, PORT, CAB, (short)3, (short)1, count, missing);
		assertFalse(missing.containsKey(at[1]));
		assertTrue(file.renameTo(away));
		try
		{
			CPISReportTxn.GetMissFileList_MT(null, HOST, PORT, CAB, (short)3, (short)1, count, missing);
		}
		finally
		{
			away.renameTo(file);
		}
		// Missing files come back keyed by block file name, with the block path as the value.
		assertEquals(at[0], missing.get(at[1]));
		assertEquals(missing.size(), count.value);
	}

	// The settings of a site's SMS.
	@Test
	public void iniDetails() throws Exception
	{
		JPDBString ini = new JPDBString();
		CPISReportTxn.GetIniDetails_MT(null, HOST, PORT, CAB, (short)2, ini);
		assertTrue(ini.value, ini.value.contains("Host=127.0.0.1\nPort=5002\n"));
	}

	/**
	 * Finds the row for a volume and site and returns its document count and byte total.
	 */
	private static long[] row(Vector rows, int volume, int site)
	{
		for(Object o : rows)
		{
			JPDBISReplicateDoc r = (JPDBISReplicateDoc)o;
			if(r.m_nVolumeId == volume && r.m_nSiteId == site)
				return new long[] {r.m_nDocsReplicated, r.m_nSumDocSize};
		}
		return null;
	}

	// Deleting a document moves its bytes into what compaction frees, at every site.
	@Test
	public void preCompactionInfo() throws Exception
	{
		JPISIsIndex doc = add((short)2, 777);
		Vector total0 = new Vector(), free0 = new Vector(), total1 = new Vector(), free1 = new Vector();
		JPDBInteger nTotal = new JPDBInteger(), nFree = new JPDBInteger();
		// Worked case: deleting a 777-byte document of volume 2 leaves the total rows of sites 1
		// and 2 unchanged and adds one document and 777 bytes to each site's free row.
		CPISReportTxn.GetPreCompactionInfo_MT(null, HOST, PORT, CAB, total0, free0, nTotal, nFree);
		CPISDocumentTxn.DeleteDoc_MT(null, HOST, PORT, CAB, doc);
		CPISReportTxn.GetPreCompactionInfo_MT(null, HOST, PORT, CAB, total1, free1, nTotal, nFree);
		assertEquals(total1.size(), nTotal.value);
		assertEquals(free1.size(), nFree.value);
		for(int site = 1; site <= 2; site++)
		{
			assertArrayEquals(row(total0, 2, site), row(total1, 2, site));
			assertEquals(row(free0, 2, site)[0] + 1, row(free1, 2, site)[0]);
			assertEquals(row(free0, 2, site)[1] + 777, row(free1, 2, site)[1]);
		}
	}

	// The audit report lists the adding and the deleting of a document, by type.
	@Test
	public void auditReport() throws Exception
	{
		JPISIsIndex doc = add((short)3, 321);
		CPISDocumentTxn.DeleteDoc_MT(null, HOST, PORT, CAB, doc);
		// Audit rows are compared as whole strings, for example "2024-05-01,ADD,3,<index>,1,321"
		// for the 321-byte document of volume 3.
		String today = LocalDate.now().toString(), tail = ",3," + doc.m_nDocIndex + ",1,321";
		JPDBInteger n = new JPDBInteger();
		Vector all = new Vector(), added = new Vector();
		// With type 0 both the ADD and the DELETE rows come back; the call at 721 with type 1
		// returns the ADD row only.
		CPISReportTxn.FetchAuditReport_MT(null, HOST, PORT, CAB, (short)0, (short)0, today, today, n, all);
		assertEquals(all.size(), n.value);
		assertTrue(all.contains(today + ",ADD" + tail));
		assertTrue(all.contains(today + ",DELETE" + tail));
		CPISReportTxn.FetchAuditReport_MT(null, HOST, PORT, CAB, (short)1, (short)0, today, today, n, added);
		assertTrue(added.contains(today + ",ADD" + tail));
		assertFalse(added.contains(today + ",DELETE" + tail));
	}

	/**
	 * Each construction runs a new replication report for VOL2 and SITE1 into its own fields, so
	 * one Rep built before a change and one built after can be compared.
	 */
	private static class Rep
	{
		JPDBInteger forRep = new JPDBInteger(), between = new JPDBInteger();
		JPDBLong forRepSize = new JPDBLong(), betweenSize = new JPDBLong();
		Vector perVol = new Vector(), perSite = new Vector(), perVolBetween = new Vector(), perSiteBetween = new Vector();

		Rep() throws Exception
		{
			CPISReportTxn.GetReplicationReport_MT(null, HOST, PORT, CAB, "VOL2", "SITE1", forRep, perVol, perSite, forRepSize, between, perVolBetween, perSiteBetween, betweenSize);
		}
	}

	// A copy dropped at a replica site is counted as still to replicate and no longer as
	// replicated, per site, per volume and in the totals.
	@Test
	public void replicationReport() throws Exception
	{
		JPISIsIndex doc = add((short)2, 555);
		Rep a = new Rep();
		// Worked case: after the copy at site 1 is dropped, site 1's pending row and the totals
		// rise by 1 document and 555 bytes, while the replicated row and the replicated totals
		// fall by the same amounts.
		CPISDocumentTxn.DeleteDocFromRemoteSite_MT(null, HOST, PORT, CAB, doc, (short)1);
		Rep b = new Rep();
		assertEquals(row(a.perSite, 2, 1)[0] + 1, row(b.perSite, 2, 1)[0]);
		assertEquals(row(a.perSite, 2, 1)[1] + 555, row(b.perSite, 2, 1)[1]);
		assertEquals(row(a.perSiteBetween, 2, 1)[0] - 1, row(b.perSiteBetween, 2, 1)[0]);
		assertEquals(a.forRep.value + 1, b.forRep.value);
		assertEquals(a.forRepSize.value + 555, b.forRepSize.value);
		assertEquals(a.between.value - 1, b.between.value);
		assertEquals(a.betweenSize.value - 555, b.betweenSize.value);
		// The one per-volume row names site 2, the home of volume 2, and its count equals the
		// pending total.
		JPDBISReplicate vol = (JPDBISReplicate)b.perVol.elementAt(0);
		assertEquals(2, vol.m_nSiteId);
		assertEquals(b.forRep.value, vol.m_nDocsReplicated);
		assertEquals(1, b.perVol.size());
	}

	/**
	 * Also asserts that the reported count equals the rows returned, so callers only handle the
	 * rows.
	 */
	private static Vector locked() throws Exception
	{
		JPDBInteger n = new JPDBInteger();
		Vector rows = new Vector();
		CPISReportTxn.GetLockedVolBlockList_MT(null, HOST, PORT, CAB, n, rows);
		assertEquals(rows.size(), n.value);
		return rows;
	}

	/**
	 * Copies doc from the SMS at sourcePort to site 1, whose SMS is on port 5001; the result
	 * outputs are discarded.
	 */
	private static void replicate(JPISIsIndex doc, short sourcePort) throws Exception
	{
		CPISDocumentTxn.ReplicateDocument_MT(null, HOST, sourcePort, HOST, PORT, null, null, HOST, (short)5001, CAB, doc, (short)1, 0, false, null, new JPDBString(), new JPDBInteger(), new JPDBShort());
	}

	// A replication that fails after its copy was placed leaves that block locked until
	// the copy is written.
	@Test
	public void lockedVolBlockList() throws Exception
	{
		JPISIsIndex doc = add((short)2, BIG);
		// The copy at site 1 is dropped first so that there is a copy left to replicate.
		CPISDocumentTxn.DeleteDocFromRemoteSite_MT(null, HOST, PORT, CAB, doc, (short)1);
		Vector before = locked();
		// Site 3's SMS does not hold volume 2: the copy is placed at site 1 but never written.
		assertTrue(code(() -> replicate(doc, (short)5003)) != 0);
		Vector during = locked();
		// Removing the rows that were locked beforehand leaves only the block locked by this
		// failure.
		during.removeAll(before);
		assertEquals(1, during.size());
		String row = (String)during.elementAt(0);
		assertTrue(row, row.startsWith("2,") && row.endsWith(",1"));
		// Replicating from port 5002, the SMS of site 2 that holds volume 2, writes the copy and
		// releases the lock.
		replicate(doc, (short)5002);
		assertFalse(locked().contains(row));
	}

	// Where a document is kept, both forms: the bytes lie at that offset of that file.
	@Test
	public void docForRemoteAccess() throws Exception
	{
		JPISIsIndex doc = add((short)1, 1234);
		JPDBString path = new JPDBString(), name = new JPDBString(), info = new JPDBString();
		JPDBInteger size = new JPDBInteger(), offset = new JPDBInteger();
		CPISReportTxn.GetDocForRemoteAccess_MT(null, HOST, PORT, CAB, doc, path, name, size, offset);
		assertEquals("vol1", path.value);
		assertTrue(name.value, name.value.startsWith("1_"));
		assertEquals(1234, size.value);
		// The size and offset from the catalogue are enough to read the document straight out of
		// the block file; matching bytes(1234) proves the two agree.
		byte[] read = new byte[size.value];
		RandomAccessFile f = new RandomAccessFile(smsFile(1, path.value, name.value), "r");
		try
		{
			f.seek(offset.value);
			f.readFully(read);
		}
		finally
		{
			f.close();
		}
		assertArrayEquals(bytes(1234), read);

		JPDBString path2 = new JPDBString(), name2 = new JPDBString();
		// This overload also returns a settings string, which starts with the volume label and the
		// absolute path of the site's vol1 folder, and names the same file.
		CPISReportTxn.GetDocForRemoteAccess_MT(null, HOST, PORT, CAB, doc, path2, info, name2, size, offset);
		assertEquals(name.value, name2.value);
		assertTrue(info.value, info.value.startsWith("Label=vol1;Path=" + smsFile(1, "vol1", "").getAbsolutePath()));
	}

	// A site's attributes.
	@Test
	public void siteAttributes() throws Exception
	{
		JPDBString smsHost = new JPDBString();
		JPDBShort smsPort = new JPDBShort();
		CPISReportTxn.GetSiteAttributes_MT(null, HOST, PORT, CAB, (short)3, smsHost, smsPort);
		assertEquals(HOST, smsHost.value);
		assertEquals(5003, smsPort.value);
	}

	// The image server version of the seed.
	@Test
	public void imageServerVersion() throws Exception
	{
		JPDBInteger version = new JPDBInteger();
		CPISReportTxn.GetImageServerVersion_MT(null, HOST, PORT, CAB, version);
		// Four is the version that this seed cabinet reports.
		assertEquals(4, version.value);
	}

	// Blocks holding deleted documents, both forms: key range, paging, limit and order.
	@Test
	public void volumeBlocksListForCompaction() throws Exception
	{
		JPISIsIndex one = add((short)3, BIG), two = add((short)3, BIG);
		int b1 = blockOf(one), b2 = blockOf(two);
		CPISDocumentTxn.DeleteDoc_MT(null, HOST, PORT, CAB, one);
		CPISDocumentTxn.DeleteDoc_MT(null, HOST, PORT, CAB, two);
		JPDBInteger n = new JPDBInteger(), fetched = new JPDBInteger(), total = new JPDBInteger();
		Vector rows = new Vector();
		// With both deleted blocks b1 and b2 inside the key range, this call returns a single row,
		// b2, stored under vol3, while total still counts 2.
		CPISReportTxn.GetVolumeBlocksListForCompaction_MT(null, HOST, PORT, CAB, (short)3, (short)1, "" + b1, "" + b2, 2, 1, n, fetched, total, rows);
		assertEquals(1, n.value);
		assertEquals(1, fetched.value);
		assertEquals(2, total.value);
		assertEquals(b2, ((JPDBISIdPath)rows.elementAt(0)).m_nId);
		assertEquals("vol3", ((JPDBISIdPath)rows.elementAt(0)).m_strPath);

		rows = new Vector();
		// The longer overload takes an order character; with 'D' it also returns only b2, and this
		// time total is 1.
		CPISReportTxn.GetVolumeBlocksListForCompaction_MT(null, HOST, PORT, CAB, (short)3, (short)1, "" + b1, "" + b2, 1, 0, 1, 'D', n, fetched, total, rows);
		assertEquals(1, rows.size());
		assertEquals(1, total.value);
		assertEquals(b2, ((JPDBISIdPath)rows.elementAt(0)).m_nId);
	}

	// Rule: bad arguments are refused with -6001 before any connection, in every report.
	@Test
	public void badArgumentsGive6001() throws Exception
	{
		JPDBInteger i = new JPDBInteger();
		JPDBShort s = new JPDBShort();
		JPDBString str = new JPDBString();
		JPDBChar c = new JPDBChar();
		Vector v = new Vector();
		JPISIsIndex doc = new JPISIsIndex();
		// A document that names volume 1 but no index; it is used where another argument is the
		// bad one.
		doc.m_sVolumeId = 1;
		// Block -1 is the only bad argument here.
		assertEquals(-6001, code(() -> CPISReportTxn.GetDocListForRepForVolumeBlock_MT(null, HOST, PORT, CAB, (short)1, (short)2, -1, 0, s, str, c, i, i, i, str, str, s, s, i, v, s)));
		assertEquals(-6001, code(() -> CPISReportTxn.GetVolumesInfoForSite_MT(null, null, PORT, CAB, (short)1, i, v)));
		assertEquals(-6001, code(() -> CPISReportTxn.GetMissFileList_MT(null, HOST, PORT, CAB, (short)0, (short)1, s, new HashMap())));
		assertEquals(-6001, code(() -> CPISReportTxn.GetIniDetails_MT(null, HOST, PORT, CAB, (short)0, str)));
		assertEquals(-6001, code(() -> CPISReportTxn.GetPreCompactionInfo_MT(null, HOST, PORT, CAB, v, null, i, i)));
		assertEquals(-6001, code(() -> CPISReportTxn.FetchAuditReport_MT(null, HOST, PORT, null, (short)0, (short)0, "", "", i, v)));
		assertEquals(-6001, code(() -> CPISReportTxn.GetReplicationReport_MT(null, HOST, PORT, CAB, null, null, i, v, v, null, i, v, v, new JPDBLong())));
		assertEquals(-6001, code(() -> CPISReportTxn.GetLockedVolBlockList_MT(null, HOST, PORT, CAB, i, null)));
		assertEquals(-6001, code(() -> CPISReportTxn.GetDocForRemoteAccess_MT(null, HOST, PORT, CAB, null, str, str, i, i)));
		// This five-output overload is refused because its size output is null.
		assertEquals(-6001, code(() -> CPISReportTxn.GetDocForRemoteAccess_MT(null, HOST, PORT, CAB, doc, str, str, str, null, i)));
		assertEquals(-6001, code(() -> CPISReportTxn.GetSiteAttributes_MT(null, HOST, PORT, CAB, (short)0, str, s)));
		assertEquals(-6001, code(() -> CPISReportTxn.GetImageServerVersion_MT(null, HOST, (short)-1, CAB, i)));
		assertEquals(-6001, code(() -> CPISReportTxn.GetVolumeBlocksListForCompaction_MT(null, HOST, PORT, CAB, (short)0, (short)1, "", "", 1, 0, i, i, i, v)));
		assertEquals(-6001, code(() -> CPISReportTxn.GetVolumeBlocksListForCompaction_MT(null, HOST, PORT, CAB, (short)3, (short)1, "", "", 1, 0, 0, 'A', i, i, i, null)));
		assertEquals(-6001, code(() -> CPISReportTxn.GetDocListForRepForVolumeBlock(CAB, (short)1, (short)0, 1, 0, s, str, c, i, i, i, str, str, s, s, i, v, s)));
	}

	// Rule: what the Transaction Server refuses (unknown cabinet, volume, site, block, document,
	// a bad date, a count that does not match its rows) comes back as its code.
	@Test
	public void serverRefusalsGiveItsCode() throws Exception
	{
		JPDBInteger i = new JPDBInteger();
		JPDBShort s = new JPDBShort();
		JPDBString str = new JPDBString();
		JPDBChar c = new JPDBChar();
		JPISIsIndex doc = new JPISIsIndex();
		doc.m_sVolumeId = 1;
		// No document has index 999999, so both GetDocForRemoteAccess overloads get 60013.
		doc.m_nDocIndex = 999999;
		assertEquals(60016, code(() -> CPISReportTxn.GetDocListForRepForVolumeBlock_MT(null, HOST, PORT, CAB, (short)1, (short)2, 999999, 0, s, str, c, i, i, i, str, str, s, s, i, new Vector(), s)));
		assertEquals(60012, code(() -> CPISReportTxn.GetVolumesInfoForSite_MT(null, HOST, PORT, CAB, (short)99, i, new Vector())));
		assertEquals(60011, code(() -> CPISReportTxn.GetMissFileList_MT(null, HOST, PORT, CAB, (short)99, (short)1, s, new HashMap())));
		assertEquals(60012, code(() -> CPISReportTxn.GetIniDetails_MT(null, HOST, PORT, CAB, (short)99, str)));
		assertEquals(60010, code(() -> CPISReportTxn.GetPreCompactionInfo_MT(null, HOST, PORT, "NOCAB", new Vector(), new Vector(), i, i)));
		// A date written with slashes is refused with 60018.
		assertEquals(60018, code(() -> CPISReportTxn.FetchAuditReport_MT(null, HOST, PORT, CAB, (short)0, (short)0, "2024/01/01", "", i, new Vector())));
		assertEquals(60010, code(() -> CPISReportTxn.GetReplicationReport_MT(null, HOST, PORT, "NOCAB", null, null, i, new Vector(), new Vector(), new JPDBLong(), i, new Vector(), new Vector(), new JPDBLong())));
		assertEquals(60010, code(() -> CPISReportTxn.GetLockedVolBlockList_MT(null, HOST, PORT, "NOCAB", i, new Vector())));
		assertEquals(60013, code(() -> CPISReportTxn.GetDocForRemoteAccess_MT(null, HOST, PORT, CAB, doc, str, str, i, i)));
		assertEquals(60013, code(() -> CPISReportTxn.GetDocForRemoteAccess_MT(null, HOST, PORT, CAB, doc, str, str, str, i, i)));
		assertEquals(60012, code(() -> CPISReportTxn.GetSiteAttributes_MT(null, HOST, PORT, CAB, (short)99, str, s)));
		assertEquals(60010, code(() -> CPISReportTxn.GetImageServerVersion_MT(null, HOST, PORT, "NOCAB", i)));
		assertEquals(60011, code(() -> CPISReportTxn.GetVolumeBlocksListForCompaction_MT(null, HOST, PORT, CAB, (short)99, (short)1, "", "", 1, 0, i, i, i, new Vector())));
		assertEquals(60017, code(() -> CPISReportTxn.GetVolumeBlocksListForCompaction_MT(null, HOST, PORT, CAB, (short)3, (short)1, "x", "", 1, 0, 0, 'A', i, i, i, new Vector())));
		// Rows already in the caller's Vector do not match the count the server gives.
		Vector full = new Vector();
		full.add("old row");
		// The pre-filled Vector ends up with one row more than the count the server reports, and
		// this mismatch raises -6002.
		assertEquals(-6002, code(() -> CPISReportTxn.GetVolumesInfoForSite_MT(null, HOST, PORT, CAB, (short)1, i, full)));
	}

	// Rule: a caller's connection is used and left open, success or failure; a closed one is
	// refused by the Transaction Server with its code.
	@Test
	public void callersConnectionStaysTheCallers() throws Exception
	{
		// The test owns this connection. Host is passed as null because the call must use conn and
		// not open one of its own.
		JtsConnection conn = new JtsConnection("UTF-8");
		conn.NGOConnectToServer(HOST, PORT, 0);
		JPDBString smsHost = new JPDBString();
		JPDBShort smsPort = new JPDBShort();
		CPISReportTxn.GetSiteAttributes_MT(conn, null, PORT, CAB, (short)2, smsHost, smsPort);
		assertEquals(5002, smsPort.value);
		assertTrue(conn.getConnectionStatus());
		// Even a server refusal leaves the caller's connection open.
		assertEquals(60012, code(() -> CPISReportTxn.GetIniDetails_MT(conn, null, PORT, CAB, (short)99, new JPDBString())));
		assertTrue(conn.getConnectionStatus());
		conn.NGOCloseConnection();
		// Once the caller has closed the connection, the server answers with 60001 instead of the
		// call reconnecting.
		assertEquals(60001, code(() -> CPISReportTxn.GetImageServerVersion_MT(conn, null, PORT, CAB, new JPDBInteger())));
	}

	// Rule: the shared form needs the shared connection (-6003) and a registered client site
	// (-6013), and throws CImageServer.oExcep carrying the server's code.
	@Test
	public void sharedFormRules() throws Exception
	{
		JPDBInteger i = new JPDBInteger();
		JPDBShort s = new JPDBShort();
		JPDBString str = new JPDBString();
		JPDBChar c = new JPDBChar();
		Vector v = new Vector();
		// The same call is built once and then run in three states: with no shared connection,
		// connected but with no site registered, and fully registered.
		Call call = () -> CPISReportTxn.GetDocListForRepForVolumeBlock(CAB, (short)1, (short)2, 999999, 0, s, str, c, i, i, i, str, str, s, s, i, v, s);
		// Clears whatever shared state earlier tests left, so the first attempt meets no
		// connection at all.
		if(CImageServer.hSMS != null)
			CPISRegisterTxn.UnRegisterConnection();
		CImageServer.JtsIsrvr.NGOCloseConnection();
		assertEquals(-6003, code(call));
		CImageServer.JtsIsrvr.NGOConnectToServer(HOST, PORT, 0);
		try
		{
			assertEquals(-6013, code(call));
			CPISRegisterTxn.RegisterConnection(CAB, (short)1);
			try
			{
				call.run();
				fail("unknown block accepted");
			}
			catch(JPISException e)
			{
				// The thrown exception is the shared CImageServer.oExcep object itself, with the
				// server's 60016 for the unknown block 999999.
				assertSame(CImageServer.oExcep, e);
				assertEquals(60016, e.m_nError);
			}
			finally
			{
				CPISRegisterTxn.UnRegisterConnection();
			}
		}
		finally
		{
			CImageServer.JtsIsrvr.NGOCloseConnection();
		}
	}
}
