/*
 * Checks the server's /api/test endpoint: a GET answers 200 with text naming the demo environment,
 * the configured KSeF URL and a server status line, and a POST is refused with 405.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TestConnectionTest extends ServerTestBase {

	@BeforeAll
	static void start() throws Exception {
		startServer();
	}

	@Test
	void testEndpointReportsDemoEnvironmentAndKsefStatus() throws Exception {
		String[] r = call("GET", "/api/test", null);
		assertEquals("200", r[0]);
		assertTrue(r[1].contains("DEMO KSeF. Adres " + ksefUrl), r[1]);
		assertTrue(r[1].contains("Serwer KSeF dzia"), r[1]);
	}

	@Test
	void wrongMethodIsRefused() throws Exception {
		assertEquals("405", call("POST", "/api/test", "{}")[0]);
	}
}
