/*
 * Stand-in for the host's renderer plug-ins: a plain list of the renderers the game can be started
 * with. The renderers themselves are part of the host and are not rebuilt.
 */
package com.mio.manager;

import java.util.Arrays;
import java.util.List;

public class RendererManager {
    private static final List<Renderer> RENDERERS = Arrays.asList(
            new Renderer("opengles3", "OpenGL ES 3"),
            new Renderer("gl4es", "GL4ES"),
            new Renderer("vulkan_zink", "Vulkan (Zink)"));

    public static List<Renderer> getRendererList() {
        return RENDERERS;
    }

    public static class Renderer {
        private final String id;
        private final String name;

        public Renderer(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }
}
