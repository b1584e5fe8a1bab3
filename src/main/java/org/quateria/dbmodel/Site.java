/*
 * Holds one site's owning organisation id, thumbnail link, plan id, zone id list and location id
 * on top of the fields inherited from STDObject. A final class with final accessors; values are
 * stored as given, through the full constructor or through the no-argument constructor plus
 * setters, and are never checked or copied.
 */
package org.quateria.dbmodel;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;

/**
 * Represent a column in the quateria Database
 * Correspond to a site belongs to an org
 * 
 *
 */
public final class Site extends STDObject {

	/**
	 * Organisation ID which own this site
	 */
	private String organisationId;
	/**
	 * Site thumbnail link 
	 */
	private String thumbnailUrl;
	/**
	 * Site plan id 
	 */
	private String graphicsId;
	/**
	 * List of zones Ids belongs to this site
	 */
	private List<String> zonesIds;
	/**
	 * Location id if exist for this site 
	 */
	private String locationId;

	public Site() {
		super();
	}

	/**
	 * Passes the first 13 arguments to STDObject, then stores the five site fields;
	 * organisationId, thumbnailUrl and graphicsId are adjacent Strings, so their order must match
	 * exactly.
	 */
	public Site(String id, boolean active, Timestamp createdAt, String createdBy, Timestamp updatedAt, String updatedBy,
			String name, String description, String type, HashMap<String, String> properties, String status,
			String owner, String version, String organisationId, String thumbnailUrl, String graphicsId,
			List<String> zonesIds, String locationId) {
		super(id, active, createdAt, createdBy, updatedAt, updatedBy, name, description, type, properties, status, owner,
				version);
		this.organisationId = organisationId;
		this.thumbnailUrl = thumbnailUrl;
		this.graphicsId = graphicsId;
		this.zonesIds = zonesIds;
		this.locationId = locationId;
	}

	public final String getOrganisationId() {
		return organisationId;
	}

	public final void setOrganisationId(String organisationId) {
		this.organisationId = organisationId;
	}

	public final String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public final void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	public final String getGraphicsId() {
		return graphicsId;
	}

	public final void setGraphicsId(String graphicsId) {
		this.graphicsId = graphicsId;
	}

	/**
	 * Returns the stored list itself, so a caller that edits it changes this site's zones
	 * directly.
	 */
	public final List<String> getZonesIds() {
		return zonesIds;
	}

	public final void setZonesIds(List<String> zonesIds) {
		this.zonesIds = zonesIds;
	}

	public final String getLocationId() {
		return locationId;
	}

	public final void setLocationId(String locationId) {
		this.locationId = locationId;
	}

	/**
	 * Prints only the five site fields, not the inherited ones.
	 */
	@Override
	public final String toString() {
		return "Site [organisationId=" + organisationId + ", thumbnailUrl=" + thumbnailUrl + ", graphicsId=" + graphicsId
				+ ", zonesIds=" + zonesIds + ", locationId=" + locationId + "]";
	}	
	

}
