/*
 * Hilt singleton module that supplies the two data sources the app uses: a Room database, opened
 * with a chain of schema migrations, and a Retrofit stack built on one OkHttp client. Data flows
 * one way in each case: the client feeds Retrofit, which creates both API interfaces, and the
 * single database hands out every DAO. The DAO providers are unscoped, so each injection asks the
 * same database instance for its DAO again. The database, client, Retrofit and APIs are marked
 * @Singleton, so all callers share them.
 */
package com.pritabex.app.di

import android.content.Context
import androidx.room.Room
import androidx.room.migration.Migration
import com.pritabex.app.data.api.AuthInterceptor
import com.pritabex.app.data.api.ContactsApi
import com.pritabex.app.data.api.DynamicBaseUrlInterceptor
import com.pritabex.app.data.api.PritaBexApi
import com.pritabex.app.data.db.AppDatabase
import com.pritabex.app.data.db.CachedDeviceDao
import com.pritabex.app.data.db.CachedFileDao
import com.pritabex.app.data.db.ContactsDao
import com.pritabex.app.data.db.OutboxDao
import com.pritabex.app.data.db.SavedClipDao
import com.pritabex.app.data.db.ShareLinkUploadIntentDao
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import java.util.concurrent.TimeUnit
import javax.inject.Singleton
import migrations.Migration1To2
import migrations.Migration2To3
import migrations.Migration3To4
import migrations.Migration4To5
import migrations.Migration5To6
import migrations.Migration6To7
import migrations.Migration7To8
import migrations.RangeMigration
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@Module
@InstallIn(SingletonComponent::class)
object AppModule {
    /**
     * Each step moves the schema up one version with no gaps, so a stored database at any version
     * from 1 through 14 can be walked forward one step at a time up to 15.
     */
    private val MIGRATION_1_2 = Migration1To2(1, 2)
    private val MIGRATION_2_3 = Migration2To3(2, 3)
    private val MIGRATION_3_4 = Migration3To4(3, 4)
    private val MIGRATION_4_5 = Migration4To5(4, 5)
    private val MIGRATION_5_6 = Migration5To6(5, 6)
    private val MIGRATION_6_7 = Migration6To7(6, 7)
    private val MIGRATION_7_8 = Migration7To8(7, 8)
    /**
     * From 8→9 on, the steps are RangeMigration instances typed as Migration and marked internal,
     * so other code in this module can reach them; each still covers exactly one version step.
     */
    internal val MIGRATION_8_9: Migration = RangeMigration(8, 9, 5)
    internal val MIGRATION_9_10: Migration = RangeMigration(9, 10, 6)
    internal val MIGRATION_10_11: Migration = RangeMigration(10, 11, 0)
    internal val MIGRATION_11_12: Migration = RangeMigration(11, 12, 1)
    internal val MIGRATION_12_13: Migration = RangeMigration(12, 13, 2)
    internal val MIGRATION_13_14: Migration = RangeMigration(13, 14, 3)
    internal val MIGRATION_14_15: Migration = RangeMigration(14, 15, 4)

    /**
     * Both API interfaces come from the same Retrofit, so they share one client, its connection
     * pool and both interceptors.
     */
    @Provides
    @Singleton
    fun provideApi(retrofit: Retrofit): PritaBexApi = retrofit.create(PritaBexApi::class.java)

    /**
     * Unscoped: every injection calls the accessor on the singleton database again.
     */
    @Provides
    fun provideCachedDeviceDao(db: AppDatabase): CachedDeviceDao = db.cachedDeviceDao()

    @Provides
    fun provideCachedFileDao(db: AppDatabase): CachedFileDao = db.cachedFileDao()

    @Provides
    @Singleton
    fun provideContactsApi(retrofit: Retrofit): ContactsApi = retrofit.create(ContactsApi::class.java)

    @Provides
    fun provideContactsDao(db: AppDatabase): ContactsDao = db.contactsDao()

    @Provides
    @Singleton
    fun provideDatabase(@ApplicationContext context: Context): AppDatabase {
        // The application context keeps the singleton database from holding on to any
        // shorter-lived context.
        val builder = Room.databaseBuilder(context, AppDatabase::class.java, "pritabex.db")
        // No destructive fallback is configured, so if the on-disk version needs a step that is
        // not in this list, Room throws when it opens the database.
        builder.addMigrations(
            MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6, MIGRATION_6_7, MIGRATION_7_8,
            MIGRATION_8_9, MIGRATION_9_10, MIGRATION_10_11, MIGRATION_11_12, MIGRATION_12_13, MIGRATION_13_14,
            MIGRATION_14_15
        )
        // Building does not open the file; the open and any migrations run on first access.
        return builder.build()
    }

    /**
     * Interceptors run in the order they are added, so the base-URL rewrite happens before the
     * auth step and auth sees the final host. Connect waits 30 s; reads and writes each wait 120
     * s.
     */
    @Provides
    @Singleton
    fun provideOkHttpClient(
        dynamicBaseUrlInterceptor: DynamicBaseUrlInterceptor,
        authInterceptor: AuthInterceptor
    ): OkHttpClient {
        // Redirects are not followed so credentials never leave the configured host.
        return OkHttpClient.Builder()
            .followRedirects(false)
            .followSslRedirects(false)
            .addInterceptor(dynamicBaseUrlInterceptor)
            .addInterceptor(authInterceptor)
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()
    }

    @Provides
    fun provideOutboxDao(db: AppDatabase): OutboxDao = db.outboxDao()

    /**
     * Retrofit requires a base URL at build time, and Gson converts request and response bodies
     * for both APIs.
     */
    @Provides
    @Singleton
    fun provideRetrofit(client: OkHttpClient): Retrofit {
        // The real base URL is set per request by DynamicBaseUrlInterceptor.
        return Retrofit.Builder()
            .baseUrl("https://placeholder.local/")
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    @Provides
    fun provideSavedClipDao(db: AppDatabase): SavedClipDao = db.savedClipDao()

    @Provides
    fun provideShareLinkUploadIntentDao(db: AppDatabase): ShareLinkUploadIntentDao = db.shareLinkUploadIntentDao()
}
