package standin;

/**
 * The stand-in backend's requests of the community screens.
 */
class CommunityRoutes {
    static void register(BackendServer server) {
    }
}
