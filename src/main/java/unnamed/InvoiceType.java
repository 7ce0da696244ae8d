package unnamed;

/** Rodzaje faktur w zapytaniu KSeF. */
public enum InvoiceType {
	Vat, Zal, Kor, Roz, Upr, KorZal, KorRoz;

	public String getValue() {
		return name();
	}
}
