/*
 * Stand-in for the Bridge server's API: the Bridge server is a host program that can't be had
 * here. The base of every add-on class the host loads; the host calls execute.
 */
package ch.e2e.bridge.server;

import ch.e2e.bridge.server.dataitem.RecordItem;
import ch.e2e.bridge.server.session.Session;

import java.util.ArrayList;

public abstract class JavaAddOn {
    private final String addOnName;

    public JavaAddOn(String addOnName) {
        this.addOnName = addOnName;
        initialize(addOnName, new Request(), new ArrayList<>());
    }

    public String getAddOnName() {
        return addOnName;
    }

    protected abstract void initialize(String addOnName, Request request, ArrayList<String> errors);

    public abstract boolean execute(RecordItem input, RecordItem output, Session session) throws Exception;
}
