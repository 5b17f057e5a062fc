/*
 * Draws a row of eight image buttons over a background bitmap and turns touches on them into
 * command ids sent to the `playerCommand` object. The constructor crops the background to the view
 * size, fills the button table in `PlayBtnInit`, then applies the enable flag. `onTouchEvent`
 * finds the touched button with `calcBtnArrayNum` and keeps at most one held button in
 * `pushingBtnNum`. It repaints only that button's rectangle through `invalidateBtnArrayNum`, and
 * `onDraw` draws the up or down image of each enabled button inside the clip. Switch buttons flip
 * and fire on touch-down, while the others fire on touch-up only if the finger is still on the
 * same button.
 */
package jp.taldatia.audioplayerwithgeqplatinum;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.widget.LinearLayout;

public class PlayBtnView extends SurfaceView {
  /**
   * Command ids passed to `plycmd.exec`; each button carries one of these in its `id` field.
   */
  public static final int PLAYER_SERVICE_START = 1000;
  public static final int PLAYER_SERVICE_PAUSE = 1001;
  public static final int PLAYER_SERVICE_UNPAUSE = 1002;
  public static final int PLAYER_SERVICE_STOP = 1003;
  public static final int PLAYER_BEFORE = 1004;
  public static final int PLAYER_NEXT = 1005;
  public static final int PLAYER_FINISH = 1006;
  public static final int OPT_SHUFFLE = 1007;
  public static final int OPT_AUTO_NEXT = 1008;
  public static final int OPT_VOLUME = 1009;
  public static final int OPT_LIST = 1010;
  /**
   * Sizes `btns` and bounds every loop and index check below; the `PLAYER_BTN_*` values that
   * follow are slot indexes into `btns`.
   */
  public static final int PLAYER_BTN_CNT = 8;
  public static final int PLAYER_BTN_START_PAUSE = 0;
  public static final int PLAYER_BTN_BEFORE = 1;
  public static final int PLAYER_BTN_NEXT = 2;
  public static final int PLAYER_BTN_SHUFFLE = 3;
  public static final int PLAYER_BTN_AUTO_NEXT = 4;
  public static final int PLAYER_BTN_VOLUME = 5;
  public static final int PLAYER_BTN_LIST = 6;
  public static final int PLAYER_BTN_FINISH = 7;
  
  /**
   * Indexed by `PLAYER_BTN_*` slot; every entry is created in `PlayBtnInit` during construction.
   */
  private pbvButton[] btns = new pbvButton[PLAYER_BTN_CNT];
  private boolean paidVersion;
  /**
   * When false, `onTouchEvent` returns false at once, so touches are not consumed.
   */
  private boolean enable;
  /**
   * Mirrors focus as set by `onFocusChanged`; a touch requests focus while this is false.
   */
  private boolean selected;
  private int w = 0;
  private int h = 0;
  /**
   * Slot of the non-switch button currently held down, or -1 when none is held.
   */
  private int pushingBtnNum = -1;
  private playerCommand plycmd;
  private Bitmap BGimg;

  public PlayBtnView(Context context, int width, int height, playerCommand pcmd, boolean paid, boolean shuffleOn, boolean autoNextOn ) {
    super(context);
    w = width;
    h = height;
    plycmd = pcmd;
    paidVersion = paid;
    enable = true;
    selected = false;
    
    Bitmap img = BitmapFactory.decodeResource(getResources(), R.drawable.play_board);
    // Takes the top-left w×h pixels of the board image; `Bitmap.createBitmap` throws if the
    // decoded image is smaller than w or h.
    BGimg = Bitmap.createBitmap(img, 0, 0, w, h);
    // Recycling only when a separate copy was made keeps the background bitmap usable.
    if (BGimg != img) {  // the whole image comes back as img itself
      img.recycle();
    }
    img = null;
    BitmapDrawable bdm = new BitmapDrawable(BGimg);
    setBackgroundDrawable(bdm);
    
    // Fills `btns` before anything can draw or hit-test the view.
    PlayBtnInit(shuffleOn, autoNextOn);
    
    setLayoutParams(new LinearLayout.LayoutParams(width, height));
    // `enable` is true here, so the view starts clickable and focusable in touch mode, which
    // `requestFocus` in `onTouchEvent` needs.
    setEnableFlags(enable);
  }

  private void PlayBtnInit(boolean shuffleOn, boolean autoNextOn) {
    // Every slot first gets defaults; a `resDown` of 0 makes `onDraw` fall back to `resUp`.
    for ( int  i = 0; i < PLAYER_BTN_CNT; i ++ ){
      btns[i] = new pbvButton();
      btns[i].enable = false;
      btns[i].pushed = false;
      btns[i].usePushing = false;
      btns[i].asSwitch = false;
      btns[i].resUp = 0;
      btns[i].resDown = 0;
    }
    btns[PLAYER_BTN_START_PAUSE].id = PLAYER_SERVICE_START;
    btns[PLAYER_BTN_START_PAUSE].enable = true;
    btns[PLAYER_BTN_START_PAUSE].usePushing = true;
    btns[PLAYER_BTN_START_PAUSE].resUp = R.drawable.btn_play_blue2;
    btns[PLAYER_BTN_START_PAUSE].resDown = R.drawable.btn_play_orange;
    // Positions and sizes are fixed pixel values in view coordinates and are not scaled by w or h.
    btns[PLAYER_BTN_START_PAUSE].x = 117;
    btns[PLAYER_BTN_START_PAUSE].y = 21;
    btns[PLAYER_BTN_START_PAUSE].width= 51;
    btns[PLAYER_BTN_START_PAUSE].height= 51;

    btns[PLAYER_BTN_BEFORE].id = PLAYER_BEFORE;
    btns[PLAYER_BTN_BEFORE].enable = true;
    btns[PLAYER_BTN_BEFORE].usePushing = true;
    btns[PLAYER_BTN_BEFORE].resUp = R.drawable.play_previous;
    btns[PLAYER_BTN_BEFORE].resDown = R.drawable.play_previous_d;
    btns[PLAYER_BTN_BEFORE].x = 71;
    btns[PLAYER_BTN_BEFORE].y = 28;
    btns[PLAYER_BTN_BEFORE].width= 51;
    btns[PLAYER_BTN_BEFORE].height= 30;

    btns[PLAYER_BTN_NEXT].id = PLAYER_NEXT;
    btns[PLAYER_BTN_NEXT].enable = true;
    btns[PLAYER_BTN_NEXT].usePushing = true;
    btns[PLAYER_BTN_NEXT].resUp = R.drawable.play_next;
    btns[PLAYER_BTN_NEXT].resDown = R.drawable.play_next_d;
    btns[PLAYER_BTN_NEXT].x = 163;
    btns[PLAYER_BTN_NEXT].y = 28;
    btns[PLAYER_BTN_NEXT].width= 51;
    btns[PLAYER_BTN_NEXT].height= 30;

    btns[PLAYER_BTN_SHUFFLE].id = OPT_SHUFFLE;
    btns[PLAYER_BTN_SHUFFLE].enable = true;
    btns[PLAYER_BTN_SHUFFLE].asSwitch = true;
    // Switch state is seeded from the caller, so the first draw shows the stored shuffle setting.
    btns[PLAYER_BTN_SHUFFLE].pushed = shuffleOn;
    btns[PLAYER_BTN_SHUFFLE].resUp = R.drawable.opt_shufl;
    btns[PLAYER_BTN_SHUFFLE].resDown = R.drawable.opt_shufl_on;
    btns[PLAYER_BTN_SHUFFLE].x = 7;
    btns[PLAYER_BTN_SHUFFLE].y = 30;
    btns[PLAYER_BTN_SHUFFLE].width= 15;
    btns[PLAYER_BTN_SHUFFLE].height= 17;

    btns[PLAYER_BTN_AUTO_NEXT].id = OPT_AUTO_NEXT;
    // Disabled buttons are skipped by both `calcBtnArrayNum` and `onDraw`, so these two only
    // appear and react in the paid build.
    btns[PLAYER_BTN_AUTO_NEXT].enable = paidVersion;
    btns[PLAYER_BTN_AUTO_NEXT].asSwitch = true;
    btns[PLAYER_BTN_AUTO_NEXT].pushed = autoNextOn;
    btns[PLAYER_BTN_AUTO_NEXT].resUp = R.drawable.opt_auto;
    btns[PLAYER_BTN_AUTO_NEXT].resDown = R.drawable.opt_auto_on;
    btns[PLAYER_BTN_AUTO_NEXT].x = 36;
    btns[PLAYER_BTN_AUTO_NEXT].y = 30;
    btns[PLAYER_BTN_AUTO_NEXT].width= 19;
    btns[PLAYER_BTN_AUTO_NEXT].height= 19;

    btns[PLAYER_BTN_VOLUME].id = OPT_VOLUME;
    btns[PLAYER_BTN_VOLUME].enable = true;
    // No down image is set, so while held the button keeps its up image; the same holds for list
    // and finish.
    btns[PLAYER_BTN_VOLUME].resUp = R.drawable.opt_volume;
    btns[PLAYER_BTN_VOLUME].x = 228;
    btns[PLAYER_BTN_VOLUME].y = 31;
    btns[PLAYER_BTN_VOLUME].width= 21;
    btns[PLAYER_BTN_VOLUME].height= 17;

    btns[PLAYER_BTN_LIST].id = OPT_LIST;
    btns[PLAYER_BTN_LIST].enable = paidVersion;
    btns[PLAYER_BTN_LIST].resUp = R.drawable.opt_list;
    btns[PLAYER_BTN_LIST].x = 260;
    btns[PLAYER_BTN_LIST].y = 31;
    btns[PLAYER_BTN_LIST].width= 19;
    btns[PLAYER_BTN_LIST].height= 17;

    btns[PLAYER_BTN_FINISH].id = PLAYER_FINISH;
    btns[PLAYER_BTN_FINISH].enable = true;
    btns[PLAYER_BTN_FINISH].resUp = R.drawable.opt_exit;
    btns[PLAYER_BTN_FINISH].x = 293;
    btns[PLAYER_BTN_FINISH].y = 30;
    btns[PLAYER_BTN_FINISH].width= 18;
    btns[PLAYER_BTN_FINISH].height= 18;
    
  }
  
  /**
   * 能/不能の　Flagsをセットします。
   * @param enableFlag 能/不能の　Flags
   */
  public void setEnableFlags(boolean enableFlag) {
    // Stores the flag read by `onTouchEvent`, then mirrors it onto the View's enabled, clickable
    // and focus flags and queues a redraw.
    enable = enableFlag;
    setEnabled( enable );
    setClickable( enable );
    setFocusable( enable );
    setFocusableInTouchMode( enable );
    invalidate();
  }

  /**
   * プレイヤービューを再描画します。
   */
  public void drawing() {
    invalidate();
  }

  /**
   * フォーカスが移った際に実行され、選択状態を更新し押下中のボタンを解除します。
   */
  @Override
  public void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
    // A focus change releases any held button without firing its command, so no button stays drawn
    // as pressed.
    selected = gainFocus;
    if (pushingBtnNum >= 0) {
      btns[pushingBtnNum].pushed = false;
      invalidateBtnArrayNum( pushingBtnNum );
    }
    pushingBtnNum = -1;
  }

  /**
   * タッチされた際の動き(主に描画)を　定義します。
   */
  @Override
  public boolean onTouchEvent( MotionEvent event ) {
    int BtnNum = -1;
    if(!enable) {
      return false;
    }
    if(!selected) {
      // The view asks for focus on touch so that `selected` follows the touched view.
      requestFocus();
    }
    switch(event.getAction()) {
      case MotionEvent.ACTION_DOWN:
      case MotionEvent.ACTION_OUTSIDE:
        case MotionEvent.ACTION_CANCEL:
          // Down, outside and cancel all start by releasing any held non-switch button without
          // firing its command.
          if (pushingBtnNum >= 0 ){
            BtnNum = pushingBtnNum;
            pushingBtnNum = -1;
            if ((BtnNum >= 0) && (!btns[BtnNum].asSwitch)) {
              btns[BtnNum].pushed = false;
              invalidateBtnArrayNum( BtnNum );
            }
          }
          
          // Only a down event goes on to pick a new button.
          if(event.getAction() == MotionEvent.ACTION_DOWN) {
            BtnNum = calcBtnArrayNum(event);
            if(BtnNum >= 0) {
              // A switch flips and fires right away and is never stored in `pushingBtnNum`; for
              // example, shuffle at pushed=false becomes true and `exec(OPT_SHUFFLE)` runs.
              if (btns[BtnNum].asSwitch){
                btns[BtnNum].pushed = btns[BtnNum].pushed? false: true;
                invalidateBtnArrayNum( BtnNum );
                execAction( BtnNum );
              } else {
                // A non-switch button is only drawn pressed here; its command waits for the
                // matching up event.
                pushingBtnNum = BtnNum;
                btns[BtnNum].pushed = true;
                invalidateBtnArrayNum( BtnNum );
              }
            }
          }
          break;
          
          case MotionEvent.ACTION_UP:
            BtnNum = calcBtnArrayNum(event);
            // Fires only when the finger lifts over the same button that was pressed, after its up
            // image is restored.
            if (( BtnNum >= 0 ) && ( BtnNum == pushingBtnNum )){
              pushingBtnNum = -1;
              if (!btns[BtnNum].asSwitch) {
                btns[BtnNum].pushed = false;
                invalidateBtnArrayNum( BtnNum );
                execAction( BtnNum );
              }
            } else {
              // Lifting anywhere else releases the held button silently.
              BtnNum = pushingBtnNum;
              pushingBtnNum = -1;
              if ((BtnNum >= 0) && (!btns[BtnNum].asSwitch)) {
                btns[BtnNum].pushed = false;
                invalidateBtnArrayNum( BtnNum );
              }
            }
            break;
            
            case MotionEvent.ACTION_MOVE:
              BtnNum = calcBtnArrayNum(event);
              // Staying on the held button keeps it pressed. Leaving it releases it for the rest
              // of the gesture, since sliding back does not re-press it.
              if ((pushingBtnNum >= 0) && ( BtnNum == pushingBtnNum)){
                break;
              }
              BtnNum = pushingBtnNum;
              pushingBtnNum = -1;
              if ((BtnNum >= 0) && (!btns[BtnNum].asSwitch)){
                btns[BtnNum].pushed = false;
                invalidateBtnArrayNum( BtnNum );
              }
              break;
              
              default:
                break;
               
              
    }
    // Returning true keeps this view receiving the rest of the gesture.
    return true;
  }

  public void execAction( int BtnNum ){
    // Sends the button's command id, not its slot, and `setParam` may have replaced that id.
    plycmd.exec( btns[BtnNum].id );
  }

  public void invalidateBtnArrayNum( int BtnNum ) {
    // The dirty area uses the button's declared width and height, while `onDraw` sizes the drawn
    // image from the bitmap itself.
    invalidate( btns[BtnNum].x, 
        btns[BtnNum].y, 
        btns[BtnNum].x + btns[BtnNum].width, 
        btns[BtnNum].y + btns[BtnNum].height );
  }

  public int calcBtnArrayNum(MotionEvent event) {
    int x1, y1;
    int x2, y2;
    int ix = (int) event.getX();
    int iy = (int) event.getY();
    int BtnID = -1;
    for ( int i = 0; i < PLAYER_BTN_CNT; i++ ) {
      if(btns[i].enable) {
        x1 = btns[i].x;
        y1 = btns[i].y;
        // Right and bottom edges are inclusive, hence the -1.
        x2 = (btns[i].x + btns[i].width) - 1;
        y2 = (btns[i].y + btns[i].height) - 1;
        // 再生ボタン以外は当たり判定を周囲に広げる
        if ( i != PLAYER_BTN_START_PAUSE ){
          x1 -= 5;
          y1 -= 5;
          x2 += 5;
          y2 += 15;
        }
        
        if ((x1 <= ix) && (x2 >= ix)&&
            (y1 <= iy) && (y2 >= iy)) {
          BtnID = i;
          break;
        }
      }
    }
    return BtnID;    
  }
  
  @Override
  public void onDraw(Canvas canvas) {
    int res;
    Bitmap img;
    Rect src = new Rect();
    Rect dst = new Rect();
    // Only buttons overlapping the clip are redrawn, which pairs with the per-button invalidates.
    Rect r = canvas.getClipBounds();
    for(int i = 0; i < PLAYER_BTN_CNT; i++) {
      if((btns[i].enable) &&
          (btns[i].x <= r.right) && (btns[i].x + btns[i].width >= r.left) &&
          (btns[i].y <= r.bottom) && (btns[i].y + btns[i].height >= r.top)) {
        res = 0;
        if (btns[i].pushed) {
          res = btns[i].resDown;
        } else {
          res = btns[i].resUp;
        }
        // Falls back to the up image when the chosen resource id is 0 or less.
        if (res <= 0){
          res = btns[i].resUp;
        }
        if (res > 0 ){
          // Each visible button is decoded on every draw and recycled right after drawing.
          img = BitmapFactory.decodeResource(getResources(), res );
          src.left   = 0;
          src.top    = 0;
          src.right  = img.getWidth();
          src.bottom = img.getHeight();
          dst.left = btns[i].x;
          dst.top = btns[i].y;
          // The destination size comes from the bitmap, so the image is drawn at its own size from
          // (x, y).
          dst.right = dst.left + img.getWidth();
          dst.bottom = dst.top + img.getHeight();
          canvas.drawBitmap( img, src, dst, null );
          
          img.recycle();
          img = null;
          
        }

      }
      
    }
  }
  
  /**
   * 各種処理を行うボタンにアクセスします。
   * ボタンに設定されたIDを返します。
   * @param btnArrayNum ボタンリストのインデックス
   * @return 設定されたID
   */
  public int getParamID( int btnArrayNum ){
    // An index outside 0..7 returns 0 instead of throwing.
    int id = 0;
    if (( btnArrayNum >= 0)&&( btnArrayNum < PLAYER_BTN_CNT)){
      id = btns[btnArrayNum].id;
    }
    return id;
  }

  /**
   * 各種処理を行うボタンにアクセスします。
   * ボタンが押されているかを確認します。
   * @param btnArrayNum ボタンリストのインデックス
   * @return ボタンの状態
   */
  public boolean getParamPushed( int btnArrayNum ){
    // An index outside 0..7 returns false.
    boolean rtn = false;
    if (( btnArrayNum >= 0) && ( btnArrayNum < PLAYER_BTN_CNT )) {
      rtn = btns[btnArrayNum].pushed;
    }
    return rtn;
  }
  /**
   * 設定の変更を行います。
   * ボタンのIDと画像を設定します。
   * @param btnArrayNum ボタンリストのインデックス
   * @param id ボタンのID
   * @param resUp 通常の画像
   * @param resDown 押された時の画像
   */
  public void setParam( int btnArrayNum, int id, int resUp, int resDown ) {
    // An index outside the range is ignored; a `resDown` of 0 makes the button keep its up image
    // when pressed.
    if (( btnArrayNum >= 0) && ( btnArrayNum < PLAYER_BTN_CNT )) {
      btns[btnArrayNum].id = id;
      btns[btnArrayNum].resUp = resUp;
      btns[btnArrayNum].resDown = resDown;
      invalidateBtnArrayNum( btnArrayNum );
    }
    
  }
  
  /**
   * 設定の変更を行います。
   * スイッチ等の状態を保存します。
   * @param btnArrayNum ボタンリストのインデックス
   * @param pushed ボタンが押されているかの状態
   */
  public void setParamPushed( int btnArrayNum, boolean pushed ) {
    if (( btnArrayNum >= 0) && ( btnArrayNum < PLAYER_BTN_CNT )) {
      // Changes the drawn state without calling `execAction`, so outside code can sync a switch
      // without sending a command.
      btns[btnArrayNum].pushed = pushed;
      invalidateBtnArrayNum( btnArrayNum );
    }
    
  }
  
  /**
   * プレイヤー操作用のボタンを表すクラスです。
   * @param ID ボタンのID
   * @param enable 有効・無効の可否
   * @param pushed 押されているかの状態
   * @param usePushing 押下状態を使うか
   * @param asSwitch スイッチとして使うか
   * @param resUp 通常の画像
   * @param resDown 押された時の描画
   * @param x 位置(x)
   * @param y 位置(y)
   * @param width 画像の幅
   * @param height 画像の高さ
   */
  class pbvButton{
    public int id;
    public boolean enable;
    public boolean pushed;
    public boolean usePushing;
    public boolean asSwitch;
    public int resUp;
    public int resDown;
    public int x;
    public int y;
    public int width;
    public int height;
    
  }

}
