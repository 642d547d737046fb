package app.util

/**
 * Label and icon of an appointment status ("A", "W", "R", "C"); the mapping is
 * AztecWriter.statusLabel.
 */
object StatusUtils {
    fun statusLabel(status: String): Pair<String, Int> = AztecWriter.statusLabel(status)
}
