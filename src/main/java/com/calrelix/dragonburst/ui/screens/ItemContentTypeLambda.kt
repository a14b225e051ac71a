/*
 * Turns an item-based content-type function into an index-based one over a fixed list.
 */
package com.calrelix.dragonburst.ui.screens

class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
