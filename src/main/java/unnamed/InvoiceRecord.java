/*
 * Builds one import record from a package item. The KSeF number, invoice number, seller NIP and
 * XML content come from the JSON; the other fields come from the parsed FA XML. Elements are found
 * by local name in any namespace, the first match in document order wins, and a missing element
 * leaves its field null.
 */
package unnamed;

import java.io.StringReader;
import java.math.BigDecimal;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.google.gson.JsonObject;

/** Faktura z paczki KSeF: dane z metadanych paczki i z XML faktury (schemat FA). */
public class InvoiceRecord extends InvoiceImportTask {

    public InvoiceRecord(JsonObject item) throws Exception {
        // These four keys are required: for a missing key Gson's get returns null and the
        // getAsString call then throws.
        ksefNumber = item.get("ksefNumber").getAsString();
        number = item.get("invoiceNumber").getAsString();
        sellerNip = item.get("sellerNip").getAsString();
        content = item.get("content").getAsString();
        if (item.has("invoicingDate")) {
            // The import date is set only when the item carries invoicingDate; otherwise it stays
            // null.
            importDate = DateFormatter.convert(item.get("invoicingDate").getAsString());
        }
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for getElementsByTagNameNS with the wildcard to match
        // elements by local name in whatever namespace they use.
        f.setNamespaceAware(true);
        Document xml = f.newDocumentBuilder().parse(new InputSource(new StringReader(content)));
        Element seller = first(xml.getDocumentElement(), "Podmiot1");
        Element buyer = first(xml.getDocumentElement(), "Podmiot2");
        sellerName = text(seller, "Nazwa");
        String buyerNip = text(buyer, "NIP");
        // shopNips is either a one-element array holding the buyer NIP, or null when Podmiot2 has
        // no NIP.
        shopNips = buyerNip == null ? null : new String[] { buyerNip };
        currency = text(xml.getDocumentElement(), "KodWaluty");
        issueDate = date(text(xml.getDocumentElement(), "P_1"));
        saleDate = date(text(xml.getDocumentElement(), "P_6"));
        // A text such as "1234.50" becomes exactly BigDecimal 1234.50; text that is not a number
        // makes the constructor throw NumberFormatException.
        netAmount = amount(text(xml.getDocumentElement(), "P_13_1"));
        vatAmount = amount(text(xml.getDocumentElement(), "P_14_1"));
        grossAmount = amount(text(xml.getDocumentElement(), "P_15"));
        attachment = first(xml.getDocumentElement(), "Zalacznik") != null;
        DocAttribute ksef = new DocAttribute();
        ksef.setAttrType(311);
        // The KSeF number is also stored as the single document attribute, which replaces the
        // empty default array.
        ksef.setValue(ksefNumber);
        attributes = new DocAttribute[] { ksef };
    }

    private static Element first(Element parent, String name) {
        // Searching under a null parent yields null instead of throwing, so text can be chained
        // from a missing Podmiot element.
        NodeList list = parent == null ? null : parent.getElementsByTagNameNS("*", name);
        return list == null || list.getLength() == 0 ? null : (Element) list.item(0);
    }

    private static String text(Element parent, String name) {
        Element e = first(parent, name);
        return e == null ? null : e.getTextContent().trim();
    }

    private static DateTimeValue date(String text) throws DateParseException {
        return text == null ? null : DateFormatter.parse(text);
    }

    private static BigDecimal amount(String text) {
        return text == null ? null : new BigDecimal(text);
    }
}
