/*
 * Holds one review's text, author, language, float rating and long time.
 */
package com.dallalor.obj;

public class CouponReview {
	public String language;
	public String author_url;
	public String text;
	public String author_name;
	public float rating;
	public long time;
}
