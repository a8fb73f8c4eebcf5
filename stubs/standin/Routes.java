package standin;

/**
 * Every request the stand-in backend answers, registered by area.
 */
class Routes {
    static void register(BackendServer server) {
        ShellRoutes.register(server);
        CommunityRoutes.register(server);
        MessageRoutes.register(server);
        VideoRoutes.register(server);
        ResourceRoutes.register(server);
        AccountRoutes.register(server);
        WebRoutes.register(server);
    }
}
