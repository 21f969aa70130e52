/*
 * Builds one full-screen splash layout per game tag from image assets listed in splash.json.amr,
 * attaches them all hidden to a host ViewGroup, and then shows, hides, switches and drives the
 * progress bar of one current splash. The constructor parses the JSON into maps from tag to asset
 * path. It turns each map into a FrameLayout with a ClippingImageView load bar, between
 * UniversalImage.Init and Destroy, and then drops the maps. After that, typeSplash picks the
 * current group and visibleSplashScreen records whether it is on screen; show, hide and
 * setProgress act on these two fields under the object's lock.
 */
package com.dalbelio.Utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreen {
	private static final String TAG = "SplashScreen";

	// Имя файла настроечной информации по сплашь скринам
	private static final String SPLASH_FILE_NAME = "splash.json";
	private static final String SPLASH_FILE_NAME_AMR = "splash.json.amr";

	private static final String SPLASH_START = "start";

	// Имя параметра задающая файл изображений фона
	private static final String BKG_SPLASH = "bkg_splash";
	private static final String LOGO_PLANET = "logo_planet";
	private static final String LOGO = "jb_logo";

	private static final String TEXT = "text";

	// Имена параметров картинок полоски загрузки
	private static final String LOAD_BAR = "load_bar";
	private static final String LOAD_DEVIDER = "load_devider";

	/**
	 * Every name here must be present as a JSON array in each game object, because getJSONArray
	 * throws otherwise and parsing stops.
	 */
	private static final String[] LIST_PARAMS = {	BKG_SPLASH,
													LOGO_PLANET,
													LOGO,
													TEXT,
													LOAD_BAR,
													LOAD_DEVIDER
												};
	// Для добавлени сплаш скринов для игры нужно добавить тег. 
	private static final String DGX = "DGX";
	private static final String DG = "DG";
	private static final String DC = "DC";
	private static final String DK = "DK";
	private static final String DD = "DD";
	private static final String DT = "DT";
	private static final String DM = "DM";
	/**
	 * Tags are parsed in this order, and a tag absent from the JSON ends parsing, so later tags
	 * are lost while earlier ones are kept; setTypeSplash also accepts only these tags.
	 */
	private static final String LIST_GAMES[] = { DGX, DG, DC, DK, DD, DT, DM };

	// Способ масштабирования изображения
	private enum StateScale {
		/**
		 * SCALE_MAX covers the whole screen, SENSOR uses the portrait factor when the screen is
		 * not landscape, and ONLY_LANDSCAPE always uses the landscape factor.
		 */
		SCALE_MAX,
		ONLY_LANDSCAPE,
		SENSOR
	}

	// Класс описывающий сплаш и анимацию процесса загрузки
	private static class GroupSplash {
		public ViewGroup splash;
		/**
		 * The load bar is kept beside the frame so that progress and animation calls reach it
		 * without searching the frame's children.
		 */
		public ClippingImageView loadBar;

		public GroupSplash( ViewGroup viewGroup, ClippingImageView block ) {
			splash = viewGroup;
			loadBar = block;
		}
	}

	// Список со сплаш скринами для разных игр
	private HashMap< String, GroupSplash > splashScreen = null;
	/**
	 * Maps a game tag to a map from parameter name to the asset path with its density prefix; it
	 * exists only during the constructor.
	 */
	private HashMap< String, HashMap< String, String >> mapSplashImg;

	/**
	 * Set true only in splashShow and cleared by splashHide, so repeated show or hide calls do not
	 * act twice.
	 */
	private Boolean visibleSplashScreen = false;
	/**
	 * While splashScreen is non-null, this names one of its keys: the constructor leaves either
	 * the last iterated key or startType, and setTypeSplash assigns only keys it has checked, so
	 * get(typeSplash) finds a group in the methods below.
	 */
	private String typeSplash;

	public SplashScreen( Context context, ViewGroup viewGroup, Utils.ScreenInfo screenInfo,
			ArrayList< Pair< Float, String > > listDensities, String startType ) {

		// A null result makes splashScreen null, and the object then does nothing on show, hide or
		// progress and reports splashIsSupport as false.
		mapSplashImg = ParseSplashImg( context, listDensities );

		// The native decoder that UniversalImage may fall back to is set up only while the views
		// are built, since no later call decodes images.
		UniversalImage.Init();
		splashScreen = CreateSplash( context, screenInfo, listDensities, mapSplashImg );
		UniversalImage.Destroy();

		// The path maps are needed only to build the views, so they are dropped here.
		if( mapSplashImg != null )
			mapSplashImg.clear();
		mapSplashImg = null;

		if( splashScreen != null ) {
			boolean startIsFind = false;
			// HashMap iteration order decides which key typeSplash holds when startType is not
			// among the keys.
			for( Map.Entry< String, GroupSplash > item : splashScreen.entrySet() ) {
				ViewGroup splash = item.getValue().splash;
				typeSplash = item.getKey();

				if( !startIsFind && startType.compareTo( typeSplash ) == 0 )
					startIsFind = true;

				int cntSplash = viewGroup.getChildCount();

				// Each splash goes just under the host's current last child, so that child stays
				// drawn on top; for example, with three children the splash gets index 2. An empty
				// host takes it at index 0.
				viewGroup.addView( splash, cntSplash == 0 ? 0 : cntSplash - 1 );

				// All splashes start hidden, and splashShow must be called to display the current
				// one.
				visibleSplashScreen = false;
				splash.setVisibility( View.GONE );
			}

			if( startIsFind )
				typeSplash = startType;
		}
	}

	// Создание списка со сплаш скринами
	static private HashMap< String, GroupSplash > CreateSplash( Context context, Utils.ScreenInfo screenInfo,
			ArrayList< Pair< Float, String > > listDensities,
			HashMap< String, HashMap< String, String >> mapImg ) {
		// Returning null rather than an empty map marks the splash as unsupported for code that
		// tests splashScreen != null.
		if( mapImg == null || mapImg.isEmpty() ) {
			return null;
		}

		AssetManager am = context.getResources().getAssets();
		HashMap< String, GroupSplash > mSplashScreens = new HashMap< String, GroupSplash >();

		for( Map.Entry< String, HashMap< String, String >> group : mapImg.entrySet() ) {
			HashMap< String, String > rec = group.getValue();

			// Children are added in drawing order: background, main logo, small logo, load bar,
			// and then text on top.
			FrameLayout frame = new FrameLayout( context );
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams( FrameLayout.LayoutParams.FILL_PARENT,
					FrameLayout.LayoutParams.FILL_PARENT );
			frame.setLayoutParams( lp );

			frame.setBackgroundColor( Color.WHITE );

			// Широкий фоновый рисунок
			if( rec.containsKey( BKG_SPLASH ) ) {
				// The background fills the screen at its own aspect ratio and overflows on one
				// side, with zero margins.
				ImageView view = createImageView( context, am, screenInfo, rec.get( BKG_SPLASH ), 0, 0, 0, 0,
						StateScale.SCALE_MAX, Gravity.CENTER );
				frame.addView( view );
			}

			// Основной логотип игры
			if( rec.containsKey( LOGO_PLANET ) ) {
				// The logo is 0.8 of the screen width in landscape and 1.3 in portrait, so in
				// portrait it is wider than the screen and stays centred.
				ImageView view = createImageView( context, am, screenInfo, rec.get( LOGO_PLANET ), 0, 0, 0.8f, 1.3f,
						StateScale.SENSOR, Gravity.CENTER );
				frame.addView( view );
			}

			// Логотип
			if( rec.containsKey( LOGO ) ) {
				// With no gravity, the view sits at the top left, offset 20 pixels by its margins.
				// Its width is 20 % of the screen in landscape and 40 % in portrait.
				int offsetX = 20;
				int offsetY = 20;
				float scaleX = 0.2f;
				float scaleY = 0.4f;
				// гравитация не задана
				int gravity = FrameLayout.LayoutParams.UNSPECIFIED_GRAVITY;
				ImageView view = createImageView( context, am, screenInfo, rec.get( LOGO ), offsetX, offsetY, scaleX,
						scaleY, StateScale.SENSOR, gravity );
				frame.addView( view );
			}

			// Анимация полоски загрузки
			float heightBar = -1;
			int positionY = 0;
			ClippingImageView bar = null;
			try {
				// A missing divider entry makes get return null, which throws here; the empty
				// catch then leaves bar null, so the group is rejected below.
				if( !rec.get( LOAD_DEVIDER ).isEmpty() ) {
					Bitmap bmpBack = UniversalImage.getImage( context, am, rec.get( LOAD_BAR ) );

					bar = new ClippingImageView( context );
					bar.setImage( bmpBack, UniversalImage.getImage( context, am, rec.get( LOAD_DEVIDER ) ) );

					bar.changeStateProgress( ClippingImageView.ProgressState.INFINITY );

					float scaleX = 0.7f;
					// For example, a screen of 800x480 and a bar bitmap of 400x40 give width 560,
					// height 56 and a top margin of (int)(475.2 - 56) = 419, so the bar's bottom
					// sits at 99 % of the screen height.
					float propotionBar = (float) bmpBack.getHeight() / (float) bmpBack.getWidth();
					float widthBar = screenInfo.mScreenWidth * scaleX;
					heightBar = widthBar * propotionBar;

					FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams( (int) widthBar,
							(int) heightBar, Gravity.CENTER_HORIZONTAL );

					positionY = (int) ( ( screenInfo.mScreenHeight * 0.99f ) - heightBar );

					flp.setMargins( 0, positionY, 0, 0 );
					bar.setLayoutParams( flp );
					frame.addView( bar );
					// With clipping off, the frame's children may draw outside their own bounds.
					frame.setClipChildren( false );
				}
			} catch( Exception e ) {}

			if( rec.containsKey( TEXT ) ) {
				// The text's top margin is half a bar height above the bar's top, 419 - 28 = 391
				// in the example above, and its width is 26 % of the screen in either orientation.
				ImageView text = createImageView( context, am, screenInfo, rec.get( TEXT ), 0, (int) ( positionY - 0.5f
						* heightBar ), 0.26f, 0.4f, StateScale.ONLY_LANDSCAPE, Gravity.CENTER_HORIZONTAL );
				frame.addView( text );
			}

			// A group is kept only if it has a load bar and at least one other view, because
			// setProgress uses loadBar without a null check.
			if( frame.getChildCount() < 2 || bar == null ) {
				frame.removeAllViews();
				Log( "From game " + group.getKey() + " splash not supposted" );
				continue;
			}

			// Добавим созданный сплаш screen в список.
			GroupSplash groupSplash = new GroupSplash( frame, bar );
			mSplashScreens.put( group.getKey(), groupSplash );
		}

		// With no group left there is no splash, as when nothing was parsed.
		return mSplashScreens.isEmpty() ? null : mSplashScreens;
	}

	static private final void Log( String text ) {
		Log.e( TAG, text );
	}

	// Парсинг файла настроек, получение картинок для сплаш скрина
	static private HashMap< String, HashMap< String, String >> ParseSplashImg( Context context,
			ArrayList< Pair< Float, String > > listDensities ) {
		// Формат файла: { "тег игры": { "параметр": [ "файл", ... ], ... }, ... }
		// Для каждого файла перебираются каталоги из listDensities, берётся первый найденный
		InputStream isFromSplash = null;

		try {
			context.getResources().getAssets().open( SPLASH_FILE_NAME ).close();
		}
		catch( IOException e ) {}

		try {
			isFromSplash = context.getResources().getAssets().open( SPLASH_FILE_NAME_AMR );
		}
		catch( IOException e ) {}

		if( isFromSplash == null ) {
			Log( SPLASH_FILE_NAME + " not found" );
		}

		String text;
		byte[] buffer;
		JSONObject jsplashObj;

		// A null stream throws inside this block and ends in the catch, as does invalid JSON, so
		// the method returns null and no splash exists.
		try {
			int size = isFromSplash.available();
			buffer = new byte[size];
			isFromSplash.read( buffer );
			isFromSplash.close();
			text = new String( buffer );

			jsplashObj = new JSONObject( text );
		}
		catch( Exception e ) { 
			return null; }

		int i, iParams;
		HashMap< String, HashMap< String, String >> mapInfo = null;
		// получили файл из которого можно получить jsonobjects for specified section
		try {
			for( i = 0; i < LIST_GAMES.length; i++ ) {
				String tag = LIST_GAMES[i];
				JSONObject jGame = jsplashObj.getJSONObject( tag );
				HashMap< String, String > map = null;

				for( iParams = 0; iParams < LIST_PARAMS.length; iParams++ ) {
					String nameParam = LIST_PARAMS[iParams];

					// Список файлов для параметра
					JSONArray jParams = jGame.getJSONArray( nameParam );

					String name = null;
					// Files for one parameter are tried in array order, and for each file the
					// density folders are tried in listDensities order. The first existing asset
					// wins: files [a.png, b.png] with folders [hd/, md/] check hd/a.png, md/a.png,
					// hd/b.png, then md/b.png. The folder string is prefixed as it is, so it has
					// to carry its own trailing separator.
					for( int indexFiles = 0; indexFiles < jParams.length(); ++indexFiles ) {
						String file = jParams.optString( indexFiles, "" );

						if( file.isEmpty() ) {
							continue;
						}

						for( Pair< Float, String > item : listDensities ) {
							InputStream mis = null;
							try {
								mis = context.getResources().getAssets().open( item.second + file, 0 );

								// Если нет исключения, то файл найден. 
								if( mis == null ) {
									continue;
								}

								mis.close();
								// файл найден
								name = item.second + file;
								break;
							}
							catch( IOException ex ) {}
						}

						if( name != null ) {
							// Файл найден
							break;
						}
					}

					// A parameter with no file found is left out of the map, and CreateSplash then
					// skips that view.
					if( name != null ) {
						// В данный момент результат сохраняется
						if( map == null ) {
							map = new HashMap< String, String >();
						}
						map.put( LIST_PARAMS[iParams], name );
					}
				}

				// A game with no files found at all gets no entry.
				if( map != null ) {
					if( mapInfo == null ) {
						mapInfo = new HashMap< String, HashMap< String, String >>();
					}
					if( mapInfo != null ) {
						mapInfo.put( tag, map );
					}
				}
			}
		}
		catch( JSONException e ) {}

		// This is null when no game produced any file.
		return mapInfo;
	}

	private static ImageView createImageView( Context context, AssetManager am, Utils.ScreenInfo info, String pathFile,
			int rx, int ry, float scaleXFull, float scaleXChild, StateScale stateScale, int gravity ) {
		Bitmap bmpImg = UniversalImage.getImage( context, am, pathFile );
		int oldWidth = bmpImg.getWidth();
		int oldHeight = bmpImg.getHeight();

		// propot is width over height, so dividing a width by it gives the height that keeps the
		// aspect ratio.
		float propot = (float) oldWidth / (float) oldHeight;

		float scaleX = 0, scaleY = 0;
		// На изображение накладываем рамку.
		if( stateScale == StateScale.SCALE_MAX ) {
			// For example, a screen of 800x480 and an image of 400x300 give factors 2 and 1.6; the
			// larger, 2, makes the image 800x600, so it covers the screen and overflows
			// vertically.
			float scaleX2 = (float) info.mScreenWidth / (float) oldWidth;
			float scaleY2 = (float) info.mScreenHeight / (float) oldHeight;

			float scale = Math.max( scaleX2, scaleY2 );
			scaleX = (float) oldWidth * scale;
			scaleY = (float) oldHeight * scale;
		}
		else if( ( !info.mLandscape ) && ( stateScale != StateScale.ONLY_LANDSCAPE ) ) {
			// Если portlate и для данного изображения установлен режим SENSOR, 
			// уменьшаем рисунок по ширине и рассчитаем новые параметры масштабирования
			scaleX = info.mScreenWidth * scaleXChild;
			scaleY = scaleX / propot;
		}
		else {
			// Теперь для данного изображения заданы коофициенты с размером
			scaleX = info.mScreenWidth * scaleXFull;
			scaleY = scaleX / propot;
		}

		// Создадим параметры преобразовавния (размещения)
		FrameLayout.LayoutParams layoutParams =
				new FrameLayout.LayoutParams( (int) scaleX, (int) scaleY, gravity );
		// Only left and top margins are set, and they offset the view from its gravity anchor.
		layoutParams.setMargins( rx, ry, 0, 0 );

		ImageView image = new ImageView( context );
		// As a background, the bitmap is stretched to exactly the size computed above.
		image.setBackgroundDrawable( new BitmapDrawable( context.getResources(), bmpImg ) );

		// Установим размеры и положение картинки
		image.setLayoutParams( layoutParams );

		return image;
	}

	/**
	 * Each load bar is destroyed, and each frame is detached from its parent and emptied.
	 * splashScreen itself stays set, and an exception stops the remaining groups.
	 */
	public void destroy() {
		try {
			if( splashScreen != null ) {
				for( Map.Entry< String, GroupSplash > item : splashScreen.entrySet() ) {
					ViewGroup splash = item.getValue().splash;
					ClippingImageView loadBar = item.getValue().loadBar;

					typeSplash = item.getKey();

					if( loadBar != null )
						loadBar.Destroy();
					if( splash != null ) {
						ViewManager manager = (ViewManager) splash.getParent();
						if( manager != null )
							manager.removeView( splash );

						splash.removeAllViews();
						splash.destroyDrawingCache();
					}
				}
			}
		}
		catch( Exception e ) {
			e.printStackTrace();
		}
	}

	public String getTypeSplash() {
		return typeSplash;
	}

	// Первый вызов переводит полоску из бесконечной анимации в режим процентов
	public void setProgress( float percent, String text ) {
		// The current group is assumed to have a loadBar, which CreateSplash ensures for every
		// group it keeps.
		synchronized( this ) {
			if( splashScreen != null ) {
				ClippingImageView blockProgress = splashScreen.get( typeSplash ).loadBar;
				if( ClippingImageView.ProgressState.INFINITY == blockProgress.getStateProgress() ) {
					blockProgress.changeStateProgress( ClippingImageView.ProgressState.CONTROLL );
				}

				blockProgress.setPercent( percent, text );
			}
		}
	}

	// Проверка сплаш для типа игры с именем tag
	boolean setTypeSplash( String tag ) {
		// Only tags from LIST_GAMES are accepted. An unknown tag leaves findTag null, which
		// containsKey rejects because every key comes from LIST_GAMES.
		String findTag = null;
		for( String item : LIST_GAMES ) {
			if( item.compareTo( tag ) == 0 ) {
				findTag = item;
				break;
			}
		}

		synchronized( this ) {
			if( splashScreen == null ) {
				Log( " splash screen is empty" );
				findTag = null;
			}
			else if( !splashScreen.containsKey( findTag ) || splashScreen.get( findTag ) == null ) {
				Log( "Not Found splash " + findTag );
				findTag = null;
			}
		}
		// This returns true only for a known tag with a splash that differs from the current one. A
		// visible splash is hidden and shown again so the new type takes over the screen.
		if( ( findTag != null ) && ( findTag.compareTo( typeSplash ) != 0 ) ) {
			// Hiding must happen before typeSplash changes, because splashHide acts on the current
			// type; showing after the change brings up the new one.
			boolean restoreVisible = visibleSplashScreen;

			if( restoreVisible ) {
				splashHide();
			}

			typeSplash = findTag;

			if( restoreVisible ) {
				splashShow();
			}
			return true;
		}
		return false;
	}

	// check on splashScreen != null found
	public boolean splashHide() {
		synchronized( this ) {
			if( visibleSplashScreen && ( splashScreen != null ) ) {
				GroupSplash group = splashScreen.get( typeSplash );
				ViewGroup splash = group.splash;
				if( splash != null ) {
					splash.setVisibility( View.GONE );
				}
				if( group.loadBar != null ) {
					group.loadBar.stop();
				}
				visibleSplashScreen = false;
			}

			return visibleSplashScreen;
		}
	}

	public boolean splashIsShowing() {
		synchronized( this ) {
			// Reads the view's real visibility rather than the flag.
			return ( splashScreen != null ) && ( splashScreen.get( typeSplash ).splash.getVisibility() == View.VISIBLE );
		}
	}

	public boolean splashIsSupport() {
		// False when parsing or building produced no group.
		return splashScreen != null;
	}

	// Показ текущего сплаш скрина и запуск бесконечной анимации загрузки
	public boolean splashShow() {
		synchronized( this ) {
			if( !visibleSplashScreen && ( splashScreen != null ) ) {
				GroupSplash group = splashScreen.get( typeSplash );
				ViewGroup splash = group.splash;
				if( splash != null ) {
					splash.setVisibility( View.VISIBLE );
				}

				if( group.loadBar != null ) {
					// The endless animation starts only while the bar is still in INFINITY; after
					// setProgress has switched it to CONTROLL, showing again leaves the percent
					// display as it is.
					if( ClippingImageView.ProgressState.INFINITY == group.loadBar.getStateProgress() ) {
						group.loadBar.playInfinity();
					}
				}
				visibleSplashScreen = true;
			}
			return visibleSplashScreen;
		}
	}
}
