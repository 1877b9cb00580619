/*
 * Persists scheduled timed events in an SQLite events table and links each event to scene UUIDs
 * through a separate two-column join table. Writes go through createTimedEvent, which either
 * updates the row keyed by the event's id or inserts a new row and stores the generated id back
 * into the object, then rewrites the join rows. When a device id is given, only the links to
 * scenes containing that device are replaced. Reads build TimedEvent objects column by column in
 * readFields order via readTimedEvent, optionally keeping only scenes that contain a given device.
 * The device queries join the event tables with the scene, scene channel settings and device
 * tables, and only createTimedEvent and deleteTimedEvent notify the registered listener.
 */
package com.belretec.somfy.model.sqlManager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.belretec.somfy.model.DeviceAccessDataVO;
import com.belretec.somfy.model.DeviceID;
import com.belretec.somfy.model.EventSetVO;
import com.belretec.somfy.model.IDeviceAccessData;
import com.belretec.somfy.model.Scene;
import com.belretec.somfy.model.TimedEvent;
import com.belretec.somfy.view.SomfyLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * A manager class which handles the CRUD operations for the
 * TEvents & Scenes table.
 * Delegates some internal actions to the scene manager, i.e. retrieving
 * scenes from the database.
 */
public class TimedEventsDBManager {
    /**
     * Marks an event that has no row yet; createTimedEvent inserts instead of updating when
     * getId() equals -1.
     */
    private static final int INVALID_ID=-1;
    /** table name and some column names common usage
     * whenever referenced in context of scene events */
    private static final String TABLE_NAME = "events_table";
    private static final String ID = "id";
    private static final String UUID = "uuid";
    private static final String LAST_MOD_TS = "lastmodts";
    private static final String DOW = "daysofweek";
    private static final String TOD = "timeofday";
    private static final String RAND = "randomize";
    private static final String SSET = "sunset";
    private static final String SRISE = "sunrise";
    private static final String OFFSET = "offset";
    private static final String NAME = "name";
    private static final String ENABLE = "eventenabled";

    /**
     * The column order here fixes the cursor indexes readTimedEvent uses: 0 is id, 1 is uuid, and
     * so on through 10 for enabled. Any query handed to readTimedEvent must select these columns
     * in this order, as getEvents4Device does with its e.-prefixed copy of this list.
     */
    private static final String[] readFields = { ID, UUID, LAST_MOD_TS, DOW, TOD, RAND, SSET, SRISE, OFFSET, NAME, ENABLE };
    private final static String SCENE_JOIN_TABLE_NAME="events_scenes_table";

    /** column names referenced by tevents_scenes referenz table */
    private final static String TE_ID="te_id";
    private final static String SCENE_UUID="scene_uuid";
    /**
     * The order matters: index 0 is the event id and index 1 the scene UUID, and every reader of
     * join rows uses these positions.
     */
    private final static String[] joinFields={TE_ID,SCENE_UUID};

    /**
     * May stay null; every notification site checks for null before calling it.
     */
    private OnScheduleDataChangeListener scheduleDbChangeListener;

    /**
     * Replaces any earlier listener, and passing null turns notification off.
     */
    public void setScheduleDbChangeListener(OnScheduleDataChangeListener scheduleDbChangeListener) {
        this.scheduleDbChangeListener = scheduleDbChangeListener;
    }

    /**
     * a reference to the SQLite database
     */
    private SQLiteDatabase db;
    /**
     * Resolves scene UUIDs to Scene objects so join rows can be filtered by whether a scene
     * contains a device.
     */
    private SceneDBManager sceneDBManager;

    /**
     *	a reference to the scene db manager to retrieve a scene for a scene id is necessary
     */
    TimedEventsDBManager(SQLiteDatabase db, SceneDBManager sceneDBManager){
        // Both references are kept for the manager's lifetime; no method here opens or closes the
        // database.
        this.db = db;
        this.sceneDBManager = sceneDBManager;
    }


    /**
     -------------------------------------------------------------------------------------
     CRUD operations	 
     -------------------------------------------------------------------------------------
     */

    /**
     * This method sets the ID temporary to invalid (-1) so that the
     * timed event gets inserted as a new row.
     *
     * @param event
     * @return true if the new timedEvent was inserted
     */

    public boolean addTimedEvent(TimedEvent event ) {
        // Resetting the id forces the insert branch of createTimedEvent even for an object read
        // from the database, so calling this on a stored event creates a second row with a new id.
        // The null device id means join rows are written for every scene in the list.
        if ( event != null ) {
            event.setId(INVALID_ID);
            return createTimedEvent(event, null);
        } else {
            // event is null
            return false;
        }
    }

    /**
     * This method inserts or updates the values of all fields of the timed event
     * parameter in the database.
     * 
     * @param timedEvent
     * @param deviceId
     * @return true if the timedEvent was stored in the database
     */
    protected boolean createTimedEvent( TimedEvent timedEvent, DeviceID deviceId ) {
        // A null event returns false without touching the database.
        if ( timedEvent == null )
            return false;
        
        // define the values to be inserted
        ContentValues initialValues= new ContentValues();
        // Every column except id is written, so an update overwrites all fields with the object's
        // current values. Booleans are stored as SQLite integers, which readTimedEvent turns back
        // into flags with a greater-than-zero test.
        initialValues.put(UUID, timedEvent.getUUID());
        initialValues.put(LAST_MOD_TS, timedEvent.getLastModTimeStamp());
        initialValues.put(DOW, timedEvent.getDaysOfWeek());
        initialValues.put(TOD, timedEvent.getTimeOfDay());
        initialValues.put(RAND, timedEvent.isRandomize());
        initialValues.put(SSET, timedEvent.isSunsetBased());
        initialValues.put(SRISE, timedEvent.isSunriseBased());
        initialValues.put(OFFSET, timedEvent.getSunOffsetMin());
        initialValues.put(NAME, timedEvent.getName());
        initialValues.put(ENABLE, timedEvent.isEnabled());
        ContentValues joinInitialValues;

        // Starts as the object's id. On insert it becomes the rowid returned by insert, which is
        // -1 when the insert fails, and this value decides the return.
        long tEventID = timedEvent.getId();
        try { // try to do some db manipulation
            if (timedEvent.getId() != -1) { // try to modify, don't create a new entry

            	// An id that matches no row updates nothing, and the join rows below are still
            	// written for that id.
            	db.update(TABLE_NAME, initialValues, ID + "=" + timedEvent.getId(), null);
                // Without a device, all join rows of the event are removed so the scene list is
                // rewritten in full. With a device, only links to scenes containing it, or to
                // scene UUIDs with no stored scene, are removed, and links for other devices'
                // scenes are kept.
                if (deviceId == null) {
                    db.delete(SCENE_JOIN_TABLE_NAME, TE_ID + "=" + timedEvent.getId(), null);
                } else {
                    deleteJoinSceneTEvents(timedEvent.getId(), deviceId);
                }
            } else {
                // create a new entry
                tEventID = db.insert(TABLE_NAME, null, initialValues);

                // set ID in the object
                timedEvent.setId((int) tEventID);
            }

            // Each scene UUID in the object gets one join row.
            Iterator<String> elementSceneIds = timedEvent.getScenes().iterator();
            int scenesFilled = 0;
            while (elementSceneIds.hasNext()) {
                String sceneID = elementSceneIds.next();

                SomfyLog.d("DeviceDB", "createTimedEvent -  eventId : " + timedEvent + " Scene UUID : " + sceneID);

                if (deviceId != null) {
                    // With a device given, the loop stops before the next scene once five scenes
                    // containing the device have been counted. Scenes without the device are
                    // linked but not counted. Example: for [A,B,C,D,E,F] all holding the device, A
                    // to E are linked and F breaks the loop; if B lacks it, the count reaches 5
                    // only at F, so all six are linked.
                    if (scenesFilled == 5) {
                        break;
                    }
                    Scene scene = sceneDBManager.getScene(sceneID);
                    if (scene != null && scene.isDeviceFoundInScene(deviceId)) {
                        scenesFilled++;
                    }
                }

                // Deleting the pair first keeps a repeated UUID in the list, or an existing
                // identical row, from producing duplicate join rows.
                deleteTimeEventScenes(tEventID, sceneID);

                joinInitialValues = new ContentValues();
                joinInitialValues.put(TE_ID, tEventID);
                joinInitialValues.put(SCENE_UUID, sceneID);

                // insert reports failure by returning -1 rather than throwing, so a failed join
                // row does not change the result.
                db.insert(SCENE_JOIN_TABLE_NAME, null, joinInitialValues);
            }

            // The listener runs inside the try, so an exception it throws makes the method return
            // false after the writes are already done.
            if(scheduleDbChangeListener != null){
                scheduleDbChangeListener.onScheduleDbchanged();
            }
            
        } catch ( Exception e ) {
            // Any exception, including one from a scene lookup or the listener, is logged and
            // reported as false. No transaction is used, so writes done before the failure remain.
            SomfyLog.e("DB ERROR", e.toString());
            e.printStackTrace();
            return false;
        }
        
        // For updates tEventID keeps the object's id, so true is returned even when the update
        // matched no row.
        return tEventID != -1;
    }


    /**
     * This method deletes all the rows from join table which is having given Timed Event ID and Device ID.
     * @param eventId It is Timed Event Id.
     * @param deviceId It is Device Id.
     */
    public void deleteJoinSceneTEvents(long eventId, DeviceID deviceId) {
    	SomfyLog.d("DeviceDB", "deleteJoinSceneTEvents -  eventId : " + eventId + " deviceId : " + deviceId);
        // Loads every join row of the event; column 1 holds the scene UUID.
        Cursor cursor = db.query(SCENE_JOIN_TABLE_NAME, joinFields, TE_ID + "=" + eventId, null, null, null, null, null);
        try {
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        do {
                            // Links whose scene contains the device are removed. Links to a UUID
                            // with no stored scene are removed as well, so dangling links are
                            // dropped along the way.
                            Scene scene = sceneDBManager.getScene(cursor.getString(1));
                            if (scene != null) {
                                // getDevices fills the set it is given, so a fresh set for each
                                // scene keeps devices of earlier scenes out of this check.
                                HashSet<DeviceID> ids = new HashSet<DeviceID>();
                                scene.getDevices(ids);
                                if (ids.contains(deviceId)) {
                                    deleteTimeEventScenes(eventId, scene.getUUID());
                                }
                            } else {
                                deleteTimeEventScenes(eventId, cursor.getString(1));
                            }
                        } while (cursor.moveToNext());
                    }
                } catch (Exception e) {
                    // An error during the walk ends it and is only printed; links removed so far
                    // stay removed.
                    e.printStackTrace();
                }
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * This method deletes the rows with are having given Event Id and Scene Id from scene events join table.
     * @param tEventID It is Timed Event Id
     * @param sceneID It is Scene Id
     */
    private void deleteTimeEventScenes(long tEventID, String sceneID) {
    	SomfyLog.d("DeviceDB", "deleteTimeEventScenes -  eventId : " + tEventID + " Scene UUID : " + sceneID);
        // The event id is concatenated as a number, while the scene UUID is bound as an argument.
        // String.valueOf turns a null UUID into the text "null".
        db.delete(SCENE_JOIN_TABLE_NAME, TE_ID + "=" + tEventID + " AND " + SCENE_UUID + "=?", new String[] {String.valueOf(sceneID)});
    }

    /**
     * This method deletes the row from events table which is having given event id
     * @param id It is event table row id.
     */
    public void deleteTimedEvent(long id) {
        try {
            // The event row and its join rows are deleted separately. The join table has no
            // foreign key, so without the second delete links would keep pointing at the removed
            // id.
            db.delete(TABLE_NAME, ID + "=" + id, null);
            db.delete(SCENE_JOIN_TABLE_NAME, TE_ID + "=" + id, null);

            // The listener is notified only when both deletes finish without an exception.
            if(scheduleDbChangeListener != null){
                scheduleDbChangeListener.onScheduleDbchanged();
            }
        } catch (Exception e) {
            SomfyLog.e("DB ERROR", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * This method reads a TimedEvent object from the database using a
     * read Cursor.
     * 
     * @param cursor
     * @param deviceId
     * @return the read TimedEvent object
     * @throws SQLException
     */
    protected TimedEvent readTimedEvent(Cursor cursor, DeviceID deviceId) throws SQLException {
        TimedEvent tEvent = new TimedEvent();
        Cursor query = null;
        try {
            // Indexes follow readFields, so the cursor must already sit on a row selected with
            // those columns in that order. The caller owns and closes this cursor.
            tEvent.setId(cursor.getInt(0));
            tEvent.setUUID(cursor.getString(1));
            tEvent.setLastModTimeStamp(cursor.getInt(2));
            tEvent.setDaysOfWeek(cursor.getInt(3));
            tEvent.setTimeOfDay(cursor.getInt(4));
            // Flag columns hold integers, and any positive value reads as true. A NULL column
            // reads as 0 and therefore false.
            tEvent.setRandomize(cursor.getInt(5) > 0);
            tEvent.setSunsetBased(cursor.getInt(6) > 0);
            tEvent.setSunriseBased(cursor.getInt(7) > 0);
            tEvent.setSunOffsetMin(cursor.getShort(8));
            tEvent.setName(cursor.getString(9));
            tEvent.setIsEnabled(cursor.getInt(10) > 0);

            // A second query on the join table loads the event's scene UUIDs. It is closed in
            // finally, independently of the caller's cursor.
            query = db.query(SCENE_JOIN_TABLE_NAME, joinFields, TE_ID + "=" + tEvent.getId(), null, null, null, null, null);
            String uuid;
            boolean isSceneValid = false;
            if (query.moveToFirst()) {
                do {
                    // Reset for each link so that one matching scene does not let the next one
                    // through.
                    isSceneValid = false;
                    // With a device, a scene is kept only if it exists and contains the device, so
                    // links to missing scenes are left out of the result. Without a device, every
                    // linked UUID is kept.
                    if (deviceId != null) {
                        Scene scene = sceneDBManager.getScene(query.getString(1));
                        if (scene != null) {
                            HashSet<DeviceID> ids = new HashSet<DeviceID>();
                            scene.getDevices(ids);
                            if (ids.contains(deviceId)) {
                                isSceneValid = true;
                            }
                        }
                    } else {
                        isSceneValid = true;
                    }
                    if (isSceneValid) {
                        uuid = query.getString(1);
                        tEvent.getScenes().add(uuid);
                    }
                } while (query.moveToNext());
            }
        } catch (SQLException ex) {
            // A failed join query still returns the event, holding whatever scene UUIDs were added
            // before the error.
            Log.e("DB ERROR", ex.toString());
            ex.printStackTrace();
        } finally {
            if (query != null) {
                query.close();
            }
        }
        return tEvent;
    }

    /**
     * This method queries the database for the TEvent specified by the given uuid
     * and returns a new TimedEvent object from the data of the database.
     * 
     * @param uuid
     * @return the TimedEvent or null if not exist.
     */
    public TimedEvent getTimedEvent( String uuid) {
        Cursor cursor = null;
        try {

            // Selects by UUID. If several rows share it, only the first one returned is read.
            cursor = db.query(
                    TABLE_NAME, readFields ,
                    UUID + "=?", new String[] {String.valueOf(uuid)}, null, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                // returns a new TimedEvent
                TimedEvent tevent= readTimedEvent(cursor, null);
                cursor.close();
                return tevent;
            } else
                return null;

        } catch (SQLException ex) {
            // A query error yields null, the same as a missing uuid, so callers cannot tell the
            // two apart.
            Log.e("DB ERROR", ex.toString());
            ex.printStackTrace();
        } finally {
            if ( cursor != null )
                cursor.close();
        }

        return null;
    }

    /**
     * Loads the event row with this numeric id. When a device is given, it keeps only the links to
     * scenes containing that device. Returns null when no row matches or the query fails.
     */
    public TimedEvent getTimedEvent( long tEventId, DeviceID deviceId) {
        Cursor cursor = null;
        try {

            cursor = db.query(
                    TABLE_NAME, readFields ,
                    ID + "="+ tEventId, null, null, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                // returns a new TimedEvent
                TimedEvent tevent= readTimedEvent(cursor, deviceId);
                cursor.close();
                return tevent;
            } else
                return null;

        } catch (SQLException ex) {
            SomfyLog.e("DB ERROR", ex.toString());
            ex.printStackTrace();
        } finally {
            // The isClosed check skips a second close when the success path already closed the
            // cursor.
            if ( cursor != null && !cursor.isClosed())
                cursor.close();
        }

        return null;
    }

    /**
     * This method queries the database for all Timed Events and returns a List
     * containing these TimedEvents.
     * 
     * @return the List of TimedEvet objects
     */
    
    public List<TimedEvent> getAllTimedEvents() {
        ArrayList<TimedEvent> tEvents = new ArrayList<TimedEvent>();
        Cursor cursor = null;
        try {
            // No ordering is requested, so list order follows SQLite's row order.
            cursor = db.query(TABLE_NAME, readFields , null, null, null, null, null);

            tEvents.ensureCapacity(cursor.getColumnCount());

            if (cursor.moveToFirst()) {
                do {
                    // Each row runs its own join query inside readTimedEvent, so n events cost n+1
                    // queries.
                    tEvents.add(readTimedEvent(cursor, null));
                } while (cursor.moveToNext());
            }

        } catch (SQLException ex) {
            // On an error the list holds the events read before the failure; the method never
            // returns null.
            SomfyLog.e("DB Error", ex.toString());
            ex.printStackTrace();

        } finally {
            if (cursor != null)
                cursor.close();
        }

        return tEvents;
    }

    /**
     * This method queries the database for all Timed Events and returns a Cursor
     * containing these TimedEvents.
     *
     * @return the cursor with all values set to be used with a ListAdapter
     */
    public Cursor getTimedEventCursor() {
        try {
            // Android's CursorAdapter looks up a column named _id, hence the alias; rows are
            // sorted by name. The caller owns and must close the returned cursor, which is null on
            // an error.
            return db.query(
                    TABLE_NAME, new String [] {ID+" _id" , NAME},
                    null, null, null, null, NAME+" ASC", null);
        } catch ( SQLException ex ) {
            SomfyLog.e("DB ERROR", ex.toString());
            ex.printStackTrace();
            return null;
        }

    }

    /**
     * this method returns the list of TEvents created with a given scene as timed trigger
     * @param sceneUUID
     * @return the list of timed events or null on a database error
     */
    public List<TimedEvent> getTEventsforSceneId(String sceneUUID) {
        LinkedList<TimedEvent> resultList = new LinkedList<TimedEvent>();
        Cursor cursor = null;
        try {
            // Finds every join row for the scene, then reloads each event through getTimedEvent.
            // Duplicate pairs yield the event twice, and links whose event row is gone are
            // skipped.
            cursor = db.query(SCENE_JOIN_TABLE_NAME,
                    joinFields,
                    SCENE_UUID+"= ?",
                    new String[] {sceneUUID},
                    null, null, null, null);

            if ( cursor.moveToFirst() ) {
                do {
                    TimedEvent newTimedEvent = getTimedEvent(cursor.getLong(0), null);
                    if (newTimedEvent != null) {
                        resultList.add(newTimedEvent);
                    }
                } while (cursor.moveToNext());
            }
        } catch ( SQLException ex ) {
            SomfyLog.e("DB ERROR", ex.toString());
            ex.printStackTrace();
            // null signals a database error, unlike the empty list returned when nothing matches.
            resultList = null;
        } finally {
            if ( cursor != null) {
                cursor.close();
            }
        }

        return resultList;
    }

    /**
     * Repoints this event's link from the old scene UUID to the new one. Other events' links to
     * the old UUID are unchanged, no listener is notified, and errors are only logged.
     */
    public void updateJoinSceneUUID(TimedEvent timedEvent,String sceneUUID,String oldSceneUUID){
       if( timedEvent == null ){
            return;
        }
        try {
            ContentValues scenesInitialValues = new ContentValues();
            scenesInitialValues.put(SCENE_UUID, sceneUUID);

            // Uses the event's stored id, so an object that was never inserted (id -1) matches no
            // join row.
            db.update(SCENE_JOIN_TABLE_NAME, scenesInitialValues, TE_ID+"="+timedEvent.getId()+" AND "+SCENE_UUID+"=?", new String[] {String.valueOf(oldSceneUUID)});

        } catch (Exception e){
        	SomfyLog.e("DB ERROR", "updateJoinSceneUUID - "+e.getMessage());
        }

    }

    /**
     * Runs the same lookup as getTEventsforSceneId but returns only the event names, in join-row
     * order. Returns null on a database error.
     */
    public List<String> getTEventsNameforSceneId(String sceneUUID) {
        LinkedList<String> resultList = new LinkedList<String>();
        Cursor cursor = null;
        try {
            cursor = db.query(SCENE_JOIN_TABLE_NAME,
                    joinFields,
                    SCENE_UUID+"= ?",
                    new String[] {sceneUUID},
                    null, null, null, null);

            if ( cursor.moveToFirst() ) {
                do {
                    TimedEvent newTimedEvent = getTimedEvent(cursor.getLong(0), null);
                    if (newTimedEvent != null) {
                        resultList.add(newTimedEvent.getName());
                    }
                } while (cursor.moveToNext());
            }
        } catch ( SQLException ex ) {
            SomfyLog.e("DB ERROR", ex.toString());
            ex.printStackTrace();
            resultList = null;
        } finally {
            if ( cursor != null) {
                cursor.close();
            }
        }

        return resultList;
    }
    /**
     * This method gets the Timed Event which is given and update that inside the database.
     * @param timedEvent It is Timed Event which want to update in database.
     * @param deviceId It is Device Id.
     * @return It return boolean value which is true if updated successfully or return false if not updated.
     */
    public boolean updateTimedEvent( TimedEvent timedEvent, DeviceID deviceId) {

        SomfyLog.d("DeviceDB", "updateTimedEvent - TimedEvent : " + timedEvent + " deviceId : " + deviceId);

        // Delegates with the id left as it is, so an object whose id is -1 is inserted rather than
        // updated. The device id limits which existing scene links are replaced.
        if ( timedEvent != null ) {
            return createTimedEvent(timedEvent, deviceId);
        } else {
            return false;
        }
    }
    
    /**
     * This method queries database and returns a set of device access data
     * that store all devices that are involved in a timed event
     * with the given id.
     * 
     * @param tEventId the id of the timed event
     * @return the set of devices that store all devices that are included
     * in the configuration of the specified timed event.
     */
    public Set<IDeviceAccessData> getDevices( long tEventId ) {
        Set<IDeviceAccessData> deviceDataSet = new HashSet<IDeviceAccessData>();
        Cursor cursor=null;
        // select distinct device ids from the scenes used by the event
        try {
        
            // Walks event-to-scene links, scenes by UUID, the scene's channel settings and their
            // devices. DISTINCT collapses a device reached through several scenes. With LEFT
            // joins, a scene with no channel settings still yields a row, with null device
            // columns.
            String query= "SELECT DISTINCT " +
                    "d.id, d.pin, d.colo_major_version, d.colo_minor_version" +
                    " FROM " +
                    SCENE_JOIN_TABLE_NAME + " es " +
                    " LEFT JOIN " + TABLE_NAME + " e ON (es." + TE_ID + "=e."+ID+") "+
                    " LEFT JOIN scene_table s ON (s.uuid=es." + SCENE_UUID + ") "+
                    " LEFT JOIN scene_channel_settings_table cs ON (cs.scene_id=s.id) "+
                    " LEFT JOIN devices_table d ON (cs.device_id=d.id) " +
                    "WHERE e."+ID+ "=" + tEventId;
            cursor= db.rawQuery( query, null);
          
            if ( cursor.moveToFirst() ) {
                do {
                	int majorVersion;
                    try {
                        // Version columns are read as text. A null or non-numeric value makes
                        // parseInt throw, and the fixed defaults are used instead.
                        majorVersion = Integer.parseInt(cursor.getString(2));
                    } catch (NumberFormatException e) {
                        majorVersion = 3;
                    }
                    int minorVersion;
                    try {
                        minorVersion = Integer.parseInt(cursor.getString(3));
                    } catch (NumberFormatException e) {
                        minorVersion = 1;
                    }
                    DeviceAccessDataVO deviceData =
                            new DeviceAccessDataVO(
                                    DeviceID.fromLong(cursor.getLong(0)),
                                    cursor.getShort(1), majorVersion, minorVersion
                            );
                    deviceDataSet.add(deviceData);
                } while (cursor.moveToNext());
            }
        
        } catch ( SQLException ex ) {
            SomfyLog.e("DB ERROR", ex.toString());
            ex.printStackTrace();
            // On an error the set is emptied, so callers never get a partial device list.
            deviceDataSet.clear();
        } finally {
            if ( cursor != null)
                cursor.close();
        }

        return deviceDataSet;
    }
    
    /**
     * This method queries the database and returns the number of timed events
     * that use a scene containing the device with the given id.
     * 
     * @param deviceId the id of the device which is searched for
     * @return the number of timed events of the device
     */
    
    public int getDeviceSchedulesCount( DeviceID deviceId ) {
    	
        int deviceCount = 0;
        try {
            // select distinct event ids that use a scene with the device
            String query = 
                "SELECT DISTINCT e." + ID +
                " FROM scene_channel_settings_table" + 
                " cs LEFT JOIN scene_table" + 
                " s ON (s.id=cs.scene_id)"	+  
                " LEFT JOIN " + SCENE_JOIN_TABLE_NAME + 
                " es ON (s." + UUID + "=es." + SCENE_UUID + ")"+ 
                " LEFT JOIN "+	TABLE_NAME + 
                " e ON (e."+ ID +"=es." + TE_ID + ") " + 
                " WHERE cs.device_id=" + deviceId.toLong()+ " AND e."+ID+" IS NOT NULL";
            
            // The count is the cursor's row count rather than an SQL COUNT; a query error leaves
            // it at 0.
            Cursor cursor = db.rawQuery(query, null);
          
            if ( cursor != null ) {
            	deviceCount = cursor.getCount();
                cursor.close();
            }
        } catch ( SQLException ex ) {
            SomfyLog.e("DB ERROR", ex.toString());
            ex.printStackTrace();
        }


        return deviceCount;
    }

    /**
     * Collects every event that uses a scene containing the device, each with its scene list
     * filtered to that device's scenes. Also reads the device's stored events timestamp from
     * devices_table. Both go into one EventSetVO, whose event set is the same object filled here.
     */
    public EventSetVO getEvents4Device( DeviceID deviceId ) 
    {
    	
        Set<TimedEvent> uniqueEvents = new HashSet<TimedEvent>();
        EventSetVO eSetVO = new EventSetVO();
        eSetVO.setEventSet(uniqueEvents);
        Cursor cursor = null;
        StringBuilder queryFields = new StringBuilder();
        
        try {
            // Builds ", e.id, e.uuid, ..." and then deletes the first character, the leading
            // comma. For two fields, ", e.id, e.uuid" becomes " e.id, e.uuid". The columns stay in
            // readFields order so readTimedEvent can read them by index.
            for ( String columnName : readFields ) {
                queryFields.append(", e.");
                queryFields.append(columnName);
            }
            queryFields.delete(0, 1);
            
            // Uses the same join shape as getDeviceSchedulesCount but selects full event rows.
            String query = 
                "SELECT DISTINCT "+ queryFields.toString() +
                " FROM scene_channel_settings_table" + 
                " cs LEFT JOIN scene_table" + 
                " s ON (s.id=cs.scene_id)"	+  
                " LEFT JOIN " + SCENE_JOIN_TABLE_NAME + 
                " es ON (s." + UUID + "=es." + SCENE_UUID + ")"+ 
                " LEFT JOIN "+	TABLE_NAME + 
                " e ON (e."+ ID +"=es." + TE_ID + ") " + 
                " WHERE cs.device_id=" + deviceId.toLong()+ " AND e."+ID+" IS NOT NULL";
            
            cursor = db.rawQuery( query, null );
            
            if ( cursor.moveToFirst() ) {
                do {
                	// Each row gets its own join query with the device filter, so the scene list
                	// shows only scenes that hold the device.
                	uniqueEvents.add(readTimedEvent(cursor, deviceId));
                } while (cursor.moveToNext());
            }
        
            // The first cursor is closed and cleared before reuse, so finally closes only the
            // timestamp cursor.
            cursor.close() ;
            cursor = null;
            
            String lModTsQuery = "SELECT tevents_upd_ts FROM devices_table d WHERE d.id = " + deviceId.toLong();
            cursor = db.rawQuery( lModTsQuery, null);
            // If the device row is missing, no timestamp is set here.
            if ( cursor.moveToFirst() ) {
            	eSetVO.setLastModTs(cursor.getInt(0));
            }
        } catch ( SQLException ex ) {
            SomfyLog.e("DB ERROR", ex.toString());
            ex.printStackTrace();
            // On an error the shared set is emptied, so the returned value holds no events.
            uniqueEvents.clear();
        } finally {
        	if ( cursor != null ) {
        		cursor.close();
        	}
        }

        return eSetVO;
    }

    /**
     * Returns the distinct ids of events whose scenes contain the device, using the same joins as
     * getDeviceSchedulesCount. On an error the ids read so far are returned.
     */
    public List<Long> getDeviceScheculeIdList( DeviceID deviceId ) {
        List<Long> eventList = new ArrayList<Long>();
        Cursor cursor = null;
        try {
            // select distinct event ids that use a scene with the device
            String query = 
                "SELECT DISTINCT e." + ID +
                " FROM scene_channel_settings_table" + 
                " cs LEFT JOIN scene_table" + 
                " s ON (s.id=cs.scene_id)"	+  
                " LEFT JOIN " + SCENE_JOIN_TABLE_NAME + 
                " es ON (s." + UUID + "=es." + SCENE_UUID + ")"+ 
                " LEFT JOIN "+	TABLE_NAME + 
                " e ON (e."+ ID +"=es." + TE_ID + ") " + 
                " WHERE cs.device_id=" + deviceId.toLong()+ " AND e."+ID+" IS NOT NULL";
            
             cursor = db.rawQuery( query, null);
          
            if ( cursor.moveToFirst() ) {
                do {
                	eventList.add(cursor.getLong(0));
                } while (cursor.moveToNext());
            }
        } catch ( SQLException ex ) {
            SomfyLog.e("DB ERROR", ex.toString());
            ex.printStackTrace();
        } finally {
        	if ( cursor != null ) {
            	cursor.close();
            }
        }

        return eventList;
    }

    
    /**
     * Counts distinct event ids linked to the scene using only the join table, so links to deleted
     * event rows still count. Returns -1 if the cursor has no row and -2 on a query error.
     */
    public int getEventsCount4Scene( String sceneUUID ) {
        String query;
        
        query = 
            "SELECT COUNT(DISTINCT e." + TE_ID + 
            ") FROM " + SCENE_JOIN_TABLE_NAME + " e WHERE e." + SCENE_UUID + 
            " = ?";
        
        try {
        	
            // The inner finally closes the cursor even when the method returns from inside the
            // try.
            Cursor cursor = db.rawQuery(query, new String[] {String.valueOf(sceneUUID)});
            try {
                if ( cursor.moveToFirst() ) {
                    return cursor.getInt(0);
                } else {
                    return -1;
                }
            } finally {
                cursor.close();
            }
            
        } catch ( SQLException ex ) {
            SomfyLog.e("DB ERROR", ex.toString());
            ex.printStackTrace();
            return -2;
        }
    }
    
    /**
     * Runs an add, read, update, reread and delete round trip against the live tables, logging
     * each step. Returns false only if the add or the update reports failure, and true otherwise,
     * even if the final read still finds the row.
     */
    public boolean test() {
        final TimedEvent teventTest = new TimedEvent();
        
        teventTest.setUUID("TE-TEST-UUID");
        teventTest.setDaysOfWeek(17);
        teventTest.setTimeOfDay( 4660);
        teventTest.setLastModTimeStamp(30864);
        teventTest.setRandomize(true);
        teventTest.setSunriseBased(false);
        teventTest.setSunsetBased(true);
        teventTest.setSunOffsetMin((short)51);
        // Both UUIDs are linked with no device filter, so join rows are written whether or not
        // such scenes exist.
        teventTest.getScenes().add("SCENE-1-UUID");
        teventTest.getScenes().add("SCENE-7-UUID");
        
        // create an event
        if ( !addTimedEvent(teventTest) ) {
        	SomfyLog.w("TeDBMgr-Test", "cannot add timed event");
            return false;
        }
        
        SomfyLog.i("TeDBMgr-Test", "Created timed event with id " + teventTest.getId());
        SomfyLog.i("TeDBMgr-Test", teventTest.toString());
        
        // read the event again
        TimedEvent newEvent =  getTimedEvent(teventTest.getId(), null);
        SomfyLog.i("TeDBMgr-Test", "Reading timed event with id " + teventTest.getId() + ". " + newEvent); 
        
        
        // update the event
        newEvent.setUUID("TE-TEST-UPDATE-UUID");
        newEvent.getScenes().remove(0);
        // An update with a null device replaces all of the event's join rows with its current
        // scene list.
        if ( !updateTimedEvent(newEvent, null) ) {
            SomfyLog.w("TeDBMgr-Test", 
                    "Updating timed event with id " + teventTest.getId() + " failed. " + newEvent
                    );
            return false;
        }
        
        SomfyLog.i("TeDBMgr-Test", "updated timed event with id " + teventTest.getId());
        SomfyLog.i("TeDBMgr-Test", newEvent.toString());
        newEvent = getTimedEvent(teventTest.getId(), null);
        SomfyLog.i("TeDBMgr-Test", "Reading timed event with id " + teventTest.getId() + ". " + newEvent);

        // delete the event again 
        deleteTimedEvent( newEvent.getId() );
        
        // After the delete the read should find no row; either outcome is only logged.
        newEvent = getTimedEvent(teventTest.getId(), null);
        if ( newEvent != null ) {
        	SomfyLog.w("TeDBMgr-Test", "Reading deletedtimed event with id " + teventTest.getId() + ". " + newEvent);
        } else {
        	SomfyLog.w("TeDBMgr-Test", "TE id " + teventTest.getId() + " deleted.");
        }
        
        return true;
    }
    
    /**
     * Builds the CREATE TABLE statement for the events table, with columns in the same order as
     * readFields. The autoincrement primary key makes each insert return a new id.
     */
    public static String getCreateTableString() {
    	String createTableString = null;
    	StringBuilder str = new StringBuilder();
    	str.append("create table ");
    	str.append(TABLE_NAME);
    	str.append(" (" + ID + " integer primary key autoincrement not null,");
    	str.append(UUID + " text,");
    	str.append(LAST_MOD_TS + " integer,");
    	str.append(DOW + " integer,");
    	str.append(TOD + " integer,");
    	str.append(RAND + " integer,");
    	str.append(SSET + " integer,");
    	str.append(SRISE + " integer,");
    	str.append(OFFSET + " integer,");
    	str.append(NAME + " text,");
    	str.append(ENABLE + " integer");
    	str.append(");");
    	createTableString = str.toString();
    	return createTableString;
    }
    
    /**
     * Adds the enabled column to an events table created without it. Existing rows hold NULL
     * there, which readTimedEvent reads as false and getScheduledEventForDay excludes.
     */
    public static String getAlterTableString() {
    	String alterTableString = null;
    	StringBuilder str = new StringBuilder();
    	str.append("ALTER TABLE ");
    	str.append(TABLE_NAME);
    	str.append(" ADD COLUMN " + ENABLE + " integer;");
    	alterTableString = str.toString();
    	return alterTableString;
    }
    
    /**
     * The join table has no key or constraint, so duplicate pairs are kept out only by writers
     * deleting first, as createTimedEvent does.
     */
    public static String getCreateJoinTableString() {
    	String createJoinTableString = null;
    	StringBuilder str = new StringBuilder();
    	str.append("create table ");
    	str.append(SCENE_JOIN_TABLE_NAME);
    	str.append(" (" + TE_ID + " integer,");
    	str.append(SCENE_UUID + " text");
    	str.append(");");
    	createJoinTableString = str.toString();
    	return createJoinTableString;
    }

    /**
     * Removes every event row but leaves the join table as it is and does not notify the listener.
     */
    public void deleteAllTimedEvents() {
        db.delete(TABLE_NAME, null, null);
    }

    /**
     * Collects the device's event ids first, then deletes each event row and its join rows. An
     * event that also uses scenes without this device is deleted whole. Errors end the loop and
     * are only printed, and no listener is notified.
     */
    public void deleteDeviceTimedEvents(DeviceID deviceID) {
        try {
            List<Long> deviceScheduleIds = getDeviceScheculeIdList(deviceID);
            if(deviceScheduleIds != null){
                for(long i : deviceScheduleIds){
                    db.delete(TABLE_NAME, ID + "=" + i, null);
                    db.delete(SCENE_JOIN_TABLE_NAME, TE_ID + "=" + i, null);
                }
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Returns enabled events whose days-of-week value shares a bit with day. For example, a stored
     * value of 5 and day 4 match because 5 & 4 is 4. Each matching id is reloaded through
     * getTimedEvent to fill in its scenes.
     */
    public ArrayList<TimedEvent> getScheduledEventForDay(int day) {
        ArrayList<TimedEvent> teventList = new ArrayList<TimedEvent>();
        Cursor cursor = null;
        try {

            // day is concatenated into the SQL. The enabled column must equal exactly 1, so rows
            // holding NULL there do not match.
            cursor = db.query(TABLE_NAME, readFields, "daysofweek & "+day+"!= 0 AND "+ENABLE+"=1", null, null, null, null, null);

            if (cursor.moveToFirst()) {
                do {
                    TimedEvent te = getTimedEvent(cursor.getLong(0), null);
                    if (te != null) {
                        teventList.add(te);
                    } 
                } while (cursor.moveToNext());
            }
        } catch (SQLException ex) {
            SomfyLog.e("DB ERROR", ex.toString());
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return teventList;
    }

    /**
     * Works like getTEventsforSceneId, but each event's scene list is filtered to scenes
     * containing the device. An event is still returned when its filtered list ends up empty.
     */
    public List<TimedEvent> getScheduleForSceneIdWithDevice(String sceneUuid, DeviceID deviceID) {
        LinkedList<TimedEvent> resultList = new LinkedList<TimedEvent>();
        Cursor cursor = null;
        try {
            cursor = db.query(SCENE_JOIN_TABLE_NAME,
                    joinFields,
                    SCENE_UUID+"= ?",
                    new String[] {sceneUuid},
                    null, null, null, null);

            if ( cursor.moveToFirst() ) {
                do {
                    TimedEvent newTimedEvent = getTimedEvent(cursor.getLong(0), deviceID);
                    if (newTimedEvent != null) {
                        resultList.add(newTimedEvent);
                    }
                } while (cursor.moveToNext());
            }
        } catch ( SQLException ex ) {
            SomfyLog.e("DB ERROR", ex.toString());
            ex.printStackTrace();
            resultList = null;
        } finally {
            if ( cursor != null) {
                cursor.close();
            }
        }

        return resultList;
    }

    /**
     * Returns the first name that is not empty after cutting it at its first colon, reading rows
     * in table order. For example, "Morning:3" becomes "Morning", while ":x" becomes empty and the
     * next row is tried. If nothing survives, the last processed value is returned, and with no
     * rows that is null.
     */
    public String getFirstScheduleName() {
        Cursor cursor = null;
 	    String str = null;
        try {

            // LENGTH greater than 0 excludes empty and NULL names in SQL.
            cursor = db.query(TABLE_NAME, new String[] {NAME}, "LENGTH("+NAME+")" +" > 0", null, null, null, null);
            cursor.moveToFirst();
            while(cursor.isAfterLast() == false){
                try {
                    str = cursor.getString(0);
                    if(str.indexOf(":") != -1) {
                        String strtoreplace = "";
                        strtoreplace = strtoreplace + str.substring(str.indexOf(":"), str.length());
                        str = str.replace(strtoreplace, "");
                    }
                    if(!TextUtils.isEmpty(str)){
                        break;
                    }
                } catch (Exception e){

                }

                // Advancing sits outside the inner try, so a row that throws cannot stall the
                // loop.
                cursor.moveToNext();
            }
 	    } catch (SQLException ex) {
 	    	SomfyLog.e("DB Error", ex.toString());
 	    	ex.printStackTrace();
 	    } finally {
  	        if (cursor != null)
 	            try {
 	            	cursor.close();
 	            } catch (Exception e) {}
 	    }
	    return str;
    }

    /**
     * Returns the highest numeric uuid, 0 for an empty table, or 1 if the query throws. Rows are
     * read in ascending numeric order; non-numeric uuids are skipped and do not advance the expected
     * position. Example: "1", "2", "4" gives maxId 4 and missingId 3, and 4 is returned.
     */
    public long getLastScheduleMaxIdNumber() {
        long scheduleId = 1L;
        try {
            int expectedId = 1;
            // Sorting by the integer cast lets the gap check compare against 1, 2, 3 in order.
            // SQLite casts non-numeric text to 0, so such rows sort first and are then skipped by
            // the parse.
            Cursor cursor = db.query(TABLE_NAME, new String[] {UUID}, null, null, null, null, "CAST(" + UUID + " AS INTEGER) ASC");
            int missingId = -1;
            int maxId;
            if (cursor != null && cursor.moveToFirst()) {
                maxId = 0;
                missingId = -1;
                do {
                    SomfyLog.d("SomfyRTX", " TimedEventsDBManager - Schedule UUID=" + cursor.getString(0));
                    try {
                        int uuidNumber = Integer.parseInt(cursor.getString(0));
                        if (maxId <= uuidNumber) {
                            maxId = uuidNumber;
                        }
                        // remember the first gap in the id sequence
                        if (expectedId != uuidNumber && missingId == -1) {
                            missingId = expectedId;
                        }
                        // expectedId advances for each parsed row, not for each value. With "1",
                        // "3", "4", it is 2 when 3 is read, so 2 is recorded as missing.
                        expectedId++;
                        SomfyLog.d("SomfyRTX", "ID=" + uuidNumber);
                    } catch (Exception e) {
                        SomfyLog.d("SomfyRTX", "Number format exception - TimedEventsDBManager -" + e.getMessage());
                    }
                } while (cursor.moveToNext());
            } else {
                maxId = 0;
            }
            scheduleId = maxId;
            // highest id reached: fall back to the first gap
            if (maxId == 9999) {
                // Example: with uuids 1 to 9999 and 5 absent, expectedId is 5 when 6 is read, so
                // missingId is 5 and the result is 4.
                scheduleId = missingId - 1;
            }
            // With no gap, missingId stays -1, which gives -2 above, and that becomes 10000 here.
            if (scheduleId < 0L) {
                scheduleId = 10000L;
            }
            SomfyLog.d("SomfyRTX", "TimedEventsDBManager - missing number is: " + scheduleId + " max Value=" + maxId
                    + " missed number=" + missingId);
            cursor.close();
        } catch (Exception e) {
            SomfyLog.e("DB ERROR", " TimedEventsDBManager " + e.toString());
            e.printStackTrace();
        }
        SomfyLog.d("SomfyRTX", " TimedEventsDBManager - Max Scene ID=" + scheduleId);
        return scheduleId;
    }
    
    /**
     * Returns true when the event with this uuid links to a scene whose channel settings include
     * the device. The WHERE tests on e and d columns reject the NULL rows the LEFT joins would
     * add. A query error gives false.
     */
    public boolean checkScheduleAlreadyExist(String schUuid, DeviceID deviceId) {
    	boolean isExist = false;
    	Cursor cursor = null;
        try {
            // select the device if it is used by the schedule with the given uuid
            String query = "SELECT DISTINCT "+
                    "d.id, d.pin" +
                    " FROM " +
                    SCENE_JOIN_TABLE_NAME + " es " +
                    " LEFT JOIN " + TABLE_NAME + " e ON (es." + TE_ID + "=e."+ID+") "+
                    " LEFT JOIN scene_table s ON (s.uuid=es." + SCENE_UUID + ") "+
                    " LEFT JOIN scene_channel_settings_table cs ON (cs.scene_id=s.id) "+
                    " LEFT JOIN devices_table d ON (cs.device_id=d.id) " +
                    "WHERE e."+UUID + "=? AND d.id=" + deviceId.toLong();
            cursor= db.rawQuery( query, new String[] {String.valueOf(schUuid)});

            if ( cursor != null && cursor.getCount() > 0) {
            	isExist = true;
            }
        } catch ( SQLException ex ) {
            SomfyLog.e("DB ERROR", ex.toString());
            ex.printStackTrace();
            isExist = false;
        } finally {
        	if ( cursor != null ) {
            	cursor.close();
            }
        }
    	
    	return isExist;
    }

    // Get Only Non-I-Api Device sch-uuid List
    public ArrayList<TimedEvent> getNonIApiDeviceList(Set<String> schUuidList, DeviceID deviceId) {

        ArrayList<TimedEvent> teventList = new ArrayList<TimedEvent>();
        Cursor cursor = null;
        try {
            // schUuids is a quoted list used only for the log; the query binds each UUID through
            // its own placeholder.
            String schUuids = "";
            String placeholders = "";
            List<String> schUuidArgs = new ArrayList<String>();
            for (String str : schUuidList) {
                schUuids += ","+"'"+str+"'";
                placeholders += ",?";
                schUuidArgs.add(String.valueOf(str));
            }

            // Strips the leading comma from both strings. An empty input set leaves both of them
            // empty.
            if(!schUuids.isEmpty()){
                schUuids = schUuids.substring(1);
                placeholders = placeholders.substring(1);
            }

            Log.d("IotConfigCommands","getNonIApiDeviceList - schUuids : "+schUuids);

        	// select distinct event ids of the device whose uuid is not in the given list
            String query = "SELECT DISTINCT "+
                           "e." + ID +
                           " FROM " +
                           SCENE_JOIN_TABLE_NAME + " es " +
                           " LEFT JOIN " + TABLE_NAME + " e ON (es." + TE_ID + "=e."+ID+") "+
                           " LEFT JOIN scene_table s ON (s.uuid=es." + SCENE_UUID + ") "+
                           " LEFT JOIN scene_channel_settings_table cs ON (cs.scene_id=s.id) "+
                           " LEFT JOIN devices_table d ON (cs.device_id=d.id) " +
                           " WHERE e."+UUID + " NOT IN ("+placeholders+") AND d.id=" + deviceId.toLong();
            // Selects events of the device whose uuid is not in the set. An event with a NULL uuid
            // does not satisfy NOT IN and is left out.
            cursor = db.rawQuery(query, schUuidArgs.toArray(new String[0]));
            Log.d("IotConfigCommands","getNonIApiDeviceList - cursor : "+cursor.getCount());
            if (cursor.moveToFirst()) {
                do {
                    // Each event's scene list is filtered to the scenes that hold this device.
                    TimedEvent te = getTimedEvent(cursor.getLong(0), deviceId);
                    if (te != null) {
                        teventList.add(te);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception ex){
            // Any failure is logged, and the events gathered so far are returned.
            Log.e("IotConfigCommands","getNonIApiDeviceList - Exception ", ex);
        } finally {
            try {
                if (cursor != null)
                    cursor.close();
            } catch (Exception e){

            }
        }

        return teventList;
    }

    /**
     * Writes only the lastmodts column of a stored event and skips an unsaved one (id -1). No
     * listener is notified, and a null event throws inside the try and is only logged.
     */
    public void updateTimedEventLastModTime(TimedEvent timedEvent, int lastModTime) {
        try {
            SomfyLog.d("Schedule_DB", "updateTimedEventLastModTime - event : "+timedEvent
                    +"\n>>>>>>>>>>>>> lastMod : "+lastModTime);
            if ( timedEvent.getId() != -1 ) {
                ContentValues initialValues= new ContentValues();
                initialValues.put(LAST_MOD_TS, lastModTime);

                db.update(TABLE_NAME, initialValues, ID + "=" + timedEvent.getId(), null);
                SomfyLog.d("Schedule_DB", "updateTimedEventLastModTime - Updated lastMod time "+lastModTime);
            }
        } catch (Exception e){
            SomfyLog.e("Schedule_DB", "updateTimedEventLastModTime -  Exception ", e);
        }

    }

    /**
     * Called after createTimedEvent or deleteTimedEvent finishes its writes. It runs on the
     * caller's thread, inside those methods' try blocks.
     */
    public interface OnScheduleDataChangeListener{
        public void onScheduleDbchanged();
    }
}
