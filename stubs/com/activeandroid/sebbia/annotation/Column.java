// Stands in for the Sebbia fork of ActiveAndroid: marks a model field stored as a table column.
package com.activeandroid.sebbia.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
    /** SQLite's ON CONFLICT clause for a UNIQUE constraint. */
    enum ConflictAction { FAIL, REPLACE }

    /** SQLite's ON DELETE clause for a column that references another model. */
    enum ForeignKeyAction { NO_ACTION, CASCADE }

    String name();

    boolean index() default false;

    boolean unique() default false;

    ConflictAction onUniqueConflict() default ConflictAction.FAIL;

    /** Names of multi-column UNIQUE constraints this column belongs to. */
    String[] uniqueGroups() default {};

    /** The conflict action of each group in uniqueGroups, in the same order. */
    ConflictAction[] onUniqueConflicts() default {};

    ForeignKeyAction onDelete() default ForeignKeyAction.NO_ACTION;
}
