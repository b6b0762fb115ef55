/*
 * Marks a field with a view id and says whether click and long-click handling are wanted. It is
 * kept at runtime so reflection can read it.
 */
package com.jalvezo.cloudplatform.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface BindView
{
    int id();
    boolean click() default false;
    boolean longclick() default false;
}
