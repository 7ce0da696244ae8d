/*
 * Collects the criteria of a KSeF invoice query as mutable fields with getters and a few setters.
 * Only subject type and date type start with defaults; every other criterion starts null, meaning
 * it is not set. The nested enums expose getValue, which returns the constant's own name, so
 * Brutto yields the text "Brutto".
 */
package unnamed;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import pl.com.insoft.pcksef.shared.client.fa.schema.TKodWaluty;

/** Kryteria zapytania o faktury w KSeF. */
public class QueryFilter {
    /** Rodzaj kwoty w kryterium kwoty. */
    public enum AmountType { Brutto, Netto, Vat; public String getValue() { return name(); } }
    /** Rodzaj identyfikatora nabywcy. */
    public enum IdentifierType { Nip, VatUe, Other, None; public String getValue() { return name(); } }
    /** Tryb wystawienia faktury. */
    public enum InvoicingMode { Online, Offline; public String getValue() { return name(); } }
    /** Schemat faktury. */
    public enum FormType { FA, PEF, RR; public String getValue() { return name(); } }

    /** Kwota kryterium. */
    public static class Amount {
        /**
         * Starts null, and format throws IllegalArgumentException while it is still null.
         */
        private BigDecimal value;
        /**
         * Formats with Locale.ROOT symbols, so the decimal separator is a dot whatever the default
         * locale is: pattern "0.00" on 1234.5 gives "1234.50".
         */
        public String format(String pattern) {
            return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.ROOT)).format(value);
        }
    }

    private SubjectKind subjectType = SubjectKind.kstSubject2;
    private FilterType dateType = FilterType.Invoicing;
    private DateTimeValue dateFrom;
    private DateTimeValue dateTo;
    private AmountType amountType;
    private Amount amountFrom;
    private Amount amountTo;
    private IdentifierType buyerIdentifierType;
    private String buyerIdentifierValue;
    private TKodWaluty[] currencyCodes;
    private InvoicingMode invoicingMode;
    private Boolean selfInvoicing;
    private FormType formType;
    private InvoiceType[] invoiceTypes;
    private Boolean hasAttachment;
    private String ksefNumber;
    private String invoiceNumber;
    private String sellerNip;

    public SubjectKind getSubjectType() { return subjectType; }
    public void setSubjectType(SubjectKind subjectType) { this.subjectType = subjectType; }
    public FilterType getDateType() { return dateType; }
    public void setDateType(FilterType dateType) { this.dateType = dateType; }
    public DateTimeValue getDateFrom() { return dateFrom; }
    public void setDateFrom(DateTimeValue dateFrom) { this.dateFrom = dateFrom; }
    public DateTimeValue getDateTo() { return dateTo; }
    public AmountType getAmountType() { return amountType; }
    public Amount getAmountFrom() { return amountFrom; }
    public Amount getAmountTo() { return amountTo; }
    public IdentifierType getBuyerIdentifierType() { return buyerIdentifierType; }
    public String getBuyerIdentifierValue() { return buyerIdentifierValue; }
    /**
     * Array getters return the stored arrays themselves, so a caller's change to an element shows
     * up in this filter.
     */
    public TKodWaluty[] getCurrencyCodes() { return currencyCodes; }
    public InvoicingMode getInvoicingMode() { return invoicingMode; }
    public Boolean getSelfInvoicing() { return selfInvoicing; }
    public FormType getFormType() { return formType; }
    public InvoiceType[] getInvoiceTypes() { return invoiceTypes; }
    public Boolean getHasAttachment() { return hasAttachment; }
    /**
     * Writes the field that getHasAttachment reads; null leaves the attachment criterion unset.
     */
    public void setWithAttachment(Boolean hasAttachment) { this.hasAttachment = hasAttachment; }
    public String getKsefNumber() { return ksefNumber; }
    public String getInvoiceNumber() { return invoiceNumber; }
    public String getSellerNip() { return sellerNip; }
}
