/*
 * Holds a category's id and name together with its parent's id and name.
 */
package com.dallalor.obj;

public class Category {
	public int id;
	public String name;
	public int parent_id;
	public String parent_name;
}
