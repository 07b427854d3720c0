/*
 * SharedPreferences that additionally exposes a DiarioOperacaoSuporte through diario.
 */
package com.drasavo.gestao.data.local

import android.content.SharedPreferences

internal interface PreferenciasComDiarioSuporte : SharedPreferences {
    val diario: DiarioOperacaoSuporte
}
