package unnamed;

/** Wynik zgloszenia wysylki paczki: numer sesji wsadowej i adresy wysylki czesci. */
public class SubmitResult {
    public String referenceNumber;
    public PartUpload[] partUploads;
}
