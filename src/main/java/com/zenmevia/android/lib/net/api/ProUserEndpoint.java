/*
 * Builds a pro-user check request with pro type 1 for the given external IDs, posts it to
 * /pro/user/check through Api.request and returns the typed response.
 */
package com.zenmevia.android.lib.net.api;

import com.zenmevia.api.domain.proUser.ProUserCheckRequest;
import com.zenmevia.api.domain.proUser.ProUserCheckResponse;

public class ProUserEndpoint {

    public static ProUserCheckResponse check(String... externalIds) {
        ProUserCheckRequest request = new ProUserCheckRequest();
        request.setProType(1);
        request.setExternalIds(externalIds);
        return Api.request("/pro/user/check", request, ProUserCheckResponse.class);
    }

}
