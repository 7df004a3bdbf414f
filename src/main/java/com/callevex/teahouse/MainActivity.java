/*
 * Runs a mahjong solitaire game whose every screen is painted by one custom view onto a canvas
 * scaled to a virtual space 720 units high. The string field screen picks which draw method onDraw
 * runs, and each draw records tappable areas (Hot) and tile rectangles (TileBox) that onTouchEvent
 * tests on the next touch. The activity and the view share screen, game and lastTime: the activity
 * starts, pauses and resumes games, and the view advances elapsed time while painting. Preference
 * keys of the form "setting_N" are read at draw time, so a toggle takes effect on the next frame.
 */
package com.callevex.teahouse;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.window.OnBackInvokedDispatcher;

import java.io.InputStream;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Lifecycle callbacks, the back action and game creation live here; drawing and input live in the
 * inner GameView.
 */
public final class MainActivity extends Activity {
    /**
     * The single content view; every screen, overlay and control is drawn by it.
     */
    private GameView view;
    private TeaSound sound;
    private AppUpdater updater;
    /**
     * Current game, or null before any game is loaded or started; most screens read it without a
     * null check only once they are reached from play.
     */
    private TeaGame game;
    /**
     * One of home, journey, daily, free, settings, dex, records, decor, shop, game, pause, result,
     * timeout or items; onDraw and onTouchEvent both branch on it.
     */
    private String screen="home";
    /**
     * calm starts true and is passed to every game start() builds; active is true only between
     * onResume and onPause and gates sound and scheduled redraws.
     */
    private boolean calm=true, active;
    /**
     * Uptime of the last frame that counted play time, reset whenever play resumes so time spent
     * paused or away is not added to elapsed.
     */
    private long lastTime;
    /**
     * freeDifficulty indexes Difficulty.values() from 0 to 3, region picks one of six places from
     * 0 to 5, and dexPage runs from 0 to 6.
     */
    private int freeDifficulty, region, dexPage;

    /**
     * Volume keys are tied to the music stream so they change game audio rather than the ringer.
     */
    @Override public void onCreate(Bundle state){
        super.onCreate(state); setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Immersive sticky mode hides the status and navigation bars and lets a swipe show them
        // only for a moment.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        view=new GameView(); sound=new TeaSound(this); updater=new AppUpdater(this); setContentView(view);
        // From API 33 the back gesture goes through the dispatcher to goBack; on older systems
        // onBackPressed does the same.
        if(Build.VERSION.SDK_INT>=33) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT,this::goBack);
    }

    @Override public void onConfigurationChanged(Configuration config){ super.onConfigurationChanged(config); view.invalidate(); }
    /**
     * An unfinished game is saved on every pause so it can be resumed from home; a won game is not
     * saved here.
     */
    @Override public void onPause(){ super.onPause(); active=false; if(game!=null&&!game.won) game.save(this); sound.stop(); if(updater!=null) updater.pause(); }
    /**
     * Resetting lastTime keeps the time spent in the background out of the game clock.
     */
    @Override public void onResume(){ super.onResume(); active=true; lastTime=SystemClock.uptimeMillis(); if(view!=null) view.invalidate(); if(updater!=null) updater.resumeInstall(); }
    @Override protected void onDestroy(){ super.onDestroy(); sound.close(); if(updater!=null) updater.close(); }
    @Override public void onBackPressed(){ goBack(); }

    /**
     * Back from the items overlay resumes play, back from play pauses, and back from any other
     * screen, including pause, result and timeout, returns home.
     */
    private void goBack(){ if(screen.equals("items")){game.paused=false;screen="game";lastTime=SystemClock.uptimeMillis();} else if(screen.equals("game")){game.paused=true;screen="pause";} else screen="home"; view.invalidate(); }

    /**
     * Seeds decide the layout: journey stage 3 gives 131*3+5000 = 5393 each time, daily uses the
     * date so everyone gets one layout per day, and weekly rolls back to Monday (a Wednesday, day
     * value 3, goes back 2 days) before multiplying. Free games use the wall clock. The new game
     * is saved at once.
     */
    private void start(int stage,Difficulty d,boolean day,boolean week){ long seed; if(stage>0)seed=131L*stage+5000; else if(day)seed=LocalDate.now().toEpochDay()*7919; else if(week)seed=LocalDate.now().minusDays(LocalDate.now().getDayOfWeek().getValue()-1).toEpochDay()*104729; else seed=System.currentTimeMillis(); game=new TeaGame(d,seed,stage,day,week,calm); screen="game"; lastTime=SystemClock.uptimeMillis(); game.save(this); view.resetBoard(); view.invalidate(); }
    /**
     * Asks before replacing a saved game; with no saved "game" key it starts at once.
     */
    private void confirmStart(int stage,Difficulty d,boolean day,boolean week){ if(!TeaGame.prefs(this).contains("game")) start(stage,d,day,week); else new AlertDialog.Builder(this).setTitle("진행 중인 판이 있습니다").setMessage("새 판을 시작하면 진행 중인 판은 사라집니다.").setPositiveButton("새로 시작",(dialog,which)->start(stage,d,day,week)).setNegativeButton("취소",null).show(); }
    /**
     * A win goes straight to the result screen when setting_5 is on or the match flash has ended;
     * otherwise onDraw switches to it once the flash runs out.
     */
    private void finishMatch(){ if(game.won){game.complete(this); if(TeaGame.prefs(this).getBoolean("setting_5",false)||SystemClock.uptimeMillis()>=view.matchFlashUntil) screen="result";} else game.save(this); view.invalidate(); }

    /**
     * Paints everything in 1280 by 720 virtual units scaled by sx and sy, and turns touches back
     * into those units.
     */
    final class GameView extends View{
        /**
         * One Paint is shared by all helpers, so each helper sets the colour, style and shader it
         * needs; faceRect is reused as scratch space by drawTile.
         */
        private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG); private final RectF faceRect=new RectF(), bgRect=new RectF(), boardRect=new RectF();
        private final int cream=0xfff4ecd9,muted=0xffc8b89e,ink=0xff372d27,accent=0xff9b4b35;
        /**
         * Tints per region, index 0 being fully transparent so the first region gets no tint.
         */
        private final int[] regionTint={0,0x18244922,0x243C4058,0x18C76024,0x4A0B1A45,0x343D5872};
        /**
         * Backgrounds follow region order, the same order as regionTint and the style numbers in
         * atmosphere; hot and tileBoxes are rebuilt on every frame.
         */
        private final Bitmap[] backgrounds=new Bitmap[6]; private final Bitmap[] faces=new Bitmap[FaceSet.COUNT]; private final Bitmap table,decor,tileBody; private final List<Hot> hot=new ArrayList<>(); private final List<TileBox> tileBoxes=new ArrayList<>();
        /**
         * Length in milliseconds of the match flash and the flying-tile animation.
         */
        private final long matchDuration=480;
        /**
         * sx and sy are screen pixels per virtual unit, vw is the virtual width, pan and panY
         * shift the board, zoom is 1 or 1.45, matchA and matchB are the tile ids being flashed,
         * and menuInset centres the 1280-wide menu layout on wider screens.
         */
        private float sx=1,sy=1,vw=1280,pan,zoom=1; private int matchA=-1,matchB=-1,downPointer;private Shader vignette,menuShade;private float menuInset;
        /**
         * Touch state: positions at down and at the last move, a drag flag, and a flag set once a
         * second finger lands; matchFlashUntil is the uptime at which the flash ends.
         */
        private float lastX,lastY,downX,downY,panY;private long lastSave,matchFlashUntil;private boolean drag,multi;
        /**
         * All bitmaps are loaded and prepared once here, so screen changes never touch storage.
         */
        GameView(){super(MainActivity.this); String[] files={"study.png","bamboo.png","rain.png","sunset.png","moon.png","winter.png"}; for(int i=0;i<backgrounds.length;i++)backgrounds[i]=loadBitmap(files[i]); for(int i=0;i<faces.length;i++)faces[i]=loadFace(i); table=loadBitmap("table.png");decor=loadBitmap("decor.png");tileBody=makeTileBody();}
        /**
         * Any failure to open or decode an asset becomes an IllegalStateException, ending view
         * construction.
         */
        private Bitmap loadBitmap(String name){try(InputStream in=getAssets().open(name)){return BitmapFactory.decodeStream(in);}catch(Exception e){throw new IllegalStateException(e);}}
        // Recolours each visible pixel of a face to one of three ink colours, keeping its alpha.
        private Bitmap loadFace(int i){Bitmap src=loadBitmap(String.format(Locale.US,"tiles/face_%02d.png",i));Bitmap face=src.copy(Bitmap.Config.ARGB_8888,true);int[]pixels=new int[face.getWidth()*face.getHeight()];
            // Colour choice: blue wins only if it beats both red and green, otherwise red over
            // green picks red, else green; a pixel of (200,50,60) is not blue-dominant and has red
            // above green, so it becomes the red ink. Fully transparent pixels are left alone.
            face.getPixels(pixels,0,face.getWidth(),0,0,face.getWidth(),face.getHeight());for(int p=0;p<pixels.length;p++){int a=Color.alpha(pixels[p]);if(a==0)continue;int r=Color.red(pixels[p]),g=Color.green(pixels[p]),b=Color.blue(pixels[p]),c=b>r&&b>g?0xff243e50:r>g?0xffa1322d:0xff23614a;pixels[p]=(a<<24)|(c&0xffffff);}
            // Only the mutable copy is kept, so the decoded source is released.
            face.setPixels(pixels,0,face.getWidth(),0,0,face.getWidth(),face.getHeight());src.recycle();return face;}
        /**
         * Builds one 288 by 380 tile body image shared by every tile: shadow, dark side, cream
         * edge, face gradient, then two outlines. Its face spans 16 to 256 across and 16 to 332
         * down, 240 by 316, which drawTile relies on.
         */
        private Bitmap makeTileBody(){Bitmap out=Bitmap.createBitmap(288,380,Bitmap.Config.ARGB_8888);Canvas c=new Canvas(out);Paint p=new Paint(Paint.ANTI_ALIAS_FLAG);
            // The shadow layer is cleared right after so later layers do not cast shadows.
            p.setColor(0x700c0704);p.setShadowLayer(10,3,7,0x900c0704);c.drawRoundRect(18,24,272,361,22,22,p);p.clearShadowLayer();
            p.setAlpha(255);p.setShader(new LinearGradient(0,16,288,365,0xff945a44,0xff3a201d,Shader.TileMode.CLAMP));c.drawRoundRect(19,23,270,356,20,20,p);
            p.setAlpha(255);p.setShader(new LinearGradient(0,20,0,345,0xfff7edd5,0xffbca98c,Shader.TileMode.CLAMP));c.drawRoundRect(16,19,262,345,18,18,p);
            p.setAlpha(255);p.setShader(new LinearGradient(16,16,252,332,new int[]{0xfffffff4,0xfff8f1de,0xffe9ddc2},null,Shader.TileMode.CLAMP));c.drawRoundRect(16,16,256,332,17,17,p);
            p.setShader(null);p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(2);p.setColor(0xdeffffff);c.drawRoundRect(19,19,253,329,15,15,p);
            p.setColor(0x30a08b67);p.setStrokeWidth(1);c.drawRoundRect(24,24,248,324,12,12,p);return out;}
        /**
         * Called whenever a new or reloaded game appears, so zoom, pan and any leftover flash from
         * the previous board are dropped.
         */
        void resetBoard(){zoom=1;pan=panY=0;matchFlashUntil=0;}
        /**
         * Scale comes from height alone: a 2400 by 1080 view gives sx 1.5, vw 1600 and menuInset
         * 160. Shaders are built in virtual units because they are drawn after the canvas is
         * scaled.
         */
        @Override protected void onSizeChanged(int w,int h,int ow,int oh){sy=sx=h/720f;vw=w/sx;menuInset=(vw-1280)/2f;vignette=new RadialGradient(vw/2,325,vw*.67f,new int[]{0x050a0704,0x250a0704,0xa00a0704},new float[]{0,.55f,1},Shader.TileMode.CLAMP);menuShade=new LinearGradient(0,0,vw,0,new int[]{0xe0191510,0x8031251a,0x30191510},null,Shader.TileMode.CLAMP);}

        @Override protected void onDraw(Canvas c){super.onDraw(c);
            // Completes the delayed switch to the result screen once the last match flash has
            // finished.
            if(screen.equals("game")&&game!=null&&game.won&&SystemClock.uptimeMillis()>=matchFlashUntil)screen="result";
            c.save();c.scale(sx,sy);
            // Clearing hot means only controls drawn in this frame can be tapped.
            hot.clear();tileBoxes.clear();paint.setColor(0xffffffff);paint.setAlpha(255);
            // Stages 1 to 10 use region 0, 11 to 20 region 1 and so on; stage 55 gives (54)/10 =
            // 5, and the value is capped at 5. Free, daily and weekly games use region 0.
            int sceneRegion=(screen.equals("game")||screen.equals("pause")||screen.equals("result")||screen.equals("timeout")||screen.equals("items"))&&game!=null&&game.stage>0?Math.min(5,(game.stage-1)/10):0;
            // setting_7 defaults to on and is passed to the sound scene for the chosen region.
            if(active)sound.scene(sceneRegion,TeaGame.prefs(MainActivity.this).getBoolean("setting_7",true));
            // Play screens share the table image; the journey screen shows the region being
            // browsed.
            boolean play=screen.equals("game")||screen.equals("pause")||screen.equals("result")||screen.equals("timeout")||screen.equals("items");Bitmap bg=play?table:backgrounds[(screen.equals("journey")?region:sceneRegion)];
            // Cover scaling fills the whole view and crops the rest: a 1920 by 1080 image at vw
            // 1600 takes scale max(0.833, 0.667) = 0.833, becoming 1600 by 900 with its top at
            // -90.
            float scale=Math.max(vw/bg.getWidth(),720f/bg.getHeight()),bw=bg.getWidth()*scale,bh=bg.getHeight()*scale;bgRect.set((vw-bw)/2,(720f-bh)/2,(vw+bw)/2,(720f+bh)/2);c.drawBitmap(bg,null,bgRect,paint);
            paint.setAlpha(255);paint.setShader(vignette);c.drawRect(0,0,vw,720,paint);paint.setShader(null);
            // setting_5 turns off the atmosphere effects and the steady menu redraws below.
            boolean flat=TeaGame.prefs(MainActivity.this).getBoolean("setting_5",false);
            // Atmosphere is drawn in the background image's own 1280 by 720 frame so rain and
            // steam stay pinned to the picture however it is cropped.
            if(!flat&&!play){c.save();c.translate((vw-bw)/2f,(720f-bh)/2f);c.scale(bw/1280,bh/720);atmosphere(c,screen.equals("journey")?region:sceneRegion);c.restore();}
            // Menu screens draw after a translate by menuInset, which onTouchEvent undoes for
            // every screen but game.
            if(!play){paint.setAlpha(255);paint.setShader(menuShade);c.drawRect(0,0,vw,720,paint);paint.setShader(null);c.translate(menuInset,0);}
            if(game!=null&&(screen.equals("game")||screen.equals("pause")||screen.equals("result")||screen.equals("timeout")||screen.equals("items"))){
                int color=regionTint[game.stage>0?Math.min(5,(game.stage-1)/10):0];fill(c,0,0,vw,720,color);}
            // Each screen method draws its content and registers its tap areas in hot.
            switch(screen){case"home":home(c);break;case"journey":journey(c);break;case"daily":daily(c);break;case"free":free(c);break;case"settings":settings(c);break;case"dex":dex(c);break;case"records":records(c);break;case"decor":decor(c);break;case"shop":shop(c,false);break;case"game":case"pause":case"result":case"items":case"timeout":play(c);}
            c.restore();
            // Each frame adds the real gap since the previous one, clamped to 0..1000 ms, so a
            // stall or clock jump adds at most one second.
            if(active&&screen.equals("game")&&game!=null&&!game.paused&&!game.won){long now=SystemClock.uptimeMillis();game.elapsed+=Math.max(0,Math.min(1000,now-lastTime));lastTime=now;
                // In timed mode, reaching totalSeconds*1000 ms pauses the game on the timeout
                // screen; returning skips the redraw scheduling below.
                if(!game.calm&&game.elapsed>=game.difficulty.totalSeconds*1000L){game.paused=true;screen="timeout";game.save(MainActivity.this);invalidate();return;}
                // Saves at most once a second during play and redraws every 16 ms while a flash
                // runs, else every 100 ms, enough for the clock.
                if(now-lastSave>=1000){game.save(MainActivity.this);lastSave=now;}postInvalidateDelayed(now>=matchFlashUntil?100:16);
            }else if(active&&screen.equals("game")&&game!=null&&game.won)postInvalidateDelayed(16);else if(active&&!flat&&!screen.equals("pause")&&!screen.equals("result")) postInvalidateDelayed(50);
        }

        /**
         * Draws three rising steam strokes for every style, then rain for style 2 or snow for
         * style 5 inside the window area only.
         */
        private void atmosphere(Canvas c,int style){
            float t=SystemClock.uptimeMillis()/1000f;paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(1.6f);
            // Each stroke climbs 54 units over about 8.3 s (1/0.12), offset by a third of a cycle
            // from the next, and its alpha follows sin(phase*π), so it fades in and out.
            for(int i=0;i<3;i++){float phase=(t*.12f+i/3f)%1f, y=328-54*phase,x=126+i*7+(float)Math.sin(t*.6f+i)*3;paint.setColor(Color.argb((int)(38*Math.sin(phase*Math.PI)),247,235,215));Path p=new Path();p.moveTo(x,y);p.cubicTo(x-7,y-10,x+8,y-18,x+2,y-30);c.drawPath(p,paint);}
            paint.setStyle(Paint.Style.FILL);if(style!=2&&style!=5)return;c.save();c.clipRect(475,5,861,235);
            // Thirty particles spread across 370 units by i*71 and wrap vertically over 244 units;
            // rain falls 19 units a second and snow 7.
            for(int i=0;i<30;i++){float x=485+(i*71)%370,y=(i*53+t*(style==2?19:7))%244;paint.setColor(style==2?0x4aebf0ed:0x88f7f8f2);if(style==2){paint.setStrokeWidth(1.4f);c.drawLine(x,y,x-2,y+11,paint);}else c.drawCircle(x+(float)Math.sin(i+t)*2,y,2.2f,paint);}
            c.restore();
        }

        /**
         * A saved "game" key switches the headline and the main button to resuming.
         */
        private void home(Canvas c){SharedPreferences p=TeaGame.prefs(MainActivity.this);boolean resume=p.contains("game");paint.setColor(accent);c.drawRoundRect(70,54,114,102,6,6,paint);text(c,"茶",77,89,30,cream,true);text(c,"차향 마작",133,88,26,cream,true);text(c,"차 한 잔의 여유,",70,194,53,cream,true);text(c,"마작 한 판.",70,265,53,cream,true);
            text(c,"조용한 찻집에서 천천히 즐기는 마작 솔리테어",74,319,22,muted,false);text(c,"여섯 곳의 풍경  ·  예순 번의 작은 여행",74,359,20,muted,false);text(c,"완료 "+p.getInt("wins",0)+"판  ·  여정 "+p.getInt("unlocked",1)+" / 60  ·  "+p.getInt("points",0)+" P",74,429,20,cream,false);
            shade(c,760,56,448,403);c.save();c.rotate(-12,890,182);drawTile(c,823,98,87,115,18,false,false,false,false);c.restore();drawTile(c,918,92,87,115,9,false,false,false,false);c.save();c.rotate(12,1074,182);drawTile(c,1025,101,87,115,4,false,false,false,false);c.restore();
            text(c,resume?"당신의 한 판이 기다립니다":"첫 번째 찻집으로",792,277,26,cream,true);text(c,resume?"쉬어간 자리에서 다시 이어가세요":"익숙한 규칙, 새로운 풍경을 만나세요",792,315,20,muted,false);
            // Loads the saved game if there is one, otherwise starts journey stage 1 without
            // asking.
            primaryButton(c,resume?"이어하기  →":"여정 시작  →",790,353,388,78,()->{TeaGame g=TeaGame.load(MainActivity.this);if(g!=null){game=g;screen="game";game.paused=false;lastTime=SystemClock.uptimeMillis();resetBoard();}else start(1,Difficulty.BEGINNER,false,false);});
            homeCard(c,"01","여정","여섯 찻집을 따라가는 60개의 판",70,()->screen="journey");homeCard(c,"02","오늘의 판","하루 한 판, 나만의 작은 습관",450,()->screen="daily");homeCard(c,"03","자유 대국","원하는 난이도로 느긋하게",830,()->screen="free");
            // The exit button saves an unfinished game before closing the task.
            button(c,"이번 주 도전",70,637,154,64,()->confirmStart(0,Difficulty.ADVANCED,false,true));button(c,"상점",234,637,154,64,()->screen="shop");button(c,"기록",398,637,154,64,()->screen="records");button(c,"패 도감",562,637,154,64,()->screen="dex");button(c,"꾸미기",726,637,154,64,()->screen="decor");button(c,"설정",890,637,154,64,()->screen="settings");button(c,"게임 종료",1054,637,154,64,()->{
                if(game!=null&&!game.won)game.save(MainActivity.this);finishAndRemoveTask();});
        }
        /**
         * The whole card is one tap area.
         */
        private void homeCard(Canvas c,String n,String title,String sub,float x,Runnable a){shade(c,x,485,360,126);text(c,n,x+23,526,18,muted,false);text(c,title,x+66,533,29,cream,true);text(c,sub,x+23,578,19,muted,false);text(c,"→",x+302,534,25,muted,false);hot.add(new Hot(x,485,360,126,a));}

        /**
         * Ten stages per region in two rows of five; stage number is region*10+i+1, and locked
         * stages get no tap area.
         */
        private void journey(Canvas c){header(c,"여정 · "+TeaGame.REGIONS[region]);int unlocked=TeaGame.prefs(MainActivity.this).getInt("unlocked",1);for(int i=0;i<10;i++){int stage=region*10+i+1,cx=65+(i%5)*234,cy=205+(i/5)*188;shade(c,cx,cy,208,166);mini(c,cx+52,cy+16,stage);text(c,stage+". "+StageLayout.NAMES[(stage-1)%StageLayout.NAMES.length],cx+14,cy+123,21,stage<=unlocked?cream:muted,true);text(c,stage<=unlocked?"시작":"잠김",cx+14,cy+150,17,muted,false);int stars=TeaGame.prefs(MainActivity.this).getInt("stars_"+stage,0);if(stars>0)text(c,stars==3?"★★★":stars==2?"★★":"★",cx+111,cy+150,17,cream,false);if(stage<=unlocked)hot.add(new Hot(cx,cy,208,166,()->confirmStart(stage,difficultyForStage(stage),false,false)));}
            // Region browsing is clamped to 0..5.
            button(c,"이전 장소",68,617,215,76,()->region=Math.max(0,region-1));button(c,"다음 장소",996,617,215,76,()->region=Math.min(5,region+1));}
        /**
         * Difficulty rises every two bands of ten: bands 0, 1-2, 3-4 and 5 map to indices 0, 1, 2
         * and 3, so stage 35 (band 3) gets index 2.
         */
        private Difficulty difficultyForStage(int stage){int band=(stage-1)/10;return Difficulty.values()[Math.min(3,(band+1)/2)];}
        /**
         * Builds the same layout start() will use, with the same seed formula, and draws only the
         * bottom layer scaled into 87 by 48; mw and mh start at 1 so the division never hits zero.
         */
        private void mini(Canvas c,float x,float y,int stage){paint.setColor(cream);paint.setAlpha(210);LayoutGenerator.Layout l=StageLayout.generate(difficultyForStage(stage),stage,131L*stage+5000);int mw=1,mh=1;for(int i=0;i<l.xs.length;i++){mw=Math.max(mw,l.xs[i]);mh=Math.max(mh,l.ys[i]);}for(int i=0;i<l.xs.length;i++)if(l.zs[i]==0)c.drawRoundRect(x+l.xs[i]*87f/mw,y+l.ys[i]*48f/mh,x+l.xs[i]*87f/mw+8,y+l.ys[i]*48f/mh+8,2,2,paint);paint.setAlpha(255);}

        /**
         * Monday-first calendar: when the month begins on a Wednesday, first is 2, so day 1 sits
         * in column 2 and day 6 in column 0 of row 1. Days finished are marked from the "day_"
         * date keys.
         */
        private void daily(Canvas c){header(c,"오늘의 판 · "+LocalDate.now());shade(c,56,176,764,448);YearMonth m=YearMonth.now();text(c,m.getYear()+"년 "+m.getMonthValue()+"월",85,229,31,cream,true);String[] days={"월","화","수","목","금","토","일"};for(int d=0;d<7;d++)text(c,days[d],95+d*100,286,21,muted,true);int first=m.atDay(1).getDayOfWeek().getValue()-1;for(int d=1;d<=m.lengthOfMonth();d++){int col=(first+d-1)%7,row=(first+d-1)/7;boolean done=TeaGame.prefs(MainActivity.this).getBoolean("day_"+m.atDay(d),false);text(c,d+(done?" ◆":""),95+col*100,330+row*47,20,done?cream:muted,false);}
            // Daily games are intermediate difficulty with the date-based seed.
            shade(c,850,176,365,448);text(c,"오늘 한 판 했다",886,269,30,cream,true);text(c,"하루 한 개의 같은 판",889,321,22,muted,false);text(c,"연속 완료  "+TeaGame.streak(MainActivity.this)+"일",889,365,22,cream,false);primaryButton(c,"오늘의 판 시작",879,392,305,98,()->confirmStart(0,Difficulty.INTERMEDIATE,true,false));}

        private void free(Canvas c){header(c,"자유 대국");text(c,"난이도를 고르고 바로 시작하세요",71,200,25,cream,false);String[] names={"쉬움","보통","어려움","매우 어려움"};for(int i=0;i<4;i++){int index=i;control(c,(i==freeDifficulty?"✓  ":"")+names[i],63+i*290,267,270,112,i==freeDifficulty,()->freeDifficulty=index);}
            // The calm switch is kept on the activity and passed to every game start() builds, not
            // just free games.
            button(c,calm?"느긋하게  켜짐":"느긋하게  꺼짐",63,418,550,95,()->calm=!calm);text(c,"시간 제한 없이 천천히 즐길 수 있습니다",67,559,23,cream,false);primaryButton(c,"대국 시작",686,418,517,95,()->confirmStart(0,Difficulty.values()[freeDifficulty],false,false));}
        /**
         * Setting ids skip 2, so the eight switches map to ids 0,1,3,4,5,6,7,8.
         */
        private void settings(Canvas c){header(c,"설정 · 편안한 화면");button(c,"업데이트 확인",849,51,191,73,()->updater.check());String[] names={"큰 글씨","높은 대비","패 문양 확대","배경 어둡게","애니메이션 줄이기","큰 패 모드","음악·환경음","효과음"};int[] id={0,1,3,4,5,6,7,8};SharedPreferences p=TeaGame.prefs(MainActivity.this);
            // Ids 7 and 8 default to on and the rest to off; a tap writes the opposite of the
            // current value read with that same default.
            for(int i=0;i<id.length;i++){int s=id[i],col=i%2*583,row=i/2;float x=66+col,y=187+row*116;boolean on=p.getBoolean("setting_"+s,s>=7);shade(c,x,y,554,93);text(c,names[i],x+25,y+56,24,cream,false);paint.setColor(on?0xff477b64:0xff665e51);c.drawRoundRect(x+439,y+26,x+526,y+68,21,21,paint);paint.setColor(cream);c.drawCircle(x+439+(on?66:21),y+47,16,paint);hot.add(new Hot(x,y,554,93,()->p.edit().putBoolean("setting_"+s,!p.getBoolean("setting_"+s,s>=7)).apply()));}
        }
        /**
         * Six faces a page across seven pages; the loop stops at FaceSet.COUNT if the last page is
         * short.
         */
        private void dex(Canvas c){header(c,"패 도감 · 42종");for(int i=0;i<6;i++){int tile=dexPage*6+i;if(tile>=FaceSet.COUNT)break;float x=71+i%6*191;drawTile(c,x,255,104,138,tile,false,false,false,false);text(c,faceName(tile),x-4,438,22,cream,true);}button(c,"이전",68,560,204,86,()->dexPage=Math.max(0,dexPage-1));text(c,(dexPage+1)+" / 7",594,618,23,cream,true);button(c,"다음",1005,560,204,86,()->dexPage=Math.min(6,dexPage+1));}
        private void records(Canvas c){header(c,"기록");SharedPreferences p=TeaGame.prefs(MainActivity.this);shade(c,64,190,1150,408);text(c,"완료한 판",113,280,30,cream,true);text(c,""+p.getInt("wins",0),435,280,38,cream,true);text(c,"열린 여정",113,389,30,cream,true);text(c,p.getInt("unlocked",1)+" / 60",435,389,38,cream,true);text(c,"오늘의 판",113,498,30,cream,true);text(c,p.getBoolean("day_"+LocalDate.now(),false)?"완료":"아직",435,498,35,cream,true);}
        /**
         * The decor image is read as a 4 by 2 grid; item i unlocks once wins exceed i*3, so item 2
         * needs 7 wins and with 4 wins shows 3 more to go.
         */
        private void decor(Canvas c){header(c,"꾸미기 · 찻집의 작은 수집");String[] gifts={"찻잔","화병","족자","등불","작은 화분","도자기","대나무 장식"};int wins=TeaGame.prefs(MainActivity.this).getInt("wins",0);for(int i=0;i<7;i++){int col=i%4,row=i/4;float x=65+col*292,y=176+row*251;shade(c,x,y,267,229);int cw=decor.getWidth()/4,ch=decor.getHeight()/2;paint.setColor(0xffffffff);paint.setAlpha(wins>i*3?255:95);c.drawBitmap(decor,new Rect(col*cw,row*ch,(col+1)*cw,(row+1)*ch),new RectF(x+60,y+10,x+207,y+157),paint);paint.setAlpha(255);centerText(c,gifts[i],x+133,y+184,23,cream,true);centerText(c,wins>i*3?"획득한 장식":(i*3+1-wins)+"판 더 완료하면 획득",x+133,y+211,17,muted,false);}}
        /**
         * With gameplay true this is the in-game items overlay. A disabled control is still drawn
         * but its tap area is removed at once, leaving the button inert.
         */
        private void shop(Canvas c,boolean gameplay){SharedPreferences p=TeaGame.prefs(MainActivity.this);int points=p.getInt("points",0),guides=p.getInt("guides",0);boolean pending=gameplay&&game.guideActive;if(gameplay)fill(c,-menuInset,0,menuInset+1280,720,0xc3191510);else header(c,"상점 · 한 판을 위한 작은 도움");shade(c,250,161,780,503);text(c,"보유 포인트  "+points+" P",287,206,23,cream,true);drawTile(c,300,251,105,139,0,false,false,false,true);drawTile(c,429,251,105,139,4,true,false,false,false);text(c,"패 구분 · 1회권",575,276,32,cream,true);text(c,"선택 가능한 패를 한눈에",578,322,23,cream,false);text(c,"사용한 판이 끝날 때까지 표시합니다",578,356,21,muted,false);text(c,"보유 "+guides+"개"+(pending?"  ·  이번 판에 적용 중":""),578,396,21,cream,true);centerText(c,"한 판 완료 +100 P  ·  5판이면 1회권을 살 수 있어요",640,449,20,muted,false);control(c,points>=TeaGame.GUIDE_PRICE?"500 P · 1개 구매":"구매에 500 P 필요",287,482,334,78,points>=TeaGame.GUIDE_PRICE,()->TeaGame.buyGuide(MainActivity.this));if(points<TeaGame.GUIDE_PRICE)hot.remove(hot.size()-1);
            // Using a guide resumes play only when useGuide succeeds; the button is made inert
            // when none are owned or one is already in use.
            if(gameplay){control(c,pending?"이번 판에 적용 중":guides>0?"1회권 사용":"보유한 1회권 없음",654,482,334,78,guides>0&&!pending,()->{if(game.useGuide(MainActivity.this)){game.paused=false;screen="game";lastTime=SystemClock.uptimeMillis();}});if(guides==0||pending)hot.remove(hot.size()-1);button(c,"돌아가기",478,585,324,59,()->{game.paused=false;screen="game";lastTime=SystemClock.uptimeMillis();});}
            else{text(c,"대국 중 ‘패 구분’에서 사용하세요",658,532,21,muted,false);centerText(c,"구매한 1회권은 사용할 때만 소모됩니다",640,622,20,muted,false);}}
        /**
         * Reaching play with no game sends the view home.
         */
        private void play(Canvas c){if(game==null){screen="home";return;}
            SharedPreferences prefs=TeaGame.prefs(MainActivity.this);
            // setting_4 darkens the whole play area.
            if(prefs.getBoolean("setting_4",false))fill(c,0,0,vw,720,0x55090000);
            // The board sits between two 188-unit side panels and is drawn first so the panels
            // overlap its edges.
            boardRect.set(188,18,vw-188,702);board(c);shade(c,18,20,150,680);shade(c,vw-168,20,150,680);text(c,"茶",65,83,38,cream,true);text(c,game.daily?"오늘의 판":game.weekly?"주간 도전":game.stage>0?"여정 "+game.stage:"자유 대국",37,132,23,cream,true);text(c,game.difficultyName(),38,160,17,muted,false);fill(c,38,182,148,183,0x507c6f5d);
            // The bar length is 108 times the share of tiles left, for example 72 of 144 gives 54
            // units.
            text(c,"남은 패",38,224,19,muted,false);text(c,""+game.board.remaining(),36,284,49,cream,true);paint.setColor(0xff51483b);c.drawRoundRect(38,304,146,308,2,2,paint);paint.setColor(0xffb79f77);c.drawRoundRect(38,304,38+108f*game.board.remaining()/game.board.tiles.size(),308,2,2,paint);
            // Calm mode counts up; timed mode counts down, so 600 seconds with 125000 ms elapsed
            // shows 07:55.
            text(c,game.calm?"플레이 시간":"남은 시간",38,361,18,muted,false);text(c,time(game.calm?game.elapsed:Math.max(0,game.difficulty.totalSeconds*1000L-game.elapsed)),37,404,28,cream,true);text(c,"점수",38,471,19,muted,false);text(c,""+game.score,37,514,29,cream,true);fill(c,38,548,148,549,0x507c6f5d);text(c,game.calm?"느긋하게":"시간 도전",39,595,21,cream,false);text(c,game.calm?"천천히 즐겨요":"차근차근 한 쌍",38,628,16,muted,false);
            // Zoom toggles between 1 and 1.45 and recentres the board.
            rail(c,0,"힌트 "+(game.calm?"∞":game.hintsLeft),34,()->{game.hint();game.save(MainActivity.this);});rail(c,1,"섞기 "+(game.calm?"∞":game.shufflesLeft),144,()->{game.shuffle();game.save(MainActivity.this);});rail(c,5,game.guideActive?"구분 적용 중":"패 구분",254,()->{game.paused=true;screen="items";game.save(MainActivity.this);});rail(c,2,"일시정지",364,()->{game.paused=true;screen="pause";game.save(MainActivity.this);});rail(c,3,zoom>1?"축소":"확대",474,()->{zoom=zoom>1?1:1.45f;pan=panY=0;});rail(c,4,"나가기",584,()->{game.save(MainActivity.this);screen="home";});
            // On any overlay the board and rail tap areas are cleared so only the overlay's own
            // buttons respond.
            if(!game.message.isEmpty()&&SystemClock.uptimeMillis()<game.messageUntil){float w=Math.min(750,boardRect.width()-40);shade(c,boardRect.centerX()-w/2,609,w,66);text(c,game.message,boardRect.centerX()-w/2+22,651,20,cream,false);} if(!screen.equals("game"))hot.clear();
            // Overlays use the centred menu layout, matching the inset onTouchEvent applies off
            // the game screen.
            c.save();c.translate(menuInset,0);
            if(screen.equals("pause")){fill(c,-menuInset,0,menuInset+1280,720,0xbb110e0b);shade(c,382,173,516,350);centerText(c,"잠시 쉬어가세요",640,270,34,cream,true);primaryButton(c,"계속하기",450,324,380,83,()->{game.paused=false;screen="game";lastTime=SystemClock.uptimeMillis();});button(c,"홈으로",450,422,380,83,()->{if(!game.won)game.save(MainActivity.this);screen="home";});}
            // Daily, weekly and stage 60 results offer only home; journey moves to the next stage
            // and free starts a fresh free game. Replay rebuilds the game from the same seed and
            // settings.
            if(screen.equals("result")){boolean done=game.daily||game.weekly||game.stage>=60;fill(c,-menuInset,0,menuInset+1280,720,0xc30d0b09);shade(c,275,90,730,576);centerText(c,(game.daily?"오늘의 도전을 완료했습니다":game.weekly?"이번 주 도전을 완료했습니다":game.stage>=60?"60판의 여정을 모두 완주했습니다":"한 판의 여유를 완성했습니다"),640,177,34,cream,true);centerText(c,game.name()+"  ·  완료 보상 +100 P",640,225,22,muted,false);centerText(c,"완료 시간",452,290,20,muted,false);centerText(c,time(game.elapsed),452,337,32,cream,true);centerText(c,"점수",825,290,20,muted,false);centerText(c,""+game.score,825,337,32,cream,true);centerText(c,"힌트 "+game.hintsUsed+"회  ·  최고 기록 "+prefs.getInt("best_"+game.name(),game.score),640,441,19,muted,false);centerText(c,game.stars()==3?"★  ★  ★":game.stars()==2?"★  ★":"★",640,396,32,cream,true);String main=done?"완료 · 홈으로":game.stage>0?"다음 여정":"새 자유 대국";primaryButton(c,main,329,472,288,82,()->{if(done)screen="home";else if(game.stage>0){start(game.stage+1,difficultyForStage(game.stage+1),false,false);}else start(0,game.difficulty,false,false);});button(c,"같은 판 다시 하기",650,472,288,82,()->{game=new TeaGame(game.difficulty,game.seed,game.stage,game.daily,game.weekly,game.calm);game.save(MainActivity.this);screen="game";lastTime=SystemClock.uptimeMillis();resetBoard();});if(done){centerText(c,game.daily?"오늘의 목표 달성 · 내일 새로운 판이 열립니다":game.weekly?"이번 주 목표 달성 · 다음 월요일 새로운 도전이 열립니다":"모든 여정 완료 · 예순 판의 도전을 마쳤습니다",640,614,20,muted,false);}else button(c,"홈으로",490,572,294,76,()->screen="home");}
            // Retry keeps the mode; the second button replays the same seed with calm on, so no
            // time limit.
            if(screen.equals("timeout")){fill(c,-menuInset,0,menuInset+1280,720,0xc30d0b09);shade(c,336,166,608,390);text(c,"시간이 다 되었습니다",427,263,37,cream,true);text(c,"느긋하게 모드에서는 시간 제한이 없습니다",410,320,23,muted,false);button(c,"다시 하기",399,368,482,77,()->{game=new TeaGame(game.difficulty,game.seed,game.stage,game.daily,game.weekly,game.calm);game.save(MainActivity.this);screen="game";lastTime=SystemClock.uptimeMillis();resetBoard();});button(c,"느긋하게 시작",399,461,482,77,()->{game=new TeaGame(game.difficulty,game.seed,game.stage,game.daily,game.weekly,true);game.save(MainActivity.this);screen="game";lastTime=SystemClock.uptimeMillis();resetBoard();});}
            if(screen.equals("items"))shop(c,true);
            c.restore();
        }

        /**
         * kind picks the icon: 0 hint, 1 shuffle, 2 pause, 3 zoom, 5 guide, anything else an exit
         * arrow.
         */
        private void rail(Canvas c,int kind,String label,float top,Runnable action){
            float x=vw-157,w=128,h=96;paint.setColor(0xff473c30);c.drawRoundRect(x,top,x+w,top+h,12,12,paint);paint.setColor(0x507d705b);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(1f);c.drawRoundRect(x+1,top+1,x+w-1,top+h-1,12,12,paint);
            paint.setColor(cream);paint.setStrokeWidth(2.5f);paint.setStrokeCap(Paint.Cap.ROUND);
            float cx=x+w/2f,cy=top+29;
            if(kind==0){c.drawCircle(cx,cy-2,12,paint);c.drawLine(cx-6,cy+15,cx+6,cy+15,paint);c.drawLine(cx-4,cy+20,cx+4,cy+20,paint);}
            else if(kind==1){c.drawLine(cx-16,cy-12,cx+16,cy+12,paint);c.drawLine(cx-16,cy+12,cx+16,cy-12,paint);c.drawLine(cx+7,cy-12,cx+16,cy-12,paint);c.drawLine(cx+16,cy-12,cx+16,cy-3,paint);c.drawLine(cx+7,cy+12,cx+16,cy+12,paint);c.drawLine(cx+16,cy+12,cx+16,cy+3,paint);}
            else if(kind==2){c.drawRoundRect(cx-12,cy-14,cx-5,cy+14,2,2,paint);c.drawRoundRect(cx+5,cy-14,cx+12,cy+14,2,2,paint);}
            else if(kind==3){c.drawCircle(cx-3,cy-4,12,paint);c.drawLine(cx+6,cy+5,cx+17,cy+16,paint);c.drawLine(cx-9,cy-4,cx+3,cy-4,paint);if(zoom==1)c.drawLine(cx-3,cy-10,cx-3,cy+2,paint);}
            else if(kind==5){c.drawOval(cx-19,cy-11,cx+19,cy+11,paint);c.drawCircle(cx,cy,6,paint);}else{c.drawLine(cx+15,cy,cx-15,cy,paint);c.drawLine(cx-15,cy,cx-4,cy-11,paint);c.drawLine(cx-15,cy,cx-4,cy+11,paint);}paint.setStrokeCap(Paint.Cap.BUTT);paint.setStyle(Paint.Style.FILL);
            // Labels wider than 112 units shrink in proportion: a 140-unit label at size 23 drops
            // to 18.4.
            paint.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL));paint.setTextSize(TeaGame.prefs(MainActivity.this).getBoolean("setting_0",false)?26:23);paint.setTextAlign(Paint.Align.CENTER);float labelWidth=112;if(paint.measureText(label)>labelWidth)paint.setTextSize(paint.getTextSize()*labelWidth/paint.measureText(label));c.drawText(label,cx,top+80,paint);
            // The whole rail button is one tap area.
            hot.add(new Hot(x,top,w,h,action));}

        /**
         * Sorting by layer, then x+y, then x paints upper and lower-right tiles later, on top.
         * Bounds in tile widths use 0.5 per x step and 0.66 per y step, shifted up-left per layer;
         * removed tiles are skipped after relocation unless still flashing. Tile width fits both
         * dimensions, capped at 112, then grows for setting_6 and zoom; pan is clamped to half the
         * overflow plus 30.
         */
        private void board(Canvas c){List<Tile> rendered=new ArrayList<>(game.board.tiles);rendered.sort(Comparator.comparingInt((Tile k)->k.z).thenComparingInt(k->k.x+k.y).thenComparingInt(k->k.x));float min=Float.MAX_VALUE,minY=min,max=-Float.MAX_VALUE,maxY=-Float.MAX_VALUE;for(Tile t:rendered){if(game.relocated&&t.removed&&(SystemClock.uptimeMillis()>=matchFlashUntil||(t.id!=matchA&&t.id!=matchB)))continue;float px=t.x*.5f-t.z*.12f,py=t.y*.66f-t.z*.16f;min=Math.min(min,px);max=Math.max(max,px+1.07f);minY=Math.min(minY,py);maxY=Math.max(maxY,py+1.43f);}if(min==Float.MAX_VALUE)return;float base=Math.min(112,Math.min((boardRect.width()-40)/(max-min),(boardRect.height()-50)/(maxY-minY)));if(TeaGame.prefs(MainActivity.this).getBoolean("setting_6",false))base*=1.35f;base*=zoom;float tw=base,th=tw*1.32f;float overflowX=Math.max(0,((max-min)*tw-boardRect.width())/2+30),overflowY=Math.max(0,((maxY-minY)*tw-boardRect.height())/2+30);pan=Math.max(-overflowX,Math.min(overflowX,pan));panY=Math.max(-overflowY,Math.min(overflowY,panY));float ox=boardRect.centerX()-(min+max)*tw/2+pan,oy=boardRect.centerY()-(minY+maxY)*tw/2+panY;c.save();c.clipRect(boardRect);long now=SystemClock.uptimeMillis();
            // Removed tiles are not drawn; a selected tile is lifted by 6.5% of its height. Boxes
            // are stored in paint order so tileAt scans backwards to find the topmost.
            for(Tile t:rendered)if(!t.removed){float px=ox+(t.x*.5f-t.z*.12f)*tw,py=oy+(t.y*.66f-t.z*.16f)*tw;boolean playable=game.board.isFree(t),selected=game.selected==t.id||game.selectedSecond==t.id,hinted=now<game.hintUntil&&(t.id==game.hintA||t.id==game.hintB);if(selected)py-=th*.065f;drawTile(c,px,py,tw,th,t.face,game.guideActive&&!playable,selected,hinted,game.guideActive&&playable);tileBoxes.add(new TileBox(t,px,py,tw,th));}
            // The match flash looks tiles up with board.tiles.get(matchA), so a tile's id must equal
            // its index in board.tiles. progress runs from 0 to 1 over matchDuration; for example,
            // 120 ms into the flash it is 0.25.
            if(screen.equals("game")&&!TeaGame.prefs(MainActivity.this).getBoolean("setting_5",false)&&now<matchFlashUntil){Tile a=game.board.tiles.get(matchA),b=game.board.tiles.get(matchB);float progress=1-(float)(matchFlashUntil-now)/matchDuration,ax=ox+(a.x*.5f-a.z*.12f)*tw+tw/2-tw*.12f*progress,bx=ox+(b.x*.5f-b.z*.12f)*tw+tw/2+tw*.12f*progress,ay=oy+(a.y*.66f-a.z*.16f)*tw+th/2-th*.28f*progress,by=oy+(b.y*.66f-b.z*.16f)*tw+th/2-th*.28f*progress;paint.setStrokeCap(Paint.Cap.ROUND);paint.setColor(0xffffbb65);paint.setAlpha((int)(85*(1-progress)));paint.setStrokeWidth(12);c.drawLine(ax,ay,bx,by,paint);paint.setColor(0xffffdc97);paint.setAlpha((int)(230*(1-progress)));paint.setStrokeWidth(4);c.drawLine(ax,ay,bx,by,paint);paint.setColor(0xfffffae4);paint.setAlpha((int)(255*(1-progress)));paint.setStrokeWidth(1.5f);c.drawLine(ax,ay,bx,by,paint);paint.setStrokeCap(Paint.Cap.BUTT);paint.setAlpha(255);for(Tile t:rendered)if(t.removed&&(t.id==matchA||t.id==matchB))drawMatchedTile(c,ox+(t.x*.5f-t.z*.12f)*tw,oy+(t.y*.66f-t.z*.16f)*tw,tw,th,t.face,t.id==matchA?-1:1,1-(float)(matchFlashUntil-now)/matchDuration);}
            // Removes the board clip.
            c.restore();
        }
        /**
         * p runs 0 to 1 over the flash: the pop uses the first 35%, the shrink and fade start at
         * 22%. At p = 0.5, p2 is 1 so the pop term is 0, p1 is 0.359 and scale is 1 - 0.8*0.129 =
         * 0.897.
         */
        private void drawMatchedTile(Canvas c,float x,float y,float tw,float th,int face,int side,float p){float p1=Math.max(0,(p-.22f)/.78f),p2=Math.min(1,p/.35f),scale=1+(float)Math.sin(p2*Math.PI)*.14f-p1*.8f*p1,cx=x+tw/2,cy=y+th/2;
            // The layer fades the whole tile; side -1 moves the first tile left and +1 the second
            // right, each rising and tilting.
            c.saveLayerAlpha(boardRect.left,boardRect.top,boardRect.right,boardRect.bottom,(int)(255*(1-p1)));c.translate(side*tw*.12f*p,-th*.28f*p);c.rotate(side*12*p,cx,cy);c.scale(scale,scale,cx,cy);drawTile(c,x,y,tw,th,face,false,false,false,false);paint.setColor(0xffffedbd);paint.setAlpha((int)(100*Math.sin(p*Math.PI)));c.drawRoundRect(x,y,x+tw,y+th,tw*.065f,tw*.065f,paint);c.restore();
            // The ring starts at 12% of the flash, growing from 0.35 to 0.9 tile widths while
            // thinning and fading.
            float ring=Math.max(0,(p-.12f)/.88f);paint.setColor(0xffffe6a6);paint.setAlpha((int)(220*(1-ring)));paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(2*(1-ring));c.drawCircle(cx,cy,tw*(.35f+.55f*ring),paint);paint.setStyle(Paint.Style.FILL);
            // Eight sparkles at 45-degree steps fly outward and upward as the ring grows, each
            // drawn as two crossed ovals.
            for(int i=0;i<8;i++){double angle=i*Math.PI/4+side*.18;float distance=tw*(.3f+.8f*ring),sx=cx+(float)Math.cos(angle)*distance,sy=cy+(float)Math.sin(angle)*distance-th*.12f*ring,size=tw*.065f*(1-ring);paint.setColor(i%2==0?0xffffc766:0xfff9fff0);paint.setAlpha((int)(255*(1-ring)));c.drawOval(sx-size*.4f,sy-size*1.6f,sx+size*.4f,sy+size*1.6f,paint);c.drawOval(sx-size*1.6f,sy-size*.4f,sx+size*1.6f,sy+size*.4f,paint);}paint.setAlpha(255);}
        /**
         * The body image is stretched so its 240 by 316 face lands exactly on the tile box.
         * setting_1 adds a white face and darker dimming; setting_3 shrinks the face margin from
         * 3.5% to 1.2%, enlarging the symbol.
         */
        private void drawTile(Canvas c,float x,float y,float tw,float th,int face,boolean dim,boolean selected,boolean hinted,boolean free){paint.setColor(0xffffffff);paint.setAlpha(255);faceRect.set(x-16*tw/240,y-16*th/316,x+272*tw/240,y+364*th/316);c.drawBitmap(tileBody,null,faceRect,paint);boolean contrast=TeaGame.prefs(MainActivity.this).getBoolean("setting_1",false);float r=tw*.065f;if(contrast){paint.setColor(0xffffffff);c.drawRoundRect(x+2,y+2,x+tw-2,y+th-2,r,r,paint);}float inset=TeaGame.prefs(MainActivity.this).getBoolean("setting_3",false)?.012f:.035f;faceRect.set(x+tw*inset,y+th*inset,x+tw*(1-inset),y+th*(1-inset));paint.setColor(0xffffffff);c.drawBitmap(faces[face],null,faceRect,paint);if(dim){paint.setColor(contrast?0x750d1515:0x351e211e);c.drawRoundRect(x,y,x+tw,y+th,r,r,paint);}
            // Outline colour prefers selected, then hinted, then free.
            if(hinted||selected||free){paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(hinted||selected?3:1.8f);paint.setColor(selected?0xffd17a54:(hinted?0xff72bca3:0xff80a893));c.drawRoundRect(x-1,y-1,x+tw+1,y+th+1,r,r,paint);paint.setStyle(Paint.Style.FILL);}}

        /**
         * Faces 0-8, 9-17 and 18-26 are three numbered suits from 1 to 9, so face 12 is 4 of the
         * second suit; 27 and up take the named list.
         */
        private String faceName(int f){String[] names={"동풍","남풍","서풍","북풍","홍중","녹발","백판","매화","난초","국화","대나무","봄","여름","가을","겨울"};return f<9?(f+1)+"만":f<18?(f-8)+"통":f<27?(f-17)+"삭":names[f-27];}

        /**
         * Every menu header carries a home button in the top right.
         */
        private void header(Canvas c,String title){text(c,"차향 마작  /",65,59,18,muted,false);text(c,title,65,120,39,cream,true);fill(c,66,147,1214,148,0x507c6f5d);button(c,"←  홈",1068,51,147,73,()->screen="home");}
        private void button(Canvas c,String label,float x,float y,float w,float h,Runnable action){control(c,label,x,y,w,h,false,action);}
        private void primaryButton(Canvas c,String label,float x,float y,float w,float h,Runnable action){control(c,label,x,y,w,h,true,action);}
        /**
         * Text shrinks to fit the width less 28 units and is centred vertically from ascent and
         * descent; each control registers its own tap area.
         */
        private void control(Canvas c,String label,float x,float y,float w,float h,boolean high,Runnable action){paint.setColor(0x44000000);c.drawRoundRect(x,y+3,x+w,y+h+3,12,12,paint);paint.setAlpha(255);paint.setShader(new LinearGradient(0,y,0,y+h,high?0xffad6147:0xfff5edd9,high?0xff87422f:0xffdacbaf,Shader.TileMode.CLAMP));c.drawRoundRect(x,y,x+w,y+h,12,12,paint);paint.setShader(null);paint.setColor(high?0x50e9b399:0x80ffffff);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(1);c.drawRoundRect(x+1,y+1,x+w-1,y+h-1,11,11,paint);paint.setStyle(Paint.Style.FILL);paint.setColor(high?cream:ink);paint.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL));paint.setTextSize(TeaGame.prefs(MainActivity.this).getBoolean("setting_0",false)?27:24);float maxWidth=w-28;if(paint.measureText(label)>maxWidth)paint.setTextSize(paint.getTextSize()*maxWidth/paint.measureText(label));paint.setTextAlign(Paint.Align.CENTER);c.drawText(label,x+w/2,y+h/2-(paint.ascent()+paint.descent())/2,paint);hot.add(new Hot(x,y,w,h,action));}
        /**
         * Dark rounded panel with a drop shadow, used behind most menu content.
         */
        private void shade(Canvas c,float x,float y,float w,float h){paint.setColor(0x38000000);c.drawRoundRect(x,y+4,x+w,y+h+4,18,18,paint);paint.setAlpha(255);paint.setShader(new LinearGradient(0,y,0,y+h,0xf43b3026,0xf022201a,Shader.TileMode.CLAMP));c.drawRoundRect(x,y,x+w,y+h,18,18,paint);paint.setShader(null);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(1);paint.setColor(0x507e7362);c.drawRoundRect(x+.5f,y+.5f,x+w-.5f,y+h-.5f,18,18,paint);paint.setStyle(Paint.Style.FILL);}
        /**
         * The last two arguments are the right and bottom edges, not sizes:
         * fill(c,38,182,148,183,...) draws a line from x 38 to 148, one unit tall.
         */
        private void fill(Canvas c,float x,float y,float w,float h,int color){paint.setColor(color);c.drawRect(x,y,w,h,paint);}
        /**
         * setting_0 adds 3 to every text size.
         */
        private void text(Canvas c,String s,float x,float y,float size,int color,boolean bold){paint.setColor(color);paint.setTypeface(Typeface.create(bold?"sans-serif-medium":"sans-serif",Typeface.NORMAL));paint.setTextSize(size+(TeaGame.prefs(MainActivity.this).getBoolean("setting_0",false)?3:0));paint.setTextAlign(Paint.Align.LEFT);c.drawText(s,x,y,paint);}
        private void centerText(Canvas c,String s,float x,float y,float size,int color,boolean bold){paint.setColor(color);paint.setTypeface(Typeface.create(bold?"sans-serif-medium":"sans-serif",Typeface.NORMAL));paint.setTextSize(size+(TeaGame.prefs(MainActivity.this).getBoolean("setting_0",false)?3:0));paint.setTextAlign(Paint.Align.CENTER);c.drawText(s,x,y,paint);}
        /**
         * Minutes and seconds: 125000 ms becomes 02:05.
         */
        private String time(long ms){return String.format(Locale.KOREA,"%02d:%02d",ms/60000,(ms/1000)%60);}

        /**
         * Only taps inside the board can hit a tile.
         */
        private Tile tileAt(float x,float y){if(!boardRect.contains(x,y))return null;for(int i=tileBoxes.size()-1;i>=0;i--){TileBox v=tileBoxes.get(i);if(v.hit(x,y))return v.tile;}return null;}
        /**
         * A drop in remaining tiles means a match: the sound plays and the flash starts for the
         * two ids. Otherwise the invalid sound is chosen when a second selection remains or the
         * earlier pick was replaced by the new tile.
         */
        private void afterTouch(int before,int first,int second){if(game.board.remaining()<before){sound.play(game.won?TeaSound.COMPLETE:TeaSound.MATCH);matchA=first;matchB=second;matchFlashUntil=SystemClock.uptimeMillis()+matchDuration;}else{sound.play(game.selectedSecond>=0||first>=0&&first!=second&&game.selected==second?TeaSound.INVALID:TeaSound.SELECT);}finishMatch();}
        /**
         * Input is blocked during the winning flash. Touches become virtual units, removing the
         * menu inset everywhere but the game screen.
         */
        @Override public boolean onTouchEvent(MotionEvent e){if(screen.equals("game")&&game!=null&&game.won)return true;float localMenuInset=screen.equals("game")?0:menuInset,x=e.getX()/sx-localMenuInset,y=e.getY()/sy;int action=e.getActionMasked();if(action==MotionEvent.ACTION_DOWN){downPointer=e.getPointerId(0);lastX=x;downX=x;lastY=y;downY=y;multi=false;drag=false;return true;}
            // A second finger while the first is held tries both touched tiles as a pair.
            if(action==MotionEvent.ACTION_POINTER_DOWN){if(!multi&&e.getPointerCount()==2&&screen.equals("game")){multi=true;int firstIndex=e.findPointerIndex(downPointer);Tile first=firstIndex<0?null:tileAt(e.getX(firstIndex)/sx,e.getY(firstIndex)/sy),second=tileAt(e.getX(e.getActionIndex())/sx,e.getY(e.getActionIndex())/sy);int before=game.board.remaining();if(game.tapPair(first,second))afterTouch(before,first.id,second.id);else{sound.play(TeaSound.INVALID);finishMatch();}}else multi=true;return true;}
            // Movement over 9 units becomes a drag, which pans the board only if it began on the
            // board and the view is zoomed or in large-tile mode.
            if(action==MotionEvent.ACTION_CANCEL){multi=false;drag=false;return true;}if(action==MotionEvent.ACTION_MOVE){if(multi)return true;if(Math.hypot(x-downX,y-downY)>9)drag=true;if(drag&&screen.equals("game")&&boardRect.contains(downX,downY)&&(zoom>1||TeaGame.prefs(MainActivity.this).getBoolean("setting_6",false))){pan+=x-lastX;panY+=y-lastY;invalidate();}lastX=x;lastY=y;return true;}
            // A control fires only when both down and up fall inside it; scanning from the last
            // added lets overlay buttons win.
            if(action==MotionEvent.ACTION_UP){performClick();if(!drag&&!multi){for(int i=hot.size()-1;i>=0;i--){Hot h=hot.get(i);if(h.hit(downX,downY)&&h.hit(x,y)){sound.play(TeaSound.CLICK);h.action.run();invalidate();return true;}}
                // The prior selection is read before tap changes it, so afterTouch knows which two
                // tiles matched.
                if(screen.equals("game")){Tile tile=tileAt(x,y);int before=game.board.remaining(),first=game.selected;if(game.tap(tile))afterTouch(before,first,tile.id);else if(tile!=null)sound.play(TeaSound.INVALID);}}multi=false;drag=false;invalidate();}return true;}
        /**
         * Returns true so the click counts as handled.
         */
        @Override public boolean performClick(){super.performClick();return true;}

        /**
         * Tap area in virtual units with inclusive edges, holding the action to run.
         */
        final class Hot{final float x,y,w,h;final Runnable action;Hot(float x,float y,float w,float h,Runnable a){this.x=x;this.y=y;this.w=w;this.h=h;action=a;}boolean hit(float px,float py){return px>=x&&px<=x+w&&py>=y&&py<=y+h;}}
        /**
         * Screen box of one drawn tile from the last frame, used by tileAt.
         */
        final class TileBox{final Tile tile;final float x,y,w,h;TileBox(Tile t,float x,float y,float w,float h){tile=t;this.x=x;this.y=y;this.w=w;this.h=h;}boolean hit(float px,float py){return px>=x&&px<=x+w&&py>=y&&py<=y+h;}}
    }
}
