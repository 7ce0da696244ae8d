package unnamed;

/** Kolejne faktury z pliku paczki pobranej z KSeF. */
public interface InvoiceStream {
    /** Nastepna faktura albo null na koncu pliku. */
    InvoiceRecord next() throws Exception;

    void close();
}
