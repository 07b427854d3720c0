/*
 * Restores backed-up shared preferences. For each preference file tied to the account, aplicar
 * clears the file, writes the stored entries converted by their declared type, and adds a fresh
 * revision key. Each file is committed synchronously through confirmarComRevisao.
 */
package com.drasavo.gestao.data.local

import android.content.Context
import java.util.UUID

object BackupPreferencias {

    fun confirmarComRevisao(commit: (String) -> Boolean) {
        // Each attempt gets a new random UUID, and commit returning true stops the loop. So at
        // most two commits run, and a second failure throws IllegalStateException through error.
        repeat(2) {
            if (commit(UUID.randomUUID().toString())) return
        }
        error("Falha ao persistir preferências após duas tentativas; recuperação necessária.")
    }

    fun aplicar(
        c: Context,
        conta: String,
        prefixo: String,
        b: BackupEmpresa
    ) {
        BackupNegocio.nomesPreferencias(conta).forEach { nome ->
            confirmarComRevisao { revisao ->
                val editor = c.getSharedPreferences("$prefixo$nome", Context.MODE_PRIVATE)
                    .edit()
                    .clear()
                (b.preferencias[nome] ?: emptyMap())
                    .filterKeys { it != "durabilidade_revisao" }
                    .forEach { (chave, preferencia) ->
                        when (preferencia.tipo) {
                            "string" -> editor.putString(chave, preferencia.texto)
                            "boolean" -> editor.putBoolean(chave, preferencia.texto.toBooleanStrict())
                            "int" -> editor.putInt(chave, preferencia.texto.toInt())
                            "long" -> editor.putLong(chave, preferencia.texto.toLong())
                            "float" -> editor.putFloat(chave, preferencia.texto.toFloat())
                            "set" -> editor.putStringSet(
                                chave,
                                BackupNegocio.json.decodeFromString<Set<String>>(
                                    preferencia.texto
                                )
                            )
                        }
                    }
                // The backed-up revision key is filtered out above, so the stored key always holds
                // this attempt's UUID; the commit result decides whether to retry.
                editor.putString("durabilidade_revisao", revisao).commit()
            }
        }
    }
}
