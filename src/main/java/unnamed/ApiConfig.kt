package unnamed

/**
 * The API's address: the system property "api.url" when set (runs and tests point it at the
 * stand-in on this machine), else the company's server.
 */
val apiUrl: String
    get() = System.getProperty("api.url") ?: "http://203.0.113.10:5170"
