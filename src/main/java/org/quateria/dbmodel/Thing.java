/*
 * Holds one thing's protocol, zone, command and value strings, parent and child thing ids, display
 * links, location, x/y/z coordinates, serial and auth id, on top of the fields inherited from
 * STDObject. Unlike the other model classes here, neither the class nor its accessors are final,
 * so a subclass may extend it and override any getter, setter or toString. Values are stored as
 * given and never checked or copied.
 */
package org.quateria.dbmodel;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;

public class Thing extends STDObject {

	private String protocolThing;
	private String zoneId;
	private String cmd;
	private String value;
	private String parentThingId;
	private List<String> thingsIds;
	private String thumbnailUrl;
	private String graphicId;
	private String locationId;
	/**
	 * Floats default to 0.0f, so a Thing made with the no-argument constructor reports 0.0 for
	 * each coordinate until a setter is called, while the reference fields stay null.
	 */
	private float x;
	private float y;
	private float z;
	private String productSerial;
	private String authId;

	public Thing() {
		super();
	}

	/**
	 * Passes the first 13 arguments to STDObject, then stores 14 Thing fields in declaration
	 * order; the run of five Strings from protocolThing to parentThingId, and x, y, z, only work
	 * in the given order.
	 */
	public Thing(String id, boolean active, Timestamp createdAt, String createdBy, Timestamp updatedAt,
			String updatedBy, String name, String description, String type, HashMap<String, String> properties,
			String status, String owner, String version, String protocolThing, String zoneId, String cmd, String value,
			String parentThingId, List<String> thingsIds, String thumbnailUrl, String graphicId, String locationId,
			float x, float y, float z, String productSerial, String authId) {
		super(id, active, createdAt, createdBy, updatedAt, updatedBy, name, description, type, properties, status, owner,
				version);
		this.protocolThing = protocolThing;
		this.zoneId = zoneId;
		this.cmd = cmd;
		this.value = value;
		this.parentThingId = parentThingId;
		this.thingsIds = thingsIds;
		this.thumbnailUrl = thumbnailUrl;
		this.graphicId = graphicId;
		this.locationId = locationId;
		this.x = x;
		this.y = y;
		this.z = z;
		this.productSerial = productSerial;
		this.authId = authId;
	}

	public String getProtocolThing() {
		return protocolThing;
	}

	public void setProtocolThing(String protocolThing) {
		this.protocolThing = protocolThing;
	}

	public String getZoneId() {
		return zoneId;
	}

	public void setZoneId(String zoneId) {
		this.zoneId = zoneId;
	}

	public String getCmd() {
		return cmd;
	}

	public void setCmd(String cmd) {
		this.cmd = cmd;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getParentThingId() {
		return parentThingId;
	}

	public void setParentThingId(String parentThingId) {
		this.parentThingId = parentThingId;
	}

	/**
	 * Returns the stored list itself; changes made through it alter this Thing's child ids.
	 */
	public List<String> getThingsIds() {
		return thingsIds;
	}

	public void setThingsIds(List<String> thingsIds) {
		this.thingsIds = thingsIds;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	public String getGraphicId() {
		return graphicId;
	}

	public void setGraphicId(String graphicId) {
		this.graphicId = graphicId;
	}

	public String getLocationId() {
		return locationId;
	}

	public void setLocationId(String locationId) {
		this.locationId = locationId;
	}

	public float getX() {
		return x;
	}

	public void setX(float x) {
		this.x = x;
	}

	public float getY() {
		return y;
	}

	public void setY(float y) {
		this.y = y;
	}

	public float getZ() {
		return z;
	}

	public void setZ(float z) {
		this.z = z;
	}

	public String getProductSerial() {
		return productSerial;
	}

	public void setProductSerial(String productSerial) {
		this.productSerial = productSerial;
	}

	public String getAuthId() {
		return authId;
	}

	public void setAuthId(String authId) {
		this.authId = authId;
	}
	

	/**
	 * Prints every Thing field but none inherited from STDObject; coordinates print through Java's
	 * float formatting, e.g. 0.0 for an unset one.
	 */
	@Override
	public String toString() {
		return "Thing [protocolThing=" + protocolThing + ", zoneId=" + zoneId + ", cmd=" + cmd + ", value=" + value
				+ ", parentThingId=" + parentThingId + ", thingsIds=" + thingsIds + ", thumbnailUrl=" + thumbnailUrl
				+ ", graphicId=" + graphicId + ", locationId=" + locationId + ", x=" + x + ", y=" + y + ", z=" + z
				+ ", productSerial=" + productSerial + ", authId=" + authId + "]";
	}
}
