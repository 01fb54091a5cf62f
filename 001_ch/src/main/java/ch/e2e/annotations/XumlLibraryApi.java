package ch.e2e.annotations;

/**
 * this annotation marks a java class as xuml library api.
 * the '@XumlLibraryOperation' marks a method within this library.
 */
public @interface XumlLibraryApi {
    /**
     * optional: if the path differs from the class name, the path can be specified here
     */
    String packagePath() default "";

    /**
     * optional: if the class name differs, the class name can be specified here
     */
    String className() default "";
}
