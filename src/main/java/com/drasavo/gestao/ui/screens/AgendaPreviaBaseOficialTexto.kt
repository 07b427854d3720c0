package com.drasavo.gestao.ui.screens

import android.content.Context

/** CSV da base oficial embutido nos assets. */
private const val ASSET_BASE_OFICIAL = "mel_tur_viagens_oficiais_25.csv"

/** Lê o CSV da base oficial dos assets como texto UTF-8. */
internal fun lerTextoBaseOficial(ctx: Context): String =
    ctx.assets.open(ASSET_BASE_OFICIAL).bufferedReader(Charsets.UTF_8).use { it.readText() }
