/*
 * Submits a new password as the userChangePasswordRequest root; the password travels as plain
 * element text in the XML, next to the elements inherited from AuthRequest.
 */
package com.zenmevia.api.domain.user;

import com.zenmevia.api.domain.AuthRequest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "userChangePasswordRequest", namespace = "")
@XmlType(name = "userChangePasswordRequest", namespace = "")
public class UserChangePasswordRequest extends AuthRequest {
	private String _password;

	@XmlElement(name = "password", namespace = "", required = true)
	public String getPassword() {
		return _password;
	}

	public void setPassword(String password) {
		_password = password;
	}
}
