package unnamed;

/**
 * Klasa podstawowa dla struktury przechowującej wynik dowolnej metody.
 */
public class BaseResult {

    /**
     * Status powodzenia przetwarzania metody.
     */
    public boolean success = false;

    /**
     * Komunikat błedu
     */
    public String errorMessage;

    /**
     * Szczegółowy komunikat.
     */
    public String detailMessage;

    /**
     * Numer referencyjny zlecenia
     */
    public String referenceNumber;
}
