// Stand-in for Minecraft's MinecraftServer: one world folder with one level, the overworld.
package net.minecraft.server;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer {
    private final Path worldRoot;
    private final ServerLevel overworld;
    private int tickCount;

    /**
     * The game's server is built from level storage and many other services, not from a bare
     * folder path.
     */
    public MinecraftServer(Path worldRoot) throws IOException {
        this.worldRoot = worldRoot.toAbsolutePath().normalize();
        this.overworld = new ServerLevel(this, this.worldRoot);
        overworld.load();
    }

    public Path m_129843_(LevelResource resource) { return worldRoot.resolve(resource.m_78187_()).normalize(); }
    public ServerLevel m_129783_() { return overworld; }
    public int m_129921_() { return tickCount; }

    public void tick() {
        tickCount++;
        overworld.tick();
    }

    /** The world save. */
    public void saveAll() { overworld.save(); }
}
