// Stand-in for Minecraft's client: its player and the screen it shows. Nothing is rendered.
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;

public final class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    public LocalPlayer f_91074_;
    public Screen f_91080_;

    private Minecraft() {}

    public static Minecraft m_91087_() { return INSTANCE; }

    /**
     * Only stores the screen. Minecraft's own setScreen also calls removed() on the old screen and
     * initialises the new one, which this stub never does.
     */
    public void m_91152_(Screen screen) { f_91080_ = screen; }
}
