package unnamed;

/** Pochodzenie zlecenia: reczne albo automatyczne. */
public enum OrderOrigin {
    krzReczne, krzAutomatyczne
}
