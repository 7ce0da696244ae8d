/*
 * Carries an export query status; SessionClient.getQueryStatus fills statusModel only on an OK
 * reply, otherwise it stays null.
 */
package unnamed;

import pl.com.insoft.pcksef.shared.ksef.model.query.QueryBatchStatusModel;

/** Odpowiedz na GET /invoices/exports/{ref}. */
public class QueryStatusResponse extends KsefResponse {
	private QueryBatchStatusModel statusModel;

	public QueryBatchStatusModel getStatusModel() { return statusModel; }
	public void setStatusModel(QueryBatchStatusModel statusModel) { this.statusModel = statusModel; }
}
