package activity.contracts

import android.content.Context
import android.content.Intent

/**
 * 活动回调合約
 */
abstract class IntentContract{
	/**
	 * 创建基本Intent
	 * @param context 上下文
	 * @param input 输入参数
	 */
	abstract fun createIntent(context: Context,input: Any?): Intent

	/**
	 * 处理结果
	 * @param intent Intent
	 * @param resultCode 结果代码
	 */
	abstract fun parseResult(intent: Intent?, resultCode: Int): Any?

	/**
	 * 在直接返回结果时返回非空值
	 * @param context 上下文
	 * @param input 输入参数
	 */
	open fun getSynchronousResult(context: Context, input: Any?): AutoDownloadResult?{
		// Null means no direct result, so the caller must launch the intent and use parseResult.
		return null
	}
}
