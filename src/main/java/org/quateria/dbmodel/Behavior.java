package org.quateria.dbmodel;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;

/**
 * Classe d'objet métier définissant les comportements attendus en terme d'entrée et/ou de sortie dans une ou
 * plusieurs zones pour un objet donné
 */
public final class Behavior extends STDObject {

	// Attributs

	/** le type de comportement attendu */
	private String behaviorType;

	/** Le seuil maximum */
	private Integer maximum;

	/** Le seuil minimum */
	private Integer minimum;

	/** La liste des entrées / sorties admises */
	private List<Integer> admited;

	/** Constructeur par defaut */
	public Behavior() {
	}

	public Behavior(String aId, boolean aDeletedFlag, Timestamp aCreatedDate, String aCreatedBy,
			Timestamp aModifiedDate, String aModifiedBy, String aExternalId, String aReference, String aCode,
			HashMap<String, String> aAttributes, String aLabel, String aDescription, String aComment,
			String aBehaviorT, Integer aMaximum, Integer aMinimum, List<Integer> aAdmited) {
		// Maximum and minimum are Integer rather than int, so null can stand for an unset
		// threshold.
		super(aId, aDeletedFlag, aCreatedDate, aCreatedBy, aModifiedDate, aModifiedBy, aExternalId, aReference, aCode,
				aAttributes, aLabel, aDescription, aComment);
		this.behaviorType = aBehaviorT;
		this.maximum = aMaximum;
		this.minimum = aMinimum;
		// The admitted list is stored by reference and may be null; nothing checks that minimum
		// does not exceed maximum.
		this.admited = aAdmited;
	}

	/*
	 * Accesseurs
	 */

	public final String getBehaviorType() {
		return this.behaviorType;
	}

	public final void setBehaviorType(String aBehviorType) {
		this.behaviorType = aBehviorType;
	}

	public final Integer getMaximum() {
		return this.maximum;
	}

	public final void setMaximum(Integer aMaximum) {
		this.maximum = aMaximum;
	}

	public final Integer getMinimum() {
		return this.minimum;
	}

	public final void setMinimum(Integer aMinimum) {
		this.minimum = aMinimum;
	}

	public final List<Integer> getAdmited() {
		return this.admited;
	}

	/**
	 * No toString override is present, so printing falls back to whatever STDObject provides.
	 */
	public final void setAdmited(List<Integer> aAdmited) {
		this.admited = aAdmited;
	}

}
