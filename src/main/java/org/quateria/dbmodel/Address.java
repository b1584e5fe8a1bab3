/*
 * Holds one address as a business object: street, locality, region and post box texts, a floor
 * level, a thumbnail link, latitude, longitude and altitude as floats, a time value and a time
 * zone text. The shared identity and audit fields live in STDObject and are handed up by the full
 * constructor, which then copies the address values. The no-argument constructor leaves every
 * field declared here at its Java default of null, 0 or 0.0f, to be filled through the setters.
 */
package org.quateria.dbmodel;

import java.sql.Timestamp;
import java.util.HashMap;

/**
 * Classe d'objet métier reprenant les caractéristiques d'une adresse
 */

public final class Address extends STDObject {

	// Attributs

	/** La localisation */
	private String locality;
	/** L'adresse de la rue */
	private String streetAddress;
	/** Le niveau */
	private int level;
	/** La boite postale */
	private String poBox;
	/** La region */
	private String region;
	/** Le nom de la ville */
	private String city;
	/** Le nom du pays */
	private String country;
	/** Lien vers une miniature */
	private String thumbnailUrl;
	/** La latitude */
	private float latitude;
	/** La longitude */
	private float longitude;
	/** L'altitude */
	private float altitude;
	/** le temps associé au lieu */
	private long time;
	/** Le champ zone (fuseau horaire) */
	private String timeZone;

	// Constructeur par defaut
	public Address() {

	}

	/** Constructeur */
	public Address(String aId, boolean aDeletedFlag, Timestamp aCreatedDate, String aCreatedBy, Timestamp aModifiedDate,
			String aModifiedBy, String aExternalId, String aReference, String aCode, HashMap<String, String> aAttributes,
			String aLabel, String aDescription, String aComment, String aLocality, String aStreetAddress, int aLevel,
			String aPoBox, String aRegion, String aThumbnailUrl, float aLatitude, float aLongitude, float aAltitude,
			long aTime, String aTimeZone) {
		// The thirteen shared values go up to STDObject in this exact order. Most of them are
		// Strings, so swapping two would still compile and silently store the wrong values.
		super(aId, aDeletedFlag, aCreatedDate, aCreatedBy, aModifiedDate, aModifiedBy, aExternalId, aReference, aCode,
				aAttributes, aLabel, aDescription, aComment);
		this.locality = aLocality;
		this.streetAddress = aStreetAddress;
		this.level = aLevel;
		this.poBox = aPoBox;
		this.region = aRegion;
		this.thumbnailUrl = aThumbnailUrl;
		// Coordinates are kept as float. Near 48 degrees the step between adjacent float values is
		// about 0.0000038, so only about five decimal places of a latitude survive.
		this.latitude = aLatitude;
		this.longitude = aLongitude;
		this.altitude = aAltitude;
		// The time is stored as a raw long, and this class applies no unit or conversion to it.
		this.time = aTime;
		this.timeZone = aTimeZone;
	}

	// Accesseurs

	public final String getLocality() {
		return this.locality;
	}

	public final void setLocality(String aLocality) {
		this.locality = aLocality;
	}

	public final String getStreetAddress() {
		return this.streetAddress;
	}

	public final void setStreetAddress(String aStreetAddress) {
		this.streetAddress = aStreetAddress;
	}

	public final int getLevel() {
		return this.level;
	}

	public final void setLevel(int aLevel) {
		this.level = aLevel;
	}

	public final String getPoBox() {
		return this.poBox;
	}

	public final void setPoBox(String aPoBox) {
		this.poBox = aPoBox;
	}

	public final String getRegion() {
		return this.region;
	}

	public final void setRegion(String aRegion) {
		this.region = aRegion;
	}

	public final String getThumbnailUrl() {
		return this.thumbnailUrl;
	}

	public final void setThumbnailUrl(String aThumbnailUrl) {
		this.thumbnailUrl = aThumbnailUrl;
	}

	public final float getLatitude() {
		return this.latitude;
	}

	public final void setLatitude(float aLatitude) {
		this.latitude = aLatitude;
	}

	public final float getLongitude() {
		return this.longitude;
	}

	public final void setLongitude(float aLongitude) {
		this.longitude = aLongitude;
	}

	public final float getAltitude() {
		return this.altitude;
	}

	public final void setAltitude(float aAltitude) {
		this.altitude = aAltitude;
	}

	public final long getTime() {
		return this.time;
	}

	public final void setTime(long aTime) {
		this.time = aTime;
	}

	public final String getTimeZone() {
		return this.timeZone;
	}

	public final void setTimeZone(String aTimeZone) {
		this.timeZone = aTimeZone;
	}

	@Override
	public final String toString() {
		// Inherited STDObject fields such as the id are not part of this text, since
		// super.toString is never called.
		return "Address [locality=" + this.locality + ", streetAddress=" + this.streetAddress + ", level=" + this.level
				+ ", poBox=" + this.poBox + ", region=" + this.region + ", thumbnailUrl=" + this.thumbnailUrl 
				+ ", latitude=" + this.latitude + ", longitude=" + this.longitude 
				+ ", altitude=" + this.altitude + ", time=" + this.time + ", timeZone=" + this.timeZone + "]";
	}

}
