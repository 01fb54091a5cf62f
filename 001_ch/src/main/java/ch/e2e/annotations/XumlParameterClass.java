package ch.e2e.annotations;

/**
 * marks a class used as parameter class on the xuml side.
 *
 * with the "packagePath" the mapping target can be set if needed
 */
public @interface XumlParameterClass {
    /**
     * optional: if the path differs from the class name, the path can be specified here
     */
    String packagePath() default "";
}
