/*
 * Holds the server's key-value settings and keeps the last loaded set in a static field, which
 * current() returns. Before load runs, current() gives an empty set, so every get returns an empty
 * string. Getters build their keys from fixed names, and some put a database name inside.
 */
package pl.com.insoft.pcksef.server;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Ustawienia serwera wczytane z pliku pcksef.properties.
 */
public class ServerSettings {

	private static ServerSettings current = new ServerSettings(new Properties());

	private final Properties props;

	public ServerSettings(Properties props) {
		this.props = props;
	}

	/**
	 * Wczytuje ustawienia z pliku; bez sciezki z pliku pcksef.properties w zasobach programu.
	 */
	public static ServerSettings load(String path) throws IOException {
		Properties p = new Properties();
		try (InputStream in = path != null ? new FileInputStream(path) : ServerSettings.class.getResourceAsStream("/pcksef.properties")) {
			// The file is read as UTF-8 rather than the ISO-8859-1 that
			// Properties.load(InputStream) assumes.
			p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		}
		// A JVM system property overrides only a key already present in the file: -Dhttp.port=9090
		// replaces http.port=8080, while a -D key absent from the file is not added.
		for (String key : p.stringPropertyNames()) {
			String value = System.getProperty(key);
			if (value != null) p.setProperty(key, value);
		}
		current = new ServerSettings(p);
		return current;
	}

	public static ServerSettings current() {
		return current;
	}

	public String get(String key) {
		return props.getProperty(key, "").trim();
	}

	public int getPort() {
		// A missing or non-numeric http.port makes parseInt throw NumberFormatException.
		return Integer.parseInt(get("http.port"));
	}

	public boolean isProduction() {
		// The comparison ignores case; any other value, including a missing one, means the demo
		// environment.
		return get("ksef.environment").equalsIgnoreCase("PRODUKCYJNE");
	}

	public String getKsefUrl(boolean production) {
		return get(production ? "ksef.url.production" : "ksef.url.demo");
	}

	/** Nazwy baz danych; pierwsza jest baza domyslna (dla nazwy null). */
	public List<String> getDatabaseNames() {
		List<String> names = new ArrayList<>();
		// "a, ,b" gives [a, b]. An empty db.names splits into one blank entry, which is skipped,
		// so the result is an empty list.
		for (String name : get("db.names").split(","))
			if (!name.isBlank()) names.add(name.trim());
		return names;
	}

	public String getDatabaseUrl(String name) {
		return get("db." + name + ".url");
	}

	public String getDatabaseUser(String name) {
		return get("db." + name + ".user");
	}

	public String getDatabasePassword(String name) {
		return get("db." + name + ".password");
	}

	/** Katalog roboczy z podkatalogami Download i Upload paczek faktur. */
	public String getWorkDir() {
		return get("work.dir");
	}
}
