/*
 * Gets the content type for an index by applying contentType to the item at that position.
 */
package com.drasavo.gestao.ui.screens

class ItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
