package com.drasavo.gestao.data.local

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json

/**
 * Formato do backup de uma empresa: JSON de [BackupEmpresa] cifrado com AES-GCM, chave derivada
 * da senha (PBKDF2); o arquivo e sal + iv + texto cifrado.
 */
object BackupNegocio {
    val json = Json { encodeDefaults = true }
    private const val LIMITE_BYTES = 64 * 1024 * 1024
    private const val ITERACOES = 210_000

    fun nomesPreferencias(conta: String): List<String> = listOf(
        "vepc_cfg_empresa_$conta", "vepc_sinc_agenda_$conta", "vepc_exclusoes_$conta",
        "vepc_financeiro_sync_$conta", "vepc_central_ajuda_$conta", "vepc_escolas_personalizadas_$conta",
    )

    fun caminhoSuporte(conta: String): String = "suporte_diario/diario_$conta.json"

    fun lerLimitado(entrada: InputStream): ByteArray {
        val saida = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        while (true) {
            val lidos = entrada.read(buffer)
            if (lidos < 0) break
            saida.write(buffer, 0, lidos)
            require(saida.size() <= LIMITE_BYTES) { "Backup maior que o permitido." }
        }
        return saida.toByteArray()
    }

    /** Todas as linhas e arquivos precisam ser da [conta]. */
    fun validar(backup: BackupEmpresa, conta: String) {
        val ids = backup.viagens.map { it.id }.toSet()
        require(
            backup.formato == 1 && backup.schema == 5 && backup.conta == conta &&
                ids.size == backup.viagens.size && backup.viagens.all { it.empresaId == conta } &&
                backup.pontos.all { it.viagemId in ids } &&
                backup.lancamentos.all { it.empresaId == conta && it.viagemId in ids } &&
                backup.lotes.all { it.empresaId == conta } && backup.cadastros.all { it.empresaId == conta } &&
                backup.preferencias.keys.all { it in nomesPreferencias(conta) }
        ) { "Backup de outra empresa ou inconsistente." }
    }

    private fun cifra(modo: Int, senha: CharArray, sal: ByteArray, iv: ByteArray): Cipher {
        val chave = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(senha, sal, ITERACOES, 256)).encoded
        return Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(modo, SecretKeySpec(chave, "AES"), GCMParameterSpec(128, iv))
        }
    }

    fun exportar(backup: BackupEmpresa, senha: CharArray, saida: OutputStream) {
        validar(backup, backup.conta)
        val sal = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cifrado = cifra(Cipher.ENCRYPT_MODE, senha, sal, iv)
            .doFinal(json.encodeToString(BackupEmpresa.serializer(), backup).toByteArray())
        saida.write(sal + iv + cifrado)
        saida.flush()
    }

    fun abrir(bytes: ByteArray, senha: CharArray, conta: String): BackupEmpresa {
        require(bytes.size > 28) { "Arquivo de backup inválido." }
        val claro = cifra(Cipher.DECRYPT_MODE, senha, bytes.copyOfRange(0, 16), bytes.copyOfRange(16, 28))
            .doFinal(bytes, 28, bytes.size - 28)
        return json.decodeFromString(BackupEmpresa.serializer(), claro.decodeToString()).also { validar(it, conta) }
    }
}
