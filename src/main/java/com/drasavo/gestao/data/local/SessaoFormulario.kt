/*
 * Holds a form's fields in EstadoFormulario and writes each new state to disk through
 * FormularioDuravel. Both methods replace estado only after that write succeeds. A failed write
 * sets erro instead of throwing.
 */
package com.drasavo.gestao.data.local

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class SessaoFormulario(
    val context: Context,
    var estado: EstadoFormulario,
) {
    var erro: String? by mutableStateOf(null)
    var bloqueado = false

    fun inicializar(valores: Map<String, String>) {
        // Existing fields win over the given defaults: with valores {a=1,b=2} and campos {a=9},
        // combinado is {a=9,b=2}.
        val combinado = valores + estado.campos
        if (combinado != estado.campos) {
            try {
                val proximo = estado.copy(campos = combinado)
                FormularioDuravel.gravar(context, proximo)
                estado = proximo
            } catch (_: Exception) {
                erro = "Não foi possível preservar o formulário em disco. Não prossiga com a gravação."
            }
        }
    }

    fun alterar(chave: String, valor: String): Boolean {
        // When bloqueado is set, the edit is refused and neither estado nor erro changes.
        if (bloqueado) return false
        return try {
            val proximo = estado.copy(campos = estado.campos + (chave to valor))
            FormularioDuravel.gravar(context, proximo)
            estado = proximo
            erro = null
            true
        } catch (_: Exception) {
            erro = "Não foi possível preservar a última alteração em disco. O campo manteve o valor anterior. Tente novamente antes de sair."
            false
        }
    }

}
