/*
 * Decides whether any of three module name prefixes is active in a database's Konfig table.
 * hasCentralaModules opens a session and a connection, looks up each prefix through
 * findModuleOption and closes both. findModuleOption collects the flag row and the demo date row
 * for a prefix, and buildModuleOption turns the pair into a ModuleOption, reading the date with
 * parseDate.
 */
package unnamed;

import java.util.ArrayList;

/**
 * Klasa sprawdzająca aktywację modułów.
 */
public class ModuleActivationChecker {

    /**
     * Sprawdza, czy w konfiguracji bazy aktywny jest co najmniej jeden z modułów centrali lub zaplecza.
     * @param connectionFactory fabryka połączeń
     * @param dbName nazwa bazy
     * @return - moduł dostępny : true, niedostępny false
     */
    public static boolean hasCentralaModules(SessionContext connectionFactory, String dbName) throws Exception {
        boolean rc = false;
        InvoiceSource source = null;
        DbConnection conn = null;
        try {
            source = connectionFactory.getSession(dbName);
            conn = source.connect();

            // A prefix missing its flag or date row gives null and counts as inactive; the result
            // is true if at least one of the three reports isActive.
            ModuleOption networkModule = findModuleOption(conn, "CentralaSieci");
            ModuleOption modemModule = findModuleOption(conn, "CentralaNaModemach");
            ModuleOption backOfficeModule = findModuleOption(conn, "PcPos7Zaplecze");
            if (networkModule != null && networkModule.isActive()
                    || modemModule != null && modemModule.isActive()
                    || backOfficeModule != null && backOfficeModule.isActive()) {
                rc = true;
            }
        } catch (Throwable e) {
            // Every failure is rewrapped with the same message; the submit paths in OrderProcessor
            // then report a failed submission.
            throw new Exception(e.getMessage(), e);
        } finally {
            // The connection is closed before its session, each only if it was opened.
            if (conn != null) {
                conn.close();
            }
            if (source != null) {
                source.close();
            }
        }
        return rc;
    }

    /**
     * Pobiera informację o aktualnym stanie modułu dodatkowego (metodą odpytania konfiguracji bazy).
     *
     * @param conn - połączenie z bazą
     * @param parentName - prefiks nazwy parametru modułu
     * @return ModuleOption
     * @throws Exception w razie błędu odpytania
     */
    private static ModuleOption findModuleOption(DbConnection conn, String parentName) throws Exception {
        try {
            String sql = "select * from Konfig where ParGrupa=:dParGrupa and ParNazwa like :dParNazwa";
            ArrayList params = QueryParams.newParams();
            String ParGrupa = "_ModulyDod";
            params.add(QueryParams.param("dParGrupa", ParGrupa));
            // The trailing % makes LIKE match every row whose name starts with the prefix.
            params.add(QueryParams.param("dParNazwa", parentName + "%"));
            ModuleSetting moduleOptionSetting = null;
            ModuleSetting moduleOptionDateSetting = null;
            try (DbCursor table = conn.query(sql, params, null, false)) {
                while (table.next()) {
                    DbRow row = table.getRow();
                    String dbOptionName = row.getString("ParNazwa");
                    String dbOptionValue = row.getString("ParWartosc");
                    // Rows containing _DataDemo fill the date setting and all others the flag;
                    // with several rows of one kind, the last row read wins.
                    if (dbOptionName.contains("_DataDemo")) {
                        // data wersji demo
                        moduleOptionDateSetting = ModuleSettingFactory.create(dbOptionName, dbOptionValue, ParGrupa, false);
                    } else {
                        // znacznik czy aktywny
                        moduleOptionSetting = ModuleSettingFactory.create(dbOptionName, dbOptionValue, ParGrupa, false);
                    }
                }
            }
            if (moduleOptionSetting == null || moduleOptionDateSetting == null) {
                // nie znaleziono informacji o module
                return null;
            }
            return buildModuleOption(moduleOptionSetting, moduleOptionDateSetting);
        } catch (Throwable e) {
            throw new Exception(e.getMessage(), e);
        }
    }

    private static DateTimeValue parseDate(String s) throws DateParseException {
        // Only the first eight characters, the yyyyMMdd part, are kept; a longer value with a time
        // part is cut to its date.
        if (s.length() > 8) {
            s = s.substring(0, 8);
        }
        if (s.compareToIgnoreCase("18991230") == 0) {
            // data demo "18991230" jest równoważna brakowi daty
            return null;    // null - brak demo
        }
        // Empty or whitespace-only values give null instead of a parse error.
        if (s.trim().length() == 0) {
            return null;    // null - brak daty demo
        }

        return DateFormatter.parse("yyyyMMdd", s);
    }

    /**
     * Buduje obiekt z danymi wybranego modułu.
     * @param moduleOptionSetting znacznik czy moduł jest aktywny
     * @param moduleOptionDateSetting data wersji demo modułu
     * @return obiekt wypelniony danymi
     */
    private static ModuleOption buildModuleOption(ModuleSetting moduleOptionSetting, ModuleSetting moduleOptionDateSetting) throws DateParseException {
        boolean active = false;
        DateTimeValue date = null;

        ModuleOption moduleOption = null;
        // Only the exact value 1 sets the flag; any other value, including blanks, leaves it off.
        if (moduleOptionSetting.getValue().compareTo("1") == 0) {
            active = true;
        }
        date = parseDate(moduleOptionDateSetting.getValue());
        if (active) {
            if (date == null) {
                // Pełna wersja
                moduleOption = new ModuleOption(true, false, null, moduleOptionSetting.getName());
            } else {
                // Wersja demo
                moduleOption = new ModuleOption(true, true, date, moduleOptionSetting.getName());
            }
        } else {
            // With the flag off but a demo date present, the module is built exactly as in the
            // demo case, with the first two arguments true.
            if (date != null) {
                // Moduł demo
                moduleOption = new ModuleOption(true, true, date, moduleOptionSetting.getName());
            } else {
                // Moduł nieaktywny
                moduleOption = new ModuleOption(false, false, null, moduleOptionSetting.getName());
            }
        }
        return moduleOption;
    }
}
