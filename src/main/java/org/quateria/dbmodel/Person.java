/*
 * Holds one person's identifiers, contact lists, name parts and birth details on top of the fields
 * inherited from STDObject, as a final class with final accessors. Values enter either through the
 * full constructor or through the no-argument constructor followed by setters, and leave through
 * the getters or toString. No method checks, copies or derives any value; each getter returns
 * exactly what the constructor or the matching setter last stored. Null is accepted everywhere.
 */
package org.quateria.dbmodel;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;

/**
 * Represent a column in the quateria Database
 * Correspond to a person
 * 
 *
 */
public final class Person extends STDObject {

	/**
	 * The list of all auth ids of this person
	 */
	private List<String> authIds;
	/**
	 * Id on the thing rep if available 
	 */
	private String thingId;
	/**
	 * Id on the Name representation
	 */
	private String nameId;
	/**
	 * List of group Ids
	 */
	private List<String> groupIds;
	/**
	 * The Level of the auth id used by this person.
	 */
	private String authLevel;
	/**
	 * Details list about the person's address 
	 */
	private List<String> address;
	/**
	 * The personal children list
	 */
	private List<String> children;
	/**
	 * Details list about the personal pets
	 */
	private List<String> pets;
	/**
	 * Details list about the person's emails 
	 */
	private List<String> emails;
	/**
	 * Person's gender if so
	 */
	private String gender;
	/**
	 * Details list about the person's language
	 */
	private List<String> languages;
	/**
	 * Details list about the person's phones
	 */
	private List<String> phones;
	/**
	 * Person's profile link 
	 */
	private String profilUrl;
	/**
	 * Person's visibility 
	 */
	private String visibility;
	/**
	 * Id on the location rep if available 
	 */
	private String locationId;
	/**
	 * Id on the zone rep if available 
	 */
	private String zoneId;
	/**
	 * Name part representation
	 */
	private String familyName; // nom de famille
	/**
	 * Each name part is stored and printed on its own; nothing here builds one from the others, so
	 * firstName and givenName can hold different values.
	 */
	private String firstName; 
	private String givenName; 
	private String honoricPrefix; //Miss, Mrs.
	private String honoricSuffix;
	private String middleNames;
	
	/**
	 * Person birth part
	 */
	private Date birthday;
	/**
	 * Birth details mix a java.sql.Date for the day with free strings for place and country, so no
	 * code here checks the place against the country.
	 */
	private String placeOfBirth;
	private String birthCountry;
	
	
	/**
	 * Leaves every field declared in this class at null until a setter is called.
	 */
	public Person() {
		super();
	}

	/**
	 * Takes the 13 STDObject fields first and hands them to the superclass, then the 25 Person
	 * fields in declaration order. Many neighbouring parameters are Strings or List<String>, so
	 * swapping two of them in a call still compiles and silently stores values in the wrong
	 * fields.
	 */
	public Person(String id, boolean active, Timestamp createdAt, String createdBy, Timestamp updatedAt,
			String updatedBy, String name, String description, String type, HashMap<String, String> properties,
			String status, String owner, String version,  List<String> authIds, String thingId,
			String nameId, List<String> groupIds, String authLevel, List<String> address, List<String> children,
			List<String> pets, List<String> emails, String gender, List<String> languages, List<String> phones,
			String profilUrl, String visibility, String locationId, String zoneId, String familyName, String firstName,
			String givenName, String honoricPrefix, String honoricSuffix, String middleNames, Date birthday,
			String placeOfBirth, String birthCountry) {
		super(id, active, createdAt, createdBy, updatedAt, updatedBy, name, description, type, properties, status, owner,
				version);
		this.authIds = authIds;
		this.thingId = thingId;
		this.nameId = nameId;
		this.groupIds = groupIds;
		this.authLevel = authLevel;
		this.address = address;
		this.children = children;
		this.pets = pets;
		this.emails = emails;
		this.gender = gender;
		this.languages = languages;
		this.phones = phones;
		this.profilUrl = profilUrl;
		this.visibility = visibility;
		this.locationId = locationId;
		this.zoneId = zoneId;
		this.familyName = familyName;
		this.firstName = firstName;
		this.givenName = givenName;
		this.honoricPrefix = honoricPrefix;
		this.honoricSuffix = honoricSuffix;
		this.middleNames = middleNames;
		this.birthday = birthday;
		this.placeOfBirth = placeOfBirth;
		this.birthCountry = birthCountry;
	}





	/**
	 * Returns the stored list itself, not a copy, so adding to or removing from it changes this
	 * Person; the other list getters behave the same way.
	 */
	public final List<String> getAuthIds() {
		return authIds;
	}
	/**
	 * Stores the given reference as is; a later change to the caller's list shows through this
	 * Person, and null is stored without complaint.
	 */
	public final void setAuthIds(List<String> authIds) {
		this.authIds = authIds;
	}
	public final String getThingId() {
		return thingId;
	}
	public final void setThingId(String thingId) {
		this.thingId = thingId;
	}
	public final String getNameId() {
		return nameId;
	}
	public final void setNameId(String nameId) {
		this.nameId = nameId;
	}
	public final List<String> getGroupIds() {
		return groupIds;
	}
	public final void setGroupIds(List<String> groupIds) {
		this.groupIds = groupIds;
	}
	public final String getAuthLevel() {
		return authLevel;
	}
	public final void setAuthLevel(String authLevel) {
		this.authLevel = authLevel;
	}
	public final List<String> getAddress() {
		return address;
	}
	public final void setAddress(List<String> address) {
		this.address = address;
	}
	public final List<String> getChildren() {
		return children;
	}
	public final void setChildren(List<String> children) {
		this.children = children;
	}
	public final List<String> getPets() {
		return pets;
	}
	public final void setPets(List<String> pets) {
		this.pets = pets;
	}
	public final List<String> getEmails() {
		return emails;
	}
	public final void setEmails(List<String> emails) {
		this.emails = emails;
	}
	public final String getGender() {
		return gender;
	}
	/**
	 * Any string is accepted, including null or an empty one; no set of allowed values is enforced
	 * here.
	 */
	public final void setGender(String gender) {
		this.gender = gender;
	}
	public final List<String> getLanguages() {
		return languages;
	}
	public final void setLanguages(List<String> languages) {
		this.languages = languages;
	}
	public final List<String> getPhones() {
		return phones;
	}
	public final void setPhones(List<String> phones) {
		this.phones = phones;
	}
	public final String getProfilUrl() {
		return profilUrl;
	}
	public final void setProfilUrl(String profilUrl) {
		this.profilUrl = profilUrl;
	}
	public final String getVisibility() {
		return visibility;
	}
	public final void setVisibility(String visibility) {
		this.visibility = visibility;
	}
	public final String getLocationId() {
		return locationId;
	}
	public final void setLocationId(String locationId) {
		this.locationId = locationId;
	}
	public final String getZoneId() {
		return zoneId;
	}
	public final void setZoneId(String zoneId) {
		this.zoneId = zoneId;
	}
	public final String getFamilyName() {
		return familyName;
	}
	public final void setFamilyName(String familyName) {
		this.familyName = familyName;
	}
	public final String getFirstName() {
		return firstName;
	}
	public final void setFirstName(String firstName) {
		this.firstName = firstName;
	}
	public final String getGivenName() {
		return givenName;
	}
	public final void setGivenName(String givenName) {
		this.givenName = givenName;
	}
	public final String getHonoricPrefix() {
		return honoricPrefix;
	}
	public final void setHonoricPrefix(String honoricPrefix) {
		this.honoricPrefix = honoricPrefix;
	}
	public final String getHonoricSuffix() {
		return honoricSuffix;
	}
	public final void setHonoricSuffix(String honoricSuffix) {
		this.honoricSuffix = honoricSuffix;
	}
	public final String getMiddleNames() {
		return middleNames;
	}
	public final void setMiddleNames(String middleNames) {
		this.middleNames = middleNames;
	}
	/**
	 * Returns the same java.sql.Date object that was stored; since Date is mutable, calling
	 * setTime on it changes this Person's birthday too.
	 */
	public final Date getBirthday() {
		return birthday;
	}
	public final void setBirthday(Date birthday) {
		this.birthday = birthday;
	}
	public final String getPlaceOfBirth() {
		return placeOfBirth;
	}
	public final void setPlaceOfBirth(String placeOfBirth) {
		this.placeOfBirth = placeOfBirth;
	}
	public final String getBirthCountry() {
		return birthCountry;
	}
	public final void setBirthCountry(String birthCountry) {
		this.birthCountry = birthCountry;
	}

	/**
	 * Lists the 25 Person fields in declaration order but no inherited field, so id and name never
	 * appear; lists print through their own toString, the birthday as yyyy-mm-dd, and unset fields
	 * as "null".
	 */
	@Override
	public final String toString() {
		return "Person [authIds=" + authIds + ", thingId=" + thingId + ", nameId=" + nameId + ", groupIds=" + groupIds
				+ ", authLevel=" + authLevel + ", address=" + address + ", children=" + children + ", pets=" + pets
				+ ", emails=" + emails + ", gender=" + gender + ", languages=" + languages + ", phones=" + phones
				+ ", profilUrl=" + profilUrl + ", visibility=" + visibility + ", locationId=" + locationId + ", zoneId="
				+ zoneId + ", familyName=" + familyName + ", firstName=" + firstName + ", givenName=" + givenName
				+ ", honoricPrefix=" + honoricPrefix + ", honoricSuffix=" + honoricSuffix + ", middleNames="
				+ middleNames + ", birthday=" + birthday + ", placeOfBirth=" + placeOfBirth + ", birthCountry="
				+ birthCountry + "]";
	}	
}
