/*
 * Request with no fields of its own; the root element name alone selects the subscription lookup,
 * and AuthRequest supplies the rest.
 */
package com.zenmevia.api.domain.userSubscription;

import com.zenmevia.api.domain.AuthRequest;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name="userSubscriptionGetRequest", namespace="")
@XmlType(name="userSubscriptionGetRequest", namespace="")
public class UserSubscriptionGetRequest extends AuthRequest {

}
