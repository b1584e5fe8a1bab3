package org.quateria.dbmodel;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;

/**
 * Represent a column in the quateria Database
 * Correspond to a sub entity for a particular person
 * 
 *
 */
public final class Subscribers extends STDObject {
	
	/**
	 * tables Ids list that the sub entity is subscribed to
	 */
	private List<String> tablesId;
	/**
	 * zones Ids list that the sub entity is subscribed to
	 */
	private List<String> zonesId;
	/**
	 * things Ids list that the sub entity is subscribed to
	 */
	private List<String> thingsId;
	/**
	 * filters list of the sub entity
	 */
	private List<String> filters;
	
	/**
	 * All four lists stay null after this constructor until they are set.
	 */
	public Subscribers() {
		super();
	}
	
	/**
	 * The four lists after version are stored in the order tablesId, zonesId, thingsId, filters;
	 * swapping two same-typed arguments goes unnoticed.
	 */
	public Subscribers(String id, boolean active, Timestamp createdAt, String createdBy, Timestamp updatedAt,
			String updatedBy, String name, String description, String type, HashMap<String, String> properties,
			String status, String owner, String version, List<String> tablesId, List<String> zonesId,
			List<String> thingsId, List<String> filters) {
		super(id, active, createdAt, createdBy, updatedAt, updatedBy, name, description, type, properties, status, owner,
				version);
		// Each list is kept by reference, so the caller and this object share it.
		this.tablesId = tablesId;
		this.zonesId = zonesId;
		this.thingsId = thingsId;
		this.filters = filters;
	}



	/**
	 * Returns the stored list itself, not a copy.
	 */
	public final List<String> getTablesId() {
		return tablesId;
	}
	public final void setTablesId(List<String> tablesId) {
		this.tablesId = tablesId;
	}
	public final List<String> getZonesId() {
		return zonesId;
	}
	public final void setZonesId(List<String> zonesId) {
		this.zonesId = zonesId;
	}
	public final List<String> getThingsId() {
		return thingsId;
	}
	public final void setThingsId(List<String> thingsId) {
		this.thingsId = thingsId;
	}
	public final List<String> getFilters() {
		return filters;
	}
	public final void setFilters(List<String> filters) {
		this.filters = filters;
	}
	@Override
	public final String toString() {
		// Only the four lists are printed, without the inherited fields.
		return "Subscribers [tablesId=" + tablesId + ", zonesId=" + zonesId + ", thingsId=" + thingsId + ", filters="
				+ filters + "]";
	}	
	

}
