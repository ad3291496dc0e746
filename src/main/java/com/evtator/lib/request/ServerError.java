/*
 * Plain holder for an error code and detail text, printed as [code=..., msg=...].
 */
package com.evtator.lib.request;

public class ServerError {

	public int err_code;

	public String err_detail;
	
	@Override
	public String toString() {
		return "[code="+err_code+", msg="+err_detail+"]";
	}
}
