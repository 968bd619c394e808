/*
 * Confirms a create call; it adds no fields, so its root element carries only Response's content.
 */
package com.zenmevia.api.domain.user;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "userCreateResponse", namespace = "")
@XmlType(name = "userCreateResponse", namespace = "")
public class UserCreateResponse extends Response {
}
