package com.drasavo.gestao.data.local

import android.content.Context
import android.content.SharedPreferences
import com.drasavo.gestao.data.model.LancamentoFinanceiroEntity
import com.drasavo.gestao.data.model.PontoItinerarioEntity
import com.drasavo.gestao.data.model.ViagemEntity
import com.drasavo.gestao.domain.ConfirmacaoObservacoesRegras
import com.drasavo.gestao.domain.ItemObservacaoInteligente
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Cadastro duravel: a viagem, seus pontos e lancamentos sao gravados no banco junto com uma
 * intencao pendente; a recuperacao projeta ficha, observacoes, historico e fila e so entao
 * remove a intencao.
 */
object CadastroDuravel {
    val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /** Reaplica as intencoes pendentes da conta; devolve quantas havia. */
    suspend fun recuperarProtegido(context: Context, conta: String, db: AppDatabase): Int =
        recuperarProtegidoPendentes(db, conta, context)

    /** Salva a viagem com ficha, paradas de ida e observacoes; devolve as intencoes recuperadas. */
    suspend fun salvar(
        context: Context,
        conta: String,
        db: AppDatabase,
        viagem: ViagemEntity,
        ficha: FichaComplementarViagem,
        paradas: List<PontoItinerarioEntity>,
        observacoes: List<Pair<String, String>>,
        original: ViagemEntity?
    ): Int = salvarDuravelBloco(context, conta, db, viagem, ficha, paradas, observacoes, original)

    suspend fun salvarEdicaoViagem(
        context: Context,
        empresaId: String,
        db: AppDatabase,
        original: ViagemEntity,
        nova: ViagemEntity,
        evento: ItemObservacaoInteligente
    ): Int = salvarEdicaoViagemBloco(context, empresaId, db, original, nova, evento)

    suspend fun registrarFinanceiroAuditavel(
        context: Context,
        empresaId: String,
        db: AppDatabase,
        viagemId: String,
        autorUid: String,
        preparar: suspend (List<LancamentoFinanceiroEntity>) -> Pair<LancamentoFinanceiroEntity, String>
    ): Boolean = registrarFinanceiroAuditavel(context, empresaId, db, viagemId, preparar, autorUid)

    /** Grava com commit sincrono; falha se a escrita nao for confirmada. */
    fun gravarConfirmado(prefs: SharedPreferences, chave: String, valor: String) {
        check(prefs.edit().putString(chave, valor).commit()) { "Não foi possível gravar de forma durável." }
    }

    /** Acrescenta o evento ao historico de observacoes da viagem, uma unica vez por id. */
    fun projetarEvento(context: Context, conta: String, viagemId: String, item: ItemObservacaoInteligente) {
        val prefs = ConfirmacaoObservacoesRegras.obterPreferencesObservacoes(context, conta)
        val chave = "obs_hist_${conta}_$viagemId"
        val serializer = ListSerializer(ItemObservacaoInteligente.serializer())
        val atuais = prefs.getString(chave, null)?.let { json.decodeFromString(serializer, it) }.orEmpty()
        if (HistoricoEdicaoVoz.deveAcrescentar(atuais, item, conta, viagemId)) gravarConfirmado(prefs, chave, json.encodeToString(serializer, atuais + item))
    }
}
