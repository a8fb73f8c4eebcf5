package standin;

/**
 * The stand-in backend's requests of the web screens.
 */
class WebRoutes {
    static void register(BackendServer server) {
    }
}
