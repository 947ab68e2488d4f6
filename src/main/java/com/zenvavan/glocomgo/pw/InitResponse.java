package com.zenvavan.glocomgo.pw;

import com.google.gson.JsonObject;

import java.util.List;

/**
 * The init "end" message, with every message collected between "begin" and "end" attached.
 */
public class InitResponse {

    private transient List<JsonObject> initResponses;

    public List<JsonObject> getInitResponses() {
        return initResponses;
    }

    public void setInitResponses(List<JsonObject> initResponses) {
        this.initResponses = initResponses;
    }
}
