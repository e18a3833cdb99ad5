/* Stand-in for the maker's joint module (com.dradavo.joint): the signed-in user kept in the session as "UserEntity". */
package com.dradavo.joint.resouces.model;

public class UserDataModel {

	private String username;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}
}
