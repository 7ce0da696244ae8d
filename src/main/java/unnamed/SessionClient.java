/*
 * Talks to the KSeF 2.0 REST API over java.net.http and keeps authentication state between calls.
 * openSession or openCertificateSession stores the authentication-token reply and clears the
 * access token; redeemToken exchanges that token for access and refresh tokens, and refreshToken
 * renews the access token. Every request goes through call, which catches exceptions and reports
 * them as a status code and text. openOnlineSession keeps a random key, IV and session reference
 * that sendInvoice needs, so it must succeed before invoices are sent.
 */
package unnamed;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import pl.com.insoft.pcksef.shared.client.request.query.QueryCriteria;
import pl.com.insoft.pcksef.shared.ksef.model.AuthTokensModel;
import pl.com.insoft.pcksef.shared.ksef.model.ChallengeModel;
import pl.com.insoft.pcksef.shared.ksef.model.DocumentType;
import pl.com.insoft.pcksef.shared.ksef.model.ReferenceModel;
import pl.com.insoft.pcksef.shared.ksef.model.SessionInvoiceModel;
import pl.com.insoft.pcksef.shared.ksef.model.SessionInvoicesModel;
import pl.com.insoft.pcksef.shared.ksef.model.SessionStatusModel;
import pl.com.insoft.pcksef.shared.ksef.model.TokenSessionRespModel;
import pl.com.insoft.pcksef.shared.ksef.model.error.ExceptionDetail;
import pl.com.insoft.pcksef.shared.ksef.model.error.ExceptionModel;
import pl.com.insoft.pcksef.shared.ksef.model.invoice.send.InvoiceSessionOnlineEncryption;
import pl.com.insoft.pcksef.shared.ksef.model.query.QueryBatchStatusModel;

/**
 * Klient API KSeF 2.0 (protokol: stubs/API.md). Trzyma adres bazowy, token KSeF, token
 * uwierzytelnienia, tokeny dostepowe oraz klucz otwartej sesji interaktywnej.
 */
public class SessionClient {
	private static final Gson GSON = new Gson();
	/**
	 * One client serves all requests with a ten-second connect timeout; each request also gets its
	 * own sixty-second timeout in call.
	 */
	private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

	/**
	 * setBaseUrl strips trailing slashes so paths starting with "/" join cleanly: ".../v2//"
	 * becomes ".../v2".
	 */
	private String baseUrl = "";
	private String token;
	private String accessToken;
	private String refreshTokenValue;
	private CertificateStore certificateStore;
	private TokenSessionRespModel tokenSessionResp;
	/**
	 * error and errorMessage are written by setError and cleared only by openSession, so after a
	 * later successful call they still describe the last recorded failure.
	 */
	private ExceptionModel error;
	private String errorMessage = "";
	private String onlineSessionRef;
	/**
	 * Key and IV of the open online session; sendInvoice encrypts with them.
	 */
	private byte[] onlineKey;
	private byte[] onlineIv;

	public void setBaseUrl(String baseUrl) { this.baseUrl = baseUrl == null ? "" : baseUrl.replaceAll("/+$", ""); }
	public String getBaseUrl() { return baseUrl; }
	public void setToken(String token) { this.token = token; }
	public void setAccessToken(String accessToken) { this.accessToken = accessToken; }
	public String getAccessToken() { return accessToken; }
	public String getRefreshToken() { return refreshTokenValue; }
	public void setCertificateStore(CertificateStore certificateStore) { this.certificateStore = certificateStore; }
	public ExceptionModel getError() { return error; }
	public String getErrorMessage() { return errorMessage; }
	public TokenSessionResult getTokenSession() { return new TokenSessionResult(tokenSessionResp); }
	public String getOnlineSessionRef() { return onlineSessionRef; }

	/** Token do naglowka Authorization: dostepowy, a bez niego token uwierzytelnienia. */
	private String bearer() {
		// An empty access token counts as absent; with neither token the result is null and call
		// sends no Authorization header.
		if (accessToken != null && !accessToken.isEmpty())
			return accessToken;
		return tokenSessionResp != null && tokenSessionResp.getAuthenticationToken() != null ? tokenSessionResp.getAuthenticationToken().getToken() : null;
	}

	// ---- HTTP ----

	private <T extends KsefResponse> T call(T out, String method, String path, String bearer, String contentType, byte[] body) {
		try {
			HttpRequest.Builder b = HttpRequest.newBuilder().uri(URI.create(baseUrl + path)).timeout(Duration.ofSeconds(60))
					.header("Accept", "application/json");
			if (bearer != null)
				b.header("Authorization", "Bearer " + bearer);
			// Content-Type is set only with a body; a null body sends the method with no body.
			if (body != null) {
				b.header("Content-Type", contentType);
				b.method(method, HttpRequest.BodyPublishers.ofByteArray(body));
			} else
				b.method(method, HttpRequest.BodyPublishers.noBody());
			// The reply body is decoded as UTF-8 text.
			HttpResponse<String> resp = http.send(b.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
			out.setStatusCode(resp.statusCode());
			out.setResponseText(resp.body() == null ? "" : resp.body());
			if (resp.statusCode() >= HttpStatus.rscPcKSeF_HTTP_BAD_REQUEST.getCode()) {
				try {
					ExceptionModel m = GSON.fromJson(out.getResponseText(), ExceptionModel.class);
					// Only a body with a service name counts as a KSeF error, so other JSON error
					// bodies leave errorResponse unset.
					if (m != null && m.getException() != null && m.getException().getServiceName() != null)
						out.setErrorResponse(m);
				} catch (Exception e) {
					// tresc nie jest bledem KSeF
				}
			}
		} catch (Exception e) {
			// Any exception, including a malformed URI from URI.create, becomes the internal
			// server error code with a description, so callers test the status rather than
			// catching.
			out.setStatusCode(HttpStatus.rscPcKSeF_HTTP_INTERNAL_SERVER_ERROR.getCode());
			out.setResponseText("Brak polaczenia z KSeF: " + ExceptionUtil.describe(e));
			log(Level.WARNING, "SessionClient|" + method + " " + path + " " + ExceptionUtil.describe(e));
		}
		return out;
	}

	private <T> KsefDataResponse<T> callJson(Class<T> type, String method, String path, String bearer, Object body) {
		KsefDataResponse<T> r = call(new KsefDataResponse<T>(), method, path, bearer, "application/json",
				body == null ? null : GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
		// Data is parsed only for a successful, non-empty reply; a parse failure is logged and
		// leaves data null, which callers checking getData treat as failure.
		if (r.isSuccess() && type != null && !r.getResponseText().isEmpty()) {
			try {
				r.setData(GSON.fromJson(r.getResponseText(), type));
			} catch (Exception e) {
				log(Level.WARNING, "SessionClient|Niepoprawna odpowiedz KSeF " + ExceptionUtil.describe(e));
			}
		}
		return r;
	}

	private KsefDataResponse<String> callText(String path) {
		KsefDataResponse<String> r = call(new KsefDataResponse<String>(), "GET", path, bearer(), null, null);
		// The raw reply text, such as invoice or UPO XML, is the data.
		if (r.isSuccess())
			r.setData(r.getResponseText());
		return r;
	}

	private void setError(KsefResponse r) {
		error = r.getErrorResponse();
		// Prefers the KSeF message; otherwise builds "[status] text", so a transport failure reads
		// "[code] Brak polaczenia z KSeF: ...".
		errorMessage = r.getErrorResponse() != null ? r.getMessage() : "[" + r.getStatusCode() + "] " + r.getResponseText();
	}

	private void log(Level level, String msg) {
		// Without a certificate store nothing is logged.
		if (certificateStore != null)
			certificateStore.log(level, msg, true);
	}

	// ---- status i uwierzytelnienie ----

	public ConnectionStatus getStatus() {
		// No bearer is sent; the message is the reply's "status" field when present, otherwise the
		// raw text.
		KsefDataResponse<JsonObject> r = callJson(JsonObject.class, "GET", "/status", null, null);
		String msg = r.getResponseText();
		if (r.getData() != null && r.getData().has("status"))
			msg = r.getData().get("status").getAsString();
		return new ConnectionStatus(r.getStatusCode(), msg, r.getErrorResponse());
	}

	public KsefDataResponse<ChallengeModel> getChallenge() {
		// Sends an empty JSON object as the body and no Authorization header.
		return callJson(ChallengeModel.class, "POST", "/auth/challenge", null, new JsonObject());
	}

	/** Otwiera sesje tokenem KSeF (setToken); certyfikat: klucz KsefTokenEncryption w base64 DER. */
	public boolean openSession(DocumentType type, String publicKeyCertBase64) {
		error = null;
		errorMessage = "";
		// Earlier error state and token reply are cleared first, so any failure below leaves no
		// authentication token.
		tokenSessionResp = null;
		if (publicKeyCertBase64 == null) {
			errorMessage = "Brak certyfikatu klucza publicznego KSeF";
			return false;
		}
		KsefDataResponse<ChallengeModel> ch = getChallenge();
		if (ch.getData() == null) {
			setError(ch);
			return false;
		}
		CryptoUtil cu = CryptoUtil.getInstance();
		cu.setCertificate(publicKeyCertBase64);
		// The plaintext is the token, "|" and the challenge timestamp in milliseconds, e.g. token
		// "abc" and timestamp 123 give "abc|123".
		byte[] enc = cu.encryptRsa((token + "|" + ch.getData().getTimestampMs()).getBytes(StandardCharsets.UTF_8));
		if (enc == null) {
			errorMessage = "Blad szyfrowania tokenu KSeF";
			return false;
		}
		JsonObject ctx = new JsonObject();
		ctx.addProperty("type", type.getType());
		ctx.addProperty("value", type.getIdentifier());
		JsonObject body = new JsonObject();
		body.addProperty("challenge", ch.getData().getChallenge());
		body.add("contextIdentifier", ctx);
		body.addProperty("encryptedToken", CryptoUtil.toBase64(enc));
		KsefDataResponse<TokenSessionRespModel> r = callJson(TokenSessionRespModel.class, "POST", "/auth/ksef-token", null, body);
		// Only an accepted reply with parsed data opens the session.
		if (r.getStatusCode() != HttpStatus.rscPcKSeF_HTTP_ACCEPTED.getCode() || r.getData() == null) {
			setError(r);
			return false;
		}
		tokenSessionResp = r.getData();
		// Clearing the access token makes bearer use the new authentication token until
		// redeemToken runs.
		accessToken = null;
		return true;
	}

	/** Otwiera sesje podpisanym (XAdES) plikiem XML z wyzwaniem. */
	public CertificateSessionResult openCertificateSession(byte[] signedXml) {
		KsefDataResponse<TokenSessionRespModel> r = call(new KsefDataResponse<TokenSessionRespModel>(), "POST", "/auth/xades-signature", null, "application/xml", signedXml);
		// On any other status the stored reply is kept, and that is what the result carries.
		if (r.getStatusCode() == HttpStatus.rscPcKSeF_HTTP_ACCEPTED.getCode()) {
			tokenSessionResp = GSON.fromJson(r.getResponseText(), TokenSessionRespModel.class);
			accessToken = null;
		}
		return new CertificateSessionResult(r.getStatusCode(), r.getResponseText(), r.getErrorResponse(), tokenSessionResp);
	}

	/** Wymienia token uwierzytelnienia (null = biezacy) na tokeny dostepowe i zapamietuje je. */
	public KsefDataResponse<AuthTokensModel> redeemToken(String authenticationToken) {
		// An explicit token wins; otherwise the current authentication token is sent as the
		// bearer, with no body.
		String t = authenticationToken != null ? authenticationToken
				: tokenSessionResp != null ? tokenSessionResp.getAuthenticationToken().getToken() : null;
		KsefDataResponse<AuthTokensModel> r = callJson(AuthTokensModel.class, "POST", "/auth/token/redeem", t, null);
		if (r.getData() != null) {
			accessToken = r.getData().getAccessToken().getToken();
			refreshTokenValue = r.getData().getRefreshToken().getToken();
		}
		return r;
	}

	public KsefDataResponse<AuthTokensModel> refreshToken(String refreshToken) {
		// Only the new access token is stored; the kept refresh token stays as it was.
		String t = refreshToken != null ? refreshToken : refreshTokenValue;
		KsefDataResponse<AuthTokensModel> r = callJson(AuthTokensModel.class, "POST", "/auth/token/refresh", t, null);
		if (r.getData() != null && r.getData().getAccessToken() != null)
			accessToken = r.getData().getAccessToken().getToken();
		return r;
	}

	/**
	 * Zamyka sesje o numerze referencyjnym: sesje uwierzytelnienia (unieważnia tokeny) albo
	 * sesje interaktywna. Sukces = 204, wtedy getSessionClosed() == true.
	 */
	public ServiceResult close(String referenceNumber) {
		KsefResponse r = call(new KsefResponse(), "DELETE", "/auth/sessions/" + referenceNumber, bearer(), null, null);
		ServiceResult res = new ServiceResult(r.getStatusCode(), r.getResponseText(), r.getErrorResponse());
		if (r.getStatusCode() == HttpStatus.rscPcKSeF_HTTP_NO_CONTENT.getCode()) {
			res.setSessionClosed(true);
			// A reference equal to the online session clears only that; any other reference is
			// treated as the authentication session and drops its tokens.
			if (referenceNumber.equals(onlineSessionRef))
				onlineSessionRef = null;
			else {
				tokenSessionResp = null;
				accessToken = null;
			}
		}
		return res;
	}

	// ---- sesja interaktywna ----

	/** Otwiera sesje interaktywna (wlasny klucz AES); certyfikat: SymmetricKeyEncryption, base64 DER. */
	public KsefDataResponse<ReferenceModel> openOnlineSession(String publicKeyCertBase64) {
		// A fresh random 32-byte key and 16-byte IV are made for every session opened.
		SecureRandom rnd = new SecureRandom();
		byte[] key = new byte[32];
		byte[] iv = new byte[16];
		rnd.nextBytes(key);
		rnd.nextBytes(iv);
		CryptoUtil cu = CryptoUtil.getInstance();
		cu.setCertificate(publicKeyCertBase64);
		// If the key cannot be encrypted, a failure response is returned without any HTTP request.
		if (!cu.encryptKey(key, iv)) {
			KsefDataResponse<ReferenceModel> r = new KsefDataResponse<ReferenceModel>();
			r.setStatusCode(HttpStatus.rscPcKSeF_HTTP_INTERNAL_SERVER_ERROR.getCode());
			r.setResponseText("Blad szyfrowania klucza sesji");
			return r;
		}
		Map<String, Object> body = new HashMap<String, Object>();
		Map<String, String> form = new HashMap<String, String>();
		form.put("systemCode", "FA (3)");
		form.put("schemaVersion", "1-0E");
		form.put("value", "FA");
		body.put("formCode", form);
		body.put("encryption", cu.getEncryption());
		KsefDataResponse<ReferenceModel> r = callJson(ReferenceModel.class, "POST", "/sessions/online", bearer(), body);
		// Key, IV and reference are replaced only when the reply parses, so a failed open keeps
		// the previous session state.
		if (r.getData() != null) {
			onlineSessionRef = r.getData().getReferenceNumber();
			onlineKey = key;
			onlineIv = iv;
		}
		return r;
	}

	/** Wysyla fakture (XML) w otwartej sesji interaktywnej; 202 = przyjeta. */
	public KsefDataResponse<ReferenceModel> sendInvoice(byte[] xml) {
		// Without an open session a bad-request response is returned without any HTTP request.
		if (onlineSessionRef == null) {
			KsefDataResponse<ReferenceModel> r = new KsefDataResponse<ReferenceModel>();
			r.setStatusCode(HttpStatus.rscPcKSeF_HTTP_BAD_REQUEST.getCode());
			r.setResponseText("Brak otwartej sesji interaktywnej");
			return r;
		}
		byte[] enc = CryptoUtil.getInstance().encrypt(xml, onlineKey, onlineIv);
		Map<String, Object> body = new HashMap<String, Object>();
		// The body carries SHA-256 hashes in base64 and the sizes of both the plain and the
		// encrypted bytes, plus the encrypted content in base64.
		body.put("invoiceHash", CryptoUtil.sha256Base64(xml));
		body.put("invoiceSize", xml.length);
		body.put("encryptedInvoiceHash", CryptoUtil.sha256Base64(enc));
		body.put("encryptedInvoiceSize", enc.length);
		body.put("encryptedInvoiceContent", CryptoUtil.toBase64(enc));
		return callJson(ReferenceModel.class, "POST", "/sessions/online/" + onlineSessionRef + "/invoices", bearer(), body);
	}

	/** Zamyka sesje interaktywna (null = biezaca); 204 = zamknieta. */
	public KsefResponse closeOnlineSession(String referenceNumber) {
		// With the current reference null too, the path contains "null"; only closing the current
		// session clears onlineSessionRef, while key and IV are left as they are.
		String ref = referenceNumber != null ? referenceNumber : onlineSessionRef;
		KsefResponse r = call(new KsefResponse(), "POST", "/sessions/online/" + ref + "/close", bearer(), null, null);
		if (r.getStatusCode() == HttpStatus.rscPcKSeF_HTTP_NO_CONTENT.getCode() && ref != null && ref.equals(onlineSessionRef))
			onlineSessionRef = null;
		return r;
	}

	/**
	 * These status lookups use the current bearer and do not touch error or errorMessage.
	 */
	public KsefDataResponse<SessionStatusModel> getSessionStatus(String referenceNumber) {
		return callJson(SessionStatusModel.class, "GET", "/sessions/" + referenceNumber, bearer(), null);
	}

	public KsefDataResponse<SessionInvoiceModel> getInvoiceStatus(String sessionRef, String invoiceRef) {
		return callJson(SessionInvoiceModel.class, "GET", "/sessions/" + sessionRef + "/invoices/" + invoiceRef, bearer(), null);
	}

	public KsefDataResponse<SessionInvoicesModel> getInvoicesStatus(String sessionRef) {
		return callJson(SessionInvoicesModel.class, "GET", "/sessions/" + sessionRef + "/invoices", bearer(), null);
	}

	/** Faktura (XML) po numerze KSeF. */
	public KsefDataResponse<String> getInvoice(String ksefNumber) {
		return callText("/invoices/ksef/" + ksefNumber);
	}

	/** UPO (XML) faktury z sesji. */
	public KsefDataResponse<String> getUpo(String sessionRef, String ksefNumber) {
		return callText("/sessions/" + sessionRef + "/invoices/ksef/" + ksefNumber + "/upo");
	}

	// ---- zapytania o faktury ----

	public QueryInvoicesResponse queryInvoices(InvoiceSessionOnlineEncryption encryption, QueryCriteria criteria) {
		Map<String, Object> body = new HashMap<String, Object>();
		body.put("encryption", encryption);
		body.put("filters", criteria);
		QueryInvoicesResponse r = call(new QueryInvoicesResponse(), "POST", "/invoices/exports", bearer(), "application/json",
				GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
		// Only a created reply is parsed; any other status goes through setError so getError and
		// getErrorMessage describe it.
		if (r.getStatusCode() == HttpStatus.rscPcKSeF_HTTP_CREATED.getCode())
			r.setQueryResult(GSON.fromJson(r.getResponseText(), QueryInvoicesResponse.QueryResult.class));
		else
			setError(r);
		return r;
	}

	public QueryStatusResponse getQueryStatus(String referenceNumber) {
		QueryStatusResponse r = call(new QueryStatusResponse(), "GET", "/invoices/exports/" + referenceNumber, bearer(), null, null);
		// Only an OK reply is parsed into the status model; any other status is recorded by
		// setError.
		if (r.getStatusCode() == HttpStatus.rscPcKSeF_HTTP_OK.getCode())
			r.setStatusModel(GSON.fromJson(r.getResponseText(), QueryBatchStatusModel.class));
		else
			setError(r);
		return r;
	}

	/**
	 * Builds an error shaped like a KSeF one, with a service name and one detail, so it passes the
	 * same service-name check that call applies; getException is used right after construction, so
	 * ExceptionModel must create it.
	 */
	static ExceptionModel makeError(int code, String text) {
		ExceptionModel m = new ExceptionModel();
		m.getException().setServiceName("SessionClient");
		ExceptionDetail d = new ExceptionDetail();
		d.setExceptionCode(code);
		d.setExceptionDescription(text);
		m.getException().getExceptionDetailList().add(d);
		return m;
	}
}
