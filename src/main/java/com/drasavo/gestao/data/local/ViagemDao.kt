/*
 * Room data access for trips, itinerary points, financial entries, pending registrations and
 * import batches, with most reads filtered by empresaId. Plain annotated queries do the raw reads
 * and writes. Default methods marked @Transaction wrap the unscoped upserts and inserts, checking
 * ownership of the parent trip and of any existing row before writing. A CSV import recomputes its
 * preview, inserts the approved trips and records a batch holding a JSON snapshot of them;
 * desfazerLoteSeguro later decodes that snapshot to delete exactly those trips.
 */
package com.drasavo.gestao.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Upsert
import com.drasavo.gestao.data.model.LancamentoFinanceiroEntity
import com.drasavo.gestao.data.model.LoteImportacaoEntity
import com.drasavo.gestao.data.model.PontoItinerarioEntity
import com.drasavo.gestao.data.model.ViagemEntity
import com.drasavo.gestao.domain.ImportacaoAssistidaMelTur
import com.drasavo.gestao.domain.RollbackImportacao
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Room generates the implementation; the default methods run their checks and writes inside one
 * transaction, so a failed require or check rolls back every write made in that call.
 */
@Dao
interface ViagemDao {
    /**
     * The Flow emits again whenever the viagens table changes; listarViagensPorEmpresa is the
     * one-shot read with the same filter and order.
     */
    @Query("SELECT * FROM viagens WHERE empresa_id = :empresaId ORDER BY data_saida ASC, hora_saida ASC")
    fun observarViagensDaEmpresa(empresaId: String): Flow<List<ViagemEntity>>

    @Query("SELECT * FROM viagens WHERE empresa_id = :empresaId ORDER BY data_saida ASC, hora_saida ASC")
    suspend fun listarViagensPorEmpresa(empresaId: String): List<ViagemEntity>

    /**
     * The join limits points to trips of empresaId. A viagemId from another company gives an
     * empty list, not its points.
     */
    @Query("SELECT p.* FROM pontos_itinerario p INNER JOIN viagens v ON v.id = p.viagem_id WHERE v.empresa_id = :empresaId AND p.viagem_id = :viagemId ORDER BY CASE p.sentido WHEN 'ida' THEN 0 WHEN 'retorno' THEN 1 ELSE 2 END, p.ordem ASC, p.id ASC")
    suspend fun listarTodosPontosDaViagem(empresaId: String, viagemId: String): List<PontoItinerarioEntity>

    /**
     * Ties on ordem are broken by id, so two points with the same ordem still come back in a
     * stable order.
     */
    @Query("SELECT p.* FROM pontos_itinerario p INNER JOIN viagens v ON v.id = p.viagem_id WHERE v.empresa_id = :empresaId AND p.viagem_id = :viagemId AND p.sentido = :sentido ORDER BY p.ordem ASC, p.id ASC")
    suspend fun listarPontosPorSentido(empresaId: String, viagemId: String, sentido: String): List<PontoItinerarioEntity>

    /**
     * Both f.empresa_id and v.empresa_id must match, so an entry tagged with this company but
     * hanging on another company's trip is left out.
     */
    @Query("SELECT f.* FROM lancamentos_financeiros f INNER JOIN viagens v ON v.id = f.viagem_id WHERE f.empresa_id = :empresaId AND v.empresa_id = :empresaId AND f.viagem_id = :viagemId ORDER BY f.data_lancamento ASC, f.criado_em ASC")
    suspend fun listarLancamentos(empresaId: String, viagemId: String): List<LancamentoFinanceiroEntity>

    @Query("SELECT f.* FROM lancamentos_financeiros f INNER JOIN viagens v ON v.id = f.viagem_id WHERE f.empresa_id = :empresaId AND v.empresa_id = :empresaId ORDER BY f.data_lancamento ASC, f.criado_em ASC")
    suspend fun listarLancamentosDaEmpresa(empresaId: String): List<LancamentoFinanceiroEntity>

    @Query("SELECT f.* FROM lancamentos_financeiros f INNER JOIN viagens v ON v.id = f.viagem_id WHERE f.empresa_id = :empresaId AND v.empresa_id = :empresaId ORDER BY f.data_lancamento ASC, f.criado_em ASC")
    fun observarLancamentosDaEmpresa(empresaId: String): Flow<List<LancamentoFinanceiroEntity>>

    /**
     * Callers treat a result of exactly 1 as "the trip exists and belongs to this company".
     */
    @Query("SELECT COUNT(*) FROM viagens WHERE empresa_id = :empresaId AND id = :viagemId")
    suspend fun existeViagemEmpresa(empresaId: String, viagemId: String): Int

    /**
     * With ABORT, a duplicate key throws and the existing row stays unchanged.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun inserirCadastroPendente(item: CadastroPendenteEntity)

    @Query("SELECT * FROM cadastros_pendentes WHERE empresa_id = :empresaId ORDER BY id")
    suspend fun listarCadastrosPendentes(empresaId: String): List<CadastroPendenteEntity>

    /**
     * Inserts or replaces by primary key with no company filter; salvarViagensNoEscopo adds the
     * ownership checks.
     */
    @Upsert
    suspend fun salvarViagens(viagens: List<ViagemEntity>)

    /**
     * ABORT makes the whole call fail on any existing id; inside importarCsv this undoes the
     * entire import.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun inserirViagensImportadas(viagens: List<ViagemEntity>)

    @Transaction
    suspend fun salvarViagensNoEscopo(empresaId: String, viagens: List<ViagemEntity>) {
        // A blank company or an empty list fails with IllegalArgumentException before any read.
        require(empresaId.isNotBlank() && viagens.isNotEmpty())
        viagens.forEach { viagem ->
            require(viagem.empresaId == empresaId) { "Empresa da viagem divergente" }
            // The upsert would overwrite a row with the same id in another company, so the current
            // owner is checked before writing.
            val atual = empresaDaViagem(viagem.id)
            require(atual == null || atual == empresaId) { "Nao e permitido alterar viagem de outra empresa" }
        }
        // Reached only after every trip passed both checks.
        salvarViagens(viagens)
    }

    /**
     * Writes without any parent or company check; the scoped overloads call it as their last step.
     */
    @Deprecated("Use salvarPontosNoEscopo para validar todos os pais e IDs antes da escrita.")
    @Upsert
    suspend fun salvarPontos(pontos: List<PontoItinerarioEntity>)

    /**
     * Single-trip form: it validates the batch against viagemId, requires that trip to belong to
     * the company, then hands off to the general overload, which repeats the checks per trip.
     */
    @Transaction
    suspend fun salvarPontosNoEscopo(empresaId: String, viagemId: String, pontos: List<PontoItinerarioEntity>) {
        ValidacaoPontosNoEscopo.validarLote(empresaId, viagemId, pontos)
        // check throws IllegalStateException here, unlike the require calls, which throw
        // IllegalArgumentException.
        check(existeViagemEmpresa(empresaId, viagemId) == 1) { "Viagem fora da empresa." }
        salvarPontosNoEscopo(empresaId, pontos)
    }

    /**
     * General form for points that may span several trips; every check runs before the single
     * upsert.
     */
    @Transaction
    suspend fun salvarPontosNoEscopo(empresaId: String, pontos: List<PontoItinerarioEntity>) {
        require(empresaId.isNotBlank()) { "Empresa obrigatoria" }
        // The same id may repeat only with equal content. Otherwise the upsert would keep just one of
        // the differing rows.
        pontos.groupBy { it.id }.values.forEach { duplicados ->
            require(duplicados.distinct().size == 1) { "IDs de pontos duplicados com conteudo divergente" }
        }
        // Each trip's subset is validated on its own, e.g. points for trips T1 and T2 give two
        // validarLote calls.
        pontos.groupBy { it.viagemId }.forEach { (viagemId, lote) ->
            ValidacaoPontosNoEscopo.validarLote(empresaId, viagemId, lote)
        }
        // Parent and owner lookups run once per point, inside the same transaction as the final
        // write.
        pontos.forEach { ponto ->
            require(ponto.id.isNotBlank() && ponto.viagemId.isNotBlank())
            require(existeViagemEmpresa(empresaId, ponto.viagemId) == 1) { "Pai do ponto fora da empresa" }
            // Without this check, the upsert would move an existing point id to a different trip.
            val proprietarioAtual = viagemDoPonto(ponto.id)
            require(proprietarioAtual == null || proprietarioAtual == ponto.viagemId) {
                "ID de ponto ja pertence a outra viagem"
            }
        }
        // An empty list passes every check and skips the write.
        if (pontos.isNotEmpty()) salvarPontos(pontos)
    }

    /**
     * The caller passes both points already carrying their new ordem values; saving them in one
     * call makes both changes land together or not at all.
     */
    @Transaction
    suspend fun trocarOrdemPontos(empresaId: String, pontoA: PontoItinerarioEntity, pontoB: PontoItinerarioEntity) {
        // The two points must be distinct and share the same trip and direction.
        require(pontoA.id != pontoB.id && pontoA.viagemId == pontoB.viagemId && pontoA.sentido == pontoB.sentido)
        salvarPontosNoEscopo(empresaId, listOf(pontoA, pontoB))
    }

    /**
     * The EXISTS clause turns a request for another company's trip into a no-op; the result is the
     * number of rows deleted, 0 when nothing matched.
     */
    @Query("DELETE FROM pontos_itinerario WHERE id = :pontoId AND viagem_id = :viagemId AND EXISTS (SELECT 1 FROM viagens WHERE id = :viagemId AND empresa_id = :empresaId)")
    suspend fun excluirPonto(empresaId: String, viagemId: String, pontoId: String): Int

    /**
     * Inserts with no company or parent check; inserirLancamentoNoEscopo wraps it.
     */
    @Deprecated("Use inserirLancamentoNoEscopo para validar empresa e pai.")
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun inserirLancamento(lancamento: LancamentoFinanceiroEntity)

    @Transaction
    suspend fun inserirLancamentoNoEscopo(empresaId: String, lancamento: LancamentoFinanceiroEntity) {
        // The entry must carry the same company as the caller.
        require(empresaId.isNotBlank() && lancamento.empresaId == empresaId) { "Empresa do lancamento divergente" }
        val viagemId = lancamento.viagemId
        // The parent trip must exist under this company before the insert.
        require(existeViagemEmpresa(empresaId, viagemId) == 1) { "Pai do lancamento fora da empresa" }
        inserirLancamento(lancamento)
    }

    /**
     * A batch id that already exists throws.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun registrarLote(lote: LoteImportacaoEntity)

    /**
     * Returns the newest batch by criado_em that is not undone, or null when none exists.
     */
    @Query("SELECT * FROM lotes_importacao WHERE empresa_id = :empresaId AND desfeito = 0 ORDER BY criado_em DESC LIMIT 1")
    suspend fun ultimoLote(empresaId: String): LoteImportacaoEntity?
    @Query("SELECT * FROM lotes_importacao WHERE empresa_id = :empresaId ORDER BY id")
    suspend fun listarLotesParaBackup(empresaId: String): List<LoteImportacaoEntity>

    /**
     * An undone batch gives null, so desfazerLoteSeguro cannot undo the same batch twice.
     */
    @Query("SELECT * FROM lotes_importacao WHERE empresa_id = :empresaId AND id = :id AND desfeito = 0")
    suspend fun obterLote(empresaId: String, id: String): LoteImportacaoEntity?

    @Query("UPDATE lotes_importacao SET desfeito = 1 WHERE empresa_id = :empresaId AND id = :id")
    suspend fun marcarLoteDesfeito(empresaId: String, id: String)

    /**
     * Only ids owned by the company are deleted; the result counts the rows removed.
     */
    @Query("DELETE FROM viagens WHERE empresa_id = :empresaId AND id IN (:ids)")
    suspend fun excluirViagensPorIds(empresaId: String, ids: List<String>): Int

    /**
     * No company filter here; the ids come from a batch snapshot already tied to the company.
     */
    @Query("SELECT COUNT(*) FROM pontos_itinerario WHERE viagem_id IN (:ids)")
    suspend fun contarPontosDoLote(ids: List<String>): Int

    @Query("SELECT COUNT(*) FROM lancamentos_financeiros WHERE viagem_id IN (:ids)")
    suspend fun contarLancamentosDoLote(ids: List<String>): Int
    /**
     * Undoes an import batch: it deletes the snapshot's trips only when RollbackImportacao allows
     * it and returns the number deleted.
     */
    @Transaction
    suspend fun desfazerLoteSeguro(empresaId: String, loteId: String): Int {
        // A missing, foreign or already undone batch throws before anything is read or deleted.
        val lote = obterLote(empresaId, loteId) ?: throw IllegalArgumentException("Lote indisponível.")
        // The snapshot is the JSON list written by importarCsv.
        val viagens = Json.decodeFromString<List<ViagemEntity>>(lote.snapshot)
        val ids = viagens.map { it.id }
        // Gets the snapshot, the company's current trips and the point and entry counts on those
        // ids; a false result throws, and nothing is deleted.
        require(RollbackImportacao.permitido(
            empresaId, viagens, listarViagensPorEmpresa(empresaId),
            contarPontosDoLote(ids), contarLancamentosDoLote(ids)
        )) { "Reversão bloqueada: houve edição, itinerário ou lançamento. Dados preservados." }
        val apagadas = excluirViagensPorIds(empresaId, ids)
        // If fewer rows go than the snapshot lists, e.g. 2 of 3, this throws and the transaction
        // restores the deleted rows, leaving the batch active.
        check(apagadas == ids.size)
        // The batch is marked only after the delete count matched.
        marcarLoteDesfeito(empresaId, loteId)
        return apagadas
    }

    /**
     * No company filter, so the current owner is found even when it is another company.
     */
    @Query("SELECT empresa_id FROM viagens WHERE id = :id LIMIT 1")
    suspend fun empresaDaViagem(id: String): String?

    @Query("SELECT viagem_id FROM pontos_itinerario WHERE id = :pontoId LIMIT 1")
    suspend fun viagemDoPonto(pontoId: String): String?

    /**
     * The earliest scheduled or confirmed trip from today on, by the same order as the listings.
     */
    @Query("SELECT * FROM viagens WHERE empresa_id = :empresaId AND situacao IN ('agendada', 'confirmada') AND data_saida >= date('now', 'localtime') ORDER BY data_saida ASC, hora_saida ASC LIMIT 1")
    suspend fun obterProximaViagem(empresaId: String): ViagemEntity?










    // --- Importação assistida ---

    @Transaction
    suspend fun importarCsv(empresaId: String, csv: String, aprovadas: List<ViagemEntity>): Int {
        // The preview is rebuilt from the CSV and the trips stored now, not taken from the caller.
        val previa = ImportacaoAssistidaMelTur.gerarPrevia(csv, empresaId, listarViagensPorEmpresa(empresaId))
        // Any preview error aborts the import before any write.
        require(previa.erros.isEmpty()) { "Arquivo contém erros; confira a prévia." }
        // O carimbo de tempo gerado em cada prévia não entra na comparação
        require(previa.novas.map { it.copy(atualizadoEm = 0L) } == aprovadas.map { it.copy(atualizadoEm = 0L) }) {
            "A agenda mudou. Abra novamente a prévia antes de confirmar."
        }
        // With nothing new, no batch is recorded and 0 is returned.
        if (previa.novas.isEmpty()) return 0
        // Inserting with ABORT makes an id clash undo the whole import.
        inserirViagensImportadas(previa.novas)
        // The snapshot stores exactly the inserted trips; encodeDefaults writes fields left at
        // their default values too, so the later decode in desfazerLoteSeguro rebuilds the same
        // entities.
        registrarLote(LoteImportacaoEntity(
            UUID.randomUUID().toString(), empresaId, System.currentTimeMillis(),
            Json { encodeDefaults = true }.encodeToString(previa.novas)
        ))
        // Returns the number of trips inserted.
        return previa.novas.size
    }
    /**
     * Removes the pending durable record; returns 0 when it is not in this company.
     */
    @Query("DELETE FROM cadastros_pendentes WHERE empresa_id = :empresaId AND id = :id")
    suspend fun concluirCadastro(empresaId: String, id: String): Int

}
