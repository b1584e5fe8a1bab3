/*
 * Pairs a password text with a list of group ids, adding them to the shared STDObject fields that
 * the full constructor passes up.
 */
package org.quateria.dbmodel;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;

public final class Auth extends STDObject {

	private String password;
	private List<String> groupIds;

	/**
	 * Constructeur par defaut
	 */
	public Auth() {
	}

	public Auth(String aId, boolean aDeletedFlag, Timestamp aCreatedDate, String aCreatedBy, Timestamp aModifiedDate,
			String aModifiedBy, String aExternalId, String aReference, String aCode, HashMap<String, String> aAttributes,
			String aLabel, String aDescription, String aComment, String aPassword, List<String> aGroupId) {
		super(aId, aDeletedFlag, aCreatedDate, aCreatedBy, aModifiedDate, aModifiedBy, aExternalId, aReference, aCode,
				aAttributes, aLabel, aDescription, aComment);
		this.password = aPassword;
		// The list passed here is stored by reference, not copied, so later changes to it by the
		// caller are seen through getGroupIds.
		this.groupIds = aGroupId;
	}

	public final String getPassword() {
		return this.password;
	}

	public final void setPassword(String aPassword) {
		this.password = aPassword;
	}

	public final List<String> getGroupIds() {
		return this.groupIds;
	}

	public final void setGroupIds(List<String> aGroupId) {
		this.groupIds = aGroupId;
	}

	@Override
	public final String toString() {
		// Prints the two fields declared here and none of the inherited ones.
		return "Auth [password=" + this.password + ", groupIds=" + this.groupIds + "]";
	}

}
