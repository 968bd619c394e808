/*
 * Request that checks a list of external identifiers against one integer pro type; both elements
 * are marked required. JAXB binds the array and the type through the getters and setters.
 */
package com.zenmevia.api.domain.proUser;

import com.zenmevia.api.domain.Request;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "proUserCheckRequest", namespace = "")
@XmlType(name = "proUserCheckRequest", namespace = "")
public class ProUserCheckRequest extends Request {
    /**
     * JAXB writes one externalIds element for each array entry and gathers repeated elements back
     * into the array, and a null array writes none.
     */
    private String[] _externalIds;
    private int _proType;

    @XmlElement(name = "externalIds", namespace = "", required = true)
    public String[] getExternalIds() {
        return _externalIds;
    }

    @XmlElement(name = "proType", namespace = "", required = true)
    public int getProType() {
        return _proType;
    }

    /**
     * Stores the caller's array itself, so later changes to that array show through
     * getExternalIds.
     */
    public void setExternalIds(String[] _externalIds) {
        this._externalIds = _externalIds;
    }

    public void setProType(int _proType) {
        this._proType = _proType;
    }
}
