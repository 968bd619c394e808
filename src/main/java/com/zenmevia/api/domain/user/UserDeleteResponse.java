/*
 * Replies to a delete call with no fields of its own beyond those Response defines.
 */
package com.zenmevia.api.domain.user;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "userDeleteResponse", namespace = "")
@XmlType(name = "userDeleteResponse", namespace = "")
public class UserDeleteResponse extends Response {
}
