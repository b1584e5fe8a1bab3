/*
 * Holds the identity, audit, labelling and free-form attribute fields that model classes such as
 * Zone inherit. It has an empty constructor and one that sets every field in declaration order.
 */
package org.quateria.dbmodel;

import java.sql.Timestamp;
import java.util.HashMap;

/**
 * Fields common to every model object.
 */
public class STDObject {

	protected String id;
	protected boolean deletedFlag;
	protected Timestamp createdDate;
	protected String createdBy;
	protected Timestamp modifiedDate;
	protected String modifiedBy;
	protected String externalId;
	protected String reference;
	protected String code;
	/**
	 * The map passed to the constructor is kept as is, so later changes the caller makes to it
	 * show here.
	 */
	protected HashMap<String, String> attributes;
	protected String label;
	protected String description;
	protected String comment;

	public STDObject() {
	}

	public STDObject(String aId, boolean aDeletedFlag, Timestamp aCreatedDate, String aCreatedBy,
			Timestamp aModifiedDate, String aModifiedBy, String aExternalId, String aReference, String aCode,
			HashMap<String, String> aAttributes, String aLabel, String aDescription, String aComment) {
		this.id = aId;
		this.deletedFlag = aDeletedFlag;
		this.createdDate = aCreatedDate;
		this.createdBy = aCreatedBy;
		this.modifiedDate = aModifiedDate;
		this.modifiedBy = aModifiedBy;
		this.externalId = aExternalId;
		this.reference = aReference;
		this.code = aCode;
		this.attributes = aAttributes;
		this.label = aLabel;
		this.description = aDescription;
		this.comment = aComment;
	}
}
