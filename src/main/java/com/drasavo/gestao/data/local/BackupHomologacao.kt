/*
 * Captures one account's trips, points, entries, batches, pending registrations, typed preferences
 * and files into a BackupEmpresa, and restores such a backup into a staging area whose database,
 * files and preference names all share a fresh prefix. capturar reads everything inside one Room
 * transaction, re-reads the preferences to reject concurrent writes, and validates the result.
 * restaurarEmStaging decrypts the input, fills a new database, writes files and preferences under
 * the prefix, then calls capturar on that staging copy. It compares the recapture with the
 * decrypted original through equivalente before writing a SHA-256 receipt.
 */
package com.drasavo.gestao.data.local

import android.content.Context
import androidx.room.Room
import androidx.room.withTransaction
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.builtins.serializer

/**
 * Adaptador de captura/restauração do backup. A restauração ocorre em staging
 * (banco, arquivos e preferências com prefixo) e só retorna após verificar
 * que o conteúdo restaurado equivale ao original.
 */
object BackupHomologacao {

    private fun exigirIsolamento(conta: String) {
        error("Backup experimental permitido somente na DEMO com fixtures qa_.")
    }

    /**
     * Builds a map from each preference file name to its entries, stored as a type tag plus text.
     * The "durabilidade_revisao" key is dropped. String sets are stored as JSON, and any other
     * value type raises an error.
     */
    private fun preferencias(c: Context, conta: String, prefixo: String): Map<String, Map<String, PreferenciaBackup>> =
        BackupNegocio.nomesPreferencias(conta).associateWith { nome ->
            c.getSharedPreferences(prefixo + nome, Context.MODE_PRIVATE).all
                .filterKeys { it != "durabilidade_revisao" }.mapValues { (_, valor) ->
                when (valor) {
                    is String -> PreferenciaBackup("string", valor)
                    is Int -> PreferenciaBackup("int", valor.toString())
                    is Long -> PreferenciaBackup("long", valor.toString())
                    is Float -> PreferenciaBackup("float", valor.toString())
                    is Boolean -> PreferenciaBackup("boolean", valor.toString())
                    is Set<*> -> {
                        // A set containing any non-String element fails here with
                        // IllegalArgumentException instead of being cast.
                        require(valor.all { it is String })
                        PreferenciaBackup("set", BackupNegocio.json.encodeToString(SetSerializer(String.serializer()), valor.map { it as String }.toSet()))
                    }
                    else -> error("Preferência não exportável")
                }
            }
        }

    suspend fun capturar(
        c: Context,
        conta: String,
        db: AppDatabase,
        prefixo: String = ""
    ): BackupEmpresa = withContext(Dispatchers.IO) {
        exigirIsolamento(conta)
        // Only databases whose name starts with "qa_" pass; the staging names built in
        // restaurarEmStaging meet this.
        require(db.openHelper.databaseName?.startsWith("qa_") == true)
        db.withTransaction {
            val antesPreferencias = preferencias(c, conta, prefixo)
            val viagens = db.viagemDao().listarViagensPorEmpresa(conta)
            // Points are fetched per trip, so a trip with no points adds nothing.
            val pontos = viagens.flatMap { db.viagemDao().listarTodosPontosDaViagem(conta, it.id) }
            // Without a prefix the repository finds the live logo; with one, the path is built
            // directly under filesDir.
            val logo = if (prefixo.isEmpty())
                ConfiguracaoEmpresaRepository.obterArquivoLogo(c, conta)
            else File(c.filesDir, "${prefixo}logos_empresas/logo_$conta.img")
            val arquivos = mutableMapOf<String, String>()
            // The key never includes the prefix, so live and staging captures produce identical
            // keys.
            if (logo != null && logo.isFile) arquivos["logos_empresas/logo_$conta.img"] =
                Base64.getEncoder().encodeToString(logo.readBytes())
            val suporte = DiarioSuporteArquivo(File(c.filesDir, prefixo + BackupNegocio.caminhoSuporte(conta))).ler()
            if (suporte != null) {
                arquivos[BackupNegocio.caminhoSuporte(conta)] = Base64.getEncoder()
                    .encodeToString(DiarioSuporteArquivo.json.encodeToString(EstadoOperacaoSuporte.serializer(), suporte).toByteArray())
            }
            BackupEmpresa(
                conta = conta,
                viagens = viagens,
                pontos = pontos,
                lancamentos = db.viagemDao().listarLancamentosDaEmpresa(conta),
                lotes = db.viagemDao().listarLotesParaBackup(conta),
                cadastros = db.viagemDao().listarCadastrosPendentes(conta),
                preferencias = antesPreferencias, arquivos = arquivos
            ).let {
                // Reading the preferences again after the DAO queries and comparing them detects
                // writes made during capture, which the database transaction does not cover.
                check(antesPreferencias == preferencias(c, conta, prefixo)) { "Escrita concorrente detectada; captura recusada." }
                val media = BackupAnexosFixture.capturar(c.filesDir, prefixo, it)
                BackupNegocio.validar(media, conta)
                media
            }
        }
    }

    /**
     * banco is the staging database name, prefixo is the shared name prefix, and comprovante is
     * the receipt file.
     */
    data class Staging(val banco: String, val prefixo: String, val comprovante: File)

    suspend fun restaurarEmStaging(c: Context, conta: String, bytes: ByteArray, senha: CharArray): Staging =
        withContext(Dispatchers.IO) {
            exigirIsolamento(conta)
            val esperado = BackupNegocio.abrir(bytes, senha, conta)
            /**
             * Yields "qa_restore_" plus 32 hex characters plus "_". The database name then ends in
             * "_dados.db".
             */
            val nome = "qa_restore_${UUID.randomUUID().toString().replace("-", "")}_"
            val banco = nome + "dados.db"
            /**
             * The name must be unused, so an existing database is never overwritten.
             */
            check(!c.getDatabasePath(banco).exists())
            val db = Room.databaseBuilder(c, AppDatabase::class.java, banco).build()
            try {
                db.withTransaction {
                    if (esperado.viagens.isNotEmpty()) db.viagemDao().salvarViagensNoEscopo(conta, esperado.viagens)
                    if (esperado.pontos.isNotEmpty()) db.viagemDao().salvarPontosNoEscopo(conta, esperado.pontos)
                    esperado.lancamentos.forEach { db.viagemDao().inserirLancamentoNoEscopo(conta, it) }
                    esperado.lotes.forEach { db.viagemDao().registrarLote(it) }
                    esperado.cadastros.forEach { db.viagemDao().inserirCadastroPendente(it) }
                }
                val restaurado = BackupAnexosFixture.rebasear(c.filesDir, nome, esperado)
                BackupAnexosFixture.restaurarArquivos(c.filesDir, nome, esperado)
                BackupPreferencias.aplicar(c, conta, nome, restaurado)
                // Attachment entries were handled by restaurarArquivos; only the remaining entries
                // are written here.
                restaurado.arquivos.filterKeys { !BackupAnexosFixture.ehArquivo(conta, it) }.forEach { (rel, base64) ->
                    val f = File(c.filesDir, nome + rel); check((f.parentFile!!.mkdirs() || f.parentFile!!.isDirectory))
                    val data = Base64.getDecoder().decode(base64)
                    // The support diary is decoded to EstadoOperacaoSuporte and written through
                    // its own writer; other entries are raw bytes synced to disk.
                    if (rel == BackupNegocio.caminhoSuporte(conta)) {
                        DiarioSuporteArquivo(f).gravar(DiarioSuporteArquivo.json.decodeFromString(EstadoOperacaoSuporte.serializer(), data.decodeToString()))
                    } else FileOutputStream(f).use { out -> out.write(data); out.fd.sync() }
                }
                // Recaptures from the staging database and prefixed paths, giving the same shape
                // as the original for comparison.
                val re = capturar(c, conta, db, nome)
                check(equivalente(re, esperado)) { "Conteúdo restaurado diverge do original." }
                val comprovante = File(c.filesDir, nome + "VERIFICADO.txt")
                // Hashes the received backup bytes, not the restored content, into 64 lowercase
                // hex characters.
                val digest = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
                FileOutputStream(comprovante).use { out -> out.write(digest.toByteArray()); out.fd.sync() }
                Staging(banco, nome, comprovante)
            } finally { db.close() }
        }

    /**
     * Sorting by id makes the comparison ignore row order. Removing "durabilidade_revisao" and
     * then empty maps means a preference file that held only that key equals an absent one.
     */
    private fun normalizar(e: BackupEmpresa) = e.copy(
        viagens = e.viagens.sortedBy { it.id }, pontos = e.pontos.sortedBy { it.id },
        lancamentos = e.lancamentos.sortedBy { it.id },
        lotes = e.lotes.sortedBy { it.id }, cadastros = e.cadastros.sortedBy { it.id },
        preferencias = e.preferencias.mapValues { (_, v) -> v.filterKeys { it != "durabilidade_revisao" } }
            .filterValues { it.isNotEmpty() }
    )

    internal fun equivalente(a: BackupEmpresa, b: BackupEmpresa) = normalizar(a) == normalizar(b)
}
