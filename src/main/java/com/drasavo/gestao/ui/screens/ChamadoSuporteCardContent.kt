/*
 * Renders one support ticket as card content: type and a status badge, subject, description, a
 * protocol and creation-date line, status, attachments and the VEPC team's replies, then a resend
 * button for tickets the server has not confirmed. The card keeps no state of its own. It reads
 * and writes MutableState holders owned by the caller (the sending flag, error, success and
 * pending messages, and the ticket list), so the enclosing screen sees every change. Pressing
 * resend launches a coroutine on the given scope that calls CentralAjudaRepository and, only when
 * the server reports receipt, finalizes the durable form record and reloads the list.
 */
package com.drasavo.gestao.ui.screens

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drasavo.gestao.data.local.CentralAjudaRepository
import com.drasavo.gestao.data.local.ChamadoSuporteVepc
import com.drasavo.gestao.data.local.IdentificacaoEmpresaSuporte
import com.drasavo.gestao.data.local.MensagemRespostaVepc
import com.drasavo.gestao.data.local.RegistroFormularioSuporteDuravel
import com.drasavo.gestao.data.local.TransporteSuporteRemoto
import com.drasavo.gestao.ui.theme.VepcTokens
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Both badge colors come from the caller, so the badge and the status line below share one tint.
 * The resend button appears only when transporte is non-null and the ticket is unconfirmed. It is
 * disabled while enviando or sincronizando is true, so a resend cannot start during another send
 * or a sync.
 */
@Composable
@Suppress("LongParameterList")
internal fun ColumnScope.ChamadoSuporteCardContent(
    chamado: ChamadoSuporteVepc,
    corBadgeTexto: Color,
    transporte: TransporteSuporteRemoto?,
    corBadgeBg: Color,
    enviando: MutableState<Boolean>,
    sincronizando: MutableState<Boolean>,
    scope: CoroutineScope,
    mensagemErro: MutableState<String?>,
    prefs: SharedPreferences,
    identificacao: IdentificacaoEmpresaSuporte,
    chamados: MutableState<List<ChamadoSuporteVepc>>,
    mensagemSucessoServidor: MutableState<String?>,
    mensagemPendenteLocal: MutableState<String?>,
    registroFormulario: RegistroFormularioSuporteDuravel,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                chamado.tipo.rotulo,
                fontWeight = FontWeight.Bold,
                color = VepcTokens.AzulInstitucional,
                fontSize = 14.sp,
            )
            Surface(shape = RoundedCornerShape(6.dp), color = corBadgeBg) {
                TipoChamadoBadge(chamado, corBadgeTexto)
            }
        }
        Text(chamado.assunto, fontWeight = FontWeight.Bold, fontSize = 17.sp)
        Text(
            chamado.descricao,
            fontSize = 15.sp,
            color = Color(0xFF263238),
        )
        // remember is keyed on the timestamp, so the text is formatted again only when
        // criadoEmEpochMs changes. Any formatting failure yields an empty string. Example: 0 ms
        // becomes "31/12/1969 às 21:00" in the São Paulo zone.
        val criadoEm =
            remember(chamado.criadoEmEpochMs) {
                val texto =
                    runCatching {
                        Instant
                            .ofEpochMilli(chamado.criadoEmEpochMs)
                            .atZone(ZoneId.of("America/Sao_Paulo"))
                            .format(DateTimeFormatter.ofPattern("dd/MM/yyyy 'às' HH:mm"))
                    }.getOrDefault("")
                texto
            }
        // With a server protocol the line reads "Protocolo VEPC: <protocol> • <date>". Without one
        // it reads "Registrado no aparelho • <date>". An empty date leaves the line ending in "•
        // ".
        Text(
            "${chamado.protocoloServidor?.let { "Protocolo VEPC: $it" } ?: "Registrado no aparelho"} • $criadoEm",
            fontSize = 13.sp,
            color = Color(0xFF546E7A),
        )
        Text(
            "Situação: ${chamado.status.rotulo}",
            color = corBadgeTexto,
            fontWeight = FontWeight.SemiBold,
            fontSize = 13.sp,
        )
        // The attachment line is omitted for an empty list. Names are joined with joinToString's
        // default ", ", so a.pdf and b.png show as "Anexos (2): a.pdf, b.png".
        if (chamado.anexos.isNotEmpty()) {
            Text(
                "Anexos (${chamado.anexos.size}): ${chamado.anexos.joinToString { it.nomeArquivo }}",
                fontSize = 13.sp,
                color = Color(0xFF37474F),
            )
        }
        HorizontalDivider()
        Text("Retorno da equipe VEPC", fontWeight = FontWeight.Bold, fontSize = 14.sp, color = Color(0xFF1E293B))
        if (chamado.respostasVepc.isEmpty()) {
            Text(
                "Aguardando resposta da equipe VEPC.",
                fontSize = 13.sp,
                color = Color(0xFF607D8B),
            )
        } else {
            // Replies render in list order. Unlike the creation date, each reply date is formatted
            // again on every recomposition, has no "às", and falls back to an empty string if
            // formatting fails.
            chamado.respostasVepc.forEach { resposta ->
                val textoResposta =
                    runCatching {
                        Instant
                            .ofEpochMilli(resposta.respondidoEmEpochMs)
                            .atZone(ZoneId.of("America/Sao_Paulo"))
                            .format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"))
                    }.getOrDefault("")
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp),
                    color = Color(0xFFE8F5E9),
                ) {
                    MensagemRespostaContent(resposta, textoResposta)
                }
            }
        }
        // Once the server confirms the ticket, the button disappears because
        // confirmadoPeloServidor is true.
        if (!chamado.confirmadoPeloServidor && transporte != null) {
            OutlinedButton(
                onClick = {
                    ReenviarChamadoAction(scope, enviando, mensagemErro, prefs, chamado, transporte, identificacao, chamados, mensagemSucessoServidor, mensagemPendenteLocal, registroFormulario)
                },
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                enabled = !enviando.value && !sincronizando.value,
            ) {
                ReenviarButtonLabel()
            }
        }
    }
}

/**
 * Resend handler invoked from the button's onClick. All UI feedback goes through the caller's
 * MutableState holders rather than return values.
 */
@Suppress("LongParameterList")
private fun ReenviarChamadoAction(
    scope: CoroutineScope,
    enviando: MutableState<Boolean>,
    mensagemErro: MutableState<String?>,
    prefs: SharedPreferences,
    chamado: ChamadoSuporteVepc,
    transporte: TransporteSuporteRemoto,
    identificacao: IdentificacaoEmpresaSuporte,
    chamados: MutableState<List<ChamadoSuporteVepc>>,
    mensagemSucessoServidor: MutableState<String?>,
    mensagemPendenteLocal: MutableState<String?>,
    registroFormulario: RegistroFormularioSuporteDuravel,
) {
    scope.launch {
        // Raising enviando first disables the resend button and any other control the caller ties
        // to this flag. Clearing mensagemErro drops a previous failure message before the new
        // attempt.
        enviando.value = true
        mensagemErro.value = null
        val reenviado =
            CentralAjudaRepository.tentarEnviarChamadoAoServidor(
                prefs = prefs,
                chamado = chamado,
                transporte = transporte,
            )
        // The form record is finalized only on server receipt, and before enviando is lowered, so
        // the button cannot be pressed again before that step has been called.
        if (reenviado.recebidoPeloServidor) concluirOperacaoConfirmada(registroFormulario)
        // enviando is lowered in both outcomes, so after a failed attempt the button becomes
        // usable again.
        enviando.value = false
        if (reenviado.recebidoPeloServidor) {
            // Reloading from prefs, filtered by the local account and server company id, replaces
            // the list so it shows the repository's confirmed state. Clearing the pending message
            // removes the "saved on device only" notice.
            chamados.value = CentralAjudaRepository.listarChamados(prefs, identificacao.contaLocal, identificacao.empresaIdServidor)
            mensagemSucessoServidor.value = reenviado.mensagemUsuario
            mensagemPendenteLocal.value = null
        } else {
            // On failure the list is left untouched and only the error text changes, so the ticket
            // keeps its resend button.
            mensagemErro.value =
                "Reenvio ainda não concluído. O chamado continua salvo neste aparelho até a VEPC confirmar o recebimento."
        }
    }
}

@Composable
private fun ReenviarButtonLabel() {
    Text("Reenviar para a VEPC", fontWeight = FontWeight.SemiBold)
}

/** Selo com a situação curta do chamado, na cor do cartão. */
@Composable
private fun TipoChamadoBadge(chamado: ChamadoSuporteVepc, corBadgeTexto: Color) {
    // The badge shows rotuloCurto, while the status line in the card shows the longer rotulo of
    // the same status.
    Text(
        chamado.status.rotuloCurto,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
        color = corBadgeTexto,
        fontWeight = FontWeight.SemiBold,
        fontSize = 12.sp,
    )
}

/** Uma resposta da equipe: autor, data já formatada e o texto. */
@Composable
private fun MensagemRespostaContent(resposta: MensagemRespostaVepc, textoResposta: String) {
    Column(modifier = Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // textoResposta arrives already formatted, so an empty date leaves a header like "Autor •
        // ".
        Text("${resposta.autor} • $textoResposta", fontWeight = FontWeight.SemiBold, fontSize = 12.sp, color = Color(0xFF2E7D32))
        Text(resposta.mensagem, fontSize = 14.sp)
    }
}
