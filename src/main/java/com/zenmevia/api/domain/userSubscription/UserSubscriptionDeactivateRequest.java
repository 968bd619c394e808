/*
 * Root-element request that takes no parameters: the element name picks the operation, and
 * AuthRequest supplies the rest.
 */
package com.zenmevia.api.domain.userSubscription;

import com.zenmevia.api.domain.AuthRequest;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name="userSubscriptionDeactivateRequest", namespace="")
@XmlType(name="userSubscriptionDeactivateRequest", namespace="")
public class UserSubscriptionDeactivateRequest extends AuthRequest {

}
