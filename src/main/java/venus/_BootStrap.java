/*
 * Marks the class BootLoader instantiates; runtime retention lets isAnnotationPresent see it on
 * loaded classes.
 */
package venus;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface _BootStrap {}
