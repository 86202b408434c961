/*
 * Holds a response's error flag, int code and message.
 */
package com.dallalor.obj;

public class User_Result {
	public boolean error;
	public int code;
	public String message;
}
