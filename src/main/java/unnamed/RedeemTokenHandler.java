/*
 * Handles the redeemToken endpoint: passing null makes SessionClient redeem its current
 * authentication token, and answer turns the result into the success or failure code and message.
 */
package unnamed;

import pl.com.insoft.pcksef.shared.server.ServerError;

public class RedeemTokenHandler extends SessionRequestHandler {

	public RedeemTokenHandler() {
		super();
		this.endpointName = "Endpoint: redeemToken";
	}

	@Override
	protected void execute() {
		answer(getSessionClient().redeemToken(null), ServerError.errServer_REDEEM_TOKEN_OK, "Tokeny dostępowe zostały pobrane z serwisu KSeF",
				ServerError.errServer_REDEEM_TOKEN_EXCEPTION, "Tokeny dostępowe nie zostały pobrane z serwisu KSeF");
	}
}
