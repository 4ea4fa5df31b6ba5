package app.clipboard.crypto

import java.util.concurrent.Executor
import k5.e_2
import k5.s_2
import k5.u
import w7.d0

/**
 * 创建一个注册器
 * @param variant 开关
 */
class ExecutorRegistrar(
	val variant:Int
) :e_2{
	/**
	 * Shared presets, one per variant, so callers need not construct new registrars.
	 */
	companion object{
		@JvmField
		val blockingExecutor: ExecutorRegistrar=
				ExecutorRegistrar(0)

		@JvmField
		val lightweightExecutor: ExecutorRegistrar= 
				ExecutorRegistrar(1)

		@JvmField
		val backgroundExecutor: ExecutorRegistrar=
				ExecutorRegistrar(2)

		@JvmField
		val defaultExecutor: ExecutorRegistrar=
				ExecutorRegistrar(3)
	}
	
	/**
	 * variant picks the j5 qualifier for the Executor lookup: 0 a_2, 1 c_2, 2 b_2. Any other
	 * value, not just 3, falls to d_2. The found Executor is passed to d0.f.
	 */
	override fun k(container: u): Any =
			when(variant) {
				0 -> d0.f(
						container.e(
								s_2(
										j5.a_2::class.java,
										Executor::class.java
								)
						) as Executor
					)
				
				1 -> d0.f(
					container.e(
						s_2(
								j5.c_2::class.java,
								Executor::class.java
						)
					) as Executor
				)
				
				2 -> d0.f(
					container.e(
						s_2(
								j5.b_2::class.java,
								Executor::class.java
						)
					) as Executor
				)
				
				else -> d0.f(
					container.e(
						s_2(
								j5.d_2::class.java,
								Executor::class.java
						)
					) as Executor
				)
			}
}
