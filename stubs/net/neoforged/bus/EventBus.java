// Stand-in for the host (Minecraft/NeoForge/Mojang): only what the mod calls.
package net.neoforged.bus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;

/**
 * The host's event bus (construct with {@code new EventBus()}). A target registered twice is
 * registered once.
 */
public class EventBus implements IEventBus {
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Set<Object> registered = ConcurrentHashMap.newKeySet();

    /**
     * The type of a lambda listener is not known until it is called: an event the lambda's own
     * cast rejects (a ClassCastException raised right at the call) is not its type, and that answer
     * is remembered per event class.
     */
    private static final class Listener {
        final Class<?> type;
        final Consumer<Object> action;
        final Map<Class<?>, Boolean> accepts = new ConcurrentHashMap<>();

        Listener(Class<?> type, Consumer<Object> action) {
            this.type = type;
            this.action = action;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> listener) {
        // A lambda or method reference is stored untyped here, and post tries it on each event
        // class until its cast fails; NeoForge instead resolves the event type when the listener
        // is added.
        listeners.add(new Listener(declaredType(listener), (Consumer<Object>) (Consumer<?>) listener));
    }

    /** The event type of a Consumer class that names it; null for lambdas and method references. */
    private static Class<?> declaredType(Consumer<?> listener) {
        for (Class<?> c = listener.getClass(); c != null && !c.isHidden(); c = c.getSuperclass()) {
            for (Type t : c.getGenericInterfaces()) {
                if (t instanceof ParameterizedType p && p.getRawType() == Consumer.class
                        && p.getActualTypeArguments()[0] instanceof Class<?> type) {
                    return type;
                }
            }
        }
        return null;
    }

    @Override
    public void register(Object target) {
        if (!registered.add(target)) return;
        boolean statics = target instanceof Class<?>;
        Class<?> owner = statics ? (Class<?>) target : target.getClass();
        for (Method m : owner.getDeclaredMethods()) {
            if (!m.isAnnotationPresent(SubscribeEvent.class)) continue;
            if (Modifier.isStatic(m.getModifiers()) != statics) {
                throw new IllegalArgumentException(m + " must " + (statics ? "" : "not ") + "be static to be registered this way");
            }
            Class<?>[] params = m.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                throw new IllegalArgumentException(m + " must take exactly one Event");
            }
            m.setAccessible(true);
            Object receiver = statics ? null : target;
            listeners.add(new Listener(params[0], event -> invoke(m, receiver, event)));
        }
    }

    private static void invoke(Method m, Object receiver, Object event) {
        try {
            m.invoke(receiver, event);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException r) throw r;
            if (e.getCause() instanceof Error err) throw err;
            throw new RuntimeException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public <T extends Event> T post(T event) {
        // Plain registration order, without the listener priorities NeoForge orders by.
        for (Listener l : listeners) {
            if (l.type != null) {
                if (l.type.isInstance(event)) l.action.accept(event);
            } else if (l.accepts.getOrDefault(event.getClass(), true)) {
                dispatch(l, event);
            }
        }
        return event;
    }

    private void dispatch(Listener l, Event event) {
        try {
            l.action.accept(event);
            l.accepts.put(event.getClass(), true);
        } catch (ClassCastException e) {
            StackTraceElement[] trace = e.getStackTrace();
            String top = trace.length > 0 ? trace[0].getClassName() : "";
            if (!top.equals(EventBus.class.getName()) && !top.equals(l.action.getClass().getName())) throw e;
            l.accepts.put(event.getClass(), false);
        }
    }
}
