package com.drasavo.gestao.ui.screens

import android.content.SharedPreferences
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.drasavo.gestao.data.local.AppDatabase
import com.drasavo.gestao.data.local.FichaComplementarViagem
import com.drasavo.gestao.data.local.ViagemDao
import com.drasavo.gestao.data.model.LancamentoFinanceiroEntity
import com.drasavo.gestao.data.model.PontoItinerarioEntity
import com.drasavo.gestao.data.model.ViagemEntity
import com.drasavo.gestao.domain.ConfirmacaoObservacoesRegras
import com.drasavo.gestao.domain.ItemObservacaoInteligente
import com.drasavo.gestao.domain.PropostaEdicaoVoz
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun DetalhesRascunhoScreen(
    database: AppDatabase,
    perfil: String,
    opcoesEmbarque: List<String>,
    opcoesDestino: List<String>,
    viagem: ViagemEntity,
    pontoInicialSelecionadoId: String? = null,
    itemObservacaoSelecionadoId: String = "",
    fichaComplementarInicial: FichaComplementarViagem? = null,
    onFichaComplementarChange: (FichaComplementarViagem?) -> Unit = {},
    permitirExclusaoRascunho: Boolean = true,
    onSalvarRegistroInicial: (String, String) -> Unit = { _, _ -> },
    onBack: (ViagemEntity) -> Unit,
    onViagemAtualizada: (ViagemEntity) -> Unit = {},
    onPedirSugestaoFaturamento: (ViagemEntity, List<String>, List<String>, List<PontoItinerarioEntity>) -> Unit = { _, _, _, _ -> },
    onFinalizarOperacaoCompleta: (ViagemEntity, List<String>, List<String>, List<PontoItinerarioEntity>) -> Unit
) {
    val preferences = remember(perfil) { ConfirmacaoObservacoesRegras.prefs(perfil) }
    // Keyed on the update timestamp as well as the id, so a newer copy from the caller replaces
    // local edits, while the same copy keeps them.
    var viagemAtual by remember(viagem.id, viagem.updatedAtMillis) { mutableStateOf(viagem) }
    var propostaEdicaoVoz by remember(viagem.id) { mutableStateOf<PropostaEdicaoVoz?>(null) }
    var pontosIda by remember(viagem.id) { mutableStateOf<List<PontoItinerarioEntity>>(emptyList()) }
    var pontosVolta by remember(viagem.id) { mutableStateOf<List<PontoItinerarioEntity>>(emptyList()) }
    var lancamentos by remember(viagem.id) { mutableStateOf<List<LancamentoFinanceiroEntity>>(emptyList()) }
    var observacoes by remember(viagem.id) { mutableStateOf<List<ItemObservacaoInteligente>>(emptyList()) }
    // A ficha passed in by the caller wins; otherwise the stored ficha for this profile and trip
    // is used, normalized.
    var fichaComplementar by remember(viagem.id, fichaComplementarInicial) {
        mutableStateOf(fichaComplementarInicial ?: ComponentesManutencao.localizarFichaTecnica(preferences, perfil, viagem.id)?.normalizarTecnicamente())
    }
    var carregando by remember(viagem.id) { mutableStateOf(true) }
    var textoBusca by remember(viagem.id) { mutableStateOf("") }
    var textoFiltro by remember(viagem.id) { mutableStateOf("Todas as observações") }
    var exibirEdicaoFicha by remember(viagem.id) { mutableStateOf(false) }
    var textoDadosRodoviarios by remember(viagem.id) { mutableStateOf("") }
    var textoAcompanhante by remember(viagem.id) { mutableStateOf("") }
    var integrantesSelecionados by remember(viagem.id) { mutableStateOf<Set<String>>(emptySet()) }
    val contexto = LocalContext.current

    // Reloads outbound/return points and financial entries from the database, then the observations.
    suspend fun atualizar() {
        val dao = database.viagemDao()
        // The three queries run off the main thread; the state is assigned only after all three
        // return.
        val resposta = withContext(Dispatchers.IO) {
            Triple(
                dao.listarPontosPorSentido(perfil, viagemAtual.id, "ida"),
                dao.listarPontosPorSentido(perfil, viagemAtual.id, "retorno"),
                dao.listarLancamentos(perfil, viagemAtual.id)
            )
        }
        pontosIda = resposta.first
        pontosVolta = resposta.second
        lancamentos = resposta.third
        observacoes = ConfirmacaoObservacoesRegras.listarObservacoes(preferences, perfil, viagemAtual.id)
    }

    // Replaces the list with the one returned after appending, keeping the screen in step with
    // storage.
    fun registrarAlteracaoNoHistorico(descricao: String) {
        observacoes = ConfirmacaoObservacoesRegras.adicionarObservacaoAuditavel(
            preferences,
            perfil,
            viagemAtual.id,
            descricao,
            "HISTORICO_ALTERACAO"
        )
    }

    // Reruns after each save that changes updatedAtMillis, reloading the lists from storage.
    LaunchedEffect(viagemAtual.id, perfil, viagemAtual.updatedAtMillis) {
        carregando = true
        atualizar()
        carregando = false
    }

    // Also fires once with the initial value, so the parent receives the ficha resolved above.
    LaunchedEffect(fichaComplementar) {
        onFichaComplementarChange(fichaComplementar)
    }

    // Hands back the locally edited trip, not the original parameter.
    BackHandler {
        onBack(viagemAtual)
    }

    // Outbound points come first, then every other direction, each by ordem (ida 2, retorno 1, ida
    // 1 → ida 1, ida 2, retorno 1), so the distance follows route order.
    val distanciaPrevistaCalculada = remember(pontosIda, pontosVolta) {
        (pontosIda + pontosVolta)
            .sortedWith(compareBy<PontoItinerarioEntity> { if (it.sentido == "ida") 0 else 1 }.thenBy { it.ordem })
            .calcularDistanciaPrevistaKm()
    }
    // Also recomputed when the trip's total distance changes, since the real distance depends on
    // it.
    val distanciaRealCalculada = remember(pontosIda, pontosVolta, viagemAtual.distanciaTotalKm) {
        (pontosIda + pontosVolta)
            .sortedWith(compareBy<PontoItinerarioEntity> { if (it.sentido == "ida") 0 else 1 }.thenBy { it.ordem })
            .calcularDistanciaRealKm(viagemAtual.distanciaTotalKm)
    }

    var exibirModalPonto by remember(viagem.id) { mutableStateOf(false) }
    // Keyed only on the trip id, so this initial pick is not recomputed when the point lists load
    // later.
    var pontoSelecionado by remember(viagem.id) { mutableStateOf(ordenarPontosPorSentidoEOrdem(pontosIda + pontosVolta).firstOrNull()) }
    var exibirModalLancamento by remember(viagem.id) { mutableStateOf(false) }
}
