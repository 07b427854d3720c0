/*
 * A date callback that ignores its argument, for places where a (String) -> Unit is required but
 * nothing should happen.
 */
package com.drasavo.gestao.ui.screens

internal object CalendarioSemAcao : (String) -> Unit {
    override fun invoke(data: String) {
    }
}
