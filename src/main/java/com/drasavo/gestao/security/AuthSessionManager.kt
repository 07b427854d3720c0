/*
 * Keeps the signed-in user's session fields (user, company, profile, credential status, forced
 * password-change flag) in encrypted shared preferences, and combines them with the FirebaseAuth
 * current user to decide whether a session is active. Every read and write reopens the store
 * through getSecurePrefs. registrarSessao writes all fields in one edit, and
 * confirmarTrocaCredencialConcluidaNoServidor resets the pending-change state.
 * encerrarSessaoSegura signs out, removes the fields and empties the in-memory caches. A session
 * with a provisional credential or a pending password change counts as inactive.
 */
package com.drasavo.gestao.security

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.google.firebase.auth.FirebaseAuth
import com.drasavo.gestao.data.local.AppDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object AuthSessionManager {
    private const val PREFS_FILE = "vepc_secure_session_prefs"
    private const val KEY_USUARIO_ID = "usuario_id_atual"
    private const val KEY_EMPRESA_ID = "empresa_id_atual"
    private const val KEY_USUARIO_PERFIL = "usuario_perfil_atual"
    private const val KEY_STATUS_CREDENCIAL = "status_credencial_atual"
    private const val KEY_TROCA_SENHA_OBRIGATORIA = "troca_senha_obrigatoria_atual"

    // Matches "key=value" / "key: value" pairs whose key names a credential
    private val PADRAO_CREDENCIAIS_SENSIVEIS = Regex(
        "(?i)(senha|password|token|bearer|secret|credencial_temporaria|api_key)\\s*[:=]\\s*([^\\s,;]+)",
        RegexOption.IGNORE_CASE
    )

    /**
     * Builds an AES256-GCM master key and opens the encrypted preference file with SIV-encrypted
     * keys and GCM-encrypted values. Each accessor calls this anew, so no instance is held here.
     */
    fun getSecurePrefs(context: Context): SharedPreferences {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        return EncryptedSharedPreferences.create(
            context,
            PREFS_FILE,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    fun sanitizarMensagemLog(mensagem: String?): String {
        if (mensagem.isNullOrBlank()) return ""
        // Keeps the key name but replaces its value. For example, "login ok token: abc123, user=x"
        // becomes "login ok token=[REDACTED], user=x", because the value stops at whitespace, a
        // comma or a semicolon.
        return PADRAO_CREDENCIAIS_SENSIVEIS.replace(mensagem) { match ->
            "${match.groupValues[1]}=[REDACTED]"
        }
    }

    fun podeConcederProvisionamentoLocalmente(): Boolean {
        return false
    }

    fun registrarSessao(
        context: Context,
        usuarioId: String,
        empresaId: String,
        perfil: String,
        statusCredencial: String = "definitiva",
        trocaSenhaObrigatoria: Boolean = false
    ) {
        // A "provisoria" status forces the change flag on even when the caller passes false, so
        // the stored flag and status agree.
        val trocaSenha = trocaSenhaObrigatoria || statusCredencial.equals("provisoria", ignoreCase = true)

        getSecurePrefs(context).edit()
            .putString(KEY_USUARIO_ID, usuarioId)
            .putString(KEY_EMPRESA_ID, empresaId)
            .putString(KEY_USUARIO_PERFIL, perfil)
            .putString(KEY_STATUS_CREDENCIAL, statusCredencial)
            .putBoolean(KEY_TROCA_SENHA_OBRIGATORIA, trocaSenha)
            .apply()
    }

    fun confirmarTrocaCredencialConcluidaNoServidor(context: Context) {
        getSecurePrefs(context).edit()
            .putString(KEY_STATUS_CREDENCIAL, "definitiva")
            .putBoolean(KEY_TROCA_SENHA_OBRIGATORIA, false)
            .apply()
    }

    fun getUsuarioIdAtual(context: Context): String? = getSecurePrefs(context).getString(KEY_USUARIO_ID, null)
    fun getEmpresaIdAtual(context: Context): String? = getSecurePrefs(context).getString(KEY_EMPRESA_ID, null)
    fun getPerfilAtual(context: Context): String = getSecurePrefs(context).getString(KEY_USUARIO_PERFIL, "consulta") ?: "consulta"
    fun getStatusCredencialAtual(context: Context): String = getSecurePrefs(context).getString(KEY_STATUS_CREDENCIAL, "definitiva") ?: "definitiva"

    fun exigeTrocaCredencialTemporaria(context: Context): Boolean {
        val prefs = getSecurePrefs(context)
        val statusCredencial = prefs.getString(KEY_STATUS_CREDENCIAL, "definitiva") ?: "definitiva"
        val obrigatoria = prefs.getBoolean(KEY_TROCA_SENHA_OBRIGATORIA, false)

        // Either signal is enough: status "provisoria" with the flag false still returns true.
        return obrigatoria || statusCredencial.equals("provisoria", ignoreCase = true)
    }

    fun isSessaoAtiva(context: Context): Boolean {
        val firebaseUser = FirebaseAuth.getInstance().currentUser
        val empresaId = getEmpresaIdAtual(context)

        // Both a Firebase user and a non-blank company id are required before the credential state
        // is checked.
        if (firebaseUser == null || empresaId.isNullOrBlank()) return false

        return !exigeTrocaCredencialTemporaria(context)
    }

    suspend fun encerrarSessaoSegura(context: Context, database: AppDatabase? = null) {
        withContext(Dispatchers.IO) {
            try {
                FirebaseAuth.getInstance().signOut()

                // Uses commit rather than apply, so the removal is written synchronously on the IO
                // dispatcher before the caches are emptied.
                getSecurePrefs(context).edit()
                    .remove(KEY_USUARIO_ID)
                    .remove(KEY_EMPRESA_ID)
                    .remove(KEY_USUARIO_PERFIL)
                    .remove(KEY_STATUS_CREDENCIAL)
                    .remove(KEY_TROCA_SENHA_OBRIGATORIA)
                    .commit()

                MemoriaCacheManager.limparTudo()
            } catch (e: Exception) {
                // Fall back to wiping every stored preference
                try {
                    // clear() erases every key in the file, not only the five session keys. Its
                    // own failure is ignored, so sign-out and cache clearing still run.
                    getSecurePrefs(context).edit().clear().commit()
                } catch (_: Exception) {
                }
                FirebaseAuth.getInstance().signOut()
                MemoriaCacheManager.limparTudo()
            }
        }
    }
}
