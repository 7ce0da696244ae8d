/*
 * Handles the refreshToken endpoint: the request's refresh token is sent to
 * SessionClient.refreshToken, which keeps the new access token, and answer reports success or
 * failure.
 */
package unnamed;

import pl.com.insoft.pcksef.shared.server.ServerError;
import pl.com.insoft.pcksef.shared.server.model.response.ResponseMessage;

public class RefreshTokenHandler extends SessionRequestHandler {

	public RefreshTokenHandler() {
		super();
		this.endpointName = "Endpoint: refreshToken";
	}

	@Override
	protected ResponseMessage validateFields(ResponseMessage r) {
		// An absent auth token counts as a missing refreshToken, so require reports it instead of
		// a null dereference here.
		r = require(r, request.getAuthToken() == null ? null : request.getAuthToken().getRefreshToken(), "refreshToken");
		return r;
	}

	@Override
	protected void execute() {
		answer(getSessionClient().refreshToken(request.getAuthToken().getRefreshToken()), ServerError.errServer_REFRESH_TOKEN_OK, "Token dostępowy został odświeżony",
				ServerError.errServer_REFRESH_TOKEN_EXCEPTION, "Token dostępowy nie został odświeżony");
	}
}
