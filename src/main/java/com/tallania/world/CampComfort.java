/*
 * Keeps each player's uninterrupted resting time and turns every full six seconds into one health
 * point, capped at 20. Any tick where the conditions fail resets that player's time to zero.
 * retain drops players who are no longer present.
 */
package com.tallania.world;

import com.tallania.construction.BuildType;
import com.tallania.construction.Layer;
import com.tallania.construction.WorldChanges;
import com.tallania.construction.WorldEdit;
import com.tallania.creature.Creature;
import com.tallania.player.GameMode;
import com.tallania.player.Player;

import java.util.Collection;
import java.util.IdentityHashMap;

/** Lets resting players near a campfire, with no hostile creature close by, slowly regain health. */
public final class CampComfort
{
    private final IdentityHashMap<Player, Float> rest = new IdentityHashMap<>();

    public void retain(Collection<Player> players) { rest.keySet().retainAll(players); }

    public void update(float delta, Collection<Player> players, WorldChanges changes,
                       Iterable<Creature> creatures, Difficulty difficulty, boolean raining)
    {
        for (Player p : players)
        {
            boolean warm = false, safe = true;
            // Rest counts only without rain, in survival mode, while standing still, with hunger
            // of at least 8 and health below 20. Otherwise warm stays false and the time resets.
            if (!raining && p.state().mode() == GameMode.SURVIVAL && !p.walking()
                    && p.state().hunger() >= 8 && p.state().health() < 20)
            {
                int tx = TerrainCollision.tile(p.x()), ty = TerrainCollision.tile(p.y());
                // The 5x5 tile scan bounds the search, and the 144-unit distance (about 2.25 tiles
                // from a tile centre) decides whether a campfire is close enough.
                for (int y = ty - 2; y <= ty + 2; y++)
                for (int x = tx - 2; x <= tx + 2; x++)
                {
                    WorldEdit e = changes.at(x, y, Layer.OBJECT);
                    if (e != null && e.kind() == BuildType.CAMPFIRE
                            && Math.hypot((x + 0.5) * 64 - p.x(), (y + 0.5) * 64 - p.y()) < 144)
                        warm = true;
                }
                // On PEACEFUL no creature is checked. Otherwise one living, non-peaceful creature
                // within 320 units makes the spot unsafe.
                if (difficulty != Difficulty.PEACEFUL)
                    for (Creature c : creatures)
                        if (!c.peaceful() && c.health > 0 && Math.hypot(c.x - p.x(), c.y - p.y()) < 320)
                        { safe = false; break; }
            }
            float seconds = warm && safe ? rest.getOrDefault(p, 0f) + delta : 0;
            // At most one point is healed per call, and the remainder is kept; for example, 5.5
            // stored plus 1.0 delta gives 6.5, which heals 1 and keeps 0.5.
            if (seconds >= 6)
            {
                p.state().health(Math.min(20, p.state().health() + 1));
                seconds -= 6;
            }
            rest.put(p, seconds);
        }
    }
}
