// Stand-in for the ATAK host: the result an importer gives for an event.
package com.atakmap.comms;

public class CommsMapComponent {
    public enum ImportResult { SUCCESS, FAILURE, IGNORE }
}
