/*
 * Exercises KsefOrderUtils and OrderProcessor against the test database that ServerTestBase
 * starts, then checks the rows they leave in tables such as Dok, Konfig and DokKontr. Each test
 * begins with emptied tables because cleanTables runs before every test. All tests share the
 * SessionContext built once in start. Seed rows go in and results come out as raw SQL through exec
 * and one, each of which opens its own connection. Most tests save, reload or update the manual
 * import order that importOrder builds.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonParser;

/** Zlecenia, ustawienia i faktury w bazie przez KsefOrderUtils, tak jak wola je OrderProcessor. */
class OrderStoreTest extends ServerTestBase {

	static SessionContext sessions;

	@BeforeAll
	static void start() throws Exception {
		startServer();
		// Needs settings, which startServer fills, so it must come after that call; it is built
		// once and shared by every test in the class.
		sessions = new SessionContext(settings, new CertificateStore(settings));
	}

	@BeforeEach
	void cleanTables() throws Exception {
		clean();
	}

	static void clean() throws Exception {
		// Lists every table the tests seed or write, so that no row survives into the next test; a
		// test that touches another table would need it added here.
		exec("delete from Dok", "delete from DokOpis", "delete from DokWartosc", "delete from DokKontr", "delete from DlugiZasob",
				"delete from DlugiZasobTxt", "delete from DokDlugiZasob", "delete from Konfig", "delete from Kontrahent", "delete from Magazyn");
	}

	static void exec(String... sql) throws Exception {
		try (Connection c = db(); Statement st = c.createStatement()) {
			// Runs the statements in the given order on one connection; the first one that fails
			// throws and the rest are skipped.
			for (String s : sql) st.executeUpdate(s);
		}
	}

	static String one(String sql) throws Exception {
		try (Connection c = db(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			// Returns the first column of the first row as text, or null when the query yields no
			// rows; any further rows are ignored.
			return rs.next() ? rs.getString(1) : null;
		}
	}

	static void modules() throws Exception {
		// Two tests expect different results with and without these _ModulyDod rows, so they are
		// seeded only on demand.
		exec("insert into Konfig values ('_ModulyDod', 'CentralaSieci', '1')", "insert into Konfig values ('_ModulyDod', 'CentralaSieci_DataDemo', '18991230')");
	}

	static QueryTask importOrder() {
		// Gives a new unsaved order on each call, so a test can change its fields without
		// affecting the others.
		QueryTask task = new QueryTask();
		task.createdAt = DateFormatter.now();
		task.ksefMode = KsefMode.ktoPreProdukcyjnyDemo;
		task.status = ProcessingStatus.spzOczekujace;
		task.importMode = ImportMode.krzReczne;
		task.setPayload("{\"login\":\"jan\",\"accessToken\":\"t1\"}");
		return task;
	}

	@Test
	void savedImportOrderIsReadBackOnStart() throws Exception {
		// importOrder never sets storeId, so the expected value 3 has to come from this Magazyn
		// row when the order is reloaded.
		exec("insert into Magazyn values (3, 'M', 1)");
		String uuid = KsefOrderUtils.saveImportOrder(sessions, null, importOrder());
		ArrayList orders = KsefOrderUtils.loadExistingOrders(sessions, "target/work-test", null);
		assertEquals(1, orders.size());
		QueryTask read = (QueryTask) orders.get(0);
		assertEquals(uuid, read.uuid);
		assertEquals(ProcessingStatus.spzOczekujace, read.status);
		assertEquals(Integer.valueOf(3), read.storeId);
		assertEquals("t1", read.getSettings().getAccessToken());
	}

	@Test
	void finishedOrdersAreNotReadBack() throws Exception {
		QueryTask task = importOrder();
		// The uuid is copied onto the task so that the update refers to the order that was just
		// saved.
		task.uuid = KsefOrderUtils.saveImportOrder(sessions, null, task);
		task.status = ProcessingStatus.spzZakonczone;
		KsefOrderUtils.updateImportOrder(sessions, null, task);
		assertEquals(0, KsefOrderUtils.loadExistingOrders(sessions, "target/work-test", null).size());
	}

	@Test
	void serverVersionAndWatchTimeAreSaved() throws Exception {
		KsefOrderUtils.saveServerVersion(sessions, null, new ServerVersionInfo("2.1"));
		KsefOrderUtils.updateImportWatchTime(sessions, "");
		assertEquals("2.1", one("select ParWartosc from Konfig where ParGrupa='Sesja' and ParNazwa='PcKsef_ServerVersion'"));
		// Only parsing is checked, because the stored time depends on the clock.
		assertNotNull(DateFormatter.parse(one("select ParWartosc from Konfig where ParNazwa='WatekZlecenWsadowychOstCzas'")));
	}

	@Test
	void importSettingsAreReadFromKonfig() throws Exception {
		// Konfig is still empty at this point, so no settings are expected.
		assertNull(KsefOrderUtils.readImportSettings(sessions, null));
		modules();
		exec("insert into Konfig values ('KSeFKonfig', 'CzyImportFaktur', '1')", "insert into Konfig values ('KSeFKonfig', 'CzasOdswierzania', '1')",
				"insert into Konfig values ('KSeFKonfig', 'DataOstImportuFakturKsef', '2026-12-01 08:00:00')",
				"insert into Konfig values ('Sprzedaz', 'SprzedazObslugaKSeFWTrybie', '2')", "insert into Konfig values ('KSeFKonfig', 'SrvUzId', '7')");
		AuthParams p = KsefOrderUtils.readImportSettings(sessions, null);
		assertEquals(KsefMode.ktoPreProdukcyjnyDemo, p.getMode());
		assertEquals("2026-12-01 08:00:00", p.getImportFrom().toText());
		assertEquals(Integer.valueOf(7), p.getUserId());
		assertTrue(p.getRefreshInterval() > 0);
		p.getSettings().require(ModuleKind.kidtInvoicing);
	}

	/** OrderProcessor jak przy starcie serwera: pierwszy przebieg sprawdza ustawienia importu z Konfig. */
	static String automaticOrdersAfterFirstPass() throws Exception {
		OrderProcessor processor = new OrderProcessor(sessions, new CertificateStore(settings), "target/work-test", null, null);
		Thread thread = new Thread(processor);
		thread.start();
		// The fixed 2.5 s wait is all the time the first pass gets; stop and join then make sure
		// the thread has ended before the rows are counted.
		Thread.sleep(2500);
		processor.stop();
		thread.join();
		return one("select count(*) from Dok where TypDok=71 and TrybImportu=" + ImportMode.krzAutomatyczne.getCode());
	}

	@Test
	void automaticImportOrderIsAddedOnlyWithModules() throws Exception {
		exec("insert into Konfig values ('KSeFKonfig', 'CzyImportFaktur', '1')", "insert into Konfig values ('Sprzedaz', 'SprzedazObslugaKSeFWTrybie', '2')");
		// Tables are not cleaned between the two passes, so the expected 1 is the total after both
		// passes.
		assertEquals("0", automaticOrdersAfterFirstPass());
		modules();
		assertEquals("1", automaticOrdersAfterFirstPass());
	}

	@Test
	void importedInvoiceIsLinkedToContractorFoundByNip() throws Exception {
		exec("insert into Kontrahent values (41, 'Dostawca', '5260250274', 1)");
		String xml = "<Faktura><Podmiot1><DaneIdentyfikacyjne><NIP>5260250274</NIP><Nazwa>Dostawca</Nazwa></DaneIdentyfikacyjne></Podmiot1>"
				+ "<Fa><KodWaluty>PLN</KodWaluty><P_1>2026-12-02</P_1><P_2>FV/1</P_2><P_13_1>100.00</P_13_1><P_14_1>23.00</P_14_1><P_15>123.00</P_15></Fa></Faktura>";
		// The XML is embedded as a JSON string, so its quotes are escaped first; its seller NIP
		// matches the Kontrahent row seeded above.
		InvoiceRecord invoice = new InvoiceRecord(JsonParser.parseString("{\"ksefNumber\":\"5260250274-20261202-ABCDEF123456-01\",\"invoiceNumber\":\"FV/1\","
				+ "\"sellerNip\":\"5260250274\",\"content\":\"" + xml.replace("\"", "\\\"") + "\"}").getAsJsonObject());
		QueryTask task = importOrder();
		String uuid = KsefOrderUtils.saveInvoiceImport(sessions, null, task, invoice);
		// Saving the same invoice a second time is expected to return the same uuid rather than a
		// new one.
		assertEquals(uuid, KsefOrderUtils.saveInvoiceImport(sessions, null, task, invoice));
		assertEquals("41", one("select KontrId from DokKontr k join Dok d on d.DokId=k.DokId where d.Uuid='" + uuid + "'"));
		assertEquals("123.0000", one("select Brutto from Dok where Uuid='" + uuid + "'"));
		// one reads only the first row, so this expects the XML to be stored unchanged as the only
		// text row.
		assertEquals(xml, one("select Tekst from DlugiZasobTxt"));
	}
}
