/*
 * Implements the Room database for five tables (import batches, trips, itinerary points, financial
 * entries and pending registrations), holding one shared trip DAO. createOpenHelper wraps a
 * RoomOpenHelper delegate into the SQLite open helper. When a connection opens, that delegate
 * creates, drops or validates the schema, and onOpen stores the connection, turns on foreign keys
 * and starts the invalidation tracker. clearAllTables empties every table in one transaction.
 * viagemDao lazily builds a single ViagemDao_Impl bound to this database, and
 * createInvalidationTracker lists the same five tables so observers learn of changes to them.
 */
package com.drasavo.gestao.data.local;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Volatile so that a thread reading this field outside the lock in viagemDao sees either null or
  // a fully constructed DAO, never a partly built one.
  private volatile ViagemDao _viagemDao;

  // Builds the helper but opens nothing. The delegate methods below run only when a connection is
  // first obtained, and the helper comes from whatever factory the DatabaseConfiguration carries.
  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // The delegate declares schema version 5. The first hash passed after the delegate is the
    // identity RoomOpenHelper expects to find stored, and it must stay equal to the value written
    // into room_master_table in createAllTables.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(5) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Import batches stand alone, with no foreign keys. Only empresa_id is indexed, and it
        // must match the index expected in onValidateSchema.
        db.execSQL("CREATE TABLE IF NOT EXISTS `lotes_importacao` (`id` TEXT NOT NULL, `empresa_id` TEXT NOT NULL, `criado_em` INTEGER NOT NULL, `snapshot` TEXT NOT NULL, `desfeito` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_lotes_importacao_empresa_id` ON `lotes_importacao` (`empresa_id`)");
        // The nullable columns here (hora_saida, data_retorno, hora_retorno, valor_centavos,
        // data_fim_servico, hora_fim_servico) must line up with the notNull=false entries for
        // viagens in onValidateSchema. Any other column declared nullable would make validation
        // fail.
        db.execSQL("CREATE TABLE IF NOT EXISTS `viagens` (`id` TEXT NOT NULL, `empresa_id` TEXT NOT NULL, `cliente_nome` TEXT NOT NULL, `origem` TEXT NOT NULL, `destino` TEXT NOT NULL, `data_saida` TEXT NOT NULL, `hora_saida` TEXT, `data_retorno` TEXT, `hora_retorno` TEXT, `veiculo` TEXT NOT NULL, `tipo_operacao` TEXT NOT NULL, `valor_centavos` INTEGER, `situacao` TEXT NOT NULL, `atualizado_em` INTEGER NOT NULL, `data_fim_servico` TEXT, `hora_fim_servico` TEXT, PRIMARY KEY(`id`))");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_viagens_empresa_id` ON `viagens` (`empresa_id`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `pontos_itinerario` (`id` TEXT NOT NULL, `viagem_id` TEXT NOT NULL, `sentido` TEXT NOT NULL, `ordem` INTEGER NOT NULL, `tipo` TEXT NOT NULL, `nome_local` TEXT, `endereco` TEXT, PRIMARY KEY(`id`), FOREIGN KEY(`viagem_id`) REFERENCES `viagens`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_pontos_itinerario_viagem_id` ON `pontos_itinerario` (`viagem_id`)");
        // ON DELETE RESTRICT makes deleting a trip fail while financial entries still reference
        // it, so callers must remove those entries first.
        db.execSQL("CREATE TABLE IF NOT EXISTS `lancamentos_financeiros` (`id` TEXT NOT NULL, `viagem_id` TEXT NOT NULL, `empresa_id` TEXT NOT NULL, `tipo` TEXT NOT NULL, `descricao` TEXT NOT NULL, `valor_centavos` INTEGER NOT NULL, `data_lancamento` TEXT NOT NULL, `criado_em` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`viagem_id`) REFERENCES `viagens`(`id`) ON UPDATE NO ACTION ON DELETE RESTRICT )");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_lancamentos_financeiros_viagem_id` ON `lancamentos_financeiros` (`viagem_id`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_lancamentos_financeiros_empresa_id` ON `lancamentos_financeiros` (`empresa_id`)");
        // Pending registrations keep an opaque text payload per company, with no link to trips.
        db.execSQL("CREATE TABLE IF NOT EXISTS `cadastros_pendentes` (`id` TEXT NOT NULL, `empresa_id` TEXT NOT NULL, `payload` TEXT NOT NULL, PRIMARY KEY(`id`))");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_cadastros_pendentes_empresa_id` ON `cadastros_pendentes` (`empresa_id`)");
        // Holds a single row carrying the schema identity hash. INSERT OR REPLACE on the fixed id
        // keeps it to one row even if this runs again.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'c944f0f558603d0b2414aa362373e563')");
      }

      // Runs when the schema is rebuilt destructively. It drops the five entity tables but leaves
      // room_master_table in place, then notifies every registered callback.
      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `lotes_importacao`");
        db.execSQL("DROP TABLE IF EXISTS `viagens`");
        db.execSQL("DROP TABLE IF EXISTS `pontos_itinerario`");
        db.execSQL("DROP TABLE IF EXISTS `lancamentos_financeiros`");
        db.execSQL("DROP TABLE IF EXISTS `cadastros_pendentes`");
        // mCallbacks is read once into a local so the loop walks one list. It is null when no
        // callbacks were registered, and then the loop is skipped.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      // Tables already exist by this point because createAllTables ran first, so this only
      // forwards the creation event to registered callbacks.
      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        mDatabase = db;
        db.execSQL("PRAGMA foreign_keys = ON");
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      // Runs before migration steps and removes Room's full-text sync triggers so a migration can
      // alter tables without them firing.
      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      // No work is needed after migrating, because validation follows separately.
      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      // Checks each table in turn. For every table it builds the expected columns, foreign keys
      // and indices, reads the live definition with TableInfo.read, and returns an invalid result
      // naming the first table that differs, with both definitions in the message. Only when all
      // five tables match is a valid result returned.
      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase db) {
        final HashMap<String, TableInfo.Column> _columnsLotesImportacao = new HashMap<String, TableInfo.Column>(5);
        // Column arguments are name, type affinity, notNull, primary-key position (1 for the
        // single-column key, 0 for every other column) and default value (null, meaning none is
        // expected).
        _columnsLotesImportacao.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLotesImportacao.put("empresa_id", new TableInfo.Column("empresa_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLotesImportacao.put("criado_em", new TableInfo.Column("criado_em", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLotesImportacao.put("snapshot", new TableInfo.Column("snapshot", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLotesImportacao.put("desfeito", new TableInfo.Column("desfeito", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLotesImportacao = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLotesImportacao = new HashSet<TableInfo.Index>(1);
        // The index is non-unique on empresa_id ascending. Its name and columns must equal the
        // CREATE INDEX statement, or the comparison below fails.
        _indicesLotesImportacao.add(new TableInfo.Index("index_lotes_importacao_empresa_id", false, Arrays.asList("empresa_id"), Arrays.asList("ASC")));
        final TableInfo _infoLotesImportacao = new TableInfo("lotes_importacao", _columnsLotesImportacao, _foreignKeysLotesImportacao, _indicesLotesImportacao);
        final TableInfo _existingLotesImportacao = TableInfo.read(db, "lotes_importacao");
        // TableInfo equality covers columns, foreign keys and indices together, so a drift in any
        // one of them rejects the table.
        if (!_infoLotesImportacao.equals(_existingLotesImportacao)) {
          return new RoomOpenHelper.ValidationResult(false, "lotes_importacao(com.drasavo.gestao.data.model.LoteImportacaoEntity).\n"
                  + " Expected:\n" + _infoLotesImportacao + "\n"
                  + " Found:\n" + _existingLotesImportacao);
        }
        // The map is sized to the 16 columns of viagens, matching the CREATE TABLE statement.
        final HashMap<String, TableInfo.Column> _columnsViagens = new HashMap<String, TableInfo.Column>(16);
        _columnsViagens.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsViagens.put("empresa_id", new TableInfo.Column("empresa_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsViagens.put("cliente_nome", new TableInfo.Column("cliente_nome", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsViagens.put("origem", new TableInfo.Column("origem", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsViagens.put("destino", new TableInfo.Column("destino", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsViagens.put("data_saida", new TableInfo.Column("data_saida", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // notNull is false here because hora_saida has no NOT NULL in the table definition. The
        // same holds for the other optional trip columns that follow.
        _columnsViagens.put("hora_saida", new TableInfo.Column("hora_saida", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsViagens.put("data_retorno", new TableInfo.Column("data_retorno", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsViagens.put("hora_retorno", new TableInfo.Column("hora_retorno", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsViagens.put("veiculo", new TableInfo.Column("veiculo", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsViagens.put("tipo_operacao", new TableInfo.Column("tipo_operacao", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsViagens.put("valor_centavos", new TableInfo.Column("valor_centavos", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsViagens.put("situacao", new TableInfo.Column("situacao", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsViagens.put("atualizado_em", new TableInfo.Column("atualizado_em", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsViagens.put("data_fim_servico", new TableInfo.Column("data_fim_servico", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsViagens.put("hora_fim_servico", new TableInfo.Column("hora_fim_servico", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysViagens = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesViagens = new HashSet<TableInfo.Index>(1);
        _indicesViagens.add(new TableInfo.Index("index_viagens_empresa_id", false, Arrays.asList("empresa_id"), Arrays.asList("ASC")));
        final TableInfo _infoViagens = new TableInfo("viagens", _columnsViagens, _foreignKeysViagens, _indicesViagens);
        final TableInfo _existingViagens = TableInfo.read(db, "viagens");
        if (!_infoViagens.equals(_existingViagens)) {
          return new RoomOpenHelper.ValidationResult(false, "viagens(com.drasavo.gestao.data.model.ViagemEntity).\n"
                  + " Expected:\n" + _infoViagens + "\n"
                  + " Found:\n" + _existingViagens);
        }
        final HashMap<String, TableInfo.Column> _columnsPontosItinerario = new HashMap<String, TableInfo.Column>(7);
        _columnsPontosItinerario.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPontosItinerario.put("viagem_id", new TableInfo.Column("viagem_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPontosItinerario.put("sentido", new TableInfo.Column("sentido", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPontosItinerario.put("ordem", new TableInfo.Column("ordem", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPontosItinerario.put("tipo", new TableInfo.Column("tipo", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPontosItinerario.put("nome_local", new TableInfo.Column("nome_local", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPontosItinerario.put("endereco", new TableInfo.Column("endereco", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPontosItinerario = new HashSet<TableInfo.ForeignKey>(1);
        // ForeignKey arguments are referenced table, onDelete, onUpdate, local columns and
        // referenced columns. So "CASCADE", "NO ACTION" corresponds to ON DELETE CASCADE ON UPDATE
        // NO ACTION in the table definition.
        _foreignKeysPontosItinerario.add(new TableInfo.ForeignKey("viagens", "CASCADE", "NO ACTION", Arrays.asList("viagem_id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesPontosItinerario = new HashSet<TableInfo.Index>(1);
        _indicesPontosItinerario.add(new TableInfo.Index("index_pontos_itinerario_viagem_id", false, Arrays.asList("viagem_id"), Arrays.asList("ASC")));
        final TableInfo _infoPontosItinerario = new TableInfo("pontos_itinerario", _columnsPontosItinerario, _foreignKeysPontosItinerario, _indicesPontosItinerario);
        final TableInfo _existingPontosItinerario = TableInfo.read(db, "pontos_itinerario");
        if (!_infoPontosItinerario.equals(_existingPontosItinerario)) {
          return new RoomOpenHelper.ValidationResult(false, "pontos_itinerario(com.drasavo.gestao.data.model.PontoItinerarioEntity).\n"
                  + " Expected:\n" + _infoPontosItinerario + "\n"
                  + " Found:\n" + _existingPontosItinerario);
        }
        final HashMap<String, TableInfo.Column> _columnsLancamentosFinanceiros = new HashMap<String, TableInfo.Column>(8);
        _columnsLancamentosFinanceiros.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLancamentosFinanceiros.put("viagem_id", new TableInfo.Column("viagem_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLancamentosFinanceiros.put("empresa_id", new TableInfo.Column("empresa_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLancamentosFinanceiros.put("tipo", new TableInfo.Column("tipo", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLancamentosFinanceiros.put("descricao", new TableInfo.Column("descricao", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLancamentosFinanceiros.put("valor_centavos", new TableInfo.Column("valor_centavos", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLancamentosFinanceiros.put("data_lancamento", new TableInfo.Column("data_lancamento", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLancamentosFinanceiros.put("criado_em", new TableInfo.Column("criado_em", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLancamentosFinanceiros = new HashSet<TableInfo.ForeignKey>(1);
        // RESTRICT on delete must match the lancamentos_financeiros definition exactly, because an
        // altered action string fails validation.
        _foreignKeysLancamentosFinanceiros.add(new TableInfo.ForeignKey("viagens", "RESTRICT", "NO ACTION", Arrays.asList("viagem_id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesLancamentosFinanceiros = new HashSet<TableInfo.Index>(2);
        _indicesLancamentosFinanceiros.add(new TableInfo.Index("index_lancamentos_financeiros_viagem_id", false, Arrays.asList("viagem_id"), Arrays.asList("ASC")));
        // This table carries two indices, one on viagem_id and one on empresa_id, and both must
        // exist with these names.
        _indicesLancamentosFinanceiros.add(new TableInfo.Index("index_lancamentos_financeiros_empresa_id", false, Arrays.asList("empresa_id"), Arrays.asList("ASC")));
        final TableInfo _infoLancamentosFinanceiros = new TableInfo("lancamentos_financeiros", _columnsLancamentosFinanceiros, _foreignKeysLancamentosFinanceiros, _indicesLancamentosFinanceiros);
        final TableInfo _existingLancamentosFinanceiros = TableInfo.read(db, "lancamentos_financeiros");
        if (!_infoLancamentosFinanceiros.equals(_existingLancamentosFinanceiros)) {
          return new RoomOpenHelper.ValidationResult(false, "lancamentos_financeiros(com.drasavo.gestao.data.model.LancamentoFinanceiroEntity).\n"
                  + " Expected:\n" + _infoLancamentosFinanceiros + "\n"
                  + " Found:\n" + _existingLancamentosFinanceiros);
        }
        final HashMap<String, TableInfo.Column> _columnsCadastrosPendentes = new HashMap<String, TableInfo.Column>(3);
        _columnsCadastrosPendentes.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCadastrosPendentes.put("empresa_id", new TableInfo.Column("empresa_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCadastrosPendentes.put("payload", new TableInfo.Column("payload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCadastrosPendentes = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCadastrosPendentes = new HashSet<TableInfo.Index>(1);
        _indicesCadastrosPendentes.add(new TableInfo.Index("index_cadastros_pendentes_empresa_id", false, Arrays.asList("empresa_id"), Arrays.asList("ASC")));
        final TableInfo _infoCadastrosPendentes = new TableInfo("cadastros_pendentes", _columnsCadastrosPendentes, _foreignKeysCadastrosPendentes, _indicesCadastrosPendentes);
        final TableInfo _existingCadastrosPendentes = TableInfo.read(db, "cadastros_pendentes");
        if (!_infoCadastrosPendentes.equals(_existingCadastrosPendentes)) {
          return new RoomOpenHelper.ValidationResult(false, "cadastros_pendentes(com.drasavo.gestao.data.local.CadastroPendenteEntity).\n"
                  + " Expected:\n" + _infoCadastrosPendentes + "\n"
                  + " Found:\n" + _existingCadastrosPendentes);
        }
        // Reached only after all five tables compare equal.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "c944f0f558603d0b2414aa362373e563", "b973d594633d92c0a158bcfbf01f7ff7");
    // The database file name comes straight from the configuration. With SupportSQLiteOpenHelper a
    // null name gives an in-memory database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // There are no shadow tables or views. The five table names listed are the ones whose changes
  // reach observers, so a new table must be added here as well as in the schema code.
  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "lotes_importacao","viagens","pontos_itinerario","lancamentos_financeiros","cadastros_pendentes");
  }

  // Empties every table but keeps the schema. This is blocking work that must not run on the main
  // thread.
  @Override
  public void clearAllTables() {
    // Throws if called from the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // Postpones foreign-key constraint checks until this transaction commits.
      _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      _db.execSQL("DELETE FROM `lotes_importacao`");
      _db.execSQL("DELETE FROM `viagens`");
      _db.execSQL("DELETE FROM `pontos_itinerario`");
      _db.execSQL("DELETE FROM `lancamentos_financeiros`");
      _db.execSQL("DELETE FROM `cadastros_pendentes`");
      // Without this mark, endTransaction rolls the deletes back instead of committing them.
      super.setTransactionSuccessful();
    } finally {
      // The finally block always ends the transaction, even when a DELETE throws, so the
      // connection is never left inside an open transaction.
      super.endTransaction();
      // A full WAL checkpoint writes the committed deletions into the main database file. The
      // returned cursor is closed right away because only the side effect is wanted.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite rejects VACUUM inside a transaction, so it runs only once no transaction is active
      // on this connection.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  // Maps each DAO class to the type converters it declares, so Room can check at build time that
  // those converters were supplied.
  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(ViagemDao.class, ViagemDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  // No auto-migration specs are declared, so the returned set is always empty.
  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  // No automatic migrations exist for this schema, so an empty list is returned whatever specs are
  // passed in.
  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  // Double-checked locking. The first check avoids the lock once the DAO exists, and the second
  // check under the lock stops two racing threads from each creating one. Every call returns the
  // same instance for this database object.
  @Override
  public ViagemDao viagemDao() {
    if (_viagemDao != null) {
      return _viagemDao;
    } else {
      synchronized(this) {
        if(_viagemDao == null) {
          _viagemDao = new ViagemDao_Impl(this);
        }
        return _viagemDao;
      }
    }
  }
}
