package com.pelnera.levelingsystem.client.render;

/**
 * Client-side renderer for the Limit Breaker target outline. Resource reloads only mark it stale;
 * anything it builds from client resources is rebuilt on the next render pass, not inside the
 * reload listener.
 */
public final class LimitBreakerTargetRenderer {
    /**
     * Set by every client resource reload; the render pass that draws the target outline is to
     * read and clear it before using anything built from resources. Starts true, so the first
     * pass builds from the resources loaded at startup.
     */
    private static volatile boolean reloadRequested = true;

    private LimitBreakerTargetRenderer() {
    }

    // Called from the reload listener registered in LimitOutlineClientRegistration.
    public static void requestReload() {
        reloadRequested = true;
    }
}
