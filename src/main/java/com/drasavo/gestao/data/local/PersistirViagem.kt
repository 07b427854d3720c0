/*
 * Writes the trip and its renumbered outbound stops to Room and queues an IntencaoCadastro as a
 * pending registration. The pending record's payload holds the trip, the stops and before/after
 * JSON for the sheet and for the observation history, where the "after" history is the saved items
 * plus the new ones. executarSalvamento calls it inside a transaction.
 */
package com.drasavo.gestao.data.local

import com.drasavo.gestao.data.model.PontoItinerarioEntity
import com.drasavo.gestao.data.model.ViagemEntity
import com.drasavo.gestao.domain.ItemObservacaoInteligente
import java.util.UUID
import kotlinx.serialization.encodeToString

internal suspend fun persistirViagem(
    db: AppDatabase,
    empresaId: String,
    viagemAtual: ViagemEntity?,
    viagem: ViagemEntity,
    paradasNormalizadas: List<PontoItinerarioEntity>,
    fichaJsonAtual: String?,
    ficha: FichaComplementarViagem,
    preferencesJsonAtual: String?,
    mapaPreferencesSalvo: List<ItemObservacaoInteligente>,
    novasObservacoesInteligentes: List<ItemObservacaoInteligente>
) {
    // Só grava se não houver cadastro pendente para a empresa.
    check(db.viagemDao().listarCadastrosPendentes(empresaId).isEmpty())

    val atualCloud = db.viagemDao()
        .listarViagensPorEmpresa(empresaId)
        .firstOrNull { it.id == viagem.id }
    // Data-class equality applies, so any changed field, or the trip appearing or vanishing since
    // editing began, throws IllegalStateException with this message.
    check(atualCloud == viagemAtual) {
        "Esta viagem mudou durante a edição. Reabra antes de salvar."
    }

    val idaAtuais = db.viagemDao().listarPontosPorSentido(empresaId, viagem.id, "ida")
    // New stops are numbered after the existing ones, never starting below 2. With an existing
    // maximum ordem of 3 they get 4, 5 and so on. With no existing stops they get 2, 3 and so on.
    var ordem = maxOf(1, idaAtuais.maxOfOrNull { it.ordem } ?: 0)
    val idaNormalizadas = paradasNormalizadas.map { it.copy(ordem = ++ordem) }

    val intencao = IntencaoCadastro(
        id = UUID.randomUUID().toString(),
        viagem = viagem,
        pontos = idaNormalizadas,
        fichaAntes = fichaJsonAtual,
        fichaDepois = CadastroDuravel.json.encodeToString(ficha),
        observacoesAntes = preferencesJsonAtual,
        observacoesDepois = CadastroDuravel.json.encodeToString(mapaPreferencesSalvo + novasObservacoesInteligentes)
    )

    db.viagemDao().salvarViagensNoEscopo(empresaId, listOf(viagem))

    // With no new stops, the stop write is skipped entirely.
    idaNormalizadas.takeIf { it.isNotEmpty() }?.let {
        db.viagemDao().salvarPontosNoEscopo(empresaId, viagem.id, it)
    }

    db.viagemDao().inserirCadastroPendente(
        CadastroPendenteEntity(
            id = intencao.id,
            empresaId = empresaId,
            payload = CadastroDuravel.json.encodeToString(intencao)
        )
    )
}
