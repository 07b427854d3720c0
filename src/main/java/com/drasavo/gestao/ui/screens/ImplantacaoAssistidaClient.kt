/*
 * Checks a first-access password change locally, then sends it to the server's onboarding endpoint
 * and turns each outcome into a message or a Result. The validator returns the first failing
 * rule's text, or null when every rule passes, so callers can stop before any network call. The
 * suspend function repeats the blank and same-as-temporary checks, then posts JSON with a bearer
 * token. It succeeds only when the reply confirms both success and revocation of the temporary
 * credential, and its error texts go through AuthSessionManager.sanitizarMensagemLog.
 */
package com.drasavo.gestao.ui.screens

import com.drasavo.gestao.security.AuthSessionManager
import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object ImplantacaoAssistidaClient {
    /**
     * Rules run in order on trimmed values, and only the first failure is reported. For example,
     * temporary "abc", new "abc12345" and confirmation "abc1234" stop at the mismatch message
     * before the equality rule is reached.
     */
    fun validarNovaCredencialForte(credencialTemporaria: String, novaSenha: String, confirmacaoSenha: String): String? {
        val temporaria = credencialTemporaria.trim(); val senha = novaSenha.trim(); val confirmacao = confirmacaoSenha.trim()
        return when { temporaria.isEmpty() -> "Informe a credencial temporária recebida no convite."; senha.length < 8 -> "A nova senha definitiva deve ter pelo menos 8 caracteres."; senha != confirmacao -> "A confirmação da nova senha não confere."; senha == temporaria -> "A nova senha não pode ser igual à credencial temporária."; else -> null }
    }
    suspend fun concluirPrimeiroAcessoComTrocaObrigatoria(baseUrl: String, tokenConvite: String, idTokenFirebase: String, credencialTemporaria: String, novaSenhaDefinitiva: String): Result<String> = withContext(Dispatchers.IO) {
        try {
            if (baseUrl.isBlank() || tokenConvite.isBlank() || idTokenFirebase.isBlank()) return@withContext Result.failure(Exception("Token de convite e sessão autenticada são obrigatórios."))
            if (novaSenhaDefinitiva.trim() == credencialTemporaria.trim()) return@withContext Result.failure(Exception("A nova senha não pode ser igual à credencial temporária."))
            // Redirects are not followed, so a 3xx reply falls into the non-2xx branch below.
            // Connect and read each time out after 8000 ms.
            val conn = (URL(baseUrl.trimEnd('/') + "/api/onboarding/convites/primeiro-acesso").openConnection() as HttpURLConnection).apply { requestMethod = "POST"; instanceFollowRedirects = false; connectTimeout = 8000; readTimeout = 8000; doOutput = true; setRequestProperty("Authorization", "Bearer $idTokenFirebase"); setRequestProperty("Content-Type", "application/json; charset=utf-8"); setRequestProperty("Accept", "application/json") }
            // Only the invite token is trimmed here; both passwords are sent exactly as passed in.
            val body = JSONObject().apply { put("token", tokenConvite.trim()); put("credencial_temporaria", credencialTemporaria); put("nova_senha", novaSenhaDefinitiva); put("troca_credencial_confirmada", true) }.toString()
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            if (code !in 200..299) {
                val erro = runCatching { conn.errorStream?.bufferedReader(Charsets.UTF_8)?.use(BufferedReader::readText) }.getOrNull()
                // The message comes from the "erro" field of a JSON error body. A missing body,
                // unparsable JSON or a blank field falls back to text such as "Erro HTTP 409 no
                // primeiro acesso.".
                val mensagem = runCatching { JSONObject(erro.orEmpty()).optString("erro") }.getOrNull()?.ifBlank { null } ?: "Erro HTTP $code no primeiro acesso."
                return@withContext Result.failure(Exception(AuthSessionManager.sanitizarMensagemLog(mensagem)))
            }
            val json = JSONObject(conn.inputStream.bufferedReader(Charsets.UTF_8).use(BufferedReader::readText))
            // O servidor precisa confirmar o sucesso e a revogação da credencial provisória
            if (!json.optBoolean("sucesso", false) || !json.optBoolean("credencial_provisoria_revogada", false)) return@withContext Result.failure(Exception("Servidor não confirmou a revogação da credencial temporária."))
            Result.success(json.optString("mensagem", "Primeiro acesso concluído com sucesso!"))
        } catch (e: Exception) { Result.failure(Exception(AuthSessionManager.sanitizarMensagemLog(e.message))) }
    }
}
