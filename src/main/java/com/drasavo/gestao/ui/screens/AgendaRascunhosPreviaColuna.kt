/*
 * Renders the summary card for an assisted CSV import preview from a PreviaImportacao: totals,
 * status counts, trips already on the agenda, collapsible pending-check and new-trip lists, and
 * any errors. The mostrarPendencias and mostrarItens flags are read during composition to decide
 * whether those lists expand, and their toggle buttons receive the same holders. The import button
 * passes every shared state holder, plus the database, account and context, to a
 * ConfirmarImportacaoAcao. The discard button receives previaImportacao.
 */
package com.drasavo.gestao.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drasavo.gestao.data.local.AppDatabase
import com.drasavo.gestao.data.model.LoteImportacaoEntity
import com.drasavo.gestao.data.model.ViagemEntity
import com.drasavo.gestao.domain.PreviaImportacao
import com.drasavo.gestao.ui.theme.VepcTokens
import kotlinx.coroutines.CoroutineScope

// Card content showing the preview of an assisted CSV import before it is loaded into the agenda.
internal class AgendaRascunhosPreviaColuna(
   private val previa: PreviaImportacao,
   private val mostrarPendencias: MutableState<Boolean>,
   private val mostrarItens: MutableState<Boolean>,
   private val previaImportacao: MutableState<PreviaImportacao?>,
   private val importandoLote: MutableState<Boolean>,
   private val scope: CoroutineScope,
   private val csvImportadoTexto: MutableState<String?>,
   private val erro: MutableState<String?>,
   private val mensagemSucesso: MutableState<String?>,
   private val db: AppDatabase,
   private val contaLocal: String,
   private val ctx: Context,
   private val ultimoLote: MutableState<LoteImportacaoEntity?>,
   private val registros: MutableState<List<ViagemEntity>>,
   private val resumoSincronizacao: MutableState<String?>,
   private val ultimaViagemNotificada: MutableState<ViagemEntity?>,
) {
   /**
    * Reads several MutableState values, so Compose recomposes this content whenever any of them
    * changes.
    */
   @Composable
   fun ColumnScope.invoke() {
      Column(
         modifier = Modifier.padding(16.dp),
         verticalArrangement = Arrangement.spacedBy(8.dp),
      ) {
         Text(
            text = "PR\u00C9VIA DA IMPORTA\u00C7\u00C3O ASSISTIDA",
            color = VepcTokens.AzulInstitucional,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
         )
         Text(text = "Total de viagens no arquivo: " + previa.total, fontWeight = FontWeight.SemiBold)
         // Prints the three status counts side by side, for example confirmadas 3, realizadas 1
         // and aConferir 2 give "• 3 Confirmadas | 1 Realizadas | 2 A conferir".
         Text(
            text = "\u2022 " +
               previa.confirmadas +
               " Confirmadas | " +
               previa.realizadas +
               " Realizadas | " +
               previa.aConferir +
               " A conferir"
         )
         Text(text = "\u2022 " + previa.novas.size + " nova(s) a carregar na agenda", fontWeight = FontWeight.Bold)
         // Appears only when some rows matched trips already on the agenda, and tells the user
         // those rows will not be duplicated.
         if (!previa.jaExistentes.isEmpty()) {
            Text(
               text = "\u2022 " + previa.jaExistentes.size + " já existente(s) na agenda (não serão duplicadas)",
               color = VepcTokens.DouradoDestaque,
            )
         }
         // The whole pending block, toggle included, is skipped when there are no pending items.
         // While collapsed, the button shows the count, for example "Ver pendências (4)".
         if (!previa.pendenciasConferencia.isEmpty()) {
            TextButton(
               onClick = AlternarPendencias(mostrarPendencias),
            ) {
               Text(
                  text = if (mostrarPendencias.value) "Ocultar pendências"
                  else "Ver pendências (" + previa.pendenciasConferencia.size + ")"
               )
            }
            // When expanded, each pending item gets its own smaller text line.
            if (mostrarPendencias.value) {
               for (pendencia in previa.pendenciasConferencia) {
                  Text(text = pendencia, fontSize = 14.sp)
               }
            }
         }

         // Errors are always listed and cannot be collapsed. Any error also disables the import
         // button further down.
         for (mensagemErro in previa.erros) {
            Text(text = mensagemErro, color = VepcTokens.AlertaVermelho)
         }

         // The toggle for the new-trip list appears only when there is at least one new trip.
         if (!previa.novas.isEmpty()) {
            TextButton(
               onClick = AlternarMostrarItens(mostrarItens),
            ) {
               Text(
                  text = if (mostrarItens.value) "Ocultar viagens novas"
                  else "Ver viagens novas (" + previa.novas.size + ")"
               )
            }
         }

         // This checks mostrarItens without checking novas. If novas is empty, the loop simply
         // renders nothing.
         if (mostrarItens.value) {
            for (viagem in previa.novas) {
               // Each new trip becomes one line: the date formatted by dataBrasileira, the client,
               // origem → destino, the vehicle and the situação.
               Text(
                  text = dataBrasileira(viagem.dataSaida)
                     + " \u2022 "
                     + viagem.clienteNome
                     + " \u2022 "
                     + viagem.origem
                     + " \u2192 "
                     + viagem.destino
                     + " \u2022 "
                     + viagem.veiculo
                     + " \u2022 "
                     + viagem.situacao
               )
            }
         }

         // The Row is always composed. When there are no new trips, it stays empty and no import
         // button appears.
         Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            if (!previa.novas.isEmpty()) {
               // Import is only allowed when no batch is running and the preview has no errors.
               val habilitado = !importandoLote.value && previa.erros.isEmpty();

               // Each click builds a new action with the current state holders and runs it right
               // away, so the action can update the shared flags, messages and lists.
               Button(
                  onClick = {
                     ConfirmarImportacaoAcao(
                        previa,
                        scope,
                        csvImportadoTexto,
                        importandoLote,
                        erro,
                        mensagemSucesso,
                        db,
                        contaLocal,
                        ctx,
                        previaImportacao,
                        ultimoLote,
                        registros,
                        resumoSincronizacao,
                        ultimaViagemNotificada
                     ).invoke()
                  },
                  modifier = Modifier.weight(1.0F).heightIn(min = VepcTokens.AlturaMinimaToque),
                  enabled = habilitado,
               ) {
                  // The same importandoLote flag that disables the button switches its label to
                  // "Importando...". Otherwise the label shows how many trips will be loaded.
                  Text(
                     text = if (importandoLote.value) "Importando..."
                     else "Carregar " + previa.novas.size + " viagem(ns) na agenda"
                  )
               }
            }
         }

         // The discard button has no enabled condition, so it can be pressed even while an import
         // is running or when the preview has errors.
         OutlinedButton(
            onClick = LimparPreviaAcao(previaImportacao),
            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
         ) {
            Text(text = "Descartar prévia")
         }
      }
   }
}
