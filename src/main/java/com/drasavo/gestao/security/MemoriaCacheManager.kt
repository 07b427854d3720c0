/*
 * Holds in-memory trip and itinerary caches, which limparTudo empties when AuthSessionManager ends
 * a session.
 */
package com.drasavo.gestao.security

object MemoriaCacheManager {
    private val cacheViagens = mutableListOf<Any>()
    private val cacheItinerarios = mutableMapOf<String, Any>()

    fun limparTudo() {
        cacheViagens.clear()
        cacheItinerarios.clear()
    }
}
