/*
 * Root-element reply to the log request; it adds no fields and returns only what Response defines.
 */
package com.zenmevia.api.domain.userSubscription;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name="userSubscriptionLogResponse", namespace="")
@XmlType(name="userSubscriptionLogResponse", namespace="")
public class UserSubscriptionLogResponse extends Response {

}
