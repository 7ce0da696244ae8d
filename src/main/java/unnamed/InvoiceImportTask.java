/*
 * Carries one downloaded KSeF invoice: identifiers, XML content, seller and buyer tax ids,
 * amounts, dates and document attributes. Subclasses fill the protected fields, and callers read
 * them through the getters. The contractor id, mapped id, tax id and name are private and are
 * assigned from outside through setters.
 */
package unnamed;

import java.math.BigDecimal;

/** Faktura pobrana z KSeF do zapisania w bazie. */
public class InvoiceImportTask {
    protected String ksefNumber;
    protected String number;
    protected String content;
    protected String sellerNip;
    protected String sellerName;
    /**
     * Tax ids of the shops that may own this invoice; InvoiceRecord sets it to the buyer NIP
     * alone, or to null when the XML has no buyer NIP.
     */
    protected String[] shopNips;
    protected String currency;
    /**
     * The amounts stay null when the invoice XML lacks the field, so code that reads them must
     * handle null.
     */
    protected BigDecimal netAmount;
    protected BigDecimal vatAmount;
    protected BigDecimal grossAmount;
    protected DateTimeValue issueDate;
    protected DateTimeValue saleDate;
    protected DateTimeValue importDate;
    protected boolean provisional;
    protected boolean attachment;
    /**
     * Starts as an empty array rather than null, so it can be iterated before a subclass replaces
     * it.
     */
    protected DocAttribute[] attributes = new DocAttribute[0];
    private Integer contractorId;
    private Integer mappedContractorId;
    private String contractorNip;
    private String contractorName;

    public String getKsefNumber() { return ksefNumber; }
    public String getNumber() { return number; }
    public String getContent() { return content; }
    /** NIP kontrahenta faktury zakupu, czyli sprzedawcy. */
    public String getNip() { return sellerNip; }
    /**
     * Returns the same value as getNip.
     */
    public String getSellerNip() { return sellerNip; }
    public String getSellerName() { return sellerName; }
    public String[] getShopNips() { return shopNips; }
    public String getCurrency() { return currency; }
    public BigDecimal getNetAmount() { return netAmount; }
    public BigDecimal getVatAmount() { return vatAmount; }
    public BigDecimal getGrossAmount() { return grossAmount; }
    public DateTimeValue getIssueDate() { return issueDate; }
    public DateTimeValue getSaleDate() { return saleDate; }
    public DateTimeValue getImportDate() { return importDate; }
    public boolean isProvisional() { return provisional; }
    public boolean hasAttachment() { return attachment; }
    public DocAttribute[] getAttributes() { return attributes; }
    public Integer getContractorId() { return contractorId; }
    public void setContractorId(Integer contractorId) { this.contractorId = contractorId; }
    public Integer getMappedContractorId() { return mappedContractorId; }
    public void setMappedContractorId(Integer mappedContractorId) { this.mappedContractorId = mappedContractorId; }
    public void setContractorNip(String contractorNip) { this.contractorNip = contractorNip; }
    public void setContractorName(String contractorName) { this.contractorName = contractorName; }
}
