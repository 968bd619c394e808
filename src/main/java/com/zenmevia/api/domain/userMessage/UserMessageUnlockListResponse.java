/*
 * Root response element that adds no fields to Response, so its XML consists only of the base
 * class's content.
 */
package com.zenmevia.api.domain.userMessage;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "userMessageUnlockListResponse", namespace = "")
@XmlType(name = "userMessageUnlockListResponse", namespace = "")
public class UserMessageUnlockListResponse extends Response
{
}
