/*
 * Holds a map from Integer keys to String values next to the fields inherited from STDObject, plus
 * two public int constants, SUB and PUBSUB.
 */
package org.quateria.dbmodel;

import java.sql.Timestamp;
import java.util.HashMap;

public class Permissions extends STDObject{
	
	public static final int SUB = 0;
	public static final int PUBSUB = 1;
	
	/**
	 * The getter and setter pass this map reference through as is, so the caller and this object
	 * share one map and later changes show on both sides.
	 */
	private HashMap<Integer,String> permissions;
	
	public Permissions() {
		super();
	}
	public Permissions(String id, boolean active, Timestamp createdAt, String createdBy, Timestamp updatedAt,
			String updatedBy, String name, String description, String type, HashMap<String, String> properties,
			String status, String owner, String version, HashMap<Integer,String> permissions) {
		super(id, active, createdAt, createdBy, updatedAt, updatedBy, name, description, type, properties, status, owner,
				version);
		this.permissions = permissions;
	}
	public HashMap<Integer,String> getPermissions() {
		return permissions;
	}
	public void setPermissions(HashMap<Integer,String> permissions) {
		this.permissions = permissions;
	}
	/**
	 * Prints only the map and none of the inherited fields; a null map prints as "null".
	 */
	@Override
	public String toString() {
		return "Permissions [permissions=" + permissions + "]";
	}
	
	
	

}
