/*
 * Base for the server's HTTP endpoints on the JDK HTTP server. serve calls handle, which checks
 * the method. readRequest then reads and parses the body and runs checkAccess, validateBody and
 * execute, stopping at the first hook that fails. Subclasses leave their result in the response
 * field. serve turns that response, a fallback or an exception into JSON with its HTTP status and
 * always closes the exchange. response and requestError are instance fields, shared by every
 * request this instance serves.
 */
package unnamed;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;

import pl.com.insoft.pcksef.server.ClientConfig;
import pl.com.insoft.pcksef.server.EndpointType;
import pl.com.insoft.pcksef.server.ServerSettings;
import pl.com.insoft.pcksef.server.ServiceLocator;
import pl.com.insoft.pcksef.shared.ksef.model.error.ExceptionModel;
import pl.com.insoft.pcksef.shared.server.ServerError;
import pl.com.insoft.pcksef.shared.server.model.response.KsefContent;
import pl.com.insoft.pcksef.shared.server.model.response.ResponseMessage;

/**
 * Bazowa klasa punktu koncowego serwera PcKsef.
 */
public abstract class EndpointHandler {

	/**
	 * Used as the source tag of every log line this handler writes.
	 */
	protected String endpointName = "Endpoint";
	/**
	 * Only checkRequest assigns it, setting REQUEST_INVALID when the body could not be read.
	 */
	protected ServerError requestError;

	/**
	 * Looked up in EndpointType to find the HTTP method this endpoint accepts.
	 */
	private String path;
	private CertificateStore certificateStore;
	private ServerSettings serverSettings;
	private SessionContext sessionContext;
	private ServiceLocator serviceLocator;
	private ClientConfig clientConfig;

	public void setPath(String path) { this.path = path; }
	public void setCertificateStore(CertificateStore certificateStore) { this.certificateStore = certificateStore; }
	public void setServerSettings(ServerSettings serverSettings) { this.serverSettings = serverSettings; }
	public void setSessionContext(SessionContext sessionContext) { this.sessionContext = sessionContext; }
	public void setServiceLocator(ServiceLocator serviceLocator) { this.serviceLocator = serviceLocator; }
	public void setClientConfig(ClientConfig clientConfig) { this.clientConfig = clientConfig; }

	public SessionContext getSessionContext() { return sessionContext; }
	/**
	 * Needs setSessionContext to have been called first, because the context is dereferenced
	 * directly.
	 */
	public SessionClient getSessionClient() { return getSessionContext().getSessionClient(); }
	public CertificateStore getCertificateStore() { return certificateStore; }
	/**
	 * Falls back to the global ServerSettings.current() when none was injected, so isProduction
	 * and getAddress still work.
	 */
	public ServerSettings getServerSettings() { return serverSettings != null ? serverSettings : ServerSettings.current(); }
	public ServiceLocator getServiceLocator() { return serviceLocator; }
	public ClientConfig getClientConfig() { return clientConfig; }

	/** Adres bazowy KSeF dla biezacego srodowiska. */
	public String getAddress() {
		return isProduction() ? KsefUrls.HTTP_API_KSeF_Production.getUrl() : KsefUrls.HTTP_API_KSeF_Demo.getUrl();
	}

	protected boolean isProduction() {
		return getServerSettings().isProduction();
	}

	protected String getExpectedMethod() {
		// A path unknown to EndpointType defaults to POST.
		EndpointType t = EndpointType.fromPath(path);
		return t == null ? "POST" : t.getMethod();
	}

	protected void log(Level level, String msg, String source) {
		// Logging is skipped when there is no certificate store; each line reads "source|message".
		if ( getCertificateStore() != null )
			getCertificateStore().log(level, source + "|" + msg);
	}

	protected ResponseMessage response;

	/** Metoda HTTP, body, dostep i wykonanie; odpowiedz w polu response. */
	protected ResponseMessage handle(HttpExchange httpExchange) {
		// Cleared first so that a response from an earlier request is not returned when the hooks
		// stop without setting one.
		response = null;
		log(Level.INFO, "Przyjecie zapytania do przetworzenia", endpointName);
		// The comparison with the exchange's method string is case-sensitive.
		if ( getExpectedMethod().equals(httpExchange.getRequestMethod()) )
			readRequest(httpExchange);
		else
			response = wrongMethod(httpExchange);
		return response;
	}

	/** Odpowiedz na nieudane wywolanie KSeF: blad KSeF albo tekst odpowiedzi. */
	protected void ksefFailure(KsefResponse r, ServerError code, String msg) {
		// When KSeF returned an error object, it goes into the response and the plain message is
		// left out; otherwise the message becomes the error text. The full response text is only
		// logged.
		response = createResponse(r.getErrorResponse(), r.getErrorResponse() == null ? r.getMessage() : "", code, msg);
		log(Level.WARNING, msg + " " + r.getResponseText(), endpointName);
	}

	/** Odpowiedz na zlecenie wsadowe: numer zlecenia albo blad jego przyjecia. */
	protected void answerBatch(BatchResult result, ServerError ok, ServerError fail, String kind) {
		// A failed batch gets the fail code and its error message; a successful one returns the
		// reference number in the content under the ok code.
		if ( !result.success ) {
			response = createResponse(null, result.errorMessage, fail, "Zlecenie " + kind + " faktur nie zostało przyjęte");
			return;
		}
		KsefContent content = new KsefContent();
		content.setReferenceNumber(result.referenceNumber);
		response = createResponse(content, ok, "Zlecenie " + kind + " faktur zostało przyjęte");
	}

	/** Wymagane pole body: dopisuje blad do odpowiedzi, gdy puste. */
	protected ResponseMessage require(ResponseMessage r, Object value, String field) {
		// Treats null and any value whose toString is empty as missing. The caller must reassign
		// the result, which may be a new response, e.g. r = require(r, login, "login").
		if ( value == null || value.toString().isEmpty() )
			r = addError(r, "", "Wartość dla pola \"" + field + "\" nie została podana.");
		return r;
	}

	/** Obsluga zapytania HTTP: handle, odpowiedz JSON, zamkniecie wymiany. */
	public void serve(HttpExchange ex) {
		ResponseMessage r;
		try {
			r = handle(ex);
			// A hook that set no response still produces a JSON answer, with whatever status a new
			// ResponseMessage carries by default.
			if ( r == null )
				r = createResponse(null, "Brak odpowiedzi", ServerError.errServer_EXCEPTION, "Zapytanie nie zostało przetworzone");
		} catch (Throwable t) {
			log(Level.SEVERE, "Blad przetwarzania zapytania. " + ServerUtil.formatException(t), endpointName);
			r = createResponse(null, String.valueOf(t.getMessage()), ServerError.errServer_EXCEPTION, "Błąd przetwarzania zapytania");
			r.setHttpStatus(HttpStatus.rscPcKSeF_HTTP_INTERNAL_SERVER_ERROR.getCode());
		}
		try {
			// The length sent in the headers is the UTF-8 byte count, not the character count; for
			// example, "ó" counts as 2.
			byte[] out = ServerUtil.toJson(r).getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			ex.sendResponseHeaders(r.getHttpStatus(), out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		} catch (IOException e) {
			// A failed write can only be logged, because the headers may already have been sent.
			log(Level.WARNING, "Blad wyslania odpowiedzi. " + e, endpointName);
		} finally {
			// Closing in finally releases the exchange on every path.
			ex.close();
		}
	}

	protected void readRequest(HttpExchange httpExchange) {
		byte[] body;
		try (InputStream in = httpExchange.getRequestBody()) {
			body = in.readAllBytes();
		} catch (IOException e) {
			// A read failure is treated as an empty body, which parseBody receives as an empty
			// string.
			body = new byte[0];
		}
		// Parsing comes before the access check, so checkAccess and validateBody can use whatever
		// parseBody stored.
		setPayload(body);
		if ( !checkAccess(httpExchange) )
			return;
		if ( !validateBody() )
			return;
		execute();
	}

	/**
	 * Does the same as readRequest but without reading or parsing the body.
	 */
	protected void processRequest(HttpExchange httpExchange) {
		if ( !checkAccess(httpExchange) )
			return;
		execute();
	}

	/**
	 * Default hooks: no parsing, every body accepted and access granted; subclasses override what
	 * they need.
	 */
	protected void parseBody(String body) {
	}

	protected void setPayload(byte[] body) {
		parseBody(new String(body, StandardCharsets.UTF_8));
	}

	protected boolean validateBody() {
		return true;
	}

	protected boolean checkAccess(HttpExchange httpExchange) {
		return true;
	}

	protected abstract void execute();

	/**
	 * Answers with WRONG_METHOD and status 405, and names the expected method in the error text.
	 */
	protected ResponseMessage wrongMethod(HttpExchange httpExchange) {
		log(Level.WARNING, "Nieprawidlowa metoda " + httpExchange.getRequestMethod(), endpointName);
		ResponseMessage r = createResponse(null, "Nieprawidłowa metoda HTTP: " + httpExchange.getRequestMethod() + ", oczekiwana: " + getExpectedMethod(),
				ServerError.errServer_WRONG_METHOD, "Nieprawidłowa metoda HTTP");
		r.setHttpStatus(405);
		return r;
	}

	/** null gdy body zostalo odczytane; inaczej odpowiedz z bledem. */
	protected ResponseMessage checkRequest(Object request) {
		// Returns null when the request was read, so callers can test for an error response. A
		// null request sets requestError and starts a 400 response.
		if ( request != null )
			return null;
		requestError = ServerError.errServer_REQUEST_INVALID;
		return addError(null, "", "Nieprawidłowe lub puste body zapytania.");
	}

	/**
	 * Creates a 400 REQUEST_INVALID response on first use and appends to it after that. An empty
	 * field gives the bare message; otherwise the text is "field: message".
	 */
	protected ResponseMessage addError(ResponseMessage r, String field, String message) {
		if ( r == null ) {
			r = new ResponseMessage();
			r.setCode(ServerError.errServer_REQUEST_INVALID.getCode());
			r.setMessage("Nieprawidłowe dane zapytania");
			r.setHttpStatus(HttpStatus.rscPcKSeF_HTTP_BAD_REQUEST.getCode());
		}
		r.addError(field == null || field.isEmpty() ? message : field + ": " + message);
		return r;
	}

	/**
	 * Checks presence only; validateAuthToken is the one that compares the token with the session.
	 */
	protected ResponseMessage checkAuthToken(String token, ResponseMessage r) {
		if ( token == null || token.isEmpty() )
			r = addError(r, "", "Wartość dla pola \"authToken\" nie została podana.");
		return r;
	}

	/**
	 * A null token object counts as a missing token.
	 */
	protected ResponseMessage checkAuthToken(pl.com.insoft.pcksef.shared.client.request.RequestMessageAuthToken token, ResponseMessage r) {
		return checkAuthToken(token == null ? null : token.getAccessToken(), r);
	}

	protected ResponseMessage validateAuthToken(ResponseMessage r, pl.com.insoft.pcksef.shared.client.request.RequestMessageAuthToken token) {
		return validateAuthToken(r, token == null ? null : token.getAccessToken());
	}

	/** Token musi byc tokenem biezacej sesji KSeF serwera. */
	protected ResponseMessage validateAuthToken(ResponseMessage r, String token) {
		// Fails when there is no current session token or when it differs. The code then becomes
		// AUTH_TOKEN and the status 401, overriding earlier values on r.
		String current = currentSessionToken();
		if ( current == null || !current.equals(token) ) {
			r = addError(r, "", "Nieprawidłowy token sesji");
			r.setCode(ServerError.errServer_AUTH_TOKEN.getCode());
			r.setHttpStatus(HttpStatus.rscPcKSeF_HTTP_UNAUTHORIZED.getCode());
		}
		return r;
	}

	private String currentSessionToken() {
		// Any exception while reading the session yields null, including one from a missing
		// session context. The token is then rejected instead of the request failing.
		try {
			TokenSessionResult ts = getSessionClient().getTokenSession();
			if ( ts == null || ts.getTokenSessionResp() == null || ts.getTokenSessionResp().getAuthenticationToken() == null )
				return null;
			return ts.getTokenSessionResp().getAuthenticationToken().getToken();
		} catch (Exception e) {
			return null;
		}
	}

	protected ResponseMessage createResponse(Object errorOrResponse, String err, ServerError code, String msg) {
		ResponseMessage r;
		// An existing ResponseMessage is reused as it is. An ExceptionModel is placed into fresh
		// content, and anything else, null included, gives empty content.
		if ( errorOrResponse instanceof ResponseMessage ) {
			r = (ResponseMessage) errorOrResponse;
		}
		else {
			r = new ResponseMessage();
			r.setContent(new KsefContent());
			if ( errorOrResponse instanceof ExceptionModel )
				r.getContent().setKsefException((ExceptionModel) errorOrResponse);
		}
		// Code and message change only when given, and err is added only when non-empty; content
		// is never left null.
		if ( code != null )
			r.setCode(code.getCode());
		if ( msg != null )
			r.setMessage(msg);
		if ( err != null && !err.isEmpty() )
			r.addError(err);
		if ( r.getContent() == null )
			r.setContent(new KsefContent());
		return r;
	}

	/**
	 * Unlike the other overload, msg is set even when null and no error is added.
	 */
	protected ResponseMessage createResponse(KsefContent content, ServerError code, String msg) {
		ResponseMessage r = new ResponseMessage();
		r.setContent(content != null ? content : new KsefContent());
		if ( code != null )
			r.setCode(code.getCode());
		r.setMessage(msg);
		return r;
	}
}
