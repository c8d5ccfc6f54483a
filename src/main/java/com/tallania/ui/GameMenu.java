/*
 * Runs the game's menu screens as a page-based state machine drawn over the game in a virtual
 * resolution. Each frame, handleInput turns keys and the mouse into a button index using the
 * layout helpers, activate carries out that button for the current page, and draw renders the same
 * layout so hit areas and visuals match. The page, the selected button, the focused field and the
 * two text editors are shared by all pages; the editors are reused by every form. A LAN discovery
 * browser exists only while the JOIN page is open, and draw copies its results into the nearby
 * list before anything else reads them.
 */
package com.tallania.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.utils.Disposable;
import com.tallania.assets.GameAssets;
import com.tallania.network.LanAddress;
import com.tallania.network.LanDiscovery;
import com.tallania.player.Appearance;
import com.tallania.player.GameMode;
import com.tallania.save.WorldInfo;
import com.tallania.save.WorldStore;
import com.tallania.update.GameUpdater;
import com.tallania.update.GameVersion;
import com.tallania.world.Difficulty;

import java.util.List;

/**
 * Owns the one-pixel texture, the font and any open discovery browser, all released by dispose.
 */
public final class GameMenu implements Disposable {
    /**
     * PLAYING means the menu is hidden: draw returns early and handleInput reacts only to Escape.
     */
    public enum Page { PLAYING, TITLE, PAUSE, OPTIONS, CHARACTER, WORLDS, CREATE, RENAME, DELETE, NAME, JOIN, JOIN_CODE, LAN }
    public interface Actions { void load(WorldInfo source); void leave(); void appearance(Appearance value); void join(String host, int port); void host(int port); void stopHosting(); String networkStatus(); default String joinCode() { return ""; } boolean connected(); boolean hosting(); void cycleMode(); GameMode gameMode(); }

    /**
     * returnPage is where OPTIONS, LAN and NAME go when closed, set by whichever page opened them.
     */
    private Page page = Page.TITLE, returnPage = Page.TITLE;
    private final GameUpdater updater;
    private final GameOptions options;
    private final Runnable viewportChanged;
    private final Actions actions;
    private final WorldStore store;
    private final GameAssets assets;
    private final Texture pixel;
    private final BitmapFont font = PixelFont.create();
    private final GlyphLayout layout = new GlyphLayout();
    private final OrthographicCamera camera = new OrthographicCamera();
    /**
     * The name editor holds the player name, a world name or a join code depending on the form;
     * seed is used only on CREATE.
     */
    private final TextEditor name = new TextEditor(48), seed = new TextEditor(64);
    private List<WorldInfo> worlds = List.of();
    /**
     * selected is the highlighted button, selectedWorld an index into worlds, field the focused
     * editor (0 name, 1 seed); the -1 mouse values make the first frame count as movement.
     */
    private int selected, selectedWorld, lastMouseX = -1, lastMouseY = -1, field;
    /**
     * width and height are in virtual units, the window size divided by the integer scale.
     */
    private float width, height, scale, previewTime;
    private boolean previewWalking;
    private GameMode creationMode = GameMode.CREATIVE;
    private Difficulty creationDifficulty = Difficulty.NORMAL;
    private String error = "";
    /**
     * Set while a join request is in flight so repeated clicks send only one; cleared by show,
     * message, joined, joinFailed and any caught error.
     */
    private boolean joining;
    private long browsingStarted;
    private LanDiscovery.Browser discovery;
    private List<LanDiscovery.Game> nearby = List.of();

    /**
     * Builds a 1x1 white texture that rectangle tints through the batch colour; the pixmap is
     * freed once uploaded. With no saved player name the menu opens on NAME, which back will not
     * leave until a name is saved.
     */
    public GameMenu(GameUpdater updater, GameOptions options, Runnable viewportChanged, Actions actions, WorldStore store, GameAssets assets) {
        this.updater=updater; this.options=options; this.viewportChanged=viewportChanged;
        this.actions=actions; this.store=store; this.assets=assets;
        var data=new Pixmap(1,1,Pixmap.Format.RGBA8888); data.setColor(Color.WHITE); data.fill();
        pixel=new Texture(data); data.dispose();
        font.getRegion().getTexture().setFilter(Texture.TextureFilter.Nearest,Texture.TextureFilter.Nearest);
        resize(Gdx.graphics.getWidth(),Gdx.graphics.getHeight());
        if (options.playerName().isEmpty()) editName(Page.TITLE);
    }
    public Page page(){return page;} public boolean playing(){return page==Page.PLAYING;}
    public void pause(){show(Page.PAUSE);}
    public String statusMessage(){return error;}
    /**
     * Also clears joining so the player can try again after a network message.
     */
    public void message(String text){error=text; joining=false;}
    /**
     * The discovery check runs before page changes, so leaving JOIN closes the browser and
     * re-entering it opens a fresh one. Because this clears error, callers set error only after
     * calling show.
     */
    private void show(Page value){
        if(page==Page.JOIN && discovery!=null){discovery.close(); discovery=null;}
        if(value==Page.JOIN){browsingStarted=System.nanoTime(); discovery=new LanDiscovery.Browser(!Boolean.getBoolean("tallania.smoke")); nearby=List.of();}
        joining=false; page=value; selected=0; error=""; field=0;
    }
    /**
     * Clamping handles an empty list too: min(x,-1) is -1, then max gives 0. The store error is
     * copied after show, which would otherwise wipe it.
     */
    public void worlds() {
        worlds = store.list();
        selectedWorld = Math.max(0, Math.min(selectedWorld, worlds.size()-1));
        show(Page.WORLDS);
        if (store.error() != null) error = store.error();
    }
    /**
     * Integer scale against a 640x400 base, at least 1: a 1920x1080 window gives min(3,2)=2 and a
     * 960x540 virtual screen; anything under 640 wide uses scale 1.
     */
    public void resize(int w,int h){scale=Math.max(1,Math.min(w/640,h/400)); width=Math.max(1,w)/scale; height=Math.max(1,h)/scale; camera.setToOrtho(false,width,height);}
    /**
     * joinFailed calls show before setting error, since show clears it.
     */
    public void joined(){joining=false; show(Page.PLAYING);} public void joinFailed(String reason){joining=false; show(Page.JOIN); error=reason;}
    public void title(){show(Page.TITLE);}
    /**
     * Selecting all lets the first keystroke replace the current name.
     */
    private void editName(Page back){returnPage=back;show(Page.NAME);name.set(options.playerName());name.selectAll();}
    /**
     * Pages with text fields; typed and key route input to the focused editor only on these.
     */
    private boolean form(){return page==Page.CREATE||page==Page.RENAME||page==Page.NAME||page==Page.JOIN_CODE;}
    public boolean typed(char c){if(!form())return false;(field==0?name:seed).typed(c);return true;}
    public boolean key(int k){return form()&&(field==0?name:seed).key(k);}
    /**
     * Moves one world per scroll step in the wheel's direction, clamped to the list.
     */
    public boolean scroll(float amount){
        if(page!=Page.WORLDS)return false;
        selectedWorld=Math.max(0,Math.min(worlds.size()-1,selectedWorld+(int)Math.signum(amount)));
        return true;
    }
    /**
     * Button counts per page. TITLE gains index 5 while the updater shows its button, a connected
     * client's PAUSE page loses the mode button, and JOIN has one row per nearby game plus join by
     * code, refresh and back.
     */
    private int count() { return switch (page) { case TITLE -> updater.status().visible() ? 6 : 5; case PAUSE -> actions.connected() ? 4 : 5; case OPTIONS -> 5; case CHARACTER -> 4; case WORLDS -> 5; case CREATE -> 4; case RENAME,DELETE,NAME -> 2; case JOIN -> nearby.size()+3; case JOIN_CODE -> 2; case LAN -> 3; default -> 0; }; }
    private float gap(){return height<320?30:38;} private float buttonHeight(){return page==Page.TITLE&&updater.status().visible()&&height<320?22:height<320?26:30;}
    /**
     * Bottom-left origin, in virtual units. On a plain page at height 540 the first button is at
     * min(430,284)=284 and each next one 38 lower.
     */
    private float buttonY(int i)
    {
        if(page==Page.TITLE&&updater.status().visible()&&height<320)return i==5?26:height-80-i*26;
        if(page==Page.TITLE&&i==5)return 36;
        if(page==Page.CHARACTER)return height/2f-(height<320?12:38)-i*gap();
        if(page==Page.CREATE)return height<320?8+(i>=2?52:0):height/2f-(i>=2?84:i==0?122:160);
        // Nearby games stack down from the panel top; the last three buttons share one row just
        // above the panel bottom.
        if(page==Page.JOIN)return i>=nearby.size()?joinBottom()+64:joinTop()-112-i*gap();
        if(page==Page.JOIN_CODE&&height<320)return 66;
        if(form()||page==Page.DELETE)return height/2f-54-i*gap();
        return Math.min(height-110,height/2f+14)-i*gap();
    }
    /**
     * These match the table panel drawn in draw, so the join layout lines up with it.
     */
    private float joinBottom(){return Math.max(10,height/2f-190);}
    private float joinHeight(){return Math.min(height-20,380);}
    private float joinTop(){return joinBottom()+joinHeight();}
    /**
     * CREATE's mode and difficulty buttons (all four on short screens) sit in two 116-wide columns
     * 124 apart; JOIN's last row uses offsets 0, 124 and 200 with widths 120, 72 and 64, spanning
     * width/2-132 to width/2+132; the rest are centred 240 wide.
     */
    private float normalButtonX(int i){return page==Page.CREATE&&(i>=2||height<320)?width/2f-120+(i==1||i==3?124:0):page==Page.JOIN&&i>=nearby.size()?width/2f-132+((i-nearby.size())==0?0:(i-nearby.size())==1?124:200):page==Page.JOIN_CODE&&height<320?width/2f-120+i*124:width/2f-120;}
    private float normalButtonWidth(int i){return page==Page.CREATE&&(i>=2||height<320)?116:page==Page.JOIN&&i>=nearby.size()?(i-nearby.size())==0?120:(i-nearby.size())==1?72:64:page==Page.JOIN_CODE&&height<320?116:240;}
    private float fieldY(int i){return page==Page.CREATE&&height<320?height-86-i*50:height/2f+24-i*60;}
    /**
     * Visible world rows, 1 to 6: height 540 gives 7, capped to 6; height 400 gives 3.
     */
    private int rows(){return Math.max(1,Math.min(6,(int)((height-240)/42)));}
    /**
     * First index of the page holding selectedWorld: with 3 rows and selection 7 it is 6.
     */
    private int firstWorld(){return worlds.isEmpty()?0:(selectedWorld/rows())*rows();}
    private float rowY(int row){return height-135-row*42;}

    /**
     * Returns the button under a virtual point, or -1. The title's update button is tested first
     * because it sits at x 12 rather than in the centred column, so the loop stops at index 4 on
     * TITLE.
     */
    private int buttonAt(float x, float y) {
        if (page == Page.TITLE && updater.status().visible()
                && x >= 12 && x <= 252 && y >= buttonY(5) && y <= buttonY(5) + buttonHeight()) return 5;
        if (page == Page.WORLDS) {
            for (int i=0;i<5;i++) {
                float bx=worldButtonX(i), by=worldButtonY(i), bw=worldButtonWidth(i);
                if (x>=bx&&x<=bx+bw&&y>=by&&y<=by+28) return i;
            }
            return -1;
        }
        for (int i=0;i<(page==Page.TITLE ? 5 : count());i++) {
            if (x>=normalButtonX(i)&&x<=normalButtonX(i)+normalButtonWidth(i)&&y>=buttonY(i)&&y<=buttonY(i)+buttonHeight()) return i;
        }
        return -1;
    }
    /**
     * Buttons 0, 1 and 4 form a bottom row of three (width 640: 110 wide at x 151, 265, 379); 2
     * and 3 form a row of two above.
     */
    private float worldButtonWidth(int i){return i>=2&&i!=4?Math.min(168,(width-36)/2):Math.min(110,(width-32)/3);}
    private float worldButtonX(int i){float bw=worldButtonWidth(i);return i>=2&&i!=4?width/2-bw-2+(i-2)*(bw+4):width/2-1.5f*bw-4+(i==4?2:i)*(bw+4);}
    private float worldButtonY(int i){return i==2||i==3?76:36;}

    /**
     * Escape behaviour per page. NAME stays open while the player name is still empty, and leaving
     * JOIN also stops hosting.
     */
    private void back()
    {
        if(page==Page.PLAYING)pause();
        else if(page==Page.PAUSE)show(Page.PLAYING);
        else if(page==Page.OPTIONS||page==Page.LAN)show(returnPage);
        else if(page==Page.NAME){if(!options.playerName().isEmpty())show(returnPage);}
        else if(page==Page.JOIN_CODE)show(Page.JOIN);
        else if(page==Page.JOIN){actions.stopHosting();show(Page.TITLE);}
        else if(page==Page.CREATE||page==Page.RENAME||page==Page.DELETE)worlds();
        else if(page!=Page.TITLE)show(Page.TITLE);
    }

    /**
     * Escape is handled even while playing, then all other input is ignored in play and on the
     * title during an update download or restart.
     */
    public void handleInput() {
        if (Gdx.input.isKeyJustPressed(Input.Keys.ESCAPE)) { back(); return; }
        if (playing()) return;
        if (page==Page.TITLE&&(updater.status().stage()==GameUpdater.Stage.DOWNLOADING||updater.status().stage()==GameUpdater.Stage.RESTARTING)) return;
        // On forms Tab cycles the focused field, two of them on CREATE; elsewhere it cycles
        // buttons.
        if (Gdx.input.isKeyJustPressed(Input.Keys.TAB)) { if(form()) field=(field+1)%(page==Page.CREATE||page==Page.JOIN?2:1); else selected=(selected+1)%count(); }
        if (page==Page.WORLDS) {
            if (Gdx.input.isKeyJustPressed(Input.Keys.DOWN)) selectedWorld=Math.min(worlds.size()-1,selectedWorld+1);
            if (Gdx.input.isKeyJustPressed(Input.Keys.UP)) selectedWorld=Math.max(0,selectedWorld-1);
        } else {
            if (Gdx.input.isKeyJustPressed(Input.Keys.DOWN)) selected=(selected+1)%count();
            if (Gdx.input.isKeyJustPressed(Input.Keys.UP)) selected=(selected+count()-1)%count();
        }
        int mx=Gdx.input.getX(), my=Gdx.input.getY();
        // Converts to virtual units, flipping y because input coordinates grow downwards.
        float x=mx/scale, y=height-my/scale;
        int hovered=buttonAt(x,y);
        // Hover changes selection only when the mouse moved, so a still pointer does not undo
        // keyboard choices.
        if(mx!=lastMouseX||my!=lastMouseY){if(hovered>=0)selected=hovered;lastMouseX=mx;lastMouseY=my;}
        if(Gdx.input.isKeyJustPressed(Input.Keys.ENTER)){activate(selected);return;}
        if (Gdx.input.isButtonJustPressed(Input.Buttons.LEFT)) {
            if(hovered>=0){activate(hovered);return;}
            // Text fields are 280 wide and 30 high centred on the screen; clicking one focuses it.
            if(form()&&x>=width/2-140&&x<=width/2+140){
                if(y>=fieldY(0)&&y<=fieldY(0)+30)field=0;
                if((page==Page.CREATE||page==Page.JOIN)&&y>=fieldY(1)&&y<=fieldY(1)+30)field=1;
            }
            if(page==Page.WORLDS&&x>=width/2-150&&x<=width/2+150){
                // Clicking a listed world selects it and moves the highlight back to Play.
                for(int row=0;row<rows();row++) if(y>=rowY(row)&&y<=rowY(row)+36&&firstWorld()+row<worlds.size()){selectedWorld=firstWorld()+row;selected=0;return;}
            }
        }
    }

    /**
     * Opening CREATE from the Worlds page resets both editors, so values set here last only if set
     * after that.
     */
    public void setCreationFields(String worldName,String worldSeed){name.set(worldName);seed.set(worldSeed);}

    /**
     * Any RuntimeException, including the invalid-button ones below, is turned into the status
     * message and logged instead of propagating.
     */
    public void activate(int i) {
        try { switch(page) {
            // The update button's callback posts exit to the application thread rather than
            // exiting from wherever the updater calls it.
            case TITLE -> { switch(i){case 0->worlds();case 1->show(Page.CHARACTER);case 2->{returnPage=page;show(Page.OPTIONS);}case 3->show(Page.JOIN);case 4->Gdx.app.exit();case 5->updater.update(()->Gdx.app.postRunnable(()->Gdx.app.exit()));default->throw new IllegalArgumentException("Invalid title button");} }
            case PAUSE -> { switch(i){case 0->show(Page.PLAYING);case 1->{returnPage=page;show(Page.OPTIONS);}case 2->{actions.leave(); show(Page.TITLE);}case 3->{returnPage=Page.PAUSE;show(Page.LAN);}case 4->actions.cycleMode();default->throw new IllegalArgumentException("Invalid pause button");} }
            // Fullscreen and pixel-scale changes notify viewportChanged so the game can redo its
            // viewport.
            case OPTIONS -> { switch(i){case 0->options.toggleVsync();case 1->{options.toggleFullscreen();viewportChanged.run();}case 2->{options.cyclePixelScale();viewportChanged.run();}case 3->options.cycleVolume();case 4->show(returnPage);default->throw new IllegalArgumentException("Invalid options button");} }
            case CHARACTER -> { switch(i){case 0->{options.cycleAppearance();actions.appearance(options.appearance());}case 1->previewWalking=!previewWalking;case 2->editName(Page.CHARACTER);case 3->show(Page.TITLE);default->throw new IllegalArgumentException("Invalid character button");} }
            // Create resets mode and difficulty each time. The seed defaults to the tallania.seed
            // system property, or empty.
            case WORLDS -> { switch(i){case 0->{if(worlds.isEmpty())error="Create a world first."; else{actions.load(worlds.get(selectedWorld));show(Page.PLAYING);}}case 1->{show(Page.CREATE);creationMode=GameMode.CREATIVE;creationDifficulty=Difficulty.NORMAL;name.set("New World");name.selectAll();seed.set(System.getProperty("tallania.seed",""));}case 2->{if(!worlds.isEmpty()){show(Page.RENAME);name.set(worlds.get(selectedWorld).name());name.selectAll();}}case 3->{if(!worlds.isEmpty())show(Page.DELETE);}case 4->show(Page.TITLE);default->throw new IllegalArgumentException("Invalid worlds button");} }
            // Index 0 creates and loads the world with the editors' text; difficulty steps through
            // ordinals 0 to 3 and wraps.
            case CREATE -> { if(i==2){creationMode=creationMode==GameMode.CREATIVE?GameMode.SURVIVAL:GameMode.CREATIVE;}else if(i==3)creationDifficulty=Difficulty.values()[(creationDifficulty.ordinal()+1)%4];else if(i==1)worlds();else{actions.load(store.create(name.text(),WorldStore.seed(seed.text()),options.appearance(),creationMode,creationDifficulty));show(Page.PLAYING);} }
            // Save or cancel both reload the list and return to WORLDS via worlds().
            case RENAME -> { if(i==0)store.rename(worlds.get(selectedWorld),name.text()); worlds(); }
            case DELETE -> { if(i==0)store.delete(worlds.get(selectedWorld)); worlds(); }
            // Back from NAME works only once a name exists, matching back().
            case NAME -> { if(i==0){options.setPlayerName(name.text());show(returnPage);} else if(!options.playerName().isEmpty())show(returnPage); }
            // Incompatible hosts are refused; otherwise only one join starts until joining clears.
            case JOIN -> { if(i<nearby.size()){var game=nearby.get(i);if(!game.compatible()){error="Different game versions. Update both players before joining.";return;}if(!joining){joining=true;actions.join(game.address(),game.port());error="Joining "+game.world()+"...";}}
                else if(i==nearby.size()){show(Page.JOIN_CODE);name.set("");name.selectAll();}
                else if(i==nearby.size()+1){if(discovery!=null)discovery.close();discovery=new LanDiscovery.Browser(!Boolean.getBoolean("tallania.smoke"));browsingStarted=System.nanoTime();error="Looking for nearby worlds...";}
                else{actions.stopHosting();show(Page.TITLE);} }
            // LanAddress.parse turns the typed code into host and port; a parse failure lands in
            // the catch below.
            case JOIN_CODE -> { if(i==0){if(joining)return;var target=LanAddress.parse(name.text());joining=true;actions.join(target.address(),target.port());error="Connecting to host...";}else{actions.stopHosting();show(Page.JOIN);} }
            // Clients cannot host; the start button toggles hosting, and the join code can be
            // copied only while hosting.
            case LAN -> { if(i==2){if(actions.hosting()){Gdx.app.getClipboard().setContents(actions.joinCode());error="Join code copied. Send it to your friend.";}else error="Open the world to LAN first.";} else if(i==1)show(returnPage); else if(actions.connected())error="Only the host can open this world to LAN.";else if(actions.hosting())actions.stopHosting();else actions.host(0); }
            default -> {}
        } } catch(RuntimeException ex){joining=false;error=ex.getMessage()==null?"Could not complete this action.":ex.getMessage();Gdx.app.error("Menu",error);}
    }

    /**
     * Parses a stripped port in 1..65535: "8080 " gives 8080, while "0" or "abc" raise an
     * IllegalArgumentException whose message activate would show.
     */
    private int port(String value) {
        try {
            int number=Integer.parseInt(value.strip());
            if(number<1||number>65535)throw new NumberFormatException();
            return number;
        } catch (NumberFormatException ex) { throw new IllegalArgumentException("Port must be 1-65535.");}
    }
    /**
     * JOIN rows show the world cut to 18 characters, the host cut to 12 and players out of 8, or
     * UPDATE for an incompatible game.
     */
    private String label(int i){return switch(page){case TITLE->switch(i){case 0->"Worlds";case 1->"Character";case 2->"Options";case 3->"Join LAN";case 5->updater.status().label();default->"Quit";};case PAUSE->switch(i){case 0->"Back to game";case 1->"Options";case 2->actions.connected()?"Disconnect":"Save and quit to title";case 3->actions.hosting()?"LAN: Open":"Open to LAN";default->"Mode: "+(actions.gameMode()==GameMode.CREATIVE?"Creative":"Survival");};case OPTIONS->switch(i){case 0->"VSync: "+(options.vsync()?"On":"Off");case 1->"Fullscreen: "+(options.fullscreen()?"On":"Off");case 2->"Pixel scale: "+(options.pixelScale()==0?"Auto":options.pixelScale()+"x");case 3->"Sound: "+(int)(options.volume()*100)+"%";default->"Done";};case CHARACTER->switch(i){case 0->"Tunic: "+options.appearance().label;case 1->"Preview: "+(previewWalking?"Walking":"Idle");case 2->"Name: "+options.playerName();default->"Done";};case WORLDS->switch(i){case 0->"Play";case 1->"Create";case 2->"Rename";case 3->"Delete";default->"Back";};case CREATE->i==2?creationMode==GameMode.CREATIVE?"Creative":"Survival":i==3?creationDifficulty.label():i==0?"Create world":"Cancel";case RENAME->i==0?"Save name":"Cancel";case DELETE->i==0?"Delete world":"Cancel";case NAME->i==0?"Save name":"Back";case JOIN->i<nearby.size()?nearby.get(i).world().substring(0,Math.min(18,nearby.get(i).world().length()))+" | "+nearby.get(i).host().substring(0,Math.min(12,nearby.get(i).host().length()))+" | "+(nearby.get(i).compatible()?nearby.get(i).players()+"/8":"UPDATE"):i==nearby.size()?"Join by code":i==nearby.size()+1?"Refresh":"Back";case JOIN_CODE->i==0?"Join world":"Back";case LAN->i==0?(actions.hosting()?"Close LAN":"Start LAN world"):i==1?"Done":"Copy join code";default->"";};}

    private void rectangle(SpriteBatch batch,float x,float y,float w,float h,float gray,float alpha){batch.setColor(gray,gray,gray,alpha);batch.draw(pixel,x,y,w,h);}
    /**
     * Leaves the font at the given scale; other drawing code sets it back to 1 first.
     */
    private void centered(SpriteBatch batch,String text,float y,float size){font.getData().setScale(size);font.setColor(Color.WHITE);layout.setText(font,text);font.draw(batch,layout,(width-layout.width)/2,y);}
    private void button(SpriteBatch batch,int index,float x,float y,float w,float h){batch.setColor(Color.WHITE);(index==selected?assets.ui.pressed:assets.ui.button).draw(batch,x,y,w,h);font.getData().setScale(1);font.setColor(Color.WHITE);layout.setText(font,label(index));font.draw(batch,layout,x+(w-layout.width)/2,y+h/2+6);}
    /**
     * Shows a 32-character window that keeps the cursor in view: a 50-character text with the
     * cursor at 45 shows characters 15 to 47. The caret blinks every 500 ms and is placed by
     * measuring the text from the window start to the cursor.
     */
    private void field(SpriteBatch batch,TextEditor editor,int index,float y,String label){font.getData().setScale(1);font.setColor(Color.WHITE);font.draw(batch,label,width/2-140,y+48);rectangle(batch,width/2-141,y-1,282,32,field==index?.65f:.3f,1);rectangle(batch,width/2-140,y,280,30,.05f,1);batch.setColor(Color.WHITE);var text=editor.text();int first=Math.max(0,editor.cursor()-30),last=Math.min(text.length(),first+32);font.draw(batch,text.substring(first,last),width/2-134,y+21);if(field==index&&System.currentTimeMillis()/500%2==0){this.layout.setText(font,text.substring(first,editor.cursor()));batch.draw(pixel,width/2-134+this.layout.width,y+7,1,16);}}

    public void draw(SpriteBatch batch){
        // Refreshes nearby games first, fitting as many rows as the panel holds (height 540:
        // (380-190)/38 = 5), then clamps selected because the list may have shrunk.
        if(page==Page.JOIN&&discovery!=null){nearby=discovery.games().stream().limit(Math.max(0,Math.min(5,(int)((joinHeight()-190)/gap())))).toList();selected=Math.min(selected,count()-1);}
        if(playing())return; previewTime+=Gdx.graphics.getDeltaTime();
        batch.setProjectionMatrix(camera.combined); batch.begin();
        // The background is dimmed less on the title than on other pages.
        rectangle(batch,0,0,width,height,0,page==Page.TITLE?.12f:.48f);
        // Every page but WORLDS gets the table panel with a dark inset.
        batch.setColor(Color.WHITE); if(page!=Page.WORLDS){float panelWidth=Math.min(330,width-16),panelHeight=Math.min(height-20,380);assets.ui.table.draw(batch,width/2-panelWidth/2,Math.max(10,height/2-190),panelWidth,panelHeight);rectangle(batch,width/2-(panelWidth-24)/2,Math.max(22,height/2-178),panelWidth-24,Math.min(height-44,356),.04f,.72f);} batch.setColor(Color.WHITE);
        String title=switch(page){case TITLE->"TALLANIA";case PAUSE->"Paused";case OPTIONS->"Options";case CHARACTER->"Character";case WORLDS->"Worlds";case CREATE->"Create world";case RENAME->"Rename world";case DELETE->"Delete world?";case NAME->options.playerName().isEmpty()?"Your player name":"Change name";case JOIN->"Join LAN";case JOIN_CODE->"Join by code";case LAN->"Open to LAN";default->"";};
        float titleY=page==Page.JOIN?joinTop()-30:page==Page.WORLDS?height-42:Math.min(height-20,height/2+(page==Page.CHARACTER?155:105));if(page==Page.CREATE&&height<320)titleY=height-8;
        if(page==Page.TITLE)TitleWordmark.draw(batch,pixel,width/2,Math.min(height-30,height/2+150),Math.max(3,Math.min(7,(int)(width/70))));
        else centered(batch,title,titleY,2);
        if(page==Page.CHARACTER){float size=height<400?96f:192f,y=height/2+26;batch.draw(assets.pawnFrame(options.appearance(),previewWalking,false,previewTime),width/2-size/2,y-size/3,size,size);}
        if(form()){field(batch,name,0,fieldY(0),page==Page.NAME?"Player name":page==Page.JOIN_CODE?"Host join code or local IP":"Name");if(page==Page.CREATE){field(batch,seed,1,fieldY(1),"Seed (blank = random)");font.draw(batch,"Mode",normalButtonX(2),buttonY(2)+buttonHeight()+10);font.draw(batch,"Difficulty",normalButtonX(3),buttonY(3)+buttonHeight()+10);}}
        if(page==Page.LAN&&actions.hosting())centered(batch,actions.networkStatus(),height/2+82,1);
        // After six seconds with no games, a hint about Local Network permission appears.
        if(page==Page.JOIN&&nearby.isEmpty()&&System.nanoTime()-browsingStarted>6_000_000_000L)centered(batch,"Mac: allow Local Network access",joinTop()-96,1);
        if(page==Page.LAN)centered(batch,actions.hosting()?"Nearby list or join code":"Share this world with nearby players",height/2+58,1);
        if(page==Page.JOIN&&nearby.isEmpty())centered(batch,discovery!=null&&!discovery.error().isEmpty()?discovery.error():System.nanoTime()-browsingStarted>6_000_000_000L?"No worlds found. Try a join code.":"Looking for nearby worlds...",joinTop()-62,1);
        if(page==Page.DELETE){centered(batch,worlds.get(selectedWorld).name(),height/2+40,1);centered(batch,"This cannot be undone.",height/2+15,1);}
        // Names longer than 32 characters are cut to 29 plus "..."; with 7 worlds, 3 rows and
        // selection 4 the page label reads "2 / 3".
        if(page==Page.WORLDS){if(worlds.isEmpty())centered(batch,"No saved worlds.",height/2+25,1);for(int row=0;row<rows()&&firstWorld()+row<worlds.size();row++){int index=firstWorld()+row;var info=worlds.get(index);float y=rowY(row);rectangle(batch,width/2-150,y,300,36,index==selectedWorld?.3f:.13f,1);batch.setColor(Color.WHITE);font.getData().setScale(1);font.setColor(Color.WHITE);var worldName=info.name().length()>32?info.name().substring(0,29)+"...":info.name();font.draw(batch,worldName,width/2-141,y+28);font.setColor(.65f,.65f,.65f,1);font.draw(batch,"Seed: "+info.seed(),width/2-141,y+12);}if(worlds.size()>rows())centered(batch,(firstWorld()/rows()+1)+" / "+((worlds.size()+rows()-1)/rows()),height-80,1);for(int i=0;i<count();i++)button(batch,i,worldButtonX(i),worldButtonY(i),worldButtonWidth(i),28);}else for(int i=0;i<count();i++)button(batch,i,page==Page.TITLE&&i==5?12:normalButtonX(i),buttonY(i),normalButtonWidth(i),buttonHeight());
        // The status text wraps and sits near the bottom, raised to the panel bottom on JOIN.
        if(!error.isEmpty()){font.getData().setScale(1);var joinError=page==Page.JOIN||page==Page.JOIN_CODE;var errorWidth=joinError?Math.min(306,width-24):width-24;layout.setText(font,error,Color.SALMON,errorWidth,1,true);font.draw(batch,layout,(width-errorWidth)/2,Math.min(height-5,layout.height+12+(page==Page.JOIN?joinBottom():0)));}
        // The player name is drawn bottom right only when height is at least 320, where the
        // compact update button is not used.
        if(page==Page.TITLE){font.getData().setScale(1);font.setColor(.65f,.65f,.65f,1);font.draw(batch,"v"+GameVersion.CURRENT,12,20);if(updater.status().stage()==GameUpdater.Stage.ERROR){font.setColor(Color.SALMON);font.draw(batch,updater.status().message(),12,100,width-24,8,true);}layout.setText(font,options.playerName());if(height>=320)font.draw(batch,options.playerName(),width-layout.width-12,20);}
        batch.setColor(Color.WHITE); batch.end();
    }
    /**
     * Closes any open discovery browser before freeing the textures.
     */
    @Override public void dispose(){if(discovery!=null)discovery.close();pixel.dispose();font.dispose();}
}
