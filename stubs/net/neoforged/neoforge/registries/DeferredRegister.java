// Stand-in for the host (Minecraft/NeoForge): only what the mod calls.
package net.neoforged.neoforge.registries;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;

/**
 * Entries of one registry and namespace, made by their suppliers when the host fires the
 * registrations of the bus this register was attached to.
 */
public class DeferredRegister<T> {
    /** Registries in the order the host fills them: blocks first. */
    private static final List<Registry<?>> ORDER = List.of(Registries.BLOCK, Registries.DATA_COMPONENT_TYPE,
            Registries.ITEM, Registries.BLOCK_ENTITY_TYPE, Registries.CREATIVE_MODE_TAB);
    private static final Map<IEventBus, List<DeferredRegister<?>>> ATTACHED = new LinkedHashMap<>();

    private final Registry<T> registry;
    private final String namespace;
    private final Map<ResourceLocation, Supplier<? extends T>> entries = new LinkedHashMap<>();
    private boolean registered;

    protected DeferredRegister(Registry<T> registry, String namespace) {
        this.registry = registry;
        this.namespace = namespace;
    }

    public static <T> DeferredRegister<T> create(Registry<T> registry, String namespace) {
        return new DeferredRegister<>(registry, namespace);
    }

    public static Blocks createBlocks(String namespace) {
        return new Blocks(namespace);
    }

    public static Items createItems(String namespace) {
        return new Items(namespace);
    }

    public static DataComponents createDataComponents(Registry<DataComponentType<?>> registry, String namespace) {
        return new DataComponents(registry, namespace);
    }

    public String getNamespace() {
        return namespace;
    }

    @SuppressWarnings("unchecked")
    public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> supplier) {
        // An entry added after the bus's registrations have fired is kept but never made in this
        // stub, unlike NeoForge, which throws.
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(namespace, name);
        if (entries.putIfAbsent(id, supplier) != null) throw new IllegalArgumentException("Duplicate registration " + id);
        return (DeferredHolder<T, I>) createHolder(registry, id);
    }

    protected DeferredHolder<T, ? extends T> createHolder(Registry<T> registry, ResourceLocation id) {
        return new DeferredHolder<>(registry, id);
    }

    /** Attaches this register to the mod bus; its entries are made when the host fires the bus's registrations. */
    public void register(IEventBus bus) {
        if (registered) throw new IllegalStateException("Cannot register DeferredRegister to more than one event bus.");
        registered = true;
        ATTACHED.computeIfAbsent(bus, b -> new ArrayList<>()).add(this);
    }

    /** Host: makes the entries of every register attached to the bus, registry by registry, blocks first. */
    public static void fireRegistrations(IEventBus bus) {
        List<DeferredRegister<?>> attached = ATTACHED.getOrDefault(bus, List.of());
        for (Registry<?> registry : ORDER) {
            for (DeferredRegister<?> dr : attached) {
                if (dr.registry == registry) dr.registerEntries();
            }
        }
    }

    private void registerEntries() {
        entries.forEach((id, supplier) -> registry.register(id, supplier.get()));
    }

    public static class Blocks extends DeferredRegister<Block> {
        protected Blocks(String namespace) {
            super(Registries.BLOCK, namespace);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <B extends Block> DeferredBlock<B> register(String name, Supplier<? extends B> supplier) {
            return (DeferredBlock<B>) super.register(name, supplier);
        }

        public <B extends Block> DeferredBlock<B> registerBlock(String name, Function<BlockBehaviour.Properties, ? extends B> factory,
                                                               BlockBehaviour.Properties properties) {
            return register(name, () -> factory.apply(properties));
        }

        @Override
        protected DeferredHolder<Block, ? extends Block> createHolder(Registry<Block> registry, ResourceLocation id) {
            return new DeferredBlock<>(registry, id);
        }
    }

    public static class Items extends DeferredRegister<Item> {
        protected Items(String namespace) {
            super(Registries.ITEM, namespace);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <I extends Item> DeferredItem<I> register(String name, Supplier<? extends I> supplier) {
            return (DeferredItem<I>) super.register(name, supplier);
        }

        public <I extends Item> DeferredItem<I> registerItem(String name, Function<Item.Properties, ? extends I> factory,
                                                            Item.Properties properties) {
            return register(name, () -> factory.apply(properties));
        }

        public DeferredItem<BlockItem> registerSimpleBlockItem(String name, Holder<Block> block) {
            return register(name, () -> new BlockItem(block.value(), new Item.Properties()));
        }

        @Override
        protected DeferredHolder<Item, ? extends Item> createHolder(Registry<Item> registry, ResourceLocation id) {
            return new DeferredItem<>(registry, id);
        }
    }

    public static class DataComponents extends DeferredRegister<DataComponentType<?>> {
        protected DataComponents(Registry<DataComponentType<?>> registry, String namespace) {
            super(registry, namespace);
        }

        public <D> DeferredHolder<DataComponentType<?>, DataComponentType<D>> registerComponentType(
                String name, UnaryOperator<DataComponentType.Builder<D>> builder) {
            return register(name, () -> builder.apply(DataComponentType.builder()).build());
        }
    }
}
