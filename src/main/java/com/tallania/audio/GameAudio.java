/*
 * Owns every sound effect and the three ambient loops, and turns each frame's game state into
 * sounds and a single speech balloon. The constructor loads all sounds and starts forest, fire and
 * rain loops at zero volume. If loading fails, dispose empties the map, so later calls find no
 * sounds and stay silent. update runs each frame and finds events by comparing the player and each
 * creature with values kept from the previous frame in maps keyed by creature id; ids of creatures
 * that are gone are pruned. explosives is called separately with the current blast effects, and
 * surface and fire set the inputs that play and update read.
 */
package com.tallania.audio;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.tallania.animal.AnimalManager;
import com.tallania.animal.Sheep;
import com.tallania.creature.Creature;
import com.tallania.creature.CreatureManager;
import com.tallania.player.Player;
import com.tallania.world.ExplosiveSystem;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Loads sound effects and plays them in response to world and player state. */
public final class GameAudio implements Disposable {
    private final Map<String, Sound> sounds = new HashMap<>();
    /**
     * Last seen health per creature id, compared each frame to notice damage.
     */
    private final Map<Long, Integer> health = new HashMap<>();
    /**
     * Last seen state per creature id, used to catch the moment a knight enters state 2.
     */
    private final Map<Long, Integer> attackStates = new HashMap<>();
    /**
     * Starts at 20, so a player starting below 20 health hears one hit sound on the first played
     * frame.
     */
    private double previousHealth = 20;
    /**
     * Seconds until each creature may next make its call.
     */
    private final Map<Long, Float> calls = new HashMap<>();
    private float steps;
    private float lastAttack;
    private float speechRemaining;
    private double speechX;
    private double speechY;
    private String speech = "";
    /**
     * Loop ids from loop(); -1 until a loop is started.
     */
    private long rain = -1;

    /** Cycles through the footstep variants in order. */
    private int stepVariation;
    private String surface = "grass";
    private float fireNear;
    private float forestVolume;
    private float rainVolume;
    private float fireVolume;
    private long forest = -1, fire = -1;
    private final Set<Long> heardBlasts = new HashSet<>();
    /**
     * Starts at a value no storey equals, so the first call resets the heard set.
     */
    private int blastFloor = Integer.MIN_VALUE;

    /** Plays each blast once, quieter with distance; heard blasts are forgotten on a storey change. */
    public void explosives(List<ExplosiveSystem.Effect> effects, Player player, float volume) {
        if (blastFloor != player.storey()) {
            heardBlasts.clear();
            blastFloor = player.storey();
        }
        Set<Long> live = new HashSet<>();
        for (ExplosiveSystem.Effect effect : effects) {
            // Only effects of type 1 make a blast sound.
            if (effect.type() != 1) continue;
            live.add(effect.id());
            // add returns false for an id already heard, so each blast plays once.
            if (heardBlasts.add(effect.id())) {
                // Loudness falls linearly to zero at 900 units: a blast 450 units away plays at
                // half strength, volume × 0.275.
                float proximity = Math.max(0f, 1f - (float) Math.hypot(
                        effect.x() - player.x(), effect.y() - player.y()) / 900f);
                play("explosion", volume * 0.55f * proximity);
            }
        }
        // Ids no longer in the effect list are forgotten.
        heardBlasts.retainAll(live);
    }

    /**
     * Selects the footstep set; a material without loaded steps plays nothing.
     */
    public void surface(String material) { surface = material; }

    public void fire(float proximity) {
        fireNear = Math.max(0f, Math.min(1f, proximity));
    }

    private void load(String id, String path) {
        // Paths are relative to assets/audio/recorded/ among internal files.
        sounds.put(id, Gdx.audio.newSound(Gdx.files.internal("assets/audio/recorded/" + path)));
    }

    public GameAudio() {
        try {
            // Loads twelve footsteps, four per material, named as in step_grass_0 from files such
            // as footstep_grass_000.ogg.
            for (String material : List.of("grass", "wood", "concrete")) {
                for (int index = 0; index < 4; index++) {
                    load("step_" + material + "_" + index,
                            String.format(Locale.ROOT, "footstep_%s_%03d.ogg", material, index));
                }
            }
            load("swish", "knifeSlice.ogg");
            load("hit", "chop.ogg");
            load("chop", "chop.ogg");
            load("door_open", "doorOpen_1.ogg");
            load("door_close", "doorClose_1.ogg");
            load("item", "handleSmallLeather.ogg");
            load("bow", "bow.wav");
            load("nock", "nock.wav");
            // The explosion comes from a different folder than the other sounds.
            sounds.put("explosion", Gdx.audio.newSound(
                    Gdx.files.internal("assets/audio/dynamite.wav")));
            for (String name : List.of("pig", "sheep", "chicken", "forest", "fire")) load(name, name + ".wav");
            load("rain", "rain.ogg");
            // The loops run at zero volume from the start; update only fades them in and out.
            forest = sounds.get("forest").loop(0f);
            fire = sounds.get("fire").loop(0f);
            rain = sounds.get("rain").loop(0f);
        } catch (RuntimeException audioUnavailable) {
            Gdx.app.log("Audio", "Audio device unavailable; continuing silently.");
            dispose();
        }
    }

    public void play(String name, float volume) {
        // "step" becomes the current surface's next variant, rotating 0, 1, 2, 3.
        if (name.equals("step")) name = "step_" + surface + "_" + (stepVariation++ % 4);
        Sound sound = sounds.get(name);
        // Unknown names, such as the empty string, and zero volume play nothing.
        if (sound != null && volume > 0) sound.play(volume);
    }

    /** Current speech balloon: position, text and time left. */
    public record Speech(double x, double y, String text, float remaining) {}

    /**
     * A new Speech is built on every call.
     */
    public Speech speech() { return new Speech(speechX, speechY, speech, speechRemaining); }

    /** Blends ambient loops toward their targets and plays footsteps, hits, swings and animal calls. */
    public void update(float delta, float time, Player player, CreatureManager creatures,
                       AnimalManager animals, float rainIntensity, float volume, boolean play,
                       boolean indoorRain) {
        speechRemaining = Math.max(0, speechRemaining - delta);
        // Each loop moves a share of the way to its target per frame, all of it once delta reaches
        // 0.5. At 60 fps about 3% of the gap closes per frame.
        float blend = Math.min(1f, delta * 2f);
        // Forest sound plays only by day, outdoors, and fades as rain grows.
        float outdoorForest = play && !CreatureManager.night(time) && !indoorRain
                ? volume * 0.12f * (1f - rainIntensity) : 0f;
        forestVolume += (outdoorForest - forestVolume) * blend;
        // Rain heard from indoors plays at a quarter of the outdoor level.
        rainVolume += ((play ? rainIntensity * volume * (indoorRain ? 0.04f : 0.16f) : 0f) - rainVolume) * blend;
        fireVolume += ((play ? fireNear * volume * 0.16f : 0f) - fireVolume) * blend;
        // At zero master volume the loops cut out at once instead of fading.
        if (volume == 0) { fireVolume = 0; rainVolume = 0; forestVolume = 0; }
        // The null checks cover the empty map left after a failed load.
        if (sounds.get("forest") != null) sounds.get("forest").setVolume(forest, forestVolume);
        if (sounds.get("rain") != null) sounds.get("rain").setVolume(rain, rainVolume);
        if (sounds.get("fire") != null) sounds.get("fire").setVolume(fire, fireVolume);
        // When not playing, only the ambient fade runs; event tracking is not updated.
        if (!play) return;
        // Any drop in player health since the last played frame plays a hit.
        if (player.state().health() < previousHealth) play("hit", volume * 0.18f);
        previousHealth = player.state().health();
        steps -= delta;
        // The timer keeps running down while the player stands, so the first step after starting
        // to walk sounds at once.
        if (player.walking() && steps <= 0) {
            play("step", volume * 0.14f);
            steps = player.sprinting() ? 0.23f : 0.34f;
        }
        // attackRemaining rising by more than 0.1 marks a new swing, which plays a swish unless
        // the bow is selected.
        if (player.attackRemaining() > lastAttack + 0.1f
                && !player.state().slot(player.state().selected()).item().equals("bow")) {
            play("swish", volume * 0.22f);
        }
        lastAttack = player.attackRemaining();
        // Call timers count down toward zero and stop there.
        calls.replaceAll((id, value) -> Math.max(0, value - delta));
        Set<Long> live = new HashSet<>();
        for (Creature creature : creatures.all()) {
            live.add(creature.id);
            Integer old = health.put(creature.id, creature.health);
            double distance = Math.hypot(creature.x - player.x(), creature.y - player.y());
            // Damage sounds need an earlier reading, a distance under 500 and a creature that is
            // not burning; only pigs and chickens add a voice.
            if (old != null && creature.health < old && distance < 500 && !creature.burning) {
                play("hit", volume * 0.18f);
                play(creature.kind == Creature.Kind.PIG ? "pig"
                        : creature.kind == Creature.Kind.CHICKEN ? "chicken" : "", volume * 0.15f);
            }
            Integer oldState = attackStates.put(creature.id, creature.state);
            // Fires once as a knight enters state 2, not while it stays there.
            if (creature.kind == Creature.Kind.KNIGHT && creature.state == 2
                    && (oldState == null || oldState != 2) && distance < 400) {
                // Volume scales by 1 - d/500: at 250 units that is 0.5, giving volume × 0.06.
                play("swish", volume * 0.12f * (float) (1 - distance / 500));
            }
            if (creature.health > 0 && !(distance > 420)
                    && creature.kind != Creature.Kind.KNIGHT
                    && creature.kind != Creature.Kind.ASHLING
                    && creature.kind != Creature.Kind.CINDERLING
                    && creature.kind != Creature.Kind.ZOMBIE) {
                // The first delay is 3 to 14 seconds, spread by id; floorMod keeps it non-negative
                // for negative ids.
                float delay = calls.getOrDefault(creature.id, 3f + Math.floorMod(creature.id, 12L));
                if (!calls.containsKey(creature.id)) calls.put(creature.id, delay);
                // Only one balloon at a time, so a creature whose timer is up waits until the
                // current balloon ends.
                if (delay <= 0 && speechRemaining == 0) {
                    String sound = creature.kind == Creature.Kind.PIG ? "pig"
                            : creature.kind == Creature.Kind.CHICKEN ? "chicken" : "";
                    String text = creature.kind == Creature.Kind.PIG ? "oink"
                            : creature.kind == Creature.Kind.CHICKEN ? "cluck"
                            : creature.kind == Creature.Kind.ZOMBIE ? "grrr" : "...";
                    // Place the speech balloon above the creature.
                    speechX = creature.x;
                    speechY = creature.y + 55;
                    speech = text;
                    speechRemaining = 1.5f;
                    // Within 420 units the factor 1 - d/600 stays at 0.3 or more.
                    play(sound, volume * 0.16f * (float) (1 - distance / 600));
                    // The next call comes 12 to 24 seconds later, again spread by id.
                    calls.put(creature.id, 12f + Math.floorMod(creature.id, 13L));
                }
            }
        }
        // Pruning to the creatures seen this frame keeps the maps from growing.
        health.keySet().retainAll(live);
        attackStates.keySet().retainAll(live);
        calls.keySet().retainAll(live);
        // The check runs while the whole-second part of time is a multiple of 19. The 1.6 s
        // balloon outlasts that one-second window, so sheep bleat at most once per window.
        if (speechRemaining == 0 && (int) time % 19 == 0) {
            for (Array<Sheep> herd : animals.herds()) {
                for (Sheep sheep : herd) {
                    // The first sheep within 300 units, in herd order, gets the balloon.
                    if (Math.hypot(sheep.x() - player.x(), sheep.y() - player.y()) < 300) {
                        speech = "baa";
                        speechX = sheep.x();
                        speechY = sheep.y() + 50;
                        speechRemaining = 1.6f;
                        play("sheep", volume * 0.13f);
                        // Returning stops the search after the first bleat.
                        return;
                    }
                }
            }
        }
    }

    /**
     * Also run from the constructor after a failed load; clearing the map makes later play calls
     * do nothing.
     */
    @Override public void dispose() {
        for (Sound sound : sounds.values()) sound.dispose();
        sounds.clear();
    }
}
