package standin;

/**
 * The stand-in backend's requests of the account screens.
 */
class AccountRoutes {
    static void register(BackendServer server) {
    }
}
