/*
 * Import order parameters read from JSON, as BatchImportHandler does through ServerUtil.fromJson.
 * The filter object is created with the instance and holds the import start date, so getImportFrom
 * and setImportFrom read and write the filter rather than a field of their own. getPayload and
 * getSettings both return this same instance, so a change made through either changes this object.
 */
package unnamed;

/**
 * Parametry zlecenia importu: dane logowania, tokeny KSeF, filtr zapytania i ustawienia importu
 * automatycznego (z Konfig). Zapisywane z zleceniem jako JSON.
 */
public class AuthParams {
    private String login;
    private String password;
    private KsefMode ksefMode;
    private String accessToken;
    private String refreshToken;
    private String expiry;
    /**
     * Created with the object so the import-from accessors have a filter to delegate to.
     */
    private QueryFilter filter = new QueryFilter();
    private long refreshInterval;
    private Integer userId;
    private Integer serverUserId;
    private String shopIdentifier;
    /**
     * Starts as true; when false, require throws.
     */
    private boolean autoEnabled = true;
    private boolean sandbox;

    public String getLogin() { return login; }
    public String getPassword() { return password; }
    public KsefMode getMode() { return ksefMode; }
    public void setKsefMode(KsefMode ksefMode) { this.ksefMode = ksefMode; }
    public String getAccessToken() { return accessToken; }
    public String getRefreshToken() { return refreshToken; }
    public String getExpiry() { return expiry; }
    public QueryFilter getFilter() { return filter; }
    /** Poczatek okresu importu to data "od" filtra zapytania. */
    public DateTimeValue getImportFrom() { return filter.getDateFrom(); }
    public void setImportFrom(DateTimeValue importFrom) { filter.setDateFrom(importFrom); }
    public long getRefreshInterval() { return refreshInterval; }
    public void setRefreshInterval(long refreshInterval) { this.refreshInterval = refreshInterval; }
    public Integer getUserId() { return userId; }
    public void setUserId(Integer userId) { this.userId = userId; }
    public void setServerUserId(Integer serverUserId) { this.serverUserId = serverUserId; }
    public void setShopIdentifier(String shopIdentifier) { this.shopIdentifier = shopIdentifier; }
    public void setAutoEnabled(boolean autoEnabled) { this.autoEnabled = autoEnabled; }
    public boolean isSandbox() { return sandbox; }
    public AuthParams getPayload() { return this; }
    public AuthParams getSettings() { return this; }

    /** Funkcja wymaga aktywnego modulu; bez niego zlecenia automatyczne sa wylaczone. */
    public void require(ModuleKind kind) throws Exception {
        if (!autoEnabled) {
            throw new Exception("Brak aktywnego modulu " + kind + " wymaganego do importu faktur z KSeF");
        }
    }
}
