/*
 * Holds a latitude and longitude as boxed Doubles, so each stays null until its setter runs.
 */
package com.fenrinix.autorescue.driver.api;

public class ProLatLng {
	private Double lat;
	private Double lng;
	
	public Double getLat() {
		return lat;
	}
	public Double getLng() {
		return lng;
	}
	public void setLat(Double lat) {
		this.lat = lat;
	}
	public void setLng(Double lng) {
		this.lng = lng;
	}
}
