// Stand-in for the ATAK host: the external dispatcher keeps every event broadcast, so the host
// can read it and deliver it elsewhere.
package com.atakmap.android.cot;

import com.atakmap.coremap.cot.event.CotEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CotMapComponent {
    private static final Dispatcher EXTERNAL = new Dispatcher();

    public static Dispatcher getExternalDispatcher() { return EXTERNAL; }

    public static class Dispatcher {
        private final List<CotEvent> broadcast = new CopyOnWriteArrayList<>();

        public void dispatchToBroadcast(CotEvent event) { broadcast.add(event); }

        /** Every event broadcast so far, oldest first; the host may clear it. */
        public List<CotEvent> getBroadcastEvents() { return broadcast; }
    }
}
