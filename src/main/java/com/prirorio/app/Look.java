/*
 * Reads the saved appearance settings through Store and turns them into sizes, colours and the
 * wallpaper view, using defaults while settings are not loaded. Every colour key treats a stored 0
 * as unset, so col falls back to a default or to an automatic contrast colour. Percentage settings
 * are clamped to fixed ranges and then scaled from base dp values. resetAll and setWallPreset
 * write keys that the getters and wallMode read back. wall builds either a photo view with a
 * dimming layer or a gradient view.
 */
package com.prirorio.app;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;

/** Настройки внешнего вида (цвета, шрифт, кнопки) и обои фона. */
public class Look {
    /**
     * Button size is a percentage: btnPct clamps the stored "btn_sz" to 60–140 and uses 100 when
     * nothing is loaded.
     */
    static final int BTN_MIN = 60, BTN_DEF = 100, BTN_MAX = 140;
    // Размер шрифта: по умолчанию 10, диапазон 5–35.
    static final int FS_MIN = 5, FS_DEF = 10, FS_MAX = 35;
    /**
     * Padding percentage range used by padPct, which scales the base dp paddings.
     */
    static final int PAD_MIN = 40, PAD_DEF = 100, PAD_MAX = 220;
    /**
     * Corner radius range used by radius().
     */
    static final int RAD_MIN = 0, RAD_DEF = 14, RAD_MAX = 30;
    /**
     * Every key that resetAll zeroes; after that, each colour getter falls back to its default.
     */
    static final String[] KEYS = {"fs2","b_pad","b_rad","c_out","c_in","c_tout","c_tin","c_bg","c_bar","c_card","wm","wc1","wc2","wd","tc","fs","btn_sz","c_btn"};
    // Пресеты обоев: пары цветов градиента.
    static final int[][] WALLS = {{0xFF000000,0xFF000000},{0xFF0F1A2B,0xFF1B3A57},{0xFF1B1B2F,0xFF44318D},
        {0xFF0B2B26,0xFF1F6F54},{0xFF2B1B1B,0xFF7A2E3A},{0xFF2B2415,0xFF7A5A1E},{0xFFEFEAE2,0xFFEFEAE2},{0xFFDDE8F2,0xFFB8CCE0}};

    public static int in() { return UI.IN; }
    // задан ли ключ (ненулевое значение)
    public static boolean set(String k){ return Store.p!=null && Store.i(k,0)!=0; }
    // серый, контрастный к цвету c
    public static int grayOn(int c){ return light(c)? 0xFF55595E : 0xFF9A9A9A; }
    /**
     * A stored value outside the range is pulled to the nearer bound, for example 200 becomes 140.
     */
    public static int btnPct(){ return Store.p!=null? clamp(Store.i("btn_sz",BTN_DEF),BTN_MIN,BTN_MAX):BTN_DEF; }
    public static int padPct(){ return Store.p!=null? clamp(Store.i("b_pad",PAD_DEF),PAD_MIN,PAD_MAX):PAD_DEF; }
    /**
     * Horizontal padding is 12dp times the percentage, so a stored 150 gives 18dp, and 40 gives
     * about 4.8dp rounded to 5.
     */
    public static int padH(Context c){ return Math.round(dp(c,12)*padPct()/100f); }
    public static int padV(Context c){ return Math.round(dp(c,6)*padPct()/100f); }
    public static int radius(){ return Store.p!=null? clamp(Store.i("b_rad",RAD_DEF),RAD_MIN,RAD_MAX):RAD_DEF; }
    public static int fs(){ return Store.p!=null? clamp(Store.i("fs2",FS_DEF),FS_MIN,FS_MAX):FS_DEF; }
    public static int out(){ return col("c_out",UI.ACC); }
    public static int bar(){ return col("c_bar",0xE6000000); }
    /**
     * Uses c_tout first, then the shared tc, then dark or white text depending on whether the
     * out() colour is light.
     */
    public static int tOut(){ int t=col("c_tout",col("tc",0)); return t!=0? t : (light(out())?0xFF0A0F0C:0xFFFFFFFF); }
    public static int tIn(){
        int t=col("c_tin",col("tc",0));
        if(t != 0) return t;
        return light(in())?0xFF0A0F0C:0xFFFFFFFF;
    }
    // цвет текста на панели: тёмный на светлой и достаточно непрозрачной панели, иначе белый
    public static int barText(){ return (light(bar())&&(bar()>>>24)>128)?0xFF0A0F0C:0xFFFFFFFF; }

    /**
     * wm is written as 0, not -1, so wallMode reports the theme background instead of checking for
     * a photo. The saved photo is deleted and the theme is applied last, so it sees the reset
     * values.
     */
    public static void resetAll(Context c){
        // сначала обнуляем все KEYS, потом ставим значения по умолчанию
        for(String k:KEYS) Store.pi(k,0);
        Store.pi("fs2",FS_DEF); Store.pi("b_pad",PAD_DEF); Store.pi("b_rad",RAD_DEF); Store.pi("btn_sz",BTN_DEF);
        Store.pi("wm",0); new File(c.getFilesDir(),"wall.jpg").delete();
        UI.applyTheme();
    }
    /**
     * i must be a valid WALLS index (0–7). Mode 2 makes wall() draw a gradient from the two preset
     * colours.
     */
    public static void setWallPreset(int i){ int[] w=WALLS[i]; Store.pi("wm",2); Store.pi("wc1",w[0]); Store.pi("wc2",w[1]); }
    // цвет кнопок; по умолчанию тёмно-серый
    public static int btnColor(){ int v=col("c_btn",0); return v!=0? v : 0xFF333333; }

    /**
     * Because 0 means unset, a fully transparent black (0x00000000) can never be returned from
     * storage. It always gives dflt instead.
     */
    public static int col(String k,int dflt){
        // пока настройки не загружены (Store.p==null) — значение по умолчанию
        if(Store.p==null) return dflt;
        int v=Store.i(k,0); return v!=0?v:dflt;
    }

    // ── общие хелперы UI ──
    public static int dp(Context c,float v){ return UI.dp(c,v); }

    /** Светлый ли цвет. */
    public static boolean light(int c){ return UI.lum(c)>0.55; }

    /**
     * Mode 1 with a missing wall.jpg falls through to the theme gradient, because mode==2 is
     * false.
     */
    public static View wall(Context c){
        int mode=wallMode();
        if(mode==1){
            File f=new File(c.getFilesDir(),"wall.jpg");
            if(f.exists()){
                ViewGroup fl=new FrameLayout(c);
                ImageView iv=new ImageView(c); iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                iv.setImageBitmap(BitmapFactory.decodeFile(f.getPath()));
                fl.addView(iv,new FrameLayout.LayoutParams(-1,-1));
                // Dimming is a percentage capped at 85. For example, 50 gives alpha
                // 50*255/100=127, a half-black overlay over the photo.
                int dim=clamp(Store.i("wd",0),0,85);
                if(dim>0){ View sh=new View(c); sh.setBackgroundColor(((dim*255/100)<<24)); fl.addView(sh,new FrameLayout.LayoutParams(-1,-1)); }
                return fl;
            }
        }
        View v=new View(c); v.setBackground(wallDrawable(mode==2)); return v;
    }
    /** Режим обоев: 0 — фон темы, 1 — фото, 2 — свой градиент; без настройки — фото, если оно сохранено. */
    public static int wallMode(){
        // -1 means the "wm" key was never set. In that case the mode comes from whether wall.jpg
        // exists, which needs Store.ctx.
        int mode=Store.p==null?-1:Store.i("wm",-1);
        return mode==-1?(new File(Store.ctx.getFilesDir(),"wall.jpg").exists()?1:0):mode;
    }
    // градиент из своих цветов (wc1/wc2) или фон темы
    public static GradientDrawable wallDrawable(boolean custom){
        // If only wc1 is set, c2 copies c1, so the gradient becomes a flat colour.
        int c1=custom?col("wc1",UI.BG):UI.BG;
        int c2=custom?col("wc2",c1):UI.BG;
        return new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{c1,c2});
    }
    /**
     * Expects lo <= hi; then the result always lies in [lo, hi].
     */
    public static int clamp(int v,int lo,int hi){ return Math.max(lo,Math.min(hi,v)); }
}
