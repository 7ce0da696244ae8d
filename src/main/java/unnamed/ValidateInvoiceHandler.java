/*
 * Checks an invoice XML sent in the request body before it goes to KSeF, with no session or token
 * involved. The XML is parsed with namespaces, then the invoice number P_2 and the seller NIP
 * under Podmiot1 are checked. Every problem found is gathered through addError into one error
 * response. When nothing is found, the answer carries the success code.
 */
package unnamed;

import java.io.StringReader;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import pl.com.insoft.pcksef.shared.client.request.RequestMessageInvoice;
import pl.com.insoft.pcksef.shared.server.ServerError;
import pl.com.insoft.pcksef.shared.server.model.response.ResponseMessage;

/** Sprawdza fakture (XML) przed wyslaniem: numer P_2 i NIP sprzedawcy (Podmiot1). */
public class ValidateInvoiceHandler extends EndpointHandler {

	RequestMessageInvoice request;

	public ValidateInvoiceHandler() {
		super();
		this.endpointName = "Endpoint: validateInvoice";
	}

	@Override
	protected void parseBody(String body) {
		request = (RequestMessageInvoice) ServerUtil.fromJson(RequestMessageInvoice.class, body);
	}

	@Override
	protected boolean validateBody() {
		if ( (response = checkRequest(request)) != null ) {
			response = createResponse(response, "", requestError, null);
			return false;
		}
		// Only the invoice field is required here; no auth token is checked.
		response = require(null, request.getInvoice(), "invoice");
		return response == null;
	}

	@Override
	protected void execute() {
		log(Level.INFO, "Rozpoczecie walidacji faktury", endpointName);
		ResponseMessage r = null;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			// Namespace awareness lets the "*" lookups below match elements in any namespace or in
			// none.
			f.setNamespaceAware(true);
			Element root = f.newDocumentBuilder().parse(new InputSource(new StringReader(request.getInvoice()))).getDocumentElement();
			if ( text(root, "P_2") == null )
				r = addError(r, "P_2", "Brak numeru faktury.");
			NodeList seller = root.getElementsByTagNameNS("*", "Podmiot1");
			String nip = seller.getLength() == 0 ? null : text((Element) seller.item(0), "NIP");
			// The NIP must be exactly ten digits. A hyphenated or nine-digit value fails, and so
			// does an invoice with no Podmiot1, whose NIP stays null.
			if ( nip == null || !nip.matches("\\d{10}") )
				r = addError(r, "Podmiot1/NIP", "Brak lub niepoprawny NIP sprzedawcy.");
		} catch (Exception e) {
			// A parse or lookup failure becomes an error on the invoice field, carrying the
			// parser's message, instead of escaping execute.
			r = addError(r, "invoice", "Niepoprawny dokument XML: " + e.getMessage());
		}
		if ( r != null ) {
			response = createResponse(r, "", ServerError.errServer_VALIDATE_INVOICE_EXCEPTION, "Faktura nie jest poprawna");
			// Invalid invoices are still answered with HTTP OK; the outcome is carried by the
			// validation error code.
			response.setHttpStatus(HttpStatus.rscPcKSeF_HTTP_OK.getCode());
			return;
		}
		response = createResponse(null, ServerError.errServer_VALIDATE_INVOICE_OK, "Faktura jest poprawna");
	}

	private static String text(Element parent, String name) {
		NodeList list = parent.getElementsByTagNameNS("*", name);
		// Takes the first matching descendant anywhere below parent, not only direct children, and
		// trims its text. A missing or blank element yields null, so both count as absent.
		String t = list.getLength() == 0 ? "" : list.item(0).getTextContent().trim();
		return t.isEmpty() ? null : t;
	}
}
