/*
 * Defines the app's single Room database at schema version 5 over five entity tables and exposes
 * the trip DAO. The companion lazily builds one shared instance with double-checked locking and
 * registers four migrations that chain versions 1 through 5. Each migration runs raw SQL to create
 * tables, columns or indexes. That SQL must match what Room derives from the entity classes,
 * because Room validates the schema after migrating.
 */
package com.drasavo.gestao.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.drasavo.gestao.data.model.LancamentoFinanceiroEntity
import com.drasavo.gestao.data.model.LoteImportacaoEntity
import com.drasavo.gestao.data.model.PontoItinerarioEntity
import com.drasavo.gestao.data.model.ViagemEntity

/**
 * NUNCA usar fallbackToDestructiveMigration nesta classe: apagaria todo o
 * historico de viagens e despesas em silencio. Qualquer alteracao
 * de schema deve ser acompanhada de uma migracao explicita (Migration).
 */
@Database(
    entities = [
        LoteImportacaoEntity::class,
        ViagemEntity::class,
        PontoItinerarioEntity::class,
        LancamentoFinanceiroEntity::class,
        CadastroPendenteEntity::class,
    ],
    version = 5,
    exportSchema = true,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun viagemDao(): ViagemDao

    companion object {
        @Volatile
        private var instancia: AppDatabase? = null

        /** Banco unico do app; abre com as migracoes explicitas, nunca destrutivas. */
        fun obter(context: Context): AppDatabase = instancia ?: synchronized(this) {
            // The second null check is needed because two threads can both miss the first one.
            // Only the first thread into the lock builds the database, and the other reuses it.
            // applicationContext keeps the singleton from holding an Activity. On open, a device
            // at version 2 runs MIGRATION_2_3, then MIGRATION_3_4, then MIGRATION_4_5, in that
            // order.
            instancia ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "dados.db")
                .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5)
                .build().also { instancia = it }
        }

        /** Adiciona a tabela de lancamentos financeiros. */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // ON DELETE RESTRICT makes deleting a trip that still has financial entries fail.
                // IF NOT EXISTS makes a repeated run harmless.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `lancamentos_financeiros` (
                        `id` TEXT NOT NULL,
                        `viagem_id` TEXT NOT NULL,
                        `empresa_id` TEXT NOT NULL,
                        `tipo` TEXT NOT NULL,
                        `descricao` TEXT NOT NULL,
                        `valor_centavos` INTEGER NOT NULL,
                        `data_lancamento` TEXT NOT NULL,
                        `criado_em` INTEGER NOT NULL,
                        PRIMARY KEY(`id`),
                        FOREIGN KEY(`viagem_id`) REFERENCES `viagens`(`id`) ON UPDATE NO ACTION ON DELETE RESTRICT
                    )
                    """.trimIndent(),
                )
                // Index names follow Room's default index_<table>_<column> pattern, and Room's
                // schema check compares them.
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_lancamentos_financeiros_viagem_id` ON `lancamentos_financeiros` (`viagem_id`)",
                )
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_lancamentos_financeiros_empresa_id` ON `lancamentos_financeiros` (`empresa_id`)",
                )
            }
        }

        /** Fim do servico da viagem — campos nullable, sem backfill. */
        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // ADD COLUMN without a default leaves existing trips with NULL in both new
                // columns.
                db.execSQL("ALTER TABLE `viagens` ADD COLUMN `data_fim_servico` TEXT")
                db.execSQL("ALTER TABLE `viagens` ADD COLUMN `hora_fim_servico` TEXT")
            }
        }

        /** Tabela de lotes de importacao, com snapshot para desfazer. */
        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // There is no foreign key here. Lots relate to other data only through empresa_id,
                // which the next statement indexes.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `lotes_importacao` (`id` TEXT NOT NULL, `empresa_id` TEXT NOT NULL, `criado_em` INTEGER NOT NULL, `snapshot` TEXT NOT NULL, `desfeito` INTEGER NOT NULL, PRIMARY KEY(`id`))",
                )
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_lotes_importacao_empresa_id` ON `lotes_importacao` (`empresa_id`)",
                )
            }
        }

        /** Tabela de cadastros pendentes. */
        val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("CREATE TABLE IF NOT EXISTS `cadastros_pendentes` (`id` TEXT NOT NULL, `empresa_id` TEXT NOT NULL, `payload` TEXT NOT NULL, PRIMARY KEY(`id`))")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_cadastros_pendentes_empresa_id` ON `cadastros_pendentes` (`empresa_id`)")
            }
        }
    }
}
