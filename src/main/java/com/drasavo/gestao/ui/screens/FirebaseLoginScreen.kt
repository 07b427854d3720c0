/*
 * Draws the sign-in form and hands every action back to the caller through three callbacks, so
 * this screen never authenticates, stores preferences or requests a password reset itself. The
 * e-mail and password live in local remembered state. Loading, error, remember-me and the session
 * message arrive as parameters and are only displayed. While carregando is true, every input, the
 * checkbox and both buttons are disabled, so the caller decides when another attempt may start.
 */
package com.drasavo.gestao.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.drasavo.gestao.ui.theme.VepcTokens

/**
 * Tela de entrada com e-mail e senha. Quem chama faz a autenticação; aqui ficam só os campos,
 * o "lembrar de mim" e os avisos recebidos.
 */
@Composable
fun FirebaseLoginScreen(
    carregando: Boolean,
    erro: String?,
    lembrar: Boolean,
    emailLembrado: String,
    mensagemSessao: String?,
    onAlterarLembrar: (Boolean, String) -> Unit,
    onEsqueciSenha: (String) -> Unit,
    onEntrar: (String, String, Boolean) -> Unit
) {
    // The remembered e-mail only seeds the field on first composition. Because remember has no
    // key, a later change to emailLembrado does not replace what is already typed.
    var email by remember { mutableStateOf(emailLembrado) }
    // The password always starts empty when the screen enters composition and is never prefilled.
    var senha by remember { mutableStateOf("") }
    var senhaVisivel by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize()) {
        CabecalhoTela("VEPC Gestão")
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Text("Entrar na sua conta", fontSize = VepcTokens.FonteTitulo, fontWeight = FontWeight.Bold, color = VepcTokens.AzulInstitucional)
            Text("Use o e-mail e a senha cadastrados para a sua empresa.", fontSize = VepcTokens.FonteCorpo, color = VepcTokens.TextoSecundario)

            // The blue box appears only when the caller passes a message, and a null value hides
            // it entirely.
            mensagemSessao?.let {
                Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = Color(0xFFEAF2FF)) {
                    Text(it, Modifier.padding(12.dp), color = VepcTokens.AzulInstitucional, fontSize = VepcTokens.FonteCorpo)
                }
            }

            OutlinedTextField(
                value = email,
                onValueChange = { email = it },
                modifier = Modifier.fillMaxWidth(),
                enabled = !carregando,
                label = { Text("E-mail") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email)
            )
            // While senhaVisivel is false the characters are masked by
            // PasswordVisualTransformation. The trailing icon flips the flag, and its content
            // description switches with it, so screen readers announce what the next tap will do.
            OutlinedTextField(
                value = senha,
                onValueChange = { senha = it },
                modifier = Modifier.fillMaxWidth(),
                enabled = !carregando,
                label = { Text("Senha") },
                singleLine = true,
                visualTransformation = if (senhaVisivel) VisualTransformation.None else PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                trailingIcon = {
                    IconButton(onClick = { senhaVisivel = !senhaVisivel }) {
                        Icon(
                            if (senhaVisivel) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                            contentDescription = if (senhaVisivel) "Ocultar senha" else "Mostrar senha"
                        )
                    }
                }
            )

            Row(verticalAlignment = Alignment.CenterVertically) {
                // The checkbox only reflects the caller's lembrar value and does not toggle
                // itself. onAlterarLembrar receives the new state together with the e-mail
                // currently typed, so the caller must pass the changed value back in before the
                // box appears checked.
                Checkbox(
                    checked = lembrar,
                    onCheckedChange = { onAlterarLembrar(it, email) },
                    enabled = !carregando
                )
                Text("Lembrar de mim", fontSize = VepcTokens.FonteCorpo)
            }

            // The error text sits between the checkbox and the button, and only while erro is
            // non-null.
            erro?.let { Text(it, color = VepcTokens.AlertaVermelho, fontSize = VepcTokens.FonteCorpo, fontWeight = FontWeight.Bold) }

            // The e-mail is trimmed before it is handed over, but the password goes exactly as
            // typed, so surrounding spaces stay part of it. The remember flag comes from the
            // parameter, not from local state.
            Button(
                onClick = { onEntrar(email.trim(), senha, lembrar) },
                modifier = Modifier.fillMaxWidth().heightIn(min = VepcTokens.AlturaMinimaToque),
                enabled = !carregando,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = AzulAcao)
            ) {
                // While loading, the label is swapped for a white spinner, and the disabled button
                // blocks a second attempt.
                if (carregando) {
                    CircularProgressIndicator(color = Color.White, strokeWidth = 2.dp)
                } else {
                    Text("Entrar", fontSize = VepcTokens.FonteSubtitulo, fontWeight = FontWeight.Bold)
                }
            }
            // The e-mail goes to onEsqueciSenha untrimmed, so any surrounding spaces reach the
            // caller.
            TextButton(
                onClick = { onEsqueciSenha(email) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !carregando
            ) { Text("Esqueci minha senha") }
        }
    }
}
