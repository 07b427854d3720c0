// Host-side shim for the tests and the start only (not app code): the JDK's HttpURLConnection
// refuses the PATCH that the app's ServidorMelTur sends (Android's accepts it). Once per JVM, this
// appends "PATCH" to the JDK's list of allowed methods (the private static `methods` array).
package com.drasavo.gestao.servidor

import java.net.HttpURLConnection

object PermitirPatchHttp {
    private val feito by lazy {
        val unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe")
            .apply { isAccessible = true }.get(null) as sun.misc.Unsafe
        val campo = HttpURLConnection::class.java.getDeclaredField("methods")
        val base = unsafe.staticFieldBase(campo)
        val posicao = unsafe.staticFieldOffset(campo)
        @Suppress("UNCHECKED_CAST")
        val metodos = unsafe.getObject(base, posicao) as Array<String>
        if ("PATCH" !in metodos) unsafe.putObject(base, posicao, metodos + "PATCH")
    }

    fun garantir() = feito
}
