/*
 * Turns search settings into a query string. getRequeststring collects name=value entries in the
 * params list through the add helpers, which skip null or empty values. It then adds exactly one
 * location entry, zip or coords, followed by a debug flag. Finally it joins the entries, putting ?
 * before the first and & before each later one.
 */
package com.dallalor.obj;

import com.dallalor.core.GenVars;

import java.util.ArrayList;
import java.util.List;

public class CouponsSearch_Params {

	public String ids;
	public String coords;
	public String zip;
	public String radius;
	public String cat;
	public String search;
	public String merchant;
	public String phone;
	public String types;
	public String status;
	public String since;
	public String start;
	public String limit;

	List<String> params = new ArrayList<String>();

	public String getRequeststring(boolean from_zip) {
		String ret = "";

		// When preferences exist, their distance and categories replace any radius and cat set by
		// the caller.
		if (GenVars.preferences != null) {
			radius = "" + GenVars.preferences.distance;
			cat = GenVars.preferences.getCategories();
		}

		addParam("ids", ids);
		addParam("dst", radius);
		addParam("ctg", cat);
		addParam("search", search);
		addParam("merchant", merchant);
		addParam("phone", phone);
		addParam("types", types);
		addParam("status", status);
		addParam("since", since);
		addParam("start", start);
		addParam("limit", limit);

		// always execute coord or zip

		if (from_zip) {

			addParamZip(zip);
		} else {

			addParamCoords(coords);
		}

		addParam("debug", "1");

		// buildstring
		for (int i = 0; i < params.size(); i++) {
			String prefix = "&";
			if (i == 0) {
				prefix = "?";
			}

			// For example, radius 10, categories 3,7 and an empty zip with from_zip true, and
			// every other field unset, give ?dst=10&ctg=3,7&zip=-1&debug=1.
			ret += prefix + params.get(i);

		}
		return ret;
	}

	private void addParam(String parameter, String value) {
		if (value != null && !value.isEmpty()) {
			String param = parameter + "=" + value;
			params.add(param);
		}

	}

	
	
	/**
	 * A missing zip is sent as -1 and missing coords as -1,-1, so a location entry is present in
	 * every result.
	 */
	private void addParamZip(String zip){
			if (zip != null && !zip.isEmpty()) {
				params.add("zip=" + zip);
			}else{
				params.add("zip="+"-1");
			}
	}
	
	private void addParamCoords(String coords){
		if (coords != null && !coords.isEmpty()) {
			params.add("coords=" + coords);
		}else{
			params.add("coords="+"-1,-1");
		}
		
	}
}
