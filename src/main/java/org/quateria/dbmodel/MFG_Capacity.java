/*
 * Extends Thing with the description of a manufacturing capacity: its type, a substitute capacity,
 * begin and end plugin texts, a machine id, integer use and efficiency values, and security
 * category, inspection plan, calendar and instruction file references. The full constructor
 * forwards the STDObject and Thing values to Thing and keeps the rest here. Two zone ids arrive:
 * aZoneId goes to Thing, while aZoneId2 is kept in zoneId2. The overridden getZoneId and setZoneId
 * work only on zoneId2.
 */
package org.quateria.dbmodel;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;

/**
 * Classe héritière de la classe Thing et reprenant les capacités d'une ressource
 */
public class MFG_Capacity extends Thing {

	// Attributs

	/** Type de la capacité */
	private String capacityType;

	/** Capacité de substitution */
	private String capacityAlt;

	/** Plugin de debut */
	private String beginPlugin;

	/** Plugin de fin */
	private String endPlugin;

	/** Machine associée */
	private String machineId;

	/** Charge maximale */
	private int use;

	/** Performance */
	private int efficiency;

	/** Categorie de sécurité */
	public String securityCategoryId;

	/** Plan d'inspection */
	public String InspectionPlanId;

	/** zone associée */
	private String zoneId2;

	/** Calendrier d'utilisation ou d'unavailabilité */
	public String calendarId;

	/** fichier d'instruction*/
	private String instructionFile;

	/** Constructeur par defaut */
	public MFG_Capacity() {
	}

	/**
	 * Constructeur
	 * 
	 * @param aZoneId2 zone renvoyée par getZoneId
	 * @param aZoneId zone transmise à Thing
	 */
	public MFG_Capacity(String aId, boolean aDeletedFlag, Timestamp aCreatedDate, String aCreatedBy, Timestamp aModifiedDate,
			String aModifiedBy, String aExternalId, String aReference, String aCode, HashMap<String, String> aAttributes,
			String aLabel, String aDescription, String aComment, String aName, String aThingCode, String aCategory,
			String aStatus, String aUnit, List<String> aTags, String aOwner, String aLocation, String aGroup, float aWeight,
			float aWidth, float aHeight, String aStatus2, String aCapacityType, String aCapacityAlt,
			String aBeginPlugin, String aEndPlugin, String aMachineId, int aUse, int aEfficiency, String aSecurityCategoryId,
			String aInspectionPlanId, String aZoneId2, String aCalendarId, String aInstructionFile, String aZoneId) {

		// Twenty-seven values go to Thing positionally. aZoneId, the last parameter here, is the
		// last one passed up, while aZoneId2, earlier in the list, is stored below.
		super(aId, aDeletedFlag, aCreatedDate, aCreatedBy, aModifiedDate, aModifiedBy, aExternalId, aReference, aCode, aAttributes, aLabel,
				aDescription, aComment, aName, aThingCode, aCategory, aStatus, aUnit, aTags, aOwner, aLocation, aGroup, aWeight, aWidth,
				aHeight, aStatus2, aZoneId);

		this.capacityType = aCapacityType;
		this.capacityAlt = aCapacityAlt;
		this.beginPlugin = aBeginPlugin;
		this.endPlugin = aEndPlugin;
		this.machineId = aMachineId;
		// use and efficiency are plain ints with no range check, and the no-argument constructor
		// leaves both at 0.
		this.use = aUse;
		this.efficiency = aEfficiency;
		// securityCategoryId, InspectionPlanId and calendarId are public fields, so code elsewhere
		// can change them directly without going through their setters.
		this.securityCategoryId = aSecurityCategoryId;
		this.InspectionPlanId = aInspectionPlanId;
		// For example, passing "Z2" as aZoneId2 and "Z1" as aZoneId makes getZoneId return "Z2".
		// The "Z1" held by Thing is not reachable through getZoneId on this class.
		this.zoneId2 = aZoneId2;
		this.calendarId = aCalendarId;
		this.instructionFile = aInstructionFile;
	}

	/*
	 * Accesseurs
	 */

	public String getCapacityType() {
		return this.capacityType;
	}

	public void setCapacityType(String aCapacityType) {
		this.capacityType = aCapacityType;
	}

	public String getCapacityAlt() {
		return this.capacityAlt;
	}

	public void setCapacityAlt(String aCapacityAlt) {
		this.capacityAlt = aCapacityAlt;
	}

	public String getBeginPlugin() {
		return this.beginPlugin;
	}

	public void setBeginPlugin(String aBeginPlugin) {
		this.beginPlugin = aBeginPlugin;
	}

	public String getEndPlugin() {
		return this.endPlugin;
	}

	public void setEndPlugin(String aEndPlugin) {
		this.endPlugin = aEndPlugin;
	}

	public String getMachineId() {
		return this.machineId;
	}

	public void setMachineId(String aMachineId) {
		this.machineId = aMachineId;
	}

	public int getUse() {
		return this.use;
	}

	public void setUse(int aUse) {
		this.use = aUse;
	}

	public int getEfficiency() {
		return this.efficiency;
	}

	public void setEfficiency(int aEfficiency) {
		this.efficiency = aEfficiency;
	}

	public String getSecurityCategoryId() {
		return this.securityCategoryId;
	}

	public void setSecurityCategoryId(String aSecurityCategoryId) {
		this.securityCategoryId = aSecurityCategoryId;
	}

	public String getInspectionPlanId() {
		return this.InspectionPlanId;
	}

	public void setInspectionPlanId(String aInspectionPlanId) {
		this.InspectionPlanId = aInspectionPlanId;
	}

	/**
	 * Overrides Thing's accessor to return zoneId2, so a caller holding this object as a Thing
	 * also gets zoneId2.
	 */
	@Override
	public String getZoneId() {
		return this.zoneId2;
	}

	/**
	 * Writes only zoneId2; the zone value given to Thing at construction stays as it was.
	 */
	@Override
	public void setZoneId(String aZoneId2) {
		this.zoneId2 = aZoneId2;
	}

	public String getCalendarId() {
		return this.calendarId;
	}

	public void setCalendarId(String aCalendarId) {
		this.calendarId = aCalendarId;
	}

	public String getInstructionFile() {
		return this.instructionFile;
	}

	public void setInstructionFile(String aInstructionFile) {
		this.instructionFile = aInstructionFile;
	}

	@Override
	public String toString() {
		// The zoneId label shows zoneId2, and none of the Thing or STDObject fields appear in the
		// text.
		return "MFG_Capacity [capacityType=" + this.capacityType + ", capacityAlt=" + this.capacityAlt + ", beginPlugin="
				+ this.beginPlugin + ", endPlugin=" + this.endPlugin + ", machineId=" + this.machineId + ", use=" + this.use
				+ ", efficiency=" + this.efficiency + ", securityCategoryId=" + this.securityCategoryId + ", InspectionPlanId="
				+ this.InspectionPlanId + ", zoneId=" + this.zoneId2 + ", calendarId=" + this.calendarId + ", instructionFile="
				+ this.instructionFile + "]";
	}

}
