package pl.com.insoft.pcksef.shared.client.fa.schema;

/** Kody walut (schemat FA). */
public enum TKodWaluty {
	PLN, EUR, USD, GBP, CHF, CZK, SEK, NOK, DKK, HUF, UAH, JPY;
}
