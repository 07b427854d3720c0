package com.drasavo.gestao.data.local

import android.content.Context
import android.content.SharedPreferences
import androidx.room.withTransaction
import com.drasavo.gestao.data.model.PontoItinerarioEntity
import com.drasavo.gestao.domain.ConfirmacaoObservacoesRegras
import com.drasavo.gestao.domain.ItemObservacaoInteligente

/**
 * Replays every pending intent for the account. Returns the number listed at the start, not the
 * number that succeeded. A failed require throws and leaves the later entries unprocessed.
 */
internal suspend fun recuperarProtegidoPendentes(
    db: AppDatabase,
    conta: String,
    context: Context
): Int {
    val pendentes = db.viagemDao().listarCadastrosPendentes(conta)
    pendentes.forEach { entidade ->
        val intencao = CadastroDuravel.json.decodeFromString<IntencaoCadastro>(entidade.payload)
        // The payload must belong to this row and to this account; any mismatch throws before
        // anything is written.
        require(intencao.id == entidade.id && entidade.empresaId == conta && intencao.viagem.empresaId == conta)
        require(intencao.pontos.all { it.viagemId == intencao.viagem.id })
        // Point ids must be unique, because restaurar removes points by id.
        require(intencao.pontos.map { it.id }.distinct().size == intencao.pontos.size)
        // Financial-only and trip-only intents return here, so the ficha and observation checks
        // below apply only to full registrations.
        if (intencao.somenteFinanceiro) {
            val auditoriaFinanceira = RecuperarProtegidoAuditoriaFinanceira(
                intencao = intencao,
                db = db,
                conta = conta,
                context = context
            )
            RecuperacaoCadastro.executarAuditoriaFinanceira(
                intencao,
                auditoriaFinanceira
            )
            return@forEach
        }
        if (intencao.somenteViagem) {
            val edicaoViagem = RecuperarProtegidoEdicaoViagem(
                db = db,
                conta = conta,
                intencao = intencao,
                context = context
            )
            RecuperacaoCadastro.executarEdicaoViagem(
                intencao,
                edicaoViagem
            )
            return@forEach
        }
        require(
            CadastroDuravel.json.decodeFromString<FichaComplementarViagem>(
                intencao.fichaDepois
            ).viagemId == intencao.viagem.id
        )
        require(
            CadastroDuravel.json
                .decodeFromString<List<ItemObservacaoInteligente>>(intencao.observacoesDepois)
                .all { it.empresaId == conta && it.viagemId == intencao.viagem.id }
        )
        SincronizacaoAgendaManager.validarArmazenamentoFilas(context, conta)
        RecuperacaoCadastro.executar(
            intencao,
            RecuperarProtegidoCadastro(
                db = db,
                conta = conta,
                intencao = intencao,
                ficha = context.getSharedPreferences("vepc_cfg_empresa_$conta", Context.MODE_PRIVATE),
                fichaChave = "ficha_viagem_${intencao.viagem.id}",
                observacoes = ConfirmacaoObservacoesRegras.obterPreferencesObservacoes(context, conta),
                observacoesChave = "obs_hist_${conta}_${intencao.viagem.id}",
                context = context
            )
        )
    }
    return pendentes.size
}

private class RecuperarProtegidoEdicaoViagem(
    private val db: AppDatabase,
    private val conta: String,
    private val intencao: IntencaoCadastro,
    private val context: Context?
) : ProjecaoEdicaoViagem {
    // Pontos como estavam antes da edição, usados para reverter
    private var anteriores: List<PontoItinerarioEntity> = emptyList()
    private var aplicada = false

    override fun capturar() = true

    override suspend fun aplicarNovo() {
        // Taken before the write so restaurar can put the earlier point back. It stays empty when
        // there was no earlier point or it is no longer stored.
        anteriores = listOfNotNull(
            intencao.pontoAnterior?.let { db.viagemDao().buscarPonto(conta, it.id) }
        )
        // Set before the write, so restaurar still runs if cadastrarViagemComPontos fails partway.
        aplicada = true
        cadastrarViagemComPontos(
            conta = conta,
            viagem = intencao.viagem,
            pontos = listOfNotNull(intencao.pontoNovo),
            pontoId = null,
            paradaId = intencao.pontoNovo?.id.orEmpty(),
            observacaoItinerario = null,
            auditorUid = intencao.autorUid
        )
    }

    override suspend fun restaurar() {
        // Nothing was written, so there is nothing to revert.
        if (!aplicada) return
        db.withTransaction {
            db.viagemDao().reverterEdicaoViagemPorRecuperacao(
                empresaId = conta,
                viagem = intencao.viagemAnterior ?: return@withTransaction,
                pontos = anteriores,
                criarHistorico = true,
                cadastroPendenteId = intencao.id
            )
        }
    }

    override fun marcarProcessado() {
        marcarIntencaoProcessada(intencao.id, this, context)
    }
}

private class RecuperarProtegidoAuditoriaFinanceira(
    private val intencao: IntencaoCadastro,
    private val db: AppDatabase,
    private val conta: String,
    private val context: Context?
) : ProjecaoAuditoriaFinanceira {
    private var aplicada = false

    override fun capturar() = true

    override suspend fun aplicarNovo() {
        // Set before the transaction, so a failure inside it still lets restaurar run.
        aplicada = true
        db.withTransaction {
            val dao = db.viagemDao()
            // If the trip is no longer listed for this account, the transaction ends without
            // inserting anything.
            dao.listarViagensPorEmpresa(conta).any {
                it.id == intencao.viagem.id
            } || return@withTransaction
            dao.inserirLancamentoNoEscopo(
                conta,
                intencao.lancamento ?: return@withTransaction,
            )
            // A null history returns normally after the entry was inserted, so that entry still
            // commits.
            dao.inserirHistoricoObservacao(
                intencao.historicoFinanceiro ?: return@withTransaction
            )
        }
    }

    override suspend fun restaurar() {
        if (!aplicada) return
        db.withTransaction {
            db.viagemDao().excluirLancamentoPorRecuperacao(
                empresa = conta,
                lancamento = intencao.lancamento ?: return@withTransaction,
                criarHistorico = true,
                cadastroPendenteId = intencao.id
            )
        }
    }

    override fun marcarProcessado() {
        marcarIntencaoProcessada(intencao.id, this, context)
    }
}

private class RecuperarProtegidoCadastro(
    private val db: AppDatabase,
    private val conta: String,
    private val intencao: IntencaoCadastro,
    private val ficha: SharedPreferences? = null,
    private val fichaChave: String = "",
    private val observacoes: SharedPreferences? = null,
    private val observacoesChave: String = "",
    private val context: Context? = null
) : ProjecaoCadastro {
    private var aplicado = false

    override fun capturar() = true

    override suspend fun aplicarNovo() {
        // Set before writing, so a partial failure is still rolled back by restaurar.
        aplicado = true
        cadastrarViagemComPontos(
            conta,
            intencao.viagem,
            intencao.pontos,
            intencao.pontoId,
            intencao.paradaId,
            intencao.observacaoItinerario,
            intencao.autorUid,
            fichaDepois = intencao.fichaDepois,
            observacoesDepois = intencao.observacoesDepois,
            fichaChavePreferencias = if (ficha == null) null else fichaChave,
            observacoesChavePreferencias = if (observacoes == null) null else observacoesChave,
            executarObrigatorios = null,
            cadastroPendenteId = intencao.id
        )
    }

    override suspend fun restaurar() {
        if (aplicado) {
            db.withTransaction {
                db.viagemDao().removerCadastroCompletoPorRecuperacao(
                    empresa = conta,
                    viagemId = intencao.viagem.id,
                    pontoIds = intencao.pontos.map { it.id },
                    restaurarFicha = intencao.fichaAnterior,
                    removerFicha = ficha == null,
                    restaurarObservacoes = intencao.observacoesAnteriores,
                    removerObservacoes = observacoes == null,
                    cadastroPendenteId = intencao.id
                )
            }
        }
    }

    override fun marcarProcessado() {
        marcarIntencaoProcessada(intencao.id, this, context)
    }
}
