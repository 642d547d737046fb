/*
 * Contract a host implements to receive chosen keywords and supply the card id.
 */
package app.ui

interface SuggestCallback {
    fun onKeywordSelected(keyword:String)
    fun getCardId():String
}
