/*
 * Runs the given Room query and maps each row's ten named columns into CachedDevice objects.
 * Variant 0 returns every row as a list, and any other variant returns only the first row or null.
 * Both branches read nullable text columns with isNull checks and turn integer flag columns into
 * booleans. The cursor is closed and the RoomSQLiteQuery released in finally, on success or
 * failure, so each instance supports a single call().
 */
package app.data.dao;

import android.database.Cursor;

import com.pritabex.app.data.db.AppDatabase_Impl;
import com.pritabex.app.data.db.CachedDevice;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;
import androidx.room.util.CursorUtil;

public final class DeviceQueryCall implements Callable {
    /**
     * Chooses the branch in call(): 0 builds a list of all rows, and any other value yields at
     * most one CachedDevice.
     */
    public final int variant;
    public final RoomSQLiteQuery sqlQuery;
    public final CachedDeviceDaoImpl source;

    /**
     * Stores references only; the RoomSQLiteQuery is released at the end of call(), so it should
     * not be handed to a second instance or run again.
     */
    public DeviceQueryCall(CachedDeviceDaoImpl clipboardExecutors, RoomSQLiteQuery roomQuery, int i) {
        this.variant = i;
        this.source = clipboardExecutors;
        this.sqlQuery = roomQuery;
    }

    @Override
    public final Object call() {
        // Holds the clipboardE2eSupported flag as 0 or 1 for the single-row branch; it is turned
        // back into a boolean with != 0 when the CachedDevice is built.
        int clipboardE2eFlag = 0;
        switch (this.variant) {
            case 0:
                AppDatabase_Impl database = (AppDatabase_Impl) this.source.database;
                RoomSQLiteQuery roomQuery = this.sqlQuery;
                Cursor query = DBUtil.query(database, roomQuery, false, null);
                try {
                    // Indexes are resolved by column name once, before any row is read, so the
                    // SELECT's column order does not matter; a missing column makes
                    // getColumnIndexOrThrow throw, and the finally still closes the cursor.
                    int deviceIdIndex = CursorUtil.getColumnIndexOrThrow(query, "deviceId");
                    int deviceNameIndex = CursorUtil.getColumnIndexOrThrow(query, "deviceName");
                    int platformIndex = CursorUtil.getColumnIndexOrThrow(query, "platform");
                    int lastSeenIndex = CursorUtil.getColumnIndexOrThrow(query, "lastSeenAtUtc");
                    int revokedIndex = CursorUtil.getColumnIndexOrThrow(query, "isRevoked");
                    int currentDeviceIndex = CursorUtil.getColumnIndexOrThrow(query, "isCurrentDevice");
                    int onlineIndex = CursorUtil.getColumnIndexOrThrow(query, "isOnline");
                    int clipboardEnabledIndex = CursorUtil.getColumnIndexOrThrow(query, "clipboardEnabled");
                    int e2eSupportedIndex = CursorUtil.getColumnIndexOrThrow(query, "e2eSupported");
                    int clipboardE2eIndex = CursorUtil.getColumnIndexOrThrow(query, "clipboardE2eSupported");
                    // Capacity comes from the row count so the list does not regrow; an empty
                    // result gives an empty list, not null.
                    ArrayList arrayList = new ArrayList(query.getCount());
                    while (query.moveToNext()) {
                        String deviceId = query.getString(deviceIdIndex);
                        // deviceName, platform and lastSeenAtUtc may be SQL NULL and become Java
                        // null; deviceId is read without a null check.
                        String deviceName = query.isNull(deviceNameIndex) ? null : query.getString(deviceNameIndex);
                        String platform = query.isNull(platformIndex) ? null : query.getString(platformIndex);
                        String lastSeenAtUtc = query.isNull(lastSeenIndex) ? null : query.getString(lastSeenIndex);
                        // Each flag is true for any nonzero integer: a stored 0 gives false, and 1
                        // gives true.
                        arrayList.add(new CachedDevice(deviceId, deviceName, platform, lastSeenAtUtc, query.getInt(revokedIndex) != 0, query.getInt(currentDeviceIndex) != 0, query.getInt(onlineIndex) != 0, query.getInt(clipboardEnabledIndex) != 0, query.getInt(e2eSupportedIndex) != 0, query.getInt(clipboardE2eIndex) != 0));
                    }
                    return arrayList;
                } finally {
                    // The cursor is freed first; release then hands the query back to Room, and
                    // its bindings must not be used after that.
                    query.close();
                    roomQuery.release();
                }
            default:
                AppDatabase_Impl database2 = (AppDatabase_Impl) this.source.database;
                RoomSQLiteQuery roomQuery2 = this.sqlQuery;
                Cursor query2 = DBUtil.query(database2, roomQuery2, false, null);
                try {
                    Object result;
                    int deviceIdIndex2 = CursorUtil.getColumnIndexOrThrow(query2, "deviceId");
                    int deviceNameIndex2 = CursorUtil.getColumnIndexOrThrow(query2, "deviceName");
                    int platformIndex2 = CursorUtil.getColumnIndexOrThrow(query2, "platform");
                    int lastSeenIndex2 = CursorUtil.getColumnIndexOrThrow(query2, "lastSeenAtUtc");
                    int revokedIndex2 = CursorUtil.getColumnIndexOrThrow(query2, "isRevoked");
                    int currentDeviceIndex2 = CursorUtil.getColumnIndexOrThrow(query2, "isCurrentDevice");
                    int onlineIndex2 = CursorUtil.getColumnIndexOrThrow(query2, "isOnline");
                    int clipboardEnabledIndex2 = CursorUtil.getColumnIndexOrThrow(query2, "clipboardEnabled");
                    int e2eSupportedIndex2 = CursorUtil.getColumnIndexOrThrow(query2, "e2eSupported");
                    int clipboardE2eIndex2 = CursorUtil.getColumnIndexOrThrow(query2, "clipboardE2eSupported");
                    // Only the first row is read; extra rows are ignored, and an empty result
                    // returns null.
                    if (query2.moveToFirst()) {
                        String deviceId2 = query2.getString(deviceIdIndex2);
                        String deviceName2 = query2.isNull(deviceNameIndex2) ? null : query2.getString(deviceNameIndex2);
                        String platform2 = query2.isNull(platformIndex2) ? null : query2.getString(platformIndex2);
                        String lastSeenAtUtc2 = query2.isNull(lastSeenIndex2) ? null : query2.getString(lastSeenIndex2);
                        boolean revoked = query2.getInt(revokedIndex2) != 0;
                        boolean currentDevice = query2.getInt(currentDeviceIndex2) != 0;
                        boolean online = query2.getInt(onlineIndex2) != 0;
                        boolean clipboardEnabled = query2.getInt(clipboardEnabledIndex2) != 0;
                        boolean e2eSupported = query2.getInt(e2eSupportedIndex2) != 0;
                        if (query2.getInt(clipboardE2eIndex2) != 0) {
                            clipboardE2eFlag = 1;
                        }
                        result = new CachedDevice(deviceId2, deviceName2, platform2, lastSeenAtUtc2, revoked, currentDevice, online, clipboardEnabled, e2eSupported, clipboardE2eFlag != 0);
                    } else {
                        result = null;
                    }
                    return result;
                } finally {
                    query2.close();
                    roomQuery2.release();
                }
        }
    }
}
