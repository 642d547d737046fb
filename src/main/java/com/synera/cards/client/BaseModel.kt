package com.synera.cards.client

/**
 * The common part of a booking reply: statusCode 200 is success, 401 means the session is gone,
 * and statusMsg is the server's message.
 */
open class BaseModel(
    var statusCode: Int = 0,
    var statusMsg: String? = null
)
