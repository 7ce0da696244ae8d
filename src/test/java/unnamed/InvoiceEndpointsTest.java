/*
 * Exercises the invoice and token endpoints of a KSeF session through the HTTP test server. The
 * static helpers open a session, redeem its tokens and post JSON. BatchImportTest and
 * BatchExportTest reuse them, which is why they are package-visible statics. A session from auth
 * must be redeemed before invoices are sent, and session() does both steps.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** Punkty koncowe faktur i tokenow w sesji KSeF (stand-in), przez serwer HTTP. */
class InvoiceEndpointsTest extends ServerTestBase {

	/**
	 * Invoice template in which %s becomes the number inside FV/%s; its seller NIP is the one
	 * session() opens sessions for.
	 */
	static final String XML = "<Faktura><Podmiot1><DaneIdentyfikacyjne><NIP>5260250274</NIP></DaneIdentyfikacyjne></Podmiot1><Fa><P_2>FV/%s</P_2></Fa></Faktura>";

	@BeforeAll
	static void start() throws Exception {
		startServer();
	}

	static JsonObject post(String path, String json) throws Exception {
		// call returns the HTTP status and the body; only the body, at index 1, is parsed as JSON.
		return JsonParser.parseString(call("POST", path, json)[1]).getAsJsonObject();
	}

	/** Nowa sesja tokenem KSeF dla NIP; zwraca pole authToken do body. */
	static String auth(String nip) throws Exception {
		JsonObject s = post("/api/session/token", "{\"token\":\"goodtoken123\",\"type\":\"Nip\",\"identifier\":\"" + nip + "\"}");
		// Wraps the session token in the authToken object that authenticated endpoints expect
		// inside their body.
		return "\"authToken\":{\"accessToken\":\"" + s.getAsJsonObject("content").get("sessionToken").getAsString() + "\"}";
	}

	/** Odbior tokenow dostepowych sesji; zwraca je (accessToken, refreshToken). */
	static JsonObject redeem(String auth) throws Exception {
		JsonObject r = post("/api/auth/session/token/redeem", "{" + auth + "}");
		// Redeeming must succeed with code 240, and the tokens are then read from content.data.
		assertEquals(240, r.get("code").getAsInt(), r.toString());
		return r.getAsJsonObject("content").getAsJsonObject("data");
	}

	/** Nowa sesja z odebranymi tokenami dostepowymi; zwraca pole authToken do body. */
	static String session(String nip) throws Exception {
		String auth = auth(nip);
		redeem(auth);
		return auth;
	}

	static String session() throws Exception {
		return session("5260250274");
	}

	static String data(JsonObject r, String field) {
		return r.getAsJsonObject("content").getAsJsonObject("data").get(field).getAsString();
	}

	@Test
	void invoiceIsValidatedBeforeSending() throws Exception {
		// A complete invoice validates with code 150. One without Podmiot1 gets code 151 and an
		// error that mentions NIP.
		assertEquals(150, post("/api/invoice/validate", "{\"invoice\":\"" + String.format(XML, 1) + "\"}").get("code").getAsInt());
		JsonObject bad = post("/api/invoice/validate", "{\"invoice\":\"<Faktura><P_2>1</P_2></Faktura>\"}");
		assertEquals(151, bad.get("code").getAsInt());
		assertTrue(bad.get("errors").toString().contains("NIP"), bad.toString());
	}

	@Test
	void accessTokenIsRefreshed() throws Exception {
		String auth = auth("5260250274");
		String refresh = redeem(auth).getAsJsonObject("refreshToken").get("token").getAsString();
		JsonObject redeemed = post("/api/auth/session/token/redeem", "{" + auth + "}");
		// Tokens of one session can be redeemed only once, so the second attempt must get code
		// 241.
		assertEquals(241, redeemed.get("code").getAsInt(), "odbior tokenow tylko raz");
		// Drops the closing brace of the authToken object and adds refreshToken inside it. So
		// "authToken":{"accessToken":"X"} becomes
		// "authToken":{"accessToken":"X","refreshToken":"R"}.
		String withRefresh = auth.substring(0, auth.length() - 1) + ",\"refreshToken\":\"" + refresh + "\"}";
		JsonObject refreshed = post("/api/auth/session/token/refresh", "{" + withRefresh + "}");
		assertEquals(250, refreshed.get("code").getAsInt(), refreshed.toString());
	}

	@Test
	void invoicesAreSentAndTheirStatusInvoiceAndUpoRead() throws Exception {
		String auth = session();
		JsonObject one = post("/api/auth/invoice", "{" + auth + ",\"invoice\":\"" + String.format(XML, 1) + "\"}");
		assertEquals(170, one.get("code").getAsInt(), one.toString());
		String ref = one.getAsJsonObject("content").get("referenceNumber").getAsString();
		// Two more invoices go in one batch call with code 180, then the session is closed with
		// code 190 before any status is read.
		JsonObject many = post("/api/auth/invoices", "{" + auth + ",\"invoices\":[\"" + String.format(XML, 2) + "\",\"" + String.format(XML, 3) + "\"]}");
		assertEquals(180, many.get("code").getAsInt(), many.toString());
		assertEquals(190, post("/api/auth/invoice/session/close", "{" + auth + "}").get("code").getAsInt());

		JsonObject session = post("/api/auth/session/status", "{" + auth + ",\"referenceNumber\":\"" + ref + "\"}");
		// Three invoices were sent in this session: one alone and two in the batch.
		assertEquals("3", data(session, "successfulInvoiceCount"));
		// ref is the session reference from content, while data(one, "referenceNumber") is the
		// single invoice's own reference.
		JsonObject status = post("/api/auth/invoice/status", "{" + auth + ",\"referenceNumber\":\"" + ref + "\",\"invoiceReferenceNumber\":\"" + data(one, "referenceNumber") + "\"}");
		String ksef = data(status, "ksefNumber");
		// The KSeF number of an invoice begins with its seller NIP and a hyphen.
		assertTrue(ksef.startsWith("5260250274-"), ksef);
		assertEquals(3, post("/api/auth/invoices/status", "{" + auth + ",\"referenceNumber\":\"" + ref + "\"}").getAsJsonObject("content")
				.getAsJsonObject("data").getAsJsonArray("invoices").size());
		// The downloaded invoice must equal the sent XML exactly.
		assertEquals(String.format(XML, 1), post("/api/auth/invoice/get", "{" + auth + ",\"ksefNumber\":\"" + ksef + "\"}").getAsJsonObject("content").get("data").getAsString());
		JsonObject upo = post("/api/auth/upo/get", "{" + auth + ",\"referenceNumber\":\"" + ref + "\",\"ksefNumber\":\"" + ksef + "\"}");
		assertTrue(upo.getAsJsonObject("content").get("data").getAsString().contains(ksef), upo.toString());
	}

	@Test
	void invoiceQueryIsAccepted() throws Exception {
		String auth = session();
		JsonObject q = post("/api/auth/invoice/query", "{" + auth + ",\"criteria\":{\"subjectType\":\"Subject1\",\"dateRange\":{\"dateType\":\"Invoicing\",\"from\":\"2026-01-01T00:00:00Z\"}}}");
		// A query by Subject1 and invoicing date range must be accepted with code 270.
		assertEquals(270, q.get("code").getAsInt(), q.toString());
	}

	@Test
	void emptyRequiredFieldIsAnsweredWithoutSending() throws Exception {
		String auth = session();
		String[] r = call("POST", "/api/auth/invoice", "{" + auth + ",\"invoice\":\"\"}");
		// An empty invoice is answered with HTTP 400 naming the field, without sending anything.
		assertEquals("400", r[0]);
		assertTrue(r[1].contains("invoice"), r[1]);
	}
}
