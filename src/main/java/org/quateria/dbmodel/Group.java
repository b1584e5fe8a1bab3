/*
 * Ties a permission id text and a label to the shared STDObject fields passed up by the full
 * constructor.
 */
package org.quateria.dbmodel;

import java.sql.Timestamp;
import java.util.HashMap;

/**
 * Unlike the final model classes beside it, this class and its accessors are not final, so a
 * subclass may override any getter, setter or toString.
 */
public class Group extends STDObject {

	// attributs
	/** la chaine des permissions alloués au groupe */
	private String permissionId;
	/** le libelle associé au groupe */
	private String libelle;

	/** Constructeur par defaut */
	public Group() {

	}

	public Group(String aId, boolean aDeletedFlag, Timestamp aCreatedDate, String aCreatedBy, Timestamp aModifiedDate,
			String aModifiedBy, String aExternalId, String aReference, String aCode, HashMap<String, String> aAttributes,
			String aLabel, String aDescription, String aComment, String aPermId, String aLibelle) {
		super(aId, aDeletedFlag, aCreatedDate, aCreatedBy, aModifiedDate, aModifiedBy, aExternalId, aReference, aCode,
				aAttributes, aLabel, aDescription, aComment);
		this.permissionId = aPermId;
		this.libelle = aLibelle;
	}

	public String getPermissionId() {
		return this.permissionId;
	}

	public void setPermissionId(String aPermId) {
		this.permissionId = aPermId;
	}

	public String getLibelle() {
		return this.libelle;
	}

	public void setLibelle(String aLibelle) {
		this.libelle = aLibelle;
	}

	@Override
	public String toString() {
		// The output shows only the two fields declared here.
		return "Group [permissionId=" + this.permissionId + ", libelle=" + this.libelle + "]";
	}

}
