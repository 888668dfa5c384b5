// Stand-in for the maker's Transaction Server client (Jdts), which no registry serves.
package Jdts.Client;

import Jdts.Client.JtsCatalogue.Block;
import Jdts.Client.JtsCatalogue.Cabinet;
import Jdts.Client.JtsCatalogue.Copy;
import Jdts.Client.JtsCatalogue.Doc;
import Jdts.Client.JtsCatalogue.Failure;
import Jdts.Client.JtsCatalogue.Site;
import Jdts.Client.JtsCatalogue.Volume;
import Jdts.DataObject.JPDBChar;
import Jdts.DataObject.JPDBISIdPath;
import Jdts.DataObject.JPDBISReplicate;
import Jdts.DataObject.JPDBISReplicateDoc;
import Jdts.DataObject.JPDBISSite;
import Jdts.DataObject.JPDBISVolReplica;
import Jdts.DataObject.JPDBISVolume;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * The image server calls of the Transaction Server. Each NGOIS call throws JtsException when the
 * connection is not open; otherwise it reads or changes the catalogue under its lock, and a
 * refusal comes back as a nonzero status with errorMsg (JtsException for the calls without a
 * status holder). Counts of rows are the rows the call added to the caller's Vector. Dates are
 * yyyy-MM-dd; a null or empty date is an open bound.
 */
@SuppressWarnings("unchecked")
public class JtsImgSrvr extends JtsConnection
{
	public JtsImgSrvr()
	{
	}

	public JtsImgSrvr(String encoding)
	{
		super(encoding);
	}

	/**
	 * Works on the caller's connection: open exactly when that one is.
	 */
	public JtsImgSrvr(JtsConnection conn, String encoding)
	{
		super(encoding);
		if(conn != null)
			state = conn.state;
	}

	/**
	 * One step of a call on the catalogue.
	 */
	private interface Step
	{
		void run(JtsCatalogue c) throws Failure;
	}

	/**
	 * Runs a step under the catalogue's lock and reports its outcome in status.
	 */
	private void call(JPDBInteger status, Step step) throws JtsException
	{
		JtsCatalogue c = catalogue();
		synchronized(c)
		{
			try
			{
				step.run(c);
				status.value = 0;
				status.errorMsg = null;
			}
			catch(Failure f)
			{
				status.value = f.code;
				status.errorMsg = f.getMessage();
			}
		}
	}

	/**
	 * Runs a step for a call without a status holder: a refusal is thrown.
	 */
	private void call(Step step) throws JtsException
	{
		JtsCatalogue c = catalogue();
		synchronized(c)
		{
			try
			{
				step.run(c);
			}
			catch(Failure f)
			{
				throw new JtsException(f.code, f.getMessage());
			}
		}
	}

	// ---- documents ----

	/**
	 * Gives a new document a place in the open block of its volume at the home site. Outputs:
	 * docIndex, volBlockId, volPath (default volume path), offset (in the block), volName,
	 * blockSize (KB), replicateType, homeSite and the home site's SMS host and port. A block
	 * without room answers 60040 with volBlockId the id of a new block to create, docIndex 0 and
	 * offset 0; the document is then added by NGOISAddDocWithVolBlockCreation.
	 */
	public void NGOISAddDocument(String cabinet, short volumeId, int size, String docInfo, JPDBInteger docIndex, JPDBInteger volBlockId, JPDBString volPath, JPDBInteger offset, JPDBString volName, JPDBShort blockSize, JPDBChar replicateType, JPDBShort homeSite, JPDBString smsHost, JPDBShort smsPort, JPDBInteger status) throws JtsException
	{
		call(status, c -> add(c, cabinet, volumeId, size, docInfo, 0, docIndex, volBlockId, volPath, offset, volName, blockSize, replicateType, homeSite, smsHost, smsPort));
	}

	/**
	 * As the 15-argument form; extData is passed through by the callers and not kept.
	 */
	public void NGOISAddDocument(String cabinet, short volumeId, int size, String docInfo, JPDBInteger docIndex, JPDBInteger volBlockId, JPDBString volPath, JPDBInteger offset, JPDBString volName, JPDBShort blockSize, JPDBChar replicateType, JPDBShort homeSite, JPDBString smsHost, JPDBShort smsPort, JPDBInteger status, String extData) throws JtsException
	{
		NGOISAddDocument(cabinet, volumeId, size, docInfo, docIndex, volBlockId, volPath, offset, volName, blockSize, replicateType, homeSite, smsHost, smsPort, status);
	}

	/**
	 * Registers the block createdBlock the caller created at the home site and places the
	 * document in it (at offset 0 when new); outputs as NGOISAddDocument.
	 */
	public void NGOISAddDocWithVolBlockCreation(String cabinet, short volumeId, int size, String docInfo, int createdBlock, JPDBInteger docIndex, JPDBInteger volBlockId, JPDBString volPath, JPDBInteger offset, JPDBString volName, JPDBShort blockSize, JPDBChar replicateType, JPDBShort homeSite, JPDBString smsHost, JPDBShort smsPort, JPDBInteger status) throws JtsException
	{
		call(status, c -> {
			checkCreated(createdBlock);
			add(c, cabinet, volumeId, size, docInfo, createdBlock, docIndex, volBlockId, volPath, offset, volName, blockSize, replicateType, homeSite, smsHost, smsPort);
		});
	}

	public void NGOISAddDocWithVolBlockCreation(String cabinet, short volumeId, int size, String docInfo, int createdBlock, JPDBInteger docIndex, JPDBInteger volBlockId, JPDBString volPath, JPDBInteger offset, JPDBString volName, JPDBShort blockSize, JPDBChar replicateType, JPDBShort homeSite, JPDBString smsHost, JPDBShort smsPort, JPDBInteger status, String extData) throws JtsException
	{
		NGOISAddDocWithVolBlockCreation(cabinet, volumeId, size, docInfo, createdBlock, docIndex, volBlockId, volPath, offset, volName, blockSize, replicateType, homeSite, smsHost, smsPort, status);
	}

	private static void checkCreated(int id) throws Failure
	{
		if(id <= 0)
			throw new Failure(JtsCatalogue.BAD_ARGUMENT, "Invalid volume block id " + id);
	}

	// created: 0 for the open block, else the block the caller created.
	private void add(JtsCatalogue c, String cabinet, short volumeId, int size, String docInfo, int created, JPDBInteger docIndex, JPDBInteger volBlockId, JPDBString volPath, JPDBInteger offset, JPDBString volName, JPDBShort blockSize, JPDBChar replicateType, JPDBShort homeSite, JPDBString smsHost, JPDBShort smsPort) throws Failure
	{
		Cabinet cab = c.cabinet(cabinet);
		Volume v = c.volume(cab, volumeId);
		Site home = c.site(cab, v.home);
		if(size <= 0)
			throw new Failure(JtsCatalogue.BAD_ARGUMENT, "Invalid document size " + size);
		volPath.value = v.path;
		volName.value = v.name;
		blockSize.value = v.blockKB;
		replicateType.value = v.type;
		homeSite.value = v.home;
		smsHost.value = home.host;
		smsPort.value = (short)home.port;
		Block b = created != 0 ? c.createdBlock(v, v.home, created, size) : c.openBlock(v, v.home, size);
		if(b == null)
		{
			docIndex.value = 0;
			offset.value = 0;
			volBlockId.value = v.nextBlock++;
			throw new Failure(JtsCatalogue.BLOCK_FULL, "No room in the volume block of volume " + v.id + ": create volume block " + volBlockId.value);
		}
		Doc d = new Doc();
		d.index = v.nextDoc++;
		d.size = size;
		d.info = docInfo == null ? "" : docInfo;
		d.added = JtsCatalogue.today();
		v.docs.put(d.index, d);
		Copy cp = c.addCopy(d, b, true);
		docIndex.value = d.index;
		volBlockId.value = b.id;
		offset.value = cp.offset;
	}

	/**
	 * Where to read a document. docIndex below 0 looks it up by key (its info string). Outputs by
	 * position: location 0 when clientSite has a copy, else 1; the volume block id, its path, the
	 * offset in it and the document size; the name, id, SMS host and port of the site whose copy is meant
	 * (clientSite if it has one, else the home site); the volume
	 * name; 0 (header size); the volume's replicate type as a number; 0 (sequence); 0 (attribute).
	 */
	public void NGOISGetDocument(String cabinet, short volumeId, short clientSite, int docIndex, String key, JPDBInteger location, JPDBInteger volBlockId, JPDBString blockPath, JPDBInteger offset, JPDBInteger size, JPDBString siteName, JPDBShort siteId, JPDBString smsHost, JPDBShort smsPort, JPDBString volName, JPDBShort headerSize, JPDBShort replicateType, JPDBShort sequence, JPDBShort attribute, JPDBInteger status) throws JtsException
	{
		call(status, c -> {
			Cabinet cab = c.cabinet(cabinet);
			Volume v = c.volume(cab, volumeId);
			Doc d = c.liveDoc(v, docIndex, key);
			boolean local = JtsCatalogue.held(d, clientSite);
			Copy cp = d.copies.get(local ? clientSite : v.home);
			for(Copy o : d.copies.values())
				if(cp == null || !cp.done)
					cp = o;
			if(!cp.done)
				throw new Failure(JtsCatalogue.NO_COPY, "No site has document " + d.index + " of volume " + v.id + " written yet");
			Site s = c.site(cab, cp.site);
			location.value = local ? 0 : 1;
			volBlockId.value = cp.block;
			blockPath.value = c.block(v, cp.block).path;
			offset.value = cp.offset;
			size.value = d.size;
			siteName.value = s.name;
			siteId.value = s.id;
			smsHost.value = s.host;
			smsPort.value = (short)s.port;
			volName.value = v.name;
			headerSize.value = 0;
			replicateType.value = (short)v.type;
			sequence.value = 0;
			attribute.value = 0;
		});
	}

	public void NGOISGetDocSize(String cabinet, short volumeId, int docIndex, JPDBInteger size, JPDBInteger status) throws JtsException
	{
		call(status, c -> size.value = c.liveDoc(c.volume(c.cabinet(cabinet), volumeId), docIndex, null).size);
	}

	/**
	 * Marks a live document deleted today; its copies stay until compaction.
	 */
	public void NGOISDeleteDoc(String cabinet, short volumeId, int docIndex, JPDBInteger status) throws JtsException
	{
		call(status, c -> c.liveDoc(c.volume(c.cabinet(cabinet), volumeId), docIndex, null).deleted = JtsCatalogue.today());
	}

	/**
	 * Makes a deleted document live again.
	 */
	public void NGOISSalvageDoc(String cabinet, short volumeId, int docIndex, JPDBInteger status) throws JtsException
	{
		call(status, c -> {
			Doc d = c.doc(c.volume(c.cabinet(cabinet), volumeId), docIndex, null);
			if(d.deleted == null)
				throw new Failure(JtsCatalogue.DOC_NOT_DELETED, "Document " + docIndex + " of volume " + volumeId + " is not deleted");
			d.deleted = null;
		});
	}

	/**
	 * Removes the copy of a document kept at a site other than its home site.
	 */
	public void NGOISDeleteDocFromRemoteSite(String cabinet, short volumeId, int docIndex, short siteId, JPDBInteger status) throws JtsException
	{
		call(status, c -> {
			Cabinet cab = c.cabinet(cabinet);
			Volume v = c.volume(cab, volumeId);
			Doc d = c.doc(v, docIndex, null);
			c.site(cab, siteId);
			if(siteId == v.home)
				throw new Failure(JtsCatalogue.BAD_ARGUMENT, "Site " + siteId + " is the home site of volume " + volumeId);
			if(d.copies.remove(siteId) == null)
				throw new Failure(JtsCatalogue.NO_COPY, "Site " + siteId + " has no copy of document " + docIndex + " of volume " + volumeId);
		});
	}

	/**
	 * Deletes the documents of the list, all or none. Each row names a document by the public
	 * fields m_sVolumeId and m_nDocIndex (as ISPack's JPISIsIndex does).
	 */
	public void NGOISDeleteDocumentList(String cabinet, Vector list) throws JtsException
	{
		call(c -> {
			Cabinet cab = c.cabinet(cabinet);
			if(list == null)
				throw new Failure(JtsCatalogue.BAD_ARGUMENT, "No document list");
			Set<Doc> docs = new LinkedHashSet<Doc>();
			for(Object row : list)
			{
				try
				{
					short vol = row.getClass().getField("m_sVolumeId").getShort(row);
					int index = row.getClass().getField("m_nDocIndex").getInt(row);
					docs.add(c.liveDoc(c.volume(cab, vol), index, null));
				}
				catch(ReflectiveOperationException | RuntimeException e)
				{
					throw new Failure(JtsCatalogue.BAD_ARGUMENT, "A row of the list names no document: " + row);
				}
			}
			for(Doc d : docs)
				d.deleted = JtsCatalogue.today();
		});
	}

	// ---- replication of a document ----

	/**
	 * Gives the copy of a document at replicaSite a place: the open block of the volume there.
	 * Outputs by position: block id at the replica site, block path, offset in the block,
	 * document size, the volume's replicate type (handed back to NGOISFinaliseDoc), the replica
	 * site's SMS host and port, volume name, block size (KB), replicate type, the document's info
	 * string (its key), the home site, status, lockBy (number of this replication) and procId
	 * (the replica site). A block without room answers 60040 with the id of a new block to
	 * create at the replica site and offset 0. The flags and replicaOption are not used.
	 */
	public void NGOISReplicateDocument(String cabinet, short volumeId, int docIndex, short replicaSite, short flag1, int replicaOption, short flag2, JPDBInteger blockId, JPDBString blockPath, JPDBInteger offset, JPDBInteger size, JPDBChar docType, JPDBString smsHost, JPDBShort smsPort, JPDBString volName, JPDBShort blockSize, JPDBChar replicateType, JPDBString key, JPDBShort homeSite, JPDBInteger status, JPDBInteger lockBy, JPDBShort procId) throws JtsException
	{
		call(status, c -> replicate(c, cabinet, volumeId, docIndex, replicaSite, 0, blockId, blockPath, offset, size, docType, smsHost, smsPort, volName, blockSize, replicateType, key, homeSite, lockBy, procId));
	}

	/**
	 * Registers the block createdBlock the caller created at replicaSite and places the copy in
	 * it; outputs as NGOISReplicateDocument, without the home site.
	 */
	public void NGOISReplicateDocWithVolBlockCreation(String cabinet, short volumeId, int docIndex, short replicaSite, int createdBlock, short flag1, int replicaOption, short flag2, JPDBInteger blockId, JPDBString blockPath, JPDBInteger offset, JPDBInteger size, JPDBChar docType, JPDBString smsHost, JPDBShort smsPort, JPDBString volName, JPDBShort blockSize, JPDBChar replicateType, JPDBString key, JPDBInteger status, JPDBInteger lockBy, JPDBShort procId) throws JtsException
	{
		call(status, c -> {
			checkCreated(createdBlock);
			replicate(c, cabinet, volumeId, docIndex, replicaSite, createdBlock, blockId, blockPath, offset, size, docType, smsHost, smsPort, volName, blockSize, replicateType, key, null, lockBy, procId);
		});
	}

	private void replicate(JtsCatalogue c, String cabinet, short volumeId, int docIndex, short replicaSite, int created, JPDBInteger blockId, JPDBString blockPath, JPDBInteger offset, JPDBInteger size, JPDBChar docType, JPDBString smsHost, JPDBShort smsPort, JPDBString volName, JPDBShort blockSize, JPDBChar replicateType, JPDBString key, JPDBShort homeSite, JPDBInteger lockBy, JPDBShort procId) throws Failure
	{
		Cabinet cab = c.cabinet(cabinet);
		Volume v = c.volume(cab, volumeId);
		Doc d = c.liveDoc(v, docIndex, null);
		Site s = c.site(cab, replicaSite);
		if(replicaSite == v.home || !v.sites.contains(replicaSite))
			throw new Failure(JtsCatalogue.NOT_REPLICA_SITE, "Site " + replicaSite + " is not a replica site of volume " + volumeId);
		Copy cp = d.copies.get(replicaSite);
		if(cp != null && cp.done)
			throw new Failure(JtsCatalogue.ALREADY_COPIED, "Site " + replicaSite + " already has document " + docIndex + " of volume " + volumeId);
		size.value = d.size;
		docType.value = v.type;
		smsHost.value = s.host;
		smsPort.value = (short)s.port;
		volName.value = v.name;
		blockSize.value = v.blockKB;
		replicateType.value = v.type;
		key.value = d.info;
		if(homeSite != null)
			homeSite.value = v.home;
		if(cp == null)
		{
			Block b = created != 0 ? c.createdBlock(v, replicaSite, created, d.size) : c.openBlock(v, replicaSite, d.size);
			if(b == null)
			{
				blockId.value = v.nextBlock++;
				blockPath.value = v.path;
				offset.value = 0;
				throw new Failure(JtsCatalogue.BLOCK_FULL, "No room in the volume block of volume " + v.id + " at site " + replicaSite + ": create volume block " + blockId.value);
			}
			cp = c.addCopy(d, b, false);
			cp.lock = ++c.lastLock;
		}
		blockId.value = cp.block;
		blockPath.value = c.block(v, cp.block).path;
		offset.value = cp.offset;
		lockBy.value = cp.lock;
		procId.value = replicaSite;
	}

	/**
	 * Marks the copy at replicaSite written. lockBy must be 0 or the number NGOISReplicateDocument
	 * gave; lockBy and procId come back 0 (lock released). docType, the flags and replicaOption
	 * are not checked.
	 */
	public void NGOISFinaliseDoc(String cabinet, short volumeId, short replicaSite, int docIndex, char docType, short flag1, int replicaOption, short flag2, JPDBInteger lockBy, JPDBShort procId, JPDBInteger status) throws JtsException
	{
		call(status, c -> {
			Volume v = c.volume(c.cabinet(cabinet), volumeId);
			Doc d = c.liveDoc(v, docIndex, null);
			Copy cp = d.copies.get(replicaSite);
			if(cp == null)
				throw new Failure(JtsCatalogue.NO_COPY, "No copy of document " + docIndex + " of volume " + volumeId + " is placed at site " + replicaSite);
			if(cp.done)
				throw new Failure(JtsCatalogue.ALREADY_COPIED, "The copy at site " + replicaSite + " is already finalised");
			if(lockBy.value != 0 && lockBy.value != cp.lock)
				throw new Failure(JtsCatalogue.LOCKED, "The copy at site " + replicaSite + " belongs to replication " + cp.lock);
			cp.done = true;
			cp.date = JtsCatalogue.today();
			cp.lock = 0;
			lockBy.value = 0;
			procId.value = 0;
		});
	}

	// ---- sites ----

	/**
	 * The SMS host and port of a site.
	 */
	public void NGOISCheckSite(String cabinet, short siteId, JPDBString smsHost, JPDBShort smsPort, JPDBInteger status) throws JtsException
	{
		call(status, c -> {
			Site s = c.site(c.cabinet(cabinet), siteId);
			smsHost.value = s.host;
			smsPort.value = (short)s.port;
		});
	}

	/**
	 * Adds a site with the next free id; a non-empty name must be new.
	 */
	public void NGOISRegisterSite(String cabinet, String address, short port, String name, JPDBShort siteId, JPDBInteger status) throws JtsException
	{
		call(status, c -> {
			Cabinet cab = c.cabinet(cabinet);
			if(address == null || address.trim().length() == 0 || port <= 0)
				throw new Failure(JtsCatalogue.BAD_ARGUMENT, "Invalid site address " + address + ":" + port);
			checkName(cab, name, (short)0);
			Site s = new Site();
			s.id = (short)(cab.sites.isEmpty() ? 1 : cab.sites.lastKey() + 1);
			s.name = name == null ? "" : name;
			s.host = address.trim();
			s.port = port;
			cab.sites.put(s.id, s);
			siteId.value = s.id;
		});
	}

	private static void checkName(Cabinet cab, String name, short self) throws Failure
	{
		for(Site s : cab.sites.values())
			if(name != null && name.length() > 0 && s.id != self && s.name.equals(name))
				throw new Failure(JtsCatalogue.DUPLICATE_NAME, "Site " + s.id + " is already named " + name);
	}

	/**
	 * Removes a site that is no volume's home and keeps no document.
	 */
	public void NGOISUnRegisterSite(String cabinet, short siteId, JPDBInteger status) throws JtsException
	{
		call(status, c -> {
			Cabinet cab = c.cabinet(cabinet);
			c.site(cab, siteId);
			for(Volume v : cab.volumes.values())
			{
				boolean used = v.home == siteId;
				for(Doc d : v.docs.values())
					used |= d.copies.containsKey(siteId);
				for(Block b : v.blocks.values())
					used |= b.site == siteId;
				if(used)
					throw new Failure(JtsCatalogue.SITE_IN_USE, "Site " + siteId + " holds volume " + v.id);
			}
			for(Volume v : cab.volumes.values())
				v.sites.remove(Short.valueOf(siteId));
			cab.sites.remove(siteId);
		});
	}

	/**
	 * Sets a site's SMS address and port, and its name unless newName is null or empty; adds the
	 * site as it now is (JPDBISSite) to property.
	 */
	public void NGOISChangeSiteProperty(String cabinet, String address, short port, String newName, short siteId, JPDBInteger status, Vector property) throws JtsException
	{
		call(status, c -> {
			Cabinet cab = c.cabinet(cabinet);
			Site s = c.site(cab, siteId);
			if(address == null || address.trim().length() == 0 || port <= 0)
				throw new Failure(JtsCatalogue.BAD_ARGUMENT, "Invalid site address " + address + ":" + port);
			checkName(cab, newName, siteId);
			s.host = address.trim();
			s.port = port;
			if(newName != null && newName.length() > 0)
				s.name = newName;
			property.addElement(siteRow(s));
		});
	}

	/**
	 * webId 1 gives the site a web process at webHost:webPort, 2 removes it, 3 moves it to
	 * webHost:webPort. The alternate site is then the lowest other site of the cabinet with a web
	 * process ("" and 0 when there is none).
	 */
	public void NGOISWebProcessForSite(String cabinet, short siteId, String webHost, short webPort, short webId, JPDBString altName, JPDBShort altId, JPDBInteger status) throws JtsException
	{
		call(status, c -> {
			Cabinet cab = c.cabinet(cabinet);
			Site s = c.site(cab, siteId);
			if(webId == 2)
			{
				if(s.webHost == null)
					throw new Failure(JtsCatalogue.NO_WEB_PROCESS, "Site " + siteId + " has no web process");
				s.webHost = null;
				s.webPort = 0;
			}
			else if(webId == 1 || webId == 3)
			{
				if(webHost == null || webHost.trim().length() == 0 || webPort <= 0)
					throw new Failure(JtsCatalogue.BAD_ARGUMENT, "Invalid web process address " + webHost + ":" + webPort);
				if(webId == 3 && s.webHost == null)
					throw new Failure(JtsCatalogue.NO_WEB_PROCESS, "Site " + siteId + " has no web process to move");
				s.webHost = webHost.trim();
				s.webPort = webPort;
			}
			else
				throw new Failure(JtsCatalogue.BAD_ARGUMENT, "Invalid web id " + webId);
			altName.value = "";
			altId.value = 0;
			for(Site o : cab.sites.values())
				if(o.id != siteId && o.webHost != null && altId.value == 0)
				{
					altName.value = o.name;
					altId.value = o.id;
				}
		});
	}

	/**
	 * Rows: for each volume, a JPDBISVolume followed by a JPDBISSite for each site it is copied to
	 * other than its home site.
	 */
	public void NGOISGetSitesForAllVolumes(String cabinet, Vector rows, JPDBInteger status) throws JtsException
	{
		call(status, c -> {
			Cabinet cab = c.cabinet(cabinet);
			Vector add = new Vector();
			for(Volume v : cab.volumes.values())
			{
				add.addElement(volumeRow(v));
				for(short s : v.sites)
					if(s != v.home)
						add.addElement(siteRow(c.site(cab, s)));
			}
			rows.addAll(add);
		});
	}

	/**
	 * Rows: a JPDBISSite for each site of the volume, its home site first.
	 */
	public void NGOISGetSitesForVolume(String cabinet, short volumeId, JPDBInteger count, JPDBInteger status, Vector rows) throws JtsException
	{
		call(status, c -> {
			Cabinet cab = c.cabinet(cabinet);
			Volume v = c.volume(cab, volumeId);
			Vector add = new Vector();
			for(short s : v.sites)
				add.addElement(siteRow(c.site(cab, s)));
			count.value = add.size();
			rows.addAll(add);
		});
	}

	/**
	 * Rows: a JPDBISSite for each site of the cabinet.
	 */
	public void NGOISGetSitesList(String cabinet, JPDBInteger count, JPDBInteger status, Vector rows) throws JtsException
	{
		NGOISGetSitesList(cabinet, count, status, rows, 0);
	}

	/**
	 * As the four-argument form; a nonzero replicationType keeps only the sites holding a volume
	 * whose replicate type is that char (for example 'R').
	 */
	public void NGOISGetSitesList(String cabinet, JPDBInteger count, JPDBInteger status, Vector rows, int replicationType) throws JtsException
	{
		call(status, c -> {
			Cabinet cab = c.cabinet(cabinet);
			Vector add = new Vector();
			for(Site s : cab.sites.values())
			{
				boolean keep = replicationType == 0;
				for(Volume v : cab.volumes.values())
					keep |= v.type == replicationType && v.sites.contains(s.id);
				if(keep)
					add.addElement(siteRow(s));
			}
			count.value = add.size();
			rows.addAll(add);
		});
	}

	// ---- volumes ----

	/**
	 * Rows: a JPDBISVolume for each volume of the cabinet.
	 */
	public void NGOISGetVolumesList(String cabinet, JPDBInteger count, JPDBInteger status, Vector rows) throws JtsException
	{
		call(status, c -> {
			Vector add = new Vector();
			for(Volume v : c.cabinet(cabinet).volumes.values())
				add.addElement(volumeRow(v));
			count.value = add.size();
			rows.addAll(add);
		});
	}

	/**
	 * Rows: a JPDBISVolume for each volume kept at the site.
	 */
	public void NGOISGetVolumesInfoForSite(String cabinet, short siteId, JPDBInteger status, JPDBInteger total, Vector rows) throws JtsException
	{
		call(status, c -> {
			Cabinet cab = c.cabinet(cabinet);
			c.site(cab, siteId);
			Vector add = new Vector();
			for(Volume v : cab.volumes.values())
				if(v.sites.contains(siteId))
					add.addElement(volumeRow(v));
			total.value = add.size();
			rows.addAll(add);
		});
	}

	public void NGOISGetVolumeAttributes(String cabinet, short volumeId, JPDBShort homeSite, JPDBString homeSiteName, JPDBString volName, JPDBShort blockSize, JPDBChar replicateType, JPDBString volPath, JPDBInteger status) throws JtsException
	{
		call(status, c -> {
			Cabinet cab = c.cabinet(cabinet);
			Volume v = c.volume(cab, volumeId);
			homeSite.value = v.home;
			homeSiteName.value = c.site(cab, v.home).name;
			volName.value = v.name;
			blockSize.value = v.blockKB;
			replicateType.value = v.type;
			volPath.value = v.path;
		});
	}

	public void NGOISGetVolumeId(String cabinet, String volName, JPDBShort volumeId, JPDBInteger status) throws JtsException
	{
		call(status, c -> {
			for(Volume v : c.cabinet(cabinet).volumes.values())
				if(v.name.equals(volName))
				{
					volumeId.value = v.id;
					return;
				}
			throw new Failure(JtsCatalogue.UNKNOWN_VOLUME, "Unknown volume " + volName + " in cabinet " + cabinet);
		});
	}

	/**
	 * homeDocs: the live documents of the volume (all kept at the home site). Rows: a
	 * JPDBISReplicate for each other site of the volume: the live documents written there and
	 * their bytes.
	 */
	public void NGOISGetVolumeReplicationStatus(String cabinet, short volumeId, JPDBShort homeSite, JPDBInteger homeDocs, JPDBInteger siteCount, JPDBInteger status, Vector rows) throws JtsException
	{
		call(status, c -> {
			Volume v = c.volume(c.cabinet(cabinet), volumeId);
			Vector add = new Vector();
			for(short s : v.sites)
				if(s != v.home)
				{
					long[] n = held(v, s, null, null);
					JPDBISReplicate r = new JPDBISReplicate();
					r.m_nSiteId = s;
					r.m_nDocsReplicated = (int)n[0];
					r.m_nSumDocSize = n[1];
					add.addElement(r);
				}
			homeSite.value = v.home;
			homeDocs.value = (int)held(v, v.home, null, null)[0];
			siteCount.value = add.size();
			rows.addAll(add);
		});
	}

	/**
	 * The live documents of v with a written copy at a site, dated from from to to: count and
	 * bytes.
	 */
	private static long[] held(Volume v, short site, String from, String to)
	{
		long[] n = new long[2];
		for(Doc d : v.docs.values())
		{
			Copy cp = d.copies.get(site);
			if(d.deleted == null && cp != null && cp.done && JtsCatalogue.within(cp.date, from, to))
			{
				n[0]++;
				n[1] += d.size;
			}
		}
		return n;
	}

	// ---- reports ----

	/**
	 * reportType 1: live documents of the volume; 2: their bytes; 3: deleted documents.
	 */
	public void NGOISGetDataReport(String cabinet, short volumeId, short reportType, JPDBInteger docSum, JPDBInteger status) throws JtsException
	{
		call(status, c -> docSum.value = dataReport(c.volume(c.cabinet(cabinet), volumeId), reportType, null, null));
	}

	/**
	 * As NGOISGetDataReport, for the documents added (types 1 and 2) or deleted (type 3) from
	 * fromDate to toDate.
	 */
	public void NGOISGetPeriodicDataReport(String cabinet, short volumeId, short reportType, String fromDate, String toDate, JPDBInteger docSum, JPDBInteger status) throws JtsException
	{
		call(status, c -> docSum.value = dataReport(c.volume(c.cabinet(cabinet), volumeId), reportType, JtsCatalogue.date(fromDate), JtsCatalogue.date(toDate)));
	}

	private static int dataReport(Volume v, short type, String from, String to) throws Failure
	{
		if(type < 1 || type > 3)
			throw new Failure(JtsCatalogue.BAD_ARGUMENT, "Invalid report type " + type);
		int sum = 0;
		for(Doc d : v.docs.values())
			if(type == 3 ? JtsCatalogue.within(d.deleted, from, to) : d.deleted == null && JtsCatalogue.within(d.added, from, to))
				sum += type == 2 ? d.size : 1;
		return sum;
	}

	/**
	 * auditType 0: all records, 1: documents added, 2: documents deleted, 3: copies written at
	 * other sites; from startDate to endDate. Rows: a String "date,ADD|DELETE|REPLICATE,volume
	 * id,document index,site id,size" each. auditFlags is not used.
	 */
	public void NGOISFetchAuditReport(String cabinet, short auditType, short auditFlags, String startDate, String endDate, JPDBInteger status, JPDBInteger count, Vector rows) throws JtsException
	{
		call(status, c -> {
			Cabinet cab = c.cabinet(cabinet);
			String from = JtsCatalogue.date(startDate);
			String to = JtsCatalogue.date(endDate);
			if(auditType < 0 || auditType > 3)
				throw new Failure(JtsCatalogue.BAD_ARGUMENT, "Invalid audit type " + auditType);
			Vector add = new Vector();
			for(Volume v : cab.volumes.values())
				for(Doc d : v.docs.values())
				{
					String row = "," + v.id + "," + d.index + ",";
					if((auditType == 0 || auditType == 1) && JtsCatalogue.within(d.added, from, to))
						add.addElement(d.added + ",ADD" + row + v.home + "," + d.size);
					if((auditType == 0 || auditType == 2) && JtsCatalogue.within(d.deleted, from, to))
						add.addElement(d.deleted + ",DELETE" + row + v.home + "," + d.size);
					for(Copy cp : d.copies.values())
						if((auditType == 0 || auditType == 3) && cp.site != v.home && cp.done && JtsCatalogue.within(cp.date, from, to))
							add.addElement(cp.date + ",REPLICATE" + row + cp.site + "," + d.size);
				}
			count.value = add.size();
			rows.addAll(add);
		});
	}

	/**
	 * volumeFilter and siteFilter: a yyyy-MM-dd date is a bound of the between-dates report (the
	 * first the start, the second the end); any other non-empty value keeps only the volume (first)
	 * or the replica site (second) of that name or id. Rows: volumes, a JPDBISVolume each;
	 * replicas, a JPDBISVolReplica (m_nId the site) for each other site of each volume; written,
	 * a JPDBISReplicateDoc for each volume and each of its sites with the live documents written
	 * there and their bytes; between, the same for the other sites, copies written between the
	 * dates.
	 */
	public void NGOISReplicationReport(String cabinet, String volumeFilter, String siteFilter, Vector volumes, Vector replicas, Vector written, Vector between) throws JtsException
	{
		call(c -> {
			Cabinet cab = c.cabinet(cabinet);
			boolean dated1 = JtsCatalogue.isDate(volumeFilter);
			boolean dated2 = JtsCatalogue.isDate(siteFilter);
			String from = dated1 ? JtsCatalogue.date(volumeFilter) : null;
			String to = dated2 ? JtsCatalogue.date(siteFilter) : null;
			String volF = dated1 ? null : volumeFilter;
			String siteF = dated2 ? null : siteFilter;
			for(Volume v : cab.volumes.values())
			{
				if(!matches(volF, v.name, v.id))
					continue;
				volumes.addElement(volumeRow(v));
				for(short s : v.sites)
				{
					if(s != v.home && !matches(siteF, c.site(cab, s).name, s))
						continue;
					written.addElement(replicateDocRow(v.id, s, held(v, s, null, null)));
					if(s == v.home)
						continue;
					JPDBISVolReplica r = new JPDBISVolReplica();
					r.m_nId = s;
					r.m_nVolumeId = v.id;
					replicas.addElement(r);
					between.addElement(replicateDocRow(v.id, s, held(v, s, from, to)));
				}
			}
		});
	}

	private static boolean matches(String filter, String name, short id)
	{
		return filter == null || filter.trim().length() == 0 || filter.trim().equals(name) || filter.trim().equals("" + id);
	}

	/**
	 * Rows: a JPDBISReplicateDoc for each volume and each site keeping it: in total, all the
	 * documents kept there and their bytes; in free, the deleted ones (what compaction frees).
	 */
	public void NGOISGetPreCompactionInfo(String cabinet, JPDBInteger status, Vector total, Vector free, JPDBInteger totalCount, JPDBInteger freeCount) throws JtsException
	{
		call(status, c -> {
			Cabinet cab = c.cabinet(cabinet);
			Vector addTotal = new Vector();
			Vector addFree = new Vector();
			for(Site s : cab.sites.values())
				for(Volume v : cab.volumes.values())
					if(v.sites.contains(s.id))
					{
						long[] all = new long[2];
						long[] deleted = new long[2];
						for(Doc d : v.docs.values())
							if(d.copies.containsKey(s.id))
							{
								long[] n = d.deleted == null ? all : deleted;
								n[0]++;
								n[1] += d.size;
							}
						addFree.addElement(replicateDocRow(v.id, s.id, deleted));
						deleted[0] += all[0];
						deleted[1] += all[1];
						addTotal.addElement(replicateDocRow(v.id, s.id, deleted));
					}
			totalCount.value = addTotal.size();
			freeCount.value = addFree.size();
			total.addAll(addTotal);
			free.addAll(addFree);
		});
	}

	/**
	 * Rows: a String "volume id,volume block id,site id" for each volume block holding a copy
	 * placed by a replication that is not finalised yet.
	 */
	public void NGOISGetLockedVolBlockList(String cabinet, JPDBInteger count, Vector rows) throws JtsException
	{
		call(c -> {
			Vector add = new Vector();
			for(Volume v : c.cabinet(cabinet).volumes.values())
				for(Block b : v.blocks.values())
				{
					boolean locked = false;
					for(Doc d : v.docs.values())
						for(Copy cp : d.copies.values())
							locked |= cp.block == b.id && !cp.done;
					if(locked)
						add.addElement(v.id + "," + b.id + "," + b.site);
				}
			count.value = add.size();
			rows.addAll(add);
		});
	}

	/**
	 * The version from the seed catalogue.
	 */
	public void NGOISGetVersion(String cabinet, JPDBInteger version, JPDBInteger status) throws JtsException
	{
		call(status, c -> {
			c.cabinet(cabinet);
			version.value = c.version;
		});
	}

	// ---- volume blocks ----

	/**
	 * Rows: a JPDBISIdPath (block id, block path) for each block of the volume from id
	 * startId on (all when startId is 0 or less), at every site.
	 */
	public void NGOISGetVolBlocksList(String cabinet, short volumeId, short startId, JPDBInteger count, JPDBInteger status, Vector rows) throws JtsException
	{
		NGOISGetVolBlocksList(cabinet, volumeId, (short)0, count, status, rows, startId);
	}

	/**
	 * As the six-argument form, for the blocks at siteId (every site when siteId is 0 or less)
	 * from id startId on.
	 */
	public void NGOISGetVolBlocksList(String cabinet, short volumeId, short siteId, JPDBInteger count, JPDBInteger status, Vector rows, int startId) throws JtsException
	{
		call(status, c -> {
			List<Block> list = blocks(c, cabinet, volumeId, siteId, startId);
			count.value = list.size();
			rows.addAll(idPathRows(list));
		});
	}

	/**
	 * As the six-argument form, sorted by block id (descending when sortOrder starts with D) and
	 * paged: page pageStart (from 1) of pageSize rows, all rows when pageSize is 0 or less.
	 * count and fetched are the rows given, total the blocks matching. sortField and flags are not
	 * used.
	 */
	public void NGOISGetVolBlocksList(String cabinet, short volumeId, short startId, String sortField, String sortOrder, int pageStart, int pageSize, JPDBInteger count, JPDBInteger status, JPDBInteger fetched, JPDBInteger total, Vector rows, int flags) throws JtsException
	{
		call(status, c -> {
			List<Block> list = blocks(c, cabinet, volumeId, (short)0, startId);
			if(sortOrder != null && sortOrder.toUpperCase().startsWith("D"))
				Collections.reverse(list);
			page(list, pageStart, pageSize, 0, count, fetched, total, rows);
		});
	}

	private static List<Block> blocks(JtsCatalogue c, String cabinet, short volumeId, short siteId, int startId) throws Failure
	{
		Cabinet cab = c.cabinet(cabinet);
		Volume v = c.volume(cab, volumeId);
		if(siteId > 0)
			c.site(cab, siteId);
		List<Block> list = new ArrayList<Block>();
		for(Block b : v.blocks.values())
			if(b.id >= startId && (siteId <= 0 || b.site == siteId))
				list.add(b);
		return list;
	}

	/**
	 * Gives page pageNo (from 1) of pageSize rows of the first limit blocks (all when 0 or less).
	 */
	private static void page(List<Block> list, int pageNo, int pageSize, int limit, JPDBInteger count, JPDBInteger fetched, JPDBInteger total, Vector rows)
	{
		if(limit > 0 && list.size() > limit)
			list = list.subList(0, limit);
		int from = pageSize > 0 ? Math.min(list.size(), (Math.max(pageNo, 1) - 1) * pageSize) : 0;
		int to = pageSize > 0 ? Math.min(list.size(), from + pageSize) : list.size();
		Vector add = idPathRows(list.subList(from, to));
		count.value = add.size();
		fetched.value = add.size();
		total.value = list.size();
		rows.addAll(add);
	}

	/**
	 * The file name parts of a block at a site: the volume name, its replicate type as a
	 * number, 0 and 0.
	 */
	public void NGOISGetVolBlockInfo(String cabinet, short volumeId, short siteId, int blockId, JPDBString name, JPDBShort fileType, JPDBShort attribute, JPDBShort sequence, JPDBInteger status) throws JtsException
	{
		call(status, c -> {
			Cabinet cab = c.cabinet(cabinet);
			Volume v = c.volume(cab, volumeId);
			c.site(cab, siteId);
			if(c.block(v, blockId).site != siteId)
				throw new Failure(JtsCatalogue.BLOCK_ELSEWHERE, "Volume block " + blockId + " of volume " + volumeId + " is not at site " + siteId);
			name.value = v.name;
			fileType.value = (short)v.type;
			attribute.value = 0;
			sequence.value = 0;
		});
	}

	/**
	 * Blocks holding deleted documents, from block id startKey to endKey (open when empty),
	 * sorted by block id (sortKey 2: by the bytes of deleted documents), paged as
	 * NGOISGetVolBlocksList. Rows: JPDBISIdPath.
	 */
	public void NGOISGetVolBlockListForCompaction(String cabinet, short volumeId, short sortKey, String startKey, String endKey, int pageNo, int pageSize, JPDBInteger count, JPDBInteger status, JPDBInteger fetched, JPDBInteger total, Vector rows) throws JtsException
	{
		NGOISGetVolBlockListForCompaction(cabinet, volumeId, sortKey, startKey, endKey, pageNo, pageSize, 0, 'A', count, status, fetched, total, rows);
	}

	/**
	 * As the other form, of the first recordLimit blocks (all when 0 or less), descending when
	 * sortOrder is D.
	 */
	public void NGOISGetVolBlockListForCompaction(String cabinet, short volumeId, short sortKey, String startKey, String endKey, int pageNo, int pageSize, int recordLimit, char sortOrder, JPDBInteger count, JPDBInteger status, JPDBInteger fetched, JPDBInteger total, Vector rows) throws JtsException
	{
		call(status, c -> {
			Volume v = c.volume(c.cabinet(cabinet), volumeId);
			int first = key(startKey, 0);
			int last = key(endKey, Integer.MAX_VALUE);
			List<Block> list = new ArrayList<Block>();
			for(Block b : v.blocks.values())
				if(b.id >= first && b.id <= last && deletedBytes(v, b) > 0)
					list.add(b);
			if(sortKey == 2)
				Collections.sort(list, Comparator.comparingLong(b -> deletedBytes(v, b)));
			if(Character.toUpperCase(sortOrder) == 'D')
				Collections.reverse(list);
			page(list, pageNo, pageSize, recordLimit, count, fetched, total, rows);
		});
	}

	private static int key(String s, int open) throws Failure
	{
		if(s == null || s.trim().length() == 0)
			return open;
		try
		{
			return Integer.parseInt(s.trim());
		}
		catch(NumberFormatException e)
		{
			throw new Failure(JtsCatalogue.BAD_ARGUMENT, "Invalid volume block key " + s);
		}
	}

	private static long deletedBytes(Volume v, Block b)
	{
		long n = 0;
		for(Doc d : v.docs.values())
		{
			Copy cp = d.copies.get(b.site);
			if(d.deleted != null && cp != null && cp.block == b.id)
				n += d.size;
		}
		return n;
	}

	/**
	 * Rows: a JPDBISIdPath for each block of the volume at homeSite holding live documents not
	 * yet written at replicaSite.
	 */
	public void NGOISGetVolBlockListForReplication(String cabinet, short volumeId, short homeSite, short replicaSite, JPDBInteger count, JPDBInteger status, Vector rows) throws JtsException
	{
		call(status, c -> {
			Cabinet cab = c.cabinet(cabinet);
			Volume v = c.volume(cab, volumeId);
			c.site(cab, homeSite);
			c.site(cab, replicaSite);
			List<Block> list = new ArrayList<Block>();
			for(Block b : v.blocks.values())
				if(b.site == homeSite && !toReplicate(v, b, replicaSite).isEmpty())
					list.add(b);
			count.value = list.size();
			rows.addAll(idPathRows(list));
		});
	}

	/**
	 * The live documents written in block b and not yet written at site.
	 */
	private static List<Doc> toReplicate(Volume v, Block b, short site)
	{
		List<Doc> list = new ArrayList<Doc>();
		for(Doc d : inBlock(v, b))
			if(!JtsCatalogue.held(d, site))
				list.add(d);
		return list;
	}

	private static List<Doc> inBlock(Volume v, Block b)
	{
		List<Doc> list = new ArrayList<Doc>();
		for(Doc d : v.docs.values())
		{
			Copy cp = d.copies.get(b.site);
			if(d.deleted == null && cp != null && cp.done && cp.block == b.id)
				list.add(d);
		}
		return list;
	}

	/**
	 * The documents of block blockId still to write at replicaSite. Outputs by position: volume
	 * name, block size (KB), replicate type; the block at the replica site where copies go next
	 * (its open block, or the id a new block would get); the live documents of the block already
	 * written there; the ones still to write (the rows, a JPDBInteger document index each, at most
	 * maxDocs when above 0); the default volume path; the replica site's SMS host and port; the
	 * home site; status; rows; the live documents of the block; 1 when there is something to
	 * write, else 0; 1 when the replica site needs a new block first, else 0. flag is not used.
	 */
	public void NGOISReplicateVolBlock(String cabinet, short volumeId, int blockId, short replicaSite, int maxDocs, short flag, JPDBString volName, JPDBShort blockSize, JPDBChar replicateType, JPDBInteger newBlockId, JPDBInteger docsReplicated, JPDBInteger docsToReplicate, JPDBString volPath, JPDBString smsHost, JPDBShort smsPort, JPDBShort homeSite, JPDBInteger status, Vector rows, JPDBInteger docsFound, JPDBShort replicate, JPDBShort createBlock) throws JtsException
	{
		call(status, c -> {
			Cabinet cab = c.cabinet(cabinet);
			Volume v = c.volume(cab, volumeId);
			Block b = c.block(v, blockId);
			Site s = c.site(cab, replicaSite);
			if(replicaSite == b.site || !v.sites.contains(replicaSite))
				throw new Failure(JtsCatalogue.NOT_REPLICA_SITE, "Site " + replicaSite + " is not a replica site of volume " + volumeId + " block " + blockId);
			List<Doc> all = inBlock(v, b);
			List<Doc> left = toReplicate(v, b, replicaSite);
			if(maxDocs > 0 && left.size() > maxDocs)
				left = left.subList(0, maxDocs);
			Block open = c.openBlock(v, replicaSite, left.isEmpty() ? 0 : left.get(0).size);
			volName.value = v.name;
			blockSize.value = v.blockKB;
			replicateType.value = v.type;
			newBlockId.value = open != null ? open.id : v.nextBlock;
			docsReplicated.value = all.size() - toReplicate(v, b, replicaSite).size();
			docsToReplicate.value = left.size();
			volPath.value = v.path;
			smsHost.value = s.host;
			smsPort.value = (short)s.port;
			homeSite.value = v.home;
			docsFound.value = all.size();
			replicate.value = (short)(left.isEmpty() ? 0 : 1);
			createBlock.value = (short)(open == null ? 1 : 0);
			for(Doc d : left)
			{
				JPDBInteger r = new JPDBInteger();
				r.value = d.index;
				rows.addElement(r);
			}
		});
	}

	// ---- recovery ----

	/**
	 * Restores a site record: adds it under its id, or sets its address, port and name.
	 */
	public void NGOISRecoverSite(String cabinet, short siteId, String address, short port, String name, JPDBInteger status) throws JtsException
	{
		call(status, c -> {
			Cabinet cab = c.cabinet(cabinet);
			if(siteId <= 0 || address == null || address.length() == 0 || port <= 0)
				throw new Failure(JtsCatalogue.BAD_ARGUMENT, "Invalid site " + siteId + " at " + address + ":" + port);
			checkName(cab, name, siteId);
			Site s = cab.sites.get(siteId);
			if(s == null)
				s = new Site();
			s.id = siteId;
			s.host = address;
			s.port = port;
			s.name = name == null ? "" : name;
			cab.sites.put(siteId, s);
		});
	}

	/**
	 * Restores a volume block found at a site: adds the volume if the cabinet lacks it (with the
	 * given name, home site, path, type and block size) and the site to its sites, then adds the
	 * block, or updates its path, with nextDocStart bytes used.
	 */
	public void NGOISRecoverVolBlock(String cabinet, short volumeId, String volName, short homeSite, String volPath, char replicateType, short siteId, short blockSizeKB, String blockPath, short blockId, int nextDocStart, JPDBInteger status) throws JtsException
	{
		call(status, c -> {
			Cabinet cab = c.cabinet(cabinet);
			c.site(cab, homeSite);
			c.site(cab, siteId);
			if(volumeId <= 0 || blockId <= 0 || blockSizeKB <= 0 || nextDocStart < 0)
				throw new Failure(JtsCatalogue.BAD_ARGUMENT, "Invalid volume block " + volumeId + "/" + blockId);
			Volume v = cab.volumes.get(volumeId);
			if(v == null)
			{
				for(Volume o : cab.volumes.values())
					if(o.name.equals(volName))
						throw new Failure(JtsCatalogue.DUPLICATE_NAME, "Volume " + o.id + " is already named " + volName);
				v = new Volume();
				v.id = volumeId;
				v.name = volName;
				v.home = homeSite;
				v.blockKB = blockSizeKB;
				v.type = replicateType;
				v.path = volPath;
				v.sites.add(homeSite);
				cab.volumes.put(volumeId, v);
			}
			Block b = v.blocks.get((int)blockId);
			if(b != null && b.site != siteId)
				throw new Failure(JtsCatalogue.BLOCK_ELSEWHERE, "Volume block " + blockId + " of volume " + volumeId + " is at site " + b.site);
			if(!v.sites.contains(siteId))
				v.sites.add(siteId);
			if(b == null)
				c.addBlock(v, blockId, siteId, blockPath, nextDocStart);
			else
			{
				b.path = blockPath;
				b.used = Math.max(b.used, nextDocStart);
			}
		});
	}

	/**
	 * Restores the documents of a recovered block at a site. docs1 and docs2 are lists of
	 * "index:offset:size" entries separated by commas; a document the volume lacks is added
	 * (live, empty info), and the site's copy is set to the entry. homeSite is not used.
	 */
	public void NGOISRecoverDoc(String cabinet, short volumeId, short homeSite, short siteId, short blockId, String docs1, String docs2, JPDBInteger status) throws JtsException
	{
		call(status, c -> {
			Cabinet cab = c.cabinet(cabinet);
			Volume v = c.volume(cab, volumeId);
			Block b = c.block(v, blockId);
			if(b.site != siteId)
				throw new Failure(JtsCatalogue.BLOCK_ELSEWHERE, "Volume block " + blockId + " of volume " + volumeId + " is not at site " + siteId);
			List<int[]> entries = new ArrayList<int[]>();
			for(String e : ((docs1 == null ? "" : docs1) + "," + (docs2 == null ? "" : docs2)).split(","))
			{
				if(e.trim().length() == 0)
					continue;
				String[] w = e.trim().split(":");
				try
				{
					entries.add(new int[] {Integer.parseInt(w[0].trim()), Integer.parseInt(w[1].trim()), Integer.parseInt(w[2].trim())});
				}
				catch(RuntimeException x)
				{
					throw new Failure(JtsCatalogue.BAD_ARGUMENT, "Invalid document entry " + e + ", expected index:offset:size");
				}
			}
			for(int[] e : entries)
			{
				Doc d = v.docs.get(e[0]);
				if(d == null)
				{
					d = new Doc();
					d.index = e[0];
					d.size = e[2];
					d.info = "";
					d.added = JtsCatalogue.today();
					v.docs.put(d.index, d);
					v.nextDoc = Math.max(v.nextDoc, d.index + 1);
				}
				Copy cp = new Copy();
				cp.site = siteId;
				cp.block = blockId;
				cp.offset = e[1];
				cp.done = true;
				cp.date = JtsCatalogue.today();
				d.copies.put(siteId, cp);
				b.used = Math.max(b.used, e[1] + e[2]);
			}
		});
	}

	// ---- rows ----

	private static JPDBISVolume volumeRow(Volume v)
	{
		JPDBISVolume r = new JPDBISVolume();
		r.m_nVolumeId = v.id;
		r.m_nHomeSite = v.home;
		return r;
	}

	private static JPDBISSite siteRow(Site s)
	{
		JPDBISSite r = new JPDBISSite();
		r.m_nId = s.id;
		r.m_strPath = s.host;
		r.m_nPortId = s.port;
		r.m_strName = s.name;
		return r;
	}

	private static JPDBISReplicateDoc replicateDocRow(short volumeId, short siteId, long[] n)
	{
		JPDBISReplicateDoc r = new JPDBISReplicateDoc();
		r.m_nVolumeId = volumeId;
		r.m_nSiteId = siteId;
		r.m_nDocsReplicated = (int)n[0];
		r.m_nSumDocSize = n[1];
		return r;
	}

	private static Vector idPathRows(List<Block> list)
	{
		Vector rows = new Vector();
		for(Block b : list)
		{
			JPDBISIdPath r = new JPDBISIdPath();
			r.m_nId = b.id;
			r.m_strPath = b.path;
			rows.addElement(r);
		}
		return rows;
	}
}
