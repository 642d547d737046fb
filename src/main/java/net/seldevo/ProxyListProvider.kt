package net.seldevo

import hb.v_2
import java.net.Proxy

internal class ProxyListProvider(
    private val selector: ConnectionRouter,
    private val proxy: Proxy?,
    private val address: v_2
) : () -> List<Proxy> {
    
    override fun invoke(): List<Proxy> {
        // An explicitly given proxy is used alone, and the selector is never consulted.
        if (proxy != null) {
            return listOf(proxy)
        }
        
        val uri = address.n()
        
        // With no host, or when the selector returns null or nothing, the list falls back to
        // Proxy.NO_PROXY.
        if (uri.host == null) {
            return ib.b.m(Proxy.NO_PROXY)
        }
        
        val proxiesOrNull = selector.address.i().select(uri)
        if (proxiesOrNull == null || proxiesOrNull.isEmpty()) {
            return ib.b.m(Proxy.NO_PROXY)
        }
        
        return ib.b.y(proxiesOrNull)
    }
}
