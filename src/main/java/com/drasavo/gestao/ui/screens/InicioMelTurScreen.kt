/*
 * Builds the home screen as one scrolling column inside a Scaffold. From top to bottom it shows a
 * company header, today's trips, a manual-registration button, a row of shortcuts, the next future
 * trip, a pending-items card, an optional cash summary and a message composer for contractors. All
 * data arrives through parameters. The only local state is the exit-confirmation flag and the
 * draft message. Navigation, sending and exit are handed back through the callback parameters, and
 * back presses must pass through a confirmation dialog before onSair runs.
 */
package com.drasavo.gestao.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drasavo.gestao.data.local.ConfiguracaoEmpresaRepository
import com.drasavo.gestao.data.model.ViagemEntity
import com.drasavo.gestao.domain.SinalizacaoViagem
import com.drasavo.gestao.ui.theme.VepcTokens
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * When avisoProxima is given, it takes precedence over the aviso carried by sinalizacaoProxima.
 * The three centavo amounts are drawn only when mostrarResumoFinanceiro is true, so with the
 * defaults the financial card stays hidden.
 */
@Composable
fun InicioScreen(
    nomeProprietario: String?,
    nomeEmpresa: String,
    arquivoLogoEmpresa: File? = null,
    resumoSincronizacao: String = "Agenda da empresa • Persistida neste aparelho",
    onAbrirPerfilEmpresa: () -> Unit = {},
    onAbrirCalendario: () -> Unit,
    viagensHoje: List<ViagemEntity>,
    proxima: ViagemEntity?,
    pendencias: Int,
    sinalizacaoProxima: SinalizacaoViagem? = null,
    onAbrirChat: (String) -> Unit,
    onAbrirAgenda: () -> Unit,
    onAbrirHistorico: () -> Unit,
    onAbrirFinanceiro: () -> Unit,
    onAbrirServidor: () -> Unit,
    onAbrirAvisos: () -> Unit,
    onCadastroManual: () -> Unit,
    onSair: () -> Unit,
    aviso: String? = null,
    viagemNotificada: ViagemEntity? = null,
    onAbrirViagem: (ViagemEntity) -> Unit,
    avisoProxima: String? = null,
    mostrarResumoFinanceiro: Boolean = false,
    recebidoCentavos: Long = 0L,
    despesaCentavos: Long = 0L,
    saldoCaixaCentavos: Long = 0L
) {
    // True while the exit dialog is visible. Only the back handler sets it, and every dialog path
    // (dismiss, Cancelar, Sair) clears it again.
    var confirmarSaida by remember { mutableStateOf(false) }
    // Draft text for contractors. It starts empty, so the send button begins disabled. Because it
    // is held with plain remember, the draft does not survive the activity being recreated.
    var mensagem by remember { mutableStateOf("") }
    // Voltar no Início pergunta se a sessão deve ser encerrada.
    BackHandler { confirmarSaida = true }

    // The Sair button clears the flag before calling onSair, so the dialog does not reopen if this
    // screen stays composed after the callback.
    if (confirmarSaida) {
        AlertDialog(
            onDismissRequest = { confirmarSaida = false },
            confirmButton = { TextButton(onClick = { confirmarSaida = false; onSair() }) { Text("Sair") } },
            dismissButton = { TextButton(onClick = { confirmarSaida = false }) { Text("Cancelar") } },
            title = { Text("Deseja sair?") },
            text = { Text("A sessão será encerrada neste aparelho. Você precisará entrar novamente com Email/PIN.") }
        )
    }

    // The greeting is recomputed only when nomeProprietario changes. It takes the text before the
    // first space of the trimmed name: "  Ana Souza " becomes "Ana Souza", then "Ana", giving
    // "Olá, Ana!". A name with no space is kept whole.
    val saudacaoUsuario = remember(nomeProprietario) {
        val primeiroNome = nomeProprietario
            .orEmpty()
            .trim()
            .substringBefore(' ')
        // The match is done on the lowercased first name, so "Admin" or "USUARIO" also fall back
        // to the neutral greeting.
        val nomesGenericos = setOf(
            "usuário", "usuario", "vipc", "vepc", "gestor", "gestor da empresa", "user", "admin", "administrador"
        )
        // A null name becomes an empty string through orEmpty, and a whitespace-only name trims to
        // empty. Both cases end up in the neutral "Olá, Gestor!" branch.
        if (primeiroNome.isBlank() || primeiroNome.lowercase() in nomesGenericos) {
            "Olá, Gestor!"
        } else {
            "Olá, $primeiroNome!"
        }
    }

    // The top bar badge adds one to pendencias when aviso has visible text. For example, 2 pending
    // items plus the aviso "x" gives 3, while a blank aviso leaves the count at 2. The outer
    // padding is applied before verticalScroll so content starts below the bar. The inner 16dp
    // padding sits inside the scroll and moves with the content.
    Scaffold(
        topBar = { CabecalhoTela("VEPC Gestão", aoAvisos = onAbrirAvisos, quantidadeAvisos = pendencias + if (!aviso.isNullOrBlank()) 1 else 0) },
        containerColor = FundoTela
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // The whole header row is the tap target for the company profile, not just the avatar.
            Row(
                modifier = Modifier.fillMaxWidth().clickable { onAbrirPerfilEmpresa() },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                AvatarEmpresaView(arquivoLogoEmpresa, nomeEmpresa, tamanhoDp = 56)
                // weight(1f) gives the text column all the width left after the 56dp avatar and
                // the 12dp gap. Long company names therefore wrap instead of pushing the row
                // wider.
                Column(Modifier.weight(1f)) {
                    Text(nomeEmpresa, fontSize = 20.sp, fontWeight = FontWeight.Bold, lineHeight = 25.sp)
                    Text(saudacaoUsuario, color = Color(0xFF42516A), fontSize = 16.sp, fontWeight = FontWeight.Medium, lineHeight = 21.sp)
                }
            }

            // The heading is built from the list size alone, including zero. Its wording comes
            // from the repository formatter.
            Text(ConfiguracaoEmpresaRepository.formatarContagemViagensHoje(viagensHoje.size), fontSize = 19.sp, fontWeight = FontWeight.Bold, lineHeight = 24.sp)

            // An empty list shows a placeholder card instead of trip cards, so the section never
            // collapses to nothing.
            if (viagensHoje.isEmpty()) {
                Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = Color.White, border = BorderStroke(1.dp, Color(0xFFE4EAF2))) {
                    Column(Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("📄", fontSize = 28.sp, lineHeight = 32.sp)
                        Text("Nenhuma viagem hoje, né não 😁", color = TextoSuave, fontSize = 15.sp, lineHeight = 20.sp, textAlign = TextAlign.Center)
                    }
                }
            } else {
                // There is one card per trip in list order. Each lambda captures its own viagem,
                // so a tap opens exactly that trip.
                viagensHoje.forEach { viagem ->
                    CartaoViagemPadronizado(v = viagem, aoAbrir = { onAbrirViagem(viagem) })
                }
            }

            // The minimum height keeps the primary action at 58dp or taller even if the label
            // wraps.
            Button(
                onClick = onCadastroManual,
                modifier = Modifier.fillMaxWidth().heightIn(min = 58.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = AzulAcao)
            ) { Text("＋  Cadastro manual de viagem", fontSize = 16.sp, fontWeight = FontWeight.Bold) }

            Text("Atalhos operacionais", fontSize = 18.sp, fontWeight = FontWeight.Bold, lineHeight = 23.sp)
            // Four equal-width buttons share the row through weight(1f). The newline in each label
            // puts the icon above the text. heightIn only sets a minimum, so a label that wraps
            // further makes its button taller, and Top alignment keeps the tops of the buttons
            // lined up.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                OutlinedButton(onClick = onAbrirAgenda, modifier = Modifier.weight(1f).heightIn(min = 52.dp), shape = RoundedCornerShape(12.dp)) {
                    Text("🚍\nAgenda completa", textAlign = TextAlign.Center, fontSize = 14.sp, lineHeight = 18.sp)
                }
                OutlinedButton(onClick = onAbrirCalendario, modifier = Modifier.weight(1f).heightIn(min = 52.dp), shape = RoundedCornerShape(12.dp)) {
                    Text("📅\nCalendário", textAlign = TextAlign.Center, fontSize = 14.sp, lineHeight = 18.sp)
                }
                OutlinedButton(onClick = onAbrirHistorico, modifier = Modifier.weight(1f).heightIn(min = 52.dp), shape = RoundedCornerShape(12.dp)) {
                    Text("🗂\nHistórico", textAlign = TextAlign.Center, fontSize = 14.sp, lineHeight = 18.sp)
                }
                OutlinedButton(onClick = onAbrirServidor, modifier = Modifier.weight(1f).heightIn(min = 52.dp), shape = RoundedCornerShape(12.dp)) {
                    Text("🗄\nAgenda do servidor", textAlign = TextAlign.Center, fontSize = 14.sp, lineHeight = 18.sp)
                }
            }

            Text("Próxima viagem futura", fontSize = 19.sp, fontWeight = FontWeight.Bold, lineHeight = 24.sp)
            // With no future trip, a hint card explains how to add or refresh trips instead of
            // showing an empty slot.
            if (proxima == null) {
                Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = Color.White, border = BorderStroke(1.dp, Color(0xFFE4EAF2))) {
                    Column(Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text("Nenhuma viagem futura no momento.", fontWeight = FontWeight.Bold, fontSize = 14.sp, lineHeight = 19.sp)
                        Text("Use o cadastro manual para incluir uma viagem fora do contrato.", color = TextoSuave, textAlign = TextAlign.Center, fontSize = 13.sp, lineHeight = 17.sp)
                        Text("Para atualizar a partir do Google Agenda, abra o detalhe de uma viagem antiga e use ⋮ > Atualizar agora.", color = TextoSuave, textAlign = TextAlign.Center, fontSize = 12.sp, lineHeight = 16.sp)
                    }
                }
            } else {
                Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp), color = Color(0xFFEAF2FF)) {
                    // The days until departure are computed from proxima.dataSaida and then turned
                    // into text by a second repository call. Both steps run on every
                    // recomposition.
                    Text("Proximidade: ${ConfiguracaoEmpresaRepository.formatarDiasParaViagem(ConfiguracaoEmpresaRepository.diasParaViagem(proxima.dataSaida))}", Modifier.padding(10.dp), color = AzulAcao, fontWeight = FontWeight.Bold, fontSize = 13.sp, lineHeight = 18.sp)
                }
                // If avisoProxima and the signal's aviso are both null, the card receives null and
                // is drawn without a warning.
                val avisoProximaFinal = avisoProxima ?: sinalizacaoProxima?.aviso
                CartaoViagemPadronizado(v = proxima, aviso = avisoProximaFinal, aoAbrir = { onAbrirViagem(proxima) })
            }

            // The card appears only for a positive count, so zero or a negative value hides it.
            // Its tap goes to onAbrirAvisos, the same target as the top bar.
            if (pendencias > 0) {
                Card(
                    onClick = onAbrirAvisos,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    colors = CardDefaults.cardColors(containerColor = Color(0xFFFFF4E5)),
                    border = BorderStroke(1.5.dp, Color(0xFFB36A00))
                ) { Row(Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) { Text("🔔", fontSize = 24.sp, modifier = Modifier.padding(end = 10.dp)); Text("Possui $pendencias pendência(s)", Modifier.weight(1f), color = Color(0xFF3B2400), fontWeight = FontWeight.Bold, fontSize = 16.sp, lineHeight = 21.sp); Text("Abrir ›", color = AzulAcao, fontWeight = FontWeight.Bold, fontSize = 13.sp, lineHeight = 18.sp) } }
            }

            // The whole summary card is clickable and opens the financial area. It is omitted
            // entirely when the flag is false.
            if (mostrarResumoFinanceiro) Card(onClick = onAbrirFinanceiro, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), colors = CardDefaults.cardColors(containerColor = Color.White), border = BorderStroke(1.dp, Color(0xFFD6E0F0))) {
                Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Resumo financeiro", fontWeight = FontWeight.Bold, fontSize = 16.sp, lineHeight = 21.sp)
                    // The repository date is turned into text and handed to dataBrasileira. If
                    // that text is not an ISO date, it is shown exactly as received.
                    Text("Caixa - ${dataBrasileira(ConfiguracaoEmpresaRepository.hoje().toString())}", color = TextoSuave, fontSize = 13.sp, lineHeight = 18.sp)
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) { Text("Recebido"); Text(ConfiguracaoEmpresaRepository.formatarMoeda(recebidoCentavos), color = Color(0xFF006D3C), fontWeight = FontWeight.Bold) }
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) { Text("Despesas"); Text(ConfiguracaoEmpresaRepository.formatarMoeda(despesaCentavos), color = Color(0xFF9D3333), fontWeight = FontWeight.Bold) }
                    // The balance colour is chosen by sign. Zero and positive balances use the
                    // same colour as Recebido, and any negative value, such as -1500 centavos,
                    // uses the alert colour.
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) { Text("Saldo do caixa", fontWeight = FontWeight.Bold); Text(ConfiguracaoEmpresaRepository.formatarMoeda(saldoCaixaCentavos), fontWeight = FontWeight.Bold, color = if (saldoCaixaCentavos >= 0) Color(0xFF006D3C) else Color(0xFFB3261E)) }
                }
            }

            Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), colors = CardDefaults.cardColors(containerColor = Color.White), border = BorderStroke(1.dp, Color(0xFFE4EAF2))) {
                Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("Mensagem para contratantes", fontWeight = FontWeight.Bold, fontSize = 16.sp, lineHeight = 21.sp)
                    Text("Use modelos prontos. O destino é definido somente depois.", color = TextoSuave, fontSize = 13.sp, lineHeight = 18.sp)
                    // The field is freely editable. The template buttons below replace its whole
                    // content rather than appending to it.
                    OutlinedTextField(
                        value = mensagem,
                        onValueChange = { mensagem = it },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 116.dp),
                        minLines = 3,
                        shape = RoundedCornerShape(12.dp),
                        placeholder = { Text("Toque em um modelo abaixo", color = TextoSuave) }
                    )
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Either template overwrites whatever the user typed, with no
                        // confirmation.
                        TextButton(onClick = { mensagem = MODELO_COBRANCA_LEVE }, modifier = Modifier.weight(1f)) { Text("Cobrança leve") }
                        TextButton(onClick = { mensagem = MODELO_CONFIRMACAO_VIAGEM }, modifier = Modifier.weight(1f)) { Text("Confirmação") }
                    }
                    // The button is enabled only when the draft has non-whitespace text. The draft
                    // is passed to onAbrirChat exactly as typed, without trimming.
                    Button(
                        onClick = { onAbrirChat(mensagem) },
                        enabled = mensagem.isNotBlank(),
                        modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp),
                        shape = RoundedCornerShape(16.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF006D3C))
                    ) { Text("Continuar e escolher contato", fontWeight = FontWeight.Bold, fontSize = 14.sp, lineHeight = 19.sp) }
                }
            }

            // This bottom spacer keeps the last card clear of the screen edge when scrolled to the
            // end.
            Spacer(Modifier.height(16.dp))
        }
    }
}

/**
 * This is a file-level alias for the theme's secondary text colour, used by the muted captions
 * above.
 */
private val TextoSuave = VepcTokens.TextoSecundario

/**
 * The ready-made message texts are inserted verbatim into the draft field by the template buttons.
 */
private const val MODELO_COBRANCA_LEVE =
    "Olá! Tudo bem? Passando para lembrar, com carinho, do pagamento da sua viagem. Qualquer dúvida, estou à disposição."

private const val MODELO_CONFIRMACAO_VIAGEM =
    "Olá! Sua viagem está confirmada. Em breve enviaremos o horário e o local de embarque. Qualquer dúvida, estou à disposição."

/**
 * The input is parsed as an ISO year-month-day text and reformatted as dd/MM/yyyy. Any parse
 * failure, including blank or already formatted input, is caught by runCatching and the original
 * text is returned unchanged.
 */
fun dataBrasileira(valor: String): String = runCatching { LocalDate.parse(valor).format(DateTimeFormatter.ofPattern("dd/MM/yyyy")) }.getOrDefault(valor)

/**
 * The wrapper forwards its 21 arguments positionally, so their order must stay identical to the
 * first 21 parameters of InicioScreen. The five later parameters (avisoProxima,
 * mostrarResumoFinanceiro and the three amounts) take their defaults here, which means the
 * financial card never shows through this entry point.
 */
@Deprecated(
    message = "Substituído por InicioScreen para generalização multiempresa",
    replaceWith = ReplaceWith("InicioScreen(...)")
)
@Composable
fun InicioMelTurScreen(
    nomeProprietario: String?,
    nomeEmpresa: String,
    arquivoLogoEmpresa: File? = null,
    resumoSincronizacao: String = "Agenda da empresa • Persistida neste aparelho",
    onAbrirPerfilEmpresa: () -> Unit = {},
    onAbrirCalendario: () -> Unit,
    viagensHoje: List<ViagemEntity>,
    proxima: ViagemEntity?,
    pendencias: Int,
    sinalizacaoProxima: SinalizacaoViagem? = null,
    onAbrirChat: (String) -> Unit,
    onAbrirAgenda: () -> Unit,
    onAbrirHistorico: () -> Unit,
    onAbrirFinanceiro: () -> Unit,
    onAbrirServidor: () -> Unit,
    onAbrirAvisos: () -> Unit,
    onCadastroManual: () -> Unit,
    onSair: () -> Unit,
    aviso: String? = null,
    viagemNotificada: ViagemEntity? = null,
    onAbrirViagem: (ViagemEntity) -> Unit
) = InicioScreen(
    nomeProprietario, nomeEmpresa, arquivoLogoEmpresa, resumoSincronizacao, onAbrirPerfilEmpresa,
    onAbrirCalendario, viagensHoje, proxima, pendencias, sinalizacaoProxima, onAbrirChat,
    onAbrirAgenda, onAbrirHistorico, onAbrirFinanceiro, onAbrirServidor, onAbrirAvisos,
    onCadastroManual, onSair, aviso, viagemNotificada, onAbrirViagem
)
