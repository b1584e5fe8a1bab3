package org.quateria.dbmodel;

import java.sql.Timestamp;
import java.util.HashMap;

public final class Location extends STDObject {

	// ATTRIBUTES
	/** Fournisseur de localisation */
	private String provider;
	/** Reference à l'adresse */
	private String addressId;
	/** Vitesse à l'emplacement */
	private String speed;
	/** orientation */
	private float bearing = 0;
	/** La précision */
	private float accuracy = 0;
	/** La distance */
	private float distance = 0;

	/** L'orientation initiale */
	private float initialBearing = 0;

	/** Latitude du premier point */
	private double mLat1 = 0d;
	/** Longitude du premier point */
	private double mLon1 = 0d;
	/** Latitude du second point */
	private double mLat2 = 0d;
	/** Longitude du second point */
	private double mLon2 = 0d;

	// CONSTRUCTOR
	public Location() {
	}

	public Location(String aId, boolean aDeletedFlag, Timestamp aCreatedDate, String aCreatedBy, Timestamp aModifiedDate,
			String aModifiedBy, String aExternalId, String aReference, String aCode, HashMap<String, String> aAttributes,
			String aLabel, String aDescription, String aComment, String aProvider, String aAddressId, String aSpeed,
			float aBearing, float aAccuracy, float aDistance, float aInitialBearing, double aLat1, double aLon1,
			double aLat2, double aLon2) {
		// After aComment the order is provider, addressId, speed, then the four floats, then lat1,
		// lon1, lat2 and lon2; the two pairs share a type and are easy to swap.
		super(aId, aDeletedFlag, aCreatedDate, aCreatedBy, aModifiedDate, aModifiedBy, aExternalId, aReference, aCode,
				aAttributes, aLabel, aDescription, aComment);
		this.provider = aProvider;
		this.addressId = aAddressId;
		this.speed = aSpeed;
		this.bearing = aBearing;
		this.accuracy = aAccuracy;
		this.distance = aDistance;
		this.initialBearing = aInitialBearing;
		this.mLat1 = aLat1;
		this.mLon1 = aLon1;
		this.mLat2 = aLat2;
		this.mLon2 = aLon2;
	}

	// ACCESSORS
	/**
	 * @return the provider
	 */
	public final String getProvider() {
		return this.provider;
	}

	/**
	 * @param provider the provider to set
	 */
	public final void setProvider(String provider) {
		this.provider = provider;
	}

	/**
	 * @return the addressId
	 */
	public final String getAddressId() {
		return this.addressId;
	}

	/**
	 * @param addressId the addressId to set
	 */
	public final void setAddressId(String addressId) {
		this.addressId = addressId;
	}

	/**
	 * @return the speed
	 */
	public final String getSpeed() {
		return this.speed;
	}

	/**
	 * @param speed the speed to set
	 */
	public final void setSpeed(String speed) {
		this.speed = speed;
	}

	/**
	 * @return the bearing
	 */
	public final float getBearing() {
		return this.bearing;
	}

	/**
	 * @param bearing the bearing to set
	 */
	public final void setBearing(float bearing) {
		this.bearing = bearing;
	}

	/**
	 * @return the accuracy
	 */
	public final float getAccuracy() {
		return this.accuracy;
	}

	/**
	 * @param accuracy the accuracy to set
	 */
	public final void setAccuracy(float accuracy) {
		this.accuracy = accuracy;
	}

	/**
	 * @return the distance
	 */
	public final float getDistance() {
		return this.distance;
	}

	/**
	 * @param distance the distance to set
	 */
	public final void setDistance(float distance) {
		this.distance = distance;
	}

	/**
	 * @return the initialBearing
	 */
	public final float getInitialBearing() {
		return this.initialBearing;
	}

	/**
	 * @param initialBearing the initialBearing to set
	 */
	public final void setInitialBearing(float initialBearing) {
		this.initialBearing = initialBearing;
	}

	/**
	 * @return the mLat1
	 */
	public final double getmLat1() {
		return this.mLat1;
	}

	/**
	 * @param mLat1 the mLat1 to set
	 */
	public final void setmLat1(double mLat1) {
		this.mLat1 = mLat1;
	}

	/**
	 * @return the mLon1
	 */
	public final double getmLon1() {
		return this.mLon1;
	}

	/**
	 * @param mLon1 the mLon1 to set
	 */
	public final void setmLon1(double mLon1) {
		this.mLon1 = mLon1;
	}

	/**
	 * @return the mLat2
	 */
	public final double getmLat2() {
		return this.mLat2;
	}

	/**
	 * @param mLat2 the mLat2 to set
	 */
	public final void setmLat2(double mLat2) {
		this.mLat2 = mLat2;
	}

	/**
	 * @return the mLon2
	 */
	public final double getmLon2() {
		return this.mLon2;
	}

	/**
	 * @param mLon2 the mLon2 to set
	 */
	public final void setmLon2(double mLon2) {
		this.mLon2 = mLon2;
	}

	@Override
	public final String toString() {
		// Only the location fields are printed.
		return "Location [provider=" + this.provider + ", addressId=" + this.addressId + ", speed=" + this.speed
				+ ", bearing=" + this.bearing + ", accuracy=" + this.accuracy + ", distance=" + this.distance
				+ ", initialBearing=" + this.initialBearing + ", mLat1=" + this.mLat1 + ", mLon1=" + this.mLon1
				+ ", mLat2=" + this.mLat2 + ", mLon2=" + this.mLon2 + "]";
	}

}
