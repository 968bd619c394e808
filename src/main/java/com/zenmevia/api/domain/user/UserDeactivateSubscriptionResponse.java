/*
 * Empty JAXB-bound response type that maps to the userDeactivateSubscriptionResponse root element
 * with no namespace; all of its content comes from Response.
 */
package com.zenmevia.api.domain.user;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "userDeactivateSubscriptionResponse", namespace = "")
@XmlType(name = "userDeactivateSubscriptionResponse", namespace = "")
public class UserDeactivateSubscriptionResponse extends Response {
}
