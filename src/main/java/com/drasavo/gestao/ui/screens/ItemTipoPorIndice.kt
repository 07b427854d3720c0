package com.drasavo.gestao.ui.screens

// Resolves a lazy list item's content type from its position
class ItemTipoPorIndice(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * `index` must fall within `items`, otherwise the list access throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
