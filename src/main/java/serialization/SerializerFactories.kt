/*
 * Holds four factories, two for values and keys and two for their descriptors, each wrapping its
 * own lambda in either c_2 or FactoryCache.
 */
package serialization

import androidx.compose.ui.text.d_2
import com.pritabex.app.data.repository.RepositoryLambda
import io.sentry.internal.debugmeta.c_2
import serializers.ActionScope
import serializers.FactoryCache

object SerializerFactories {
    val keyFactory = run {
        val hd5 = RepositoryLambda(14)
        // ActionScope.useAlternateCache is read once when this object is first initialized; later
        // changes to it do not swap the choice.
        if (ActionScope.useAlternateCache) c_2(hd5) else FactoryCache(hd5)
    }

    val valueFactory = run {
        val hd5 = RepositoryLambda(15)
        if (ActionScope.useAlternateCache) c_2(hd5) else FactoryCache(hd5)
    }

    val keyDescriptorFactory = run {
        val emd5 = d_2(10)
        if (ActionScope.useAlternateCache) c_2(emd5) else FactoryCache(emd5)
    }

    val valueDescriptorFactory = run {
        val emd5 = d_2(11)
        if (ActionScope.useAlternateCache) c_2(emd5) else FactoryCache(emd5)
    }
}
