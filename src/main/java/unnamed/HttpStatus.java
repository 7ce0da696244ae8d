/*
 * Names the HTTP status codes that are compared against KSeF responses, such as 204, which a
 * successful session close must return.
 */
package unnamed;

/** Kody HTTP uzywane w komunikacji z KSeF. */
public enum HttpStatus {
	rscPcKSeF_HTTP_OK(200),
	rscPcKSeF_HTTP_CREATED(201),
	rscPcKSeF_HTTP_ACCEPTED(202),
	rscPcKSeF_HTTP_NO_CONTENT(204),
	rscPcKSeF_HTTP_BAD_REQUEST(400),
	rscPcKSeF_HTTP_UNAUTHORIZED(401),
	rscPcKSeF_HTTP_NOT_FOUND(404),
	rscPcKSeF_HTTP_INTERNAL_SERVER_ERROR(500);

	private final int code;

	HttpStatus(int code) { this.code = code; }

	public int getCode() { return code; }
}
