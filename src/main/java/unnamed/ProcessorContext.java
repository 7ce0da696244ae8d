/*
 * Gives the static import and export processors read access to one OrderProcessor's connection
 * factory, services, logger, database name and stop flag, with no state of its own.
 */
package unnamed;

/**
 * Kontekst przetwarzania zleceń.
 */
class ProcessorContext {

    /**
     * Zarządca zleceń.
     */
    final OrderProcessor processor;

    /**
     * Konstruktor.
     * @param processor zarządca zleceń
     */
    ProcessorContext(OrderProcessor processor) {
        this.processor = processor;
    }

    /**
     * Obiekt fabryki połączeń do bazy danych.
     *
     * @return obiekt fabryki połączeń
     */
    SessionContext getConnectionFactory() {
        return processor.connectionFactory;
    }

    /**
     * Pobiera interfejs usług API dla importu.
     *
     * @return Interfejs usług API KSeF.
     */
    QueryApi getImportService() {
        // May return null; run processes the queue only when it is not.
        return processor.importService;
    }

    /**
     * Pobiera interfejs usług API dla eksportu.
     *
     * @return Interfejs usług API KSeF.
     */
    ExportService getExportService() {
        return processor.exportService;
    }

    /**
     * Nazwa bazy danych.
     *
     * @return nazwa bazy danych
     */
    String getDbName() {
        return processor.dbName;
    }

    /**
     * Zwraca znacznik przerwania przetwarzania zleceń
     * @return - true, stop przetwarzania, false kontynuacja
     */
    boolean isStopped() {
        // Reads the volatile flag on every call, so a stop requested during a long download or
        // record loop is seen at the next check.
        return processor.stopped;
    }

    /**
     * Obiekt logera.
     *
     * @return obiekt Loggera.
     */
    CertificateStore getLogger() {
        return processor.logger;
    }
}
