/*
 * Shows a clear-search button only while the shared search text is non-empty; clicking it empties
 * that text, which removes the button again.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Suppress("unused")
internal class BuscaIconButton(private val busca: MutableState<String>) {
    @Composable
    operator fun invoke() {
        // Clear button only while there is search text
        if (busca.value.isNotEmpty()) {
            // The click handler is remembered per state object, so recompositions reuse the same
            // instance.
            IconButton(remember(busca) { LimparBuscaClick(busca) }, content = IconeLimparBusca.clearSearchIcon)
        }
    }
}
