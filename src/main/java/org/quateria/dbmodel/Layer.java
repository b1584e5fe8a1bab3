/*
 * Describes a layer: a list of drawing ids, an integer priority, a focusable flag and a zone id,
 * on top of the shared STDObject fields. The constructors fill these values, and getDrawingIds
 * creates the list on first read when none was set.
 */
package org.quateria.dbmodel;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Layer extends STDObject {
	
	private List<String> drawingIds;
	private int priority;
	private boolean focusable;
	private String zoneId;
	
	// Constructeur par defaut
	public Layer() {
	}
	
	
	
	/** Constructeur */
	public Layer(List<String> aDrawingIds, int aPriority, boolean aFocusable) {
		// This constructor names no STDObject constructor, so only the implicit no-argument one
		// runs and zoneId stays null.
		this.drawingIds = aDrawingIds;
		this.priority = aPriority;
		this.focusable = aFocusable;
	}


	/** Constructeur */
	public Layer(String aId, boolean aDeletedFlag, Timestamp aCreatedDate, String aCreatedBy, Timestamp aModifiedDate,
			String aModifiedBy, String aExternalId, String aReference, String aCode, HashMap<String, String> aAttributes,
			String aLabel, String aDescription, String aComment, List<String> aDrawingIds, int aPriority, boolean aFocusable, String aZoneId) {
		super(aId, aDeletedFlag, aCreatedDate, aCreatedBy, aModifiedDate, aModifiedBy, aExternalId, aReference, aCode,
				aAttributes, aLabel, aDescription, aComment);
		this.drawingIds = aDrawingIds;
		this.priority = aPriority;
		this.focusable = aFocusable;
		this.zoneId = aZoneId;
	}

	
	/*
	 * Accesseurs
	 */
	public List<String> getDrawingIds() {
		// A missing list is replaced by an empty ArrayList and stored, so additions through the
		// returned list persist. A null passed to setDrawingIds is replaced the same way on the
		// next read.
		if (this.drawingIds == null) {
			this.drawingIds = new ArrayList<>();
			
		}
		return this.drawingIds;
	}



	public void setDrawingIds(List<String> aDrawingIds) {
		this.drawingIds = aDrawingIds;
	}
	
	
	public int getPriority() {
		return this.priority;
	}
	
	
	public void setPriority(int aPriority) {
		this.priority = aPriority;
	}
	
	
	public boolean isFocusable() {
		return this.focusable;
	}

	
	public void setFocusable(boolean aFocusable) {
		this.focusable = aFocusable;
	}



	public String getZoneId() {
		return this.zoneId;
	}



	public void setZoneId(String aZoneId) {
		this.zoneId = aZoneId;
	}
	
	@Override
	public String toString() {
		// This reads the field directly, so it prints null when no list was set and getDrawingIds
		// has not yet been called.
		return "Layer [drawingIds=" + this.drawingIds + ", priority=" + this.priority + ", focusable=" + this.focusable
				+ ", zoneId=" + this.zoneId + "]";
	}

		

}
