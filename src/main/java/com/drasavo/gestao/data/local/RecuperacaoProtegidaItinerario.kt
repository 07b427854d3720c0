/*
 * Recovers a partly saved itinerary registration. It checks that the trip and every point captured
 * in the intent still match the database. It reads and rewrites the form sheet and notes held
 * under two SharedPreferences keys, and marks the trip pending for sync. Conclusion closes the
 * durable form before closing the intent row.
 */
package com.drasavo.gestao.data.local

import android.content.Context
import android.content.SharedPreferences

internal class RecuperacaoProtegidaItinerario(
    private val db: AppDatabase,
    private val conta: String,
    private val cadastro: IntencaoCadastro,
    private val cfg: SharedPreferences,
    private val chaveFicha: String,
    private val obs: SharedPreferences,
    private val chaveObs: String,
    private val context: Context
) : ProjecaoCadastro {
    override suspend fun validarAlvo(intencao: IntencaoCadastro) {
        val viagem = db.viagemDao().listarViagensPorEmpresa(conta).firstOrNull { it.id == cadastro.viagem.id }
        check(viagem == cadastro.viagem) {
            "Viagem alterada após gravação parcial; intenção preservada para revisão."
        }
        // Points from both directions are indexed by id; on a duplicate id, associateBy keeps the
        // later entry.
        val atuais = listOf("ida", "retorno")
            .flatMap { db.viagemDao().listarPontosPorSentido(conta, cadastro.viagem.id, it) }
            .associateBy { it.id }
        // A captured point that was deleted maps to null and fails. Stored points absent from the
        // intent are not checked.
        cadastro.pontos.forEach {
            check(atuais[it.id] == it) { "Itinerário mudou durante recuperação." }
        }
    }
    /**
     * Returns null when nothing is stored under the key.
     */
    override fun fichaAtual() = cfg.getString(chaveFicha, null)
    override fun observacoesAtuais() = obs.getString(chaveObs, null)
    override fun gravarFicha(valor: String) = CadastroDuravel.gravarConfirmado(cfg, chaveFicha, valor)
    override fun gravarObservacoes(valor: String) = CadastroDuravel.gravarConfirmado(obs, chaveObs, valor)
    override fun enfileirar() = SincronizacaoAgendaManager.marcarComoPendenteSincronizacao(
        context, conta, cadastro.viagem.id, cadastro.viagem.situacao
    )
    /**
     * The form is concluded first, so a failed row update still leaves it concluded.
     */
    override suspend fun concluir() {
        FormularioDuravel.concluir(context, conta, cadastro.viagem.id)
        check(db.viagemDao().concluirCadastro(conta, cadastro.id) == 1)
    }
}
