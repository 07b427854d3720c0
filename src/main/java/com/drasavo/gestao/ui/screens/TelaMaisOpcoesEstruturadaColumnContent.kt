/*
 * Renders the "Meu Perfil" card with editable name and profile fields bound to caller-owned
 * MutableState, a read-only e-mail field and a save button. Keystrokes go to the handlers built by
 * AtualizarNomeUsuario and AtualizarPerfilUsuario. Saving is delegated to SalvarUsuarioAction,
 * which receives both states together with the company data, context, account, logo file and
 * callbacks. The card keeps no state of its own, so everything it shows comes from its parameters.
 */
package com.drasavo.gestao.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drasavo.gestao.data.local.DadosEmpresaConfig
import java.io.File

/** Seção 3 — dados pessoais (nome/perfil editáveis; e-mail só leitura). */
@Composable
internal fun CartaoContatoEmpresa(
    nomeUsuario: androidx.compose.runtime.MutableState<String>,
    perfilUsuario: androidx.compose.runtime.MutableState<String>,
    dadosEmpresa: DadosEmpresaConfig,
    emailAutenticado: String?,
    appContext: Context,
    contaLocal: String,
    onAtualizarDadosEmpresa: (DadosEmpresaConfig, File?) -> Unit,
    arquivoLogo: File?,
    onFeedback: (String) -> Unit
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("3. Meu Perfil", fontWeight = FontWeight.Bold, fontSize = 18.sp)
        Text(
            "Identificação pessoal do usuário conectado ao aplicativo.",
            color = Color(0xFF42516A),
            fontSize = 13.sp
        )
        // The field displays nomeUsuario.value, so typed text appears only if the handler writes
        // it back into that state.
        OutlinedTextField(
            value = nomeUsuario.value,
            onValueChange = AtualizarNomeUsuario(nomeUsuario),
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Nome") }
        )
        // Same pattern as the name field, bound to perfilUsuario.
        OutlinedTextField(
            value = perfilUsuario.value,
            onValueChange = AtualizarPerfilUsuario(perfilUsuario),
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Perfil") }
        )
        // Shows the stored emailAcesso. When that is blank, it falls back to the authenticated
        // e-mail, or to nothing if that is null. The empty onValueChange together with readOnly
        // keeps the field fixed.
        OutlinedTextField(
            value = dadosEmpresa.emailAcesso.ifBlank { emailAutenticado.orEmpty() },
            onValueChange = { },
            modifier = Modifier.fillMaxWidth(),
            readOnly = true,
            label = { Text("E-mail (somente visualização)") }
        )
        // Only name and profile change. Every other field of dadosEmpresa, including the e-mail,
        // is copied unchanged, and the same logo file is passed along.
        Button(
            onClick = SalvarUsuarioAction(
                dadosEmpresa, appContext, contaLocal, onAtualizarDadosEmpresa, arquivoLogo,
                nomeUsuario, onFeedback, perfilUsuario
            ),
            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp)
        ) {
            Text("Salvar perfil")
        }
    }
}
