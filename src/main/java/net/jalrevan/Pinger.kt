package net.jalrevan

class PingResult(val exitCode: Int, val successMsg: String, val errorMsg: String)

// Runs a ping command line and gathers its output; exit code -1 and the error text when it cannot run.
object Pinger {
    fun run(command: String): PingResult {
        return try {
            val process = Runtime.getRuntime().exec(command)
            val errors = StringBuilder()
            // stderr is drained on its own thread so a full error pipe cannot stall the process
            // while stdout is read.
            val errorReader = Thread { errors.append(process.errorStream.bufferedReader().readText()) }
            errorReader.start()
            val output = process.inputStream.bufferedReader().readText()
            val exitCode = process.waitFor()
            // Joined after waitFor so errors holds the whole of stderr.
            errorReader.join()
            PingResult(exitCode, output, errors.toString())
        } catch (e: Exception) {
            PingResult(-1, "", e.toString())
        }
    }
}
