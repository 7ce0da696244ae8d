/*
 * Wires the server together. start creates the work directory, the certificate store, the session
 * context and the import and export services, then runs the order processor on its own thread. It
 * then registers one HTTP context per endpoint type and starts listening. main loads the settings
 * and adds a shutdown hook that calls stop, which halts HTTP first and then the processor.
 */
package unnamed;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.logging.Level;

import pl.com.insoft.pcksef.server.ClientConfig;
import pl.com.insoft.pcksef.server.EndpointType;
import pl.com.insoft.pcksef.server.PublicKeyProvider;
import pl.com.insoft.pcksef.server.ServerSettings;
import pl.com.insoft.pcksef.server.ServiceLocator;
import pl.com.insoft.pcksef.server.TokenRefresher;

/**
 * Start serwera PcKsef: wczytuje ustawienia, tworzy uslugi, uruchamia procesor zlecen i serwer HTTP.
 */
public class PcKsefServer {

	private HttpServer httpServer;
	OrderProcessor processor;
	private Thread processorThread;

	/**
	 * Uruchamia serwer dla podanych ustawien.
	 */
	public static PcKsefServer start(ServerSettings settings) throws Exception {
		PcKsefServer server = new PcKsefServer();
		// Also creates any missing parent directories; an existing directory is left as it is.
		new File(settings.getWorkDir()).mkdirs();

		CertificateStore certificateStore = new CertificateStore(settings);
		SessionContext sessionContext = new SessionContext(settings, certificateStore);
		QueryApi importService = new InvoiceQueryService(sessionContext, new TokenRefresher(certificateStore), certificateStore, new PublicKeyProvider(certificateStore));
		ExportService exportService = new ExportService(sessionContext, certificateStore);

		server.processor = new OrderProcessor(sessionContext, certificateStore, settings.getWorkDir(), importService, exportService);
		// The processor is running and registered in the locator before any HTTP context exists,
		// so handlers can reach it from their first request.
		server.processorThread = new Thread(server.processor, "OrderProcessor");
		server.processorThread.start();

		ServiceLocator serviceLocator = new ServiceLocator();
		serviceLocator.register(OrderProcessor.class, server.processor);
		// The client configuration uses only the first configured database name, so an empty list
		// throws here.
		ClientConfig clientConfig = new ClientConfig(settings.getDatabaseNames().get(0));
		EndpointFactory factory = new EndpointFactory(settings, serviceLocator, sessionContext, certificateStore, clientConfig);

		// A backlog of 0 lets the system choose the default length of the connection queue.
		server.httpServer = HttpServer.create(new InetSocketAddress(settings.getPort()), 0);
		for (EndpointType type : EndpointType.values()) {
			EndpointHandler handler = factory.createHandler(type);
			// Each handler's serve method becomes the HttpHandler for that endpoint's path.
			server.httpServer.createContext(type.getPath(), handler::serve);
		}
		server.httpServer.start();
		certificateStore.log(Level.INFO, "Serwer PcKsef uruchomiony na porcie " + settings.getPort());
		return server;
	}

	/**
	 * Zatrzymuje serwer HTTP i procesor zlecen.
	 */
	public void stop() {
		httpServer.stop(0);
		processor.stop();
		// The interrupt wakes the processor thread if it is blocked or sleeping when stop is
		// called.
		processorThread.interrupt();
	}

	/**
	 * @param args opcjonalnie sciezka pliku ustawien; bez niej pcksef.properties z zasobow programu
	 */
	public static void main(String[] args) throws Exception {
		ServerSettings settings = ServerSettings.load(args.length > 0 ? args[0] : null);
		PcKsefServer server = start(settings);
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
	}
}
