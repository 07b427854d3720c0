/*
 * Holds the cancel-trip explanation, saying the trip moves to history while its accounting records
 * stay preserved, as a receiver-free composable lambda.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("FunctionName")
internal object TextoCancelarViagem {
    @Suppress("UNUSED_VALUE")
    val conteudo: @Composable () -> Unit =
        {
            Text("A viagem sairá da agenda ativa da empresa e será movida para o Histórico e Viagens Excluídas/Canceladas. Todos os registros contábeis e lançamentos financeiros permanecem 100% preservados.")
        }
}
