package unnamed;

/** Moduly dodatkowe wymagane przez funkcje serwera. */
public enum ModuleKind {
	/** Fakturowanie KSeF: modul centrali lub zaplecza (ModuleActivationChecker). */
	kidtInvoicing
}
