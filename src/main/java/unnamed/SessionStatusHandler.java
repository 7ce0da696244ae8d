package unnamed;

import com.sun.net.httpserver.HttpExchange;

import pl.com.insoft.pcksef.shared.server.model.response.ResponseMessage;

public class SessionStatusHandler extends EndpointHandler {

	@Override
	protected ResponseMessage handle(HttpExchange httpExchange) {
		throw new UnsupportedOperationException("not yet written");
	}

	@Override
	protected void execute() {
		throw new UnsupportedOperationException("not yet written");
	}
}
