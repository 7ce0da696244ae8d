package unnamed;

import java.util.Map;

/** Zrodlo faktur do paczki eksportu, zamykane po uzyciu. */
public interface PackageSource extends AutoCloseable {
    /** Nastepna faktura (invoiceNumber, content) albo null na koncu. */
    Map<String, String> next() throws Exception;

    @Override
    void close();
}
