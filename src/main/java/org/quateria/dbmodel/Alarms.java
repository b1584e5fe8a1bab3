package org.quateria.dbmodel;

import java.sql.Timestamp;
import java.util.HashMap;

public final class Alarms extends STDObject {

	private String level; // ALERT LEVEL
	/**
	 * personId, thingId and zoneId hold references as plain strings; nothing here checks that they
	 * match TAG or that only one is set.
	 */
	private String personId; // Reference vers Person
	private String thingId; // Reference vers Thing
	private String zoneId; // Reference vers Zone
	private String TAG; // donne le type d'object concerné [person, thing ou zone]

	/** Constructor */
	public Alarms() {
	}

	/**
	 * @param aId ref to the alarms
	 * @param aCreatedDate the creation date
	 * @param aCreatedBy user who has created the object
	 * @param aModifiedDate the last modification date
	 * @param aModifiedBy user who last modified the object
	 * @param aExternalId external ref
	 * @param aAttributes a set of attributes
	 * @param aLabel a short label
	 */
	public Alarms(String aId, boolean aDeletedFlag, Timestamp aCreatedDate, String aCreatedBy, Timestamp aModifiedDate,
			String aModifiedBy, String aExternalId, String aReference, String aCode, HashMap<String, String> aAttributes,
			String aLabel, String aDescription, String aComment, String aLevel, String aPersonId, String aThingId, String aZoneId, String aTag) {
		// Arguments after aComment are level, person, thing, zone and tag, in that order; swapping
		// two String arguments compiles silently.
		super(aId, aDeletedFlag, aCreatedDate, aCreatedBy, aModifiedDate, aModifiedBy, aExternalId, aReference, aCode,
				aAttributes, aLabel, aDescription, aComment);
		this.level = aLevel;
		this.personId = aPersonId;
		this.thingId = aThingId;
		this.zoneId = aZoneId;
		// TAG is assigned as given, with no check that it names person, thing or zone.
		this.TAG = aTag;
	}

	// Accessors

	public final String getLevel() {
		return this.level;
	}

	public final void setLevel(String aLevel) {
		this.level = aLevel;
	}

	public final String getPersonId() {
		return this.personId;
	}

	public final void setPersonId(String aPersonId) {
		this.personId = aPersonId;
	}

	public final String getThingId() {
		return this.thingId;
	}

	public final void setThingId(String aThingId) {
		this.thingId = aThingId;
	}

	public final String getZoneId() {
		return this.zoneId;
	}

	public final void setZoneId(String aZoneId) {
		this.zoneId = aZoneId;
	}

	public final String getTAG() {
		return this.TAG;
	}

	public final void setTAG(String aTAG) {
		this.TAG = aTAG;
	}


	@Override
	public final String toString() {
		// Inherited fields are left out of this text.
		return "Alarms [level=" + this.level + ", personId=" + this.personId + ", thingId=" + this.thingId + ", zoneId="
				+ this.zoneId + ", TAG=" + this.TAG + "]";
	}

}
