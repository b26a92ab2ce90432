/*
 * Carries one order's data between screens as a Parcelable: every field is a string except the int
 * joupCode. The Parcel constructor reads fields in exactly the order writeToParcel writes them,
 * and CREATOR lets Android rebuild the object from an Intent extra. Plain setters and getters fill
 * and read the fields. Only getHot, getMileage and getState turn a null into an empty string; the
 * other getters can return null.
 */
package com.fenrinix.autorescue.driver.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One order as handed from screen to screen under the "joupInfo" extra.
 */
public class JoupInfo implements Parcelable {
	private String id;
	private String orderId;
	/**
	 * The coordinates are stored as text, so any numeric use has to parse them first.
	 */
	private String startLat;
	private String startLng;
	private String endLat;
	private String endLng;
	private String site;
	private String address;
	private String mudidiAddress;
	private String destination;
	private String distance;
	private String username;
	private String mobile;
	private String license;
	private String company;
	private String hot;
	private String typeid;
	private String mileage;
	private String time;
	private String start_time;
	private String state;
	/**
	 * The only non-string field. It stays 0 until set, and it is written and read last in the
	 * parcel.
	 */
	private int joupCode;

	public JoupInfo() {
	}

	/**
	 * A Parcel holds no field names, only a sequence of values. This read order must match
	 * writeToParcel exactly, or values shift into the wrong fields and the int read at the end
	 * gets misaligned.
	 */
	protected JoupInfo(Parcel in) {
		id = in.readString();
		orderId = in.readString();
		startLat = in.readString();
		startLng = in.readString();
		endLat = in.readString();
		endLng = in.readString();
		site = in.readString();
		address = in.readString();
		mudidiAddress = in.readString();
		destination = in.readString();
		distance = in.readString();
		username = in.readString();
		mobile = in.readString();
		license = in.readString();
		company = in.readString();
		hot = in.readString();
		typeid = in.readString();
		mileage = in.readString();
		time = in.readString();
		start_time = in.readString();
		state = in.readString();
		joupCode = in.readInt();
	}

	/**
	 * Android looks up this static CREATOR by name when it rebuilds a JoupInfo from an Intent
	 * extra or Bundle.
	 */
	public static final Creator<JoupInfo> CREATOR = new Creator<JoupInfo>() {
		@Override
		public JoupInfo createFromParcel(Parcel in) {
			return new JoupInfo(in);
		}

		@Override
		public JoupInfo[] newArray(int size) {
			return new JoupInfo[size];
		}
	};

	@Override
	public int describeContents() {
		// Returns 0 because the object holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// A null field is written as null and reads back as null. Any field added here must also
		// be added at the same position in the Parcel constructor.
		dest.writeString(id);
		dest.writeString(orderId);
		dest.writeString(startLat);
		dest.writeString(startLng);
		dest.writeString(endLat);
		dest.writeString(endLng);
		dest.writeString(site);
		dest.writeString(address);
		dest.writeString(mudidiAddress);
		dest.writeString(destination);
		dest.writeString(distance);
		dest.writeString(username);
		dest.writeString(mobile);
		dest.writeString(license);
		dest.writeString(company);
		dest.writeString(hot);
		dest.writeString(typeid);
		dest.writeString(mileage);
		dest.writeString(time);
		dest.writeString(start_time);
		dest.writeString(state);
		dest.writeInt(joupCode);
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getStartLat() {
		return startLat;
	}

	public void setStartLat(String startLat) {
		this.startLat = startLat;
	}

	public String getStartLng() {
		return startLng;
	}

	public void setStartLng(String startLng) {
		this.startLng = startLng;
	}

	public String getEndLat() {
		return endLat;
	}

	public void setEndLat(String endLat) {
		this.endLat = endLat;
	}

	public String getEndLng() {
		return endLng;
	}

	public void setEndLng(String endLng) {
		this.endLng = endLng;
	}

	public String getSite() {
		return site;
	}

	public void setSite(String site) {
		this.site = site;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getMudidiAddress() {
		return mudidiAddress;
	}

	public void setMudidiAddress(String mudidiAddress) {
		this.mudidiAddress = mudidiAddress;
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getLicense() {
		return license;
	}

	public void setLicense(String license) {
		this.license = license;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getHot() {
		// Turns null into an empty string, so callers can compare or display the value without a
		// null check.
		return hot == null ? "" : hot;
	}

	public void setHot(String hot) {
		this.hot = hot;
	}

	public String getTypeid() {
		return typeid;
	}

	public void setTypeid(String typeid) {
		this.typeid = typeid;
	}

	public String getMileage() {
		// Same null-to-empty rule as getHot.
		return mileage == null ? "" : mileage;
	}

	public void setMileage(String mileage) {
		this.mileage = mileage;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getStart_time() {
		return start_time;
	}

	public void setStart_time(String start_time) {
		this.start_time = start_time;
	}

	public String getState() {
		// Same null-to-empty rule as getHot. Without it, a state that was never set would come
		// back null.
		return state == null ? "" : state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public int getJoupCode() {
		return joupCode;
	}

	public void setJoupCode(int joupCode) {
		this.joupCode = joupCode;
	}
}
