/*
 * Handles a request to close a KSeF session. handle checks the HTTP method and passes the exchange
 * to the inherited readRequest. The overrides parseBody, validateBody and execute then share the
 * request and response fields. parseBody fills request from JSON, validateBody collects errors
 * into response, and execute sends the reference number to the session client and turns its result
 * into a success or error response. Both fields are reset at the start of each handle call, so one
 * instance serves one exchange at a time.
 */
package unnamed;

import com.sun.net.httpserver.HttpExchange;

import java.util.logging.Level;

import pl.com.insoft.pcksef.shared.client.request.RequestMessageCloseSession;
import pl.com.insoft.pcksef.shared.server.ServerError;
import pl.com.insoft.pcksef.shared.server.model.response.KsefContentCloseSession;
import pl.com.insoft.pcksef.shared.server.model.response.ResponseMessage;

public class CloseSessionHandler extends EndpointHandler {
	
	ResponseMessage response;
	RequestMessageCloseSession request;
	
	public CloseSessionHandler() {
		super();
		
		this.endpointName = "Endpoint: closeSession";
	}
	
	@Override
	protected ResponseMessage handle(HttpExchange httpExchange) {
		// Both fields are cleared so that a value left by an earlier exchange on this instance is
		// not returned; for a wrong method, only the wrongMethod response is returned.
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
		request = (RequestMessageCloseSession) ServerUtil.fromJson(RequestMessageCloseSession.class, body);
	}
	
	@Override
	protected boolean validateBody() {
		log(Level.INFO, "Sprawdzenie danych przeslanych w body", endpointName);
		
		// A non-null result from checkRequest means the parsed request itself is unusable. It is
		// wrapped with requestError and validation stops before any field of request is read.
		if ( (response = checkRequest(request)) != null ) { 
			response = createResponse(response, "", requestError, null);
			return false;
		}
		
		if ( request.getReferenceNumber() == null || request.getReferenceNumber().isEmpty() )
			response = addError(response, "", "Wartość dla pola \"referenceNumber\" nie została podana.");
		
		// The token check runs even when referenceNumber is missing, so both problems can be
		// reported together; the remote token validation runs only when no error has been
		// collected so far.
		response = checkAuthToken(request.getAuthToken(), response);
	
		if ( response == null )
			response = validateAuthToken(response, request.getAuthToken());
		
		log(Level.INFO, "Zakonczenie sprawdzenia przeslanych danych w body", endpointName);
		
		return response == null;
	}
	
	@Override
	protected void execute() {
		String err = "";
		
		log(Level.INFO, "Rozpoczecie procesu zamykania sesji w serwisie KSeF", endpointName);
		
		ServiceResult result = getSessionClient().close(request.getReferenceNumber());
		// Only status 204 counts as success; any other status, including other 2xx codes, goes
		// down the error path.
		if ( result.getStatus() == HttpStatus.rscPcKSeF_HTTP_NO_CONTENT.getCode() ) {
			buildCloseResponse(result.getSessionClosed()); 
			return;
		}
		err = result.getMessage();
		// When an exception is present, the text message is dropped and createResponse gets the
		// exception alone; the exception's string form is used afterwards only for the log.
		if ( result.getException() != null )
			err = "";
			
		response = createResponse(result.getException(), err, ServerError.errServer_CLOSE_SESSION_EXCEPTION, "Sesja interaktywna z serwisem KSeF nie została zamknięta");
		if (err.isEmpty()) err = result.getException().toString();

		log(Level.WARNING, "Blad zamkniecia sesji z serwisem KSeF", endpointName);
		log(Level.WARNING, err, endpointName);
	}
	
	/**
	 * The sessionClosed flag from the service picks the text, so a 204 reply that reports the
	 * session as still open goes out with the OK code but the "not closed" message.
	 */
	private void buildCloseResponse(boolean sessionClosed) {
		String msg = "Sesja interaktywna z serwisem KSeF nie została zamknięta";
		String msgLog = "Sesja interaktywna z serwisem KSeF nie zostala zamknięta";
		
		log(Level.INFO, "Tworzenie odpowiedzi o zamknięciu sesji z serwisem KSeF", endpointName);

		KsefContentCloseSession content = new KsefContentCloseSession();
		content.setSessionClosed(sessionClosed);
		
		if (sessionClosed) {
			msg = "Sesja interaktywna z serwisem KSeF została zamknięta";
			msgLog = "Sesja interaktywna z serwisem KSeF zostala zamknięta";
		}
		
		log(Level.INFO, msgLog, endpointName);

		response = createResponse(content, ServerError.errServer_CLOSE_SESSION_OK, msg);
	}
}
