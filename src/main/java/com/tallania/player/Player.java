/*
 * Simulates one pawn's top-down body: position, storey, facing, walking animation and short timers
 * for dash, swing and hurt flash. update turns keyboard state into a direction and calls move,
 * which first ages every timer through visualUpdate and then walks in collision-checked substeps
 * of about 4 units. The embedded PlayerState inventory decides whether guarding is possible, how
 * much damage is reduced and how tide_boots affect movement. frame uses the same state to pick the
 * sprite for the current carry, attack or walk pose.
 */
package com.tallania.player;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.tallania.assets.GameAssets;
import com.tallania.item.Gear;
import com.tallania.world.TerrainCollision;

/** Top-down Tallania pawn motion. */
public final class Player {
    private double x;
    private double y;
    private int storey;
    private boolean left;
    private boolean walking;
    private boolean bowDrawing;
    private float bowCharge;
    private float bowX = 1f;
    private float bowY;
    public static final double SPEED = 240.0;
    /** Length of a dash in seconds. */
    private static final float DODGE_SECONDS = 0.18f;
    private float dashRemaining;
    private float dashCooldown;
    private boolean sprinting;
    private boolean guarding;

    public boolean bowDrawing() { return bowDrawing; }
    public float bowCharge() { return bowCharge; }
    public float bowX() { return bowX; }
    public float bowY() { return bowY; }
    public void bowAim(float directionX, float directionY) {
        float length = (float)Math.hypot(directionX, directionY);
        // Aims shorter than 0.01 are ignored, so a zero vector keeps the last unit aim and facing;
        // otherwise facing follows the sign of the horizontal aim.
        if(length > 0.01) { bowX = directionX / length; bowY = directionY / length; left = bowX < 0f; }
    }
    public void bowState(boolean drawing, float charge, float directionX, float directionY) {
        bowDrawing = drawing; bowCharge = charge; bowAim(directionX, directionY);
    }

    /** Start a brief invulnerable lunge in the movement or facing direction unless carrying or on cooldown. */
    public boolean dash() {
        // The 1.1 s cooldown outlasts the 0.18 s dash; both count down in visualUpdate, and
        // starting a dash drops any guard.
        if(carrying || dashCooldown > 0f) return false;
        dashRemaining = DODGE_SECONDS;
        dashCooldown = 1.1f;
        guarding = false;
        return true;
    }
    public void cancelDash() { dashRemaining = 0f; }
    public boolean dodging() { return dashRemaining > 0f; }
    public float dashCooldown() { return dashCooldown; }
    public boolean sprinting() { return sprinting; }
    public void sprinting(boolean value) { sprinting = value; }
    public boolean guarding() { return guarding; }
    public void guard(boolean value) {
        // Guard holds only while every condition is true, so passing true during a swing, dash or
        // carry, or with no shield anywhere in the inventory, leaves guarding false.
        guarding = value && !carrying && !dodging() && attackRemaining == 0f && state.count("shield") > 0;
    }
    public int incomingDamage(int raw) {
        // The checks are exclusive in this order: dodging takes nothing, guarding keeps a third
        // with a floor of 1 (raw 10 gives 3, raw 2 gives 1), and otherwise an ember_crown anywhere
        // in the inventory subtracts 2, down to 1.
        return dodging() ? 0 : guarding ? Math.max(1, raw / 3) : state.count("ember_crown") > 0 ? Math.max(1, raw - 2) : raw;
    }

    private final CarryPose carryPose = new CarryPose();
    public CarryPose carryPose() { return carryPose; }

    private final PlayerState state = new PlayerState();
    private boolean carrying;
    private float attackRemaining;
    private float hurtRemaining;
    private boolean attackAlternate;
    public PlayerState state() { return state; }
    public boolean carrying() { return carrying; }
    public void carrying(boolean value) { carrying = value; }
    public float attackRemaining() { return attackRemaining; }
    public boolean attackAlternate() { return attackAlternate; }
    public void combatState(float remaining, boolean alternate) { attackRemaining = remaining; attackAlternate = alternate; }
    /** Start and face a swing in the requested direction unless already busy. */
    public void attack(double targetX) {
        // A swing lasts 0.42 s and flips between two alternate variants on each start; facing
        // comes only from the target's x against the body's x.
        if(attackRemaining > 0f || carrying || guarding) return;
        left = targetX < x;
        attackRemaining = 0.42f;
        attackAlternate = !attackAlternate;
    }
    /** Brief hurt flash. */
    public void hurt() {
        hurtRemaining = 0.25f;
    }
    public void knockback(double dx, double dy, double distance, TerrainCollision collision) {
        double length = Math.hypot(dx, dy);
        if(length < 0.01) return;
        // Pushes in 4-unit steps, ceil(distance/4) of them, so distance 10 gives three steps or 12
        // units; a blocked step is skipped but later steps are still tried.
        for(int i = 0; i < Math.ceil(distance / 4.0); i++) {
            double nx = x + dx / length * 4.0, ny = y + dy / length * 4.0;
            if(collision.canStand(nx, ny)) { x = nx; y = ny; }
        }
    }
    public boolean hurtVisible() { return hurtRemaining > 0f; }

    private Appearance appearance = Appearance.BLUE;
    public Appearance appearance() { return appearance; }
    public void setAppearance(Appearance value) { appearance = value; }
    /** Set an exact body position and reset the walking animation. */
    public void teleport(double targetX, double targetY) {
        x = targetX; y = targetY; walking = false; animationTime = 0f;
    }
    public Player(double startX, double startY) { x = startX; y = startY; }
    public double x() { return x; }
    public double y() { return y; }
    public int storey() { return storey; }
    /** Change the body's floor level. */
    public void storey(int value) {
        // Values outside -8..8 throw and leave the current storey unchanged.
        if(value < -8 || value > 8) throw new IllegalArgumentException("Floor limit is -8 to 8.");
        storey = value;
    }

    public void update(float delta, TerrainCollision collision) {
        // Each axis is -1, 0 or 1, so holding both opposite keys cancels to 0. Sprint is re-read
        // from the shift keys on every call, overwriting any value set through sprinting(boolean).
        int horizontal = (Gdx.input.isKeyPressed(Input.Keys.D) ? 1 : 0) - (Gdx.input.isKeyPressed(Input.Keys.A) ? 1 : 0);
        int vertical = (Gdx.input.isKeyPressed(Input.Keys.W) ? 1 : 0) - (Gdx.input.isKeyPressed(Input.Keys.S) ? 1 : 0);
        sprinting = Gdx.input.isKeyPressed(Input.Keys.SHIFT_LEFT) || Gdx.input.isKeyPressed(Input.Keys.SHIFT_RIGHT);
        move(delta, horizontal, vertical, collision);
    }

    public void visualUpdate(float delta) {
        // All timers clamp at zero; move already calls this, so calling both in one frame advances
        // every timer twice.
        dashRemaining = Math.max(0f, dashRemaining - delta);
        dashCooldown = Math.max(0f, dashCooldown - delta);
        carryPose.update(delta, carrying);
        attackRemaining = Math.max(0f, attackRemaining - delta);
        hurtRemaining = Math.max(0f, hurtRemaining - delta);
    }

    public void move(float delta, int horizontal, int vertical, TerrainCollision collision) {
        // burst is the share of this frame still inside the dash, taken before visualUpdate
        // shrinks dashRemaining; delta 0.05 with 0.03 left gives burst 0.03.
        float burst = Math.min(delta, dashRemaining); boolean wasDodging = dashRemaining > 0f;
        visualUpdate(delta);
        // Facing follows horizontal input except mid-swing, so an attack keeps the direction it
        // chose.
        if((horizontal != 0) && attackRemaining == 0f) left = horizontal < 0;
        // A dash with no input lunges along the current facing.
        if(wasDodging && horizontal == 0 && vertical == 0) horizontal = left ? -1 : 1;
        double length = Math.hypot(horizontal, vertical), oldX = x, oldY = y;
        if(length != 0) {
            // Only the first matching state sets the speed factor: drawing a bow slows most, then
            // carrying, then guarding, and sprinting speeds up to 1.45.
            double rate = bowDrawing ? 0.35 : carrying ? 0.85 : guarding ? 0.55 : sprinting ? 1.45 : 1.0;
            // Dash time moves at three times base speed whatever the rate. Delta 0.05, burst 0.03
            // and rate 1 give 240*(0.09+0.02)=26.4 units in 7 steps of about 3.77.
            double distance = SPEED * (3.0f * burst + rate * (delta - burst)); int steps = Math.max(1, (int)Math.ceil(distance / 4.0));
            // Whether any tide_boots are held is passed to every collision test of this move.
            boolean tideBoots = state.count("tide_boots") > 0;
            double stepX = horizontal / length * distance / steps, stepY = vertical / length * distance / steps;
            // X and Y are tested separately in each substep, so a blocked axis still lets the body
            // slide along the other.
            for(int i = 0; i < steps; i++) { if(collision.canStand(x + stepX, y, tideBoots)) x += stepX; if(collision.canStand(x, y + stepY, tideBoots)) y += stepY; }
        }
        // Walking is judged by actual displacement, so pushing into a wall counts as standing
        // still.
        boolean moving = Math.abs(x - oldX) + Math.abs(y - oldY) > 0.00001;
        // The animation restarts when switching between idle and walking, and the clock wraps at
        // 1000 s.
        if(moving != walking) animationTime = 0f;
        walking = moving;
        animationTime = (animationTime + delta) % 1000f;
    }

    private float animationTime;
    public boolean walking() { return walking; }
    public boolean left() { return left; }
    public float animationTime() { return animationTime; }
    /**
     * Overwrites position, facing and animation directly, with no collision check and no timer
     * changes.
     */
    public void externalState(double x, double y, boolean walking, boolean left, float animationTime) {
        this.x = x; this.y = y; this.walking = walking; this.left = left; this.animationTime = animationTime;
    }

    /** Snap to a distant target position or ease toward a moderately distant one. */
    public void reconcile(double authoritativeX, double authoritativeY) {
        double error = Math.hypot(authoritativeX - x, authoritativeY - y);
        // An error over 100 snaps to the target; 12 to 100 closes 20% of the gap per call (50
        // leaves 40); 12 or less is left alone.
        if(error > 100.0) { x = authoritativeX; y = authoritativeY; }
        else if(error > 12.0) { x += (authoritativeX - x) * 0.2; y += (authoritativeY - y) * 0.2; }
    }

    public TextureRegion frame(GameAssets assets) {
        // While the carry pose is raised at all, the carry body frame takes precedence over attack
        // and walking frames.
        if(carryPose.visible()) return assets.pawnPoses.body(appearance, walking, left, animationTime);
        String held = state.slot(state.selected()).item();
        // Attack frames apply only to held swords, knives, axes and pickaxes, indexed by the time
        // already spent in the 0.42 s swing.
        if(attackRemaining > 0f && (Gear.sword(held) || held.equals("knife")
                || Gear.axe(held) || Gear.pickaxe(held)))
            return assets.pawnPoses.attack(appearance, held, left, 0.42f - attackRemaining);
        return assets.pawnFrame(appearance, walking, left, animationTime);
    }
}
