/*
 * Moves an import order forward one step per call. For spzListaFakturPrzygotowana the listed parts
 * are downloaded to package files, for spzListaFakturPobrana the files are read and each invoice
 * record saved to the database, and for any other status the KSeF status is queried and copied
 * onto the order. Progress is persisted with updateImportOrder after every step, and downloading
 * and reading both stop at the processor's stop flag and resume later. Any exception marks the
 * order spzBladPrzetwarzania and returns false.
 */
package unnamed;

import java.util.ArrayList;
import java.util.logging.Level;

/**
 * Przetwarzarz zleceń importu informacji o fakturach z KSeF.
 */
public class ImportInvoiceProcessor {

    /**
     * Przetwarzarz zleceń importu informacji o fakturze z KSeF.
     *
     * @param ctx Kontekst przetwarzania zleceń.
     * @param dbName nazwa bazy
     * @param task zlecenie do przetworzenia
     * @return True - przetworzono bez błędu; False - wystąpił błąd przetwarzania.
     */
    static boolean processImportOrder(ProcessorContext ctx, String dbName, QueryTask task) {
        try {
            if (task.status == ProcessingStatus.spzListaFakturPobrana) {
                // Pobrano listę faktur; przystępujemy do analizy i zapisu danych w bazie
                processInvoiceList(ctx, dbName, task);
            } else if (task.status == ProcessingStatus.spzListaFakturPrzygotowana) {
                // Przystępujemy do pobierania danych o fakturach w paczkach
                downloadParts(ctx, dbName, task);
            } else {
                // Zapytanie o status zlecenia w KSeF
                ProcessingResult result = ctx.getImportService().submitQuery(dbName, task);
                // A null status leaves the order unchanged and unsaved; otherwise status,
                // reference, parts and time are copied, but the message only when non-empty, so an
                // earlier message is kept.
                if (result.status != null) {
                    task.status = result.status;
                    task.referenceNumber = result.referenceNumber;
                    task.statusDate = DateFormatter.now();
                    task.parts = result.parts;
                    if (result.detailMessage != null && !result.detailMessage.isEmpty()) {
                        task.statusMessage = result.detailMessage;
                    }
                    KsefOrderUtils.updateImportOrder(ctx.getConnectionFactory(), dbName, task);
                }
            }
            return true;
        } catch (Throwable e) {
            ctx.getLogger().log(Level.SEVERE, String.format("[procesujZlecenia] Blad podczas przetwarzania zlecenia UUID=%s NrRef=%s, Blad=%s", task.uuid, task.referenceNumber, e.getMessage()), e);
            try {
                task.statusMessage = String.format("[procesujZlecenia] Blad podczas przetwarzania zlecenia Blad=%s", e.getMessage());
                // spzBladPrzetwarzania lets takeNextItem remove the order on its next call, even
                // if the save below fails.
                task.status = ProcessingStatus.spzBladPrzetwarzania;
                KsefOrderUtils.updateImportOrder(ctx.getConnectionFactory(), dbName, task);
            } catch (Throwable x) {
                ctx.getLogger().log(Level.SEVERE, String.format("[procesujZlecenia] Blad podczas przetwarzania zlecenia UUID=%s NrRef=%s, Blad=%s", task.uuid, task.referenceNumber, x.getMessage()), x);
            }
            return false;
        }
    }

    /**
     * Pobiera kolejne paczki plików zawierające listę faktur.
     *
     * @param ctx kontekst przetwarzania
     * @param dbName nazwa bazy
     * @param task zlecenie do przetworzenia
     * @throws Exception w razie błędu przetwarzania
     */
    private static void downloadParts(ProcessorContext ctx, String dbName, QueryTask task) throws Exception {
        // With no parts list the order stays in spzListaFakturPrzygotowana and this step runs
        // again on the next pass.
        if (task.parts == null) {
            return;
        }

        int partCount = task.parts.length;  // całkowita liczba paczek

        task.partsTotal = partCount;
        KsefOrderUtils.updateImportOrder(ctx.getConnectionFactory(), dbName, task);

        // Example: four parts with partsDone 2 fetch parts 2 and 3, write them as files 3 and 4 of
        // 4, and finish with partsDone 4.
        int checkpointPart = task.partsDone;  // domyślnie: paczka 0
        // Pobierz kolejne paczki wskazane w zleceniu
        for (int i=checkpointPart; i<partCount && !ctx.isStopped(); i++) {
            PartInfo partInfo = task.parts[i];
            PartDownloadResult result = ctx.getImportService().downloadPart(partInfo);
            if (!result.success) {
                // A failed part throws, so the order is marked as failed rather than retried.
                throw new Exception(String.format("Nieudane pobranie paczki; nazwa bazy=%s, uuidDok=%s, nr paczki=%d", dbName!= null ? dbName : "", task.uuid, i));
            }
            // Zapis do plików paczek
            KsefOrderUtils.writePackageFile(ctx.getDbName(), dbName, task.uuid, i+1, partCount, result.content);
            task.partsDone = i+1;
            KsefOrderUtils.updateImportOrder(ctx.getConnectionFactory(), dbName, task);
        }

        if (ctx.isStopped()) {
            return;     // pobieranie zostanie wznowione od zapisanej paczki
        }

        task.status = ProcessingStatus.spzListaFakturPobrana;   // przetwarzaj kolejny etap - przetwarzanie listy faktur
        task.statusDate = DateFormatter.now();
        KsefOrderUtils.updateImportOrder(ctx.getConnectionFactory(), dbName, task);
    }

    /**
     * Przetwarza pobrane pliki paczek i zapisuje w bazie informacje o fakturach.
     *
     * @param ctx kontekst przetwarzania
     * @param dbName nazwa bazy
     * @param task zlecenie KSeF
     * @throws Exception w razie błędu przetwarzania
     */
    private static void processInvoiceList(ProcessorContext ctx, String dbName, QueryTask task) throws Exception {
        boolean sandbox = task.getSettings().isSandbox();
        // The list is read from the package folder, so files deleted after being fully read are
        // not processed again.
        ArrayList<String> packages = KsefOrderUtils.listPackageFiles(ctx.getDbName(), dbName, task.uuid);

        for (int j=0; j < packages.size(); j++) {
            String fileName = packages.get(j);
            InvoiceStream stream = ctx.getImportService().createReader(sandbox, task.ksefMode, fileName);
            try {
                do {
                    InvoiceRecord record = stream.next();
                    if (record == null) {
                        // A file is deleted only after its last record, so a file cut short by a
                        // stop remains and is read from its first record on the next pass.
                        KsefOrderUtils.deleteFileIfExists(fileName);
                        break;
                    }
                    if (ctx.isStopped()) {
                        return;
                    }
                    KsefOrderUtils.saveInvoiceImport(ctx.getConnectionFactory(), dbName, task, record);
                } while (true);
            } finally {
                // The stream is closed on every exit, including stop returns and save errors.
                stream.close();
            }

            if (ctx.isStopped()) {
                return;
            }
        }

        // Only a complete pass over every file sets spzZakonczone, after which takeNextItem drops
        // the order from the queue.
        if (!ctx.isStopped()) {
            task.status = ProcessingStatus.spzZakonczone;
            task.statusDate = DateFormatter.now();
            KsefOrderUtils.updateImportOrder(ctx.getConnectionFactory(), dbName, task);
        }
    }
}
