/*
 * Formats one trip as a bullet line led by the uppercased vehicle, then client, route, departure
 * time ("a conferir" if missing) and situacao.
 */
package com.drasavo.gestao.assistente

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

private object DescricaoVeiculo : Lambda<CharSequence>(1), Function1<ViagemParaConsulta, CharSequence> { override fun invoke(v: ViagemParaConsulta): CharSequence = "• ${v.veiculo.uppercase()} — Cliente ${v.cliente} (${v.origem} → ${v.destino}, saída às ${v.hora ?: "a conferir"}, situação: ${v.situacao})" }
