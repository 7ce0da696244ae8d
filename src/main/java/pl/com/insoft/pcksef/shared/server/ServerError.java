/*
 * Numbers the outcomes the server reports; each constant carries a fixed code returned by getCode.
 * From 110 up, operations come in pairs whose OK code ends in 0 and whose EXCEPTION code is one
 * higher, for example 280 and 281 for batch import. The enum has no lookup by number, so turning a
 * received code back into a constant needs a scan of values().
 */
package pl.com.insoft.pcksef.shared.server;

/**
 * Kody bledow/wynikow zwracane przez serwer PcKsef.
 */
public enum ServerError {
	/**
	 * General outcomes that are not tied to one operation.
	 */
	errServer_OK(0),
	errServer_EXCEPTION(1),
	errServer_REQUEST_INVALID(10),
	errServer_WRONG_METHOD(11),
	errServer_AUTH_TOKEN(12),
	errServer_CONNECTION_TEST(100),
	errServer_CREATE_TOKEN_SESSION_OK(110),
	errServer_CREATE_TOKEN_SESSION_EXCEPTION(111),
	errServer_CREATE_CERT_SESSION_OK(120),
	errServer_CREATE_CERT_SESSION_EXCEPTION(121),
	errServer_CLOSE_SESSION_OK(130),
	errServer_CLOSE_SESSION_EXCEPTION(131),
	errServer_VALIDATE_CERT_OK(140),
	errServer_VALIDATE_CERT_EXCEPTION(141),
	errServer_VALIDATE_INVOICE_OK(150),
	errServer_VALIDATE_INVOICE_EXCEPTION(151),
	errServer_CERT_SESSION_INIT_OK(160),
	errServer_CERT_SESSION_INIT_EXCEPTION(161),
	errServer_SEND_INVOICE_OK(170),
	errServer_SEND_INVOICE_EXCEPTION(171),
	errServer_SEND_INVOICES_OK(180),
	errServer_SEND_INVOICES_EXCEPTION(181),
	errServer_INVOICE_SESSION_CLOSE_OK(190),
	errServer_INVOICE_SESSION_CLOSE_EXCEPTION(191),
	errServer_INVOICE_STATUS_OK(200),
	errServer_INVOICE_STATUS_EXCEPTION(201),
	errServer_INVOICES_STATUS_OK(210),
	errServer_INVOICES_STATUS_EXCEPTION(211),
	errServer_GET_INVOICE_OK(220),
	errServer_GET_INVOICE_EXCEPTION(221),
	errServer_SESSION_STATUS_OK(230),
	errServer_SESSION_STATUS_EXCEPTION(231),
	errServer_REDEEM_TOKEN_OK(240),
	errServer_REDEEM_TOKEN_EXCEPTION(241),
	errServer_REFRESH_TOKEN_OK(250),
	errServer_REFRESH_TOKEN_EXCEPTION(251),
	errServer_GET_UPO_OK(260),
	errServer_GET_UPO_EXCEPTION(261),
	errServer_INVOICE_QUERY_OK(270),
	errServer_INVOICE_QUERY_EXCEPTION(271),
	/**
	 * Used by BatchImportHandler and BatchExportHandler when they answer submitted orders.
	 */
	errServer_BATCH_IMPORT_OK(280),
	errServer_BATCH_IMPORT_EXCEPTION(281),
	errServer_BATCH_EXPORT_OK(290),
	errServer_BATCH_EXPORT_EXCEPTION(291);

	private final int code;

	ServerError(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
