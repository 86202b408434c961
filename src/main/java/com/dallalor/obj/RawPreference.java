/*
 * Holds one preference entry as three strings: value, text and tag.
 */
package com.dallalor.obj;

public class RawPreference {
	public String value;
	public String text;
	public String tag;
}
