/*
 * Root-element reply to the activate request; it adds no fields and returns only what Response
 * defines.
 */
package com.zenmevia.api.domain.userSubscription;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name="userSubscriptionActivateResponse", namespace="")
@XmlType(name="userSubscriptionActivateResponse", namespace="")
public class UserSubscriptionActivateResponse extends Response {

}
