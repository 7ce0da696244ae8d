package unnamed;

/**
 * Element kolejki zleceń.
 */
public class QueueItem {
    /**
     * Nazwa bazy; null dla zleceń wczytanych z rejestru i zleceń automatycznych.
     */
    public String dbName = null;

    /**
     * Zlecenie.
     */
    public OrderBase order;
}
