package standin;

/**
 * The stand-in backend's requests of the resource screens.
 */
class ResourceRoutes {
    static void register(BackendServer server) {
    }
}
