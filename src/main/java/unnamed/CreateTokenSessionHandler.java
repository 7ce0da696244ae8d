/*
 * Opens a KSeF session authenticated with a token, from a JSON request with token, type and
 * identifier fields. parseBody fills request, and validateBody reports every missing field in one
 * response. execute closes any existing shared session context, then sets the token on the session
 * client and opens a new session. The encryption key for this comes from the certificate store and
 * depends on whether the server targets production. On success the response carries the session
 * reference number and token; on failure it carries the client's error or message.
 */
package unnamed;

import com.sun.net.httpserver.HttpExchange;

import java.util.logging.Level;

import pl.com.insoft.pcksef.shared.client.request.RequestMessageCreateTokenSession;
import pl.com.insoft.pcksef.shared.ksef.model.DocumentType;
import pl.com.insoft.pcksef.shared.ksef.model.context.session.EPublicKeyUsage;
import pl.com.insoft.pcksef.shared.server.ServerError;
import pl.com.insoft.pcksef.shared.server.model.response.KsefContentSession;
import pl.com.insoft.pcksef.shared.server.model.response.ResponseMessage;

public class CreateTokenSessionHandler extends EndpointHandler {
	
	ResponseMessage response;
	RequestMessageCreateTokenSession request;
	
	public CreateTokenSessionHandler() {
		super();
		
		this.endpointName = "Endpoint: createTokenSession";
	}
	
	@Override
	protected ResponseMessage handle(HttpExchange httpExchange) {
		request = null;
		response = null;
		
		log(Level.INFO, "Przyjecie zapytania do przetworzenia", endpointName);
		
		if ( getExpectedMethod().equals(httpExchange.getRequestMethod()) ) {
			readRequest(httpExchange);
		}
		else {
			response = wrongMethod(httpExchange);
		}
		
		return response;
	}
	
	@Override
	protected void parseBody(String body) {
		request = (RequestMessageCreateTokenSession) ServerUtil.fromJson(RequestMessageCreateTokenSession.class, body);
	}
	
	@Override
	protected boolean validateBody() {
		log(Level.INFO, "Sprawdzenie poprawnosci danych przeslanych w body", endpointName);
		
		// Wrapping with requestError and returning early keeps the field checks from running on an
		// unusable request.
		if ( (response = checkRequest(request)) != null ) { 
			response = createResponse(response, "", requestError, null);
			return false;
		}
		
		// The three checks run independently, so addError accumulates one message per missing
		// field.
		if ( request.getToken() == null || request.getToken().isEmpty() )
			response = addError(response, "", "Wartość dla pola \"token\" nie została podana.");
				
		if ( request.getType() == null || request.getType().isEmpty() )
			response = addError(response, "", "Wartość dla pola \"type\" nie została podana.");
		
		if ( request.getIdentifier() == null || request.getIdentifier().isEmpty() )
			response = addError(response, "", "Wartość dla pola \"identifier\" nie została podana.");
		
		log(Level.INFO, "Dane przeslane w body zostaly sprawdzone", endpointName);
		
		return response == null;
	}
	
	@Override
	protected void execute() {
		String err = "";
		
		log(Level.INFO, "Rozpoczecie procesu tworzenia sesji w serwisie KSeF", endpointName);
		
		String id = "";
		
		// The shared session context is closed first, so a session already held in it ends before
		// a new one is opened; a null context is skipped.
		if ( getSessionContext() != null ) {
			getSessionContext().close();
		}
		
		// For type "Nip", compared case-insensitively, every non-digit is stripped, e.g.
		// "123-456-78-90" becomes "1234567890"; other identifier types are passed as given.
		if ( request.getType().equalsIgnoreCase("Nip") )
			id = request.getIdentifier().replaceAll("[^0-9]", "");
		else
			id = request.getIdentifier();
		
		DocumentType type = new DocumentType();
		type.setType(request.getType());
		type.setIdentifier(id);
		
		SessionClient client = getSessionClient();
		// The token must be set on the client before openSession, which uses it together with the
		// key chosen by usage and environment.
		client.setToken(request.getToken());
		// openSession reports only a boolean; the details of a failure are read back afterwards
		// through getError and getErrorMessage.
		if ( client.openSession(type, getCertificateStore().getEncryptionKey(EPublicKeyUsage.KSeF_Token_Encryption, isProduction())) ) {
			buildSessionResponse(client.getTokenSession()); 
			return;
		}
		else {
			err = client.getErrorMessage();
			// A present error object takes precedence over the text message in the response; its
			// string form is then used only for the log.
			if ( client.getError() != null )
				err = "";
			
			response = createResponse(client.getError(), err, ServerError.errServer_CREATE_TOKEN_SESSION_EXCEPTION, "Sesja interaktywna tokenem z serwisem KSeF nie została utworzona");
			if (err.isEmpty()) err = client.getError().toString();
			
			log(Level.WARNING, "Blad utworzenia sesji z serwisem KSeF", endpointName);
			log(Level.WARNING, err, endpointName);
		}
	}
	
	/**
	 * Builds the success response from the client's token session; the reference number and token
	 * are lifted into the top-level content alongside the full service reply.
	 */
	private void buildSessionResponse(TokenSessionResult result) {
		String msg = "Sesja z serwisem KSeF została utworzona.";
		ServerError err = ServerError.errServer_CREATE_TOKEN_SESSION_OK;
		
		log(Level.INFO, "Tworzenie odpowiedzi na utworzenie sesji z serwisem KSeF", endpointName);

		KsefContentSession content = new KsefContentSession();
		content.setTokenSessionResp(result.getTokenSessionResp());
				
		log(Level.INFO, "Sesja z serwisem KSeF zostala utworzona.", endpointName);
		log(Level.INFO, result.getTokenSessionResp().toString(), endpointName);
		
		response = createResponse(content, err, msg);
		response.getContent().setReferenceNumber(result.getTokenSessionResp().getReferenceNumber());
		response.getContent().setSessionToken(result.getTokenSessionResp().getAuthenticationToken().getToken());
	}
	
}
