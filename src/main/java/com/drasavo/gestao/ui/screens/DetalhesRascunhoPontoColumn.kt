/*
 * Renders one itinerary point of a draft trip as a card column: a numbered title, an optional
 * address line, an optional warning, and, only when complementary data may be edited, rows of
 * move-up, move-down, edit and delete buttons. The move handlers come from
 * DetalhesRascunhoTrocarOrdemTrue and DetalhesRascunhoTrocarOrdemFalse, which receive the shared
 * trip, list, entry, note and error states together with the database and coroutine scope. Every
 * button is disabled while trabalhando is true.
 */
package com.drasavo.gestao.ui.screens

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.drasavo.gestao.data.local.AppDatabase
import com.drasavo.gestao.data.model.LancamentoFinanceiroEntity
import com.drasavo.gestao.data.model.PontoItinerarioEntity
import com.drasavo.gestao.data.model.ViagemEntity
import com.drasavo.gestao.domain.ItemObservacaoInteligente

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ColumnScope.DetalhesRascunhoPontoColumn(
    indice: Int,
    ponto: PontoItinerarioEntity,
    alertaEnd: String?,
    podeEditarDadosComplementares: Boolean,
    pontos: List<PontoItinerarioEntity>,
    trabalhando: MutableState<Boolean>,
    scope: CoroutineScope,
    ida: MutableState<List<PontoItinerarioEntity>>,
    retorno: MutableState<List<PontoItinerarioEntity>>,
    erro: MutableState<String?>,
    db: AppDatabase,
    empresaId: String,
    viagem: MutableState<ViagemEntity>,
    prefsObs: SharedPreferences,
    lancamentos: MutableState<List<LancamentoFinanceiroEntity>>,
    observacoes: MutableState<List<ItemObservacaoInteligente>>,
    editarPonto: MutableState<PontoItinerarioEntity?>,
    excluirPonto: MutableState<PontoItinerarioEntity?>,
) {
    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // indice is zero-based, so indice 0 with tipo "coleta" shows "1. Coleta — …". The name
        // comes from nomeLocal, with endereco as the fallback.
        Text("${indice + 1}. ${ponto.tipo.replaceFirstChar { c -> c.uppercase() }} — ${ponto.nomeLocal ?: ponto.endereco}", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        // The address gets its own line only when the title used nomeLocal, so it is never shown
        // twice.
        if (ponto.endereco?.isNotBlank() == true && ponto.nomeLocal != null) Text(ponto.endereco)
        // The warning appears only when alertaEnd is non-null.
        alertaEnd?.let { Text(it, color = Color(0xFFB25900), fontSize = 13.sp, fontWeight = FontWeight.Medium) }
        if (podeEditarDadosComplementares) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // Disabled on the first point, since indice 0 has nothing above it.
                OutlinedButton(onClick = DetalhesRascunhoTrocarOrdemTrue(ponto, scope, trabalhando, ida, retorno, erro, db, empresaId, viagem, prefsObs, lancamentos, observacoes), modifier = Modifier.weight(1f).heightIn(min = 52.dp), enabled = !trabalhando.value && indice > 0) { Text("↑ Subir") }
                // Disabled on the last point. For example, with three points lastIndex is 2, so
                // indice 2 cannot move down.
                OutlinedButton(onClick = DetalhesRascunhoTrocarOrdemFalse(ponto, scope, trabalhando, ida, retorno, erro, db, empresaId, viagem, prefsObs, lancamentos, observacoes), modifier = Modifier.weight(1f).heightIn(min = 52.dp), enabled = !trabalhando.value && indice < pontos.lastIndex) { Text("↓ Descer") }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // remember keeps the same handler object across recompositions and builds a new
                // one only when editarPonto or ponto changes.
                OutlinedButton(onClick = remember(editarPonto, ponto) { DetalhesRascunhoEditarPontoAction(ponto, editarPonto) }, modifier = Modifier.weight(1f).heightIn(min = 52.dp), enabled = !trabalhando.value) { Text("Editar") }
                OutlinedButton(onClick = remember(excluirPonto, ponto) { DetalhesRascunhoExcluirPontoAction(ponto, excluirPonto) }, modifier = Modifier.weight(1f).heightIn(min = 52.dp), enabled = !trabalhando.value) { Text("Excluir") }
            }
        }
    }
}
