package unnamed;

/** Wynik wyslania jednej czesci paczki. */
public class UploadPartResult {
    public boolean success;
}
