/*
 * Measures how long digital storage saved data takes to build, save, reopen, flush and close, and
 * prints one DSC_BENCH line for each scenario. main runs only when the digitalstorage.benchmark
 * system property is true, calls the SharedConstants and Bootstrap setup, then runs two scenarios.
 * Each scenario fills a new DigitalStorageData in a temporary directory and writes it to
 * data/digitalstorage.dat. It then reopens the data through DigitalStorageState and checks the
 * counts before it times flush and close. The directory is deleted afterwards.
 */
package dev.cyvilin.digitalstorage.storage;

import dev.cyvilin.digitalstorage.tier.DigitalStorageTier;
import dev.cyvilin.digitalstorage.tier.DigitalStorageTierRegistry;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Comparator;
import java.util.Random;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.SharedConstants;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.Bootstrap;
import net.minecraft.world.item.Items;

/** Benchmark for building, saving and reopening digital storage saved data. */
public final class SavedDataBenchmark {
    private SavedDataBenchmark() {}

    public static void main(String[] arguments) throws Exception {
        if (!Boolean.getBoolean("digitalstorage.benchmark")) {
            throw new IllegalStateException("Set digitalstorage.benchmark=true");
        }
        SharedConstants.m_142977_();
        Bootstrap.m_135870_();
        Runtime runtime = Runtime.getRuntime();
        System.out.printf(
                "DSC_BENCH environment java=%s vm=%s max_heap_bytes=%d%n",
                System.getProperty("java.version"), System.getProperty("java.vm.name"), runtime.maxMemory());
        // The two scenarios trade count against size. The first has 200 volumes of 64 variants
        // with 64-char payloads, which is 12,800 entries. The second has 20 volumes of 1024
        // variants with 1024-char payloads, which is 20,480 entries.
        runScenario("normal", 200, 64, 64);
        runScenario("large_nbt", 20, 1024, 1024);
    }

    private static void runScenario(String label, int volumes, int variantsPerVolume, int payloadChars)
            throws Exception {
        Path root = Files.createTempDirectory("dsc-saveddata-benchmark-");
        try {
            // The save target is under data/, so that directory must exist before the write.
            Files.createDirectories(root.resolve("data"));
            Runtime runtime = Runtime.getRuntime();
            // Heap values are used memory minus free memory at that moment. No collection is
            // forced, so they are rough snapshots.
            long heapBefore = runtime.totalMemory() - runtime.freeMemory();
            long start = System.nanoTime();
            DigitalStorageData data = new DigitalStorageData();
            String[] payloads = new String[variantsPerVolume];
            // A fixed seed gives the same payload bytes on every run, so file sizes and timings
            // can be compared between runs.
            Random random = new Random(4477763L);
            for (int i = 0; i < variantsPerVolume; i++) {
                // Base64 encodes 3 bytes as 4 chars, so payloadChars*3/4 bytes encode back to
                // payloadChars chars. For example, 64 gives 48 bytes and 1024 gives 768 bytes.
                // Every volume reuses these strings.
                byte[] payload = new byte[payloadChars * 3 / 4];
                random.nextBytes(payload);
                payloads[i] = Base64.getEncoder().encodeToString(payload);
            }
            UUID owner = UUID.randomUUID();
            for (int volumeIndex = 0; volumeIndex < volumes; volumeIndex++) {
                StorageVolume volume = data.createVolume(owner, "benchmark-" + volumeIndex, 0).orElseThrow();
                // The tier's capacity is checked after it is set, so a registry without a big
                // enough tier fails the run here.
                DigitalStorageTier tier = DigitalStorageTierRegistry.INSTANCE.tierAtLeastCapacity(variantsPerVolume);
                volume.record().setTier(tier.id());
                if (volume.record().variantCapacity() < variantsPerVolume) {
                    throw new IllegalStateException("benchmark tier capacity too small");
                }
                for (int variant = 0; variant < variantsPerVolume; variant++) {
                    CompoundTag tag = new CompoundTag();
                    // The variant index makes every key in a volume distinct. The count check
                    // after the loop confirms that no keys merged.
                    tag.m_128405_("variant", variant);
                    tag.m_128359_("payload", payloads[variant]);
                    volume.record().storage().load(ItemKey.of(Items.f_42516_, tag), 1L);
                }
                if (volume.record().storage().variantCount() != variantsPerVolume) {
                    throw new IllegalStateException("benchmark variant count mismatch");
                }
            }
            long build = System.nanoTime() - start;
            long heapAfterBuild = runtime.totalMemory() - runtime.freeMemory();
            Path target = root.resolve("data/digitalstorage.dat");
            // This call is outside the timed window, so save_ms covers only the write.
            data.m_77762_();
            start = System.nanoTime();
            data.m_77757_(target.toFile());
            long save = System.nanoTime() - start;
            if (data.m_77764_() || !Files.isRegularFile(target)) {
                throw new IllegalStateException("benchmark save failed");
            }
            long fileBytes = Files.size(target);
            start = System.nanoTime();
            DigitalStorageState state = DigitalStorageState.openForTest(root);
            long load = System.nanoTime() - start;
            // The product is computed as a long, so the expected total cannot overflow int.
            if (state.volumeCount() != volumes || state.contentStats(false).variantCount() != (long) volumes * variantsPerVolume) {
                throw new IllegalStateException("benchmark reopen mismatch");
            }
            start = System.nanoTime();
            state.flushNow();
            long flush = System.nanoTime() - start;
            start = System.nanoTime();
            state.closeForTest();
            long stopSave = System.nanoTime() - start;
            long heapAfter = runtime.totalMemory() - runtime.freeMemory();
            System.out.printf(
                    "DSC_BENCH scenario=%s volumes=%d variants_per_volume=%d payload_chars=%d build_ms=%.3f save_ms=%.3f load_ms=%.3f flush_ms=%.3f stop_save_ms=%.3f file_bytes=%d heap_before=%d heap_after_build=%d heap_after=%d%n",
                    label, volumes, variantsPerVolume, payloadChars,
                    build / 1_000_000.0, save / 1_000_000.0, load / 1_000_000.0,
                    flush / 1_000_000.0, stopSave / 1_000_000.0, fileBytes,
                    heapBefore, heapAfterBuild, heapAfter);
        } finally {
            // Reverse order puts each child path before its parent, so directories are empty when
            // they are deleted. This runs even if the scenario throws.
            try (Stream<Path> paths = Files.walk(root)) {
                for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                    Files.deleteIfExists(path);
                }
            }
        }
    }
}
