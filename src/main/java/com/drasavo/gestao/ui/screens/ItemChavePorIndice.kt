package com.drasavo.gestao.ui.screens

// Resolves a lazy list item's key from its position
class ItemChavePorIndice(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * `index` must fall within `items`, otherwise the list access throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
