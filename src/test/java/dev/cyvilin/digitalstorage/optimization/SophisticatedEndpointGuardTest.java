/*
 * Tests SophisticatedEndpointGuard against minimal blocks, block entities and items registered
 * under the sophisticatedstorage namespace in a bare server level. It covers which block entities
 * count as supported and how the containers connected to a block are gathered within a range. It
 * also covers when two chest halves form one double chest, when a storage's upgrade inventory is
 * handed out, and which items count as stack upgrades.
 */
package dev.cyvilin.digitalstorage.optimization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.p3pp3rf1y.sophisticatedcore.upgrades.stack.StackUpgradeItem;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SophisticatedEndpointGuardTest {
    /** Like the mod's storage blocks: a chest type and a facing, and a static partner lookup. */
    public static class StorageBlock extends Block {
        /**
         * All three blocks registered below use this class, so each has TYPE and FACING, and they
         * differ only in their registry ids.
         */
        static final EnumProperty<ChestType> TYPE = new EnumProperty<>("type", ChestType.values());
        static final DirectionProperty FACING = new DirectionProperty("facing", Direction.values());

        // Runs from Block's constructor, before this class's instance fields exist.
        @Override protected void m_7926_(StateDefinition builder) { builder.add(TYPE, FACING); }

        @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) { return new StorageBlockEntity(pos, state); }

        public static Direction getConnectedDirection(BlockState state) {
            // LEFT halves point east and all others point west, so a LEFT at x 0 and a RIGHT at x
            // 1 point at each other.
            return state.m_61143_(TYPE) == ChestType.LEFT ? Direction.EAST : Direction.WEST;
        }
    }

    /**
     * Fields are package-visible and mutable so tests can set linked and controller directly.
     */
    public static class StorageBlockEntity extends BlockEntity {
        boolean linked;
        Optional<BlockPos> controller = Optional.empty();
        final Wrapper wrapper = new Wrapper();

        StorageBlockEntity(BlockPos pos, BlockState state) { super(null, pos, state); }

        public boolean isLinked() { return linked; }
        public Optional<BlockPos> getControllerPos() { return controller; }
        public Wrapper getStorageWrapper() { return wrapper; }
    }

    public static class Wrapper {
        /**
         * A bare Object, so assertSame tells exactly this instance apart from any other.
         */
        final Object upgrades = new Object();

        public Object getUpgradeHandler() { return upgrades; }
    }

    /**
     * Registered during class initialization, before any test's server is created.
     */
    private static final Block CHEST = register("chest");
    private static final Block BARREL = register("iron_barrel");
    private static final Block CONTROLLER = register("controller");
    /**
     * Three items under stack-upgrade ids: the exact StackUpgradeItem class, an anonymous subclass
     * of it, and a plain Item.
     */
    private static final Item STACK_UPGRADE = item("stack_upgrade_tier_1", new StackUpgradeItem());
    private static final Item SUBCLASSED = item("stack_upgrade_tier_2", new StackUpgradeItem() { });
    private static final Item OTHER_CLASS = item("stack_upgrade_tier_3", new Item());

    @TempDir
    Path world;
    Level level;

    @BeforeEach
    void level() throws IOException {
        // A new server in a fresh temporary directory for each test, so placed blocks never carry
        // over.
        level = new MinecraftServer(world).m_129783_();
    }

    @Test
    void selfTest() {
        SophisticatedEndpointGuard.runSelfTest();
    }

    @Test
    void onlyLiveStorageBlocksOfThatModAreSupported() {
        BlockEntity barrel = place(BARREL, 0, 0, 0);
        assertTrue(SophisticatedEndpointGuard.isSupportedBlock(barrel));
        assertFalse(SophisticatedEndpointGuard.isSupportedBlock(place(CONTROLLER, 1, 0, 0)));
        // After m_7651_ the same barrel entity is rejected, so support depends on the entity's own
        // state and not only on its block.
        barrel.m_7651_();
        assertFalse(SophisticatedEndpointGuard.isSupportedBlock(barrel));
    }

    @Test
    void connectedContainersFollowChainsWithinRange() {
        BlockEntity connector = place(CONTROLLER, 0, 0, 0);
        BlockEntity near = place(BARREL, 1, 0, 0);
        BlockEntity next = place(BARREL, 2, 0, 0);
        place(BARREL, 3, 0, 0);
        // A block that is not a container ends its chain.
        place(CONTROLLER, 0, 1, 0);
        place(BARREL, 0, 2, 0);
        // Eastward the barrels at x 1, 2 and 3 form a chain, and range 2 stops after x 2. Upward
        // the controller at y 1 is not a container, so the barrel at y 2 is never reached. The
        // list keeps near before next.
        assertEquals(List.of(near, next), SophisticatedEndpointGuard.connectedContainers(connector, 2));
    }

    @Test
    void doubleChestHalvesMustPointAtEachOther() {
        BlockEntity left = place(CHEST, 0, 0, 0, ChestType.LEFT);
        BlockEntity right = place(CHEST, 1, 0, 0, ChestType.RIGHT);
        assertTrue(SophisticatedEndpointGuard.sameDoubleChest(left, right));
        // The left half points east to (1,0,0), but this RIGHT half sits at (0,0,1), so they do
        // not point at each other.
        assertFalse(SophisticatedEndpointGuard.sameDoubleChest(left, place(CHEST, 0, 0, 1, ChestType.RIGHT)));
        // This second LEFT half at (1,0,2) points east, away from the first, and the first points
        // at (1,0,0).
        assertFalse(SophisticatedEndpointGuard.sameDoubleChest(left, place(CHEST, 1, 0, 2, ChestType.LEFT)));
        // These barrels point at each other by the same rule, so pairing also needs the chest
        // block.
        assertFalse(SophisticatedEndpointGuard.sameDoubleChest(place(BARREL, 5, 0, 0, ChestType.LEFT), place(BARREL, 6, 0, 0, ChestType.RIGHT)));
    }

    @Test
    void upgradeInventoryOnlyOfUnlinkedStorage() {
        StorageBlockEntity barrel = (StorageBlockEntity) place(BARREL, 0, 0, 0);
        // Neither linked nor tied to a controller, so the wrapper's own upgrades object comes
        // back.
        assertSame(barrel.wrapper.upgrades, SophisticatedEndpointGuard.upgradeInventory(barrel, false));
        // Without a way to ask about remote links, a caller that needs to know gets nothing.
        assertNull(SophisticatedEndpointGuard.upgradeInventory(barrel, true));
        barrel.controller = Optional.of(new BlockPos(9, 9, 9));
        // Any controller position is enough to withhold it.
        assertNull(SophisticatedEndpointGuard.upgradeInventory(barrel, false));
        barrel.controller = Optional.empty();
        barrel.linked = true;
        // The linked flag alone withholds it as well.
        assertNull(SophisticatedEndpointGuard.upgradeInventory(barrel, false));
    }

    @Test
    void stackUpgradeNeedsIdAndExactClass() {
        assertTrue(SophisticatedEndpointGuard.isStackUpgrade(STACK_UPGRADE));
        // The subclass would pass an instanceof test but fails the exact-class check; the plain
        // Item has a matching kind of id but the wrong class.
        assertFalse(SophisticatedEndpointGuard.isStackUpgrade(SUBCLASSED));
        assertFalse(SophisticatedEndpointGuard.isStackUpgrade(OTHER_CLASS));
    }

    private BlockEntity place(Block block, int x, int y, int z) {
        return place(block, x, y, z, ChestType.SINGLE);
    }

    private BlockEntity place(Block block, int x, int y, int z, ChestType type) {
        BlockPos pos = new BlockPos(x, y, z);
        // Facing is always NORTH, so only the chest type varies between placements.
        level.m_46597_(pos, block.m_49966_().m_61124_(StorageBlock.TYPE, type).m_61124_(StorageBlock.FACING, Direction.NORTH));
        return level.m_7702_(pos);
    }

    private static Block register(String path) {
        return BuiltInRegistries.f_256975_.register(new ResourceLocation("sophisticatedstorage", path), new StorageBlock());
    }

    private static Item item(String path, Item item) {
        return BuiltInRegistries.f_257033_.register(new ResourceLocation("sophisticatedstorage", path), item);
    }
}
