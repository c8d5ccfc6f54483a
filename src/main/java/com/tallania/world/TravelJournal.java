package com.tallania.world;

import com.tallania.save.WorldStore;

import java.util.Properties;

/** Counts the expedition sites a world's players have discovered; kept with the world. */
public final class TravelJournal
{
    private final WorldStore store;
    private final String world;
    private int camps;

    /** A null store keeps the journal in memory only, as on a joined game. */
    public TravelJournal(WorldStore store, String world)
    {
        this.store = store;
        this.world = world;
        if (store != null) camps = Integer.parseInt(store.extra(world, 0, 0, "journal").getProperty("camps", "0"));
    }

    public void camp()
    {
        camps++;
        if (store == null) return;
        Properties p = new Properties();
        p.setProperty("camps", "" + camps);
        store.saveExtra(world, 0, 0, p, "journal");
    }
}
