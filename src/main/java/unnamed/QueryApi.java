package unnamed;

/** Operacje importu faktur z KSeF: zapytanie, pobranie czesci paczki, odczyt faktur z pliku paczki. */
public interface QueryApi {
    ProcessingResult submitQuery(String connectionName, QueryTask task);

    PartDownloadResult downloadPart(PartInfo part);

    InvoiceStream createReader(boolean flag, KsefMode mode, String name);
}
