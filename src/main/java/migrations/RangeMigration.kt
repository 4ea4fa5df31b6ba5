package migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * The steps from version 8 to 15. [kind] named each step's own SQL, which the tree does not hold,
 * so every kind brings the file to the version 15 shape.
 */
class RangeMigration(startVersion: Int, endVersion: Int, val kind: Int) : Migration(startVersion, endVersion) {
    override fun migrate(db: SupportSQLiteDatabase) = Version15Schema.apply(db)
}
