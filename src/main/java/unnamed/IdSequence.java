package unnamed;

import java.sql.SQLException;

/** Uzytkownicy (tablica Uzytkownik): domyslny uzytkownik nowych dokumentow. */
public class IdSequence {
	/** Najmniejszy UzId albo null, gdy nie ma uzytkownikow. */
	public static Integer getDefault(DbConnection c, boolean transactionOn) throws SQLException {
		ValueSource row = RecordBase.loadRow(c, "select min(UzId) as UzId from Uzytkownik");
		return row == null ? null : row.getInteger("UzId");
	}
}
