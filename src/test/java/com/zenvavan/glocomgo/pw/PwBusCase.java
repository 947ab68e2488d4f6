package com.zenvavan.glocomgo.pw;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.zenvavan.glocomgo.PbxTestCase;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Signs in as alice and catches everything posted on the EventBus. */
public abstract class PwBusCase extends PbxTestCase {
    protected final List<Object> posted = new CopyOnWriteArrayList<>();
    protected PwService s;

    @Before
    public void signInAndListen() {
        EventBus.getDefault().register(this);
        s = signIn(EMAIL, PASSWORD);
        waitFor(() -> app.getExtension("103") != null);
    }

    @Subscribe
    public void onAny(Object event) {
        posted.add(event);
    }

    protected <T> List<T> all(Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Object o : posted) if (type.isInstance(o)) out.add(type.cast(o));
        return out;
    }

    /** A field of a Gson model by its JSON key. */
    protected static JsonElement field(Object model, String key) {
        return new Gson().toJsonTree(model).getAsJsonObject().get(key);
    }

    /** Runs the action, then waits until an instance of type is posted; returns the first one. */
    protected <T> T after(Runnable action, Class<T> type) {
        posted.clear();
        action.run();
        waitFor(() -> !all(type).isEmpty());
        return all(type).get(0);
    }

    /** Posts the request on the EventBus and waits for its result. */
    protected <T> T request(Object event, Class<T> type) {
        return after(() -> EventBus.getDefault().post(event), type);
    }
}
