/*
 * Maps one row of Dok, keyed by DokId, holding document type, status, KSeF fields, timestamps and
 * amounts. A new instance starts with every column null through DefaultValueSource. findByUuid and
 * load read a row with select * and copy it in through the private constructor. Every typed getter
 * and setter goes through get, getInt, getStr or set by column name.
 */
package unnamed;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.UUID;

/** Dokument (tablica Dok): zlecenie KSeF albo faktura pobrana z KSeF. */
public class DocRecord extends RecordBase {
	/**
	 * Non-key columns, registered in this order by the constructor; every getter and setter below
	 * names one of them or DokId.
	 */
	private static final String COLUMNS[] = { "Uuid", "TypDok", "Opcja1", "Status", "TrybKSeF", "Flaga", "TrybImportu", "Aktywny",
			"IlePaczek", "IlePrzetworzonych", "DataUtw", "CzasUtw", "DataMod", "CzasMod", "UzId", "MagId", "NrDok", "SerwerId",
			"DataWyst", "DataSprzed", "StanKSeF", "OpcjaKSeF", "NipSprzed", "NazwaSprzed", "Netto", "Vat", "Brutto", "Waluta" };

	public DocRecord() {
		this(new DefaultValueSource());
	}

	private DocRecord(ValueSource source) {
		tableName = "Dok";
		// DokId is named as the automatic key and is also registered as the key column.
		autoKey = "DokId";
		addKeyColumn("DokId", source);
		// Each column is registered with the same source as the key.
		for (String column : COLUMNS) {
			addColumn(column, source);
		}
	}

	public static void prepare(DbConnection c, boolean transactionOn) {
		// tablica Dok jest zawsze; dostepnosc sprawdzaja rekordy zasobow
	}

	/**
	 * Returns null when no Dok row has this Uuid, whereas load throws SQLException for a missing
	 * id.
	 */
	public static DocRecord findByUuid(DbConnection c, String uuid, boolean transactionOn) throws SQLException {
		ValueSource row = loadRow(c, "select * from Dok where Uuid=:p0", uuid);
		return row == null ? null : new DocRecord(row);
	}

	public static DocRecord load(Integer id, DbConnection c, boolean transactionOn) throws SQLException {
		ValueSource row = loadRow(c, "select * from Dok where DokId=:p0", id);
		if (row == null) {
			throw new SQLException("Brak dokumentu DokId=" + id);
		}
		return new DocRecord(row);
	}

	/**
	 * Stores a random version 4 UUID in its 36-character text form, replacing any previous value.
	 */
	public void generateUuid() { set("Uuid", UUID.randomUUID().toString()); }

	public Integer getId() { return getInt("DokId"); }
	public String getUuid() { return getStr("Uuid"); }
	public int getDocType() { return getInt("TypDok"); }
	public int getTaskKind() { return getInt("Opcja1"); }
	public int getStatus() { return getInt("Status"); }
	public int getKsefMode() { return getInt("TrybKSeF"); }
	public int getFlag() { return getInt("Flaga"); }
	public Integer getImportMode() { return getInt("TrybImportu"); }
	public int getActive() { return getInt("Aktywny"); }
	public Integer getPackageCount() { return getInt("IlePaczek"); }
	public Integer getProcessedCount() { return getInt("IlePrzetworzonych"); }
	/**
	 * The stored value is converted by DateTimeValue.of on every read.
	 */
	public DateTimeValue getCreatedDate() { return DateTimeValue.of(get("DataUtw")); }
	public int getCreatedTime() { return getInt("CzasUtw"); }
	public DateTimeValue getModifiedDate() { return DateTimeValue.of(get("DataMod")); }
	public int getModifiedTime() { return getInt("CzasMod"); }
	public Integer getUserId() { return getInt("UzId"); }
	public Integer getStoreId() { return getInt("MagId"); }
	/**
	 * A null NrDok reads as an empty string, so this getter never returns null.
	 */
	public String getNumber() { return getStr("NrDok") == null ? "" : getStr("NrDok"); }

	public void setId(Integer id) { set("DokId", id); }
	public void setDocType(int type) { set("TypDok", type); }
	public void setTaskKind(int kind) { set("Opcja1", kind); }
	public void setStatus(int status) { set("Status", status); }
	public void setKsefMode(int mode) { set("TrybKSeF", mode); }
	public void setFlag(int flag) { set("Flaga", flag); }
	public void setImportMode(Integer mode) { set("TrybImportu", mode); }
	public void setActive(int active) { set("Aktywny", active); }
	public void setPackageCount(Integer count) { set("IlePaczek", count); }
	public void setProcessedCount(Integer count) { set("IlePrzetworzonych", count); }
	public void setCreatedDate(DateTimeValue date) { set("DataUtw", date); }
	public void setCreatedTime(int seconds) { set("CzasUtw", seconds); }
	public void setModifiedDate(DateTimeValue date) { set("DataMod", date); }
	public void setModifiedTime(int seconds) { set("CzasMod", seconds); }
	public void setUserId(Integer userId) { set("UzId", userId); }
	public void setStoreId(Integer storeId) { set("MagId", storeId); }
	public void setNumber(String number) { set("NrDok", number); }
	/**
	 * SerwerId and the columns set below it have setters but no getters in this class.
	 */
	public void setServerInstanceId(String id) { set("SerwerId", id); }
	public void setIssueDate(DateTimeValue date) { set("DataWyst", date); }
	public void setSaleDate(DateTimeValue date) { set("DataSprzed", date); }
	public void setKsefState(Integer state) { set("StanKSeF", state); }
	public void setKsefOption(Integer option) { set("OpcjaKSeF", option); }
	public void setSellerNip(String nip) { set("NipSprzed", nip); }
	public void setSellerName(String name) { set("NazwaSprzed", name); }
	public void setNetAmount(BigDecimal amount) { set("Netto", amount); }
	public void setVatAmount(BigDecimal amount) { set("Vat", amount); }
	public void setGrossAmount(BigDecimal amount) { set("Brutto", amount); }
	public void setCurrency(String currency) { set("Waluta", currency); }
}
