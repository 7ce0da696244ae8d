package unnamed;

/** Odpowiedz KSeF z trescia (model Gson albo tekst XML). */
public class KsefDataResponse<T> extends KsefResponse {
	private T data;

	public T getData() { return data; }
	public void setData(T data) { this.data = data; }
}
