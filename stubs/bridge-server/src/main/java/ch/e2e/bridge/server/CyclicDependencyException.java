/*
 * Stand-in for the Bridge server's API: the Bridge server is a host program that can't be had
 * here. Raised when filling a record reaches an object that is already being filled.
 */
package ch.e2e.bridge.server;

public class CyclicDependencyException extends RuntimeException {
    private String classes;

    public CyclicDependencyException(Class<?> originalClass) {
        this.classes = originalClass.getName();
    }

    /**
     * Adds a class that holds the cyclic one, so the message names the whole path.
     */
    public void setClassAnd(Class<?> holder) {
        classes = classes + " in " + holder.getName();
    }

    @Override
    public String getMessage() {
        return "cyclic dependency: " + classes;
    }
}
