package com.drasavo.gestao.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.drasavo.gestao.data.model.LancamentoFinanceiroEntity
import com.drasavo.gestao.data.model.ViagemEntity
import com.drasavo.gestao.domain.ContratoLocalParaResumo
import com.drasavo.gestao.domain.FinanceiroLocalSeguro
import com.drasavo.gestao.domain.FinanceiroRegras
import com.drasavo.gestao.domain.MovimentoFinanceiro
import com.drasavo.gestao.domain.ResumoFinanceiro
import com.drasavo.gestao.util.CurrencyFormatter

/**
 * Tela "Caixa": o resumo da empresa pelos lançamentos e viagens deste aparelho, as barras por mês e
 * a lista de lançamentos. O estorno confirmado aqui abre os detalhes da viagem com o lançamento
 * escolhido, onde o motivo é informado.
 */
@Composable
internal fun FinanceiroScreen(
    viagens: List<ViagemEntity>,
    lancamentos: List<LancamentoFinanceiroEntity>,
    podeEstornar: Boolean,
    onEstornar: (LancamentoFinanceiroEntity) -> Unit,
    onVoltar: () -> Unit
) {
    val lancamentoParaEstornoDialog = remember { mutableStateOf<LancamentoFinanceiroEntity?>(null) }
    val resumo = resumoCaixa(viagens, lancamentos)
    val barras = barrasMensais(viagens, lancamentos)
    BackHandler(onBack = onVoltar)
    Scaffold(topBar = { CabecalhoTela("Caixa", aoVoltar = onVoltar) }, containerColor = FundoTela) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    LinhaValor("Contratado", CurrencyFormatter.formatarCentavos(resumo.contratadoCentavos))
                    LinhaValor("Recebido", CurrencyFormatter.formatarCentavos(resumo.recebidoCentavos))
                    LinhaValor("Despesas", CurrencyFormatter.formatarCentavos(resumo.despesaCentavos))
                    LinhaValor("Saldo do caixa", CurrencyFormatter.formatarCentavos(resumo.resultadoCaixaCentavos))
                    resumo.saldoAReceberCentavos?.let { LinhaValor("A receber", CurrencyFormatter.formatarCentavos(it)) }
                    val semValor = FinanceiroLocalSeguro.semValor(viagens.map(::contratoParaResumo))
                    if (semValor > 0) Text("$semValor viagem(ns) sem valor contratado.")
                }
            }
            barras.forEach { barra ->
                Text(barra.rotuloMes, fontWeight = FontWeight.Bold)
                LinhaValor("Recebido / despesas", CurrencyFormatter.formatarCentavos(barra.recebidoCentavos) + " / " + CurrencyFormatter.formatarCentavos(barra.despesaCentavos))
            }
            Text("Lançamentos", fontWeight = FontWeight.Bold)
            if (lancamentos.isEmpty()) Text("Nenhum lançamento registrado.")
            lancamentos.sortedByDescending { it.criadoEm }.forEach { item ->
                Card(Modifier.fillMaxWidth()) {
                    ResumoFinanceiroCardContent(
                        item, viagens, lancamentos, podeEstornar, FinanceiroRegras.ehEstorno(item.descricao),
                        FinanceiroRegras.jaEstornado(item.id, lancamentos), lancamentoParaEstornoDialog
                    )(this)
                }
            }
        }
    }
    lancamentoParaEstornoDialog.value?.let { alvo ->
        AlertDialog(
            onDismissRequest = EstornoDialogDismiss(lancamentoParaEstornoDialog),
            title = { Text("Estornar lançamento?") },
            text = { Text("${alvo.descricao} • ${CurrencyFormatter.formatarCentavos(alvo.valorCentavos)}") },
            confirmButton = { EstornarButtonContent(alvo, onEstornar, lancamentoParaEstornoDialog)() },
            dismissButton = { TextButton(onClick = EstornoDialogCancel(lancamentoParaEstornoDialog)) { Text("Cancelar") } }
        )
    }
}

@Composable
private fun LinhaValor(rotulo: String, valor: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) { Text(rotulo); Text(valor, fontWeight = FontWeight.Bold) }
}

private fun contratoParaResumo(v: ViagemEntity) = ContratoLocalParaResumo(v.situacao, v.tipoOperacao, v.valorCentavos)

private fun movimentos(lancamentos: List<LancamentoFinanceiroEntity>) =
    lancamentos.map { MovimentoFinanceiro(it.tipo, it.valorCentavos, FinanceiroRegras.ehEstorno(it.descricao)) }

/** Totais da empresa: contratado das viagens e recebido/despesas dos lançamentos, com os estornos abatidos. */
internal fun resumoCaixa(viagens: List<ViagemEntity>, lancamentos: List<LancamentoFinanceiroEntity>): ResumoFinanceiro =
    FinanceiroRegras.calcular(FinanceiroLocalSeguro.contratado(viagens.map(::contratoParaResumo)), movimentos(lancamentos))

/** Um resumo por mês (AAAA-MM) dos lançamentos, do mais antigo ao mais recente. */
internal fun barrasMensais(viagens: List<ViagemEntity>, lancamentos: List<LancamentoFinanceiroEntity>): List<ResumoMensalBarra> =
    lancamentos.groupBy { it.dataLancamento.take(7) }.toSortedMap().map { (mes, doMes) ->
        val resumo = FinanceiroRegras.calcular(null, movimentos(doMes))
        val contratado = FinanceiroLocalSeguro.contratado(viagens.filter { it.dataSaida.take(7) == mes }.map(::contratoParaResumo))
        ResumoMensalBarra(dataBrasileira("$mes-01").drop(3), contratado ?: 0L, resumo.recebidoCentavos, resumo.despesaCentavos)
    }
