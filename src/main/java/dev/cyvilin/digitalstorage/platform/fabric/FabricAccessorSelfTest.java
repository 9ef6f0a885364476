/*
 * Startup check for the Fabric accessor wiring. An accessor made by the content factory and one
 * made by the registered block entity type must both be the Fabric subclass and a screen handler
 * factory. The screen and item handles must also be the very objects the mod registered. It then
 * shows that an unbound accessor inserts, extracts and lists nothing and gives no canonical
 * storage.
 */
package dev.cyvilin.digitalstorage.platform.fabric;

import dev.cyvilin.digitalstorage.DigitalStorageContent;
import dev.cyvilin.digitalstorage.DigitalStorageMod;
import dev.cyvilin.digitalstorage.block.entity.DigitalStorageAccessorBlockEntity;

import net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerFactory;
import net.fabricmc.fabric.api.transfer.v1.item.ItemVariant;
import net.fabricmc.fabric.api.transfer.v1.transaction.Transaction;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_2680;

public final class FabricAccessorSelfTest {
    private FabricAccessorSelfTest() {}

    public static void run() {
        class_2680 state = DigitalStorageMod.DIGITAL_STORAGE_ACCESSOR.method_9564();
        DigitalStorageAccessorBlockEntity created = DigitalStorageContent.createAccessor(class_2338.field_10980, state);
        DigitalStorageAccessorBlockEntity loaded = (DigitalStorageAccessorBlockEntity) DigitalStorageContent.accessorType()
            .method_11032(class_2338.field_10980, state);
        if (!(created instanceof FabricAccessorBlockEntity accessor)
            || !(loaded instanceof FabricAccessorBlockEntity)
            || !(created instanceof ExtendedScreenHandlerFactory)
            || created.method_11017() != DigitalStorageContent.accessorType()
            || DigitalStorageContent.screenType() != DigitalStorageMod.DIGITAL_STORAGE_SCREEN_HANDLER
            || DigitalStorageContent.accessorItem() != DigitalStorageMod.DIGITAL_STORAGE_ACCESSOR_ITEM) {
            throw new IllegalStateException("Fabric accessor creation/loading/menu registration handles diverged");
        }
        // Both accessors are built at the origin position without being placed in a world, so
        // these storage checks run on a fresh accessor that is expected to be unbound.
        try (Transaction transaction = Transaction.openOuter()) {
            ItemVariant stone = ItemVariant.of(class_1802.field_20391);
            if (accessor.insert(stone, 64, transaction) != 0
                || accessor.extract(stone, 64, transaction) != 0
                || accessor.iterator().hasNext()
                || FabricAccessorBlockEntity.canonicalStorage(accessor) != null) {
                throw new IllegalStateException("Unbound Fabric accessor exposed storage");
            }
            // Committing changes nothing, since every operation above must have moved zero items.
            transaction.commit();
        }
    }
}
