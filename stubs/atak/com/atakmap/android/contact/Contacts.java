// Stand-in for the ATAK host: the contacts the host knows; the host adds them.
package com.atakmap.android.contact;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Contacts {
    private static final Contacts INSTANCE = new Contacts();
    private final List<Contact> contacts = new CopyOnWriteArrayList<>();

    public static Contacts getInstance() { return INSTANCE; }

    public void addContact(Contact contact) { contacts.add(contact); }

    public List<Contact> getAllContacts() { return contacts; }
}
