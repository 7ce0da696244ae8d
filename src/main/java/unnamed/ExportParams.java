package unnamed;

import pl.com.insoft.pcksef.shared.client.request.RequestMessageAuthToken;

/** Parametry zlecenia eksportu faktur do KSeF (wysylanych w biezacej sesji serwera, token sesji w authToken). */
public class ExportParams {
    private String login;
    private String password;
    private KsefMode mode;
    private Integer[] invoiceIds;
    private RequestMessageAuthToken authToken;

    public String getLogin() { return login; }
    public String getPassword() { return password; }
    public KsefMode getMode() { return mode; }
    public Integer[] getInvoiceIds() { return invoiceIds; }
    public RequestMessageAuthToken getAuthToken() { return authToken; }
}
