/*
 * Property reference that exposes a ViagemParaConsulta's data; any other receiver fails the cast.
 */
package com.drasavo.gestao.assistente

import kotlin.jvm.internal.PropertyReference1Impl

private object ConfirmadasPorData : PropertyReference1Impl(ViagemParaConsulta::class.java, "data", "getData()Ljava/lang/String;", 0) { override fun get(receiver: Any?): Any? = (receiver as ViagemParaConsulta).data }
