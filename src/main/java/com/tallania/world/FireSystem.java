/*
 * Keeps burning tiles as Flame records grouped by 32-tile chunk, loading each chunk's list lazily
 * from the world store and saving it back when the chunk unloads or on saveAll. Players light
 * fires through ignite, which moves the click to the root of a burnable decoration and calls add.
 * Each update then loads chunks around players, ages flames in half-step batches, spreads them to
 * flammable tiles, burns out wood at age 12 and hurts nearby survival players. Total flames across
 * loaded chunks are capped at 128.
 */
package com.tallania.world;

import com.tallania.construction.BuildType;
import com.tallania.construction.Layer;
import com.tallania.construction.WorldChanges;
import com.tallania.construction.WorldEdit;
import com.tallania.player.GameMode;
import com.tallania.player.Player;
import com.tallania.save.WorldStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public final class FireSystem {
    /**
     * One burning tile; age grows in the units of update's delta and is capped at 20 there, so the
     * constructor's range also rejects corrupt saves.
     */
    public record Flame(int x, int y, float age) {
        public Flame {
            if (Math.abs((long) x) > 2_000_000_000L || Math.abs((long) y) > 2_000_000_000L || !Float.isFinite(age) || age < 0 || age > 20f)
                throw new IllegalArgumentException("Invalid fire");
        }
    }
    /**
     * The four axis directions at distances 1, 2 and 3, plus the four diagonals at distance 2, so
     * fire can jump small gaps.
     */
    private static final int[][] SPREAD = {{-1,0},{1,0},{0,1},{0,-1},{-2,0},{2,0},{0,2},{0,-2},{-3,0},{3,0},{0,3},{0,-3},{-2,-2},{-2,2},{2,-2},{2,2}};
    /**
     * Only chunks present in this map count as loaded; burning, snapshots and the 128 cap see
     * nothing else.
     */
    private final Map<Long, List<Flame>> cells = new LinkedHashMap<>();
    private final WorldStore store; private final String world; private final WorldChanges changes; private final ChunkManager chunks; private float timer;
    /**
     * Time each Player object must wait before fire can hurt it again, keyed by identity.
     */
    private final Map<Player, Float> damageCooldown = new IdentityHashMap<>();

    public FireSystem(WorldStore store, String world, WorldChanges changes, ChunkManager chunks) {
        this.store = store; this.world = world; this.changes = changes; this.chunks = chunks;
    }

    /**
     * Returns the chunk's live list, built on first use from the saved "fires" properties; a bad
     * version, a count outside 0..128, or a flame whose floorDiv by 32 lands elsewhere (x = -1
     * belongs to chunk -1) fails the load.
     */
    private List<Flame> chunk(int cx, int cy) {
        return cells.computeIfAbsent(ChunkManager.key(cx, cy), key -> {
            ArrayList<Flame> list = new ArrayList<>();
            if (store != null) {
                var p = store.extra(world, cx, cy, "fires"); if (!p.isEmpty()) {
                if (!"1".equals(p.getProperty("version"))) throw new IllegalStateException("Unsupported fire save");
                int n = Integer.parseInt(p.getProperty("count")); if (n < 0 || n > 128) throw new IllegalStateException("Invalid fire count");
                for (int i = 0; i < n; i++) { var f = new Flame(Integer.parseInt(p.getProperty(i+".x")),Integer.parseInt(p.getProperty(i+".y")),Float.parseFloat(p.getProperty(i+".age"))); if (Math.floorDiv(f.x,32)!=cx||Math.floorDiv(f.y,32)!=cy) throw new IllegalStateException("Wrong fire chunk"); list.add(f); }}
            }
            return list;
        });
    }
    /**
     * The chunk coordinates are read back out of the key as its high and low 32 bits.
     */
    private void save(long key, List<Flame> list) {
        if (store==null) return; var p=new Properties(); p.setProperty("version","1"); p.setProperty("count",""+list.size());
        for(int i=0;i<list.size();i++){var f=list.get(i); p.setProperty(i+".x",""+f.x);p.setProperty(i+".y",""+f.y);p.setProperty(i+".age",""+f.age);} store.saveExtra(world,(int)(key>>32),(int)key,p,"fires");
    }
    public void saveAll() { for (var e: cells.entrySet()) save(e.getKey(), e.getValue()); }
    /**
     * Clears loaded chunks only; flames saved for unloaded chunks stay on disk.
     */
    public void extinguishAll() { for (var e: cells.entrySet()) {e.getValue().clear(); save(e.getKey(), e.getValue());} }
    /**
     * Copies at most 128 flames in chunk insertion order; add uses its size as the global cap.
     */
    public List<Flame> snapshots() { ArrayList<Flame> out=new ArrayList<>(); for (var l: cells.values()) for (Flame f: l) if (out.size()<128) out.add(f); return List.copyOf(out); }
    /**
     * Rebuilds the loaded set from a received list, grouping flames by chunk through chunk().
     */
    public void replicated(List<Flame> list) { cells.clear(); for (Flame f: list) chunk(Math.floorDiv(f.x,32),Math.floorDiv(f.y,32)).add(f); }
    /**
     * A tile burns if it has a generated decoration of one of the first eight types that no edit
     * removed, or any placed edit with a non-negative type whose kind is wood.
     */
    public boolean flammable(int x, int y) {
        byte d = changes.removed(x, y) ? 0 : chunks.decoration(x, y); if (d > 0 && DecorationType.ALL[d - 1].ordinal() < 8) return true;
        for (Layer l: Layer.values()) { var e=changes.at(x,y,l); if (e!=null&&e.type()>=0&&wood(e.kind())) return true; } return false;
    }
    /**
     * Build types tied to a decoration follow the same first-eight rule; the rest burn only if
     * listed.
     */
    private static boolean wood(BuildType t) {
        if (t.decoration()!=null) return t.decoration().ordinal()<8;
        return switch(t){case FARMLAND,CROP,RIPE_CROP,FEEDER,BRIDGE,MARKET,FLOOR,WOOD_WALL,DOOR,FENCE,GATE,TABLE,CHAIR,WOOD_ROOF,DARK_FLOOR,STAIRS_UP,STAIRS_DOWN,CHEST,BED->true;default->false;};
    }
    public void ignite(Player p, int x, int y) {
        if (!p.state().slot(p.state().selected()).item().equals("spark_striker")) throw new IllegalArgumentException("Hold a spark striker to light it.");
        // Reach is 256 pixels, four 64-pixel tiles, measured from the tile centre.
        if (Math.hypot((x + 0.5)*64 - p.x(), (y + 0.5)*64 - p.y()) > 256) throw new IllegalArgumentException("Move closer to light it.");
        // A rift gate covering the tile is re-put with the last two edit fields set to 0 and true
        // and nothing is lit; this runs before the water check.
        var gate=changes.covering(x,y,Layer.STRUCTURE); if (gate!=null&&gate.kind()==BuildType.RIFT_GATE) { changes.put(new WorldEdit(gate.x(),gate.y(),gate.type(),0,true)); return; }
        if (chunks.terrain(x,y)==0) throw new IllegalArgumentException("Water will not burn.");
        int[] root=target(x,y); add(root[0],root[1]); saveAll();
    }
    /**
     * Scans roots in columns x-2..x+2 and rows y-4..y+1 for a burnable decoration whose box holds
     * the clicked centre, keeping the nearest root. Example: click (10,10) gives 672,672; a root
     * at (10,12) with width 100, height 192, footY 32 has rootY 800 and box 640..832, so it wins
     * at distance 128. Falls back to the clicked tile.
     */
    public int[] target(int x, int y) {
        double px=(x+.5)*64, py=(y+.5)*64; double best=Double.MAX_VALUE; int bx=x, by=y;
        for(int yy=y-4;yy<=y+1;yy++)for(int xx=x-2;xx<=x+2;xx++){DecorationType d=null;var placed=changes.at(xx,yy,Layer.OBJECT);if(placed!=null&&placed.kind()!=null)d=placed.kind().decoration();if(d==null&&!changes.removed(xx,yy)){byte id=chunks.decoration(xx,yy);if(id>0)d=DecorationType.ALL[id-1];}if(d==null||d.ordinal()>=8)continue;double rootX=(xx+.5)*64,rootY=(yy+.5)*64;double bottom=rootY-(d.height-d.footY);if(Math.abs(px-rootX)<d.width/2f&&py>=bottom&&py<=bottom+d.height){double dist=Math.hypot(px-rootX,py-rootY);if(dist<best){best=dist;bx=xx;by=yy;}}}
        return new int[]{bx,by};
    }
    public byte decoration(int x, int y) { return chunks.decoration(x, y); }
    /**
     * Looks only at loaded chunks, so a flame in an unloaded chunk reads as not burning.
     */
    public boolean burning(double x, double y) { int tx = TerrainCollision.tile(x), ty = TerrainCollision.tile(y); var list = cells.get(ChunkManager.key(Math.floorDiv(tx, 32), Math.floorDiv(ty, 32))); return list != null && list.stream().anyMatch(f -> f.x == tx && f.y == ty); }
    public void add(int x, int y) {
        // Refuses new flames once 128 are loaded; a tile already burning is neither duplicated nor
        // reset to age 0.
        if (snapshots().size() >= 128) return;
        var list = chunk(Math.floorDiv(x, 32), Math.floorDiv(y, 32));
        if (list.stream().noneMatch(f -> f.x==x&&f.y==y)) list.add(new Flame(x,y,0));
    }
    public void update(float delta, Collection<Player> players, float rain) {
        // Loads the 3x3 chunks around every player and counts down cooldowns each call, forgetting
        // players no longer passed in.
        for(var p:players){int cx=Math.floorDiv(TerrainCollision.tile(p.x()),32),cy=Math.floorDiv(TerrainCollision.tile(p.y()),32);for(int yy=cy-1;yy<=cy+1;yy++)for(int xx=cx-1;xx<=cx+1;xx++)chunk(xx,yy);damageCooldown.put(p,Math.max(0,damageCooldown.getOrDefault(p,0f)-delta));} damageCooldown.keySet().retainAll(players);
        // Fire steps run once at least 0.5 has built up, using all of it as dt so slow frames
        // don't slow burning.
        timer += delta; if (timer < .5f) return; float dt=timer; timer=0; ArrayList<int[]> spread=new ArrayList<>();
        for (var it=cells.entrySet().iterator();it.hasNext();) {
            var e=it.next(); int cx=(int)(e.getKey()>>32), cy=(int)(long)e.getKey();
            // Chunks with no player within two chunks are saved and dropped; loading reaches only
            // one, so a chunk two away stays until the player moves further. Walking backwards
            // lets remove(i) skip nothing.
            boolean nearby=players.stream().anyMatch(p->Math.abs(Math.floorDiv(TerrainCollision.tile(p.x()),32)-cx)<=2&&Math.abs(Math.floorDiv(TerrainCollision.tile(p.y()),32)-cy)<=2); if(!nearby){save(e.getKey(),e.getValue());it.remove();continue;} var list=e.getValue(); for(int i=list.size()-1;i>=0;i--){var f=list.get(i);float age=Math.min(20,f.age+dt);
            // Rain above 0.3 only puts a flame out; reaching age 12 also removes a generated
            // burnable decoration with a type -1 edit and erases placed wood on every layer.
            if(rain>.3f||age>=12){ if(age>=12){if(!changes.removed(f.x,f.y)&&chunks.decoration(f.x,f.y)>0&&DecorationType.ALL[chunks.decoration(f.x,f.y)-1].ordinal()<8)changes.put(new WorldEdit(f.x,f.y,-1,0,false));for(Layer l:Layer.values()){var placed=changes.at(f.x,f.y,l);if(placed!=null&&placed.type()>=0&&wood(placed.kind()))changes.erase(placed);}} list.remove(i); continue;}
            // Spreads from flammable tiles when floor(age*2) is a multiple of 4 (ages 0-0.5,
            // 2-2.5, ...); seed 902+(long)(age/2) fixes each tile's roll per band, age 2.2 giving
            // 903. Targets are queued because add can insert into cells mid-iteration.
            list.set(i,new Flame(f.x,f.y,age)); if(flammable(f.x,f.y)&&(int)(age*2)%4==0) for(int[] d:SPREAD){int x=f.x+d[0],y=f.y+d[1]; if(flammable(x,y)&&chunks.generator().random(x,y,902+(long)(age/2))<.45)spread.add(new int[]{x,y});}
            // Survival players within 48 pixels of a flame centre lose 2 health, not below 0, then
            // wait a cooldown of 1, so several flames hurt once per cooldown.
            for(var p:players) if(p.state().mode()==GameMode.SURVIVAL&&damageCooldown.getOrDefault(p,0f)==0&&Math.hypot(p.x()-(f.x+.5)*64,p.y()-(f.y+.5)*64)<48){p.state().health(Math.max(0,p.state().health()-2));p.hurt();damageCooldown.put(p,1f);} }
        } for(var s:spread) add(s[0],s[1]);
    }
}
