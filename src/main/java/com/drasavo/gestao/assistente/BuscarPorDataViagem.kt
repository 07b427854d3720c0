/*
 * Property reference reading a ViagemParaConsulta's data; the unchecked cast throws for other
 * receiver types.
 */
package com.drasavo.gestao.assistente

import kotlin.jvm.internal.PropertyReference1Impl

private object BuscarPorDataViagem : PropertyReference1Impl(ViagemParaConsulta::class.java, "data", "getData()Ljava/lang/String;", 0) { override fun get(receiver: Any?): Any? = (receiver as ViagemParaConsulta).data }
