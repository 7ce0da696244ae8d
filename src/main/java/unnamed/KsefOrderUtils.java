/*
 * Stores and reloads KSeF batch order documents, imported invoices and export results in a named
 * database, and manages the Download and Upload folders that hold invoice package files. Most
 * database methods open a source by name, take its connection, prepare the record tables and check
 * the long-resource tables before doing anything else. Writes then run inside one transaction that
 * is rolled back on any Throwable, and the connection is released and the source closed in
 * finally. An order is a Dok row whose parameters JSON and package list live in linked text
 * resources: the save methods create orders, the update methods rewrite their status and
 * resources, and loadExistingOrders rebuilds the open ones. writePackageFile and listPackageFiles
 * build the same uuid and supplier name prefix, so files written by one are found by the other.
 */
package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.stream.Stream;

import pl.com.insoft.pcksef.server.ServerInfo;

/**
 * Has only static methods and no fields, so calls share data only through the database, its
 * configuration entries and the Download folder.
 */
public class KsefOrderUtils {
	
	/**
	 * Builds an unsaved DocAttribute for a document; the caller must pass a non-null value and
	 * call save itself.
	 */
	private static DocAttribute createLimitedEntry(int docId, int type, String valStr) {
		
		DocAttribute entry = new DocAttribute();
		entry.setDocId(docId);
		entry.setAttrType(type);
		// Values over 255 characters keep only their first 255, so a 300-character string is
		// stored as characters 0 to 254.
		if (valStr.length() > 255) { 
			entry.setValue(valStr.substring(0, 255));
		} else {
			entry.setValue(valStr);
		}
		return entry;
	}

	/**
	 * Creates a text-type resource record at version 1, takes its id from ResourceRecord.nextId
	 * and saves it at once on cID, so it joins any transaction open there. Callers then write the
	 * long text under part.getId() and link the record to a document with a DocResourceRecord.
	 */
	private static ResourceRecord createParamRecord(DbConnection cID, final ResourceKind kind, final String key, final String value, final String descr) throws Exception {

		final ResourceRecord res = new ResourceRecord();
		res.setKind(kind.getCode());
		res.setContentType(ResourceType.tdzTXT.getCode());
		res.setVersion(1);
		res.setValue(value);
		res.setKey(key);
		res.setNote("");
		res.setDescription(descr);
		res.setId(ResourceRecord.nextId(cID, false));
		res.save(true, cID, false);
		return res;
	}
	
	/**
	 * Creates a KSeF order document for an import task, or, when task.uuid matches an existing
	 * document, only refreshes its number and modified stamp and returns its uuid. A new document
	 * takes its type, status, mode, flags and timestamps from the task. Missing user and store ids
	 * are resolved from defaults and written back into the task, so later calls see the same
	 * values. The document, its parameters resource and its filter attributes are saved in one
	 * transaction, and the new uuid is returned.
	 */
	static public String saveImportOrder(SessionContext session, String nazwaBazy, QueryTask task) throws Exception {

		InvoiceSource sources = null;
		DbConnection cID = null;
		try {

			sources = session.openSource(nazwaBazy);
			cID = sources.getConnection();

			// All four record types are prepared before isAvailable is checked, and the check
			// needs the three resource tables, because every later step links text resources to
			// the document.
			DocRecord.prepare(cID, false);
			ResourceRecord.prepare(cID, false);
			ResourceTextRecord.prepare(cID, false);
			DocResourceRecord.prepare(cID, false);
			if (!ResourceRecord.isAvailable() || !ResourceTextRecord.isAvailable() || !DocResourceRecord.isAvailable()) {
				throw new Exception("[zapiszDokZleceniaImportuFaktur] Brak tablic DlugiZasob, DlugiZasobTxt, DokDlugizasob");
			}

			DocRecord doc = null;
			if (task.uuid != null) {
				doc = DocRecord.findByUuid(cID, task.uuid, false);
			}
			// Existing-document path: the save runs without beginTransaction and the method
			// returns before any resources or attributes are written.
			if (doc != null) {
				
				if (task.number != null) {
					doc.setNumber(task.number);
				}
				if (task.updatedAt != null) { 
					doc.setModifiedDate(task.updatedAt.toDate());
					// Time of day is stored as seconds since midnight, so 14:05:30 gives 14*3600 +
					// 5*60 + 30 = 50730.
					doc.setModifiedTime((task.updatedAt.getHour() * 3600 + task.updatedAt.getMinute() * 60 + task.updatedAt.getSecond()));
				}
				doc.save(true, cID, false);
				return doc.getUuid();
			}
			
			doc = new DocRecord();
			// The id starts as null; doc.getId() is read after the save below to link resources
			// and attributes to the stored row.
			doc.setId(null);
			doc.generateUuid();
			doc.setDocType(DocType.tdZlecenieKSeF.getCode());
			doc.setTaskKind(task.taskKind.getCode());
			doc.setStatus(task.status.getCode());
			doc.setKsefMode(task.ksefMode.getCode());
			doc.setFlag(task.flag ? 1 : 0);
			doc.setImportMode(task.importMode.getCode());
			doc.setActive(1);
			doc.setPackageCount(task.packageCount); 
			// createdAt is used without a null check, so every new task must carry it.
			doc.setCreatedDate(task.createdAt.toDate());
			doc.setCreatedTime((task.createdAt.getHour() * 3600 + task.createdAt.getMinute() * 60 + task.createdAt.getSecond()));
			if (task.updatedAt != null) { 
				doc.setModifiedDate(task.updatedAt.toDate());
				doc.setModifiedTime((task.updatedAt.getHour() * 3600 + task.updatedAt.getMinute() * 60 + task.updatedAt.getSecond()));
			} else {
				// Without an update stamp, the modified date and time copy the creation ones, so a
				// fresh order never shows an empty modified time.
				doc.setModifiedDate(doc.getCreatedDate());
				doc.setModifiedTime(doc.getCreatedTime());
			}

			// User id precedence: task.userId, then the user id in the task settings, then
			// IdSequence.getDefault.
			Integer userId = task.userId;
			final AuthParams settings = task.getSettings();
			if (userId == null && settings.getUserId() != null) {
				userId = settings.getUserId();
			}
			if (userId == null) {
				userId = IdSequence.getDefault(cID, false);
			}
			// Settings that carry no user id receive the resolved one and are stored back into the
			// task with setSettings.
			if (settings.getUserId() == null) {
				settings.setUserId(userId);
				task.setSettings(settings);
			}
			doc.setUserId(userId);
			
			// Written back so the caller's task holds the same user id as the saved document.
			task.userId = doc.getUserId();

			// Store id precedence: task.storeId, then DefaultValues.findDefault, then
			// DefaultValues.findFirst.
			Integer storeId = task.storeId != null ? task.storeId : DefaultValues.findDefault(cID, false);
			if (storeId == null) {
				storeId = DefaultValues.findFirst(cID, false);
			}
			doc.setStoreId(storeId);
			task.storeId = doc.getStoreId(); 
			
			if (task.number != null) {
				doc.setNumber(task.number);
			}
			// Records which server instance created the order.
			doc.setServerInstanceId(ServerInfo.getInstanceId());
			
			// The transaction begins only after every lookup, so it covers just the document row,
			// the parameters resource, its link and the filter attributes.
			cID.beginTransaction();
			
			doc.save(true, cID, false);

			// The parameters JSON is stored in three steps: an empty resource header, then its
			// long text under the header id, then a dokdzParametryZlecenia link that ties it to
			// the document. A null JSON writes none of them.
			final String parametryZlecenia = task.getParamsJson();
			if (parametryZlecenia != null) {
				final ResourceRecord part = createParamRecord(cID, ResourceKind.zdzKSeFParametryZlecenia, "", "", "");

				ResourceTextRecord.writeText(cID, part.getId(), parametryZlecenia, false);

				DocResourceRecord parent = new DocResourceRecord();
				parent.setDocId(doc.getId());
				parent.setResourceId(part.getId());
				parent.setKind(DocPartKind.dokdzParametryZlecenia.getCode());
				parent.save(true, cID, false);
			}
			
			// The filter's subject type code, date-from text and date-to text are stored as
			// attributes 426, 427 and 428, each cut to 255 characters; a null filter value writes
			// no attribute.
			if (settings.getFilter().getSubjectType() != null){
				createLimitedEntry(doc.getId(), 426, settings.getFilter().getSubjectType().getCode()).save(true, cID, false);
			}
			if (settings.getFilter().getDateFrom() != null){
				createLimitedEntry(doc.getId(), 427, settings.getFilter().getDateFrom().toText()).save(true, cID, false);
			}
			if (settings.getFilter().getDateTo() != null){
				createLimitedEntry(doc.getId(), 428, settings.getFilter().getDateTo().toText()).save(true, cID, false);
			}
			
			cID.commit();

			return doc.getUuid(); 
		
		} catch (Throwable tr) {
			
			// Rolls back only when a transaction is open; a failure before beginTransaction has
			// nothing to undo.
			if (cID != null && cID.isInTransaction()) {
				cID.rollback();
			}
			// Any Throwable, Errors included, is rethrown as a checked Exception with the same
			// message and the original as cause.
			throw new Exception(tr.getMessage(), tr);
			
		} finally {
			
			// The connection is released before the source is closed, on success and on failure
			// alike.
			if (cID != null) {
				cID.release();
			}
			if (sources != null) {
				sources.close();
			}
		}
	}
	
	/**
	 * Writes one package buffer to a .tmp file in the Download folder, then moves it to its .bin
	 * name and returns the full .bin path. listPackageFiles matches only .bin names, so a package
	 * that is still being written is never listed.
	 */
	static public String writePackageFile(String nazwaBazy, String dostawca, String uuid, int pack, int packs, byte[] buffer) throws Exception {

		final String dirName = ensureDownloadDir(nazwaBazy);
		// With uuid "abc", pack 3 and packs 12 the name is "abc-paczka-0003-of-0012.tmp"; %04d
		// pads to four digits, and larger numbers print in full.
		String tempFileName = dirName + String.format("%s-paczka-%04d-of-%04d.tmp", uuid, pack, packs);
		String renameFileName = dirName + String.format("%s-paczka-%04d-of-%04d.bin", uuid, pack, packs);
		if (dostawca != null && !dostawca.isEmpty()) {
			// Spaces become hyphens and the result is URL-encoded, so "Big Shop/PL" becomes
			// "Big-Shop%2FPL" and cannot add path separators. listPackageFiles repeats this exact
			// encoding, and the two must stay in step.
			final String supplier = URLEncoder.encode(dostawca.replace(" ", "-"), StandardCharsets.UTF_8);
			tempFileName = dirName + String.format("%s-%s-paczka-%04d-of-%04d.tmp", supplier, uuid, pack, packs);
			renameFileName = dirName + String.format("%s-%s-paczka-%04d-of-%04d.bin", supplier, uuid, pack, packs);
		}
		
		File file = new File(tempFileName);
		// A temp file left from an earlier attempt is removed first; the result of delete is not
		// checked.
		if (file.exists()) {
			file.delete();
		}
		try (final FileOutputStream out = new FileOutputStream(new File(tempFileName))) {
			out.write(buffer);
		}
		
		// Files.move without REPLACE_EXISTING fails when the target exists, so an older .bin with
		// the same name is deleted before the move.
		file = new File(renameFileName);
		if (file.exists()) {
			file.delete();
		}
		Files.move(Paths.get(tempFileName), Paths.get(renameFileName));
		return renameFileName;
	}

	/**
	 * Returns the Download subfolder of the base path, with a trailing separator, and creates it
	 * when it is absent. On Windows "C:\data" gives "C:\data\Download\". mkdir creates only the
	 * last level, so the base folder must already exist or an Exception is thrown.
	 */
	static public String ensureDownloadDir(String nazwaBazy) throws Exception {

		String sysTempDir = nazwaBazy;
		if (!sysTempDir.endsWith(File.separator)) {
			sysTempDir += File.separator;
		}
		sysTempDir += "Download";
		sysTempDir += File.separator;

		File dirName = new File(sysTempDir);
		if (!dirName.exists()) {
			if (!dirName.mkdir()) {
				throw new Exception("Nie udalo sie utworzyc katalogu do importu faktur: " + sysTempDir);
			}
		}
		return sysTempDir;
	}

	/**
	 * Works like ensureDownloadDir but for the Upload subfolder, with its own error text.
	 */
	static public String ensureUploadDir(String nazwaBazy) throws Exception {

		String sysTempDir = nazwaBazy;
		if (!sysTempDir.endsWith(File.separator)) {
			sysTempDir += File.separator;
		}
		sysTempDir += "Upload";
		sysTempDir += File.separator;

		File dirName = new File(sysTempDir);
		if (!dirName.exists()) {
			if (!dirName.mkdir()) {
				throw new Exception("Nie udalo sie utworzyc katalogu do eksportu faktur: " + sysTempDir);
			}
		}
		return sysTempDir;
	}

	/**
	 * Returns the full paths of .bin files in the Download folder whose names begin with the uuid,
	 * or with the encoded supplier, a hyphen and the uuid when a supplier is given. These are the
	 * names writePackageFile produces. The order follows Files.list, which is not sorted, and .tmp
	 * files are never included.
	 */
	static public ArrayList<String> listPackageFiles(String nazwaBazy, String dostawca, String uuid) throws Exception {

		ArrayList<String> result = new ArrayList<>();
		final String dirName = ensureDownloadDir(nazwaBazy);
		
		// try-with-resources closes the directory stream, which Files.list keeps open until it is
		// closed.
		try (final Stream<Path> paths = Files.list(Paths.get(dirName))) {
			
			for (Iterator<Path> iterator = paths.iterator(); iterator.hasNext(); ) {
			    Path next = iterator.next();
			    String fileName = next.getFileName().toString();
				String filePrefix = uuid;
				// The prefix does not depend on the entry, so each pass rebuilds the same value.
				if (dostawca != null && !dostawca.isEmpty()) {
					final String supplier = URLEncoder.encode(dostawca.replace(" ", "-"), StandardCharsets.UTF_8);
					filePrefix = String.format("%s-%s", supplier, uuid);
				}			    
			    if (fileName.startsWith(filePrefix) && fileName.endsWith(".bin")) {
			    	result.add(dirName + fileName);
			    }
			}
		}
		return result;
	}
	
	/**
	 * Deletes the file when it exists; a missing file is not an error, and a failed delete is
	 * ignored.
	 */
	static public void deleteFileIfExists(String fileName) { 
		
		File file = new File(fileName);
		if(file.exists()) {
			file.delete();
		}
	}
	
	/**
	 * Records progress on an existing import order: number, package and processed counts, status
	 * and modified stamp. The document is deactivated once the status is error or finished.
	 * Afterwards it refreshes the parameters resource (on the error status only) and the package
	 * list resource, and adds the shop invoice attribute. Throws when task.uuid is null or matches
	 * no document.
	 */
	static public void updateImportOrder(SessionContext session, String nazwaBazy, QueryTask task) throws Exception {
		
		InvoiceSource sources = null;
		DbConnection cID = null;
		try {
			
			sources = session.openSource(nazwaBazy);
			cID = sources.getConnection();
			
			DocRecord.prepare(cID, false);
			ResourceRecord.prepare(cID, false);
			ResourceTextRecord.prepare(cID, false);
			DocResourceRecord.prepare(cID, false);
			
			if (!ResourceRecord.isAvailable() || !ResourceTextRecord.isAvailable() || !DocResourceRecord.isAvailable()) {
				throw new Exception("[aktualizujDokZleceniaImportuFaktur] Brak tablic DlugiZasob, DlugiZasobTxt, DokDlugizasob");
			}
			
			DocRecord doc = null;
			if (task.uuid != null) {
				doc = DocRecord.findByUuid(cID, task.uuid, false);
			}
			if (doc == null) {
				throw new Exception(String.format("[aktualizujDokZleceniaImportuFaktur] Nie znaleziono dokumentu nazwaBazy=%s, uuid=%s",
						nazwaBazy != null ? nazwaBazy : "", task.uuid));
			}
			
			cID.beginTransaction();
			
			if (task.number != null) {
				doc.setNumber(task.number);
			}
			doc.setPackageCount(task.packageCount);
			doc.setProcessedCount(task.processedCount);
			doc.setStatus(task.status.getCode());
			if (task.updatedAt != null) {
				doc.setModifiedDate(task.updatedAt.toDate());
				doc.setModifiedTime((task.updatedAt.getHour() * 3600 + task.updatedAt.getMinute() * 60 + task.updatedAt.getSecond()));
			}
			// Both terminal statuses set Active to 0, and loadExistingOrders selects only
			// Aktywny=1, so such orders are not reloaded.
			if (task.status == ProcessingStatus.spzBladPrzetwarzania || task.status == ProcessingStatus.spzZakonczone) {	
				doc.setActive(0);
			}
			doc.save(true, cID, false);
			
			// On the error status the document update is committed on its own and a new
			// transaction begun. The error status and the deactivation therefore stay saved even
			// when a later resource write fails and is rolled back.
			if (task.status == ProcessingStatus.spzBladPrzetwarzania) {
				cID.commit();
				cID.beginTransaction();
			}

			// Scans the document's resource links for the parameters and package list entries;
			// when several links of one kind exist, the last one listed wins.
			DocResourceRecord parametryZlecenia = null, listaPaczekFaktur = null;
			ArrayList resources = DocResourceRecord.listForDoc(cID, doc.getId(), false);
			for (int i = 0; i < resources.size(); i++) {
				DocResourceRecord res = (DocResourceRecord) resources.get(i);
				if (res.getKind() == DocPartKind.dokdzParametryZlecenia.getCode()) {
					parametryZlecenia = res;
				} else if (res.getKind() == DocPartKind.dokdzListaPaczekFaktur.getCode()) {
					listaPaczekFaktur = res;
				}
			}

			Integer resourceId = null;
			// Parameters are rewritten only on the error status; every other status leaves the
			// stored parameters as they were.
			if (task.status == ProcessingStatus.spzBladPrzetwarzania) {

				final String param = task.getParamsJson();
				if (param != null) {
					// An existing parameters resource has its text overwritten in place; otherwise
					// a new resource and link are created and its id is used.
					if (parametryZlecenia != null) {
						resourceId = parametryZlecenia.getResourceId();
					} else {
						ResourceRecord rec = createParamRecord(cID, ResourceKind.zdzKSeFParametryZlecenia, "", "", "");
						DocResourceRecord parent = new DocResourceRecord();
						parent.setDocId(doc.getId());
						parent.setResourceId(rec.getId());
						parent.setKind(DocPartKind.dokdzParametryZlecenia.getCode());
						parent.save(true, cID, false);
						resourceId = rec.getId();
					}
					ResourceTextRecord.writeText(cID, resourceId, param, false);
					
					// The commit keeps the saved parameters even if the package list write below
					// fails.
					cID.commit();
					cID.beginTransaction();
				}
			}
			// A non-null package list is written as JSON into the existing list resource, or into
			// a new zdzKSeFListaFakturDoImportu resource linked as dokdzListaPaczekFaktur.
			if (task.parts != null) {
				if (listaPaczekFaktur != null) {
					resourceId = listaPaczekFaktur.getResourceId();
				} else {
					ResourceRecord rec = createParamRecord(cID, ResourceKind.zdzKSeFListaFakturDoImportu, "", "", "");
					DocResourceRecord parent = new DocResourceRecord();
					parent.setDocId(doc.getId());
					parent.setResourceId(rec.getId());
					parent.setKind(DocPartKind.dokdzListaPaczekFaktur.getCode());
					parent.save(true, cID, false);
					resourceId = rec.getId();
				}
				ResourceTextRecord.writeText(cID, resourceId, task.getPackageListJson(), false);
			}
			// Each call with a shop invoice id adds a new attribute 429, cut to 255 characters, so
			// repeated calls add more rows.
			if (task.shopInvoiceId != null) { 
				createLimitedEntry(doc.getId(), 429, task.shopInvoiceId).save(true, cID, false);
			}
			
			// The check covers every path, including those that committed and began a new
			// transaction, and closes whichever transaction is open here.
			if (cID.isInTransaction()) {
				cID.commit();
			}
		} catch (Throwable tr) {
			
			if (cID != null && cID.isInTransaction()) {
				cID.rollback();
			}
			throw new Exception(tr.getMessage(), tr);
			
		} finally {
			
			if (cID != null) {
				cID.release();
			}
			if (sources != null) {
				sources.close();
			}
		}
	}
		
	/**
	 * Export counterpart of updateImportOrder: it updates the number, status and modified stamp of
	 * an existing order and deactivates it on error or completion. It then writes the parameters
	 * JSON and the shop invoice attribute. Unlike the import version, the parameters are written
	 * whenever getParamsJson is non-null, whatever the status, and there are no package counts or
	 * package list.
	 */
	static public void updateExportOrder(SessionContext session, String nazwaBazy, ExportTask task) throws Exception {
		
		InvoiceSource sources = null;
		DbConnection cID = null;
		try {
			
			sources = session.openSource(nazwaBazy);
			cID = sources.getConnection();
			
			DocRecord.prepare(cID, false);
			ResourceRecord.prepare(cID, false);
			ResourceTextRecord.prepare(cID, false);
			DocResourceRecord.prepare(cID, false);
			
			if (!ResourceRecord.isAvailable() || !ResourceTextRecord.isAvailable() || !DocResourceRecord.isAvailable()) {
				throw new Exception("[aktualizujDokZleceniaEksportuFaktur] Brak tablic DlugiZasob, DlugiZasobTxt, DokDlugizasob");
			}
			
			DocRecord doc = null;
			if (task.uuid != null) {
				doc = DocRecord.findByUuid(cID, task.uuid, false);
			}
			if (doc == null) {
				throw new Exception(String.format("[aktualizujDokZleceniaEksportuFaktur] Nie znaleziono dokumentu nazwaBazy=%s, uuid=%s",
						nazwaBazy != null ? nazwaBazy : "", task.uuid));
			}
			
			cID.beginTransaction();
			
			if (task.number != null) {
				doc.setNumber(task.number);
			}
			doc.setStatus(task.status.getCode());
			if (task.updatedAt != null) {
				doc.setModifiedDate(task.updatedAt.toDate());
				doc.setModifiedTime((task.updatedAt.getHour() * 3600 + task.updatedAt.getMinute() * 60 + task.updatedAt.getSecond()));
			}
			if (task.status == ExportStatus.szeBladPrzetwarzania || task.status == ExportStatus.szeZlecenieZakonczone) {	
				doc.setActive(0);
			}
			doc.save(true, cID, false);
			
			// Same early commit as for imports, so the error status and deactivation stay saved if
			// the parameters write fails.
			if (task.status == ExportStatus.szeBladPrzetwarzania) {
				cID.commit();
				cID.beginTransaction();
			}
			
			DocResourceRecord parametryZlecenia = null;
			ArrayList resources = DocResourceRecord.listForDoc(cID, doc.getId(), false);
			for (int i = 0; i < resources.size(); i++) {
				DocResourceRecord res = (DocResourceRecord) resources.get(i);
				if (res.getKind() == DocPartKind.dokdzParametryZlecenia.getCode()) {
					parametryZlecenia = res;
				}
			}

			Integer resourceId = null;
			final String param = task.getParamsJson();
			if (param != null) {
				if (parametryZlecenia != null) {
					resourceId = parametryZlecenia.getResourceId();
				} else {
					ResourceRecord rec = createParamRecord(cID, ResourceKind.zdzKSeFParametryZlecenia, "", "", "");
					DocResourceRecord parent = new DocResourceRecord();
					parent.setDocId(doc.getId());
					parent.setResourceId(rec.getId());
					parent.setKind(DocPartKind.dokdzParametryZlecenia.getCode());
					parent.save(true, cID, false);
					resourceId = rec.getId();
				}
				ResourceTextRecord.writeText(cID, resourceId, param, false);
			}

			if (task.shopInvoiceId != null) { 
				createLimitedEntry(doc.getId(), 429, task.shopInvoiceId).save(true, cID, false);
			}
			
			if (cID.isInTransaction()) {
				cID.commit();
			}			
		} catch (Throwable tr) {
			
			if (cID != null && cID.isInTransaction()) {
				cID.rollback();
			}
			throw new Exception(tr.getMessage(), tr);
			
		} finally {
			
			if (cID != null) {
				cID.release();
			}
			if (sources != null) {
				sources.close();
			}
		}
	}
	
	/**
	 * Stores one invoice fetched from KSeF as a tdFakturaKSeF document, unless an active document
	 * of that type already holds the same KSeF number in attribute 311; then its uuid is returned
	 * and nothing is written. It resolves the contractor and then saves, in one transaction, the
	 * document, contractor link, mapped contractor and shop attributes, the invoice's own
	 * attributes, its content and, for automatic imports, the last import date. Throws before
	 * opening anything when the KSeF number is null or empty.
	 */
	static public String saveInvoiceImport(SessionContext session, String nazwaBazy, QueryTask task, InvoiceImportTask invoiceImport) throws Exception {

		InvoiceSource sources = null;
		DbConnection cID = null;
		if (invoiceImport.getKsefNumber() == null || invoiceImport.getKsefNumber().isEmpty()) {
			throw new Exception("Numer faktury Ksef jest wymagany");
		}
		try {

			sources = session.openSource(nazwaBazy);
			cID = sources.getConnection();
			
			DocRecord.prepare(cID, false);
			ResourceRecord.prepare(cID, false);
			ResourceTextRecord.prepare(cID, false);
			DocResourceRecord.prepare(cID, false);
			if (!ResourceRecord.isAvailable() || !ResourceTextRecord.isAvailable() || !DocResourceRecord.isAvailable()) {
				throw new Exception("[zapiszDokFaktury] Brak tablic DlugiZasob, DlugiZasobTxt, DokDlugizasob");
			}
			
			DocRecord doc = null;
			// 311 is also the type saveExportResult writes KSeF numbers under. Matching documents
			// are loaded until an active KSeF invoice turns up, so inactive documents and other
			// types do not block a new import.
			ArrayList found = DocAttribute.findByValue(cID, 311, invoiceImport.getKsefNumber(), false);
			for (int i = 0; i < found.size(); i++) {
				final DocRecord r = DocRecord.load(((DocAttribute) found.get(i)).getDocId(), cID, false);
				if (r.getDocType() == DocType.tdFakturaKSeF.getCode() && r.getActive() == 1) {
					doc = r;
					break;
				}
			}
			if (doc != null) {
				return doc.getUuid();
			}
			
			ContractorInfo contractorInfo = null;
			ContractorInfo contractorInfoByNip = null;
			// With no contractor id given, one is looked up by NIP, and any hit is written back
			// into invoiceImport.
			if (invoiceImport.getContractorId() == null && invoiceImport.getNip() != null) {
				contractorInfoByNip = findContractorByNip(cID, invoiceImport.getNip(), false);
				if (contractorInfoByNip != null) {
					invoiceImport.setContractorId(contractorInfoByNip.id);
				}
			}
			// The mapped contractor is looked up through the resource table for the contractor id,
			// whether it came from the caller or from the NIP lookup just above.
			if (invoiceImport.getMappedContractorId() == null && invoiceImport.getContractorId() != null) {
				contractorInfo = findContractorFromResource(cID, invoiceImport.getContractorId(), false);
				if (contractorInfo != null) {
					invoiceImport.setMappedContractorId(contractorInfo.id);
				}
			}
			// Name and NIP from the mapped contractor win over those from the NIP lookup; when
			// neither lookup found anyone, the values already in invoiceImport are kept.
			if (contractorInfo != null) {
				invoiceImport.setContractorNip(contractorInfo.nip);
				invoiceImport.setContractorName(contractorInfo.name);
			} else if (contractorInfoByNip != null){
				invoiceImport.setContractorNip(contractorInfoByNip.nip);
				invoiceImport.setContractorName(contractorInfoByNip.name);
			}

			doc = new DocRecord();
			doc.setId(null);
			doc.generateUuid();
			doc.setActive(1);
			doc.setDocType(DocType.tdFakturaKSeF.getCode());
			// User and store come from the order task, where saveImportOrder writes back the
			// resolved ids.
			doc.setUserId(task.userId);
			doc.setStoreId(task.storeId);
			doc.setNumber(invoiceImport.getNumber());
			doc.setIssueDate(invoiceImport.getIssueDate());
			doc.setSaleDate(invoiceImport.getSaleDate());
			// KSeF state is 0 for a provisional invoice and 1 otherwise; the KSeF option is 1 when
			// the invoice has an attachment and 0 when not.
			doc.setKsefState(invoiceImport.isProvisional() ? 0 : 1);
			doc.setSellerNip(invoiceImport.getSellerNip());
			doc.setSellerName(invoiceImport.getSellerName());
			doc.setKsefOption(invoiceImport.hasAttachment() ? 1 : 0);
			doc.setNetAmount(invoiceImport.getNetAmount());
			doc.setVatAmount(invoiceImport.getVatAmount());
			doc.setGrossAmount(invoiceImport.getGrossAmount());
			doc.setCurrency(invoiceImport.getCurrency());
			doc.setServerInstanceId(ServerInfo.getInstanceId());
			
			cID.beginTransaction();
			
			doc.save(true, cID, false);

			if (invoiceImport.getContractorId() != null) {
				final DocLink link = new DocLink();
				link.setDocId(doc.getId());
				link.setContractorId(invoiceImport.getContractorId());
				link.save(true, cID, false);
			}
			if (invoiceImport.getMappedContractorId() != null) {
				DocIntAttribute obj = new DocIntAttribute();
				obj.setDocId(doc.getId());
				obj.setValue(invoiceImport.getMappedContractorId());
				obj.setAttrType(1);
				obj.save(true, cID, false);
			}
			// Each shop NIP is matched to a contractor through KontrOpis, and a hit is saved as
			// integer attribute 1000 plus the NIP's position, so the third NIP (i = 2) gives type
			// 1002. A NIP with no match leaves a gap instead of shifting later ones, and the loop
			// stops once the type would pass 9999.
			if (invoiceImport.getShopNips() != null) {
				String[] nip = invoiceImport.getShopNips();
				for (int i = 0; i < nip.length; i++) {

					final Integer kontrId = findContractorIdByDescription(cID, nip[i], false);
					if (kontrId != null) {
						int attr = 1000 + i;
						if (attr > 9999) {
							break;
						}
						DocIntAttribute item = new DocIntAttribute();
						item.setDocId(doc.getId());
						item.setValue(kontrId);
						item.setAttrType(attr);
						item.save(true, cID, false);
					}
				}
			}
			{
				// getAttributes must return an array, empty when there are none; each item gets
				// the new document id and is saved as given, without createLimitedEntry's
				// 255-character cut.
				DocAttribute[] attr = invoiceImport.getAttributes();
				for (int i = 0; i < attr.length; i++) {
					
					DocAttribute item = attr[i];
					item.setDocId(doc.getId());
					item.save(true, cID, false);
				}
			}	
			
			// The full content is written as resource text. Given createParamRecord's argument
			// order, the resource record gets the KSeF number as key, the invoice number as value
			// and the first 255 characters of the content as description.
			if (invoiceImport.getContent() != null) {  
				String key = "";
				final String value = invoiceImport.getContent(); 
				if (value.length() > 255) { 
					key = value.substring(0, 255);
				} else {
					key = value;
				}
				String description = invoiceImport.getNumber();
				final ResourceRecord part = createParamRecord(cID, ResourceKind.zdzKsefFakturaDoImp, invoiceImport.getKsefNumber(), description, key);
				
				ResourceTextRecord.writeText(cID, part.getId(), invoiceImport.getContent(), false);

				DocResourceRecord res = new DocResourceRecord();
				res.setDocId(doc.getId());
				res.setResourceId(part.getId());
				res.setKind(DocPartKind.dokdzFakturaDoImportu.getCode());
				res.save(true, cID, false);
			}
			
			// Only automatic imports move the stored last-import date forward, and
			// readImportSettings starts the next import from that date.
			if (task.importMode == ImportMode.krzAutomatyczne && invoiceImport.getImportDate() != null) {

				ConfigEntry ent = new ConfigEntry();
				ent.setSection("KSeFKonfig");
				ent.setKey(ConfigKey.DataOstImportuFakturKsef.getKey());
				ent.setValue(invoiceImport.getImportDate().toText());
				ent.save(true, cID, false);
			}	
			
			cID.commit();
			return doc.getUuid();
		
		} catch (Throwable tr) {
			
			if (cID != null && cID.isInTransaction()) {
				cID.rollback();
			}
			throw new Exception(tr.getMessage(), tr);
			
		} finally {
			
			if (cID != null) {
				cID.release();
			}
			if (sources != null) {
				sources.close();
			}
		}
	}
	
	/**
	 * Rebuilds a QueryTask from a stored order document: enums come from the stored codes,
	 * timestamps from a date plus seconds of day, and the parameters and package list JSON from
	 * linked text resources. packageCount is then replaced by the number of matching .bin files in
	 * the Download folder, so it counts packages present on disk. Uses the caller's connection and
	 * does not release it.
	 */
	static private QueryTask loadImportOrder(DbConnection cID, String nazwaBazy, String dostawca, int dokId) throws Exception {
		
		try {
			
			DocRecord doc = DocRecord.load(dokId, cID, false);
			QueryTask result = new QueryTask();
			result.docId = doc.getId();
			result.ksefMode = KsefMode.fromCode(doc.getKsefMode());
			result.taskKind = TaskKind.fromCode(doc.getTaskKind());
			result.status = ProcessingStatus.fromCode(doc.getStatus());
			result.packageCount = doc.getPackageCount();
			result.processedCount = doc.getProcessedCount();
			// atSecondOfDay turns stored seconds back into a time, so 50730 on a date gives
			// 14:05:30 on that date.
			result.createdAt = doc.getCreatedDate().atSecondOfDay(doc.getCreatedTime());
			result.updatedAt = doc.getModifiedDate().atSecondOfDay(doc.getModifiedTime());
			result.flag = doc.getFlag() == 1;
			// A document with no stored import mode is treated as an automatic import.
			if (doc.getImportMode() != null) {
				result.importMode = ImportMode.fromCode(doc.getImportMode());
			} else {
				result.importMode = ImportMode.krzAutomatyczne;
			}
			result.origin = OrderOrigin.valueOf(result.importMode.name());
			result.userId = doc.getUserId();
			result.storeId = doc.getStoreId();
			result.uuid = doc.getUuid();
			// An empty stored number leaves result.number unset, so only non-empty numbers reach
			// the task; getNumber must not return null here.
			if (!doc.getNumber().isEmpty()) {
				result.number = doc.getNumber();
			}
			ArrayList resources = DocResourceRecord.listForDoc(cID, doc.getId(), false);
			for (int i = 0; i < resources.size(); i++) {
				DocResourceRecord r = (DocResourceRecord) resources.get(i);
				if (r.getKind() == DocPartKind.dokdzParametryZlecenia.getCode()) {
					result.setParamsJson(ResourceTextRecord.readText(cID, r.getResourceId(), false));
				} else if (r.getKind() == DocPartKind.dokdzListaPaczekFaktur.getCode()) {
					result.setPackageListJson(ResourceTextRecord.readText(cID, r.getResourceId(), false));
				}
			}

			result.packageCount = listPackageFiles(nazwaBazy, dostawca, result.uuid).size();
			
			return result;
			
		} catch (Throwable tr) {
			
			throw new Exception(tr.getMessage(), tr);
		}
	}

	/**
	 * Export counterpart of loadImportOrder: same fields and defaults, but it reads only the
	 * parameters resource and has no package counts or package files.
	 */
	static private ExportTask loadExportOrder(DbConnection cID, String nazwaBazy, String dostawca, int dokId) throws Exception {
		
		try {
			
			DocRecord doc = DocRecord.load(dokId, cID, false);
			ExportTask result = new ExportTask();
			result.docId = doc.getId();
			result.ksefMode = KsefMode.fromCode(doc.getKsefMode());
			result.taskKind = TaskKind.fromCode(doc.getTaskKind());
			result.status = ExportStatus.fromCode(doc.getStatus());
			result.createdAt = doc.getCreatedDate().atSecondOfDay(doc.getCreatedTime());
			result.updatedAt = doc.getModifiedDate().atSecondOfDay(doc.getModifiedTime());
			result.flag = doc.getFlag() == 1;
			if (doc.getImportMode() != null) {
				result.importMode = ImportMode.fromCode(doc.getImportMode());
			} else {
				result.importMode = ImportMode.krzAutomatyczne;
			}
			result.origin = OrderOrigin.valueOf(result.importMode.name());
			result.userId = doc.getUserId();
			result.storeId = doc.getStoreId();
			result.uuid = doc.getUuid();
			if (!doc.getNumber().isEmpty()) {
				result.number = doc.getNumber();
			}
			ArrayList resources = DocResourceRecord.listForDoc(cID, doc.getId(), false);
			for (int i = 0; i < resources.size(); i++) {
				DocResourceRecord r = (DocResourceRecord) resources.get(i);
				if (r.getKind() == DocPartKind.dokdzParametryZlecenia.getCode()) {
					result.setParamsJson(ResourceTextRecord.readText(cID, r.getResourceId(), false));
				}
			}
			return result;
			
		} catch (Throwable tr) {
			
			throw new Exception(tr.getMessage(), tr);
		}
	}
	
	/**
	 * Reloads every active KSeF order whose task kind is batch invoice import or batch export,
	 * lowest DokId first. It returns those whose status is neither error nor finished, as
	 * ExportTask or QueryTask objects mixed in one untyped list. nazwaBazy and dostawca are passed
	 * on so import orders can count their package files.
	 */
	static public ArrayList loadExistingOrders(SessionContext session, String nazwaBazy, String dostawca) throws Exception {

		InvoiceSource sources = null;
		DbConnection cID = null;
		ArrayList result = new ArrayList<>();
		
		try {
			
			sources = session.openSource(dostawca);
			cID = sources.getConnection();

			DocRecord.prepare(cID, false);
			ResourceRecord.prepare(cID, false);
			ResourceTextRecord.prepare(cID, false);
			DocResourceRecord.prepare(cID, false);
			
			if (!ResourceRecord.isAvailable() || !ResourceTextRecord.isAvailable() || !DocResourceRecord.isAvailable()) {
				throw new Exception("[wczytajIstniejaceZlecenia] Brak tablic DlugiZasob, DlugiZasobTxt, DokDlugizasob");
			}
			
			// The named parameters bind the document type and the two task kinds; Aktywny=1 leaves
			// out orders that the update methods deactivated.
			String query = "select DokId, Opcja1 from Dok where TypDok=:dTypDok and Opcja1 in (:dOpcja1a, :dOpcja1b) "
					+ "and Aktywny=1 order by DokId";
			ArrayList params = SqlParams.createList();
			params.add(SqlParams.param("dTypDok", DocType.tdZlecenieKSeF.getCode()));
			params.add(SqlParams.param("dOpcja1a", TaskKind.ktzImpWsadFaktur.getCode()));
			params.add(SqlParams.param("dOpcja1b", TaskKind.ktzEkspWsadFaktur.getCode()));
			
			try (DbCursor cur = cID.query(query, params, null, false)) {
				
				while (cur.next()) {
					 
					 ValueSource src = cur.getRow();
					 Integer dokId = ValueConverter.toInteger(src.getValue("DokId"));
					 
					 TaskKind kind = TaskKind.fromCode(ValueConverter.toInteger(src.getValue("Opcja1")));
					 // Only the two kinds selected by the query reach this switch, which has no
					 // default branch.
					 switch (kind) {
						 case ktzEkspWsadFaktur: {
							 
							 // Runs on the same connection while the cursor is still open; the
							 // load methods do not release it.
							 ExportTask request = loadExportOrder(cID, nazwaBazy, dostawca, dokId);
							 if (request.status != ExportStatus.szeBladPrzetwarzania 
								 && request.status != ExportStatus.szeZlecenieZakonczone) {
								result.add(request);
							}
						}break;
						 case ktzImpWsadFaktur: {
							 
							 QueryTask request = loadImportOrder(cID, nazwaBazy, dostawca, dokId);
							 if (request.status != ProcessingStatus.spzBladPrzetwarzania 
								 && request.status != ProcessingStatus.spzZakonczone) {
								result.add(request);
							}
						}break;
					}
				}
			}
		} catch (Throwable tr) {
			
			if (cID != null && cID.isInTransaction()) {
				cID.rollback();
			}
			throw new Exception(tr.getMessage(), tr);
			
		} finally {
			
			if (cID != null) {
				cID.release();
			}
			if (sources != null) {
				sources.close();
			}
		}
		return result;		
	}
	
	/**
	 * Returns the first contractor whose NIP equals the given one, or null. When the database
	 * defines SetNumberOnly, both sides pass through it on SQL Server (with the dbo. prefix) and
	 * Sybase, so stored NIPs are compared on the function's output. Other dialects keep the plain
	 * equality query, which prefers active contractors and then the lowest KontrId. The
	 * function-based queries have no ORDER BY.
	 */
	static private ContractorInfo findContractorByNip(DbConnection cID, String nip, boolean transactionOn) throws Exception {
		
		ContractorInfo info = null;
		
		try {
			
			String query = "select KontrId, Nazwa, Nip "
					     + "from Kontrahent where Nip = :dNip order by Aktywny desc, KontrId asc";			
			if (cID.hasFunction("SetNumberOnly")) {
				if (cID.getDialect() == DbDialect.MS_SQL_SERVER) {
					query = "select KontrId, Nazwa, Nip "
						     + "from Kontrahent where dbo.SetNumberOnly(Nip) = dbo.SetNumberOnly(:dNip)";
				} else if (cID.getDialect() == DbDialect.SYBASE) {
					query = "select KontrId, Nazwa, Nip "
						     + "from Kontrahent where SetNumberOnly(Nip) = SetNumberOnly(:dNip)";
				}
			}
			
			ArrayList params = SqlParams.createList();
			params.add(SqlParams.param("dNip", nip));
						
			try (DbCursor cur = cID.query(query, params, null, false)) {
				
				while (cur.next()) {
					 
					 ValueSource src = cur.getRow();
					 Integer kontrId = src.getInteger("KontrId");
					 // Rows with a null KontrId are skipped; the first row with an id fills the
					 // result and ends the loop.
					 if (kontrId != null) {
						info = new ContractorInfo();
						info.id = kontrId;
						info.name = src.getString("Nazwa");
						info.nip = src.getString("Nip");
						
						break;
					 }
				}
			}
			
		} catch (Throwable tr) {
			throw new Exception(tr.getMessage(), tr);

		} finally {
			
			// When transactionOn is true the method releases the connection itself; every call in
			// this class passes false, so cID stays usable.
			if (transactionOn) {
				cID.release();
			}
		}
		
		return info;
	}
	
	/**
	 * Looks up Zasob rows of table 1096 for the given id. For each row whose Typ starts with D or
	 * d, the rest of Typ is read as a contractor id and that contractor's name and NIP are
	 * fetched. A row yields a result only when the contractor exists with a non-null name, and
	 * later rows overwrite earlier ones. Returns null when no row qualifies.
	 */
	static private ContractorInfo findContractorFromResource(DbConnection cID, Integer kontrId, boolean transactionOn) throws Exception {
		
		ContractorInfo info = null;
		
		try {
			
			String query = "select * from Zasob where Tabela = :dTabela and Id = :dKontrId";			
			ArrayList params = SqlParams.createList();
			params.add(SqlParams.param("dTabela", 1096));
			params.add(SqlParams.param("dKontrId", kontrId));
				
			try (DbCursor cur = cID.query(query, params, null, false)) {
				
				while (cur.next()) {
					
					ValueSource src = cur.getRow();
					
					String typ = src.getString("Typ");
					if (typ.toUpperCase().startsWith("D")) { 
						
						String nazwa = null;
						String nip = null;
					 
						// Typ "D125" gives contractor id 125; a non-numeric remainder throws
						// NumberFormatException, which is rethrown wrapped.
						kontrId = Integer.parseInt(typ.substring(1));
						
						query = "select Nazwa, Nip from Kontrahent where KontrId = :dKontrId";
						
						params = SqlParams.createList();
						params.add(SqlParams.param("dKontrId", kontrId));
					
						ValueSource src_c = cID.queryRow(query, params, null, false);
						if (src_c != null) {
							
							nazwa = src_c.getString("Nazwa");
							nip = src_c.getString("Nip");
						}						
						if (kontrId != null && nazwa != null) {
							info = new ContractorInfo();
							info.id = kontrId;
							info.name = nazwa;
							info.nip = nip;
						}
					 }
				}
			}
			
		} catch (Throwable tr) {
			throw new Exception(tr.getMessage(), tr);

		} finally {
			
			if (transactionOn) {
				cID.release();
			}
		}
		
		return info;
	}
	
	/**
	 * Returns the highest KontrId whose KontrOpis entry has the shop-NIP meaning and exactly the
	 * given text, or null when there is none.
	 */
	static private Integer findContractorIdByDescription(DbConnection cID, String text, boolean transactionOn) throws Exception {

		Integer result = null;
		
		try {
			
			String query = "KontrId from KontrOpis where Znaczenie=:dZnaczenie and Tekst=:dTekst order by KontrId desc";
			// The single-row limit depends on the dialect: MySQL and PostgreSQL get a trailing
			// limit 1 and all others a leading top 1, so the same query tail is wrapped two ways.
			if (cID.getDialect() == DbDialect.MYSQL || cID.getDialect() == DbDialect.POSTGRESQL) {
				query = "select " + query + " limit 1"; 
			} else {
				query = "select top 1 " + query; 
			}
						
			ArrayList params = SqlParams.createList();
			params.add(SqlParams.param("dZnaczenie", OptionMeaning.znkoIdWewnSklepuZNipKSeF.getCode()));
			params.add(SqlParams.param("dTekst", text));
						
			try (DbCursor cur = cID.query(query, params, null, false)) {
				 if (cur.next()) {
					 ValueSource src = cur.getRow();
					 result = src.getInteger("KontrId");
				 }
			}
			
		} catch (Throwable tr) {
			throw new Exception(tr.getMessage(), tr);

		} finally {
			
			if (transactionOn) {
				cID.release();
			}
		}
		
		return result;
	}
	
	/**
	 * Reads the KSeF import settings into AuthParams, or returns null when imports are blocked on
	 * shops by the head-office setting or the import switch is missing or "0". Start date
	 * precedence is the stored last import date, then the configured date plus hour:minute when
	 * the from-date switch is 1, then now, which is also saved as the last import date. Subject
	 * type, date filter, refresh interval, attachment filter, KSeF mode, server user and shop
	 * identifier are mapped too.
	 */
	static public AuthParams readImportSettings(SessionContext session, String nazwaBazy) throws Exception {
		
		InvoiceSource sources = null;
		DbConnection cID = null;
		try {
			sources = session.openSource(nazwaBazy);
		
			cID = sources.getConnection();
			
			ConfigEntry narzucacFaktDostPobraneZKSEFNaSklepy = ConfigEntry.find(cID, "PoleceniaZCentrali", "NarzucacFaktDostPobraneZKSEFNaSklepy", false); 
			if (narzucacFaktDostPobraneZKSEFNaSklepy != null) {
				// Checked before any other setting, so blocked shops return null without reading
				// the KSeF section.
				if (SellerLockMode.fromValue(narzucacFaktDostPobraneZKSEFNaSklepy.getValue()) == SellerLockMode.nfdTakBlokadaImportuKsefNaSklepie) {
					return null;
				}
			}
			
			ConfigEntry czyImportFaktur = ConfigEntry.find(cID, "KSeFKonfig", ConfigKey.CzyImportFaktur.getKey(), false);
			ConfigEntry dataImportu = ConfigEntry.find(cID, "KSeFKonfig", ConfigKey.DataImportu.getKey(), false);
			ConfigEntry godzinaMinutaImportu = ConfigEntry.find(cID, "KSeFKonfig", ConfigKey.GodzinaMinutaImportu.getKey(), false);
			ConfigEntry typPodmiotu = ConfigEntry.find(cID, "KSeFKonfig", ConfigKey.TypPodmiotu.getKey(), false);
			ConfigEntry czasOdswiezania = ConfigEntry.find(cID, "KSeFKonfig", ConfigKey.CzasOdswierzania.getKey(), false);
			ConfigEntry typDatyOd = ConfigEntry.find(cID, "KSeFKonfig", ConfigKey.TypDatyOd.getKey(), false);
			ConfigEntry czyImportOdWskazanejDaty = ConfigEntry.find(cID, "KSeFKonfig", ConfigKey.CzyImportOdWskazanejDaty.getKey(), false);
			ConfigEntry czyZalaczniki = ConfigEntry.find(cID, "KSeFKonfig", ConfigKey.CzyZalaczniki.getKey(), false);
			ConfigEntry dataOstImportuFakturKsef = ConfigEntry.find(cID, "KSeFKonfig", ConfigKey.DataOstImportuFakturKsef.getKey(), false);
			ConfigEntry trybObslugiKsef = ConfigEntry.find(cID, "Sprzedaz", ConfigKey.TrybObslugiKsef.getKey(), false);
			ConfigEntry srvUzId = ConfigEntry.find(cID, "KSeFKonfig", ConfigKey.SrvUzId.getKey(), false);
			
			// A missing switch counts as off; any value other than "0" turns imports on.
			if (czyImportFaktur == null || czyImportFaktur.getValue().equalsIgnoreCase("0")) {
				return null;
			}
			
			AuthParams result = new AuthParams();
			result.setAutoEnabled(ModuleActivationChecker.hasCentralaModules(session, nazwaBazy));
			
			if (typPodmiotu != null) {
				SubjectCode subjectType = SubjectCode.fromValue(typPodmiotu.getValue());
				// Subject codes outside these three cases leave the filter's subject type unset.
				switch (subjectType) {
					case Podmiot2Nabywca: 
					{
						result.getFilter().setSubjectType(SubjectKind.kstSubject2);
					}break;
					case Podmiot3: 
					{
						result.getFilter().setSubjectType(SubjectKind.kstSubject3);
					}break;
					case PodmiotUpowazniony:
					{
						result.getFilter().setSubjectType(SubjectKind.kstSubjectAuthorized);
					}break;
				}
			}
			if (typDatyOd != null) {
				FilterType dateType = FilterType.fromValue(typDatyOd.getValue());
				result.getFilter().setDateType(dateType);
			}
			// When this switch is "1", the import date and hour:minute entries must exist and
			// parse.
			if (czyImportOdWskazanejDaty != null && czyImportOdWskazanejDaty.getValue().equalsIgnoreCase("1")) { 
				
				DateTimeValue date = DateFormatter.parse(dataImportu.getValue());
				// "07:30" adds 7*60 + 30 = 450 minutes. A value without exactly one colon adds
				// nothing, and an empty side counts as 0, so ":15" adds 15 minutes.
				String[] hhmm = godzinaMinutaImportu.getValue().split("[:]");
				if (hhmm.length == 2) {
					
					int minuty = 0; 
					if (!hhmm[0].isEmpty()) {
						minuty += Integer.parseInt(hhmm[0]) * 60;
					}
					if (!hhmm[1].isEmpty()) {
						minuty += Integer.parseInt(hhmm[1]);
					}
					date = date.plusMinutes(minuty);
				}
				result.setImportFrom(date);
			}
			// A stored last import date replaces any date computed above, so a configured start
			// date applies only until the first automatic import records one.
			if (dataOstImportuFakturKsef != null) {
				
				DateTimeValue dataOstImportu = DateFormatter.parse(dataOstImportuFakturKsef.getValue());
				result.setImportFrom(dataOstImportu);
			}
			// Reached only when neither date is set: now becomes the start and is saved at once,
			// without an explicit transaction, so the next call reads it back.
			if (result.getImportFrom() == null) { 
				DateTimeValue dataOstImportu = DateFormatter.now();
				result.setImportFrom(dataOstImportu);
				
				ConfigEntry last = new ConfigEntry();
				last.setSection("KSeFKonfig");
				last.setKey(ConfigKey.DataOstImportuFakturKsef.getKey());
				last.setValue(dataOstImportu.toText());
				last.save(true, cID, false);
			}
			
			if (czasOdswiezania != null) {
				IntervalType interval = IntervalType.fromValue(czasOdswiezania.getValue());
				// Intervals are set in seconds: 30 minutes is 1800, 1.5 hours is 5400 and 3 hours
				// is 10800; any other value leaves the interval unset.
				switch (interval) {
					case CO_30_MIN: result.setRefreshInterval(1800L);		break;
					case CO_1_GODZ: result.setRefreshInterval(3_600L);		break;
					case CO_1_30_GODZ: result.setRefreshInterval(5_400L);	break;
					case CO_2_GODZ: result.setRefreshInterval(7_200L);		break;
					case CO_3_GODZ: result.setRefreshInterval(10_800L);		break;
				}
			}
			if (czyZalaczniki != null) {
				AttachmentFilter attachmentType = AttachmentFilter.fromValue(czyZalaczniki.getValue());
				switch (attachmentType) {
					// A null attachment filter means invoices are taken with or without
					// attachments.
					case Wszystkie: {
						result.getFilter().setWithAttachment(null);
					}break;
					case BezZalacznika: {
						result.getFilter().setWithAttachment(false);
					}break;
					case ZZalacznikiem: {
						result.getFilter().setWithAttachment(true);
					}break;
				}
			}
			
			if (trybObslugiKsef != null) {
				// parseInt throws on a non-numeric mode, and the exception is rethrown wrapped, so
				// the whole settings read fails.
				result.setKsefMode(KsefMode.fromCode(Integer.parseInt(trybObslugiKsef.getValue())));
			}
			
			if (srvUzId != null) { 
				
				// The same configured id becomes both the user id and the server user id.
				Integer uzId = Integer.parseInt(srvUzId.getValue());
				result.setUserId(uzId);  
				result.setServerUserId(uzId); 
			}
			
			Integer shop;
			ShopRecord obj;
			
			// The shop identifier is read only when the network shop count is positive. Any
			// failure to parse or load the shop record is printed and ignored, so the settings are
			// still returned, just without an identifier.
			shop = ConfigEntry.getIntValue(cID, "IleSklepowWSieci");
			if (shop != null && shop > 0) {
			
				String shopRef = ConfigEntry.getParamValue(cID, PcmParameter.pcmparFirmaNrSklepu);
				try {
					obj = ShopRecord.load(cID, Integer.parseInt(shopRef), true, false);
					if (obj != null) { 
						result.setShopIdentifier(obj.getIdentifier()); 
					}
					
				} catch (Throwable tr) {
					tr.printStackTrace();
				}
			}
			
			return result;
			
		} catch (Throwable tr) {
			throw new Exception(tr.getMessage(), tr);
			
		} finally {
			if (cID != null) {
				cID.release();
			}
			if (sources != null) {
				sources.close();	
			}
		}
	}
	
	/**
	 * Export counterpart of saveImportOrder, with the same existing-uuid shortcut, timestamp rules
	 * and store fallback. The user id goes straight from task.userId to IdSequence.getDefault,
	 * without a settings step, and no package count or filter attributes are stored. Only the
	 * parameters resource is saved with the document.
	 */
	static public String saveExportOrder(SessionContext session, String nazwaBazy, ExportTask task) throws Exception {

		InvoiceSource sources = null;
		DbConnection cID = null;
		try {

			sources = session.openSource(nazwaBazy);
			cID = sources.getConnection();

			DocRecord.prepare(cID, false);
			ResourceRecord.prepare(cID, false);
			ResourceTextRecord.prepare(cID, false);
			DocResourceRecord.prepare(cID, false);
			if (!ResourceRecord.isAvailable() || !ResourceTextRecord.isAvailable() || !DocResourceRecord.isAvailable()) {
				throw new Exception("[zapiszDokZleceniaEksportuFaktur] Brak tablic DlugiZasob, DlugiZasobTxt, DokDlugizasob");
			}

			DocRecord doc = null;
			if (task.uuid != null) {
				doc = DocRecord.findByUuid(cID, task.uuid, false);
			}
			if (doc != null) {
				
				if (task.number != null) {
					doc.setNumber(task.number);
				}
				if (task.updatedAt != null) {
					doc.setModifiedDate(task.updatedAt.toDate());
					doc.setModifiedTime((task.updatedAt.getHour() * 3600 + task.updatedAt.getMinute() * 60 + task.updatedAt.getSecond()));
				}
				doc.save(true, cID, false);
				return doc.getUuid();
			}
			
			doc = new DocRecord();
			doc.setId(null);
			doc.generateUuid();
			doc.setDocType(DocType.tdZlecenieKSeF.getCode());
			doc.setTaskKind(task.taskKind.getCode());
			doc.setStatus(task.status.getCode());
			doc.setKsefMode(task.ksefMode.getCode());
			doc.setFlag(task.flag ? 1 : 0);
			doc.setImportMode(task.importMode.getCode());
			doc.setActive(1);
			doc.setCreatedDate(task.createdAt.toDate());
			doc.setCreatedTime((task.createdAt.getHour() * 3600 + task.createdAt.getMinute() * 60 + task.createdAt.getSecond()));
			if (task.updatedAt != null) {
				doc.setModifiedDate(task.updatedAt.toDate());
				doc.setModifiedTime((task.updatedAt.getHour() * 3600 + task.updatedAt.getMinute() * 60 + task.updatedAt.getSecond()));
			} else {
				doc.setModifiedDate(doc.getCreatedDate());
				doc.setModifiedTime(doc.getCreatedTime());
			}
				
			Integer userId = task.userId;
			if (userId == null) {
				userId = IdSequence.getDefault(cID, false);
			}
			doc.setUserId(userId);
			task.userId = doc.getUserId();
			
			Integer storeId = task.storeId != null ? task.storeId : DefaultValues.findDefault(cID, false);
			if (storeId == null) {
				storeId = DefaultValues.findFirst(cID, false);
			}
			doc.setStoreId(storeId);
			task.storeId = doc.getStoreId(); 
			
			if (task.number != null) {
				doc.setNumber(task.number);
			}
			doc.setServerInstanceId(ServerInfo.getInstanceId());
			
			// The transaction covers just the document row and its parameters resource and link.
			cID.beginTransaction();
						
			doc.save(true, cID, false);

			final String parametryZlecenia = task.getParamsJson();
			if (parametryZlecenia != null) {
				final ResourceRecord part = createParamRecord(cID, ResourceKind.zdzKSeFParametryZlecenia, "", "", "");

				ResourceTextRecord.writeText(cID, part.getId(), parametryZlecenia, false);

				DocResourceRecord parent = new DocResourceRecord();
				parent.setDocId(doc.getId());
				parent.setResourceId(part.getId());
				parent.setKind(DocPartKind.dokdzParametryZlecenia.getCode());
				parent.save(true, cID, false);
			}
			
			cID.commit();

			return doc.getUuid(); 
		
		} catch (Throwable tr) {
			
			if (cID != null && cID.isInTransaction()) {
				cID.rollback();
			}
			throw new Exception(tr.getMessage(), tr);
			
		} finally {
			
			if (cID != null) {
				cID.release();
			}
			if (sources != null) {
				sources.close();
			}
		}
	}
	
	/**
	 * Opens the source, checks the long-resource tables and returns a new InvoiceIdCursor built
	 * from the open source and the invoice ids. The connection taken here is released in finally,
	 * but the source is not closed on success; it is handed to the returned cursor.
	 */
	static public InvoiceJsonProvider createInvoiceJsonProvider(SessionContext session, String nazwaBazy, Integer[] fa) throws Exception
	{
		InvoiceSource src = null;
		DbConnection cID = null;
		try {
		
			src = session.openSource(nazwaBazy);
			cID = src.getConnection();			
			DocRecord.prepare(cID, false);
			ResourceRecord.prepare(cID, false);
			ResourceTextRecord.prepare(cID, false);
			DocResourceRecord.prepare(cID, false);
			if (!ResourceRecord.isAvailable() || !ResourceTextRecord.isAvailable() || !DocResourceRecord.isAvailable()) {
				throw new Exception("[createFaktJsonProv] Brak tablic DlugiZasob, DlugiZasobTxt, DokDlugizasob");
			}
		
			return new InvoiceIdCursor(src, fa);
			
		} catch (Throwable tr) {
			
			// On any failure, missing tables included, the source is closed here, because no
			// cursor will receive it.
			if (src != null) {
				src.close();
			}
			throw new Exception(tr.getMessage(), tr);
				
		} finally {
			
			if (cID != null) {
				cID.release();
			}
		}
	}
	
	/**
	 * Stamps the current time into the WatekZlecenWsadowychOstCzas entry of section Ksef_KonfAPI
	 * with a single save and no explicit transaction; errors are rethrown with the method's tag in
	 * front.
	 */
	static public void updateImportWatchTime(SessionContext session, String nazwaBazy) throws Exception {
		
		InvoiceSource src = null;
		DbConnection cID = null;
		
		try {
		
			src = session.openSource(nazwaBazy);
			cID = src.getConnection();

			ConfigEntry srecCfg = new ConfigEntry();
			srecCfg.setSection("Ksef_KonfAPI");
			srecCfg.setKey("WatekZlecenWsadowychOstCzas");
			srecCfg.setValue(DateFormatter.now().toText());
			srecCfg.save(true, cID, false);
			
		} catch (Throwable tr) {
			throw new Exception("[aktualizujCzasWatku] " + tr.getMessage(), tr);
			
		} finally {
			
			if (cID != null) {
				cID.release();
			}
			if (src != null) {
				src.close();
			}
		}
	}
	
	/**
	 * Saves the given server version string as PcKsef_ServerVersion in section Sesja with a single
	 * save; errors are rethrown with the method's tag in front.
	 */
	static public void saveServerVersion(SessionContext session, String nazwaBazy, ServerVersionInfo info) throws Exception {
		
		InvoiceSource src = null;
		DbConnection cID = null;
		
		try {
		
			src = session.openSource(nazwaBazy);
			cID = src.getConnection();

			ConfigEntry srecCfg = new ConfigEntry();
			srecCfg.setSection("Sesja");
			srecCfg.setKey("PcKsef_ServerVersion");
			srecCfg.setValue(info.getVersion());
			
			srecCfg.save(true, cID, false);
			
		} catch (Throwable tr) {
			throw new Exception("[zapiszInformacjeOWersji] " + tr.getMessage(), tr);
			
		} finally {
			
			if (cID != null) {
				cID.release();
			}
			if (src != null) {
				src.close();
			}
		}		
	}
		
	/**
	 * Builds an ExportContext that maps each document number (NrDok) to its DokId for the task's
	 * document ids, reading Dok in batches of at most 64 ids per query. Errors are rethrown with
	 * the order number added.
	 */
	static public ExportContext loadExportContext(SessionContext session, String nazwaBazy, ExportTask cmd) throws Exception {
		
		InvoiceSource src = null;
		DbConnection cID = null;
		
		ExportContext result = new ExportContext();
		try {
			
			src = session.openSource(nazwaBazy);
			cID = src.getConnection();

			final Integer[] fa = cmd.getDocIds();
			
			int current = 0;
			// 150 ids give three queries of 64, 64 and 22 ids (indexes 0-63, 64-127 and 128-149);
			// an empty array runs no query.
			while (current < fa.length && (fa.length - current) > 0) {
				
				StringBuilder idsStr = new StringBuilder(128);
				ArrayList params = SqlParams.createList();
				
				int start = current;
				int end = Math.min(current + 64, fa.length);
				
				for (int i = start; i < end; i++) { 
					if (idsStr.length() > 0) {
						idsStr.append(",");
					}
					// Parameter names use the overall index, such as dDokId64 in the second batch,
					// and each batch builds its own parameter list.
					String key = "dDokId" + i;
					idsStr.append(":").append(key);
					params.add(SqlParams.param(key, fa[i]));
				}
				
				current = end;
				
				String query = String.format("select DokId, NrDok from Dok where DokId in (%s)", idsStr.toString());
				try (DbCursor cur = cID.query(query, params, null, false)) {
					while (cur.next()) {
						ValueSource item = cur.getRow();
						// Results are keyed by number, so when two documents share a NrDok the row
						// read later replaces the earlier one.
						result.put(item.getString("NrDok"), item.getInteger("DokId"));
					}
				}
			}
			return result;
			
		} catch (Throwable tr) {
			 
			 final String errMsg = String.format("[odczytajKontekstEkspFakt] Zlecenie=%s, Blad=%s", cmd.number, tr.getMessage());
			 throw new Exception(errMsg, tr);
			
		} finally {
			
			if (cID != null) {
				cID.release();
			}
			if (src != null) {
				src.close();
			}
		}		
	}

	/**
	 * Writes one export outcome back to its invoice document: KSeF state and send mode, number and
	 * session attributes, the order number and the UPO text, the last stored at most once. The
	 * document is found through the context by number, and a number missing from the context is
	 * skipped without error. All writes run in one transaction, and errors are rethrown with the
	 * document number added.
	 */
	static public void saveExportResult(SessionContext session, String nazwaBazy, ExportContext context, ExportTask task, ExportResult result) throws Exception {
		
		InvoiceSource src = null;
		DbConnection cID = null;
		
		try {
			
			src = session.openSource(nazwaBazy);
			cID = src.getConnection();
			
			Integer docId = context.findDocId(result.getDocNumber());
			if (docId == null) {
				return; 
			}
			
			cID.beginTransaction();
			
			DocRecord doc = DocRecord.load(docId, cID, false);
			
			// State and send option are updated only when a state is present, and getSendMode must
			// then be non-null.
			if (result.getKsefState() != null) { 
				
				doc.setKsefState(result.getKsefState());
				doc.setKsefOption(result.getSendMode().getCode());
				doc.save(true, cID, false);
			}
			// Each non-null value is saved as a new attribute: 311 for the KSeF number, 328
			// session number, 417 send session id, 323 added-to-KSeF value and 310 order number;
			// none is cut to 255 characters.
			if (result.getKsefNumber() != null) { 
				
				DocAttribute item = new DocAttribute();
				item.setDocId(docId);
				item.setAttrType(311);
				item.setValue(result.getKsefNumber());
				item.save(true, cID, false);
			}
			if (result.getSessionNumber() != null) { 
				
				DocAttribute item = new DocAttribute();
				item.setDocId(docId);
				item.setAttrType(328);
				item.setValue(result.getSessionNumber());
				item.save(true, cID, false);
			}
			if (result.getSendSessionId() != null) { 
				
				DocAttribute item = new DocAttribute();
				item.setDocId(docId);
				item.setAttrType(417);
				item.setValue(result.getSendSessionId());
				item.save(true, cID, false);
			}
			if (result.getAddedToKsef() != null) { 
				
				DocAttribute item = new DocAttribute();
				item.setDocId(docId);
				item.setAttrType(323);
				item.setValue(result.getAddedToKsef()); 
				item.save(true, cID, false);
			}
			if (task.number != null) { 
				
				DocAttribute item = new DocAttribute();
				item.setDocId(docId);
				item.setAttrType(310);
				item.setValue(task.number);
				item.save(true, cID, false);
			}
			
			if (result.getUpo() != null) { 
				
				// If the document already has a dokdzUPO link, the loop stops there and the new
				// UPO is not stored, so the first UPO saved is kept.
				ArrayList resources = DocResourceRecord.listForDoc(cID, docId, false);
				
				DocResourceRecord upoRecord = null;
				for (int i = 0; i < resources.size(); i++) {
					
					DocResourceRecord res = (DocResourceRecord) resources.get(i);
					if (res.getKind() == DocPartKind.dokdzUPO.getCode()) {
						upoRecord = res;
						break;
					}
				}
				if (upoRecord == null) {
					
					DocResourceRecord parent = new DocResourceRecord();
					String key = "";
					
					// The resource description is the first 255 characters of the UPO text, its
					// value is the session number cut to 255 or empty, and its key is the order
					// number; the full UPO is written as text afterwards.
					final String value = result.getUpo(); 
					if (value.length() > 255) { 
						key = value.substring(0, 255);
					} else {
						key = value;
					}
					String description = "";
					if (result.getSessionNumber() != null) {
						description = result.getSessionNumber();
					}
					if (description.length() > 255) {
						description = description.substring(0, 255);
					}
				
					final ResourceRecord part = createParamRecord(cID, ResourceKind.zdzKSeFUPO, task.number, description, key); 
					
					ResourceTextRecord.writeText(cID, part.getId(), result.getUpo(), false);
					
					parent.setDocId(docId);
					parent.setResourceId(part.getId());
					parent.setKind(DocPartKind.dokdzUPO.getCode());
					parent.save(true, cID, false);
				}
			}
			cID.commit();				
						
		} catch (Throwable tr) {
			 if (cID != null && cID.isInTransaction()) {
				cID.rollback();
			 }
			 final String errMsg = String.format("[zapiszWynikEksportuFaktury] NrDok=%s, Blad=%s", result.getDocNumber(), tr.getMessage());
			 throw new Exception(errMsg, tr);
			
		} finally {
			
			if (cID != null) {
				cID.release();
			}
			if (src != null) {
				src.close();
			}
		}		
	}
}
