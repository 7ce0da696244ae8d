/*
 * Represents the header row of a long resource in DlugiZasob, keyed by ZasobId, with every column
 * starting from DefaultValueSource. No autoKey is set, so save writes ZasobId as given, and
 * callers take it from nextId.
 */
package unnamed;

import java.sql.SQLException;

/** Naglowek dlugiego zasobu (tablica DlugiZasob); tekst zasobu jest w DlugiZasobTxt. */
public class ResourceRecord extends RecordBase {
	private static boolean available;

	public ResourceRecord() {
		ValueSource source = new DefaultValueSource();
		tableName = "DlugiZasob";
		addKeyColumn("ZasobId", source);
		addColumn("Rodzaj", source);
		addColumn("TypZawartosci", source);
		addColumn("Wersja", source);
		addColumn("Klucz", source);
		addColumn("Wartosc", source);
		addColumn("Notatka", source);
		addColumn("Opis", source);
	}

	public static void prepare(DbConnection c, boolean transactionOn) {
		// Must run before isAvailable is meaningful; until then the flag is false.
		available = c.tableExists("DlugiZasob");
	}

	public static boolean isAvailable() {
		return available;
	}

	public static Integer nextId(DbConnection c, boolean transactionOn) throws SQLException {
		// coalesce makes an empty table yield 1; with largest id 7 the next is 8.
		return loadRow(c, "select coalesce(max(ZasobId), 0) + 1 as ZasobId from DlugiZasob").getInteger("ZasobId");
	}

	public Integer getId() { return getInt("ZasobId"); }
	public void setId(Integer id) { set("ZasobId", id); }
	public void setKind(int kind) { set("Rodzaj", kind); }
	public void setContentType(int type) { set("TypZawartosci", type); }
	public void setVersion(Integer version) { set("Wersja", version); }
	public void setKey(String key) { set("Klucz", key); }
	public void setValue(String value) { set("Wartosc", value); }
	public void setNote(String note) { set("Notatka", note); }
	public void setDescription(String description) { set("Opis", description); }
}
