package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState
import com.drasavo.gestao.data.local.FichaComplementarViagem
import com.drasavo.gestao.data.model.LancamentoFinanceiroEntity
import com.drasavo.gestao.data.model.PontoItinerarioEntity
import com.drasavo.gestao.data.model.ViagemEntity
import com.drasavo.gestao.domain.ItemObservacaoInteligente
import com.drasavo.gestao.domain.PropostaEdicaoVoz

// Small state readers and writers that the screen's form and detail sections use to read and
// update their values.

private fun formularioFinanceiroLambda158(
    explicacaoExterna: MutableState<String>,
): String {
    return explicacaoExterna.value
}

/**
 * The four financial readers all return the same explicacaoExterna state, so any fields bound to
 * them always show identical text.
 */
private fun formularioFinanceiroLambda161(
    explicacaoExterna: MutableState<String>,
): String {
    return explicacaoExterna.value
}

private fun formularioFinanceiroLambda164(
    explicacaoExterna: MutableState<String>,
): String {
    return explicacaoExterna.value
}

private fun formularioFinanceiroLambda167(
    explicacaoExterna: MutableState<String>,
): String {
    return explicacaoExterna.value
}

/**
 * Passing null clears the visible draft. Compose readers of the state see the new value after the
 * write.
 */
fun detalhesRascunhoScreenLambda2(
    rascunhoVisivel: MutableState<ViagemEntity?>,
    entity: ViagemEntity?,
) {
    rascunhoVisivel.value = entity
}

fun detalhesRascunhoScreenLambda5(
    propostaVozVisivel: MutableState<PropostaEdicaoVoz?>,
    voz: PropostaEdicaoVoz?,
) {
    propostaVozVisivel.value = voz
}

/**
 * The list is stored as given, and an empty list becomes the visible set like any other.
 */
private fun detalhesRascunhoScreenLambda10(
    pontosAuxiliaresVisiveis: MutableState<List<PontoItinerarioEntity>>,
    it: List<PontoItinerarioEntity>,
) {
    pontosAuxiliaresVisiveis.value = it
}

private fun detalhesRascunhoScreenLambda13(
    aeroportosVisiveis: MutableState<List<PontoItinerarioEntity>>,
    list: List<PontoItinerarioEntity>,
) {
    aeroportosVisiveis.value = list
}

fun detalhesRascunhoScreenLambda16(
    lancamentosFinanceirosVisiveis: MutableState<List<LancamentoFinanceiroEntity>>,
    list: List<LancamentoFinanceiroEntity>,
) {
    lancamentosFinanceirosVisiveis.value = list
}

fun detalhesRascunhoScreenLambda19(
    justificativasVisiveis: MutableState<List<ItemObservacaoInteligente>>,
    list: List<ItemObservacaoInteligente>,
) {
    justificativasVisiveis.value = list
}

/**
 * Despite sharing the parameter name with detalhesRascunhoScreenLambda2, this state holds a
 * FichaComplementarViagem, not a ViagemEntity.
 */
fun detalhesRascunhoScreenLambda22(
    rascunhoVisivel: MutableState<FichaComplementarViagem?>,
    viagem: FichaComplementarViagem?,
) {
    rascunhoVisivel.value = viagem
}

/**
 * No parsing or validation happens here. Any string, including an empty one, is stored exactly as
 * typed.
 */
fun detalhesRascunhoScreenLambda28(
    dataPartida: MutableState<String>,
    it: String,
) {
    dataPartida.value = it
}

fun detalhesRascunhoScreenLambda31(
    horaPartida: MutableState<String>,
    it: String,
) {
    horaPartida.value = it
}

fun detalhesRascunhoScreenLambda34(
    dataDestino: MutableState<String>,
    it: String,
) {
    dataDestino.value = it
}

/**
 * A null selection leaves no justification in edit.
 */
fun detalhesRascunhoScreenLambda37(
    justificativaEditando: MutableState<ItemObservacaoInteligente?>,
    selecionado: ItemObservacaoInteligente?,
) {
    justificativaEditando.value = selecionado
}

fun detalhesRascunhoScreenLambda40(
    tipoForm: MutableState<String>,
    editarTipo: String,
) {
    tipoForm.value = editarTipo
}

fun detalhesRascunhoScreenLambda49(
    erroTipoPonto: MutableState<String>,
    it: String,
) {
    erroTipoPonto.value = it
}

/**
 * detalhesRascunhoScreenLambda55 makes the identical assignment. Both write pontoEditando, and
 * null leaves no point in edit.
 */
fun detalhesRascunhoScreenLambda52(
    pontoEditando: MutableState<PontoItinerarioEntity?>,
    selecionado: PontoItinerarioEntity?,
) {
    pontoEditando.value = selecionado
}

fun detalhesRascunhoScreenLambda55(
    pontoEditando: MutableState<PontoItinerarioEntity?>,
    selecionado: PontoItinerarioEntity?,
) {
    pontoEditando.value = selecionado
}

/**
 * A null selection leaves no financial entry in edit.
 */
fun detalhesRascunhoScreenLambda64(
    lancamentoEditando: MutableState<LancamentoFinanceiroEntity?>,
    selecionado: LancamentoFinanceiroEntity?,
) {
    lancamentoEditando.value = selecionado
}

/**
 * This writes the same explicacaoExterna state that the financial form readers return, so the new
 * text appears in all of them.
 */
fun detalhesRascunhoScreenLambda67(
    explicacaoExterna: MutableState<String>,
    novo: String,
) {
    explicacaoExterna.value = novo
}

private fun formularioFichaComplementarLambda97(
    recibo: MutableState<String>,
    it: String,
) {
    recibo.value = it
}

private fun formularioFichaComplementarLambda100(
    pagoPor: MutableState<String>,
    it: String,
) {
    pagoPor.value = it
}

private fun formularioFichaComplementarLambda103(
    comprovante: MutableState<String>,
    it: String,
) {
    comprovante.value = it
}

private fun formularioFichaComplementarLambda106(
    reembolso: MutableState<String>,
    it: String,
) {
    reembolso.value = it
}

private fun formularioFichaComplementarLambda112(
    trecho: MutableState<String>,
    it: String,
) {
    trecho.value = it
}

private fun formularioFichaComplementarLambda118(
    custoTrecho: MutableState<String>,
    it: String,
) {
    custoTrecho.value = it
}

private fun formularioPontoLambda132(
    data: MutableState<String>,
    it: String,
) {
    data.value = it
}

private fun formularioPontoLambda135(
    partindoDe: MutableState<String>,
    it: String,
) {
    partindoDe.value = it
}

private fun formularioPontoLambda138(
    indoPara: MutableState<String>,
    it: String,
) {
    indoPara.value = it
}

private fun formularioPontoLambda141(
    empresa: MutableState<String>,
    it: String,
) {
    empresa.value = it
}

private fun formularioPontoLambda144(
    cod: MutableState<String>,
    it: String,
) {
    cod.value = it
}

/**
 * All four financial writers assign the same explicacaoExterna state. Typing into a field bound to
 * any one of them replaces the text the others show.
 */
private fun formularioFinanceiroLambda159(
    explicacaoExterna: MutableState<String>,
    novo: String,
) {
    explicacaoExterna.value = novo
}

private fun formularioFinanceiroLambda162(
    explicacaoExterna: MutableState<String>,
    novo: String,
) {
    explicacaoExterna.value = novo
}

private fun formularioFinanceiroLambda165(
    explicacaoExterna: MutableState<String>,
    novo: String,
) {
    explicacaoExterna.value = novo
}

private fun formularioFinanceiroLambda168(
    explicacaoExterna: MutableState<String>,
    novo: String,
) {
    explicacaoExterna.value = novo
}
