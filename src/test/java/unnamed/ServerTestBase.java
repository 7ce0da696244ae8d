/*
 * Starts KsefStub as a child Java process and a PcKsef server pointed at it and at the pcksef_test
 * MariaDB database, once per JVM. It also offers helpers to call that server over HTTP and to open
 * database connections. Every test class calls startServer first. Later calls return at once
 * because server is already set, so all classes share one stub, one server and the static fields.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

import pl.com.insoft.pcksef.server.ServerSettings;

/**
 * Wspolny start testow: stand-in KSeF (stubs/KsefStub.java) w osobnym procesie i serwer PcKsef
 * uruchomiony przez PcKsefServer.start na bazie pcksef_test, raz na cala maszyne JVM.
 */
public abstract class ServerTestBase {

	protected static final String TEST_DB_URL = "jdbc:mariadb://127.0.0.1:3306/pcksef_test";
	protected static String ksefUrl;
	protected static int port;
	protected static ServerSettings settings;
	protected static PcKsefServer server;

	protected static synchronized void startServer() throws Exception {
		if (server != null) return;
		int stubPort = freePort();
		// Runs the stub's source file with this JVM's java launcher; the relative path is resolved
		// against the working directory.
		Process stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/KsefStub.java", String.valueOf(stubPort)).redirectErrorStream(true).start();
		Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
		BufferedReader out = new BufferedReader(new InputStreamReader(stub.getInputStream()));
		String line;
		// Waits for the stub's listening line; if the stub exits first, readLine gives null and
		// startup goes on.
		while ((line = out.readLine()) != null && !line.contains("listening")) { }
		// Keeps draining the stub's output so that a full pipe cannot stall the child process.
		new Thread(() -> { try { while (out.readLine() != null) { } } catch (Exception e) { } }).start();
		ksefUrl = "http://127.0.0.1:" + stubPort + "/api/v2";
		port = freePort();
		Properties p = new Properties();
		// Overrides only the port, both KSeF URLs, the database and the work directory of the
		// packaged properties, then writes them to a file because ServerSettings.load takes a
		// path.
		p.load(ServerTestBase.class.getResourceAsStream("/pcksef.properties"));
		p.setProperty("http.port", String.valueOf(port));
		p.setProperty("ksef.url.demo", ksefUrl);
		p.setProperty("ksef.url.production", ksefUrl);
		p.setProperty("db.pcpos.url", TEST_DB_URL);
		p.setProperty("work.dir", "target/work-test");
		File file = new File("target/test-pcksef.properties");
		try (FileOutputStream f = new FileOutputStream(file)) { p.store(f, null); }
		settings = ServerSettings.load(file.getPath());
		server = PcKsefServer.start(settings);
	}

	private static int freePort() throws Exception {
		// Port 0 lets the OS choose a free port; the socket closes on return and only the number
		// is kept.
		try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
	}

	/** Wywolanie endpointu serwera; zwraca [kod HTTP, tresc]. */
	protected static String[] call(String method, String path, String json) throws Exception {
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
				.method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
		HttpResponse<String> r = HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofString());
		return new String[] { String.valueOf(r.statusCode()), r.body() };
	}

	protected static Connection db() throws Exception {
		return DriverManager.getConnection(TEST_DB_URL, "root", "");
	}
}
