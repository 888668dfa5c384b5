package ISPack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static ISPack.Calls.code;
import static ISPack.Calls.failure;

import ISPack.Calls.Call;

import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISFileParams;
import ISPack.ISUtil.JPISIsIndex;
import ISPack.ISUtil.JPISRecoverVolBlock;
import Jdts.Client.JtsConnection;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBChar;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import NSMS.CSMSRqstr;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The document calls of CPISDocumentTxn against the stand-in Transaction Server and
 * SMS of the seed catalogue: VOL1 (home site 1, copied to sites 2 and 3) and LOCAL1 (site 1 only).
 * Every test works on documents it adds itself.
 */
public class DocumentTxnTest
{
	private static final String HOST = "127.0.0.1", CAB = "ISCAB";
	private static final short PORT = 7001, VOL1 = 1, LOCAL1 = 3, S1 = 1, S2 = 2, S3 = 3;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// The holders GetDocattrib_MT fills, named by what each receives.
	private static class Attr
	{
		JPDBString info = new JPDBString(), path = new JPDBString(), host = new JPDBString(), volName = new JPDBString();
		JPDBInteger location = new JPDBInteger(), block = new JPDBInteger(), offset = new JPDBInteger(), size = new JPDBInteger(), status = new JPDBInteger();
		JPDBShort port = new JPDBShort(), site = new JPDBShort(), header = new JPDBShort(), type = new JPDBShort(), sequence = new JPDBShort(), attribute = new JPDBShort();
	}

	// The shared connection is closed before and after each test.
	@Before
	@After
	public void unshare() throws Exception
	{
		if(CImageServer.hSMS != null)
			CPISRegisterTxn.UnRegisterConnection();
		CImageServer.JtsIsrvr.NGOCloseConnection();
	}

	// Opens the shared connection of the protected forms as the client site given.
	private static void share(short site) throws Exception
	{
		CImageServer.JtsIsrvr.NGOConnectToServer(HOST, PORT, 0);
		CPISRegisterTxn.RegisterConnection(CAB, site);
	}

	private static byte[] bytes(String s)
	{
		return s.getBytes(StandardCharsets.UTF_8);
	}

	// 40000 bytes: two never share a 64 KB block.
	private static byte[] big(int seed)
	{
		byte[] data = new byte[40000];
		for(int i = 0; i < data.length; i++)
			data[i] = (byte)(i * seed + seed);
		return data;
	}

	private File file(byte[] data) throws Exception
	{
		File f = tmp.newFile();
		Files.write(f.toPath(), data);
		return f;
	}

	// Adds a document through the first AddDocument_MT form, opening its own connection.
	private JPISIsIndex add(short volume, byte[] data) throws Exception
	{
		JPISIsIndex idx = new JPISIsIndex();
		CPISDocumentTxn.AddDocument_MT(null, HOST, PORT, CAB, volume, file(data).getPath(), new JPDBRecoverDocData(), "doc", idx);
		return idx;
	}

	// The document as read for a client at site, through GetDocInFile_MT into a file.
	private byte[] fetch(short site, JPISIsIndex idx) throws Exception
	{
		File out = tmp.newFile();
		CPISDocumentTxn.GetDocInFile_MT(null, HOST, PORT, CAB, site, idx.m_sVolumeId, idx.m_nDocIndex, "", out.getPath(), new JPDBString());
		return Files.readAllBytes(out.toPath());
	}

	private static Attr attrib(short site, JPISIsIndex idx) throws JPISException
	{
		Attr a = new Attr();
		CPISDocumentTxn.GetDocattrib_MT(null, HOST, PORT, CAB, site, idx.m_sVolumeId, idx.m_nDocIndex, "", a.info, a.block,
			a.port, a.site, a.header, a.type, a.path, a.host, a.volName, a.sequence, a.location, a.offset, a.status, a.size, a.attribute);
		return a;
	}

	// The volume name and block size that block creation recorded on the SMS, in the block that
	// holds the copy of a client at site.
	private static String blockDetails(short site, JPISIsIndex idx) throws JPISException
	{
		Attr a = attrib(site, idx);
		JPDBString name = new JPDBString();
		assertTrue(CPISGeneral.BuildImageFileName(idx.m_sVolumeId, a.block.value, (short)0, (short)0, (short)0, "", name));
		JPISRecoverVolBlock block = new JPISRecoverVolBlock();
		CPISIOInterface.ISRecoverVolBlock_MT("SMS:" + a.path.value + "/" + name.value, a.host.value, a.port.value, block, new JPISFileParams(), new JPDBString(), new JPDBString());
		return block.m_strVolumeName + " " + block.m_sVolBlockSize;
	}

	// The code of a shared-connection form's failure, which must be CImageServer.oExcep itself.
	private static int shared(Call call) throws Exception
	{
		JPISException e = failure(call);
		assertSame(CImageServer.oExcep, e);
		return e.m_nError;
	}

	private static CSMSRqstr sms(int port)
	{
		CSMSRqstr r = new CSMSRqstr();
		assertEquals(0, r.Connect(HOST, port));
		return r;
	}

	// Adds data through AddDocument_MT form 1 to 5 (in the order of the source); form 5 fills the
	// holders below.
	private final JPDBInteger block5 = new JPDBInteger(), offset5 = new JPDBInteger();
	private final JPDBString path5 = new JPDBString(), volName5 = new JPDBString(), homeHost5 = new JPDBString();
	private final JPDBShort blockSize5 = new JPDBShort(), home5 = new JPDBShort(), homePort5 = new JPDBShort();
	private final JPDBChar type5 = new JPDBChar();

	private JPISIsIndex addForm(int form, short volume, byte[] data) throws Exception
	{
		JPISIsIndex idx = new JPISIsIndex();
		String path = file(data).getPath();
		if(form == 1)
			CPISDocumentTxn.AddDocument_MT(null, HOST, PORT, CAB, volume, path, new JPDBRecoverDocData(), "one", idx);
		else if(form == 2)
			CPISDocumentTxn.AddDocument_MT(HOST + ":" + PORT, "user", "password", CAB, volume, path, new JPDBRecoverDocData(), "two", idx);
		else if(form == 3)
		{
			JtsConnection conn = new JtsConnection();
			conn.NGOConnectToServer(HOST, PORT, 0);
			CPISDocumentTxn.AddDocument_MT(conn, HOST, PORT, CAB, volume, path, new JPDBRecoverDocData(), "three", idx, "ext");
			assertTrue(conn.getConnectionStatus());
			conn.NGOCloseConnection();
		}
		else if(form == 4)
			CPISDocumentTxn.AddDocument_MT(null, HOST, PORT, CAB, volume, path, new JPDBRecoverDocData(), "four", "JTS", idx);
		else
			CPISDocumentTxn.AddDocument_MT(null, HOST, PORT, CAB, volume, path, new JPDBRecoverDocData(), "five", idx,
				block5, path5, offset5, volName5, blockSize5, type5, home5, homeHost5, homePort5);
		assertEquals(volume, idx.m_sVolumeId);
		return idx;
	}

	// Each of the five AddDocument_MT forms stores the file. A 40000-byte document fits in no
	// block holding another, so on VOL1 each form creates a 64 KB block (60040) at the home site
	// and, replicating, at both other sites, where the copy is then read locally. Small documents
	// on LOCAL1 go into the open block past its start and stay at site 1.
	@Test
	public void addDocumentEveryForm() throws Exception
	{
		JPISIsIndex prev = add(VOL1, big(0));
		for(int form = 1; form <= 5; form++)
		{
			JPISIsIndex idx = addForm(form, VOL1, big(form));
			assertNotEquals(attrib(S1, prev).block.value, attrib(S1, idx).block.value);
			for(short site = S1; site <= S3; site++)
			{
				assertEquals(0, attrib(site, idx).location.value);
				assertArrayEquals("form " + form + " at site " + site, big(form), fetch(site, idx));
				assertEquals("VOL1 64", blockDetails(site, idx));
			}
			prev = idx;
		}
		assertEquals(attrib(S1, prev).block.value, block5.value);
		assertEquals("VOL1", volName5.value);
		assertEquals('R', type5.value);
		assertEquals(64, blockSize5.value);
		assertEquals(S1, home5.value);
		assertEquals(5001, homePort5.value);

		// A block that cannot be created fails the add with the SMS's code, not retried (only
		// -10156 is), and the next add creates the block after it.
		Attr last = attrib(S1, add(LOCAL1, big(6)));
		JPDBString name = new JPDBString();
		assertTrue(CPISGeneral.BuildImageFileName(LOCAL1, last.block.value + 1, (short)0, (short)0, (short)0, "", name));
		File blocker = new File(System.getProperty("nsms.root", "target/sms"), HOST + "_5001/" + last.path.value + "/" + name.value);
		assertTrue(blocker.mkdirs());
		assertEquals(CSMSRqstr.SMS_IO_ERROR, code(() -> add(LOCAL1, big(7))));
		assertTrue(blocker.delete());
		assertEquals(last.block.value + 2, attrib(S1, add(LOCAL1, big(8))).block.value);

		add(LOCAL1, bytes("filler"));
		for(int form = 1; form <= 5; form++)
		{
			JPISIsIndex idx = addForm(form, LOCAL1, bytes("local form " + form));
			assertArrayEquals(bytes("local form " + form), fetch(S1, idx));
			assertEquals(1, attrib(S2, idx).location.value);
		}
		assertEquals('L', type5.value);
		assertTrue(offset5.value > 0);
	}

	// A document comes back whole into a file and a stream, in every GetDocInFile form,
	// and GetDocattrib_MT tells where it lies.
	@Test
	public void fetchIntoFileAndStream() throws Exception
	{
		byte[] data = bytes("fetch me\fpage two");
		JPISIsIndex idx = add(VOL1, data);
		assertArrayEquals(data, fetch(S1, idx));

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		JPDBString siteName = new JPDBString();
		CPISDocumentTxn.GetDocInFile_MT(null, HOST, PORT, CAB, S2, VOL1, idx.m_nDocIndex, "", stream, siteName);
		assertArrayEquals(data, stream.toByteArray());
		assertEquals("SITE2", siteName.value);

		Attr a = attrib(S1, idx);
		assertEquals(data.length, a.size.value);
		assertEquals(0, a.location.value);
		assertEquals(S1, a.site.value);
		stream = new ByteArrayOutputStream();
		CPISDocumentTxn.GetDocInFile_MT(VOL1, stream, a.block, a.port, a.site, a.path, a.host, a.volName, a.type, a.offset, a.header, a.size, a.sequence, idx.m_nDocIndex);
		assertArrayEquals(data, stream.toByteArray());

		share(S1);
		File out = tmp.newFile();
		CPISDocumentTxn.GetDocInFile(CAB, idx, "", out.getPath(), new JPDBString());
		assertArrayEquals(data, Files.readAllBytes(out.toPath()));
		// A client site without a copy reads from the site that has one.
		JPISIsIndex local = add(LOCAL1, data);
		unshare();
		share(S3);
		out = tmp.newFile();
		CPISDocumentTxn.GetDocInFile(CAB, local, null, out.getPath(), new JPDBString());
		assertArrayEquals(data, Files.readAllBytes(out.toPath()));
	}

	// One page of a document in every GetPage form; a page past the last is refused.
	@Test
	public void readOnePage() throws Exception
	{
		JPISIsIndex idx = add(VOL1, bytes("page one\fpage two\fpage three"));
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		CPISDocumentTxn.GetPage_MT(null, HOST, PORT, CAB, S1, VOL1, idx.m_nDocIndex, "", 1, buf);
		assertEquals("page one", buf.toString("UTF-8"));
		assertEquals(-6001, code(() -> CPISDocumentTxn.GetPage_MT(null, HOST, PORT, CAB, S1, VOL1, idx.m_nDocIndex, "", 4, new ByteArrayOutputStream())));

		buf = new ByteArrayOutputStream();
		CPISDocumentTxn.GetPage_MT(null, HOST, PORT, CAB, S2, VOL1, idx.m_nDocIndex, "", 2, 3, buf);
		assertEquals("page two\fpage three", buf.toString("UTF-8"));

		Attr a = attrib(S1, idx);
		buf = new ByteArrayOutputStream();
		CPISDocumentTxn.GetPage_MT(VOL1, idx.m_nDocIndex, 3, buf, a.block, a.path, a.offset, a.size, a.site, a.host, a.port, a.volName, a.header, a.type, a.sequence);
		assertEquals("page three", buf.toString("UTF-8"));
		// A header of the given size is skipped on each read through the same holders.
		JPISIsIndex headed = add(VOL1, bytes("HEADpage one\fpage two"));
		Attr h = attrib(S1, headed);
		h.size.value -= 4;
		h.header.value = 4;
		for(int page = 1; page <= 2; page++)
		{
			buf = new ByteArrayOutputStream();
			CPISDocumentTxn.GetPage_MT(VOL1, headed.m_nDocIndex, page, buf, h.block, h.path, h.offset, h.size, h.site, h.host, h.port, h.volName, h.header, h.type, h.sequence);
			assertEquals(page == 1 ? "page one" : "page two", buf.toString("UTF-8"));
		}

		share(S1);
		buf = new ByteArrayOutputStream();
		CPISDocumentTxn.GetPage(CAB, idx, "", 1, buf);
		assertEquals("page one", buf.toString("UTF-8"));
		assertEquals(-6001, shared(() -> CPISDocumentTxn.GetPage(CAB, idx, "", 4, new ByteArrayOutputStream())));
		// A client site without a copy reads the page from the site that has one.
		JPISIsIndex local = add(LOCAL1, bytes("page one\fpage two"));
		unshare();
		share(S3);
		buf = new ByteArrayOutputStream();
		CPISDocumentTxn.GetPage(CAB, local, "", 2, buf);
		assertEquals("page two", buf.toString("UTF-8"));
	}

	// A byte range of a document into a file, shared and _MT; a range past the end is
	// refused.
	@Test
	public void readByteRange() throws Exception
	{
		JPISIsIndex idx = add(VOL1, bytes("0123456789"));
		share(S1);
		File out = tmp.newFile();
		CPISDocumentTxn.GetDocPartial(CAB, idx, "", 2, 5, out.getPath(), new JPDBString());
		assertArrayEquals(bytes("23456"), Files.readAllBytes(out.toPath()));
		assertEquals(-6011, shared(() -> CPISDocumentTxn.GetDocPartial(CAB, idx, "", 8, 5, tmp.newFile().getPath(), new JPDBString())));
		// A client site without a copy reads the range from the site that has one.
		JPISIsIndex local = add(LOCAL1, bytes("abcdefghij"));
		unshare();
		share(S3);
		out = tmp.newFile();
		CPISDocumentTxn.GetDocPartial(CAB, local, "", 6, 4, out.getPath(), new JPDBString());
		assertArrayEquals(bytes("ghij"), Files.readAllBytes(out.toPath()));

		JtsImgSrvr srv = new JtsImgSrvr("UTF-8");
		srv.NGOConnectToServer(HOST, PORT, 0);
		CSMSRqstr rq = sms(5001);
		out = tmp.newFile();
		CPISDocumentTxn.GetDocPartial_MT(CAB, idx, "", 3, 4, out.getPath(), srv, rq, S1, false, null, new JPDBString());
		assertArrayEquals(bytes("3456"), Files.readAllBytes(out.toPath()));
		assertEquals(-6001, code(() -> CPISDocumentTxn.GetDocPartial_MT(CAB, idx, "", 7, 4, tmp.newFile().getPath(), srv, rq, S1, false, null, new JPDBString())));
		rq.Disconnect();
		srv.NGOCloseConnection();
	}

	// A deleted document can no longer be read (60014); a copy deleted at a remote site
	// leaves that site reading from the home site.
	@Test
	public void deleteDocument() throws Exception
	{
		JPISIsIndex a = add(VOL1, bytes("delete mt")), b = add(VOL1, bytes("delete shared"));
		CPISDocumentTxn.DeleteDoc_MT(null, HOST, PORT, CAB, a);
		assertEquals(60014, code(() -> fetch(S1, a)));
		share(S1);
		CPISDocumentTxn.DeleteDoc(CAB, b);
		assertEquals(60014, code(() -> fetch(S1, b)));

		JPISIsIndex c = add(VOL1, bytes("remote copy"));
		CPISDocumentTxn.DeleteDocFromRemoteSite_MT(null, HOST, PORT, CAB, c, S2);
		assertEquals(1, attrib(S2, c).location.value);
		assertEquals(0, attrib(S3, c).location.value);
		assertArrayEquals(bytes("remote copy"), fetch(S2, c));
	}

	// A deleted document comes back whole after SalvageDoc_MT and after SalvageDoc.
	@Test
	public void salvageDocument() throws Exception
	{
		JPISIsIndex idx = add(VOL1, bytes("salvage me"));
		CPISDocumentTxn.DeleteDoc_MT(null, HOST, PORT, CAB, idx);
		CPISDocumentTxn.SalvageDoc_MT(null, HOST, PORT, CAB, idx);
		assertArrayEquals(bytes("salvage me"), fetch(S1, idx));

		share(S1);
		CPISDocumentTxn.DeleteDoc(CAB, idx);
		CPISDocumentTxn.SalvageDoc(CAB, idx);
		assertArrayEquals(bytes("salvage me"), fetch(S1, idx));
	}

	// Each replicate form writes the document to a replica site that lacks it (its copy
	// removed), where it is then read locally, and leaves no work file behind. The document is too
	// big for the block its earlier copy filled, so each form creates a block there first (60040).
	@Test
	public void replicateToReplicaSite() throws Exception
	{
		byte[] data = big(7);
		JPISIsIndex idx = add(VOL1, data);
		File work = new File("C:\\WorkFile_" + CAB + "_" + VOL1 + "_" + idx.m_nDocIndex + "_" + S2);
		share(S1);
		for(int form = 0; form < 4; form++)
		{
			CPISDocumentTxn.DeleteDocFromRemoteSite_MT(null, HOST, PORT, CAB, idx, S2);
			assertEquals(1, attrib(S2, idx).location.value);
			JPDBString site = new JPDBString();
			JPDBInteger lockBy = new JPDBInteger();
			JPDBShort procId = new JPDBShort();
			if(form == 0)
				CPISDocumentTxn.ReplicateDocument(CAB, idx, S2, 1, site, lockBy, procId);
			else if(form == 1)
			{
				CSMSRqstr rq = sms(5002);
				CPISDocumentTxn.ReplicateDocumentWithConnection(CAB, idx, S2, rq, 1, site, lockBy, procId);
				rq.Disconnect();
			}
			else if(form == 2)
			{
				JtsImgSrvr srv = new JtsImgSrvr("UTF-8");
				srv.NGOConnectToServer(HOST, PORT, 0);
				CPISDocumentTxn.ReplicateDocument_MT(null, HOST, (short)5001, null, (short)0, srv, null, HOST, (short)5002, CAB, idx, S2, 1, false, null, site, lockBy, procId);
				assertTrue(srv.getConnectionStatus());
				srv.NGOCloseConnection();
			}
			else
				CPISDocumentTxn.ReplicateDocument_MT(null, HOST, PORT, null, HOST, (short)5001, null, HOST, (short)5002, CAB, idx, S2, 1, false, null, site, lockBy, procId);
			assertEquals("form " + form, 0, attrib(S2, idx).location.value);
			assertArrayEquals(data, fetch(S2, idx));
			assertEquals("VOL1 64", blockDetails(S2, idx));
			assertFalse(work.exists());
		}
	}

	// Rule of the shared-connection forms: each failure throws CImageServer.oExcep with its code:
	// -6003 without a connection, -6001 for a missing argument, the Transaction Server's status
	// for an unknown volume or document, -6017 without a replica requester.
	@Test
	public void sharedFormsThrowTheSharedException() throws Exception
	{
		JPISIsIndex idx = add(VOL1, bytes("shared faults"));
		assertEquals(-6003, shared(() -> CPISDocumentTxn.DeleteDoc(CAB, idx)));
		assertEquals(-6003, shared(() -> CPISDocumentTxn.GetDocInFile(CAB, idx, "", tmp.newFile().getPath(), new JPDBString())));
		assertEquals(-6003, shared(() -> CPISDocumentTxn.ReplicateDocument(CAB, idx, S2, 1, new JPDBString(), new JPDBInteger(), new JPDBShort())));

		share(S1);
		JPISIsIndex unknownDoc = new JPISIsIndex(), unknownVol = new JPISIsIndex(), noKey = new JPISIsIndex();
		unknownDoc.m_sVolumeId = VOL1;
		unknownDoc.m_nDocIndex = Integer.MAX_VALUE;
		unknownVol.m_sVolumeId = 99;
		unknownVol.m_nDocIndex = 1;
		noKey.m_sVolumeId = VOL1;
		noKey.m_nDocIndex = -1;
		assertEquals(-6001, shared(() -> CPISDocumentTxn.SalvageDoc(null, idx)));
		assertEquals(-6001, shared(() -> CPISDocumentTxn.GetPage(CAB, noKey, "", 1, new ByteArrayOutputStream())));
		assertEquals(-6001, shared(() -> CPISDocumentTxn.GetDocInFile(CAB, idx, "", tmp.newFile().getPath(), null)));
		assertEquals(60013, shared(() -> CPISDocumentTxn.DeleteDoc(CAB, unknownDoc)));
		assertEquals(60011, shared(() -> CPISDocumentTxn.GetDocPartial(CAB, unknownVol, "", 0, 1, tmp.newFile().getPath(), new JPDBString())));
		assertEquals(60015, shared(() -> CPISDocumentTxn.SalvageDoc(CAB, idx)));
		assertEquals(60023, shared(() -> CPISDocumentTxn.ReplicateDocument(CAB, idx, S1, 1, new JPDBString(), new JPDBInteger(), new JPDBShort())));
		assertEquals(-6017, shared(() -> CPISDocumentTxn.ReplicateDocumentWithConnection(CAB, idx, S2, null, 1, new JPDBString(), new JPDBInteger(), new JPDBShort())));
	}

	// Rule of the _MT forms: a missing argument fails with -6001 before any connection, and a
	// Transaction Server refusal comes back as its own status code, a connection failure as its
	// exception code.
	@Test
	public void mtFormsReportTheServersCode() throws Exception
	{
		JPISIsIndex idx = add(VOL1, bytes("mt faults"));
		JPISIsIndex unknownDoc = new JPISIsIndex();
		unknownDoc.m_sVolumeId = VOL1;
		unknownDoc.m_nDocIndex = Integer.MAX_VALUE;
		String path = file(bytes("x")).getPath();

		assertEquals(-6001, code(() -> CPISDocumentTxn.AddDocument_MT(null, HOST, PORT, null, VOL1, path, new JPDBRecoverDocData(), "", new JPISIsIndex())));
		// Neither an application server nor JNDI set up for a server type other than JTS.
		assertEquals(-6001, code(() -> CPISDocumentTxn.AddDocument_MT(null, HOST, PORT, CAB, VOL1, path, new JPDBRecoverDocData(), "", "APP", new JPISIsIndex())));
		assertEquals(-6001, code(() -> CPISDocumentTxn.GetDocInFile_MT(null, HOST, PORT, CAB, S1, VOL1, idx.m_nDocIndex, "", tmp.newFile().getPath(), null)));
		assertEquals(-6001, code(() -> CPISDocumentTxn.GetPage_MT(null, HOST, PORT, CAB, S1, VOL1, idx.m_nDocIndex, "", 3, 2, new ByteArrayOutputStream())));
		assertEquals(-6001, code(() -> CPISDocumentTxn.DeleteDocFromRemoteSite_MT(null, HOST, PORT, CAB, idx, (short)0)));
		assertEquals(-6001, code(() -> CPISDocumentTxn.ReplicateDocument_MT(null, HOST, PORT, null, HOST, (short)5001, null, HOST, (short)5002, CAB, idx, S2, 1, false, null, new JPDBString(), null, new JPDBShort())));

		assertEquals(60011, code(() -> CPISDocumentTxn.AddDocument_MT(null, HOST, PORT, CAB, (short)99, path, new JPDBRecoverDocData(), "", new JPISIsIndex())));
		assertEquals(60013, code(() -> CPISDocumentTxn.GetDocInFile_MT(null, HOST, PORT, CAB, S1, VOL1, unknownDoc.m_nDocIndex, "", new ByteArrayOutputStream(), new JPDBString())));
		assertEquals(60013, code(() -> CPISDocumentTxn.DeleteDoc_MT(null, HOST, PORT, CAB, unknownDoc)));
		assertEquals(60015, code(() -> CPISDocumentTxn.SalvageDoc_MT(null, HOST, PORT, CAB, idx)));
		assertEquals(60022, code(() -> CPISDocumentTxn.ReplicateDocument_MT(null, HOST, PORT, null, HOST, (short)5001, null, HOST, (short)5002, CAB, idx, S2, 1, false, null, new JPDBString(), new JPDBInteger(), new JPDBShort())));

		JtsConnection closed = new JtsConnection();
		assertEquals(60001, code(() -> CPISDocumentTxn.DeleteDoc_MT(closed, HOST, PORT, CAB, idx)));
		assertEquals(60003, code(() -> CPISDocumentTxn.GetPage_MT(null, HOST, (short)7002, CAB, S1, VOL1, idx.m_nDocIndex, "", 1, new ByteArrayOutputStream())));
		assertArrayEquals(bytes("mt faults"), fetch(S1, idx));
	}
}
