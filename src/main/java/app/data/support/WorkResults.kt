package app.data.support

import androidx.work.ListenableWorker

// WorkManager's ListenableWorker results, under the names the decompiled worker lambdas use
// (DeferredTask kind 18).
typealias Result2 = ListenableWorker.Result
typealias Failure = ListenableWorker.Result.Failure
typealias Retry = ListenableWorker.Result.Retry
