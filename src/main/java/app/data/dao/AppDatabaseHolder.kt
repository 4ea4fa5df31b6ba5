package app.data.dao

import com.pritabex.app.data.db.OutboxDao

/** The outbox DAO whose batch transactions TaskLambda kinds 0 and 1 run (their frames keep it as `dao`). */
typealias AppDatabaseHolder = OutboxDao
