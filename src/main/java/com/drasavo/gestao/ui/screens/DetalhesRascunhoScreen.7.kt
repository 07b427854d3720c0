package com.drasavo.gestao.ui.screens

import androidx.compose.ui.graphics.Color
import org.json.JSONObject

private val AVISO_SUPABASE_SEM_SESSAO = Color(0xFF805500)

fun parseUiError(raw: String?): String {
    // Null or blank input gets a generic message.
    if (raw.isNullOrBlank()) return "Não foi possível concluir a operação."
    val trimmed = raw.trim()
    if (trimmed.startsWith("{")) {
        // Text that fails to parse as JSON falls through to the plain-text path. A non-blank
        // "message" wins; otherwise a non-blank "hint" is used, sent through mensagemAmigavel
        // first when it is itself a JSON object.
        runCatching { JSONObject(trimmed) }.getOrNull()?.let { json ->
            json.optString("erro"); json.optString("error"); json.optString("message")
                .takeIf { it.isNotBlank() }?.trim()?.let { return it.normalizarParaExibicao() }
                ?: json.optString("hint")
                    .takeIf { it.isNotBlank() }
                    ?.let { if (it.trim().startsWith("{")) {return mensagemAmigavel(it.trim()).normalizarParaExibicao() } else {return it.trim().normalizarParaExibicao() } }
            // Reached only when parsed JSON gave no usable message or hint.
            if (trimmed.contains("permission denied for sequence", ignoreCase = true)) return mensagemAmigavel("permission denied for sequence exames_id_seq").normalizarParaExibicao()
        }
    }
    return mensagemAmigavel(trimmed).normalizarParaExibicao()
}
