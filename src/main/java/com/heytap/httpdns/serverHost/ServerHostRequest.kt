package com.heytap.httpdns.serverHost

/**
 * A request to the HTTPDNS or ALLNET server: the path, its query
 * parameters, how the answer is parsed and when the parsed result counts as a success. With
 * tryAll, every server host is tried until one gives a success; else only the first.
 */
class ServerHostRequest<T>(val path: String, val tryAll: Boolean) {
    /**
     * Keeps parameters in the order they were added. A repeated key keeps its first place but
     * takes the new value.
     */
    val params = LinkedHashMap<String, String>()
    /**
     * Until a parser is set, parsing gives null, which the default checker counts as a failure.
     */
    private var parser: (ServerHostResponse?) -> T? = { null }
    private var checker: (T?) -> Boolean = { it != null }

    fun addParam(key: String, value: String) = apply { params[key] = value }

    fun setParser(parser: (ServerHostResponse?) -> T?) = apply { this.parser = parser }

    fun setMapper(mapper: (ServerHostResponse?) -> T?) = setParser(mapper)

    fun setSuccessChecker(checker: (T?) -> Boolean) = apply { this.checker = checker }

    fun setFilter(filter: (T?) -> Boolean) = setSuccessChecker(filter)

    fun parse(response: ServerHostResponse?): T? = parser(response)

    fun isSuccess(result: T?) = checker(result)
}
