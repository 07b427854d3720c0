/*
 * Keeps an account's local financial entries in step with a server, but only when a per-account
 * enabled flag is set. A per-account preferences file holds that flag, the bound company, a
 * base-started flag, a conferred flag, a summary and "ack:<id>" content hashes. sincronizar runs
 * under a lock and follows a fixed order: check the company binding, read a full remote snapshot
 * and import it, then push entries whose hash differs from their stored ack, with originals before
 * reversals. It then takes a second snapshot, imports it, and recounts what is still pending.
 * confirmado reads the same conferred flag and acks to judge a single entry.
 */
package com.drasavo.gestao.data.local

import android.content.Context
import android.content.SharedPreferences
import androidx.room.withTransaction
import com.drasavo.gestao.data.model.LancamentoFinanceiroEntity
import com.drasavo.gestao.data.remote.ErroServidor
import com.drasavo.gestao.domain.FinanceiroRegras
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object FinanceiroSincronizacao {
    /**
     * One lock for the whole object, so no two sync runs overlap, even for different accounts.
     */
    private val mutex = Mutex()

    /**
     * Every key below is scoped to one account through this per-account file name.
     */
    private fun prefs(c: Context, conta: String) =
        c.getSharedPreferences("vepc_financeiro_sync_" + conta, Context.MODE_PRIVATE)

    fun habilitado(c: Context, conta: String) = prefs(c, conta).getBoolean("habilitado", false)

    fun definirHabilitado(c: Context, conta: String, valor: Boolean) {
        // commit writes synchronously and returns false on failure; check turns that into an
        // IllegalStateException.
        check(prefs(c, conta).edit().putBoolean("habilitado", valor).commit())
    }

    /**
     * Until a sync stores a summary, this fixed message is returned.
     */
    fun resumo(c: Context, conta: String) = prefs(c, conta).getString("resumo", null)
        ?: "Financeiro local: sincronização ainda não habilitada nesta conta."

    fun confirmado(
        c: Context,
        conta: String,
        l: LancamentoFinanceiroEntity,
        todos: List<LancamentoFinanceiroEntity>
    ): Boolean = runCatching {
        // True only if the last run ended conferred and the stored ack equals the hash of the
        // entry's current body, so any later local edit makes it unconfirmed. Any exception while
        // building the body gives false.
        val p = prefs(c, conta)
        p.getBoolean("conferido", false) &&
            p.getString("ack:" + l.id, null) == ContratoFinanceiro.hash(l.id, ContratoFinanceiro.corpo(l, todos))
    }.getOrDefault(false)

    suspend fun sincronizar(
        c: Context,
        uid: String,
        conta: String,
        db: AppDatabase,
        transporte: TransporteFinanceiro? = null
    ): ResultadoFinanceiroSync = mutex.withLock {
        // A disabled account returns zero counts and its summary without touching the server or
        // the database.
        if (!habilitado(c, conta)) {
            return@withLock ResultadoFinanceiroSync(false, 0, 0, resumo(c, conta))
        }
        val p = prefs(c, conta)
        var pendentes = 0
        var divergencias = mutableListOf<String>()
        val t = transporte ?: TransporteFinanceiroServidor(uid)
        try {
            val snapshotEmpresa = t.empresa()
            val vinculoAgenda = c.getSharedPreferences("vepc_sinc_agenda_" + conta, Context.MODE_PRIVATE)
                .getString("empresa_servidor", null)
            // The agenda binding must equal the server's company, and a missing binding fails. A
            // stored company is compared only if one exists, so the first run accepts the server's
            // value. The IllegalArgumentException lands in the outer catch.
            require(vinculoAgenda == snapshotEmpresa &&
                p.getString("empresa", snapshotEmpresa) == snapshotEmpresa) {
                "Vinculo da empresa precisa de conferencia"
            }
            val locais = db.viagemDao().listarLancamentosDaEmpresa(conta)
            val remotos = snapshot(t, snapshotEmpresa)
            // The guard applies only when both sides are non-empty; an empty side on the first run
            // passes.
            if (!p.getBoolean("base_iniciada", false)) {
                // Na primeira sincronização, todo lançamento local precisa já existir no servidor.
                if (remotos.isNotEmpty() && locais.isNotEmpty() &&
                    locais.any { loc -> remotos.none { it.id == loc.id } }
                ) {
                    throw IllegalStateException(
                        "Base antiga local e remota exige reconciliacao; nenhum lancamento foi enviado ou importado"
                    )
                }
            }
            // The conferred flag is cleared before any import, so an aborted run leaves the
            // account unconfirmed.
            check(p.edit()
                .putString("empresa", snapshotEmpresa)
                .putBoolean("base_iniciada", true)
                .putBoolean("conferido", false)
                .commit())
            importar(db, conta, divergencias, p, remotos)
            val atuais = db.viagemDao().listarLancamentosDaEmpresa(conta)
            // Originals go before reversals (as in the import), so the server already holds the
            // entry a reversal points to.
            atuais.sortedWith(compareBy({ FinanceiroRegras.ehEstorno(it.descricao) }, { it.id })).forEach { l ->
                if (divergencias.any { it.startsWith(l.id + ":") }) return@forEach
                try {
                    val corpo = ContratoFinanceiro.corpo(l, atuais)
                    val hash = ContratoFinanceiro.hash(l.id, corpo)
                    if (p.getString("ack:" + l.id, null) == hash) return@forEach
                    val c = t.enviar(l.id, "fin-" + l.id, corpo)
                    // The server must answer with the same hash. A mismatch raises
                    // IllegalArgumentException, which is caught below and recorded as a
                    // divergence.
                    require(c == hash) { "Servidor nao comprovou o conteudo enviado" }
                    check(p.edit().putString("ack:" + l.id, hash).commit())
                } catch (error: ErroServidor) {
                    // 409 counts as a divergence. Any other status counts as pending, and 5xx also
                    // aborts the loop into the outer failure path.
                    if (error.httpStatus == 409) divergencias.add("${l.id}: conflito imutavel")
                    else {
                        pendentes++
                        if (error.httpStatus >= 500) throw error
                    }
                } catch (error: IllegalArgumentException) {
                    divergencias.add("${l.id}: ${error.message}")
                }
            }
            // A second snapshot shows the server after the pushes; importing it brings local data
            // level with it.
            val remotosFinais = snapshot(t, snapshotEmpresa)
            importar(db, conta, divergencias, p, remotosFinais)
            val finais = db.viagemDao().listarLancamentosDaEmpresa(conta)
            val segurados = remotosFinais.map { it.id }.toSet()
            // Pending is recounted from scratch: an entry counts unless the snapshot holds its id
            // and its ack matches its current hash. Example: 3 local entries, 2 on the server with
            // matching acks gives 1.
            pendentes = finais.count { l ->
                runCatching {
                    !(l.id in segurados &&
                        p.getString("ack:" + l.id, null) ==
                        ContratoFinanceiro.hash(l.id, ContratoFinanceiro.corpo(l, finais)))
                }.getOrDefault(true)
            }
            // Equal id sets are also required, so any id held on only one side blocks conferral.
            val conferidoAgora = pendentes == 0 && divergencias.isEmpty() &&
                finais.map { it.id }.toSet() == segurados
            // If time formatting fails, the text "recente" is used instead.
            val quando = runCatching {
                DateTimeFormatter.ofPattern("dd/MM/yyyy 'às' HH:mm")
                    .format(LocalDateTime.now(ZoneId.of("America/Sao_Paulo")))
            }.getOrDefault("recente")
            val resumoSucesso = if (!conferidoAgora) {
                "Financeiro parcial: $pendentes pendente(s), ${divergencias.distinct().size} " +
                    "divergência(s). Originais preservados."
            } else {
                "Financeiro conferido com o servidor neste aparelho. Última " +
                    "conferência: $quando."
            }
            check(p.edit()
                .putBoolean("conferido", conferidoAgora)
                .putString("resumo", resumoSucesso)
                .putString("conflitos", divergencias.distinct().joinToString("\n"))
                .commit())
            return@withLock ResultadoFinanceiroSync(conferidoAgora, pendentes, divergencias.distinct().size, resumoSucesso)
        } catch (cancelada: CancellationException) {
            throw cancelada
        } catch (erro: Exception) {
            val mensagem = erro.message ?: "sem conexão com a internet"
            val resumoFalha = "Financeiro local e pendente: $mensagem. Dados locais preservados."
            p.edit().putBoolean("conferido", false).putString("resumo", resumoFalha).commit()
            // At least 1 pending is reported, so a failure before any count (pendentes still 0)
            // never looks clean.
            return@withLock ResultadoFinanceiroSync(false, maxOf(1, pendentes), divergencias.distinct().size, resumoFalha)
        }
    }

    /**
     * Pages through the server starting at cursor 0. Every page and entry must belong to the
     * company, every page must carry the first page's snapshot version, and cursors must strictly
     * increase. A null cursor ends the walk after checking ids are unique. After 300 pages it
     * throws, so a partial base is never treated as complete.
     */
    private suspend fun snapshot(t: TransporteFinanceiro, empresa: String): List<RegistroFinanceiroRemoto> {
        val recebidos = mutableListOf<RegistroFinanceiroRemoto>()
        var cursor = 0L
        var versao: Long? = null
        repeat(300) {
            val p = t.pagina(cursor, versao)
            require(p.empresaId == empresa) { "Servidor retornou outra empresa" }
            require(p.lancamentos.all { it.empresaId == empresa }) { "Servidor retornou outra empresa" }
            require(versao == null || versao == p.snapshot)
            versao = p.snapshot
            recebidos += p.lancamentos
            val next = p.proximoCursor
            if (next == null) {
                require(recebidos.map { it.id }.distinct().size == recebidos.size)
                return recebidos
            }
            require(next > cursor)
            cursor = next
        }
        throw IllegalStateException("Base excede limite de recuperacao; nao marcar completa")
    }

    private suspend fun importar(
        database: AppDatabase,
        conta: String,
        falhas: MutableList<String>,
        preferencias: SharedPreferences,
        rows: List<RegistroFinanceiroRemoto>
    ) {
        // The batch import runs inside a Room transaction. The callback stores each returned (id,
        // hash) pair as an ack key in one commit and returns whether that commit succeeded. With
        // no pairs it returns true without editing.
        AckFinanceiroAposCommit.executar({
            database.withTransaction { ImportacaoFinanceiraLote(database, conta, rows, falhas).executar() }
        }) { confirmacoes ->
            if (confirmacoes.isEmpty()) true else {
                val edicao = preferencias.edit()
                confirmacoes.forEach { (id, hash) -> edicao.putString("ack:" + id, hash) }
                edicao.commit()
            }
        }
    }

}
