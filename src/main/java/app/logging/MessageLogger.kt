package app.logging

import output.LogWriter

internal class MessageLogger : Logging.Logger {
    override fun log(message: String) {
        // Every message goes out under the shared tag from LogWriter.tag().
        LogWriter.print(LogWriter.tag(), message, 0, 6)
    }
}
