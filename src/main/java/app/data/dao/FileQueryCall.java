/*
 * Runs a Room query and turns its cursor into one of four result shapes chosen by variant.
 * Variants 0 and 3 give lists of CachedFile built from fifteen named columns, and 1 gives a single
 * CachedFile or null from the first row. Variants 2, 6 and any other value give a list of strings
 * from the first column, and 4 and 5 give an Integer from the first column of the first row. Every
 * branch queries the DAO's database, reads the cursor, then closes the cursor and releases the
 * RoomSQLiteQuery in finally, so the query serves one call().
 */
package app.data.dao;

import android.database.Cursor;

import com.pritabex.app.data.db.AppDatabase_Impl;
import com.pritabex.app.data.db.CachedFile;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;
import androidx.room.util.CursorUtil;

public final class FileQueryCall implements Callable {
    /**
     * Selects the branch in call(); values above 6 or below 0 fall to the default branch, which
     * reads a string list.
     */
    public final int variant;
    public final RoomSQLiteQuery sqlQuery;
    public final CachedFileDaoImpl dao;

    /**
     * Keeps references only; the RoomSQLiteQuery passed in is released when call() finishes, so
     * one instance and its query serve a single call().
     */
    public FileQueryCall(CachedFileDaoImpl cacheDaoImpl, RoomSQLiteQuery roomQuery, int i) {
        this.variant = i;
        this.dao = cacheDaoImpl;
        this.sqlQuery = roomQuery;
    }

    @Override
    public final Object call() {
        // deletedFlag, newFlag, result and count are declared once for all branches; result starts
        // null and count starts 0, and those are the values returned when variants 1, 4 and 5 find
        // no row.
        boolean deletedFlag;
        boolean newFlag;
        Object result = null;
        int count = 0;
        switch (this.variant) {
            case 0:
                // The DAO's database field is cast to AppDatabase_Impl; any other runtime type
                // throws ClassCastException before a query runs.
                AppDatabase_Impl database = (AppDatabase_Impl) this.dao.database;
                RoomSQLiteQuery roomQuery = this.sqlQuery;
                Cursor query = DBUtil.query(database, roomQuery, false, null);
                try {
                    // All fifteen indexes are looked up by name before the loop, so column order
                    // in the SELECT is irrelevant, but each name must be present or
                    // getColumnIndexOrThrow throws; finally still closes the cursor.
                    int idIndex = CursorUtil.getColumnIndexOrThrow(query, "id");
                    int relativePathIndex = CursorUtil.getColumnIndexOrThrow(query, "relativePath");
                    int originalFileNameIndex = CursorUtil.getColumnIndexOrThrow(query, "originalFileName");
                    int sizeIndex = CursorUtil.getColumnIndexOrThrow(query, "size");
                    int contentHashIndex = CursorUtil.getColumnIndexOrThrow(query, "contentHash");
                    int versionIndex = CursorUtil.getColumnIndexOrThrow(query, "version");
                    int uploadedAtIndex = CursorUtil.getColumnIndexOrThrow(query, "uploadedAtUtc");
                    int deletedIndex = CursorUtil.getColumnIndexOrThrow(query, "isDeleted");
                    int folderIdIndex = CursorUtil.getColumnIndexOrThrow(query, "folderId");
                    int downloadedIndex = CursorUtil.getColumnIndexOrThrow(query, "isDownloaded");
                    int localPathIndex = CursorUtil.getColumnIndexOrThrow(query, "localPath");
                    int newIndex = CursorUtil.getColumnIndexOrThrow(query, "isNew");
                    int dismissedIndex = CursorUtil.getColumnIndexOrThrow(query, "locallyDismissed");
                    int ownerScopeIndex = CursorUtil.getColumnIndexOrThrow(query, "ownerScope");
                    int receiverIndex = CursorUtil.getColumnIndexOrThrow(query, "receiverDeviceId");
                    // Presized to the row count; zero rows yields an empty list.
                    ArrayList arrayList = new ArrayList(query.getCount());
                    // The cursor starts before the first row, so the first moveToNext lands on row
                    // one, and the loop ends when moveToNext returns false past the last row.
                    while (query.moveToNext()) {
                        String id = query.getString(idIndex);
                        // Nullable text columns are checked with isNull first and become Java
                        // null; id and ownerScope are read with no such check.
                        String relativePath = query.isNull(relativePathIndex) ? null : query.getString(relativePathIndex);
                        String originalFileName = query.isNull(originalFileNameIndex) ? null : query.getString(originalFileNameIndex);
                        // size is read as a 64-bit long and version as an int.
                        long size = query.getLong(sizeIndex);
                        String contentHash = query.isNull(contentHashIndex) ? null : query.getString(contentHashIndex);
                        int version = query.getInt(versionIndex);
                        String uploadedAtUtc = query.isNull(uploadedAtIndex) ? null : query.getString(uploadedAtIndex);
                        boolean deleted = query.getInt(deletedIndex) != 0;
                        String folderId = query.isNull(folderIdIndex) ? null : query.getString(folderIdIndex);
                        boolean downloaded = query.getInt(downloadedIndex) != 0;
                        String localPath = query.isNull(localPathIndex) ? null : query.getString(localPathIndex);
                        // Integer flags map to booleans by != 0: 0 is false, and 1 or any other
                        // nonzero value is true.
                        if (query.getInt(newIndex) != 0) {
                            newFlag = true;
                        } else {
                            newFlag = false;
                        }
                        // Arguments follow the constructor's positional order; swapping two
                        // adjacent String columns, such as relativePath and originalFileName,
                        // would still compile but store the wrong values.
                        arrayList.add(new CachedFile(id, relativePath, originalFileName, size, contentHash, version, uploadedAtUtc, deleted, folderId, downloaded, localPath, newFlag, query.getInt(dismissedIndex) != 0, query.getString(ownerScopeIndex), query.isNull(receiverIndex) ? null : query.getString(receiverIndex)));
                    }
                    return arrayList;
                } finally {
                    // The cursor is closed before the query is released, on both normal return and
                    // exception.
                    query.close();
                    roomQuery.release();
                }
            // Same fifteen-column mapping as variant 0, but only one row is read.
            case 1:
                AppDatabase_Impl database2 = (AppDatabase_Impl) this.dao.database;
                RoomSQLiteQuery roomQuery2 = this.sqlQuery;
                Cursor query2 = DBUtil.query(database2, roomQuery2, false, null);
                try {
                    // Indexes are resolved by name, as in variant 0, before moveToFirst.
                    int idIndex2 = CursorUtil.getColumnIndexOrThrow(query2, "id");
                    int relativePathIndex2 = CursorUtil.getColumnIndexOrThrow(query2, "relativePath");
                    int originalFileNameIndex2 = CursorUtil.getColumnIndexOrThrow(query2, "originalFileName");
                    int sizeIndex2 = CursorUtil.getColumnIndexOrThrow(query2, "size");
                    int contentHashIndex2 = CursorUtil.getColumnIndexOrThrow(query2, "contentHash");
                    int versionIndex2 = CursorUtil.getColumnIndexOrThrow(query2, "version");
                    int uploadedAtIndex2 = CursorUtil.getColumnIndexOrThrow(query2, "uploadedAtUtc");
                    int deletedIndex2 = CursorUtil.getColumnIndexOrThrow(query2, "isDeleted");
                    int folderIdIndex2 = CursorUtil.getColumnIndexOrThrow(query2, "folderId");
                    int downloadedIndex2 = CursorUtil.getColumnIndexOrThrow(query2, "isDownloaded");
                    int localPathIndex2 = CursorUtil.getColumnIndexOrThrow(query2, "localPath");
                    int newIndex2 = CursorUtil.getColumnIndexOrThrow(query2, "isNew");
                    int dismissedIndex2 = CursorUtil.getColumnIndexOrThrow(query2, "locallyDismissed");
                    int ownerScopeIndex2 = CursorUtil.getColumnIndexOrThrow(query2, "ownerScope");
                    int receiverIndex2 = CursorUtil.getColumnIndexOrThrow(query2, "receiverDeviceId");
                    // moveToFirst returns false on an empty result, which leaves result null; any
                    // rows after the first are ignored.
                    if (query2.moveToFirst()) {
                        String id2 = query2.getString(idIndex2);
                        String relativePath2 = query2.isNull(relativePathIndex2) ? null : query2.getString(relativePathIndex2);
                        String originalFileName2 = query2.isNull(originalFileNameIndex2) ? null : query2.getString(originalFileNameIndex2);
                        long size2 = query2.getLong(sizeIndex2);
                        String contentHash2 = query2.isNull(contentHashIndex2) ? null : query2.getString(contentHashIndex2);
                        int version2 = query2.getInt(versionIndex2);
                        String uploadedAtUtc2 = query2.isNull(uploadedAtIndex2) ? null : query2.getString(uploadedAtIndex2);
                        if (query2.getInt(deletedIndex2) != 0) {
                            deletedFlag = true;
                        } else {
                            deletedFlag = false;
                        }
                        String folderId2 = query2.isNull(folderIdIndex2) ? null : query2.getString(folderIdIndex2);
                        boolean downloaded2 = query2.getInt(downloadedIndex2) != 0;
                        String localPath2 = query2.isNull(localPathIndex2) ? null : query2.getString(localPathIndex2);
                        boolean isNew2 = query2.getInt(newIndex2) != 0;
                        boolean dismissed2 = query2.getInt(dismissedIndex2) != 0;
                        // ownerScope is read without an isNull check, unlike receiverDeviceId on
                        // the next line.
                        String ownerScope2 = query2.getString(ownerScopeIndex2);
                        String receiverDeviceId2 = query2.isNull(receiverIndex2) ? null : query2.getString(receiverIndex2);
                        result = new CachedFile(id2, relativePath2, originalFileName2, size2, contentHash2, version2, uploadedAtUtc2, deletedFlag, folderId2, downloaded2, localPath2, isNew2, dismissed2, ownerScope2, receiverDeviceId2);
                    }
                    // Returns the CachedFile or the initial null.
                    return result;
                } finally {
                    query2.close();
                    roomQuery2.release();
                }
            // Reads only column 0 of each row as a string, so the query must put the wanted value
            // first; column names are not checked here.
            case 2:
                AppDatabase_Impl database3 = (AppDatabase_Impl) this.dao.database;
                RoomSQLiteQuery roomQuery3 = this.sqlQuery;
                Cursor query3 = DBUtil.query(database3, roomQuery3, false, null);
                try {
                    // A three-row result builds a three-element list in cursor order.
                    ArrayList arrayList2 = new ArrayList(query3.getCount());
                    while (query3.moveToNext()) {
                        arrayList2.add(query3.getString(0));
                    }
                    return arrayList2;
                } finally {
                    query3.close();
                    roomQuery3.release();
                }
            // Same mapping as variant 0, applied to whatever query the constructor received; the
            // list keeps the cursor's row order.
            case 3:
                AppDatabase_Impl database4 = (AppDatabase_Impl) this.dao.database;
                RoomSQLiteQuery roomQuery4 = this.sqlQuery;
                Cursor query4 = DBUtil.query(database4, roomQuery4, false, null);
                try {
                    // Indexes are looked up again here because this query may return its columns
                    // in another order.
                    int idIndex3 = CursorUtil.getColumnIndexOrThrow(query4, "id");
                    int relativePathIndex3 = CursorUtil.getColumnIndexOrThrow(query4, "relativePath");
                    int originalFileNameIndex3 = CursorUtil.getColumnIndexOrThrow(query4, "originalFileName");
                    int sizeIndex3 = CursorUtil.getColumnIndexOrThrow(query4, "size");
                    int contentHashIndex3 = CursorUtil.getColumnIndexOrThrow(query4, "contentHash");
                    int versionIndex3 = CursorUtil.getColumnIndexOrThrow(query4, "version");
                    int uploadedAtIndex3 = CursorUtil.getColumnIndexOrThrow(query4, "uploadedAtUtc");
                    int deletedIndex3 = CursorUtil.getColumnIndexOrThrow(query4, "isDeleted");
                    int folderIdIndex3 = CursorUtil.getColumnIndexOrThrow(query4, "folderId");
                    int downloadedIndex3 = CursorUtil.getColumnIndexOrThrow(query4, "isDownloaded");
                    int localPathIndex3 = CursorUtil.getColumnIndexOrThrow(query4, "localPath");
                    int newIndex3 = CursorUtil.getColumnIndexOrThrow(query4, "isNew");
                    int dismissedIndex3 = CursorUtil.getColumnIndexOrThrow(query4, "locallyDismissed");
                    int ownerScopeIndex3 = CursorUtil.getColumnIndexOrThrow(query4, "ownerScope");
                    int receiverIndex3 = CursorUtil.getColumnIndexOrThrow(query4, "receiverDeviceId");
                    // Presized to the row count, as in variant 0.
                    ArrayList arrayList3 = new ArrayList(query4.getCount());
                    while (query4.moveToNext()) {
                        String id3 = query4.getString(idIndex3);
                        String relativePath3 = query4.isNull(relativePathIndex3) ? null : query4.getString(relativePathIndex3);
                        String originalFileName3 = query4.isNull(originalFileNameIndex3) ? null : query4.getString(originalFileNameIndex3);
                        long size3 = query4.getLong(sizeIndex3);
                        String contentHash3 = query4.isNull(contentHashIndex3) ? null : query4.getString(contentHashIndex3);
                        int version3 = query4.getInt(versionIndex3);
                        String uploadedAtUtc3 = query4.isNull(uploadedAtIndex3) ? null : query4.getString(uploadedAtIndex3);
                        // Every iteration overwrites deletedFlag before it is used, so one row's
                        // value never carries into the next.
                        if (query4.getInt(deletedIndex3) != 0) {
                            deletedFlag = true;
                        } else {
                            deletedFlag = false;
                        }
                        String folderId3 = query4.isNull(folderIdIndex3) ? null : query4.getString(folderIdIndex3);
                        boolean downloaded3 = query4.getInt(downloadedIndex3) != 0;
                        String localPath3 = query4.isNull(localPathIndex3) ? null : query4.getString(localPathIndex3);
                        boolean isNew3 = query4.getInt(newIndex3) != 0;
                        boolean dismissed3 = query4.getInt(dismissedIndex3) != 0;
                        String ownerScope3 = query4.getString(ownerScopeIndex3);
                        String receiverDeviceId3 = query4.isNull(receiverIndex3) ? null : query4.getString(receiverIndex3);
                        arrayList3.add(new CachedFile(id3, relativePath3, originalFileName3, size3, contentHash3, version3, uploadedAtUtc3, deletedFlag, folderId3, downloaded3, localPath3, isNew3, dismissed3, ownerScope3, receiverDeviceId3));
                    }
                    return arrayList3;
                } finally {
                    query4.close();
                    roomQuery4.release();
                }
            // Reads an integer from column 0 of the first row: a single-row result holding 12
            // returns Integer 12, and no rows returns Integer 0.
            case 4:
                AppDatabase_Impl database5 = (AppDatabase_Impl) this.dao.database;
                RoomSQLiteQuery roomQuery5 = this.sqlQuery;
                Cursor query5 = DBUtil.query(database5, roomQuery5, false, null);
                try {
                    if (query5.moveToFirst()) {
                        count = query5.getInt(0);
                    }
                    // Boxed so the Callable can return it as Object.
                    return Integer.valueOf(count);
                } finally {
                    query5.close();
                    roomQuery5.release();
                }
            // Same single-integer read as variant 4; only the query supplied to the constructor
            // differs.
            case 5:
                AppDatabase_Impl database6 = (AppDatabase_Impl) this.dao.database;
                RoomSQLiteQuery roomQuery6 = this.sqlQuery;
                Cursor query6 = DBUtil.query(database6, roomQuery6, false, null);
                try {
                    // Only the first row matters; count stays 0 when moveToFirst finds no row.
                    if (query6.moveToFirst()) {
                        count = query6.getInt(0);
                    }
                    return Integer.valueOf(count);
                } finally {
                    query6.close();
                    roomQuery6.release();
                }
            // Same string-list read as variant 2.
            case 6:
                AppDatabase_Impl database7 = (AppDatabase_Impl) this.dao.database;
                RoomSQLiteQuery roomQuery7 = this.sqlQuery;
                Cursor query7 = DBUtil.query(database7, roomQuery7, false, null);
                try {
                    ArrayList arrayList4 = new ArrayList(query7.getCount());
                    // The list keeps the cursor's row order.
                    while (query7.moveToNext()) {
                        arrayList4.add(query7.getString(0));
                    }
                    return arrayList4;
                } finally {
                    query7.close();
                    roomQuery7.release();
                }
            // Every variant value not matched above, including negatives, reaches this string-list
            // read.
            default:
                AppDatabase_Impl database8 = (AppDatabase_Impl) this.dao.database;
                RoomSQLiteQuery roomQuery8 = this.sqlQuery;
                Cursor query8 = DBUtil.query(database8, roomQuery8, false, null);
                try {
                    // getString(0) is read from each row; an empty result gives an empty list.
                    ArrayList arrayList5 = new ArrayList(query8.getCount());
                    while (query8.moveToNext()) {
                        arrayList5.add(query8.getString(0));
                    }
                    return arrayList5;
                } finally {
                    query8.close();
                    // Release comes after close, as in every other branch.
                    roomQuery8.release();
                }
        }
    }
}
