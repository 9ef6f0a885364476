/*
 * Implements only the session-opened hook. The host it gets is not kept, since ModHost.get is
 * called only to start it up.
 */
package dev.cyvilin.digitalstorage;

import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;

import standin.host.ModHost;

/**
 * Boots the host before JUnit loads any test class, so the storage mod's classes load only after
 * the mixins are installed, as they do in the game.
 */
public final class HostSession implements LauncherSessionListener {
    @Override
    public void launcherSessionOpened(LauncherSession session) {
        ModHost.get();
    }
}
