package pl.com.insoft.pcksef.shared.server.model.response;

/** Tresc odpowiedzi z wyjatkiem (statusem) serwisu KSeF; setKsefException w klasie bazowej. */
public class KsefContentException extends KsefContent {
}
