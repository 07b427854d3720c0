/*
 * Links the local agenda to the company of a given official identity as a zero-argument callback.
 * Invoking it marks the screen busy and calls VinculoAgendaLocal.associar in the caller's
 * coroutine scope. It then writes either the returned identity and a success message or an error
 * message into Compose states that the caller owns. Every attempt ends by clearing the busy flag
 * and closing the link dialog.
 */
package com.drasavo.gestao.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.drasavo.gestao.data.local.VinculoAgendaLocal
import com.drasavo.gestao.data.remote.IdentidadeOficial
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Implementing () -> Unit lets an instance be passed directly as an onClick-style callback. All
 * the state it touches is passed in, so it keeps nothing between invocations.
 */
internal class VincularAgendaEmpresa(private val scope: CoroutineScope, private val gravando: MutableState<Boolean>, private val ctx: Context, private val uid: String, private val contaLocal: String, private val id: IdentidadeOficial, private val identidadeOficial: MutableState<IdentidadeOficial?>, private val mensagemSucesso: MutableState<String?>, private val erro: MutableState<String?>, private val vinculoDialog: MutableState<IdentidadeOficial?>) : () -> Unit {
    override fun invoke() {
        // gravando is set before the launch so the busy state shows at once. The finally block
        // clears it on both success and failure.
        gravando.value = true
        scope.launch {
            try {
                // id.empresa.id selects the company. Only a successful return replaces
                // identidadeOficial, so a failure leaves the previous identity in place.
                val resultado = VinculoAgendaLocal.associar(ctx, uid, contaLocal, id.empresa.id)
                identidadeOficial.value = resultado
                mensagemSucesso.value = "Agenda associada. As operações continuam pendentes até você conferir e confirmar o envio."
            } catch (e: Exception) {
                // Falls back to a fixed message when the exception has no message.
                erro.value = e.message ?: "Associação não concluída. Dados preservados."
            } finally {
                gravando.value = false
                // The dialog also closes on failure, and the error then shows through erro.
                vinculoDialog.value = null
            }
        }
    }
}
