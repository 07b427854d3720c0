/*
 * Enumerates three trip import sources: CSV, ANOTACAO and FOTO.
 */
package com.drasavo.gestao.domain

enum class OrigemImportacaoViagem {
    CSV,
    ANOTACAO,
    FOTO
}
