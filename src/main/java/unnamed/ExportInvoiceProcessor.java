/*
 * Advances an export order through its KSeF stages, one stage per call from the queue: packages
 * are built, submitted, uploaded part by part, the session is closed and the result is polled.
 * Each stage sets the next status and persists the order with updateExportOrder, so an order
 * reloaded after a restart resumes at the stage it reached. processExportOrder picks the stage
 * from the status, and any exception marks the order szeBladPrzetwarzania and returns false.
 * Uploading the last part also closes the session within the same call.
 */
package unnamed;

import java.util.logging.Level;

/**
 * Przetwarzarz zleceń eksportu faktur do KSeF.
 */
public class ExportInvoiceProcessor {

    /**
     * Przetwarzarz zleceń eksportu informacji o fakturze do KSeF.
     *
     * @param ctx Kontekst przetwarzania zleceń.
     * @param dbName nazwa bazy
     * @param task zlecenie do przetworzenia
     * @return True - przetworzono bez błędu; False - wystąpił błąd przetwarzania.
     */
    static boolean processExportOrder(ProcessorContext ctx, String dbName, ExportTask task) {
        // Without an export service the order is left unchanged and reported as processed, so the
        // queue index moves past it.
        if (ctx.getExportService() == null) {
            return true;    // Brak usługi eksportu
        }
        try {
            // Statuses with no case here, such as error or final ones, do nothing and still return
            // true.
            switch (task.status) {
                case szeOczekujace:
                    ExportInvoiceProcessor.buildPackages(ctx, dbName, task);
                    break;
                case szePaczkiPrzygotowane:
                    ExportInvoiceProcessor.submitPackages(ctx, dbName, task);
                    break;
                case szeWysylkaZgloszona:
                    ExportInvoiceProcessor.uploadPackageParts(ctx, dbName, task);
                    break;
                case szePaczkiWyslane:
                    ExportInvoiceProcessor.closeSession(ctx, dbName, task);
                    break;
                case szeSesjaZamknieta:
                    ExportInvoiceProcessor.fetchResults(ctx, dbName, task);
                    break;
            }
            return true;
        } catch (Throwable e) {
            ctx.getLogger().log(Level.SEVERE, String.format("[procesujZleceniaEkspFakt] Blad podczas przetwarzania zlecenia UUID=%s NrRef=%s, Blad=%s", task.uuid, task.referenceNumber, e.getMessage()), e);
            // The error status is set in memory before the save, so the queued order carries it
            // even if updateExportOrder fails here.
            try {
                task.statusMessage = String.format("[procesujZleceniaEkspFakt] Blad podczas przetwarzania zlecenia Blad=%s", e.getMessage());
                task.status = ExportStatus.szeBladPrzetwarzania;
                KsefOrderUtils.updateExportOrder(ctx.getConnectionFactory(), dbName, task);
            } catch (Throwable x) {
                ctx.getLogger().log(Level.SEVERE, String.format("[procesujZleceniaEkspFakt] Blad podczas przetwarzania zlecenia UUID=%s NrRef=%s, Blad=%s", task.uuid, task.referenceNumber, x.getMessage()), x);
            }
            return false;
        }
    }

    /**
     * Budowanie paczek eksportowych.
     *
     * @param ctx kontekst przetwarzania
     * @param dbName nazwa bazy
     * @param task zlecenie eksportu
     * @throws Exception w razie błędu budowania paczek
     */
    private static void buildPackages(ProcessorContext ctx, String dbName, ExportTask task) throws Exception {
        // try-with-resources closes the invoice provider after packaging, also on error. Packages
        // go to the upload directory of the processor's own database name, while the order is read
        // and saved with dbName.
        try (PackageSource provider = KsefOrderUtils.createInvoiceJsonProvider(ctx.getConnectionFactory(), dbName, task.getInvoiceIds())) {
            PackageBuildResult buildResult = ctx.getExportService().createPackages(provider, task.uuid, KsefOrderUtils.ensureUploadDir(ctx.getDbName()));
            task.setPartUploads(buildResult.partUploads);
            task.status = ExportStatus.szePaczkiPrzygotowane;
            KsefOrderUtils.updateExportOrder(ctx.getConnectionFactory(), dbName, task);
        }
    }

    /**
     * Zgłaszanie paczek eksportowych do KSeF.
     *
     * @param ctx kontekst przetwarzania
     * @param dbName nazwa bazy
     * @param task zlecenie eksportu
     * @throws Exception w razie błędu zgłaszania paczek
     */
    private static void submitPackages(ProcessorContext ctx, String dbName, ExportTask task) throws Exception {
        // The service response replaces the part upload data from packaging, and its reference
        // number is the one closeSession and fetchResults later use.
        SubmitResult result = ctx.getExportService().submitPackages(task.getPartNames());
        task.setPartUploads(result.partUploads);
        task.referenceNumber = result.referenceNumber;
        task.status = ExportStatus.szeWysylkaZgloszona;
        KsefOrderUtils.updateExportOrder(ctx.getConnectionFactory(), dbName, task);
    }

    /**
     * Wysyłka paczek eksportowych do KSeF.
     * Wysylanie paczek realizowane jest przyrostowo. Indeks ostatniej wysłanej paczki aktualizowany jest w zleceniu.
     *
     * @param ctx kontekst przetwarzania
     * @param dbName nazwa bazy
     * @param task zlecenie eksportu
     * @throws Exception w razie błędu wysyłki paczek
     */
    private static void uploadPackageParts(ProcessorContext ctx, String dbName, ExportTask task) throws Exception {
        String[] parts = task.getPartNames();
        PartUpload[] partUploads = task.getPartUploads();
        // Each part name pairs with the upload entry at the same index; a mismatch throws and the
        // order is marked as failed.
        if (parts.length != partUploads.length) {
            throw new Exception(String.format("[procesujZleceniaEkspFakt] Niezgodne ilosci czesci paczki, czesciPaczki=%d, partsUpload=%d", parts.length, partUploads.length));
        }
        // Wysyłanie przyrostowe; zaczynamy od indeksu paczki, która wg zlecenia jest bieżąca
        for (int i=task.getPartIndex(); i<parts.length; i++) {
            String part = parts[i];
            PartUpload upload = partUploads[i];
            // Example: three parts with partIndex 1 upload parts 1 and 2 and leave partIndex 3;
            // because the index is saved after each part, a restart resumes at the first part not
            // yet confirmed.
            UploadPartResult uploadPart = ctx.getExportService().uploadPart(upload, part);
            if (!uploadPart.success) {
                ctx.getLogger().log(Level.SEVERE, String.format("[onPaczkiZgloszone] Przerwanie wysylania czesci paczki UUID=%s, i=%d", task.uuid, i));
                // A failed part is only logged: status and partIndex stay, so the next pass
                // retries from this part and the order is not marked as failed.
                return;
            }
            // Zapisanie postępu
            task.setPartIndex(i+1);
            KsefOrderUtils.updateExportOrder(ctx.getConnectionFactory(), dbName, task);
        }
        // szePaczkiWyslane is the status processExportOrder would send to closeSession, so calling
        // it directly below saves one queue pass.
        task.status = ExportStatus.szePaczkiWyslane;
        KsefOrderUtils.updateExportOrder(ctx.getConnectionFactory(), dbName, task);

        // Po wysyłce całości paczek wykonaj zamknięcie sesji
        closeSession(ctx, dbName, task);
    }

    /**
     * Zamknięcie sesji eksportu po wysłaniu paczki plików.
     *
     * @param ctx kontekst przetwarzania
     * @param dbName nazwa bazy
     * @param task zlecenie eksportu
     * @throws Exception w razie błędu przetwarzania
     */
    private static void closeSession(ProcessorContext ctx, String dbName, ExportTask task) throws Exception {
        // The session is closed using the reference number saved by submitPackages.
        ctx.getExportService().closeSession(task.referenceNumber);
        task.status = ExportStatus.szeSesjaZamknieta;
        KsefOrderUtils.updateExportOrder(ctx.getConnectionFactory(), dbName, task);
    }

    /**
     * Odczytywanie wyników eksportu faktur.
     *
     * @param ctx kontekst przetwarzania
     * @param dbName nazwa bazy
     * @param task zlecenie eksportu
     * @throws Exception w razie błędu przetwarzania
     */
    private static void fetchResults(ProcessorContext ctx, String dbName, ExportTask task) throws Exception {
        // Polled once per pass; TrwaPrzetwarzanie returns without saving, so the order stays in
        // szeSesjaZamknieta and is polled again next pass.
        PollResult status = ctx.getExportService().pollStatus(task.referenceNumber);
        switch (status.getStatus()) {
            case TrwaPrzetwarzanie:
                // Przetwarzanie wciąż trwa
                return;
            case BladPrzetwarzania:
                // Przetwarzanie zakończone błędem
                task.status = ExportStatus.szeBladPrzetwarzania;
                task.statusMessage = status.getMessage();
                KsefOrderUtils.updateExportOrder(ctx.getConnectionFactory(), dbName, task);
                break;
            case PrzetworzonaPomyslnie:
                // The writer context is loaded once and passed to each save of a result part.
                ExportContext writer = KsefOrderUtils.loadExportContext(ctx.getConnectionFactory(), dbName, task);
                for (ExportResult part : status.getResults()) {
                    KsefOrderUtils.saveExportResult(ctx.getConnectionFactory(), dbName, writer, task, part);
                }
                task.status = ExportStatus.szeZlecenieZakonczone;
                KsefOrderUtils.updateExportOrder(ctx.getConnectionFactory(), dbName, task);
                break;
        }
    }
}
