package unnamed;

/** Rodzaj zlecenia w kolejce OrderProcessor. */
public enum OrderType {
    ktzImpWsadFaktur, ktzEkspWsadFaktur
}
