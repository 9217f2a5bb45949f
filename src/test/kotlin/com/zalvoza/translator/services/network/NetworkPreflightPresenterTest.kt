/*
 * Checks that NetworkPreflightPresenter runs an action only when the provider reports Available.
 * The provider's getter reads a local variable, so changing status between calls changes what the
 * presenter sees.
 */
package com.zalvoza.translator.services.network

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class NetworkPreflightPresenterTest {
    @Test
    fun offlineBlocksTheOperationAndNamesTheFeatureUntilOnline() = runBlocking {
        var status = NetworkReachabilityStatus.Unavailable
        val presenter = NetworkPreflightPresenter(object : NetworkReachabilityProviding {
            override val currentStatus get() = status
        })
        var runs = 0

        // While unavailable, the block is skipped and dialogState holds a message built from the
        // feature name passed in.
        presenter.performWhenNetworkAvailable("情景练习") { runs += 1 }
        assertEquals(0, runs)
        assertEquals("情景练习需要联网才能使用，请检查网络连接后重试", presenter.dialogState.value?.message)

        status = NetworkReachabilityStatus.Available
        // Once Available, the same call runs the block exactly once and clears the earlier dialog
        // to null.
        presenter.performWhenNetworkAvailable("情景练习") { runs += 1 }
        assertEquals(1, runs)
        assertNull(presenter.dialogState.value)
    }
}
