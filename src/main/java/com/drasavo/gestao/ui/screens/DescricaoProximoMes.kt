/*
 * Gives the next-month control a fixed content description for screen readers; the text is
 * hard-coded and is the same on every call.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

internal object DescricaoProximoMes : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = "Próximo mês"
    }
}
