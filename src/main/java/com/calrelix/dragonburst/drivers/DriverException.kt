package com.calrelix.dragonburst.drivers

/** Falha ao lidar com um driver. Mensagem = detalhe técnico. */
class DriverException(val reason: Reason, detail: String = "") : Exception(detail) {
    /**
     * Callers branch on reason; the message carries only technical detail.
     */
    enum class Reason { NO_LIBRARY, NOT_ZIP, IO, NETWORK }
}
