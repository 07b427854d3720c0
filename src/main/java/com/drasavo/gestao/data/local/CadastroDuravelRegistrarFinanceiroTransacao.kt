/*
 * Builds and stores a financial-only intent with the entry it describes, for a caller that
 * supplies the transaction. It rejects work while other intents are pending and checks the trip
 * and the prepared entry. It then derives a history note and inserts the entry and the serialized
 * intent together, so recovery can check one against the other.
 */
package com.drasavo.gestao.data.local

import com.drasavo.gestao.data.model.LancamentoFinanceiroEntity
import com.drasavo.gestao.domain.ItemObservacaoInteligente
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.encodeToString

internal suspend fun registrarFinanceiroAuditavelTransacao(
    dao: ViagemDao,
    conta: String,
    preparar: suspend (List<LancamentoFinanceiroEntity>) -> Pair<LancamentoFinanceiroEntity, String>,
    viagemId: String,
    autorUid: String?
) {
    // Only one pending intent per account is allowed at a time, so recovery never handles two
    // overlapping audits.
    if (dao.listarCadastrosPendentes(conta).isNotEmpty()) {
        throw IllegalStateException(
            "Outra operação precisa concluir sua auditoria antes de registrar financeiro."
        )
    }
    // singleOrNull also yields null when two trips share the id, so duplicates are rejected too.
    val viagemAnterior = dao.listarViagensPorEmpresa(conta)
        .singleOrNull { it.id == viagemId }
        ?: throw IllegalStateException("Viagem indisponível no escopo desta empresa.")
    val lancamentosAtuais = dao.listarLancamentos(conta, viagemId)
    // preparar sees the entries already stored, so it can build the new one from the current
    // state.
    val (lancamento, descricao) = preparar(lancamentosAtuais)
    // A zero value, an empty id or a type other than recebimento or despesa is rejected before
    // anything is written.
    if (
        lancamento.id.isBlank() ||
        lancamento.empresaId != conta ||
        lancamento.viagemId != viagemId ||
        descricao.isBlank() ||
        lancamento.tipo !in setOf("recebimento", "despesa") ||
        lancamento.valorCentavos <= 0L
    ) {
        throw IllegalStateException("Lançamento ou histórico fora do escopo.")
    }
    // For entry id "abc" the note id is "financeiro_abc". criadoEm 0 becomes
    // "1970-01-01T00:00:00Z". A blank author becomes null.
    val observacao = ItemObservacaoInteligente(
        id = "financeiro_${lancamento.id}",
        viagemId = viagemId,
        empresaId = conta,
        categoria = "Histórico de alteração",
        texto = descricao,
        origemRegistro = "HISTORICO_ALTERACAO",
        criadoEmIso = Instant.ofEpochMilli(lancamento.criadoEm).toString(),
        autorUid = autorUid?.takeIf { it.isNotBlank() }
    )
    // A fresh random id keys the intent, the points list is empty, and the previous trip is kept
    // as a snapshot.
    val intencao = IntencaoCadastro(
        UUID.randomUUID().toString(),
        viagemAnterior,
        emptyList(),
        null,
        "",
        null,
        "",
        somenteFinanceiro = true,
        lancamentoFinanceiro = lancamento,
        historicoFinanceiro = observacao
    )
    RecuperacaoCadastro.validarAuditoriaFinanceira(intencao)
    // Both inserts happen in the caller's transaction, so recovery's check always finds this exact
    // entry alongside its intent.
    dao.inserirLancamentoNoEscopo(conta, lancamento)
    dao.inserirCadastroPendente(
        CadastroPendenteEntity(
            id = intencao.id,
            empresaId = conta,
            payload = CadastroDuravel.json.encodeToString(intencao),
        ),
    )
}
