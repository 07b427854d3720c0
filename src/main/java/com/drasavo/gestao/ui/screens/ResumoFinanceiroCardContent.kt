/*
 * Draws one card for a financial entry: its description with a status badge, date and type,
 * formatted amount, the linked trip if one is found, and a reversal button. The button is shown
 * only when FinanceiroRegras.podeEstornar accepts the entry against the full entry list. It is
 * enabled only when the podeEstornar flag is true. Clicking it stores the entry in the shared
 * dialog state, which the confirm button and the cancel and dismiss handlers later set back to
 * null.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.drasavo.gestao.data.model.LancamentoFinanceiroEntity
import com.drasavo.gestao.data.model.ViagemEntity
import com.drasavo.gestao.domain.FinanceiroRegras
import com.drasavo.gestao.util.CurrencyFormatter

internal class ResumoFinanceiroCardContent(
    private val item: LancamentoFinanceiroEntity,
    private val viagens: List<ViagemEntity>,
    private val lancamentos: List<LancamentoFinanceiroEntity>,
    private val podeEstornar: Boolean,
    private val ehEstorno: Boolean,
    private val jaEstornado: Boolean,
    private val lancamentoParaEstornoDialog: MutableState<LancamentoFinanceiroEntity?>
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(card: ColumnScope) {
                Column(modifier = Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        // A weight of 1f lets the description take all width not used by the
                        // badge, so the badge sits at the right edge.
                        Text(item.descricao, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                        // The reversal badge wins when both flags are true, so at most one badge
                        // ever shows.
                        if (ehEstorno) Surface(shape = RoundedCornerShape(6.dp), color = Color(0xFFFFF3E0), border = BorderStroke(1.dp, Color(0xFFE65100))) { Text("Estorno", color = Color(0xFFE65100), fontSize = 10.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)) }
                        else if (jaEstornado) Surface(shape = RoundedCornerShape(6.dp), color = Color(0xFFEEEEEE), border = BorderStroke(1.dp, Color(0xFF757575))) { Text("Estornado", color = Color(0xFF757575), fontSize = 10.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)) }
                    }
                    // Only the exact string "recebimento" reads as "Receita". Any other tipo,
                    // including unexpected values, shows "Despesa".
                    Text(dataBrasileira(item.dataLancamento) + " • " + if (item.tipo == "recebimento") "Receita" else "Despesa", fontSize = 13.sp, lineHeight = 18.sp)
                    Text(CurrencyFormatter.formatarCentavos(item.valorCentavos), fontWeight = FontWeight.Bold)
                    // Picks the first trip whose id equals viagemId. When nothing matches, for
                    // example with a null viagemId or a deleted trip, the trip line is left out.
                    val vinculo = viagens.firstOrNull { it.id == item.viagemId }
                    if (vinculo != null) Text("Viagem: ${vinculo.clienteNome} (${vinculo.origem} → ${vinculo.destino})", color = Color(0xFF52647C), fontSize = 12.sp)
                    // Whether the button appears depends on the domain rule. Whether it can be
                    // clicked depends on the podeEstornar flag, which is a separate input.
                    if (FinanceiroRegras.podeEstornar(item, lancamentos)) {
                        // Opens the confirmation dialog for this entry
                        OutlinedButton(onClick = { lancamentoParaEstornoDialog.value = item }, modifier = Modifier.heightIn(min = 44.dp), enabled = podeEstornar) { Text("↩ Estornar") }
                        // Shown only while the button is visible but disabled, to explain why it
                        // cannot be used.
                        if (!podeEstornar) Text("Valide a sessão de proprietário para autorizar o estorno.", fontSize = 12.sp)
                    }
                }
    }
}
