/*
 * Declares a memberless annotation kept only in source, dropped at compile time.
 */
package com.cylalix.smartpos.tysmartposapi.modules.printer.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface VerticalAlign {
}
