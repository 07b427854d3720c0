/*
 * Builds two settings cards: voice and accessibility, and notifications. The small setters at the
 * top write a value into a MutableState, which lets callers pass plain functions in place of
 * lambdas. The accessibility switch and the voice test both go through handler objects built from
 * the same states. The notifications switch updates the caller, writes the changed company config
 * to the repository and then reports it upward. Recent notices are listed, and a notice opens its
 * trip when it has one.
 */
package com.drasavo.gestao.ui.screens

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drasavo.gestao.data.local.ConfiguracaoEmpresaRepository
import com.drasavo.gestao.data.local.DadosEmpresaConfig
import com.drasavo.gestao.data.local.NotificacaoOperacionalItem
import java.io.File

/**
 * These three setters hold no logic. Only the state they receive is written.
 */
internal fun definirFonteAmpliada(fonteAmpliada: MutableState<Boolean>, valor: Boolean) { fonteAmpliada.value = valor }

internal fun definirAvisoVoz(avisoTesteVoz: MutableState<String>, valor: String) { avisoTesteVoz.value = valor }

internal fun definirTextoVoz(textoTesteVoz: MutableState<String>, valor: String) { textoTesteVoz.value = valor }

/** Seção "Voz e acessibilidade": fonte ampliada e teste do ditado por voz. */
@Composable
internal fun CartaoVozAcessibilidade(
    fonteAmplia: MutableState<Boolean>,
    dadosEmpresa: DadosEmpresaConfig,
    appContext: Context,
    contaLocal: String,
    onAtualizarDadosEmpresa: (DadosEmpresaConfig, File?) -> Unit,
    arquivoLogo: File?,
    onFeedback: (String) -> Unit,
    vozDemonstracao: MutableState<String>,
    vozFeedback: MutableState<String>,
    onAbrirChatVoz: () -> Unit,
) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Voz e acessibilidade", fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Fonte ampliada", modifier = Modifier.weight(1f))
            // The handler gets the company data, account, update callback, logo file and the flag
            // state itself, so it can change the flag and report the result through onFeedback.
            Switch(
                checked = fonteAmplia.value,
                onCheckedChange = AcessibilidadeToggleHandler(
                    dadosEmpresa, appContext, contaLocal, onAtualizarDadosEmpresa, arquivoLogo, fonteAmplia, onFeedback
                )
            )
        }
        HorizontalDivider()
        Text("Teste do microfone", fontWeight = FontWeight.Bold)
        // Dictated text and status messages land in two separate states. Each is shown below only
        // when it is not blank.
        VozInline(onTexto = TextoTesteVozChangeHandler(vozDemonstracao), onAviso = AvisoTesteVozChangeHandler(vozFeedback))
        // TextoReconhecidoContent returns a composable function, and the trailing () calls it
        // right here.
        if (vozDemonstracao.value.isNotBlank()) TextoReconhecidoContent(vozDemonstracao)()
        if (vozFeedback.value.isNotBlank()) Text(vozFeedback.value, color = Color(0xFF42516A), fontSize = 13.sp)
        OutlinedButton(onClick = onAbrirChatVoz, modifier = Modifier.fillMaxWidth()) { Text("Abrir assistente por voz") }
    }
}

/** Seção "Notificações": liga/desliga os avisos e lista os recentes (cada um abre sua viagem). */
@Composable
internal fun CartaoNotificacoes(
    notificacoesAtivas: Boolean,
    onNotificacoesAtivasChange: (Boolean) -> Unit,
    dadosEmpresa: DadosEmpresaConfig,
    appContext: Context,
    contaLocal: String,
    onAtualizarDadosEmpresa: (DadosEmpresaConfig, File?) -> Unit,
    arquivoLogo: File?,
    notificacoesRecentes: List<NotificacaoOperacionalItem>,
    onAbrirViagemPorId: (String) -> Unit,
    onAbrirAvisos: () -> Unit,
) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Notificações", fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(SecaoConfiguracao.NOTIFICACOES.subtitulo, modifier = Modifier.weight(1f))
            // The order is: tell the caller, copy the config with the new flag, save it for this
            // account, then pass the same copy upward. The current logo file goes along so it is
            // carried over unchanged.
            Switch(checked = notificacoesAtivas, onCheckedChange = { ativo ->
                onNotificacoesAtivasChange(ativo)
                val atualizado = dadosEmpresa.copy(notificacoesAtivas = ativo)
                ConfiguracaoEmpresaRepository.salvarDadosEmpresa(appContext, contaLocal, atualizado)
                onAtualizarDadosEmpresa(atualizado, arquivoLogo)
            })
        }
        notificacoesRecentes.forEach { item ->
            Column(Modifier.fillMaxWidth().clickable(enabled = item.viagemId != null) { item.viagemId?.let(onAbrirViagemPorId) }) {
                Text(item.titulo, fontWeight = FontWeight.Bold)
                Text(item.mensagem, fontSize = 13.sp)
            }
        }
        OutlinedButton(onClick = onAbrirAvisos, modifier = Modifier.fillMaxWidth()) { Text("Ver avisos") }
    }
}
