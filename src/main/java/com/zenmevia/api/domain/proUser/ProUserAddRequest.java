/*
 * Request that adds one external identifier under an integer pro type; both elements are marked
 * required. JAXB reads them through the getters and fills them through the setters.
 */
package com.zenmevia.api.domain.proUser;

import com.zenmevia.api.domain.Request;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "proUserAddRequest", namespace = "")
@XmlType(name = "proUserAddRequest", namespace = "")
public class ProUserAddRequest extends Request {
    /**
     * Null until set; the getter marks it required only for the generated schema.
     */
    private String _externalId;
    /**
     * Primitive int, so it reads 0 when the proType element is missing.
     */
    private int _proType;

    @XmlElement(name = "externalId", namespace = "", required = true)
    public String getExternalId() {
        return _externalId;
    }

    @XmlElement(name = "proType", namespace = "", required = true)
    public int getProType() {
        return _proType;
    }

    /**
     * The parameter has the same name as the field, so this. is needed; without it the assignment
     * would only change the parameter.
     */
    public void setExternalId(String _externalId) {
        this._externalId = _externalId;
    }

    public void setProType(int _proType) {
        this._proType = _proType;
    }
}
