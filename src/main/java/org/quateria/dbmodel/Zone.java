/*
 * Describes a zone on top of the common STDObject fields: its parent, location, linked product,
 * resource and operation ids, warehouse, dimensions, capacity and state. The full constructor
 * fills both levels at once; the empty one leaves every field at its default.
 */
package org.quateria.dbmodel;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;

/**
 * An area of a site: its place, its contents and its dimensions.
 */
public class Zone extends STDObject {

	protected String parentId;
	protected String address;
	protected String city;
	protected String country;
	/**
	 * Like the inherited attribute map, the three id lists are kept by reference, not copied.
	 */
	protected List<String> productIds;
	protected List<String> resourceIds;
	protected List<String> operationIds;
	protected String warehouseId;
	protected float length;
	protected float width;
	protected float height;
	protected double capacity;
	protected boolean active;
	protected String zoneType;

	public Zone() {
		super();
	}

	public Zone(String id, boolean enabled, Timestamp creationDate, String createdBy, Timestamp modificationDate,
			String modifiedBy, String name, String description, String code, HashMap<String, String> attributes,
			String label, String status, String type, String parentId, String address, String city, String country,
			List<String> productIds, List<String> resourceIds, List<String> operationIds, String warehouseId,
			float length, float width, float height, double capacity, boolean active, String zoneType) {
		// The first thirteen parameters go to STDObject's constructor in its parameter order; the
		// remaining ones fill this class's own fields.
		super(id, enabled, creationDate, createdBy, modificationDate, modifiedBy, name, description, code, attributes,
				label, status, type);
		this.parentId = parentId;
		this.address = address;
		this.city = city;
		this.country = country;
		this.productIds = productIds;
		this.resourceIds = resourceIds;
		this.operationIds = operationIds;
		this.warehouseId = warehouseId;
		this.length = length;
		this.width = width;
		this.height = height;
		this.capacity = capacity;
		this.active = active;
		this.zoneType = zoneType;
	}
}
