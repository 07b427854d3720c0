/*
 * Renders the red confirm button for a reversal. A click first sets the shared dialog-target state
 * to null and only then passes the captured entry to onEstornar. Because of that order, the
 * selection is already cleared even if the callback throws.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

import com.drasavo.gestao.data.model.LancamentoFinanceiroEntity

internal class EstornarButtonContent(
    private val alvoEstorno: LancamentoFinanceiroEntity,
    private val onEstornar: (LancamentoFinanceiroEntity) -> Unit,
    private val lancamentoParaEstornoDialog: MutableState<LancamentoFinanceiroEntity?>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
                // The entry comes from the constructor, not from the state, so it survives the
                // state being cleared.
                Button(
                    onClick = {
                        lancamentoParaEstornoDialog.value = null
                        onEstornar(alvoEstorno)
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFB52D43))
                ) { Text("Estornar") }
    }
}
