/*
 * Stand-in for the Bridge server's API: the Bridge server is a host program that can't be had
 * here. The request an add-on is initialized with; the add-ons read nothing from it.
 */
package ch.e2e.bridge.server;

public class Request {
}
