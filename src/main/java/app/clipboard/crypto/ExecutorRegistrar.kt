/*
 * Supplies Firebase component factories that fetch a qualified Executor from the
 * ComponentContainer and turn it into a coroutine dispatcher. The four shared instances in the
 * companion differ only by variant. The variant is read each time create runs to choose the
 * qualifier, so one instance always yields the same kind of dispatcher.
 */
package app.clipboard.crypto

import com.google.firebase.annotations.concurrent.Background
import com.google.firebase.annotations.concurrent.Blocking
import com.google.firebase.annotations.concurrent.Lightweight
import com.google.firebase.annotations.concurrent.UiThread
import com.google.firebase.components.ComponentContainer
import com.google.firebase.components.ComponentFactory
import com.google.firebase.components.Qualified
import java.util.concurrent.Executor
import kotlinx.coroutines.asCoroutineDispatcher

/**
 * 创建一个注册器
 * @param variant 开关
 */
class ExecutorRegistrar(
	val variant:Int
) :ComponentFactory<Any>{
	/**
	 * Preset factories, each built once and shared by every caller.
	 */
	companion object{
		@JvmField
		val backgroundExecutor: ExecutorRegistrar=
				ExecutorRegistrar(0)

		@JvmField
		val lightweightExecutor: ExecutorRegistrar= 
				ExecutorRegistrar(1)

		@JvmField
		val blockingExecutor: ExecutorRegistrar=
				ExecutorRegistrar(2)

		@JvmField
		val defaultExecutor: ExecutorRegistrar=
				ExecutorRegistrar(3)
	}
	
	/**
	 * variant picks the qualifier for the Executor lookup: 0 Background, 1 Lightweight, 2 Blocking.
	 * Any other value, not just 3, falls to UiThread. The found Executor becomes a coroutine dispatcher.
	 */
	override fun create(container: ComponentContainer): Any =
			when(variant) {
				// The dispatcher wraps the container's executor, so coroutines dispatched on it
				// run on that executor's threads.
				0 -> container.get(
						Qualified.qualified(
								Background::class.java,
								Executor::class.java
						)
					).asCoroutineDispatcher()
				
				1 -> container.get(
						Qualified.qualified(
								Lightweight::class.java,
								Executor::class.java
						)
					).asCoroutineDispatcher()
				
				2 -> container.get(
						Qualified.qualified(
								Blocking::class.java,
								Executor::class.java
						)
					).asCoroutineDispatcher()
				
				else -> container.get(
						Qualified.qualified(
								UiThread::class.java,
								Executor::class.java
						)
					).asCoroutineDispatcher()
			}
}
