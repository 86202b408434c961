/*
 * Holds a punch response: error code and message, plus punch usage and limit counts.
 */
package com.dallalor.obj;

public class Punch_Result {
	public String error_code;
	public String message;
	public int punch_usage; 
	public int punch_limit;
	public String error_message;
}
