/*
 * Drives deviceInterface's Realtime Database calls against the in-memory FirebaseDatabase, and
 * reads the answers the bridge loads into the page as IDF or IDFS calls. Each call carries an id,
 * and answer() waits for the load that names it. read() goes through firebase_onceValue, whose
 * answer holds the node under its last key, so reading car/7 gives {"7":{...}}.
 */
package com.alletec.carteam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.firebase.database.FirebaseDatabase;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Collections;

public class DatabaseTest extends BridgeTest {

    private JSONObject read(String path) throws Exception {
        bridge.firebase_onceValue(path, "read");
        return answer("IDFS", "read");
    }

    @Test
    public void updateMergesAndSetValueReplaces() throws Exception {
        // firebase_update merges: after {make, seats} and then {color}, all three keys are stored,
        // while firebase_setValue below replaces the node and leaves only color.
        bridge.firebase_update("car/7", "{\"make\":\"Fiat\",\"seats\":4}", "update");
        JSONObject updated = answer("IDF", "update");
        assertTrue(updated.getBoolean("valid"));
        // A write that succeeded answers valid true with an empty why.
        assertEquals("", updated.getString("why"));
        bridge.firebase_update("car/7", "{\"color\":\"red\"}", "update");
        answer("IDF", "update");
        assertEquals("{\"7\":{\"color\":\"red\",\"make\":\"Fiat\",\"seats\":4}}", read("car/7").toString());

        bridge.firebase_setValue("car/7", "{\"color\":\"blue\"}", "set");
        assertTrue(answer("IDF", "set").getBoolean("valid"));
        assertEquals("{\"7\":{\"color\":\"blue\"}}", read("car/7").toString());
    }

    @Test
    public void removeChildAndCountChildren() throws Exception {
        bridge.firebase_update("fleet", "{\"a\":1,\"b\":2,\"c\":3}", "update");
        answer("IDF", "update");
        // removeChild takes no id and gives no answer, so the count of 2 (a and c) is what shows
        // the removal landed before the count.
        bridge.firebase_removeChild("fleet", "b");
        bridge.firebase_numChildren("fleet", "count");
        assertEquals(2, answer("IDF", "count").getInt("count"));
        assertEquals("{\"fleet\":{\"a\":1,\"c\":3}}", read("fleet").toString());
    }

    @Test
    public void disconnectRemovesTheValueWhenTheConnectionDrops() throws Exception {
        bridge.firebase_update("online/u1", "{\"since\":\"08:00\"}", "update");
        answer("IDF", "update");
        // firebase_disconnect only arms the removal: the value stays until goOffline drops the
        // connection, after which the read answers {"u1":"null"}.
        bridge.firebase_disconnect("online/u1");
        assertEquals("{\"u1\":{\"since\":\"08:00\"}}", read("online/u1").toString());
        FirebaseDatabase.getInstance().goOffline();
        assertEquals("{\"u1\":\"null\"}", read("online/u1").toString());
    }

    @Test
    public void modelTriggersOfEachPathReachThePage() throws Exception {
        // onModelChanged watches three trigger paths: the global one and those under comp c1 and
        // user o1. A child added under any of them reaches the page as an IDFS answer keyed by
        // that child, and assertNotSent checks that each update gave just one answer.
        bridge.onModelChanged("c1", "o1", "model");
        String[] paths = {"model/trigger", "comp/c1/model/trigger", "user/o1/model/trigger"};
        for (int i = 0; i < paths.length; i++) {
            FirebaseDatabase.getInstance().getReference(paths[i]).updateChildren(Collections.singletonMap("t" + i, Collections.singletonMap("car", 7)));
            assertEquals(7, answer("IDFS", "model").getJSONObject("t" + i).getInt("car"));
        }
        assertNotSent("javascript:IDFS('model',");

        // A second call moves the watch to c3 and o3. The stored child t0 of model/trigger is
        // reported at once, and afterwards a write under c1 no longer reaches the page while one
        // under c3 does.
        bridge.onModelChanged("c3", "o3", "model3");
        assertEquals(7, answer("IDFS", "model3").getJSONObject("t0").getInt("car"));
        FirebaseDatabase.getInstance().getReference("comp/c1/model/trigger").updateChildren(Collections.singletonMap("old", 1));
        FirebaseDatabase.getInstance().getReference("comp/c3/model/trigger").updateChildren(Collections.singletonMap("new", 1));
        assertEquals(1, answer("IDFS", "model3").getInt("new"));
        assertNotSent("javascript:IDFS('model");
    }

    @Test
    public void unreadCountersAreStampedThenFollowed() throws Exception {
        // The first answer holds a nav entry whose ldate the bridge wrote as a four-digit year,
        // month, day, hour and minute. A later write to user/o2/unread/nav comes back with chat 3
        // and ldate still set.
        bridge.onUnreadChanged("o2", "unread");
        JSONObject nav = answer("IDFS", "unread").getJSONObject("nav");
        assertTrue(nav.getString("ldate").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));

        FirebaseDatabase.getInstance().getReference("user/o2/unread/nav").updateChildren(Collections.singletonMap("chat", 3));
        JSONObject changed = answer("IDFS", "unread").getJSONObject("nav");
        assertEquals(3, changed.getInt("chat"));
        assertFalse(changed.isNull("ldate"));
    }
}
