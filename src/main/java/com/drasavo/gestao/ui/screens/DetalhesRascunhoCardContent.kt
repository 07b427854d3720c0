/*
 * Renders the body of the "Veículos e Operação" card on a draft-trip details screen from two
 * shared states: the trip in viagemState and its complementary record in fichaState. The owner
 * builds the class with those MutableState holders plus permission flags, and invoking it draws a
 * column that recomposes whenever any state it reads changes. Data flows from the trip and record
 * into labels, alerts and buttons. Changes go back only through three paths: the edit toggle, the
 * confirm action, and the save handler given to the record form, which receives the same state
 * holders.
 */
package com.drasavo.gestao.ui.screens

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.drasavo.gestao.data.local.ConfiguracaoEmpresaRepository
import com.drasavo.gestao.data.local.FichaComplementarViagem
import com.drasavo.gestao.data.model.ViagemEntity
import com.drasavo.gestao.domain.FinanceiroRegras
import com.drasavo.gestao.domain.ItemObservacaoInteligente
import com.drasavo.gestao.util.CurrencyFormatter

// Conteúdo do cartão "Veículos e Operação" da tela de detalhes do rascunho
internal class DetalhesRascunhoCardContent(
    private val ctx: Context,
    private val empresaId: String,
    private val mostrarFinanceiro: Boolean,
    private val podeConfirmarViagem: Boolean,
    private val onConfirmarViagem: ((ViagemEntity) -> Unit)?,
    private val confirmandoViagem: Boolean,
    private val viagemState: androidx.compose.runtime.MutableState<ViagemEntity>,
    private val podeEditarDadosComplementares: Boolean,
    private val editandoFichaState: androidx.compose.runtime.MutableState<Boolean>,
    private val fichaState: androidx.compose.runtime.MutableState<FichaComplementarViagem>,
    private val trabalhandoState: androidx.compose.runtime.MutableState<Boolean>,
    private val erroState: androidx.compose.runtime.MutableState<String?>,
    private val prefsObs: SharedPreferences,
    private val observacoesState: androidx.compose.runtime.MutableState<List<ItemObservacaoInteligente>>
) {
    /**
     * The operator invoke lets the owner draw the card by calling the instance like a composable,
     * so it must be called from inside a composition.
     */
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text(
                        "Veículos e Operação",
                        fontWeight = FontWeight.Bold,
                        fontSize = 17.sp,
                        color = AzulAcao
                    )
                    // Holds one snapshot of the record that most of the labels below read during
                    // this composition.
                    val ficha = fichaState.value
                    // A non-blank custom description takes priority over the vehicle's visual
                    // name. For example, a blank description with quantidadeVeiculos = 2 shows the
                    // name from nomeVeiculoVisual followed by "(2 veículo(s))".
                    Text("Veículo(s): ${ficha.descricaoVeiculosCustom.ifBlank { nomeVeiculoVisual(viagemState.value.veiculo) }} (${ficha.quantidadeVeiculos} veículo(s))", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    // The partner transfer types in tipoOperacao are checked first. A trip
                    // received from a partner therefore shows "Recebida de parceiro" even when
                    // usaVeiculoParceiro is true. The flag only chooses between the two own-fleet
                    // labels.
                    val operacao = if (viagemState.value.tipoOperacao == "recebida_parceiro") "Recebida de parceiro"
                    else if (viagemState.value.tipoOperacao == "repassada_parceiro") "Repassada a parceiro"
                    else if (ficha.usaVeiculoParceiro) "Frota própria + apoio de parceiro" else "Frota própria da empresa"
                    Text("Operação: $operacao", fontSize = 15.sp)
                    Text("Contato do cliente: ${ficha.contatoCliente.ifBlank { "Não informado" }}", fontSize = 15.sp)
                    // A null passenger count shows "Não informado", while zero is printed as 0.
                    Text("Passageiros previstos: ${ficha.quantidadePassageiros?.toString() ?: "Não informado"}", fontSize = 15.sp)

                    // The orange box appears only when the capacity check returns a non-null
                    // message. It is given the vehicle code, passenger count, vehicle count and
                    // custom description, and a null result draws nothing.
                    ConfiguracaoEmpresaRepository.validarCapacidadePassageiros(
                        viagemState.value.veiculo,
                        ficha.quantidadePassageiros,
                        ficha.quantidadeVeiculos,
                        ficha.descricaoVeiculosCustom
                    )?.let { alerta ->
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            color = Color(0xFFFFF4E5),
                            shape = RoundedCornerShape(8.dp),
                            border = BorderStroke(1.dp, Color(0xFFE65100))
                        ) {
                            Text(
                                alerta,
                                modifier = Modifier.padding(12.dp),
                                fontSize = 13.sp,
                                color = Color(0xFFE65100)
                            )
                        }
                    }

                    // The pending-check banner needs non-blank text and a situation outside the
                    // listed ones. Both "confirmada" and "confirmado" hide it, so drafts and any
                    // other situation still show it.
                    if (ficha.pendenciaConferencia.isNotBlank() &&
                        viagemState.value.situacao !in listOf("confirmada", "agendada", "confirmado")
                    ) {
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            color = Color(0xFFFFF8E1),
                            shape = RoundedCornerShape(8.dp),
                            border = BorderStroke(1.dp, Color(0xFFB36A00))
                        ) {
                            Column(
                                modifier = Modifier.padding(12.dp),
                                verticalArrangement = Arrangement.spacedBy(4.dp)
                            ) {
                                Text(
                                    "Pendência de conferência",
                                    fontSize = 15.sp,
                                    fontWeight = FontWeight.Bold,
                                    color = Color(0xFFB36A00)
                                )
                                Text(fichaState.value.pendenciaConferencia, fontSize = 13.sp)
                            }
                        }
                    }

                    // The guide line is left out completely when the name is blank.
                    if (ficha.responsavelGrupo.isNotBlank()) {
                        Text("Responsável / Guia: ${ficha.responsavelGrupo}")
                    }
                    // A present return date is formatted by dataBrasileira and followed by the
                    // time after a space. When the time is null, a trailing space remains.
                    Text("Retorno: ${viagemState.value.dataRetorno?.let(::dataBrasileira) ?: "Não informado"} ${viagemState.value.horaRetorno ?: ""}")
                    // When availability control is on for this company, the end-of-service line
                    // always appears, and a null date shows a warning that availability must be
                    // checked. When control is off, the line appears only for a non-blank date,
                    // and it is trimmed so a missing time leaves no trailing space.
                    if (com.drasavo.gestao.data.local.ConfiguracaoEmpresaRepository.controlarDisponibilidade(ctx, empresaId)) { Text("Fim do serviço: ${viagemState.value.dataFimServico?.let(::dataBrasileira) ?: "Não informado; disponibilidade a conferir"} ${viagemState.value.horaFimServico ?: ""}") } else if (!viagemState.value.dataFimServico.isNullOrBlank()) { Text("Fim do serviço: ${viagemState.value.dataFimServico?.let(::dataBrasileira) ?: ""} ${viagemState.value.horaFimServico ?: ""}".trim()) }
                    // Every amount and negotiation note below is hidden when mostrarFinanceiro is
                    // false.
                    if (mostrarFinanceiro) {
                        Text("Valor combinado: ${CurrencyFormatter.formatarCentavos(viagemState.value.valorCentavos)}")
                        // The deposit is computed only for new negotiations. Older ones get null
                        // here without calling the rule.
                        val sinal20 = if (ficha.ehNovaNegociacao) {
                            FinanceiroRegras.calcularSinal20PorCento(viagemState.value.valorCentavos)
                        } else null

                        // A non-null deposit shows the deposit line, and an older negotiation
                        // shows the historical note. A new negotiation whose calculation returns
                        // null matches no branch and shows nothing.
                        when {
                            sinal20 != null -> {
                                Text(
                                    text = "Sinal padrão de 20% (nova negociação): ${CurrencyFormatter.formatarCentavos(sinal20)}",
                                    fontWeight = FontWeight.SemiBold,
                                    color = Color(0xFF0E4F9E)
                                )
                            }
                            !ficha.ehNovaNegociacao -> {
                                Text(
                                    text = "Negociação anterior/histórica: regra de 20% não aplicada retroativamente.",
                                    fontSize = 13.sp,
                                    color = Color(0xFF42516A)
                                )
                            }
                        }
                    }

                    // The button needs the trip to be a draft or "a_conferir", the permission flag
                    // and a non-null callback. It is disabled while either trabalhandoState or
                    // confirmandoViagem is true, and its label switches to "Confirmando..." during
                    // confirmation.
                    if (viagemState.value.situacao in listOf("rascunho", "a_conferir") && podeConfirmarViagem && onConfirmarViagem != null) {
                        // The action receives the state holder itself, not the trip value read
                        // here.
                        Button(
                            onClick = ConfirmarViagemAction(onConfirmarViagem, viagemState),
                            modifier = Modifier.fillMaxWidth().heightIn(min = 54.dp),
                            enabled = !trabalhandoState.value && !confirmandoViagem
                        ) {
                            Text(if (confirmandoViagem) "Confirmando..." else "Confirmar Viagem", fontWeight = FontWeight.Bold)
                        }
                    }

                    if (podeEditarDadosComplementares) {
                        // Each tap flips the shared editing flag, which controls both this label
                        // and whether the form below is shown.
                        OutlinedButton(
                            onClick = { editandoFichaState.value = !editandoFichaState.value },
                            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
                        ) {
                            Text(if (editandoFichaState.value) "Fechar edição expandida" else "Editar Dados", fontWeight = FontWeight.Bold)
                        }
                    }

                    // While editing, the form gets the current record snapshot, the trip's vehicle
                    // code and a new SalvarFichaHandler on each recomposition. That handler holds
                    // the same trip, error, record, notes and editing states this card reads.
                    if (editandoFichaState.value) {
                        FormularioFichaComplementar(
                            viagem = ficha,
                            veiculoCodigo = viagemState.value.veiculo,
                            aoSalvar = SalvarFichaHandler(ctx, empresaId, viagemState, erroState, fichaState, prefsObs, observacoesState, editandoFichaState)
                        )
                    }
                }
    }
}
