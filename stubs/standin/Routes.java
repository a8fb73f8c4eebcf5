package standin;

/**
 * Every request the stand-in backend answers, registered by area.
 */
class Routes {
    static void register(BackendServer server) {
    }
}
