/*
 * Shows a card where the user edits the WhatsApp display number and two Meta identifiers, then
 * saves them to the server and reports the resulting channel state. The three fields and the
 * message live in local Compose state. "Salvar preparação" validates the fields locally and only
 * then calls the server in a coroutine tied to this composable. "Configuração de Conexão" first
 * fetches a Firebase ID token, then opens WhatsAppConfigScreen inline below the buttons.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.drasavo.gestao.data.local.ConfiguracaoWhatsAppEmpresa
import com.drasavo.gestao.data.remote.ApresentacaoWhatsApp
import com.drasavo.gestao.data.remote.ErroServidor
import com.drasavo.gestao.data.remote.ServidorMelTur
import com.drasavo.gestao.ui.theme.VepcTokens
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * Cartão do bloco de preparação do WhatsApp: número e identificadores da Meta, validados e salvos
 * no servidor, e a Configuração de Conexão com o estado do canal e os rascunhos.
 */
@Suppress("UNUSED_PARAMETER") // contaLocal: a preparação não é guardada neste aparelho
@Composable
fun WhatsAppPreparacaoConteudo(contaLocal: String, uid: String) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        border = BorderStroke(1.dp, Color(0xFFD6E0F0)),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                "Preparação do WhatsApp",
                color = VepcTokens.AzulInstitucional,
                fontSize = VepcTokens.FonteSubtitulo,
            )
            val scope = rememberCoroutineScope()
            // Starts from the no-argument ConfiguracaoWhatsAppEmpresa(). Plain remember keeps it
            // only while the card stays in composition, so edits are lost if the card leaves the
            // screen.
            var config by remember { mutableStateOf(ConfiguracaoWhatsAppEmpresa()) }
            // Null hides the message line. A non-null value holds either the validation error or
            // the outcome of the last save.
            var mensagem by remember { mutableStateOf<String?>(null) }
            // Stays null when no user is signed in or the token fetch fails. It is passed to the
            // connection screen unchanged.
            var tokenConexao by remember { mutableStateOf<String?>(null) }
            var abrirConexao by remember { mutableStateOf(false) }
            // Because each change is trimmed at once, a space typed at either end disappears
            // immediately. Spaces survive only when inserted between characters.
            OutlinedTextField(
                value = config.numeroWhatsAppExibicao,
                onValueChange = { config = config.copy(numeroWhatsAppExibicao = it.trim()) },
                label = { Text("Número do WhatsApp") },
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = config.phoneNumberId,
                onValueChange = { config = config.copy(phoneNumberId = it.trim()) },
                label = { Text("Phone Number ID") },
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = config.businessAccountId,
                onValueChange = { config = config.copy(businessAccountId = it.trim()) },
                label = { Text("Business Account ID") },
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(8.dp))
            // A non-null result from validar is shown as the error and no server call is made.
            // Only null, meaning no error, starts the save.
            OutlinedButton(onClick = {
                mensagem = PreparacaoWhatsAppRegras.validar(config)
                if (mensagem == null) scope.launch {
                    // The state is queried only after the save returns. If the save throws, the
                    // query is skipped and the catch branches set the message instead.
                    mensagem = try {
                        ServidorMelTur.salvarPreparacaoWhatsApp(uid, config)
                        ApresentacaoWhatsApp.interpretar(ServidorMelTur.consultarEstadoWhatsApp(uid)).mensagem
                    } catch (e: ErroServidor) {
                        // Server errors get a message chosen by their HTTP status. Any other
                        // exception is described by ApresentacaoWhatsApp.falha.
                        PreparacaoWhatsAppRegras.mensagemErro(e.httpStatus)
                    } catch (e: Exception) {
                        ApresentacaoWhatsApp.falha(e)
                    }
                }
            }) { Text("Salvar preparação") }
            mensagem?.let { Text(it, color = VepcTokens.AzulInstitucional) }
            OutlinedButton(onClick = {
                scope.launch {
                    // runCatching turns any failure into null. With getIdToken(false), Firebase
                    // reuses the cached token unless it has expired.
                    tokenConexao = runCatching {
                        FirebaseAuth.getInstance().currentUser?.getIdToken(false)?.await()?.token
                    }.getOrNull()
                    // Set even when the token is null, so the connection screen always opens after
                    // the fetch attempt.
                    abrirConexao = true
                }
            }) { Text("Configuração de Conexão") }
            // Drawn inside this card's column rather than as a separate screen. onVoltar closes it
            // by clearing the flag.
            if (abrirConexao) {
                WhatsAppConfigScreen(
                    baseUrl = ServidorMelTur.BASE_API_URL,
                    tokenBearer = tokenConexao,
                    onVoltar = { abrirConexao = false }
                )
            }
        }
    }
}
