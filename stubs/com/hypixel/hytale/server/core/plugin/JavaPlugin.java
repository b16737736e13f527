package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.component.SystemRegistry;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.file.Path;

/** Stand-in for the game server's API (not served by any registry reached). */
public abstract class JavaPlugin {
    private final JavaPluginInit init;
    private final SystemRegistry<EntityStore> entityStoreRegistry = new SystemRegistry<>();

    public JavaPlugin(JavaPluginInit init) { this.init = init; }

    protected void setup() {}
    protected void start() {}
    protected void shutdown() {}

    public Path getDataDirectory() { return init.getDataDirectory(); }
    public SystemRegistry<EntityStore> getEntityStoreRegistry() { return entityStoreRegistry; }

    // The server's calls into the plug-in's lifecycle.
    public final void runSetup() { setup(); }
    public final void runStart() { start(); }
    public final void runShutdown() { shutdown(); }
}
