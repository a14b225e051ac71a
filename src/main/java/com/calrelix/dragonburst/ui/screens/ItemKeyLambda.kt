/*
 * Maps a list index to the key that the wrapped function gives for that item.
 */
package com.calrelix.dragonburst.ui.screens

class ItemKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
