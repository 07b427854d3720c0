/*
 * Steps listed in declaration order, from CLIENTE through the return fields to REVISAR.
 */
package com.drasavo.gestao.assistente

enum class Etapa { CLIENTE, ORIGEM, DESTINO, DATA, HORA, VEICULO, DATA_RETORNO, HORA_RETORNO, REVISAR }
