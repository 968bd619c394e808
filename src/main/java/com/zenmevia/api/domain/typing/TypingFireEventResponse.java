/*
 * Answers a typing event with no fields of its own, so the element carries only what Response
 * defines.
 */
package com.zenmevia.api.domain.typing;

import com.zenmevia.api.domain.Response;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "typingFireEventResponse", namespace = "")
@XmlType(name = "typingFireEventResponse", namespace = "")
public class TypingFireEventResponse extends Response {
}
