// Stand-in for ActiveAndroid's com.activeandroid.annotation.Column (the ORM is served by no registry here).
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Maps a Model field to a column; the column takes the field name unless {@link #name()} is given. */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
    String name() default "";

    boolean notNull() default false;

    boolean unique() default false;
}
