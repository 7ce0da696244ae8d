package unnamed;

import java.util.logging.Level;

import pl.com.insoft.pcksef.shared.server.ServerError;
import pl.com.insoft.pcksef.shared.server.model.response.KsefContent;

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
		response = checkAuthToken(request.getAccessToken() != null ? request.getAccessToken() : request.getRefreshToken(), response);
		return response == null;
	}

	@Override
	protected void execute() {
		log(Level.INFO, "Przyjecie zlecenia importu faktur", endpointName);
		answerBatch(this, getServiceLocator().get(OrderProcessor.class).submitImportBatch(getClientConfig().getDbName(), request),
				ServerError.errServer_BATCH_IMPORT_OK, ServerError.errServer_BATCH_IMPORT_EXCEPTION, "importu");
	}

	/** Odpowiedz z numerem zlecenia albo z bledem jego przyjecia. */
	static void answerBatch(EndpointHandler h, BatchResult result, ServerError ok, ServerError fail, String kind) {
		if ( !result.success ) {
			h.response = h.createResponse(null, result.errorMessage, fail, "Zlecenie " + kind + " faktur nie zostało przyjęte");
			return;
		}
		KsefContent content = new KsefContent();
		content.setReferenceNumber(result.referenceNumber);
		h.response = h.createResponse(content, ok, "Zlecenie " + kind + " faktur zostało przyjęte");
	}
}
