/*
 * Empty root response that adds no elements beyond those Response provides; only its root name
 * sets it apart.
 */
package com.zenmevia.api.domain.crmMessage;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement (name = "crmMessageViewedResponse", namespace = "")
@XmlType (name = "crmMessageViewedResponse", namespace = "")
public class CrmMessageViewedResponse extends Response
{
}
