package net.seldevo

import okhttp3.Address

/**
 * Chooses the routes for connections to one address; ProxyListProvider reads the address's proxy
 * selector from it.
 */
class ConnectionRouter(val address: Address)
