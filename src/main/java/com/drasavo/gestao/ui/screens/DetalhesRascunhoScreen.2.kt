package com.drasavo.gestao.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.drasavo.gestao.data.local.AppDatabase
import com.drasavo.gestao.data.model.LancamentoFinanceiroEntity
import com.drasavo.gestao.data.model.PontoItinerarioEntity
import com.drasavo.gestao.data.model.ViagemEntity
import com.drasavo.gestao.domain.ItemObservacaoInteligente
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Persiste o ponto conferindo se a viagem existe, não está travada e pertence à mesma empresa do ponto.
private fun salvarPontoNoBanco(
    database: AppDatabase,
    empresaId: String,
    ponto: PontoItinerarioEntity,
    viagem: MutableState<ViagemEntity>
) {
    // The lookup is scoped to empresaId, so a trip from another company comes back null and gets
    // the same message as a missing trip.
    val v = database.viagemDao().buscarPorEmpresa(empresaId, ponto.viagemId)
    if (v == null) {
        error("Não foi possível salvar este ponto porque o vínculo com a viagem está inconsistente.")
    }
    if (v.travada) error("Rascunho travado. Desbloqueie com senha admin para editar os pontos.")
    if (ponto.companyId != v.companyId) {
        error("Não foi possível salvar este ponto porque o vínculo com a viagem está inconsistente.")
    }
    database.pontoItinerarioDao().salvar(ponto)
    viagem.value = v
}

fun guardarPonto(
    scope: CoroutineScope,
    trabalhando: MutableState<Boolean>,
    erro: MutableState<String?>,
    ida: MutableState<List<PontoItinerarioEntity>>,
    retorno: MutableState<List<PontoItinerarioEntity>>,
    viagem: MutableState<ViagemEntity>,
    database: AppDatabase,
    empresaId: String,
    preferences: SharedPreferences,
    observacoes: MutableState<List<ItemObservacaoInteligente>>,
    lancamentos: MutableState<List<LancamentoFinanceiroEntity>>,
    editarPonto: MutableState<PontoItinerarioEntity?>,
    novoPonto: MutableState<Boolean>,
    sentido: String,
    tipo: String,
    local: String,
    endereco: String,
    entity: PontoItinerarioEntity?
) {
    // This ignores repeated taps while a save is running. The flag is set only after validation
    // passes.
    if (trabalhando.value) return
    if (sentido !in listOf("ida", "retorno") || tipo !in listOf("embarque", "parada", "desembarque")) {
        erro.value = "Escolha o sentido e a função do ponto."
        return
    }
    if (local.isBlank() && endereco.isBlank()) {
        erro.value = "Informe o nome do local ou endereço."
        return
    }
    val lista = if (sentido == "ida") ida.value else retorno.value
    // An edit within the same direction keeps its position. A new point, or one moved to the other
    // direction, goes after the highest order: orders 1, 2, 5 give 6, and an empty list gives 1.
    val ordem = if (entity != null && entity.sentido == sentido) entity.ordem else (lista.maxOfOrNull { it.ordem } ?: 0) + 1
    // Blank fields are stored as null. Line 61 guarantees that at least one of them is filled.
    val novo = PontoItinerarioEntity(entity?.id ?: UUID.randomUUID().toString(), viagem.value.id, sentido, ordem, tipo, local.trim().ifBlank { null }, endereco.trim().ifBlank { null })

    trabalhando.value = true
    erro.value = null

    scope.launch {
        try {
            try {
                withContext(Dispatchers.IO) {
                    salvarPontoNoBanco(database, empresaId, novo, viagem)
                }

                val acao = if (entity == null) "Ponto adicionado" else "Ponto editado"

                registrarAlteracaoNoHistorico(
                    preferences,
                    empresaId,
                    viagem,
                    observacoes,
                    "$acao (${sentido.uppercase()} • $tipo): ${local.trim()} ${endereco.trim()}".trim()
                )

                atualizar(database, preferences, empresaId, viagem, ida, retorno, lancamentos, observacoes)

                editarPonto.value = null
                novoPonto.value = false

            } catch (e: Exception) {
                // Any failure, including the specific messages raised by the trip checks, ends up
                // as this generic text, and the editor stays open so the user can retry.
                erro.value = "Não foi possível salvar o ponto."
            }
        } finally {
            trabalhando.value = false
        }
    }
}

private fun trocarOrdem(
    scope: CoroutineScope,
    trabalhando: MutableState<Boolean>,
    ida: MutableState<List<PontoItinerarioEntity>>,
    retorno: MutableState<List<PontoItinerarioEntity>>,
    erro: MutableState<String?>,
    database: AppDatabase,
    empresaId: String,
    viagem: MutableState<ViagemEntity>,
    preferences: SharedPreferences,
    lancamentos: MutableState<List<LancamentoFinanceiroEntity>>,
    observacoes: MutableState<List<ItemObservacaoInteligente>>,
    entity: PontoItinerarioEntity,
    anterior: Boolean
) {
    if (trabalhando.value) return
    val lista = if (entity.sentido == "ida") ida.value else retorno.value
    val index = lista.indexOfFirst { it.id == entity.id }
    val destino = index + if (anterior) -1 else 1
    // The index check is needed because a missing id (-1) moving down would give destino 0. Moving
    // the first point up or the last point down does nothing.
    if (index < 0 || destino !in lista.indices) return
    val outro = lista[destino]
    trabalhando.value = true
    erro.value = null

    scope.launch {
        try {
            try {
                withContext(Dispatchers.IO) {
                    reordenarNoBanco(database, empresaId, entity, outro, viagem)
                }
                atualizar(
                    database = database,
                    preferences = preferences,
                    empresaId = empresaId,
                    viagem = viagem,
                    ida = ida,
                    retorno = retorno,
                    lancamentos = lancamentos,
                    observacoes = observacoes
                )
            } catch (e: Exception) {
                erro.value = "Não foi possível reordenar os pontos."
            }
        } finally {
            trabalhando.value = false
        }
    }
}

// Troca a ordem de dois pontos conferindo se a viagem existe, não está travada e pertence à mesma empresa dos pontos.
private fun reordenarNoBanco(
    database: AppDatabase,
    empresaId: String,
    alvo: PontoItinerarioEntity,
    outro: PontoItinerarioEntity,
    viagem: MutableState<ViagemEntity>
) {
    val v = database.viagemDao().buscarPorEmpresa(empresaId, alvo.viagemId)
    if (v == null) {
        error("Não foi possível reordenar porque o vínculo com a viagem está inconsistente.")
    }
    if (v.travada) error("Rascunho travado. Desbloqueie com senha admin para reordenar os pontos.")
    if (alvo.companyId != v.companyId || outro.companyId != v.companyId) {
        error("Não foi possível reordenar porque o vínculo com a viagem está inconsistente.")
    }
    // Both new positions come from the entities as read before the call, so no temporary value is
    // needed. For example, alvo at 2 and outro at 3 become 3 and 2.
    database.pontoItinerarioDao().reordenar(alvo.id, outro.ordem, empresaId)
    database.pontoItinerarioDao().reordenar(outro.id, alvo.ordem, empresaId)
    viagem.value = v
}
