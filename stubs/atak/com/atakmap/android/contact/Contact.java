// Stand-in for the ATAK host: a contact the host knows.
package com.atakmap.android.contact;

public class Contact {
    private final String uid;
    private final String name;

    public Contact(String uid, String name) {
        this.uid = uid;
        this.name = name;
    }

    public String getUid() { return uid; }
    public String getName() { return name; }
}
