/*
 * Runs one Room query for the outbox DAO and turns its cursor into Java values, with the int kind
 * choosing the shape that comes back: a list of OutboxItem rows, a single OutboxItem or null, a
 * list of strings from the first column, or an Integer. The constructor only stores the DAO, the
 * prepared RoomSQLiteQuery and the kind, and all reading happens in call(), which switches on kind
 * and either reads inline or hands off to a private load helper. Every read opens a cursor through
 * DBUtil.query on the DAO's database and closes it in a finally block. For every kind except 1
 * that finally block also releases the query, while kind 1 leaves the release to finalize().
 */
package app.data.dao;

import android.database.Cursor;

import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;
import androidx.room.util.CursorUtil;
import com.pritabex.app.data.db.OutboxItem;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * One instance serves one query, and its result type depends on kind, so callers must cast the
 * Object returned by call() to whatever their chosen kind produces: an ArrayList of OutboxItem for
 * kinds 0, 1, 3, 4, 5, 6, 7 and 9, a single OutboxItem or null for kind 2, an Integer for kind 10,
 * and an ArrayList of strings for kinds 8, 11, 12 and every other value.
 */
public final class OutboxQueryCallable implements Callable {
    /**
     * Read in both call() and finalize(), so the same value decides how rows are mapped and
     * whether the query is released after reading or only when the object is finalized; values 0
     * through 12 have their own branches, and anything else, including negatives, falls to the
     * default branch.
     */
    public final int kind;
    /**
     * Only its database field is read, and it is passed as the first argument to every
     * DBUtil.query call in this class, so all kinds run against the same database handle.
     */
    public final OutboxDaoImpl dao;
    /**
     * Holds the SQL and its bound arguments, prepared before construction; it is the second
     * argument to every DBUtil.query call, and after release() it must not be run again through
     * this instance.
     */
    public final RoomSQLiteQuery query;

    /**
     * Stores its arguments without checking them; a null dao or query is only noticed when call()
     * dereferences it, as a NullPointerException thrown before any cursor is opened.
     */
    public OutboxQueryCallable(OutboxDaoImpl dao, RoomSQLiteQuery query, int kind) {
        this.kind = kind;
        this.dao = dao;
        this.query = query;
    }

    /**
     * Backs kind 5, and its steps match case 0 in call(): resolve the twenty outbox columns by
     * name, walk every row into a new OutboxItem, and return the list, which is empty rather than
     * null when no row matches.
     */
    private final Object loadOutboxItems() {
        // The false argument asks DBUtil not to copy the cursor, and the null argument passes no
        // cancellation signal, so once started the query runs to completion.
        Cursor cursor = DBUtil.query(this.dao.database, this.query, false, null);
        // The try opens right after the cursor is obtained, so a failure in any of the column
        // lookups below still reaches the finally block that closes the cursor and releases the
        // query.
        try {
            // Columns are found by name rather than by position, so the order of the SELECT list
            // does not matter, but a column missing from the result throws
            // IllegalArgumentException here before any row is read.
            int fileRecordIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "fileRecordId");
            int relativePathIndex = CursorUtil.getColumnIndexOrThrow(cursor, "relativePath");
            int originalFileNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "originalFileName");
            int sizeBytesIndex = CursorUtil.getColumnIndexOrThrow(cursor, "sizeBytes");
            int uploadedAtUtcIndex = CursorUtil.getColumnIndexOrThrow(cursor, "uploadedAtUtc");
            int ackCountIndex = CursorUtil.getColumnIndexOrThrow(cursor, "ackCount");
            int deviceCountIndex = CursorUtil.getColumnIndexOrThrow(cursor, "deviceCount");
            int statusIndex = CursorUtil.getColumnIndexOrThrow(cursor, "status");
            int bundleIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "bundleId");
            int targetDeviceIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "targetDeviceId");
            int targetRecipientUserIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "targetRecipientUserId");
            int localPathIndex = CursorUtil.getColumnIndexOrThrow(cursor, "localPath");
            int progressPercentIndex = CursorUtil.getColumnIndexOrThrow(cursor, "progressPercent");
            int errorMessageIndex = CursorUtil.getColumnIndexOrThrow(cursor, "errorMessage");
            int targetDeviceNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "targetDeviceName");
            int deliveredAtUtcIndex = CursorUtil.getColumnIndexOrThrow(cursor, "deliveredAtUtc");
            int sourceUriIndex = CursorUtil.getColumnIndexOrThrow(cursor, "sourceUri");
            int locallyDismissedIndex = CursorUtil.getColumnIndexOrThrow(cursor, "locallyDismissed");
            int expiresAtUtcIndex = CursorUtil.getColumnIndexOrThrow(cursor, "expiresAtUtc");
            // This is the twentieth lookup, one for each OutboxItem constructor argument; adding a
            // field to OutboxItem means adding a lookup here and an argument at the same position
            // in the constructor call below.
            int relayOutcomeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "relayOutcome");
            // Sized from the row count so the list does not have to grow while rows are added;
            // with zero rows it starts with capacity 0 and is returned empty.
            ArrayList arrayList = new ArrayList(cursor.getCount());
            // A fresh cursor sits before the first row, so moveToNext() lands on row 0 first and
            // returns false after the last row, visiting each row exactly once.
            while (cursor.moveToNext()) {
                // Arguments go in constructor order, and several neighbors are strings, so
                // swapping two of them compiles but puts values in the wrong fields. Nullable
                // columns are tested with isNull and become null; fileRecordId, status and
                // relayOutcome are read as strings without that test. locallyDismissed becomes a
                // boolean by comparing with zero: a stored 1 gives true, 0 gives false, and any
                // other non-zero value such as 2 also gives true.
                arrayList.add(new OutboxItem(cursor.getString(fileRecordIdIndex), cursor.isNull(relativePathIndex) ? null : cursor.getString(relativePathIndex), cursor.isNull(originalFileNameIndex) ? null : cursor.getString(originalFileNameIndex), cursor.getLong(sizeBytesIndex), cursor.isNull(uploadedAtUtcIndex) ? null : cursor.getString(uploadedAtUtcIndex), cursor.getInt(ackCountIndex), cursor.getInt(deviceCountIndex), cursor.getString(statusIndex), cursor.isNull(bundleIdIndex) ? null : cursor.getString(bundleIdIndex), cursor.isNull(targetDeviceIdIndex) ? null : cursor.getString(targetDeviceIdIndex), cursor.isNull(targetRecipientUserIdIndex) ? null : cursor.getString(targetRecipientUserIdIndex), cursor.isNull(localPathIndex) ? null : cursor.getString(localPathIndex), cursor.getInt(progressPercentIndex), cursor.isNull(errorMessageIndex) ? null : cursor.getString(errorMessageIndex), cursor.isNull(targetDeviceNameIndex) ? null : cursor.getString(targetDeviceNameIndex), cursor.isNull(deliveredAtUtcIndex) ? null : cursor.getString(deliveredAtUtcIndex), cursor.isNull(sourceUriIndex) ? null : cursor.getString(sourceUriIndex), cursor.getInt(locallyDismissedIndex) != 0, cursor.isNull(expiresAtUtcIndex) ? null : cursor.getString(expiresAtUtcIndex), cursor.getString(relayOutcomeIndex)));
            }
            // Returning from inside try still runs the finally block first, so the caller receives
            // the list only after the cursor is closed and the query released.
            return arrayList;
        } finally {
            // The cursor is closed before the query is released, so the query is not given back
            // while its cursor is still open.
            cursor.close();
            // Hands the RoomSQLiteQuery back to Room's shared pool for reuse; the query field
            // still refers to it afterwards, so calling call() a second time on this instance
            // would run a query object that is back in the pool.
            this.query.release();
        }
    }

    /**
     * Backs kind 7; the column lookups, row mapping and cleanup are the same as in
     * loadOutboxItems, so any change to the OutboxItem mapping has to be made here as well.
     */
    private final Object loadOutboxItemsAll() {
        Cursor cursor = DBUtil.query(this.dao.database, this.query, false, null);
        try {
            int fileRecordIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "fileRecordId");
            int relativePathIndex = CursorUtil.getColumnIndexOrThrow(cursor, "relativePath");
            int originalFileNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "originalFileName");
            int sizeBytesIndex = CursorUtil.getColumnIndexOrThrow(cursor, "sizeBytes");
            int uploadedAtUtcIndex = CursorUtil.getColumnIndexOrThrow(cursor, "uploadedAtUtc");
            int ackCountIndex = CursorUtil.getColumnIndexOrThrow(cursor, "ackCount");
            int deviceCountIndex = CursorUtil.getColumnIndexOrThrow(cursor, "deviceCount");
            int statusIndex = CursorUtil.getColumnIndexOrThrow(cursor, "status");
            int bundleIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "bundleId");
            int targetDeviceIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "targetDeviceId");
            int targetRecipientUserIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "targetRecipientUserId");
            int localPathIndex = CursorUtil.getColumnIndexOrThrow(cursor, "localPath");
            int progressPercentIndex = CursorUtil.getColumnIndexOrThrow(cursor, "progressPercent");
            int errorMessageIndex = CursorUtil.getColumnIndexOrThrow(cursor, "errorMessage");
            int targetDeviceNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "targetDeviceName");
            int deliveredAtUtcIndex = CursorUtil.getColumnIndexOrThrow(cursor, "deliveredAtUtc");
            int sourceUriIndex = CursorUtil.getColumnIndexOrThrow(cursor, "sourceUri");
            int locallyDismissedIndex = CursorUtil.getColumnIndexOrThrow(cursor, "locallyDismissed");
            int expiresAtUtcIndex = CursorUtil.getColumnIndexOrThrow(cursor, "expiresAtUtc");
            int relayOutcomeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "relayOutcome");
            ArrayList arrayList = new ArrayList(cursor.getCount());
            while (cursor.moveToNext()) {
                // Same row-to-OutboxItem mapping as the other list readers, argument for argument,
                // with the same null handling and the same zero test for locallyDismissed.
                arrayList.add(new OutboxItem(cursor.getString(fileRecordIdIndex), cursor.isNull(relativePathIndex) ? null : cursor.getString(relativePathIndex), cursor.isNull(originalFileNameIndex) ? null : cursor.getString(originalFileNameIndex), cursor.getLong(sizeBytesIndex), cursor.isNull(uploadedAtUtcIndex) ? null : cursor.getString(uploadedAtUtcIndex), cursor.getInt(ackCountIndex), cursor.getInt(deviceCountIndex), cursor.getString(statusIndex), cursor.isNull(bundleIdIndex) ? null : cursor.getString(bundleIdIndex), cursor.isNull(targetDeviceIdIndex) ? null : cursor.getString(targetDeviceIdIndex), cursor.isNull(targetRecipientUserIdIndex) ? null : cursor.getString(targetRecipientUserIdIndex), cursor.isNull(localPathIndex) ? null : cursor.getString(localPathIndex), cursor.getInt(progressPercentIndex), cursor.isNull(errorMessageIndex) ? null : cursor.getString(errorMessageIndex), cursor.isNull(targetDeviceNameIndex) ? null : cursor.getString(targetDeviceNameIndex), cursor.isNull(deliveredAtUtcIndex) ? null : cursor.getString(deliveredAtUtcIndex), cursor.isNull(sourceUriIndex) ? null : cursor.getString(sourceUriIndex), cursor.getInt(locallyDismissedIndex) != 0, cursor.isNull(expiresAtUtcIndex) ? null : cursor.getString(expiresAtUtcIndex), cursor.getString(relayOutcomeIndex)));
            }
            return arrayList;
        } finally {
            cursor.close();
            this.query.release();
        }
    }

    /**
     * Backs kind 6 and follows the same steps as loadOutboxItems, returning every matching row as
     * an OutboxItem in cursor order.
     */
    private final Object loadOutboxItemsBatch() {
        Cursor cursor = DBUtil.query(this.dao.database, this.query, false, null);
        try {
            int fileRecordIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "fileRecordId");
            int relativePathIndex = CursorUtil.getColumnIndexOrThrow(cursor, "relativePath");
            int originalFileNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "originalFileName");
            int sizeBytesIndex = CursorUtil.getColumnIndexOrThrow(cursor, "sizeBytes");
            int uploadedAtUtcIndex = CursorUtil.getColumnIndexOrThrow(cursor, "uploadedAtUtc");
            int ackCountIndex = CursorUtil.getColumnIndexOrThrow(cursor, "ackCount");
            int deviceCountIndex = CursorUtil.getColumnIndexOrThrow(cursor, "deviceCount");
            int statusIndex = CursorUtil.getColumnIndexOrThrow(cursor, "status");
            int bundleIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "bundleId");
            int targetDeviceIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "targetDeviceId");
            int targetRecipientUserIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "targetRecipientUserId");
            int localPathIndex = CursorUtil.getColumnIndexOrThrow(cursor, "localPath");
            int progressPercentIndex = CursorUtil.getColumnIndexOrThrow(cursor, "progressPercent");
            int errorMessageIndex = CursorUtil.getColumnIndexOrThrow(cursor, "errorMessage");
            int targetDeviceNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "targetDeviceName");
            int deliveredAtUtcIndex = CursorUtil.getColumnIndexOrThrow(cursor, "deliveredAtUtc");
            int sourceUriIndex = CursorUtil.getColumnIndexOrThrow(cursor, "sourceUri");
            int locallyDismissedIndex = CursorUtil.getColumnIndexOrThrow(cursor, "locallyDismissed");
            int expiresAtUtcIndex = CursorUtil.getColumnIndexOrThrow(cursor, "expiresAtUtc");
            int relayOutcomeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "relayOutcome");
            ArrayList arrayList = new ArrayList(cursor.getCount());
            while (cursor.moveToNext()) {
                // Each pass adds exactly one item, so the returned list has one entry per row and
                // keeps the row order the query produced.
                arrayList.add(new OutboxItem(cursor.getString(fileRecordIdIndex), cursor.isNull(relativePathIndex) ? null : cursor.getString(relativePathIndex), cursor.isNull(originalFileNameIndex) ? null : cursor.getString(originalFileNameIndex), cursor.getLong(sizeBytesIndex), cursor.isNull(uploadedAtUtcIndex) ? null : cursor.getString(uploadedAtUtcIndex), cursor.getInt(ackCountIndex), cursor.getInt(deviceCountIndex), cursor.getString(statusIndex), cursor.isNull(bundleIdIndex) ? null : cursor.getString(bundleIdIndex), cursor.isNull(targetDeviceIdIndex) ? null : cursor.getString(targetDeviceIdIndex), cursor.isNull(targetRecipientUserIdIndex) ? null : cursor.getString(targetRecipientUserIdIndex), cursor.isNull(localPathIndex) ? null : cursor.getString(localPathIndex), cursor.getInt(progressPercentIndex), cursor.isNull(errorMessageIndex) ? null : cursor.getString(errorMessageIndex), cursor.isNull(targetDeviceNameIndex) ? null : cursor.getString(targetDeviceNameIndex), cursor.isNull(deliveredAtUtcIndex) ? null : cursor.getString(deliveredAtUtcIndex), cursor.isNull(sourceUriIndex) ? null : cursor.getString(sourceUriIndex), cursor.getInt(locallyDismissedIndex) != 0, cursor.isNull(expiresAtUtcIndex) ? null : cursor.getString(expiresAtUtcIndex), cursor.getString(relayOutcomeIndex)));
            }
            return arrayList;
        } finally {
            cursor.close();
            this.query.release();
        }
    }

    /**
     * Backs kind 9; it performs the same read, mapping and release as the other list helpers and
     * returns a new list built from this run of the query.
     */
    private final Object loadOutboxItemsCopy() {
        Cursor cursor = DBUtil.query(this.dao.database, this.query, false, null);
        try {
            int fileRecordIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "fileRecordId");
            int relativePathIndex = CursorUtil.getColumnIndexOrThrow(cursor, "relativePath");
            int originalFileNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "originalFileName");
            int sizeBytesIndex = CursorUtil.getColumnIndexOrThrow(cursor, "sizeBytes");
            int uploadedAtUtcIndex = CursorUtil.getColumnIndexOrThrow(cursor, "uploadedAtUtc");
            int ackCountIndex = CursorUtil.getColumnIndexOrThrow(cursor, "ackCount");
            int deviceCountIndex = CursorUtil.getColumnIndexOrThrow(cursor, "deviceCount");
            int statusIndex = CursorUtil.getColumnIndexOrThrow(cursor, "status");
            int bundleIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "bundleId");
            int targetDeviceIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "targetDeviceId");
            int targetRecipientUserIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "targetRecipientUserId");
            int localPathIndex = CursorUtil.getColumnIndexOrThrow(cursor, "localPath");
            int progressPercentIndex = CursorUtil.getColumnIndexOrThrow(cursor, "progressPercent");
            int errorMessageIndex = CursorUtil.getColumnIndexOrThrow(cursor, "errorMessage");
            int targetDeviceNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "targetDeviceName");
            int deliveredAtUtcIndex = CursorUtil.getColumnIndexOrThrow(cursor, "deliveredAtUtc");
            int sourceUriIndex = CursorUtil.getColumnIndexOrThrow(cursor, "sourceUri");
            int locallyDismissedIndex = CursorUtil.getColumnIndexOrThrow(cursor, "locallyDismissed");
            int expiresAtUtcIndex = CursorUtil.getColumnIndexOrThrow(cursor, "expiresAtUtc");
            int relayOutcomeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "relayOutcome");
            ArrayList arrayList = new ArrayList(cursor.getCount());
            while (cursor.moveToNext()) {
                // As in the other list readers, the fileRecordId, status and relayOutcome strings
                // go straight into the constructor without an isNull test, while the other string
                // columns do get one.
                arrayList.add(new OutboxItem(cursor.getString(fileRecordIdIndex), cursor.isNull(relativePathIndex) ? null : cursor.getString(relativePathIndex), cursor.isNull(originalFileNameIndex) ? null : cursor.getString(originalFileNameIndex), cursor.getLong(sizeBytesIndex), cursor.isNull(uploadedAtUtcIndex) ? null : cursor.getString(uploadedAtUtcIndex), cursor.getInt(ackCountIndex), cursor.getInt(deviceCountIndex), cursor.getString(statusIndex), cursor.isNull(bundleIdIndex) ? null : cursor.getString(bundleIdIndex), cursor.isNull(targetDeviceIdIndex) ? null : cursor.getString(targetDeviceIdIndex), cursor.isNull(targetRecipientUserIdIndex) ? null : cursor.getString(targetRecipientUserIdIndex), cursor.isNull(localPathIndex) ? null : cursor.getString(localPathIndex), cursor.getInt(progressPercentIndex), cursor.isNull(errorMessageIndex) ? null : cursor.getString(errorMessageIndex), cursor.isNull(targetDeviceNameIndex) ? null : cursor.getString(targetDeviceNameIndex), cursor.isNull(deliveredAtUtcIndex) ? null : cursor.getString(deliveredAtUtcIndex), cursor.isNull(sourceUriIndex) ? null : cursor.getString(sourceUriIndex), cursor.getInt(locallyDismissedIndex) != 0, cursor.isNull(expiresAtUtcIndex) ? null : cursor.getString(expiresAtUtcIndex), cursor.getString(relayOutcomeIndex)));
            }
            return arrayList;
        } finally {
            cursor.close();
            this.query.release();
        }
    }

    /**
     * Backs kind 8: reads only the first column of each row as a string and ignores any other
     * columns, returning an empty list when nothing matches.
     */
    private final Object loadStringColumn() {
        Cursor cursor = DBUtil.query(this.dao.database, this.query, false, null);
        try {
            ArrayList arrayList = new ArrayList(cursor.getCount());
            while (cursor.moveToNext()) {
                // Column 0 is taken by position and not by name, so this reader depends on the
                // query putting the wanted value first in its SELECT list.
                arrayList.add(cursor.getString(0));
            }
            return arrayList;
        } finally {
            cursor.close();
            this.query.release();
        }
    }

    /**
     * Backs kind 11 and reads the same shape as loadStringColumn: one string per row, taken from
     * column 0.
     */
    private final Object loadStringColumnSecond() {
        Cursor cursor = DBUtil.query(this.dao.database, this.query, false, null);
        try {
            ArrayList arrayList = new ArrayList(cursor.getCount());
            while (cursor.moveToNext()) {
                arrayList.add(cursor.getString(0));
            }
            return arrayList;
        } finally {
            cursor.close();
            this.query.release();
        }
    }

    /**
     * Backs kind 12; same single-column read as the other string helpers, with the cursor closed
     * and the query released once the list is built.
     */
    private final Object loadStringColumnThird() {
        Cursor cursor = DBUtil.query(this.dao.database, this.query, false, null);
        try {
            ArrayList arrayList = new ArrayList(cursor.getCount());
            while (cursor.moveToNext()) {
                // Rows are appended in cursor order, so the list's order is whatever order the
                // query itself returns.
                arrayList.add(cursor.getString(0));
            }
            return arrayList;
        } finally {
            cursor.close();
            this.query.release();
        }
    }

    /**
     * Dispatches on kind. Cases 0 through 4, case 10 and the default branch read inline, while
     * cases 5 to 9, 11 and 12 call a private helper. Every branch opens its own cursor, so nothing
     * is kept between calls except the query object itself.
     */
    @Override
    public final Object call() {
        switch (this.kind) {
            // Full list read: every row becomes an OutboxItem, and the query is released once the
            // list is built.
            case 0: {
                Cursor cursor = DBUtil.query(this.dao.database, this.query, false, null);
                try {
                    int fileRecordIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "fileRecordId");
                    int relativePathIndex = CursorUtil.getColumnIndexOrThrow(cursor, "relativePath");
                    int originalFileNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "originalFileName");
                    int sizeBytesIndex = CursorUtil.getColumnIndexOrThrow(cursor, "sizeBytes");
                    int uploadedAtUtcIndex = CursorUtil.getColumnIndexOrThrow(cursor, "uploadedAtUtc");
                    int ackCountIndex = CursorUtil.getColumnIndexOrThrow(cursor, "ackCount");
                    int deviceCountIndex = CursorUtil.getColumnIndexOrThrow(cursor, "deviceCount");
                    int statusIndex = CursorUtil.getColumnIndexOrThrow(cursor, "status");
                    int bundleIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "bundleId");
                    int targetDeviceIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "targetDeviceId");
                    int targetRecipientUserIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "targetRecipientUserId");
                    int localPathIndex = CursorUtil.getColumnIndexOrThrow(cursor, "localPath");
                    int progressPercentIndex = CursorUtil.getColumnIndexOrThrow(cursor, "progressPercent");
                    int errorMessageIndex = CursorUtil.getColumnIndexOrThrow(cursor, "errorMessage");
                    int targetDeviceNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "targetDeviceName");
                    int deliveredAtUtcIndex = CursorUtil.getColumnIndexOrThrow(cursor, "deliveredAtUtc");
                    int sourceUriIndex = CursorUtil.getColumnIndexOrThrow(cursor, "sourceUri");
                    int locallyDismissedIndex = CursorUtil.getColumnIndexOrThrow(cursor, "locallyDismissed");
                    int expiresAtUtcIndex = CursorUtil.getColumnIndexOrThrow(cursor, "expiresAtUtc");
                    int relayOutcomeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "relayOutcome");
                    // An empty result gives a list with capacity 0, which is returned as an empty
                    // list.
                    ArrayList arrayList = new ArrayList(cursor.getCount());
                    while (cursor.moveToNext()) {
                        // Same mapping as the private list helpers: optional columns become null
                        // when the cell is NULL, and locallyDismissed is true for any non-zero
                        // stored value.
                        arrayList.add(new OutboxItem(cursor.getString(fileRecordIdIndex), cursor.isNull(relativePathIndex) ? null : cursor.getString(relativePathIndex), cursor.isNull(originalFileNameIndex) ? null : cursor.getString(originalFileNameIndex), cursor.getLong(sizeBytesIndex), cursor.isNull(uploadedAtUtcIndex) ? null : cursor.getString(uploadedAtUtcIndex), cursor.getInt(ackCountIndex), cursor.getInt(deviceCountIndex), cursor.getString(statusIndex), cursor.isNull(bundleIdIndex) ? null : cursor.getString(bundleIdIndex), cursor.isNull(targetDeviceIdIndex) ? null : cursor.getString(targetDeviceIdIndex), cursor.isNull(targetRecipientUserIdIndex) ? null : cursor.getString(targetRecipientUserIdIndex), cursor.isNull(localPathIndex) ? null : cursor.getString(localPathIndex), cursor.getInt(progressPercentIndex), cursor.isNull(errorMessageIndex) ? null : cursor.getString(errorMessageIndex), cursor.isNull(targetDeviceNameIndex) ? null : cursor.getString(targetDeviceNameIndex), cursor.isNull(deliveredAtUtcIndex) ? null : cursor.getString(deliveredAtUtcIndex), cursor.isNull(sourceUriIndex) ? null : cursor.getString(sourceUriIndex), cursor.getInt(locallyDismissedIndex) != 0, cursor.isNull(expiresAtUtcIndex) ? null : cursor.getString(expiresAtUtcIndex), cursor.getString(relayOutcomeIndex)));
                    }
                    return arrayList;
                } finally {
                    // Closed first, then the query is released on the next line, matching the
                    // order used in every other releasing branch.
                    cursor.close();
                    this.query.release();
                }
            }
            // Reads and maps rows exactly as case 0 does, but its finally block only closes the
            // cursor, so the bound query stays usable and call() can run it again on the same
            // instance.
            case 1: {
                // The query stays acquired here; it is released in finalize().
                Cursor cursor = DBUtil.query(this.dao.database, this.query, false, null);
                try {
                    int fileRecordIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "fileRecordId");
                    int relativePathIndex = CursorUtil.getColumnIndexOrThrow(cursor, "relativePath");
                    int originalFileNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "originalFileName");
                    int sizeBytesIndex = CursorUtil.getColumnIndexOrThrow(cursor, "sizeBytes");
                    int uploadedAtUtcIndex = CursorUtil.getColumnIndexOrThrow(cursor, "uploadedAtUtc");
                    int ackCountIndex = CursorUtil.getColumnIndexOrThrow(cursor, "ackCount");
                    int deviceCountIndex = CursorUtil.getColumnIndexOrThrow(cursor, "deviceCount");
                    int statusIndex = CursorUtil.getColumnIndexOrThrow(cursor, "status");
                    int bundleIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "bundleId");
                    int targetDeviceIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "targetDeviceId");
                    int targetRecipientUserIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "targetRecipientUserId");
                    int localPathIndex = CursorUtil.getColumnIndexOrThrow(cursor, "localPath");
                    int progressPercentIndex = CursorUtil.getColumnIndexOrThrow(cursor, "progressPercent");
                    int errorMessageIndex = CursorUtil.getColumnIndexOrThrow(cursor, "errorMessage");
                    int targetDeviceNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "targetDeviceName");
                    int deliveredAtUtcIndex = CursorUtil.getColumnIndexOrThrow(cursor, "deliveredAtUtc");
                    int sourceUriIndex = CursorUtil.getColumnIndexOrThrow(cursor, "sourceUri");
                    int locallyDismissedIndex = CursorUtil.getColumnIndexOrThrow(cursor, "locallyDismissed");
                    int expiresAtUtcIndex = CursorUtil.getColumnIndexOrThrow(cursor, "expiresAtUtc");
                    int relayOutcomeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "relayOutcome");
                    ArrayList arrayList = new ArrayList(cursor.getCount());
                    while (cursor.moveToNext()) {
                        // Each call builds a new list from a new cursor, so results from earlier
                        // calls are not changed by later ones.
                        arrayList.add(new OutboxItem(cursor.getString(fileRecordIdIndex), cursor.isNull(relativePathIndex) ? null : cursor.getString(relativePathIndex), cursor.isNull(originalFileNameIndex) ? null : cursor.getString(originalFileNameIndex), cursor.getLong(sizeBytesIndex), cursor.isNull(uploadedAtUtcIndex) ? null : cursor.getString(uploadedAtUtcIndex), cursor.getInt(ackCountIndex), cursor.getInt(deviceCountIndex), cursor.getString(statusIndex), cursor.isNull(bundleIdIndex) ? null : cursor.getString(bundleIdIndex), cursor.isNull(targetDeviceIdIndex) ? null : cursor.getString(targetDeviceIdIndex), cursor.isNull(targetRecipientUserIdIndex) ? null : cursor.getString(targetRecipientUserIdIndex), cursor.isNull(localPathIndex) ? null : cursor.getString(localPathIndex), cursor.getInt(progressPercentIndex), cursor.isNull(errorMessageIndex) ? null : cursor.getString(errorMessageIndex), cursor.isNull(targetDeviceNameIndex) ? null : cursor.getString(targetDeviceNameIndex), cursor.isNull(deliveredAtUtcIndex) ? null : cursor.getString(deliveredAtUtcIndex), cursor.isNull(sourceUriIndex) ? null : cursor.getString(sourceUriIndex), cursor.getInt(locallyDismissedIndex) != 0, cursor.isNull(expiresAtUtcIndex) ? null : cursor.getString(expiresAtUtcIndex), cursor.getString(relayOutcomeIndex)));
                    }
                    return arrayList;
                } finally {
                    // Only the cursor is closed here, which is what lets a later call() on this
                    // instance open a new cursor from the same query.
                    cursor.close();
                }
            }
            // Single-item read: returns an OutboxItem built from the first row, or null when the
            // query finds nothing.
            case 2: {
                Cursor cursor = DBUtil.query(this.dao.database, this.query, false, null);
                try {
                    int fileRecordIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "fileRecordId");
                    int relativePathIndex = CursorUtil.getColumnIndexOrThrow(cursor, "relativePath");
                    int originalFileNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "originalFileName");
                    int sizeBytesIndex = CursorUtil.getColumnIndexOrThrow(cursor, "sizeBytes");
                    int uploadedAtUtcIndex = CursorUtil.getColumnIndexOrThrow(cursor, "uploadedAtUtc");
                    int ackCountIndex = CursorUtil.getColumnIndexOrThrow(cursor, "ackCount");
                    int deviceCountIndex = CursorUtil.getColumnIndexOrThrow(cursor, "deviceCount");
                    int statusIndex = CursorUtil.getColumnIndexOrThrow(cursor, "status");
                    int bundleIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "bundleId");
                    int targetDeviceIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "targetDeviceId");
                    int targetRecipientUserIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "targetRecipientUserId");
                    int localPathIndex = CursorUtil.getColumnIndexOrThrow(cursor, "localPath");
                    int progressPercentIndex = CursorUtil.getColumnIndexOrThrow(cursor, "progressPercent");
                    int errorMessageIndex = CursorUtil.getColumnIndexOrThrow(cursor, "errorMessage");
                    int targetDeviceNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "targetDeviceName");
                    int deliveredAtUtcIndex = CursorUtil.getColumnIndexOrThrow(cursor, "deliveredAtUtc");
                    int sourceUriIndex = CursorUtil.getColumnIndexOrThrow(cursor, "sourceUri");
                    int locallyDismissedIndex = CursorUtil.getColumnIndexOrThrow(cursor, "locallyDismissed");
                    int expiresAtUtcIndex = CursorUtil.getColumnIndexOrThrow(cursor, "expiresAtUtc");
                    int relayOutcomeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "relayOutcome");
                    // Starts as null so that an empty result falls straight through to the return
                    // below without entering the if block.
                    OutboxItem outboxItem = null;
                    // moveToFirst() is false when there are no rows; when there are several, only
                    // the first in cursor order is mapped, so with three matching rows the other
                    // two are ignored.
                    if (cursor.moveToFirst()) {
                        outboxItem = new OutboxItem(cursor.getString(fileRecordIdIndex), cursor.isNull(relativePathIndex) ? null : cursor.getString(relativePathIndex), cursor.isNull(originalFileNameIndex) ? null : cursor.getString(originalFileNameIndex), cursor.getLong(sizeBytesIndex), cursor.isNull(uploadedAtUtcIndex) ? null : cursor.getString(uploadedAtUtcIndex), cursor.getInt(ackCountIndex), cursor.getInt(deviceCountIndex), cursor.getString(statusIndex), cursor.isNull(bundleIdIndex) ? null : cursor.getString(bundleIdIndex), cursor.isNull(targetDeviceIdIndex) ? null : cursor.getString(targetDeviceIdIndex), cursor.isNull(targetRecipientUserIdIndex) ? null : cursor.getString(targetRecipientUserIdIndex), cursor.isNull(localPathIndex) ? null : cursor.getString(localPathIndex), cursor.getInt(progressPercentIndex), cursor.isNull(errorMessageIndex) ? null : cursor.getString(errorMessageIndex), cursor.isNull(targetDeviceNameIndex) ? null : cursor.getString(targetDeviceNameIndex), cursor.isNull(deliveredAtUtcIndex) ? null : cursor.getString(deliveredAtUtcIndex), cursor.isNull(sourceUriIndex) ? null : cursor.getString(sourceUriIndex), cursor.getInt(locallyDismissedIndex) != 0, cursor.isNull(expiresAtUtcIndex) ? null : cursor.getString(expiresAtUtcIndex), cursor.getString(relayOutcomeIndex));
                    }
                    // Callers of kind 2 must handle a null result, which is what an empty cursor
                    // produces.
                    return outboxItem;
                } finally {
                    cursor.close();
                    this.query.release();
                }
            }
            // List read with the same column set, row mapping and cleanup as case 0.
            case 3: {
                Cursor cursor = DBUtil.query(this.dao.database, this.query, false, null);
                try {
                    int fileRecordIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "fileRecordId");
                    int relativePathIndex = CursorUtil.getColumnIndexOrThrow(cursor, "relativePath");
                    int originalFileNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "originalFileName");
                    int sizeBytesIndex = CursorUtil.getColumnIndexOrThrow(cursor, "sizeBytes");
                    int uploadedAtUtcIndex = CursorUtil.getColumnIndexOrThrow(cursor, "uploadedAtUtc");
                    int ackCountIndex = CursorUtil.getColumnIndexOrThrow(cursor, "ackCount");
                    int deviceCountIndex = CursorUtil.getColumnIndexOrThrow(cursor, "deviceCount");
                    int statusIndex = CursorUtil.getColumnIndexOrThrow(cursor, "status");
                    int bundleIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "bundleId");
                    int targetDeviceIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "targetDeviceId");
                    int targetRecipientUserIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "targetRecipientUserId");
                    int localPathIndex = CursorUtil.getColumnIndexOrThrow(cursor, "localPath");
                    int progressPercentIndex = CursorUtil.getColumnIndexOrThrow(cursor, "progressPercent");
                    int errorMessageIndex = CursorUtil.getColumnIndexOrThrow(cursor, "errorMessage");
                    int targetDeviceNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "targetDeviceName");
                    int deliveredAtUtcIndex = CursorUtil.getColumnIndexOrThrow(cursor, "deliveredAtUtc");
                    int sourceUriIndex = CursorUtil.getColumnIndexOrThrow(cursor, "sourceUri");
                    int locallyDismissedIndex = CursorUtil.getColumnIndexOrThrow(cursor, "locallyDismissed");
                    int expiresAtUtcIndex = CursorUtil.getColumnIndexOrThrow(cursor, "expiresAtUtc");
                    int relayOutcomeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "relayOutcome");
                    ArrayList arrayList = new ArrayList(cursor.getCount());
                    while (cursor.moveToNext()) {
                        arrayList.add(new OutboxItem(cursor.getString(fileRecordIdIndex), cursor.isNull(relativePathIndex) ? null : cursor.getString(relativePathIndex), cursor.isNull(originalFileNameIndex) ? null : cursor.getString(originalFileNameIndex), cursor.getLong(sizeBytesIndex), cursor.isNull(uploadedAtUtcIndex) ? null : cursor.getString(uploadedAtUtcIndex), cursor.getInt(ackCountIndex), cursor.getInt(deviceCountIndex), cursor.getString(statusIndex), cursor.isNull(bundleIdIndex) ? null : cursor.getString(bundleIdIndex), cursor.isNull(targetDeviceIdIndex) ? null : cursor.getString(targetDeviceIdIndex), cursor.isNull(targetRecipientUserIdIndex) ? null : cursor.getString(targetRecipientUserIdIndex), cursor.isNull(localPathIndex) ? null : cursor.getString(localPathIndex), cursor.getInt(progressPercentIndex), cursor.isNull(errorMessageIndex) ? null : cursor.getString(errorMessageIndex), cursor.isNull(targetDeviceNameIndex) ? null : cursor.getString(targetDeviceNameIndex), cursor.isNull(deliveredAtUtcIndex) ? null : cursor.getString(deliveredAtUtcIndex), cursor.isNull(sourceUriIndex) ? null : cursor.getString(sourceUriIndex), cursor.getInt(locallyDismissedIndex) != 0, cursor.isNull(expiresAtUtcIndex) ? null : cursor.getString(expiresAtUtcIndex), cursor.getString(relayOutcomeIndex)));
                    }
                    // Returned only after the loop has consumed every row, so the list is complete
                    // before the finally block closes the cursor.
                    return arrayList;
                } finally {
                    cursor.close();
                    this.query.release();
                }
            }
            // Another full list read, identical in steps to cases 0 and 3, releasing the query in
            // its finally block.
            case 4: {
                Cursor cursor = DBUtil.query(this.dao.database, this.query, false, null);
                try {
                    int fileRecordIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "fileRecordId");
                    int relativePathIndex = CursorUtil.getColumnIndexOrThrow(cursor, "relativePath");
                    int originalFileNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "originalFileName");
                    int sizeBytesIndex = CursorUtil.getColumnIndexOrThrow(cursor, "sizeBytes");
                    int uploadedAtUtcIndex = CursorUtil.getColumnIndexOrThrow(cursor, "uploadedAtUtc");
                    int ackCountIndex = CursorUtil.getColumnIndexOrThrow(cursor, "ackCount");
                    int deviceCountIndex = CursorUtil.getColumnIndexOrThrow(cursor, "deviceCount");
                    int statusIndex = CursorUtil.getColumnIndexOrThrow(cursor, "status");
                    int bundleIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "bundleId");
                    int targetDeviceIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "targetDeviceId");
                    int targetRecipientUserIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "targetRecipientUserId");
                    int localPathIndex = CursorUtil.getColumnIndexOrThrow(cursor, "localPath");
                    int progressPercentIndex = CursorUtil.getColumnIndexOrThrow(cursor, "progressPercent");
                    int errorMessageIndex = CursorUtil.getColumnIndexOrThrow(cursor, "errorMessage");
                    int targetDeviceNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "targetDeviceName");
                    int deliveredAtUtcIndex = CursorUtil.getColumnIndexOrThrow(cursor, "deliveredAtUtc");
                    int sourceUriIndex = CursorUtil.getColumnIndexOrThrow(cursor, "sourceUri");
                    int locallyDismissedIndex = CursorUtil.getColumnIndexOrThrow(cursor, "locallyDismissed");
                    int expiresAtUtcIndex = CursorUtil.getColumnIndexOrThrow(cursor, "expiresAtUtc");
                    int relayOutcomeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "relayOutcome");
                    ArrayList arrayList = new ArrayList(cursor.getCount());
                    while (cursor.moveToNext()) {
                        arrayList.add(new OutboxItem(cursor.getString(fileRecordIdIndex), cursor.isNull(relativePathIndex) ? null : cursor.getString(relativePathIndex), cursor.isNull(originalFileNameIndex) ? null : cursor.getString(originalFileNameIndex), cursor.getLong(sizeBytesIndex), cursor.isNull(uploadedAtUtcIndex) ? null : cursor.getString(uploadedAtUtcIndex), cursor.getInt(ackCountIndex), cursor.getInt(deviceCountIndex), cursor.getString(statusIndex), cursor.isNull(bundleIdIndex) ? null : cursor.getString(bundleIdIndex), cursor.isNull(targetDeviceIdIndex) ? null : cursor.getString(targetDeviceIdIndex), cursor.isNull(targetRecipientUserIdIndex) ? null : cursor.getString(targetRecipientUserIdIndex), cursor.isNull(localPathIndex) ? null : cursor.getString(localPathIndex), cursor.getInt(progressPercentIndex), cursor.isNull(errorMessageIndex) ? null : cursor.getString(errorMessageIndex), cursor.isNull(targetDeviceNameIndex) ? null : cursor.getString(targetDeviceNameIndex), cursor.isNull(deliveredAtUtcIndex) ? null : cursor.getString(deliveredAtUtcIndex), cursor.isNull(sourceUriIndex) ? null : cursor.getString(sourceUriIndex), cursor.getInt(locallyDismissedIndex) != 0, cursor.isNull(expiresAtUtcIndex) ? null : cursor.getString(expiresAtUtcIndex), cursor.getString(relayOutcomeIndex)));
                    }
                    return arrayList;
                } finally {
                    // Closing here runs whether the mapping loop finished or threw partway through
                    // a row.
                    cursor.close();
                    this.query.release();
                }
            }
            // Kinds 5, 6, 7 and 9 return OutboxItem lists from their helpers, while 8, 11 and 12
            // return string lists.
            case 5:
                return loadOutboxItems();
            case 6:
                return loadOutboxItemsBatch();
            case 7:
                return loadOutboxItemsAll();
            case 8:
                return loadStringColumn();
            case 9:
                return loadOutboxItemsCopy();
            // Scalar read: the first column of the first row as an Integer, boxed so it fits the
            // Object return type.
            case 10: {
                Cursor cursor = DBUtil.query(this.dao.database, this.query, false, null);
                try {
                    // With one row whose first column holds 7 this returns 7; with no rows it
                    // returns 0, and any rows after the first are ignored.
                    return Integer.valueOf(cursor.moveToFirst() ? cursor.getInt(0) : 0);
                } finally {
                    cursor.close();
                    this.query.release();
                }
            }
            case 11:
                return loadStringColumnSecond();
            case 12:
                return loadStringColumnThird();
            // Reached by any kind not listed above, for example 13 or -1, and returns the column-0
            // string list that kinds 8, 11 and 12 also produce.
            default: {
                Cursor cursor = DBUtil.query(this.dao.database, this.query, false, null);
                try {
                    // Built the same way as in loadStringColumn: one string per row from column 0,
                    // with the query released in the finally block below.
                    ArrayList arrayList = new ArrayList(cursor.getCount());
                    while (cursor.moveToNext()) {
                        arrayList.add(cursor.getString(0));
                    }
                    return arrayList;
                } finally {
                    cursor.close();
                    this.query.release();
                }
            }
        }
    }

    /**
     * Invoked by the garbage collector, if it runs at all, at a time the JVM does not fix; for
     * kind 1 this is the only place the query is released.
     */
    @Override
    public void finalize() throws Throwable {
        // Uses the same kind value as call(), so the release here lines up with the one branch
        // whose finally block skipped it.
        switch (this.kind) {
            case 1:
                // Gives the kind 1 query back to Room's pool once the instance is being collected,
                // after which no further call() can happen.
                this.query.release();
                return;
            default:
                // Every other kind released its query at the end of call(), so only the superclass
                // finalizer runs here.
                super.finalize();
                return;
        }
    }
}
