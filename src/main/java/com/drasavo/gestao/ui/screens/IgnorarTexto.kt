/*
 * Text callback that discards every value it receives, changing no state.
 */
package com.drasavo.gestao.ui.screens

private object IgnorarTexto : (String) -> Unit {

    override fun invoke(v: String): Unit = Unit
}
