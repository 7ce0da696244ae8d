/*
 * Fetches the KSeF public key certificates over HTTP and keeps them in memory by usage and
 * environment; it also writes log messages to the "pcksef" logger. On a cache miss, getCertificate
 * reads the whole certificate list and fills the cache for every usage the list names, so a later
 * request for another usage in the same environment needs no HTTP call. Failures are logged and
 * return null without caching anything, so the next call tries again.
 */
package unnamed;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.google.gson.Gson;

import pl.com.insoft.pcksef.server.ServerSettings;
import pl.com.insoft.pcksef.shared.ksef.model.context.session.EPublicKeyUsage;
import pl.com.insoft.pcksef.shared.ksef.model.context.session.PublicKeyCertificate;

/**
 * Certyfikaty kluczy publicznych KSeF (pobierane z KSeF i trzymane w pamieci) oraz logger
 * aplikacji (java.util.logging).
 */
public class CertificateStore {
	private static final Logger LOGGER = Logger.getLogger("pcksef");

	private final ServerSettings settings;
	/**
	 * Keys are the usage name followed by "|" and the production flag, so one usage is held
	 * separately for each value of the flag.
	 */
	private final Map<String, PublicKeyCertificate> cache = new HashMap<String, PublicKeyCertificate>();

	public CertificateStore(ServerSettings settings) {
		this.settings = settings;
	}

	public void log(Level level, String message) {
		LOGGER.log(level, message);
	}

	public void log(Level level, String message, Throwable t) {
		LOGGER.log(level, message, t);
	}

	public void log(Level level, String message, boolean flag) {
		LOGGER.log(level, message);
	}

	/** Certyfikat (base64 DER) klucza publicznego KSeF do danego celu; null gdy niedostepny. */
	public String getEncryptionKey(EPublicKeyUsage usage, boolean production) {
		PublicKeyCertificate cert = getCertificate(usage, production);
		return cert == null ? null : cert.getCertificate();
	}

	/**
	 * Synchronized, so concurrent callers wait for one fetch instead of each sending its own
	 * request.
	 */
	public synchronized PublicKeyCertificate getCertificate(EPublicKeyUsage usage, boolean production) {
		String key = usage.name() + "|" + production;
		PublicKeyCertificate cert = cache.get(key);
		if (cert != null)
			return cert;
		// Without injected settings, the URL comes from ServerSettings.current().
		String url = settings != null ? settings.getKsefUrl(production) : ServerSettings.current().getKsefUrl(production);
		try {
			HttpResponse<String> resp = HttpClient.newHttpClient().send(HttpRequest.newBuilder()
					.uri(URI.create(url + "/security/public-key-certificates")).timeout(Duration.ofSeconds(30))
					.header("Accept", "application/json").GET().build(),
					HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
			// Any status other than HttpStatus.rscPcKSeF_HTTP_OK is logged and ends with null.
			if (resp.statusCode() != HttpStatus.rscPcKSeF_HTTP_OK.getCode()) {
				log(Level.WARNING, "Blad pobrania certyfikatow KSeF. HTTP " + resp.statusCode());
				return null;
			}
			PublicKeyCertificate[] certs = new Gson().fromJson(resp.body(), PublicKeyCertificate[].class);
			for (PublicKeyCertificate c : certs) {
				if (c.getUsage() == null)
					continue;
				// A certificate whose usage mentions several usage values is stored under each of
				// them; when two certificates share a usage, the later one in the list wins.
				for (EPublicKeyUsage u : EPublicKeyUsage.values())
					if (c.getUsage().contains(u.getValue()))
						cache.put(u.name() + "|" + production, c);
			}
		} catch (Exception e) {
			log(Level.WARNING, "Blad pobrania certyfikatow KSeF. " + ExceptionUtil.describe(e));
			return null;
		}
		// Can still be null when the list had no certificate for the requested usage.
		return cache.get(key);
	}
}
