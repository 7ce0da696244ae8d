/*
 * Runs the batch export of database invoices to KSeF end to end over the test server. Each test
 * stores sale invoices with their XML and orders their export over HTTP in a session opened for
 * SELLER. It then runs the order queue through BatchImportTest.run until the order is inactive,
 * and checks the final status and the rows written back to the database.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;

/** Eksport faktur z bazy do KSeF: zlecenie przez HTTP, kolejne przebiegi OrderProcessor, wyniki w bazie. */
class BatchExportTest extends ServerTestBase {

	/**
	 * Seller NIP used both for the export session and inside the stored invoices; the first test
	 * relies on the two being equal.
	 */
	static final String SELLER = "9010000003";

	@BeforeAll
	static void start() throws Exception {
		startServer();
	}

	@BeforeEach
	void clean() throws Exception {
		OrderStoreTest.clean();
	}

	/** Faktura sprzedazy w bazie z trescia XML do eksportu; zwraca DokId. */
	static int invoice(int id, String number, String sellerNip) throws Exception {
		String xml = "<Faktura><Podmiot1><DaneIdentyfikacyjne><NIP>" + sellerNip + "</NIP></DaneIdentyfikacyjne></Podmiot1><Fa><P_2>" + number + "</P_2><P_15>10.00</P_15></Fa></Faktura>";
		try (Connection c = db()) {
			// The same id serves as DokId and as the long-resource id, linking Dok, DokDlugiZasob
			// and DlugiZasobTxt. The resource kind marks the text as an invoice to export.
			c.createStatement().executeUpdate("insert into Dok (DokId, TypDok, NrDok, Aktywny) values (" + id + ", 1, '" + number + "', 1)");
			c.createStatement().executeUpdate("insert into DokDlugiZasob values (" + id + ", " + id + ", " + DocPartKind.dokdzFakturaDoEksportu.getCode() + ")");
			PreparedStatement ps = c.prepareStatement("insert into DlugiZasobTxt values (?, ?)");
			ps.setInt(1, id);
			ps.setString(2, xml);
			ps.executeUpdate();
		}
		return id;
	}

	static String order(int... ids) throws Exception {
		String auth = InvoiceEndpointsTest.session(SELLER);
		// Arrays.toString renders the ids in JSON array form, for example [501, 502], and the
		// order must be accepted with code 290.
		JsonObject r = InvoiceEndpointsTest.post("/api/auth/invoice/batch/export", "{" + auth + ",\"mode\":\"ktoPreProdukcyjnyDemo\",\"invoiceIds\":" + java.util.Arrays.toString(ids) + "}");
		assertEquals(290, r.get("code").getAsInt(), r.toString());
		return r.getAsJsonObject("content").get("referenceNumber").getAsString();
	}

	@Test
	void exportedInvoicesGetTheirKsefNumbers() throws Exception {
		String uuid = order(invoice(501, "FV/501", SELLER), invoice(502, "FV/502", SELLER));
		assertEquals(String.valueOf(ExportStatus.szeZlecenieZakonczone.getCode()), BatchImportTest.run(uuid));
		// Each exported invoice gets one DokOpis row with Znaczenie 311 whose text starts with the
		// seller NIP and a hyphen. The UPO stored for document 502 must mention its number.
		assertEquals("2", OrderStoreTest.one("select count(*) from DokOpis where Znaczenie=311 and Tekst like '" + SELLER + "-%'"));
		assertTrue(OrderStoreTest.one("select Tekst from DlugiZasobTxt t join DokDlugiZasob d on d.ZasobId=t.ZasobId where d.DokId=502 and d.Rodzaj="
				+ DocPartKind.dokdzUPO.getCode()).contains("FV/502"));
	}

	@Test
	void rejectedPackageEndsTheOrderWithTheReason() throws Exception {
		// Invoice 602 carries a seller NIP other than the session's. The whole order then ends
		// with the processing error status, and no invoice, not even 601, gets a 311 row.
		String uuid = order(invoice(601, "FV/601", SELLER), invoice(602, "FV/602", "1111111111"));
		assertEquals(String.valueOf(ExportStatus.szeBladPrzetwarzania.getCode()), BatchImportTest.run(uuid));
		assertEquals("0", OrderStoreTest.one("select count(*) from DokOpis where Znaczenie=311"));
	}
}
