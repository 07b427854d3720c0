/*
 * Builds the "more options" panel as a padded column inside a caller's Column. It holds the
 * trip-history and server-sync actions, the CSV import actions and an owner-only area. Every
 * button only calls a callback from the caller. The two MutableState parameters belong to the
 * caller and are written here: one by the admin toggle, the other by the owner checkbox. The owner
 * area appears only when ehMelTur is true and exibirAreaAdmin is set.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.drasavo.gestao.data.model.LoteImportacaoEntity

/**
 * Being a ColumnScope extension, this can only be called inside a Column; the scope receiver
 * itself is not used in the body.
 */
@Composable
fun ColumnScope.TelaMaisOpcoesEstruturadaContent(
    onAbrirHistoricoViagens: () -> Unit,
    sincronizandoServidor: Boolean,
    onSincronizarServidorAgora: () -> Unit,
    resumoSincronizacao: String,
    onImportarCsvExterno: () -> Unit,
    ultimoLote: LoteImportacaoEntity?,
    onDesfazerUltimoLote: () -> Unit,
    ehMelTur: Boolean,
    exibirAreaAdmin: MutableState<Boolean>,
    onCarregarBaseOficial25Protegida: () -> Unit,
    podeImportar25Oficiais: Boolean,
    emailAutenticado: String,
    confirmarAdminProprietario: MutableState<Boolean>
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Histórico de viagens e sincronização", fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text("Viagens concluídas permanecem no final da agenda principal por 7 dias e depois passam para o Histórico, sem exclusão de dados ou registros financeiros.", fontSize = 14.sp)
        Button(onClick = onAbrirHistoricoViagens, modifier = Modifier.fillMaxWidth().heightIn(min = 54.dp)) { HistoricoViagensBotaoConteudo() }
        // Disabled while sincronizandoServidor is true, so a second sync cannot be started from
        // here during one in progress; the label switches with the same flag.
        OutlinedButton(onClick = onSincronizarServidorAgora, modifier = Modifier.fillMaxWidth().heightIn(min = 54.dp), enabled = !sincronizandoServidor) { SincronizarServidorBotaoConteudo(sincronizandoServidor) }
        Text(resumoSincronizacao, color = Color(0xFF42516A), fontSize = 13.sp)
        HorizontalDivider()
        Text("Importação assistida de planilha CSV", fontWeight = FontWeight.Bold)
        // The button body is the label lambda held by RotuloBotaoImportarCsvViagens, passed
        // straight in as content.
        OutlinedButton(onClick = onImportarCsvExterno, modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp), content = RotuloBotaoImportarCsvViagens.importCsvButtonLabel)
        // Only whether a last batch exists matters here; its fields are not read, and the undo
        // button vanishes when it is null.
        if (ultimoLote != null) {
            OutlinedButton(onClick = onDesfazerUltimoLote, modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp), content = RotuloBotaoDesfazerImportacao.undoImportButtonLabel)
        }

        if (ehMelTur) {
            HorizontalDivider()
            // The remembered lambda keeps one instance across recompositions; each click flips the
            // caller's state, e.g. false becomes true, which opens the owner panel below and
            // changes the toggle label.
            TextButton(
                onClick = remember {
                    { exibirAreaAdmin.value = !exibirAreaAdmin.value }
                }
            ) { AreaAdminBotaoConteudo(exibirAreaAdmin) }

            if (exibirAreaAdmin.value) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                    color = Color(0xFFFFF4E5),
                    border = BorderStroke(1.dp, Color(0xFFB36A00))
                ) {
                    // The owner panel receives the load callback, its enabled flag, the signed-in
                    // email and the confirmation state unchanged.
                    ConfirmarAdminProprietarioConteudo(
                        onCarregarBaseOficial25Protegida,
                        podeImportar25Oficiais,
                        emailAutenticado,
                        confirmarAdminProprietario
                    )
                }
            }
        }

    }
}

@Composable
private fun HistoricoViagensBotaoConteudo() {
    Text("Histórico de viagens", fontSize = 16.sp, fontWeight = FontWeight.Bold)
}

@Composable
private fun SincronizarServidorBotaoConteudo(sincronizandoServidor: Boolean) {
    // Shows a progress text while syncing and the action text otherwise.
    Text(if (sincronizandoServidor) "Sincronizando..." else "Sincronizar com o servidor agora", fontSize = 15.sp)
}

@Composable
private fun AreaAdminBotaoConteudo(exibirAreaAdmin: MutableState<Boolean>) {
    // Reads the state value, so the label recomposes with each toggle.
    Text(if (exibirAreaAdmin.value) "Ocultar área do proprietário" else "Área do proprietário")
}

/** Carga protegida da base oficial: só depois de o proprietário confirmar. */
@Composable
private fun ConfirmarAdminProprietarioConteudo(
    onCarregarBaseOficial25Protegida: () -> Unit,
    podeImportar25Oficiais: Boolean,
    emailAutenticado: String,
    confirmarAdminProprietario: MutableState<Boolean>
) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The email is shown as passed; an empty string leaves only the prefix.
        Text("Conta conectada: $emailAutenticado", fontSize = 13.sp)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The checkbox writes its new value straight into the caller's state and reads it back
            // for display.
            Checkbox(checked = confirmarAdminProprietario.value, onCheckedChange = { confirmarAdminProprietario.value = it })
            Text("Confirmo que sou o proprietário desta empresa")
        }
        // Whether the load button is enabled comes only from podeImportar25Oficiais; the checkbox
        // state is not read here, so any link between them lies with the caller.
        Button(onClick = onCarregarBaseOficial25Protegida, enabled = podeImportar25Oficiais, modifier = Modifier.fillMaxWidth()) {
            Text("Carregar base oficial (25 viagens)")
        }
    }
}
