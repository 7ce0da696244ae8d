/*
 * Names of Konfig settings; each constant's key is its own name, except TrybObslugiKsef, whose key
 * is "SprzedazObslugaKSeFWTrybie".
 */
package unnamed;

/** Klucze ustawien importu KSeF w tablicy Konfig. */
public enum ConfigKey {
	CzyImportFaktur, DataImportu, GodzinaMinutaImportu, TypPodmiotu, CzasOdswierzania, TypDatyOd, CzyImportOdWskazanejDaty,
	CzyZalaczniki, DataOstImportuFakturKsef, TrybObslugiKsef("SprzedazObslugaKSeFWTrybie"), SrvUzId;

	private final String key;

	ConfigKey() {
		this.key = name();
	}

	ConfigKey(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
