package unnamed;

/** Czesc paczki wyniku zapytania KSeF do pobrania. */
public class PartInfo {
    public int ordinalNumber;
    public String partName;
    public String method;
    public String url;
    public long partSize;
    public String partHash;
    public long encryptedPartSize;
    public String encryptedPartHash;
    public DateTimeValue expirationDate;
}
