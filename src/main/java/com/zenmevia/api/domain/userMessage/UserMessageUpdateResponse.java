/*
 * Root response element with no fields of its own beyond those inherited from Response.
 */
package com.zenmevia.api.domain.userMessage;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "userMessageUpdateResponse", namespace = "")
@XmlType(name = "userMessageUpdateResponse", namespace = "")
public class UserMessageUpdateResponse extends Response
{
}
