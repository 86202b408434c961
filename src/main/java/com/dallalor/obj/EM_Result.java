/*
 * Holds a response code and message; success means the message equals "succes" ignoring case.
 */
package com.dallalor.obj;

public class EM_Result {
	public String code;
	public String message;

	public boolean isSucces() {
		return message.equalsIgnoreCase("succes");
	}
}
