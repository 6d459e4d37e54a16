// Stand-in for the ActiveAndroid library's @Column (the library is not served as a jar): marks a
// Model field that is kept, and names its column.
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
    /**
     * Required here; in ActiveAndroid the name is optional and falls back to the field name.
     */
    String name();
}
