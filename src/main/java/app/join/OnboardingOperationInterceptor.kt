/*
 * Aborts an OkHttp call with an IOException when the token store no longer treats the given
 * operation as current; otherwise it passes the request on unchanged.
 */
package app.join

import java.io.IOException

import app.auth.SessionHolder
import okhttp3.Interceptor
import okhttp3.Response

internal class OnboardingOperationInterceptor(
    private val viewModel: SignInViewModel,
    private val operation: SessionHolder,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        if (!viewModel.tokenStore.isOperationCurrent(operation)) {
            throw IOException("onboarding_operation_changed")
        }
        return chain.proceed(chain.request())
    }
}
