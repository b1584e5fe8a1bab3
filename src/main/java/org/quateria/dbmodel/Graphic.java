/*
 * Wraps a single graphic URL text around the shared STDObject fields. The full constructor passes
 * those fields up and stores the URL, which the getter and setter then read and replace.
 */
package org.quateria.dbmodel;

import java.sql.Timestamp;
import java.util.HashMap;

public final class Graphic extends STDObject {

	// Attributs
	private String graphicUrl;

	// Constructeur par defaut
	public Graphic() {
	}

	/** Constructeur */
	public Graphic(String aId, boolean aDeletedFlag, Timestamp aCreatedDate, String aCreatedBy, Timestamp aModifiedDate,
			String aModifiedBy, String aExternalId, String aReference, String aCode, HashMap<String, String> aAttributes,
			String aLabel, String aDescription, String aComment, String aUrl) {
		super(aId, aDeletedFlag, aCreatedDate, aCreatedBy, aModifiedDate, aModifiedBy, aExternalId, aReference, aCode,
				aAttributes, aLabel, aDescription, aComment);
		this.graphicUrl = aUrl;
	}

	/*
	 * Accesseurs
	 */

	public final String getGraphicUrl() {
		return this.graphicUrl;
	}

	public final void setGraphicUrl(String aUrl) {
		this.graphicUrl = aUrl;
	}

	@Override
	public final String toString() {
		// Only the URL is printed; inherited fields are left out of this text.
		return "Graphic [graphicUrl=" + this.graphicUrl + "]";
	}

}
