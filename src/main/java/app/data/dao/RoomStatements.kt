package app.data.dao

import androidx.room.EntityDeletionOrUpdateAdapter
import androidx.room.EntityInsertionAdapter
import androidx.room.EntityUpsertionAdapter
import androidx.room.RoomDatabase
import androidx.room.SharedSQLiteStatement
import androidx.sqlite.db.SupportSQLiteProgram
import androidx.sqlite.db.SupportSQLiteStatement

/** A pooled statement for one fixed SQL text, as Room generates for a DAO's @Query writes. */
internal fun sharedStatement(database: RoomDatabase, sql: String): SharedSQLiteStatement =
    object : SharedSQLiteStatement(database) {
        override fun createQuery(): String = sql
    }

internal fun SupportSQLiteProgram.bindNullable(index: Int, value: String?) {
    if (value == null) bindNull(index) else bindString(index, value)
}

internal fun SupportSQLiteProgram.bindNullable(index: Int, value: Long?) {
    if (value == null) bindNull(index) else bindLong(index, value)
}

internal fun Boolean.toSql(): Long = if (this) 1L else 0L

/** Runs one pooled write in a transaction and returns the changed-row count. */
internal fun SharedSQLiteStatement.update(database: RoomDatabase, bind: SupportSQLiteStatement.() -> Unit): Int {
    val statement = acquire()
    statement.bind()
    try {
        database.beginTransaction()
        try {
            val count = statement.executeUpdateDelete()
            database.setTransactionSuccessful()
            return count
        } finally {
            database.endTransaction()
        }
    } finally {
        release(statement)
    }
}

/**
 * An insert adapter for [table]; [bind] binds [columns] in order and returns the row's key values.
 * [verb] is "INSERT", "INSERT OR REPLACE" or "INSERT OR IGNORE".
 */
internal fun <T> insertAdapter(
    database: RoomDatabase,
    verb: String,
    table: String,
    columns: List<String>,
    bind: SupportSQLiteStatement.(T) -> List<String>,
) = object : EntityInsertionAdapter<T>(database) {
    override fun createQuery() =
        "$verb INTO `$table` (${columns.joinToString(",") { "`$it`" }}) VALUES (${columns.joinToString(",") { "?" }})"

    override fun bind(statement: SupportSQLiteStatement, entity: T) {
        statement.bind(entity)
    }
}

/** Insert, or update by [keys] when the key exists, as Room generates for @Upsert. */
internal fun <T> upsertAdapter(
    database: RoomDatabase,
    table: String,
    columns: List<String>,
    keys: List<String>,
    bind: SupportSQLiteStatement.(T) -> List<String>,
) = EntityUpsertionAdapter(
    insertAdapter(database, "INSERT", table, columns, bind),
    object : EntityDeletionOrUpdateAdapter<T>(database) {
        override fun createQuery() =
            "UPDATE `$table` SET ${columns.joinToString(",") { "`$it` = ?" }} WHERE ${keys.joinToString(" AND ") { "`$it` = ?" }}"

        override fun bind(statement: SupportSQLiteStatement, entity: T) {
            statement.bind(entity).forEachIndexed { i, key -> statement.bindString(columns.size + 1 + i, key) }
        }
    },
)
