/*
 * Implements the app database: each DAO accessor returns a lazily built implementation,
 * createOpenHelper wraps the SQLite open helper around the schema hashes, and the invalidation
 * tracker watches eleven tables. clearAllTables empties all of them, including the contact trust
 * and apply-journal tables that AppDatabase's session wipe keeps. The internal dispatch hooks
 * forward create, open and destructive-migration events to any registered callbacks. dispatchOpen
 * also records the open database and starts the tracker.
 */
package com.pritabex.app.data.db

import androidx.room.DatabaseConfiguration
import androidx.room.InvalidationTracker
import androidx.room.RoomOpenHelper
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import app.data.dao.CachedDeviceDaoImpl
import app.data.dao.CachedFileDaoImpl
import app.data.dao.ContactClipboardApplyJournalDaoImpl
import app.data.dao.ContactClipboardTrustDaoImpl
import app.data.dao.ContactsDaoImpl
import app.data.dao.OutboxDaoImpl
import app.data.dao.SavedClipDaoImpl
import app.data.dao.ShareLinkUploadIntentDaoImpl

/**
 * Each DAO is built on first use and reused for the life of this database instance.
 */
class AppDatabase_Impl : AppDatabase() {
  /**
   * Kotlin's default lazy is synchronized, so concurrent first calls still share one
   * CachedFileDaoImpl.
   */
  private val _cachedFileDao: Lazy<CachedFileDao> = lazy {
    CachedFileDaoImpl(this)
  }

  private val _cachedDeviceDao: Lazy<CachedDeviceDao> = lazy {
    CachedDeviceDaoImpl(this)
  }

  private val _outboxDao: Lazy<OutboxDao> = lazy {
    OutboxDaoImpl(this)
  }

  private val _savedClipDao: Lazy<SavedClipDao> = lazy {
    SavedClipDaoImpl(this)
  }

  private val _contactsDao: Lazy<ContactsDao> = lazy {
    ContactsDaoImpl(this)
  }

  private val _contactClipboardTrustDao: Lazy<ContactClipboardTrustDao> = lazy {
    ContactClipboardTrustDaoImpl(this)
  }

  private val _contactClipboardApplyJournalDao: Lazy<ContactClipboardApplyJournalDao> = lazy {
    ContactClipboardApplyJournalDaoImpl(this)
  }

  private val _shareLinkUploadIntentDao: Lazy<ShareLinkUploadIntentDao> = lazy {
    ShareLinkUploadIntentDaoImpl(this)
  }

  /**
   * RoomOpenHelper compares IDENTITY_HASH and the second hash string with what the database file
   * records, to detect a schema mismatch when opening.
   */
  override fun createOpenHelper(config: DatabaseConfiguration): SupportSQLiteOpenHelper {
    val _openCallback: SupportSQLiteOpenHelper.Callback = RoomOpenHelper(config, AppDatabaseOpenDelegate(this),
        IDENTITY_HASH, "e8edca84f0ec753512be5e75a215de65")
    // noBackupDirectory(false) keeps the file, named by config.name, under the app's regular
    // databases directory.
    val _sqliteConfig: SupportSQLiteOpenHelper.Configuration =
        SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).noBackupDirectory(false).build()
    return config.sqliteOpenHelperFactory.create(_sqliteConfig)
  }

  /**
   * The two empty maps mean there are no shadow tables and no views. Only the listed names can be
   * observed, so a new table has to be added here too.
   */
  override fun createInvalidationTracker(): InvalidationTracker = InvalidationTracker(this, mapOf(),
      mapOf(), "cached_files", "cached_devices", "outbox_items", "saved_clips", "contact_cache",
      "contact_invitation_cache", "contact_folder_cache", "contact_snapshot_meta",
      "contact_clipboard_trust", "contact_clipboard_apply_journal", "share_link_upload_intents")

  /**
   * If any DELETE throws, setTransactionSuccessful is skipped and endTransaction rolls back every
   * delete, but the checkpoint and VACUUM in finally still run.
   */
  override fun clearAllTables() {
    assertNotMainThread()
    val _db: SupportSQLiteDatabase = openHelper.writableDatabase
    try {
      beginTransaction()
      _db.execSQL("DELETE FROM `cached_files`")
      _db.execSQL("DELETE FROM `cached_devices`")
      _db.execSQL("DELETE FROM `outbox_items`")
      _db.execSQL("DELETE FROM `saved_clips`")
      _db.execSQL("DELETE FROM `contact_cache`")
      _db.execSQL("DELETE FROM `contact_invitation_cache`")
      _db.execSQL("DELETE FROM `contact_folder_cache`")
      _db.execSQL("DELETE FROM `contact_snapshot_meta`")
      _db.execSQL("DELETE FROM `contact_clipboard_trust`")
      _db.execSQL("DELETE FROM `contact_clipboard_apply_journal`")
      _db.execSQL("DELETE FROM `share_link_upload_intents`")
      setTransactionSuccessful()
    } finally {
      endTransaction()
      // The full checkpoint copies the WAL into the database file before VACUUM rebuilds it.
      // VACUUM is skipped while a caller's outer transaction is still open, since SQLite rejects
      // it inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close()
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM")
      }
    }
  }

  /**
   * No DAO needs a type converter, so each one maps to an empty list.
   */
  override fun getRequiredTypeConverters(): Map<Class<*>, List<Class<*>>> {
    val _typeConvertersMap: MutableMap<Class<*>, List<Class<*>>> = HashMap()
    _typeConvertersMap.put(CachedFileDao::class.java, emptyList())
    _typeConvertersMap.put(CachedDeviceDao::class.java, emptyList())
    _typeConvertersMap.put(OutboxDao::class.java, emptyList())
    _typeConvertersMap.put(SavedClipDao::class.java, emptyList())
    _typeConvertersMap.put(ContactsDao::class.java, emptyList())
    _typeConvertersMap.put(ContactClipboardTrustDao::class.java, emptyList())
    _typeConvertersMap.put(ContactClipboardApplyJournalDao::class.java, emptyList())
    _typeConvertersMap.put(ShareLinkUploadIntentDao::class.java, emptyList())
    return _typeConvertersMap
  }

  /**
   * There are no auto-migration specs or auto-migrations, so both come back empty.
   */
  override fun getRequiredAutoMigrationSpecs(): Set<Class<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<Class<out AutoMigrationSpec>> = HashSet()
    return _autoMigrationSpecsSet
  }

  override fun getAutoMigrations(autoMigrationSpecs: Map<Class<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = ArrayList()
    return _autoMigrations
  }

  override fun cachedFileDao(): CachedFileDao = _cachedFileDao.value

  override fun cachedDeviceDao(): CachedDeviceDao = _cachedDeviceDao.value

  override fun outboxDao(): OutboxDao = _outboxDao.value

  override fun savedClipDao(): SavedClipDao = _savedClipDao.value

  override fun contactsDao(): ContactsDao = _contactsDao.value

  override fun contactClipboardTrustDao(): ContactClipboardTrustDao = _contactClipboardTrustDao.value

  override fun contactClipboardApplyJournalDao(): ContactClipboardApplyJournalDao = _contactClipboardApplyJournalDao.value

  override fun shareLinkUploadIntentDao(): ShareLinkUploadIntentDao = _shareLinkUploadIntentDao.value

  internal fun dispatchCreate(db: SupportSQLiteDatabase) {
    // mCallbacks is nullable, so with no list nothing is notified.
    mCallbacks?.forEach { it.onCreate(db) }
  }

  internal fun dispatchOpen(db: SupportSQLiteDatabase) {
    // The database and invalidation tracker are set up before the onOpen callbacks run, so a
    // callback that queries through this database finds both ready.
    mDatabase = db
    internalInitInvalidationTracker(db)
    mCallbacks?.forEach { it.onOpen(db) }
  }

  internal fun dispatchDestructiveMigration(db: SupportSQLiteDatabase) {
    mCallbacks?.forEach { it.onDestructiveMigration(db) }
  }

  companion object {
    const val IDENTITY_HASH = "d2078dc2d06c35e7b299b1d902f2130c"
  }
}
