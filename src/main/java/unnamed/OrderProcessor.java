/*
 * Keeps an in-memory queue of KSeF invoice import and export orders and drives it from a
 * background loop. Orders enter from the submit methods, which save each order first and then
 * queue it with its UUID, from loadExistingOrders at start-up, and from checkImportConfig, which
 * adds an automatic import when none is queued. run sleeps one second per pass, checks
 * configuration about every five minutes and walks the queue at most once every two minutes.
 * processQueue takes the order at a running index from takeNextItem, which first drops finished or
 * failed imports, and hands it to the import or export processor. Every queue access holds
 * queueLock.
 */
package unnamed;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.logging.Level;

import pl.com.insoft.pcksef.shared.appinfo.AppInfo;

/**
 * Watek przetwarzajacy kolejke zlecen importu i eksportu faktur KSeF.
 *
 * Odpowiada za uruchamianie kolejnych etapow przetwarzania zlecen, pobierajac z kolejki kolejne zlecenia.
 */
public class OrderProcessor implements Runnable {

    /**
     * Czas oczekiwania między przebiegami pętli głównej procesora (w milisekundach).
     */
    private final long sleepIntervalMs = 1000L;

    /**
     * Minimalny czas przerwy między kolejnymi przetworzeniami kolejki zleceń (w milisekundach).
     */
    private final long processIntervalMs = 120*1000L;

    /**
     * Czas w milisukundach między kolejnymi sprawdzeniami aktualności konfiguracji. Wymagane przy przetwarzaniu zleceń automatycznych.
     */
    private final long configIntervalMs = 5*60*1000l;

    /**
     * Status oznaczajacy, ze nalezy przerwac przetwarzanie zlecen
     */
    volatile boolean stopped = false;

    /**
     * Dostawca sesji do bazy danych.
     */
    SessionContext connectionFactory;

    /**
     * Nazwa bazy danych.
     */
    String dbName;

    /**
     * Obiekt logera.
     */
    CertificateStore logger;



    /**
     * Obiekt do synchronizacji przy pracy z kolejka zlecen.
     */
    private final Object queueLock = new Object();

    /**
     * Data ostatniego zlecnia automatycznego.
     */
    private DateTimeValue lastAutoDate = null;


    /**
     * Kolejka bieżacych zleceń do przetworzenia.
     * <br/><br/>
     * Kolejka obsługiwana jest zarówno przy dodawaniu zleceń, jak i w wątku przetwarzającym zlecenia,
     * dlatego dostęp do niej jest synchronizowany.
     */
    private ArrayList<QueueItem> queue = new ArrayList<>();

    /**
     * Usługa operacji bazowych importu faktur.
     */
    QueryApi importService = null;

    /**
     * Usługa operacji bazowych eksportu faktur.
     */
    ExportService exportService = null;

    /**
     * Konstruktor.
     *
     * @param connectionFactory dostawca sesji bazy danych
     * @param logger komponent obsługi logów
     * @param dbName nazwa bazy
     * @param importService Usługa importu faktur.
     * @param exportService Usługa eksportu faktur.
     */
    public OrderProcessor(SessionContext connectionFactory, CertificateStore logger, String dbName, QueryApi importService, ExportService exportService) {
        // The services may be null: run skips queue processing entirely when importService is
        // null, and processExportOrder leaves export orders untouched when exportService is null.
        this.connectionFactory = connectionFactory;
        this.logger = logger;
        this.dbName = dbName;
        this.importService = importService;
        this.exportService = exportService;
    }

    /**
     *  Dodaje zlecenie importu wsadu faktur z danej bazy do kolejki.
     *
     * @param dbName nazwa bazy na rzecz której jest dodawane zlecenie
     * @param importParams parametry zlecenia importu
     * @return wynik operacji
     */
    public BatchResult submitImportBatch(String dbName, AuthParams importParams) {
        // Manual submissions are marked krzReczne; automatic orders come only from
        // checkImportConfig, which calls addImportBatch directly with krzAutomatyczne and a null
        // database name.
        return addImportBatch(dbName, importParams, OrderOrigin.krzReczne);
    }

    /**
     *  Dodaje zlecenie importu wsadu faktur z danej bazy do kolejki.
     *
     * @param dbName nazwa bazy na rzecz której jest dodawane zlecenie
     * @param importParams parametry zlecenia importu
     * @param origin Sposób pochodzenia zlecenia: ręczne, automatyczne
     * @return wynik operacji
     */
    private BatchResult addImportBatch(String dbName, AuthParams importParams, OrderOrigin origin) {
        BatchResult result;
        try {
            QueryTask order = new QueryTask();
            order.userName = importParams.getLogin();
            order.password = importParams.getPassword();
            // Reference number starts empty and uuid null; ImportInvoiceProcessor later fills
            // referenceNumber from the KSeF status query, and the UUID comes from the save below.
            order.referenceNumber = "";
            order.createdAt = DateFormatter.now();
            order.statusDate = null;
            order.ksefMode = importParams.getMode();
            order.orderType = OrderType.ktzImpWsadFaktur;
            order.status = ProcessingStatus.spzOczekujace;
            order.origin = origin;
            order.importMode = ImportMode.valueOf(origin.name());
            order.uuid = null;
            // partsDone is the resume point for downloadParts, so a new order starts downloading
            // at the first part.
            order.partsDone = 0;
            // hasCentralaModules throws on database errors, which the catch below turns into a
            // failed result before anything is saved or queued.
            order.hasModules = ModuleActivationChecker.hasCentralaModules(connectionFactory, dbName);
            if (!order.hasModules) {
                // The flag is changed on importParams before its payload is serialized below.
                importParams.setAutoEnabled(false); // Gdy brak uprawnień, ignoruj zlecenia automatyczne
            }

            String payload = new Gson().toJson(importParams.getPayload());
            order.setPayload(payload);

            // The order is saved first and queued only after the save returns its UUID; if the
            // save throws, nothing is queued and the caller gets success false with the exception
            // message.
            String uuid = KsefOrderUtils.saveImportOrder(connectionFactory, dbName, order);
            result = new BatchResult();
            result.success = true;
            result.referenceNumber = uuid;
            order.uuid = uuid;

            // The lock is needed because the processing thread reads and removes from the same
            // list in takeNextItem and hasAutomaticOrders.
            synchronized (queueLock) {
                QueueItem item = new QueueItem();
                item.dbName = dbName;
                item.order = order;
                queue.add(item);
            }
        } catch (Throwable e) {
            // Any Throwable becomes a failed BatchResult instead of propagating; checkImportConfig
            // ignores this result for automatic orders.
            logger.log(Level.SEVERE, String.format("[doAddBatchImpFakt] params=%s", importParams.toString()), e);
            result = new BatchResult();
            result.success = false;
            result.errorMessage = e.getMessage();
        }
        return result;
    }

    /**
     *  Dodaje zlecenie eksportu wsadu faktur z danej bazy do kolejki.
     *
     * @param dbName nazwa bazy na rzecz której jest dodawane zlecenie
     * @param orderParams parametry zlecenia eksportu
     * @return wynik operacji
     */
    public BatchResult submitExportBatch(String dbName, ExportParams orderParams) {
        // Export orders have no automatic path; addExportBatch is called only from here.
        return addExportBatch(dbName, orderParams, OrderOrigin.krzReczne);
    }

    /**
     *  Dodaje zlecenie eksportu wsadu faktur z danej bazy do kolejki.
     *
     * @param dbName nazwa bazy na rzecz której jest dodawane zlecenie
     * @param orderParams parametry zlecenia eksportu
     * @param origin Sposób pochodzenia zlecenia: ręczne, automatyczne
     * @return wynik operacji
     */
    private BatchResult addExportBatch(String dbName, ExportParams orderParams, OrderOrigin origin) {
        BatchResult result;
        try {
            ExportTask order = new ExportTask();
            order.userName = orderParams.getLogin();
            order.password = orderParams.getPassword();
            order.referenceNumber = "";
            order.createdAt = DateFormatter.now();
            order.statusDate = null;
            order.ksefMode = orderParams.getMode();
            order.orderType = OrderType.ktzEkspWsadFaktur;
            order.status = ExportStatus.szeOczekujace;
            order.origin = origin;
            order.importMode = ImportMode.valueOf(origin.name());
            order.uuid = null;
            // The module result is stored on the order but, unlike the import path, does not
            // change the export parameters.
            order.hasModules = ModuleActivationChecker.hasCentralaModules(connectionFactory, dbName);

            order.copyFrom(orderParams);

            // Same save-then-queue order as for imports; order.uuid is assigned only after the
            // save returns.
            String uuid = KsefOrderUtils.saveExportOrder(connectionFactory, dbName, order);
            result = new BatchResult();
            result.success = true;
            result.referenceNumber = uuid;
            order.uuid = uuid;

            synchronized (queueLock) {
                QueueItem item = new QueueItem();
                item.dbName = dbName;
                item.order = order;
                queue.add(item);
            }
        } catch (Throwable e) {
            logger.log(Level.SEVERE, String.format("[doAddBatchEkspFakt] params=%s", orderParams.toString()), e);
            result = new BatchResult();
            result.success = false;
            result.errorMessage = e.getMessage();
        }
        return result;
    }

    /**
     * Przerywa przetwarzanie zleceń.
     * <br/><br/>
     * Uwaga: pętla przetwarzania kończy działanie dopiero przy kolejnym sprawdzeniu znacznika zatrzymania.
     */
    public void stop() {
        // Only sets the volatile flag; run sees it after its current sleep, and processQueue and
        // the import processors check it between steps, so a remote call already under way
        // finishes first.
        stopped = true;
    }

    /**
     * Główna pętla przetwarzająca zlecenia.
     * <br/><br/>
     * Pętla przetwarza zlecenia na kolejce, między przebiegami usypia na sekundę.
     * Jest zatrzymywana po wywołaniu operacji <code>stop</code>
     */
    @Override
    public void run() {
        // Both timestamps start at 0, so the first pass, one second after start, checks
        // configuration and processes the queue straight away.
        long lastProcessTime = 0;
        long lastConfigTime = 0;
        logger.log(Level.INFO, "Start procesu przetwarzania zlecen, rozpoczynam wczytywanie istniejacych zlecen");
        // A failure in saveVersionInfo or loadExistingOrders ends run here, so the loop never
        // starts.
        try {
            // Inicjalizacja przetwarzania zleceń
            saveVersionInfo();
            loadExistingOrders();
        } catch (Exception e) {
            logger.log(Level.SEVERE, String.format("Blad podczas inicjacji przetwarzania zlecen: %s, przetwarzanie zlecen nie zostalo uruchomione", e.getMessage()), e);
            return;
        }
        logger.log(Level.INFO, "Start procesu przetwarzania zlecen, uruchamiam petle przetwarzania zlecen");
        while (true) {
            // Pojedyncze przebiegi petli wykonywane co sleepIntervalMs
            try {
                // The one-second sleep sets how quickly stop is noticed between passes; an
                // interrupt ends the thread without further work.
                Thread.sleep(sleepIntervalMs);
            } catch (InterruptedException e) {
                return; // Watek zostal przerwany, konczy dzialanie
            }
            if (stopped) {
                return; // Zatrzymanie watku
            }

            // Sprawdzenie ustawien konfiguracyjnych rozszerzenia. Wykonywane co configIntervalMs
            long curtime = System.currentTimeMillis();
            // A configuration failure ends the whole thread, unlike a processing failure below,
            // which is only logged. lastConfigTime is read after the check, so the interval counts
            // from its end.
            if (curtime - lastConfigTime > configIntervalMs) {
                try {
                    checkImportConfig();
                } catch (Exception e) {
                    logger.log(Level.SEVERE, String.format("Blad podczas przetwarzania konfiguracji importu: %s, przetwarzanie zlecen zostalo przerwane", e.getMessage()), e);
                    return;
                }
                lastConfigTime = System.currentTimeMillis();
            }

            // Przetwarzanie zleceń do KSeF
            if (curtime - lastProcessTime > processIntervalMs) {
                // With no import service neither import nor export orders are processed, yet
                // lastProcessTime still advances.
                if (importService != null) {
                    try {
                        // The configuration check runs earlier in the same pass, so an automatic
                        // order it adds is processed here without waiting for the next interval.
                        processQueue();
                        // The watch time is updated only when processQueue returns without
                        // throwing.
                        KsefOrderUtils.updateImportWatchTime(connectionFactory, "");
                    } catch (Throwable e) {
                        logger.log(Level.SEVERE, String.format("Blad podczas przetwarzania zlecen: %s", e.getMessage()), e);
                    }
                }

                // Taken after processing, so the next pass starts at least 120 s after this one
                // ended, however long it took.
                lastProcessTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Przetwarza zlecenia z kolejki bieżących zleceń.
     */
    void processQueue() {

        // This counter is the queue index passed to takeNextItem and grows only when a processor
        // returns true. Example: queue A, B, C with A failing at index 0; A is marked
        // spzBladPrzetwarzania, the next takeNextItem removes it, and index 0 now gives B. A
        // failed export stays queued, is handed over again, matches no stage, returns true and so
        // moves the index on.
        int itemIndex = 0;
        QueueItem item = takeNextItem(itemIndex);
        while (item != null) {
            boolean processed = true;
            // Each order gets one stage step per pass; a fresh ProcessorContext is built for each
            // call and only reads this processor's fields.
            switch (item.order.orderType) {
                case ktzImpWsadFaktur:
                    processed = ImportInvoiceProcessor.processImportOrder(new ProcessorContext(this), item.dbName, (QueryTask) item.order);
                    break;
                case ktzEkspWsadFaktur:
                    processed = ExportInvoiceProcessor.processExportOrder(new ProcessorContext(this), item.dbName, (ExportTask) item.order);
                    break;
                default:
                    // Orders of any other type count as processed, which only moves the index on.
                    processed = true;
                    break;
            }
            if (processed) {
                itemIndex++;
            }
            // Checked after each order so a stop takes effect without working through the rest of
            // the queue.
            if (stopped) {
                return;
            }
            item = takeNextItem(itemIndex);
        }
    }

    /**
     * Zdejmuje z kolejki zleceń kolejne zlecenie do przetworzenia.
     * <br/><br/>
     * Zakończone zlecenia importu (poprawnie lub błędem) są usuwane z kolejki.
     *
     * @param itemIndex indeks elementu na kolejce
     * @return element kolejki lub null
     */
    private QueueItem takeNextItem(int itemIndex) {
        // Cleanup runs on every call, so an import finished by the previous order is removed
        // before the index is applied.
        synchronized (queueLock) {
            int i = 0;
            while (i < queue.size()) {
                QueueItem item = queue.get(i);
                boolean erase = false;
                // Only import orders are removed here; export orders stay in the queue whatever
                // their status.
                switch (item.order.orderType) {
                    case ktzImpWsadFaktur:
                        QueryTask importItem = (QueryTask) item.order;
                        erase = importItem.status == ProcessingStatus.spzZakonczone || importItem.status == ProcessingStatus.spzBladPrzetwarzania;
                        break;
                }
                if (erase) {
                    queue.remove(i);
                    // i-- offsets the i++ below so the element shifted into position i by the
                    // removal is not skipped.
                    i--;
                    // lastAutoDate keeps the latest statusDate among removed automatic orders;
                    // while it is null it takes the removed order's statusDate even if that is
                    // null as well.
                    if (item.order.origin == OrderOrigin.krzAutomatyczne) {
                        if (lastAutoDate == null) {
                            lastAutoDate = item.order.statusDate;
                        } else {
                            if (item.order.statusDate != null && item.order.statusDate.compareTo(lastAutoDate) > 0) {
                                lastAutoDate = item.order.statusDate;
                            }
                        }
                    }
                }
                i++;
            }

            // An index past the end, including any index on an empty queue, returns null and ends
            // the loop in processQueue.
            if (itemIndex >= 0 && itemIndex < queue.size()) {
                return queue.get(itemIndex);
            } else {
                return null;
            }
        }
    }

    /**
     * Wczytuje istniejące zlecenia z rejestru i dodaje do kolejki przetwarzania.
     *
     * @throws Exception w razie błędu wczytywania zleceń
     */
    private void loadExistingOrders() throws Exception {
        try {
            // Orders are loaded with a null database name, and the queue items get dbName null
            // too, so processors handle them with a null dbName.
            ArrayList existingOrders = KsefOrderUtils.loadExistingOrders(connectionFactory, dbName, null);

            synchronized (queueLock) {
                for (int i = 0; i < existingOrders.size(); i++) {
                    QueueItem item = new QueueItem();
                    item.dbName = null;
                    item.order = (OrderBase) existingOrders.get(i);
                    boolean add = false;
                    // Only unfinished orders are queued; orders of any other type never are, since
                    // add stays false.
                    switch (item.order.orderType) {
                        case ktzImpWsadFaktur:
                            add = ((QueryTask) item.order).status != ProcessingStatus.spzBladPrzetwarzania && ((QueryTask) item.order).status != ProcessingStatus.spzZakonczone;
                            break;
                        case ktzEkspWsadFaktur:
                            add = ((ExportTask) item.order).status != ExportStatus.szeBladPrzetwarzania && ((ExportTask) item.order).status != ExportStatus.szeZlecenieZakonczone;
                            break;
                    }
                    if (add) {
                        queue.add(item);
                    }
                }
            }
        } catch (Throwable e) {
            // Any Throwable becomes a checked Exception, which run catches to abort start-up.
            throw new Exception("Blad podczas wczytywania istniejacych zlecen", e);
        }
    }

    /**
     * Zapisuje informację o wersji programu.
     *
     * @throws Exception w razie błędu zapisu wersji
     */
    private void saveVersionInfo() throws Exception {
        try {
            // The version is saved with a null database name.
            KsefOrderUtils.saveServerVersion(connectionFactory,null, AppInfo.getVersion());
        } catch (Throwable e) {
            throw new Exception("Blad podczas zapisywania informacji o wersji", e);
        }
    }

    /**
     * Sprawdza, czy w kolejce są zlecenia automatyczne.
     *
     * @return true - w kolejce jest co najmniej jedno zlecenie automatyczne
     */
    private boolean hasAutomaticOrders() {
        // Any automatic order still queued, in any status, blocks adding a new automatic one.
        synchronized (queueLock) {
            for (int i=0; i<queue.size(); i++) {
                QueueItem item = queue.get(i);
                if (item.order.origin == OrderOrigin.krzAutomatyczne) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sprawdza ustawienia konfiguracji importu.
     *
     * @throws Exception w razie błędu sprawdzenia ustawien
     */
    private void checkImportConfig() throws Exception {
        try {
            // No settings, a null mode or ktoWylaczony means no automatic order is added in this
            // check.
            AuthParams authParams = KsefOrderUtils.readImportSettings(connectionFactory, null);
            if (authParams == null) {
                return; // Brak ustawień importu
            }

            if (authParams.getMode() == null || authParams.getMode() == KsefMode.ktoWylaczony) {
                return; // Import wyłączony w ustawieniach
            }

            // If require throws, the exception is rewrapped below and run stops the thread.
            authParams.getSettings().require(ModuleKind.kidtInvoicing);

            // Zlecenie automatyczne dodawane jest zgodnie z ustawionym okresem,
            // licząc od daty ostatniego zakończonego zlecenia automatycznego.
            if (!hasAutomaticOrders()) {
                boolean addOrder = true;         // czy dodać zlecenie
                if (lastAutoDate != null) {
                    // Data, od której można dodać kolejne zlecenie
                    DateTimeValue nextDate = lastAutoDate.getCalendar().getDateOffset((int) authParams.getRefreshInterval());

                    if (DateFormatter.now().compareTo(nextDate) < 0) {
                        addOrder = false;
                    }
                }
                // The automatic order gets a null database name and takes the same save-and-queue
                // path as manual orders; its result is not checked.
                if (addOrder) {
                    // Zlecenie automatyczne
                    addImportBatch(null, authParams, OrderOrigin.krzAutomatyczne);
                }
            }
        } catch (Throwable e) {
            throw new Exception("Blad podczas wczytywania istniejacych zlecen", e);
        }
    }
}
