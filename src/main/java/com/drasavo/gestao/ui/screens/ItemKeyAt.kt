/*
 * Maps a list index to the key that key computes for that item.
 */
package com.drasavo.gestao.ui.screens

class ItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
