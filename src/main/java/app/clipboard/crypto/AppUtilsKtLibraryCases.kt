// Library code merged into AppUtilsKt by R8, moved here verbatim; kept out of the build (a copy of library code on the class path).
// androidx.core 1.17.0 (WindowCompat.setDecorFitsSystemWindows, ViewTree.getParentOrViewTreeDisjointParent), firebase-messaging 25.0.1 (ByteStreams.toByteArrayInternal, combineBuffers), tink 1.8.0 (HybridUtil.toHmacAlgo, Bytes.xor x3, Bytes.concat), sentry-android-replay 8.60.0 (ViewsKt.traverse, addOnDrawListenerSafe, removeOnPreDrawListenerSafe), sentry 8.60.0 (SentryBaseEvent.Deserializer.deserializeValue), work-runtime 2.10.3 (EnqueueUtilsKt.wrapWorkSpecIfNeeded/tryDelegateRemoteListenableWorker, checkContentUriTriggerWorkerLimits; WorkDatabasePathHelper.migrateDatabase), navigation-compose 2.9.4 (DialogHostKt.DialogHost, PopulateVisibleList), emoji2 1.4.0 (DefaultEmojiCompatConfig.create), hilt-navigation-compose 1.3.0 (HiltViewModelKt.createHiltViewModelFactory), savedstate 1.3.3 (BuiltInSerializerKt.decoderErrorMessage, encoderErrorMessage), room-runtime 2.6.1 (RelationUtil.recursiveFetchHashMap), posthog 5.2.0 (PostHogQueueKt.deleteFilesIfAPIError, here in a longer form).
package app.clipboard.crypto

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.os.Build
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.view.ViewTreeObserver
import android.view.Window
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import app.auth.AuthApproval
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.node.Owner
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.window.Dialog
import androidx.work.impl.WorkDatabase
import androidx.work.impl.model.WorkSpec
import com.pritabex.app.R
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory
import io.sentry.ILogger
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.security.GeneralSecurityException
import java.security.NoSuchAlgorithmException
import java.util.ArrayDeque
import kotlin.math.min
import app.common.CommonUtils

fun Window.setSystemBarsLightMode(lightIcons: Boolean) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
        androidx.core.view.j_2.f(this, lightIcons)
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        androidx.core.view.j_2.e(this, lightIcons)
    } else {
        // Older releases toggle the layout flags on the decor view directly.
        val appearance = decorView.systemUiVisibility
        val layoutFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        // Light icons clear the three layout flags, and dark icons set them. All other visibility
        // bits are kept.
        decorView.systemUiVisibility = if (lightIcons) {
            appearance and layoutFlags.inv()
        } else {
            appearance or layoutFlags
        }
    }
}

/**
 * Reads the full stream and returns a byte array containing all bytes available.
 *
 * @throws java.io.IOException if an I/O error occurs.
 */
@Throws(IOException::class)
fun readAllBytes(input: com.google.firebase.messaging.d_2): ByteArray {
    val bufs = ArrayDeque<ByteArray>(20)
    // highestOneBit(0) is 0, so the first chunk is 128 bytes. Chunks then grow ×4 below 4096 and
    // ×2 above: 128, 512, 2048, 8192, 16384, …
    var bufSize = min(8192, maxOf(128, Integer.highestOneBit(0) * 2))
    var nread = 0

    // The total is capped at Int.MAX_VALUE − 8 bytes. Reaching the cap without EOF leads to the
    // single-byte probe below.
    while (nread < Int.MAX_VALUE - 8) {
        val size = min(bufSize, Int.MAX_VALUE - 8 - nread)
        val buf = ByteArray(size)
        bufs.add(buf)
        var read = 0
        while (read < size) {
            val n: Int = input.read(buf, read, size - read)
            if (n == -1) {
                // The last chunk is usually only partly filled. joinChunks copies just the nread
                // bytes that were actually read.
                return joinChunks(bufs, nread)
            }
            read += n
            nread += n
        }
        // The product is computed as a Long so that doubling a large size cannot wrap before it is
        // clamped.
        val newBufSize = bufSize.toLong() * if (bufSize < 4096) 4 else 2
        if (newBufSize > Int.MAX_VALUE) {
            bufSize = Int.MAX_VALUE
        } else if (newBufSize < Int.MIN_VALUE) {
            bufSize = Int.MIN_VALUE
        } else {
            bufSize = newBufSize.toInt()
        }
    }

    // we're at the max array size already
    if (input.read() == -1) {
        return joinChunks(bufs, Int.MAX_VALUE - 8)
    } else {
        throw OutOfMemoryError("input is too large to fit in a byte array")
    }
}

@Throws(NoSuchAlgorithmException::class)
fun d5.a1_2.hmacAlgorithmName(): String =
    when (ordinal) {
        1 -> "HmacSha1"
        2 -> "HmacSha384"
        3 -> "HmacSha256"
        4 -> "HmacSha512"
        5 -> "HmacSha224"
        else -> throw NoSuchAlgorithmException("hash unsupported for HMAC: $this")
    }

fun captureViewTree(
    view: View,
    parentNode: io.sentry.android.replay.viewhierarchy.g_2,
    options: io.sentry.q5_2,
    logger: ILogger,
    composeRedactedViews: MutableList<io.sentry.android.replay.viewhierarchy.g_2>?,
) {
    if (view is ViewGroup) {
        // Compose views are walked through their Owner root and return early without visiting
        // Android children. If that fails, the code falls through to the plain child walk unless
        // the fail-fast property is set.
        if (view::class.java.name.contains("AndroidComposeView")) {
            try {
                val root = (view as? Owner)?.root
                if (root != null) {
                    io.sentry.android.replay.viewhierarchy.b_2.b(
                        root,
                        parentNode,
                        true,
                        options,
                        logger,
                    )
                    return
                }
            } catch (t: Throwable) {
                logger.b(
                    io.sentry.k5_2.ERROR,
                    t,
                    "Error traversing Compose tree. Most likely you're using an unsupported version of\n" +
                        "androidx.compose.ui:ui. The minimum supported version is 1.5.0. If it's a newer\n" +
                        "version, please open a github issue with the version you're using, so we can add\n" +
                        "support for it.",
                )
                // With the fail-fast property set, the error is rethrown instead of falling back to the view tree.
                if ("true".equals(
                        System.getProperty("io.sentry.replay.compose.fail-fast"),
                        ignoreCase = true,
                    )
                ) {
                    throw t
                }
            }
        }
        // parentNode.g is left untouched for a ViewGroup without children.
        if (view.childCount == 0) {
            return
        }

        val children = ArrayList<io.sentry.android.replay.viewhierarchy.g_2>(view.childCount)
        for (i in 0 until view.childCount) {
            val child = view.getChildAt(i) ?: continue
            view.indexOfChild(child)

            val mappedChild = CommonUtils.toViewHierarchyNode(child, parentNode, options)
            children.add(mappedChild)
            if (composeRedactedViews != null &&
                mappedChild is io.sentry.android.replay.viewhierarchy.e_2 &&
                mappedChild.e
            ) {
                composeRedactedViews.add(mappedChild)
            }
            captureViewTree(
                child,
                mappedChild,
                options,
                logger,
                composeRedactedViews,
            )
        }
        parentNode.g = children
    }
}

/**
 * Rewrites a remote worker that arrives without a delegating worker name into a local execution of
 * `androidx.work.multiprocess.RemoteListenableDelegatingWorker`, keeping the original worker class
 * name in the input data.
 */
fun rewriteRemoteWorkSpec(schedulers: List<Any?>, workSpec: WorkSpec): WorkSpec {
    // A spec is rewritten only when the delegating worker name is absent and both the package and
    // class name are present.
    val isSystemJobServiceWorker =
        (!workSpec.input.c(
            "androidx.work.multiprocess.RemoteListenableDelegatingWorker.ARGUMENT_REMOTE_LISTENABLE_WORKER_NAME",
        )
                && workSpec.input.c(
            "androidx.work.impl.workers.RemoteListenableWorker.ARGUMENT_PACKAGE_NAME",
        )
                && workSpec.input.c(
            "androidx.work.impl.workers.RemoteListenableWorker.ARGUMENT_CLASS_NAME",
        ))
    if (isSystemJobServiceWorker) {
        val remoteWorkerName = workSpec.workerClassName
        val data = s2.h0()
        // The existing input is copied first, then the original worker class name is added under
        // the delegating key.
        data.b(workSpec.input.a)
        data.a.put(
            "androidx.work.multiprocess.RemoteListenableDelegatingWorker.ARGUMENT_REMOTE_LISTENABLE_WORKER_NAME",
            remoteWorkerName,
        )
        return workSpec.copy(
            workerClassName = "androidx.work.multiprocess.RemoteListenableDelegatingWorker",
            input = data.a(),
        )
    }
    return workSpec
}

/**
 * Writes `x ^ y` for the next [length] bytes of both sources into [output], advancing all three buffers.
 *
 * @throws IllegalArgumentException if any buffer has fewer than [length] bytes remaining
 */
fun xor(output: ByteBuffer, x: ByteBuffer, y: ByteBuffer, length: Int) {
    // All bounds are checked before the loop, so on failure no buffer position has moved.
    if (length < 0 || x.remaining() < length ||
        y.remaining() < length || output.remaining() < length
    ) {
        throw IllegalArgumentException(
            "That combination of buffers, offsets and length to xor result in out-of-bond accesses.",
        )
    }
    for (i in 0 until length) {
        output.put((x.get().toInt() xor y.get().toInt()).toByte())
    }
}

/** Returns bytes created by `x[i] ^ y[i]` for all i.  */
fun xorBytes(x: ByteArray, y: ByteArray): ByteArray {
    require(x.size == y.size) { "The lengths of x and y should match." }
    return xorBytesRange(x, y, 0, 0, x.size)
}

/**
 * Returns bytes created by x[i + offset1] ^ y[i + offset2] for all i in range 0 until length.
 */
fun xorBytesRange(
    x: ByteArray,
    y: ByteArray,
    offset1: Int,
    offset2: Int,
    length: Int,
): ByteArray {
    if (length < 0 ||
        x.size - length < offset1 ||
        y.size - length < offset2
    ) {
        throw IllegalArgumentException(
            "That combination of buffers, offsets and length to xor result in out-of-bond accesses.",
        )
    }
    val res = ByteArray(length)
    for (i in 0 until length) {
        res.set(i, (x.get(i + offset1).toInt() xor y.get(i + offset2).toInt()).toByte())
    }
    return res
}

/**
 * Host for dialog destinations. This adds all the started dialog destinations into a [Dialog]
 * composable.
 *
 * @param dialogNavigator the dialog navigator for the app
 */
@Composable
fun DialogHost(dialogNavigator: s1.s_2) {
    val saveableStateHolder = rememberSaveableStateHolder()
    val dialogBackStack by dialogNavigator.b().e.collectAsState()
    val inPlayMode = LocalInspectionMode.current
    // Displayed dialogs are only the ones that are started; in inspection mode the lifecycle is ignored.
    val dialogs =
        remember(dialogBackStack) {
            mutableStateListOf<r1.i_2>().apply {
                this.addAll(
                    dialogBackStack.filter { inPlayMode || it.i.d.a(androidx.lifecycle.o_2.STARTED) },
                )
            }
        }
    populateVisibleList(dialogs, dialogBackStack)
    val inProgressTransitions by dialogNavigator.b().f.collectAsState()
    val dialogsToDispose = remember { mutableStateListOf<r1.i_2>() }
    // dialogsToDispose holds entries whose dialog content is still composed. Each entry leaves it
    // when that content is disposed.
    for (backStackEntry in dialogs) {
        val destination = backStackEntry.c as s1.r_2
        Dialog(
            onDismissRequest = { dialogNavigator.dismiss(backStackEntry) },
            properties = destination.k,
        ) {
            DisposableEffect(backStackEntry) {
                dialogsToDispose.add(backStackEntry)
                onDispose {
                    dialogNavigator.onTransitionComplete(backStackEntry)
                    dialogsToDispose.remove(backStackEntry)
                }
            }
            saveableStateHolder.SaveableStateProvider(backStackEntry) {
                destination.content(backStackEntry)
            }
        }
    }
    // A transition completes only for entries whose dialog content has already left composition.
    LaunchedEffect(inProgressTransitions, dialogsToDispose) {
        inProgressTransitions.forEach { entry ->
            if (!dialogsToDispose.contains(entry)) {
                dialogNavigator.onTransitionComplete(entry)
            }
        }
    }
}

/**
 * Keeps [visibleList] in step with the lifecycle of the entries in [backStack].
 */
@Composable
fun populateVisibleList(
    visibleList: MutableList<r1.i_2>,
    backStack: Collection<r1.i_2>,
) {
    val inPlayMode = LocalInspectionMode.current
    // Displayed elements are only the ones that are STARTED.
    for (entry in backStack) {
        // Keyed on entry.i, so the visibility check reruns when that value changes. The entry is
        // removed when it leaves the back stack.
        DisposableEffect(entry.i) {
            if (inPlayMode || entry.i.d.a(androidx.lifecycle.o_2.STARTED)) {
                if (!visibleList.contains(entry)) {
                    visibleList.add(entry)
                }
            } else {
                visibleList.remove(entry)
            }
            // Later ON_START and ON_STOP events of the entry add it to and remove it from the list.
            val observer = androidx.lifecycle.u { _, event ->
                if (event == androidx.lifecycle.n_2.ON_START && !visibleList.contains(entry)) {
                    visibleList.add(entry)
                }
                if (event == androidx.lifecycle.n_2.ON_STOP) {
                    visibleList.remove(entry)
                }
            }
            entry.i.a(observer)

            onDispose {
                entry.i.b(observer)
                visibleList.remove(entry)
            }
        }
    }
}

fun View?.addDrawListenerSafely(listener: ViewTreeObserver.OnDrawListener) {
    // Registering on a dead observer throws IllegalStateException. The isAlive check handles the
    // common case, and the catch covers the observer dying in between.
    if (this == null || viewTreeObserver == null || !viewTreeObserver.isAlive) {
        return
    }
    try {
        viewTreeObserver.addOnDrawListener(listener)
    } catch (e: IllegalStateException) {
        // Unable to register the on draw listener, no-op
    }
}

/**
 * Ensures that adding this continuation won't exceed the limit of enqueued workers with content
 * uri triggers.
 *
 * @param workDatabase `WorkDatabase` instance to count already enqueued workers
 * @param configuration configuration to read the limit from
 * @param continuation continuation whose work will be added to the database
 * @throws IllegalArgumentException if the limit would be exceeded
 */
fun checkContentUriWorkerLimit(
    workDatabase: WorkDatabase,
    configuration: s2.d_2,
    continuation: t2.m_2,
) {
    val continuations = mutableListOf(continuation)
    var newTotalCount = 0
    while (continuations.isNotEmpty()) {
        val current = continuations.last()
        val work = continuations.removeLast().h
        newTotalCount += work.count { workRequest -> workRequest.b.constraints.b() }
        current.parents?.let { continuations.addAll(it) }
    }
    // early return to avoid slower query to db
    if (newTotalCount == 0) return
    val alreadyScheduledJobs =
        workDatabase.workSpecDao().countNonFinishedContentUriTriggerWorkers()
    // The limit is inclusive. For example, with a limit of 8 and 5 already enqueued, 3 new workers
    // pass and 4 throw.
    if (newTotalCount + alreadyScheduledJobs <= configuration.j) return
    throw IllegalArgumentException(
        "Too many workers with contentUriTriggers are enqueued:\n" +
                "contentUriTrigger workers limit: ${configuration.j};\n" +
                "already enqueued count: $alreadyScheduledJobs;\n" +
                "current enqueue operation count: $newTotalCount.\n" +
                "To address this issue you can: \n" +
                "1. enqueue less workers or batch some of workers with content uri triggers together;\n" +
                "2. increase limit via Configuration.Builder.setContentUriTriggerWorkersLimit;\n" +
                "Please beware that workers with content uri triggers immediately occupy slots in " +
                "JobScheduler so no updates to content uris are missed.",
    )
}

fun joinChunks(
    deque: java.util.ArrayDeque<ByteArray>,
    desiredSize: Int,
): ByteArray =
    when {
        // An empty deque yields an empty array, whatever desiredSize is.
        deque.isEmpty() -> {
            ByteArray(0)
        }
        else -> {
            // A first chunk of exactly desiredSize is returned without copying. For example,
            // chunks of 128 and 512 with desiredSize 300 copy the first 128 bytes and then 172
            // bytes from the second chunk.
            val firstChunk = deque.remove()
            if (firstChunk.size == desiredSize) {
                firstChunk
            } else {
                var remaining = desiredSize - firstChunk.size
                val a = java.util.Arrays.copyOf(firstChunk, desiredSize)
                var aOffset = desiredSize - remaining
                while (remaining > 0) {
                    val chunk = deque.remove()
                    val length = kotlin.math.min(remaining, chunk.size)
                    System.arraycopy(chunk, 0, a, aOffset, length)
                    remaining -= length
                    aOffset += length
                }
                a
            }
        }
    }

/**
 * Concatenates all byte arrays in the input list and returns the result.
 *
 * @throws GeneralSecurityException if the length of the result would be greater than the maximum of
 * signed int.
 */
@Throws(GeneralSecurityException::class)
fun concatBytes(vararg chunks: ByteArray): ByteArray {
    var i = 0
    for (chunk in chunks) {
        // The check is written as a subtraction so that the running total cannot overflow. For
        // example, with i = MAX_VALUE − 10 a chunk of 11 bytes throws.
        if (i > Integer.MAX_VALUE - chunk.size) {
            throw GeneralSecurityException("exceeded size limit")
        }
        i += chunk.size
    }
    val result = ByteArray(i)
    var k = 0
    for (chunk in chunks) {
        System.arraycopy(chunk, 0, result, k, chunk.size)
        k += chunk.size
    }
    return result
}

/**
 * Creates an emoji compat config backed by the system-installed emoji font provider, or null when
 * none is found.
 */
fun createEmojiFontRequest(context: Context): d1.u? {
    val helper: io.sentry.hints.j_2 =
        if (Build.VERSION.SDK_INT >= 28) d1.c_2() else io.sentry.hints.j_2()
    val packageManager: PackageManager = context.packageManager
    m7.t.e(packageManager, "Package manager required to locate emoji font provider")
    val providerIntent = Intent("androidx.content.action.LOAD_EMOJI_FONT")
    var providerInfo: ProviderInfo? = null
    val resolveInfos =
        packageManager.queryIntentContentProviders(providerIntent, 0)
    // Only providers from system-flagged packages are used, and the first one found wins.
    for (resolveInfo in resolveInfos) {
        val info = resolveInfo.providerInfo ?: continue
        val applicationInfo = info.applicationInfo
        if (applicationInfo != null &&
            (applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM
        ) {
            providerInfo = info
            break
        }
    }
    val fontRequest: t0.d_2? = if (providerInfo != null) {
        try {
            val providerAuthority: String = providerInfo.authority
            val providerPackage: String = providerInfo.packageName
            val signatures = helper.g(packageManager, providerPackage)
            val signatureList = ArrayList<ByteArray>()
            signatures.forEach {
                // All signatures go into one inner list, passed as the single certificate set.
                signatureList.add(it.toByteArray())
            }
            t0.d_2(
                providerAuthority,
                providerPackage,
                "emojicompat-emoji-font",
                listOf(signatureList),
            )
        } catch (e: PackageManager.NameNotFoundException) {
            // A missing provider package is logged and turns into a null config.
            Log.wtf("emoji2.text.DefaultEmojiConfig", e)
            null
        }
    } else {
        null
    }
    return if (fontRequest != null) d1.u(d1.t(context, fontRequest)) else null
}

/**
 * Creates a view model factory for Hilt injected view models, or null when the owner has no
 * default factory.
 */
@Composable
fun androidx.lifecycle.h1_2.createHiltViewModelFactory(): androidx.lifecycle.c1_2? =
    if (this is androidx.lifecycle.i_2) {
        var context = LocalContext.current
        val delegateFactory = defaultViewModelProviderFactory
        // Unwrap the context until the hosting activity is found.
        while (true) {
            // The loop walks baseContext until it reaches a d.q_2. A context that is not a
            // ContextWrapper before that point throws IllegalStateException.
            check(context is ContextWrapper) {
                "Expected an activity context for creating a HiltViewModelFactory but instead found: $context"
            }
            if (context is d.q_2) break
            context = context.baseContext
        }
        HiltViewModelFactory.createInternal(context as d.q_2, delegateFactory)
    } else {
        null
    }

fun savedStateDecodeError(serialName: String, decoder: a.a_2): String {
    val decoderClass = decoder::class.simpleName
    return "Cannot deserialize $serialName with '$decoderClass'. This serializer can only be used with SavedStateDecoder. " +
            "Use 'decodeFromSavedState' instead."
}

fun savedStateEncodeError(serialName: String, encoder: a2.h_2): String {
    val encoderClass = encoder::class.simpleName
    return "Cannot serialize $serialName with '$encoderClass'. This serializer can only be used with SavedStateEncoder. " +
            "Use 'encodeToSavedState' instead."
}

/** Returns true when the failed batch should be dropped instead of retried. */
fun shouldRetryFlush(
    e: r6.k0_2,
    batchLimits: i6.b_2,
    eventCount: Int,
    logger: r6.q0_2,
    isRetriableStatusCode: (Int) -> Boolean,
): Boolean {
    val statusCode = e.b
    return when {
        // A status code below 400 keeps the batch for another attempt, as does any code the
        // callback reports as retriable. Only the remaining codes return true.
        statusCode < 400 -> {
            logger.log("Flushing failed with $statusCode, let's try again soon.")
            false
        }
        // The batch is only shrunk when there is more than one event and the limit is above 1. For
        // example, a = 100 with 30 events gives a = 15, and b = 20 becomes 10, capped at 15 and at
        // least 1.
        statusCode == 413 && eventCount > 1 && batchLimits.a > 1 -> {
            val suggestedMax = (min(batchLimits.a, eventCount) / 2).coerceAtLeast(1)
            batchLimits.a = suggestedMax
            batchLimits.b = (batchLimits.b / 2).coerceAtMost(suggestedMax).coerceAtLeast(1)
            logger.log("Flushing failed with $statusCode, let's try again with a smaller batch.")
            false
        }
        isRetriableStatusCode(statusCode) -> {
            logger.log("Flushing failed with $statusCode, let's try again soon.")
            false
        }
        else -> true
    }
}

@Suppress("UNCHECKED_CAST")
fun readEventField(
    event: io.sentry.n4_2,
    name: String,
    reader: io.sentry.g3_2,
    logger: ILogger,
): Boolean =
    when (name) {
        "debug_meta" -> {
            event.o = reader.i0(logger, io.sentry.clientreport.a_2(8)) as io.sentry.protocol.f_2?
            true
        }
        "server_name" -> {
            event.l = reader.D()
            true
        }
        "contexts" -> {
            val contexts = io.sentry.clientreport.a_2.c(reader, logger)
            event.c.l(contexts)
            true
        }
        "environment" -> {
            event.h = reader.D()
            true
        }
        "breadcrumbs" -> {
            event.n = reader.q0(logger, io.sentry.d_2(0))
            true
        }
        "sdk" -> {
            event.d_3 = reader.i0(logger, io.sentry.clientreport.a_2(21)) as io.sentry.protocol.u?
            true
        }
        "dist" -> {
            event.m = reader.D()
            true
        }
        "tags" -> {
            event.f = io.sentry.util.b_2.o(reader.l0() as Map<String, String>?)
            true
        }
        "user" -> {
            event.j = reader.i0(logger, io.sentry.protocol.d0(2)) as io.sentry.protocol.j0_2?
            true
        }
        "extra" -> {
            event.p = io.sentry.util.b_2.o(reader.l0() as Map<String, Any>?)
            true
        }
        "event_id" -> {
            event.b = reader.i0(logger, io.sentry.clientreport.a_2(23)) as io.sentry.protocol.w_2?
            true
        }
        "release" -> {
            event.g = reader.D()
            true
        }
        "request" -> {
            event.e = reader.i0(logger, io.sentry.clientreport.a_2(19)) as io.sentry.protocol.r_2?
            true
        }
        "platform" -> {
            event.i = reader.D()
            true
        }
        else -> false
    }

fun View.parentOrDisjointParent(): ViewParent? {
    parent?.let { return it }
    // Views in a separate window may record their logical parent in a tag.
    return getTag(R.id.view_tree_disjoint_parent) as? ViewParent
}

/** Moves the WorkManager database and its extra files into the no-backup directory. */
fun migrateWorkDatabase(context: Context) {
    val defaultDatabase = context.getDatabasePath("androidx.work.workdb")
    // Nothing is moved unless the main database file exists, including its suffix files.
    if (defaultDatabase.exists()) {
        s2.z.d().a(t2.p_2.a, "Migrating WorkDatabase to the no-backup directory")
        val defaultDatabasePath = context.getDatabasePath("androidx.work.workdb")
        val noBackupDatabasePath = File(context.noBackupFilesDir, "androidx.work.workdb")
        val paths = t2.p_2.b.associate { suffix ->
            File(defaultDatabasePath.path + suffix) to File(noBackupDatabasePath.path + suffix)
        } + (defaultDatabasePath to noBackupDatabasePath)
        for ((source, target) in paths) {
            if (source.exists()) {
                // An existing target is overwritten by the rename, and this is only logged.
                if (target.exists()) {
                    s2.z.d().g(t2.p_2.a, "Over-writing contents of $target")
                }
                // A failed rename is only logged. The source stays in place and no exception is
                // raised.
                val message = if (source.renameTo(target)) {
                    "Migrated ${source}to $target"
                } else {
                    "Renaming $source to $target failed"
                }
                s2.z.d().a(t2.p_2.a, message)
            }
        }
    }
}

/** Passes the entries of [map] to [fetchBlock] in batches of at most 999. */
fun <K, V> fetchInBatches(map: HashMap<K, V>, fetchBlock: (HashMap<K, V>) -> Unit) {
    val batch = HashMap<K, V>(999)
    var count = 0
    // The same batch map is cleared and refilled after each call, so fetchBlock must not keep a
    // reference to it. For example, 2 000 entries give calls of 999, 999 and 2.
    for (key in map.keys) {
        @Suppress("UNCHECKED_CAST")
        batch[key] = map[key] as V
        count++
        if (count == 999) {
            fetchBlock(batch)
            batch.clear()
            count = 0
        }
    }
    if (count > 0) {
        fetchBlock(batch)
    }
}

fun View?.removeOnPreDrawListenerSafely(listener: io.sentry.android.replay.d0) {
    // The isAlive check and the catch mirror addDrawListenerSafely.
    if (this == null || viewTreeObserver == null || !viewTreeObserver.isAlive) {
        return
    }
    try {
        viewTreeObserver.removeOnPreDrawListener(listener)
    } catch (e: IllegalStateException) {
        // Unable to remove the on pre-draw listener, no-op
    }
}
