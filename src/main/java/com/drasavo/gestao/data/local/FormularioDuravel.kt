package com.drasavo.gestao.data.local

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import kotlinx.serialization.encodeToString

/**
 * The value is rebuilt only when sessao or chave changes. A saved value that fails to decode sets
 * a session error and falls back to inicial().
 */
@Composable
inline fun <reified T> lembrarCampoFormulario(
    sessao: SessaoFormulario,
    chave: String,
    noinline inicial: () -> T,
): MutableState<T> = remember(sessao, chave) {
    val salvo = sessao.estado.campos[chave]
    val valor = salvo?.let {
        try {
            FormularioDuravel.formato.decodeFromString<T>(it)
        } catch (e: Exception) {
            sessao.setErro("Formulário inválido; preserve os dados para revisão.")
            null
        }
    } ?: inicial()
    // Every change is stored back under chave as encoded text.
    CampoFormulario(mutableStateOf(valor)) { sessao.alterar(chave, FormularioDuravel.formato.encodeToString(it)) }
}
