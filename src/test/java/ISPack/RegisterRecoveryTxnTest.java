package ISPack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ISPack.Calls.failure;

import ISPack.Calls.Call;

import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBISSite;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import NSMS.CSMSRqstr;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Vector;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Sites (CPISRegisterTxn) and recovery (CPISRecoveryTxn), and the rules they
 * rest on. Every site this class registers is fresh (names T2_..., SMS ports 51xx); the seed sites
 * and volumes are only read, and the documents it adds to volumes 2 and 3 are its own.
 */
public class RegisterRecoveryTxnTest
{
	static final String HOST = "127.0.0.1", CAB = "ISCAB";
	static final short TS = 7001;

	JtsImgSrvr ts;

	@Before
	public void connect() throws Exception
	{
		reset();
		ts = new JtsImgSrvr(CImageServer.ISEncoding);
		ts.NGOConnectToServer(HOST, TS, 0);
	}

	@After
	public void cleanUp()
	{
		reset();
		ts.NGOCloseConnection();
	}

	// No shared connection, whatever the tests before left.
	static void reset()
	{
		System.clearProperty("ispack.ini");
		try
		{
			if(CImageServer.hSMS != null)
				CPISRegisterTxn.UnRegisterConnection();
		}
		catch(JPISException e)
		{
		}
		CImageServer.JtsIsrvr.NGOCloseConnection();
	}

	// The shared connection, as the package's own callers open it.
	static void shared(short site) throws Exception
	{
		CImageServer.JtsIsrvr.NGOConnectToServer(HOST, TS, 0);
		if(site > 0)
			CPISRegisterTxn.RegisterConnection(CAB, site);
	}

	static short register(String name, int smsPort) throws JPISException
	{
		JPDBShort id = new JPDBShort();
		CPISRegisterTxn.RegisterSite_MT(null, HOST, TS, CAB, HOST, (short)smsPort, name, id);
		return id.value;
	}

	// The site as the Transaction Server lists it, or null.
	JPDBISSite site(short id) throws Exception
	{
		Vector rows = new Vector();
		JPDBInteger count = new JPDBInteger(), status = new JPDBInteger();
		ts.NGOISGetSitesList(CAB, count, status, rows);
		for(Object r : rows)
			if(((JPDBISSite)r).m_nId == id)
				return (JPDBISSite)r;
		return null;
	}

	JPDBISSite siteNamed(String name) throws Exception
	{
		Vector rows = new Vector();
		ts.NGOISGetSitesList(CAB, new JPDBInteger(), new JPDBInteger(), rows);
		for(Object r : rows)
			if(((JPDBISSite)r).m_strName.equals(name))
				return (JPDBISSite)r;
		return null;
	}

	// The record the SMS at port keeps of a site: "name,address,port".
	static String smsRecord(int port, short id)
	{
		CSMSRqstr r = new CSMSRqstr();
		assertEquals(0, r.Connect(HOST, port));
		JPDBString name = new JPDBString(), addr = new JPDBString();
		JPDBShort p = new JPDBShort();
		int ret = r.GetSiteInfo(id, name, addr, p);
		r.Disconnect();
		return ret != 0 ? null : name.value + "," + addr.value + "," + p.value;
	}

	static void assertCode(int code, Call call) throws Exception
	{
		JPISException e = failure(call);
		assertEquals(e.getMessage(), code, e.m_nError);
	}

	// A document added to a volume (volume 2: home site 2, copied to site 1).
	static JPISIsIndex add(short volume, byte[] data) throws Exception
	{
		File f = File.createTempFile("t2doc", ".txt");
		Files.write(f.toPath(), data);
		JPISIsIndex index = new JPISIsIndex();
		CPISDocumentTxn.AddDocument_MT(null, HOST, TS, CAB, volume, f.getPath(), new JPDBRecoverDocData(), "t2", index);
		f.delete();
		return index;
	}

	// Adds a document to volume 2, and then the catalogue loses its copy at site 1; gives the
	// block file at site 1 that still holds it.
	String addAndLoseCopyAtSite1(String text) throws Exception
	{
		JPISIsIndex d = add((short)2, text.getBytes("UTF-8"));
		String block = blockAtSite1(d);
		assertNotNull(block);
		JPDBInteger status = new JPDBInteger();
		ts.NGOISDeleteDocFromRemoteSite(CAB, (short)2, d.m_nDocIndex, (short)1, status);
		assertNull(blockAtSite1(d));
		lost = d;
		return block;
	}

	JPISIsIndex lost;

	// "SMS:<block path>/<file>" of the block in which site 1 holds the document, or null if the
	// catalogue knows no copy there.
	String blockAtSite1(JPISIsIndex d) throws Exception
	{
		JPDBInteger location = new JPDBInteger(), block = new JPDBInteger(), offset = new JPDBInteger(),
			size = new JPDBInteger(), status = new JPDBInteger();
		JPDBString path = new JPDBString(), name = new JPDBString();
		ts.NGOISGetDocument(CAB, d.m_sVolumeId, (short)1, d.m_nDocIndex, null, location, block, path, offset, size,
			new JPDBString(), new JPDBShort(), new JPDBString(), new JPDBShort(), new JPDBString(), new JPDBShort(),
			new JPDBShort(), new JPDBShort(), new JPDBShort(), status);
		assertEquals(status.errorMsg, 0, status.value);
		if(location.value != 0)
			return null;
		CPISGeneral.BuildImageFileName(d.m_sVolumeId, block.value, (short)0, (short)0, (short)0, "", name);
		return "SMS:" + path.value + "/" + name.value;
	}

	static byte[] read(short site, JPISIsIndex d) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		CPISDocumentTxn.GetDocInFile_MT(null, HOST, TS, CAB, site, d.m_sVolumeId, d.m_nDocIndex, "", out, new JPDBString());
		return out.toByteArray();
	}

	// Shared form: the new site gets an id the Transaction Server knows, and its SMS records it.
	@Test
	public void registerSite() throws Exception
	{
		shared((short)0);
		JPDBShort id = new JPDBShort();
		CPISRegisterTxn.RegisterSite(CAB, HOST, (short)5101, "T2_REG", id);
		JPDBISSite s = site(id.value);
		assertEquals("T2_REG", s.m_strName);
		assertEquals(5101, s.m_nPortId);
		assertEquals("T2_REG,127.0.0.1,5101", smsRecord(5101, id.value));
	}

	// _MT form on a connection of its own.
	@Test
	public void registerSiteMT() throws Exception
	{
		short id = register("T2_REG_MT", 5102);
		assertTrue(id > 3);
		JPDBISSite s = site(id);
		assertEquals("T2_REG_MT", s.m_strName);
		assertEquals(HOST, s.m_strPath);
		assertEquals(5102, s.m_nPortId);
		assertEquals("T2_REG_MT,127.0.0.1,5102", smsRecord(5102, id));
	}

	// Shared form: a new name and SMS port; an empty address keeps the stored one.
	@Test
	public void changeSiteProperty() throws Exception
	{
		short id = register("T2_CHG", 5103);
		shared((short)0);
		Vector property = new Vector();
		CPISRegisterTxn.ChangeSiteProperty(CAB, "", (short)5104, "T2_CHG_NEW", id, property);
		JPDBISSite row = (JPDBISSite)property.elementAt(0);
		assertEquals("T2_CHG_NEW", row.m_strName);
		JPDBISSite s = site(id);
		assertEquals("T2_CHG_NEW", s.m_strName);
		assertEquals(HOST, s.m_strPath);
		assertEquals(5104, s.m_nPortId);
		// An empty address and port 0 keep the stored ones.
		CPISRegisterTxn.ChangeSiteProperty(CAB, "", (short)0, "T2_CHG_KEPT", id, new Vector());
		s = site(id);
		assertEquals("T2_CHG_KEPT " + HOST + " 5104", s.m_strName + " " + s.m_strPath + " " + s.m_nPortId);
	}

	// _MT form: the change shows in what the Transaction Server reports afterwards.
	@Test
	public void changeSitePropertyMT() throws Exception
	{
		short id = register("T2_CHG_MT", 5105);
		Vector property = new Vector();
		CPISRegisterTxn.ChangeSiteProperty_MT(null, HOST, TS, CAB, "localhost", (short)5106, "T2_CHG_MT_NEW", id, property);
		assertEquals(1, property.size());
		JPDBString host = new JPDBString();
		JPDBShort port = new JPDBShort();
		JPDBInteger status = new JPDBInteger();
		ts.NGOISCheckSite(CAB, id, host, port, status);
		assertEquals("localhost", host.value);
		assertEquals(5106, port.value);
		assertEquals("T2_CHG_MT_NEW", site(id).m_strName);
		CPISRegisterTxn.ChangeSiteProperty_MT(null, HOST, TS, CAB, "", (short)0, "T2_CHG_MT_KEPT", id, new Vector());
		JPDBISSite s = site(id);
		assertEquals("T2_CHG_MT_KEPT localhost 5106", s.m_strName + " " + s.m_strPath + " " + s.m_nPortId);
	}

	// RegisterConnection sets the client site and the shared SMS connection of that site;
	// UnRegisterConnection resets both, and a second call fails with -6017.
	@Test
	public void registerAndUnRegisterConnection() throws Exception
	{
		shared((short)1);
		assertEquals(1, CImageServer.oClientSite.getClientSite());
		JPDBString ini = new JPDBString();
		assertEquals(0, CImageServer.hSMS.GetIniDetails(ini));
		assertTrue(ini.value, ini.value.contains("Port=5001"));
		assertEquals(2, ((Vector)CImageServer.VolumeSites.get(new Short((short)1))).size());
		CPISRegisterTxn.UnRegisterConnection();
		assertNull(CImageServer.hSMS);
		assertEquals(-100, CImageServer.oClientSite.getClientSite());
		assertCode(-6017, () -> CPISRegisterTxn.UnRegisterConnection());
	}

	// A web process is set, named as the alternate of another site, removed, and a second
	// removal is refused by the Transaction Server.
	@Test
	public void webProcessForSiteMT() throws Exception
	{
		short a = register("T2_WEB_A", 5107), b = register("T2_WEB_B", 5108);
		JPDBString altName = new JPDBString();
		JPDBShort altId = new JPDBShort();
		CPISRegisterTxn.WebProcessForSite_MT(null, HOST, TS, CAB, a, HOST, (short)8081, (short)1, altName, altId);
		CPISRegisterTxn.WebProcessForSite_MT(null, HOST, TS, CAB, b, HOST, (short)8082, (short)1, altName, altId);
		assertEquals("T2_WEB_A", altName.value);
		assertEquals(a, altId.value);
		CPISRegisterTxn.WebProcessForSite_MT(null, HOST, TS, CAB, a, null, (short)0, (short)2, altName, altId);
		CPISRegisterTxn.WebProcessForSite_MT(null, HOST, TS, CAB, b, null, (short)0, (short)2, altName, altId);
		assertCode(60025, () -> CPISRegisterTxn.WebProcessForSite_MT(null, HOST, TS, CAB, a, null, (short)0, (short)2, altName, altId));
	}

	// Shared form: a site the Transaction Server lost is restored from its SMS record.
	@Test
	public void recoverSite() throws Exception
	{
		short id = register("T2_REC", 5109);
		JPDBInteger status = new JPDBInteger();
		ts.NGOISUnRegisterSite(CAB, id, status);
		assertNull(site(id));
		shared((short)0);
		JPDBString name = new JPDBString();
		CPISRecoveryTxn.RecoverSite(CAB, id, HOST, (short)5109, name);
		assertEquals("T2_REC", name.value);
		assertEquals(5109, site(id).m_nPortId);
	}

	// _MT form on the caller's connection (portNo is then the site's SMS port).
	@Test
	public void recoverSiteMT() throws Exception
	{
		short id = register("T2_REC_MT", 5110);
		JPDBInteger status = new JPDBInteger();
		ts.NGOISUnRegisterSite(CAB, id, status);
		assertNull(site(id));
		JPDBString name = new JPDBString();
		CPISRecoveryTxn.RecoverSite_MT(ts, null, (short)5110, CAB, id, HOST, name);
		assertEquals("T2_REC_MT", name.value);
		assertEquals("T2_REC_MT", site(id).m_strName);
		assertEquals(5110, site(id).m_nPortId);
	}

	// Shared form: the copy at site 1 that the catalogue lost is known and readable there
	// again after site 1's block file is recovered.
	@Test
	public void recoverVolBlock() throws Exception
	{
		String block = addAndLoseCopyAtSite1("recovered through the shared connection");
		shared((short)1);
		CPISRecoveryTxn.RecoverVolBlock(CAB, block);
		assertEquals(block, blockAtSite1(lost));
		assertArrayEquals("recovered through the shared connection".getBytes("UTF-8"), read((short)1, lost));
	}

	// _MT form.
	@Test
	public void recoverVolBlockMT() throws Exception
	{
		String block = addAndLoseCopyAtSite1("recovered on a connection of its own");
		CPISRecoveryTxn.RecoverVolBlock_MT(null, HOST, TS, CAB, block, (short)1);
		assertEquals(block, blockAtSite1(lost));
		assertArrayEquals("recovered on a connection of its own".getBytes("UTF-8"), read((short)1, lost));
	}

	// Rule: the document string of a block longer than 255 chars is sent in comma-cut chunks, two
	// at a time. A fresh block of volume 3 (after a full one) is recovered after each of 200 small
	// documents; every length of its document string must go through.
	@Test
	public void recoverVolBlockLongDocumentString() throws Exception
	{
		add((short)3, new byte[65536]);
		JPISIsIndex first = add((short)3, "0123456789".getBytes("UTF-8")), last = first;
		String block = blockAtSite1(first);
		for(int i = 2; i <= 200; i++)
		{
			last = add((short)3, "0123456789".getBytes("UTF-8"));
			CPISRecoveryTxn.RecoverVolBlock_MT(null, HOST, TS, CAB, block, (short)1);
		}
		assertEquals(block, blockAtSite1(last));
		assertArrayEquals("0123456789".getBytes("UTF-8"), read((short)1, last));
	}

	// Rule: bad arguments are refused with -6001 before any connection is made or anything changes.
	@Test
	public void badArgumentsRefusedWith6001() throws Exception
	{
		JPDBShort id = new JPDBShort();
		JPDBString name = new JPDBString();
		JPDBShort altId = new JPDBShort();
		String fifty = "12345678901234567890123456789012345678901234567890";
		assertCode(-6001, () -> CPISRegisterTxn.RegisterSite_MT(null, null, TS, CAB, HOST, (short)5120, "T2_BAD", id));
		assertCode(-6001, () -> CPISRegisterTxn.RegisterSite_MT(null, HOST, TS, CAB, fifty, (short)5120, "T2_BAD", id));
		assertCode(-6001, () -> CPISRegisterTxn.RegisterSite_MT(null, HOST, TS, CAB, HOST, (short)5120, "T2_BAD" + fifty, id));
		assertNull(siteNamed("T2_BAD"));
		assertCode(-6001, () -> CPISRegisterTxn.RegisterSite(CAB, HOST, (short)5120, "T2_BAD", null));
		assertCode(-6001, () -> CPISRegisterTxn.ChangeSiteProperty(CAB, HOST, (short)5120, "T2_BAD", (short)-1, new Vector()));
		assertCode(-6001, () -> CPISRegisterTxn.ChangeSiteProperty_MT(null, HOST, TS, CAB, HOST, (short)5120, "T2_BAD", (short)1, null));
		assertCode(-6001, () -> CPISRegisterTxn.RegisterConnection(CAB, (short)0));
		assertCode(-6001, () -> CPISRegisterTxn.WebProcessForSite_MT(null, HOST, TS, CAB, (short)1, HOST, (short)8080, (short)4, name, altId));
		assertCode(-6001, () -> CPISRegisterTxn.WebProcessForSite_MT(null, HOST, TS, CAB, (short)1, null, (short)8080, (short)1, name, altId));
		assertCode(-6001, () -> CPISRegisterTxn.WebProcessForSite_MT(null, HOST, TS, CAB, (short)1, null, (short)0, (short)2, name, null));
		assertCode(-6001, () -> CPISRecoveryTxn.RecoverSite(CAB, (short)1, HOST, (short)5001, null));
		assertCode(-6001, () -> CPISRecoveryTxn.RecoverSite_MT(null, HOST, TS, CAB, (short)0, HOST, name));
		assertCode(-6001, () -> CPISRecoveryTxn.RecoverVolBlock(CAB, "SMS:"));
		assertCode(-6001, () -> CPISRecoveryTxn.RecoverVolBlock_MT(null, HOST, TS, CAB, "vol2/2_1.blk", (short)1));
	}

	// Rule: the shared forms need the shared Transaction Server connection (-6003), and
	// RecoverVolBlock also the client site's SMS connection (-6017); an _MT form that cannot
	// connect throws the Transaction Server's code.
	@Test
	public void noConnection() throws Exception
	{
		JPDBShort id = new JPDBShort();
		assertCode(-6003, () -> CPISRegisterTxn.RegisterSite(CAB, HOST, (short)5121, "T2_NOCONN", id));
		assertCode(-6003, () -> CPISRegisterTxn.ChangeSiteProperty(CAB, HOST, (short)5001, "", (short)1, new Vector()));
		assertCode(-6003, () -> CPISRegisterTxn.RegisterConnection(CAB, (short)1));
		assertCode(-6003, () -> CPISRecoveryTxn.RecoverSite(CAB, (short)1, HOST, (short)5001, new JPDBString()));
		assertCode(-6003, () -> CPISRecoveryTxn.RecoverVolBlock(CAB, "SMS:vol2/2_1.blk"));
		assertNull(siteNamed("T2_NOCONN"));
		shared((short)0);
		assertCode(-6017, () -> CPISRecoveryTxn.RecoverVolBlock(CAB, "SMS:vol2/2_1.blk"));
		assertCode(60003, () -> CPISRegisterTxn.RegisterSite_MT(null, HOST, (short)7002, CAB, HOST, (short)5121, "T2_NOCONN", id));
		assertNull(siteNamed("T2_NOCONN"));
	}

	// Rule: a refusal of the Transaction Server (unknown site or cabinet, a name in use) is thrown
	// with its status code; an SMS that does not serve the site answers with its own code.
	@Test
	public void transactionServerStatusIsTheCode() throws Exception
	{
		JPDBString name = new JPDBString();
		JPDBShort altId = new JPDBShort();
		short client = CImageServer.oClientSite.getClientSite();
		shared((short)0);
		assertCode(60012, () -> CPISRegisterTxn.RegisterConnection(CAB, (short)999));
		assertCode(60010, () -> CPISRegisterTxn.RegisterConnection("NOCAB", (short)1));
		assertEquals(client, CImageServer.oClientSite.getClientSite());
		assertNull(CImageServer.hSMS);
		assertCode(60020, () -> CPISRegisterTxn.RegisterSite_MT(null, HOST, TS, CAB, HOST, (short)5122, "SITE1", new JPDBShort()));
		assertCode(60012, () -> CPISRegisterTxn.ChangeSiteProperty_MT(null, HOST, TS, CAB, HOST, (short)5122, "T2_X", (short)999, new Vector()));
		assertCode(60012, () -> CPISRegisterTxn.WebProcessForSite_MT(null, HOST, TS, CAB, (short)999, HOST, (short)8080, (short)1, name, altId));
		assertCode(60012, () -> CPISRecoveryTxn.RecoverVolBlock_MT(null, HOST, TS, CAB, "SMS:vol2/2_1.blk", (short)999));
		assertCode(CSMSRqstr.SMS_NOT_FOUND, () -> CPISRecoveryTxn.RecoverSite(CAB, (short)999, HOST, (short)5122, name));
		assertNull(name.value);
	}

	// Rule: an SMS address not on this machine is refused, and nothing is registered or changed.
	@Test
	public void smsNotOnThisMachineRefused() throws Exception
	{
		short id = register("T2_LOCAL", 5123);
		assertCode(CSMSRqstr.SMS_REFUSED, () -> CPISRegisterTxn.RegisterSite_MT(null, HOST, TS, CAB, "192.0.2.1", (short)5124, "T2_FAR", new JPDBShort()));
		assertNull(siteNamed("T2_FAR"));
		assertCode(CSMSRqstr.SMS_REFUSED, () -> CPISRegisterTxn.ChangeSiteProperty_MT(null, HOST, TS, CAB, "192.0.2.1", (short)5124, "T2_FAR", id, new Vector()));
		assertEquals("T2_LOCAL", site(id).m_strName);
		assertEquals(HOST, site(id).m_strPath);
	}

	// Rule: when the SMS cannot record a new site, its registration on the Transaction Server is
	// undone and the SMS error is thrown (both forms).
	@Test
	public void smsFailureUndoesRegistration() throws Exception
	{
		File root = new File(System.getProperty("nsms.root", "target/sms"));
		new File(root, "127.0.0.1_5125/sites.properties").mkdirs();
		new File(root, "127.0.0.1_5126/sites.properties").mkdirs();
		assertCode(CSMSRqstr.SMS_IO_ERROR, () -> register("T2_UNDO_MT", 5125));
		assertNull(siteNamed("T2_UNDO_MT"));
		shared((short)0);
		assertCode(CSMSRqstr.SMS_IO_ERROR, () -> CPISRegisterTxn.RegisterSite(CAB, HOST, (short)5126, "T2_UNDO", new JPDBShort()));
		assertNull(siteNamed("T2_UNDO"));
	}

	// Rule: RegisterConnection connects to the SMS the INI file (system property ispack.ini) names
	// for the site, and to the Transaction Server's address when the INI entry is missing or its
	// port is not a number.
	@Test
	public void registerConnectionIniAddress() throws Exception
	{
		File ini = File.createTempFile("t2ini", ".ini");
		ini.deleteOnExit();
		System.setProperty("ispack.ini", ini.getPath());
		shared((short)0);
		JPDBString details = new JPDBString();

		writeIni(ini, "ISCAB.1.SMSIp=127.0.0.1\nISCAB.1.SMSPort=5127\n");
		CPISRegisterTxn.RegisterConnection(CAB, (short)1);
		CImageServer.hSMS.GetIniDetails(details);
		assertTrue(details.value, details.value.contains("Port=5127"));
		CPISRegisterTxn.UnRegisterConnection();

		writeIni(ini, "ISCAB.1.SMSIp=127.0.0.1\nISCAB.1.SMSPort=40000\n");
		CPISRegisterTxn.RegisterConnection(CAB, (short)1);
		CImageServer.hSMS.GetIniDetails(details);
		assertTrue(details.value, details.value.contains("Port=5001"));
		CPISRegisterTxn.UnRegisterConnection();

		writeIni(ini, "ISCAB.1.SMSIp=192.0.2.1\nISCAB.1.SMSPort=5001\n");
		assertCode(CSMSRqstr.SMS_REFUSED, () -> CPISRegisterTxn.RegisterConnection(CAB, (short)1));
		assertNull(CImageServer.hSMS);
		assertEquals(-100, CImageServer.oClientSite.getClientSite());
	}

	static void writeIni(File f, String text) throws Exception
	{
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
	}
}
