package com.drasavo.gestao.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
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

@Dao
interface ViagemDao {
    /**
     * "IS NULL" sorts as 0 for rows with a date and 1 for rows without, so undated trips come
     * last. Same for horaSaida. id is the final tie-breaker, so the order is fully deterministic.
     */
    @Query("SELECT * FROM viagens WHERE empresaId = :empresaId ORDER BY dataViagem IS NULL, dataViagem, horaSaida IS NULL, horaSaida, identificadorOficial, numeroViagem, id")
    fun observarViagensDaEmpresa(empresaId: String): Flow<List<ViagemEntity>>

    @Query("SELECT * FROM viagens WHERE empresaId = :empresaId ORDER BY dataViagem IS NULL, dataViagem, horaSaida IS NULL, horaSaida, identificadorOficial, numeroViagem, id")
    suspend fun listarViagensPorEmpresa(empresaId: String): List<ViagemEntity>

    /**
     * The subquery limits points to trips of empresaId. A viagemId from another company gives an
     * empty list, not its points.
     */
    @Query("SELECT * FROM pontos_itinerario WHERE viagemId = :viagemId AND viagemId IN (SELECT id FROM viagens WHERE empresaId = :empresaId) ORDER BY sentido, ordem")
    suspend fun listarTodosPontosDaViagem(empresaId: String, viagemId: String): List<PontoItinerarioEntity>

    @Query("SELECT * FROM pontos_itinerario WHERE viagemId = :viagemId AND sentido = :sentido AND viagemId IN (SELECT id FROM viagens WHERE empresaId = :empresaId) ORDER BY ordem")
    suspend fun listarPontosPorSentido(empresaId: String, viagemId: String, sentido: String): List<PontoItinerarioEntity>

    @Query("SELECT * FROM lancamentos_financeiros WHERE empresaId = :empresaId AND viagemId = :viagemId ORDER BY dataRegistro DESC")
    suspend fun listarLancamentos(empresaId: String, viagemId: String): List<LancamentoFinanceiroEntity>

    @Query("SELECT * FROM lancamentos_financeiros WHERE empresaId = :empresaId ORDER BY dataRegistro ASC")
    suspend fun listarLancamentosDaEmpresa(empresaId: String): List<LancamentoFinanceiroEntity>

    @Query("""SELECT * FROM lancamentos_financeiros WHERE empresaId = :empresaId ORDER BY dataRegistro DESC""")
    fun observarLancamentosDaEmpresa(empresaId: String): Flow<List<LancamentoFinanceiroEntity>>

    /**
     * Callers treat only 1 as "trip belongs to this company".
     */
    @Query("SELECT COUNT(*) FROM viagens WHERE id = :viagemId AND empresaId = :empresaId")
    suspend fun existeViagemEmpresa(empresaId: String, viagemId: String): Int

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun inserirCadastroPendente(item: CadastroPendenteEntity)

    @Query("SELECT * FROM cadastros_pendentes WHERE empresaId = :empresaId ORDER BY dataPendencia DESC")
    suspend fun listarCadastrosPendentes(empresaId: String): List<CadastroPendenteEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun salvarViagens(viagens: List<ViagemEntity>)

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun inserirViagensImportadas(viagens: List<ViagemEntity>)

    suspend fun salvarViagensNoEscopo(empresaId: String, viagens: List<ViagemEntity>) {
        // Blank company or empty list is rejected before any lookup.
        require(empresaId.isNotBlank() && viagens.isNotEmpty())
        viagens.forEach { viagem ->
            require(viagem.empresaId == empresaId) { "Empresa da viagem divergente" }
            // REPLACE would overwrite a row with the same id in another company, so the current
            // owner is checked before writing.
            val atual = empresaDaViagem(viagem.id)
            require(atual == null || atual == empresaId) { "Nao e permitido alterar viagem de outra empresa" }
        }
        salvarViagens(viagens)
    }

    @Deprecated("Use salvarPontosNoEscopo para validar todos os pais e IDs antes da escrita.")
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun salvarPontos(pontos: List<PontoItinerarioEntity>)

    suspend fun salvarPontosNoEscopo(empresaId: String, viagemId: String, pontos: List<PontoItinerarioEntity>) {
        ValidacaoPontosNoEscopo.validarLote(empresaId, viagemId, pontos)
        check(existeViagemEmpresa(empresaId, viagemId) == 1) { "Viagem fora da empresa." }
        salvarPontosNoEscopo(empresaId, pontos)
    }

    suspend fun salvarPontosNoEscopo(empresaId: String, pontos: List<PontoItinerarioEntity>) {
        require(empresaId.isNotBlank()) { "Empresa obrigatoria" }
        // The same id may repeat only with equal content. Otherwise REPLACE would keep just one of
        // the differing rows.
        pontos.groupBy { it.id }.values.forEach { duplicados ->
            require(duplicados.distinct().size == 1) { "IDs de pontos duplicados com conteudo divergente" }
        }
        pontos.groupBy { it.viagemId }.forEach { (viagemId, lote) ->
            ValidacaoPontosNoEscopo.validarLote(empresaId, viagemId, lote)
        }
        pontos.forEach { ponto ->
            require(ponto.id.isNotBlank() && ponto.viagemId.isNotBlank())
            require(existeViagemEmpresa(empresaId, ponto.viagemId) == 1) { "Pai do ponto fora da empresa" }
            // Without this check, REPLACE would move an existing point id to a different trip.
            val proprietarioAtual = viagemDoPonto(ponto.id)
            require(proprietarioAtual == null || proprietarioAtual == ponto.viagemId) {
                "ID de ponto ja pertence a outra viagem"
            }
        }
        // An empty list passes validation and writes nothing.
        if (pontos.isNotEmpty()) salvarPontos(pontos)
    }

    suspend fun trocarOrdemPontos(empresaId: String, a: PontoItinerarioEntity, b: PontoItinerarioEntity) {
        // A swap needs two different points in the same trip and direction, saved together as one
        // batch.
        require(a.id != b.id && a.viagemId == b.viagemId && a.sentido == b.sentido)
        salvarPontosNoEscopo(empresaId, listOf(a, b))
    }

    /**
     * Returns 0 when the point, trip and company do not all match.
     */
    @Query("DELETE FROM pontos_itinerario WHERE id = :pontoId AND viagemId = :viagemId AND viagemId IN (SELECT id FROM viagens WHERE empresaId = :empresaId)")
    suspend fun excluirPonto(empresaId: String, viagemId: String, pontoId: String): Int

    @Deprecated("Use inserirLancamentoNoEscopo para validar empresa e pai.")
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun inserirLancamento(lancamento: LancamentoFinanceiroEntity)

    suspend fun inserirLancamentoNoEscopo(empresaId: String, lancamento: LancamentoFinanceiroEntity) {
        require(empresaId.isNotBlank() && lancamento.empresaId == empresaId) { "Empresa do lancamento divergente" }
        val viagemId = lancamento.viagemId
        require(existeViagemEmpresa(empresaId, viagemId) == 1) { "Pai do lancamento fora da empresa" }
        inserirLancamento(lancamento)
    }

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun registrarLote(lote: LoteImportacaoEntity)

    /**
     * id DESC picks one row when two batches share the same dataCriacao.
     */
    @Query("SELECT * FROM lotes_importacao WHERE empresaId = :empresaId ORDER BY dataCriacao DESC, id DESC LIMIT 1")
    suspend fun ultimoLote(empresaId: String): LoteImportacaoEntity?
    @Query("SELECT * FROM lotes_importacao WHERE empresaId = :empresaId ORDER BY dataCriacao ASC")
    suspend fun listarLotesParaBackup(empresaId: String): List<LoteImportacaoEntity>

    @Query("SELECT * FROM lotes_importacao WHERE id = :id AND empresaId = :empresaId")
    suspend fun obterLote(empresaId: String, id: String): LoteImportacaoEntity?

    @Query("UPDATE lotes_importacao SET desfeito = 1 WHERE id = :id AND empresaId = :empresaId AND desfeito = 0")
    suspend fun marcarLoteDesfeito(empresaId: String, id: String)

    @Query("DELETE FROM viagens WHERE empresaId = :empresaId AND id IN (:ids)")
    suspend fun excluirViagensPorIds(empresaId: String, ids: List<String>): Int

    /**
     * This counts points for these ids in any company.
     */
    @Query("SELECT COUNT(*) FROM pontos_itinerario WHERE viagemId IN (:ids)")
    suspend fun contarPontosDoLote(ids: List<String>): Int

    @Query("SELECT COUNT(*) FROM lancamentos_financeiros WHERE viagemId IN (:ids)")
    suspend fun contarLancamentosDoLote(ids: List<String>): Int
    suspend fun desfazerLoteSeguro(empresaId: String, loteId: String): Int {
        val lote = obterLote(empresaId, loteId) ?: throw IllegalArgumentException("Lote indisponível.")
        // The snapshot is the JSON list written by importarCsv, so these ids are exactly the
        // imported trips.
        val viagens = Json.decodeFromString<List<ViagemEntity>>(lote.snapshot)
        val ids = viagens.map { it.id }
        require(RollbackImportacao.permitido(
            empresaId, viagens, listarViagensPorEmpresa(empresaId),
            contarPontosDoLote(ids), contarLancamentosDoLote(ids)
        )) { "Reversão bloqueada: houve edição, itinerário ou lançamento. Dados preservados." }
        val apagadas = excluirViagensPorIds(empresaId, ids)
        // Fewer deletions than snapshot ids throws before the batch is marked undone.
        check(apagadas == ids.size)
        // Only rows with desfeito = 0 change, so repeating the call leaves the row as it is.
        marcarLoteDesfeito(empresaId, loteId)
        return apagadas
    }

    @Query("SELECT empresaId FROM viagens WHERE id = :id")
    suspend fun empresaDaViagem(id: String): String?

    @Query("SELECT viagemId FROM pontos_itinerario WHERE id = :pontoId")
    suspend fun viagemDoPonto(pontoId: String): String?

    @Query("""SELECT v.* FROM viagens v LEFT JOIN lancamentos_financeiros l
        ON l.viagemId=v.id AND l.empresaId=v.empresaId AND l.direcao='ENTRADA' AND l.tipo IN ('PASSAGEM','PACOTE','BAGAGEM_PAGA')
        WHERE v.empresaId=:empresaId AND (l.id IS NULL OR v.status='EM_CADASTRO')
        ORDER BY v.dataViagem IS NULL, v.dataViagem, v.horaSaida IS NULL, v.horaSaida, v.identificadorOficial, v.numeroViagem, v.id
        LIMIT 1""")
    /**
     * LEFT JOIN returns a trip with no paid ENTRADA of these types, or any trip still EM_CADASTRO,
     * earliest by the same order as the listings.
     */
    suspend fun obterProximaViagem(empresaId: String): ViagemEntity?










    // --- Importação assistida ---

    suspend fun importarCsv(empresaId: String, csv: String, aprovadas: List<ViagemEntity>): Int {
        // The preview is rebuilt from current data. Only what it yields is inserted, and aprovadas
        // only has to match it.
        val previa = ImportacaoAssistidaMelTur.gerarPrevia(csv, empresaId, listarViagensPorEmpresa(empresaId))
        require(previa.erros.isEmpty()) { "Arquivo contém erros; confira a prévia." }
        // O carimbo de tempo gerado em cada prévia não entra na comparação
        require(previa.novas.map { it.copy(criadoEm = 0L) } == aprovadas.map { it.copy(criadoEm = 0L) }) {
            "A agenda mudou. Abra novamente a prévia antes de confirmar."
        }
        // Nothing new means no batch is recorded and 0 is returned.
        if (previa.novas.isEmpty()) return 0
        // ABORT makes an id collision fail instead of overwriting an existing trip.
        inserirViagensImportadas(previa.novas)
        registrarLote(LoteImportacaoEntity(
            UUID.randomUUID().toString(), empresaId, System.currentTimeMillis(),
            Json { encodeDefaults = true }.encodeToString(previa.novas)
        ))
        return previa.novas.size
    }
    /**
     * Returns 0 when the trip is not in this company.
     */
    @Query("UPDATE viagens SET cadastroConcluido = 1 WHERE empresaId = :empresaId AND id = :id")
    suspend fun concluirCadastro(empresaId: String, id: String): Int

}
