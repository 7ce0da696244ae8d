/*
 * Plain mutable holder of the fields shared by import and export tasks, all public and written
 * directly. ExportTask extends it and sets taskKind in its constructor.
 */
package unnamed;

/** Wspolne dane zlecenia importu lub eksportu faktur KSeF. */
public class OrderBase {
    public OrderType orderType;
    public OrderOrigin origin;
    public TaskKind taskKind;
    public ImportMode importMode;
    public KsefMode ksefMode;
    public Integer docId;
    public String uuid;
    public String number;
    public String userName;
    public String password;
    public String referenceNumber;
    public String statusMessage;
    public String shopInvoiceId;
    public DateTimeValue createdAt;
    public DateTimeValue updatedAt;
    public DateTimeValue statusDate;
    public Integer userId;
    public Integer storeId;
    public boolean flag;
    public boolean hasModules;
}
