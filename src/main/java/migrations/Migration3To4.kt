/*
 * Room migration whose versions come from its constructor; migrate runs Version15Schema.apply on
 * the database.
 */
package migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

class Migration3To4(startVersion: Int, endVersion: Int) : Migration(startVersion, endVersion) {
    override fun migrate(db: SupportSQLiteDatabase) = Version15Schema.apply(db)
}
