package standin;

/**
 * The stand-in backend's requests of the message screens.
 */
class MessageRoutes {
    static void register(BackendServer server) {
    }
}
