/*
 * Shows a first-access form where the user enters an invite code, a temporary credential and a new
 * password twice, then swaps them for a definitive password. A click first runs a local check;
 * only if it passes is the server exchange launched in a coroutine. The exchange is supplied by
 * the caller, so this composable holds only form state. While the exchange runs, the loading flag
 * disables every field and the button. Once it returns, the three secret fields are cleared, and
 * the result either fires the success callback or shows an error.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drasavo.gestao.security.AuthSessionManager
import kotlinx.coroutines.launch

/**
 * The exchange lambda receives the invite code as its token argument, then the temporary
 * credential, then the new password. Its String success value is never read here.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PrimeiroAcessoTrocaCredencialScreen(
    nomeEmpresa: String = "Transportadora Homologação VEPC Ltda",
    emailUsuario: String = "",
    tokenConviteInicial: String = "",
    onTrocaConcluidaSucesso: () -> Unit,
    executarTrocaNoServidor: suspend (token: String, credencialTemporaria: String, novaSenhaDefinitiva: String) -> Result<String>
) {
    // Bound to this composition, so leaving the screen cancels an exchange that is still
    // suspended.
    val coroutineScope = rememberCoroutineScope()
    
    // Seeded from tokenConviteInicial only on first composition, because remember has no key and a
    // later change to the parameter does not reset what the user typed.
    var codigoConvite by remember { mutableStateOf(tokenConviteInicial) }
    // Despite its name, this holds the temporary credential, not the invite code.
    var token by remember { mutableStateOf("") }
    var novaSenha by remember { mutableStateOf("") }
    var confirmacaoSenha by remember { mutableStateOf("") }
    var carregando by remember { mutableStateOf(false) }
    // Null means no error is shown. The message comes from either the local check or a server
    // failure.
    var mensagemErro by remember { mutableStateOf<String?>(null) }
    
    Scaffold(topBar = { TopAppBar(title = { Text("Primeiro acesso") }) }) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Text(
                "Bem-vindo ao VEPC Gestão ($nomeEmpresa)",
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = "Por segurança, a credencial temporária enviada pela VEPC vale apenas para este primeiro acesso. Escolha agora sua senha definitiva.",
                fontSize = 18.sp,
                color = Color(0xFF37474F)
            )
            if (emailUsuario.isNotBlank()) {
                Text("Conta: $emailUsuario", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            }
            
            OutlinedTextField(value = codigoConvite, onValueChange = { codigoConvite = it }, modifier = Modifier.fillMaxWidth(), enabled = !carregando, label = { Text("Código do convite") }, singleLine = true)
            OutlinedTextField(value = token, onValueChange = { token = it }, modifier = Modifier.fillMaxWidth(), enabled = !carregando, label = { Text("Credencial temporária") }, visualTransformation = PasswordVisualTransformation(), singleLine = true)
            OutlinedTextField(value = novaSenha, onValueChange = { novaSenha = it }, modifier = Modifier.fillMaxWidth(), enabled = !carregando, label = { Text("Nova senha") }, visualTransformation = PasswordVisualTransformation(), singleLine = true)
            OutlinedTextField(value = confirmacaoSenha, onValueChange = { confirmacaoSenha = it }, modifier = Modifier.fillMaxWidth(), enabled = !carregando, label = { Text("Confirmar nova senha") }, visualTransformation = PasswordVisualTransformation(), singleLine = true)

            mensagemErro?.let { Text(it, color = Color(0xFFC62828), fontSize = 16.sp, fontWeight = FontWeight.Bold) }

            // A non-null result from the local check is taken as the message to display, and the
            // server is not called. The invite code is not part of this check.
            Button(
                onClick = {
                    val validacaoLocal = ImplantacaoAssistidaClient.validarNovaCredencialForte(token, novaSenha, confirmacaoSenha)
                    if (validacaoLocal != null) {
                        mensagemErro = validacaoLocal
                        return@Button
                    }
                    coroutineScope.launch {
                        // Keeps fields and button disabled while the exchange is suspended.
                        carregando = true
                        // Hides any error left from an earlier attempt before the new result
                        // arrives.
                        mensagemErro = null
                        val res = executarTrocaNoServidor(codigoConvite, token, novaSenha)
                        // The secrets are wiped before the result is inspected, so they are
                        // cleared on success and on failure alike. After a failure the user must
                        // retype them, while the invite code is kept.
                        token = ""
                        novaSenha = ""
                        confirmacaoSenha = ""
                        // Reset before branching so the form is usable again when the failure
                        // message appears.
                        carregando = false
                        
                        // On success the screen does nothing else, and navigating away is left to
                        // the callback. A failure message goes through
                        // AuthSessionManager.sanitizarMensagemLog before it is shown.
                        res.onSuccess {
                            onTrocaConcluidaSucesso()
                        }.onFailure { ex ->
                            mensagemErro = AuthSessionManager.sanitizarMensagemLog(ex.message)
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth().heightIn(min = 60.dp),
                enabled = !carregando,
                shape = RoundedCornerShape(12.dp)
            ) {
                // The label tracks the same loading flag that disables the button.
                Text(
                    text = if (carregando) "Validando no servidor..." else "Confirmar Minha Nova Senha",
                    fontSize = 19.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
