package standin;

/**
 * The stand-in backend's requests of the video screens.
 */
class VideoRoutes {
    static void register(BackendServer server) {
    }
}
