/*
 * Acknowledges a password change; it declares no fields, so the root element holds only what
 * Response defines.
 */
package com.zenmevia.api.domain.user;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "userChangePasswordResponse", namespace = "")
@XmlType(name = "userChangePasswordResponse", namespace = "")
public class UserChangePasswordResponse extends Response {
}
