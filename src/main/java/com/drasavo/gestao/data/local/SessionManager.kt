package com.drasavo.gestao.data.local

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Controla o tenant (empresa) atualmente ativo na sessão local.
 */
class SessionManager(
    context: Context,
    private val database: AppDatabase,
) {
    private val preferencias = context.applicationContext.getSharedPreferences(
        "vepc_tenant_cache",
        Context.MODE_PRIVATE,
    )

    /**
     * Null until a company is registered and again after encerrarSessao.
     */
    val empresaAtualId: String? get() = preferencias.getString(CHAVE_EMPRESA_ID, null)

    /**
     * Registra a empresa autenticada como escopo do cache local.
     */
    suspend fun trocarEmpresa(novaEmpresaId: String) = withContext(Dispatchers.IO) {
        require(novaEmpresaId.isNotBlank())
        // Same company returns early, skipping the write and its failure check.
        if (empresaAtualId == novaEmpresaId) return@withContext
        // commit() (não apply) garante que o escopo da empresa foi persistido
        // sincronicamente antes de prosseguir — se a gravação falhar, a troca é rejeitada.
        val registrada = preferencias.edit().putString(CHAVE_EMPRESA_ID, novaEmpresaId).commit()
        if (!registrada) {
            throw IllegalStateException("Não foi possível registrar o escopo do cache local")
        }
    }

    /** Limpa a sessão local. */
    suspend fun encerrarSessao() = withContext(Dispatchers.IO) {
        // As in trocarEmpresa, a failed synchronous commit throws instead of silently keeping the
        // previous company id.
        val limpa = preferencias.edit().remove(CHAVE_EMPRESA_ID).commit()
        if (!limpa) {
            throw IllegalStateException("Não foi possível limpar a sessão local")
        }
    }

    private companion object {
        const val CHAVE_EMPRESA_ID = "empresa_id"
    }
}
