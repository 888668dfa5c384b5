package ISPack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static ISPack.Calls.failure;

import ISPack.Calls.Call;

import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBChar;
import Jdts.DataObject.JPDBISIdPath;
import Jdts.DataObject.JPDBISReplicate;
import Jdts.DataObject.JPDBISSite;
import Jdts.DataObject.JPDBISVolume;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The report calls of CPISReportTxn, shared and _MT forms, against the stand-in
 * Transaction Server and SMS. Each test asserts on documents it adds itself or on seed values.
 */
public class ReportTxnTest
{
	private static final String H = "127.0.0.1", CAB = "ISCAB";
	private static final short P = 7001;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// The shared forms need the shared connection and a registered client site.
	@Before
	public void connect() throws Exception
	{
		CImageServer.JtsIsrvr.NGOConnectToServer(H, P, 0);
		CPISRegisterTxn.RegisterConnection(CAB, (short)1);
	}

	@After
	public void disconnect() throws Exception
	{
		if(CImageServer.hSMS != null)
			CPISRegisterTxn.UnRegisterConnection();
		CImageServer.JtsIsrvr.NGOCloseConnection();
	}

	private static JPISException fails(int code, Call c) throws Exception
	{
		JPISException e = failure(c);
		assertEquals(e.getMessage(), code, e.m_nError);
		return e;
	}

	// A shared form throws the shared exception object, carrying the code.
	private static void sharedFails(int code, Call c) throws Exception
	{
		assertSame(CImageServer.oExcep, fails(code, c));
	}

	private JPISIsIndex add(short vol, String text) throws Exception
	{
		File f = tmp.newFile();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		JPISIsIndex ix = new JPISIsIndex();
		CPISDocumentTxn.AddDocument_MT(null, H, P, CAB, vol, f.getPath(), new JPDBRecoverDocData(), f.getName(), ix);
		assertEquals(vol, ix.m_sVolumeId);
		return ix;
	}

	private static int report(short vol, int type) throws Exception
	{
		JPDBInteger n = new JPDBInteger();
		CPISReportTxn.GetDataReport_MT(null, H, P, CAB, vol, (short)type, n);
		return n.value;
	}

	private static List<Integer> siteIds(Vector rows)
	{
		List<Integer> ids = new ArrayList<Integer>();
		for(Object r : rows)
			ids.add((int)((JPDBISSite)r).m_nId);
		return ids;
	}

	private static List<Integer> blockIds(Vector rows)
	{
		List<Integer> ids = new ArrayList<Integer>();
		for(Object r : rows)
			ids.add(((JPDBISIdPath)r).m_nId);
		return ids;
	}

	// The newest block of a volume at a site: where the last document added there went.
	private static int newestBlock(short vol, short site) throws Exception
	{
		JPDBInteger n = new JPDBInteger();
		Vector rows = new Vector();
		CPISReportTxn.GetVolumeBlocksList(CAB, vol, site, n, rows, 0);
		List<Integer> ids = blockIds(rows);
		return ids.get(ids.size() - 1);
	}

	// The volumes list gives the seed's volumes with their home sites, count = rows.
	@Test
	public void volumesList() throws Exception
	{
		JPDBInteger n = new JPDBInteger();
		Vector shared = new Vector(), mt = new Vector();
		CPISReportTxn.GetVolumesList(CAB, n, shared);
		assertEquals(shared.size(), n.value);
		CPISReportTxn.GetVolumesList_MT(null, H, P, CAB, n, mt);
		assertEquals(mt.size(), n.value);
		for(Vector rows : Arrays.asList(shared, mt))
		{
			short[] home = new short[4];
			for(Object r : rows)
				if(((JPDBISVolume)r).m_nVolumeId <= 3)
					home[((JPDBISVolume)r).m_nVolumeId] = ((JPDBISVolume)r).m_nHomeSite;
			assertEquals(1, home[1]);
			assertEquals(2, home[2]);
			assertEquals(1, home[3]);
		}
	}

	// The sites of a volume, home site first, with SMS address and name.
	@Test
	public void sitesForVolume() throws Exception
	{
		JPDBInteger n = new JPDBInteger();
		Vector rows = new Vector();
		CPISReportTxn.GetSitesForVolume(CAB, (short)2, n, rows);
		assertEquals(rows.size(), n.value);
		assertEquals(Arrays.asList(2, 1), siteIds(rows).subList(0, 2));
		JPDBISSite s = (JPDBISSite)rows.get(0);
		assertEquals("SITE2", s.m_strName);
		assertEquals("127.0.0.1", s.m_strPath);
		assertEquals(5002, s.m_nPortId);
		rows = new Vector();
		CPISReportTxn.GetSitesForVolume_MT(null, H, P, CAB, (short)1, n, rows);
		assertEquals(rows.size(), n.value);
		assertEquals(Arrays.asList(1, 2, 3), siteIds(rows).subList(0, 3));
	}

	// The sites list, all sites and (the replication type form) only the sites of volumes
	// of that type: LOCAL1 ('L') is kept at site 1 only.
	@Test
	public void sitesList() throws Exception
	{
		JPDBInteger n = new JPDBInteger();
		Vector all = new Vector(), local = new Vector(), mt = new Vector(), mtLocal = new Vector();
		CPISReportTxn.GetSitesList(CAB, n, all);
		assertEquals(all.size(), n.value);
		CPISReportTxn.GetSitesList(CAB, n, local, 'L');
		assertEquals(local.size(), n.value);
		CPISReportTxn.GetSitesList_MT(null, H, P, CAB, n, mt, 0);
		assertEquals(mt.size(), n.value);
		CPISReportTxn.GetSitesList_MT(null, H, P, CAB, n, mtLocal, 'L');
		assertEquals(mtLocal.size(), n.value);
		assertTrue(siteIds(all).containsAll(Arrays.asList(1, 2, 3)));
		assertTrue(siteIds(mt).containsAll(Arrays.asList(1, 2, 3)));
		for(Vector l : Arrays.asList(local, mtLocal))
		{
			assertTrue(siteIds(l).contains(1));
			assertFalse(siteIds(l).contains(2));
		}
		for(Object r : all)
			if(((JPDBISSite)r).m_nId == 3)
				assertEquals(5003, ((JPDBISSite)r).m_nPortId);
	}

	// A volume's attributes from the seed, both forms.
	@Test
	public void volumeAttributes() throws Exception
	{
		JPDBShort home = new JPDBShort(), kb = new JPDBShort();
		JPDBString site = new JPDBString(), name = new JPDBString(), path = new JPDBString();
		JPDBChar type = new JPDBChar();
		CPISReportTxn.GetVolumeAttributes(CAB, (short)2, home, site, name, kb, type, path);
		assertEquals(2, home.value);
		assertEquals("SITE2", site.value);
		assertEquals("VOL2", name.value);
		assertEquals(64, kb.value);
		assertEquals('R', type.value);
		assertEquals("vol2", path.value);
		CPISReportTxn.GetVolumeAttributes_MT(null, H, P, CAB, (short)3, home, site, name, kb, type, path);
		assertEquals(1, home.value);
		assertEquals("SITE1", site.value);
		assertEquals("LOCAL1", name.value);
		assertEquals('L', type.value);
		assertEquals("vol3", path.value);
	}

	private static JPDBISReplicate row(Vector rows, int site)
	{
		for(Object r : rows)
			if(((JPDBISReplicate)r).m_nSiteId == site)
				return (JPDBISReplicate)r;
		throw new AssertionError("no row for site " + site);
	}

	// Replication status: a document added to VOL1 counts at the home site and, once
	// copied, at replica sites 2 and 3 with its bytes.
	@Test
	public void volumeReplicationStatus() throws Exception
	{
		JPDBShort home = new JPDBShort();
		JPDBInteger homeDocs = new JPDBInteger(), n = new JPDBInteger();
		Vector before = new Vector(), after = new Vector();
		CPISReportTxn.GetVolumeReplicationStatus(CAB, (short)1, home, homeDocs, n, before);
		int docs = homeDocs.value;
		add((short)1, "twelve bytes");
		CPISReportTxn.GetVolumeReplicationStatus_MT(null, H, P, CAB, (short)1, home, homeDocs, n, after);
		assertEquals(1, home.value);
		assertEquals(docs + 1, homeDocs.value);
		assertEquals(after.size(), n.value);
		for(int s = 2; s <= 3; s++)
		{
			assertEquals(row(before, s).m_nDocsReplicated + 1, row(after, s).m_nDocsReplicated);
			assertEquals(row(before, s).m_nSumDocSize + 12, row(after, s).m_nSumDocSize);
		}
	}

	// A volume's id from its name, both forms.
	@Test
	public void volumeIdFromName() throws Exception
	{
		JPDBShort id = new JPDBShort();
		CPISReportTxn.GetVolumeIdFromName(CAB, "VOL2", id);
		assertEquals(2, id.value);
		CPISReportTxn.GetVolumeIdFromName_MT(null, H, P, CAB, "LOCAL1", id);
		assertEquals(3, id.value);
	}

	// The data report counts a new document (type 1) and its bytes (type 2).
	@Test
	public void dataReport() throws Exception
	{
		JPDBInteger docs = new JPDBInteger(), bytes = new JPDBInteger();
		CPISReportTxn.GetDataReport(CAB, (short)3, (short)1, docs);
		CPISReportTxn.GetDataReport(CAB, (short)3, (short)2, bytes);
		add((short)3, "seventeen bytes!!");
		assertEquals(docs.value + 1, report((short)3, 1));
		assertEquals(bytes.value + 17, report((short)3, 2));
		CPISReportTxn.GetDataReport(CAB, (short)3, (short)2, bytes);
		assertEquals(report((short)3, 2), bytes.value);
	}

	// The periodic data report counts a document added today in a range holding today,
	// and not in a range of the past.
	@Test
	public void periodicDataReport() throws Exception
	{
		String today = LocalDate.now().toString();
		JPDBInteger docs = new JPDBInteger(), past = new JPDBInteger(), bytes = new JPDBInteger();
		CPISReportTxn.GetPeriodicDataReport(CAB, (short)3, (short)1, today, today, docs);
		CPISReportTxn.GetPeriodicDataReport_MT(null, H, P, CAB, (short)3, (short)2, today, null, bytes);
		int d = docs.value, b = bytes.value;
		add((short)3, "nine byte");
		CPISReportTxn.GetPeriodicDataReport(CAB, (short)3, (short)1, today, today, docs);
		CPISReportTxn.GetPeriodicDataReport_MT(null, H, P, CAB, (short)3, (short)2, today, null, bytes);
		CPISReportTxn.GetPeriodicDataReport_MT(null, H, P, CAB, (short)3, (short)1, "2000-01-01", "2000-12-31", past);
		assertEquals(d + 1, docs.value);
		assertEquals(b + 9, bytes.value);
		assertEquals(0, past.value);
	}

	// The size of a document is its file's length, both forms.
	@Test
	public void docSize() throws Exception
	{
		JPISIsIndex ix = add((short)2, "a document of 27 bytes here");
		JPDBInteger size = new JPDBInteger();
		CPISReportTxn.GetDocSize(CAB, ix, size);
		assertEquals(27, size.value);
		size.value = 0;
		CPISReportTxn.GetDocSize_MT(null, H, P, CAB, ix, size);
		assertEquals(27, size.value);
	}

	// The volume blocks list, all four forms: from a start block, of one site, and paged
	// in descending order; the block a new document went to is listed.
	@Test
	public void volumeBlocksList() throws Exception
	{
		add((short)1, "blocks");
		int block = newestBlock((short)1, (short)1);
		JPDBInteger n = new JPDBInteger(), fetched = new JPDBInteger(), total = new JPDBInteger();
		Vector all = new Vector(), from = new Vector(), mt = new Vector(), page = new Vector();
		CPISReportTxn.GetVolumeBlocksList(CAB, (short)1, (short)0, n, all);
		assertEquals(all.size(), n.value);
		assertEquals("vol1", ((JPDBISIdPath)all.get(blockIds(all).indexOf(block))).m_strPath);
		CPISReportTxn.GetVolumeBlocksList(CAB, (short)1, (short)block, n, from);
		assertEquals(from.size(), n.value);
		assertEquals(block, (int)blockIds(from).get(0));
		CPISReportTxn.GetVolumeBlocksList_MT(null, H, P, CAB, (short)1, (short)0, n, mt);
		assertEquals(blockIds(all), blockIds(mt));
		CPISReportTxn.GetVolumeBlocksList_MT(null, H, P, CAB, (short)1, (short)0, "id", "D", 1, 1, n, fetched, total, page, 0);
		assertEquals(1, n.value);
		assertEquals(all.size(), total.value);
		assertEquals(blockIds(all).get(all.size() - 1), blockIds(page).get(0));
	}

	// The SMS labels of a site list the volume folder a document was written to.
	@Test
	public void smsLabels() throws Exception
	{
		add((short)1, "labels");
		JPDBShort n = new JPDBShort();
		Vector labels = new Vector();
		CPISReportTxn.GetSMSLabels(CAB, (short)1, n, labels);
		assertEquals(labels.size(), n.value);
		assertTrue(labels.toString(), labels.contains("vol1"));
		labels = new Vector();
		CPISReportTxn.GetSMSLabels_MT(null, H, P, CAB, (short)3, n, labels);
		assertEquals(labels.size(), n.value);
		assertTrue(labels.toString(), labels.contains("vol1"));
	}

	// Deleting a list of documents, both forms: the data report moves them from live to
	// deleted and their size can no longer be read.
	@Test
	public void deleteDocumentList() throws Exception
	{
		JPISIsIndex a = add((short)2, "first"), b = add((short)2, "second"), c = add((short)2, "third");
		int live = report((short)2, 1), deleted = report((short)2, 3);
		CPISReportTxn.DeleteDocumentList(CAB, 1, new Vector(Arrays.asList(a)));
		CPISReportTxn.DeleteDocumentList_MT(null, H, P, CAB, 2, new Vector(Arrays.asList(b, c)));
		assertEquals(live - 3, report((short)2, 1));
		assertEquals(deleted + 3, report((short)2, 3));
		fails(60014, () -> CPISReportTxn.GetDocSize_MT(null, H, P, CAB, c, new JPDBInteger()));
	}

	// Volume blocks to replicate: the home block of a document whose copy at site 3 was
	// removed is listed for site 3, both forms.
	@Test
	public void volumeBlocksForReplication() throws Exception
	{
		JPISIsIndex ix = add((short)1, "replicate me");
		int block = newestBlock((short)1, (short)1);
		CPISDocumentTxn.DeleteDocFromRemoteSite_MT(null, H, P, CAB, ix, (short)3);
		JPDBInteger n = new JPDBInteger();
		Vector shared = new Vector(), mt = new Vector();
		CPISReportTxn.GetVolumeBlocksListForReplication(CAB, (short)1, (short)3, n, shared);
		assertEquals(shared.size(), n.value);
		assertTrue(blockIds(shared).contains(block));
		CPISReportTxn.GetVolumeBlocksListForReplication_MT(null, H, P, CAB, (short)1, (short)3, n, mt);
		assertEquals(mt.size(), n.value);
		assertEquals(blockIds(shared), blockIds(mt));
		CPISDocumentTxn.DeleteDoc_MT(null, H, P, CAB, ix);
	}

	// Rule: bad arguments are refused with -6001 before any server call, in both forms (shared
	// forms throw the shared exception); volume names up to 35 characters reach the server.
	@Test
	public void argumentsRefused() throws Exception
	{
		JPDBInteger n = new JPDBInteger();
		Vector v = new Vector();
		sharedFails(-6001, () -> CPISReportTxn.GetVolumesList(null, n, v));
		sharedFails(-6001, () -> CPISReportTxn.GetSitesForVolume(CAB, (short)0, n, v));
		sharedFails(-6001, () -> CPISReportTxn.GetDocSize(CAB, null, n));
		sharedFails(-6001, () -> CPISReportTxn.GetSMSLabels(CAB, (short)0, new JPDBShort(), v));
		sharedFails(-6001, () -> CPISReportTxn.DeleteDocumentList(CAB, 2, new Vector(Arrays.asList(new JPISIsIndex()))));
		char[] name = new char[36];
		Arrays.fill(name, 'V');
		sharedFails(-6001, () -> CPISReportTxn.GetVolumeIdFromName(CAB, new String(name), new JPDBShort()));
		sharedFails(60011, () -> CPISReportTxn.GetVolumeIdFromName(CAB, new String(name, 0, 35), new JPDBShort()));
		fails(-6001, () -> CPISReportTxn.GetVolumesList_MT(null, null, P, CAB, n, v));
		fails(-6001, () -> CPISReportTxn.GetSitesList_MT(null, H, (short)-1, CAB, n, v, 0));
		fails(-6001, () -> CPISReportTxn.GetDataReport_MT(null, H, P, CAB, (short)-1, (short)1, n));
		fails(-6001, () -> CPISReportTxn.GetVolumeAttributes_MT(null, H, P, CAB, (short)1, new JPDBShort(), null, new JPDBString(), new JPDBShort(), new JPDBChar(), new JPDBString()));
		fails(-6001, () -> CPISReportTxn.GetVolumeBlocksListForReplication_MT(null, H, P, CAB, (short)1, (short)0, n, v));
		fails(-6001, () -> CPISReportTxn.DeleteDocumentList_MT(null, H, P, CAB, 1, new Vector()));
		assertEquals(0, v.size());
	}

	// Rule: a shared form without the shared connection fails with -6003, after its argument
	// checks.
	@Test
	public void noConnection() throws Exception
	{
		CImageServer.JtsIsrvr.NGOCloseConnection();
		JPDBInteger n = new JPDBInteger();
		Vector v = new Vector();
		sharedFails(-6003, () -> CPISReportTxn.GetVolumesList(CAB, n, v));
		sharedFails(-6003, () -> CPISReportTxn.GetDataReport(CAB, (short)1, (short)1, n));
		sharedFails(-6003, () -> CPISReportTxn.GetVolumeBlocksList(CAB, (short)1, (short)1, n, v, 0));
		sharedFails(-6003, () -> CPISReportTxn.GetVolumeBlocksListForReplication(CAB, (short)1, (short)2, n, v));
		sharedFails(-6003, () -> CPISReportTxn.DeleteDocumentList(CAB, 0, v));
		sharedFails(-6001, () -> CPISReportTxn.GetVolumesList(null, n, v));
	}

	// Rule: an unknown cabinet, volume or document fails with the Transaction Server's status as
	// the code: the shared exception for shared forms, a new one for _MT forms.
	@Test
	public void serverStatusPassedOn() throws Exception
	{
		JPDBInteger n = new JPDBInteger();
		JPISIsIndex none = new JPISIsIndex();
		none.m_sVolumeId = 2;
		none.m_nDocIndex = 999999;
		sharedFails(60010, () -> CPISReportTxn.GetSitesList(CAB + "X", n, new Vector()));
		sharedFails(60011, () -> CPISReportTxn.GetVolumeAttributes(CAB, (short)99, new JPDBShort(), new JPDBString(), new JPDBString(), new JPDBShort(), new JPDBChar(), new JPDBString()));
		sharedFails(60011, () -> CPISReportTxn.GetVolumeReplicationStatus(CAB, (short)99, new JPDBShort(), n, new JPDBInteger(), new Vector()));
		sharedFails(60011, () -> CPISReportTxn.GetVolumeBlocksListForReplication(CAB, (short)99, (short)2, n, new Vector()));
		sharedFails(60013, () -> CPISReportTxn.GetDocSize(CAB, none, n));
		sharedFails(60013, () -> CPISReportTxn.DeleteDocumentList(CAB, 1, new Vector(Arrays.asList(none))));
		sharedFails(60012, () -> CPISReportTxn.GetSMSLabels(CAB, (short)999, new JPDBShort(), new Vector()));
		assertFalse(CImageServer.oExcep == fails(60010, () -> CPISReportTxn.GetVolumesList_MT(null, H, P, CAB + "X", n, new Vector())));
		fails(60011, () -> CPISReportTxn.GetSitesForVolume_MT(null, H, P, CAB, (short)99, n, new Vector()));
		fails(60011, () -> CPISReportTxn.GetVolumeBlocksList_MT(null, H, P, CAB, (short)99, (short)0, n, new Vector()));
		fails(60011, () -> CPISReportTxn.GetVolumeBlocksListForReplication_MT(null, H, P, CAB, (short)99, (short)2, n, new Vector()));
		fails(60013, () -> CPISReportTxn.DeleteDocumentList_MT(null, H, P, CAB, 1, new Vector(Arrays.asList(none))));
		fails(60012, () -> CPISReportTxn.GetSMSLabels_MT(null, H, P, CAB, (short)999, new JPDBShort(), new Vector()));
		fails(60018, () -> CPISReportTxn.GetPeriodicDataReport_MT(null, H, P, CAB, (short)1, (short)1, "01/01/2000", null, n));
	}

	// Rule: an _MT form uses a caller's open connection (no host needed) and leaves it open; one
	// it cannot open fails with the connect failure's code.
	@Test
	public void mtConnection() throws Exception
	{
		JtsImgSrvr conn = new JtsImgSrvr();
		conn.NGOConnectToServer(H, P, 0);
		JPDBShort id = new JPDBShort();
		CPISReportTxn.GetVolumeIdFromName_MT(conn, null, (short)0, CAB, "VOL1", id);
		assertEquals(1, id.value);
		JPDBInteger n = new JPDBInteger();
		CPISReportTxn.GetVolumeBlocksListForReplication_MT(conn, null, (short)0, CAB, (short)1, (short)2, n, new Vector());
		assertTrue(conn.getConnectionStatus());
		conn.NGOCloseConnection();
		fails(60001, () -> CPISReportTxn.GetDataReport_MT(conn, null, (short)0, CAB, (short)1, (short)1, new JPDBInteger()));
		fails(60003, () -> CPISReportTxn.GetVolumesList_MT(null, H, (short)7002, CAB, n, new Vector()));
	}
}
