/*
 * Copies the persisted columns of AbstractUser between the model and SQLite in three directions:
 * loadFromCursor reads a query row into the fields, fillContentValues builds a ContentValues map
 * for insert or update, and bindStatement binds the same values to a prepared statement. Each
 * method first hands the entity to superModelFiller when one is set, so a parent filler handles
 * its own columns before these. Column names here must match the @Column names on AbstractUser,
 * which differ from the field names in several places, such as "uid" for userId, "lastvisit" for
 * lastVisit and "map_x" for mapX. All three methods cover the same 29 columns and must be kept in
 * step when a column is added or renamed.
 */
package ru.zendavex.data.user;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.internal.ModelFiller;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Every method casts the entity to AbstractUser, so this filler may only serve AbstractUser or its
 * subclasses; any other Model type fails with ClassCastException.
 */
@SuppressWarnings("unused")
public class AbstractUser$$ActiveAndroidModelFiller extends ModelFiller {

    /**
     * Looks each column up by name in the cursor's column list rather than by a fixed position, so
     * the row may come from a query whose column order differs from the table's. The cursor must
     * already be positioned on a row.
     */
    @Override
    public void loadFromCursor(Model entity, Cursor cursor) {
        // The parent filler runs first, so its columns are set before this class's columns.
        if ( superModelFiller != null ) { superModelFiller.loadFromCursor( entity, cursor ); }
        // The column names are copied into a list once per call so indexOf can find each position;
        // for a row with columns [_id, uid, name], "uid" resolves to index 1.
        final List<String> columnsList = new ArrayList<String>( Arrays.asList( cursor.getColumnNames() ) );
        ((AbstractUser)entity).avatarUrl = cursor.getString(columnsList.indexOf( "avatarURL" ) );
        ((AbstractUser)entity).zodiac = cursor.getInt(columnsList.indexOf( "zodiac" ) );
        ((AbstractUser)entity).distance = cursor.getLong(columnsList.indexOf( "distance" ) );
        ((AbstractUser)entity).avatarPhotoIndex = cursor.getInt(columnsList.indexOf( "avatarPhotoIndex" ) );
        ((AbstractUser)entity).lastVisit = cursor.getLong(columnsList.indexOf( "lastvisit" ) );
        ((AbstractUser)entity).birth = cursor.getString(columnsList.indexOf( "birth" ) );
        ((AbstractUser)entity).regionId = cursor.getInt(columnsList.indexOf( "regionId" ) );
        ((AbstractUser)entity).isStar = cursor.getInt(columnsList.indexOf( "isStar" ) ) != 0;
        ((AbstractUser)entity).orientId = cursor.getInt(columnsList.indexOf( "orientId" ) );
        ((AbstractUser)entity).userId = cursor.getLong(columnsList.indexOf( "uid" ) );
        ((AbstractUser)entity).name = cursor.getString(columnsList.indexOf( "name" ) );
        ((AbstractUser)entity).countryName = cursor.getString(columnsList.indexOf( "countryName" ) );
        ((AbstractUser)entity).cityName = cursor.getString(columnsList.indexOf( "cityName" ) );
        ((AbstractUser)entity).geoChatAvatarUrl = cursor.getString(columnsList.indexOf( "geoChatAvatarURL" ) );
        ((AbstractUser)entity).karma = cursor.getInt(columnsList.indexOf( "karma" ) );
        ((AbstractUser)entity).login = cursor.getString(columnsList.indexOf( "login" ) );
        ((AbstractUser)entity).likes = cursor.getInt(columnsList.indexOf( "likes" ) );
        ((AbstractUser)entity).nick = cursor.getString(columnsList.indexOf( "nick" ) );
        ((AbstractUser)entity).currentAppClientId = cursor.getInt(columnsList.indexOf( "currentAppClientId" ) );
        ((AbstractUser)entity).status = cursor.getString(columnsList.indexOf( "status" ) );
        ((AbstractUser)entity).regionName = cursor.getString(columnsList.indexOf( "regionName" ) );
        ((AbstractUser)entity).mapY = cursor.getInt(columnsList.indexOf( "map_y" ) );
        ((AbstractUser)entity).age = cursor.getInt(columnsList.indexOf( "age" ) );
        ((AbstractUser)entity).sexId = cursor.getInt(columnsList.indexOf( "sexId" ) );
        ((AbstractUser)entity).cityId = cursor.getInt(columnsList.indexOf( "cityId" ) );
        ((AbstractUser)entity).countryId = cursor.getInt(columnsList.indexOf( "countryId" ) );
        ((AbstractUser)entity).mapX = cursor.getInt(columnsList.indexOf( "map_x" ) );
        ((AbstractUser)entity).intim = cursor.getInt(columnsList.indexOf( "intim" ) );
        ((AbstractUser)entity).hasGifts = cursor.getInt(columnsList.indexOf( "hasGifts" ) ) != 0;
    }

    /**
     * Every column is put, with nulls recorded by an explicit putNull, so an update built from
     * these values overwrites a stored string with NULL rather than leaving it as it was.
     */
    @Override
    public void fillContentValues(Model entity, ContentValues values) {
        if ( superModelFiller != null ) { superModelFiller.fillContentValues( entity, values); }
        // Reference fields are checked for null because calling toString on null would throw; the
        // else branch records SQL NULL instead.
        if ( ((AbstractUser)entity).avatarUrl != null ) {
            values.put( "avatarURL", ((AbstractUser)entity).avatarUrl.toString() );
        } else {
            values.putNull( "avatarURL" );
        }
        // Primitives are boxed because ContentValues only takes object values: int columns use
        // Integer, and long columns such as distance and lastvisit use Long.
        values.put( "zodiac", Integer.valueOf( ((AbstractUser)entity).zodiac ) );
        values.put( "distance", Long.valueOf( ((AbstractUser)entity).distance ) );
        values.put( "avatarPhotoIndex", Integer.valueOf( ((AbstractUser)entity).avatarPhotoIndex ) );
        values.put( "lastvisit", Long.valueOf( ((AbstractUser)entity).lastVisit ) );
        if ( ((AbstractUser)entity).birth != null ) {
            values.put( "birth", ((AbstractUser)entity).birth.toString() );
        } else {
            values.putNull( "birth" );
        }
        values.put( "regionId", Integer.valueOf( ((AbstractUser)entity).regionId ) );
        // The Boolean object goes in as is; loadFromCursor turns the stored integer back into a
        // boolean with != 0.
        values.put( "isStar", Boolean.valueOf( ((AbstractUser)entity).isStar ) );
        values.put( "orientId", Integer.valueOf( ((AbstractUser)entity).orientId ) );
        values.put( "uid", Long.valueOf( ((AbstractUser)entity).userId ) );
        if ( ((AbstractUser)entity).name != null ) {
            values.put( "name", ((AbstractUser)entity).name.toString() );
        } else {
            values.putNull( "name" );
        }
        if ( ((AbstractUser)entity).countryName != null ) {
            values.put( "countryName", ((AbstractUser)entity).countryName.toString() );
        } else {
            values.putNull( "countryName" );
        }
        if ( ((AbstractUser)entity).cityName != null ) {
            values.put( "cityName", ((AbstractUser)entity).cityName.toString() );
        } else {
            values.putNull( "cityName" );
        }
        if ( ((AbstractUser)entity).geoChatAvatarUrl != null ) {
            values.put( "geoChatAvatarURL", ((AbstractUser)entity).geoChatAvatarUrl.toString() );
        } else {
            values.putNull( "geoChatAvatarURL" );
        }
        values.put( "karma", Integer.valueOf( ((AbstractUser)entity).karma ) );
        if ( ((AbstractUser)entity).login != null ) {
            values.put( "login", ((AbstractUser)entity).login.toString() );
        } else {
            values.putNull( "login" );
        }
        values.put( "likes", Integer.valueOf( ((AbstractUser)entity).likes ) );
        if ( ((AbstractUser)entity).nick != null ) {
            values.put( "nick", ((AbstractUser)entity).nick.toString() );
        } else {
            values.putNull( "nick" );
        }
        values.put( "currentAppClientId", Integer.valueOf( ((AbstractUser)entity).currentAppClientId ) );
        if ( ((AbstractUser)entity).status != null ) {
            values.put( "status", ((AbstractUser)entity).status.toString() );
        } else {
            values.putNull( "status" );
        }
        if ( ((AbstractUser)entity).regionName != null ) {
            values.put( "regionName", ((AbstractUser)entity).regionName.toString() );
        } else {
            values.putNull( "regionName" );
        }
        values.put( "map_y", Integer.valueOf( ((AbstractUser)entity).mapY ) );
        values.put( "age", Integer.valueOf( ((AbstractUser)entity).age ) );
        values.put( "sexId", Integer.valueOf( ((AbstractUser)entity).sexId ) );
        values.put( "cityId", Integer.valueOf( ((AbstractUser)entity).cityId ) );
        values.put( "countryId", Integer.valueOf( ((AbstractUser)entity).countryId ) );
        values.put( "map_x", Integer.valueOf( ((AbstractUser)entity).mapX ) );
        values.put( "intim", Integer.valueOf( ((AbstractUser)entity).intim ) );
        values.put( "hasGifts", Boolean.valueOf( ((AbstractUser)entity).hasGifts ) );
    }

    /**
     * Binds by the parameter index that columnsMap gives for each column name, so the map must
     * hold an entry for every column used here; a missing name makes get return null, and unboxing
     * it throws NullPointerException.
     */
    @Override
    public void bindStatement(Model entity, SQLiteStatement sqLiteStatement, Map<String, Integer> columnsMap) {
        if ( superModelFiller != null ) { superModelFiller.bindStatement( entity, sqLiteStatement, columnsMap ); }
        // A null string is skipped rather than bound with bindNull, so this call does not touch
        // that parameter.
        if ( ((AbstractUser)entity).avatarUrl != null ) {
            sqLiteStatement.bindString( columnsMap.get( "avatarURL" ), ((AbstractUser)entity).avatarUrl.toString() );
        }
        // int fields widen to long for bindLong, the only integer binder SQLiteStatement has.
        sqLiteStatement.bindLong( columnsMap.get( "zodiac" ), ((AbstractUser)entity).zodiac);
        sqLiteStatement.bindLong( columnsMap.get( "distance" ), ((AbstractUser)entity).distance);
        sqLiteStatement.bindLong( columnsMap.get( "avatarPhotoIndex" ), ((AbstractUser)entity).avatarPhotoIndex);
        sqLiteStatement.bindLong( columnsMap.get( "lastvisit" ), ((AbstractUser)entity).lastVisit);
        if ( ((AbstractUser)entity).birth != null ) {
            sqLiteStatement.bindString( columnsMap.get( "birth" ), ((AbstractUser)entity).birth.toString() );
        }
        sqLiteStatement.bindLong( columnsMap.get( "regionId" ), ((AbstractUser)entity).regionId);
        // Booleans are bound as 1 or 0, which loadFromCursor reads back with != 0.
        sqLiteStatement.bindLong( columnsMap.get( "isStar" ), ((AbstractUser)entity).isStar ? 1 : 0 );
        sqLiteStatement.bindLong( columnsMap.get( "orientId" ), ((AbstractUser)entity).orientId);
        sqLiteStatement.bindLong( columnsMap.get( "uid" ), ((AbstractUser)entity).userId);
        if ( ((AbstractUser)entity).name != null ) {
            sqLiteStatement.bindString( columnsMap.get( "name" ), ((AbstractUser)entity).name.toString() );
        }
        if ( ((AbstractUser)entity).countryName != null ) {
            sqLiteStatement.bindString( columnsMap.get( "countryName" ), ((AbstractUser)entity).countryName.toString() );
        }
        if ( ((AbstractUser)entity).cityName != null ) {
            sqLiteStatement.bindString( columnsMap.get( "cityName" ), ((AbstractUser)entity).cityName.toString() );
        }
        if ( ((AbstractUser)entity).geoChatAvatarUrl != null ) {
            sqLiteStatement.bindString( columnsMap.get( "geoChatAvatarURL" ), ((AbstractUser)entity).geoChatAvatarUrl.toString() );
        }
        sqLiteStatement.bindLong( columnsMap.get( "karma" ), ((AbstractUser)entity).karma);
        if ( ((AbstractUser)entity).login != null ) {
            sqLiteStatement.bindString( columnsMap.get( "login" ), ((AbstractUser)entity).login.toString() );
        }
        sqLiteStatement.bindLong( columnsMap.get( "likes" ), ((AbstractUser)entity).likes);
        if ( ((AbstractUser)entity).nick != null ) {
            sqLiteStatement.bindString( columnsMap.get( "nick" ), ((AbstractUser)entity).nick.toString() );
        }
        sqLiteStatement.bindLong( columnsMap.get( "currentAppClientId" ), ((AbstractUser)entity).currentAppClientId);
        if ( ((AbstractUser)entity).status != null ) {
            sqLiteStatement.bindString( columnsMap.get( "status" ), ((AbstractUser)entity).status.toString() );
        }
        if ( ((AbstractUser)entity).regionName != null ) {
            sqLiteStatement.bindString( columnsMap.get( "regionName" ), ((AbstractUser)entity).regionName.toString() );
        }
        sqLiteStatement.bindLong( columnsMap.get( "map_y" ), ((AbstractUser)entity).mapY);
        sqLiteStatement.bindLong( columnsMap.get( "age" ), ((AbstractUser)entity).age);
        sqLiteStatement.bindLong( columnsMap.get( "sexId" ), ((AbstractUser)entity).sexId);
        sqLiteStatement.bindLong( columnsMap.get( "cityId" ), ((AbstractUser)entity).cityId);
        sqLiteStatement.bindLong( columnsMap.get( "countryId" ), ((AbstractUser)entity).countryId);
        sqLiteStatement.bindLong( columnsMap.get( "map_x" ), ((AbstractUser)entity).mapX);
        sqLiteStatement.bindLong( columnsMap.get( "intim" ), ((AbstractUser)entity).intim);
        sqLiteStatement.bindLong( columnsMap.get( "hasGifts" ), ((AbstractUser)entity).hasGifts ? 1 : 0 );
    }

}
