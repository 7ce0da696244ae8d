package unnamed;

/** Wynik przyjecia zlecenia wsadowego: numer referencyjny (UUID zlecenia) albo blad. */
public class BatchResult {
    public boolean success;
    public String referenceNumber;
    public String errorMessage;
}
