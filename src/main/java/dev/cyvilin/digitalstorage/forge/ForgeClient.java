/*
 * Client-side wiring for the digital storage screen: at client setup it registers
 * DigitalStorageScreen for the mod's menu type, with a sender that forwards each request type to
 * the server over ForgeScreenNetworking.CHANNEL. apply and applyBatch take state updates and batch
 * replies and hand them to the open menu only when it matches the message's sync id.
 */
package dev.cyvilin.digitalstorage.forge;

import dev.cyvilin.digitalstorage.client.screen.DigitalStorageScreen;
import dev.cyvilin.digitalstorage.screen.BatchScreenProtocol;
import dev.cyvilin.digitalstorage.screen.DigitalStorageScreenHandler;
import dev.cyvilin.digitalstorage.screen.DigitalStorageScreenProtocol;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid="digitalstorage",bus=Mod.EventBusSubscriber.Bus.MOD,value=Dist.CLIENT)
public final class ForgeClient {
    /**
     * One overload per request type, each sending the message to the server unchanged.
     */
    private static final DigitalStorageScreenProtocol.RequestSender SENDER=new DigitalStorageScreenProtocol.RequestSender(){
        public void send(DigitalStorageScreenProtocol.CreateVolume r){ForgeScreenNetworking.CHANNEL.sendToServer(r);}
        public void send(DigitalStorageScreenProtocol.ManageVolume r){ForgeScreenNetworking.CHANNEL.sendToServer(r);}
        public void send(DigitalStorageScreenProtocol.VolumeIcon r){ForgeScreenNetworking.CHANNEL.sendToServer(r);}
        public void send(BatchScreenProtocol.Request r){ForgeScreenNetworking.CHANNEL.sendToServer(r);}

    };

    /**
     * enqueueWork defers the screen registration to the main thread, because the client setup
     * event runs in parallel with other mods.
     */
    @SubscribeEvent public static void setup(FMLClientSetupEvent event){event.enqueueWork(() -> MenuScreens.m_96206_(ForgeDigitalStorage.MENU.get(),(DigitalStorageScreenHandler menu, Inventory inventory, Component title) -> new DigitalStorageScreen(menu,inventory,title,SENDER)));}

    /**
     * Dropped silently when there is no local player, the open menu is another type, or its
     * f_38840_ differs from the update's sync id, so a late update meant for a closed screen
     * cannot reach a newly opened one.
     */
    public static void apply(DigitalStorageScreenProtocol.StateUpdate update){
        var player=Minecraft.m_91087_().f_91074_;
        if(player!=null&&player.f_36096_ instanceof DigitalStorageScreenHandler menu&&menu.f_38840_==update.syncId())menu.applySyncedState(update.state());
    }

    /**
     * Same guard as apply, used for batch replies.
     */
    public static void applyBatch(BatchScreenProtocol.Reply reply){
        var player=Minecraft.m_91087_().f_91074_;
        if(player!=null&&player.f_36096_ instanceof DigitalStorageScreenHandler menu&&menu.f_38840_==reply.syncId())menu.applyBatchReply(reply);
    }
}
