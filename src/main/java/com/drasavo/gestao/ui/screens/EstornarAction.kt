package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.MutableState

import com.drasavo.gestao.domain.ItemObservacaoInteligente

/**
 * Callable wrapper that hands every dependency to estornar, so the screen can pass it as a plain
 * click handler.
 */
internal class EstornarAction(
    private val alvoEstorno: com.drasavo.gestao.data.model.LancamentoFinanceiroEntity,
    private val motivoEstorno: MutableState<String>,
    private val podeEstornarFinanceiro: Boolean,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val trabalhando: MutableState<Boolean>,
    private val erro: MutableState<String?>,
    private val uidAutenticado: String?,
    private val empresaServidorEsperada: String,
    private val ctx: android.content.Context,
    private val empresaId: String,
    private val db: com.drasavo.gestao.data.local.AppDatabase,
    private val viagem: MutableState<com.drasavo.gestao.data.model.ViagemEntity?>,
    private val prefsObs: android.content.SharedPreferences,
    private val ida: MutableState<List<com.drasavo.gestao.data.model.PontoItinerarioEntity>>,
    private val retorno: MutableState<List<com.drasavo.gestao.data.model.PontoItinerarioEntity>>,
    private val lancamentos: MutableState<List<com.drasavo.gestao.data.model.LancamentoFinanceiroEntity>>,
    private val observacoes: MutableState<List<ItemObservacaoInteligente>>,
    private val lancamentoParaEstorno: MutableState<com.drasavo.gestao.data.model.LancamentoFinanceiroEntity?>
) : (() -> Unit) {
    /**
     * The reason is read at tap time, not construction time, so the latest typed text is used. The
     * state itself is also passed along.
     */
    override fun invoke() = estornar(podeEstornarFinanceiro, scope, trabalhando, erro, uidAutenticado, empresaServidorEsperada, ctx, empresaId, db, viagem, prefsObs, ida, retorno, lancamentos, observacoes, lancamentoParaEstorno, motivoEstorno, alvoEstorno, motivoEstorno.value)
}
