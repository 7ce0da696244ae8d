/*
 * One error entry: a numeric code, a description and a list of extra detail strings.
 */
package pl.com.insoft.pcksef.shared.ksef.model.error;

import java.util.ArrayList;

public class ExceptionDetail {
	private int exceptionCode;
	private String exceptionDescription;
	private ArrayList<String> details = new ArrayList<String>();

	public int getExceptionCode() { return exceptionCode; }
	public void setExceptionCode(int exceptionCode) { this.exceptionCode = exceptionCode; }
	public String getExceptionDescription() { return exceptionDescription; }
	public void setExceptionDescription(String exceptionDescription) { this.exceptionDescription = exceptionDescription; }
	/**
	 * As in ExceptionContent, a null list is swapped for an empty one on read, so getDetails never
	 * returns null.
	 */
	public ArrayList<String> getDetails() { if (details == null) details = new ArrayList<String>(); return details; }
	public void setDetails(ArrayList<String> details) { this.details = details; }
}
