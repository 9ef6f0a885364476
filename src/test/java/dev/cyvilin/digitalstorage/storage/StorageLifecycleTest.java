/*
 * Runs DigitalStorageState through real server lifecycles started by ModHost, each test on its own
 * temporary world folder. The tests check four things. A world save and the stop each write a
 * snapshot that a restart reads back. A legacy per-file layout under digitalstorage is imported
 * once and moved into a backup folder. A retained .bak copy stands in for an unreadable data file.
 * An unreadable file, or a root lock held by another thread, opens the storage read-only and
 * leaves the disk as it was. After each test, any server the test left running is stopped, for
 * example after a failed assertion.
 */
package dev.cyvilin.digitalstorage.storage;

import static dev.cyvilin.digitalstorage.storage.DigitalStorageDataTest.items;
import static dev.cyvilin.digitalstorage.storage.DigitalStorageDataTest.stone;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cyvilin.digitalstorage.storage.DigitalStorageState.VolumeStatus;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.ModHost;

/** The storage as the server runs it: opened at start, saved with the world, closed at stop. */
class StorageLifecycleTest {
    private final ModHost host = ModHost.get();

    /**
     * JUnit makes a fresh directory for each test and deletes it afterwards; it is the world root,
     * so data/digitalstorage.dat, the legacy folder and any backups all land inside it.
     */
    @TempDir
    Path world;

    @AfterEach
    void stopLeftoverServer() {
        // A server is stopped only when one is still running, because tests that ended normally
        // already stopped theirs.
        if (host.server() != null) {
            host.stopServer();
        }
    }

    @Test
    void worldSavesAndStopWriteSnapshotsThatRestartReads() throws Exception {
        MinecraftServer server = host.startServer(world);
        DigitalStorageData data = DigitalStorageState.open(server).data();
        // Opening twice on the same server must give the same instance, so the storage is held per
        // server and not reloaded on each call.
        assertSame(data, DigitalStorageState.open(server).data());
        UUID owner = UUID.randomUUID();
        UUID saved = data.createVolume(owner, "saved", 0).orElseThrow().id();
        host.save();
        // The world save hands the snapshot to a worker; it is installed once the data is clean.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
        while (data.m_77764_() && System.nanoTime() < deadline) {
            Thread.sleep(10);
        }
        // onDisk builds a separate instance from the file, so this proves the worker wrote the
        // snapshot and not just that memory holds it.
        assertTrue(onDisk().volumes.containsKey(saved));
        // This volume is created after the world save, so only the write made by the stop can put
        // it on disk.
        UUID last = data.createVolume(owner, "last", 0).orElseThrow().id();
        host.stopServer();
        // stopServer must have written the final snapshot before it returns and left the m_77764_
        // flag false.
        assertTrue(onDisk().volumes.containsKey(last) && !data.m_77764_());
        // The snapshot worker must end within 5_000 once the server has stopped.
        assertTrue(data.awaitSnapshotWriterStop(5_000));

        DigitalStorageData restarted = DigitalStorageState.open(host.startServer(world)).data();
        // Comparing lists also checks order: after the reload the ids must come back in creation
        // order, saved before last.
        assertEquals(List.of(saved, last), List.copyOf(restarted.volumes.keySet()));
    }

    @Test
    void legacyFolderIsImportedOnceAndBackedUp() throws IOException {
        // The legacy layout lives directly under the world root, with accounts, volumes and
        // deleted-volumes folders.
        Path legacy = world.resolve("digitalstorage");
        UUID first = UUID.randomUUID(), second = UUID.randomUUID();
        // kept is a readable volume of first, broken has an unreadable file, deleted exists only
        // under deleted-volumes, and other belongs to second.
        UUID kept = UUID.randomUUID(), broken = UUID.randomUUID(), deleted = UUID.randomUUID(), other = UUID.randomUUID();
        legacyAccount(legacy, first, kept, broken, deleted);
        legacyAccount(legacy, second, other);
        legacyVolume(legacy, kept, first);
        legacyVolume(legacy, other, second);
        // Three arbitrary bytes the import cannot read, so broken must come back UNREADABLE rather
        // than stopping the import.
        Files.write(legacy.resolve("volumes").resolve(broken + ".dat"), new byte[] {1, 2, 3});
        Files.createDirectories(legacy.resolve("deleted-volumes"));
        // Only the file's presence matters here; it is empty.
        Files.write(legacy.resolve("deleted-volumes").resolve(deleted + ".dat"), new byte[0]);

        MinecraftServer server = host.startServer(world);
        // Gone before the test asks for the storage: the server's start opened it.
        assertFalse(Files.exists(legacy));
        DigitalStorageData data = DigitalStorageState.open(server).data();
        assertEquals("completed", data.backupStatus);
        // legacyBackup is resolved against the world root, and the moved volumes folder must be
        // inside it.
        assertTrue(Files.isDirectory(world.resolve(data.legacyBackup).resolve("volumes")));
        // kept was written with one stack of three stone, which counts as a single variant.
        assertEquals(1, data.lookup(kept).volume().record().storage().variantCount());
        assertEquals(VolumeStatus.PRESENT, data.lookup(other).status());
        assertEquals(VolumeStatus.UNREADABLE, data.lookup(broken).status());
        assertEquals(VolumeStatus.CONFIRMED_DELETED, data.lookup(deleted).status());
        host.stopServer();

        DigitalStorageData restarted = DigitalStorageState.open(host.startServer(world)).data();
        // Matching output from both instances shows the imported state survived a stop and a
        // restart unchanged, with no second import on top.
        assertEquals(data.m_7176_(new CompoundTag()), restarted.m_7176_(new CompoundTag()));
        try (Stream<Path> entries = Files.list(world)) {
            // Exactly one backup folder must exist, so the second start neither imported again nor
            // made another backup.
            assertEquals(1, entries.filter(path -> path.getFileName().toString().startsWith("digitalstorage-legacy-")).count());
        }
    }

    @Test
    void retainedBackupRepairsUnreadableTarget() throws IOException {
        // Built without a server, so the file written below is a known-good snapshot holding one
        // volume.
        DigitalStorageData original = new DigitalStorageData();
        UUID volume = original.createVolume(UUID.randomUUID(), "kept", 0).orElseThrow().id();
        Path target = Files.createDirectories(world.resolve("data")).resolve("digitalstorage.dat");
        original.saveWithWriter(target.toFile(), (root, path) -> NbtIo.m_128944_(root, path.toFile()));
        // A copy beside the target whose name begins with digitalstorage.dat.bak-. The target
        // itself is then overwritten, so only this copy still holds readable data.
        Files.copy(target, target.resolveSibling("digitalstorage.dat.bak-20240101-000000-000-1"));
        Files.write(target, new byte[] {1, 2, 3});

        DigitalStorageData data = DigitalStorageState.open(host.startServer(world)).data();
        // The storage opens writable, and the volume is present, so the data came from the copy.
        assertFalse(data.readOnly);
        assertEquals(VolumeStatus.PRESENT, data.lookup(volume).status());
    }

    @Test
    void unreadableDataOrHeldRootOpensReadOnlyAndStaysUntouched() throws Exception {
        Path target = Files.createDirectories(world.resolve("data")).resolve("digitalstorage.dat");
        byte[] corrupt = {1, 2, 3};
        Files.write(target, corrupt);
        DigitalStorageData data = DigitalStorageState.open(host.startServer(world)).data();
        assertTrue(data.readOnly && data.corrupt);
        host.save();
        host.stopServer();
        // Neither the world save nor the stop may have written over the unreadable file.
        assertArrayEquals(corrupt, Files.readAllBytes(target));

        // Another lifecycle installing a snapshot of this world holds the root's lock meanwhile.
        Files.delete(target);
        CountDownLatch held = new CountDownLatch(1), release = new CountDownLatch(1);
        // Takes the root's coordinator lock, waiting up to 5 s. It signals once the lock is held,
        // then keeps it until the test releases it, or for at most 10 s.
        Thread installer = new Thread(() -> {
            SnapshotCoordinator coordinator = SnapshotCoordinator.forRoot(world);
            try {
                if (coordinator.tryLock(5, TimeUnit.SECONDS)) {
                    held.countDown();
                    release.await(10, TimeUnit.SECONDS);
                    coordinator.unlock();
                }
            } catch (InterruptedException ignored) {
                // Restores the interrupt flag that catching the exception cleared.
                Thread.currentThread().interrupt();
            }
        });
        installer.start();
        try {
            // The server must start only after the lock is held, or the read-only result would not
            // be caused by the lock.
            assertTrue(held.await(5, TimeUnit.SECONDS));
            assertTrue(DigitalStorageState.open(host.startServer(world)).data().readOnly);
            host.stopServer();
            // The stop wrote nothing, since the storage was read-only.
            assertFalse(Files.exists(target));
        } finally {
            // Runs even after a failed assertion, so the installer thread lets go of the lock and
            // ends before the next test.
            release.countDown();
            installer.join(5_000);
        }
    }

    /**
     * Reads data/digitalstorage.dat into a fresh instance from its data compound, independent of
     * the live server's copy.
     */
    private DigitalStorageData onDisk() throws IOException {
        return DigitalStorageData.load(NbtIo.m_128937_(world.resolve("data").resolve("digitalstorage.dat").toFile()).m_128469_("data"));
    }

    /**
     * Writes accounts/<owner>.dat from an account snapshot that lists the given volume ids in
     * order.
     */
    private static void legacyAccount(Path legacy, UUID owner, UUID... volumes) throws IOException {
        PlayerStorageAccount account = new PlayerStorageAccount(owner);
        for (UUID volume : volumes) {
            account.addVolume(volume);
        }
        Path file = Files.createDirectories(legacy.resolve("accounts")).resolve(owner + ".dat");
        NbtIo.m_128944_(account.snapshot().writeNbt(), file.toFile());
    }

    /**
     * Writes volumes/<id>.dat from a new volume, built with a no-op callback, after putting one
     * stack of three stone under Items.
     */
    private static void legacyVolume(Path legacy, UUID id, UUID owner) throws IOException {
        CompoundTag tag = StorageVolume.create(id, owner, "legacy", () -> {}).snapshot().writeNbt();
        tag.m_128365_("Items", items(stone(3)));
        Path file = Files.createDirectories(legacy.resolve("volumes")).resolve(id + ".dat");
        NbtIo.m_128944_(tag, file.toFile());
    }
}
