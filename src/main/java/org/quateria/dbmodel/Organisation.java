package org.quateria.dbmodel;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;

/**
 * Represent an Organisation Table in the quateria Database
 * an Org is an object which Person works for.
 * 
 *
 */
public final class Organisation extends STDObject{
	
	/**
	 * Organisation's thumbnail link 
	 */
	private String thumbnailUrl;
	/**
	 * The list of all sites ids that belongs to this organisation 
	 */
	private List<String> siteIds;
	/**
	 * The list of all persons ids that belongs to this organisation 
	 */
	private List<String> personIds;
	/**
	 * Organisation's end of activity date
	 */
	private String endDate;
	/**
	 * Id on the location rep if exist 
	 */
	private String locationId;
	/**
	 * Details list about the organisation's address 
	 */
	private List<String> organisationAddress;
	/**
	 * Details list about the organisation's emails 
	 */
	private List<String> organisationEmails;
	/**
	 * Details list about the organisation's phones
	 */
	private List<String> organisation_Phones;
	/**
	 * Details list about the organisation's webSite URL
	 */
	private List<String> organisationWebUrl;
	/**
	 * Details list about the organisation's language
	 */
	private List<String> organisationLanguages;
	
	
	/**
	 * Leaves every field of this class null, so callers such as toString or list readers must
	 * expect null rather than empty lists.
	 */
	public Organisation(){
		super();
	}

	/**
	 * The first thirteen arguments are handed to STDObject in the same order; a reordering there
	 * must be mirrored in every subclass constructor.
	 */
	public Organisation(String id, boolean active, Timestamp createdAt, String createdBy, Timestamp updatedAt,
			String updatedBy, String name, String description, String type, HashMap<String, String> properties,
			String status, String owner, String version, String thumbnailUrl, List<String> siteIds,
			List<String> personIds, String endDate, String locationId, List<String> organisationAddress,
			List<String> organisationEmails, List<String> organisation_Phones, List<String> organisationWebUrl,
			List<String> organisationLanguages) {
		super(id, active, createdAt, createdBy, updatedAt, updatedBy, name, description, type, properties, status, owner,
				version);
		this.thumbnailUrl = thumbnailUrl;
		// The caller's lists are stored by reference, so later changes the caller makes to them
		// show up in this organisation, and the reverse.
		this.siteIds = siteIds;
		this.personIds = personIds;
		// The end date is kept as free text, not as a Timestamp, so no format or ordering is
		// checked here.
		this.endDate = endDate;
		this.locationId = locationId;
		this.organisationAddress = organisationAddress;
		this.organisationEmails = organisationEmails;
		this.organisation_Phones = organisation_Phones;
		this.organisationWebUrl = organisationWebUrl;
		this.organisationLanguages = organisationLanguages;
	}

	public final String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public final void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	/**
	 * Returns the stored list itself; adding to it changes this organisation without going through
	 * the setter.
	 */
	public final List<String> getSiteIds() {
		return siteIds;
	}

	public final void setSiteIds(List<String> siteIds) {
		this.siteIds = siteIds;
	}

	public final List<String> getPersonIds() {
		return personIds;
	}

	public final void setPersonIds(List<String> personIds) {
		this.personIds = personIds;
	}

	public final String getEndDate() {
		return endDate;
	}

	public final void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public final String getLocationId() {
		return locationId;
	}

	public final void setLocationId(String locationId) {
		this.locationId = locationId;
	}

	public final List<String> getOrganisationAddress() {
		return organisationAddress;
	}

	public final void setOrganisationAddress(List<String> organisationAddress) {
		this.organisationAddress = organisationAddress;
	}

	public final List<String> getOrganisationEmails() {
		return organisationEmails;
	}

	public final void setOrganisationEmails(List<String> organisationEmails) {
		this.organisationEmails = organisationEmails;
	}

	/**
	 * The underscore in this name follows the field, so renaming it changes the bean property name
	 * seen by any reflection-based mapping.
	 */
	public final List<String> getOrganisation_Phones() {
		return organisation_Phones;
	}

	public final void setOrganisation_Phones(List<String> organisation_Phones) {
		this.organisation_Phones = organisation_Phones;
	}

	public final List<String> getOrganisationWebUrl() {
		return organisationWebUrl;
	}

	public final void setOrganisationWebUrl(List<String> organisationWebUrl) {
		this.organisationWebUrl = organisationWebUrl;
	}

	public final List<String> getOrganisationLanguages() {
		return organisationLanguages;
	}

	public final void setOrganisationLanguages(List<String> organisationLanguages) {
		this.organisationLanguages = organisationLanguages;
	}

	@Override
	public final String toString() {
		// Only this class's fields are printed; the inherited id, name and other STDObject fields
		// do not appear.
		return "Organisation [thumbnailUrl=" + thumbnailUrl + ", siteIds=" + siteIds + ", personIds=" + personIds
				+ ", endDate=" + endDate + ", locationId=" + locationId + ", organisationAddress=" + organisationAddress
				+ ", organisationEmails=" + organisationEmails + ", organisation_Phones=" + organisation_Phones
				+ ", organisationWebUrl=" + organisationWebUrl + ", organisationLanguages=" + organisationLanguages
				+ "]";
	}
}
