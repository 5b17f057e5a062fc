/*
 * Builds a music player screen in code: an equalizer strip with a preset label and buttons,
 * optional graphic equalizer bars, the song list with fading song info drawn over it, and a player
 * strip with buttons, times and a seek bar. Playback runs in a bound player service, and each
 * direct call on playerInterface is caught, so before binding those calls just yield defaults. A
 * repeating timer polls the service, stages changes in the set* flags and applies them through
 * drawCurPlayInfo on the UI thread. After a startup delay the song list is built from a saved
 * order or the media store, sorted under a progress dialog and saved back. Settings persist
 * through envGEQ.
 */
package jp.taldatia.audioplayerwithgeqplatinum;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class AudioPlayerWithGEQplatinum extends Activity implements View.OnClickListener, ServiceConnection { 
    
    /**
     * Holds the persisted settings; setters on it are normally followed by saveParameters so a
     * change survives the next launch, and onCreate copies most of its values into the fields
     * below once.
     */
    private envWithGEQ envGEQ = new envWithGEQ(this, 0);
    private double minDecibel = envConst.minDecibel;			//グラフィックイコライザの最小値(dB)
	private double maxDecibel = envConst.maxDecibel;			//グラフィックイコライザの最大値(dB)
	private boolean playAllSongs = true;	//全曲再生指定　true:する  false:しない(リスト再生)
	private boolean playShuffle = false;	//シャッフル再生する  true:ON  false:OFF
	private boolean noiseCanceler = true;  //NoiseCanceler
	/**
	 * songNum is a position in the displayed list (songAdap), not a media ID; -1 means no song is
	 * selected, and songID below carries the media ID when the list is rebuilt.
	 */
	private int songNum = -1;			//曲No
	private String eqName;			//グラフィックイコライザに指定したプリセット名

    private int backgroundColor;	//背景色 0:glay,1:black
    private int maxCurTransparent;  //曲名・アーティスト名・アルバム名各テキスト半透明時の透明度　int 0から255
    private int CurTitleColor;      //曲名・アーティスト名・アルバム各テキストの色
    private int CurShadowColor;     //曲名・アーティスト名・アルバム各テキストのアウトライン色
    private int TitleTxtSize;		//曲名のテキストサイズ
    private int ArtistTxtSize;		//アーティスト名のテキストサイズ
    private int AlbumTxtSize;		//アルバムのテキストサイズ

    private int eqMode;				//イコライザのモード

    private boolean eqBarViewUse;
    
	private LinearLayout songWakuView;		//曲名、アーティスト名、アルバム名を表示するWindowサイズに合わせた領域
	private LinearLayout songInfoView;		//曲名、アーティスト名、アルバム名のテキスト
	private TextView TitleTxt = null;			//曲名表示用テキストへのアクセスポイント
	private TextView ArtistTxt = null;			//アーティスト名表示用テキストへのアクセスポイント
	private TextView AlbumTxt = null;			//アルバム名表示用テキストへのアクセスポイント
	private PlayBtnView pbv = null;			//再生ボタン群へのアクセスポイント
	/**
	 * These ids serve both as view ids and as command ids for execCommand; PLAYER_EQ_PRESET is
	 * given to both the preset label and the Preset EQ button, so tapping either opens the preset
	 * chooser.
	 */
	private final int PLAYER_EQ_PRESET = 7; //グラフィックイコライザ設定用
	private final int PLAYER_PLAY_BAR = 8;  //曲再生バー
	private final int PLAYER_PLAY_LIST = 9; //曲名リスト表示用
	private final int PLAYER_CURRENT_TIME = 10;//曲経過時間
	private final int PLAYER_DURATION_TIME = 11;//曲全体時間
	private final int PLAYER_CURRENT_TITLE = 12; //曲名
	private final int PLAYER_CURRENT_ARTIST = 13; //アーティスト名
	private final int PLAYER_CURRENT_ALBUM = 14;//アルバム名
	
	/**
	 * Option menu item ids; MENU_PLAYBACK_CHANGE, MENU_PLAYBACK_EDIT and MENU_PLAYBACK_ORDER also
	 * reach execCommand through the play list function dialog.
	 */
	private final int MENU_HELP = 15;		//Information(ヘルプ/バージョン情報)
    private final int MENU_COLOR = 16;    	//背景色
    private final int MENU_COLOR_GLAY = 17;  // Glay
	private final int MENU_COLOR_BLACK = 18;  // Black
	
	private final int MENU_EQ_MODE = 19;	//イコライザのモード
                                    
    private final int MENU_PLAY_AUTO_NEXT = 23;		//自動再生するしない設定
	private final int MENU_PLAY_AUTO_NEXT_ON = 24;
    private final int MENU_PLAY_AUTO_NEXT_OFF = 25;
    
    private final int MENU_EQ_BAR = 26;		//バー式グラフィカルイコライザ表示
    private final int MENU_EQ_BAR_ON = 27;
    private final int MENU_EQ_BAR_OFF = 28;
    
    /**
     * GEQ_DIALOG_ON and GEQ_DIALOG_OFF are swapped as the id of the GEQopen button, so each click
     * on it issues the opposite command to the last one.
     */
    private final int GEQ_DIALOG_ON = 29;
    private final int GEQ_DIALOG_OFF = 30;
    /**
     * Handed to GEQView as its first and last id; 31 to 40 inclusive spans ten ids.
     */
    private final int GEQ_BAR_FIRST = 31;  //グラフィックイコライザバー先頭ID
    private final int GEQ_BAR_LAST = 40;   //グラフィックイコライザバー最終ID
    
    private final int MENU_VOLUME = 41;		//音量
    private final int MENU_PLAYBACK_LIST = 42;	//プレイリスト機能
    private final int MENU_PLAYBACK_CHANGE = 43; //プレイリスト変更
    private final int MENU_PLAYBACK_EDIT = 44;  //PlayListEdit
    private final int MENU_PLAYBACK_ORDER = 45; //PlayListSort
    private final int MENU_PLAY_SHUFFLE = 46;	//シャッフル再生
    private final int MENU_PLAY_SHUFFLE_ON = 47;
    private final int MENU_PLAY_SHUFFLE_OFF = 48;
    private final int MENU_SONGINFO = 50;			//曲情報表示関係
    private final int MENU_SONGINFO_COLOR = 51;//曲情報表示の色設定
    private final int MENU_SONGINFO_SIZE = 52;	 //曲情報表示のサイズ設定
    private final int MENU_EXIT = 53;		//アプリ終了
    private final int MENU_SD_SCAN = 54;	//SDカードの音楽ファイルをスキャン
        
    private final int BORDER_LINE_HEIGHT = 1;	     //区切り線の高さ(PIX)

	/**
	 * Views receive this object and route their clicks through APplayerCommand.exec into
	 * execCommand.
	 */
	private APplayerCommand commandObj = new APplayerCommand(); //PlayerCommand用のインスタンス
   
    //■曲経過時間・曲全体時間■
    private  int startTimeint = 0;
    /**
     * All times here are milliseconds: CurTimeint and Cur2Timeint are the last polled positions
     * (shown as progress and secondary progress), CurTimeMax is the current duration, and
     * startTimeint is the position last handed to playMusicSong2.
     */
    private  int CurTimeint = 0;
    private  int CurTimeMax = 0;
    private  int Cur2Timeint = 0;
    private TextView CurTimeTxt = null;//曲経過時間表示用テキストへのアクセスポイント
    private TextView DurTimeTxt = null;//曲全体時間表示用テキストへのアクセスポイント

    //■イコライザ関係■
    private EQmodeView PresetEQ = null;//イコライザプリセット名表示用へのアクセスポイント
    private LinearLayout layout;    //全体レイアウトへのアクセスポイント
    private LinearLayout centerParts;   //ListView,EQtable部分へのアクセスポイント
       
    private int eqModePosition = 0; //イコライザプリセットnameの選択位置

    private GEQView GEQparts = null;	//グラフィックイコライザパーツへのアクセスポイント
    private MyTextButton GEQopen = null;//グラフィックイコライザ開け閉めボタン

    //■表示パラメータ■
    private boolean directOn = false;
    /**
     * Pixel sizes for the layout; onCreate gives centerParts the display height minus
     * playerHeight, GEQ_DIALOG_HEIGHT and ACTIVITY_TITLE_HEIGHT, e.g. 800 - 75 - 40 - 10 = 675.
     */
    public final int playerHeight = 75;	//プレーヤ領域の高さ(pix)
    public final int EQ_BAR_WIDTH = 100;    //イコライザバーグラフ幅
    public final int EQ_BAR_HEIGHT = 50;	//イコライザバーグラフ高さ
    public final int ACTIVITY_TITLE_HEIGHT = 10;	//アクテビティタイトル領域高さ
    public final int GEQ_DIALOG_WIDTH = 100;    //グラフィックイコライザ開け閉め部分幅
    public final int GEQ_DIALOG_HEIGHT = 40;	//グラフィックイコライザ開け閉め部分高さ
    public final int GEQ_PARTS_HEIGHT = 136;	//グラフィックイコライザ部分高さ
    public final int GEQ_PARTS_HEIGHT_MIN = 0;	//グラフィックイコライザ収納時の(LinearLayout指定の)高さ
    
    //━Player関連━　
    private SeekBar songProgress = null;
    /**
     * True while the user drags the seek bar or a seek restart is in progress; the poll timer then
     * leaves buttons and times alone so the thumb is not pulled back to the old position.
     */
    private boolean songProgressTouch = false;
    
    /**
     * Null until onServiceConnected and again after a disconnect; every call through it is wrapped
     * in try/catch so the null case returns each helper's default.
     */
    private IPlayerService playerInterface = null;
    private ChangeListReceiver clr = null;
    
    private boolean isConnected_ = false;
    
    private EQListView songListView = null;
    private SongAdapter songAdap = null;
    /**
     * True from onCreate until the delayed first list build finishes, so that build does not stop
     * a song the service is already playing.
     */
    private boolean NoNeedStopPlay = false;
    /**
     * The first delayed list build waits 1000 ms; the thread then lowers this to 500 ms for later
     * builds.
     */
    private int listThreadWaitMStime = 1000;
    
    /**
     * Filled by getCurrentPlaybackInfo on each poll: [0] play time, [1] secondary time, [2]
     * nonzero while playing, [3] the service's song position, [4] duration, all as the timer reads
     * them.
     */
    private int[] pinfo = new int[5];
    
    /**
     * Static, so the built list outlives this activity instance; while NoMakeCollList is true,
     * setPlayList reuses it instead of querying the media store again.
     */
    private static ArrayList<Row> coll = null;

    private boolean isSystem = false;
    
    //●Player関連●
    private Timer timerCurrentProgress=null;
    
    private APgeqBarCommand barCmd = null;   //グラフィックイコライザ用のgeqBarCommandクラスのインスタンス
    private geqData presetData = null;   //グラフィックイコライザプリセット用クラスのインスタンス
    
    private LinearLayout songEQView=null;
    private EQbarView eqBarView=null;	//イコライザのグラフ表示
    private EQbarView eqBarViewDbg=null;	//イコライザ入力波形のグラフ表示
    private TextView  eqBarVolumeDbg=null; //入力音量の数値表示

    private boolean ThisIsForDebug = false;		//デバッグ用

    private boolean eqBarMenuUse = true;	//グラフィカルイコライザ関連メニューを出すか
    
    private boolean wantWithDebugWave = true; //イコライザ入力波形を出す/出さない

    private boolean paidUse = true;         //有料版として起動するか
    private boolean graphicEqualizerUse = true;
    private boolean presetEqualizerTestUse = true;
    private boolean AutoPlayUse= true;
    private boolean noiseCancelerUse = true;
    
    private boolean thisHasFastCPU = true;  //業務用途の選択できる音質パラメータを許可するデバイス	
    
    /**
     * With the flags as initialised this is 200 ms; onCreate raises it to 500 ms when the
     * equalizer mode check reports a slow device.
     */
    private int startSongTimerMS = (ThisIsForDebug==true)?(200):((thisHasFastCPU==true)?200:500);
    
    //======================================================================
    // プレイリスト関係
    private static boolean NoMakeCollList = false;
    
    /**
     * Counts calls into setPlayList: a build only runs when the count is at most 1,
     * threadForSetPlayList starts a thread only at 0, and endSetPlayList lowers it again.
     */
    private int usingThreadForSetPlayList = 0;
     
    //======================================================================
    private Handler handlerPlaybackPos = new Handler();
       
    /**
     * Media ID of the song to reselect after the list order changes; it is captured before the
     * change because songNum alone would then point at a different row.
     */
    private int songID = -1;  //プレイリスト変更時用
    
    private progressDLg progress = null;
    
    /**
     * Records whether playback was running when a sort or list edit began, so the sort's
     * completion knows whether to restart the song; pblsColl is the list that sort works on.
     */
    private boolean pblsNeedStarting = false;
    private ArrayList<Row> pblsColl = null;
    
	//■スレッドから画面スレッドの設定■
	private boolean setDuration = false;  
	/**
	 * The timer sets a flag together with its staged value (duration, song position, button state,
	 * play time) and drawCurPlayInfo applies only the flagged parts.
	 */
	private int setStackDuration = 0;    //再生曲の再生時間を設定する  selected  true:要求あり  false:要求なし   

	private boolean setSongNum = false;
	private int setStackSongNum = -1;    //現在再生曲のリストタップ場所を設定する  selected  true:要求あり  false:要求なし
	
	private boolean setButton = false;   //ボタンの状態を設定する　selected  true:要求あり  false:要求なし
	private boolean setNowPlaying = false;
	
	private boolean setPlayingTime = false;   //曲演奏時間を設定する　selected  true:要求あり  false:要求なし
	
	/**
	 * Applies the flagged updates in a fixed order: duration first, then a song change (titles,
	 * duration from the service, time display cleared, list row scrolled into view), then the
	 * start/pause button, then the play time and the optional EQ graph. It is called from the
	 * timer's runnable, which already runs on the UI thread.
	 */
	private Runnable drawCurPlayInfo = new Runnable() {
	     @Override
	     public void run() {
		  	 
		  	 //■再生時間設定■
		  	 if(setDuration == true) {
		  		CurTimeMax = setStackDuration;
	  	        setMusicSongPlayingDuration(CurTimeMax);
		  	 }
		  	   
	         //■結果表示　リストタップ場所設定■
			 if(setSongNum== true) {
				 songNum = setStackSongNum;
	 	   	     setMusicInfoTitles(songNum);
	 		     setMusicSongPlayingInfo();
	 		     
	 		    // Clears the position shown for the previous song; the next poll that sees a time
	 		    // change sets setPlayingTime and draws the new one.
	 		    setMusicSongPlayingTime(0,0);     //表示クリア
	 		    
				 setMarkToMusicList(songNum);
				 
			 }
			 
			 if(setButton == true) {
		         if(setNowPlaying==true) {
		        	 // While playing the button is switched to show pause; otherwise it shows
		        	 // play.
		        	 setButtonLabelForStartAndPause(PlayBtnView.PLAYER_SERVICE_START,PlayBtnView.PLAYER_SERVICE_PAUSE);
		         }
		         else {
		        	 setButtonLabelForStartAndPause(PlayBtnView.PLAYER_SERVICE_PAUSE,PlayBtnView.PLAYER_SERVICE_START);
		         }
		    }	         
			 
	         //■結果表示　再生時間　選択済■
			 if(setPlayingTime== true) {
		     	setMusicSongPlayingTime(CurTimeint,Cur2Timeint);
		     	// The EQ graph is fetched only when the wave menu exists and the user turned the
		     	// view on; any failure from the service is ignored and the graph simply keeps its
		     	// last values.
		     	if((eqBarMenuUse==true) && (eqBarViewUse == true)) {
                    try {
                       drawEQbar(playerInterface.getSamplingBar(wantWithDebugWave));
                   } catch (Exception e) {
                   }
                }
			}
             	
         } 
	};

    /**
     * eventtime, oldtime and apercent belong to the song info fade timer in viewCurrentSongInfo;
     * viewFinishTimeMs is the length of one fade.
     */
    public long eventtime;
    private int[] adapterIDs = null;
    private int adapterIDcnt = 0;
    private Timer threadCurSongInfo = null;
    public long viewFinishTimeMs = 5000;   //楽曲名が消えるまでの時間(ms)  
	public long oldtime = 0;
	public int  apercent = 0;                 //変化量
    

	/**
	 * Sets up the whole screen in order: feature flags, saved settings, layout parts top to
	 * bottom, then the service start, the poll timer, the delayed list build and the list change
	 * receiver.
	 */
	@SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
       
		// The feature flags are narrowed before anything reads them: without ThisIsForDebug the
		// wave view, debug wave and preset test are off, and a non-paid build also drops auto play
		// and the graphic equalizer.
		if(ThisIsForDebug==false) {
			eqBarMenuUse = false;
    	    wantWithDebugWave = false;
    	    presetEqualizerTestUse = false;
    	}
		if(paidUse==false) {
			eqBarMenuUse = false;
    	    wantWithDebugWave = false;
    	    AutoPlayUse = false;
    	    graphicEqualizerUse = false;
    	}    
    	// Built after the flags because it takes presetEqualizerTestUse.
    	presetData = new geqData(presetEqualizerTestUse); 
        super.onCreate(savedInstanceState);
	    // requestWindowFeature has to be called before setContentView; the custom title layout is
	    // then attached with setFeatureInt afterwards.
	    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	    
	    layout = new LinearLayout(this);
	    layout.setBackgroundColor(Color.rgb(66, 66, 66)); 
		layout.setOrientation(LinearLayout.VERTICAL);
        setContentView(layout);
		
	    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
	    
	    //環境変数の取得処理
	    envGEQ.getParameters();
	    
	    // Saved settings are cached into fields once here; later menu code reads some of them from
	    // envGEQ again.
	    minDecibel = envGEQ.getMinDecibel();			//グラフィックイコライザの最小値(dB)
	    maxDecibel = envGEQ.getMaxDecibel();			//グラフィックイコライザの最大値(dB)
	    songNum = envGEQ.getSongNum();		    //曲No     
	    eqName = envGEQ.getEqName();	    

	    backgroundColor = envGEQ.getBackgroundColor();
	    maxCurTransparent = envGEQ.getMaxCurTransparent();
	    CurTitleColor = envGEQ.getCurTitleColor();
	    CurShadowColor = envGEQ.getCurShadowColor();
	    TitleTxtSize = envGEQ.getTitleTxtSize();
	    ArtistTxtSize = envGEQ.getArtistTxtSize();
	    AlbumTxtSize = envGEQ.getAlbumTxtSize();
	    directOn = envGEQ.getEQdirectOn();
	    
    	eqMode = envGEQ.getEQmode();			//イコライザのモード
    	
    	// With the wave menu disabled the saved view setting is ignored, so the wave view can
    	// never be switched on without its menu.
    	eqBarViewUse = (eqBarMenuUse==true)?(envGEQ.getEqBarViewUse() ):(false);    //メニューを出さない場合は波形表示も出さない
    	
    	playAllSongs = envGEQ.getPlayAllSongs();		//全曲再生指定　Autoにする  
    	
        playShuffle = envGEQ.getPlayShuffle();   //シャッフル再生する  true:ON  false:OFF
        
        noiseCanceler = envGEQ.getNoiseCanceler();
	    // When the noise canceler option is hidden it is forced on and saved; the service is not
	    // bound yet at this point, so the call to it is caught and only the saved value changes.
	    if(noiseCancelerUse == false){
	    	noiseCanceler = true; //noiseCancelerUse==false ならばON固定
	    	setNoiseCanceler(noiseCanceler);    //サービス実行中ならば変更する
	    	envGEQ.setNoiseCanceler(noiseCanceler);
			envGEQ.saveParameters();
        }
        // Without auto play, auto play and shuffle are forced off and saved so the player buttons
        // built later start unpushed.
        if(AutoPlayUse == false){
        	playAllSongs = false;  //AutoPlayUse==false なら AutoPlay OFF 固定
        	envGEQ.setPlayAllSongs(playAllSongs);
        	playShuffle = false;   //AutoPlayUse==false なら ShufflePlay OFF 固定
        	envGEQ.setPlayShuffle(playShuffle);
        	envGEQ.saveParameters();
        }
        if((ThisIsForDebug == true)&&(paidUse==true)){
        	playAllSongs = true;  //デバッグ時は AutoPlay ON 固定
        	envGEQ.setPlayAllSongs(playAllSongs);
        	envGEQ.saveParameters();
        }
        //■選択肢として指定可能なEQモード一覧作成
        eqParamDLg eqdlg = new eqParamDLg();
        // A device counts as fast unless the mode check answers EQ_SHARP_MODE_USABLE_NO for the
        // current noise canceler setting.
        thisHasFastCPU =( eqdlg.selectableEQmodeBeauty( noiseCanceler) != eqParamDLg.EQ_SHARP_MODE_USABLE_NO) ? true : false;
        
        // On a slow device polling slows to 500 ms, and an equalizer mode of 0 or below with the
        // noise canceler on is moved to mode 1 and saved.
        if(thisHasFastCPU==false) {
        	startSongTimerMS = 500; //処理の遅い端末用
        	if((eqMode <= 0)&&(noiseCanceler==true)) {
            	eqMode = 1;
            	envGEQ.setEQmode(eqMode);
            	envGEQ.saveParameters();
            }
        }
	    
	    centerParts = new LinearLayout(this);
	    centerPartsSetBackground(backgroundColor);
	    centerParts.setOrientation(LinearLayout.VERTICAL);
      	// The center area gets a fixed height so the player strip added after it stays on screen;
      	// e.g. a 480 px tall display leaves 480 - 75 - 40 - 10 = 355 px.
      	centerParts.setLayoutParams(new LinearLayout.LayoutParams(
      						LayoutParams.FILL_PARENT, 
      							getWindowManager().getDefaultDisplay().getHeight()-playerHeight-GEQ_DIALOG_HEIGHT-ACTIVITY_TITLE_HEIGHT));
      	layout.addView(centerParts);
      	
      	// Added to centerParts before the frame, so the preset strip and the graphic equalizer
      	// bars sit above the song list.
      	createEqualizer();
      	
      	// A FrameLayout draws later children on top, so the list is at the bottom, the optional
      	// wave view over it, and the song info text over both.
      	FrameLayout frameParts = new FrameLayout(this);
      	if(frameParts!=null) {
      		frameParts.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
      		centerParts.addView(frameParts);
      	
      		createSongListView(frameParts);
      		if(eqBarMenuUse==true) {
      			createEQwaveView(frameParts);
      		}
      		createCurrentSongInfoView(frameParts);
      	}
      	
      	// Appended to the root layout after centerParts, so the player strip is at the bottom of
      	// the screen.
      	createPlayer();
    
      	// Started as well as bound so the service keeps running on its own; binding itself happens
      	// in onStart.
      	if (!isConnected_) {
            startService(getPlayerServiceIntent());
        }
      	// songAdap is only assigned in setPlayList, which runs later from threadForSetPlayList, so
      	// on this path cnt stays 0 and the saved songNum passes through; setPlayList clamps it
      	// once the list exists.
      	int cnt = 0;
  		if(songAdap!=null) {
  			cnt = songAdap.getCount();
  		}
  		if(cnt > 0){
  			if(songNum < 0){
  				songNum = 0;
  			}
  			else if(songNum >= cnt){
  				songNum = 0;
  			}
  		}
  		
  		// With no adapter yet this shows empty titles, a zero duration and the 300000 ms fallback
  		// bar length.
  		setMusicCurrentInfo(songNum);
  		startSongTimer();
  		// Keeps the first delayed list build from stopping a song that is already playing; the
  		// build's posted runnable clears it.
  		NoNeedStopPlay = true;
  		threadForSetPlayList();
  		
  		//リスト変更受信クラス
  		clr = new ChangeListReceiver();
        // The list is rebuilt on a reload request, when a media scan finishes and when storage is
        // unmounted; the receiver is unregistered in onDestroy.
        IntentFilter filter = new IntentFilter(envConst.ACTION_RELOAD_SONG_LIST);
        filter.addAction(envConst.ACTION_MUSIC_SCANNER_FINISHED);	//メディアスキャン完了受信
        filter.addAction(envConst.ACTION_MUSIC_UNMOUNTED);	//SDカードアンマウント受信
        registerReceiver(clr,filter);
    }
    
    /**
     * Three nested layouts: songInfoView fills the frame and pushes its content to the bottom
     * right, songWakuView is the full-width band whose background fades, and songWakuView2 wraps
     * the three text lines so short titles stay right-aligned.
     */
    public void createCurrentSongInfoView(FrameLayout frameParts) {
    	
    	//短いタイトルを右下寄せで表示するためのレイアウト
    	songInfoView = new LinearLayout(this);
    	songInfoView.setPadding(5,5,5,5);
    	songInfoView.setOrientation(LinearLayout.VERTICAL);
    	songInfoView.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
    	songInfoView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
    	
    	frameParts.addView(songInfoView);
    	
    	//全体を囲う枠
    	songWakuView = new LinearLayout(this);
    	songWakuView.setPadding(0,0,0,0);
    	songWakuView.setOrientation(LinearLayout.VERTICAL);
    	songWakuView.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
    	songWakuView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
    	
    	songInfoView.addView(songWakuView);
    	
    	LinearLayout songWakuView2 = new LinearLayout(this);
    	songWakuView2.setPadding(0,0,0,0);
    	songWakuView2.setOrientation(LinearLayout.VERTICAL);
    	songWakuView2.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
        songWakuView.addView(songWakuView2);
        
	  	//★曲名★　アーティスト名★　★アルバム名
        TitleTxt = makeText(PLAYER_CURRENT_TITLE,TitleTxtSize,"");
        // Texts start empty; setMusicInfoTitles fills them once the list exists.
        songWakuView2.addView(TitleTxt);
        
        ArtistTxt = makeText(PLAYER_CURRENT_ARTIST,ArtistTxtSize,"");
        songWakuView2.addView(ArtistTxt);
        
        AlbumTxt = makeText(PLAYER_CURRENT_ALBUM,AlbumTxtSize,"");
        songWakuView2.addView(AlbumTxt);
    }

    /**
     * Only called when the wave menu is enabled; the view is hidden rather than left out when the
     * user turned it off, so eqBarVisible can show it later without rebuilding.
     */
    public void createEQwaveView(FrameLayout frameParts) {

      	//イコライザデータ
      	songEQView = new LinearLayout(this);
      	songEQView.setPadding(5,5,5,5);
      	songEQView.setOrientation(LinearLayout.VERTICAL);
      	songEQView.setGravity(Gravity.RIGHT | Gravity.TOP);
      	songEQView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
      	if(eqBarViewUse==false) {
      		songEQView.setVisibility(View.INVISIBLE);
      	}
      	frameParts.addView(songEQView);
      	
      	//イコライズグラフ表示
  		TextView EQbarTxt = makeText(100,10,"EQ out");
        // Each graph is EQ_BAR_WIDTH by EQ_BAR_HEIGHT pixels with a fully transparent background,
        // so the song list shows through behind it.
        songEQView.addView(EQbarTxt);
      
        eqBarView = new EQbarView(this);
        eqBarView.setLayoutParams(new LinearLayout.LayoutParams(EQ_BAR_WIDTH,EQ_BAR_HEIGHT)); //グラフサイズ100ドットx50ドット指定
   	    eqBarView.setBackgroundColor(Color.argb( 0, 164, 164, 164));
   	    songEQView.addView(eqBarView);    
        
        //==========================================================================
        //　デバッグ用
        //==========================================================================
        if(wantWithDebugWave == true) {
        	// The volume line and the input graph are only built when the debug wave is wanted;
        	// drawEQbar and setEqBarVolume use them only under the same flag.
        	eqBarVolumeDbg = makeText(200,10,"Volume");
  	        songEQView.addView(eqBarVolumeDbg);
  
            TextView EQbarDbgTxt = makeText(101,10,"EQ in");
            songEQView.addView(EQbarDbgTxt);
  
            eqBarViewDbg = new EQbarView(this);
  	        eqBarViewDbg.setLayoutParams(new LinearLayout.LayoutParams(EQ_BAR_WIDTH,EQ_BAR_HEIGHT)); //グラフサイズ100ドットx50ドット指定
  	        eqBarViewDbg.setBackgroundColor(Color.argb( 0, 164, 164, 164));
  	        songEQView.addView(eqBarViewDbg);           
  	    }
        //==========================================================================
    }
    
    
    /**
     * Builds the list off the startup path: a plain thread sleeps, then posts setPlayList to the
     * handler created here on the UI thread, so the list views are only touched from the UI
     * thread.
     */
    private void threadForSetPlayList() {
    	
    	// No new thread is started while a build is counted as running.
    	if(usingThreadForSetPlayList==0) {
	    	final Handler handler = new Handler();
	    	
	    	new Thread() {
	        	@Override
	    		public void run() {
	        		try {
	        			Thread.sleep(listThreadWaitMStime, 0);	//thread内休止　引数(msec,nsec)
	        		} catch (InterruptedException e) {
	    			}
	        		// Later builds started through this method wait 500 ms instead of the first
	        		// 1000 ms.
	        		listThreadWaitMStime = 500;
	        		
	        		//handlerのpostでUIThreadのメソッドを呼び出す
	                handler.post(new Runnable(){
	      			    @Override
	    				public void run() {
	      			    	// After this first build later list rebuilds are allowed to stop and
	      			    	// restart playback.
	      			    	setPlayList(backgroundColor);
	    				    NoNeedStopPlay = false;
	                    }
	                });
	        	}
	    	}.start();
    	}
    }
    
    /**
     * Creates the empty list view; its adapter is attached later by setPlayList.
     */
    public void createSongListView(FrameLayout frameParts) {

      	songListView = new EQListView(this);
        songListView.setId(PLAYER_PLAY_LIST);
        songListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
      	// Taken from the saved order before the list is built, so setPlayList can reselect the
      	// same song even if its position changes.
      	songID = getCurrentPlaybackSongID();
        
      	//リストの中身は起動を早くするため threadForSetPlayList() で後から作成します。
        setLLParamsW(songListView);
        
        frameParts.addView(songListView);
	  
	  	//イベント設定
        songListView.setOnItemClickListener(
            new AdapterView.OnItemClickListener() {
            	@Override
            	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            		// PLAYER_PLAY_LIST is passed in place of the row id, which is what
            		// onItemSelectRtn checks for; the adapter's own row id is not used.
            		onItemSelectRtn(parent, view, position, PLAYER_PLAY_LIST);
                }
            }
		);
    }
    
    /**
     * Builds the strip under the title: a light 1 px line, a button row of GEQ_DIALOG_HEIGHT minus
     * two borders (40 - 2 = 38 px), and a dark 1 px line; the graphic equalizer bars, when
     * enabled, follow it in centerParts.
     */
    public void createEqualizer() {
	    
		LinearLayout EQparts = new LinearLayout(this);
  		EQparts.setOrientation(LinearLayout.VERTICAL);
  		EQparts.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,GEQ_DIALOG_HEIGHT));
  		EQparts.setBackgroundColor(Color.rgb(90, 90, 90));  //イコライザの背景色
  		EQparts.setPadding(0,0,0,0);
  		centerParts.addView(EQparts);
  		
  		LinearLayout border = new LinearLayout(this);
  		border.setBackgroundColor(Color.rgb(128, 128, 128)); 
  		border.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,BORDER_LINE_HEIGHT));
  		EQparts.addView(border);
  		
	    //buttonエリア
  		LinearLayout buttonArea = new LinearLayout(this);
  		buttonArea.setOrientation(LinearLayout.HORIZONTAL);
  		buttonArea.setPadding(5,5,5,3);
  		buttonArea.setBackgroundColor(Color.rgb(90, 90, 90));  
  		buttonArea.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,GEQ_DIALOG_HEIGHT-BORDER_LINE_HEIGHT*2));
  		EQparts.addView(buttonArea);
    	
    	LinearLayout border1 = new LinearLayout(this);
  		border1.setBackgroundColor(Color.rgb(64, 64, 64)); 
  		border1.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,BORDER_LINE_HEIGHT));
  		EQparts.addView(border1);
  		
        // Width left for the preset label: display width minus 55 px, and another 63 px when the
        // Graphic EQ button is present, e.g. 480 - 55 - 63 = 362.
        int w = getWindowManager().getDefaultDisplay().getWidth()-50-5;
        
        //□左詰め表示イコライザプリセット
        if(graphicEqualizerUse==true) {
        	w = w - 63;
        }
        
        // isSystem decides later whether editing the bars copies the preset to a new user preset
        // first.
        isSystem = presetData.isSystemFromPresetEQ(eqName);
        PresetEQ = new EQmodeView(this, w,28,eqName,commandObj);
        
        PresetEQ.setId(PLAYER_EQ_PRESET);
        buttonArea.addView(PresetEQ);
        
        int fontColor = Color.argb(255,255,255,255); //白色
    	
        //●Preset　EQボタン
	    MyTextButton button1 = new MyTextButton(this,
						  commandObj,
				   		  5,
				   		  28,
				   		  2,
				   		  "Preset","EQ",
	   					  fontColor,
	   					  true);
	    button1.setId(PLAYER_EQ_PRESET);
	    buttonArea.addView(button1);
	    
	    //●Graphic　EQボタン
	    if(graphicEqualizerUse==true) {
	        GEQopen = new MyTextButton(this,
	   			  				    commandObj,
	   			  				    5,
	   			  				    28,
	   			  				    2,
	   			  				    "Graphic","EQ",
	   			  				    fontColor,
	   			  				    true);
	        
	        // A saved open state gives the button GEQ_DIALOG_OFF, so its first click closes the
	        // bars; a closed state gives GEQ_DIALOG_ON.
	        GEQopen.setId(envGEQ.getEQopenGEQ() ? GEQ_DIALOG_OFF : GEQ_DIALOG_ON);
	        buttonArea.addView(GEQopen);
	        
	        barCmd = new APgeqBarCommand();
	        // The bars get the full display width, a closed height of 0 and an open height of 136
	        // px, the decibel range from envConst, and barCmd to report edits.
	        GEQparts = new GEQView(this,
	        		envGEQ.getEQopenGEQ(),
	        		getWindowManager().getDefaultDisplay().getWidth(),
	        		GEQ_PARTS_HEIGHT_MIN,
	        		GEQ_PARTS_HEIGHT,
	        		GEQ_BAR_FIRST,GEQ_BAR_LAST,
	        		envConst.minDecibel,envConst.maxDecibel,
	        		envGEQ.getDivideCnt(),envGEQ.getHzs(),directOn,barCmd);
	        // Loads the values of the saved preset name into the bars.
	        geqBarReset();     //保存されていたグラフィックイコライザのnameから設定値を取得して再表示する
	        centerParts.addView(GEQparts);

	    }
    }
	/**
	 * The player strip is a FrameLayout of playerHeight pixels holding, from bottom to top, the
	 * button row, the two time texts aligned to its bottom, and the seek bar.
	 */
	public void createPlayer() {  
		int width = getWindowManager().getDefaultDisplay().getWidth();//プレイヤーの幅取得
		
		FrameLayout layoutPlayer = new FrameLayout(this);
		layoutPlayer.setLayoutParams(new LinearLayout.LayoutParams(width,playerHeight));
		layout.addView(layoutPlayer);
		
	    pbv = new PlayBtnView(this, width,playerHeight,commandObj,paidUse,playShuffle,playAllSongs);
	    createPlayButtons(pbv);
        layoutPlayer.addView(pbv);
	  	
	  	LinearLayout layoutWakuTxt = new LinearLayout(this);
	    layoutWakuTxt.setLayoutParams(new LinearLayout.LayoutParams(width,playerHeight));
	    layoutWakuTxt.setGravity(Gravity.BOTTOM);
	    layoutWakuTxt.setOrientation(LinearLayout.HORIZONTAL);
	    layoutWakuTxt.setPadding(0,1,0,1);
	    CurTimeTxt = createTimerTxt(layoutWakuTxt,width,PLAYER_CURRENT_TIME,0,Gravity.LEFT);
	    // Each time text gets half of the strip's width, elapsed time on the left and total time
	    // on the right.
	    DurTimeTxt = createTimerTxt(layoutWakuTxt,width,PLAYER_DURATION_TIME,3600,Gravity.RIGHT);
	    layoutPlayer.addView(layoutWakuTxt);
        
        //プレイヤー時間インジケータ作成
		LinearLayout layoutSeek = new LinearLayout(this);
		layoutSeek.setOrientation(LinearLayout.VERTICAL);
		layoutSeek.setPadding(5,3,5,3);
	    
	    //■再生バー 作成(make)
        songProgress = makeSeekBar(PLAYER_PLAY_BAR,0,300000);
        songProgress.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,18));
        // Dragging only updates the elapsed time text; the seek is issued once, when the finger
        // lifts, through resetPlaybackPos.
        songProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                soundBarChanged(progress, fromTouch,false);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            	// Set before the first update so the poll timer does not overwrite the dragged
            	// position meanwhile.
            	songProgressTouch = true;
                soundBarChanged(seekBar.getProgress(), true,false);
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            	soundBarChanged(seekBar.getProgress(), true,true);
            	// Cleared after resetPlaybackPos has posted its restart, which raises the flag
            	// again while it runs.
            	songProgressTouch = false;
            }
        });
        layoutSeek.addView(songProgress);
		layoutPlayer.addView(layoutSeek);
		
    }
	
     /**
      * Picks the initial start/pause button from the service's player number: 0 gives the play
      * icon, anything else the pause icon. Called from onCreate, before binding, where
      * getPlayerNum returns 0; the poll timer corrects the button afterwards.
      */
     public void createPlayButtons(PlayBtnView pbv) {
         
         long PlayerNum = getPlayerNum();
         if(PlayerNum == 0) {
             pbv.setParam(PlayBtnView.PLAYER_BTN_START_PAUSE,PlayBtnView.PLAYER_SERVICE_START,R.drawable.btn_play_blue2,R.drawable.btn_play_orange);
	     }
         else {
        	 pbv.setParam(PlayBtnView.PLAYER_BTN_START_PAUSE,PlayBtnView.PLAYER_SERVICE_PAUSE,R.drawable.btn_pause_blue2,R.drawable.btn_pause_orange);
         }
    }
   
     /**
      * Adds a half-width wrapper to the row and a time text inside it; e.g. a 480 px strip gives
      * each text a 240 px slot with 2 px left and 12 px right padding.
      */
     public TextView createTimerTxt(LinearLayout layoutWakuTxt,int width,int id,int defTime,int gravity) {
    	 
    	 LinearLayout layoutTxt1 = new LinearLayout(this);
    	 layoutTxt1.setLayoutParams(new LinearLayout.LayoutParams(width/2, LayoutParams.WRAP_CONTENT));
    	 layoutTxt1.setOrientation(LinearLayout.HORIZONTAL);
   	     layoutTxt1.setGravity(gravity);
   	     layoutTxt1.setPadding(2, 0, 12, 0);
   	     layoutWakuTxt.addView(layoutTxt1);
   	     
   	     TextView otxt = makeTimeText(id,defTime);
   	     layoutTxt1.addView(otxt);
   	     return otxt;
     }
     
    /**
     * Polling stopped in onStop is resumed when the activity comes back.
     */
    @Override
    protected void onRestart() {
    	super.onRestart();
    	startSongTimer();
    }
    
    /**
     * Stops polling while hidden; the service keeps playing.
     */
    @Override  
    public void onStop() {   
  	    stopSongTimer();
        super.onStop();
    }
    
    /**
     * Pairs with registerReceiver in onCreate and bindService in onStart.
     */
    @Override
    protected void onDestroy() {
        unregisterReceiver(clr);
        unbindService(this);
        super.onDestroy();
    }
    
    /**
     * Returns false when the service is not connected or the call fails.
     */
    private boolean nowPlayingSongInService(){

        boolean rtn=false;

        try {
    	    rtn = playerInterface.nowPlayingSong();
		   } 
        catch (Exception e) {
    	}
       return rtn;

     }
      
    /**
     * Only user drags change anything; the timer's setProgress calls arrive with fromTouch false
     * and are ignored here. E.g. dragging to 90500 ms shows 90 s, and only the final call with
     * stoped true seeks.
     */
    private void soundBarChanged(int progress, boolean fromTouch,boolean stoped) {
        if(fromTouch) {
        	CurTimeint = progress;
        	setTimeText(CurTimeTxt, CurTimeint/1000);
        	if(stoped==true) {
        	   resetPlaybackPos(progress);
        	}
        }
    }
    
    /**
     * Restarts the current song at the released position, e.g. 90500 ms; nothing happens when that
     * equals startTimeint. The thread only posts back to handlerPlaybackPos, so the stop and
     * restart run on the UI thread after the touch handler returns.
     */
    private void resetPlaybackPos(int progress) {
    	
    	final int sprogress = progress;
    	if(startTimeint != sprogress) {
    		new Thread() {
           	   @Override
    		   public void run() {
           		 handlerPlaybackPos.post(new Runnable() {
           			 @Override
           			 public void run() {
           				 // songProgressTouch is forced on during the stop and restart so the poll
           				 // timer does not draw the old position, then put back as it was.
           				 boolean chk = songProgressTouch;
           				 songProgressTouch = true;
           				 
			         	 stopMusicSong(); 
           	        	 CurTimeint = sprogress;
           	        	 startTimeint = CurTimeint;
           	        	 playMusicSong2(songNum, startTimeint,false);
           	        	 songProgressTouch = chk; 
           	         }
	               });
           		}
    		 }.start();
    	 }
    	 
    }

    //サンプリング波形取得する場合はtrue,しないならfalse
    public void setSamplingBarUse(boolean wantToUse) {
    	
    	// Tells the service whether to collect data for getSamplingBar; failures are ignored.
    	try {
            playerInterface.setSamplingBarUse(wantToUse);   //設定
        }
        catch (Exception e) {
        }
 	}
    
    //サンプリング波形にデバック用波形を可にする場合はtrue,しないならfalse
    public void setSamplingBarUseDebug(boolean wantToUse) {
    	
    	// Tells the service whether getSamplingBar should also carry the debug input wave and
    	// volume values.
    	try {
            playerInterface.setSamplingBarUseDebug(wantToUse);   //設定
        }
        catch (Exception e) {
        }
 	}
  
    /**
     * Sampling is only turned on for a non-default preset with the wave view switched on;
     * otherwise it is turned off and the view hidden. The outer check matters because songEQView
     * only exists when the wave menu was built.
     */
    private void eqBarVisible() {
    	
    	if(eqBarMenuUse==true) {  //波形描画領域がある
	    		//グラフィカルイコライザ対象の場合のみ有効
	    		if((eqBarViewUse == true) && (eqName.compareTo(envConst.eqNameDefault)!=0)) {
	    			setSamplingBarUseDebug(wantWithDebugWave);
	    			setSamplingBarUse(true);
	    			songEQView.setVisibility(View.VISIBLE);
	    		}
	    		else {
	    			setSamplingBarUseDebug(false);
	    			setSamplingBarUse(false);
	    			songEQView.setVisibility(View.INVISIBLE);
	    		}
    	}		
	}

    /**
     * Looks up the row of GEQpresetValues for the current preset name and shows it on the bars;
     * also refreshes isSystem for that preset.
     */
    private void geqBarReset() {
    	
    	if((graphicEqualizerUse) && (GEQparts!=null)){
    		//EQテーブルから取得した値をバーのグラフに反映します。
    		int eqNum = presetData.getNumFromPresetEQ(eqName);   //グラフィカルイコライザプリセット名から一覧上の位置を求めます。
    		isSystem = presetData.isSystemFromPresetEQ(eqName);
    		
    		double[] vals = presetData.GEQpresetValues[eqNum];
    		GEQparts.geqBarsSetValues(vals);
    	}
    }
    
    /**
     * Sends the band values with the decibel range read in onCreate and the band frequencies from
     * envGEQ.
     */
    private void setEqualizerParam(long divideCnt,double[] values){
        try{
            playerInterface.setEqualizerParam(minDecibel,maxDecibel,divideCnt, envGEQ.getHzs(), values);
        }
        catch (Exception e) {
    	}
    }
       
    /**
     * Only list taps (marked with PLAYER_PLAY_LIST) are handled. The work is posted to the UI
     * thread and runs after the click callback returns: stop, show the new song's info, start the
     * title fade, then play from 0.
     */
    private void onItemSelectRtn(AdapterView<?> parent, View view, int position, long id) {
    	//listViewで何かのアイテムが選択された時の処理
    	if(id == PLAYER_PLAY_LIST){
    		if(position >= 0){
    	        //選択された曲の再生はハンドラー経由でUIスレッドに投げて行います。
    	        final Handler  handler = new Handler();
    	        final int pushedPos = position;
    	      	new Thread() {
    	        	@Override
    	    		public void run() {
    	                //handlerのpostでUIThreadのメソッドを呼び出す
    	                handler.post(new Runnable(){
    	      			    @Override
    	    				public void run() {
    	    				    songNum = pushedPos;
    	    				    stopMusicSong();
    	    				    setMusicCurrentInfo(songNum);
    	    				    startTouchThread();       //一定時間後曲名タイトル消す処理起動
    	    				    playMusicSong(songNum,false);
    	                    }
    	                });
    	            }
    	        }.start();
    		}	
    	}
    }
       
    /**
     * Lowers the running build count; if other builds were counted during this one, the list is
     * redrawn and the count reset to 0.
     */
    private void endSetPlayList() {
  	
  		usingThreadForSetPlayList--;
  		if(usingThreadForSetPlayList>0) {
  	 		songListView.invalidate();   //リスト更新
  	 		usingThreadForSetPlayList = 0;
  		}
    }
    
    /**
     * Rebuilds coll in the saved order, keeping only IDs still found in the media store; each
     * match is removed from the working list, so an ID repeated in the saved order is added once.
     * E.g. saved [7, 3, 9] with media IDs {3, 7} gives coll [7, 3] and returns 2.
     */
    private int setSongorder(ArrayList<Row> coll,songOrder songorder,int IDlength){
    	int cnt = 0;
   		   	    	    
   		ArrayList<Row> wcoll = new ArrayList<Row>();
   		int n = makeAllPlayList(wcoll);    //使用可能楽曲IDを取り込みます。
   		
   		if(n > 0) {
   			for(int i=0;i<IDlength;i++) {
   				int num = songorder.getIDbyNum(i); //保存された順番から楽曲IDを取得します。
	  			if(num >= 0) {
	  			    for(int j=0;j<n;j++) {
		  		        if(wcoll.get(j).getID() == num) {
		                	coll.add(new Row(num,this));
		        			cnt++;
		        			wcoll.remove(j);
		        			n--;
		  			        break;
		  		        }
		  		    }
	  			}
  			}
    	}
    	return cnt;
	}
  
    /**
     * Builds or reuses the song list, attaches a fresh adapter, saves the order and then either
     * hands over to playbackListSort or reselects the previous song and restores playback. Its
     * arguments come from the current background colour setting.
     */
    private void setPlayList(int backgroundColor){
    	    	
    	int cnt = 0;
    	boolean needSort = false;
        boolean needMakeList = true;
        
        usingThreadForSetPlayList++;
        // A nested call only bumps the counter; endSetPlayList then sees it and redraws the list.
        if(usingThreadForSetPlayList <= 1) {  //他の作成処理が走っていない場合のみ実行する
        	       	
        	if(NoMakeCollList == false) { 
        	    coll = new ArrayList<Row>();
        	  	String state = Environment.getExternalStorageState();
        	  	// Without mounted storage the list is a single placeholder row and no song is
        	  	// selected.
        	  	if(Environment.MEDIA_MOUNTED.equals(state)){
        	  		songOrder songorder = new songOrder();
        	  		
        	  		songorder.loadOrderForCurrent();
        	  		
        	  		int n = songorder.getIDlength();
        	  		// A saved order is used only when it has entries and its first ID is not -1.
        	  		if((n > 0)&&(songorder.getIDbyNum(0) != -1)) {
        	  			cnt = setSongorder(coll,songorder,n);
        	  			if(cnt>0) {
        	  				//ソーティング要否判断
        	  				needMakeList = false;
        	  				changedPBorder cpbo=new changedPBorder(changedPBorder.SORT_FOR_VIEW);
        	  				// A saved list needs sorting only when the sort keys stored with it
        	  				// differ from the current view sort keys.
        	  				if(songorder.sameSongOrder(songorder.getSongOrder(),cpbo.sortOrder) == false) {
        	  					needSort = true;
        	  				}
        	  			}
        	  		}
        	  		// With no usable saved order the list is read from the media store, and a new
        	  		// non-empty list is always sorted.
        	  		if(needMakeList==true){
        	  		   cnt = makeAllPlayList(coll);
        	  		   if(cnt > 0){
        	  			   //新規に作成したリストはソートする
        	  			   needSort = true;
        	  		   }
        	  		}
        	  		
        	  		// Clamps the position to the new list, e.g. songNum 12 with 10 songs becomes
        	  		// 9; with no songs cnt is 0 and a non-negative songNum becomes -1.
        	  		if(songNum < 0 && cnt > 0){
        				songNum = 0;
        			}
        	  		else if(songNum >= 0 && songNum >= cnt){
        	  			songNum = cnt - 1;
        	  		}
        	  		
        	  	}
        	  	else {
        	  		songNum = -1;
        	  		coll.add(new Row(-1,getString(R.string.no_sdcard_str)));
        	  	}   
        	}
        	// A new adapter is made on every build, wrapping coll at the current display width.
        	songAdap = new SongAdapter(this,coll,getWindowManager().getDefaultDisplay().getWidth(),backgroundColor);
            if(songAdap!=null) {
        	    songListView.setAdapter(songAdap);
            }
        	
        	if(NoMakeCollList == false) { 
        		// Saves the IDs in list order before sorting; a sort saves the order again when it
        		// finishes.
        		makeAndSaveSongList(cnt);
        	    
        	    if(needSort) {
        		    playbackListSort(coll);

        		    // The sort's completion handles the reselect, restart and endSetPlayList, so
        		    // this path returns here.
        		    return;
        	    }
        	}
        	
        	// Read before any stop so it can be restored afterwards.
        	boolean NeedStarting = nowPlayingSongInService();
        	
        	if((NeedStarting == true)&&(NoNeedStopPlay == false)) {
        	   stopMusicSong();	
        	}

    	    // Looks up the previous song by media ID; if it is gone, checkSongNum turns -1 into 0
    	    // and resets the times.
    	    songNum = getPlaybackSongNumFromSongID(coll,songID);  //プレイリスト再作成後も前回と同じ曲を選択
    	    songNum = checkSongNum(coll,songNum);
																																										
            if(TitleTxt!=null) {
        	    setMusicCurrentInfo(songNum);
                setMusicSongPlayingTime(CurTimeint,CurTimeint);
            }
        	
            if((NeedStarting == true)&&(NoNeedStopPlay == false)) {
                startTimeint = CurTimeint;
                // Resumes at the last polled position, now as the new list's position.
                playMusicSong2(songNum, startTimeint,false);   //再生開始指示実行
        	}
            else {
            	// Without a restart the service is only told the new position, or just the playing
            	// state when the position is unchanged.
            	if(songNum != getCurrentSongNum()){
            	    setSongNum(songNum,startTimeint);
            	}
            	else{
            		setStartPlaying(songNum,NeedStarting);
                }
            	setMusicSongPlayingInfo();
            }
        	
        	endSetPlayList();
        }
    }
    
    /**
     * Reads external audio with is_music != 0, keeping rows whose file path passes
     * envConst.streamPCMusable, and returns how many songs were added. When none qualify a single
     * placeholder row with ID -1 is added, so coll then has one row while the return value is 0.
     */
    private int makeAllPlayList(ArrayList<Row> coll) {
    	 
        int cnt = 0;
    	songOrder songorder = new songOrder();
    	if(songorder.mediaMounted() == false) {
       		coll.add(new Row(-1,getString(R.string.no_song_list_str)));
    	}
    	else {
     		Uri media = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            String[] projection = {"_id" , "_data"};
            String selection = "is_music != 0";
            Cursor cursor = getContentResolver().query(media, projection, selection, null, null);
            
            if(cursor != null) {
            	while(cursor.moveToNext()) {
            		if(envConst.streamPCMusable(cursor.getString(1))) {      
            			cnt++;
            			                              //[0]:idの文字列値
            			                              //[1]:dataの文字列値
            			coll.add(new Row(Row.parseIntFromStr(cursor.getString(0)),this));
            		}
                }
                cursor.close();
            }
            if(cnt > 0){
                // With songs found, an out-of-range songNum is reset to the first song.
                if(songNum < 0 || songNum >= cnt) {
                    songNum = 0;
                }
            }
            else{
        	    coll.add(new Row(-1,getString(R.string.no_song_list_str)));
            }
        }
     	return cnt;
     }

    /**
     * Locks the screen to its current orientation, with any non-portrait state treated as
     * landscape, so a rotation does not recreate the activity while the sort runs;
     * playbackListSort unlocks it when done.
     */
    private void setRequestedOrientationStop() {
  	    //現在の表示向きで固定する
        int orientation = getResources().getConfiguration().orientation;

        switch(orientation) {
          case Configuration.ORIENTATION_PORTRAIT:
    	      //端末の向きを縦向きに固定
    	      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	      break;
    	  default:
    	      //端末の向きを横向きに固定
    	      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    	      break;
        }
  	}

    /**
     * Sorts the list on a worker thread behind a progress dialog. Before the thread starts it
     * marks coll as reusable, stops playback if needed and locks the orientation; afterwards, on
     * the UI thread, it reselects the song by ID, refreshes the list, unlocks the orientation,
     * restarts or sets the song and calls endSetPlayList.
     */
    private void playbackListSort(final ArrayList<Row> coll){
  	    
  	    final Handler  handler = new Handler();
    
   	    //ProgressBar
  	    pblsColl = coll;
  	    progress = new progressDLg(
    		    this,
    		    "Creating Playback List",
    		    R.drawable.ic_menu_list_l,
    	        0,
    	        pblsColl.size(),
    	        0
        );
   	    final ProgressDialog dialog = progress.show();
   	    // All of the steps run only when the dialog is actually showing.
   	    if(dialog.isShowing()) {
   		
   		    NoMakeCollList = true;
   	        pblsNeedStarting=nowPlayingSongInService();
   	        if(pblsNeedStarting==true) {
   	   	        stopMusicSong();	    		
   	        }
        
   	        setRequestedOrientationStop();	  
   	        //プレイリスト再作成
   		    new Thread() {
   			    @Override
   			    public void run() {
   				    playbackExecListSort(pblsColl);
   	  		        //handlerのpostでUIThreadのメソッドを呼び出す
   	  		        handler.post(new Runnable(){
   	  			       @Override
                       public void run() {

                           dialog.dismiss();
   	                       songNum = getPlaybackSongNumFromSongID(pblsColl,songID);
         	               songNum = checkSongNum(pblsColl,songNum);
		                   setMusicCurrentInfo(songNum);
	                       setMusicSongPlayingTime(CurTimeint,CurTimeint);
   			               // Rows were reset in place, so the adapter is told its data changed.
   			               songAdap.notifyDataSetInvalidated();
   			               setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);//端末の向きの固定を解除する
   			               if(pblsNeedStarting==true) {
   	                           startTimeint = CurTimeint;
   				               playMusicSong2(songNum, startTimeint,false);   //再生開始指示実行
   				           }
   				           else {
   			                   setSongNum(songNum,startTimeint);
   				           }
   			            
   				           endSetPlayList();
   	                   }
   	          	    });
   	            }
   		    }.start();
  	    }
    }
    
    /**
     * Returns a valid position or -1: an empty or null list gives -1, an out-of-range position
     * gives 0, and both reset the start times to 0. E.g. position 7 in a 5-song list becomes 0.
     */
    private int checkSongNum(ArrayList<Row> coll,int isongNum) {
    	
    	int osongnum = isongNum; 
    	if(coll == null || coll.size() <= 0 ){
    	    osongnum = -1;
    	    CurTimeint = 0;  //タイム0スタートに戻す
    	    startTimeint = 0;
    	}
    	else if(osongnum < 0 || osongnum >= coll.size())  {
    		osongnum = 0;
    		CurTimeint = 0;  //タイム0スタートに戻す
    	    startTimeint = 0;
    	}
    	return osongnum;
    	
    }
    
    /**
     * Asks the service to switch to songNum at pos ms and saves songNum even if the call fails.
     */
    private boolean setSongNum(long songNum,long pos){
	    
	    boolean rtn=false;

  	    try {
      	     rtn = playerInterface.setSongNum(songNum,pos);
    	   } 
  	    catch (Exception e) {
    	  }
  	    envGEQ.setSongNum((int)songNum);
	    envGEQ.saveParameters();
	    
	    return rtn;

    }
    
     private void setStartPlaying(long songNum,boolean playingFlag){

  	    try {
  	    	playerInterface.setStartPlaying(songNum, playingFlag);
    	} 
  	    catch (Exception e) {
    	}
    }
   
    /**
     * Sorts coll by the system sort keys with a binary insertion sort over row positions:
     * ids[0..n1-1] stays ordered as each next position is inserted. E.g. keys B, A, C at positions
     * 0, 1, 2 give [1, 0, 2]. The positions are then turned into media IDs, each row is reset to
     * the ID in sorted order, and rows past cnt are removed.
     */
    private void playbackExecListSort(ArrayList<Row> coll) {
    	
       //ソーティング
   	   int cnt=0;
   	   int collCnt = coll.size();
   	  
   	   //システムの共通ソート順情報を取得
   	   APchangedPBorder cpbo=new APchangedPBorder(changedPBorder.SORT_FOR_VIEW);
   	   songOrder songorder = new songOrder();
   	   // With no sort keys every comparison is equal.
   	   int[] sortOrder = songorder.getRightSongOrder(cpbo.sortOrder);
   	   
   	   int sortOrderCnt = 0;
   	    	   
   	   if(sortOrder != null) {
   		  sortOrderCnt = sortOrder.length;
   	   }
   	   
   	   //ソート結果のIDリストを作成する
   	   int[] ids = new int[collCnt];
   	   if(ids!=null){
		   int n = 0;
		   // Null rows are skipped, so cnt can be smaller than the list size and the trailing rows
		   // are dropped at the end.
		   for(int k = 0;k < collCnt;k++){
			   Row r1 = coll.get(k);
			   if(r1 != null){
				   ids[n] = k;
				   n++;
			   }
			}
		   cnt = n;
		   
		   progress.setPos(0);
		   
		   //二分探索による挿入ソート
		   int n1 = 1;
		   
		   while(n1<cnt) {
			  int k = ids[n1];
			  Row r1 = coll.get(k);
			  int pos = calcIDsSortNum(coll, ids, n1, r1, sortOrder, sortOrderCnt);
			  // The insertion point is below n1, so the rows from there up shift one place to the
			  // right to make room.
			  if(pos < n1){
				   for(int j=n1-1;j>=pos;j--){
					   ids[j+1] = ids[j];
				   }
				   ids[pos] = k;
			   } 
			  progress.setPos(n1);
			  n1++;
		  }
		   
		  // Converted before any row is reset, since reset changes what each row reports.
		  for(int k = 0;k < cnt;k++){
			  ids[k] = coll.get(ids[k]).getID();
		  }
		  for(int j=0;j < cnt;j++ ){
			  coll.get(j).reset(ids[j] ,this);
		  }
     	  for(int j=coll.size()-1;j>=cnt;j--){
			  coll.remove(j); 
		  }
			   
		  if(songNum >= cnt){
			   songNum = 0;
		  }
		   
		  // Saves the new order read back through songAdap, which also refreshes the shuffle list.
		  makeAndSaveSongList(coll.size());
		  
		  progress.setPos(cnt);
   	   }
   	   
   	   ids = null;		   
    }
        
    /**
     * Binary search over the first cnt sorted positions: returns the index of an equal row, or
     * back + 1 as the insertion point. E.g. inserting D into A, C, E: mid 1 (C) moves fow to 2,
     * mid 2 (E) moves back to 1, and 2 is returned.
     */
    private int calcIDsSortNum(ArrayList<Row> coll,int[] ids,int cnt,final Row r1,int[] sortOrder,int sortOrderCnt) {
   	    //同じ並び順の項目が見つかった場合はその位置、見つからない場合は挿入位置を返す
   	    boolean found = false;
   	    int fow = 0;
   	    int back = cnt-1;
   	    int mid = 0;
   	    int flag=0;
   	    while(fow<=back) {
   		    mid = (fow+back)/2;
   		    
   		    Row r2 = coll.get(ids[mid]);
   		    flag = compareRow(r1, r2, sortOrder, sortOrderCnt);
   		   
   		    if(flag < 0) {
   			    back = mid-1;
   		    }
   		    else if(flag > 0) {
   			    fow = mid+1;
   		    }
   		    else {
   			   found = true;
   			   break;
   		    }
   	    }
   	    int mynum;
   	    if(found == true){
   		    mynum = mid;
   	    }
   	    else {
   	    	mynum = back + 1;
   	    }
   	    return mynum;
   	    
    }
       
    //r1が大きければ1、小さければ-1、同じなら0を返す
    public int compareRow(Row r1,Row r2,int[] sortOrder,int sortOrderCnt){
   	   
   	   // Sort keys are tried in order and the first one that differs decides; strings use
   	   // String.compareTo, so the comparison is case-sensitive.
   	   int rtn=0;
     	   
   	   for(int n=0;n<sortOrderCnt;n++){
   		   int k = sortOrder[n];
   		   
   		   if(k == changedPBorder.SORT_BY_SAVE_TIME) {  //IDの場合
   			   int id1 = r1.getID();
   			   int id2 = r2.getID();
   			   if(id1 < id2) {
   				   return -1;
   			   }
   			   else if(id1 > id2) {
   				   return 1;
   			   }
   		   }
   		   else if(k == changedPBorder.SORT_BY_TRACK) {  //トラックの場合
   			   int id1 = r1.getTrack();
   			   int id2 = r2.getTrack();
   			   if(id1 < id2) {
   				   return -1;
   			   }
   			   else if(id1 > id2) {
   				   return 1;
   			   }
   		   }
   		   else{
   			   String value1;
   			   String value2;
   			   if(k == changedPBorder.SORT_BY_ARTIST) {  //アーティスト
   				   value1 = r1.getArtist();
   				   value2 = r2.getArtist();
   			   }
   			   else if(k == changedPBorder.SORT_BY_ALBUM) {  //アルバム
   				   value1 = r1.getAlbum();
   				   value2 = r2.getAlbum();
   			   }
   			   else {  //タイトル
   				   value1 = r1.getTitle();
   				   value2 = r2.getTitle();
   			   }
   			   k = value1.compareTo(value2);
   			   
   			   if(k < 0){
   				   return -1; 
   			   }
   			   else if(k > 0){
   				   return 1;
   			   }
   		   }   				       			   
   		}
     	  
   	    return rtn;
    }
       
    //if r1 is big return true  
    public boolean isLeftBig(Row r1,Row r2,int[] sortOrder,int sortOrderCnt)
    {
    	   
    	   // True only when r1 sorts strictly after r2.
    	   int flag=compareRow(r1,r2,sortOrder,sortOrderCnt);
    	   return (flag > 0) ? true : false;
   }
       
   /**
    * Saves the adapter's IDs as the current play list with the current view sort keys, keeping its
    * name or making a new one; nothing is saved when songsCnt is 0 or less, so placeholder rows
    * are never stored. The shuffle list is then rebuilt whenever its length no longer matches.
    */
   private void makeAndSaveSongList(int songsCnt) {
	    int[] ids = null;
	    if(songsCnt > 0) {  	   
	      	 int n = songAdap.getCount();
	      	 ids = new int[n];
	      	 if(ids != null){
	      	    for(int i = 0;i < n; i++){
	      		   Row r = songAdap.getItem(i);
	      		   if(r!=null) {
		       	       ids[i] = r.getID();
	      		   }
	      	    }
	        }
  	  }
  	  if(ids != null) {
      	  changedPBorder cpbo=new changedPBorder(changedPBorder.SORT_FOR_VIEW);
      	  songOrder songorder = new songOrder();
      	  int curNum = songorder.getCurrentOrderNum();
      	  String listName = songorder.inqOrderListName(curNum);
      	  if(listName==null || listName.length()<=0) {
      		  listName = songorder.getListNameForNew(curNum);
      	  }
      	  
      	  songorder.setListName(listName);
      	  songorder.setSongOrder(cpbo.sortOrder);
      	  songorder.setOrder(ids);
      	  songorder.saveOrderForCurrent();
      	  
      	  //☆★シャッフル再生用プレイリストもここで一緒に作るようにします。
      	  songorder.loadOrderShuffle();
	      if(songorder.getIDlength() != songorder.getIDlengthShuffle()) {
		      songorder.execOrderShuffle();
	      }
  	  }
   }
    
   /**
    * 0 when the service is not connected or the call fails.
    */
   private long getPlayerNum(){
      long PlayerNum = 0;
       
      try {
           PlayerNum = playerInterface.getPlayerNum();
      } 
      catch (Exception e) {
      }
      return PlayerNum;
   }
    
	/**
	 * Takes whole seconds; callers divide milliseconds by 1000 first.
	 */
	private void setTimeText(TextView txt,int seconds) {
		txt.setText(Row.getTimeString(seconds));
	}
	
	private TextView makeTimeText(int id, int seconds) {
		
		TextView txt = new TextView(this);
		txt.setId(id);
	    txt.setTextColor(Color.WHITE);
	    setTimeText(txt,seconds);
	    setLLParams(txt);
	    return txt;
	}
	
	/**
	 * Shadow radius 2 px offset 1 px right and down; the fade passes a colour with reduced alpha
	 * here.
	 */
	private void setShadowColor(TextView txt,int color) {
		txt.setShadowLayer(2,1,1,color);
	}
	
	/**
	 * Uses the current song info colour and shadow settings, so text made before a colour change
	 * keeps the old colours until setMusicInfoTitles reapplies them.
	 */
	private TextView makeText(int id, float size, String text) {
		
		TextView txt = new TextView(this);
		txt.setId(id);
		txt.setTextColor(CurTitleColor);
		setShadowColor(txt,CurShadowColor);
	    txt.setTextSize(size);
	    txt.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
	    txt.setText(text);
	    setLLParams(txt);
	    return txt;
	}
	
	private SeekBar makeSeekBar(int id,int curMS,int maxMS) {
		
		SeekBar seekBar = new SeekBar(this);
		seekBar.setId(id);
		seekBar.setProgress(curMS);
		seekBar.setMax(maxMS);
		return seekBar;
	}
	
	/**
	 * Changes the selected preset name everywhere it is shown and reloads the bars from that
	 * preset.
	 */
	private void resetSpinner(EQmodeView spinner, String str) {
		spinner.setText(str);
		eqName = str;
		geqBarReset();
	}
    
    /**
     * Shows setBtnID on the start/pause button, with play icons for PLAYER_SERVICE_START and pause
     * icons otherwise, only when that button exists (id 0 or above) and shows something else.
     */
    private void setButtonLabelForStartAndPause(int searchBtnID,int setBtnID) {
        
      int curBtnID = pbv.getParamID(PlayBtnView.PLAYER_BTN_START_PAUSE);
      if(curBtnID >= 0) {
    	  if(curBtnID != setBtnID) {
    	      if(setBtnID == PlayBtnView.PLAYER_SERVICE_START) {
    	          pbv.setParam(PlayBtnView.PLAYER_BTN_START_PAUSE, setBtnID,R.drawable.btn_play_blue2,R.drawable.btn_play_orange);
    	      }
    	      else{
    	    	  pbv.setParam(PlayBtnView.PLAYER_BTN_START_PAUSE, setBtnID,R.drawable.btn_pause_blue2,R.drawable.btn_pause_orange);
    	      }
    	  }
      }
    }
    
    /**
     * Same test as setButtonLabelForStartAndPause without drawing; the poll timer uses it to
     * decide whether to stage a button update.
     */
    private boolean needRedrawButtonLabelForStartAndPause(int searchBtnID,int setBtnID) {
        
      int curBtnID = pbv.getParamID(PlayBtnView.PLAYER_BTN_START_PAUSE);
      boolean needRedraw=false;
      if(curBtnID >= 0) {
    	  if(curBtnID != setBtnID) {
    		  needRedraw = true;
    	  }
      }
      return needRedraw;
    }
    
    /**
     * Keeps the RGB of rgb and scales amax by percent, e.g. 40 percent of 200 gives alpha 80.
     */
    public int calcTransparentColor(int rgb,int percent,int amax) {
  	  int acolor = (percent * amax) /100;
  	  
  	  int r = Color.red(rgb);
  	  int g = Color.green(rgb);
  	  int b = Color.blue(rgb);
  	  int color = Color.argb(acolor, r, g, b);
  	  return color;
    }
    
    /**
     * 0 hides the song info and 100 shows it fully; the texts fade up to their own colour's alpha,
     * while the band behind them fades up to maxCurTransparent over the centre background colour.
     */
    public void setMusicInfoTitlesWithPercent(int percent) {
    	
    	int rgb;
    	rgb = CurTitleColor;
    	TitleTxt.setTextColor(calcTransparentColor(rgb,percent,Color.alpha(rgb)));
    	rgb = CurShadowColor;
    	setShadowColor(TitleTxt,calcTransparentColor(rgb,percent,Color.alpha(rgb)));
    	rgb = CurTitleColor;
    	ArtistTxt.setTextColor(calcTransparentColor(rgb,percent,Color.alpha(rgb)));
    	rgb = CurShadowColor;
    	setShadowColor(ArtistTxt,calcTransparentColor(rgb,percent,Color.alpha(rgb)));
    	rgb = CurTitleColor;
    	AlbumTxt.setTextColor(calcTransparentColor(rgb,percent,Color.alpha(rgb)));
    	rgb = CurShadowColor;
    	setShadowColor(AlbumTxt,calcTransparentColor(rgb,percent,Color.alpha(rgb)));
    	
    	rgb = centerPartsGetBackground(backgroundColor);
    	songWakuView.setBackgroundColor(calcTransparentColor(rgb,percent,maxCurTransparent));
    }
    
    /**
     * Fills the three lines from the adapter row, or blanks them when the position or row is
     * missing, and then resets full opacity.
     */
    public void setMusicInfoTitles(int song){
    	
    	if(songAdap!= null && song >= 0 && song < songAdap.getCount()){
            Row r = songAdap.getItem(song);
            if(r!=null) {
                TitleTxt.setText(r.getTitle());
                ArtistTxt.setText(r.getArtist());
                AlbumTxt.setText(r.getAlbum());
            }
            else {
            	TitleTxt.setText("");
                ArtistTxt.setText("");
                AlbumTxt.setText("");
            }
        }
        else{
    	     TitleTxt.setText("");
             ArtistTxt.setText("");
             AlbumTxt.setText("");
        }

    	setMusicInfoTitlesWithPercent(100);
    	
    }
    
    /**
     * Scrolls the row to the top of the list; out-of-range positions are ignored.
     */
    public void setMarkToMusicList(int song) {

    	if(songAdap!= null && song >= 0 && song < songAdap.getCount()) {
    		songListView.setSelectionFromTop(song,0);
    	}
    }
    
    /**
     * Called when the track changes: stops any running fade, shows the song's titles at full
     * opacity, sets the duration from the row's stored value, zeroes the time display and scrolls
     * to the row.
     */
    public void setMusicCurrentInfo(int song) {    //トラック切替時

    	stopTouchThread();          //曲名テキスト表示・非表示切替タイマー停止
    	setMusicInfoTitles(song);
    	int n = 0;
    	if(songAdap!= null && song >= 0 && song < songAdap.getCount()){
            Row r = songAdap.getItem(song);
            if(r!=null) {
                n =  Row.parseIntFromStr(r.getDuration());
            }
        }
    	setMusicSongPlayingDuration(n);
    	setMusicSongPlayingTime(0,0);  //時間表示0に
		setMarkToMusicList(song);
    	
    }
    
    /**
     * Duration in ms from the service, or 0 when it is not connected.
     */
    public int getCurrentDuration() {
		int t = 0;
		try {
			t = (int)playerInterface.getDuration();
		} catch (Exception e) {
		}
		return t;
    }
    
    /**
     * p drives the elapsed text and progress, p2 the secondary progress.
     */
    public void setMusicSongPlayingTime(int p,int p2){
    	
    	setTimeText(CurTimeTxt, p/1000);
        songProgress.setProgress(p);
        songProgress.setSecondaryProgress(p2);
   }

    /**
     * A positive max sets both the total time and the bar length, e.g. 245000 ms shows 245 s; 0 or
     * less shows 0 and falls back to a 300000 ms bar.
     */
    public void setMusicSongPlayingDuration(int max){
    	if(max > 0){
            setTimeText(DurTimeTxt,max/1000);
            songProgress.setMax(max);
        }
    	else{
        	setTimeText(DurTimeTxt,0);
            songProgress.setMax(300000);
        }
    }
    
    /**
     * Called when the duration may have changed; asks the service rather than the row.
     */
    public void setMusicSongPlayingInfo() {   //最大時間変更時
    	
    	CurTimeMax = getCurrentDuration();
        setMusicSongPlayingDuration(CurTimeMax);
        
    }
    
    /**
     * Starts the service on the row's file name at timePos ms; false for an invalid position, a
     * failed call or a false answer from the service.
     */
    public boolean playStart(int song,int timePos,boolean forPrev) {
    	
    	boolean rtn=false;
    	if(songAdap!= null && song >= 0 && song < songAdap.getCount()){
    		try {
    			if(playerInterface.start(getFnameFromSongIDs(song),timePos,song,forPrev)){
    				rtn=true;
    			}
    		} 
    	    catch (Exception e) {
            }
    	}
    	    	
    	return rtn;
    }

    /**
     * Saves the position first, shows the pause button before starting, and switches back to play
     * if the start fails; on success the duration is fetched from the service.
     */
    public boolean playMusicSong2(int song,int timePos,boolean forPrev) {
        
		boolean rtn = false;
      	
		songNum = song;
		envGEQ.setSongNum(songNum);
	    envGEQ.saveParameters();
	        
      	setButtonLabelForStartAndPause(PlayBtnView.PLAYER_SERVICE_START,PlayBtnView.PLAYER_SERVICE_PAUSE);
		if(playStart(song,timePos,forPrev)){
			rtn = true;
			setMusicSongPlayingInfo();
		}
		else {
			setButtonLabelForStartAndPause(PlayBtnView.PLAYER_SERVICE_PAUSE,PlayBtnView.PLAYER_SERVICE_START);
		}
		return rtn;
	 }
    
    /**
     * Starts a song from 0 and clears both polled times so the next poll redraws from the
     * beginning.
     */
    public void playMusicSong(int song,boolean forPrev) {//プレイリストから選択された場合　曲途中タイムシークは０を指定
    	
    	CurTimeint = 0;
    	Cur2Timeint = 0;
    	startTimeint = 0;
    	playMusicSong2(song, startTimeint,forPrev);   //再生開始指示実行
    	
    }
    
    /**
     * The service's song position, or -1 when it is not connected.
     */
    public int getCurrentSongNum() {
 	    
    	int player = -1;
 	    try {
 		    player = (int)playerInterface.getCurrentSongNum();
         } 
         catch (Exception e) {
         }
         return player;
	}

    /**
     * Negative answers and failures both come back as 0.
     */
    public int getCurrentPlayTime() {
    	
        int n = 0;
        try {
            n = (int)playerInterface.getCurrentPlayTime();
        } 
        catch (Exception e) {
        }
        if(n < 0) {
        	n = 0;
        }
        return n;
	}
    
    /**
     * Same clamping as getCurrentPlayTime.
     */
    public int getCurrentLoadTime() {
    
        int n = 0;
        try {
            n = (int)playerInterface.getCurrentLoadTime();
        } 
        catch (Exception e) {
        }
        if(n < 0) {
        	n = 0;
        }
        return n;
	}
    /**
     * Same clamping as getCurrentPlayTime.
     */
    public int getCurrentReadTime() {
        
    	int n = 0;
        try {
            n = (int)playerInterface.getCurrentReadTime();
        } 
        catch (Exception e) {
        }
        if(n < 0) {
        	n = 0;
        }
        return n;
	}
    
    /**
     * Shows cnt values from offset, each divided by 1000, e.g. 1500 becomes "1.5 ".
     */
    public void setEqBarVolume(long[] lsParam,long offset,long cnt) {
 	   
 	   String s="";
 	   for(int i=0;i<cnt;i++) {
 		   double d = ((double)lsParam[(int)(i+offset)]) / 1000;
 		   s = s + String.valueOf(d) + " ";
 	   }
 	   eqBarVolumeDbg.setText(s);
    }
    
    /**
     * lsParam layout: [0] channels, [1] values per channel, [2] debug flag, then channels x count
     * output values from index 3, then as many input values, then one volume value per count. E.g.
     * 2 channels of 10: output at 3..22, input at 23..42, volume at 43..52. Drawing happens only
     * for a non-default preset with the graph on.
     */
    public void drawEQbar(long[] lsParam) {
     	 
    	 //プリセットeqがnormal以外の場合のみ描画する
     	if((eqBarMenuUse==true) && (eqBarViewUse == true) && ((eqName.compareTo(envConst.eqNameDefault)!=0) && (eqBarView!=null))) {
     		if(lsParam.length > 0) {
     		    long channel = lsParam[0];
     		    if(channel > 0) {
     		       long cnt2 = lsParam[1];
     		       long wantWithDebug = lsParam[2];
     		       
 		          eqBarView.setValues(lsParam,3,cnt2,channel);
 		          eqBarView.drawing();
 		          
 		          if((wantWithDebugWave == true) && (wantWithDebug > 0)) {
 		        	  long n = 3+cnt2*channel;
 		              eqBarViewDbg.setValues(lsParam,n,cnt2,channel);
 		              eqBarViewDbg.drawing(); 
 		              n+= cnt2*channel;
 		              setEqBarVolume(lsParam,n,cnt2);
 		          }
     		  }
     		}
     	}
    }
 
    /**
     * False only when the call throws, which includes the service not being connected yet.
     */
    public boolean getCurrentPlaybackInfo(int[] pinfo){
 	   
 	    try {
            playerInterface.getCurrentPlaybackInfo(pinfo);
        } 
        catch (Exception e) {
        	return false;
        }
        return true;
    }
    
    /**
     * Replaces any running poll timer with a new one; its background thread only posts to the UI
     * thread, where the playback state is compared with what is shown and the differences are
     * applied through drawCurPlayInfo.
     */
    public void startSongTimer(){
        if(timerCurrentProgress!=null)
        {
        	stopSongTimer();
        }

        timerCurrentProgress=new Timer(true);
        final Handler  handler = new Handler();
        timerCurrentProgress.schedule(new TimerTask() {
         
        @Override
            public void run() {
              handler.post(new Runnable() {    //画面の状態を読み書きするのでUIスレッドで行う
              @Override
              public void run() {
  	            // Flags from the previous tick are cleared so only this tick's changes are drawn.
  	            setDuration = false;
                setSongNum = false;
                setButton = false;
                setPlayingTime =false;
  	            if(getCurrentPlaybackInfo(pinfo) == false) {
  	            	return;    //サービス未接続
  	            }
  	            int n = pinfo[0];
  	            int m = pinfo[1];
  	            boolean nowPlaying = ((pinfo[2]==0)?(false):(true)); //再生状態取得
  	            int serviceSongNum = pinfo[3]; 
  	            int dura = pinfo[4]; //再生時間取得
  	         	  
  	            // Durations are compared in whole seconds, e.g. 245300 and 245900 ms both give 245
  	            // and cause no update; a duration under one second is never staged.
  	            if( ((CurTimeMax)/1000 != dura/1000) && (dura/1000 > 0)) {
  	            	setStackDuration = dura;
	            	setDuration = true;
  	            }
  	           
	            //リスト場所調整
		 		if((songNum != serviceSongNum)&&(serviceSongNum >= 0)) {
	    			setStackSongNum = serviceSongNum;
	    			setSongNum = true;
	            
		            songProgressTouch = false;
	            }

	            // While dragging, buttons and times are left alone and CurTimeint keeps the
	            // dragged value.
	            if(songProgressTouch == false)  {
                    if(nowPlaying==true) {
                    	if(needRedrawButtonLabelForStartAndPause(PlayBtnView.PLAYER_SERVICE_START,PlayBtnView.PLAYER_SERVICE_PAUSE)==true) {
	                		setButton = true;
	                		setNowPlaying = nowPlaying;
                        }
	                }
                    else {
                	    if(needRedrawButtonLabelForStartAndPause(PlayBtnView.PLAYER_SERVICE_PAUSE,PlayBtnView.PLAYER_SERVICE_START)==true) {
                	    	setButton = true;
	                		setNowPlaying = nowPlaying;
                	    }
                    }
                    // Redraws when either time enters another 500 ms step and either is at least
                    // one second or playback has stopped; e.g. 1200 to 1600 ms moves from step 2
                    // to 3 and redraws.
                    if(((CurTimeint/500 != n/500)||(Cur2Timeint/500 != m/500)) && ((n/1000!=0)||(m/1000!=0)||(nowPlaying==false)) ) {
	            		setPlayingTime = true;
	            	}

                    CurTimeint = n;
                    Cur2Timeint = m;

                    // Already on the UI thread, so the updates are applied directly.
                    if(setDuration == true || setSongNum == true || setButton == true || setPlayingTime == true) {
                           drawCurPlayInfo.run();
                    }
            	}
              }
              });
          }
                  
      }, startSongTimerMS, startSongTimerMS);        
   }
    
    /**
     * Cancelling ends the timer thread; a later startSongTimer makes a new one.
     */
    public void stopSongTimer() {
    	if(timerCurrentProgress!=null){
        	timerCurrentProgress.cancel();
        	timerCurrentProgress=null;
    	}
    }
    
    /**
     * The play icon is shown even when the stop call fails.
     */
    public void stopMusicSong(){
    	
    	try {
            playerInterface.stop();
        } 
        catch (Exception e) {
        }
    	setButtonLabelForStartAndPause(PlayBtnView.PLAYER_SERVICE_PAUSE,PlayBtnView.PLAYER_SERVICE_START);
    }
    
    @Override
    public void onClick(View v) {
        execCommand(v.getId());
    }
    
    /**
     * Steps to the previous or next song on the UI thread after the click returns. With shuffle
     * on, the list position is mapped to its shuffle position, stepped with wrap-around and mapped
     * back to a list position, so shuffle order is followed while songNum stays a list position.
     */
    public void onClickBeforeOrNext(final int id) {
    	
    	final Handler  handler = new Handler();
    	new Thread() {
       	   @Override
		   public void run() {
       		 handler.post(new Runnable() {
       			 @Override
       			 public void run() {
       				 stopMusicSong(); 
       	        	 
       	        	 if(envGEQ.getPlayShuffle()==true) {
	      		            boolean forNext = (id == PlayBtnView.PLAYER_NEXT)? true : false;
	      		            songOrder songorder = new songOrder();
	      		            songorder.loadOrderShuffle();
	      		            
	      		            //シャッフルのなかでの位置に変更して
	      		            songNum = songorder.getSongNumShuffle(songNum);
	      		            //前後に移動し、
	      		            songNum = (forNext == true)? getNextSongNum(songNum) : getBeforeSongNum(songNum);
	      		            //もう一度元に戻す
	      		            songNum = songorder.getIDbyNumShuffle(songNum,forNext);
	        		     }
	        		     else {
	        		         songNum = (id == PlayBtnView.PLAYER_NEXT)? getNextSongNum(songNum) : getBeforeSongNum(songNum);
	        		     }
	        		     
	        	         CurTimeint = 0;  //タイム0スタートに戻す
	        		     Cur2Timeint = 0;
	        		     startTimeint = 0;
	        		     setMusicCurrentInfo(songNum);
	        		     playMusicSong(songNum,(id == PlayBtnView.PLAYER_BEFORE) ? true : false);
       			     }
	               });
       		}
    	 }.start();
       	
    }
    
    /**
     * Central dispatcher for button ids, play list dialog and menu commands, and the graphic
     * equalizer open and close toggle.
     */
    public void execCommand(int id){
    	
       if(id == PlayBtnView.PLAYER_SERVICE_START) {   //再生
        	// Resumes from the last polled position.
        	startTimeint = CurTimeint;
            playMusicSong2(songNum, startTimeint,false);   //再生開始指示実行
        }
        else if(id == PlayBtnView.PLAYER_SERVICE_PAUSE) {   //一時停止
        	    setButtonLabelForStartAndPause(PlayBtnView.PLAYER_SERVICE_PAUSE,PlayBtnView.PLAYER_SERVICE_START);
        	    try {
                    stopMusicSong();
               } catch (Exception e) {
               }
        }
        else if(id == PlayBtnView.PLAYER_SERVICE_UNPAUSE) {
        	    setButtonLabelForStartAndPause(PlayBtnView.PLAYER_SERVICE_START,PlayBtnView.PLAYER_SERVICE_PAUSE);
        	    try {
        	    	startTimeint = CurTimeint;
                    playMusicSong2(songNum, startTimeint,false);
               } catch (Exception e) {
               }
        }
        else if(id == PlayBtnView.PLAYER_SERVICE_STOP || id == PlayBtnView.PLAYER_FINISH) {   //停止・終了
        	stopMusicSong();
        	CurTimeint = 0;
        	Cur2Timeint = 0;
        	startTimeint = 0;
        	// Finishing also stops the service and clears NoMakeCollList, whose static value would
        	// otherwise keep the next launch from reading the media store.
        	if(id == PlayBtnView.PLAYER_FINISH) {
        		stopService(getPlayerServiceIntent());
        		NoMakeCollList = false;
        		finish();
        	}
        }
        else if(id == PlayBtnView.PLAYER_NEXT ||
        		id == PlayBtnView.PLAYER_BEFORE ) {   //次の曲・前の曲
        	onClickBeforeOrNext(id);
        }
        else if(id == PlayBtnView.OPT_SHUFFLE) {   //シャッフル
        	cmdPlayShuffle(pbv.getParamPushed(PlayBtnView.PLAYER_BTN_SHUFFLE));
        }
        else if(id == PlayBtnView.OPT_AUTO_NEXT) {   //自動再生
	      	cmdPlayAutoNext(pbv.getParamPushed(PlayBtnView.PLAYER_BTN_AUTO_NEXT));
	    }
        else if(id == PlayBtnView.OPT_VOLUME) {   //音量
        	     // The volume dialog receives the service interface and settings directly.
        	     new volumeDLg().volumeCommand(this, playerInterface,envGEQ);
        }
        else if(id == PlayBtnView.OPT_LIST) {   //プレイリスト機能
        	PlayListFunctionDLg();
        }
        else if(id == MENU_PLAYBACK_CHANGE) {
        	// Switching play lists is a paid feature; the dialog is opened with the current list's
        	// saved name, or a new name when its file cannot be loaded.
        	if(paidUse==true) {
        		songOrder songorder = new songOrder();
            	int editOrderNum = songorder.getCurrentOrderNum();
            	String mfname = songorder.makeSortOrderFname(editOrderNum);
            	String s;
            	if(songorder.loadOrderByFname(mfname,true) == true) {
            		s = songorder.getListName();
            	}
            	else {
            		s = songorder.getListNameForNew(editOrderNum);
            	}
            	
                PlayList2SelectDLg dlg = new PlayList2SelectDLg(this);
	            dlg.show(s);
        	}    		
        }
        else if(id == MENU_PLAYBACK_EDIT) {
        	
        	// Playback is stopped before the editor opens and pblsNeedStarting records whether it
        	// was running.
        	pblsNeedStarting=nowPlayingSongInService();
        	if(pblsNeedStarting==true) {
        	   stopMusicSong();	    		
        	}
        	
        	Intent intent = new Intent(getApplicationContext(), PlayList.class);
   		    startActivity(intent);
    		            	
        }
        else if(id == MENU_PLAYBACK_ORDER) {
        	//並べ替え
        	APchangedPBorder cpbo=new APchangedPBorder(changedPBorder.SORT_FOR_VIEW);
        	if( cpbo != null) {
        		int[] sortNums = cpbo.get();
        		new playbackSortDLg().open(this, sortNums,cpbo);
        	}
        }
		else if(id == GEQ_DIALOG_ON) {
			// Opening gives the bars their full height and focus and saves the state; the button
			// id flips so the next click closes.
			GEQopen.setId(GEQ_DIALOG_OFF);
			GEQparts.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,GEQ_PARTS_HEIGHT));
			GEQparts.geqBarsSetFocusable(true);
			
			envGEQ.setEQopenGEQ(true);
			envGEQ.saveParameters();
	    }
           
        else if(id == GEQ_DIALOG_OFF) {
        	// Closing sets the height to GEQ_PARTS_HEIGHT_MIN and removes focus from the bars.
        	GEQopen.setId(GEQ_DIALOG_ON);
        	GEQparts.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,GEQ_PARTS_HEIGHT_MIN));
        	GEQparts.geqBarsSetFocusable(false);
        	envGEQ.setEQopenGEQ(false);
			envGEQ.saveParameters();
        
        }
        else if(id == PLAYER_EQ_PRESET) {
        	//グラフィックイコライザ設定用
        	listSelectCommand(eqName);
        }
    }
    
    /**
     * Opens the preset chooser with the current preset name; eqModeList2SelectDLg.change applies
     * the choice.
     */
    private void listSelectCommand(String listName) {    //イコライザプリセット選択ダイアログ
    	
 	    eqModeList2SelectDLg dlg = new eqModeList2SelectDLg(this);
        dlg.show(listName);
	}
	
	private static void setLLParams(View view){
		view.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
	}
	
	private static void setLLParamsW(View view){
		view.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
	}
	
	private Intent getPlayerServiceIntent(){
		return new Intent(this, PlayerService.class);
	}
	
	/**
	 * Binds on each start while not connected; BIND_AUTO_CREATE creates the service if needed, and
	 * the result arrives in onServiceConnected.
	 */
	@Override
    protected void onStart() {
    	super.onStart();
    	if (!isConnected_) {
            //ここでバインドします。
            bindService(getPlayerServiceIntent(), this, Context.BIND_AUTO_CREATE);
       }
    }
    
	/**
	 * asInterface gives a proxy for a remote binder or the object itself when the service is
	 * local.
	 */
	@Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      playerInterface = IPlayerService.Stub.asInterface(service);
      isConnected_=true;
    }

    /**
     * Callers fall back to their defaults until the service connects again.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
        playerInterface = null;
        isConnected_ = false;
    }

	//前の曲（先頭の前は最後の曲）
	private int getBeforeSongNum(int songNum) {
        
		// Steps back with wrap-around, e.g. with 5 songs position 0 becomes 4; -1 becomes 0 when
		// there are songs, and an empty list gives -1.
		int cnt = 0;
		if(songAdap!=null) {
		    cnt = songAdap.getCount();
		}
		if(songNum < 0) {
			if(cnt > 0) {
				songNum = 0;
			}
		}
		else if(cnt > 0) {
			songNum--;
			if(songNum < 0){
				songNum = cnt-1;
			}
		}
		else {
			songNum = -1;
		}
		return songNum;
	}
	
	//次の曲（最後の次は先頭の曲）
	private int getNextSongNum(int songNum) {
	   
		// Steps forward with wrap-around, e.g. with 5 songs position 4 becomes 0; -1 becomes 0
		// when there are songs, and an empty list gives -1.
		int cnt = 0;
		if(songAdap!=null) {
	        cnt = songAdap.getCount();
		}
		if(songNum < 0) {
			if(cnt > 0){
			     songNum = 0;
			}
		}
		else if(cnt > 0) {
			songNum++;
			if(songNum >= cnt){
				songNum = 0;
			}
		}
		else {
			songNum = -1;
		}
		return songNum;
	}
		
	/**
	 * Returns the file name of the row at Num, or "" when the position or row is missing.
	 */
	private String getFnameFromSongIDs(int Num) {
	    
		int cnt = 0;
		if(songAdap!=null) {
	        cnt = songAdap.getCount();
		}
		String fname = "";
		if((Num >= 0)&&(Num < cnt)){
			Row r = songAdap.getItem(Num);
			if(r!=null) {
                fname = r.getFileName();
			}
			else {
				fname="";
			}
		}
		return fname;
	}
	
	/**
	 * Adds a dialog item and records its command id at the same position; the array holds 3
	 * entries, which fits the three items PlayListFunctionDLg adds at most.
	 */
	public void addAdapterForPlayListFunction(ArrayAdapter<String> adapterId,int cmdId,int strId) {

		adapterId.add(getString(strId));
		adapterIDs[adapterIDcnt] = cmdId;
		adapterIDcnt++;

	}

	/**
	 * Lists the play list functions; a click position maps through adapterIDs back to its command
	 * id, e.g. without the paid feature position 0 is edit and 1 is order.
	 */
	public void PlayListFunctionDLg() {

		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        
    	dlg.setTitle(R.string.menu_list_str);
        dlg.setIcon(R.drawable.ic_menu_list_l);
        dlg.setCancelable(true);
       
        ArrayAdapter<String> adapterTripId = new ArrayAdapter<String>(this,R.layout.list_bkwh);
        adapterIDs = new int[3];
        adapterIDcnt = 0;
	    if(adapterIDs!=null) {
	    	
	    	if(paidUse==true) {
                addAdapterForPlayListFunction(adapterTripId,MENU_PLAYBACK_CHANGE,R.string.menu_list_change_str);
	    	}
	    	
            addAdapterForPlayListFunction(adapterTripId,MENU_PLAYBACK_EDIT,R.string.menu_list_edit_str);
        
            addAdapterForPlayListFunction(adapterTripId,MENU_PLAYBACK_ORDER,R.string.menu_list_order_str);
	    }
        dlg.setAdapter(adapterTripId, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if(which >= 0 && which < adapterIDcnt){
                    execCommand(adapterIDs[which]);
                }
           }
       });
        dlg.show();
	}

	 //-----------------------------
     // 以下アクティビティメニュー　関連
     //-----------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Rebuilds the menu and reloads settings first; the checkable items are kept in fields so
        // onOptionsItemSelected can set their check marks when a submenu opens.
        super.onCreateOptionsMenu(menu);
        menu.add(0, MENU_HELP, 0, R.string.menu_help_str).setIcon(R.drawable.ic_menu_info_details);
        menu.addSubMenu(1, MENU_PLAYBACK_LIST, 0, R.string.menu_list_str).
            setIcon(R.drawable.ic_menu_list);
        
        envGEQ.getParameters();
	    backgroundColor = envGEQ.getBackgroundColor();
        eqMode = envGEQ.getEQmode();

        if(AutoPlayUse==true) {
	        SubMenu autoMenu = menu.addSubMenu(2, MENU_PLAY_AUTO_NEXT, 0, R.string.menu_play_auto_str);
            autoMenu.setIcon(R.drawable.ic_menu_refresh);
            autoMenu.setHeaderIcon(R.drawable.ic_auto_next);
            itemAutoOn = autoMenu.add(0, MENU_PLAY_AUTO_NEXT_ON, 0, R.string.menu_play_auto_on_str);
            itemAutoOn.setCheckable(true);
            itemAutoOff = autoMenu.add(0, MENU_PLAY_AUTO_NEXT_OFF, 0, R.string.menu_play_auto_off_str);
            itemAutoOff.setCheckable(true);
        }
        
        //シャッフル再生
        SubMenu playshuffleMenu = menu.addSubMenu(3, MENU_PLAY_SHUFFLE, 0, R.string.menu_play_shuffle_str);
	    playshuffleMenu.setIcon(R.drawable.ic_shuffle);  //Shuffleプレイ　ランダム再生
	    playshuffleMenu.setHeaderIcon(R.drawable.ic_shuffle2);
	    itemShuffleOn = playshuffleMenu.add(0, MENU_PLAY_SHUFFLE_ON, 0, R.string.menu_play_shuffle_on_str);
	    itemShuffleOn.setCheckable(true);
	    itemShuffleOff = playshuffleMenu.add(0, MENU_PLAY_SHUFFLE_OFF, 0, R.string.menu_play_shuffle_off_str);
	    itemShuffleOff.setCheckable(true);
        //グラフィックイコライザ
        SubMenu eqmodeMenu = menu.addSubMenu(4, MENU_EQ_MODE, 0, R.string.menu_eq_mode_str);
        eqmodeMenu.setIcon(R.drawable.ic_menu_sort_by_size);
        eqmodeMenu.setHeaderIcon(R.drawable.ic_eq2);
        
	    //MENU_VOLUME
        menu.addSubMenu(5, MENU_VOLUME, 0, R.string.menu_volume_str).setIcon(R.drawable.ic_volume);

	    //背景色
        SubMenu colorMenu = menu.addSubMenu(6, MENU_COLOR, 0, R.string.menu_bgcolor_str);
        colorMenu.setIcon(R.drawable.ic_menu_view);
        colorMenu.setHeaderIcon(R.drawable.ic_menu_view2);
        itemColor1 = colorMenu.add(0, MENU_COLOR_GLAY, 0, R.string.menu_color_glay_str);
        itemColor1.setCheckable(true);
        itemColor2 = colorMenu.add(0, MENU_COLOR_BLACK, 0, R.string.menu_color_black_str);
        itemColor2.setCheckable(true);

        SubMenu songInfoMenu = menu.addSubMenu(7, MENU_SONGINFO, 0, R.string.menu_songinfo_str);
	    songInfoMenu.setIcon(R.drawable.ic_menu_view);
	    songInfoMenu.setHeaderIcon(R.drawable.ic_menu_view2);
        
	    //曲情報表示の色設定
        songInfoMenu.add(0, MENU_SONGINFO_COLOR, 0, R.string.menu_songinfo_color_str);
        //曲情報表示サイズ設定
        songInfoMenu.add(0, MENU_SONGINFO_SIZE, 0, R.string.menu_songinfo_size_str);
	    
        if(eqBarMenuUse==true) {
        	//波形表示・非表示
        	SubMenu waveMenu = menu.addSubMenu(8, MENU_EQ_BAR, 0, R.string.menu_eq_bar_str);
        	waveMenu.setIcon(R.drawable.stat_sys_signal_0);
            itemWaveOn = waveMenu.add(0, MENU_EQ_BAR_ON, 0, R.string.menu_eq_bar_on_str);
            itemWaveOn.setCheckable(true);
            itemWaveOff = waveMenu.add(0, MENU_EQ_BAR_OFF, 0, R.string.menu_eq_bar_off_str);
            itemWaveOff.setCheckable(true);
        }
        menu.add(9, MENU_SD_SCAN, 0, R.string.menu_sd_scan_str).setIcon(R.drawable.ic_menu_exit);   
        menu.add(10, MENU_EXIT, 0, R.string.menu_exit_str).setIcon(R.drawable.ic_menu_exit);
        
        return true;
    }
    
    /**
     * Set in onCreateOptionsMenu; the auto play and wave items stay null when their submenus are
     * not added, and then their parent ids cannot be selected.
     */
    private MenuItem itemAutoOn;
    private MenuItem itemAutoOff;
    private MenuItem itemColor1;
    private MenuItem itemColor2;
    private MenuItem itemShuffleOn;
    private MenuItem itemShuffleOff;
    private MenuItem itemWaveOn;
    private MenuItem itemWaveOff;
    
    /**
     * The mode is applied in the service; failures are ignored.
     */
    private void setEqualizerMode(int eqMode) {
        try{
            playerInterface.setEqualizerMode(eqMode);
        }
        catch (Exception e) {
    	}
	}
    
    /**
     * Ignored while the service is not connected, as in onCreate.
     */
    private void setNoiseCanceler(boolean noiseCanceler) {
        try{
            playerInterface.setNoiseCanceler(noiseCanceler);
        }
        catch (Exception e) {
    	}
	}
    
    /**
     * Forces a rebuild from the media store by clearing the reuse flag; no media scan is started
     * here.
     */
    public void mediaScan() {
		NoMakeCollList = false;
		ChangeListExec();    //プレイリスト再作成制限フラグクリアして強制的に再作成する 
    }
 
    /**
     * Selecting a submenu parent only updates its check marks before it opens; the on and off
     * items change and save the setting.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
       
        switch(item.getItemId()) {
			case MENU_HELP:
	            {
                Intent intent = new Intent(getApplicationContext(), Information.class);
    	        startActivity(intent);
	            }
	         return true;
	       
            case MENU_COLOR:
		
			itemColor1.setChecked(backgroundColor == 0);
			itemColor2.setChecked(backgroundColor != 0);
		
		    return true;
            
            case MENU_COLOR_GLAY:
        	case MENU_COLOR_BLACK: 
        	// 0 is grey and 1 black, as centerPartsGetBackground maps them.
        	backgroundColor = (item.getItemId() == MENU_COLOR_GLAY) ? 0 : 1;
		    envGEQ.setBackgroundColor(backgroundColor);
		    envGEQ.saveParameters();            // 背景色保存
            if(songAdap!=null) {
		       songAdap.setBackgroundColor(backgroundColor); // アダプタに設定
            }
		    // Rows are redrawn with the new colour, and setMusicInfoTitles reapplies the info band
		    // over the new background.
		    songListView.invalidateViews();
		    centerPartsSetBackground(backgroundColor);
            setMusicInfoTitles(songNum);
            return true;
            
            case MENU_EQ_MODE:
            	new eqParamDLg().paramsCommand(this,
            			playerInterface,
						envGEQ,
						noiseCancelerUse,
						new APchangedEQmode());
		        return true;
            
            case MENU_PLAY_AUTO_NEXT: 
            	itemAutoOn.setChecked(playAllSongs);
            	itemAutoOff.setChecked(!playAllSongs);
            return true;
            
            case MENU_PLAY_AUTO_NEXT_ON:
            case MENU_PLAY_AUTO_NEXT_OFF:
		    boolean flag;
		    // The menu choice also updates the matching player button so both show the same state.
		    flag = (item.getItemId() == MENU_PLAY_AUTO_NEXT_ON) ? true : false;
		    cmdPlayAutoNext(flag);
            pbv.setParamPushed(PlayBtnView.PLAYER_BTN_AUTO_NEXT,flag);
		    return true;
		    
            case MENU_EQ_BAR:
	    	itemWaveOn.setChecked(eqBarViewUse);
	    	itemWaveOff.setChecked(!eqBarViewUse);
	      
            return true;
            
            case MENU_EQ_BAR_ON:
            case MENU_EQ_BAR_OFF:
            // Saved before eqBarVisible switches sampling and the view.
            eqBarViewUse = (item.getItemId() == MENU_EQ_BAR_ON) ? true : false;
            envGEQ.setEqBarViewUse(eqBarViewUse);
            envGEQ.saveParameters();
            eqBarVisible();
            return true;
             
            case MENU_VOLUME:
            	execCommand(PlayBtnView.OPT_VOLUME);
            return true;
            
            case MENU_PLAYBACK_LIST: 
            	PlayListFunctionDLg();
            return true;
            
            case MENU_PLAY_SHUFFLE:
            	itemShuffleOn.setChecked(playShuffle);
            	itemShuffleOff.setChecked(!playShuffle);
	      
            return true;
           
            case MENU_PLAY_SHUFFLE_ON:
            case MENU_PLAY_SHUFFLE_OFF:
            	// The boolean declared in the auto play case is in scope for the whole switch and
            	// is reused here.
            	flag = (item.getItemId() == MENU_PLAY_SHUFFLE_ON) ? true : false;
		        cmdPlayShuffle(flag);
		        pbv.setParamPushed(PlayBtnView.PLAYER_BTN_SHUFFLE,flag);
		        return true;
		        
            case MENU_SONGINFO_COLOR:
              new songinfoDLg().songinfoCommandColor(this, envGEQ, new APsongInfoChange());
              return true;
            
            case MENU_SONGINFO_SIZE:
              new songinfoDLg().songinfoCommandSize(this, envGEQ, new APsongInfoChange());
              return true;
              
            case MENU_EXIT:
            execCommand(PlayBtnView.PLAYER_FINISH);
	        return true;
	        
            case MENU_SD_SCAN: 
            	mediaScan();
	        return true;
		    
            default:
	         return super.onOptionsItemSelected(item);
		    
	    }
	}
		
	/**
	 * A new shuffle order is created each time shuffle is switched on; switching off keeps the
	 * stored order.
	 */
	private void cmdPlayShuffle(boolean shuffle) {
	    
		playShuffle = shuffle;
		if(playShuffle==true) {
		     //ここでシャッフルデータを新規作成する。
			  songOrder songorder = new songOrder();
		      songorder.execOrderShuffle();
       	}
	    envGEQ.setPlayShuffle(playShuffle);
	    envGEQ.saveParameters(); 
	}
	
	private void cmdPlayAutoNext(boolean autoNext) {
		
		playAllSongs = autoNext;
        envGEQ.setPlayAllSongs(playAllSongs);
        envGEQ.saveParameters();
	}
	
    /**
     * Setting 0 gives grey (120, 120, 120), anything else black.
     */
    private int centerPartsGetBackground( int bgColor) {
    	return (bgColor == 0) ? Color.rgb(120,120,120)	: Color.rgb( 0,  0,  0);
    }
    
    private void centerPartsSetBackground( int bgColor) {
	    centerParts.setBackgroundColor(centerPartsGetBackground(bgColor));
    }
	
	/**
	 * A touch down hides the song info at once and cancels its fade, a touch up starts it fading
	 * back in; the list still gets every event and this always reports it as handled.
	 */
	private class EQListView extends ListView {
		
		public EQListView(Context context) {
       	    super(context);
        }
	
	   @Override
	   public boolean onTouchEvent(MotionEvent event) {
		   if(event.getAction() == MotionEvent.ACTION_DOWN) { //開始
			   stopTouchThread();
			   setMusicInfoTitlesWithPercent(0); //一気に非表示
			
           } else if (event.getAction() == MotionEvent.ACTION_MOVE) {//移動中
			   //do nothing
			   
           }  else if (event.getAction() == MotionEvent.ACTION_UP) {//終了
		       startTouchThread();
	
	       }
           	super.onTouchEvent(event);
            return true;
       }
	}
    
    //=================================================================
	//グラフィックイコライザとのインターフェース
	//バー操作後、500ms操作が無ければイコライザパラメータを再設定します。
    //=================================================================
	public class  APgeqBarCommand extends geqBarCommand {
		/**
		 * Positions of the preset dialog items; execCommand reassigns them, so for a system preset
		 * Rename and Delete get positions 2 and 3, past the two items shown.
		 */
		private int GEQ_DIALOG_SAVE_AS = 0;
	    private int GEQ_DIALOG_RENAME = 1;
	    private int GEQ_DIALOG_DELETE = 2;
	    private int GEQ_DIALOG_CANCEL = 3;
		private AlertDialog.Builder dlg = null;	
		private Timer timer2 = null;
		private boolean timer2lock = false;
		private EditText  edtInput=null;
	    private String srcName=null;
		
		/**
		 * Debounce timer: 500 ms after the last bar change it stops playback if needed, saves the
		 * bar values as the current preset, stores all user presets, sends the values to the
		 * service and restarts playback at the last polled position.
		 */
		private void startResetTimer() {
		   
			if(!timer2lock) {
		    	timer2=new Timer(true);
	        	final Handler  handler = new Handler();
	        	timer2.schedule(new TimerTask() {
	         
	    	       @Override
	                    public void run() {
	        	       
	    		       handler.post(new Runnable() {
	      			       public void run() {
	    				             
	    			              // Checked again on the UI thread, since a preset dialog may have
	    			              // taken the lock after the timer fired.
	    			              if(!timer2lock) {
	    			                  timer2lock = true;
	    				              // Stopped at once so the repeating schedule acts only once
	    				              // per burst of changes.
	    				              stopResetTimer();
	    				                   
				                      long divideCnt = envGEQ.getDivideCnt();
		    		                  double[] values;
	    		                      boolean nowPlaying = nowPlayingSongInService();
		    		                  
	    		                      if(nowPlaying==true) {
	   		    		                  stopMusicSong();	
		    		                  }
	    		                      eqBarVisible();

	    		                      values = GEQparts.geqBarsGetValues();
	    		                      envGEQ.getParameters();
	    		                      envGEQ.setEQvalues(values);
	    		                      envGEQ.setEQname(eqName);
	    		                      envGEQ.saveParameters();
	    		                      presetData.changePresetValues(eqName, values);
	                                  PresetSaveAll();
	    	                          setEqualizerParam(divideCnt,values);
		    		                 
	    		                      if(nowPlaying==true) {
	    			                      startTimeint = CurTimeint;
	    			                      playMusicSong2(songNum, startTimeint,false);
				                      }
	    		                      values=null;
				                      timer2lock = false;
	    			              }
	    		              }
		    	         });
	    	             
	                }
	            
	        	}, 500, 500);
	    	}
	    }
		
		private void stopResetTimer() {
	 	        	   
	       if(timer2!=null){
	           timer2.cancel();
	           timer2=null;
	       }
	    }
		
		@Override
		public void saveDirectOn(boolean direct) {
	    	// The bar view's direct setting is stored as directOn and saved.
	    	directOn = direct;
	    	envGEQ.setEQdirectOn(directOn);
	    	envGEQ.saveParameters();
	    }
		
		@Override
		public void resetCommand() {
			
			// Bars on a system preset are first copied into a new user preset, so the system
			// values stay unchanged.
			if(isSystem == true) { //システムプリセットは変更せず新規プリセットとして追加する
				AddPresetName();
			}
				
			// Each call restarts the 500 ms wait, so only the last of several quick changes
			// triggers an update.
			if(timer2!=null) {
					stopResetTimer();
			}
			startResetTimer();  //続けて呼び出された場合は最後の呼び出しから時間をおいて処理します。

		}
		
		@Override
		public void execCommand() {
			
			// A menu is only built while none is open; cancelling or choosing an item clears dlg.
			if(dlg==null) {
				dlg = new AlertDialog.Builder(AudioPlayerWithGEQplatinum.this);
			    dlg.setOnCancelListener(new DialogInterface.OnCancelListener(){
				    @Override
				    public void onCancel(DialogInterface dialog) {
					   dlg=null;
				    }
				
		    	});
			
                dlg.setTitle(getString( R.string.menu_eq_dialog_title_str ));
             
                String str_items[];
                // User presets offer Save As, Rename, Delete and Cancel; system presets only Save
                // As and Cancel.
                if(isSystem == false)  {
                	str_items=new String[] { 
                        getString( R.string.menu_eq_dialog_save_as_str ),
                        getString( R.string.menu_eq_dialog_rename_str ),
                        getString( R.string.menu_eq_dialog_delete_str ),
                        getString( R.string.menu_eq_dialog_cancel_str )};
                    GEQ_DIALOG_SAVE_AS = 0;
               	    GEQ_DIALOG_RENAME = 1;
                    GEQ_DIALOG_DELETE = 2;
                    GEQ_DIALOG_CANCEL = 3;
                }
                else {
                	str_items=new String[] { 
                        getString( R.string.menu_eq_dialog_save_as_str ),
                        getString( R.string.menu_eq_dialog_cancel_str )};
               	    GEQ_DIALOG_SAVE_AS = 0;
               	    GEQ_DIALOG_CANCEL = 1;
               	    GEQ_DIALOG_RENAME = 2;
                    GEQ_DIALOG_DELETE = 3;
                }
                dlg.setItems(str_items, new DialogInterface.OnClickListener(){
                
            	    @Override
           		    public void onClick(DialogInterface dialog, int whichButton){
                    
           			    if(whichButton == GEQ_DIALOG_SAVE_AS){
                            saveasCommand(eqName);
           		        }
                        else if( whichButton == GEQ_DIALOG_RENAME){
                            renameCommand(eqName);
                        }
                        else if( whichButton == GEQ_DIALOG_DELETE){
                            deleteCommand(eqName);
                        }
           			 dlg = null;
                    }
                });
			
                dlg.show();
            
		    }
		}
		
		/**
		 * The text starts as the preset name and is selected when focused, so typing replaces it.
		 */
		public void makeInputTextView(String srcName) {
 
			edtInput = new EditText(AudioPlayerWithGEQplatinum.this);
			edtInput.setText(srcName);
			edtInput.setSingleLine();
			edtInput.setSelectAllOnFocus(true);
		}
			
		/**
		 * Asks for a new name and copies the preset's values under it; the lock is held while the
		 * dialog is built.
		 */
		public void saveasCommand(String presetName) { //名前を付けて保存　ー＞同じ名前がある場合はエラーになります。
                    
			timer2lock = true;
			
            srcName = presetName;
        	AlertDialog.Builder dlg = new AlertDialog.Builder(AudioPlayerWithGEQplatinum.this);
            dlg.setTitle(getString( R.string.menu_eq_dialog_save_as_str ));
            dlg.setMessage(getString( R.string.menu_eq_dialog_input_name_str ));
            makeInputTextView(srcName);
            dlg.setView(edtInput);
            dlg.setPositiveButton("OK", new DialogInterface.OnClickListener(){
            
        	    @Override
        	    public void onClick(DialogInterface dialog, int whichButton){
        		    PresetSaveAs(srcName,edtInput.getText().toString());
        	    }
            });
            dlg.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
            
        	    @Override
        	    public void onClick( DialogInterface dialog, int whichButton){
            
                }
            });
            dlg.show();
			
			timer2lock = false;
		}
		
		/**
		 * Asks for a new name for the preset and applies it through PresetRename.
		 */
		public void renameCommand(String presetName) { //名前の変更　ー＞同じ名前がある場合はエラーになります。
        
			timer2lock = true;
		
            srcName = presetName;
        	AlertDialog.Builder dlg = new AlertDialog.Builder(AudioPlayerWithGEQplatinum.this);
            dlg.setTitle(getString( R.string.menu_eq_dialog_rename_str));
            dlg.setMessage(getString( R.string.menu_eq_dialog_rename_src_str) + ": "+ srcName);
            makeInputTextView(srcName);
            dlg.setView(edtInput);
            dlg.setPositiveButton("OK", new DialogInterface.OnClickListener(){
            
        	    @Override
        	    public void onClick(DialogInterface dialog, int whichButton){
        		    PresetRename(srcName,edtInput.getText().toString());
        	    }
            });
            dlg.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
            
        	    @Override
        	    public void onClick( DialogInterface dialog, int whichButton){
            
                }
            });
            dlg.show();
			
			timer2lock = false;
		}
		
		/**
		 * Confirms, then deletes the preset through PresetDelete.
		 */
		private void deleteCommand( String presetName) { //プリセットを削除します

			timer2lock = true;
		
            srcName = presetName;
        	AlertDialog.Builder dlg = new AlertDialog.Builder(AudioPlayerWithGEQplatinum.this);
            dlg.setTitle(getString( R.string.menu_eq_dialog_delete_str ));
            dlg.setMessage(getString( R.string.menu_eq_dialog_inq_name_str ) + " "+ srcName);
            dlg.setPositiveButton("OK", new DialogInterface.OnClickListener(){
            
        	    @Override
        	    public void onClick(DialogInterface dialog, int whichButton){
        		    PresetDelete(srcName);
        	    }
            });
            dlg.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
            
        	    @Override
        	    public void onClick( DialogInterface dialog, int whichButton){
            
                }
            });
            dlg.show();
			
			timer2lock = false;
		}
				
		/**
		 * Adds the current bar values under a new generated name, selects it and marks the preset
		 * as a user one.
		 */
		private void AddPresetName(){  //ー＞これはグラフィックスイコライザオフの場合は呼び出されません。

			timer2lock = true;
		    
            //新しいプリセット名で追加します。
		    String newName = presetData.getNewPresetEQName();
            
            double[] values = GEQparts.geqBarsGetValues();
            
            int pos = presetData.addPresetEQ(newName, values);
            resetSpinner(PresetEQ,presetData.GEQpresetNames[pos]);
            
            isSystem = false;
			
			timer2lock = false;
		    
		}
		
		/**
		 * Renames only when the source exists, the new name is unused and not empty, and the
		 * rename succeeds; any failure shows the already-exists message.
		 */
		private void PresetRename(String srcName,String dstName)
		{

			int pos1 = presetData.getNumFromPresetEQForce(srcName);
			int pos2 = presetData.getNumFromPresetEQForce(dstName);
			
			if ((pos1 >= 0)&&(pos2 < 0)&&(dstName.length() > 0)
				    && presetData.renamePresetEQ(pos1,dstName)
					) {
				PresetSaveAll();
		    	resetSpinner(PresetEQ,presetData.GEQpresetNames[pos1]);
		    }
			else {
				String mes = getString(R.string.menu_eq_dialog_already_exist_str);
			    errorDialog(mes);
			}

		}
		
	    /**
	     * After a delete the same position is selected, clamped to the last remaining name, e.g.
	     * deleting position 7 of 8 names selects position 6.
	     */
	    private void PresetDelete(String srcName)
	    {
		 
		  	int pos = presetData.getNumFromPresetEQForce(srcName);
		  	if((pos >= 0)&&(presetData.deletePresetEQ(pos))){
		        PresetSaveAll();
		        if(pos >= presetData.GEQpresetNames.length){
		  		    pos = presetData.GEQpresetNames.length -1;
		        }
			
		        resetSpinner(PresetEQ,presetData.GEQpresetNames[pos]);
			
		  	}
	    }
	   
        /**
         * Reports a failed save of the user presets in an error dialog.
         */
        private void PresetSaveAll() {
		
    	    if(presetData.saveUserPresetData() == false) {
    	    	errorDialog("Can not save the presets.");
    	    }
	    
        }
		
		/**
		 * Copies the source preset's values under the new name when that name is unused; otherwise
		 * shows the already-exists message.
		 */
		private void PresetSaveAs(String srcName,String dstName)
		{
	   
			int pos1 = presetData.getNumFromPresetEQForce(srcName);
			int pos2 = presetData.getNumFromPresetEQForce(dstName);
			if ((pos1 >= 0)&&(pos2 < 0)) {
				pos2 = presetData.addPresetEQ(dstName, presetData.GEQpresetValues[pos1]);
				PresetSaveAll();
                resetSpinner(PresetEQ,presetData.GEQpresetNames[pos2]);
		    }
           else {
            	String mes = getString(R.string.menu_eq_dialog_already_exist_str);
           	    errorDialog(mes);
            }
	    }
        
		/**
		 * Shows errorMsg with a single OK button.
		 */
		public void errorDialog(String errorMsg) {
                        
			AlertDialog.Builder dlg = new AlertDialog.Builder(AudioPlayerWithGEQplatinum.this);
            dlg.setTitle(getString( R.string.menu_eq_dialog_error_str));
            dlg.setMessage(errorMsg);
            dlg.setPositiveButton("OK", new DialogInterface.OnClickListener(){
            
        	    @Override
        	    public void onClick(DialogInterface dialog, int whichButton){
        	    }
            });
            dlg.show();

		}

	}
    
    //----------------------------------------------------------------
    //以下　 PlayList/OrderSelectDLg　再定義
    //----------------------------------------------------------------
   
    public class  PlayList2SelectDLg extends PlayListSelectDLg {
    	
    	/**
    	 * Applies a play list chosen in the switching dialog.
    	 */
    	PlayList2SelectDLg(Context cont) {
    	   super(cont);
       
        }
        
    	@Override
    	public void change(int editOrderNum) {
    		
			// Taken before switching, since the new list order moves positions.
			songID = getCurrentPlaybackSongID();  //プレイリスト全体曲順がかわるためID登録 
			
     		songOrder songorder = new songOrder();
     		songorder.setCurrentOrderNum(editOrderNum);	
			
     		ChangeListExec();
    	}
    	    
    }
    
   /**
    * Maps the current list position to its media ID through the saved order; -1 when no song is
    * selected or the position is past the saved order.
    */
   public int getCurrentPlaybackSongID() {
 	   
 	    int songID = -1;
 	    if(songNum >= 0) {
 	    	   
  	        songOrder songorder = new songOrder();
	        songorder.loadOrderForCurrent();
	    
	        int cnt = songorder.getIDlength();
	        if(songNum < cnt) {
	        	int [] songIDs = songorder.getOrder();
	        	if(songIDs!=null) {
	        	    songID = songIDs[songNum];
                }
	        }
	    }
	    return songID;
   }
    
   /**
    * Position of the row with songID, or -1 when the ID is negative, the list is null or the ID is
    * not found.
    */
   public int getPlaybackSongNumFromSongID(ArrayList<Row> coll,int songID){
 	   
       int songNum = -1;
        if(songID >= 0 && coll!=null) {   
           int cnt = coll.size();
           for(int i = 0;i < cnt;i++) {
               Row r1 = coll.get(i);
               if( r1!=null) {
                   if(songID == r1.getID()) {
                       songNum = i;
			           break;
                   }
               }
           }
        }
               
        return songNum;
   }
    
      /**
       * Forces a full list rebuild: the reuse flag is cleared and the static list dropped before
       * setPlayList runs.
       */
      public void ChangeListExec() {
    	  
          NoMakeCollList = false;
    	  coll = null;
    	  setPlayList(backgroundColor);
      }
      
      public class APchangedEQmode extends changedEQmode {
    	  
    	  /**
    	   * Only a changed mode is saved and applied; a playing song with a non-default preset is
    	   * stopped first and restarted at the last polled position.
    	   */
    	  @Override
    	  public void finish(int eqMode) {
    		  
    		  if(eqMode != envGEQ.getEQmode()) {
    			  envGEQ.setEQmode(eqMode);
    			  envGEQ.saveParameters();
    			  
    			  //再生中でNormal以外のプリセットならば一旦停止して再開する
    			  boolean needRestart = (nowPlayingSongInService() == true) && (envGEQ.getEqName().compareTo(envConst.eqNameDefault) != 0);
    			  if(needRestart == true) {
    				  stopMusicSong();
    			  }
    			  setEqualizerMode(eqMode);
    			  if(needRestart == true) {
    				  startTimeint = CurTimeint;
    				  playMusicSong2(songNum, startTimeint,false);
    			  }
    		  }
    	  }
      }

      public class APchangedPBorder extends  changedPBorder {

          APchangedPBorder(int forWhat) {
      	      super(forWhat); 
          }
          
      	/**
      	 * Saves the new sort keys and, when they are accepted, re-sorts the current list after
      	 * recording the playing song's ID for reselection.
      	 */
      	@Override
      	public void finish(int[] order) {
    		   
    		   APchangedPBorder cpbo = new APchangedPBorder(changedPBorder.SORT_FOR_VIEW);
	           if(cpbo != null) {
		           songID = getCurrentPlaybackSongID();       //プレイリスト全体曲順がかわるためID登録 
		           if (cpbo.set(order)) {
		        	   cpbo.save();
		        	   
	      		       playbackListSort(coll);
		           }
		       }   
        }
          
     }
          
     /**
      * Preset chooser built over the current preset names.
      */
     class eqModeList2SelectDLg extends EQmodeSelectDLg {
        	
         eqModeList2SelectDLg(Context cont) {
           super(cont,presetData.GEQpresetNames);
           
         }
          
         @Override
         public void  change(int position) {
    	       
               // A new preset is applied only when its name differs from the current one: playback
               // stops, the band values are copied, saved and sent to the service, and playback
               // restarts at the last polled position.
               if(position >= 0) {
                   eqModePosition = position;
                   PresetEQ.setText(presetData.GEQpresetNames[eqModePosition]);
                           
                   long divideCnt = envGEQ.getDivideCnt();
                   // One value per band, copied from the chosen preset's row.
                   double[] values = new double[(int)divideCnt];
               	
                   boolean nowPlaying = nowPlayingSongInService();
               	
                   String newEqName = presetData.getStrFromPresetEQ(position);
                   if(!eqName.equals(newEqName)) { //選択したNameが現在と異なる場合のみプリセットを変更します
                          eqName = newEqName;  
                    
                          if(nowPlaying==true) {
                              stopMusicSong();
                	      }
                    
                          eqBarVisible();
                          for(int i = 0;i < divideCnt;i++){
                        	      values[i] = presetData.GEQpresetValues[position][i];
                          }
                          envGEQ.getParameters();
                          envGEQ.setEQname(eqName);
                          envGEQ.setEQvalues(values);
                          envGEQ.saveParameters();
               	  
                          setEqualizerParam(divideCnt,values);
               	  
                          if(nowPlaying==true) {
                	          startTimeint = CurTimeint;
                	          playMusicSong2(songNum, startTimeint,false);
                          }
                   }
                   // Runs even when the name is unchanged so the bars always match the chosen
                   // preset.
                   geqBarReset();
               }
         }
     }
     
     //--------------------------------------------------
     // 曲名表示を時間経過で徐々に戻すタイマー
     //--------------------------------------------------
     public void viewCurrentSongInfo() {
    	 
    	 // Fades the song info back in over viewFinishTimeMs in 200 ms ticks on the UI thread,
    	 // e.g. 2000 ms into a 5000 ms fade gives 40 percent; at the end it is fully shown and the
    	 // timer stops itself.
    	 if(threadCurSongInfo != null) {
    		 stopTouchThread();
    	 }
    	 oldtime = System.currentTimeMillis();
    	 threadCurSongInfo = new Timer(true);
    	 final Handler handler = new Handler();
    	 threadCurSongInfo.schedule(new TimerTask() {
    		 @Override
    		 public void run() {
    			 handler.post(new Runnable() {
    				 @Override
    				 public void run() {
    					 eventtime = System.currentTimeMillis();
    					 if(eventtime - oldtime < viewFinishTimeMs) {
    						 apercent = (int)((double)(eventtime - oldtime) / viewFinishTimeMs * 100.0);
    					 }
    					 else {
    						 apercent = 100;
    					 }
    					 setMusicInfoTitlesWithPercent(apercent);
    					 if(eventtime - oldtime >= viewFinishTimeMs) {
    						 setMusicInfoTitlesWithPercent(100);
    						 stopTouchThread();
    					 }
    				 }
    			 });
    		 }
    	 }, 200, 200);
     }
     
     /**
      * Starts, or restarts from zero, the fade-in of the song info.
      */
     public void startTouchThread() {
    	 viewCurrentSongInfo();
     }
     
     /**
      * Cancels the fade timer; the info keeps its current transparency until something redraws it.
      */
     public void stopTouchThread() {
    	 if(threadCurSongInfo != null) {
    		 threadCurSongInfo.cancel();
    		 threadCurSongInfo = null;
    	 }
     }
 	
 	//-----------------------------
 	// 以下アクティビティ抽象オブジェクト　関連
 	//-----------------------------
 	
    public class APplayerCommand extends playerCommand {
          
        /**
         * Forwards view commands to the activity's execCommand.
         */
        @Override
        public void exec(int id){
            AudioPlayerWithGEQplatinum.this.execCommand(id);
        }
      
    }
    
     // 以下曲情報（曲名・アーティスト名・アルバム名）表示の設定変更クラス
     // 変更がある場合のみ設定変更を行います。

 	public class  APsongInfoChange extends songInfoChange {
 		 
 		   /**
 		    * Text sizes are applied only when a saved size differs from the cached one.
 		    */
 		   @Override
 		   public void changeTextSize(){

               if((TitleTxtSize != envGEQ.getTitleTxtSize())||
            	  (ArtistTxtSize != envGEQ.getArtistTxtSize())||
            	  (AlbumTxtSize != envGEQ.getAlbumTxtSize())) {
 				   TitleTxtSize = envGEQ.getTitleTxtSize();
                   ArtistTxtSize = envGEQ.getArtistTxtSize();
                   AlbumTxtSize = envGEQ.getAlbumTxtSize();

                   TitleTxt.setTextSize(TitleTxtSize);
                   ArtistTxt.setTextSize(ArtistTxtSize);
                   AlbumTxt.setTextSize(AlbumTxtSize);
               }    						
 		   }
 		   
           /**
            * A colour or transparency change is cached and redrawn through setMusicInfoTitles,
            * which also resets the fade.
            */
           @Override
 		   public void changeTextColor(){	
            
        	   if((maxCurTransparent != envGEQ.getMaxCurTransparent())||
            	  (CurTitleColor != envGEQ.getCurTitleColor())||
            	  (CurShadowColor != envGEQ.getCurShadowColor())) {
        	      
 				   maxCurTransparent = envGEQ.getMaxCurTransparent();
        	       CurTitleColor = envGEQ.getCurTitleColor();
    	           CurShadowColor = envGEQ.getCurShadowColor();
 				  
 				   setMusicInfoTitles(songNum);      
 			   }
    						
 		   }
 	}
 	
	 // 以下プレイリスト変更通知の受信クラス
	
    public class ChangeListReceiver extends BroadcastReceiver{
		
    	/**
    	 * Each of the three registered actions triggers the same full rebuild of the song list.
    	 */
    	@Override
		public void onReceive(final Context cont, final Intent intent) {
		   
    		     String action = intent.getAction();

				 if( envConst.ACTION_RELOAD_SONG_LIST.equals(action)||
				     envConst.ACTION_MUSIC_SCANNER_FINISHED.equals(action)||
				     envConst.ACTION_MUSIC_UNMOUNTED.equals(action)) {
				
					 ChangeListExec();
                 }    
        }
		
	}
    
}
