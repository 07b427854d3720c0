/*
 * Formats one trip as a bullet line with client, time (or "sem horário" if none), origin and
 * destination.
 */
package com.drasavo.gestao.assistente

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

private object DescricaoDestino : Lambda<CharSequence>(1), Function1<ViagemParaConsulta, CharSequence> { override fun invoke(v: ViagemParaConsulta): CharSequence = "• ${v.cliente} (${v.hora ?: "sem horário"}): saindo de ${v.origem} para ${v.destino}" }
