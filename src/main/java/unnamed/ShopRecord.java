/*
 * Loads one shop row by SklepId together with its Identyfikator column, and exposes that value as
 * a string.
 */
package unnamed;

import java.sql.SQLException;

/** Sklep sieci (tablica Sklep). */
public class ShopRecord extends RecordBase {

	private ShopRecord(ValueSource source) {
		tableName = "Sklep";
		addKeyColumn("SklepId", source);
		addColumn("Identyfikator", source);
	}

	public static ShopRecord load(DbConnection c, int id, boolean flag, boolean transactionOn) throws SQLException {
		ValueSource row = loadRow(c, "select SklepId, Identyfikator from Sklep where SklepId=:p0", id);
		// Returns null when no row matches the id, so the private constructor is only reached with
		// a row that was found.
		return row == null ? null : new ShopRecord(row);
	}

	public String getIdentifier() { return getStr("Identyfikator"); }
}
