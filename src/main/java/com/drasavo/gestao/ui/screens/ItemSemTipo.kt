package com.drasavo.gestao.ui.screens

// Default content type for lazy list items: none
object ItemSemTipo : (Any?) -> Nothing? {
    /**
     * Returning null gives every item the same content type, so any item's composition can be
     * reused for another.
     */
    override fun invoke(item: Any?): Nothing? = null
}
