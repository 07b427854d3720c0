// Host-side shim for the tests only (not app code): Robolectric has no "AndroidKeyStore", which the
// MasterKey of EncryptedSharedPreferences (AuthSessionManager) needs. Once per JVM, this registers a
// provider of that name: a key store kept in memory and an AES key generator that keeps its key
// under the alias of the KeyGenParameterSpec it is given.
package com.drasavo.gestao.servidor

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

object ChaveiroAndroidTeste {
    private val chaves = ConcurrentHashMap<String, Key>()

    class Chaveiro : KeyStoreSpi() {
        override fun engineGetKey(alias: String, senha: CharArray?): Key? = chaves[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String) = Date()
        override fun engineSetKeyEntry(alias: String, chave: Key, senha: CharArray?, cadeia: Array<Certificate>?) { chaves[alias] = chave }
        override fun engineSetKeyEntry(alias: String, chave: ByteArray, cadeia: Array<Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, certificado: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { chaves.remove(alias) }
        override fun engineAliases() = Collections.enumeration(chaves.keys.toList())
        override fun engineContainsAlias(alias: String) = chaves.containsKey(alias)
        override fun engineSize() = chaves.size
        override fun engineIsKeyEntry(alias: String) = chaves.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(certificado: Certificate): String? = null
        override fun engineStore(saida: OutputStream?, senha: CharArray?) {}
        override fun engineLoad(entrada: InputStream?, senha: CharArray?) {}
    }

    class GeradorAes : KeyGeneratorSpi() {
        private var alias = ""
        override fun engineInit(aleatorio: SecureRandom?) {}
        override fun engineInit(tamanho: Int, aleatorio: SecureRandom?) {}
        override fun engineInit(spec: AlgorithmParameterSpec, aleatorio: SecureRandom?) {
            alias = spec.javaClass.getMethod("getKeystoreAlias").invoke(spec) as String
        }
        override fun engineGenerateKey(): SecretKey =
            KeyGenerator.getInstance("AES").apply { init(256) }.generateKey().also { chaves[alias] = it }
    }

    private val feito by lazy {
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(object : Provider("AndroidKeyStore", "1.0", "Chaveiro de teste") {
                init {
                    put("KeyStore.AndroidKeyStore", Chaveiro::class.java.name)
                    put("KeyGenerator.AES", GeradorAes::class.java.name)
                }
            })
        }
    }

    fun garantir() = feito
}
