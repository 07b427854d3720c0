/*
 * Runs the verified chat screen, where each question is checked against the plan policy before it
 * is sent to the view model, and the reply list is drawn from the view model's state. The daily
 * question count lives in the given SharedPreferences as an ISO date plus a counter, and
 * consultasHojeChatIa reads it back as zero once the stored date is not today. The press handler
 * reads that count, and an effect raises it whenever the number of user messages in the state
 * grows. Voice input comes from rememberEntradaVozChatIa, which launches the system speech
 * recognizer and hands the first result to the caller.
 */
package com.drasavo.gestao.ui.screens

import androidx.activity.compose.BackHandler
import android.content.Intent
import android.content.SharedPreferences
import android.speech.RecognizerIntent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.drasavo.gestao.data.remote.IdentidadeOficial
import com.drasavo.gestao.domain.PoliticaPlanosBeta
import com.drasavo.gestao.ui.theme.VepcTokens
import java.time.LocalDate

/**
 * Chat verificado: cada pergunta passa pelo limite do plano (tamanho e consultas do dia) e vai ao
 * [AssistenteChatIaViewModel], que consulta a agenda ou o financeiro da empresa.
 */
@Composable
fun AssistenteChatIaScreen(
    viewModel: AssistenteChatIaViewModel,
    identidade: IdentidadeOficial?,
    chatLiberado: Boolean,
    modoEssencialAtivo: Boolean,
    prefsPlano: SharedPreferences,
    onIniciarEntradaVoz: ((String) -> Unit) -> Unit,
    onAbrirAgenda: () -> Unit,
    onAbrirCalendario: () -> Unit,
    onAbrirFinanceiro: () -> Unit,
    onVoltar: () -> Unit
) {
    BackHandler(onBack = onVoltar)
    val estado = viewModel.uiState.collectAsState()
    val textoPergunta = remember { mutableStateOf("") }
    val aviso = remember { mutableStateOf<String?>(null) }
    val enviar = EnviarPerguntaAction(viewModel, textoPergunta)
    val listState = rememberLazyListState()
    // Cada mensagem nova entra na vista; cada pergunta (digitada ou ditada) soma às consultas do dia da conta.
    LaunchedEffect(estado.value.mensagens.size) {
        // The guard matters because an empty list would give index -1. With 3 messages the list
        // scrolls to index 2.
        if (estado.value.mensagens.isNotEmpty()) listState.animateScrollToItem(estado.value.mensagens.size - 1)
    }
    val perguntas = estado.value.mensagens.count { it.autorUsuario }
    // The effect is keyed on the count of user-authored messages, not on button presses. A
    // question raises the counter only once the view model has appended it to mensagens.
    LaunchedEffect(perguntas) {
        // Every run adds exactly one. The date is rewritten too, so on a new day the count
        // restarts. For example, a stored date of yesterday with 7 questions makes
        // consultasHojeChatIa return 0, so 1 is saved.
        if (perguntas > 0) prefsPlano.edit().putString("chat_ia_dia", LocalDate.now().toString()).putInt("chat_ia_consultas_dia", consultasHojeChatIa(prefsPlano) + 1).apply()
    }
    LaunchedEffect(identidade) {
        // The effect reruns only when identidade changes, and a null identity leaves the header
        // untouched.
        identidade?.let { viewModel.atualizarIdentidadeCabecalho(it.empresa.nome, null, it.empresa.id, it.usuario.perfil) }
    }

    Scaffold(
        containerColor = VepcTokens.FundoPadrao,
        topBar = { CabecalhoTela(estado.value.nomeEmpresaExibicao, onVoltar) },
        bottomBar = {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // This shows the block reason from the last press of the consult button.
                aviso.value?.let { Text(it, color = VepcTokens.AlertaVermelho) }
                OutlinedTextField(
                    value = textoPergunta.value,
                    onValueChange = { textoPergunta.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("Pergunta") }
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The button is disabled while a reply is loading or the field is blank. On a
                    // press, the policy sees today's count and the trimmed length of the text, so
                    // surrounding spaces do not count toward the size limit. aviso is overwritten
                    // on every press, and the question is sent only when the evaluation allows it.
                    Button(
                        onClick = {
                            val avaliacao = PoliticaPlanosBeta.avaliarUsoChatIa(
                                recursoChatLiberado = chatLiberado,
                                modoEssencialAtivo = modoEssencialAtivo,
                                consultasHoje = consultasHojeChatIa(prefsPlano),
                                tamanhoMensagem = textoPergunta.value.trim().length
                            )
                            aviso.value = avaliacao.motivoBloqueio
                            if (avaliacao.permitido) enviar()
                        },
                        enabled = !estado.value.carregando && textoPergunta.value.isNotBlank()
                    ) { ConsultarButtonText(estado) }
                    // A dictated question goes through IniciarEntradaVozAction, not through the
                    // policy check of the consult button.
                    OutlinedButton(onClick = IniciarEntradaVozAction(onIniciarEntradaVoz, viewModel), content = assistenteConteudoVoz)
                }
            }
        }
    ) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).padding(horizontal = 12.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = onAbrirAgenda, content = assistenteConteudoAgenda)
                OutlinedButton(onClick = onAbrirCalendario, content = assistenteConteudoCalendario)
                OutlinedButton(onClick = onAbrirFinanceiro, content = assistenteConteudoFinanceiro)
            }
            LazyColumn(state = listState, verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Keys must be unique within the list, because LazyColumn rejects duplicate keys.
                // Stable keys also keep each bubble's state across updates.
                items(estado.value.mensagens, key = { it.id }) { m ->
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = if (m.autorUsuario) Arrangement.End else Arrangement.Start) {
                        Surface(
                            modifier = Modifier.widthIn(max = 560.dp),
                            shape = RoundedCornerShape(16.dp),
                            color = if (m.autorUsuario) VepcTokens.AzulInstitucional else VepcTokens.SuperficieCard
                        ) {
                            TextoRespostaChat(m.texto, if (m.autorUsuario) Color.White else VepcTokens.TextoPrincipal, Modifier.padding(14.dp))
                        }
                    }
                }
            }
        }
    }
}

/** Perguntas feitas hoje ao chat verificado por esta conta; num dia novo, zero. */
private fun consultasHojeChatIa(prefs: SharedPreferences): Int =
    if (prefs.getString("chat_ia_dia", null) == LocalDate.now().toString()) prefs.getInt("chat_ia_consultas_dia", 0) else 0

/** Ditado do chat verificado pelo reconhecedor de voz do sistema; o texto reconhecido vai a quem pediu. */
@Composable
internal fun rememberEntradaVozChatIa(): ((String) -> Unit) -> Unit {
    // This holds the callback of the most recent request, so each new dictation replaces where the
    // result goes.
    val destino = remember { mutableStateOf<((String) -> Unit)?>(null) }
    val lancador = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { resultado ->
        resultado.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()?.let { destino.value?.invoke(it) }
    }
    return { entrega ->
        destino.value = entrega
        // runCatching absorbs the ActivityNotFoundException thrown when no speech recognizer is
        // installed. The request asks for Brazilian Portuguese.
        runCatching { lancador.launch(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).putExtra(RecognizerIntent.EXTRA_LANGUAGE, "pt-BR")) }
    }
}
