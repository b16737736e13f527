package com.hypixel.hytale.server.core.plugin;

import java.nio.file.Path;

/** Stand-in for the game server's API (not served by any registry reached). */
public class JavaPluginInit {
    private final Path dataDirectory;
    public JavaPluginInit(Path dataDirectory) { this.dataDirectory = dataDirectory; }
    public Path getDataDirectory() { return dataDirectory; }
}
