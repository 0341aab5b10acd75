// Part of the example host, standing in for the Mixin transformer that Fabric Loader runs: reads a mixin
// config, loads each listed class and calls its @Inject methods when a targeted JourneyMap stand-in method
// reaches HEAD or RETURN.
package host;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

public final class Mixins {
    private record Injection(String target, String method, String at, Object mixin, Method handler) {
    }

    private static final Map<String, List<Injection>> BY_CONFIG = new ConcurrentHashMap<>();

    private Mixins() {
    }

    /** Applies a mixin config from the classpath: its common classes, and its client ones on a client. */
    public static void load(String config, boolean client) throws Exception {
        ClassLoader loader = Mixins.class.getClassLoader();
        JsonObject json;
        try (InputStream in = loader.getResourceAsStream(config)) {
            json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        String pkg = json.get("package").getAsString();
        List<Injection> injections = new ArrayList<>();
        for (String side : List.of("mixins", client ? "client" : "server")) {
            if (!json.has(side)) {
                continue;
            }
            for (var name : json.getAsJsonArray(side)) {
                String className = pkg + "." + name.getAsString();
                Class<?> mixinClass = Class.forName(className);
                Constructor<?> constructor = mixinClass.getDeclaredConstructor();
                constructor.setAccessible(true);
                // Each mixin class gets one instance of its own and handlers run on it rather than
                // on the target object, unlike Mixin, which merges the handler into the target
                // class so that this is the target.
                Object mixin = constructor.newInstance();
                for (String target : targetsOf(className, loader)) {
                    for (Method handler : mixinClass.getDeclaredMethods()) {
                        Inject inject = handler.getAnnotation(Inject.class);
                        if (inject == null) {
                            continue;
                        }
                        handler.setAccessible(true);
                        for (String method : inject.method()) {
                            for (At at : inject.at()) {
                                injections.add(new Injection(target, method, at.value(), mixin, handler));
                            }
                        }
                    }
                }
            }
        }
        BY_CONFIG.put(config, injections);
    }

    /** Called by a targeted method at HEAD or RETURN, with the method's arguments. */
    public static void fire(Object target, String method, String at, Object... args) {
        for (List<Injection> injections : BY_CONFIG.values()) {
            for (Injection injection : injections) {
                if (!injection.target().equals(target.getClass().getName())
                        || !injection.method().equals(method) || !injection.at().equals(at)) {
                    continue;
                }
                Object[] withCallback = Arrays.copyOf(args, args.length + 1);
                // Each call gets a new CallbackInfo built as not cancellable, and fire never reads
                // it back, so a cancel cannot stop the target method, unlike Mixin, where a
                // cancellable injection can return early.
                withCallback[args.length] = new CallbackInfo(method, false);
                try {
                    injection.handler().invoke(injection.mixin(), withCallback);
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof RuntimeException runtime) {
                        throw runtime;
                    }
                    throw new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** @Mixin is kept in the class file only, so its targets are read from the class bytes. */
    private static List<String> targetsOf(String className, ClassLoader loader) throws Exception {
        List<String> targets = new ArrayList<>();
        try (InputStream in = loader.getResourceAsStream(className.replace('.', '/') + ".class")) {
            new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                    if (!descriptor.equals(Type.getDescriptor(Mixin.class))) {
                        return null;
                    }
                    return new AnnotationVisitor(Opcodes.ASM9) {
                        @Override
                        public AnnotationVisitor visitArray(String name) {
                            return !"value".equals(name) ? null : new AnnotationVisitor(Opcodes.ASM9) {
                                @Override
                                public void visit(String ignored, Object value) {
                                    targets.add(((Type) value).getClassName());
                                }
                            };
                        }
                    };
                }
            }, ClassReader.SKIP_CODE);
        }
        return targets;
    }
}
