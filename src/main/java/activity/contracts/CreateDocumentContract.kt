/*
 * Builds a document-creation intent with the given MIME type and the string input as title, then
 * yields the picked Uri only on RESULT_OK.
 */
package activity.contracts

import android.app.Activity
import android.content.Context
import android.content.Intent

/**
 * 创建文档相关合约
 */
class CreateDocumentContract(
	val mimeType: String
) : IntentContract(){
	override fun createIntent(context: Context, input: Any?): Intent =
			Intent(Intent.ACTION_CREATE_DOCUMENT)
					.setType(mimeType).putExtra(Intent.EXTRA_TITLE, input as String)

	/**
	 * The cast throws unless input is a String, and no synchronous result is ever given.
	 */
	override fun getSynchronousResult(context: Context, input: Any?): AutoDownloadResult? {
		input as String
		return null
	}
	
	override fun parseResult(intent: Intent?, resultCode: Int): Any? =
			intent?.takeIf{resultCode== Activity.RESULT_OK }?.data
}
