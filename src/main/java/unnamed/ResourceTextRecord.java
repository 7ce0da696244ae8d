/*
 * Stores the text of a long resource in DlugiZasobTxt. writeText deletes any row for the id and
 * then inserts one, leaving a single text row per id it writes; readText returns null when the id
 * has no row. prepare records whether the table exists for isAvailable.
 */
package unnamed;

import java.sql.SQLException;

/** Tekst dlugiego zasobu (tablica DlugiZasobTxt: ZasobId, Tekst). */
public class ResourceTextRecord {
	private static boolean available;

	public static void prepare(DbConnection c, boolean transactionOn) {
		available = c.tableExists("DlugiZasobTxt");
	}

	public static boolean isAvailable() {
		return available;
	}

	public static void writeText(DbConnection c, Integer resourceId, String text, boolean transactionOn) throws SQLException {
		c.execute("delete from DlugiZasobTxt where ZasobId=?", resourceId);
		c.execute("insert into DlugiZasobTxt (ZasobId, Tekst) values (?, ?)", resourceId, text);
	}

	public static String readText(DbConnection c, Integer resourceId, boolean transactionOn) throws SQLException {
		ValueSource row = RecordBase.loadRow(c, "select Tekst from DlugiZasobTxt where ZasobId=:p0", resourceId);
		return row == null ? null : row.getString("Tekst");
	}
}
