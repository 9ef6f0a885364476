// Stand-in for Forge's mod launcher applying a mod's Mixin config: the real Mixin transformer,
// installed into this JVM through java.lang.instrument, so that every class of the storage mod
// that loads afterwards carries the mixins. One transformer per JVM.
package standin.host;

import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;

import net.bytebuddy.agent.ByteBuddyAgent;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

final class MixinAgent {
    /** The mixins of this mod target only the storage mod's classes. */
    private static final String TARGETS = "com/tom/storagemod/";
    private static volatile Throwable failure;
    private static boolean installed;

    private MixinAgent() {}

    static synchronized void install(String config) {
        if (installed) return;
        MixinBootstrap.init();
        // The side is always CLIENT here, while under Forge's launcher it follows the running
        // distribution.
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        Mixins.addConfiguration(config);
        HostMixinService service = (HostMixinService) MixinService.getService();
        service.gotoDefaultPhase();
        IMixinTransformer transformer = service.transformerFactory().createTransformer();
        ByteBuddyAgent.install().addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                // Classes outside TARGETS never reach Mixin here, whereas a launcher passes each
                // loaded class through its transformers.
                if (className == null || !className.startsWith(TARGETS)) return null;
                try {
                    String name = className.replace('/', '.');
                    return transformer.transformClassBytes(name, name, bytes);
                } catch (Throwable error) {
                    // The JVM drops what a transformer throws and loads the class unchanged, so
                    // the failure is kept for check().
                    failure = error;
                    error.printStackTrace();
                    return null;
                }
            }
        });
        installed = true;
    }

    /** Fails when a mixin did not apply to a class that has loaded. */
    static void check() {
        if (failure != null) throw new IllegalStateException("A mixin failed to apply", failure);
    }
}
