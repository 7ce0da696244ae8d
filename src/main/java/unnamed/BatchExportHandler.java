/*
 * Accepts a request to export invoices: parseBody turns the JSON into ExportParams, validateBody
 * checks it and execute hands it to OrderProcessor for the client's database. execute uses the
 * request that parseBody stored.
 */
package unnamed;

import java.util.logging.Level;

import pl.com.insoft.pcksef.shared.server.ServerError;

/** Zlecenie eksportu faktur z bazy do KSeF (ExportParams) do kolejki OrderProcessor. */
public class BatchExportHandler extends EndpointHandler {

	ExportParams request;

	public BatchExportHandler() {
		super();
		this.endpointName = "Endpoint: batchExport";
	}

	@Override
	protected void parseBody(String body) {
		request = (ExportParams) ServerUtil.fromJson(ExportParams.class, body);
	}

	@Override
	protected boolean validateBody() {
		// A failed basic check ends validation at once, with requestError as the message.
		if ( (response = checkRequest(request)) != null ) {
			response = createResponse(response, "", requestError, null);
			return false;
		}
		// Each later check receives the previous response and adds to it, so errors for mode,
		// invoiceIds and the token collect in one reply.
		response = require(null, request.getMode(), "mode");
		if ( request.getInvoiceIds() == null || request.getInvoiceIds().length == 0 )
			response = addError(response, "", "Wartość dla pola \"invoiceIds\" nie została podana.");
		response = checkAuthToken(request.getAuthToken(), response);
		// validateAuthToken runs only when the checks above left no error.
		if ( response == null )
			response = validateAuthToken(response, request.getAuthToken());
		return response == null;
	}

	@Override
	protected void execute() {
		log(Level.INFO, "Przyjecie zlecenia eksportu faktur", endpointName);
		// answerBatch turns the BatchResult into the export OK or EXCEPTION code.
		answerBatch(getServiceLocator().get(OrderProcessor.class).submitExportBatch(getClientConfig().getDbName(), request),
				ServerError.errServer_BATCH_EXPORT_OK, ServerError.errServer_BATCH_EXPORT_EXCEPTION, "eksportu");
	}
}
