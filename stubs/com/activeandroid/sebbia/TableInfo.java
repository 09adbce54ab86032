// Stands in for the Sebbia fork of ActiveAndroid: what the ORM knows of one model class, read from its
// @Table and @Column annotations (its own and its superclasses'), and its X$$ActiveAndroidModelFiller.
package com.activeandroid.sebbia;

import android.database.Cursor;
import android.text.TextUtils;

import com.activeandroid.sebbia.annotation.Column;
import com.activeandroid.sebbia.annotation.Table;
import com.activeandroid.sebbia.internal.ModelFiller;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TableInfo {
    private static final Map<Class<?>, TableInfo> tables = new HashMap<Class<?>, TableInfo>();

    public final String name;
    public final String idName;
    final ModelFiller filler;
    /** INSERT of every column, bound by the filler through columnIndexes. */
    final String insertSql;
    final Map<String, Integer> columnIndexes = new HashMap<String, Integer>();
    /** CREATE TABLE and CREATE INDEX statements. */
    final List<String> createSql = new ArrayList<String>();
    /** Model classes whose tables the columns reference. */
    final List<Class<? extends Model>> references = new ArrayList<Class<? extends Model>>();
    private final Constructor<?> constructor;

    public static synchronized TableInfo get(Class<?> type) {
        TableInfo table = tables.get(type);
        if (table == null) {
            table = new TableInfo(type);
            tables.put(type, table);
        }
        return table;
    }

    @SuppressWarnings("unchecked")
    private TableInfo(Class<?> type) {
        // In this stub a class without @Table throws NullPointerException here, unlike
        // ActiveAndroid, which uses the class's simple name as the table name.
        Table annotation = type.getAnnotation(Table.class);
        name = annotation.name();
        idName = annotation.id();
        filler = filler(type);
        try {
            constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(type.getName() + " has no constructor without arguments", e);
        }

        // Columns of the superclasses first (e.g. AbstractUser's, then User's).
        List<Class<?>> hierarchy = new ArrayList<Class<?>>();
        for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
            hierarchy.add(0, c);
        }
        Map<String, Field> columns = new LinkedHashMap<String, Field>();
        for (Class<?> c : hierarchy) {
            for (Field field : c.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column != null) {
                    columns.put(column.name(), field);
                }
            }
        }

        StringBuilder create = new StringBuilder("CREATE TABLE IF NOT EXISTS \"" + name + "\" (\"" + idName
                + "\" INTEGER PRIMARY KEY AUTOINCREMENT");
        StringBuilder insertColumns = new StringBuilder();
        StringBuilder insertValues = new StringBuilder();
        Map<String, List<String>> uniqueGroups = new LinkedHashMap<String, List<String>>();
        Map<String, Column.ConflictAction> groupActions = new HashMap<String, Column.ConflictAction>();
        for (Map.Entry<String, Field> entry : columns.entrySet()) {
            String columnName = entry.getKey();
            Class<?> fieldType = entry.getValue().getType();
            Column column = entry.getValue().getAnnotation(Column.class);
            create.append(", \"").append(columnName).append("\" ").append(sqlType(fieldType));
            if (column.unique()) {
                create.append(" UNIQUE ON CONFLICT ").append(column.onUniqueConflict());
            }
            if (Model.class.isAssignableFrom(fieldType)) {
                Table referenced = fieldType.getAnnotation(Table.class);
                create.append(" REFERENCES \"").append(referenced.name()).append("\" (\"").append(referenced.id())
                        .append("\") ON DELETE ").append(column.onDelete().name().replace('_', ' '));
                references.add((Class<? extends Model>) fieldType);
            }
            for (int i = 0; i < column.uniqueGroups().length; i++) {
                String group = column.uniqueGroups()[i];
                if (!uniqueGroups.containsKey(group)) {
                    uniqueGroups.put(group, new ArrayList<String>());
                }
                uniqueGroups.get(group).add("\"" + columnName + "\"");
                if (i < column.onUniqueConflicts().length) {
                    groupActions.put(group, column.onUniqueConflicts()[i]);
                }
            }
            if (column.index()) {
                createSql.add("CREATE INDEX IF NOT EXISTS \"index_" + name + "_" + columnName + "\" ON \"" + name
                        + "\" (\"" + columnName + "\")");
            }
            columnIndexes.put(columnName, columnIndexes.size() + 1);
            insertColumns.append(insertColumns.length() > 0 ? ", \"" : "\"").append(columnName).append('"');
            insertValues.append(insertValues.length() > 0 ? ", ?" : "?");
        }
        for (Map.Entry<String, List<String>> group : uniqueGroups.entrySet()) {
            Column.ConflictAction action = groupActions.get(group.getKey());
            create.append(", UNIQUE (").append(TextUtils.join(", ", group.getValue())).append(") ON CONFLICT ")
                    .append(action != null ? action : Column.ConflictAction.FAIL);
        }
        createSql.add(0, create.append(')').toString());
        insertSql = "INSERT INTO \"" + name + "\" (" + insertColumns + ") VALUES (" + insertValues + ")";
    }

    /** Reads every row of the cursor into a new model and closes the cursor. */
    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> load(Cursor cursor) {
        List<T> models = new ArrayList<T>();
        try {
            int idIndex = cursor.getColumnIndex(idName);
            while (cursor.moveToNext()) {
                Model model = (Model) constructor.newInstance();
                model.mId = cursor.getLong(idIndex);
                filler.loadFromCursor(model, cursor);
                models.add((T) model);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        } finally {
            cursor.close();
        }
        return models;
    }

    /** A new instance of the class's X$$ActiveAndroidModelFiller, chained to its superclass's filler. */
    private static ModelFiller filler(Class<?> type) {
        if (type == Model.class) {
            return null;
        }
        try {
            ModelFiller filler = (ModelFiller) Class.forName(type.getName() + "$$ActiveAndroidModelFiller", true,
                    type.getClassLoader()).getDeclaredConstructor().newInstance();
            filler.superModelFiller = filler(type.getSuperclass());
            return filler;
        } catch (ClassNotFoundException e) {
            return filler(type.getSuperclass());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * In this stub a byte[] field becomes TEXT and a char field becomes INTEGER, unlike
     * ActiveAndroid, which stores byte arrays as BLOB and chars as TEXT.
     */
    private static String sqlType(Class<?> type) {
        if (type == float.class || type == double.class || type == Float.class || type == Double.class) {
            return "REAL";
        }
        if (type.isPrimitive() || Number.class.isAssignableFrom(type) || type == Boolean.class
                || Model.class.isAssignableFrom(type)) {
            return "INTEGER";
        }
        return "TEXT";
    }
}
