package unnamed;

/** Czesc paczki eksportu: plik w katalogu Upload i adres wysylki z KSeF. */
public class PartUpload {
    public int ordinalNumber;
    public String fileName;
    public long fileSize;
    public String fileHash;
    public String method;
    public String url;
}
