/*
 * Mixin accessor for class_2591's validBlocks set, letting code read the set and replace it.
 */
package dev.cyvilin.digitalstorage.platform.fabric.mixin;

import java.util.Set;

import net.minecraft.class_2248;
import net.minecraft.class_2591;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_2591.class)
public interface BlockEntityTypeAccessor {
    @Accessor("validBlocks")
    Set<class_2248> digitalstorage$getBlocks();

    @Accessor("validBlocks")
    @Mutable
    void digitalstorage$setBlocks(Set<class_2248> blocks);
}
