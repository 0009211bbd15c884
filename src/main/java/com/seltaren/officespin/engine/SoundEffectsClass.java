/*
 * Plays the game's sounds and music on Android. Each short effect gets its own MediaPlayer, which
 * releases itself when it finishes. Looping music players are either returned to the caller, who
 * passes the old one back in to be released, or held in the shared mainSong and underTheIceSong
 * fields. The public static flags soundEffectsOn and musicSoundOn are checked at the start of most
 * methods, and a false flag turns the call into a no-op or a null return. Gameplay music is
 * started by startGameDuelMusic. After that, goUnderTheIce and breakIce cross-fade between the two
 * shared players through FadeManager.
 */
package com.seltaren.officespin.engine;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;

import com.seltaren.officespin.R;
import com.seltaren.officespin.game.GameMainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Random;

import org.apache.commons.io.IOUtils;

public class SoundEffectsClass {

	/**
	 * Time in milliseconds of the last wrong-way sound that actually played. The value 0 means
	 * none has played yet, so the first call always plays.
	 */
	private static long lastTimeWrongWaySoundPlayed = 0;
	
	/**
	 * Gates every music method except releaseMediaPlayers, releaseAllStaticPlayers,
	 * stopAndReleaseAllStaticPlayers and stopMusicAndStop, so music already playing can still be
	 * stopped after this turns false.
	 */
	public static boolean musicSoundOn = true;
	
	/**
	 * Gates the short effects, and also the looping freeze effect and the vibration in
	 * playIceCrackSound.
	 */
	public static boolean soundEffectsOn = true;

	/**
	 * A fresh player is created per call, so rapid clicks overlap instead of cutting each other
	 * off. The completion listener releases it, so no reference has to be kept.
	 */
	public static void playClickSound(final Context c) {
		if (!soundEffectsOn)
			return;

		MediaPlayer mp = MediaPlayer.create(c, R.raw.fx_click2);
		mp.start();
		mp.setOnCompletionListener(new OnCompletionListener() {
			public void onCompletion(MediaPlayer m) {
				releaseMediaPlayers(m);
			}
		});
	}

	/**
	 * Accepts null and does nothing for it. It does not clear any field that still refers to the
	 * released player.
	 */
	public static void releaseMediaPlayers(MediaPlayer mp) {
		if (mp != null)
			mp.release();
	}
	
	/**
	 * Releases both shared gameplay players at once, with no fade.
	 */
	public static void releaseAllStaticPlayers() {
		releaseMediaPlayers(SoundEffectsClass.mainSong);
		releaseMediaPlayers(SoundEffectsClass.underTheIceSong);
	}

	/**
	 * Hands both shared players to stopMusicAndStop for a fade-out and stop, instead of the
	 * immediate release done by releaseAllStaticPlayers.
	 */
	public static void stopAndReleaseAllStaticPlayers() {
		stopMusicAndStop(SoundEffectsClass.mainSong);
		stopMusicAndStop(SoundEffectsClass.underTheIceSong);
	}

	public static void playCountdownSound(final Context c) {
		if (!soundEffectsOn)
			return;

		MediaPlayer mp = MediaPlayer.create(c,
				R.raw.fx_countdown_or_hit_the_mark_2);
		mp.setVolume(1, 1);
		mp.start();
		mp.setOnCompletionListener(new OnCompletionListener() {
			public void onCompletion(MediaPlayer m) {
				releaseMediaPlayers(m);
			}
		});
	}

	public static void playWrongWaySound(final Context c) {
		if (!soundEffectsOn)
			return;

		//Do not play sound of contiguous clicks within 500 ms
		if(lastTimeWrongWaySoundPlayed == 0 || Calendar.getInstance().getTimeInMillis() - lastTimeWrongWaySoundPlayed > 500){
			
			// The timestamp is updated only when the sound plays, so the window counts from the
			// last played sound. Calls at 1000 ms and 1400 ms give a gap of 400, which is not over
			// 500, so the second is skipped. A call at 1600 ms gives 600 and plays.
			lastTimeWrongWaySoundPlayed = Calendar.getInstance().getTimeInMillis();
			MediaPlayer mp = MediaPlayer.create(c, R.raw.fx_wrong_way1);
			mp.setVolume(1, 1);
			mp.start();
			mp.setOnCompletionListener(new OnCompletionListener() {
				public void onCompletion(MediaPlayer m) {
					releaseMediaPlayers(m);
				}
			});
		}
	}

	public static void playStepCompletedSound(final Context c) {
		if (!soundEffectsOn)
			return;

		MediaPlayer mp = MediaPlayer.create(c, R.raw.fx_countdown_or_hit_the_mark);
		mp.setVolume(1, 1);
		mp.start();
		mp.setOnCompletionListener(new OnCompletionListener() {
			public void onCompletion(MediaPlayer m) {
				releaseMediaPlayers(m);
			}
		});
	}

	public static void playAttackDeflectedSound(final Context c) {
		if (!soundEffectsOn)
			return;

		MediaPlayer mp = MediaPlayer.create(c, R.raw.fx_shield_activated_and_hit);
		mp.setVolume(1, 1);
		mp.start();
		mp.setOnCompletionListener(new OnCompletionListener() {
			public void onCompletion(MediaPlayer m) {
				releaseMediaPlayers(m);
			}
		});
	}

	/**
	 * Loops and has no completion listener. The caller owns the returned player and must stop and
	 * release it. Returns null when effects are off.
	 */
	public static MediaPlayer playFreezeSound(Context c) {
		if (!soundEffectsOn)
			return null;

		MediaPlayer mp = MediaPlayer.create(c, R.raw.fx_under_the_ice_effect);
		mp.setVolume(1, 1);
		mp.start(); // no need to call prepare(); create() does that for you
		mp.setLooping(true);
		
		return mp;
	}
	
	public static void playFreezeRayAttack(final Context c) {
		if (!soundEffectsOn)
			return;

		MediaPlayer mp = MediaPlayer.create(c, R.raw.fx_attack_v1_attacker_launches_ice);
		mp.setVolume(1, 1);
		mp.start();
		mp.setOnCompletionListener(new OnCompletionListener() {
			public void onCompletion(MediaPlayer m) {
				releaseMediaPlayers(m);
			}
		});
	}

	public static void playShieldActivatedSound(final Context c) {
		if (!soundEffectsOn)
			return;

		MediaPlayer mp = MediaPlayer.create(c, R.raw.fx_shield_activated);
		mp.setVolume(1, 1);
		mp.start();
		mp.setOnCompletionListener(new OnCompletionListener() {
			public void onCompletion(MediaPlayer m) {
				releaseMediaPlayers(m);
			}
		});
	}

	public static void playChallengeWinSound(final Context c) {

		if (!soundEffectsOn)
			return;

		//Add 1 second delay
		final Handler handler = new Handler();		
		// A Handler made with no arguments posts to the calling thread's Looper, so the caller
		// needs a thread that has one. The flag is checked only when posting, so turning effects
		// off during the one-second wait does not cancel the sound.
		handler.postDelayed(new Runnable() {
			public void run() {

				MediaPlayer mp = MediaPlayer.create(c, R.raw.fx_challenge_win);
				mp.setVolume(1, 1);
				mp.start();
				mp.setOnCompletionListener(new OnCompletionListener() {
					public void onCompletion(MediaPlayer m) {
						releaseMediaPlayers(m);
					}
				});
			}
		}, 1000);

	}

	public static void playChallengeFailSound(final Context c) {

		if (!soundEffectsOn)
			return;

		//Add 1 second delay
		final Handler handler = new Handler();
		// Same delayed pattern as playChallengeWinSound: the flag is checked at post time and the
		// player is created when the runnable runs.
		int delay = 1000; // milliseconds
		handler.postDelayed(new Runnable() {
			public void run() {

				MediaPlayer mp = MediaPlayer.create(c, R.raw.fx_challenge_fail);
				mp.setVolume(1, 1);
				mp.start();
				mp.setOnCompletionListener(new OnCompletionListener() {
					public void onCompletion(MediaPlayer m) {
						releaseMediaPlayers(m);
					}
				});
			}
		}, delay);

	}

	public static void playIceCrackSound(final Context c) {

		if (!soundEffectsOn)
			return;

		//Add vibration
		Vibrator v = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
		// The vibration sits after the flag check, so it is skipped along with the sound when
		// effects are off.
		v.vibrate(500); // time in ms

		MediaPlayer mp;
		final int soundResourcesId[] = { R.raw.fx_crack1, R.raw.fx_crack2, R.raw.fx_crack3, R.raw.fx_crack4, R.raw.fx_crack5 };
		
		Random r = new Random();
		// nextInt(5) yields 0 to 4, one index per entry in the five-element array. For example, 2
		// selects fx_crack3.
		int Result = r.nextInt(5);

		mp = MediaPlayer.create(c, soundResourcesId[Result]);
		mp.setVolume(1, 1);
		mp.start();
		mp.setOnCompletionListener(new OnCompletionListener() {
			public void onCompletion(MediaPlayer m) {
				releaseMediaPlayers(m);
			}
		});
	}

	public static void playCoinsSound(final Context c, int timeToWait) {

		if (!soundEffectsOn)
			return;
		
		//Play a random coin sound after timeToWait ms
		final Handler handler = new Handler();
		// The coin is chosen when the runnable runs, not when it is posted. nextInt(7) yields 0 to
		// 6 over the seven resources.
		int delay = timeToWait; // milliseconds
		handler.postDelayed(new Runnable() {
			public void run() {

				MediaPlayer mp;
				final int soundResourcesId[] = { R.raw.fx_coin1,
						R.raw.fx_coin2, R.raw.fx_coin3, R.raw.fx_coin4,
						R.raw.fx_coin5, R.raw.fx_coin6, R.raw.fx_coin7 };

				Random r = new Random();
				int Result = r.nextInt(7);

				mp = MediaPlayer.create(c, soundResourcesId[Result]);
				mp.setVolume(1, 1);
				mp.start();
				mp.setOnCompletionListener(new OnCompletionListener() {
					public void onCompletion(MediaPlayer m) {
						releaseMediaPlayers(m);
					}
				});

			}
		}, delay);
	}

	public static void stopMusicAndStop(final MediaPlayer mp) {
		FadeManager fadeManager = new FadeManager();
		// Not gated by musicSoundOn. The fading and stopping are left entirely to FadeManager.
		fadeManager.fadeOutAndStop(mp, 100);
	}

	public static MediaPlayer startMainScreenMusic(Context c, MediaPlayer mediaParameter) {
		
		if (!musicSoundOn)
			return null;

		// The previous player is released at once, with no fade, before the new one starts. When
		// music is off, the method returns before this, and the passed player is left untouched.
		if(mediaParameter != null)
			releaseMediaPlayers(mediaParameter);
		
		MediaPlayer mp = MediaPlayer.create(c, R.raw.music4_menu);
		// Starts silent and looping so that fadeIn can raise the volume. The caller keeps the
		// returned player and passes it back on the next call.
		mp.setVolume(0, 0);
		mp.start();
		mp.setLooping(true);
		// Start fading in
		FadeManager fadeManager = new FadeManager();
		fadeManager.fadeIn(mp, 100);
		
		return mp;
	}
	

	
	/** The menu music's AudioTrack, released when the music is started again. */
	private static AudioTrack menuTrack;

	/**
	 * Plays the menu music through an AudioTrack.
	 *
	 * @param c
	 */
	public static void startMainScreenMusic(Context c) {
		
		if (!musicSoundOn)
			return;
		
 	   	// Get the size of the bytes to allocate
 	   	int minSize =AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
 	    
			// The whole raw resource is read into memory, because static mode needs the complete
			// sound in the buffer before play.
			byte[] myData;
			try (InputStream in = c.getResources().openRawResource(R.raw.music4_menu)) {
				myData = IOUtils.toByteArray(in);
				// Create a new AudioTrack. Loop points work only in static mode, where the whole sound
				// is the buffer, written before the track plays.
				if (menuTrack != null)
					menuTrack.release();
				// The buffer is the larger of the platform minimum and the data length. With a
				// minimum of 4096 and 8000 bytes of data, the buffer is 8000 bytes.
				AudioTrack a = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, myData.length), AudioTrack.MODE_STATIC);
				// Keeping the track here lets the next call release it, so only one menu track is
				// held at a time.
				menuTrack = a;
	    	    // Write the buffer to the AudioTrack. This can take some time
	    	    // to return, so don't call this on your UI thread!
	    	    a.write(myData, 0, myData.length);
	    	    
	    	    // Loop points count frames, not bytes, and a loop count of -1 repeats forever.
	    	    // With 16-bit mono, an 8000-byte resource gives an end frame of 8000/2 = 4000.
	    	    a.setLoopPoints(0, myData.length/2, -1);
				// Start the AudioTrack now, with the sound in its buffer.
				a.play();
			} catch (Resources.NotFoundException e) {
                // Failures are only printed. If reading fails, the earlier track in menuTrack is
                // neither released nor replaced.
                e.printStackTrace();
			} catch (IOException e) {
                e.printStackTrace();
			}	    	     	    
		
	 }
   

	/**
	 * Same pattern as the MediaPlayer version of startMainScreenMusic, with the map theme.
	 */
	public static MediaPlayer startMapScreenMusic(Context c, MediaPlayer mediaParameter) {
		
		if (!musicSoundOn)
			return null;
		
		if(mediaParameter != null)
			releaseMediaPlayers(mediaParameter);
		
		MediaPlayer mp = MediaPlayer.create(c,	R.raw.music3_map_final);
		mp.setVolume(0, 0);
		mp.start();
		mp.setLooping(true);
		// Start fading in
		FadeManager fadeManager = new FadeManager();
		fadeManager.fadeIn(mp, 100);
		
		return mp;
	}


	public static void playMusic(MediaPlayer mp) {
		if (!musicSoundOn)
			return;
		// Resumes a player the caller already holds and fades it in. Any exception, such as the
		// NullPointerException from a null player, is logged instead of thrown.
		FadeManager fadeManager = null;
		try {
			mp.start();
			fadeManager = new FadeManager();
			fadeManager.fadeIn(mp, 100);
		} catch (Exception e) {
			Log.d("OFFICE SPIN",e.toString());
		}
	}
	
	/**
	 * Unlike stopMusicAndStop, this is gated by musicSoundOn and only asks FadeManager to fade
	 * out.
	 */
	public static void stopMusic(MediaPlayer mp) {
		if (!musicSoundOn)
			return;
		try {
			FadeManager fadeManager = new FadeManager();
			fadeManager.fadeOut(mp, 100);
		} catch (Exception e) {
			Log.d("OFFICE SPIN",e.toString());
		}
	}
	
	/**
	 * The pause is delegated to FadeManager, and exceptions are logged at debug level.
	 */
	public static void pauseMusic(MediaPlayer mp) {
		if (!musicSoundOn)
			return;
		try {
			FadeManager fadeManager = new FadeManager();
			fadeManager.pause(mp, 100);
		} catch (Exception e) {
			Log.d("OFFICE SPIN",e.toString());
		}
	}


	/**
	 * Same release, create, silent start and fade-in sequence as the other screen-music methods.
	 */
	public static MediaPlayer startDailyChallengeMusic(Context c, MediaPlayer mediaParameter) {
		
		if (!musicSoundOn)
			return null;

		if(mediaParameter != null)
			releaseMediaPlayers(mediaParameter);
		
		MediaPlayer mp = MediaPlayer.create(c,	R.raw.music2_challenge_waiting_room);
		mp.setVolume(0, 0);
		mp.start();
		mp.setLooping(true);
		// Start fading in
		FadeManager fadeManager = new FadeManager();
		fadeManager.fadeIn(mp, 100);
		
		return mp;
	}


	/**
	 * Same pattern, with the music played while waiting for an opponent.
	 */
	public static MediaPlayer startJoinGameMusic(Context c, MediaPlayer mediaParameter) {
		
		if (!musicSoundOn)
			return null;
		
		if(mediaParameter != null)
			releaseMediaPlayers(mediaParameter);

		MediaPlayer mp = MediaPlayer.create(c, R.raw.music1_waiting_to_connenct_opponent);
		mp.setVolume(0, 0);
		mp.start();
		mp.setLooping(true);
		// Start fading in
		FadeManager fadeManager = new FadeManager();
		fadeManager.fadeIn(mp, 100);
		
		return mp;
	}


	/**
	 * Written by startGameDuelMusic and read by goUnderTheIce, breakIce and the two static release
	 * methods. underTheIceSong is assigned only for duel and multiplayer games, otherwise it keeps
	 * its earlier value.
	 */
	public  static MediaPlayer mainSong, underTheIceSong;


	public static void startGameDuelMusic(Context c, int gameType) {
		if (!musicSoundOn)
			return;
		
		//0 = duel
		//1 = battle
		//2 = practice
		//3 = challenge
		boolean shouldStartUndertheIceMusic = false;
		
		// Only duel and multiplayer get a second, under-the-ice track. Practice and challenge set
		// only mainSong and leave the flag false.
		switch (gameType) {
		case GameMainActivity.GAME_DUAL:
			shouldStartUndertheIceMusic = true;
			mainSong = MediaPlayer.create(c, R.raw.music6_gameplay_duel);
			underTheIceSong = MediaPlayer.create(c, R.raw.music6_gameplay_duel_under_the_ice);
			break;
		case GameMainActivity.GAME_MULTIPLAYER:
			shouldStartUndertheIceMusic = true;
			mainSong = MediaPlayer.create(c, R.raw.music7_gameplay_battle);
			underTheIceSong = MediaPlayer.create(c, R.raw.music7_gameplay_battle_under_the_ice);
			break;
		case GameMainActivity.GAME_PRACTICE:
			mainSong = MediaPlayer.create(c, R.raw.music5_gameplay_practice);
			break;
		case GameMainActivity.GAME_CHALLENGE:
			mainSong = MediaPlayer.create(c, R.raw.music8_gameplay_battle_or_challenge);
			break;
		}

		// Start from main theme
		mainSong.setVolume(1, 1);
		// The main theme starts at full volume and loops.
		mainSong.start();
		mainSong.setLooping(true);

		// Start from silence
		if(shouldStartUndertheIceMusic){
		// The under-the-ice track starts playing but silent, so it advances alongside the main
		// theme, and the cross-fade only has to change volumes.
		underTheIceSong.setVolume(0, 0);
		underTheIceSong.start();
		underTheIceSong.setLooping(true);
		}

	}

	public static void goUnderTheIce() {
		if (!musicSoundOn)
			return;
		
		try {
			// Each player gets its own FadeManager. FADE_DURATION is set to 400 on the manager
			// that fades in the under-the-ice track. Exceptions are logged as errors.
			FadeManager fadeManager = new FadeManager();
			fadeManager.fadeOut(mainSong, 100);

			fadeManager.FADE_DURATION = 400;
			fadeManager = new FadeManager();
			fadeManager.FADE_DURATION = 400;
			fadeManager.fadeIn(underTheIceSong, 100);

		} catch (Exception e) {
			Log.e("OFFICE SPIN",e.toString());
		}
	}

	public static void breakIce() {
		
		if (!musicSoundOn)
			return;
		
		try {
			// The reverse of goUnderTheIce: the under-the-ice track fades out and the main theme
			// fades back in, both managers set to a FADE_DURATION of 400.
			FadeManager fadeManager = new FadeManager();
			fadeManager.FADE_DURATION = 400;
			fadeManager.fadeOut(underTheIceSong, 100);

			fadeManager = new FadeManager();
			fadeManager.FADE_DURATION = 400;
			fadeManager.fadeIn(mainSong, 100);
			
		} catch (Exception e) {
			Log.e("OFFICE SPIN",e.toString());
		}
	}
	
	/**
	 * Plays shorts audio files via audio track
	 *
	 * @param filePath
	 *
	 * @throws IOException
	 */
	private void PlayShortAudioFileViaAudioTrack(String filePath) throws IOException{

	    // A null path returns before any file or track is touched.
	    if (filePath==null)
	        return;

	    //Reading the file..
	    byte[] byteData = null;
	    File file = null;
	    file = new File(filePath); // for ex. path= "/sdcard/samplesound.pcm" or "/sdcard/samplesound.wav"
	    // The buffer is sized to the file length cast to int and filled by one read call. If the
	    // file is not found, the buffer stays zero-filled and is still played.
	    byteData = new byte[(int) file.length()];

	    FileInputStream in = null;
	    try {
	        in = new FileInputStream( file );
	        in.read( byteData );
	        in.close();

	    } catch (FileNotFoundException e) {
	        e.printStackTrace();
	    }

	    // Set and push to audio track..
	    @SuppressWarnings("deprecation")
		int intSize = android.media.AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_8BIT);
	    // Plays the bytes as 8-bit mono PCM at 8000 Hz in stream mode, with the minimum buffer
	    // size. After play, write pushes the data into the running track, and then the track is
	    // stopped and released.
	    AudioTrack at = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_8BIT,
	    		intSize, AudioTrack.MODE_STREAM);
	    if (at!=null) {
	            at.play();
	            // Write the byte array to the track
	            at.write(byteData, 0, byteData.length);
	            at.stop();
	            at.release();
	        }
	    else
	      Log.d("TCAudio", "audio track is not initialised ");

	}

	 public static void readRaw(Context ctx, int res_id) {
	        // Reads the raw resource line by line through an 8192-character buffer and discards
	        // every line. On an IOException, the stack trace is printed and the close calls after
	        // the loop are skipped.
	        InputStream is = ctx.getResources().openRawResource(res_id);
	        InputStreamReader isr = new InputStreamReader( is );
	        BufferedReader br = new BufferedReader( isr, 8192 );
	        String test = null;
	        try {
	            while (true) {
	                test = br.readLine();
	                // readLine() will return null when you hit the
	                //   end of the file.
	                if( test == null ) break;
	            }
	            isr.close();
	            is.close();
	            br.close();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	    }
}
