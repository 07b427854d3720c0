/*
 * A function that ignores its argument and always returns null.
 */
package com.drasavo.gestao.ui.screens

object NoItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
