/*
 * Accepts a request to import invoices: the JSON body becomes AuthParams, which is checked and
 * passed to OrderProcessor with the client's database name.
 */
package unnamed;

import java.util.logging.Level;

import pl.com.insoft.pcksef.shared.server.ServerError;

/** Zlecenie importu faktur z KSeF (AuthParams) do kolejki OrderProcessor. */
public class BatchImportHandler extends EndpointHandler {

	AuthParams request;

	public BatchImportHandler() {
		super();
		this.endpointName = "Endpoint: batchImport";
	}

	@Override
	protected void parseBody(String body) {
		request = (AuthParams) ServerUtil.fromJson(AuthParams.class, body);
	}

	@Override
	protected boolean validateBody() {
		if ( (response = checkRequest(request)) != null ) {
			response = createResponse(response, "", requestError, null);
			return false;
		}
		response = require(null, request.getMode(), "ksefMode");
		// Checks the access token when present, otherwise the refresh token; unlike export, no
		// further token validation follows.
		response = checkAuthToken(request.getAccessToken() != null ? request.getAccessToken() : request.getRefreshToken(), response);
		return response == null;
	}

	@Override
	protected void execute() {
		log(Level.INFO, "Przyjecie zlecenia importu faktur", endpointName);
		// answerBatch maps the outcome to the import OK or EXCEPTION code.
		answerBatch(getServiceLocator().get(OrderProcessor.class).submitImportBatch(getClientConfig().getDbName(), request),
				ServerError.errServer_BATCH_IMPORT_OK, ServerError.errServer_BATCH_IMPORT_EXCEPTION, "importu");
	}
}
