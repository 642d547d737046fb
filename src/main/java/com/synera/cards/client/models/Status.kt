/*
 * Lists the three states of a load, each overriding toString to return its own name.
 */
package com.synera.cards.client.models

enum class Status {
    RUNNING {
        override fun toString(): String {
            return "RUNNING"
        }
    },
    SUCCESS{
        override fun toString(): String {
            return "SUCCESS"
        }
    },
    FAILED{
        override fun toString(): String {
            return "FAILED"
        }
    }
}
