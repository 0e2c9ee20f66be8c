// Stand-in for the ATAK host: keeps the registered importers, so the host can hand an incoming
// event to the importer for its type.
package com.atakmap.android.cot.importer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CotImporterManager {
    private static final CotImporterManager INSTANCE = new CotImporterManager();
    private final List<CotEventTypeImporter> importers = new CopyOnWriteArrayList<>();

    public static CotImporterManager getInstance() { return INSTANCE; }

    public void registerImporter(CotEventTypeImporter importer) { importers.add(importer); }

    public void unregisterImporter(CotEventTypeImporter importer) { importers.remove(importer); }

    /** The importers registered for this type, in the order they were registered. */
    public List<CotEventTypeImporter> getImporters(String type) {
        List<CotEventTypeImporter> found = new ArrayList<>();
        for (CotEventTypeImporter importer : importers) if (importer.supports(type)) found.add(importer);
        return found;
    }
}
