/*
 * Reads the uploads StubServer has recorded through reflection: the static backend field, then
 * that object's state field, then state's uploads list. The caller gets a copy of the list.
 */
package org.velvevex.wisdom.maintenance;

import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.velvevex.stubs.StubServer;

/** What the stand-in was sent to /upload/file (StubServer has no accessor for it). */
final class StandIn {
    private StandIn() {}

    @SuppressWarnings("unchecked")
    static List<JsonObject> uploads() throws Exception {
        Object backend = field(StubServer.class, null, "backend");
        Object state = field(backend.getClass(), backend, "state");
        // The copy is made while holding backend's monitor, and the caller's list does not change
        // when later uploads are recorded.
        synchronized (backend) {
            return new ArrayList<>((List<JsonObject>) field(state.getClass(), state, "uploads"));
        }
    }

    /**
     * Pass null as owner for a static field; getDeclaredField searches only the given class, not
     * its superclasses.
     */
    private static Object field(Class<?> type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
