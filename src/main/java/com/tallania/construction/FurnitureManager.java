/*
 * Keeps the contents and cooking state of chest and furnace stations, grouped by 32-tile chunk and
 * loaded lazily from the world store's per-chunk extra properties. update pulls in stations near
 * players, saves and drops chunks no player is near, and advances cooking. The player-facing
 * methods first check reach and that the object edit at the tile is the right kind, then move
 * stacks between the player's slots and the station and save the chunk. Snapshot is the validated,
 * immutable view used for saving, replication and reads.
 */
package com.tallania.construction;

import com.tallania.player.GameMode;
import com.tallania.player.Player;
import com.tallania.player.PlayerState;
import com.tallania.save.WorldStore;
import com.tallania.world.ChunkManager;
import com.tallania.world.TerrainCollision;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;

public final class FurnitureManager {
  /**
   * Slot numbering used by transfer and discard: indices below 36 are the player's slots. From 36
   * onward come chest storage (36–62), or furnace input 36, fuel 37 and output 38. AUTO (63) sits
   * just past the chest range, so it never names a real slot.
   */
  public static final int CHEST_SLOTS = 27, AUTO = 63, DROP = 64, TRASH = 65;
  public record Snapshot(int x, int y, float progress, List<PlayerState.Stack> storage,
      PlayerState.Stack input, PlayerState.Stack fuelItem, PlayerState.Stack output,
      float burnRemaining, float burnTotal) {
    public Snapshot { storage=List.copyOf(storage);
      // Coordinates are widened to long before Math.abs, so Integer.MIN_VALUE cannot overflow to a
      // negative value and pass the bound. Each furnace stack must fit its role: a recipe input, a
      // fuel with nonzero seconds, or some recipe's output. burnRemaining may never exceed
      // burnTotal.
      if(Math.abs((long)x)>2_000_000_000L||Math.abs((long)y)>2_000_000_000L
          ||storage.size()!=CHEST_SLOTS||!Float.isFinite(progress)||progress<0||progress>FurnaceRecipes.MAX_SECONDS
          ||!Float.isFinite(burnRemaining)||!Float.isFinite(burnTotal)||burnRemaining<0||burnRemaining>burnTotal
          ||burnTotal<0||burnTotal>24||input==null||fuelItem==null||output==null
          ||!input.empty()&&FurnaceRecipes.find(input.item())==null
          ||!fuelItem.empty()&&FurnaceRecipes.fuelSeconds(fuelItem.item())==0
          ||!output.empty()&&FurnaceRecipes.ALL.stream().noneMatch(r->r.output().equals(output.item()))) throw new IllegalArgumentException("Invalid station"); }
    /**
     * Converts the version 1 layout, where fuel is a count of six-second units and every four
     * units become one coal. For example, fuel 10 becomes 2 coal plus 10%4*6 = 12 seconds already
     * burning, with burnTotal set to that remainder. Nine-slot storage is padded to 27. The legacy
     * range check runs only after the delegated constructor, because this() must come first.
     */
    public Snapshot(int x, int y, int raw, int fuel, int cooked, float progress,
        List<PlayerState.Stack> storage) { this(x,y,progress,expanded(storage),stack("meat",raw),
            stack("coal",fuel/4),stack("cooked_meat",cooked),fuel%4*6f,fuel%4*6f);
      if(raw<0||raw>8||fuel<0||fuel>32||cooked<0||cooked>64) throw new IllegalArgumentException("Invalid legacy station"); }
    public int raw() { return input.count(); }
    public int cooked() { return output.count(); }
    /** Remaining fuel, counted in six-second units. */
    public int fuel() { return (int)Math.ceil((burnRemaining+fuelItem.count()*FurnaceRecipes.fuelSeconds(fuelItem.item()))/6f); }
  }
  /**
   * A zero count maps to PlayerState.EMPTY, so a slot drained by cooking or a transfer holds EMPTY
   * rather than a named stack of zero.
   */
  private static PlayerState.Stack stack(String item, int count) {
    return count==0?PlayerState.EMPTY:new PlayerState.Stack(item,count); }
  /**
   * Only the 9-slot legacy size or the 27-slot current size is allowed; the result is padded with
   * EMPTY up to 27.
   */
  private static List<PlayerState.Stack> expanded(List<PlayerState.Stack> old) {
    if(old.size()!=9&&old.size()!=CHEST_SLOTS) throw new IllegalArgumentException("Invalid chest size");
    ArrayList<PlayerState.Stack> slots=new ArrayList<>(old); while(slots.size()<CHEST_SLOTS)slots.add(PlayerState.EMPTY);
    return slots;
  }

  /**
   * Mutable live form of a station. put never touches the three furnace stacks for a chest, and
   * never touches storage for a furnace.
   */
  private static final class State {
    int x,y; float progress,burnRemaining,burnTotal;
    PlayerState.Stack input=PlayerState.EMPTY,fuelItem=PlayerState.EMPTY,output=PlayerState.EMPTY;
    final PlayerState.Stack[] storage=new PlayerState.Stack[CHEST_SLOTS];
    State(int x, int y) { this.x=x; this.y=y; Arrays.fill(storage,PlayerState.EMPTY); }
    /**
     * Goes through the Snapshot constructor, so every snapshot re-runs the full validation.
     */
    Snapshot snapshot() { return new Snapshot(x,y,progress,List.of(storage.clone()),input,fuelItem,output,burnRemaining,burnTotal); }
    State(Snapshot s) { x=s.x; y=s.y; progress=s.progress; input=s.input; fuelItem=s.fuelItem; output=s.output;
      burnRemaining=s.burnRemaining; burnTotal=s.burnTotal; for(int i=0;i<CHEST_SLOTS;i++) storage[i]=s.storage.get(i); }
  }
  /**
   * The outer key is the chunk key and the inner key is the station's tile key. Insertion order
   * fixes the order in which save writes stations and snapshots lists them.
   */
  private final Map<Long,Map<Long,State>> chunks=new LinkedHashMap<>(); private final WorldStore store;
  private final String world; private final WorldChanges changes;
  public FurnitureManager(WorldStore store, String world, WorldChanges changes) {
    this.store=store; this.world=world; this.changes=changes;
  }

  /**
   * floorDiv rounds negative tiles down: tile -1 lands in chunk -1, not 0. The first request for a
   * chunk reads its saved stations. With a null store the chunk starts empty.
   */
  private Map<Long,State> chunk(int x, int y) {
    int cx=Math.floorDiv(x,32), cy=Math.floorDiv(y,32); long key=ChunkManager.key(cx,cy);
    return chunks.computeIfAbsent(key,k->{ LinkedHashMap<Long,State> m=new LinkedHashMap<>();
      if(store!=null){ var p=store.extra(world,cx,cy); if(!p.isEmpty()) {
        if(!List.of("1","2").contains(p.getProperty("version"))) throw new IllegalStateException("Unsupported station save");
        int n=Integer.parseInt(p.getProperty("count")); if(n<0||n>1024) throw new IllegalStateException("Invalid station count");
        // Each station's properties sit under an index prefix such as "0.x" or "0.slot5". A
        // station whose tile falls outside this chunk aborts the whole load.
        for(int i=0;i<n;i++){ String prefix=i+"."; int sx=Integer.parseInt(p.getProperty(prefix+"x")), sy=Integer.parseInt(p.getProperty(prefix+"y"));
          if(Math.floorDiv(sx,32)!=cx||Math.floorDiv(sy,32)!=cy) throw new IllegalStateException("Wrong station chunk");
          // Version 1 records have 9 storage slots and legacy counters; version 2 records have 27
          // slots and explicit furnace stacks.
          ArrayList<PlayerState.Stack> slots=new ArrayList<>(); for(int j=0;j<(p.getProperty("version").equals("1")?9:CHEST_SLOTS);j++) { String[] v=p.getProperty(prefix+"slot"+j).split(",",-1);
            slots.add(new PlayerState.Stack(v[0],Integer.parseInt(v[1]))); }
          Snapshot s = p.getProperty("version").equals("1") ? new Snapshot(sx,sy,
              Integer.parseInt(p.getProperty(prefix+"raw")), Integer.parseInt(p.getProperty(prefix+"fuel")),
              Integer.parseInt(p.getProperty(prefix+"cooked")), Float.parseFloat(p.getProperty(prefix+"progress")), slots)
            : new Snapshot(sx,sy, Float.parseFloat(p.getProperty(prefix+"progress")), slots,
                readStack(p,prefix+"input"), readStack(p,prefix+"fuelItem"), readStack(p,prefix+"output"),
                Float.parseFloat(p.getProperty(prefix+"burnRemaining")), Float.parseFloat(p.getProperty(prefix+"burnTotal")));
          m.put(ChunkManager.key(sx,sy),new State(s)); } } } return m; }); }
  /**
   * Creates a blank station on first access, so even a read through at() leaves an entry that
   * becomes part of the chunk's next save.
   */
  private State state(int x, int y) { return chunk(x,y).computeIfAbsent(ChunkManager.key(x,y),k->new State(x,y)); }
  public boolean exists(int x, int y, BuildType type) {
    var e=changes.at(x,y,Layer.OBJECT); return e!=null&&e.kind()==type; }
  public Snapshot at(int x, int y) { return state(x,y).snapshot(); }

  /**
   * Writes a version 2 record for every station in the chunk. The chunk key is split back into
   * coordinates as its high and low 32 bits, the same way update reads it.
   */
  private void save(long key, Map<Long,State> map) { if(store==null) return;
    var p=new Properties(); p.setProperty("version","2"); p.setProperty("count",""+map.size()); int i=0;
    for(var s:map.values()){ String prefix=(i++)+"."; p.setProperty(prefix+"x",""+s.x); p.setProperty(prefix+"y",""+s.y); p.setProperty(prefix+"input",s.input.item()+","+s.input.count()); p.setProperty(prefix+"fuelItem",s.fuelItem.item()+","+s.fuelItem.count()); p.setProperty(prefix+"output",s.output.item()+","+s.output.count()); p.setProperty(prefix+"burnRemaining",""+s.burnRemaining); p.setProperty(prefix+"burnTotal",""+s.burnTotal); p.setProperty(prefix+"progress",""+s.progress);
      for(int j=0;j<CHEST_SLOTS;j++) p.setProperty(prefix+"slot"+j,s.storage[j].item()+","+s.storage[j].count()); }
    store.saveExtra(world,(int)(key>>32),(int)key,p); }
  /**
   * Saves the whole chunk the station belongs to, looked up among the loaded chunks.
   */
  private void save(State s) { long key=ChunkManager.key(Math.floorDiv(s.x,32),Math.floorDiv(s.y,32)); save(key,chunks.get(key)); }
  public void saveAll() { for(var e:chunks.entrySet()) save(e.getKey(),e.getValue()); }
  /**
   * Caps the list at 128 stations, taken in chunk-then-station insertion order; any beyond that
   * are left out.
   */
  public java.util.List<Snapshot> snapshots() { ArrayList<Snapshot> out=new ArrayList<>(); for(var c:chunks.values()) for(var s:c.values()) if(out.size()<128) out.add(s.snapshot());
    return java.util.List.copyOf(out); }
  /**
   * Replaces all loaded state with the given list. Chunks built here start as plain maps, so
   * chunk() does not read the store for them while they stay loaded.
   */
  public void replicated(java.util.List<Snapshot> list) { chunks.clear(); for(var s:list) chunks.computeIfAbsent(ChunkManager.key(Math.floorDiv(s.x,32),Math.floorDiv(s.y,32)),k->new LinkedHashMap<>()).put(ChunkManager.key(s.x,s.y),new State(s)); }

  /** Loads stations near players, unloads far chunks and advances cooking in loaded furnaces. */
  public void update(float delta, Collection<Player> players) {
    // NaN, infinite and negative deltas are rejected before any state changes.
    if(!Float.isFinite(delta)||delta<0) throw new IllegalArgumentException("Invalid cooking time");
    // Touch the chunk revisions around every player.
    for(var p:players){ int cx=Math.floorDiv(TerrainCollision.tile(p.x()),32),cy=Math.floorDiv(TerrainCollision.tile(p.y()),32);
      for(int y=cy-1;y<=cy+1;y++) for(int x=cx-1;x<=cx+1;x++) changes.revision(x,y); }
    // Any furnace or chest edit whose centre lies within 2200 pixels of some player (about 34 of
    // the 64-pixel tiles) gets its state created, which also loads its chunk.
    for(var edit:changes.visible()) if(edit.kind()==BuildType.FURNACE||edit.kind()==BuildType.CHEST)
      for(var p:players) if(Math.hypot((edit.x()+.5)*64.0-p.x(),(edit.y()+.5)*64.0-p.y())<2200){ state(edit.x(),edit.y()); break; }
    // An explicit iterator lets far chunks be removed during the walk. A chunk survives only if
    // some player is within two chunks of it on both axes, so a player in chunk (0,0) keeps chunks
    // -2..2 in x and y. With no players, every chunk is saved and dropped.
    var it=chunks.entrySet().iterator();
    while(it.hasNext()){ var entry=it.next(); int cx=(int)(entry.getKey()>>32),cy=(int)(long)entry.getKey();
      if(players.stream().noneMatch(p->Math.abs(Math.floorDiv(TerrainCollision.tile(p.x()),32)-cx)<=2&&Math.abs(Math.floorDiv(TerrainCollision.tile(p.y()),32)-cy)<=2)) { save(entry.getKey(),entry.getValue()); it.remove(); continue; }
      // Only stations whose object edit is still a furnace cook; chests, and stations whose edit
      // is gone, are left as they are.
      for(var s:entry.getValue().values()) if(changes.at(s.x,s.y,Layer.OBJECT)!=null&&changes.at(s.x,s.y,Layer.OBJECT).kind()==BuildType.FURNACE) cook(s,delta); }
  }
  /**
   * Parses an "item,count" value in the form that save writes.
   */
  private static PlayerState.Stack readStack(Properties p, String key) { String[] value=p.getProperty(key).split(",",-1); return new PlayerState.Stack(value[0],Integer.parseInt(value[1])); }
  /**
   * Spends delta in steps bounded by the fuel left and by the time left on the current item, so
   * one long delta can burn several fuels and finish several items. Example: delta 10,
   * burnRemaining 3, a 5-second recipe and progress 4. The first step is 1 and finishes an item;
   * the next step is 2 and exhausts the fuel. The state is saved only when fuel is lit or an item
   * finishes, not on bare progress.
   */
  private void cook(State s, float delta) { boolean changed=false;
    while(delta>.0001f) { var recipe=FurnaceRecipes.find(s.input.item());
      // Cooking stalls once the output would exceed a full stack.
      boolean ready=recipe!=null&&(s.output.empty()||s.output.item().equals(recipe.output()))&&s.output.count()+recipe.count()<=PlayerState.MAX_STACK;
      // Fuel that is already burning keeps burning even when nothing can cook, but a new fuel item
      // is consumed only when a recipe is ready. The .0001 tolerance absorbs float rounding from
      // the subtraction.
      if(s.burnRemaining<=.0001f) { s.burnRemaining=0; if(!ready||s.fuelItem.empty()) break;
        s.burnTotal=s.burnRemaining=FurnaceRecipes.fuelSeconds(s.fuelItem.item());
        s.fuelItem=stack(s.fuelItem.item(),s.fuelItem.count()-1); changed=true; }
      float step=Math.min(delta,s.burnRemaining); if(ready) step=Math.min(step,recipe.seconds()-s.progress);
      // Completion uses the same tolerance, so rounding cannot leave progress just short of
      // recipe.seconds().
      s.burnRemaining-=step; delta-=step; if(ready){ s.progress+=step; if(s.progress>=recipe.seconds()-.0001f) {
        s.input=stack(s.input.item(),s.input.count()-1); s.output=stack(recipe.output(),s.output.count()+recipe.count());
        s.progress=0; changed=true; } } }
    if(changed) save(s); }

  /**
   * Distance is measured in pixels from the tile centre; 192 equals three 64-pixel tiles.
   */
  private void reach(Player p, int x, int y) { if(Math.hypot((x+.5)*64.0-p.x(),(y+.5)*64.0-p.y())>192)
    throw new IllegalArgumentException("Move within 3 tiles to use it."); }
  /** 0=quick-fill up to eight, 1=take output. Manual slots use explicit transfer. */
  public String furnace(Player p, int x, int y, int action) { reach(p,x,y);
    var edit=changes.at(x,y,Layer.OBJECT); if(edit==null||edit.kind()!=BuildType.FURNACE) throw new IllegalArgumentException("Point at a furnace.");
    if(action==1) { transfer(p,x,y,38,AUTO,0); return "Output taken."; }
    if(action!=0) throw new IllegalArgumentException("Invalid furnace action");
    // Each player slot holding meat sends up to eight to input slot 36. After that, only the first
    // coal slot sends a single coal to fuel slot 37.
    for(int i=0;i<PlayerState.ALL_SLOTS;i++) if(p.state().slot(i).item().equals("meat")) transfer(p,x,y,i,36,Math.min(8,p.state().slot(i).count()));
    for(int i=0;i<PlayerState.ALL_SLOTS;i++) if(p.state().slot(i).item().equals("coal")) { transfer(p,x,y,i,37,1); break; }
    return "Cooking."; }

  /** Moves or settles by min(amount,count); amount zero means whole stack. */
  public int transfer(Player p, int x, int y, int source, int target, int amount) { reach(p,x,y);
    var edit=changes.at(x,y,Layer.OBJECT); if(edit==null||edit.kind()!=BuildType.CHEST&&edit.kind()!=BuildType.FURNACE)
      throw new IllegalArgumentException("Point at storage or a furnace."); int end=edit.kind()==BuildType.CHEST?63:39;
    if(source<0||source>=end||target<0||(target>=end&&target!=AUTO)||amount<0||amount>PlayerState.MAX_STACK) throw new IllegalArgumentException("Invalid transfer");
    var s=state(x,y); var from=get(p.state(),s,source,edit.kind()); if(from.empty()||source==target) return 0;
    int moved, count=amount==0?from.count():Math.min(amount,from.count());
    // From a station slot, AUTO tries the player's slots from SLOTS upward first, then the slots
    // below SLOTS. From a player slot, it tries every station slot that accepts the item. Pass 0
    // only tops up stacks of the same item and pass 1 fills empty slots, so existing stacks are
    // merged before new ones start.
    if(target==AUTO) { ArrayList<Integer> destinations=new ArrayList<>();
      if(source>=PlayerState.ALL_SLOTS) { for(int i=PlayerState.SLOTS;i<PlayerState.ALL_SLOTS;i++) destinations.add(i); for(int i=0;i<PlayerState.SLOTS;i++) destinations.add(i); }
      else for(int i=PlayerState.ALL_SLOTS;i<end;i++) if(accept(edit.kind(),i,from)) destinations.add(i);
      moved=0; for(int pass=0;pass<2;pass++) for(int index:destinations) { var to=get(p.state(),s,index,edit.kind());
        if(pass==0?(to.empty()||!to.item().equals(from.item())):!to.empty()) continue;
        int n=Math.min(count-moved,PlayerState.MAX_STACK-to.count()); if(n<=0) continue;
        put(p.state(),s,index,stack(from.item(),to.count()+n),edit.kind()); moved+=n; }
      // Nothing has been written when moved is 0, so throwing here leaves both sides unchanged.
      if(moved==0) throw new IllegalArgumentException("No suitable free slot.");
      put(p.state(),s,source,stack(from.item(),from.count()-moved),edit.kind());
    } else {
      var to=get(p.state(),s,target,edit.kind());
      // The output slot accepts only an empty stack, so any item sent there gets the take-only
      // message.
      if(!accept(edit.kind(),target,from)) throw new IllegalArgumentException(target==38?"The output slot is take-only.":"That item cannot go here.");
      // Merging moves only what fits under MAX_STACK. A full target returns 0 without saving.
      if(to.empty()||to.item().equals(from.item())){ moved=Math.min(count,PlayerState.MAX_STACK-to.count()); if(moved==0) return 0;
        put(p.state(),s,target,stack(from.item(),to.count()+moved),edit.kind()); put(p.state(),s,source,stack(from.item(),from.count()-moved),edit.kind()); }
      else { if(count!=from.count()||!accept(edit.kind(),source,to)) throw new IllegalArgumentException("Cannot swap these stacks.");
        put(p.state(),s,target,from,edit.kind()); put(p.state(),s,source,to,edit.kind()); moved=count; } }
    save(s); return moved; }

  /** Hands min(amount,count) of a slot to the destination; amount zero means whole stack. */
  public void discard(Player p, int x, int y, int source, int amount, Consumer<PlayerState.Stack> destination) { reach(p,x,y);
    var e=changes.at(x,y,Layer.OBJECT); if(e==null||e.kind()!=BuildType.CHEST&&e.kind()!=BuildType.FURNACE) throw new IllegalArgumentException("Storage was removed.");
    int end=e.kind()==BuildType.CHEST?63:39; if(source<0||source>=end||amount<0||amount>PlayerState.MAX_STACK) throw new IllegalArgumentException("Invalid discard slot");
    var s=state(x,y); var c=get(p.state(),s,source,e.kind()); if(c.empty()) return;
    int count=amount==0?c.count():Math.min(amount,c.count()); destination.accept(new PlayerState.Stack(c.item(),count));
    put(p.state(),s,source,stack(c.item(),c.count()-count),e.kind()); save(s); }
  /**
   * Empty stacks, player slots and chest slots take anything. Furnace slot 36 takes only recipe
   * inputs, 37 only fuels, and 38 only an empty stack.
   */
  private static boolean accept(BuildType kind, int index, PlayerState.Stack s) {
    if(s.empty()) return true; if(index<36) return true; if(kind==BuildType.CHEST) return true; return index==36?FurnaceRecipes.find(s.item())!=null:index==37&&FurnaceRecipes.fuelSeconds(s.item())>0; }
  private static PlayerState.Stack get(PlayerState p, State s, int i, BuildType kind) { return i<36?p.slot(i):
    kind==BuildType.CHEST?s.storage[i-36]:i==36?s.input:i==37?s.fuelItem:s.output; }
  /**
   * Changing the item in the input slot resets progress, so time cooked on one item never carries
   * over to another.
   */
  private static void put(PlayerState p, State s, int i, PlayerState.Stack v, BuildType kind) { if(i<36) p.replace(i,v);
    else if(kind==BuildType.CHEST) s.storage[i-36]=v; else if(i==36){ if(!s.input.item().equals(v.item())) s.progress=0; s.input=v; }
    else if(i==37) s.fuelItem=v; else s.output=v; }

  /**
   * Exposes 18 slots over the first nine storage cells. Slots 0–8 swap the player's selected slot
   * with that cell. Slots 9–17 move the whole cell into the bag, refusing if the bag cannot hold
   * all of it.
   */
  public void chest(Player p, int x, int y, int slot) { reach(p,x,y); var e=changes.at(x,y,Layer.OBJECT);
    if(e==null||e.kind()!=BuildType.CHEST||slot<0||slot>=18) throw new IllegalArgumentException("Invalid chest slot"); var s=state(x,y);
    if(slot>=9){ int cell=slot-9; var stack=s.storage[cell]; if(stack.empty()) return;
      if(p.state().capacity(stack.item())<stack.count()) throw new IllegalArgumentException("Make room in your bag for this stack.");
      p.state().give(stack.item(),stack.count()); s.storage[cell]=new PlayerState.Stack("",0); save(s); return; }
    var held=p.state().slot(p.state().selected()); p.state().replace(p.state().selected(),s.storage[slot]); s.storage[slot]=held; save(s); }
  /** Fills an empty chest with loot. */
  public void seedChest(int x, int y, java.util.List<PlayerState.Stack> loot) {
    // Every storage slot is checked first, so an occupied chest is rejected before any loot is
    // written. Loot fills slots from 0, with no reach or object check.
    if(loot.size()>CHEST_SLOTS) throw new IllegalArgumentException("Chest has 27 slots"); var s=state(x,y);
    for(var slot:s.storage) if(!slot.empty()) throw new IllegalArgumentException("Never overwrite occupied storage");
    for(int i=0;i<loot.size();i++) s.storage[i]=loot.get(i); save(s); }
  private void refund(PlayerState p, State s) { for(var item:java.util.List.of(s.input,s.fuelItem,s.output)) if(!item.empty()) p.give(item.item(),item.count());
    for(var v:s.storage) if(!v.empty()) p.give(v.item(),v.count()); }
  /**
   * Collects storage stacks, then input, fuel and output, and removes the station before saving
   * its chunk. A tile with no station yields an empty list, since state() first creates a blank
   * one.
   */
  public java.util.List<PlayerState.Stack> destroy(int x, int y) {
    var state=state(x,y); var out=new ArrayList<PlayerState.Stack>(); for(var stack:state.storage) if(!stack.empty()) out.add(stack);
    for(var stack:java.util.List.of(state.input,state.fuelItem,state.output)) if(!stack.empty()) out.add(stack);
    var map=chunk(x,y); map.remove(ChunkManager.key(x,y)); save(ChunkManager.key(Math.floorDiv(x,32),Math.floorDiv(y,32)),map);
    return out;
  }
  /**
   * Dry-runs the removal on a restored copy of the player's state, so any failure from give
   * surfaces before the real inventory changes. Each distinct edit covering the cells counts once,
   * survival mode adds its material cost, and each station's contents are refunded once. The
   * returned action refunds only station contents to the real player, then removes each station
   * and saves its chunk.
   */
  public Runnable prepareRemoval(Player player, BuildType selected, List<int[]> cells) {
    PlayerState probe=new PlayerState(); probe.restore(player.state().snapshot()); var states=new ArrayList<State>(); var edits=new LinkedHashSet<WorldEdit>();
    for(var cell:cells){ var edit=changes.covering(cell[0],cell[1],selected.layer()); if(edit==null||!edits.add(edit)) continue;
      if(player.state().mode()==GameMode.SURVIVAL) probe.give(edit.kind().material,edit.kind().cost);
      if(edit.kind()==BuildType.CHEST||edit.kind()==BuildType.FURNACE){
        var state=state(edit.x(),edit.y()); if(!states.contains(state)){ states.add(state); refund(probe,state); } } }
    return()->{ for(var s:states){ refund(player.state(),s); var map=chunk(s.x,s.y); map.remove(ChunkManager.key(s.x,s.y));
      save(ChunkManager.key(Math.floorDiv(s.x,32),Math.floorDiv(s.y,32)),map); } };
  }
}
