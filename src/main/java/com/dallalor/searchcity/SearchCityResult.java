package com.dallalor.searchcity;

/**
 * One place of the city search: as listed, and as kept in GenVars.RECENTS.
 */
public class SearchCityResult {
	public String city;
	public String state;
	public String zip;
	public double lat;
	public double lng;

	@Override
	public String toString() {
		return city + ", " + state + " " + zip;
	}
}
