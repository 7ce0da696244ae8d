/*
 * Error body part, nested in ExceptionModel, listing ExceptionDetail entries under a service code
 * and name.
 */
package pl.com.insoft.pcksef.shared.ksef.model.error;

import java.util.ArrayList;

/** Tresc bledu KSeF: kod i nazwa serwisu oraz lista szczegolow. */
public class ExceptionContent {
	private String serviceCode;
	private String serviceName;
	private ArrayList<ExceptionDetail> exceptionDetailList = new ArrayList<ExceptionDetail>();

	public String getServiceCode() { return serviceCode; }
	public void setServiceCode(String serviceCode) { this.serviceCode = serviceCode; }
	public String getServiceName() { return serviceName; }
	public void setServiceName(String serviceName) { this.serviceName = serviceName; }
	/**
	 * The list is recreated when it was set to null, so callers such as TokenRefresher can add
	 * details without a null check. The returned list is the stored one.
	 */
	public ArrayList<ExceptionDetail> getExceptionDetailList() { if (exceptionDetailList == null) exceptionDetailList = new ArrayList<ExceptionDetail>(); return exceptionDetailList; }
	public void setExceptionDetailList(ArrayList<ExceptionDetail> list) { this.exceptionDetailList = list; }
}
