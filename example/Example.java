// A short run of ISPack against the stand-in Transaction Server and SMS (stubs/): it registers a
// site, adds two documents, fetches one back, reads its first page, prints three reports and
// deletes a document. Run from the project root, as the README says.
import ISPack.CPISDocumentTxn;
import ISPack.CPISRegisterTxn;
import ISPack.CPISReportTxn;
import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISIsIndex;
import Jdts.DataObject.JPDBISSite;
import Jdts.DataObject.JPDBISVolume;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

public class Example
{
	/**
	 * Runs the calls in order against the server at host:port; any call that fails throws out of
	 * main, so the later steps do not run. The JPISIsIndex objects filled by the two adds carry
	 * the document indexes that the fetch, the page read and the delete use.
	 */
	public static void main(String[] args) throws Exception
	{
		String host = "127.0.0.1", cabinet = "ISCAB";
		// Shorts, since the calls take short port, volume and site ids; volume 1 and site 1 are
		// the ones read back and reported on below.
		short port = 7001, volume = 1, site = 1;

		JPDBShort newSite = new JPDBShort();
		// newSite is an out parameter: the call sets its value to the id given to the new site.
		CPISRegisterTxn.RegisterSite_MT(null, host, port, cabinet, "127.0.0.1", (short)5004, "SITE4", newSite);
		System.out.println("RegisterSite_MT: SITE4 has site id " + newSite.value);

		File dir = Files.createTempDirectory("ispack-example").toFile();
		File first = new File(dir, "letter.txt"), second = new File(dir, "invoice.txt");
		// The form feed splits the letter into two pages, the page break that
		// CPISIOInterface.Pages looks for; the invoice has one page.
		Files.write(first.toPath(), "Page one of the letter.\fPage two of the letter.".getBytes("UTF-8"));
		Files.write(second.toPath(), "Invoice 42: one page.".getBytes("UTF-8"));
		JPISIsIndex letter = new JPISIsIndex(), invoice = new JPISIsIndex();
		CPISDocumentTxn.AddDocument_MT(null, host, port, cabinet, volume, first.getPath(), new JPDBRecoverDocData(), "letter", letter);
		System.out.println("AddDocument_MT: letter.txt is document " + letter.m_nDocIndex + " of volume " + letter.m_sVolumeId);
		CPISDocumentTxn.AddDocument_MT(null, host, port, cabinet, volume, second.getPath(), new JPDBRecoverDocData(), "invoice", invoice);
		System.out.println("AddDocument_MT: invoice.txt is document " + invoice.m_nDocIndex + " of volume " + invoice.m_sVolumeId);

		File copy = new File(dir, "letter.copy");
		JPDBString siteName = new JPDBString();
		// The copy is compared byte for byte with letter.txt just below; siteName is filled by the
		// call.
		CPISDocumentTxn.GetDocInFile_MT(null, host, port, cabinet, site, volume, letter.m_nDocIndex, "", copy.getPath(), siteName);
		System.out.println("GetDocInFile_MT: " + copy.length() + " bytes, the same as letter.txt: "
			+ java.util.Arrays.equals(Files.readAllBytes(first.toPath()), Files.readAllBytes(copy.toPath())));

		ByteArrayOutputStream page = new ByteArrayOutputStream();
		CPISDocumentTxn.GetPage_MT(null, host, port, cabinet, site, volume, letter.m_nDocIndex, "", 1, page);
		// Decoded as UTF-8, the encoding the letter was written in.
		System.out.println("GetPage_MT: page 1 is \"" + page.toString("UTF-8") + "\"");

		JPDBInteger count = new JPDBInteger();
		// count and rows are out parameters; count is reused by the next report, which overwrites
		// its value.
		Vector rows = new Vector();
		CPISReportTxn.GetVolumesList_MT(null, host, port, cabinet, count, rows);
		System.out.print("GetVolumesList_MT: " + count.value + " volumes:");
		for(Object row : rows)
			System.out.print(" " + ((JPDBISVolume)row).m_nVolumeId);
		System.out.println();

		// A fresh Vector, so site rows are not mixed with the volume rows above; each row is cast
		// to the type its report gives.
		rows = new Vector();
		CPISReportTxn.GetSitesForVolume_MT(null, host, port, cabinet, volume, count, rows);
		System.out.print("GetSitesForVolume_MT: volume " + volume + " is kept at " + count.value + " sites:");
		for(Object row : rows)
			System.out.print(" " + ((JPDBISSite)row).m_strName);
		System.out.println();

		JPDBInteger documents = new JPDBInteger();
		CPISReportTxn.GetDataReport_MT(null, host, port, cabinet, volume, (short)1, documents);
		System.out.println("GetDataReport_MT: volume " + volume + " holds " + documents.value + " documents");

		CPISDocumentTxn.DeleteDoc_MT(null, host, port, cabinet, invoice);
		// The same report run again after the delete, reusing documents, so the two printed counts
		// can be compared.
		CPISReportTxn.GetDataReport_MT(null, host, port, cabinet, volume, (short)1, documents);
		System.out.println("DeleteDoc_MT: invoice deleted; volume " + volume + " now holds " + documents.value + " documents");
	}
}
