/*
 * Empty JAXB-bound request type that maps to the userDeactivateSubscriptionRequest root element
 * with no namespace; all of its content comes from AuthRequest.
 */
package com.zenmevia.api.domain.user;

import com.zenmevia.api.domain.AuthRequest;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "userDeactivateSubscriptionRequest", namespace = "")
@XmlType(name = "userDeactivateSubscriptionRequest", namespace = "")
public class UserDeactivateSubscriptionRequest extends AuthRequest {
}
