package com.drasavo.gestao.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drasavo.gestao.data.model.PontoItinerarioEntity
import com.drasavo.gestao.domain.CategoriaObservacao
import com.drasavo.gestao.domain.ConfirmacaoObservacoesRegras

// Form for adding or editing a route point: direction, type, place name and address,
// with voice input and save/cancel buttons.
@Composable
private fun FormularioPonto(
    inicial: PontoItinerarioEntity?,
    salvando: Boolean,
    aoCancelarEdicao: () -> Unit,
    aoSalvar: (String, String, String, String) -> Unit,
) {
    // Keyed on the point's id, so switching to another point, or from editing back to adding (id
    // becomes null), resets every field to that point's values or to the defaults "ida",
    // "embarque" and empty text.
    val sentido = remember(inicial?.id) { mutableStateOf(inicial?.sentido ?: "ida") }
    val tipo = remember(inicial?.id) { mutableStateOf(inicial?.tipo ?: "embarque") }
    val nomeLocal = remember(inicial?.id) { mutableStateOf(inicial?.nomeLocal ?: "") }
    val endereco = remember(inicial?.id) { mutableStateOf(inicial?.endereco ?: "") }
    // The voice notice is keyed the same way, so a notice from a previous point is cleared when
    // another one is opened.
    val avisoVoz = remember(inicial?.id) { mutableStateOf<String?>(null) }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            if (inicial == null) "Adicionar ponto" else "Editar ponto",
            fontWeight = FontWeight.Bold,
        )

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(
                onClick = { setSentido(sentido, "ida") },
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 48.dp),
            ) { Text(if (lerSentido(sentido) == "ida") "● Ida" else "Ida") }
            OutlinedButton(
                onClick = { setSentido(sentido, "retorno") },
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 48.dp),
            ) { Text(if (lerSentido(sentido) == "retorno") "● Retorno" else "Retorno") }
        }

        // The stored value stays lowercase; only the label is capitalized, for example "parada"
        // shows as "Parada", with "● " in front when selected.
        listOf("embarque", "parada", "desembarque").forEach { opcao ->
            OutlinedButton(
                onClick = { setTipo(tipo, opcao) },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp),
            ) {
                Text(
                    "${if (lerTipo(tipo) == opcao) "● " else ""}${
                        opcao.replaceFirstChar { it.uppercase() }
                    }",
                )
            }
        }

        OutlinedTextField(
            value = lerNome(nomeLocal),
            onValueChange = { setNome(nomeLocal, it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Nome do local") },
        )
        OutlinedTextField(
            value = lerEndereco(endereco),
            onValueChange = { setEndereco(endereco, it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Endereço") },
        )
        // The address check runs only for a non-blank address and is recomputed on each
        // recomposition, so the warning follows the text as it is typed.
        val avisoEndereco = if (lerEndereco(endereco).isNotBlank()) {
            ConfirmacaoObservacoesRegras.verificarEnderecoIncompleto(
                lerEndereco(endereco),
                CategoriaObservacao.ENDERECO,
            )
        } else {
            null
        }
        avisoEndereco?.let {
            Text(
                it,
                color = Color(0xFFB25900),
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
            )
        }
        lerAvisoVoz(avisoVoz)?.let {
            Text(it, color = Color(0xFF0E4F9E), fontSize = 13.sp)
        }
        VozInline(
            enabled = !salvando,
            // Dictated text fills the place name first, then the address.
            onTexto = {
                if (lerNome(nomeLocal).isBlank()) setNome(nomeLocal, it)
                else setEndereco(endereco, it)
            },
            onAviso = { setAvisoVoz(avisoVoz, it) },
        )
        // Values are passed as typed, including blank ones, in the order direction, type, name,
        // address, which must match the parameters of aoSalvar.
        Button(
            onClick = {
                aoSalvar(
                    lerSentido(sentido),
                    lerTipo(tipo),
                    lerNome(nomeLocal),
                    lerEndereco(endereco),
                )
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp),
            enabled = !salvando,
        ) { Text("Salvar ponto") }
        // Cancelling only applies to editing; a new point has nothing to cancel back to.
        if (inicial != null) {
            OutlinedButton(
                onClick = aoCancelarEdicao,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp),
            ) { Text("Cancelar edição") }
        }
        Text(
            "Confira o papel de cada local: origem, parada e destino não são intercambiáveis.",
            fontSize = 14.sp,
        )
    }
}

/**
 * Reading the state's value inside composition makes the form recompose when that field changes.
 */
private fun lerSentido(value: MutableState<String>): String = value.value

private fun lerTipo(value: MutableState<String>): String = value.value

private fun lerNome(value: MutableState<String>): String = value.value

private fun lerEndereco(value: MutableState<String>): String = value.value

private fun lerAvisoVoz(value: MutableState<String?>): String? = value.value
