package unnamed;

/**
 * Wynik pobrania pojedynczej czesci paczki faktur.
 */
public class PartDownloadResult {

    /**
     * Czy pobranie (i odszyfrowanie) zakonczone sukcesem
     */
    public boolean success;

    /**
     * Numer porzadkowy pobranej czesci paczki faktur
     */
    public int ordinal;

    /**
     * Zawartosc pobranej i odszyfrowanej czesci paczki faktur
     */
    public byte[] content;
}
