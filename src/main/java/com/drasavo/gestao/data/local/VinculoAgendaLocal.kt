/*
 * Binds a local agenda, stored in per-account SharedPreferences, to one company, and reports
 * whether that binding still awaits review. associar derives the expected account name from the
 * uid, fetches the official identity from ServidorMelTur, requires the owner profile and the
 * expected company, then records the company once with a pending-review flag that aguardaRevisao
 * reads.
 */
package com.drasavo.gestao.data.local

import android.content.Context
import android.content.SharedPreferences
import com.drasavo.gestao.data.remote.IdentidadeOficial
import com.drasavo.gestao.data.remote.ServidorMelTur
import java.security.MessageDigest

object VinculoAgendaLocal {

    private fun prefs(ctx: Context, conta: String): SharedPreferences =
        ctx.getSharedPreferences("vepc_sinc_agenda_$conta", Context.MODE_PRIVATE)

    fun aguardaRevisao(ctx: Context, conta: String): Boolean =
        prefs(ctx, conta).getBoolean("vinculo_revisao_pendente", false)

    /** Nome da conta local: prefixo + 16 primeiros bytes do SHA-256 do uid, em hexadecimal. */
    fun contaLocalDo(uid: String): String = "vepc_ensaio_" + MessageDigest.getInstance("SHA-256")
        .digest(uid.toByteArray(Charsets.UTF_8))
        .take(16)
        .joinToString("") { "%02x".format(it) }

    /** Associa a agenda à empresa somente com prova remota imediata da sessão atual. */
    suspend fun associar(
        ctx: Context, uid: String, conta: String, empresaEsperada: String,
    ): IdentidadeOficial {
        // An account name derived from a different uid fails the require below.
        val contaValida = conta == contaLocalDo(uid)
        require(uid.isNotBlank() && contaValida && empresaEsperada.isNotBlank()) {
            "Conta local divergente da sessão."
        }
        val oficial = ServidorMelTur.identidade(uid)
        require(oficial.empresa.id == empresaEsperada &&
            oficial.usuario.perfil == "proprietario") {
            "Confira o proprietário e a empresa autenticada."
        }
        val p = prefs(ctx, conta)
        val atual = p.getString("empresa_servidor", null)
        // A binding to another company throws before any write, so stored data stays untouched.
        require(atual == null || atual == empresaEsperada) {
            "Esta agenda pertence a outra empresa. Dados preservados."
        }
        if (atual == null) {
            // commit writes synchronously and reports success, so a failed write throws; a repeat
            // call for the same company writes nothing.
            val gravou = p.edit()
                .putString("empresa_servidor", empresaEsperada)
                .putBoolean("vinculo_revisao_pendente", true)
                .commit()
            check(gravou) { "Não foi possível registrar o vínculo." }
        }
        return oficial
    }
}
