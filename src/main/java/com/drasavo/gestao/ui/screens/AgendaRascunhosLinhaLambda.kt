/*
 * Renders one row of the agenda's draft list for a trip that is either a draft or cancelled. The
 * row shows the departure date and time, a status badge, the client and the route, and two action
 * buttons. It keeps no state of its own: every change goes through the MutableState holders the
 * caller passes in, so the parent sees the updates directly. The Details button only sets detalhes
 * and clears recuperarExclusoes. The restore button passes the trip, database, account ids and the
 * caller's scope to alterarExclusaoLocal or restaurarViagemCancelada.
 */
package com.drasavo.gestao.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drasavo.gestao.data.local.AppDatabase
import com.drasavo.gestao.data.model.ViagemEntity
import com.drasavo.gestao.data.remote.IdentidadeOficial
import kotlinx.coroutines.CoroutineScope

/**
 * ehCancelada only picks the badge text and colours, while ehExcluida only picks the button label
 * and which routine runs. The two flags are independent, so a row can show the Cancelada badge and
 * still take the exclusion path.
 */
@Composable
internal fun AgendaRascunhosLinhaLambda(
    ehCancelada: Boolean,
    alvo: ViagemEntity,
    gravando: MutableState<Boolean>,
    ehExcluida: Boolean,
    scope: CoroutineScope,
    ctx: Context,
    db: AppDatabase,
    contaLocal: String,
    uid: String,
    identidadeOficial: MutableState<IdentidadeOficial?>,
    idsExcluidos: MutableState<Set<String>>,
    avisoExclusao: MutableState<String?>,
    excluirLocal: MutableState<ViagemEntity?>,
    detalhes: MutableState<ViagemEntity?>,
    recuperarExclusoes: MutableState<Boolean>,
) {
    Column(
        Modifier.padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(
            Modifier.fillMaxWidth(),
            Arrangement.SpaceBetween,
            Alignment.CenterVertically,
        ) {
            // The time suffix is added only when horaSaida is non-null: a time of 08:30 gives the
            // date followed by " às 08:30", and a null time leaves the date alone.
            Text(dataBrasileira(alvo.dataSaida) + (alvo.horaSaida?.let { " às $it" } ?: ""), fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Surface(
                shape = RoundedCornerShape(4.dp),
                color = Color(if (ehCancelada) 0xFFFFEBEE else 0xFFECEFF1),
            ) {
                Text(
                    if (ehCancelada) "Cancelada" else "Rascunho",
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                    color = Color(if (ehCancelada) 0xFF8A4B00 else 0xFF24506B),
                    fontSize = 10.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
            }
        }
        Text("${alvo.clienteNome} • ${alvo.origem} → ${alvo.destino}", fontSize = 13.sp)
        Row(
            Modifier.fillMaxWidth().padding(top = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Opening details also sets recuperarExclusoes to false, as the restore button does,
            // so either action clears that flag.
            OutlinedButton(
                onClick = { detalhes.value = alvo; recuperarExclusoes.value = false },
                modifier = Modifier.weight(1f).heightIn(min = 40.dp),
            ) { Text("Detalhes", maxLines = 1, overflow = TextOverflow.Ellipsis) }
            // Disabled whenever gravando is true; the same state is passed to both routines below.
            Button(
                enabled = !gravando.value,
                onClick = {
                    recuperarExclusoes.value = false
                    // Excluded trips are recovered locally; cancelled ones are restored.
                    if (ehExcluida) {
                        // This path also receives the identity, excluded-id set, detail and
                        // exclusion-dialog states, with the trip and a trailing false as the last
                        // arguments.
                        alterarExclusaoLocal(scope, gravando, ctx, db, contaLocal, uid, identidadeOficial, idsExcluidos, detalhes, avisoExclusao, excluirLocal, alvo, false)
                    } else {
                        // Only the notice state is passed here, not idsExcluidos, detalhes or
                        // excluirLocal.
                        restaurarViagemCancelada(scope, gravando, ctx, db, contaLocal, uid, avisoExclusao, alvo)
                    }
                },
                modifier = Modifier.weight(1f).heightIn(min = 40.dp),
            ) {
                Icon(Icons.Default.Restore, null, Modifier.size(21.dp).padding(end = 4.dp))
                // Two centred lines let the label wrap inside the half-width button, while the
                // Details label is cut to one line with an ellipsis.
                Text(if (ehExcluida) "Recuperar" else "Restaurar", maxLines = 2, textAlign = TextAlign.Center, lineHeight = 13.sp)
            }
        }
    }
}
