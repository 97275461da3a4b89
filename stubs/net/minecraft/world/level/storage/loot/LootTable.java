// Stand-in for the host (Minecraft/NeoForge): only what the mod calls.
package net.minecraft.world.level.storage.loot;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * A block's loot table read from {@code data/<ns>/loot_table/blocks/<path>.json} in its plainest
 * form: pools of item entries, {@code block_state_property} and {@code survives_explosion}
 * conditions, and the {@code copy_components} function from the block entity.
 */
public final class LootTable {
    private LootTable() {}

    public static List<ItemStack> blockDrops(BlockState state, BlockEntity blockEntity) {
        List<ItemStack> out = new ArrayList<>();
        ResourceLocation id = Registries.BLOCK.getKey(state.getBlock());
        if (id == null) return out;
        String path = "data/" + id.getNamespace() + "/loot_table/blocks/" + id.getPath() + ".json";
        InputStream in = LootTable.class.getClassLoader().getResourceAsStream(path);
        if (in == null) return out;
        JsonObject table;
        try (InputStreamReader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            table = JsonParser.parseReader(r).getAsJsonObject();
        } catch (java.io.IOException e) {
            throw new IllegalStateException("Cannot read loot table " + path, e);
        }
        for (JsonElement p : array(table, "pools")) {
            JsonObject pool = p.getAsJsonObject();
            if (!conditionsHold(pool, state)) continue;
            // Only a plain integer works for rolls here; the host also takes number providers such
            // as uniform ranges, which getAsInt rejects, and this stub ignores bonus_rolls.
            int rolls = pool.has("rolls") ? pool.get("rolls").getAsInt() : 1;
            for (int roll = 0; roll < rolls; roll++) {
                for (JsonElement e : array(pool, "entries")) {
                    JsonObject entry = e.getAsJsonObject();
                    // Each roll keeps only the first item entry whose conditions hold; the host
                    // picks among all matching entries at random by weight, and this stub skips
                    // any other entry type.
                    if (!"minecraft:item".equals(entry.get("type").getAsString()) || !conditionsHold(entry, state)) continue;
                    Item item = Registries.ITEM.getOptional(ResourceLocation.parse(entry.get("name").getAsString()))
                            .orElseThrow(() -> new IllegalStateException("Unknown item in " + path));
                    ItemStack stack = new ItemStack(item);
                    for (JsonElement f : array(entry, "functions")) apply(f.getAsJsonObject(), stack, blockEntity, path);
                    for (JsonElement f : array(pool, "functions")) apply(f.getAsJsonObject(), stack, blockEntity, path);
                    out.add(stack);
                    break;
                }
            }
        }
        return out;
    }

    private static JsonArray array(JsonObject o, String key) {
        return o.has(key) ? o.getAsJsonArray(key) : new JsonArray();
    }

    private static boolean conditionsHold(JsonObject o, BlockState state) {
        for (JsonElement c : array(o, "conditions")) {
            JsonObject cond = c.getAsJsonObject();
            switch (cond.get("condition").getAsString()) {
                // This always holds here because no explosion is passed; in the host it can fail
                // at random when the block is destroyed by an explosion.
                case "minecraft:survives_explosion" -> { }
                case "minecraft:block_state_property" -> {
                    ResourceLocation block = ResourceLocation.parse(cond.get("block").getAsString());
                    if (!block.equals(Registries.BLOCK.getKey(state.getBlock()))) return false;
                    JsonObject props = cond.has("properties") ? cond.getAsJsonObject("properties") : new JsonObject();
                    for (Map.Entry<String, JsonElement> want : props.entrySet()) {
                        // Only exact string values match here; a min/max range object, which the
                        // host accepts, fails in getAsString.
                        if (!want.getValue().getAsString().equals(valueName(state, want.getKey()))) return false;
                    }
                }
                default -> throw new IllegalStateException("Unsupported loot condition " + cond.get("condition"));
            }
        }
        return true;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String valueName(BlockState state, String property) {
        for (Map.Entry<Property<?>, Comparable<?>> e : state.getValues().entrySet()) {
            if (e.getKey().getName().equals(property)) return ((Property) e.getKey()).getName((Comparable) e.getValue());
        }
        return null;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void apply(JsonObject function, ItemStack stack, BlockEntity be, String path) {
        String name = function.get("function").getAsString();
        // Any function other than copy_components from the block entity throws here, including
        // ones the host supports, such as set_count.
        if (!"minecraft:copy_components".equals(name) || !"block_entity".equals(function.get("source").getAsString())) {
            throw new IllegalStateException("Unsupported loot function " + name + " in " + path);
        }
        if (be == null) return;
        DataComponentMap components = be.collectComponents();
        for (JsonElement inc : array(function, "include")) {
            DataComponentType type = Registries.DATA_COMPONENT_TYPE.getOptional(ResourceLocation.parse(inc.getAsString()))
                    .orElseThrow(() -> new IllegalStateException("Unknown component " + inc + " in " + path));
            Object value = components.get(type);
            if (value != null) stack.set(type, value);
        }
    }
}
