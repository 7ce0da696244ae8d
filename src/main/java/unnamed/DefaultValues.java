/*
 * Looks up a store id in Magazyn: either the lowest MagId flagged Domyslny=1 or the lowest MagId
 * overall. A missing row yields null.
 */
package unnamed;

import java.sql.SQLException;

/** Magazyny (tablica Magazyn): domyslny i pierwszy. */
public class DefaultValues {
	public static Integer findDefault(DbConnection c, boolean transactionOn) throws SQLException {
		// When several stores are flagged as default, min() picks the smallest id.
		ValueSource row = RecordBase.loadRow(c, "select min(MagId) as MagId from Magazyn where Domyslny=1");
		return row == null ? null : row.getInteger("MagId");
	}

	public static Integer findFirst(DbConnection c, boolean transactionOn) throws SQLException {
		ValueSource row = RecordBase.loadRow(c, "select min(MagId) as MagId from Magazyn");
		return row == null ? null : row.getInteger("MagId");
	}
}
