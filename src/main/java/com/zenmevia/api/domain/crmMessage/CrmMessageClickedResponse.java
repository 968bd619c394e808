/*
 * Empty root response that adds no elements of its own, so its XML body holds only what Response
 * contributes.
 */
package com.zenmevia.api.domain.crmMessage;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement (name = "crmMessageClickedResponse", namespace = "")
@XmlType (name = "crmMessageClickedResponse", namespace = "")
public class CrmMessageClickedResponse extends Response
{
}
