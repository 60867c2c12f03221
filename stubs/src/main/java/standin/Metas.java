// Stand-in for CraftBukkit's item metas: one class per kind of item, chosen by material.
package standin;

import com.google.common.collect.*;
import com.mojang.authlib.GameProfile;
import java.util.*;
import org.bukkit.*;
import org.bukkit.block.banner.Pattern;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.*;
import org.bukkit.persistence.*;
import org.bukkit.potion.*;
import org.bukkit.profile.PlayerProfile;

public final class Metas {
    private Metas() {
    }

    /** A new, empty meta of the kind this material carries; null for AIR. */
    public static ItemMeta create(Material type) {
        if (type == null || type == Material.AIR) return null;
        String n = type.name();
        if (type == Material.PLAYER_HEAD) return new Skull();
        if (n.endsWith("POTION") || type == Material.TIPPED_ARROW) return new Potion();
        if (n.endsWith("_BANNER")) return new Banner();
        return n.startsWith("LEATHER_") ? new Leather() : new Base();
    }

    /** True when the meta holds nothing that a new one of its kind does not. */
    public static boolean isEmpty(ItemMeta meta) {
        try {
            return meta.equals(meta.getClass().getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The meta fitted to a material: kind-specific parts are kept only when the kind is the same. Null for AIR. */
    public static ItemMeta convert(ItemMeta meta, Material type) {
        ItemMeta target = create(type);
        if (target == null || target.getClass() == meta.getClass()) return target == null ? null : meta.clone();
        ((Base) target).copyBase((Base) meta);
        return target;
    }

    static class Base implements ItemMeta {
        String displayName, itemName;
        List<String> lore;
        Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
        Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
        boolean unbreakable;
        Integer customModelData;
        Multimap<?, ?> attributes = ImmutableMultimap.of();
        Data data = new Data();

        void copyBase(Base o) {
            this.displayName = o.displayName;
            this.itemName = o.itemName;
            this.lore = o.lore == null ? null : new ArrayList<>(o.lore);
            this.enchants = new LinkedHashMap<>(o.enchants);
            this.flags = EnumSet.copyOf(o.flags);
            this.unbreakable = o.unbreakable;
            this.customModelData = o.customModelData;
            this.attributes = o.attributes;
            this.data = new Data();
            this.data.values.putAll(o.data.values);
        }

        /** Everything that makes two metas equal. */
        List<Object> state() {
            return new ArrayList<>(Arrays.asList(this.getClass().getSimpleName(), this.displayName, this.itemName, this.lore, this.enchants, this.flags,
                    this.unbreakable, this.customModelData, this.attributes, this.data.values));
        }

        @Override
        public boolean hasDisplayName() { return this.displayName != null && !this.displayName.isEmpty(); }
        @Override
        public String getDisplayName() { return this.displayName == null ? "" : this.displayName; }
        @Override
        public void setDisplayName(String name) { this.displayName = name; }
        @Override
        public String getItemName() { return this.itemName == null ? "" : this.itemName; }
        @Override
        public void setLore(List<String> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }

        @Override
        public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
            if (enchantment == null) throw new IllegalArgumentException("Enchantment cannot be null");
            if (!ignoreLevelRestriction && (level < 1 || level > enchantment.getMaxLevel())) return false;
            return !Objects.equals(this.enchants.put(enchantment, level), level);
        }

        @Override
        public void addItemFlags(ItemFlag... flags) { this.flags.addAll(Arrays.asList(flags)); }
        @Override
        public void setUnbreakable(boolean unbreakable) { this.unbreakable = unbreakable; }
        @Override
        public void setCustomModelData(Integer data) { this.customModelData = data; }
        @Override
        public void setAttributeModifiers(Multimap<?, ?> modifiers) { this.attributes = modifiers == null ? ImmutableMultimap.of() : ImmutableMultimap.copyOf(modifiers); }
        @Override
        public PersistentDataContainer getPersistentDataContainer() { return this.data; }

        @Override
        public Base clone() {
            try {
                Base copy = (Base) super.clone();
                copy.copyBase(this);
                return copy;
            } catch (CloneNotSupportedException e) {
                throw new Error(e);
            }
        }

        @Override
        public boolean equals(Object o) { return o instanceof Base && ((Base) o).state().equals(this.state()); }
        @Override
        public int hashCode() { return this.state().hashCode(); }
        @Override
        public String toString() { return "Meta" + this.state(); }
    }

    static final class Skull extends Base implements SkullMeta {
        String owner;
        PlayerProfile ownerProfile;
        /** The textured profile that a plug-in sets by reflection, as on CraftBukkit. */
        private GameProfile profile;

        private void setProfile(GameProfile profile) { this.profile = profile; }

        @Override
        List<Object> state() {
            List<Object> s = super.state();
            s.addAll(Arrays.asList(this.owner, this.ownerProfile, this.profile == null ? null : Arrays.asList(this.profile.getId(), this.profile.getProperties())));
            return s;
        }

        @Override
        public boolean setOwner(String owner) {
            if (owner != null && owner.length() > 16) return false;
            this.owner = owner;
            this.ownerProfile = owner == null ? null : new PlayerProfile(null, owner);
            return true;
        }

        @Override
        public void setOwnerProfile(PlayerProfile profile) {
            this.ownerProfile = profile;
            this.owner = profile == null ? null : profile.getName();
        }
    }

    static final class Potion extends Base implements PotionMeta {
        PotionData base;
        List<PotionEffect> effects = new ArrayList<>();

        @Override
        public Potion clone() {
            Potion copy = (Potion) super.clone();
            copy.effects = new ArrayList<>(this.effects);
            return copy;
        }

        @Override
        List<Object> state() {
            List<Object> s = super.state();
            s.addAll(Arrays.asList(this.base, this.effects));
            return s;
        }

        @Override
        public void setBasePotionData(PotionData data) { this.base = data; }

        @Override
        public boolean addCustomEffect(PotionEffect effect, boolean overwrite) {
            for (int i = 0; i < this.effects.size(); i++) {
                if (this.effects.get(i).getType() != effect.getType()) continue;
                if (!overwrite || this.effects.get(i).equals(effect)) return false;
                this.effects.set(i, effect);
                return true;
            }
            return this.effects.add(effect);
        }
    }

    static final class Banner extends Base implements BannerMeta {
        List<Pattern> patterns = new ArrayList<>();

        @Override
        public Banner clone() {
            Banner copy = (Banner) super.clone();
            copy.patterns = new ArrayList<>(this.patterns);
            return copy;
        }

        @Override
        List<Object> state() {
            List<Object> s = super.state();
            s.add(this.patterns);
            return s;
        }

        @Override
        public void addPattern(Pattern pattern) { this.patterns.add(pattern); }
    }

    static final class Leather extends Base implements LeatherArmorMeta {
        Color color;

        @Override
        List<Object> state() {
            List<Object> s = super.state();
            s.add(this.color);
            return s;
        }

        @Override
        public void setColor(Color color) { this.color = color; }
    }

    /** The data container: values by key. */
    static final class Data implements PersistentDataContainer {
        final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

        @Override
        public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
            if (key == null || value == null) throw new IllegalArgumentException("The key and value cannot be null");
            this.values.put(key, type.getComplexType().cast(value));
        }

        @Override
        public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) { return type.getComplexType().isInstance(this.values.get(key)); }

        @Override
        public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
            Object v = this.values.get(key);
            return type.getComplexType().isInstance(v) ? type.getComplexType().cast(v) : null;
        }

        @Override
        public void remove(NamespacedKey key) { this.values.remove(key); }
        @Override
        public Set<NamespacedKey> getKeys() { return new HashSet<>(this.values.keySet()); }
    }
}
