/*
 * Client-only entry point for the mod. Its constructor registers a factory for the in-game config
 * screen and hands ClientTileBridge the JmSnapshotApplier::apply method as its applier. It then
 * subscribes the static event handlers of the upload, sync and pending-apply queues to the game
 * event bus. Client setup only writes a log line.
 */
package com.ellevan.client;

import com.ellevan.ElleVan;
import com.ellevan.client.apply.JmSnapshotApplier;
import com.ellevan.client.apply.PendingApplyQueue;
import com.ellevan.client.sync.ClientSync;
import com.ellevan.client.upload.SnapshotUploadQueue;
import com.ellevan.network.ClientTileBridge;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.config.ModConfigs;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

@Mod(value = "ellevan", dist = Dist.CLIENT)
@EventBusSubscriber(value = Dist.CLIENT, modid = "ellevan")
public class ElleVanClientMod {

    public ElleVanClientMod(ModContainer container) {
        container.registerExtensionPoint(
                IConfigScreenFactory.class,
                ElleVanClientMod::createConfigScreen);
        ClientTileBridge.setApplier(JmSnapshotApplier::apply);
        // Registering a Class rather than an instance makes the bus deliver events to that class's
        // static @SubscribeEvent methods.
        NeoForge.EVENT_BUS.register(SnapshotUploadQueue.class);
        NeoForge.EVENT_BUS.register(ClientSync.class);
        NeoForge.EVENT_BUS.register(PendingApplyQueue.class);
    }

    private static Screen createConfigScreen(ModContainer container, Screen parent) {
        // Open the section editor for this mod's common config; fall back to the parent screen.
        for (ModConfig config : ModConfigs.getConfigSet(ModConfig.Type.COMMON)) {
            // Only the first COMMON config whose mod id is "ellevan" is used. If none matches, the
            // loop ends and the parent screen is returned.
            if ("ellevan".equals(config.getModId())) {
                return new ConfigurationScreen.ConfigurationSectionScreen(
                        parent,
                        ModConfig.Type.COMMON,
                        config,
                        Component.translatable("ellevan.configuration.title"));
            }
        }
        return parent;
    }

    @SubscribeEvent
    static void onClientSetup(FMLClientSetupEvent event) {
        // Logs the signed-in account's name, read from Minecraft's current user once client setup
        // fires.
        ElleVan.LOGGER.info("ellevan client ready ({})", Minecraft.getInstance().getUser().getName());
    }
}
