/*
 * Carries alarm parameters: a date, an alarm level text and a list of behavior identifiers, on top
 * of the shared STDObject fields that the full constructor passes up.
 */
package org.quateria.dbmodel;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public final class AlarmsParam extends STDObject {

	// Attributs
	private Date date;
	private String alarmLevel;
	private List<String> behaviorList;

	// Constructors
	public AlarmsParam() {
	}

	public AlarmsParam(String aId, boolean aDeletedFlag, Timestamp aCreatedDate, String aCreatedBy, Timestamp aModifiedDate,
			String aModifiedBy, String aExternalId, String aReference, String aCode, HashMap<String, String> aAttributes,
			String aLabel, String aDescription, String aComment, Date aDate, String aAlarmLevel, List<String> aBehaviorList) {
		super(aId, aDeletedFlag, aCreatedDate, aCreatedBy, aModifiedDate, aModifiedBy, aExternalId, aReference, aCode,
				aAttributes, aLabel, aDescription, aComment);
		this.date = aDate;
		this.alarmLevel = aAlarmLevel;
		// The list is kept by reference and handed back unchanged by the getter, so edits the
		// caller makes through either reference show up in this object.
		this.behaviorList = aBehaviorList;
	}

	public final Date getDate() {
		return this.date;
	}

	public final void setDate(Date aDate) {
		this.date = aDate;
	}

	public final String getAlarmLevel() {
		return this.alarmLevel;
	}

	public final void setAlarmLevel(String aAlarmLevel) {
		this.alarmLevel = aAlarmLevel;
	}

	public final List<String> getBehaviorList() {
		return this.behaviorList;
	}

	public final void setBehaviorList(List<String> aBehaviorList) {
		this.behaviorList = aBehaviorList;
	}

	@Override
	public final String toString() {
		// A null date or list prints as the word null.
		return "AlarmsParam [date=" + this.date + ", alarmLevel=" + this.alarmLevel + ", behaviorList="
				+ this.behaviorList + "]";
	}

}
