package unnamed;

/** Parametry zlecenia eksportu faktur do KSeF. */
public class ExportParams {
    private String login;
    private String password;
    private KsefMode mode;
    private Integer[] invoiceIds;

    public String getLogin() { return login; }
    public String getPassword() { return password; }
    public KsefMode getMode() { return mode; }
    public Integer[] getInvoiceIds() { return invoiceIds; }
}
