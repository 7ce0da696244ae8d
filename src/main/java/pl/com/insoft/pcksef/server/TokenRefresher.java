/*
 * Produces a usable KSeF access token from a RequestMessageAuthToken. The stored access token is
 * returned as it is while it is non-empty and not near expiry; otherwise the refresh token is sent
 * through a new SessionClient to apiUrl. Failures found here come back as a TokenRefreshResult
 * that carries an ExceptionModel.
 */
package pl.com.insoft.pcksef.server;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import pl.com.insoft.pcksef.shared.client.request.RequestMessageAuthToken;
import pl.com.insoft.pcksef.shared.ksef.model.AuthTokensModel;
import pl.com.insoft.pcksef.shared.ksef.model.error.ExceptionDetail;
import pl.com.insoft.pcksef.shared.ksef.model.error.ExceptionModel;
import unnamed.CertificateStore;
import unnamed.KsefDataResponse;
import unnamed.SessionClient;

/**
 * Zwraca wazny token dostepowy KSeF: gdy brak tokenu dostepowego albo wygasl, odswieza go
 * tokenem odswiezajacym (POST /auth/token/refresh).
 */
public class TokenRefresher {
	private final CertificateStore store;

	public TokenRefresher(CertificateStore store) {
		this.store = store;
	}

	public TokenRefreshResult refresh(ConfigReader config, RequestMessageAuthToken token, String apiUrl, boolean force) {
		if (token == null)
			return error("Brak tokenow dostepowych");
		String access = token.getAccessToken();
		// This path makes no network call; only a missing, empty or expiring access token leads to
		// the refresh request.
		if (access != null && !access.isEmpty() && !isExpired(token.getValidUntil()))
			return new TokenRefreshResult(access, token.getValidUntil(), null);
		if (token.getRefreshToken() == null || token.getRefreshToken().isEmpty())
			return error("Token dostepowy wygasl, brak tokenu odswiezajacego");
		SessionClient client = new SessionClient();
		client.setCertificateStore(store);
		client.setBaseUrl(apiUrl);
		KsefDataResponse<AuthTokensModel> resp = client.refreshToken(token.getRefreshToken());
		// A non-200 status, an empty body or a body without accessToken counts as failure. The
		// KSeF error model from the response is preferred; otherwise one is built from the raw
		// response text.
		if (resp.getStatusCode() != 200 || resp.getData() == null || resp.getData().getAccessToken() == null) {
			ExceptionModel err = resp.getErrorResponse();
			return new TokenRefreshResult(null, null, err != null ? err : error("Blad odswiezenia tokenu: " + resp.getResponseText()).getError());
		}
		// Only the new access token and its expiry are returned; any new refresh token in the
		// response is not passed back.
		return new TokenRefreshResult(resp.getData().getAccessToken().getToken(), resp.getData().getAccessToken().getValidUntil(), null);
	}

	/** Data nieczytelna albo brak daty = wygasly. */
	static boolean isExpired(String validUntil) {
		if (validUntil == null || validUntil.isEmpty())
			return true;
		Instant until = null;
		try {
			until = OffsetDateTime.parse(validUntil).toInstant();
		} catch (Exception e) {
			try {
				// This fallback handles text without an offset, in yyyy-MM-dd HH:mm:ss with either
				// a space or a T, and reads it in the JVM's default time zone.
				until = LocalDateTime.parse(validUntil.replace('T', ' '), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")).atZone(ZoneId.systemDefault()).toInstant();
			} catch (Exception e2) {
				return true;
			}
		}
		// There is a 30-second margin: a token valid for 20 more seconds already counts as
		// expired.
		return until.isBefore(Instant.now().plusSeconds(30));
	}

	/**
	 * Builds an error with a single detail, code 401 and service name TokenRefresher. refresh also
	 * calls it only to take the model through getError().
	 */
	private static TokenRefreshResult error(String msg) {
		ExceptionModel m = new ExceptionModel();
		m.getException().setServiceName("TokenRefresher");
		ExceptionDetail d = new ExceptionDetail();
		d.setExceptionCode(401);
		d.setExceptionDescription(msg);
		m.getException().getExceptionDetailList().add(d);
		return new TokenRefreshResult(null, null, m);
	}
}
