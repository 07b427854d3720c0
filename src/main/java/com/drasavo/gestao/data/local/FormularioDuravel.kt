/*
 * Keeps form drafts per account as JSON in SharedPreferences. lembrarCampoFormulario restores one
 * field from the session's saved map and sends each change, re-encoded, to sessao.alterar.
 * FormularioDuravel writes, reads and discards the whole EstadoFormulario.
 */
package com.drasavo.gestao.data.local

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@Composable
inline fun <reified T> lembrarCampoFormulario(
    sessao: SessaoFormulario,
    chave: String,
    noinline inicial: () -> T,
): MutableState<T> = remember(sessao, chave) {
    // Thanks to remember, this decode runs once per (sessao, chave) pair. A missing key or a
    // failed decode falls back to inicial().
    val salvo = sessao.estado.campos[chave]
    val valor = salvo?.let {
        try {
            FormularioDuravel.formato.decodeFromString<T>(it)
        } catch (e: Exception) {
            // A bad saved value only sets sessao.erro here; the stored string is not touched.
            sessao.erro = "Formulário inválido; preserve os dados para revisão."
            null
        }
    } ?: inicial()
    CampoFormulario(mutableStateOf(valor)) { sessao.alterar(chave, FormularioDuravel.formato.encodeToString(it)) }
}

/** Rascunho do formulario aberto, por conta, gravado em disco a cada alteracao. */
object FormularioDuravel {
    /**
     * ignoreUnknownKeys lets drafts with extra fields still decode, and encodeDefaults writes
     * every field.
     */
    val formato = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    private fun prefs(ctx: Context, conta: String) =
        ctx.getSharedPreferences("vepc_formulario_$conta", Context.MODE_PRIVATE)

    fun gravar(ctx: Context, estado: EstadoFormulario) {
        // commit() writes synchronously and returns false on failure, which check turns into an
        // IllegalStateException.
        check(prefs(ctx, estado.conta).edit().putString("estado", formato.encodeToString(estado)).commit()) {
            "Não foi possível gravar o formulário."
        }
    }

    /** O rascunho gravado da conta; nulo quando não há ou não se lê. */
    fun ler(ctx: Context, conta: String): EstadoFormulario? =
        prefs(ctx, conta).getString("estado", null)?.let { runCatching { formato.decodeFromString<EstadoFormulario>(it) }.getOrNull() }

    /** Descarta o rascunho da conta; com [viagemId], so quando o rascunho e dessa viagem. */
    fun concluir(ctx: Context, conta: String, viagemId: String? = null) {
        val p = prefs(ctx, conta)
        val atual = p.getString("estado", null) ?: return
        // An undecodable draft yields a null id, which never equals viagemId, so that draft is
        // kept.
        if (viagemId != null && runCatching { formato.decodeFromString<EstadoFormulario>(atual).id }.getOrNull() != viagemId) return
        check(p.edit().remove("estado").commit()) { "Não foi possível descartar o formulário." }
    }
}
