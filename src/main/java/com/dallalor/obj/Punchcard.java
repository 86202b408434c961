/*
 * Holds one punch card: its name, offer, image, URL and usage against its limit.
 */
package com.dallalor.obj;

public class Punchcard {
	public int id;
	public String account_id;
	public int punch_limit;
	public String punch_name;
	public String punch_offer;
	public String punch_image;
	public int punch_usage;
	public String merchant_punchcard_url;
}
