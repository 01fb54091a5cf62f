/*
 * Stand-in for the Bridge server's API: the Bridge server is a host program that can't be had
 * here. Makes the items an add-on hands back to the host.
 */
package ch.e2e.bridge.server.dataitem;

import ch.e2e.bridge.server.session.Session;

public class ItemFactory {

    public static ArrayItem createArrayItem(Session session) {
        return new ArrayItem(session);
    }

    public static Item createItem(Session session, boolean value) {
        return new Item(value);
    }
}
