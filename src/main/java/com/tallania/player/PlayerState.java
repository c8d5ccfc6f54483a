/*
 * Holds a player's 36 inventory slots, with the first 9 as the hotbar, together with game mode,
 * health, hunger and three survival timers. Each slot holds an immutable Stack whose constructor
 * resolves the item id through ItemCatalog and allows counts 1-64, or 0 for the shared EMPTY
 * value. Mutators replace whole Stack objects; give and stowMaterials top up matching stacks
 * before opening empty slots. snapshot and restore round-trip the full state through a validated
 * Snapshot, which also pads nine-slot saves.
 */
package com.tallania.player;

import com.tallania.item.Gear;
import com.tallania.item.ItemCatalog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/** Bounded 36-slot inventory plus optional survival meters. */
public final class PlayerState {
    /**
     * Indices 0-8 form the hotbar and 9-35 the bag; only hotbar indices can be selected.
     */
    public static final int SLOTS = 9, ALL_SLOTS = 36, MAX_STACK = 64;

    /** Immutable inventory stack value. */
    public record Stack(String item, int count) {
        public Stack {
            // An empty name must pair with count 0; any other name is looked up in the catalogue
            // and replaced by the id it returns.
            if(item.isEmpty()) {
                if(count != 0) throw new IllegalArgumentException("Invalid empty slot");
            } else {
                item = ItemCatalog.find(item).id();
                if(count < 1 || count > MAX_STACK) throw new IllegalArgumentException("Stack must be 1-" + MAX_STACK + ".");
            }
        }
        public boolean empty() { return item.isEmpty(); }
    }
    public static final Stack EMPTY = new Stack("", 0);

    /** Immutable survival/inventory snapshot; 9-slot saves are padded to the full inventory. */
    public record Snapshot(GameMode mode, double health, double hunger,
            double exhaustion, double recovery, double starvation,
            int selected, List<Stack> slots) {
        public Snapshot {
            Objects.requireNonNull(mode);
            // A nine-entry list is treated as a hotbar-only save and padded with EMPTY to 36
            // before validation.
            if(slots.size() == SLOTS) {
                ArrayList<Stack> migrated = new ArrayList<>(slots);
                while(migrated.size() < ALL_SLOTS) migrated.add(EMPTY);
                slots = migrated;
            }
            // List.copyOf makes the stored list unmodifiable and rejects null entries.
            slots = List.copyOf(slots);
            // The selection must lie in the hotbar even though 36 slots are stored.
            if(slots.size() != ALL_SLOTS || selected < 0 || selected >= SLOTS)
                throw new IllegalArgumentException("Invalid hotbar");
            if(!validMeter(health) || !validMeter(hunger) || !validTimer(exhaustion)
                    || !validTimer(recovery) || !validTimer(starvation))
                throw new IllegalArgumentException("Invalid survival state");
        }

        /**
         * Timers are in seconds; update keeps exhaustion under 20 and recovery and starvation
         * under 8, inside this 0-120 range.
         */
        private static boolean validTimer(double value) {
            return Double.isFinite(value) && value >= 0.0 && value <= 120.0;
        }
    }

    private GameMode mode = GameMode.CREATIVE;
    /**
     * Filled with EMPTY at construction; replace and Snapshot's copy both reject null entries.
     */
    private final Stack[] slots = new Stack[ALL_SLOTS];
    private int selected;
    private double health = 20.0;
    private double hunger = 20.0;
    private double exhaustion;
    private double recovery;
    private double starvation;

    public PlayerState() { Arrays.fill(slots, EMPTY); }

    public GameMode mode() { return mode; }
    public double health() { return health; }
    public double hunger() { return hunger; }
    public int selected() { return selected; }
    public Stack slot(int index) { return slots[index]; }
    public void select(int index) {
        if(index < 0 || index >= SLOTS) throw new IllegalArgumentException("Slot must be 1-9.");
        selected = index;
    }
    public void mode(GameMode value) { mode = Objects.requireNonNull(value); }
    private static boolean validMeter(double value) { return Double.isFinite(value) && value >= 0.0 && value <= 20.0; }
    public void health(double value) {
        // Setting health discards partial regeneration and starvation progress, so the next tick
        // counts from zero.
        if(!validMeter(value)) throw new IllegalArgumentException("Health must be 0-20."); health = value; starvation = recovery = 0.0;
    }
    public void hunger(double value) {
        // Setting hunger also discards walking exhaustion, besides the regeneration and starvation
        // progress.
        if(!validMeter(value)) throw new IllegalArgumentException("Hunger must be 0-20."); hunger = value; starvation = recovery = exhaustion = 0.0;
    }
    public void clear() { Arrays.fill(slots, EMPTY); }

    /** Total number of the specified item that fits into the inventory. */
    public int capacity(String id) {
        String item = ItemCatalog.find(id).id(); int free = 0;
        // Empty slots count 64 and same-item stacks count their headroom; one empty slot plus a
        // stack of 60 gives 68.
        for(Stack stack : slots) free += stack.empty() ? MAX_STACK : stack.item().equals(item) ? MAX_STACK - stack.count() : 0;
        return free;
    }

    /** True for weapons, tools and food that belong on the hotbar. */
    public static boolean quickItem(String id) {
        // Weapons qualify first, then the listed base tool names, then any non-empty id whose
        // catalogue food value is above zero.
        return Gear.weapon(id)
                || switch(Gear.base(id)) {
                    case "axe", "pickaxe", "hammer", "bow", "shield", "spark_striker", "fishing_rod", "grappling_hook", "mining_bomb", "rope_ladder", "guardian_idol", "ember_idol" -> true;
                    default -> !id.isEmpty() && ItemCatalog.find(id).food() > 0;
                };
    }

    /** Move non-hotbar items from the hotbar into the bag. */
    public void stowMaterials() {
        for(int i = 0; i < SLOTS; i++) {
            Stack stack = slots[i];
            if(stack.empty() || quickItem(stack.item())) continue;
            // Pass 0 tops up same-item stacks in the bag and pass 1 fills empty bag slots; the
            // scan stops once the hotbar slot is emptied, and any leftover stays in the hotbar.
            for(int pass = 0; pass < 2; pass++) for(int j = SLOTS; j < ALL_SLOTS && !slots[i].empty(); j++) {
                Stack destination = slots[j];
                if(pass == 0 ? destination.empty() || !destination.item().equals(stack.item()) : !destination.empty()) continue;
                int added = Math.min(slots[i].count(), MAX_STACK - destination.count());
                slots[j] = new Stack(stack.item(), destination.count() + added);
                slots[i] = added == slots[i].count() ? EMPTY : new Stack(stack.item(), slots[i].count() - added);
            }
        }
        // If the selected hotbar slot ended up empty, selection jumps to the first remaining quick
        // item, if there is one.
        if(slots[selected].empty()) for(int i = 0; i < SLOTS; i++) if(!slots[i].empty() && quickItem(slots[i].item())) { selected = i; break; }
    }

    public void give(String id, int amount) {
        String item = ItemCatalog.find(id).id();
        // Accepts at most 2304 items, 64 times 36.
        if(amount < 1 || amount > MAX_STACK * ALL_SLOTS) throw new IllegalArgumentException("Count must be 1-" + MAX_STACK * ALL_SLOTS + ".");
        if(capacity(item) < amount) throw new IllegalArgumentException("Bag is full. Store items in a chest or use /clear.");
        // Quick items scan from slot 0, others from slot 9, wrapping round to the hotbar last;
        // pass 0 merges into matching stacks and pass 1 opens empty slots. Because capacity was
        // checked first, the full amount is always placed; 70 of a non-quick item into an empty
        // bag gives 64 in slot 9 and 6 in slot 10.
        for(int pass = 0; pass < 2; pass++) for(int n = 0, i = quickItem(item) ? 0 : SLOTS; n < ALL_SLOTS && amount > 0; n++, i = (i + 1) % ALL_SLOTS) {
            Stack stack = slots[i];
            if(pass == 0 ? stack.empty() || !stack.item().equals(item) : !stack.empty()) continue;
            int added = Math.min(amount, MAX_STACK - stack.count()); slots[i] = new Stack(item, stack.count() + added); amount -= added;
        }
    }

    public int count(String id) {
        int count = 0;
        // Matches the id exactly as given, with no catalogue lookup.
        for(Stack slot : slots) if(slot.item().equals(id)) count += slot.count();
        return count;
    }

    public void consume(String id, int amount) {
        // The total is checked first, so a failing call leaves every slot untouched; items are
        // then taken from the lowest slots first.
        if(amount < 1 || count(id) < amount) throw new IllegalArgumentException("Need " + amount + " " + id + ".");
        for(int i = 0; i < ALL_SLOTS && amount > 0; i++) {
            Stack slot = slots[i];
            if(!slot.item().equals(id)) continue;
            int used = Math.min(amount, slot.count()); amount -= used;
            slots[i] = used == slot.count() ? EMPTY : new Stack(id, slot.count() - used);
        }
    }

    /** Place one creative item into a slot, replacing quick gear and adding others to the bag. */
    public void creativeItem(int slot, String item) {
        if(mode != GameMode.CREATIVE) throw new IllegalStateException("The item catalogue requires creative mode.");
        item = ItemCatalog.find(item).id();
        // select runs first, so a slot outside 0-8 throws before anything changes; quick items
        // then replace that slot with a single item, discarding its contents, while other items go
        // through give and can fail when full.
        if(quickItem(item)) { select(slot); slots[slot] = new Stack(item, 1); }
        else give(item, 1);
    }

    /** Exchange two inventory contents. Identical stacks merge as far as they fit. */
    public void swap(int source, int target) {
        if(source < 0 || source >= ALL_SLOTS || target < 0 || target >= ALL_SLOTS) throw new IllegalArgumentException("Invalid inventory slot");
        if(source == target) return;
        Stack from = slots[source], to = slots[target];
        // For the same item, as much as fits moves into the target and the rest stays; 50 onto 30
        // leaves 64 and 16. Otherwise the two slots trade places, empty ones included.
        if(!from.empty() && from.item().equals(to.item())) {
            int moved = Math.min(from.count(), MAX_STACK - to.count());
            slots[target] = new Stack(to.item(), to.count() + moved);
            slots[source] = moved == from.count() ? EMPTY : new Stack(from.item(), from.count() - moved);
        } else { slots[target] = from; slots[source] = to; }
    }

    /** Destination for a shift-transfer, or -1 when bounded storage has no room. */
    public int transferTarget(int source) {
        if(source < 0 || source >= ALL_SLOTS) throw new IllegalArgumentException("Invalid inventory slot");
        Stack moving = slots[source];
        if(moving.empty()) return -1;
        // Hotbar sources look in the bag and bag sources in the hotbar; a non-full stack of the
        // same item is preferred over an empty slot.
        int start = source < SLOTS ? SLOTS : 0, end = source < SLOTS ? ALL_SLOTS : SLOTS;
        for(int i = start; i < end; i++) if(slots[i].item().equals(moving.item()) && slots[i].count() < MAX_STACK) return i;
        for(int i = start; i < end; i++) if(slots[i].empty()) return i;
        return -1;
    }

    /** Replace one slot directly. */
    public void replace(int index, Stack value) {
        if(index < 0 || index >= ALL_SLOTS) throw new IllegalArgumentException("Invalid slot");
        // No capacity or merge check is done here; the Stack constructor already bounds the count.
        slots[index] = Objects.requireNonNull(value);
    }

    public boolean eat(int index) {
        if(index < 0 || index >= SLOTS) throw new IllegalArgumentException("Invalid slot");
        Stack slot = slots[index];
        // Eating happens only in survival, from a non-empty slot, while hunger is below 20;
        // otherwise it returns false and consumes nothing.
        if(mode != GameMode.SURVIVAL || slot.empty() || hunger >= 20.0) return false;
        int food = ItemCatalog.find(slot.item()).food();
        if(food == 0) return false;
        // Overfill is clamped: hunger 18 plus food 6 gives 20, and the item is still used up.
        hunger = Math.min(20.0, hunger + food);
        slots[index] = slot.count() == 1 ? EMPTY : new Stack(slot.item(), slot.count() - 1);
        return true;
    }

    public void update(float delta, boolean walking) {
        if(mode != GameMode.SURVIVAL) return;
        if(walking) {
            exhaustion += delta;
            // Every 20 s of walking costs one hunger point; the loop covers a large delta spanning
            // several points.
            while(exhaustion >= 20.0) { exhaustion -= 20.0; hunger = Math.max(0.0, hunger - 1.0); }
        }
        // With hunger at 18 or more, health regains one point per 8 s up to 20; leaving that band
        // discards partial progress.
        if(hunger >= 18.0 && health < 20.0) {
            recovery += delta;
            while(recovery >= 8.0) { recovery -= 8.0; health = Math.min(20.0, health + 1.0); }
        } else recovery = 0.0;
        // Starvation needs hunger at exactly zero and costs one health per 8 s, never going below
        // 1.
        if(hunger == 0.0 && health > 1.0) {
            starvation += delta;
            while(starvation >= 8.0) { starvation -= 8.0; health = Math.max(1.0, health - 1.0); }
        } else starvation = 0.0;
    }

    public Snapshot snapshot() {
        // Cloning the array keeps the snapshot separate from later slot changes.
        return new Snapshot(mode, health, hunger, exhaustion, recovery, starvation, selected, List.of(slots.clone()));
    }

    public void restore(Snapshot save) {
        mode = save.mode(); health = save.health(); hunger = save.hunger(); exhaustion = save.exhaustion();
        recovery = save.recovery(); starvation = save.starvation(); selected = save.selected();
        // Fields and slots are copied over without further checks, relying on the Snapshot
        // constructor's validation.
        for(int i = 0; i < ALL_SLOTS; i++) slots[i] = save.slots().get(i);
    }
}
