/*
 * Chooses the proxies to try for a connection. An explicit proxy is used alone. A URL without a
 * host, or a selector that returns null or an empty list, yields only NO_PROXY. Otherwise the
 * selector's list is returned as an immutable copy.
 */
package net.seldevo

import okhttp3.Address
import okhttp3.internal.immutableListOf
import okhttp3.internal.toImmutableList
import java.net.Proxy

internal class ProxyListProvider(
    private val selector: ConnectionRouter,
    private val proxy: Proxy?,
    private val address: Address
) : () -> List<Proxy> {
    
    override fun invoke(): List<Proxy> {
        if (proxy != null) {
            return listOf(proxy)
        }
        
        val uri = address.url.toUri()
        
        if (uri.host == null) {
            return immutableListOf(Proxy.NO_PROXY)
        }
        
        // The selector is taken from the ConnectionRouter's own address, not from the address
        // passed to this class.
        val proxiesOrNull = selector.address.proxySelector.select(uri)
        if (proxiesOrNull == null || proxiesOrNull.isEmpty()) {
            return immutableListOf(Proxy.NO_PROXY)
        }
        
        return proxiesOrNull.toImmutableList()
    }
}
