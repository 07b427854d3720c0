package com.drasavo.gestao.data.local

import android.content.SharedPreferences
import java.io.File

/** Delega todas as operações ao SharedPreferences original e acrescenta o diário de suporte da conta. */
internal class PreferenciasSuporteDuraveis(
    delegate: SharedPreferences,
    diretorio: File,
    conta: String
) : SharedPreferences by delegate, PreferenciasComDiarioSuporte {
    /**
     * The journal path is built from diretorio and conta, once per instance.
     */
    override val diario = DiarioSuporteArquivo(DiarioSuporteArquivo.caminho(diretorio, conta))
}
