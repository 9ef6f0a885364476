/*
 * Decides which neighbouring storage blocks in the "sophisticatedstorage" namespace may act as
 * endpoints, and reaches their upgrade handlers through reflection. knownLegacy flags mod version
 * pairs in fixed ranges that lack a linked-storage interface. isSupportedBlock is the shared gate
 * for connectedContainers, sameDoubleChest and upgradeInventory. Each refusal or failure is passed
 * to report, which logs it only once. runSelfTest checks the version policy and the block-path
 * pattern against fixed cases and throws on any mismatch.
 */
package dev.cyvilin.digitalstorage.optimization;

import dev.cyvilin.digitalstorage.DigitalStorage;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Legacy-version and runtime endpoint policy for Sophisticated Storage blocks.
 */
public final class SophisticatedEndpointGuard {
    private SophisticatedEndpointGuard() {
    }

    /**
     * Shared by all threads; holds each reason:detail key already logged, and nothing here ever
     * clears it.
     */
    private static final Set<String> REPORTED = ConcurrentHashMap.newKeySet();

    /**
     * Logs a skip only the first time a given reason and detail pair is seen, so repeated checks
     * on the same block do not flood the log.
     */
    public static void report(String reason, String detail) {
        String key = reason + ':' + detail;
        if (REPORTED.add(key)) {
            DigitalStorage.LOGGER.info(
                    "Sophisticated endpoint skipped: {} ({})",
                    reason,
                    detail
            );
        }
    }

    /**
     * True only when both version strings fall inside the range for the given loader flavour and
     * the linked-storage endpoint interface cannot be found through loader.
     */
    public static boolean knownLegacy(
            String storageVersion,
            String coreVersion,
            boolean fabric,
            ClassLoader loader
    ) {
        // Drops a leading "1.20.1-" so that "1.20.1-1.3.5.11.142" is compared as "1.3.5.11.142".
        String storage = storageVersion.replaceFirst("^1\\.20\\.1-", "");
        String core = coreVersion.replaceFirst("^1\\.20\\.1-", "");
        boolean inRange = fabric
                ? between(storage, "1.3.5", "1.3.5.11.142")
                        && between(core, "1.2.7", "1.2.7.15.166")
                : between(storage, "1.4.0", "1.4.86.2131")
                        && between(core, "1.3.0", "1.3.84.2308");
        if (!inRange) {
            return false;
        }
        // The class is looked up without initialising it (false), so the check runs no static code
        // from the mod.
        try {
            Class.forName(
                    "net.p3pp3rf1y.sophisticatedcore.linkedstorage."
                            + "ILinkedStorageBlockEndpoint",
                    false,
                    loader
            );
            // The interface exists, so these versions are treated as not legacy even when inside
            // the range.
            return false;
        } catch (ClassNotFoundException absent) {
            return true;
        } catch (LinkageError failure) {
            // A class that is present but cannot be linked is not treated as legacy.
            return false;
        }
    }

    /**
     * Inclusive range test; returns false rather than throwing for a malformed value.
     */
    private static boolean between(String value, String minimum, String maximum) {
        // Needs three to five dot-separated numeric parts, so "unknown" or "1.20" is rejected
        // before any parsing.
        if (!value.matches("[0-9]+(\\.[0-9]+){2,4}")) {
            return false;
        }
        try {
            return compare(value, minimum) >= 0
                    && compare(value, maximum) <= 0;
        } catch (NumberFormatException failure) {
            // A part too large for an int, such as "99999999999.0.0", ends up here and counts as
            // out of range.
            return false;
        }
    }

    /**
     * Numeric comparison part by part, with missing parts read as 0. For example "1.4.86" against
     * "1.4.86.2131" compares 0 with 2131 at the fourth part and returns negative.
     */
    private static int compare(String left, String right) {
        String[] a = left.split("\\.");
        String[] b = right.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); ++i) {
            int x = i < a.length ? Integer.parseInt(a[i]) : 0;
            int y = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (x != y) {
                return Integer.compare(x, y);
            }
        }
        return 0;
    }

    /**
     * Throws IllegalStateException at the first case where the version policy or the path pattern
     * disagrees with the expected result.
     */
    public static void runSelfTest() {
        // Has a null parent and defines nothing, so the interface lookup fails and only the
        // version ranges decide each case.
        ClassLoader absent = new ClassLoader(null) {
        };
        if (!knownLegacy(
                "1.4.47.1744",
                "1.3.38.1880",
                false,
                absent
        )
                || !knownLegacy(
                        "1.4.22.1461",
                        "1.3.37.1868",
                        false,
                        absent
                )
                || !knownLegacy(
                        "1.4.86.2131",
                        "1.3.84.2308",
                        false,
                        absent
                )
                || !knownLegacy(
                        "1.20.1-1.3.5.11.142",
                        "1.20.1-1.2.7.15.166",
                        true,
                        absent
                )
                || knownLegacy(
                        "1.5.0.1",
                        "1.3.38.1880",
                        false,
                        absent
                )
                || knownLegacy(
                        "unknown",
                        "1.3.38.1880",
                        false,
                        absent
                )
                || knownLegacy(
                        "1.4.47.1744",
                        "1.9.0",
                        false,
                        absent
                )) {
            throw new IllegalStateException(
                    "Sophisticated legacy version policy failed"
            );
        }
        // The empty tier covers the plain chest, barrel and shulker_box, and also limited_barrel_1
        // to limited_barrel_4.
        for (String tier : new String[] {
                "", "copper_", "iron_", "gold_", "diamond_", "netherite_",
        }) {
            for (String kind : new String[] {
                    "chest", "barrel", "shulker_box",
            }) {
                if (!supportedStoragePath(tier + kind)) {
                    throw new IllegalStateException(
                            "Sophisticated container tier omitted"
                    );
                }
            }
            for (int slots = 1; slots <= 4; ++slots) {
                if (!supportedStoragePath(
                        "limited_" + tier + "barrel_" + slots
                )) {
                    throw new IllegalStateException(
                            "Sophisticated limited barrel omitted"
                    );
                }
            }
        }
        // The listed non-container paths and the out-of-range limited_barrel_5 must all be
        // refused.
        for (String other : new String[] {
                "controller", "storage_link", "storage_input", "storage_io",
                "limited_barrel_5", "fake_chest",
        }) {
            if (supportedStoragePath(other)) {
                throw new IllegalStateException(
                        "Sophisticated non-container accepted"
                );
            }
        }
    }

    /**
     * Both patterns must match the whole path. For example "limited_gold_barrel_3" passes, while
     * "gold_limited_barrel_3" and "barrel_5" fail.
     */
    private static boolean supportedStoragePath(String path) {
        return path.matches(
                "(?:(?:copper|iron|gold|diamond|netherite)_)?"
                        + "(?:chest|barrel|shulker_box)"
        ) || path.matches(
                "limited_(?:"
                        + "(?:copper|iron|gold|diamond|netherite)_)?barrel_[1-4]"
        );
    }

    /**
     * Needs the "sophisticatedstorage" namespace, one of the seven listed paths and the exact
     * class name, so a subclass of that item class does not count.
     */
    public static boolean isStackUpgrade(Item item) {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(item);
        return id != null
                && id.m_135827_().equals("sophisticatedstorage")
                && Set.of(
                        "stack_upgrade_tier_1",
                        "stack_upgrade_tier_1_plus",
                        "stack_upgrade_tier_2",
                        "stack_upgrade_tier_3",
                        "stack_upgrade_tier_4",
                        "stack_upgrade_tier_5",
                        "stack_upgrade_omega_tier"
                ).contains(id.m_135815_())
                && item.getClass().getName().equals(
                        "net.p3pp3rf1y.sophisticatedcore."
                                + "upgrades.stack.StackUpgradeItem"
                );
    }

    /**
     * Returns false for null or for a block entity whose m_58901_ is true, before the registry
     * lookup.
     */
    public static boolean isSupportedBlock(BlockEntity block) {
        if (block == null || block.m_58901_()) {
            return false;
        }
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(
                block.m_58900_().m_60734_()
        );
        boolean supported = id != null
                && id.m_135827_().equals("sophisticatedstorage")
                && supportedStoragePath(id.m_135815_());
        // Only blocks from the "sophisticatedstorage" namespace are reported, so other mods'
        // blocks are refused without logging.
        if (!supported
                && id != null
                && id.m_135827_().equals("sophisticatedstorage")) {
            report("UNSUPPORTED_BLOCK", id.toString());
        }
        return supported;
    }

    /**
     * Breadth-first search from the connector's six neighbours, spreading only through supported
     * containers. Any other block stops the spread along that path.
     */
    public static List<BlockEntity> connectedContainers(
            BlockEntity connector,
            int range
    ) {
        Level level = connector.m_58904_();
        if (level == null || connector.m_58901_()) {
            return List.of();
        }
        BlockPos origin = connector.m_58899_();
        // A range below 1 is treated as 1 and then squared. For example range 8 gives 64, which is
        // compared with m_123331_ from origin.
        double maxDistance = (double) Math.max(1, range) * Math.max(1, range);
        HashSet<BlockPos> seen = new HashSet<>();
        ArrayDeque<BlockPos> pending = new ArrayDeque<>();
        ArrayList<BlockEntity> result = new ArrayList<>();
        for (Direction direction : Direction.values()) {
            pending.add(origin.m_121945_(direction));
        }
        while (!pending.isEmpty()) {
            BlockPos pos = pending.removeFirst();
            // seen is updated first, so a position queued several times is processed at most once,
            // even when it is later rejected.
            if (!seen.add(pos) || pos.m_123331_(origin) > maxDistance
                    || !level.m_46805_(pos)) {
                continue;
            }
            BlockEntity block = level.m_7702_(pos);
            if (!isSupportedBlock(block)) {
                continue;
            }
            result.add(block);
            // Only an accepted container queues its neighbours. This keeps the search inside a
            // connected group of containers.
            for (Direction direction : Direction.values()) {
                pending.addLast(pos.m_121945_(direction));
            }
        }
        return result;
    }

    /**
     * True only when the two block entities are the two halves of one double chest and each half
     * points at the other.
     */
    public static boolean sameDoubleChest(
            BlockEntity first,
            BlockEntity second
    ) {
        if (!isSupportedBlock(first)
                || !isSupportedBlock(second)
                || first.m_58904_() != second.m_58904_()) {
            return false;
        }
        var firstState = first.m_58900_();
        var secondState = second.m_58900_();
        if (firstState.m_60734_() != secondState.m_60734_()) {
            return false;
        }
        var id = BuiltInRegistries.f_256975_.m_7981_(firstState.m_60734_());
        // Only the plain "chest" path or paths ending in "_chest" can form a double chest.
        if (id == null
                || (!id.m_135815_().equals("chest")
                        && !id.m_135815_().endsWith("_chest"))) {
            return false;
        }
        Property<?> type = firstState.m_60734_().m_49965_()
                .m_61081_("type");
        Property<?> facing = firstState.m_60734_().m_49965_()
                .m_61081_("facing");
        // Without properties named "type" and "facing" the pairing cannot be checked, so the
        // answer is false.
        if (type == null || facing == null) {
            return false;
        }
        Comparable<?> firstType = firstState.m_61148_().get(type);
        Comparable<?> secondType = secondState.m_61148_().get(type);
        // Two halves must have different non-SINGLE chest types and the same facing value.
        if (!(firstType instanceof ChestType aType)
                || !(secondType instanceof ChestType bType)
                || aType == bType
                || aType == ChestType.SINGLE
                || bType == ChestType.SINGLE
                || !Objects.equals(
                        firstState.m_61148_().get(facing),
                        secondState.m_61148_().get(facing)
                )) {
            return false;
        }
        try {
            Method direction = firstState.m_60734_().getClass()
                    .getMethod(
                            "getConnectedDirection",
                            BlockState.class
                    );
            // Invoked with a null receiver, so getConnectedDirection must be a public static
            // method on the block class. Otherwise the exception is caught below.
            Object fromFirst = direction.invoke(null, firstState);
            Object fromSecond = direction.invoke(null, secondState);
            // Each chest must step to the other's position along its own connected direction,
            // which rules out two unrelated chests that happen to sit side by side.
            return fromFirst instanceof Direction a
                    && fromSecond instanceof Direction b
                    && first.m_58899_().m_121945_(a)
                            .equals(second.m_58899_())
                    && second.m_58899_().m_121945_(b)
                            .equals(first.m_58899_());
        } catch (ReflectiveOperationException | RuntimeException failure) {
            report(
                    "DOUBLE_CHEST_CHECK_FAILED",
                    failure.getClass().getSimpleName()
            );
            return false;
        }
    }

    /**
     * Returns the upgrade handler object from the block's storage wrapper, or null when the block
     * is unsupported, linked or cannot be inspected.
     */
    public static Object upgradeInventory(
            BlockEntity block,
            boolean requireRemoteLinkCheck
    ) {
        if (!isSupportedBlock(block)) {
            return null;
        }
        try {
            var type = block.getClass();
            // Only an explicit TRUE counts as linked here. A present controller position, or any
            // non-Optional result, is also rejected below.
            if (Boolean.TRUE.equals(
                    type.getMethod("isLinked").invoke(block)
            )) {
                report("CONTROLLER_LINKED", type.getName());
                return null;
            }
            Object controller = type.getMethod("getControllerPos")
                    .invoke(block);
            // A null result or any non-Optional value is refused just like a present controller
            // position.
            if (!(controller instanceof Optional<?> position)
                    || position.isPresent()) {
                report("CONTROLLER_LINKED", type.getName());
                return null;
            }
            try {
                // Only an explicit FALSE passes. A null or TRUE result is treated as remotely
                // linked.
                if (!Boolean.FALSE.equals(
                        type.getMethod("isLinkedStorage").invoke(block)
                )) {
                    report("REMOTE_LINKED", type.getName());
                    return null;
                }
            } catch (NoSuchMethodException absent) {
                if (requireRemoteLinkCheck) {
                    report("REMOTE_LINK_UNKNOWN", type.getName());
                    return null;
                }
            }
            // A null wrapper causes a NullPointerException at the next call, which is caught below
            // and reported.
            Object wrapper = type.getMethod("getStorageWrapper")
                    .invoke(block);
            return wrapper.getClass()
                    .getMethod("getUpgradeHandler")
                    .invoke(wrapper);
        } catch (ReflectiveOperationException | RuntimeException failure) {
            // Any reflective or runtime failure is reported with the block class and the simple
            // exception name, then null is returned.
            report(
                    "REFLECTION_FAILED",
                    block.getClass().getName()
                            + '/' + failure.getClass().getSimpleName()
            );
            return null;
        }
    }
}
