/*
 * Review state of an import: awaiting human review, approved by a person, or discarded by a
 * person.
 */
package com.drasavo.gestao.domain

enum class StatusRevisaoImportacao {
    PENDENTE_REVISAO_HUMANA,
    APROVADO_HUMANO,
    DESCARTADO_HUMANO,
}
