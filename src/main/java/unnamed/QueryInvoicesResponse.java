/*
 * Carries an export query reply: the HTTP data from KsefResponse plus the reference number that
 * SessionClient.queryInvoices parses only from a created reply, otherwise queryResult stays null.
 */
package unnamed;

/** Odpowiedz na POST /invoices/exports. */
public class QueryInvoicesResponse extends KsefResponse {
	public static class QueryResult {
		private String referenceNumber;

		public String getReferenceNumber() { return referenceNumber; }
		public void setReferenceNumber(String referenceNumber) { this.referenceNumber = referenceNumber; }
	}

	private QueryResult queryResult;

	public QueryResult getQueryResult() { return queryResult; }
	public void setQueryResult(QueryResult queryResult) { this.queryResult = queryResult; }
}
