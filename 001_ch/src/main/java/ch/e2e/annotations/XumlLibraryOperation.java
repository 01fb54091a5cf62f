package ch.e2e.annotations;

/**
 * this annotation marks a java operation within a XumlLibraryApi as xuml library operation.
 */

public @interface XumlLibraryOperation {
}
