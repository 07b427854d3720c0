/*
 * Stores and reads trips (viagens) for Room, together with their itinerary points, financial
 * entries, import batches and pending registrations, almost always filtered by a company id. The
 * constructor builds every insert, upsert and shared update/delete statement once against the
 * given RoomDatabase, and the DAO methods reuse those objects. Suspending writes go through
 * CoroutinesRoom.execute and wrap their statement in an explicit begin, set-successful, end
 * transaction. Reads bind their arguments first and then map cursor rows to entities. Two methods
 * return Flows that re-run their query when the watched tables change. Multi-step operations
 * delegate to the bodies declared on the ViagemDao interface inside withTransaction, so each one
 * commits or rolls back as a unit.
 */
package com.drasavo.gestao.data.local;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.EntityUpsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomDatabaseKt;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.drasavo.gestao.data.model.LancamentoFinanceiroEntity;
import com.drasavo.gestao.data.model.LoteImportacaoEntity;
import com.drasavo.gestao.data.model.PontoItinerarioEntity;
import com.drasavo.gestao.data.model.ViagemEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Every field is final and assigned only in the constructor, so the set of prepared adapters and
 * statements is fixed for the life of the instance. The method bodies only read that state.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ViagemDao_Impl implements ViagemDao {
  // Database that all adapters, shared statements, queries and transactions below are bound to.
  // Every write's begin/end transaction pair runs on it, and so does every cursor query.
  private final RoomDatabase __db;

  // Inserts pending-registration rows with INSERT OR ABORT. A duplicate primary key makes the
  // insert throw instead of replacing or skipping the existing row, and the surrounding
  // transaction then rolls back.
  private final EntityInsertionAdapter<CadastroPendenteEntity> __insertionAdapterOfCadastroPendenteEntity;

  // Inserts financial entries. Like the other insertion adapters, it aborts on a key conflict
  // rather than overwriting, so callers that need create-or-replace behaviour for entries must
  // avoid reusing an id.
  private final EntityInsertionAdapter<LancamentoFinanceiroEntity> __insertionAdapterOfLancamentoFinanceiroEntity;

  // Inserts import-batch rows, storing the desfeito flag as the integer 1 or 0 so that the readers
  // below can turn it back into a boolean with a non-zero test.
  private final EntityInsertionAdapter<LoteImportacaoEntity> __insertionAdapterOfLoteImportacaoEntity;

  // Insert-only adapter for trips, used by the bulk import method. A repeated id throws instead of
  // updating, which is how it differs from the upsertion adapter for the same entity declared
  // further down.
  private final EntityInsertionAdapter<ViagemEntity> __insertionAdapterOfViagemEntity;

  // Reusable compiled DELETE for one pending registration. It is acquired and released around each
  // call so the SQL is compiled once and the statement is not shared by two callers at the same
  // moment.
  private final SharedSQLiteStatement __preparedStmtOfConcluirCadastro;

  // Reusable compiled DELETE for one itinerary point. Its SQL also checks that the parent trip
  // belongs to the given company.
  private final SharedSQLiteStatement __preparedStmtOfExcluirPonto;

  // Reusable compiled UPDATE that flips the desfeito flag of one import batch to 1. It never
  // resets the flag to 0.
  private final SharedSQLiteStatement __preparedStmtOfMarcarLoteDesfeito;

  // Create-or-update writer for trips. It pairs a plain INSERT with an UPDATE keyed by id, so
  // saving an existing trip replaces all sixteen columns instead of failing.
  private final EntityUpsertionAdapter<ViagemEntity> __upsertionAdapterOfViagemEntity;

  // Create-or-update writer for itinerary points, built the same way as the trip upserter: a plain
  // INSERT, with an UPDATE by id as the fallback.
  private final EntityUpsertionAdapter<PontoItinerarioEntity> __upsertionAdapterOfPontoItinerarioEntity;

  // Builds every adapter and shared statement up front. The SQL strings and bind orders fixed here
  // must stay in step with the table columns and with the argument order each DAO method uses.
  public ViagemDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // Each bind implementation fills the placeholders in exactly the order of the column list in
    // its createQuery. Reordering one without the other would silently store values in the wrong
    // columns.
    this.__insertionAdapterOfCadastroPendenteEntity = new EntityInsertionAdapter<CadastroPendenteEntity>(__db) {
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final CadastroPendenteEntity entity) {
        // All three columns are bound with bindString without a null check, so the entity must
        // supply non-null id, company id and payload. On Android, binding a null string this way
        // throws.
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getEmpresaId());
        statement.bindString(3, entity.getPayload());
      }

      @Override
      @NonNull
      protected String createQuery() {
        // Three placeholders for id, empresa_id and payload, in that order. OR ABORT cancels only
        // this statement on a constraint violation and raises an exception to the caller.
        return "INSERT OR ABORT INTO `cadastros_pendentes` (`id`,`empresa_id`,`payload`) VALUES (?,?,?)";
      }
    };
    this.__insertionAdapterOfLancamentoFinanceiroEntity = new EntityInsertionAdapter<LancamentoFinanceiroEntity>(__db) {
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final LancamentoFinanceiroEntity entity) {
        // Indexes 1 to 8 follow the column list of the INSERT below. Only the amount and the
        // creation time are numeric; every other field is text.
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getViagemId());
        statement.bindString(3, entity.getEmpresaId());
        statement.bindString(4, entity.getTipo());
        statement.bindString(5, entity.getDescricao());
        // The amount is an integer number of cents bound as a long, so no floating-point rounding
        // is involved. For example, 1234 means 12.34 in the currency unit. Here the value cannot
        // be null, unlike the trip's valorCentavos.
        statement.bindLong(6, entity.getValorCentavos());
        statement.bindString(7, entity.getDataLancamento());
        // criado_em is stored as a long and later serves as the tiebreaker when two entries share
        // the same data_lancamento.
        statement.bindLong(8, entity.getCriadoEm());
      }

      @Override
      @NonNull
      protected String createQuery() {
        // Eight placeholders matching bind indexes 1 to 8. A duplicate id aborts the insert
        // instead of overwriting an existing entry.
        return "INSERT OR ABORT INTO `lancamentos_financeiros` (`id`,`viagem_id`,`empresa_id`,`tipo`,`descricao`,`valor_centavos`,`data_lancamento`,`criado_em`) VALUES (?,?,?,?,?,?,?,?)";
      }
    };
    this.__insertionAdapterOfLoteImportacaoEntity = new EntityInsertionAdapter<LoteImportacaoEntity>(__db) {
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final LoteImportacaoEntity entity) {
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getEmpresaId());
        statement.bindLong(3, entity.getCriadoEm());
        // The snapshot is stored as an opaque text value. This DAO only writes it and reads it
        // back, never parsing it.
        statement.bindString(4, entity.getSnapshot());
        // SQLite has no boolean column type, so true is stored as 1 and false as 0. The readers
        // below treat any non-zero value as true.
        final int _tmp = entity.getDesfeito() ? 1 : 0;
        statement.bindLong(5, _tmp);
      }

      @Override
      @NonNull
      protected String createQuery() {
        // Five placeholders in the order id, empresa_id, criado_em, snapshot, desfeito.
        return "INSERT OR ABORT INTO `lotes_importacao` (`id`,`empresa_id`,`criado_em`,`snapshot`,`desfeito`) VALUES (?,?,?,?,?)";
      }
    };
    this.__insertionAdapterOfViagemEntity = new EntityInsertionAdapter<ViagemEntity>(__db) {
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ViagemEntity entity) {
        // Columns 1 to 6, 10, 11, 13 and 14 are written with no null check, so those entity fields
        // must always hold a value. Only the six columns guarded below may be stored as SQL NULL.
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getEmpresaId());
        statement.bindString(3, entity.getClienteNome());
        statement.bindString(4, entity.getOrigem());
        statement.bindString(5, entity.getDestino());
        statement.bindString(6, entity.getDataSaida());
        // Departure time may be absent. An explicit bindNull is used because bindString does not
        // accept null.
        if (entity.getHoraSaida() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getHoraSaida());
        }
        // Return date and return time are each optional and bound independently, so a trip can
        // have a return date with no return time.
        if (entity.getDataRetorno() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getDataRetorno());
        }
        if (entity.getHoraRetorno() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getHoraRetorno());
        }
        // Vehicle and operation type are required text and are bound directly.
        statement.bindString(10, entity.getVeiculo());
        statement.bindString(11, entity.getTipoOperacao());
        // Unlike financial entries, a trip's amount in cents is nullable. A null is stored as SQL
        // NULL, not as 0, so the readers can tell a missing price from a free trip.
        if (entity.getValorCentavos() == null) {
          statement.bindNull(12);
        } else {
          statement.bindLong(12, entity.getValorCentavos());
        }
        // Status is required text. obterProximaViagem selects only trips whose value is exactly
        // 'agendada' or 'confirmada', so any other spelling is left out of that lookup.
        statement.bindString(13, entity.getSituacao());
        // atualizado_em is a required long.
        statement.bindLong(14, entity.getAtualizadoEm());
        // End-of-service date and time are optional, handled exactly like the return fields.
        if (entity.getDataFimServico() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getDataFimServico());
        }
        if (entity.getHoraFimServico() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getHoraFimServico());
        }
      }

      @Override
      @NonNull
      protected String createQuery() {
        // Sixteen placeholders, one per bind index above. Any column added to the trip table must
        // be added here, in all three trip bind methods, and in each cursor mapping below.
        return "INSERT OR ABORT INTO `viagens` (`id`,`empresa_id`,`cliente_nome`,`origem`,`destino`,`data_saida`,`hora_saida`,`data_retorno`,`hora_retorno`,`veiculo`,`tipo_operacao`,`valor_centavos`,`situacao`,`atualizado_em`,`data_fim_servico`,`hora_fim_servico`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }
    };
    // Deletes one pending registration, matched on both company and id, so an id that belongs to
    // another company deletes nothing.
    this.__preparedStmtOfConcluirCadastro = new SharedSQLiteStatement(__db) {
      @NonNull
      @Override
      public String createQuery() {
        // Placeholder 1 is the company and placeholder 2 the id. concluirCadastro binds them in
        // that order.
        final String _query = "DELETE FROM cadastros_pendentes WHERE empresa_id = ? AND id = ?";
        return _query;
      }
    };
    // Deletes one itinerary point only when it belongs to the named trip and that trip belongs to
    // the named company.
    this.__preparedStmtOfExcluirPonto = new SharedSQLiteStatement(__db) {
      @NonNull
      @Override
      public String createQuery() {
        // Four placeholders: the point id, its trip id, the trip id again inside EXISTS, and the
        // company. If the trip is missing or belongs to another company, EXISTS is false and no
        // row is deleted.
        final String _query = "DELETE FROM pontos_itinerario WHERE id = ? AND viagem_id = ? AND EXISTS (SELECT 1 FROM viagens WHERE id = ? AND empresa_id = ?)";
        return _query;
      }
    };
    // Marks a batch as undone without deleting it, so it stays in the backup listing. It
    // disappears from ultimoLote and obterLote, which both filter on desfeito = 0.
    this.__preparedStmtOfMarcarLoteDesfeito = new SharedSQLiteStatement(__db) {
      @NonNull
      @Override
      public String createQuery() {
        // Placeholder 1 is the company and placeholder 2 the batch id. A batch from another
        // company is left untouched.
        final String _query = "UPDATE lotes_importacao SET desfeito = 1 WHERE empresa_id = ? AND id = ?";
        return _query;
      }
    };
    // Room's upsertion adapter runs the insert half first. If that fails with a unique-key
    // conflict, it runs the update half for the same entity. Any other failure is thrown to the
    // caller.
    this.__upsertionAdapterOfViagemEntity = new EntityUpsertionAdapter<ViagemEntity>(new EntityInsertionAdapter<ViagemEntity>(__db) {
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ViagemEntity entity) {
        // Same sixteen bindings as the insert-only trip adapter. Both must change together
        // whenever the trip columns change.
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getEmpresaId());
        statement.bindString(3, entity.getClienteNome());
        statement.bindString(4, entity.getOrigem());
        statement.bindString(5, entity.getDestino());
        statement.bindString(6, entity.getDataSaida());
        if (entity.getHoraSaida() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getHoraSaida());
        }
        if (entity.getDataRetorno() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getDataRetorno());
        }
        if (entity.getHoraRetorno() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getHoraRetorno());
        }
        statement.bindString(10, entity.getVeiculo());
        statement.bindString(11, entity.getTipoOperacao());
        if (entity.getValorCentavos() == null) {
          statement.bindNull(12);
        } else {
          statement.bindLong(12, entity.getValorCentavos());
        }
        statement.bindString(13, entity.getSituacao());
        statement.bindLong(14, entity.getAtualizadoEm());
        if (entity.getDataFimServico() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getDataFimServico());
        }
        if (entity.getHoraFimServico() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getHoraFimServico());
        }
      }

      @Override
      @NonNull
      protected String createQuery() {
        // A plain INSERT with no conflict clause is needed here. A duplicate id must raise a
        // constraint error so the upsertion adapter switches to the UPDATE, whereas OR IGNORE or
        // OR REPLACE would bypass that fallback.
        return "INSERT INTO `viagens` (`id`,`empresa_id`,`cliente_nome`,`origem`,`destino`,`data_saida`,`hora_saida`,`data_retorno`,`hora_retorno`,`veiculo`,`tipo_operacao`,`valor_centavos`,`situacao`,`atualizado_em`,`data_fim_servico`,`hora_fim_servico`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }
    }, new EntityDeletionOrUpdateAdapter<ViagemEntity>(__db) {
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ViagemEntity entity) {
        // The update half reuses indexes 1 to 16 for the SET list. The extra index 17 carries the
        // key for the WHERE clause.
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getEmpresaId());
        statement.bindString(3, entity.getClienteNome());
        statement.bindString(4, entity.getOrigem());
        statement.bindString(5, entity.getDestino());
        statement.bindString(6, entity.getDataSaida());
        if (entity.getHoraSaida() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getHoraSaida());
        }
        if (entity.getDataRetorno() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getDataRetorno());
        }
        if (entity.getHoraRetorno() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getHoraRetorno());
        }
        statement.bindString(10, entity.getVeiculo());
        statement.bindString(11, entity.getTipoOperacao());
        if (entity.getValorCentavos() == null) {
          statement.bindNull(12);
        } else {
          statement.bindLong(12, entity.getValorCentavos());
        }
        statement.bindString(13, entity.getSituacao());
        statement.bindLong(14, entity.getAtualizadoEm());
        if (entity.getDataFimServico() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getDataFimServico());
        }
        if (entity.getHoraFimServico() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getHoraFimServico());
        }
        // Index 17 binds the id a second time for WHERE `id` = ?. With a trip whose id is V1, both
        // index 1 and index 17 receive V1, so the row is matched and id is rewritten to the same
        // value.
        statement.bindString(17, entity.getId());
      }

      @Override
      @NonNull
      protected String createQuery() {
        // Every column is overwritten, including the nullable ones. Saving a trip whose return
        // time is null therefore clears any return time stored earlier.
        return "UPDATE `viagens` SET `id` = ?,`empresa_id` = ?,`cliente_nome` = ?,`origem` = ?,`destino` = ?,`data_saida` = ?,`hora_saida` = ?,`data_retorno` = ?,`hora_retorno` = ?,`veiculo` = ?,`tipo_operacao` = ?,`valor_centavos` = ?,`situacao` = ?,`atualizado_em` = ?,`data_fim_servico` = ?,`hora_fim_servico` = ? WHERE `id` = ?";
      }
    });
    // Point upsert: insert first, then update by id on a key conflict, mirroring the trip
    // upserter.
    this.__upsertionAdapterOfPontoItinerarioEntity = new EntityUpsertionAdapter<PontoItinerarioEntity>(new EntityInsertionAdapter<PontoItinerarioEntity>(__db) {
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PontoItinerarioEntity entity) {
        // Seven bindings in column order. The point's trip id, direction, order and type are
        // required; place name and address are optional.
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getViagemId());
        statement.bindString(3, entity.getSentido());
        // ordem is an int on the entity and is widened to a long for binding. Readers narrow it
        // back with getInt.
        statement.bindLong(4, entity.getOrdem());
        statement.bindString(5, entity.getTipo());
        // Place name and address may be null and are stored as SQL NULL.
        if (entity.getNomeLocal() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getNomeLocal());
        }
        if (entity.getEndereco() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getEndereco());
        }
      }

      @Override
      @NonNull
      protected String createQuery() {
        // A plain INSERT, so a repeated point id raises the conflict that makes the adapter fall
        // back to the UPDATE below.
        return "INSERT INTO `pontos_itinerario` (`id`,`viagem_id`,`sentido`,`ordem`,`tipo`,`nome_local`,`endereco`) VALUES (?,?,?,?,?,?,?)";
      }
    }, new EntityDeletionOrUpdateAdapter<PontoItinerarioEntity>(__db) {
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PontoItinerarioEntity entity) {
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getViagemId());
        statement.bindString(3, entity.getSentido());
        statement.bindLong(4, entity.getOrdem());
        statement.bindString(5, entity.getTipo());
        if (entity.getNomeLocal() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getNomeLocal());
        }
        if (entity.getEndereco() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getEndereco());
        }
        // Index 8 is the WHERE key. It repeats the id from index 1, so the matched row keeps its
        // id.
        statement.bindString(8, entity.getId());
      }

      @Override
      @NonNull
      protected String createQuery() {
        // All seven columns are rewritten. Because viagem_id is overwritten too, a point upserted
        // with a different trip id moves to that trip.
        return "UPDATE `pontos_itinerario` SET `id` = ?,`viagem_id` = ?,`sentido` = ?,`ordem` = ?,`tipo` = ?,`nome_local` = ?,`endereco` = ? WHERE `id` = ?";
      }
    });
  }

  // Suspends while one pending registration is inserted. The true flag tells CoroutinesRoom this
  // is a write, and the row is inserted inside its own transaction.
  @Override
  public Object inserirCadastroPendente(final CadastroPendenteEntity item,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The transaction is opened before the insert so that setTransactionSuccessful can mark it
        // for commit. If the insert throws, that call is skipped and endTransaction rolls back.
        __db.beginTransaction();
        try {
          __insertionAdapterOfCadastroPendenteEntity.insert(item);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          // endTransaction sits in finally so the transaction is always closed. It commits only if
          // setTransactionSuccessful ran first.
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Inserts one financial entry in its own transaction. A duplicate id throws and nothing is
  // written.
  @Override
  public Object inserirLancamento(final LancamentoFinanceiroEntity lancamento,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfLancamentoFinanceiroEntity.insert(lancamento);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Records a new import batch. Inserting the same batch id twice throws instead of replacing the
  // earlier snapshot.
  @Override
  public Object registrarLote(final LoteImportacaoEntity lote,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfLoteImportacaoEntity.insert(lote);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Inserts a whole list of trips as one all-or-nothing step, using the insert-only adapter.
  @Override
  public Object inserirViagensImportadas(final List<ViagemEntity> viagens,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // The adapter inserts the rows one by one, inside the single transaction opened above.
          // If three trips are passed and the second has an id already in the table, the first
          // insert is rolled back too and the exception reaches the caller. An empty list commits
          // without writing anything.
          __insertionAdapterOfViagemEntity.insert(viagens);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Runs the interface-declared body for saving trips under one company inside Room's suspending
  // withTransaction. Every DAO call that body makes on this coroutine joins that one transaction.
  @Override
  public Object salvarViagensNoEscopo(final String empresaId, final List<ViagemEntity> viagens,
      final Continuation<? super Unit> $completion) {
    // The lambda hands this instance back to the interface body, so the DAO methods it calls are
    // the ones implemented in this class.
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> ViagemDao.DefaultImpls.salvarViagensNoEscopo(ViagemDao_Impl.this, empresaId, viagens, __cont), $completion);
  }

  // Saves points under a company in one transaction. This overload receives only the company and
  // the list; the next overload also names the trip.
  @Override
  public Object salvarPontosNoEscopo(final String empresaId, final List<PontoItinerarioEntity> pontos,
      final Continuation<? super Unit> $completion) {
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> ViagemDao.DefaultImpls.salvarPontosNoEscopo(ViagemDao_Impl.this, empresaId, pontos, __cont), $completion);
  }

  // Three-argument overload that also receives the trip id. Its interface body likewise runs as
  // one transaction.
  @Override
  public Object salvarPontosNoEscopo(final String empresaId, final String viagemId,
      final List<PontoItinerarioEntity> pontos, final Continuation<? super Unit> $completion) {
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> ViagemDao.DefaultImpls.salvarPontosNoEscopo(ViagemDao_Impl.this, empresaId, viagemId, pontos, __cont), $completion);
  }

  // Runs the interface body for two points inside one transaction, so any writes it makes to
  // pontoA and pontoB are committed together or rolled back together.
  @Override
  public Object trocarOrdemPontos(final String empresaId, final PontoItinerarioEntity pontoA,
      final PontoItinerarioEntity pontoB, final Continuation<? super Unit> $completion) {
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> ViagemDao.DefaultImpls.trocarOrdemPontos(ViagemDao_Impl.this, empresaId, pontoA, pontoB, __cont), $completion);
  }

  // Runs the interface body for adding one entry under a company as a single transaction, so
  // whatever that body checks and whatever it writes see the same database state.
  @Override
  public Object inserirLancamentoNoEscopo(final String empresaId,
      final LancamentoFinanceiroEntity lancamento, final Continuation<? super Unit> $completion) {
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> ViagemDao.DefaultImpls.inserirLancamentoNoEscopo(ViagemDao_Impl.this, empresaId, lancamento, __cont), $completion);
  }

  // Runs the interface body that receives the raw CSV text and the approved trips in one
  // transaction. Its Integer result is passed through unchanged, and if the body throws,
  // everything it wrote is rolled back.
  @Override
  public Object importarCsv(final String empresaId, final String csv,
      final List<ViagemEntity> aprovadas, final Continuation<? super Integer> $completion) {
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> ViagemDao.DefaultImpls.importarCsv(ViagemDao_Impl.this, empresaId, csv, aprovadas, __cont), $completion);
  }

  // Runs the interface body for undoing a batch in one transaction and passes its Integer result
  // through. A failure partway through rolls back all of its writes.
  @Override
  public Object desfazerLoteSeguro(final String empresaId, final String loteId,
      final Continuation<? super Integer> $completion) {
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> ViagemDao.DefaultImpls.desfazerLoteSeguro(ViagemDao_Impl.this, empresaId, loteId, __cont), $completion);
  }

  // Deletes one pending registration and returns how many rows were removed. That is 1 when the id
  // exists for the company and 0 when it does not, so the caller can tell the two cases apart.
  @Override
  public Object concluirCadastro(final String empresaId, final String id,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        // acquire hands out the shared compiled statement. The outer finally returns it so later
        // calls can reuse it.
        final SupportSQLiteStatement _stmt = __preparedStmtOfConcluirCadastro.acquire();
        int _argIndex = 1;
        // Binding order follows the SQL: company at 1, id at 2. Swapping them would match no row
        // and return 0.
        _stmt.bindString(_argIndex, empresaId);
        _argIndex = 2;
        _stmt.bindString(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            // executeUpdateDelete returns the number of rows changed by this one statement.
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // The release is outside the transaction's try, so the statement is returned even when
          // beginTransaction itself throws.
          __preparedStmtOfConcluirCadastro.release(_stmt);
        }
      }
    }, $completion);
  }

  // Deletes one point only if it belongs to the given trip and that trip belongs to the given
  // company. It returns the number of rows deleted.
  @Override
  public Object excluirPonto(final String empresaId, final String viagemId, final String pontoId,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfExcluirPonto.acquire();
        int _argIndex = 1;
        // The argument order follows the SQL placeholders, not the parameter list. For ponto P1,
        // trip V1 and company E1, the binds are P1, V1, V1, E1. P1 is removed only if a trip V1
        // with company E1 exists.
        _stmt.bindString(_argIndex, pontoId);
        _argIndex = 2;
        _stmt.bindString(_argIndex, viagemId);
        _argIndex = 3;
        _stmt.bindString(_argIndex, viagemId);
        _argIndex = 4;
        _stmt.bindString(_argIndex, empresaId);
        try {
          __db.beginTransaction();
          try {
            // This is 1 when the point was removed and 0 when any of the three conditions failed,
            // including when the point belongs to a different trip.
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfExcluirPonto.release(_stmt);
        }
      }
    }, $completion);
  }

  // Sets a batch's desfeito flag. It returns Unit whether or not a matching batch existed.
  @Override
  public Object marcarLoteDesfeito(final String empresaId, final String id,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfMarcarLoteDesfeito.acquire();
        int _argIndex = 1;
        // Company at 1 and batch id at 2, matching the UPDATE's WHERE clause.
        _stmt.bindString(_argIndex, empresaId);
        _argIndex = 2;
        _stmt.bindString(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            // The row count is computed but discarded, so a caller cannot tell a missing or
            // foreign batch from a successful update.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfMarcarLoteDesfeito.release(_stmt);
        }
      }
    }, $completion);
  }

  // Creates or replaces each trip in the list inside one transaction.
  @Override
  public Object salvarViagens(final List<ViagemEntity> viagens,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // Each element goes through insert-then-update-on-conflict. Given trips A (new) and B
          // (already stored), A is inserted and B's row is overwritten. If an error other than a
          // key conflict occurs, both are rolled back.
          __upsertionAdapterOfViagemEntity.upsert(viagens);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Creates or replaces itinerary points in one transaction, with the same per-row
  // insert-or-update rule as salvarViagens.
  @Override
  public Object salvarPontos(final List<PontoItinerarioEntity> pontos,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // Any unexpected failure on one point rolls back all points in the list, because
          // setTransactionSuccessful is never reached.
          __upsertionAdapterOfPontoItinerarioEntity.upsert(pontos);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Lists every import batch of one company, including those already undone, since there is no
  // desfeito filter. Rows are ordered by id as text, not by creation time.
  @Override
  public Object listarLotesParaBackup(final String empresaId,
      final Continuation<? super List<LoteImportacaoEntity>> $completion) {
    final String _sql = "SELECT * FROM lotes_importacao WHERE empresa_id = ? ORDER BY id";
    // acquire takes a query object sized for one argument. It is released in the finally block
    // after the cursor is read.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, empresaId);
    // The signal lets Room cancel the running SQLite query if the calling coroutine is cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false means no transaction is opened for this read.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<LoteImportacaoEntity>>() {
      @Override
      @NonNull
      public List<LoteImportacaoEntity> call() throws Exception {
        // Columns are then looked up by name, so the mapping keeps working if the table's column
        // order changes. A column missing from the result throws.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfEmpresaId = CursorUtil.getColumnIndexOrThrow(_cursor, "empresa_id");
          final int _cursorIndexOfCriadoEm = CursorUtil.getColumnIndexOrThrow(_cursor, "criado_em");
          final int _cursorIndexOfSnapshot = CursorUtil.getColumnIndexOrThrow(_cursor, "snapshot");
          final int _cursorIndexOfDesfeito = CursorUtil.getColumnIndexOrThrow(_cursor, "desfeito");
          // The list is presized to the cursor's row count. An empty result gives an empty list,
          // never null.
          final List<LoteImportacaoEntity> _result = new ArrayList<LoteImportacaoEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final LoteImportacaoEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpEmpresaId;
            _tmpEmpresaId = _cursor.getString(_cursorIndexOfEmpresaId);
            final long _tmpCriadoEm;
            _tmpCriadoEm = _cursor.getLong(_cursorIndexOfCriadoEm);
            final String _tmpSnapshot;
            _tmpSnapshot = _cursor.getString(_cursorIndexOfSnapshot);
            final boolean _tmpDesfeito;
            final int _tmp;
            // The stored 0 or 1 becomes a boolean. Any non-zero value reads as true.
            _tmp = _cursor.getInt(_cursorIndexOfDesfeito);
            _tmpDesfeito = _tmp != 0;
            _item = new LoteImportacaoEntity(_tmpId,_tmpEmpresaId,_tmpCriadoEm,_tmpSnapshot,_tmpDesfeito);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed and the query object released on both the success and the failure
          // path.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Lists the pending registrations of one company, ordered by id as text. An unknown company
  // yields an empty list.
  @Override
  public Object listarCadastrosPendentes(final String empresaId,
      final Continuation<? super List<CadastroPendenteEntity>> $completion) {
    final String _sql = "SELECT * FROM cadastros_pendentes WHERE empresa_id = ? ORDER BY id";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, empresaId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<CadastroPendenteEntity>>() {
      @Override
      @NonNull
      public List<CadastroPendenteEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfEmpresaId = CursorUtil.getColumnIndexOrThrow(_cursor, "empresa_id");
          final int _cursorIndexOfPayload = CursorUtil.getColumnIndexOrThrow(_cursor, "payload");
          final List<CadastroPendenteEntity> _result = new ArrayList<CadastroPendenteEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final CadastroPendenteEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpEmpresaId;
            _tmpEmpresaId = _cursor.getString(_cursorIndexOfEmpresaId);
            final String _tmpPayload;
            // The payload text is returned as stored, with no decoding here.
            _tmpPayload = _cursor.getString(_cursorIndexOfPayload);
            _item = new CadastroPendenteEntity(_tmpId,_tmpEmpresaId,_tmpPayload);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Lists all trips of one company by departure date, then time. Date and time are compared as
  // text, so they sort chronologically only in a fixed-width format such as YYYY-MM-DD and HH:MM.
  @Override
  public Object listarViagensPorEmpresa(final String empresaId,
      final Continuation<? super List<ViagemEntity>> $completion) {
    // Within a single date, trips whose hora_saida is NULL come before timed ones, because SQLite
    // sorts NULL lowest in ascending order.
    final String _sql = "SELECT * FROM viagens WHERE empresa_id = ? ORDER BY data_saida ASC, hora_saida ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, empresaId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ViagemEntity>>() {
      @Override
      @NonNull
      public List<ViagemEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfEmpresaId = CursorUtil.getColumnIndexOrThrow(_cursor, "empresa_id");
          final int _cursorIndexOfClienteNome = CursorUtil.getColumnIndexOrThrow(_cursor, "cliente_nome");
          final int _cursorIndexOfOrigem = CursorUtil.getColumnIndexOrThrow(_cursor, "origem");
          final int _cursorIndexOfDestino = CursorUtil.getColumnIndexOrThrow(_cursor, "destino");
          final int _cursorIndexOfDataSaida = CursorUtil.getColumnIndexOrThrow(_cursor, "data_saida");
          final int _cursorIndexOfHoraSaida = CursorUtil.getColumnIndexOrThrow(_cursor, "hora_saida");
          final int _cursorIndexOfDataRetorno = CursorUtil.getColumnIndexOrThrow(_cursor, "data_retorno");
          final int _cursorIndexOfHoraRetorno = CursorUtil.getColumnIndexOrThrow(_cursor, "hora_retorno");
          final int _cursorIndexOfVeiculo = CursorUtil.getColumnIndexOrThrow(_cursor, "veiculo");
          final int _cursorIndexOfTipoOperacao = CursorUtil.getColumnIndexOrThrow(_cursor, "tipo_operacao");
          final int _cursorIndexOfValorCentavos = CursorUtil.getColumnIndexOrThrow(_cursor, "valor_centavos");
          final int _cursorIndexOfSituacao = CursorUtil.getColumnIndexOrThrow(_cursor, "situacao");
          final int _cursorIndexOfAtualizadoEm = CursorUtil.getColumnIndexOrThrow(_cursor, "atualizado_em");
          final int _cursorIndexOfDataFimServico = CursorUtil.getColumnIndexOrThrow(_cursor, "data_fim_servico");
          final int _cursorIndexOfHoraFimServico = CursorUtil.getColumnIndexOrThrow(_cursor, "hora_fim_servico");
          final List<ViagemEntity> _result = new ArrayList<ViagemEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ViagemEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpEmpresaId;
            _tmpEmpresaId = _cursor.getString(_cursorIndexOfEmpresaId);
            final String _tmpClienteNome;
            _tmpClienteNome = _cursor.getString(_cursorIndexOfClienteNome);
            final String _tmpOrigem;
            _tmpOrigem = _cursor.getString(_cursorIndexOfOrigem);
            final String _tmpDestino;
            _tmpDestino = _cursor.getString(_cursorIndexOfDestino);
            final String _tmpDataSaida;
            _tmpDataSaida = _cursor.getString(_cursorIndexOfDataSaida);
            final String _tmpHoraSaida;
            // Each nullable column is checked with isNull before reading, so SQL NULL becomes a
            // Java null and not an empty string.
            if (_cursor.isNull(_cursorIndexOfHoraSaida)) {
              _tmpHoraSaida = null;
            } else {
              _tmpHoraSaida = _cursor.getString(_cursorIndexOfHoraSaida);
            }
            final String _tmpDataRetorno;
            if (_cursor.isNull(_cursorIndexOfDataRetorno)) {
              _tmpDataRetorno = null;
            } else {
              _tmpDataRetorno = _cursor.getString(_cursorIndexOfDataRetorno);
            }
            final String _tmpHoraRetorno;
            if (_cursor.isNull(_cursorIndexOfHoraRetorno)) {
              _tmpHoraRetorno = null;
            } else {
              _tmpHoraRetorno = _cursor.getString(_cursorIndexOfHoraRetorno);
            }
            final String _tmpVeiculo;
            _tmpVeiculo = _cursor.getString(_cursorIndexOfVeiculo);
            final String _tmpTipoOperacao;
            _tmpTipoOperacao = _cursor.getString(_cursorIndexOfTipoOperacao);
            // The amount is read into a boxed Long so that NULL survives as null. getLong on a
            // NULL column would return 0.
            final Long _tmpValorCentavos;
            if (_cursor.isNull(_cursorIndexOfValorCentavos)) {
              _tmpValorCentavos = null;
            } else {
              _tmpValorCentavos = _cursor.getLong(_cursorIndexOfValorCentavos);
            }
            final String _tmpSituacao;
            _tmpSituacao = _cursor.getString(_cursorIndexOfSituacao);
            final long _tmpAtualizadoEm;
            // atualizado_em is read as a primitive long because it is never written as NULL.
            _tmpAtualizadoEm = _cursor.getLong(_cursorIndexOfAtualizadoEm);
            final String _tmpDataFimServico;
            if (_cursor.isNull(_cursorIndexOfDataFimServico)) {
              _tmpDataFimServico = null;
            } else {
              _tmpDataFimServico = _cursor.getString(_cursorIndexOfDataFimServico);
            }
            final String _tmpHoraFimServico;
            if (_cursor.isNull(_cursorIndexOfHoraFimServico)) {
              _tmpHoraFimServico = null;
            } else {
              _tmpHoraFimServico = _cursor.getString(_cursorIndexOfHoraFimServico);
            }
            // Constructor arguments follow the entity's field order, which matches the sixteen
            // insert columns.
            _item = new ViagemEntity(_tmpId,_tmpEmpresaId,_tmpClienteNome,_tmpOrigem,_tmpDestino,_tmpDataSaida,_tmpHoraSaida,_tmpDataRetorno,_tmpHoraRetorno,_tmpVeiculo,_tmpTipoOperacao,_tmpValorCentavos,_tmpSituacao,_tmpAtualizadoEm,_tmpDataFimServico,_tmpHoraFimServico);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns the earliest upcoming trip with status 'agendada' or 'confirmada' for a company, or
  // null when there is none.
  @Override
  public Object obterProximaViagem(final String empresaId,
      final Continuation<? super ViagemEntity> $completion) {
    // date('now', 'localtime') gives the device's local date as YYYY-MM-DD, and the comparison is
    // textual, so data_saida must be stored in that same format. A trip dated today is still
    // included even if its time has already passed, because only the date is compared.
    final String _sql = "SELECT * FROM viagens WHERE empresa_id = ? AND situacao IN ('agendada', 'confirmada') AND data_saida >= date('now', 'localtime') ORDER BY data_saida ASC, hora_saida ASC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, empresaId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<ViagemEntity>() {
      @Override
      @Nullable
      public ViagemEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfEmpresaId = CursorUtil.getColumnIndexOrThrow(_cursor, "empresa_id");
          final int _cursorIndexOfClienteNome = CursorUtil.getColumnIndexOrThrow(_cursor, "cliente_nome");
          final int _cursorIndexOfOrigem = CursorUtil.getColumnIndexOrThrow(_cursor, "origem");
          final int _cursorIndexOfDestino = CursorUtil.getColumnIndexOrThrow(_cursor, "destino");
          final int _cursorIndexOfDataSaida = CursorUtil.getColumnIndexOrThrow(_cursor, "data_saida");
          final int _cursorIndexOfHoraSaida = CursorUtil.getColumnIndexOrThrow(_cursor, "hora_saida");
          final int _cursorIndexOfDataRetorno = CursorUtil.getColumnIndexOrThrow(_cursor, "data_retorno");
          final int _cursorIndexOfHoraRetorno = CursorUtil.getColumnIndexOrThrow(_cursor, "hora_retorno");
          final int _cursorIndexOfVeiculo = CursorUtil.getColumnIndexOrThrow(_cursor, "veiculo");
          final int _cursorIndexOfTipoOperacao = CursorUtil.getColumnIndexOrThrow(_cursor, "tipo_operacao");
          final int _cursorIndexOfValorCentavos = CursorUtil.getColumnIndexOrThrow(_cursor, "valor_centavos");
          final int _cursorIndexOfSituacao = CursorUtil.getColumnIndexOrThrow(_cursor, "situacao");
          final int _cursorIndexOfAtualizadoEm = CursorUtil.getColumnIndexOrThrow(_cursor, "atualizado_em");
          final int _cursorIndexOfDataFimServico = CursorUtil.getColumnIndexOrThrow(_cursor, "data_fim_servico");
          final int _cursorIndexOfHoraFimServico = CursorUtil.getColumnIndexOrThrow(_cursor, "hora_fim_servico");
          final ViagemEntity _result;
          // LIMIT 1 yields at most one row. When moveToFirst fails there is no match, and the
          // result is null rather than an exception.
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpEmpresaId;
            _tmpEmpresaId = _cursor.getString(_cursorIndexOfEmpresaId);
            final String _tmpClienteNome;
            _tmpClienteNome = _cursor.getString(_cursorIndexOfClienteNome);
            final String _tmpOrigem;
            _tmpOrigem = _cursor.getString(_cursorIndexOfOrigem);
            final String _tmpDestino;
            _tmpDestino = _cursor.getString(_cursorIndexOfDestino);
            final String _tmpDataSaida;
            _tmpDataSaida = _cursor.getString(_cursorIndexOfDataSaida);
            final String _tmpHoraSaida;
            if (_cursor.isNull(_cursorIndexOfHoraSaida)) {
              _tmpHoraSaida = null;
            } else {
              _tmpHoraSaida = _cursor.getString(_cursorIndexOfHoraSaida);
            }
            final String _tmpDataRetorno;
            if (_cursor.isNull(_cursorIndexOfDataRetorno)) {
              _tmpDataRetorno = null;
            } else {
              _tmpDataRetorno = _cursor.getString(_cursorIndexOfDataRetorno);
            }
            final String _tmpHoraRetorno;
            if (_cursor.isNull(_cursorIndexOfHoraRetorno)) {
              _tmpHoraRetorno = null;
            } else {
              _tmpHoraRetorno = _cursor.getString(_cursorIndexOfHoraRetorno);
            }
            final String _tmpVeiculo;
            _tmpVeiculo = _cursor.getString(_cursorIndexOfVeiculo);
            final String _tmpTipoOperacao;
            _tmpTipoOperacao = _cursor.getString(_cursorIndexOfTipoOperacao);
            final Long _tmpValorCentavos;
            if (_cursor.isNull(_cursorIndexOfValorCentavos)) {
              _tmpValorCentavos = null;
            } else {
              _tmpValorCentavos = _cursor.getLong(_cursorIndexOfValorCentavos);
            }
            final String _tmpSituacao;
            _tmpSituacao = _cursor.getString(_cursorIndexOfSituacao);
            final long _tmpAtualizadoEm;
            _tmpAtualizadoEm = _cursor.getLong(_cursorIndexOfAtualizadoEm);
            final String _tmpDataFimServico;
            if (_cursor.isNull(_cursorIndexOfDataFimServico)) {
              _tmpDataFimServico = null;
            } else {
              _tmpDataFimServico = _cursor.getString(_cursorIndexOfDataFimServico);
            }
            final String _tmpHoraFimServico;
            if (_cursor.isNull(_cursorIndexOfHoraFimServico)) {
              _tmpHoraFimServico = null;
            } else {
              _tmpHoraFimServico = _cursor.getString(_cursorIndexOfHoraFimServico);
            }
            _result = new ViagemEntity(_tmpId,_tmpEmpresaId,_tmpClienteNome,_tmpOrigem,_tmpDestino,_tmpDataSaida,_tmpHoraSaida,_tmpDataRetorno,_tmpHoraRetorno,_tmpVeiculo,_tmpTipoOperacao,_tmpValorCentavos,_tmpSituacao,_tmpAtualizadoEm,_tmpDataFimServico,_tmpHoraFimServico);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Looks up which company owns a trip, with no company filter of its own.
  @Override
  public Object empresaDaViagem(final String id, final Continuation<? super String> $completion) {
    // id is used as the lookup key and LIMIT 1 stops after the first match.
    final String _sql = "SELECT empresa_id FROM viagens WHERE id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<String>() {
      @Override
      @Nullable
      public String call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final String _result;
          if (_cursor.moveToFirst()) {
            // Reads column 0, the only selected column. The result is null when no trip has this
            // id, so callers must check for null.
            if (_cursor.isNull(0)) {
              _result = null;
            } else {
              _result = _cursor.getString(0);
            }
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Lists one trip's points for one direction, but only when the trip belongs to the company. The
  // join to viagens enforces that.
  @Override
  public Object listarPontosPorSentido(final String empresaId, final String viagemId,
      final String sentido,
      final Continuation<? super List<PontoItinerarioEntity>> $completion) {
    // For a trip owned by another company, the join condition on v.empresa_id removes every row
    // and the list is empty. Ties on ordem are broken by id so the order is stable.
    final String _sql = "SELECT p.* FROM pontos_itinerario p INNER JOIN viagens v ON v.id = p.viagem_id WHERE v.empresa_id = ? AND p.viagem_id = ? AND p.sentido = ? ORDER BY p.ordem ASC, p.id ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindString(_argIndex, empresaId);
    _argIndex = 2;
    _statement.bindString(_argIndex, viagemId);
    _argIndex = 3;
    _statement.bindString(_argIndex, sentido);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<PontoItinerarioEntity>>() {
      @Override
      @NonNull
      public List<PontoItinerarioEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfViagemId = CursorUtil.getColumnIndexOrThrow(_cursor, "viagem_id");
          final int _cursorIndexOfSentido = CursorUtil.getColumnIndexOrThrow(_cursor, "sentido");
          final int _cursorIndexOfOrdem = CursorUtil.getColumnIndexOrThrow(_cursor, "ordem");
          final int _cursorIndexOfTipo = CursorUtil.getColumnIndexOrThrow(_cursor, "tipo");
          final int _cursorIndexOfNomeLocal = CursorUtil.getColumnIndexOrThrow(_cursor, "nome_local");
          final int _cursorIndexOfEndereco = CursorUtil.getColumnIndexOrThrow(_cursor, "endereco");
          final List<PontoItinerarioEntity> _result = new ArrayList<PontoItinerarioEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PontoItinerarioEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpViagemId;
            _tmpViagemId = _cursor.getString(_cursorIndexOfViagemId);
            final String _tmpSentido;
            _tmpSentido = _cursor.getString(_cursorIndexOfSentido);
            final int _tmpOrdem;
            // ordem was written as a long and is narrowed back to int here.
            _tmpOrdem = _cursor.getInt(_cursorIndexOfOrdem);
            final String _tmpTipo;
            _tmpTipo = _cursor.getString(_cursorIndexOfTipo);
            final String _tmpNomeLocal;
            if (_cursor.isNull(_cursorIndexOfNomeLocal)) {
              _tmpNomeLocal = null;
            } else {
              _tmpNomeLocal = _cursor.getString(_cursorIndexOfNomeLocal);
            }
            final String _tmpEndereco;
            if (_cursor.isNull(_cursorIndexOfEndereco)) {
              _tmpEndereco = null;
            } else {
              _tmpEndereco = _cursor.getString(_cursorIndexOfEndereco);
            }
            _item = new PontoItinerarioEntity(_tmpId,_tmpViagemId,_tmpSentido,_tmpOrdem,_tmpTipo,_tmpNomeLocal,_tmpEndereco);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Lists all points of a trip across both directions, scoped to the company through the join.
  @Override
  public Object listarTodosPontosDaViagem(final String empresaId, final String viagemId,
      final Continuation<? super List<PontoItinerarioEntity>> $completion) {
    // The CASE maps 'ida' to 0, 'retorno' to 1 and anything else to 2, so all outbound points come
    // first. For example, points (retorno, 1), (ida, 2) and (ida, 1) come back as ida 1, ida 2,
    // retorno 1.
    final String _sql = "SELECT p.* FROM pontos_itinerario p INNER JOIN viagens v ON v.id = p.viagem_id WHERE v.empresa_id = ? AND p.viagem_id = ? ORDER BY CASE p.sentido WHEN 'ida' THEN 0 WHEN 'retorno' THEN 1 ELSE 2 END, p.ordem ASC, p.id ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, empresaId);
    _argIndex = 2;
    _statement.bindString(_argIndex, viagemId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<PontoItinerarioEntity>>() {
      @Override
      @NonNull
      public List<PontoItinerarioEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfViagemId = CursorUtil.getColumnIndexOrThrow(_cursor, "viagem_id");
          final int _cursorIndexOfSentido = CursorUtil.getColumnIndexOrThrow(_cursor, "sentido");
          final int _cursorIndexOfOrdem = CursorUtil.getColumnIndexOrThrow(_cursor, "ordem");
          final int _cursorIndexOfTipo = CursorUtil.getColumnIndexOrThrow(_cursor, "tipo");
          final int _cursorIndexOfNomeLocal = CursorUtil.getColumnIndexOrThrow(_cursor, "nome_local");
          final int _cursorIndexOfEndereco = CursorUtil.getColumnIndexOrThrow(_cursor, "endereco");
          final List<PontoItinerarioEntity> _result = new ArrayList<PontoItinerarioEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PontoItinerarioEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpViagemId;
            _tmpViagemId = _cursor.getString(_cursorIndexOfViagemId);
            final String _tmpSentido;
            _tmpSentido = _cursor.getString(_cursorIndexOfSentido);
            final int _tmpOrdem;
            _tmpOrdem = _cursor.getInt(_cursorIndexOfOrdem);
            final String _tmpTipo;
            _tmpTipo = _cursor.getString(_cursorIndexOfTipo);
            final String _tmpNomeLocal;
            if (_cursor.isNull(_cursorIndexOfNomeLocal)) {
              _tmpNomeLocal = null;
            } else {
              _tmpNomeLocal = _cursor.getString(_cursorIndexOfNomeLocal);
            }
            final String _tmpEndereco;
            if (_cursor.isNull(_cursorIndexOfEndereco)) {
              _tmpEndereco = null;
            } else {
              _tmpEndereco = _cursor.getString(_cursorIndexOfEndereco);
            }
            _item = new PontoItinerarioEntity(_tmpId,_tmpViagemId,_tmpSentido,_tmpOrdem,_tmpTipo,_tmpNomeLocal,_tmpEndereco);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns the trip id that owns a point, or null if the point does not exist.
  @Override
  public Object viagemDoPonto(final String pontoId, final Continuation<? super String> $completion) {
    // Unlike most reads in this class, this lookup has no company filter.
    final String _sql = "SELECT viagem_id FROM pontos_itinerario WHERE id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, pontoId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<String>() {
      @Override
      @Nullable
      public String call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final String _result;
          if (_cursor.moveToFirst()) {
            if (_cursor.isNull(0)) {
              _result = null;
            } else {
              _result = _cursor.getString(0);
            }
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Lists one trip's financial entries, keeping only those where both the entry and its trip
  // belong to the company. Entries come in date order, and creation time breaks ties.
  @Override
  public Object listarLancamentos(final String empresaId, final String viagemId,
      final Continuation<? super List<LancamentoFinanceiroEntity>> $completion) {
    // The company is checked twice, on the entry and on the joined trip, so an entry whose own
    // empresa_id differs from its trip's company is excluded. An entry whose trip row no longer
    // exists is also dropped, because the join is INNER.
    final String _sql = "SELECT f.* FROM lancamentos_financeiros f INNER JOIN viagens v ON v.id = f.viagem_id WHERE f.empresa_id = ? AND v.empresa_id = ? AND f.viagem_id = ? ORDER BY f.data_lancamento ASC, f.criado_em ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    // The same company id fills placeholders 1 and 2, and the trip id fills 3.
    _statement.bindString(_argIndex, empresaId);
    _argIndex = 2;
    _statement.bindString(_argIndex, empresaId);
    _argIndex = 3;
    _statement.bindString(_argIndex, viagemId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<LancamentoFinanceiroEntity>>() {
      @Override
      @NonNull
      public List<LancamentoFinanceiroEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfViagemId = CursorUtil.getColumnIndexOrThrow(_cursor, "viagem_id");
          final int _cursorIndexOfEmpresaId = CursorUtil.getColumnIndexOrThrow(_cursor, "empresa_id");
          final int _cursorIndexOfTipo = CursorUtil.getColumnIndexOrThrow(_cursor, "tipo");
          final int _cursorIndexOfDescricao = CursorUtil.getColumnIndexOrThrow(_cursor, "descricao");
          final int _cursorIndexOfValorCentavos = CursorUtil.getColumnIndexOrThrow(_cursor, "valor_centavos");
          final int _cursorIndexOfDataLancamento = CursorUtil.getColumnIndexOrThrow(_cursor, "data_lancamento");
          final int _cursorIndexOfCriadoEm = CursorUtil.getColumnIndexOrThrow(_cursor, "criado_em");
          final List<LancamentoFinanceiroEntity> _result = new ArrayList<LancamentoFinanceiroEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final LancamentoFinanceiroEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpViagemId;
            _tmpViagemId = _cursor.getString(_cursorIndexOfViagemId);
            final String _tmpEmpresaId;
            _tmpEmpresaId = _cursor.getString(_cursorIndexOfEmpresaId);
            final String _tmpTipo;
            _tmpTipo = _cursor.getString(_cursorIndexOfTipo);
            final String _tmpDescricao;
            _tmpDescricao = _cursor.getString(_cursorIndexOfDescricao);
            final long _tmpValorCentavos;
            // The amount is read as a primitive long, which matches the non-null binding on
            // insert.
            _tmpValorCentavos = _cursor.getLong(_cursorIndexOfValorCentavos);
            final String _tmpDataLancamento;
            _tmpDataLancamento = _cursor.getString(_cursorIndexOfDataLancamento);
            final long _tmpCriadoEm;
            _tmpCriadoEm = _cursor.getLong(_cursorIndexOfCriadoEm);
            _item = new LancamentoFinanceiroEntity(_tmpId,_tmpViagemId,_tmpEmpresaId,_tmpTipo,_tmpDescricao,_tmpValorCentavos,_tmpDataLancamento,_tmpCriadoEm);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Lists every entry of a company across all of its trips, with the same double company check and
  // ordering as listarLancamentos.
  @Override
  public Object listarLancamentosDaEmpresa(final String empresaId,
      final Continuation<? super List<LancamentoFinanceiroEntity>> $completion) {
    final String _sql = "SELECT f.* FROM lancamentos_financeiros f INNER JOIN viagens v ON v.id = f.viagem_id WHERE f.empresa_id = ? AND v.empresa_id = ? ORDER BY f.data_lancamento ASC, f.criado_em ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, empresaId);
    _argIndex = 2;
    _statement.bindString(_argIndex, empresaId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<LancamentoFinanceiroEntity>>() {
      @Override
      @NonNull
      public List<LancamentoFinanceiroEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfViagemId = CursorUtil.getColumnIndexOrThrow(_cursor, "viagem_id");
          final int _cursorIndexOfEmpresaId = CursorUtil.getColumnIndexOrThrow(_cursor, "empresa_id");
          final int _cursorIndexOfTipo = CursorUtil.getColumnIndexOrThrow(_cursor, "tipo");
          final int _cursorIndexOfDescricao = CursorUtil.getColumnIndexOrThrow(_cursor, "descricao");
          final int _cursorIndexOfValorCentavos = CursorUtil.getColumnIndexOrThrow(_cursor, "valor_centavos");
          final int _cursorIndexOfDataLancamento = CursorUtil.getColumnIndexOrThrow(_cursor, "data_lancamento");
          final int _cursorIndexOfCriadoEm = CursorUtil.getColumnIndexOrThrow(_cursor, "criado_em");
          final List<LancamentoFinanceiroEntity> _result = new ArrayList<LancamentoFinanceiroEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final LancamentoFinanceiroEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpViagemId;
            _tmpViagemId = _cursor.getString(_cursorIndexOfViagemId);
            final String _tmpEmpresaId;
            _tmpEmpresaId = _cursor.getString(_cursorIndexOfEmpresaId);
            final String _tmpTipo;
            _tmpTipo = _cursor.getString(_cursorIndexOfTipo);
            final String _tmpDescricao;
            _tmpDescricao = _cursor.getString(_cursorIndexOfDescricao);
            final long _tmpValorCentavos;
            _tmpValorCentavos = _cursor.getLong(_cursorIndexOfValorCentavos);
            final String _tmpDataLancamento;
            _tmpDataLancamento = _cursor.getString(_cursorIndexOfDataLancamento);
            final long _tmpCriadoEm;
            _tmpCriadoEm = _cursor.getLong(_cursorIndexOfCriadoEm);
            _item = new LancamentoFinanceiroEntity(_tmpId,_tmpViagemId,_tmpEmpresaId,_tmpTipo,_tmpDescricao,_tmpValorCentavos,_tmpDataLancamento,_tmpCriadoEm);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns a Flow that emits the company's trip list at collection time and again after each
  // change to the viagens table.
  @Override
  public Flow<List<ViagemEntity>> observarViagensDaEmpresa(final String empresaId) {
    final String _sql = "SELECT * FROM viagens WHERE empresa_id = ? ORDER BY data_saida ASC, hora_saida ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, empresaId);
    // Only the viagens table is watched. A write to another table does not trigger a new emission,
    // even if it concerns the same company.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"viagens"}, new Callable<List<ViagemEntity>>() {
      @Override
      @NonNull
      public List<ViagemEntity> call() throws Exception {
        // The callable runs again on each invalidation, reusing the same bound query object each
        // time.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfEmpresaId = CursorUtil.getColumnIndexOrThrow(_cursor, "empresa_id");
          final int _cursorIndexOfClienteNome = CursorUtil.getColumnIndexOrThrow(_cursor, "cliente_nome");
          final int _cursorIndexOfOrigem = CursorUtil.getColumnIndexOrThrow(_cursor, "origem");
          final int _cursorIndexOfDestino = CursorUtil.getColumnIndexOrThrow(_cursor, "destino");
          final int _cursorIndexOfDataSaida = CursorUtil.getColumnIndexOrThrow(_cursor, "data_saida");
          final int _cursorIndexOfHoraSaida = CursorUtil.getColumnIndexOrThrow(_cursor, "hora_saida");
          final int _cursorIndexOfDataRetorno = CursorUtil.getColumnIndexOrThrow(_cursor, "data_retorno");
          final int _cursorIndexOfHoraRetorno = CursorUtil.getColumnIndexOrThrow(_cursor, "hora_retorno");
          final int _cursorIndexOfVeiculo = CursorUtil.getColumnIndexOrThrow(_cursor, "veiculo");
          final int _cursorIndexOfTipoOperacao = CursorUtil.getColumnIndexOrThrow(_cursor, "tipo_operacao");
          final int _cursorIndexOfValorCentavos = CursorUtil.getColumnIndexOrThrow(_cursor, "valor_centavos");
          final int _cursorIndexOfSituacao = CursorUtil.getColumnIndexOrThrow(_cursor, "situacao");
          final int _cursorIndexOfAtualizadoEm = CursorUtil.getColumnIndexOrThrow(_cursor, "atualizado_em");
          final int _cursorIndexOfDataFimServico = CursorUtil.getColumnIndexOrThrow(_cursor, "data_fim_servico");
          final int _cursorIndexOfHoraFimServico = CursorUtil.getColumnIndexOrThrow(_cursor, "hora_fim_servico");
          final List<ViagemEntity> _result = new ArrayList<ViagemEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ViagemEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpEmpresaId;
            _tmpEmpresaId = _cursor.getString(_cursorIndexOfEmpresaId);
            final String _tmpClienteNome;
            _tmpClienteNome = _cursor.getString(_cursorIndexOfClienteNome);
            final String _tmpOrigem;
            _tmpOrigem = _cursor.getString(_cursorIndexOfOrigem);
            final String _tmpDestino;
            _tmpDestino = _cursor.getString(_cursorIndexOfDestino);
            final String _tmpDataSaida;
            _tmpDataSaida = _cursor.getString(_cursorIndexOfDataSaida);
            final String _tmpHoraSaida;
            if (_cursor.isNull(_cursorIndexOfHoraSaida)) {
              _tmpHoraSaida = null;
            } else {
              _tmpHoraSaida = _cursor.getString(_cursorIndexOfHoraSaida);
            }
            final String _tmpDataRetorno;
            if (_cursor.isNull(_cursorIndexOfDataRetorno)) {
              _tmpDataRetorno = null;
            } else {
              _tmpDataRetorno = _cursor.getString(_cursorIndexOfDataRetorno);
            }
            final String _tmpHoraRetorno;
            if (_cursor.isNull(_cursorIndexOfHoraRetorno)) {
              _tmpHoraRetorno = null;
            } else {
              _tmpHoraRetorno = _cursor.getString(_cursorIndexOfHoraRetorno);
            }
            final String _tmpVeiculo;
            _tmpVeiculo = _cursor.getString(_cursorIndexOfVeiculo);
            final String _tmpTipoOperacao;
            _tmpTipoOperacao = _cursor.getString(_cursorIndexOfTipoOperacao);
            final Long _tmpValorCentavos;
            if (_cursor.isNull(_cursorIndexOfValorCentavos)) {
              _tmpValorCentavos = null;
            } else {
              _tmpValorCentavos = _cursor.getLong(_cursorIndexOfValorCentavos);
            }
            final String _tmpSituacao;
            _tmpSituacao = _cursor.getString(_cursorIndexOfSituacao);
            final long _tmpAtualizadoEm;
            _tmpAtualizadoEm = _cursor.getLong(_cursorIndexOfAtualizadoEm);
            final String _tmpDataFimServico;
            if (_cursor.isNull(_cursorIndexOfDataFimServico)) {
              _tmpDataFimServico = null;
            } else {
              _tmpDataFimServico = _cursor.getString(_cursorIndexOfDataFimServico);
            }
            final String _tmpHoraFimServico;
            if (_cursor.isNull(_cursorIndexOfHoraFimServico)) {
              _tmpHoraFimServico = null;
            } else {
              _tmpHoraFimServico = _cursor.getString(_cursorIndexOfHoraFimServico);
            }
            _item = new ViagemEntity(_tmpId,_tmpEmpresaId,_tmpClienteNome,_tmpOrigem,_tmpDestino,_tmpDataSaida,_tmpHoraSaida,_tmpDataRetorno,_tmpHoraRetorno,_tmpVeiculo,_tmpTipoOperacao,_tmpValorCentavos,_tmpSituacao,_tmpAtualizadoEm,_tmpDataFimServico,_tmpHoraFimServico);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed after each run. The query object must survive for the next
          // re-run.
          _cursor.close();
        }
      }

      // The query object is released in finalize, which runs when this callable is garbage
      // collected. That only happens once the Flow no longer holds it.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Returns a Flow of a company's entries that re-queries on changes to either entries or trips.
  @Override
  public Flow<List<LancamentoFinanceiroEntity>> observarLancamentosDaEmpresa(
      final String empresaId) {
    final String _sql = "SELECT f.* FROM lancamentos_financeiros f INNER JOIN viagens v ON v.id = f.viagem_id WHERE f.empresa_id = ? AND v.empresa_id = ? ORDER BY f.data_lancamento ASC, f.criado_em ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, empresaId);
    _argIndex = 2;
    _statement.bindString(_argIndex, empresaId);
    // Both joined tables are watched. Reassigning a trip to another company changes which entries
    // pass the v.empresa_id filter, so such a change must trigger a fresh list as well.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"lancamentos_financeiros",
        "viagens"}, new Callable<List<LancamentoFinanceiroEntity>>() {
      @Override
      @NonNull
      public List<LancamentoFinanceiroEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfViagemId = CursorUtil.getColumnIndexOrThrow(_cursor, "viagem_id");
          final int _cursorIndexOfEmpresaId = CursorUtil.getColumnIndexOrThrow(_cursor, "empresa_id");
          final int _cursorIndexOfTipo = CursorUtil.getColumnIndexOrThrow(_cursor, "tipo");
          final int _cursorIndexOfDescricao = CursorUtil.getColumnIndexOrThrow(_cursor, "descricao");
          final int _cursorIndexOfValorCentavos = CursorUtil.getColumnIndexOrThrow(_cursor, "valor_centavos");
          final int _cursorIndexOfDataLancamento = CursorUtil.getColumnIndexOrThrow(_cursor, "data_lancamento");
          final int _cursorIndexOfCriadoEm = CursorUtil.getColumnIndexOrThrow(_cursor, "criado_em");
          final List<LancamentoFinanceiroEntity> _result = new ArrayList<LancamentoFinanceiroEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final LancamentoFinanceiroEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpViagemId;
            _tmpViagemId = _cursor.getString(_cursorIndexOfViagemId);
            final String _tmpEmpresaId;
            _tmpEmpresaId = _cursor.getString(_cursorIndexOfEmpresaId);
            final String _tmpTipo;
            _tmpTipo = _cursor.getString(_cursorIndexOfTipo);
            final String _tmpDescricao;
            _tmpDescricao = _cursor.getString(_cursorIndexOfDescricao);
            final long _tmpValorCentavos;
            _tmpValorCentavos = _cursor.getLong(_cursorIndexOfValorCentavos);
            final String _tmpDataLancamento;
            _tmpDataLancamento = _cursor.getString(_cursorIndexOfDataLancamento);
            final long _tmpCriadoEm;
            _tmpCriadoEm = _cursor.getLong(_cursorIndexOfCriadoEm);
            _item = new LancamentoFinanceiroEntity(_tmpId,_tmpViagemId,_tmpEmpresaId,_tmpTipo,_tmpDescricao,_tmpValorCentavos,_tmpDataLancamento,_tmpCriadoEm);
            _result.add(_item);
          }
          return _result;
        } finally {
          // As in the trip flow, the cursor is closed on every run and the statement is kept for
          // reuse.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Counts trips with this id under this company. The result is an Integer, typically 0 or 1,
  // which callers compare against zero.
  @Override
  public Object existeViagemEmpresa(final String empresaId, final String viagemId,
      final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM viagens WHERE empresa_id = ? AND id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, empresaId);
    _argIndex = 2;
    _statement.bindString(_argIndex, viagemId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            // COUNT(*) always returns one row, so this fallback to 0 only guards against an empty
            // cursor.
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns the most recent batch of a company that has not been undone, by criado_em, or null if
  // there is none.
  @Override
  public Object ultimoLote(final String empresaId,
      final Continuation<? super LoteImportacaoEntity> $completion) {
    // Once a batch is marked undone, the next call returns the batch created just before it. When
    // two batches share the same criado_em, the query defines no order between them.
    final String _sql = "SELECT * FROM lotes_importacao WHERE empresa_id = ? AND desfeito = 0 ORDER BY criado_em DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, empresaId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<LoteImportacaoEntity>() {
      @Override
      @Nullable
      public LoteImportacaoEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfEmpresaId = CursorUtil.getColumnIndexOrThrow(_cursor, "empresa_id");
          final int _cursorIndexOfCriadoEm = CursorUtil.getColumnIndexOrThrow(_cursor, "criado_em");
          final int _cursorIndexOfSnapshot = CursorUtil.getColumnIndexOrThrow(_cursor, "snapshot");
          final int _cursorIndexOfDesfeito = CursorUtil.getColumnIndexOrThrow(_cursor, "desfeito");
          final LoteImportacaoEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpEmpresaId;
            _tmpEmpresaId = _cursor.getString(_cursorIndexOfEmpresaId);
            final long _tmpCriadoEm;
            _tmpCriadoEm = _cursor.getLong(_cursorIndexOfCriadoEm);
            final String _tmpSnapshot;
            _tmpSnapshot = _cursor.getString(_cursorIndexOfSnapshot);
            final boolean _tmpDesfeito;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfDesfeito);
            _tmpDesfeito = _tmp != 0;
            _result = new LoteImportacaoEntity(_tmpId,_tmpEmpresaId,_tmpCriadoEm,_tmpSnapshot,_tmpDesfeito);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns a batch only if it belongs to the company and is still active. A batch that is undone,
  // unknown or foreign all give null alike.
  @Override
  public Object obterLote(final String empresaId, final String id,
      final Continuation<? super LoteImportacaoEntity> $completion) {
    final String _sql = "SELECT * FROM lotes_importacao WHERE empresa_id = ? AND id = ? AND desfeito = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, empresaId);
    _argIndex = 2;
    _statement.bindString(_argIndex, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<LoteImportacaoEntity>() {
      @Override
      @Nullable
      public LoteImportacaoEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfEmpresaId = CursorUtil.getColumnIndexOrThrow(_cursor, "empresa_id");
          final int _cursorIndexOfCriadoEm = CursorUtil.getColumnIndexOrThrow(_cursor, "criado_em");
          final int _cursorIndexOfSnapshot = CursorUtil.getColumnIndexOrThrow(_cursor, "snapshot");
          final int _cursorIndexOfDesfeito = CursorUtil.getColumnIndexOrThrow(_cursor, "desfeito");
          final LoteImportacaoEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpEmpresaId;
            _tmpEmpresaId = _cursor.getString(_cursorIndexOfEmpresaId);
            final long _tmpCriadoEm;
            _tmpCriadoEm = _cursor.getLong(_cursorIndexOfCriadoEm);
            final String _tmpSnapshot;
            _tmpSnapshot = _cursor.getString(_cursorIndexOfSnapshot);
            final boolean _tmpDesfeito;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfDesfeito);
            _tmpDesfeito = _tmp != 0;
            _result = new LoteImportacaoEntity(_tmpId,_tmpEmpresaId,_tmpCriadoEm,_tmpSnapshot,_tmpDesfeito);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Counts the points that belong to any of the given trip ids. The IN list is sized to the input
  // at call time.
  @Override
  public Object contarPontosDoLote(final List<String> ids,
      final Continuation<? super Integer> $completion) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT COUNT(*) FROM pontos_itinerario WHERE viagem_id IN (");
    final int _inputSize = ids.size();
    // One placeholder is added per id. For three ids, the SQL ends with IN (?,?,?) and _argCount
    // is 3. The list size must stay within SQLite's limit on bound parameters.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Ids are bound in list order starting at index 1. Duplicate ids do no harm, since IN matches
    // each row at most once.
    for (String _item : ids) {
      _statement.bindString(_argIndex, _item);
      _argIndex++;
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // With an empty id list the clause becomes IN (), which SQLite treats as always false,
          // so the count is 0.
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Counts financial entries for any of the given trip ids, with no company filter. It uses the
  // same placeholder expansion and empty-list behaviour as contarPontosDoLote.
  @Override
  public Object contarLancamentosDoLote(final List<String> ids,
      final Continuation<? super Integer> $completion) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT COUNT(*) FROM lancamentos_financeiros WHERE viagem_id IN (");
    final int _inputSize = ids.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : ids) {
      _statement.bindString(_argIndex, _item);
      _argIndex++;
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Deletes the given trips of one company in a single transaction and returns how many rows were
  // removed.
  @Override
  public Object excluirViagensPorIds(final String empresaId, final List<String> ids,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        // The SQL is built inside the callable because the number of placeholders depends on the
        // list size, so no shared precompiled statement can be reused.
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("DELETE FROM viagens WHERE empresa_id = ");
        _stringBuilder.append("?");
        _stringBuilder.append(" AND id IN (");
        final int _inputSize = ids.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        // The company takes index 1 and the ids start at index 2. For company E1 and ids [V1, V2],
        // the binds are E1, V1, V2, and only trips of E1 among those ids are deleted, so the
        // result is at most 2.
        _stmt.bindString(_argIndex, empresaId);
        _argIndex = 2;
        for (String _item : ids) {
          _stmt.bindString(_argIndex, _item);
          _argIndex++;
        }
        __db.beginTransaction();
        try {
          // Ids that do not exist or belong to another company are skipped silently, so the result
          // can be lower than ids.size().
          final Integer _result = _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Reports the type-converter classes this DAO needs. The list is empty because every column maps
  // to a string, a number or an int-coded boolean.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
