package com.tallania.world;

import com.tallania.player.Player;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Items lying on the ground until a player walks over them or they vanish after 300 s. */
public final class Drops
{
    public record Drop(String item, int count, double x, double y, float age) {}

    private final List<Drop> drops = new ArrayList<>();

    /** A drop landing where others lie is set 14 px out, at an angle that turns with their number. */
    public void add(String item, int count, double x, double y)
    {
        int near = (int) drops.stream().filter(d -> Math.hypot(d.x() - x, d.y() - y) < 24).count();
        double r = near == 0 ? 0 : 14;
        drops.add(new Drop(item, count, x + Math.cos(near * 2.4) * r, y + Math.sin(near * 2.4) * r, 0));
    }

    public List<Drop> all() { return drops; }

    /** A player within 40 px takes as much as the bag holds; the rest stays on the ground. */
    public void update(float delta, Collection<Player> players)
    {
        for (int i = drops.size() - 1; i >= 0; i--)
        {
            Drop d = drops.get(i);
            int count = d.count();
            for (Player p : players)
                if (count > 0 && Math.hypot(p.x() - d.x(), p.y() - d.y()) < 40)
                {
                    int taken = Math.min(count, p.state().capacity(d.item()));
                    if (taken > 0) { p.state().give(d.item(), taken); count -= taken; }
                }
            if (count == 0 || d.age() + delta >= 300) drops.remove(i);
            else drops.set(i, new Drop(d.item(), count, d.x(), d.y(), d.age() + delta));
        }
    }
}
