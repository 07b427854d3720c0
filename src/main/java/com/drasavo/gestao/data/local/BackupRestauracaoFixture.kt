/*
 * Replaces one account's data with a backup, and exports the account's current state, keeping a
 * journal on disk so an interrupted restore can be undone. A restore first replays any leftover
 * journal. It then opens the backup and saves the current state as a new journal. Inside one Room
 * transaction it clears and refills the account's tables, rewrites external files, and checks the
 * result against the backup. The journal is deleted only after that succeeds, and any failure
 * replays it. Every public operation holds the same mutex, so restores, recoveries and exports
 * never overlap.
 */
package com.drasavo.gestao.data.local

import android.content.Context
import android.net.Uri
import android.util.AtomicFile
import androidx.room.withTransaction
import java.io.File
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

object BackupRestauracaoFixture {
    /**
     * Kotlin's Mutex is not reentrant, so code holding it must not call another method here that
     * also takes it.
     */
    private val barreira = Mutex()

    /**
     * Lets callers run their own block while holding the lock, so no restore or export can run at
     * the same time.
     */
    suspend fun <T> comDestinoFixture(bloco: suspend () -> T): T =
        barreira.withLock { bloco() }

    // Diário com o estado anterior, usado para desfazer uma restauração interrompida.
    private fun diario(c: Context, conta: String, db: AppDatabase, prefixo: String) =
        AtomicFile(File(c.filesDir, "qa_backup_recuperacao/${BackupNegocio.caminhoSuporte(db.openHelper.databaseName + "|$prefixo|$conta").substringAfter('/')}"))

    /**
     * Writes through AtomicFile, syncs to disk, then reads the file back and compares. On any
     * error, failWrite discards the partial write.
     */
    private fun escrever(arquivo: AtomicFile, bytes: ByteArray) {
        // mkdirs returns false when the folder already exists, so isDirectory covers that case.
        check(arquivo.baseFile.parentFile!!.mkdirs() || arquivo.baseFile.parentFile!!.isDirectory)
        val saida = arquivo.startWrite()
        try {
            saida.write(bytes)
            saida.fd.sync()
            arquivo.finishWrite(saida)
            val persistido = arquivo.openRead().use { BackupNegocio.lerLimitado(it) }
            if (!persistido.contentEquals(bytes)) throw IllegalStateException("Journal não foi confirmado em disco; restauração bloqueada.")
        } catch (erro: Throwable) { arquivo.failWrite(saida); throw erro }
    }

    private fun aplicarExternos(c: Context, conta: String, prefixo: String, b: BackupEmpresa) {
        val rebased = BackupAnexosFixture.rebasear(c.filesDir, prefixo, b)
        BackupAnexosFixture.restaurarArquivos(c.filesDir, prefixo, b)
        BackupPreferencias.aplicar(c, conta, prefixo, rebased)
        // Handles the account logo and its support-state file. The set drops a duplicate if both
        // paths are equal.
        for (relativo in setOf("logos_empresas/logo_$conta.img", BackupNegocio.caminhoSuporte(conta))) {
            val arquivo = AtomicFile(File(c.filesDir, prefixo + relativo))
            val conteudo = rebased.arquivos[relativo]
            if (conteudo == null) {
                // Ausente no backup: remove a cópia local.
                arquivo.delete()
                // AtomicFile.delete removes both the file and its .bak, and this check confirms
                // both are gone.
                check(!arquivo.baseFile.exists() && !File(arquivo.baseFile.path + ".bak").exists())
                continue
            }
            if (relativo == BackupNegocio.caminhoSuporte(conta)) {
                check(arquivo.baseFile.parentFile!!.mkdirs() || arquivo.baseFile.parentFile!!.isDirectory)
                // Support state is stored as Base64-encoded JSON and written through
                // DiarioSuporteArquivo rather than as raw bytes.
                val estado = DiarioSuporteArquivo.json.decodeFromString<EstadoOperacaoSuporte>(String(Base64.getDecoder().decode(conteudo), Charsets.UTF_8))
                DiarioSuporteArquivo(arquivo.baseFile).gravar(estado)
                continue
            }
            escrever(arquivo, Base64.getDecoder().decode(conteudo))
        }
    }

    private suspend fun aplicarBanco(db: AppDatabase, conta: String, b: BackupEmpresa) {
        val banco = db.openHelper.writableDatabase
        banco.execSQL("DELETE FROM lancamentos_financeiros WHERE empresa_id = ?", arrayOf(conta))
        // Itinerary points are selected through viagens, so they must be deleted before viagens is
        // cleared.
        banco.execSQL("DELETE FROM pontos_itinerario WHERE viagem_id IN (SELECT id FROM viagens WHERE empresa_id = ?)", arrayOf(conta))
        listOf("cadastros_pendentes", "lotes_importacao", "viagens").forEach {
            banco.execSQL("DELETE FROM $it WHERE empresa_id = ?", arrayOf(conta))
        }
        // Bulk saves are skipped when the list is empty.
        if (b.viagens.isNotEmpty()) db.viagemDao().salvarViagensNoEscopo(conta, b.viagens)
        if (b.pontos.isNotEmpty()) db.viagemDao().salvarPontosNoEscopo(conta, b.pontos)
        b.lancamentos.forEach { db.viagemDao().inserirLancamentoNoEscopo(conta, it) }
        b.lotes.forEach { db.viagemDao().registrarLote(it) }
        b.cadastros.forEach { db.viagemDao().inserirCadastroPendente(it) }
    }

    private suspend fun recuperarInterno(c: Context, conta: String, db: AppDatabase, prefixo: String): Boolean {
        val d = diario(c, conta, db, prefixo)
        // AtomicFile.openRead falls back to the .bak file, so a .bak on its own still counts as a
        // pending recovery.
        if (!d.baseFile.exists() && !File(d.baseFile.path + ".bak").exists()) return false
        val estado = d.openRead().use { BackupNegocio.json.decodeFromString<BackupEmpresa>(String(BackupNegocio.lerLimitado(it), Charsets.UTF_8)) }
        BackupNegocio.validar(estado, conta)
        db.withTransaction {
            exigir(c, conta, db, prefixo)
            aplicarBanco(db, conta, estado)
            aplicarExternos(c, conta, prefixo, estado)
            // A failed check throws inside the transaction, so the table changes roll back and the
            // journal stays for another attempt.
            check(BackupHomologacao.equivalente(BackupHomologacao.capturar(c, conta, db, prefixo), estado))
        }
        d.delete()
        check(!d.baseFile.exists() && !File(d.baseFile.path + ".bak").exists())
        return true
    }

    suspend fun recuperarPendente(c: Context, conta: String, db: AppDatabase, prefixo: String): Boolean =
        withContext(Dispatchers.IO) {
            barreira.withLock {
                exigir(c, conta, db, prefixo)
                // NonCancellable keeps a started recovery from being stopped halfway by coroutine
                // cancellation.
                withContext(NonCancellable) { recuperarInterno(c, conta, db, prefixo) }
            }
        }

    suspend fun restaurar(c: Context, conta: String, db: AppDatabase, prefixo: String, bytes: ByteArray, senha: CharArray) =
        restaurarComVerificacao(c, conta, db, prefixo, bytes, senha) {}

    /**
     * antesDeConfirmar runs inside the transaction after the data is applied but before
     * verification. If it throws, the transaction rolls back and the journal is replayed.
     */
    internal suspend fun restaurarComVerificacao(
        c: Context, conta: String, db: AppDatabase, prefixo: String,
        bytes: ByteArray, senha: CharArray, antesDeConfirmar: () -> Unit
    ): BackupHomologacao.Staging = withContext(Dispatchers.IO) {
        barreira.withLock {
            exigir(c, conta, db, prefixo)
            // Any leftover journal is replayed first, so the new journal does not overwrite it.
            withContext(NonCancellable) { recuperarInterno(c, conta, db, prefixo) }
            // The backup is opened and staged before the transaction begins, so a bad file or
            // password fails with the destination untouched.
            val aberto = BackupNegocio.abrir(bytes, senha, conta)
            val staging = BackupHomologacao.restaurarEmStaging(c, conta, bytes, senha)
            val d = diario(c, conta, db, prefixo)
            try {
                db.withTransaction {
                    exigir(c, conta, db, prefixo)
                    val anterior = BackupHomologacao.capturar(c, conta, db, prefixo)
                    val payload = BackupNegocio.json.encodeToString(anterior).toByteArray(Charsets.UTF_8)
                    // The limit is 32 × 1024 × 1024 = 33,554,432 bytes. A larger payload throws
                    // before the journal is written or any row is deleted.
                    require(payload.size <= 32 * 1024 * 1024) { "Estado anterior excede limite de recuperação; destino intacto." }
                    // The journal is written before any deletion, so a crash from here on leaves
                    // recuperarInterno a complete prior state.
                    escrever(d, payload)
                    aplicarBanco(db, conta, aberto)
                    aplicarExternos(c, conta, prefixo, aberto)
                    antesDeConfirmar()
                    check(BackupHomologacao.equivalente(BackupHomologacao.capturar(c, conta, db, prefixo), aberto))
                }
                d.delete()
                check(!d.baseFile.exists() && !File(d.baseFile.path + ".bak").exists())
            } catch (erro: Throwable) {
                // Em falha, volta ao estado anterior gravado no diário.
                try { withContext(NonCancellable) { recuperarInterno(c, conta, db, prefixo) } } catch (recuperacao: Throwable) { erro.addSuppressed(recuperacao) }
                throw erro
            }
            staging
        }
    }

    // Nesta compilação, sempre recusa a operação.
    private fun exigir(c: Context, conta: String, db: AppDatabase, prefixo: String) {
        // Every public entry calls this first while holding the lock, so each one ends with
        // IllegalStateException before any journal, file or table is touched.
        error("Somente DEMO.")
    }

    suspend fun exportarSaf(c: Context, conta: String, db: AppDatabase, prefixo: String, senha: CharArray, uri: Uri) = withContext(Dispatchers.IO) {
        barreira.withLock {
            exigir(c, conta, db, prefixo)
            val d = diario(c, conta, db, prefixo)
            // Export is refused while a journal exists, so a half-restored state is never
            // exported.
            if (d.baseFile.exists() || File(d.baseFile.path + ".bak").exists()) throw IllegalStateException("Recuperação pendente.")
            val backup = BackupHomologacao.capturar(c, conta, db, prefixo)
            // The "wt" mode truncates the document first. A null stream raises "Documento
            // indisponível."
            c.contentResolver.openOutputStream(uri, "wt")?.use { BackupNegocio.exportar(backup, senha, it) } ?: error("Documento indisponível.")
        }
    }
    suspend fun restaurarSaf(c: Context, conta: String, db: AppDatabase, prefixo: String, senha: CharArray, uri: Uri) =
        restaurar(c, conta, db, prefixo, withContext(Dispatchers.IO) { c.contentResolver.openInputStream(uri).use { BackupNegocio.lerLimitado(checkNotNull(it)) } }, senha)
}
