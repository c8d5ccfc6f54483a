/*
 * Runs the sandbox actions for one storey: the F-key use action (harvesting, mine shafts,
 * supplying feeders and towers, fishing, grappling, boss idols) and a once-per-second update that
 * grows crops, turns ditches into channels, runs feeders, towers and spike traps, lays out cave
 * rooms and lets hostile creatures bite nearby prey. Per-building state lives in one Properties
 * object per chunk, cached in metadata, keyed by "name:x,y" strings and read from or written to
 * the world store under "sandbox". During update, saves are held in a dirty map and written once
 * in a finally block. Player cooldowns and fishing casts are tracked by object identity, pruned to
 * the current players and dropped when the clock runs backwards.
 */
package com.tallania.world;

import com.badlogic.gdx.utils.Array;
import com.tallania.animal.Sheep;
import com.tallania.construction.BuildType;
import com.tallania.construction.Layer;
import com.tallania.construction.WorldChanges;
import com.tallania.construction.WorldEdit;
import com.tallania.creature.Creature;
import com.tallania.player.GameMode;
import com.tallania.player.Player;
import com.tallania.player.PlayerState;
import com.tallania.save.WorldStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.IntFunction;

public final class SandboxSystem {
    private final WorldStore store;
    private final String world;
    private final StoreySystem.Space room;
    /**
     * Cache of per-chunk sandbox Properties, keyed by ChunkManager.key of the chunk coordinates;
     * update evicts entries whose chunk is no longer loaded.
     */
    private final Map<Long, Properties> metadata = new HashMap<>();
    /**
     * Game time before which use refuses the player with "Wait a moment."; missing entries default
     * to -1.0, so a first use always passes.
     */
    private final IdentityHashMap<Player, Double> cooldown = new IdentityHashMap<>();
    /**
     * A pending fishing cast: where the player stood, when the bite window opens and closes, and
     * whether the BITE message has been sent.
     */
    private record Cast(double x, double y, double bite, double expires, boolean announced) {}
    private final IdentityHashMap<Player, Cast> casts = new IdentityHashMap<>();
    public final ExplosiveSystem explosives;
    /**
     * tick gathers frame deltas until at least one second has passed; batching sends save into the
     * dirty map instead of the store.
     */
    private double lastTime = Double.NEGATIVE_INFINITY; private float tick; private boolean batching;
    // A clock that runs backwards (e.g. a reloaded world) invalidates cooldowns and pending casts.
    private void observeTime(double time){ if(time<lastTime){cooldown.clear();casts.clear();} lastTime=time; }
    /**
     * Chunks saved during a batched update, in insertion order, flushed together when batching
     * ends.
     */
    private final Map<Long, Properties> dirty = new LinkedHashMap<>();
    /**
     * The explosive system receives drainSupplies, so a destroyed feeder or tower returns its
     * stored wheat or arrows.
     */
    public SandboxSystem(WorldStore store,String world,StoreySystem.Space room) { this.store=store;this.world=world;this.room=room;this.explosives=new ExplosiveSystem(room,this::drainSupplies,store,world); }
    /**
     * Cells map to 32-tile chunks with floorDiv, so negative cells land in the right chunk: x = -1
     * gives chunk -1, not 0.
     */
    private Properties data(int x,int y){ long k=ChunkManager.key(Math.floorDiv(x,32),Math.floorDiv(y,32));
        // The long key is split back into chunk x (high 32 bits) and chunk y (low 32 bits) for the
        // store lookup.
        return metadata.computeIfAbsent(k,n->{ Properties p=store==null?new Properties():store.extra(world,(int)(n>>32),(int)(long)n,"sandbox");
            // A non-empty save without version "1" is rejected; new and loaded data are both
            // stamped with version "1".
            if(!p.isEmpty()&&!"1".equals(p.getProperty("version"))) throw new IllegalStateException("Unsupported sandbox save");p.setProperty("version","1");return p;}); }
    /**
     * Outside a batch the chunk is written straight away; inside one only the latest Properties
     * per chunk is kept.
     */
    private void save(int x,int y,Properties p){ if(batching){dirty.put(ChunkManager.key(Math.floorDiv(x,32),Math.floorDiv(y,32)),p);return;} if(store!=null)store.saveExtra(world,Math.floorDiv(x,32),Math.floorDiv(y,32),p,"sandbox"); }
    /**
     * Builds per-cell property names, e.g. key("food",4,-2) gives "food:4,-2".
     */
    private String key(String name,int x,int y){ return name+":"+x+","+y; }
    /**
     * A missing property reads as 0, so fresh buildings start with no growth, food or work time.
     */
    private double number(Properties p,String k){ return Double.parseDouble(p.getProperty(k,"0")); }
    /**
     * Clears the growth, food and work entries of a cell, so a rebuilt or removed building starts
     * from zero.
     */
    public void placed(BuildType type,int x,int y){ Properties p=data(x,y);p.remove(key("growth",x,y));p.remove(key("food",x,y));p.remove(key("work",x,y));save(x,y,p); }
    /**
     * Adds up the stored food of every matching feeder or tower cell into one refund per resource,
     * e.g. two feeders holding 5 and 7 give 12 wheat.
     */
    public void removeSupplies(Player player,BuildType type,List<int[]> cells,Runnable removal){ PlayerState.Snapshot before=player.state().snapshot(); LinkedHashMap<String,Integer> refunds=new LinkedHashMap<>(); for(int[]c:cells){WorldEdit e=room.changes().at(c[0],c[1],Layer.OBJECT); if(e!=null&&e.kind()==type&&(type==BuildType.FEEDER||type==BuildType.TOWER)){int count=(int)number(data(c[0],c[1]),key("food",c[0],c[1])); if(count>0)refunds.merge(type==BuildType.FEEDER?"wheat":"arrow",count,Integer::sum);}}
        // Refund and removal succeed or fail together: on any exception the player's inventory is
        // rolled back. Cell metadata is cleared only after both succeed.
        try{grant(player,refunds); removal.run();}catch(RuntimeException failure){player.state().restore(before);throw failure;} for(int[]c:cells)placed(type,c[0],c[1]); }
    /**
     * Held items that have their own action in use; when one is held, a nearby non-shaft building
     * is ignored except for wheat and rope_ladder.
     */
    public static boolean tool(String held){return Set.of("fishing_rod","grappling_hook","rope_ladder","guardian_idol","ember_idol","wheat").contains(held);}
    /**
     * Looks for the nearest ripe crop, shaft, feeder or tower within 112 px (tiles are 64 px). A
     * tower is measured from a point two tiles right of and half a tile above its corner tile. A
     * shaft in range beats any closer building.
     */
    public static WorldEdit nearby(Player p,WorldChanges changes){WorldEdit best=null,shaft=null;double distance=112,shaftDistance=112;for(WorldEdit e:changes.visible()){if(e.kind()!=BuildType.RIPE_CROP&&e.kind()!=BuildType.MINE_SHAFT&&e.kind()!=BuildType.FEEDER&&e.kind()!=BuildType.TOWER)continue;double d=Math.hypot((e.x()+(e.kind()==BuildType.TOWER?2.5:.5))*64.0-p.x(),(e.y()+(e.kind()==BuildType.TOWER?-.5:.5))*64.0-p.y());if(e.kind()==BuildType.MINE_SHAFT&&d<shaftDistance){shaft=e;shaftDistance=d;}if(d<distance){best=e;distance=d;}}return shaft!=null?shaft:best;}
    /**
     * Only survival mode uses up items; other modes get the action for free.
     */
    private void consume(Player p,String id,int n){ if(p.state().mode()==GameMode.SURVIVAL)p.state().consume(id,n); }
    /**
     * Checks the capacity of each item before giving it and rolls back partial gifts on failure,
     * so a multi-item reward is all-or-nothing.
     */
    private void grant(Player p,Map<String,Integer>items){PlayerState.Snapshot before=p.state().snapshot();try{for(Map.Entry<String,Integer>e:items.entrySet()){if(p.state().capacity(e.getKey())<e.getValue())throw new IllegalArgumentException("Make room in your bag first.");p.state().give(e.getKey(),e.getValue());}}catch(RuntimeException failed){p.state().restore(before);throw failed;}}
    /**
     * Handles one F press at tile (x,y) and returns the message to show. The checks run in order:
     * building first, then held item. floors supplies the storey for a level when travelling.
     */
    public String use(Player p,int x,int y,double time,IntFunction<StoreySystem.Space> floors){observeTime(time);
        // The 0.4 s cooldown is set before any outcome, so a failed attempt also starts it.
        if(p.carrying())throw new IllegalArgumentException("Put the sheep down first."); if(time<cooldown.getOrDefault(p,-1.0))return "Wait a moment."; cooldown.put(p,time+.4);
        String held=p.state().slot(p.state().selected()).item();
        WorldEdit nearby=nearby(p,room.changes()); if(nearby!=null&&nearby.kind()!=BuildType.MINE_SHAFT&&tool(held)&&!held.equals("wheat")&&!held.equals("rope_ladder"))nearby=null;
        // The ripe crop edit is erased and its cell metadata cleared after the reward is granted;
        // a full bag throws before anything is erased.
        if(nearby!=null&&nearby.kind()==BuildType.RIPE_CROP){grant(p,Map.of("wheat",3,"wheat_seed",2));room.changes().erase(nearby);placed(BuildType.CROP,nearby.x(),nearby.y());return "Harvested 3 wheat and 2 seeds. Replant, bake bread, feed animals or trade.";}
        // Underground, a rotation-1 shaft climbs one level (from -2 straight to 0) and any other
        // goes one deeper, e.g. from -3 to -4. The message shows depth as -storey-1, so storey -2
        // reads as cavern depth 1.
        if(nearby!=null&&nearby.kind()==BuildType.MINE_SHAFT){int level=room.level()==0?-2:room.level()+1;if(nearby.rotation()==1)level=room.level()==-2?0:room.level()-1;if(room.level()<0)level=nearby.rotation()==1?(room.level()==-2?0:room.level()+1):room.level()-1;travel(p,nearby.x(),nearby.y(),level,floors,false);return "Entered "+(p.storey()==0?"the surface":"cavern depth "+(-p.storey()-1))+". F at the ladder to return.";}
        // Supplies at most 8 per press, capped at 32 in total. Example: stored 28, carrying 20
        // gives min(32-28, 8) = 4. In creative mode 8 is offered without needing the item, and
        // consume takes nothing.
        if(nearby!=null&&(nearby.kind()==BuildType.FEEDER||nearby.kind()==BuildType.TOWER)){String resource=nearby.kind()==BuildType.FEEDER?"wheat":"arrow"; if(p.state().mode()!=GameMode.CREATIVE&&p.state().count(resource)==0)throw new IllegalArgumentException("Bring "+resource+" to supply this building."); Properties d=data(nearby.x(),nearby.y());String k=key("food",nearby.x(),nearby.y());int current=(int)number(d,k);int amount=Math.min(32-current,p.state().mode()==GameMode.CREATIVE?8:Math.min(8,p.state().count(resource)));if(amount<=0)return"Already fully supplied (32).";consume(p,resource,amount);d.setProperty(k,""+(current+amount));save(nearby.x(),nearby.y(),d);return"Supplied "+amount+" "+resource+". "+(nearby.kind()==BuildType.FEEDER?"Two trusted animals nearby will breed; each new animal costs 2 wheat.":"The tower fires on nearby hostiles; one arrow per shot.");}
        if(held.equals("wheat"))return room.creatures().feed(p,room.collision());
        // New shafts are allowed only on a non-underground generator at level 0 or -2 to -7. They
        // go from 0 to -2, otherwise one level down, and cost 2 rope ladders.
        if(held.equals("rope_ladder")){if(room.chunks().generator().underground()||room.level()>0||room.level()==-1||room.level()<=-8)throw new IllegalArgumentException("Open mine shafts on the surface or cave floor (depth limit 7).");int tx=TerrainCollision.tile(p.x()),ty=TerrainCollision.tile(p.y());int level=room.level()==0?-2:room.level()-1;travel(p,tx,ty,level,floors,true);return"Opened a mine shaft. Dig rock, find buried loot, or build an underground base. F at the ladder to return.";}
        // Pixel centre of the target tile.
        double tx=(x+.5)*64.0,ty=(y+.5)*64.0;
        if(held.equals("fishing_rod"))return fish(p,time,x,y);
        // Landing must be 64–384 px away, standable and reachable by a clear straight line. The 1
        // s cooldown replaces the 0.4 s one set above.
        if(held.equals("grappling_hook")){double distance=Math.hypot(tx-p.x(),ty-p.y()); if(distance<64.0||distance>384.0||!room.collision().canStand(tx,ty,p.state().count("tide_boots")>0))throw new IllegalArgumentException("Point at a clear landing 1–6 tiles away."); if(!clear(p.x(),p.y(),tx,ty))throw new IllegalArgumentException("The hook cannot pass through trees, rocks or walls."); p.cancelDash();p.teleport(tx,ty);cooldown.put(p,time+1);return"Grappled to the far bank.";}
        if(held.equals("mining_bomb"))return"Left-click to light and throw dynamite. Move away before the fuse burns down.";
        if(!held.equals("guardian_idol")&&!held.equals("ember_idol"))return"F: harvest ripe wheat, use a mine ladder, or supply a feeder/tower. Hold a sandbox tool for its action.";
        // Idols need a target 128–320 px away, i.e. 2–5 tiles.
        if(Math.hypot(tx-p.x(),ty-p.y())<128.0||Math.hypot(tx-p.x(),ty-p.y())>320.0)throw new IllegalArgumentException("Point at an arena 2–5 tiles away.");
        // Only one living boss may exist in this storey's creature list at a time.
        for(Creature c:room.creatures().all())if(c.boss()&&c.health>0)throw new IllegalArgumentException("A summoned boss is already nearby.");
        // Every tile of the 3x3 square around the target must be standable.
        for(int yy=y-1;yy<=y+1;yy++)for(int xx=x-1;xx<=x+1;xx++)if(!room.collision().canStand((xx+.5)*64.0,(yy+.5)*64.0))throw new IllegalArgumentException("The boss needs a clear 3x3 arena.");
        // The idol is taken before summoning and given back if the summon throws.
        PlayerState.Snapshot before=p.state().snapshot();try{consume(p,held,1);room.creatures().summon(held.equals("guardian_idol")?Creature.Kind.GUARDIAN:Creature.Kind.CINDER_LORD,tx,ty,room.chunks(),room.collision());}catch(RuntimeException failure){p.state().restore(before);throw failure;} return"Boss summoned! Watch the windup, dodge the strike, and claim its rare equipment.";
    }
    /**
     * Returns the stored supplies of a feeder or tower and clears the cell's metadata for any
     * building kind; other kinds return an empty map.
     */
    public Map<String,Integer>drainSupplies(WorldEdit e){ Properties p=data(e.x(),e.y());int count=(int)number(p,key("food",e.x(),e.y()));placed(e.kind(),e.x(),e.y());return count>0&&(e.kind()==BuildType.FEEDER||e.kind()==BuildType.TOWER)?Map.of(e.kind()==BuildType.FEEDER?"wheat":"arrow",count):Map.of(); }
    /**
     * Samples the segment about every 8 px, skipping both ends. Example: 40 px gives 5 steps and
     * checks 4 inner points. A zero-length segment returns true.
     */
    public boolean clear(double x,double y,double tx,double ty){int steps=(int)Math.ceil(Math.hypot(tx-x,ty-y)/8.0);for(int n=1;n<steps;n++)if(!room.collision().canStand(x+(tx-x)*n/steps,y+(ty-y)*n/steps,true))return false;return true;}
    /**
     * Order matters: every check that can throw runs before items are used or edits are placed. A
     * surface landing scans square rings of radius 0 to 8 tiles and takes the first standable
     * tile. Only a non-surface destination without a shaft charges one ladder on its own. On cave
     * floors the empty cells of the 3x3 around the ladder get a kind -1 edit. The destination
     * shaft gets rotation 1 when going down, which use reads as the way back up.
     */
    private void travel(Player p,int x,int y,int level,IntFunction<StoreySystem.Space>floors,boolean charge){if(level<-8||level>0)throw new IllegalArgumentException("Cavern depth limit reached.");StoreySystem.Space destination=floors.apply(level);if(!destination.chunks().generator().caves()&&level!=0)throw new IllegalArgumentException("Caves require the varied-landscape world profile. Create a new world to explore them.");WorldEdit a=room.changes().at(x,y,Layer.OBJECT),b=destination.changes().covering(x,y,Layer.OBJECT);if((a!=null&&a.kind()!=BuildType.MINE_SHAFT)||(level!=0&&((b!=null&&b.kind()!=BuildType.MINE_SHAFT)||destination.changes().covering(x,y,Layer.STRUCTURE)!=null)))throw new IllegalArgumentException("Leave a clear landing for the ladder.");double[]landing=null;if(level==0)for(int radius=0;radius<=8&&landing==null;radius++)for(int yy=-radius;yy<=radius&&landing==null;yy++)for(int xx=-radius;xx<=radius&&landing==null;xx++){double lx=(x+xx+.5)*64.0,ly=(y+yy+.5)*64.0;if(destination.collision().canStand(lx,ly,p.state().count("tide_boots")>0))landing=new double[]{lx,ly};}if(level==0&&landing==null)throw new IllegalArgumentException("No safe landing within eight tiles. Use /tp bed to return home.");if(charge)consume(p,"rope_ladder",2);else if(b==null&&level!=0)consume(p,"rope_ladder",1);if(destination.chunks().generator().caves())for(int yy=y-1;yy<=y+1;yy++)for(int xx=x-1;xx<=x+1;xx++)if(destination.changes().at(xx,yy)==null)destination.changes().put(new WorldEdit(xx,yy,-1,0,false));if(a==null)room.changes().put(new WorldEdit(x,y,BuildType.MINE_SHAFT.ordinal(),0,false));if(b==null&&level!=0)destination.changes().put(new WorldEdit(x,y,BuildType.MINE_SHAFT.ordinal(),level<room.level()?1:0,false));p.cancelDash();p.storey(level);p.teleport(landing==null?(x+.5)*64.0:landing[0],landing==null?(y+.5)*64.0:landing[1]);}
    /**
     * A second press always ends the cast: away from the spot by more than 224 px, before the
     * bite, after expiry, or a catch. A new cast needs a tile with terrain 0 within 2 tiles, and
     * wx,wy stay at that tile to seed the bite roll. Example: time 100 and roll 0.5 give a bite at
     * 104.5 and expiry at 107.5.
     */
    private String fish(Player p,double time,int x,int y){Cast cast=casts.get(p);if(cast!=null){casts.remove(p);if(Math.hypot(p.x()-cast.x,p.y()-cast.y)>224.0)return"The line broke. Stay near your fishing spot.";if(time<cast.bite)return"Too early! Let the fish bite before pressing F again.";if(time>cast.expires)return"It got away. Cast again.";grant(p,Map.of("fish",1));cooldown.put(p,time+1);return"Caught a fish! Eat it, cook it or sell it to a merchant.";}boolean water=false;int wx=x,wy=y;for(int yy=-2;yy<=2&&!water;yy++)for(int xx=-2;xx<=2&&!water;xx++){wx=TerrainCollision.tile(p.x())+xx;wy=TerrainCollision.tile(p.y())+yy;water=room.chunks().terrain(wx,wy)==0;}if(!water||room.chunks().generator().underground())throw new IllegalArgumentException("Cast near water on the surface or in a pond.");double bite=time+3+room.chunks().generator().random(wx,wy,(int)time)*3;casts.put(p,new Cast(p.x(),p.y(),bite,bite+3,false));return"Line cast. Wait for BITE, then press F to reel in.";}
    /**
     * Work runs only once at least one second has built up, and elapsed is the full amount, so
     * long frames are not lost. Casts are looped over a copy because entries are replaced or
     * removed inside the loop. Each cast gets its BITE message once.
     */
    public void update(float delta,double time,Collection<Player>players,boolean rain,BiConsumer<Player,String>messages){observeTime(time);tick+=delta;if(tick<1)return;float elapsed=tick;tick=0;cooldown.keySet().retainAll(players);casts.keySet().retainAll(players);for(Map.Entry<Player,Cast>entry:new ArrayList<>(casts.entrySet())){Cast c=entry.getValue();if(!c.announced&&time>=c.bite&&time<=c.expires){casts.put(entry.getKey(),new Cast(c.x,c.y,c.bite,c.expires,true));messages.accept(entry.getKey(),"BITE! Press F now to reel in.");room.creatures().feedback(c.x,c.y,"BITE! F");}if(time>c.expires)casts.remove(entry.getKey());}
        // Saves made by caveRoom, crops and work are collected here and written once per chunk in
        // the finally block, even if a step throws.
        batching=true; try{HashSet<Long>loaded=new HashSet<>();
        for(Chunk chunk:room.chunks().loaded()){room.changes().revision(chunk.x,chunk.y);loaded.add(ChunkManager.key(chunk.x,chunk.y));if(room.chunks().generator().caves())caveRoom(chunk);}
        // Drops cached metadata for unloaded chunks; their dirty entries still hold the Properties
        // for the flush.
        metadata.keySet().retainAll(loaded);
        // Visible edits are copied first because the loop below puts new edits.
        ArrayList<WorldEdit>visible=new ArrayList<>();room.changes().visible().forEach(visible::add);
        for(WorldEdit e:visible){if(!loaded.contains(ChunkManager.key(Math.floorDiv(e.x(),32),Math.floorDiv(e.y(),32))))continue;
            // A ditch with a terrain-0 tile within 1 tile becomes a channel.
            if(e.kind()==BuildType.DITCH){if(wet(e.x(),e.y(),1))room.changes().put(new WorldEdit(e.x(),e.y(),BuildType.CHANNEL.ordinal(),0,false));continue;}
            // Growth adds elapsed seconds, doubled in rain or with terrain 0 within 2 tiles. At
            // 180 it ripens: about 180 s dry or 90 s wet. The growth key is then removed.
            if(e.kind()==BuildType.CROP){Properties p=data(e.x(),e.y());String k=key("growth",e.x(),e.y());double growth=number(p,k)+elapsed*(rain||wet(e.x(),e.y(),2)?2:1);p.setProperty(k,""+growth);save(e.x(),e.y(),p);if(growth>=180){room.changes().put(new WorldEdit(e.x(),e.y(),BuildType.RIPE_CROP.ordinal(),0,false));p.remove(k);save(e.x(),e.y(),p);}continue;}
            if(e.kind()==BuildType.FEEDER||e.kind()==BuildType.TOWER||e.kind()==BuildType.SPIKE_TRAP)work(e,elapsed);
        }}finally{batching=false;if(store!=null)for(Map.Entry<Long,Properties>e:dirty.entrySet())store.saveExtra(world,(int)(e.getKey()>>32),(int)(long)e.getKey(),e.getValue(),"sandbox");dirty.clear();}
        // Each living hostile creature hits at most one target per update, first a free sheep
        // within 48 px with a clear line, otherwise a peaceful creature. Herds are saved after
        // each sheep hit.
        for(Creature c:room.creatures().all())if(c.health>0 && !c.peaceful()){boolean hit=false;for(Array<Sheep>herd:room.animals().herds())for(Sheep a:herd)if(!hit&&a.health()>0&&a.state()!=Sheep.State.CARRIED&&Math.hypot(a.x()-c.x,a.y()-c.y)<48&&clear(c.x,c.y,a.x(),a.y())){a.hit(1,a.x()-c.x,a.y()-c.y,room.collision());hit=true;}if(hit)room.animals().saveAll();if(!hit)for(Creature prey:room.creatures().all())if(!hit&&prey.health>0&&prey.peaceful()&&Math.hypot(prey.x-c.x,prey.y-c.y)<48&&clear(c.x,c.y,prey.x,prey.y)){room.creatures().damage(null,prey,1,prey.x-c.x,prey.y-c.y,room.collision());hit=true;}}}
    /**
     * Underground storeys are never wet.
     */
    public boolean wet(int x,int y,int radius){if(room.chunks().generator().underground())return false;for(int yy=y-radius;yy<=y+radius;yy++)for(int xx=x-radius;xx<=x+radius;xx++)if(room.chunks().terrain(xx,yy)==0)return true;return false;}
    /**
     * Work time builds up to the interval: 120 s for feeders, 2 s for towers, 1 s for spike traps.
     * When a feeder cannot breed or a tower or trap finds no target, the method returns without
     * resetting the clock, so it tries again on every update. A feeder needs 2 food and two
     * trusted animals within 192 px, either sheep or a same-kind peaceful pair. It stops at 12
     * peaceful animals within 256 px. Babies are placed only on tiles inside the feeder's own
     * chunk, and a full summon is treated as no birth. A tower aims from 128 px right and 64 px
     * up, reaches 480 px with a clear line, deals 5 damage and uses one arrow. A trap hits within
     * 52 px for 3.
     */
    private void work(WorldEdit e,float elapsed){Properties p=data(e.x(),e.y());String clock=key("work",e.x(),e.y()),food=key("food",e.x(),e.y());double age=number(p,clock)+elapsed,interval=e.kind()==BuildType.FEEDER?120:e.kind()==BuildType.TOWER?2:1;if(age<interval){p.setProperty(clock,""+age);save(e.x(),e.y(),p);return;}double x=(e.x()+.5)*64.0,y=(e.y()+.5)*64.0;if(e.kind()==BuildType.FEEDER){if(number(p,food)<2)return;ArrayList<Sheep>sheep=new ArrayList<>();for(Array<Sheep>herd:room.animals().herds())for(Sheep s:herd)if(s.health()>0&&s.trust()>0&&s.state()!=Sheep.State.CARRIED&&Math.hypot(s.x()-x,s.y()-y)<192.0)sheep.add(s);Creature.Kind kind=null;if(sheep.size()<2){for(Creature a:room.creatures().all())if(a.peaceful()&&a.health>0&&a.trust>0&&Math.hypot(a.x-x,a.y-y)<192.0)for(Creature b:room.creatures().all())if(a!=b&&b.kind==a.kind&&b.health>0&&b.trust>0&&Math.hypot(b.x-x,b.y-y)<192.0)kind=a.kind;}if(sheep.size()<2&&kind==null)return;int nearbyCount=sheep.size();for(Creature c:room.creatures().all())if(c.peaceful()&&c.health>0&&Math.hypot(c.x-x,c.y-y)<256.0)nearbyCount++;if(nearbyCount>=12)return;boolean born=false;for(int dy=-2;dy<=2&&!born;dy++)for(int dx=-2;dx<=2&&!born;dx++)if(Math.floorDiv(TerrainCollision.tile(x+dx*64),32)==Math.floorDiv(e.x(),32)&&Math.floorDiv(TerrainCollision.tile(y+dy*64),32)==Math.floorDiv(e.y(),32)&&birthSpace(x+dx*64,y+dy*64))try{if(sheep.size()>=2)room.animals().summon(x+dx*64,y+dy*64,room.chunks(),room.collision());else room.creatures().summon(kind,x+dx*64,y+dy*64,room.chunks(),room.collision());born=true;}catch(IllegalArgumentException full){return;}if(!born)return;p.setProperty(food,""+(int)(number(p,food)-2));room.creatures().feedback(x,y,"NEW ANIMAL");}else{if(e.kind()==BuildType.TOWER&&number(p,food)<1)return;Creature target=null;double best=e.kind()==BuildType.TOWER?480.0:52.0;for(Creature c:room.creatures().all())if(c.health>0&&!c.peaceful()){double d=Math.hypot(c.x-(e.kind()==BuildType.TOWER?x+128.0:x),c.y-(e.kind()==BuildType.TOWER?y-64.0:y));if(d<best&&(e.kind()!=BuildType.TOWER||clear(x+128.0,y-64.0,c.x,c.y))){best=d;target=c;}}if(target==null)return;room.creatures().damage(null,target,e.kind()==BuildType.TOWER?5:3,target.x-x,target.y-y,room.collision());if(e.kind()==BuildType.TOWER)p.setProperty(food,""+(int)(number(p,food)-1));}p.setProperty(clock,"0");save(e.x(),e.y(),p);}
    /**
     * A spawn point needs canSpawn and no living sheep or creature within 40 px.
     */
    private boolean birthSpace(double x,double y){if(!room.collision().canSpawn(x,y))return false;for(Array<Sheep>herd:room.animals().herds())for(Sheep a:herd)if(a.health()>0&&Math.hypot(a.x()-x,a.y()-y)<40.0)return false;for(Creature c:room.creatures().all())if(c.health>0&&Math.hypot(c.x-x,c.y-y)<40.0)return false;return true;}
    /**
     * The room anchor is tile (2,2) of the chunk. The chunk-wide "room" flag is saved before the
     * roll, so each chunk is tried only once, even when no room is built.
     */
    private void caveRoom(Chunk c){int x=c.x*32+2,y=c.y*32+2;Properties p=data(x,y);if(p.containsKey("room"))return;p.setProperty("room","visited");save(x,y,p);
        // The roll is salted by storey level, so each level gets its own layout. Any existing edit
        // in the 5x5 area cancels the room.
        if(room.chunks().generator().random(c.x,c.y,864+room.level()*17)<.45)return;for(int yy=y-1;yy<=y+3;yy++)for(int xx=x-1;xx<=x+3;xx++)if(room.changes().at(xx,yy)!=null)return;
        // Fills the 5x5 area with kind -1 edits and adds a chest at the anchor and a lantern two
        // tiles down and right.
        ArrayList<WorldEdit>edits=new ArrayList<>();for(int yy=y-1;yy<=y+3;yy++)for(int xx=x-1;xx<=x+3;xx++)edits.add(new WorldEdit(xx,yy,-1,0,false));edits.add(new WorldEdit(x,y,BuildType.CHEST.ordinal(),0,false));edits.add(new WorldEdit(x+2,y+2,BuildType.LANTERN.ordinal(),0,false));room.changes().putAll(edits);
        // The chest holds a grappling hook or 3 mining bombs. At depth -6 or below, a third roll
        // under .15 swaps this for a relic blade. A zombie appears by the room when the spot
        // allows spawning.
        String discovery=room.chunks().generator().random(c.x,c.y,865+room.level()*17)<.5?"grappling_hook":"mining_bomb";if(room.level()<=-6&&room.chunks().generator().random(c.x,c.y,866+room.level()*17)<.15)discovery="relic_blade";room.furniture().seedChest(x,y,List.of(new PlayerState.Stack(discovery,discovery.equals("mining_bomb")?3:1),new PlayerState.Stack("iron_ore",6),new PlayerState.Stack("ancient_shard",1),new PlayerState.Stack("guardian_idol",1)));if(room.collision().canSpawn((x+2.5)*64.0,(y+.5)*64.0))room.creatures().summon(Creature.Kind.ZOMBIE,(x+2.5)*64.0,(y+.5)*64.0,room.chunks(),room.collision());}
}
