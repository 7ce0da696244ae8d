/*
 * Runs the import of invoices from KSeF end to end. Purchase invoices are first sent to KSeF in a
 * seller's session. An import is then ordered with the buyer's tokens and a start time, and the
 * order queue is run until the order is no longer active. The tests check the order's final status
 * and the documents stored. run is also used by BatchExportTest to drive its orders.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;

/** Import faktur z KSeF: zlecenie przez HTTP, kolejne przebiegi OrderProcessor, faktury w bazie. */
class BatchImportTest extends ServerTestBase {

	static final String BUYER = "7010000001";

	@BeforeAll
	static void start() throws Exception {
		startServer();
	}

	@BeforeEach
	void clean() throws Exception {
		OrderStoreTest.clean();
		// Every test runs with the Konfig setting SprzedazObslugaKSeFWTrybie set to 2, inserted
		// after the cleanup.
		OrderStoreTest.exec("insert into Konfig values ('Sprzedaz', 'SprzedazObslugaKSeFWTrybie', '2')");
	}

	static void sendPurchaseInvoices(String seller, int count) throws Exception {
		String auth = InvoiceEndpointsTest.session(seller);
		for (int i = 1; i <= count; i++) {
			// Each invoice names BUYER as Podmiot2, with number FZ/<seller>/<i> and amount i
			// followed by 0.00. So i = 2 gives 20.00, which is read back later as Brutto 20.0000.
			String xml = "<Faktura><Podmiot1><DaneIdentyfikacyjne><NIP>" + seller + "</NIP><Nazwa>Hurtownia</Nazwa></DaneIdentyfikacyjne></Podmiot1>"
					+ "<Podmiot2><DaneIdentyfikacyjne><NIP>" + BUYER + "</NIP></DaneIdentyfikacyjne></Podmiot2><Fa><KodWaluty>PLN</KodWaluty><P_1>2026-12-20</P_1>"
					+ "<P_2>FZ/" + seller + "/" + i + "</P_2><P_15>" + i + "0.00</P_15></Fa></Faktura>";
			// Every single send must be accepted with code 170 before the next one.
			assertEquals(170, InvoiceEndpointsTest.post("/api/auth/invoice", "{" + auth + ",\"invoice\":\"" + xml + "\"}").get("code").getAsInt());
		}
		InvoiceEndpointsTest.post("/api/auth/invoice/session/close", "{" + auth + "}");
	}

	/** Zlecenie importu dla nabywcy (tokeny KSeF nabywcy) od podanej chwili; zwraca UUID zlecenia. */
	static String order(long fromMillis) throws Exception {
		// The order uses the buyer's own redeemed tokens: accessToken with its validUntil sent as
		// expiry, plus refreshToken.
		JsonObject t = InvoiceEndpointsTest.redeem(InvoiceEndpointsTest.auth(BUYER));
		JsonObject r = InvoiceEndpointsTest.post("/api/auth/invoice/batch/import", "{\"ksefMode\":\"ktoPreProdukcyjnyDemo\",\"accessToken\":\""
				+ t.getAsJsonObject("accessToken").get("token").getAsString() + "\",\"expiry\":\"" + t.getAsJsonObject("accessToken").get("validUntil").getAsString()
				+ "\",\"refreshToken\":\"" + t.getAsJsonObject("refreshToken").get("token").getAsString() + "\",\"filter\":{\"dateFrom\":{\"millis\":" + fromMillis + "}}}");
		assertEquals(280, r.get("code").getAsInt(), r.toString());
		return r.getAsJsonObject("content").get("referenceNumber").getAsString();
	}

	/** Przebiegi kolejki az do konca zlecenia; zwraca jego koncowy status z bazy. */
	static String run(String uuid) throws Exception {
		// Loops while the order's Dok row is still active. At most eight processQueue passes run,
		// so an order that never ends cannot hang the test.
		for (int i = 0; i < 8 && "1".equals(OrderStoreTest.one("select Aktywny from Dok where Uuid='" + uuid + "'")); i++) {
			server.processor.processQueue();
		}
		return OrderStoreTest.one("select Status from Dok where Uuid='" + uuid + "'");
	}

	@Test
	void importedInvoicesAreStored() throws Exception {
		// Starting the filter one second before sending puts the invoices sent just afterwards
		// inside the range.
		long from = System.currentTimeMillis() - 1000;
		sendPurchaseInvoices("8010000002", 2);
		String uuid = order(from);
		assertEquals(String.valueOf(ProcessingStatus.spzZakonczone.getCode()), run(uuid));
		assertEquals("2", OrderStoreTest.one("select count(*) from Dok where TypDok=70"));
		assertEquals("20.0000", OrderStoreTest.one("select Brutto from Dok where NrDok='FZ/8010000002/2'"));
	}

	@Test
	void periodWithoutInvoicesEndsCleanly() throws Exception {
		// A start one hour (3600000 ms) in the future matches no invoice, yet the order must still
		// complete, with no documents of type 70.
		String uuid = order(System.currentTimeMillis() + 3600000);
		assertEquals(String.valueOf(ProcessingStatus.spzZakonczone.getCode()), run(uuid));
		assertEquals("0", OrderStoreTest.one("select count(*) from Dok where TypDok=70"));
	}

	@Test
	void ksefErrorEndsTheOrder() throws Exception {
		// An unknown access token with no refresh token still yields an order with a reference
		// number. The failure shows up only when the queue processes it.
		JsonObject r = InvoiceEndpointsTest.post("/api/auth/invoice/batch/import", "{\"ksefMode\":\"ktoPreProdukcyjnyDemo\",\"accessToken\":\"acc-unknown\","
				+ "\"expiry\":\"2099-01-01T00:00:00Z\",\"filter\":{\"dateFrom\":{\"millis\":0}}}");
		String uuid = r.getAsJsonObject("content").get("referenceNumber").getAsString();
		assertEquals(String.valueOf(ProcessingStatus.spzBladPrzetwarzania.getCode()), run(uuid));
	}
}
