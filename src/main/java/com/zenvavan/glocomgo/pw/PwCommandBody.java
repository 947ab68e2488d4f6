package com.zenvavan.glocomgo.pw;

import com.google.gson.JsonObject;

/**
 * The JSON object of one request. The constructor puts the action name under "action"; callers add
 * the other fields to getAction(), whose toString() is the line written to the socket.
 */
public class PwCommandBody {

    private final JsonObject action = new JsonObject();

    /** Id compared with a response's "actionid"; it is not written into the JSON. */
    private String actionId = "";

    public PwCommandBody(String actionName) {
        action.addProperty("action", actionName);
    }

    public JsonObject getAction() {
        return action;
    }

    /** The current "action" value, so a caller that overwrites it is matched by the new name. */
    public String getActionName() {
        return action.get("action").getAsString();
    }

    public String getActionId() {
        return actionId;
    }

    public void setActionId(String actionId) {
        this.actionId = actionId;
    }

    @Override
    public String toString() {
        return action.toString();
    }
}
