// Stand-in for the ATAK host: a contact that is one device.
package com.atakmap.android.contact;

public class IndividualContact extends Contact {
    public IndividualContact(String uid, String name) {
        super(uid, name);
    }
}
