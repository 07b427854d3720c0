package com.drasavo.gestao.ui.screens

import androidx.compose.runtime.saveable.SaverScope

import com.drasavo.gestao.data.model.ViagemEntity

import kotlinx.serialization.json.Json

/** Salva a viagem selecionada como JSON; sem seleção, grava texto vazio. */
internal fun SaverScope.salvarSelecionado(entity: ViagemEntity?): String =
    entity?.let { Json.encodeToString(ViagemEntity.serializer(), it) } ?: ""
